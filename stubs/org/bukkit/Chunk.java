// Stand-in for the Bukkit API: a world is held as a single loaded chunk.
package org.bukkit;

import org.bukkit.block.BlockState;

public class Chunk {
    private final World world;

    Chunk(World world) {
        this.world = world;
    }

    public BlockState[] getTileEntities() {
        return world.tileStates();
    }
}
