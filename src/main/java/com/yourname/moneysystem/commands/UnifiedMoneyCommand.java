/*
 * Routes every /money subcommand and its tab completion for an economy plugin, covering balances,
 * admin money edits, a top-10 list, shop and quest villagers, chest ATMs with holograms, and
 * config reloads. onCommand lowercases the first argument, treats an unknown word that names a
 * known player as a balance lookup, and otherwise dispatches through a switch to one private
 * handler per subcommand. Each handler checks the sender's type and permissions itself, then
 * passes the real work to managers fetched from the plugin on each call. The class keeps no state
 * beyond the plugin reference and constants. Every branch returns true, so the server never prints
 * the command's registered usage text.
 */
package com.yourname.moneysystem.commands;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.gui.QuestGUI;
import com.yourname.moneysystem.managers.TransferManager;
import com.yourname.moneysystem.managers.VillagerManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.util.RayTraceResult;

/**
 * Implements both executor and tab completer, so one instance can be registered for both roles.
 */
public class UnifiedMoneyCommand implements CommandExecutor, TabCompleter {
    
    /**
     * Source of every manager, the config and the message helper; each is fetched through it at
     * the point of use and nothing is cached here.
     */
    private final MoneySystem plugin;
    /**
     * Search radius in blocks used by remove nearhologram when no radius argument is given.
     */
    private static final double DEFAULT_NEAR_HOLOGRAM_RADIUS = 10.0D;
    /**
     * Maximum length, in blocks, of the look ray that getTargetedVillager casts to find a
     * villager.
     */
    private static final int TARGET_VILLAGER_DISTANCE = 8;
    /**
     * First arguments that onCommand never tries as player names, so a player whose name equals
     * one of these words can only be looked up with balance <name>. Set.of makes the set
     * immutable. The tab list in onTabComplete is a separate list, so a change to one does not
     * reach the other.
     */
    private static final Set<String> PRIMARY_SUBCOMMANDS = Set.of(
            "help", "balance", "bal", "give", "set", "take", "top", "reset",
            "shop", "admin", "atm", "reload", "quest", "about", "remove"
    );
    
    public UnifiedMoneyCommand(MoneySystem plugin) {
        this.plugin = plugin;
    }
    
    /**
     * With no arguments it shows the caller's own balance. Otherwise help is answered first, then
     * a word outside PRIMARY_SUBCOMMANDS is tried as a player name, and only after that is the
     * switch consulted. For example, /money Steve shows Steve's balance if that player has joined
     * before, while /money xyz with no such player falls through to the switch default and prints
     * help.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No args - show balance
        if (args.length == 0) {
            return handleBalance(sender, args);
        }
        
        // Locale.ROOT keeps lowercasing independent of the server's default locale, so input such
        // as ADMIN or TOP matches its case label on every server.
        String subCommand = args[0].toLowerCase(Locale.ROOT);
        
        // Help command
        if (subCommand.equals("help")) {
            sendHelp(sender);
            return true;
        }
        
        // Check if it's a username (for /money <username> - show other's balance)
        if (!PRIMARY_SUBCOMMANDS.contains(subCommand)) {
            OfflinePlayer targetPlayer = plugin.getServer().getOfflinePlayer(args[0]);
            if (targetPlayer != null && targetPlayer.hasPlayedBefore()) {
                showPlayerBalance(sender, targetPlayer);
                return true;
            }
        }
        
        // Handle known subcommands
        switch (subCommand) {
            case "balance", "bal" -> {
                return handleBalance(sender, args);
            }
            // One permission check covers all three money edits before the inner switch picks the
            // handler; its default arm cannot be reached because the outer case admits only these
            // three words.
            case "give", "set", "take" -> {
                if (!sender.hasPermission("moneysystem.admin.money")) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }
                return switch (subCommand) {
                    case "give" -> handleGive(sender, args);
                    case "set" -> handleSet(sender, args);
                    case "take" -> handleTake(sender, args);
                    default -> true;
                };
            }
            case "top" -> {
                return handleTop(sender);
            }
            case "reset" -> {
                if (!sender.hasPermission("moneysystem.admin.money")) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }
                return handleReset(sender, args);
            }
            case "shop" -> {
                return handleShopCommand(sender, args);
            }
            case "admin" -> {
                return handleAdminCommand(sender, args);
            }
            case "atm" -> {
                return handleAtmCommand(sender, args);
            }
            // reload and admin reload run the same four reloads but differ in permission
            // (moneysystem.admin.reload here, full admin access there), in the order of the
            // message and shop reloads, and in the reply, which here comes from the message file.
            case "reload" -> {
                if (!sender.hasPermission("moneysystem.admin.reload")) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }
                plugin.reloadConfig();
                plugin.getMessageUtil().reload();
                plugin.getShopManager().reload();
                plugin.getTransferManager().respawnAllHolograms();
                plugin.getMessageUtil().send(sender, "reload-success");
                return true;
            }
            case "quest" -> {
                return handleQuestCommand(sender, args);
            }
            case "about" -> {
                sendAbout(sender);
                return true;
            }
            case "remove" -> {
                return handleRemoveCommand(sender, args);
            }
            default -> {
                sendHelp(sender);
                return true;
            }
        }
    }
    
    /**
     * Takes exactly one action word: /money shop spawn or /money shop remove. Any other second
     * word, or extra words after spawn or remove, gets the usage line. A bare /money shop opens
     * the shop menu only when shop.allow-command-access is true, and that key defaults to false.
     * The spawn and remove paths need a player because they use the player's position or aim, and
     * the console is told so before any permission check.
     */
    private boolean handleShopCommand(CommandSender sender, String[] args) {
        if (args.length == 2 && args[1].equalsIgnoreCase("spawn")) {
            if (sender instanceof Player player) {
                if (!hasVillagerAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }
                // The villager is spawned at the admin's own position, with its display name
                // passed in as a colour-coded string.
                plugin.getVillagerManager().spawnShopVillager(player.getLocation(), "§6§l✦ §e§lSHOP §6§l✦");
                player.sendMessage("§aShop villager spawned!");
                return true;
            }
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length == 2 && args[1].equalsIgnoreCase("remove")) {
            if (sender instanceof Player player) {
                if (!hasVillagerAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                Villager targetVillager = getTargetedVillager(player);
                if (targetVillager == null) {
                    sendAimAtVillagerMessage(player);
                    return true;
                }
                if (!plugin.getVillagerManager().isShopVillager(targetVillager)) {
                    player.sendMessage("§cThat villager is not a Shop villager.");
                    return true;
                }

                // Shop villagers are removed through the villager manager by UUID, while the quest
                // branch below removes the entity directly.
                plugin.getVillagerManager().removeVillager(targetVillager.getUniqueId());
                player.sendMessage("§aShop villager removed.");
                return true;
            }
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length > 1) {
            sender.sendMessage("§cUsage: /money shop <spawn|remove>");
            return true;
        }

        // Reaching here means there was only one argument. The flag is read from the live config
        // on each call, so admin toggleshop takes effect without a reload.
        if (!plugin.getConfig().getBoolean("shop.allow-command-access", false)) {
            sender.sendMessage("§cShop command is disabled. Find the Shop Villager or contact an admin.");
            return true;
        }
        
        if (sender instanceof Player player) {
            // Opens the shop menu for the player, passing no villager as the second argument.
            plugin.getVillagerManager().openVillagerShop(player, null);
            return true;
        }
        sender.sendMessage("§cOnly players can use this command.");
        return true;
    }
    
    /**
     * Mirrors handleShopCommand with quest-specific spawn, checks and flag: spawn or remove only
     * with exactly two arguments, usage for anything longer, and a bare /money quest that opens
     * the quest GUI only when quests.allow-command-access is true (default false).
     */
    private boolean handleQuestCommand(CommandSender sender, String[] args) {
        if (args.length == 2 && args[1].equalsIgnoreCase("spawn")) {
            if (sender instanceof Player player) {
                if (!hasVillagerAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }
                plugin.getVillagerManager().spawnQuestVillager(player.getLocation());
                player.sendMessage("§bQuest villager spawned!");
                return true;
            }
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length == 2 && args[1].equalsIgnoreCase("remove")) {
            if (sender instanceof Player player) {
                if (!hasVillagerAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                Villager targetVillager = getTargetedVillager(player);
                if (targetVillager == null) {
                    sendAimAtVillagerMessage(player);
                    return true;
                }
                if (!plugin.getVillagerManager().isQuestVillager(targetVillager)) {
                    player.sendMessage("§cThat villager is not a Quest villager.");
                    return true;
                }

                // Quest villagers are removed by calling remove on the entity itself, with no call
                // into the villager manager.
                targetVillager.remove();
                player.sendMessage("§aQuest villager removed.");
                return true;
            }
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length > 1) {
            sender.sendMessage("§cUsage: /money quest <spawn|remove>");
            return true;
        }

        if (!plugin.getConfig().getBoolean("quests.allow-command-access", false)) {
            sender.sendMessage("§cQuest command is disabled. Find the Quest Villager or contact an admin.");
            return true;
        }

        if (sender instanceof Player player) {
            // A new QuestGUI is built for each call and opened at once for this player.
            new QuestGUI(plugin, player).open();
            return true;
        }
        sender.sendMessage("§cOnly players can use this command.");
        return true;
    }
    
    /**
     * Needs full admin access before even the usage check, so a sender without it never sees the
     * action list. The action word is matched case-insensitively, and every path returns true,
     * including an unknown action.
     */
    private boolean handleAdminCommand(CommandSender sender, String[] args) {
        if (!hasAdminAccess(sender)) {
            plugin.getMessageUtil().send(sender, "no-permission");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /money admin <resetquests|resetshop|toggleshop|togglequest|reload>");
            return true;
        }
        
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "resetquests" -> {
                plugin.getQuestManager().forceReset();
                sender.sendMessage("§aQuests reset manually.");
            }
            case "resetshop" -> {
                // Only a server-wide broadcast and a reply to the sender happen here; no manager
                // is called for this action.
                Bukkit.broadcastMessage("§a§lShop has been restocked! New deals available.");
                sender.sendMessage("§aShop restock simulated.");
            }
            case "toggleshop" -> {
                // Flips the boolean and writes it back: with the key absent or false, current is
                // false, the stored value becomes true and the reply says ENABLED. saveConfig
                // writes the change to the config file so it survives a restart, and
                // handleShopCommand reads the new value on its next call.
                boolean current = plugin.getConfig().getBoolean("shop.allow-command-access", false);
                plugin.getConfig().set("shop.allow-command-access", !current);
                plugin.saveConfig();
                sender.sendMessage("§aShop command access is now " + (!current ? "§aENABLED" : "§cDISABLED"));
            }
            case "togglequest" -> {
                // Same flip-and-save as toggleshop, applied to quests.allow-command-access, which
                // handleQuestCommand reads.
                boolean current = plugin.getConfig().getBoolean("quests.allow-command-access", false);
                plugin.getConfig().set("quests.allow-command-access", !current);
                plugin.saveConfig();
                sender.sendMessage("§aQuest command access is now " + (!current ? "§aENABLED" : "§cDISABLED"));
            }
            case "reload" -> {
                plugin.reloadConfig();
                plugin.getShopManager().reload();
                plugin.getMessageUtil().reload();
                plugin.getTransferManager().respawnAllHolograms();
                sender.sendMessage("§aConfiguration reloaded.");
            }
            default -> sender.sendMessage("§cUnknown admin action.");
        }
        return true;
    }

    /**
     * Checks run in the order player, argument count, permission: the console is refused first,
     * and a player who types only /money atm sees the usage line even without ATM permission. The
     * action word is mapped to the internal names atm-place and atm-remove for
     * handleATMManagement.
     */
    private boolean handleAtmCommand(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§cOnly players can use this command.");
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage("§cUsage: /money atm <place|remove>");
            return true;
        }

        if (!hasAtmAdminAccess(sender)) {
            plugin.getMessageUtil().send(sender, "no-permission");
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        if (action.equals("place")) {
            return handleATMManagement(player, "atm-place");
        }
        if (action.equals("remove")) {
            return handleATMManagement(player, "atm-remove");
        }

        sender.sendMessage("§cUsage: /money atm <place|remove>");
        return true;
    }
    
    /**
     * Both actions use the block the player is looking at, up to 5 blocks away. Placing needs a
     * block whose material name contains CHEST, which matches CHEST, TRAPPED_CHEST and
     * ENDER_CHEST; the ATM is recorded at that block's location together with the admin's name.
     * Removal reports success or failure from the manager's boolean result.
     */
    private boolean handleATMManagement(Player player, String subCommand) {
        if (subCommand.equals("atm-place")) {
            // A null transparent set makes only air see-through, so the ray stops at the first
            // non-air block; with nothing within 5 blocks the returned block is air and fails the
            // CHEST check.
            Block targetBlock = player.getTargetBlock(null, 5);
            if (targetBlock.getType().name().contains("CHEST")) {
                plugin.getTransferManager().createTransferPoint(targetBlock.getLocation(), player.getName());
                player.sendMessage("§aATM placed successfully! Players can right-click it to transfer money.");
            } else {
                player.sendMessage("§cPlease look at a chest to place an ATM!");
            }
            return true;
        } else if (subCommand.equals("atm-remove")) {
            Block targetBlock = player.getTargetBlock(null, 5);
            // The looked-at block's location is passed without a type check. Success is told only
            // if it was an ATM.
            if (plugin.getTransferManager().removeTransferPoint(targetBlock.getLocation())) {
                player.sendMessage("§aATM removed!");
            } else {
                player.sendMessage("§cPlease look at an ATM to remove it!");
            }
            return true;
        }
        
        // Reached only for a name other than atm-place or atm-remove, which handleAtmCommand never
        // passes.
        return true;
    }

    /**
     * Dispatches cleanup by the second word, with several accepted spellings per target. Each
     * target has its own permission: villager needs villager admin access, the two hologram
     * targets need ATM admin access, and all needs full admin access. With no second word or an
     * unknown one, the usage list is shown.
     */
    private boolean handleRemoveCommand(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sendRemoveUsage(sender);
            return true;
        }

        String removeTarget = args[1].toLowerCase(Locale.ROOT);
        switch (removeTarget) {
            case "villagers", "villager" -> {
                if (!hasVillagerAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                // The console can remove villagers only in bulk. all as the third word removes
                // every Shop and Quest villager through the manager and reports both counts, any
                // other third word gets the usage line, and without a third word a player is
                // needed to aim at one villager.
                if (args.length >= 3 && args[2].equalsIgnoreCase("all")) {
                    VillagerManager.VillagerCleanupResult result = plugin.getVillagerManager().removeAllSystemVillagers();
                    sender.sendMessage("§aRemoved all system villagers:");
                    sender.sendMessage("§7- Shop villagers: §e" + result.removedShopVillagers());
                    sender.sendMessage("§7- Quest villagers: §e" + result.removedQuestVillagers());
                    return true;
                }

                if (args.length >= 3) {
                    sender.sendMessage("§cUsage: /money remove villager [all]");
                    return true;
                }

                if (!(sender instanceof Player player)) {
                    sender.sendMessage("§cOnly players can use targeted villager removal.");
                    sender.sendMessage("§eUse: /money remove villager all");
                    return true;
                }

                Villager targetVillager = getTargetedVillager(player);
                if (targetVillager == null) {
                    sendAimAtVillagerMessage(player);
                    return true;
                }

                // The shop check runs first and removes through the manager. Only a villager that
                // is not a shop villager is then checked as a quest villager and removed as an
                // entity, and one matching neither is left in place.
                if (plugin.getVillagerManager().isShopVillager(targetVillager)) {
                    plugin.getVillagerManager().removeVillager(targetVillager.getUniqueId());
                    player.sendMessage("§aRemoved aimed Shop villager.");
                    return true;
                }
                if (plugin.getVillagerManager().isQuestVillager(targetVillager)) {
                    targetVillager.remove();
                    player.sendMessage("§aRemoved aimed Quest villager.");
                    return true;
                }

                player.sendMessage("§cThis villager is not a MoneySystem villager (Shop/Quest).");
                return true;
            }
            // Removes all ATM holograms in one call. The result also counts transfer points the
            // manager dropped as invalid, which is reported only when that count is above zero.
            case "holograms", "hologram", "holos", "holo", "nametags", "nameholograms" -> {
                if (!hasAtmAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                TransferManager.ATMCleanupResult result = plugin.getTransferManager().cleanupAllATMHolograms();
                sender.sendMessage("§aRemoved " + result.removedHolograms() + " ATM holograms.");
                if (result.removedInvalidTransferPoints() > 0) {
                    sender.sendMessage("§eAlso removed " + result.removedInvalidTransferPoints() + " invalid ATM points (missing chest/world).");
                }
                return true;
            }
            // Removes only the single ATM hologram nearest the player within the radius. Here the
            // player check comes before the permission check, so the console is refused as a
            // non-player.
            case "nearhologram", "nearesthologram", "nearholo", "nearestholo" -> {
                if (!(sender instanceof Player player)) {
                    sender.sendMessage("§cOnly players can use this command.");
                    return true;
                }

                if (!hasAtmAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                // An optional third word overrides the default radius of 10 blocks, and zero,
                // negatives and non-numbers are rejected with a message. For example, /money
                // remove nearhologram 25 searches 25 blocks, while 0 or -3 is refused.
                double radius = DEFAULT_NEAR_HOLOGRAM_RADIUS;
                if (args.length >= 3) {
                    try {
                        radius = Double.parseDouble(args[2]);
                        if (radius <= 0) {
                            sender.sendMessage("§cRadius must be greater than 0.");
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid radius. Example: /money remove nearhologram 10");
                        return true;
                    }
                }

                // Invalid-point cleanup runs after the hologram removal whether or not a hologram
                // was found, so even a miss can drop points the manager counts as invalid.
                boolean removed = plugin.getTransferManager().removeNearestATMHologram(player.getLocation(), radius);
                int cleanedInvalid = plugin.getTransferManager().cleanupInvalidTransferPoints();
                if (removed) {
                    sender.sendMessage("§aNearest ATM hologram removed.");
                } else {
                    // The radius is shown with one decimal place, so 10 prints as 10.0;
                    // String.format here uses the default locale, which decides the decimal mark.
                    sender.sendMessage("§eNo ATM hologram found within " + String.format("%.1f", radius) + " blocks.");
                }
                if (cleanedInvalid > 0) {
                    sender.sendMessage("§eAlso removed " + cleanedInvalid + " invalid ATM points (missing chest/world).");
                }
                return true;
            }
            // Runs both bulk cleanups, villagers first and then ATM holograms, and reports all
            // four counts even when they are zero. Unlike the single-target branches, it accepts
            // only full admin access, not the narrower villager or ATM permissions.
            case "all" -> {
                if (!hasAdminAccess(sender)) {
                    plugin.getMessageUtil().send(sender, "no-permission");
                    return true;
                }

                VillagerManager.VillagerCleanupResult villagerResult = plugin.getVillagerManager().removeAllSystemVillagers();
                TransferManager.ATMCleanupResult atmResult = plugin.getTransferManager().cleanupAllATMHolograms();
                sender.sendMessage("§aCleanup complete:");
                sender.sendMessage("§7- Shop villagers removed: §e" + villagerResult.removedShopVillagers());
                sender.sendMessage("§7- Quest villagers removed: §e" + villagerResult.removedQuestVillagers());
                sender.sendMessage("§7- ATM holograms removed: §e" + atmResult.removedHolograms());
                sender.sendMessage("§7- Invalid ATM points removed: §e" + atmResult.removedInvalidTransferPoints());
                return true;
            }
            default -> {
                sendRemoveUsage(sender);
                return true;
            }
        }
    }

    private void sendRemoveUsage(CommandSender sender) {
        sender.sendMessage("§cUsage:");
        sender.sendMessage("§e- /money remove villager §7(Aimed Shop/Quest only)");
        sender.sendMessage("§e- /money remove villager all §7(All Shop+Quest)");
        sender.sendMessage("§e- /money remove holograms");
        sender.sendMessage("§e- /money remove nearhologram [radius]");
        sender.sendMessage("§e- /money remove all");
    }
    
    /**
     * Shows the plugin version read from the plugin's description, together with fixed credit and
     * support lines.
     */
    private void sendAbout(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§6§lEconomyQuest §8| §7v" + plugin.getDescription().getVersion());
        sender.sendMessage("");
        sender.sendMessage("  §7Created by §bExampleDev");
        sender.sendMessage("  §7Support: §9" + DISCORD_URL);
        sender.sendMessage("");
    }
    
    private static final String DISCORD_URL = "https://support.example/invite";

    /**
     * Player commands are shown to everyone. The admin block is added when the sender holds any
     * admin-related permission, and it then lists every admin command, including ones the sender's
     * narrower permission does not allow.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage("");
        sender.sendMessage("§6§l================ Economy Help ================");
        sender.sendMessage("§e§lPlayer Commands");
        sender.sendMessage("  §6/money §8- §7Check your balance");
        sender.sendMessage("  §6/money <player> §8- §7Check player's balance");
        sender.sendMessage("  §6/money top §8- §7Top 10 richest players");
        sender.sendMessage("  §6/money shop §8- §7Open shop menu");
        sender.sendMessage("  §6/money quest §8- §7Open quests menu");
        sender.sendMessage("  §6/money about §8- §7Plugin info");
        
        if (hasAnyAdminPermission(sender)) {
            sender.sendMessage("");
            sender.sendMessage("§c§lAdmin Commands");
            sender.sendMessage("  §c/money give <p> <a> §8- §7Add balance");
            sender.sendMessage("  §c/money set <p> <a> §8- §7Set balance");
            sender.sendMessage("  §c/money take <p> <a> §8- §7Take balance");
            sender.sendMessage("  §c/money reset <p> §8- §7Reset balance");
            sender.sendMessage("  §c/money shop spawn §8- §7Spawn Shop NPC");
            sender.sendMessage("  §c/money shop remove §8- §7Remove aimed Shop NPC");
            sender.sendMessage("  §c/money quest spawn §8- §7Spawn Quest NPC");
            sender.sendMessage("  §c/money quest remove §8- §7Remove aimed Quest NPC");
            sender.sendMessage("  §c/money atm place §8- §7Create ATM");
            sender.sendMessage("  §c/money atm remove §8- §7Remove ATM");
            sender.sendMessage("  §c/money remove villager §8- §7Remove aimed Shop/Quest");
            sender.sendMessage("  §c/money remove villager all §8- §7Remove all Shop+Quest");
            sender.sendMessage("  §c/money remove holograms §8- §7Remove ATM holos");
            sender.sendMessage("  §c/money remove nearhologram [r] §8- §7Remove nearest ATM holo");
            sender.sendMessage("  §c/money remove all §8- §7Remove NPCs + ATM holos");
            sender.sendMessage("  §c/money admin <action> §8- §7Admin tools");
            sender.sendMessage("  §c/money reload §8- §7Reload configurations");
        }
        sender.sendMessage("§6§l============================================");
        sender.sendMessage("");
    }
    
    /**
     * Full admin access means operator status, the moneysystem.admin node, or a node literally
     * named moneysystem.admin.*. The two narrower checks below build on this one, so any sender
     * who passes it passes them too.
     */
    private boolean hasAdminAccess(CommandSender sender) {
        return sender.isOp()
                || sender.hasPermission("moneysystem.admin")
                || sender.hasPermission("moneysystem.admin.*");
    }

    /**
     * Villager spawn and removal access: full admin access, or moneysystem.admin.villager alone.
     */
    private boolean hasVillagerAdminAccess(CommandSender sender) {
        return hasAdminAccess(sender) || sender.hasPermission("moneysystem.admin.villager");
    }

    /**
     * ATM placement, removal and hologram cleanup access: full admin access, or
     * moneysystem.admin.atm alone.
     */
    private boolean hasAtmAdminAccess(CommandSender sender) {
        return hasAdminAccess(sender) || sender.hasPermission("moneysystem.admin.atm");
    }

    /**
     * Decides only whether sendHelp shows the admin block; it grants no command by itself.
     */
    private boolean hasAnyAdminPermission(CommandSender sender) {
        return hasAdminAccess(sender)
                || sender.hasPermission("moneysystem.admin.money")
                || sender.hasPermission("moneysystem.admin.villager")
                || sender.hasPermission("moneysystem.admin.atm")
                || sender.hasPermission("moneysystem.admin.quest")
                || sender.hasPermission("moneysystem.admin.reload");
    }

    /**
     * Returns the first villager along the player's line of sight within TARGET_VILLAGER_DISTANCE
     * blocks, or null if there is none. rayTraceEntities starts at the eye, follows the look
     * direction and tests entities only, so blocks do not stop the ray. The filter skips every
     * non-villager, the caller included, so another mob in front does not hide a villager behind
     * it.
     */
    private Villager getTargetedVillager(Player player) {
        RayTraceResult rayTrace = player.getWorld().rayTraceEntities(
                player.getEyeLocation(),
                player.getEyeLocation().getDirection(),
                TARGET_VILLAGER_DISTANCE,
                entity -> entity instanceof Villager
        );
        // The instanceof test both guards against a null hit and binds the typed villager for the
        // return.
        if (rayTrace != null && rayTrace.getHitEntity() instanceof Villager villager) {
            return villager;
        }
        return null;
    }

    private void sendAimAtVillagerMessage(Player player) {
        player.sendMessage("§eAim your crosshair at the villager, then run the command again.");
    }

    /**
     * Used by the bare /money <name> path. It prints a framed balance block and checks no
     * permission of its own, while balance <name> requires moneysystem.balance.others.
     */
    private void showPlayerBalance(CommandSender sender, OfflinePlayer targetPlayer) {
        double balance = plugin.getEconomyManager().getBalance(targetPlayer.getUniqueId());
        sender.sendMessage("");
        sender.sendMessage("§6§l==============================");
        sender.sendMessage("§e" + targetPlayer.getName() + "'s Balance");
        // Casting to int drops the fraction and %,d adds grouping, so 1234.99 shows as 1,234; a
        // balance above Integer.MAX_VALUE shows as 2,147,483,647 because the cast saturates.
        sender.sendMessage("  §7Balance: §6$" + String.format("%,d", (int)balance));
        sender.sendMessage("§6§l==============================");
        sender.sendMessage("");
    }
    
    /**
     * Serves both /money and /money balance. With at most one argument it shows the caller's own
     * balance, and a console sender gets the player-only message instead. With a second word it
     * looks up that player, which needs moneysystem.balance.others.
     */
    private boolean handleBalance(CommandSender sender, String[] args) {
        if (args.length <= 1) {
            if (sender instanceof Player player) {
                double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
                sender.sendMessage("§6§lBalance: §a$" + String.format("%,d", (int)balance));
                return true;
            }
            plugin.getMessageUtil().send(sender, "player-only");
            return true;
        }
        
        if (!sender.hasPermission("moneysystem.balance.others")) {
            plugin.getMessageUtil().send(sender, "no-permission");
            return true;
        }
        
        String targetName = args[1];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        
        // A target must have played before or be online now; the online check also admits a player
        // who is online but for whom hasPlayedBefore is still false.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageUtil().send(sender, "player-not-found", "{player}", targetName);
            return true;
        }
        
        double balance = plugin.getEconomyManager().getBalance(target.getUniqueId());
        sender.sendMessage("§6§l" + target.getName() + "'s Balance: §a$" + String.format("%,d", (int)balance));
        return true;
    }
    
    /**
     * Adds a positive amount to a known player's balance, then tells the sender and, if online,
     * the target, naming the sender. Messages show the amount truncated, so give Steve 2.5 passes
     * 2.5 to the economy manager while both messages say 2.
     */
    private boolean handleGive(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /money give <player> <amount>");
            return true;
        }
        
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageUtil().send(sender, "player-not-found", "{player}", args[1]);
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Zero and negatives are refused here, so give can never lower a balance; set below
            // allows zero.
            if (amount <= 0) {
                plugin.getMessageUtil().send(sender, "invalid-amount");
                return true;
            }
        } catch (NumberFormatException e) {
            plugin.getMessageUtil().send(sender, "invalid-amount");
            return true;
        }
        
        plugin.getEconomyManager().addMoney(target.getUniqueId(), amount);
        plugin.getMessageUtil().send(sender, "money-given", 
            "{amount}", String.format("%,d", (int)amount), 
            "{player}", target.getName());
        
        // Offline targets are not notified; for an online one, getPlayer supplies the live player
        // who receives the message.
        if (target.isOnline()) {
            plugin.getMessageUtil().send(target.getPlayer(), "money-received",
                "{amount}", String.format("%,d", (int)amount),
                "{sender}", sender.getName());
        }
        return true;
    }
    
    /**
     * Overwrites a known player's balance with any non-negative amount, so set Steve 0 empties it.
     * Unlike give and take, the target is not notified.
     */
    private boolean handleSet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /money set <player> <amount>");
            return true;
        }
        
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageUtil().send(sender, "player-not-found", "{player}", args[1]);
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Only negatives are refused, so zero is a valid balance here.
            if (amount < 0) {
                plugin.getMessageUtil().send(sender, "invalid-amount");
                return true;
            }
        } catch (NumberFormatException e) {
            plugin.getMessageUtil().send(sender, "invalid-amount");
            return true;
        }
        
        plugin.getEconomyManager().setBalance(target.getUniqueId(), amount);
        plugin.getMessageUtil().send(sender, "money-set",
            "{amount}", String.format("%,d", (int)amount),
            "{player}", target.getName());
        return true;
    }
    
    /**
     * Removes a positive amount from a known player's balance through the economy manager. It
     * reports the requested amount, truncated for display, to the sender and, if online, to the
     * target.
     */
    private boolean handleTake(CommandSender sender, String[] args) {
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /money take <player> <amount>");
            return true;
        }
        
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageUtil().send(sender, "player-not-found", "{player}", args[1]);
            return true;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            if (amount <= 0) {
                plugin.getMessageUtil().send(sender, "invalid-amount");
                return true;
            }
        } catch (NumberFormatException e) {
            plugin.getMessageUtil().send(sender, "invalid-amount");
            return true;
        }
        
        plugin.getEconomyManager().removeMoney(target.getUniqueId(), amount);
        plugin.getMessageUtil().send(sender, "money-taken",
            "{amount}", String.format("%,d", (int)amount),
            "{player}", target.getName());
        
        if (target.isOnline()) {
            plugin.getMessageUtil().send(target.getPlayer(), "money-lost",
                "{amount}", String.format("%,d", (int)amount));
        }
        return true;
    }
    
    /**
     * Prints up to 10 entries from the economy manager and numbers them in the map's iteration
     * order, so the map must iterate richest first for the ranks to be right. An empty map prints
     * only the header and footer.
     */
    private boolean handleTop(CommandSender sender) {
        Map<UUID, Double> topBalances = plugin.getEconomyManager().getTopBalances(10);
        
        sender.sendMessage("");
        sender.sendMessage("§6§l===== Top 10 Richest Players =====");
        
        int rank = 1;
        for (Map.Entry<UUID, Double> entry : topBalances.entrySet()) {
            UUID uuid = entry.getKey();
            double balance = entry.getValue();
            // Names are resolved from UUIDs through getOfflinePlayer, so players who are offline
            // still appear in the list.
            OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
            
            // The top three get their own colours (gold, gray, red), and every later rank is
            // yellow; for example, the fourth entry prints as #4 in yellow.
            String rankPrefix;
            if (rank == 1) rankPrefix = "§6#1";
            else if (rank == 2) rankPrefix = "§7#2";
            else if (rank == 3) rankPrefix = "§c#3";
            else rankPrefix = "§e#" + rank;
            
            sender.sendMessage(rankPrefix + " §f" + player.getName() + " §7- §a$" + String.format("%,d", (int)balance));
            rank++;
        }
        
        sender.sendMessage("§6§l===============================");
        sender.sendMessage("");
        return true;
    }
    
    /**
     * Resets a known player to economy.starting-balance from the config, or to 100 when that key
     * is absent. The value is read on each call, so a change to that key applies after a reload.
     */
    private boolean handleReset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /money reset <player>");
            return true;
        }
        
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageUtil().send(sender, "player-not-found", "{player}", args[1]);
            return true;
        }
        
        double startingBalance = plugin.getConfig().getDouble("economy.starting-balance", 100);
        plugin.getEconomyManager().setBalance(target.getUniqueId(), startingBalance);
        plugin.getMessageUtil().send(sender, "money-reset", "{player}", target.getName());
        return true;
    }
    
    /**
     * Suggests only at the positions handled below, filtering each list by the prefix typed so
     * far. Returning an empty list instead of null stops the server from falling back to
     * player-name suggestions, so /money <player> gets no name hints.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // This list is kept apart from PRIMARY_SUBCOMMANDS and leaves out bal; the typed
            // prefix is lowercased, so TO still offers top.
            List<String> subCommands = Arrays.asList(
                "help", "balance", "top", "shop", "quest", "about", "give", "set", "take", "reset", "atm", "remove", "admin", "reload"
            );
            return subCommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 2 && (args[0].equalsIgnoreCase("shop") || args[0].equalsIgnoreCase("quest"))) {
            return Arrays.asList("spawn", "remove").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }
        
        if (args.length == 2 && args[0].equalsIgnoreCase("admin")) {
            return Arrays.asList("resetquests", "resetshop", "toggleshop", "togglequest", "reload")
                    .stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("atm")) {
            return Arrays.asList("place", "remove").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        // Only one spelling of each remove target is offered, though handleRemoveCommand accepts
        // several aliases for each.
        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            return Arrays.asList("villager", "holograms", "nearhologram", "all").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        // The third-word hint accepts both villager and villagers, the two spellings the handler
        // takes for this branch.
        if (args.length == 3 && args[0].equalsIgnoreCase("remove")
                && (args[1].equalsIgnoreCase("villager") || args[1].equalsIgnoreCase("villagers"))) {
            return Arrays.asList("all").stream()
                    .filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT)))
                    .collect(Collectors.toList());
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("remove")
                && args[1].equalsIgnoreCase("nearhologram")) {
            // Sample radii in blocks. Digits need no lowercasing, so the typed text is compared as
            // it is.
            return Arrays.asList("5", "10", "20", "30").stream()
                    .filter(s -> s.startsWith(args[2]))
                    .collect(Collectors.toList());
        }
        
        return Collections.emptyList();
    }
}
