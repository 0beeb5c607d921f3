import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the story standings: places score 10/8/6/4/2/0 on top of the totals so far, the standings
 * sort by total (the player wins a tie); a series ended outside the top three unlocks nothing and
 * earns a credit; winning the last level's series unlocks the duel series.
 */
public class StoryRulesTest {
    static MainGame g;

    /** From the level select, races level 0 or 3 (the one left of 0) and stops on the results of the race, marked as the level's last. */
    static byte[] raceLastMapOf(final int level) {
        GameDriver.waitForMenuState(17, 5000);
        // One LEFT from level 0 reaches level 3; no other level can be reached this way.
        if (level > 0) {
            GameDriver.press(GameDriver.LEFT);
        }
        GameDriver.waitFor("level " + level + " in view", new GameDriver.Condition() {
            public boolean holds() {
                return Menu.selection == level;
            }
        }, 3000);
        ModeDriver.confirm(13);
        ModeDriver.confirm(14);
        GameDriver.press(GameDriver.KEY_5);
        GameScreen s = ModeDriver.toDriving(g);
        assertEquals(MapEventTable.storyLevelMaps[level][0], Menu.selectedMap);
        ModeDriver.crossLine(s);
        RoundScreen r = ModeDriver.waitResults(0);
        GameDriver.nextFrames();
        // Set after the race, so its results lead to the end of the series.
        Menu.stageIndex = (byte) (MapEventTable.storyLevelMaps[level].length - 1);
        Menu.selectedVariant = 1;
        return (byte[]) r.order.clone();
    }

    static void toStandings() {
        GameDriver.confirmUntil("standings", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == 2;
            }
        }, 10000);
    }

    @Test
    public void pointsStandingsAndTheEndOfASeries() {
        g = ModeDriver.start();
        ModeDriver.toModeMenu();
        ModeDriver.chooseMode(0);

        // Level 0, lost: four rivals are far ahead in the totals so far, one is 2 points behind.
        byte[] finish = raceLastMapOf(0);
        byte player = finish[0];
        // The player, finish[0], gets 0+10 = 10, and second place 2+8 = 10. The rest get 36, 34,
        // 32 and 30, so the player is fifth and wins the tie for fifth.
        byte[] before = {0, 2, 30, 30, 30, 30};
        for (int i = 0; i < 6; i++) {
            Menu.totals[finish[i]] = before[i];
        }
        toStandings();
        byte[] standings = GameDriver.results().order;
        for (int i = 0; i < 6; i++) {
            assertEquals("place " + i + " points", before[i] + Menu.rankPoints[i], Menu.totals[finish[i]]);
            assertTrue("sorted by total", i == 0 || Menu.totals[standings[i - 1]] >= Menu.totals[standings[i]]);
        }
        assertEquals("fifth, ahead of the rival on the same total", player, standings[4]);
        GameDriver.confirmUntil("level select", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.screen() == 1 && GameDriver.menuState() == 17;
            }
        }, 10000);
        assertEquals("no level unlocked", 0, g.unlockedLevels);
        // Fifth of six is outside the top three, so no unlock and one credit.
        assertEquals("a credit earned", 1, g.rivalHandicap);

        // The last level, won: the duel series opens.
        g.unlockedLevels = 3;
        raceLastMapOf(3);
        toStandings();
        // No totals are set beforehand, so 10 means the earlier totals (all 10 or more) were reset
        // when the series ended.
        assertEquals(10, Menu.totals[GameDriver.results().order[0]]);
        GameDriver.confirmUntil("level select", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.screen() == 1 && GameDriver.menuState() == 17;
            }
        }, 15000);
        assertTrue("duel series unlocked", g.duelSeriesUnlocked);
        // The credit earned on level 0 is spent when this series ends.
        assertEquals("the credit is spent", 0, g.rivalHandicap);
        ModeDriver.toModeMenu();
        assertTrue(ModeDriver.reachableModes().contains(3));
    }
}
