// Stand-in for the Bukkit API: a human, the one who clicks in an inventory.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public abstract class HumanEntity extends Entity {
    protected HumanEntity(Location location, UUID uuid) {
        super(EntityType.PLAYER, location, uuid);
    }
}
