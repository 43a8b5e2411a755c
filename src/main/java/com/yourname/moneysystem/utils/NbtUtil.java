package com.yourname.moneysystem.utils;

import com.yourname.moneysystem.MoneySystem;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class NbtUtil {
    private final MoneySystem plugin;

    public NbtUtil(MoneySystem plugin) {
        this.plugin = plugin;
    }

    /** Stores the string in the item's own persistent data. */
    public void setString(ItemStack item, String key, String value) {
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin, key), PersistentDataType.STRING, value);
        item.setItemMeta(meta);
    }

    /** The string stored under key, or null for an item without one. */
    public String getString(ItemStack item, String key) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }
}
