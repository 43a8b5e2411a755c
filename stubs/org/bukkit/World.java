// Stand-in for the Bukkit API: a world in memory, with its blocks by coordinates and its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Villager;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    BlockState[] tileStates() {
        return blocks.values().stream().map(Block::getState).filter(state -> state instanceof TileState)
                .toArray(BlockState[]::new);
    }

    public Chunk[] getLoadedChunks() {
        return new Chunk[] {new Chunk(this)};
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        // This stub tests each entity's location point against the box, while Bukkit picks
        // entities whose bounding boxes overlap it.
        return entities.stream().filter(e -> Math.abs(e.getLocation().getX() - center.getX()) <= dx
                && Math.abs(e.getLocation().getY() - center.getY()) <= dy
                && Math.abs(e.getLocation().getZ() - center.getZ()) <= dz).toList();
    }

    public Entity spawnEntity(Location location, EntityType type) {
        Entity entity = switch (type) {
            case VILLAGER -> new Villager(location.clone());
            case ARMOR_STAND -> new ArmorStand(location.clone());
            // Only villagers and armor stands can be spawned in this stub, and other types throw,
            // while Bukkit spawns any spawnable entity type.
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        entities.add(entity);
        return entity;
    }

    /** Stand-in hook: takes a removed entity out of this world. */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entity whose box the ray enters first within maxDistance, among those the filter accepts. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<Entity> filter) {
        Entity nearest = null;
        double nearestDistance = maxDistance;
        for (Entity entity : entities) {
            double distance = entity.hitDistance(start, direction);
            if (distance >= 0 && distance <= nearestDistance && (filter == null || filter.test(entity))) {
                nearest = entity;
                nearestDistance = distance;
            }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }
}
