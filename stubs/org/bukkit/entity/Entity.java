// Stand-in for the Bukkit API: an entity with its name, flags, tags, metadata and persistent data.
package org.bukkit.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private final UUID uuid;
    private final EntityType type;
    protected Location location;
    private String customName;
    private boolean customNameVisible;
    private boolean ai = true;
    private boolean invulnerable;
    private boolean silent;
    private boolean persistent;
    private boolean gravity = true;
    private boolean dead;
    private final Set<String> scoreboardTags = new HashSet<>();
    private final Set<String> metadata = new HashSet<>();
    private final PersistentDataContainer data = new PersistentDataContainer();

    protected Entity(EntityType type, Location location, UUID uuid) {
        this.type = type;
        this.location = location;
        this.uuid = uuid;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        getWorld().removeEntity(this);
    }

    public Set<String> getScoreboardTags() {
        return scoreboardTags;
    }

    public boolean addScoreboardTag(String tag) {
        return scoreboardTags.add(tag);
    }

    /**
     * Only the key is kept, and the value and its plugin are dropped, unlike Bukkit, which stores
     * both.
     */
    public void setMetadata(String key, FixedMetadataValue value) {
        metadata.add(key);
    }

    public boolean hasMetadata(String key) {
        return metadata.contains(key);
    }

    /** Stand-in hook: metadata is lost when the plugin that set it is disabled. */
    public void clearMetadata() {
        metadata.clear();
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Stand-in hook: how far along the ray its box is entered, or -1 if it is missed. */
    public double hitDistance(Location start, Vector direction) {
        double half = type.width / 2;
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.x(), direction.y(), direction.z()};
        double[] min = {location.getX() - half, location.getY(), location.getZ() - half};
        double[] max = {location.getX() + half, location.getY() + type.height, location.getZ() + half};
        double enter = 0;
        double exit = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (dir[axis] == 0) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) {
                    return -1;
                }
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis];
            double t2 = (max[axis] - origin[axis]) / dir[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        return enter <= exit ? enter : -1;
    }
}
