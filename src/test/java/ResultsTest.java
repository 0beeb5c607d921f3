/*
 * Plays a story race chosen through menu states 17, 13 and 14, trips the player and then puts the
 * player and a rival near the line. It checks the ranking and its times. It then marks this race
 * as the last of the level's series, so confirming leads through the standings (results state 2)
 * and the unlock notice (state 3) to the level select, where level 1 can be chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 14: the results of a story race with a trip in it: the ranking with times, the standings,
 * the unlock the end of the level's series announces, then back to the level select where the new
 * level can be chosen.
 */
public class ResultsTest {
    @Test
    public void rankingStandingsUnlockNoticeAndBackToLevelSelect() {
        final MainGame g = ModeDriver.start();
        ModeDriver.toModeMenu();
        ModeDriver.chooseMode(0);
        GameDriver.waitForMenuState(17, 5000);
        ModeDriver.confirm(13);
        ModeDriver.confirm(14);
        GameDriver.press(GameDriver.KEY_5);
        final GameScreen s = ModeDriver.toDriving(g);
        // The rival is whichever of the last two slots does not hold the player.
        final Creature rival = s.vehicles[s.vehicles[5] == s.player ? 4 : 5];
        // a trip pauses the race for three seconds, then a rival is still racing at the player's finish
        GameDriver.whilePaused(new Runnable() {
            public void run() {
                // Set while paused so the game loop cannot act on the car while its state changes.
                s.player.startTrip();
            }
        });
        // The cars are placed only after the trip's frozen time is over.
        GameDriver.waitFor("race going again", new GameDriver.Condition() {
            public boolean holds() {
                return !s.timeFrozen;
            }
        }, 5000);
        GameDriver.whilePaused(new Runnable() {
            public void run() {
                GameDriver.placeBeforeLine(s.player, s.lapTotal, 1000);
                // The rival starts 8000 back against the player's 1000, so it is still racing when
                // the player finishes, yet it must still get a time and rank second.
                GameDriver.placeBeforeLine(rival, s.lapTotal, 8000);
            }
        });
        ModeDriver.crossLine(s);

        RoundScreen r = ModeDriver.waitResults(0);
        GameDriver.nextFrames();
        long[] times = (long[]) GameDriver.get(r, "times");
        assertEquals(s.vehicles.length, r.order.length);
        assertEquals("the winner is first, with its time", s.player.creatureKind, r.order[0]);
        // The winner's listed time is the player's own elapsed time, trip included.
        assertEquals(s.player.elapsedTime(), times[0]);
        assertEquals("the rival behind the player is second", rival.creatureKind, r.order[1]);
        // Each car must show up exactly once in order, and times must be positive and never fall
        // from one place to the next.
        for (int i = 0; i < s.vehicles.length; i++) {
            assertTrue(times[i] > 0 && (i == 0 || times[i - 1] <= times[i]));
            int found = 0;
            for (int j = 0; j < r.order.length; j++) {
                found += r.order[j] == s.vehicles[i].creatureKind ? 1 : 0;
            }
            assertEquals("each car ranked once", 1, found);
        }

        // This race ends the level's series.
        Menu.stageIndex = (byte) (MapEventTable.storyLevelMaps[0].length - 1);
        // Both are set after the ranking and before confirming, so the later results states see a
        // finished series.
        Menu.selectedVariant = 1;
        GameDriver.confirmUntil("standings", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == 2;
            }
        }, 10000);
        GameDriver.confirmUntil("unlock notice", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == 3;
            }
        }, 10000);
        // unlockId is private, so it is read through GameDriver.get.
        assertEquals("level 1 announced", 1, ((Number) GameDriver.get(r, "unlockId")).intValue());
        assertEquals(1, g.unlockedLevels);
        GameDriver.confirmUntil("level select", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.screen() == 1 && GameDriver.menuState() == 17;
            }
        }, 10000);
        // The wait is needed because the selection may not change on the frame the key is seen;
        // confirming then sets routeIndex from it.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitFor("level 1 in view", new GameDriver.Condition() {
            public boolean holds() {
                return Menu.selection == 1;
            }
        }, 3000);
        ModeDriver.confirm(13);
        assertEquals("level 1 chosen", 1, Menu.routeIndex);
    }
}
