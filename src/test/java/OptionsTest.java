/*
 * Walks the options rows with keys, toggling each setting and checking the MainGame fields at
 * once. It then overwrites some fields in memory and reloads the saved record, which shows the
 * settings were written on leaving. Last, it asks for a progress reset twice, declining once and
 * accepting once.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 2: options (Menu state 1) switch sound, vibration, difficulty and volume, save on leaving, reset progress. */
public class OptionsTest {
    @Test
    public void optionsChangeSaveAndResetProgress() {
        MainGame g = GameDriver.start();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(1, 3000);
        // FIRE on the first row toggles sound; on the next row KEY_5 does the same for vibration.
        GameDriver.press(GameDriver.FIRE);
        assertFalse("sound off", g.soundOn);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);
        assertFalse("vibration off", g.vibrationOn);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The difficulty row opens its own list (state 3); DOWN then FIRE picks its second entry,
        // difficulty 1.
        GameDriver.waitForMenuState(3, 3000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(1, 3000);
        assertEquals(1, g.difficulty);
        GameDriver.press(GameDriver.DOWN);
        assertEquals("no volume control: the volume row is skipped", 4, Menu.selection);
        // With a volume control the row is no longer skipped, so UP from row 4 reaches it.
        MainGame.volumeAvailable = true;
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, g.volumeLevel);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(0, 3000);

        // Only a saved record holding the earlier values turns these back after loadSaved.
        g.soundOn = true;
        g.difficulty = 0;
        GameDriver.loadSaved();
        assertTrue("settings saved on leaving", !g.soundOn && !g.vibrationOn && g.difficulty == 1 && g.volumeLevel == 3);

        g.unlockedLevels = 2;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(1, 3000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(5, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(1, 3000);
        assertEquals("declined: progress kept", 2, g.unlockedLevels);
        // The cursor is still on the reset row, so FIRE opens the question again; accepting shows
        // a notice (state 6), and FIRE leaves it for the main menu.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(5, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(6, 3000);
        assertEquals(0, g.unlockedLevels);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(0, 3000);
    }
}
