import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: on a fresh save, play first runs the scripted tutorial race; '*' ends it, it is saved as seen, play goes on. */
public class TutorialTest {
    @Test
    public void tutorialRunsFirstThenPlayGoesOn() {
        final MainGame g = GameDriver.start();
        assertTrue(MainGame.demo);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForScreen(2, 3000);
        GameScreen race = g.currentRace;
        assertEquals("scripted track", 0, Menu.selectedMap);
        // KEY_5 is pressed until the race leaves state 1, at most 20 times.
        for (int i = 0; i < 20 && race.state == 1; i++) {
            GameDriver.press(GameDriver.KEY_5);
        }
        GameDriver.waitForRaceState(4, 30000);
        GameDriver.press(GameDriver.KEY_STAR);
        GameDriver.waitForMenuState(12, 30000);
        assertFalse("tutorial marked seen", MainGame.demo);
        // Set back on, so only reloading the save can clear it again.
        MainGame.demo = true;
        GameDriver.loadSaved();
        assertFalse("and saved", MainGame.demo);
    }
}
