/*
 * Drives the money command end to end through console lines and checks the printed replies, the
 * plugin's data files and its SQLite tables. Each test starts from its own temporary run folder
 * and console, joins players, and compares what run returns against expected text, so any change
 * to a reply's wording breaks these tests. A newly joined player is expected to hold $100, and the
 * arithmetic in these tests starts from that figure. Two tests call restart to check that balances
 * and admin toggles persist into a new plugin instance.
 */
package com.yourname.moneysystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class EconomyCommandTest extends PluginTestBase {
    @Test
    void enableWritesDefaultFilesCreatesTablesAndKnowsMoney() throws Exception {
        // This first command runs before the files are checked, and its help header shows the
        // command is registered and answering the console.
        assertContains(run("/money help"), "[CONSOLE] ================ Economy Help");
        for (String file : new String[] {"config.yml", "messages.yml", "shop.yml"}) {
            assertTrue(Files.exists(dataFile(file)), file);
        }
        for (String table : new String[] {"balances", "transfer_points", "transfer_logs", "shop_villagers"}) {
            // Each table must exist, because COUNT on a missing table throws SQLException, and
            // must hold no rows on a fresh start.
            assertEquals(0, count(table));
        }
    }

    @Test
    void balanceOfSelfAndOthers() throws Exception {
        // From the console a bare /money gets the players-only reply, and a name that never joined
        // gets the not-found reply; /money Bob prints a heading and an indented line, while /money
        // balance Bob prints one line.
        String out = run("join Alice", "join Bob", "as Alice /money", "as Alice /money balance", "/money",
                "as Alice /money Bob", "as Alice /money balance Bob", "/money balance Nobody");
        assertContains(out, "[Alice] Balance: $100", "[CONSOLE] Only players can use this command.",
                "[Alice] Bob's Balance\n[Alice]   Balance: $100", "[Alice] Bob's Balance: $100",
                "[CONSOLE] Player Nobody was not found.");
    }

    @Test
    void adminChangesBalancesThatOutliveRestart() throws Exception {
        run("join Alice", "join Bob", "op Alice");
        // Only Alice is op, so Bob's give is refused; both "abc" and -5 are rejected, which is why
        // the invalid-amount reply is expected twice in a row.
        String out = run("as Alice /money give Bob 50", "as Alice /money take Bob 20", "as Bob /money give Alice 5",
                "as Alice /money give Bob abc", "as Alice /money set Bob -5", "/money set Alice 500");
        assertContains(out, "[Alice] Gave $50 to Bob.", "[Bob] You received $50 from Alice.",
                "[Bob] $20 was taken from your balance.", "[Bob] You don't have permission to do that.",
                "[Alice] Please enter a valid amount.\n[Alice] Please enter a valid amount.", "[CONSOLE] Set Alice's balance to $500.");
        // After restart Bob's $130 is 100 + 50 - 20 and Alice's $500 is the console set, so the
        // ranking shows both writes were stored; reset then returns Alice to the $100 start.
        out = run("restart", "/money top", "/money reset Alice", "/money balance Alice");
        assertContains(out, "[CONSOLE] #1 Alice - $500\n[CONSOLE] #2 Bob - $130", "[CONSOLE] Reset Alice's balance.",
                "[CONSOLE] Alice's Balance: $100");
    }

    @Test
    void adminToolsNeedTheirPermissionNodes() throws Exception {
        // Bob holds only the villager node, so each of the six admin commands below must be
        // refused while shop spawn still works for him.
        run("join Bob", "perm Bob moneysystem.admin.villager");
        String out = run("as Bob /money atm place", "as Bob /money remove holograms", "as Bob /money admin reload",
                "as Bob /money reload", "as Bob /money reset Bob", "as Bob /money remove all");
        // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the number
        // of refusals even if one ends the output.
        assertEquals(6, out.split("You don't have permission", -1).length - 1, out);
        assertContains(run("as Bob /money shop spawn", "/money quest spawn"), "[Bob] Shop villager spawned!",
                "[CONSOLE] Only players can use this command.");
    }

    @Test
    void helpAboutAndTabCompletion() throws Exception {
        run("join Alice", "join Bob", "op Alice");
        assertContains(run("as Alice /money help"), "[Alice] Admin Commands");
        // The admin section is listed only for the op.
        assertFalse(run("as Bob /money help").contains("Admin Commands"));
        assertContains(run("as Bob /money about"), " | v1.0.0", "[Bob]   Support: https://support.example/invite");
        String out = run("tab Bob /money a", "tab Bob /money admin toggle", "tab Bob /money remove villager ",
                "tab Bob /money remove nearhologram 1", "tab Bob /money top x");
        // Completions are filtered by the typed prefix and keep their order: "a" gives about, atm,
        // admin; "toggle" gives both toggles; the trailing space after villager starts an empty
        // argument that completes to all; "1" completes to 10; "top x" gives an empty list,
        // printed as an empty line.
        assertEquals("[tab] about, atm, admin\n[tab] toggleshop, togglequest\n[tab] all\n[tab] 10\n[tab] \n", out);
    }

    @Test
    void adminTogglesHoldOverReloadAndRestartAndMessagesReload() throws Exception {
        run("join Alice", "op Alice", "join Bob");
        // Bob's toggle is refused, then Alice enables shop access, and both reload forms must
        // leave that toggle in place; resetshop is broadcast, so Bob sees the restock notice too.
        String out = run("as Bob /money admin toggleshop", "as Alice /money admin toggleshop", "as Alice /money reload",
                "as Alice /money admin togglequest", "as Alice /money admin reload", "as Alice /money admin resetshop");
        assertContains(out, "[Bob] You don't have permission", "[Alice] Shop command access is now ENABLED",
                "[Alice] Configuration reloaded.", "[Alice] Quest command access is now ENABLED",
                "[Bob] Shop has been restocked! New deals available.", "[Alice] Shop restock simulated.");
        // Both menus still open after restart, so the two toggles were saved rather than kept only
        // in memory.
        assertContains(run("restart", "as Alice /money shop", "view Alice", "as Alice /money quest", "view Alice"),
                "[view] Villager Shop", "[view] Quests");
        // Changing the text in messages.yml on disk and reloading must change the reply, showing
        // reload reads the messages again.
        Files.writeString(dataFile("messages.yml"),
                Files.readString(dataFile("messages.yml")).replace("Configuration reloaded.", "Read again."));
        assertContains(run("as Alice /money reload"), "[Alice] Read again.");
    }
}
