/*
 * Builds a quest menu for one player, with one icon per configured quest showing what to bring,
 * the reward and whether this player has finished it. Each icon carries its quest id in persistent
 * data under QUEST_KEY. VillagerListener recognises the menu by TITLE and completes the quest
 * whose id the clicked icon holds, so both constants must stay in step with that listener.
 */
package com.yourname.moneysystem.gui;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.managers.QuestManager;
import com.yourname.moneysystem.utils.ItemBuilder;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class QuestGUI {
    public static final String TITLE = "Quests";
    public static final String QUEST_KEY = "quest_id";

    private final MoneySystem plugin;
    private final Player player;

    public QuestGUI(MoneySystem plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
    }

    public void open() {
        List<QuestManager.Quest> quests = plugin.getQuestManager().getQuests();
        // One row for every nine quests, at least one.
        Inventory inv = Bukkit.createInventory(null, Math.max(9, (quests.size() + 8) / 9 * 9), TITLE);
        for (int i = 0; i < quests.size() && i < inv.getSize(); i++) {
            QuestManager.Quest quest = quests.get(i);
            boolean done = plugin.getQuestManager().isCompleted(player.getUniqueId(), quest.id());
            ItemStack icon = new ItemBuilder(quest.material())
                    .setName(quest.name())
                    .setLore(
                        "§7Bring: §f" + quest.amount() + "x " + quest.material().name(),
                        "§7Reward: §a$" + String.format("%,d", quest.reward()),
                        "",
                        done ? "§a✔ Completed" : "§e▶ Click to complete"
                    )
                    .build();
            plugin.getNbtUtil().setString(icon, QUEST_KEY, quest.id());
            inv.setItem(i, icon);
        }
        player.openInventory(inv);
    }
}
