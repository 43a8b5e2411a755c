/*
 * Keeps a registry of chest-based ATMs, called transfer points, in three places: a map keyed by
 * block-aligned location, a transfer_points table, and a byte marker in each chest's persistent
 * data, with a floating armor-stand label above each chest. Database work runs on asynchronous
 * scheduler tasks, while world, block and entity work is sent back to the main thread. The
 * constructor loads saved rows and, 80 ticks later, scans loaded chunks for marked chests missing
 * from the map. The class also enforces the money transfer rules: a minimum amount, a per-sender
 * cap over a rolling 24-hour window, a percentage fee and a cooldown.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.models.TransferPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

public class TransferManager {

    /**
     * Scoreboard tag added to every label stand, so that isATMHologram can recognise stands that
     * are not in atmHolograms.
     */
    public static final String ATM_HOLOGRAM_TAG = "moneysystem_atm_hologram";
    public static final String ATM_CHEST_TAG = "moneysystem_atm_chest";
    /**
     * Label text; for untagged stands, isATMHologram compares the colour-stripped, lowercased form
     * of this text.
     */
    private static final String ATM_HOLOGRAM_NAME = "§6§l✦ ATM ✦\n§e§lTransfer Money";

    private final MoneySystem plugin;
    /**
     * Keys must come from toBlockLocation; Location equality also compares fractional coordinates,
     * yaw and pitch, so a raw player location would never match.
     */
    private final Map<Location, TransferPoint> transferPoints;
    /**
     * At most one tracked stand per chest location; spawnATMHologram removes the previous one
     * before it stores a new one.
     */
    private final Map<Location, ArmorStand> atmHolograms;
    /**
     * System time in milliseconds of each sender's last transfer; read by isOnCooldown and
     * getCooldownRemaining.
     */
    private final Map<UUID, Long> cooldowns;
    /**
     * Amount sent inside the current window, not counting fees; only in memory, so it starts over
     * at zero after a restart.
     */
    private final Map<UUID, Integer> dailyTransfers;
    /**
     * Start of each sender's window; checkDailyReset replaces it once it is more than 86,400,000
     * ms (24 h) old.
     */
    private final Map<UUID, Long> dailyResetTime;
    /**
     * A BYTE value stored under this key in a chest's persistent data marks the chest as an ATM.
     */
    private final NamespacedKey atmChestKey;

    /**
     * The four limits are read once in the constructor, so later config changes take effect only
     * in a new instance.
     */
    private final int minTransfer;
    private final int maxDailyTransfer;
    private final double feePercentage;
    private final int cooldownSeconds;

    /**
     * Counts returned by cleanupAllATMHolograms: label stands removed and stale points deleted.
     */
    public record ATMCleanupResult(int removedHolograms, int removedInvalidTransferPoints) {
    }

    public TransferManager(MoneySystem plugin) {
        this.plugin = plugin;
        this.transferPoints = new ConcurrentHashMap<>();
        this.atmHolograms = new ConcurrentHashMap<>();
        this.cooldowns = new ConcurrentHashMap<>();
        this.dailyTransfers = new ConcurrentHashMap<>();
        this.dailyResetTime = new ConcurrentHashMap<>();
        this.atmChestKey = new NamespacedKey(plugin, ATM_CHEST_TAG);

        this.minTransfer = plugin.getConfig().getInt("transfer.min-amount", 10);
        this.maxDailyTransfer = plugin.getConfig().getInt("transfer.max-daily-amount", 5000);
        this.feePercentage = plugin.getConfig().getDouble("transfer.fee-percentage", 2.0);
        this.cooldownSeconds = plugin.getConfig().getInt("transfer.cooldown-seconds", 30);

        // Loading is asynchronous and returns at once; the map fills later as main-thread tasks
        // run.
        loadTransferPoints();
        // The delayed scan catches marked chests whose rows are missing; it covers only chunks
        // loaded at that time.
        plugin.getServer().getScheduler().runTaskLater(plugin, this::recoverMarkedATMsFromAllWorlds, 80L);
    }

    /**
     * Reads every row off the main thread, then schedules one main-thread task per row to check
     * the world and block. Rows whose world is not loaded or whose block is no longer a chest are
     * collected and deleted; valid rows enter the map and get their marker and label again.
     */
    private void loadTransferPoints() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            List<Integer> invalidTransferPointIds = new ArrayList<>();
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                    PreparedStatement stmt = conn.prepareStatement("SELECT * FROM transfer_points")) {

                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    int id = rs.getInt("id");
                    String worldName = rs.getString("world");
                    int x = rs.getInt("x");
                    int y = rs.getInt("y");
                    int z = rs.getInt("z");
                    String creator = rs.getString("creator_name");
                    long created = rs.getLong("created_time");

                    // World and block access goes back to the main thread.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        World world = plugin.getServer().getWorld(worldName);
                        if (world == null) {
                            // Only main-thread tasks touch this list, so the plain ArrayList is
                            // never shared between threads.
                            invalidTransferPointIds.add(id);
                            return;
                        }

                        // The block is rebuilt from whole coordinates so its key matches the keys
                        // made by later lookups.
                        Location loc = toBlockLocation(new Location(world, x, y, z));
                        if (!isATMChest(loc)) {
                            invalidTransferPointIds.add(id);
                            return;
                        }
                        TransferPoint point = new TransferPoint(id, loc, creator, created);
                        transferPoints.put(loc, point);

                        // Sets the marker again so block and map agree even if the chest lost its
                        // marker.
                        markATMChest(loc);
                        spawnATMHologram(loc);
                    });
                }

                // Runs after the lookups above, once they have filled the list.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!invalidTransferPointIds.isEmpty()) {
                        removeTransferPointsByIds(invalidTransferPointIds);
                        plugin.getLogger().info("Removed " + invalidTransferPointIds.size()
                                + " invalid ATM points (missing chest/world).");
                    }
                });
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Marks the chest at once, then checks the database asynchronously for a row at the same
     * coordinates. It reuses that row if found and inserts one otherwise, so calling it twice for
     * one block keeps a single row. The map entry and the label appear only after the query
     * finishes.
     */
    public void createTransferPoint(Location location, String creatorName) {
        Location blockLocation = toBlockLocation(location);
        markATMChestOnMainThread(blockLocation);

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                try (PreparedStatement findStmt = conn.prepareStatement(
                        "SELECT id, creator_name, created_time FROM transfer_points WHERE world = ? AND x = ? AND y = ? AND z = ? LIMIT 1")) {
                    // The location must carry a world; toBlockLocation returns a worldless
                    // location unchanged, and getName would then fail on the async thread.
                    findStmt.setString(1, blockLocation.getWorld().getName());
                    findStmt.setInt(2, blockLocation.getBlockX());
                    findStmt.setInt(3, blockLocation.getBlockY());
                    findStmt.setInt(4, blockLocation.getBlockZ());

                    ResultSet found = findStmt.executeQuery();
                    if (found.next()) {
                        TransferPoint existingPoint = new TransferPoint(
                                found.getInt("id"),
                                blockLocation,
                                found.getString("creator_name"),
                                found.getLong("created_time"));
                        // The map is a ConcurrentHashMap, so this put from the async thread is
                        // allowed.
                        transferPoints.put(blockLocation, existingPoint);

                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            markATMChest(blockLocation);
                            spawnATMHologram(blockLocation);
                        });
                        return;
                    }
                }

                try (PreparedStatement insertStmt = conn.prepareStatement(
                        "INSERT INTO transfer_points (world, x, y, z, creator_name, created_time) VALUES (?, ?, ?, ?, ?, ?)",
                        Statement.RETURN_GENERATED_KEYS)) {

                    insertStmt.setString(1, blockLocation.getWorld().getName());
                    insertStmt.setInt(2, blockLocation.getBlockX());
                    insertStmt.setInt(3, blockLocation.getBlockY());
                    insertStmt.setInt(4, blockLocation.getBlockZ());
                    insertStmt.setString(5, creatorName);
                    insertStmt.setLong(6, System.currentTimeMillis());
                    insertStmt.executeUpdate();

                    // The new id comes from the generated keys; if no key is returned, no map
                    // entry or label is made, though the chest stays marked.
                    ResultSet rs = insertStmt.getGeneratedKeys();
                    if (rs.next()) {
                        int id = rs.getInt(1);
                        TransferPoint point = new TransferPoint(id, blockLocation, creatorName,
                                System.currentTimeMillis());
                        transferPoints.put(blockLocation, point);

                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            markATMChest(blockLocation);
                            spawnATMHologram(blockLocation);
                        });
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns whether the block was a registered or marked ATM.
     */
    public boolean removeTransferPoint(Location location) {
        Location blockLocation = toBlockLocation(location);
        TransferPoint point = transferPoints.remove(blockLocation);
        // The marker is read before unmarkATMChestOnMainThread runs, because on the main thread
        // that call clears it at once.
        boolean wasATM = point != null || hasATMChestMarker(blockLocation);

        ArmorStand hologram = atmHolograms.remove(blockLocation);
        if (hologram != null && !hologram.isDead()) {
            hologram.remove();
        }
        unmarkATMChestOnMainThread(blockLocation);

        // With no map entry there is no id, so the row is deleted by coordinates instead; this
        // also covers a chest whose recovery has not finished yet.
        if (point == null) {
            removeTransferPointFromDBByLocation(blockLocation);
            return wasATM;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                    PreparedStatement stmt = conn.prepareStatement("DELETE FROM transfer_points WHERE id = ?")) {
                stmt.setInt(1, point.getId());
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
        return true;
    }

    /**
     * Has a side effect: a marked chest missing from the map is registered again. True is returned
     * before that asynchronous registration finishes.
     */
    public boolean isTransferPoint(Location location) {
        Location blockLocation = toBlockLocation(location);
        if (transferPoints.containsKey(blockLocation)) {
            return true;
        }

        if (hasATMChestMarker(blockLocation)) {
            createTransferPoint(blockLocation, "system-recovered");
            return true;
        }

        return false;
    }

    public Collection<TransferPoint> getTransferPoints() {
        return transferPoints.values();
    }

    public boolean isOnCooldown(UUID playerUUID) {
        Long lastUse = cooldowns.get(playerUUID);
        if (lastUse == null)
            return false;

        // Whole seconds, rounded down: with a 30-second cooldown, 29.9 s elapsed gives 29, which
        // is still on cooldown; 30.0 s gives 30, which is not.
        long elapsed = (System.currentTimeMillis() - lastUse) / 1000;
        return elapsed < cooldownSeconds;
    }

    public int getCooldownRemaining(UUID playerUUID) {
        Long lastUse = cooldowns.get(playerUUID);
        if (lastUse == null)
            return 0;

        // Example: cooldown 30 and 12.7 s elapsed gives 12, so 18 is returned; the max keeps the
        // result from going below 0 after expiry.
        long elapsed = (System.currentTimeMillis() - lastUse) / 1000;
        return Math.max(0, cooldownSeconds - (int) elapsed);
    }

    public void setCooldown(UUID playerUUID) {
        cooldowns.put(playerUUID, System.currentTimeMillis());
    }

    /**
     * Checks only the minimum and the rolling cap; the fee is not counted toward the cap.
     */
    public boolean canTransfer(UUID playerUUID, int amount) {
        if (amount < minTransfer)
            return false;

        checkDailyReset(playerUUID);
        int todayTotal = dailyTransfers.getOrDefault(playerUUID, 0);
        // The long cast keeps the sum from overflowing. With the defaults, 4,900 already sent plus
        // 150 is 5,050, which is above 5,000, so the result is false.
        return ((long) todayTotal + amount) <= maxDailyTransfer;
    }

    /**
     * The window starts at a sender's first check and does not follow calendar days. When it
     * expires, the total and the start time are both reset.
     */
    private void checkDailyReset(UUID playerUUID) {
        Long resetTime = dailyResetTime.get(playerUUID);
        long currentTime = System.currentTimeMillis();

        if (resetTime == null || (currentTime - resetTime) > 86400000) {
            dailyTransfers.put(playerUUID, 0);
            dailyResetTime.put(playerUUID, currentTime);
        }
    }

    public int calculateFee(int amount) {
        // Rounds up to a whole unit. At 2.0%, 10 gives 0.2 and a fee of 1; 150 gives exactly 3;
        // 151 gives 3.02 and a fee of 4.
        return (int) Math.ceil(amount * feePercentage / 100);
    }

    /**
     * Does not itself call canTransfer or isOnCooldown, so callers run those checks first. The
     * sender pays amount plus fee and the receiver gets only the amount; nothing here credits the
     * fee to anyone.
     */
    public void transfer(Player sender, Player receiver, int amount) {
        int fee = calculateFee(amount);
        int total = amount + fee;

        plugin.getEconomyManager().removeMoney(sender.getUniqueId(), total);
        plugin.getEconomyManager().addMoney(receiver.getUniqueId(), amount);

        // Resetting before the read means a window that has expired starts again from 0 before
        // this amount is added.
        checkDailyReset(sender.getUniqueId());
        int currentTotal = dailyTransfers.getOrDefault(sender.getUniqueId(), 0);
        dailyTransfers.put(sender.getUniqueId(), currentTotal + amount);

        // The cooldown is recorded only for the sender.
        setCooldown(sender.getUniqueId());

        logTransfer(sender.getUniqueId(), receiver.getUniqueId(), amount, fee);

        plugin.getMessageUtil().send(sender, "atm-success", "{player}", receiver.getName(), "{amount}",
                String.valueOf(amount));
        plugin.getMessageUtil().send(receiver, "atm-received", "{player}", sender.getName(), "{amount}",
                String.valueOf(amount));
    }

    /**
     * Writes one log row off the main thread; the stored timestamp is taken when the task runs,
     * not when the transfer happened.
     */
    private void logTransfer(UUID sender, UUID receiver, int amount, int fee) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                    PreparedStatement stmt = conn.prepareStatement(
                            "INSERT INTO transfer_logs (sender_uuid, receiver_uuid, amount, fee, timestamp) VALUES (?, ?, ?, ?, ?)")) {

                stmt.setString(1, sender.toString());
                stmt.setString(2, receiver.toString());
                stmt.setInt(3, amount);
                stmt.setInt(4, fee);
                stmt.setLong(5, System.currentTimeMillis());
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    public int getDailyTransferred(UUID playerUUID) {
        checkDailyReset(playerUUID);
        return dailyTransfers.getOrDefault(playerUUID, 0);
    }

    /**
     * Cap minus the total after any reset; for example 5,000 minus 3,200 is 1,800.
     */
    public int getDailyRemaining(UUID playerUUID) {
        return maxDailyTransfer - getDailyTransferred(playerUUID);
    }

    public int getMinTransfer() {
        return minTransfer;
    }

    public int getMaxDailyTransfer() {
        return maxDailyTransfer;
    }

    public double getFeePercentage() {
        return feePercentage;
    }

    /**
     * Must run on the main thread because it spawns an entity. It replaces any tracked stand for
     * the same chest, so repeated calls leave one tracked label.
     */
    private void spawnATMHologram(Location chestLocation) {
        ArmorStand oldHologram = atmHolograms.get(chestLocation);
        if (oldHologram != null && !oldHologram.isDead()) {
            oldHologram.remove();
        }

        // The offset centres the label horizontally over the block, 1.5 blocks above the chest's
        // base.
        Location hologramLoc = chestLocation.clone().add(0.5, 1.5, 0.5);

        ArmorStand hologram = (ArmorStand) chestLocation.getWorld().spawnEntity(hologramLoc, EntityType.ARMOR_STAND);
        hologram.setVisible(false);
        hologram.setGravity(false);
        hologram.setInvulnerable(true);
        hologram.setCustomNameVisible(true);

        hologram.setCustomName(ATM_HOLOGRAM_NAME);
        // As a marker with no gravity, the stand has no hitbox and does not fall.
        hologram.setMarker(true);
        hologram.setPersistent(true);
        hologram.setCanPickupItems(false);
        // Plugin metadata lives only in memory, while the scoreboard tag below is saved with the
        // persistent entity; isATMHologram accepts either one.
        hologram.setMetadata("MoneySystemATM", new FixedMetadataValue(plugin, true));
        hologram.addScoreboardTag(ATM_HOLOGRAM_TAG);
        atmHolograms.put(chestLocation, hologram);
    }

    public ArmorStand getHologram(Location location) {
        return atmHolograms.get(toBlockLocation(location));
    }

    /**
     * getEntitiesByClass only sees entities in loaded chunks, so labels in unloaded chunks stay in
     * the world. The map is cleared regardless.
     */
    public void removeAllHolograms() {
        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (isATMHologram(armorStand) && !armorStand.isDead()) {
                    armorStand.remove();
                }
            }
        }

        atmHolograms.clear();
    }

    public void respawnAllHolograms() {
        // Stale points are removed first so that no labels are spawned over missing chests.
        cleanupInvalidTransferPoints();
        // Recovery registers chests asynchronously and spawns their labels itself; the loop below
        // covers only entries already in the map.
        recoverMarkedATMsFromAllWorlds();

        for (Location location : transferPoints.keySet()) {
            spawnATMHologram(location);
        }
    }

    /**
     * Applies the tests in order of cost: tag or metadata, then tracked UUIDs, then a name match
     * for stands that carry neither.
     */
    public boolean isATMHologram(Entity entity) {
        if (!(entity instanceof ArmorStand armorStand)) {
            return false;
        }

        if (armorStand.getScoreboardTags().contains(ATM_HOLOGRAM_TAG)
                || armorStand.hasMetadata("MoneySystemATM")) {
            return true;
        }

        // Matches by UUID, because a stand loaded again from the world is a different object from
        // the one stored in the map.
        if (atmHolograms.values().stream()
                .filter(Objects::nonNull)
                .anyMatch(tracked -> tracked.getUniqueId().equals(armorStand.getUniqueId()))) {
            return true;
        }

        // Last resort: an invisible marker stand whose uncoloured name is the ATM hologram's name.
        if (armorStand.isVisible() || !armorStand.isMarker()) {
            return false;
        }

        String customName = armorStand.getCustomName();
        if (customName == null || customName.isBlank()) {
            return false;
        }

        // Both names are stripped of colour codes and lowercased with the ROOT locale, so
        // formatting or case changes still match.
        String normalizedName = ChatColor.stripColor(customName).toLowerCase(Locale.ROOT);
        return normalizedName.equals(ChatColor.stripColor(ATM_HOLOGRAM_NAME).toLowerCase(Locale.ROOT));
    }

    public boolean removeNearestATMHologram(Location center, double radius) {
        if (center == null || center.getWorld() == null) {
            return false;
        }

        ArmorStand nearest = null;
        // getNearbyEntities searches a cube, so this squared limit trims it to a sphere. With
        // radius 3 the limit is 9, and a stand at a cube corner, about 5.2 away, is skipped.
        double nearestDistanceSquared = radius * radius;

        for (Entity entity : center.getWorld().getNearbyEntities(center, radius, radius, radius)) {
            if (!(entity instanceof ArmorStand armorStand) || !isATMHologram(armorStand)) {
                continue;
            }

            double distanceSquared = armorStand.getLocation().distanceSquared(center);
            if (distanceSquared <= nearestDistanceSquared) {
                nearest = armorStand;
                nearestDistanceSquared = distanceSquared;
            }
        }

        if (nearest == null) {
            return false;
        }

        removeHologram(nearest);
        return true;
    }

    /**
     * Finds map entries whose block is no longer a chest, removes their labels, and deletes their
     * rows by id in one batch. Locations are collected before removal, and a null result from
     * remove means another caller already removed the entry, so it is not counted. Returns the
     * number removed.
     */
    public int cleanupInvalidTransferPoints() {
        List<Location> invalidLocations = new ArrayList<>();
        List<Integer> invalidIds = new ArrayList<>();

        for (Map.Entry<Location, TransferPoint> entry : transferPoints.entrySet()) {
            if (!isATMChest(entry.getKey())) {
                invalidLocations.add(entry.getKey());
            }
        }

        for (Location invalidLocation : invalidLocations) {
            TransferPoint point = transferPoints.remove(invalidLocation);
            if (point == null) {
                continue;
            }

            ArmorStand hologram = atmHolograms.remove(invalidLocation);
            if (hologram != null && !hologram.isDead()) {
                hologram.remove();
            }

            invalidIds.add(point.getId());
        }

        if (!invalidIds.isEmpty()) {
            removeTransferPointsByIds(invalidIds);
        }

        return invalidIds.size();
    }

    /**
     * Removes every recognised label in loaded worlds, whether tracked or not, and spawns none
     * again; respawnAllHolograms has to be called to restore them.
     */
    public ATMCleanupResult cleanupAllATMHolograms() {
        int removedHolograms = 0;

        for (World world : Bukkit.getWorlds()) {
            for (ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)) {
                if (!isATMHologram(armorStand)) {
                    continue;
                }

                removeHologram(armorStand);
                removedHolograms++;
            }
        }

        int removedInvalidPoints = cleanupInvalidTransferPoints();
        return new ATMCleanupResult(removedHolograms, removedInvalidPoints);
    }

    public void recoverMarkedATMsFromAllWorlds() {
        for (World world : Bukkit.getWorlds()) {
            recoverMarkedATMsInWorld(world);
        }
    }

    /**
     * Only chests and trapped chests in loaded chunks that carry the marker and are absent from
     * the map are registered again, under the creator name "system-recovered".
     */
    public void recoverMarkedATMsInWorld(World world) {
        if (world == null) {
            return;
        }

        for (Chunk chunk : world.getLoadedChunks()) {
            for (BlockState blockState : chunk.getTileEntities()) {
                Material type = blockState.getType();
                if (type != Material.CHEST && type != Material.TRAPPED_CHEST) {
                    continue;
                }

                if (!(blockState instanceof TileState tileState)) {
                    continue;
                }

                if (!tileState.getPersistentDataContainer().has(atmChestKey, PersistentDataType.BYTE)) {
                    continue;
                }

                Location chestLocation = toBlockLocation(blockState.getLocation());
                if (transferPoints.containsKey(chestLocation)) {
                    continue;
                }

                createTransferPoint(chestLocation, "system-recovered");
            }
        }
    }

    /**
     * Checks only the block type, not the marker; hasATMChestMarker adds that test.
     */
    private boolean isATMChest(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }

        Material type = location.getBlock().getType();
        return type == Material.CHEST || type == Material.TRAPPED_CHEST;
    }

    private boolean hasATMChestMarker(Location location) {
        if (!isATMChest(location)) {
            return false;
        }

        BlockState blockState = location.getBlock().getState();
        if (!(blockState instanceof TileState tileState)) {
            return false;
        }

        return tileState.getPersistentDataContainer().has(atmChestKey, PersistentDataType.BYTE);
    }

    /**
     * Runs inline on the main thread, so the marker is set before the caller continues; from any
     * other thread the marker is set later by a scheduled task.
     */
    private void markATMChestOnMainThread(Location location) {
        if (Bukkit.isPrimaryThread()) {
            markATMChest(location);
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> markATMChest(location));
    }

    private void unmarkATMChestOnMainThread(Location location) {
        if (Bukkit.isPrimaryThread()) {
            unmarkATMChest(location);
            return;
        }

        plugin.getServer().getScheduler().runTask(plugin, () -> unmarkATMChest(location));
    }

    /**
     * getState returns a snapshot, so the marker is stored only by update(true, false), which
     * forces the write without applying physics.
     */
    private void markATMChest(Location location) {
        if (!isATMChest(location)) {
            return;
        }

        BlockState blockState = location.getBlock().getState();
        if (!(blockState instanceof TileState tileState)) {
            return;
        }

        tileState.getPersistentDataContainer().set(atmChestKey, PersistentDataType.BYTE, (byte) 1);
        tileState.update(true, false);
    }

    /**
     * Removes the key from the chest's persistent data and writes the state back the same way
     * markATMChest does.
     */
    private void unmarkATMChest(Location location) {
        if (!isATMChest(location)) {
            return;
        }

        BlockState blockState = location.getBlock().getState();
        if (!(blockState instanceof TileState tileState)) {
            return;
        }

        tileState.getPersistentDataContainer().remove(atmChestKey);
        tileState.update(true, false);
    }

    /**
     * Drops fractions, yaw and pitch so that equal blocks give equal map keys. getBlockX rounds
     * down, so (10.7, 64.2, -3.4) becomes (10, 64, -4). A null location, or one with no world, is
     * returned unchanged.
     */
    private Location toBlockLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return location;
        }

        return new Location(
                location.getWorld(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());
    }

    private void removeHologram(ArmorStand armorStand) {
        // Drops every map entry pointing at this stand, and any entry whose value is null.
        atmHolograms.entrySet().removeIf(entry -> {
            ArmorStand tracked = entry.getValue();
            return tracked == null || tracked.getUniqueId().equals(armorStand.getUniqueId());
        });

        if (!armorStand.isDead()) {
            armorStand.remove();
        }
    }

    /**
     * Used when no id is known; matches on world name and whole coordinates.
     */
    private void removeTransferPointFromDBByLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                    PreparedStatement stmt = conn
                            .prepareStatement("DELETE FROM transfer_points WHERE world = ? AND x = ? AND y = ? AND z = ?")) {
                stmt.setString(1, location.getWorld().getName());
                stmt.setInt(2, location.getBlockX());
                stmt.setInt(3, location.getBlockY());
                stmt.setInt(4, location.getBlockZ());
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The collection is read later on the async thread, so callers hand over a list they no longer
     * change. All ids are sent in one JDBC batch on a single connection.
     */
    private void removeTransferPointsByIds(Collection<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                    PreparedStatement stmt = conn.prepareStatement("DELETE FROM transfer_points WHERE id = ?")) {
                for (Integer id : ids) {
                    stmt.setInt(1, id);
                    stmt.addBatch();
                }
                stmt.executeBatch();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }
}
