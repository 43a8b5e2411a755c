// Stand-in for the Bukkit API: an armor stand.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Built directly with a random id, unlike Bukkit, where ArmorStand is an interface.
 */
public class ArmorStand extends Entity {
    private boolean visible = true;
    private boolean marker;
    private boolean canPickupItems;

    public ArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location, UUID.randomUUID());
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public boolean isMarker() {
        return marker;
    }

    public void setCanPickupItems(boolean canPickupItems) {
        this.canPickupItems = canPickupItems;
    }
}
