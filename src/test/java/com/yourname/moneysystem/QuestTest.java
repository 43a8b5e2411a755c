/*
 * Checks the quest villager and its menu: opening the menu by interaction or, once an admin
 * enables it, by command; completing a quest by handing in items; admin reset; protection; and
 * removal. Each test starts with SPAWN_AND_AIM, so Alice is an op who has spawned the quest master
 * and then been moved to face it. Reward amounts are checked against the $100 starting balance.
 */
package com.yourname.moneysystem;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class QuestTest extends PluginTestBase {
    /**
     * Yaw 0 and pitch 0 make Location.getDirection return (0, 0, 1), so from z = -3 Alice looks
     * along +z.
     */
    private static final String[] SPAWN_AND_AIM = {"join Alice", "op Alice", "as Alice /money quest spawn", "tp Alice 0 64 -3 0 0"};

    @Test
    void questMasterAndCommandOpenTheQuestMenu() throws Exception {
        run(SPAWN_AND_AIM);
        assertContains(run("use Alice", "view Alice"), "[use] VILLAGER cancelled", "[view] Quests",
                "[slot] 0 OAK_LOG x1 Lumberjack Bring: 32x OAK_LOG | Reward: $150", "[slot] 1 IRON_INGOT x1 Miner",
                "[slot] 2 WHEAT x1 Farmer");
        // An op still gets the disabled reply until togglequest is run.
        assertContains(run("close Alice", "as Alice /money quest"), "[Alice] Quest command is disabled.");
        assertContains(run("as Alice /money admin togglequest", "as Alice /money quest", "view Alice"), "[view] Quests");
    }

    @Test
    void questTakesItemsAndPaysOnce() throws Exception {
        run(SPAWN_AND_AIM);
        String out = run("give Alice OAK_LOG 40", "use Alice", "click Alice 0", "as Alice /money", "inv Alice", "view Alice");
        // Of 40 logs the quest takes 32, leaving 8 in slot 0, and the $150 reward on the $100
        // start gives $250.
        assertContains(out, "[Alice] ✔ Quest completed! Reward: $150", "[Alice] Balance: $250", "[slot] 0 OAK_LOG x8",
                "Reward: $150 |  | ✔ Completed");
        out = run("give Alice OAK_LOG 40", "click Alice 0", "click Alice 1", "as Alice /money");
        // A second hand-in is refused even with enough logs, and the iron quest needs 16 ingots
        // Alice lacks, so neither click pays.
        assertContains(out, "[Alice] You already completed this quest.", "[Alice] You need 16x IRON_INGOT",
                "[Alice] Balance: $250");
    }

    @Test
    void resetOpensDoneQuestsAgain() throws Exception {
        run(SPAWN_AND_AIM);
        run("give Alice OAK_LOG 64", "use Alice", "click Alice 0");
        String out = run("as Alice /money admin resetquests", "use Alice", "click Alice 0", "as Alice /money");
        // 64 logs cover two hand-ins of 32, and the reset allows the second one, so the balance is
        // 100 + 150 + 150 = 400.
        assertContains(out, "[Alice] Quests reset manually.", "[Alice] ✔ Quest completed!", "[Alice] Balance: $400");
    }

    @Test
    void questMasterIsProtectedRemovedAndFoundAfterRestart() throws Exception {
        run(SPAWN_AND_AIM);
        // Protection and the menu must work after restart, so the new plugin instance recognises
        // the existing villager.
        String out = run("restart", "hit Alice", "use Alice", "view Alice");
        assertContains(out, "[Alice] ✖ This villager is protected!", "[hit] VILLAGER cancelled", "[view] Quests");
        assertContains(run("as Alice /money quest remove", "as Alice /money quest remove"),
                "[Alice] Quest villager removed.", "[Alice] Aim your crosshair");
        assertFalse(run("entities").contains("VILLAGER"));
    }
}
