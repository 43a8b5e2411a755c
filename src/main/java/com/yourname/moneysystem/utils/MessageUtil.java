/*
 * Sends player-facing text from messages.yml, which is read again whenever reload is called, and
 * formats durations as minutes and seconds.
 */
package com.yourname.moneysystem.utils;

import com.yourname.moneysystem.MoneySystem;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MessageUtil {
    private final MoneySystem plugin;
    private FileConfiguration messages;

    public MessageUtil(MoneySystem plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    /** Sends the text of key with each placeholder replaced by the value that follows it. */
    public void send(CommandSender sender, String key, String... placeholders) {
        // A key missing from messages.yml is sent as the key itself.
        String message = messages.getString(key, key);
        // Placeholders come in pairs of text and replacement: send(p, key, "%amount%", "5") turns
        // each %amount% into 5, and an unpaired last element is ignored.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace(placeholders[i], placeholders[i + 1]);
        }
        sender.sendMessage(message);
    }

    /** For example 2,880,000 ms gives "48m 0s". */
    public String formatTime(long millis) {
        // Minutes are not capped at an hour, so 3,725,000 ms gives "62m 5s"; leftover milliseconds
        // are dropped.
        long seconds = millis / 1000;
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }
}
