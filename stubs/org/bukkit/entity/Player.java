// Stand-in for the Bukkit API: a player, also an offline player and a command sender.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.util.Vector;

public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final Set<String> permissions = new HashSet<>();
    private final Inventory inventory = new Inventory(36, "Inventory");
    private InventoryView openView;
    private boolean online;
    private boolean playedBefore;
    private boolean op;

    public Player(Server server, String name, UUID uuid) {
        super(new Location(server.getWorld("world"), 0, 64, 0), uuid);
        this.server = server;
        this.name = name;
    }

    /** The same UUID in every run, made from the name. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    /** Stand-in hook: the player joins at the given place, or leaves. */
    public void setOnline(boolean online, Location spawn) {
        if (!online) {
            closeInventory();
        } else {
            location = spawn;
            playedBefore = true;
        }
        this.online = online;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in hook: grants one permission node. */
    public void grant(String node) {
        permissions.add(node);
    }

    @Override
    public boolean hasPermission(String node) {
        // An op here has every node, while in Bukkit an op lacks any registered node whose default
        // is false unless it is granted.
        return op || permissions.contains(node) || server.isDefaultPermission(node);
    }

    public void teleport(Location location) {
        this.location = location;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    /** The first block that is not air along the look ray within range, else the last air block. */
    public Block getTargetBlock(Set<Material> transparent, int range) {
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        Block block = eye.getBlock();
        for (double t = 0; t <= range; t += 0.05) {
            block = eye.clone().add(dir.x() * t, dir.y() * t, dir.z() * t).getBlock();
            if (block.getType() != Material.AIR) {
                return block;
            }
        }
        return block;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        return openView;
    }

    public InventoryView openInventory(Inventory top) {
        closeInventory();
        openView = new InventoryView(this, top);
        return openView;
    }

    public void closeInventory() {
        InventoryView view = openView;
        openView = null;
        if (view != null) {
            server.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    /**
     * Empty here, so no sound is played, unlike Bukkit.
     */
    public void playSound(Location location, String sound, float volume, float pitch) {
    }
}
