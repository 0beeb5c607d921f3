/*
 * Walks from the main menu to the exit prompt twice: the right soft key backs out with the MIDlet
 * still current, and confirming ends it, after which reloading the record shows that
 * unlockedLevels set before exit was saved.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 4: exit (Menu state 11): back returns to the main menu; confirming destroys the MIDlet, progress saved. */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        final MainGame g = GameDriver.start();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(11, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(0, 3000);
        assertSame(Rng.midlet, MIDletBridge.getCurrentMIDlet());

        g.unlockedLevels = 3;
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMenuState(11, 3000);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitFor("MIDlet destroyed", new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != Rng.midlet && !((Boolean) GameDriver.get(g, "running"));
            }
        }, 5000);
        // Clearing the field first makes the assertion depend on what load reads back, not on the
        // value still in memory.
        g.unlockedLevels = 0;
        GameDriver.loadSaved();
        assertEquals("progress saved on exit", 3, g.unlockedLevels);
    }
}
