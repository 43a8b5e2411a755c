// Stand-in for the Bukkit API: a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Unlike Bukkit, writes nothing back to the block; always returns true.
 */
public class BlockState {
    protected final Block block;
    private final Material type;

    BlockState(Block block) {
        this.block = block;
        this.type = block.getType();
    }

    public Material getType() {
        return type;
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
