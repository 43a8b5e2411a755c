/*
 * Groups the items of one shop category; the list passed in is kept as it is.
 */
package com.yourname.moneysystem.models;

import java.util.List;

public class ShopCategory {
    private final List<ShopItem> items;

    public ShopCategory(List<ShopItem> items) {
        this.items = items;
    }

    public List<ShopItem> getItems() {
        return items;
    }
}
