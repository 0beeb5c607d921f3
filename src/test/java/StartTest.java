import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the MIDlet starts full screen, loads its save and shows the main menu rows. */
public class StartTest {
    @Test
    public void startsToTheMainMenu() {
        MainGame game = GameDriver.start();
        // The game covers the whole 176 x 220 display, and Rng.screenWidth must match it.
        assertTrue(game.getWidth() == 176 && game.getHeight() == 220);
        assertEquals(176, Rng.screenWidth);
        assertEquals(5, ((Number) GameDriver.get(GameDriver.menu(), "mainItemCount")).intValue());
        assertTrue("fresh save plays the tutorial first", MainGame.demo);
        assertEquals(0, Rng.leftLabel);
    }
}
