/*
 * Loads the shop catalogue from shop.yml in the data folder into a list of categories, each
 * holding its items. reload builds a fresh list and replaces the field only at the end. Callers of
 * getCategories therefore see either the old or the new catalogue, never a half-built one.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.models.ShopCategory;
import com.yourname.moneysystem.models.ShopItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ShopManager {
    private final MoneySystem plugin;
    private List<ShopCategory> categories = new ArrayList<>();

    public ShopManager(MoneySystem plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Reads shop.yml: categories.<category>.items.<id> with material, name, amount and price. */
    public void reload() {
        List<ShopCategory> loaded = new ArrayList<>();
        ConfigurationSection root = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "shop.yml"))
                .getConfigurationSection("categories");
        // With no categories section the shop is empty; a category without items is still added,
        // with an empty list.
        if (root != null) {
            for (String categoryId : root.getKeys(false)) {
                ConfigurationSection itemsSection = root.getConfigurationSection(categoryId + ".items");
                List<ShopItem> items = new ArrayList<>();
                if (itemsSection != null) {
                    for (String id : itemsSection.getKeys(false)) {
                        ConfigurationSection item = itemsSection.getConfigurationSection(id);
                        // A missing or unknown material name makes Material.valueOf throw, which
                        // stops the reload before the field is replaced.
                        Material material = Material.valueOf(item.getString("material", "").toUpperCase(Locale.ROOT));
                        items.add(new ShopItem(id, material, item.getString("name", material.name()),
                                item.getInt("amount", 1), item.getInt("price", 0)));
                    }
                }
                // The category key itself is not kept, only its items.
                loaded.add(new ShopCategory(items));
            }
        }
        categories = loaded;
    }

    public List<ShopCategory> getCategories() {
        return categories;
    }
}
