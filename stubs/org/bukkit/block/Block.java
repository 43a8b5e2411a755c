// Stand-in for the Bukkit API: a block of a world, air unless set; a chest keeps its persistent data.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    PersistentDataContainer tileData = new PersistentDataContainer();

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        tileData = new PersistentDataContainer();
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    /** A snapshot: a chest gives a TileState whose data is written back by update. */
    public BlockState getState() {
        return type == Material.CHEST || type == Material.TRAPPED_CHEST ? new TileState(this) : new BlockState(this);
    }
}
