/*
 * Routes player actions in the villager menus. A right-click on a villager that VillagerManager
 * marks as a shop or quest villager opens the matching menu instead of trading. Inventory clicks
 * are told apart by the view title and passed to the shop, sell or quest handling. Closing the
 * sell menu hands back unsold items. Any step that opens or closes an inventory, or reads items
 * that have just moved, is scheduled for the next tick instead of running inside the click event.
 */
package com.yourname.moneysystem.listeners;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.gui.QuestGUI;
import com.yourname.moneysystem.managers.VillagerManager;
import com.yourname.moneysystem.models.ShopItem;

import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Opens the shop and quest menus from their villagers and handles clicks in the shop, sell and quest
 * menus.
 */
public class VillagerListener implements Listener {
    private static final String SHOP_TITLE = "Villager Shop";
    private static final String SELL_TITLE = "Sell Items";

    private final MoneySystem plugin;

    public VillagerListener(MoneySystem plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onVillagerInteract(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Villager villager)) {
            return;
        }
        VillagerManager villagerManager = plugin.getVillagerManager();
        // Cancelling stops the villager's own trading menu from opening.
        if (villagerManager.isShopVillager(villager)) {
            event.setCancelled(true);
            villagerManager.openVillagerShop(event.getPlayer(), villager);
        } else if (villagerManager.isQuestVillager(villager)) {
            event.setCancelled(true);
            new QuestGUI(plugin, event.getPlayer()).open();
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        // Menus are identified only by title, so any other inventory with one of these titles is
        // handled the same way; QuestGUI.TITLE must stay a compile-time constant to serve as a
        // case label.
        switch (event.getView().getTitle()) {
            case SHOP_TITLE -> {
                // Nothing can be taken out of the shop menu.
                event.setCancelled(true);
                handleShopClick(player, slot, event.getCurrentItem());
            }
            case SELL_TITLE -> handleSellClick(event, player, slot);
            case QuestGUI.TITLE -> {
                event.setCancelled(true);
                // getString returns null for an empty slot or an untagged item, such as a click in
                // the player's own inventory, so only quest icons trigger completion.
                String questId = plugin.getNbtUtil().getString(event.getCurrentItem(), QuestGUI.QUEST_KEY);
                if (questId != null) {
                    // The menu is reopened after completion so the icon shows its new completed
                    // state.
                    runNextTick(() -> {
                        plugin.getQuestManager().completeQuest(player, questId);
                        new QuestGUI(plugin, player).open();
                    });
                }
            }
            default -> {
            }
        }
    }

    private void handleShopClick(Player player, int slot, ItemStack clicked) {
        // Slot 45 is the sell button and slot 49 the close button; only slots below 45 can hold
        // items for sale.
        if (slot == 45) {
            runNextTick(() -> plugin.getVillagerManager().openSellMenu(player));
            return;
        }
        if (slot == 49) {
            runNextTick(player::closeInventory);
            return;
        }
        String itemId = slot < 45 ? plugin.getNbtUtil().getString(clicked, "villager_shop_item") : null;
        if (itemId == null) {
            return;
        }
        // Items are found by id across all categories; if two categories share an id, the first in
        // load order wins.
        ShopItem shopItem = plugin.getShopManager().getCategories().stream()
                .flatMap(category -> category.getItems().stream())
                .filter(item -> item.getId().equals(itemId))
                .findFirst().orElse(null);
        if (shopItem == null) {
            return;
        }
        // For example, a balance of 90 against a price of 100 is refused before any money is taken
        // or any items are given.
        if (plugin.getEconomyManager().getBalance(player.getUniqueId()) < shopItem.getPrice()) {
            player.sendMessage("§cYou don't have enough money! Price: §e$" + String.format("%,d", shopItem.getPrice()));
            return;
        }
        plugin.getEconomyManager().removeMoney(player.getUniqueId(), shopItem.getPrice());
        player.getInventory().addItem(new ItemStack(shopItem.getMaterial(), shopItem.getAmount()));
        player.sendMessage("§aBought §f" + shopItem.getAmount() + "x " + shopItem.getDisplayName()
                + " §afor §e$" + String.format("%,d", shopItem.getPrice()));
    }

    private void handleSellClick(InventoryClickEvent event, Player player, int slot) {
        Inventory inv = event.getView().getTopInventory();
        // The bottom row holds buttons; slots 0-44 and the player's own inventory stay free.
        if (slot >= 45 && slot < 54) {
            event.setCancelled(true);
            // Slot 48 sells what is in the menu and slot 50 returns to the shop; the other
            // bottom-row slots do nothing.
            if (slot == 48) {
                runNextTick(() -> plugin.getVillagerManager().processSell(player, inv));
            } else if (slot == 50) {
                // Opening the shop closes the sell menu, which gives the items back.
                runNextTick(() -> plugin.getVillagerManager().openVillagerShop(player, null));
            }
            return;
        }
        // The total is updated a tick later, once the items have moved.
        runNextTick(() -> plugin.getVillagerManager().updateSellMenuPrice(inv));
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!event.getView().getTitle().equals(SELL_TITLE) || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        // Items left in the sell slots go back to the player, so nothing is lost.
        Inventory inv = event.getInventory();
        boolean returned = false;
        // Only slots 0-44 are swept, so the bottom-row buttons are never handed out; each slot is
        // cleared after its item is given back, so no item is returned twice.
        for (int i = 0; i < 45; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                player.getInventory().addItem(item);
                inv.setItem(i, null);
                returned = true;
            }
        }
        if (returned) {
            player.sendMessage("§eYour items were returned.");
        }
    }

    /**
     * Runs the task on the main thread on the next tick, after the current event has finished.
     */
    private void runNextTick(Runnable task) {
        plugin.getServer().getScheduler().runTask(plugin, task);
    }
}
