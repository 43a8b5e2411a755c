/*
 * Drives the plugin through scripted server commands and checks its chat output, entities and
 * database rows for the ATM feature. The tests cover placing and removing ATMs and their
 * holograms, each refusal in the chat transfer, fee rounding and the daily limit, hologram
 * protection, and recovery after a restart in more than one world. Most tests start from PLACE,
 * which puts a chest at 2 64 0 and has op Alice, standing beside it and looking down at it, place
 * an ATM.
 */
package com.yourname.moneysystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.block.TileState;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class ATMTest extends PluginTestBase {
    private static final String[] PLACE = {"join Alice", "join Bob", "op Alice", "setblock 2 64 0 CHEST",
        "tp Alice 0.5 64 0.5 -90 40", "as Alice /money atm place"};

    private static int holograms(String entities) {
        // Splitting with limit -1 keeps trailing empty pieces, so text with two matches splits
        // into three parts and gives 2.
        return entities.split("ARMOR_STAND ✦ ATM ✦", -1).length - 1;
    }

    @Test
    void placingMakesARowAMarkerAndOneHologram() throws Exception {
        // Placing while looking at stone is refused; only a chest can become an ATM.
        assertContains(run("join Alice", "op Alice", "setblock 2 64 0 STONE", "tp Alice 0.5 64 0.5 -90 40",
                "as Alice /money atm place"), "[Alice] Please look at a chest to place an ATM!");
        String out = run("setblock 2 64 0 CHEST", "as Alice /money atm place", "entities");
        assertContains(out, "[Alice] ATM placed successfully!");
        assertEquals(1, holograms(out));
        assertEquals(1, count("transfer_points"));
        TileState chest = (TileState) Bukkit.getServer().getWorld("world").getBlockAt(2, 64, 0).getState();
        assertTrue(chest.getPersistentDataContainer().has(new NamespacedKey("moneysystem", "moneysystem_atm_chest"),
                PersistentDataType.BYTE));
    }

    @Test
    void transferPaysTheFeeAndEachRefusalMovesNothing() throws Exception {
        run(PLACE);
        run("/money set Alice 1000");
        String[][] refusals = {
            {"cancel", "Transfer cancelled."},
            {"Nobody 100", "Player Nobody is not online."},
            {"Alice 100", "You cannot transfer money to yourself."},
            {"Bob abc", "The amount must be a whole number."},
            {"Bob 5", "The minimum transfer is $10."},
            {"Bob 6000", "That is over your daily limit. Left today: $5000"},
            {"Bob 990", "Not enough money. You need $1010 including the fee."},
        };
        for (String[] refusal : refusals) {
            assertContains(run("use Alice", "chat Alice " + refusal[0]), "[Alice] " + refusal[1]);
        }
        // With a 2% fee, sending 100 costs Alice 102 and leaves her 898, while Bob's starting 100
        // becomes 200. In the refusal list, 990 needs 990 + 20 = 1010 because its fee of 19.8 is
        // rounded up, and 6000 is over the 5000 daily limit.
        String out = run("use Alice", "chat Alice Bob 100", "as Alice /money", "as Bob /money");
        assertContains(out, "[Alice] Minimum: $10 | Fee: 2.0% | Left today: $5000", "[use] CHEST cancelled",
                "[Alice] You sent $100 to Bob.", "[Bob] You received $100 from Alice.",
                "[Alice] Balance: $898", "[Bob] Balance: $200");
        assertFalse(out.contains("<Alice>"));
        assertEquals(1, count("transfer_logs"));
        // A second transfer right after the first hits the 30-second cooldown and leaves the
        // balance unchanged.
        assertContains(run("use Alice", "chat Alice Bob 100", "as Alice /money"),
                "[Alice] Please wait 30s before your next transfer.", "[Alice] Balance: $898");
    }

    @Test
    void feeRoundsUpAndTheDailyLimitCountsAmountsOnly() throws Exception {
        run("join Alice");
        // A cooldown of 0 allows back-to-back transfers, and a daily limit of 300 is reached
        // within a few of them.
        Files.writeString(dataFile("config.yml"), Files.readString(dataFile("config.yml"))
                .replace("cooldown-seconds: 30", "cooldown-seconds: 0").replace("max-daily-amount: 5000", "max-daily-amount: 300"));
        run("restart");
        run(PLACE);
        String out = run("/money set Alice 1000", "use Alice", "chat Alice Bob 101", "as Alice /money",
                "use Alice", "chat Alice Bob 199", "use Alice", "chat Alice Bob 10", "use Alice", "chat Alice Bob 2147483600", "as Alice /money");
        // Sending 101 costs 101 + 3 (2.02 rounded up), giving 896, and leaves 300 - 101 = 199 of
        // the limit, which shows the fee is not counted. Sending 199 more costs 203 and gives 693;
        // then 10 and 2147483600 are both refused with $0 left.
        assertContains(out, "[Alice] Balance: $896", "Left today: $199", "[Alice] You sent $199 to Bob.",
                "[Alice] That is over your daily limit. Left today: $0", "[Alice] Balance: $693");
    }

    @Test
    void hologramCannotBeHitOrUsed() throws Exception {
        run(PLACE);
        // Looking level instead of down targets the hologram above the chest rather than the
        // chest.
        String out = run("tp Alice 0.5 64 0.5 -90 0", "hit Alice", "use Alice");
        assertContains(out, "[hit] ARMOR_STAND cancelled", "[Alice] ✖ This ATM hologram is protected!", "[use] ARMOR_STAND cancelled");
    }

    @Test
    void atmAndHologramRemovalReportTheirCounts() throws Exception {
        run(PLACE);
        String out = run("as Alice /money atm remove", "entities", "use Alice");
        assertContains(out, "[Alice] ATM removed!", "[use] CHEST not cancelled");
        assertEquals(0, holograms(out));
        assertEquals(0, count("transfer_points"));
        assertContains(run("as Alice /money atm place", "as Alice /money remove holograms"), "[Alice] Removed 1 ATM holograms.");
        // A radius of 0 is refused; the default radius of 10 finds the hologram that reload
        // restored, and a second try finds none.
        out = run("as Alice /money reload", "as Alice /money remove nearhologram 0", "as Alice /money remove nearhologram",
                "as Alice /money remove nearhologram");
        assertContains(out, "[Alice] Radius must be greater than 0.", "[Alice] Nearest ATM hologram removed.",
                "[Alice] No ATM hologram found within 10.0 blocks.");
        // Turning the chest into stone makes its ATM point invalid, so remove all clears the point
        // together with its hologram.
        out = run("as Alice /money reload", "setblock 2 64 0 STONE", "as Alice /money remove all");
        assertContains(out, "[Alice] - ATM holograms removed: 1", "[Alice] - Invalid ATM points removed: 1");
    }

    @Test
    void atmsAreRecoveredAfterRestartAlsoInLoadedWorlds() throws Exception {
        run(PLACE);
        run("world nether", "setblock 2 64 0 CHEST nether", "tp Alice 0.5 64 0.5 -90 40 nether", "as Alice /money atm place");
        // After the restart and a wait, the ATMs in both the world and the nether have their
        // hologram one block above the chest and still block the chest's own menu.
        String out = run("restart", "wait 80", "entities", "use Alice", "tp Alice 0.5 64 0.5 -90 40 world", "use Alice");
        assertContains(out, "nether 2 65 0 [moneysystem_atm_hologram]", "world 2 65 0 [moneysystem_atm_hologram]");
        assertEquals(2, holograms(out));
        assertEquals(2, out.split("\\[use\\] CHEST cancelled", -1).length - 1);
    }
}
