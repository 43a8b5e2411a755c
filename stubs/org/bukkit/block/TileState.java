// Stand-in for the Bukkit API: a snapshot of a block that holds persistent data.
package org.bukkit.block;

import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    private final PersistentDataContainer data;

    TileState(Block block) {
        super(block);
        this.data = block.tileData.copy();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        block.tileData = data.copy();
        return true;
    }
}
