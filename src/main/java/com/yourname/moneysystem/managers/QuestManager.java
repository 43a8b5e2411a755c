/*
 * Reads quest definitions from config.yml and records in memory which players finished which
 * quest. Completing a quest takes the required items from the player and pays the reward through
 * EconomyManager. All records are cleared together, either once a day has passed (checked lazily
 * on each isCompleted call) or at any time through forceReset. They are not written to disk, so a
 * restart also clears them.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class QuestManager {
    /**
     * 86,400,000 ms is one day between automatic quest resets.
     */
    private static final long RESET_INTERVAL = 86400000;

    private final MoneySystem plugin;
    private final Map<UUID, Set<String>> completedQuests = new ConcurrentHashMap<>();
    /**
     * Starts at construction, so the first reset comes a full interval after the plugin enables.
     */
    private long lastReset = System.currentTimeMillis();

    public record Quest(String id, String name, Material material, int amount, int reward) {
    }

    public QuestManager(MoneySystem plugin) {
        this.plugin = plugin;
    }

    /** Read from quests.list in config.yml each time, so a reload takes effect at once. */
    public List<Quest> getQuests() {
        List<Quest> quests = new ArrayList<>();
        ConfigurationSection list = plugin.getConfig().getConfigurationSection("quests.list");
        if (list == null) {
            return quests;
        }
        for (String id : list.getKeys(false)) {
            ConfigurationSection quest = list.getConfigurationSection(id);
            // A missing or unknown material name makes Material.valueOf throw
            // IllegalArgumentException, which ends the whole read.
            Material material = Material.valueOf(quest.getString("material", "").toUpperCase(Locale.ROOT));
            quests.add(new Quest(id, quest.getString("name", id), material,
                    quest.getInt("amount", 1), quest.getInt("reward", 0)));
        }
        return quests;
    }

    public boolean isCompleted(UUID playerUUID, String questId) {
        checkReset();
        return completedQuests.getOrDefault(playerUUID, Set.of()).contains(questId);
    }

    /** Takes the quest's items and pays its reward once per reset; otherwise tells the player why not. */
    public void completeQuest(Player player, String questId) {
        // An id that is no longer in the config is ignored without a message.
        Quest quest = getQuests().stream().filter(q -> q.id().equals(questId)).findFirst().orElse(null);
        if (quest == null) {
            return;
        }
        // This call also runs the daily reset check, so a quest finished yesterday can be done
        // again.
        if (isCompleted(player.getUniqueId(), questId)) {
            player.sendMessage("§cYou already completed this quest. Quests reset every 24 hours.");
            return;
        }
        // contains with an amount checks the total across all stacks, so stacks of 10 and 6 in two
        // slots meet a requirement of 16.
        if (!player.getInventory().contains(quest.material(), quest.amount())) {
            player.sendMessage("§cYou need §e" + quest.amount() + "x " + quest.material().name() + " §cto complete this quest.");
            return;
        }
        player.getInventory().removeItem(new ItemStack(quest.material(), quest.amount()));
        plugin.getEconomyManager().addMoney(player.getUniqueId(), quest.reward());
        // The quest is recorded only after the items are taken and the reward paid, so a refusal
        // above leaves no record.
        completedQuests.computeIfAbsent(player.getUniqueId(), uuid -> new HashSet<>()).add(questId);
        player.sendMessage("§a§l✔ Quest completed! §7Reward: §e$" + String.format("%,d", quest.reward()));
    }

    private void checkReset() {
        if (System.currentTimeMillis() - lastReset >= RESET_INTERVAL) {
            forceReset();
        }
    }

    public void forceReset() {
        completedQuests.clear();
        lastReset = System.currentTimeMillis();
    }
}
