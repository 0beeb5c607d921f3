/*
 * Starts a quick race, opens the pause menu with the left soft key and works through its rows,
 * waiting on the GameScreen state after each choice. The rows the cursor stops on depend on
 * MainGame.mode, so the test sets story mode for a moment and then restores quick race mode before
 * choosing help.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 13: the pause menu (left soft key, GameScreen states 6-12): options, help, restart, resume, quit. */
public class PauseTest {
    /**
     * Read anew on each call, because a restart puts a new GameScreen in currentRace.
     */
    private static GameScreen race() {
        return MainGame.app.currentRace;
    }

    private static void pick(int key, int state) {
        GameDriver.press(key);
        GameDriver.waitForRaceState(state, 3000);
    }

    @Test
    public void pauseMenuRows() {
        MainGame g = GameDriver.start();
        MainGame.demo = false;
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForRaceState(4, 15000);
        // The pause menu opens with the cursor on row 0; two DOWN presses reach options, row 2.
        pick(GameDriver.SOFT_LEFT, 6);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        pick(GameDriver.FIRE, 7);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);
        assertTrue("one tap toggles once", !g.soundOn && !g.vibrationOn);
        pick(GameDriver.SOFT_RIGHT, 6);
        assertEquals(2, Menu.selection);
        // In mode 0 the cursor skips row 3, going from 2 to 4 and back; mode -1 is set again
        // before UP moves to help, row 1.
        MainGame.mode = 0;
        GameDriver.press(GameDriver.DOWN);
        assertEquals("no restart row in story mode", 4, Menu.selection);
        GameDriver.press(GameDriver.UP);
        assertEquals(2, Menu.selection);
        MainGame.mode = -1;
        GameDriver.press(GameDriver.UP);
        pick(GameDriver.FIRE, 8);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("one page on", 1, Menu.page);
        pick(GameDriver.SOFT_RIGHT, 6);

        GameScreen first = race();
        // From help, two DOWN presses reach restart, row 3, which asks first (state 12); FIRE
        // confirms.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        pick(GameDriver.FIRE, 12);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("a new race", new GameDriver.Condition() {
            public boolean holds() {
                return race() != null && race().state == 0;
            }
        }, 3000);
        assertNotSame("restarted", first, race());

        pick(GameDriver.SOFT_LEFT, 6);
        // FIRE on row 0 resumes; the new race may still be in state 0 or already in its countdown
        // (3).
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resumed", race().state == 0 || race().state == 3);
        pick(GameDriver.SOFT_LEFT, 6);
        // Two UP presses from row 0 reach quit; declining returns to the pause menu, and
        // confirming leads to the main menu.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        pick(GameDriver.FIRE, 11);
        pick(GameDriver.SOFT_RIGHT, 6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForRaceState(11, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(0, 3000);
    }
}
