/*
 * One purchasable shop entry read from shop.yml: its id, the material and amount handed out, a
 * display name and a whole-number price. VillagerListener finds an entry by comparing its id with
 * the tag on a clicked icon.
 */
package com.yourname.moneysystem.models;

import org.bukkit.Material;

public class ShopItem {
    private final String id;
    private final Material material;
    private final String displayName;
    private final int amount;
    private final int price;

    public ShopItem(String id, Material material, String displayName, int amount, int price) {
        this.id = id;
        this.material = material;
        this.displayName = displayName;
        this.amount = amount;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getAmount() {
        return amount;
    }

    public int getPrice() {
        return price;
    }
}
