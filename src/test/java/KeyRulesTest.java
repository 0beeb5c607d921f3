import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Key rules: MIDP key codes become the game's codes; a held key stays pending, a released one goes,
 * and a tap shorter than a frame is still seen. Holding MainGame's lock stops the game loop at its
 * next key read, so keys can be set and read between two frames. The about screen (Menu state 4)
 * reads only the right soft key and leaves other keys pending.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KeyRulesTest {
    private static MainGame g;

    @BeforeClass
    public static void toAboutScreen() {
        g = GameDriver.start();
        GameDriver.toAboutScreen();
    }

    /**
     * The target is fixed before waiting, so the n frames count from the call.
     */
    private static void frames(int n) {
        final int end = Rng.frameSeq + n;
        GameDriver.waitFor(n + " frames", new GameDriver.Condition() {
            public boolean holds() {
                return Rng.frameSeq >= end;
            }
        }, 5000);
    }

    @Test
    public void a_translatesMidpKeyCodes() {
        // Each press replaces the pending key. 1234 maps to nothing, so the key left pending is
        // CODE_RIGHT_SOFT from -7.
        int[][] pairs = {
            {MainGame.KEY_NUM0, 1}, {MainGame.KEY_NUM1, 2}, {MainGame.KEY_NUM2, MainGame.CODE_UP}, {MainGame.KEY_NUM4, MainGame.CODE_LEFT},
            {MainGame.KEY_NUM5, 32}, {MainGame.KEY_NUM6, MainGame.CODE_RIGHT}, {MainGame.KEY_NUM8, MainGame.CODE_DOWN},
            {MainGame.KEY_NUM9, 512}, {MainGame.KEY_STAR, MainGame.CODE_STAR}, {MainGame.KEY_POUND, MainGame.CODE_POUND},
            {-1, MainGame.CODE_UP}, {-2, MainGame.CODE_DOWN}, {-3, MainGame.CODE_LEFT}, {-4, MainGame.CODE_RIGHT},
            {-5, MainGame.CODE_FIRE}, {-6, MainGame.CODE_LEFT_SOFT}, {-7, MainGame.CODE_RIGHT_SOFT},
            {1234, MainGame.CODE_RIGHT_SOFT}, // no meaning: the pending key stays
        };
        // With the lock held the game loop cannot read keys, so each press is checked before a
        // frame consumes it.
        synchronized (MainGame.class) {
            MainGame.inputBuffer.setLength(0);
            for (int i = 0; i < pairs.length; i++) {
                g.keyPressed(pairs[i][0]);
                assertEquals("key code " + pairs[i][0], pairs[i][1], MainGame.getPressedKey());
            }
            // Only number-pad, star and pound keys are typed, ten in all (0 1 2 4 5 6 8 9 * #);
            // the buffer keeps the last 8.
            assertEquals("typed keys, last 8", "245689*#", MainGame.inputBuffer.toString());
            // A pending right soft key would make the about screen leave to state 7 before the
            // next test.
            MainGame.clearKeys();
        }
    }

    @Test
    public void b_heldKeyStaysReleasedKeyGoes() {
        synchronized (MainGame.class) {
            g.keyPressed(MainGame.KEY_NUM5);
        }
        frames(4);
        assertEquals("held", 32, MainGame.getPressedKey());
        synchronized (MainGame.class) {
            g.keyPressed(-3); // the left arrow, while 5 is still down
            g.keyReleased(MainGame.KEY_NUM5);
        }
        frames(4);
        assertEquals("releasing another key keeps the pending one", MainGame.CODE_LEFT, MainGame.getPressedKey());
        g.keyReleased(-3);
        frames(3);
        // -1 means no key pending.
        assertEquals(-1, MainGame.getPressedKey());
    }

    @Test
    public void c_tapBetweenTwoFramesIsSeen() {
        synchronized (MainGame.class) {
            // Press and release fall between two frames; the about screen must still act on the
            // right soft key and go back to help.
            g.keyPressed(-7);
            g.keyReleased(-7);
        }
        GameDriver.waitForMenuState(7, 3000);
    }
}
