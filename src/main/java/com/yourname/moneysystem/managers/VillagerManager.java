/*
 * Tracks the plugin's shop and quest villagers and builds the shop and sell inventories players
 * use. Shop villagers live in an in-memory map of UUID to location, mirrored to the shop_villagers
 * table through asynchronous writes. They are recognised by three markers (metadata, a scoreboard
 * tag and a persistent-data byte) or, failing those, by their name and flags; quest villagers rely
 * only on markers and are never stored in the table. At construction the table is read and matched
 * against loaded entities, and 40 ticks later every loaded world is scanned so marked or
 * legacy-looking villagers are re-registered. Each player's shop shows up to 45 items drawn by
 * rarity and cached for an hour, while sell prices come from 40% of a matching shop item's unit
 * price or from a fixed table keyed on material names.
 */
package com.yourname.moneysystem.managers;

import com.yourname.moneysystem.MoneySystem;
import com.yourname.moneysystem.models.ShopCategory;
import com.yourname.moneysystem.models.ShopItem;
import com.yourname.moneysystem.utils.ItemBuilder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.persistence.PersistentDataType;

public class VillagerManager {
    /**
     * Added by markShopVillager as a scoreboard tag, one of the markers isShopVillager accepts.
     */
    public static final String SHOP_VILLAGER_TAG = "moneysystem_shop_villager";
    public static final String QUEST_VILLAGER_TAG = "moneysystem_quest_villager";

    private final MoneySystem plugin;
    /**
     * Shop villager UUID to the location seen when it was last registered or detected; its size is
     * what getVillagerCount reports.
     */
    private final Map<UUID, Location> shopVillagers;
    /**
     * Per-player epoch milliseconds of the last shop re-roll; a missing entry is read as 0,
     * meaning the player has never had a selection.
     */
    private final Map<UUID, Long> lastShopRefresh;
    /**
     * Per-player item selection, reused until REFRESH_INTERVAL passes, so every shop villager
     * shows the same items to a given player.
     */
    private final Map<UUID, List<ShopItem>> cachedShopItems;
    private final NamespacedKey shopVillagerKey;
    private final NamespacedKey questVillagerKey;

    /**
     * Counts returned by removeAllSystemVillagers; a villager matching both checks is counted only
     * as a shop villager.
     */
    public record VillagerCleanupResult(int removedShopVillagers, int removedQuestVillagers) {
    }

    /**
     * One hour in milliseconds (60 × 60 × 1000), the lifetime of a player's cached shop selection.
     */
    private static final long REFRESH_INTERVAL = 3600000;
    /**
     * Used when spawning quest villagers; after colour stripping and lowercasing it yields the
     * "quest master" text the legacy check looks for.
     */
    private static final String QUEST_VILLAGER_NAME = "§d§lQUEST MASTER";

    /**
     * Loading is asynchronous, so the map can still be empty right after construction; the delayed
     * world scan then picks up marked villagers that the database pass did not register.
     */
    public VillagerManager(MoneySystem plugin) {
        this.plugin = plugin;
        this.shopVillagers = new ConcurrentHashMap<>();
        this.lastShopRefresh = new ConcurrentHashMap<>();
        this.cachedShopItems = new ConcurrentHashMap<>();
        this.shopVillagerKey = new NamespacedKey(plugin, "shop_villager");
        this.questVillagerKey = new NamespacedKey(plugin, "quest_villager");
        loadVillagers();
        // runTaskLater runs on the main server thread after 40 ticks, about two seconds at 20
        // ticks per second.
        plugin.getServer().getScheduler().runTaskLater(plugin, this::recoverSystemVillagersFromAllWorlds, 40L);
    }

    private void loadVillagers() {
        // The query runs off the main thread; each row then schedules a main-thread task, because
        // world entity lists are read there.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("SELECT * FROM shop_villagers")) {
                ResultSet rs = stmt.executeQuery();
                List<UUID> toRemove = new ArrayList<>();
                while (rs.next()) {
                    String uuidStr = rs.getString("villager_uuid");
                    String worldName = rs.getString("world");
                    int x = rs.getInt("x");
                    int y = rs.getInt("y");
                    int z = rs.getInt("z");
                    UUID villagerUUID = UUID.fromString(uuidStr);
                    // Stored coordinates are block integers, so this location sits on a block
                    // corner; once the entity is found, the map gets the entity's real location
                    // instead.
                    Location location = new Location(plugin.getServer().getWorld(worldName), x, y, z);
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // Rows for worlds that are not loaded are skipped here and stay in the
                        // table, neither registered nor deleted.
                        if (location.getWorld() == null) return;
                        Entity entity = null;
                        // World entity lists hold only entities in loaded chunks, so a villager
                        // whose chunk is unloaded lands in toRemove and its row is deleted.
                        for (Entity e : location.getWorld().getEntities()) {
                            if (e.getUniqueId().equals(villagerUUID)) {
                                entity = e;
                                break;
                            }
                        }
                        if (entity instanceof Villager villager) {
                            // Re-applies all three markers so later isShopVillager checks succeed
                            // without the legacy name test.
                            markShopVillager(villager);
                            shopVillagers.put(villagerUUID, villager.getLocation());
                        } else {
                            // toRemove is filled only from these main-thread tasks and read by the
                            // main-thread task scheduled below.
                            toRemove.add(villagerUUID);
                        }
                    });
                }
                // Checked 20 ticks later, once the lookups above have filled toRemove.
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    // Each stale UUID gets its own asynchronous DELETE.
                    for (UUID uuid : toRemove) {
                        removeVillagerFromDB(uuid);
                    }
                }, 20L);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    public Villager spawnShopVillager(Location location, String customName) {
        // The location must have a non-null world; the cast relies on spawnEntity with VILLAGER
        // returning a Villager.
        Villager villager = (Villager) location.getWorld().spawnEntity(location, EntityType.VILLAGER);
        villager.setCustomName(customName);
        villager.setCustomNameVisible(true);
        // No AI, invulnerable and persistent are the three flags isLikelyLegacyShopVillager
        // requires, together with "shop" in the name.
        villager.setAI(false);
        villager.setInvulnerable(true);
        villager.setSilent(true);
        villager.setPersistent(true);
        villager.setProfession(Villager.Profession.LIBRARIAN);
        villager.setVillagerType(Villager.Type.PLAINS);
        // Markers are applied before the map entry and the database row, so the villager is
        // recognisable even if the asynchronous insert fails.
        markShopVillager(villager);
        shopVillagers.put(villager.getUniqueId(), villager.getLocation());
        // The insert is asynchronous, so the row may not exist yet when this method returns.
        saveVillagerToDB(villager);
        return villager;
    }

    private void saveVillagerToDB(Villager villager) {
        // The location is read on the calling thread before the async hop; inside the task only
        // the UUID is taken from the entity.
        Location loc = villager.getLocation();
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // "INSERT OR IGNORE" skips a row that conflicts with an existing key instead of
            // raising an error.
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "INSERT OR IGNORE INTO shop_villagers (villager_uuid, world, x, y, z, spawned_time) VALUES (?, ?, ?, ?, ?, ?)")) {
                stmt.setString(1, villager.getUniqueId().toString());
                stmt.setString(2, loc.getWorld().getName());
                // getBlockX floors, so x = 10.7 is stored as 10 and x = -0.5 as -1.
                stmt.setInt(3, loc.getBlockX());
                stmt.setInt(4, loc.getBlockY());
                stmt.setInt(5, loc.getBlockZ());
                stmt.setLong(6, System.currentTimeMillis());
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    public void removeVillager(UUID villagerUUID) {
        // Only UUIDs present in the map are handled; for any other UUID the method returns without
        // touching the entity or the table.
        Location location = shopVillagers.remove(villagerUUID);
        if (location == null) {
            return;
        }
        if (location.getWorld() != null) {
            // Searches the whole world rather than the stored coordinates, so a villager that has
            // moved is still found, provided its chunk is loaded.
            for (Entity entity : location.getWorld().getEntities()) {
                if (entity.getUniqueId().equals(villagerUUID)) {
                    entity.remove();
                    break;
                }
            }
        }
        // The row is deleted even when no entity was found, so the villager is forgotten either
        // way.
        removeVillagerFromDB(villagerUUID);
    }

    private void removeVillagerFromDB(UUID villagerUUID) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM shop_villagers WHERE villager_uuid = ?")) {
                stmt.setString(1, villagerUUID.toString());
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    public boolean isShopVillager(Entity entity) {
        // Detection has side effects: a match by any marker or by map membership re-marks the
        // villager and refreshes its stored location, and a legacy match also registers it,
        // inserting a row when the UUID is new to the map.
        if (!(entity instanceof Villager villager)) {
            return false;
        }
        // Plugin metadata is lost on restart, while the scoreboard tag and persistent byte are
        // saved with the entity, so any one of the four checks is enough.
        if (villager.hasMetadata("MoneySystemShop")
                || villager.getScoreboardTags().contains(SHOP_VILLAGER_TAG)
                || villager.getPersistentDataContainer().has(shopVillagerKey, PersistentDataType.BYTE)
                || shopVillagers.containsKey(villager.getUniqueId())) {
            markShopVillager(villager);
            // This branch writes no database row, unlike registerRecoveredShopVillager.
            shopVillagers.put(villager.getUniqueId(), villager.getLocation());
            return true;
        }
        if (isLikelyLegacyShopVillager(villager)) {
            markShopVillager(villager);
            registerRecoveredShopVillager(villager);
            return true;
        }
        return false;
    }

    public Collection<Location> getVillagerLocations() {
        // A live view of the map's values that reflects later additions and removals;
        // getShopVillagers returns a snapshot copy instead.
        return shopVillagers.values();
    }

    public Map<UUID, Location> getShopVillagers() {
        return new HashMap<>(shopVillagers);
    }

    /**
     * getNearbyEntities searches a cube of half-size radius, so the true distance is checked
     * separately; starting at radius excludes anything at or beyond it, such as a cube corner
     * about radius × 1.73 away. Returns null when nothing qualifies, and each candidate goes
     * through isShopVillager, which may register it.
     */
    public Villager getNearestVillager(Location location, double radius) {
        if (location.getWorld() == null) {
            return null;
        }
        Villager nearest = null;
        double nearestDistance = radius;
        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (!isShopVillager(entity)) {
                continue;
            }
            double distance = entity.getLocation().distance(location);
            if (distance < nearestDistance) {
                nearest = (Villager) entity;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Same cube-then-distance search as getNearestVillager but with quest markers; a quest match
     * is re-marked but no location is recorded.
     */
    public Villager getNearestQuestVillager(Location location, double radius) {
        if (location.getWorld() == null) {
            return null;
        }
        Villager nearest = null;
        double nearestDistance = radius;
        for (Entity entity : location.getWorld().getNearbyEntities(location, radius, radius, radius)) {
            if (!isQuestVillager(entity)) continue;
            double distance = entity.getLocation().distance(location);
            if (distance < nearestDistance) {
                nearest = (Villager) entity;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    public void spawnVillager(Location location) {
        // The default name contains "SHOP", so after colour stripping and lowercasing it also
        // satisfies the legacy name test.
        spawnShopVillager(location, "§6§l✦ §e§lSHOP §6§l✦");
    }

    public boolean removeNearestShopVillager(Location location, double radius) {
        Villager nearest = getNearestVillager(location, radius);
        if (nearest == null) {
            return false;
        }
        // isShopVillager inside the search has just put this villager in the map, so
        // removeVillager finds the entry and removes both entity and row.
        removeVillager(nearest.getUniqueId());
        return true;
    }

    /**
     * Alias that only handles shop villagers.
     */
    public boolean removeNearestVillager(Location location, double radius) {
        return removeNearestShopVillager(location, radius);
    }

    public boolean removeNearestQuestVillager(Location location, double radius) {
        Villager nearest = getNearestQuestVillager(location, radius);
        if (nearest == null) return false;
        // Quest villagers have no map entry or table row, so removing the entity is all the
        // cleanup there is.
        nearest.remove();
        return true;
    }

    public int getVillagerCount() {
        return shopVillagers.size();
    }

    // ==================== SHOP SYSTEM ====================

    public void openVillagerShop(Player player, Villager villager) {
        // Any exception while building is caught at the end, printed to the console and reported
        // to the player, and no inventory is opened.
        try {
            System.out.println("[ShopDebug] Opening shop for " + player.getName());

            Inventory inv = Bukkit.createInventory(null, 54, "Villager Shop");

            // Get all items from ShopManager
            List<ShopItem> allItems = new ArrayList<>();
            // Flattens every category into one pool; an item listed in several categories appears
            // several times and can be drawn more than once.
            plugin.getShopManager().getCategories().forEach(category -> {
                allItems.addAll(category.getItems());
            });

            plugin.getLogger().info("Total shop items available: " + allItems.size());

            if (allItems.isEmpty()) {
                System.out.println("[ShopDebug] No items found in ShopManager!");
                player.sendMessage("§cNo items available in shop! Contact an administrator.");
                return;
            }

            long currentTime = System.currentTimeMillis();
            long lastRefresh = lastShopRefresh.getOrDefault(player.getUniqueId(), 0L);
            long timeElapsed = currentTime - lastRefresh;

            List<ShopItem> randomItems;
            // With a refresh at t = 1,000,000 ms, a visit at t = 2,000,000 is 1,000,000 ms later,
            // under the hour, so the cached list is shown; at t = 4,700,000 the gap is 3,700,000
            // and a new list is drawn with a new timestamp. The lastRefresh != 0 test sends first
            // visits to the re-roll branch.
            if (timeElapsed < REFRESH_INTERVAL && lastRefresh != 0) {
                randomItems = cachedShopItems.get(player.getUniqueId());
                // If the cached list is missing or empty within the hour, a new one is drawn but
                // the timestamp is kept, so the hour still counts from the earlier refresh.
                if (randomItems == null || randomItems.isEmpty()) {
                    randomItems = getRandomShopItems(allItems, 45);
                    cachedShopItems.put(player.getUniqueId(), randomItems);
                }
            } else {
                lastShopRefresh.put(player.getUniqueId(), currentTime);
                randomItems = getRandomShopItems(allItems, 45);
                cachedShopItems.put(player.getUniqueId(), randomItems);
            }
            
            // At most 45 entries fill slots 0–44; the bottom row 45–53 is reserved for controls
            // and filler.
            for (int i = 0; i < randomItems.size() && i < 45; i++) {
                ShopItem shopItem = randomItems.get(i);
                // A null entry leaves its slot empty until the filler pass puts a glass pane
                // there.
                if (shopItem != null) {
                    String rarity = getItemRarity(shopItem.getMaterial());
                    String color = getRarityColor(rarity);

                    // The display stack always has amount 1; the quantity actually sold appears
                    // only in the lore.
                    ItemStack displayItem = new ItemBuilder(shopItem.getMaterial())
                            .setAmount(1)
                            .setName(shopItem.getDisplayName())
                            .setLore(
                                color + "Rarity: " + rarity,
                                "§7Amount: §fx" + shopItem.getAmount(),
                                "§7Price: §a$" + String.format("%,d", shopItem.getPrice()),
                                "",
                                "§7Your Balance: §e$" + String.format("%,d", (int)plugin.getEconomyManager().getBalance(player.getUniqueId())),
                                "",
                                "§a▶ Click to buy"
                            )
                            .build();

                    // Tags each display stack with the id of the shop item it stands for, under
                    // the key villager_shop_item.
                    plugin.getNbtUtil().setString(displayItem, "villager_shop_item", shopItem.getId());
                    inv.setItem(i, displayItem);
                }
            }

            // Timer in last row (45-53)
            long currentRefreshTime = lastShopRefresh.getOrDefault(player.getUniqueId(), currentTime);
            // By this point the player always has an entry, written on the first visit or re-roll;
            // e.g. a refresh 20 minutes ago leaves 3,600,000 − 1,200,000 = 2,400,000 ms.
            long timeUntilNext = REFRESH_INTERVAL - (currentTime - currentRefreshTime);
            String timeFormatted = plugin.getMessageUtil().formatTime(Math.max(0, timeUntilNext));

            ItemStack timer = new ItemBuilder(Material.CLOCK)
                    .setName("§e§l⏰ Shop Refresh Timer")
                    .setLore("§7Next refresh in: §6" + timeFormatted)
                    .build();
            // Bottom-row layout: 45 sell, 49 close, 50 timer, 53 balance; the other bottom slots
            // receive filler panes.
            inv.setItem(50, timer);

            // Sell button in last row
            ItemStack sellButton = new ItemBuilder(Material.EMERALD)
                    .setName("§a§lSell Items")
                    .setLore("§7Click here to open the", "§7sell menu and earn money!", "", "§e▶ Click to Open")
                    .build();
            inv.setItem(45, sellButton);

            // Balance display
            double currentBalance = plugin.getEconomyManager().getBalance(player.getUniqueId());
            ItemStack balanceItem = new ItemBuilder(Material.GOLD_INGOT)
                    .setName("§6§lYour Balance")
                    .setLore("§7Current: §e$" + String.format("%,d", (int)currentBalance), "", "§7Earn more by selling items!")
                    .glow()
                    .build();
            inv.setItem(53, balanceItem);

            // Close button
            ItemStack close = new ItemBuilder(Material.BARRIER)
                    .setName("§c§lClose")
                    .build();
            inv.setItem(49, close);

            // Fill empty slots with orange glass panes
            for (int i = 0; i < inv.getSize(); i++) {
                if (inv.getItem(i) == null) {
                    inv.setItem(i, new ItemBuilder(Material.ORANGE_STAINED_GLASS_PANE)
                        .setName("§7")
                        .build());
                }
            }

            player.openInventory(inv);
            System.out.println("[ShopDebug] Inventory opened successfully.");

        } catch (Exception e) {
            System.out.println("[ShopDebug] ERROR opening shop: " + e.getMessage());
            e.printStackTrace();
            player.sendMessage("§cError opening shop. Check console.");
        }
    }

    // ==================== SELL SYSTEM ====================

    public void openSellMenu(Player player) {
        // Slots 0–44 are left empty for the player's items, the same 45-slot range that
        // calculateSellValue and processSell read.
        Inventory inv = Bukkit.createInventory(null, 54, "Sell Items");

        // Instructions
        ItemStack instructions = new ItemBuilder(Material.BOOK)
            .setName("§e§lHow to Sell")
            .setLore(
                "§71. Place items you want to sell",
                "§72. Click the §aGREEN WOOL §7to confirm",
                "§73. Click the §cRED WOOL §7to cancel",
                "",
                "§eYou will receive coins for your items!"
            )
            .build();
        inv.setItem(45, instructions);

        // Show balance
        ItemStack balance = new ItemBuilder(Material.EMERALD)
            .setName("§a§lYour Balance")
            .setLore("§7Current: §e$" + String.format("%,d", (int)plugin.getEconomyManager().getBalance(player.getUniqueId())))
            .glow()
            .build();
        inv.setItem(49, balance);

        // Confirm button
        ItemStack confirm = new ItemBuilder(Material.LIME_WOOL)
            .setName("§a§l✔ CONFIRM SALE")
            .setLore("§7Total Value: §e$0", "", "§7Place items first!")
            .build();
        // Starts at $0; updateSellMenuPrice rebuilds this button in the same slot 48.
        inv.setItem(48, confirm);

        // Cancel button
        ItemStack cancel = new ItemBuilder(Material.RED_WOOL)
            .setName("§c§l✖ CANCEL")
            .setLore("§7Return to shop", "", "§cItems will be returned!")
            .build();
        inv.setItem(50, cancel);

        // Decorative borders
        ItemStack border = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE)
            .setName(" ")
            .build();
        for (int i = 45; i < 48; i++) inv.setItem(i, border);
        inv.setItem(51, border);
        inv.setItem(52, border);
        inv.setItem(53, border);

        player.openInventory(inv);
    }

    /**
     * Example: 64 cobblestone with no shop entry (default 1) plus 3 diamonds with no shop entry
     * (default 75) gives 64 + 225 = 289. Empty and air slots add nothing, and the bottom row is
     * never read, so the controls are not priced.
     */
    public int calculateSellValue(Inventory inv) {
        int total = 0;
        // Only check the first 45 slots (where items are placed)
        for (int i = 0; i < 45; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                // Skip the "How to Sell" book
                if (item.getType() == Material.BOOK && item.hasItemMeta()) {
                    String displayName = item.getItemMeta().getDisplayName();
                    if (displayName != null && displayName.contains("How to Sell")) continue;
                }
                // Only the material sets the price; names, enchantments and damage do not change
                // it.
                total += getSellPrice(item.getType()) * item.getAmount();
            }
        }
        return total;
    }

    public void updateSellMenuPrice(Inventory inv) {
        // Recomputes from scratch on each call, so it can follow any change to the item slots.
        int total = calculateSellValue(inv);
        // Update confirm button display
        ItemStack confirm = new ItemBuilder(Material.LIME_WOOL)
            .setName("§a§l✔ CONFIRM SALE")
            .setLore("§7Total Value: §e$" + String.format("%,d", total), "", 
                total > 0 ? "§aClick to sell!" : "§7Place items first!")
            .build();
        inv.setItem(48, confirm);
    }

    /**
     * The first match in category order wins, even when a material appears in several entries at
     * different prices. Example: 16 items for 100 gives a unit price of 6.25, 40% of that is 2.5,
     * truncated to 2; any unit price below 2.5 sells for 0. Every category is scanned on each
     * call, once per occupied slot.
     */
    private int getSellPrice(Material material) {
        // First, check if material exists in ShopManager
        for (ShopCategory category : plugin.getShopManager().getCategories()) {
            for (ShopItem shopItem : category.getItems()) {
                if (shopItem.getMaterial() == material) {
                    // Use 40% of the unit price as sell price
                    double unitPrice = (double) shopItem.getPrice() / shopItem.getAmount();
                    return (int) (unitPrice * 0.4);  // 40% sell-back value
                }
            }
        }
        
        // Fallback: compute a default price
        return calculateDefaultSellPrice(material);
    }
    
    /**
     * Public wrapper over the same shop-then-default lookup.
     */
    public int getSellPricePublic(Material material) {
        return getSellPrice(material);
    }
    
    /**
     * Rules run top to bottom and the first match returns; contains tests match the text anywhere
     * in the name, while equals tests need the whole name.
     */
    private int calculateDefaultSellPrice(Material material) {
        String name = material.name();
        
        // Ores - deepslate diamond and emerald sell as the normal ore, other deepslate ores give 15
        if (name.contains("DIAMOND") && name.contains("ORE")) return 50;
        if (name.contains("EMERALD") && name.contains("ORE")) return 70;
        if (name.contains("DEEPSLATE") && name.contains("ORE")) return 15;
        // RAW_GOLD, RAW_IRON and RAW_COPPER are caught here before the later "RAW_" rule, which
        // would give 2; NETHER_GOLD_ORE also contains GOLD_ORE and gives 15.
        if (name.contains("GOLD_ORE") || name.contains("RAW_GOLD")) return 15;
        if (name.contains("IRON_ORE") || name.contains("RAW_IRON")) return 8;
        if (name.contains("COAL_ORE")) return 3;
        if (name.contains("LAPIS_ORE")) return 10;
        if (name.contains("REDSTONE_ORE")) return 5;
        if (name.contains("COPPER_ORE") || name.contains("RAW_COPPER")) return 4;
        if (name.contains("QUARTZ_ORE")) return 6;
        
        // Blocks
        if (name.equals("DIRT") || name.equals("STONE") || name.equals("COBBLESTONE")) return 1;
        if (name.equals("SAND") || name.equals("GRAVEL")) return 1;
        if (name.equals("NETHERRACK") || name.equals("GRASS_BLOCK") || name.equals("COARSE_DIRT")) return 1;
        if (name.equals("ANDESITE") || name.equals("DIORITE") || name.equals("GRANITE")) return 1;
        if (name.equals("END_STONE") || name.equals("CLAY") || name.equals("TERRACOTTA")) return 2;
        if (name.equals("OBSIDIAN")) return 15;
        if (name.equals("CRYING_OBSIDIAN")) return 40;
        
        // Wood
        if (name.contains("_LOG") || name.contains("_WOOD")) return 2;
        if (name.contains("_PLANKS")) return 1;
        if (name.contains("_LEAVES") || name.contains("SAPLING")) return 1;
        
        // Food
        if (name.equals("WHEAT") || name.equals("CARROT") || name.equals("POTATO") || name.equals("SUGAR_CANE")) return 1;
        if (name.equals("MELON_SLICE") || name.equals("PUMPKIN")) return 2;
        if (name.equals("APPLE")) return 3;
        if (name.equals("GOLDEN_APPLE")) return 60;
        if (name.equals("ENCHANTED_GOLDEN_APPLE")) return 300;
        // Catches any name with these parts that no earlier rule took, such as COOKED_BEEF for 5.
        if (name.contains("COOKED_")) return 5;
        if (name.contains("RAW_")) return 2;
        
        // Materials
        if (name.equals("COAL") || name.equals("CHARCOAL")) return 3;
        if (name.equals("IRON_INGOT")) return 10;
        if (name.equals("GOLD_INGOT")) return 20;
        if (name.equals("COPPER_INGOT")) return 6;
        if (name.equals("DIAMOND")) return 75;
        if (name.equals("EMERALD")) return 100;
        if (name.equals("NETHERITE_INGOT")) return 400;
        if (name.equals("NETHERITE_SCRAP")) return 100;
        if (name.equals("LAPIS_LAZULI")) return 8;
        if (name.equals("REDSTONE")) return 4;
        if (name.equals("QUARTZ")) return 10;
        
        // Tools & Weapons
        if (name.contains("SWORD") || name.contains("PICKAXE") || name.contains("AXE") || 
            name.contains("SHOVEL") || name.contains("HOE")) return 5;
        if (name.contains("HELMET") || name.contains("CHESTPLATE") || 
            name.contains("LEGGINGS") || name.contains("BOOTS")) return 10;
        
        // Special items
        if (name.equals("BUCKET")) return 10;
        if (name.equals("WATER_BUCKET") || name.equals("LAVA_BUCKET") || name.equals("MILK_BUCKET")) return 15;
        if (name.equals("ENDER_PEARL")) return 20;
        if (name.equals("EXPERIENCE_BOTTLE")) return 25;
        if (name.equals("TOTEM_OF_UNDYING")) return 300;
        if (name.equals("ELYTRA")) return 600;
        
        // Glass & Wool
        if (name.contains("GLASS")) return 2;
        if (name.contains("WOOL")) return 3;
        if (name.contains("BED")) return 10;
        
        // Rare
        if (name.equals("BEACON")) return 1000;
        if (name.equals("NETHER_STAR")) return 2000;
        
        // Default fallback (very low)
        return 1;
    }

    /**
     * The value is computed before any slot is cleared, the stacks are removed next, and only then
     * is the balance credited.
     */
    public void processSell(Player player, Inventory inv) {
        int totalValue = calculateSellValue(inv);
        
        // Zero covers both an empty item area and items that all price at 0, such as entries with
        // a unit price under 2.5; nothing is removed and the menu stays open.
        if (totalValue == 0) {
            player.sendMessage("§cNo items to sell!");
            player.playSound(player.getLocation(), "entity.villager.no", 1.0f, 1.0f);
            return;
        }

        // Remove all items from the inventory (slots 0-44)
        for (int i = 0; i < 45; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                // Don't remove the instruction book
                if (item.getType() == Material.BOOK && item.hasItemMeta()) {
                    String displayName = item.getItemMeta().getDisplayName();
                    if (displayName != null && displayName.contains("How to Sell")) continue;
                }
                inv.setItem(i, null);
            }
        }

        // Give money to player
        plugin.getEconomyManager().addMoney(player.getUniqueId(), totalValue);

        player.sendMessage("§a§l✔ Sale Complete!");
        player.sendMessage("§7You sold items for: §e$" + String.format("%,d", totalValue));
        player.playSound(player.getLocation(), "entity.experience_orb.pickup", 1.0f, 1.0f);
        
        player.closeInventory();
    }

    // ==================== HELPER METHODS ====================

    private String getItemRarity(Material material) {
        // The first matching rule wins, so order settles overlaps: DRAGON_HEAD is Epic through
        // "DRAGON", DIAMOND_SWORD is Rare, while DIAMOND_HOE and DIAMOND_SHOVEL fall through to
        // Common.
        String name = material.name();
        if (name.contains("DRAGON_EGG") || name.contains("NETHER_STAR") || name.contains("ELYTRA")) return "Legendary";
        // getRandomShopItems sorts enchanting tables into their own group before it consults this
        // rarity.
        if (name.contains("ENCHANTING_TABLE")) return "Epic";
        if (name.contains("NETHERITE") || name.contains("TOTEM") || name.contains("DRAGON") || 
            name.contains("BEACON") || name.contains("CONDUIT") || name.contains("TRIDENT") || 
            name.contains("ENCHANTED_BOOK")) return "Epic";
        if ((name.contains("DIAMOND") && !name.contains("DIAMOND_HOE") && !name.contains("DIAMOND_SHOVEL")) || 
            name.contains("EMERALD") || name.contains("SHULKER") || name.contains("HEART_OF_THE_SEA") || 
            name.contains("NAME_TAG") || name.contains("SADDLE") || name.contains("MUSIC_DISC") || 
            name.contains("ECHO_SHARD") || name.contains("ANCIENT_DEBRIS") || name.contains("NETHERITE_SCRAP")) return "Rare";
        return "Common";
    }

    /**
     * Sorts items into five groups, shuffles each, takes at most one legendary, one epic, one rare
     * and one enchanting table, then fills the rest of count with commons. With count 45 and all
     * four special groups non-empty, commonCount is 41; with only 30 commons the result holds 34
     * items. Special picks come first, so they take the first shop slots. count must be at least
     * the number of special picks, since a negative commonCount makes subList fail.
     */
    public List<ShopItem> getRandomShopItems(List<ShopItem> allItems, int count) {
        List<ShopItem> common = new ArrayList<>();
        List<ShopItem> rare = new ArrayList<>();
        List<ShopItem> epic = new ArrayList<>();
        List<ShopItem> legendary = new ArrayList<>();
        List<ShopItem> enchantingTables = new ArrayList<>();

        for (ShopItem item : allItems) {
            String rarity = getItemRarity(item.getMaterial());
            // The material test comes before rarity, so enchanting tables never enter the epic
            // group.
            if (item.getMaterial() == Material.ENCHANTING_TABLE) enchantingTables.add(item);
            else if (rarity.equals("Legendary")) legendary.add(item);
            else if (rarity.equals("Epic")) epic.add(item);
            else if (rarity.equals("Rare")) rare.add(item);
            else common.add(item);
        }

        // Collections.shuffle uses a default source of randomness, so each re-roll draws a fresh
        // order.
        Collections.shuffle(common);
        Collections.shuffle(rare);
        Collections.shuffle(epic);
        Collections.shuffle(legendary);
        Collections.shuffle(enchantingTables);

        List<ShopItem> result = new ArrayList<>();
        
        // At most one item of each non-common rarity, plus one enchanting table
        int legendaryCount = Math.min(1, legendary.size());
        int epicCount = Math.min(1, epic.size());
        int rareCount = Math.min(1, rare.size());
        int enchantingTableCount = Math.min(1, enchantingTables.size());
        
        int diamondCount = 0;
        for (ShopItem item : rare) {
            if (item.getMaterial().name().contains("DIAMOND")) {
                diamondCount++;
            }
        }
        if (diamondCount > 0 && rareCount > 0) {
            rareCount = 1;
        }
        
        int commonCount = count - legendaryCount - epicCount - rareCount - enchantingTableCount;

        result.addAll(legendary.subList(0, legendaryCount));
        result.addAll(epic.subList(0, epicCount));
        result.addAll(rare.subList(0, rareCount));
        result.addAll(enchantingTables.subList(0, enchantingTableCount));
        
        // Fill remaining slots with common items
        result.addAll(common.subList(0, Math.min(commonCount, common.size())));

        return result;
    }

    private String getRarityColor(String rarity) {
        // Section-sign colour codes for the rarity lore line; any unknown rarity gets the Common
        // colour.
        return switch (rarity) {
            case "Legendary" -> "§6";
            case "Epic" -> "§5";
            case "Rare" -> "§9";
            default -> "§7";
        };
    }

    // ==================== QUEST VILLAGER ====================

    public Villager spawnQuestVillager(Location location) {
        // Same frozen setup as the shop villager but as a cleric; quest villagers get markers
        // only, with no map entry or database row.
        Villager villager = (Villager) location.getWorld().spawnEntity(location, EntityType.VILLAGER);
        villager.setCustomName(QUEST_VILLAGER_NAME);
        villager.setCustomNameVisible(true);
        villager.setAI(false);
        villager.setInvulnerable(true);
        villager.setSilent(true);
        villager.setPersistent(true);
        villager.setProfession(Villager.Profession.CLERIC);
        villager.setVillagerType(Villager.Type.PLAINS);
        markQuestVillager(villager);
        return villager;
    }

    /**
     * There is no map to consult here; a legacy match is re-marked so later checks pass through
     * the markers.
     */
    public boolean isQuestVillager(Entity entity) {
        if (!(entity instanceof Villager villager)) return false;
        if (villager.hasMetadata("MoneySystemQuest")
                || villager.getScoreboardTags().contains(QUEST_VILLAGER_TAG)
                || villager.getPersistentDataContainer().has(questVillagerKey, PersistentDataType.BYTE)) {
            markQuestVillager(villager);
            return true;
        }
        if (isLikelyLegacyQuestVillager(villager)) {
            markQuestVillager(villager);
            return true;
        }
        return false;
    }

    /**
     * getEntitiesByClass sees only entities in loaded chunks, while the map and the whole table
     * are cleared however many entities were found.
     */
    public VillagerCleanupResult removeAllSystemVillagers() {
        int removedShopVillagers = 0;
        int removedQuestVillagers = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Villager villager : world.getEntitiesByClass(Villager.class)) {
                // The shop test runs first and continue skips the quest test, so a villager
                // carrying both sets of markers is removed once and counted as a shop.
                if (isShopVillager(villager)) {
                    villager.remove();
                    removedShopVillagers++;
                    continue;
                }
                if (isQuestVillager(villager)) {
                    villager.remove();
                    removedQuestVillagers++;
                }
            }
        }

        shopVillagers.clear();
        clearAllShopVillagersFromDB();
        return new VillagerCleanupResult(removedShopVillagers, removedQuestVillagers);
    }

    private void clearAllShopVillagersFromDB() {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement("DELETE FROM shop_villagers")) {
                stmt.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Scheduled once, 40 ticks after construction.
     */
    private void recoverSystemVillagersFromAllWorlds() {
        for (World world : Bukkit.getWorlds()) {
            recoverSystemVillagersInWorld(world);
        }
    }

    /**
     * Null worlds are ignored. The marker branch of isShopVillager has already put the UUID in the
     * map, so registerRecoveredShopVillager writes no row for it; legacy matches were saved inside
     * isShopVillager.
     */
    public void recoverSystemVillagersInWorld(World world) {
        if (world == null) return;
        for (Villager villager : world.getEntitiesByClass(Villager.class)) {
            if (isShopVillager(villager)) {
                registerRecoveredShopVillager(villager);
                continue;
            }
            if (isQuestVillager(villager)) {
                markQuestVillager(villager);
            }
        }
    }

    /**
     * put returns the previous mapping, so a row is inserted only for a UUID new to the map and
     * repeated detections issue no repeated inserts.
     */
    private void registerRecoveredShopVillager(Villager villager) {
        Location villagerLocation = villager.getLocation();
        Location previous = shopVillagers.put(villager.getUniqueId(), villagerLocation);
        if (previous == null) {
            saveVillagerToDB(villager);
        }
    }

    private void markShopVillager(Villager villager) {
        // Plugin metadata lasts only while the server runs, while the scoreboard tag and
        // persistent byte are saved with the entity; setting all three means any check in
        // isShopVillager succeeds after a restart.
        villager.setMetadata("MoneySystemShop", new FixedMetadataValue(plugin, true));
        villager.addScoreboardTag(SHOP_VILLAGER_TAG);
        villager.getPersistentDataContainer().set(shopVillagerKey, PersistentDataType.BYTE, (byte) 1);
    }

    private void markQuestVillager(Villager villager) {
        villager.setMetadata("MoneySystemQuest", new FixedMetadataValue(plugin, true));
        villager.addScoreboardTag(QUEST_VILLAGER_TAG);
        villager.getPersistentDataContainer().set(questVillagerKey, PersistentDataType.BYTE, (byte) 1);
    }

    /**
     * Accepts villagers whose colour-stripped, lowercased name contains "shop" and that carry the
     * three flags spawnShopVillager sets, e.g. "§6My Shop" with AI off, invulnerable and
     * persistent. A villager set up this way by other means is treated as a shop too.
     */
    private boolean isLikelyLegacyShopVillager(Villager villager) {
        String normalized = normalizeName(villager.getCustomName());
        return normalized.contains("shop")
                && !villager.hasAI()
                && villager.isInvulnerable()
                && villager.isPersistent();
    }

    /**
     * Same test with "quest master", the text QUEST_VILLAGER_NAME yields after stripping and
     * lowercasing.
     */
    private boolean isLikelyLegacyQuestVillager(Villager villager) {
        String normalized = normalizeName(villager.getCustomName());
        return normalized.contains("quest master")
                && !villager.hasAI()
                && villager.isInvulnerable()
                && villager.isPersistent();
    }

    /**
     * A missing name becomes "", which fails both legacy tests; Locale.ROOT keeps the lowercasing
     * independent of the server's locale.
     */
    private String normalizeName(String name) {
        if (name == null) {
            return "";
        }
        String stripped = ChatColor.stripColor(name);
        return stripped == null ? "" : stripped.toLowerCase(Locale.ROOT);
    }
}
