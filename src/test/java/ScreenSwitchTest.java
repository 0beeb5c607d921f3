import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * MainGame's top-level switch (1 Menu, 2 race, 3 results) is applied at the start of the next frame:
 * the key still pending from the screen that asked is dropped, a switch to the menu opens the
 * state in nextMenuState once, and the race left behind is torn down.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenSwitchTest {
    private static MainGame g;
    private static Thread loop;

    @BeforeClass
    public static void startPastTheTutorial() {
        g = GameDriver.start();
        MainGame.demo = false;
        // Finds the thread running MainGame.run so its state can be checked while the test holds
        // MainGame's lock.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("MainGame") && e.getMethodName().equals("run")) {
                    loop = t;
                }
            }
        }
    }

    /** Called holding MainGame's lock: waits until the game loop stops at its next key call, mid-frame. */
    private static void waitForLoopToStop() {
        GameDriver.waitFor("the game loop waiting for the key lock", new GameDriver.Condition() {
            public boolean holds() {
                StackTraceElement[] s = loop.getStackTrace();
                // BLOCKED with a MainGame frame on top means the loop is waiting for the lock
                // inside MainGame, partway through a frame.
                return loop.getState() == Thread.State.BLOCKED && s.length > 0 && s[0].getClassName().equals("MainGame");
            }
        }, 3000);
    }

    private static int disabledRows(int level) {
        int n = 0;
        for (int i = 0; i < MapEventTable.roadEvents[level].length; i++) {
            // A spawn row counts as disabled when its third value is -900 or lower.
            n += MapEventTable.roadEvents[level][i][2] <= -900 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_switchWaitsForTheNextFrameAndDropsThePendingKey() {
        // The about screen reads only the right soft key: the left one stays pending there.
        GameDriver.toAboutScreen();
        Menu menu = GameDriver.menu();
        MainGame.mode = -1;
        // Holding the lock keeps the loop stopped, so the switch, the checks and the key press all
        // fall in the same frame.
        synchronized (MainGame.class) {
            waitForLoopToStop();
            g.switchTo((byte) 2);
            // A screen that asks for a switch keeps running this frame: nothing is torn down yet.
            assertEquals(1, GameDriver.screen());
            assertSame(menu, GameDriver.menu());
            g.keyPressed(-6); // the left soft key, still held, would pause the new race
        }
        GameDriver.waitForScreen(2, 3000);
        final GameScreen race = g.currentRace;
        final int start = race.frameCounter;
        GameDriver.waitFor("race frames", new GameDriver.Condition() {
            public boolean holds() {
                return race.frameCounter > start + 5;
            }
        }, 3000);
        assertNull(GameDriver.menu());
        assertTrue("not paused by the old key", race.state != 6);
        // -1: the key was dropped by the switch, not passed on to the race.
        assertEquals(-1, MainGame.getPressedKey());
        // The key is released so the next test starts with no key held.
        g.keyReleased(-6);
    }

    @Test
    public void b_menuOpensAtNextScreenOnce() {
        // This relies on test a leaving a race running; the method names keep that order.
        int level = GameScreen.levelIndex;
        assertTrue("the race disabled some spawn rows", disabledRows(level) > 0);
        g.nextMenuState = 7;
        g.switchTo((byte) 1);
        GameDriver.waitForMenuState(7, 3000);
        assertNull("race torn down", g.currentRace);
        assertEquals("its spawn rows restored", 0, disabledRows(level));
        // nextMenuState is used once and cleared, so the next switch opens a new menu at state 0.
        assertEquals(0, g.nextMenuState);
        Menu help = GameDriver.menu();
        g.switchTo((byte) 1);
        GameDriver.waitFor("a new main menu", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.menu() != null && GameDriver.menuState() == 0;
            }
        }, 3000);
        assertNotSame(help, GameDriver.menu());
    }
}
