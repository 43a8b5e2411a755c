/*
 * Runs the chat-driven ATM transfer. A right-click on a block that TransferManager knows as a
 * transfer point marks the player as waiting and shows the limits. That player's next chat line is
 * taken off the chat, handed to the main thread and checked step by step before TransferManager
 * moves the money. The first chat line uses up the waiting mark whatever it says, so each refusal
 * needs a fresh right-click.
 */
package com.yourname.moneysystem.listeners;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.managers.TransferManager;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/**
 * Right-clicking an ATM chest asks for "PLAYER AMOUNT" in chat; the next chat line is the transfer.
 */
public class ATMListener implements Listener {
    private final MoneySystem plugin;
    /**
     * A concurrent set because the click handler adds to it on the main thread while the
     * asynchronous chat handler removes from it; a repeated click still leaves one entry.
     */
    private final Set<UUID> awaitingInput = ConcurrentHashMap.newKeySet();

    public ATMListener(MoneySystem plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onChestInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null
                || !plugin.getTransferManager().isTransferPoint(event.getClickedBlock().getLocation())) {
            return;
        }
        // Cancelling keeps the chest from opening its own inventory.
        event.setCancelled(true);
        Player player = event.getPlayer();
        TransferManager transferManager = plugin.getTransferManager();
        awaitingInput.add(player.getUniqueId());
        player.sendMessage("§6§l✦ ATM ✦ §7Type §e<player> <amount> §7in chat, or §ccancel§7.");
        player.sendMessage("§7Minimum: §e$" + transferManager.getMinTransfer()
                + " §8| §7Fee: §e" + transferManager.getFeePercentage() + "%"
                + " §8| §7Left today: §e$" + transferManager.getDailyRemaining(player.getUniqueId()));
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!awaitingInput.remove(player.getUniqueId())) {
            return;
        }
        // Cancelling keeps the typed transfer out of public chat.
        event.setCancelled(true);
        String input = event.getMessage().trim();
        // The chat event is asynchronous, so the transfer is handled on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> handleInput(player, input));
    }

    private void handleInput(Player sender, String input) {
        if (input.equalsIgnoreCase("cancel")) {
            sender.sendMessage("§cTransfer cancelled.");
            return;
        }
        // Splitting on runs of whitespace accepts extra spaces between the two words; anything
        // other than exactly two words is refused.
        String[] parts = input.split("\\s+");
        if (parts.length != 2) {
            sender.sendMessage("§cType <player> <amount>. Right-click the ATM to try again.");
            return;
        }
        Player receiver = Bukkit.getPlayerExact(parts[0]);
        if (receiver == null) {
            sender.sendMessage("§cPlayer " + parts[0] + " is not online.");
            return;
        }
        if (receiver.getUniqueId().equals(sender.getUniqueId())) {
            sender.sendMessage("§cYou cannot transfer money to yourself.");
            return;
        }
        int amount;
        try {
            amount = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            sender.sendMessage("§cThe amount must be a whole number.");
            return;
        }
        TransferManager transferManager = plugin.getTransferManager();
        UUID senderUUID = sender.getUniqueId();
        // Each refusal returns before any money moves, checked in this order: cooldown, then the
        // minimum and daily limit, then the balance against amount plus fee.
        if (transferManager.isOnCooldown(senderUUID)) {
            sender.sendMessage("§cPlease wait " + transferManager.getCooldownRemaining(senderUUID) + "s before your next transfer.");
            return;
        }
        if (!transferManager.canTransfer(senderUUID, amount)) {
            // canTransfer gives no reason, so the message is chosen here: an amount below the
            // minimum is reported as such, and every other refusal is reported as the daily limit.
            if (amount < transferManager.getMinTransfer()) {
                sender.sendMessage("§cThe minimum transfer is $" + transferManager.getMinTransfer() + ".");
            } else {
                sender.sendMessage("§cThat is over your daily limit. Left today: $" + transferManager.getDailyRemaining(senderUUID));
            }
            return;
        }
        // The sender pays the fee on top of the amount, so the balance is checked against the sum.
        int total = amount + transferManager.calculateFee(amount);
        if (plugin.getEconomyManager().getBalance(senderUUID) < total) {
            sender.sendMessage("§cNot enough money. You need $" + total + " including the fee.");
            return;
        }
        transferManager.transfer(sender, receiver, amount);
    }
}
