import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Rules of the challenge verdict and its unlocks: challenge 7 is passed only by winning the race; a
 * pass unlocks the creature of its pair only when the other challenge of the pair is done too, and
 * leaves bonus mode shut while a challenge is left.
 */
public class ChallengeRulesTest {
    static MainGame g;

    /** From the challenge list, runs challenge 7 (page 1, last row); the rival finishes first or not. */
    static RoundScreen runChallenge7(boolean rivalFirst) {
        GameDriver.waitForMenuState(18, 10000);
        // RIGHT moves to page 1, and UP wraps to its last row, which is challenge 7.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.KEY_5);
        final GameScreen s = ModeDriver.toDriving(g);
        assertEquals(7, Menu.selectedChallenge);
        // The rival is whichever of the first two grid slots is not the player.
        final Creature rival = s.vehicles[s.vehicles[0] == s.player ? 1 : 0];
        assertEquals(7, rival.creatureKind);
        if (rivalFirst) {
            // Moved while paused, so the game thread does not move the car at the same time.
            GameDriver.whilePaused(new Runnable() {
                public void run() {
                    // With every lap run and 1000 units to go, the rival finishes ahead of the
                    // player.
                    GameDriver.placeBeforeLine(rival, s.lapTotal, 1000);
                }
            });
            GameDriver.waitFor("rival finished", new GameDriver.Condition() {
                public boolean holds() {
                    return rival.finishing;
                }
            }, 5000);
        }
        ModeDriver.crossLine(s);
        return ModeDriver.toVerdict();
    }

    @Test
    public void verdictAndPairUnlocks() {
        g = ModeDriver.start();
        // Challenge 6 is already done, so pair 6-7 now hinges on challenge 7 alone. The failed run
        // below must leave creature 6 locked.
        g.levelDone[6] = true;
        ModeDriver.toModeMenu();
        ModeDriver.toChallengeList();

        RoundScreen r = runChallenge7(true);
        assertFalse("second place fails", (Boolean) GameDriver.get(r, "qualified"));
        assertFalse(g.levelDone[7]);
        assertFalse(g.creatureUnlocked[6]);
        ModeDriver.confirmToMenu(18);

        // Challenge 0 stays open, so passing 7 must not open bonus mode.
        for (int i = 1; i < 7; i++) {
            g.levelDone[i] = true;
        }
        g.creatureUnlocked[5] = g.creatureUnlocked[2] = true;
        r = runChallenge7(false);
        assertTrue("a win passes", (Boolean) GameDriver.get(r, "qualified"));
        assertTrue(g.levelDone[7]);
        assertTrue("pair 6-7 done", g.creatureUnlocked[6]);
        assertFalse("pair 0-1 not done", g.creatureUnlocked[1]);
        assertFalse("challenge 0 left", g.bonusModeUnlocked);
        ModeDriver.confirmToMenu(18);
    }
}
