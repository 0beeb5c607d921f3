/*
 * Plays score mode from the mode menu, first checking that mode 2 is not reachable until
 * unlockedLevels is 1. One RIGHT press on each of the map and variant menus picks map 1 and
 * variant 1. The race's lives, set to 36 after the stop, become the score. It must land only in
 * mapScores[3] and unlock car type 1.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 9: score mode, once a level is unlocked: creature, type, map, variant, a race with pickups; the score is kept. */
public class ScoreModeTest {
    @Test
    public void scoreRaceKeepsItsScoreAndTheTotalUnlocksACarType() {
        MainGame g = ModeDriver.start();
        ModeDriver.toModeMenu();
        assertFalse("no score mode before a level is unlocked", ModeDriver.reachableModes().contains(2));
        g.unlockedLevels = 1;
        ModeDriver.chooseMode(2);
        GameDriver.waitForMenuState(13, 5000);
        ModeDriver.confirm(14);
        ModeDriver.confirm(15);
        GameDriver.press(GameDriver.RIGHT);
        ModeDriver.confirm(16);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.KEY_5);

        GameScreen s = ModeDriver.toDriving(g);
        assertEquals(2, MainGame.mode);
        assertTrue("pickups are on", MainGame.lifePickupsOn);
        assertEquals(1, Menu.selectedMap);
        assertEquals(1, Menu.selectedVariant);
        ModeDriver.crossLine(s);
        ModeDriver.waitStopped(s);
        s.lives = 36;

        ModeDriver.waitResults(0);
        assertEquals(Arrays.asList(0, 1, 3), ModeDriver.confirmToMenu(13));
        byte[] scores = new byte[16];
        scores[3] = 36;
        // Slot 3 is map 1, variant 1, matching index map * 2 + variant: 1 * 2 + 1 = 3.
        assertArrayEquals("score of map 1 variant 1 only", scores, g.mapScores);
        assertTrue("a total of 36 unlocks type 1", g.typeUnlocked[1]);
        assertFalse(g.typeUnlocked[4]);
    }
}
