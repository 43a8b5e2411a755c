// Stand-in for the Bukkit API: slots of items; stacks hold up to 64.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    /** Fills stacks of the same plain item first, then empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int left = stack.getAmount();
            for (int pass = 0; pass < 2 && left > 0; pass++) {
                for (int slot = 0; slot < items.length && left > 0; slot++) {
                    ItemStack here = items[slot];
                    // Stacks with meta never merge here, even identical ones, where Bukkit merges
                    // stacks whose meta is equal.
                    if (pass == 0 && here != null && here.getType() == stack.getType() && !here.hasItemMeta()
                            && !stack.hasItemMeta()) {
                        // Every material stacks to 64 here; Bukkit uses each material's own
                        // maximum stack size.
                        int moved = Math.min(left, 64 - here.getAmount());
                        here.setAmount(here.getAmount() + moved);
                        left -= moved;
                    } else if (pass == 1 && here == null) {
                        ItemStack placed = new ItemStack(stack.getType(), Math.min(left, 64));
                        if (stack.hasItemMeta()) {
                            placed.setItemMeta(stack.getItemMeta());
                        }
                        items[slot] = placed;
                        left -= placed.getAmount();
                    }
                }
            }
            if (left > 0) {
                // The leftover is a new stack without the item's meta; Bukkit returns the given
                // stack with its amount lowered.
                leftover.put(i, new ItemStack(stack.getType(), left));
            }
        }
        return leftover;
    }

    public boolean contains(Material type, int amount) {
        int count = 0;
        for (ItemStack item : items) {
            if (item != null && item.getType() == type) {
                count += item.getAmount();
            }
        }
        return count >= amount;
    }

    /** Takes the amounts of those materials out; returns what was not there. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> missing = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int left = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack here = items[slot];
                // Matches by type alone and ignores meta, where Bukkit removes only similar
                // stacks.
                if (here != null && here.getType() == stacks[i].getType()) {
                    int taken = Math.min(left, here.getAmount());
                    here.setAmount(here.getAmount() - taken);
                    left -= taken;
                    if (here.getAmount() == 0) {
                        items[slot] = null;
                    }
                }
            }
            if (left > 0) {
                missing.put(i, new ItemStack(stacks[i].getType(), left));
            }
        }
        return missing;
    }
}
