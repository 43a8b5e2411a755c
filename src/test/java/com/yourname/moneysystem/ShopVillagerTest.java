/*
 * Checks the shop villager: its menu layout, buying, the sell screen, protection, removal, and
 * persistence across restart. Tests drive Alice, an op, through console lines and match or parse
 * the slot listings printed by view and inv. One test spawns a villager straight through the world
 * without the plugin, and another inserts a shop_villagers row whose villager does not exist, to
 * see how the plugin treats foreign and stale records.
 */
package com.yourname.moneysystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;

class ShopVillagerTest extends PluginTestBase {
    /**
     * Yaw 0 and pitch 0 make Location.getDirection return (0, 0, 1), so Alice at z = -3 looks
     * along +z toward x 0, z 0, where a later test also spawns a plain villager that her aim then
     * finds.
     */
    private static final String[] SPAWN_AND_AIM = {"join Alice", "op Alice", "as Alice /money shop spawn", "tp Alice 0 64 -3 0 0"};

    @Test
    void villagerOpensShopAndCommandWaitsForToggle() throws Exception {
        run(SPAWN_AND_AIM);
        String out = run("use Alice", "view Alice");
        // The controls sit in the bottom row of the listing: 45 opens selling, 49 closes, 50 shows
        // the refresh timer starting at 60m 0s, and 53 shows the $100 balance.
        assertContains(out, "[use] VILLAGER cancelled", "[view] Villager Shop", "[slot] 44 ", "[slot] 45 EMERALD x1 Sell Items",
                "[slot] 49 BARRIER x1 Close", "[slot] 50 CLOCK x1 ⏰ Shop Refresh Timer Next refresh in: 60m 0s",
                "[slot] 53 GOLD_INGOT x1 Your Balance Current: $100");
        assertContains(run("click Alice 49", "view Alice", "as Alice /money shop"), "Usage:", "[Alice] Shop command is disabled.");
        // After toggleshop the same command opens the menu.
        assertContains(run("as Alice /money admin toggleshop", "as Alice /money shop", "view Alice"), "[view] Villager Shop");
    }

    @Test
    void buyingTakesThePriceAndGivesTheGoods() throws Exception {
        run(SPAWN_AND_AIM);
        run("/money set Alice 100000", "use Alice");
        // Captures slot, material, stack amount and price from lines shaped like "[slot] N
        // MATERIAL x1 ... Amount: xA | Price: $P", where P may carry thousands commas.
        Pattern good = Pattern.compile("\\[slot\\] (\\d+) (\\w+) x1 .*? Amount: x(\\d+) \\| Price: \\$([\\d,]+)");
        Matcher matcher = good.matcher(run("view Alice"));
        int expected = 100000;
        // Buys the first two goods in listing order; each must lower the balance by exactly its
        // price and add its amount to the inventory, and %,d groups the expected figure in the
        // default locale, e.g. 100000 - 250 as 99,750.
        for (int bought = 0; bought < 2; bought++) {
            assertTrue(matcher.find());
            String material = matcher.group(2);
            expected -= Integer.parseInt(matcher.group(4).replace(",", ""));
            String out = run("click Alice " + matcher.group(1), "as Alice /money", "inv Alice");
            assertContains(out, "[Alice] Balance: $" + String.format("%,d", expected), material + " x" + matcher.group(3));
        }
        // With $5 the purchase is refused, the balance is unchanged and the shop stays open.
        String out = run("/money set Alice 5", "click Alice 0", "as Alice /money", "view Alice");
        assertContains(out, "[Alice] You don't have enough money!", "[Alice] Balance: $5", "[view] Villager Shop");
    }

    @Test
    void sellingPaysTheTotalAndCancelOrCloseGiveItemsBack() throws Exception {
        run(SPAWN_AND_AIM);
        run("use Alice", "click Alice 45", "give Alice IRON_INGOT 5", "give Alice DIAMOND 2");
        // Confirming with nothing placed is refused and leaves the sell screen open.
        assertContains(run("click Alice 48", "view Alice"), "[Alice] No items to sell!", "[view] Sell Items");
        // 40% of the unit price: iron 200/8 gives 10 each, diamond 400/2 gives 80 each.
        String out = run("put Alice 0 IRON_INGOT 5", "put Alice 1 DIAMOND 2", "click Alice 49", "view Alice");
        // 5 x 10 + 2 x 80 = 210 must show on the confirm button in slot 48.
        assertContains(out, "[view] Sell Items", "[slot] 48 LIME_WOOL x1 ✔ CONFIRM SALE Total Value: $210", "[slot] 49 EMERALD");
        out = run("click Alice 48", "as Alice /money", "inv Alice");
        // Confirming pays the 210 on top of 100, giving 310, and uses up the placed items, so none
        // are left in the inventory.
        assertContains(out, "[Alice] You sold items for: $210", "[Alice] Balance: $310");
        assertFalse(out.contains("IRON_INGOT") || out.contains("DIAMOND"));

        run("use Alice", "click Alice 45", "give Alice IRON_INGOT 3", "put Alice 0 IRON_INGOT 3");
        // Leaving the sell screen by slot 50 returns the placed ingots and goes back to the shop.
        assertContains(run("click Alice 50", "view Alice", "inv Alice"), "[view] Villager Shop", "[slot] 0 IRON_INGOT x3");
        run("click Alice 45", "put Alice 0 IRON_INGOT 3");
        // Closing the sell screen also returns the ingots and pays nothing, so the balance stays
        // $310.
        assertContains(run("close Alice", "inv Alice", "as Alice /money"), "[slot] 0 IRON_INGOT x3", "Balance: $310");
    }

    @Test
    void shopVillagersAreProtectedAndRemoved() throws Exception {
        run(SPAWN_AND_AIM);
        assertContains(run("hit Alice"), "[Alice] ✖ This villager is protected!", "[hit] VILLAGER cancelled");
        assertContains(run("as Alice /money shop remove", "as Alice /money shop remove"),
                "[Alice] Shop villager removed.", "[Alice] Aim your crosshair at the villager");
        World world = Bukkit.getServer().getWorld("world");
        world.spawnEntity(new Location(world, 0, 64, 0), EntityType.VILLAGER);
        // A villager spawned through the world rather than by the plugin is refused by both
        // removal commands.
        assertContains(run("as Alice /money shop remove", "as Alice /money remove villager"),
                "[Alice] That villager is not a Shop villager.", "[Alice] This villager is not a MoneySystem villager");
        // Clearing every entity removes the plain villager, so the next aimed removal finds only
        // the plugin's shop villager.
        world.getEntities().forEach(Entity::remove);
        assertContains(run("as Alice /money shop spawn", "as Alice /money remove villager"), "[Alice] Removed aimed Shop villager.");
        run("as Alice /money shop spawn", "as Alice /money shop spawn", "as Alice /money quest spawn");
        // Two shop spawns and one quest spawn are counted separately.
        assertContains(run("/money remove villager all"), "- Shop villagers: 2", "- Quest villagers: 1");
        run("as Alice /money shop spawn");
        // remove all must report one shop and zero quest removals and leave the shop_villagers
        // table empty.
        assertContains(run("/money remove all"), "- Shop villagers removed: 1", "- Quest villagers removed: 0");
        assertEquals(0, count("shop_villagers"));
    }

    @Test
    void shopVillagerOutlivesRestartAndStaleRowsGo() throws Exception {
        run(SPAWN_AND_AIM);
        // Adds a row at 5 64 5 for a random UUID that matches no entity.
        try (Connection conn = database(); PreparedStatement stmt = conn.prepareStatement(
                "INSERT INTO shop_villagers (villager_uuid, world, x, y, z, spawned_time) VALUES (?, 'world', 5, 64, 5, 0)")) {
            stmt.setString(1, UUID.randomUUID().toString());
            stmt.executeUpdate();
        }
        // After restart and the wait, the real villager is still protected and opens the shop.
        String out = run("restart", "wait 60", "hit Alice", "use Alice", "view Alice");
        assertContains(out, "[hit] VILLAGER cancelled", "[view] Villager Shop");
        // The spawn wrote one row and the insert another, so a count of 1 means the stale row was
        // deleted.
        assertEquals(1, count("shop_villagers"));
    }
}
