import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host in this JVM and plays it with keys.
 * One MIDlet per JVM: Surefire runs each test class in a JVM of its own.
 */
public class GameDriver {
    /**
     * Digits, * and # use their character codes ('5' is 53). Arrows, fire and soft keys use
     * negative device codes.
     */
    public static final int KEY_0 = 48, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    public static final int KEY_STAR = 42, KEY_POUND = 35;
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the game and waits for the main menu; the record store is in memory, so empty. */
    public static MainGame start() {
        // "--rms memory" starts every JVM with an empty record store.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet"});
        waitFor("main menu", new Condition() {
            public boolean holds() throws Exception {
                // Before the MIDlet and menu exist this can throw, and waitFor treats that as not
                // yet.
                return MainGame.app != null && screen() == 1 && menuState() == 0;
            }
        }, 20000);
        return MainGame.app;
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** A tap: the key is held for a few frames, then let go. */
    public static void press(int keyCode) {
        // Each sleep spans several frames, so the game sees both the press and the release before
        // the next key.
        display().keyPressed(keyCode);
        sleep(160);
        display().keyReleased(keyCode);
        sleep(160);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int keyCode, long ms) {
        display().keyPressed(keyCode);
        sleep(ms);
        display().keyReleased(keyCode);
        sleep(120);
    }

    public static void waitFor(String what, Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        Exception last = null;
        // Polls every 20 ms. An exception counts as not holding, and the last one is reported in
        // the time-out message.
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field, private ones included, of an object or (for a Class) a static one. */
    public static Object get(Object target, String name) {
        try {
            // A Class target reads a static field, so get is passed null.
            Class c = target instanceof Class ? (Class) target : target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                } catch (NoSuchFieldException e) {
                    // getDeclaredField sees only the class's own fields, so the search walks up
                    // the superclasses.
                    c = c.getSuperclass();
                }
            }
            throw new IllegalArgumentException(name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static int screen() {
        return ((Number) get(MainGame.app, "screen")).intValue();
    }

    public static Menu menu() {
        return (Menu) get(MainGame.app, "menu");
    }

    public static int menuState() {
        Menu m = menu();
        // -99 before the menu object exists.
        return m == null ? -99 : ((Number) get(m, "state")).intValue();
    }

    public static RoundScreen results() {
        return (RoundScreen) get(MainGame.app, "results");
    }

    /** From the main menu, up to help (its cursor wraps), then up to the about page (4). */
    public static void toAboutScreen() {
        press(UP);
        press(UP);
        press(FIRE);
        press(UP);
        press(FIRE);
        waitForMenuState(4, 3000);
    }

    public static void waitForScreen(final int s, long ms) {
        waitFor("screen " + s, new Condition() {
            public boolean holds() {
                return screen() == s;
            }
        }, ms);
    }

    public static void waitForMenuState(final int s, long ms) {
        waitFor("menu state " + s, new Condition() {
            public boolean holds() {
                return screen() == 1 && menuState() == s;
            }
        }, ms);
    }

    // ---- race set-up ----

    /** Waits until the current race is in GameScreen state s. */
    public static void waitForRaceState(final int s, long ms) {
        waitFor("race state " + s, new Condition() {
            public boolean holds() {
                GameScreen r = MainGame.app.currentRace;
                return screen() == 2 && r != null && r.state == s;
            }
        }, ms);
    }

    /**
     * Pauses the race being driven (left soft key: GameScreen state 6, where the game thread leaves
     * the cars alone), runs setup, and resumes it.
     */
    public static void whilePaused(Runnable setup) {
        // The pause key is pressed only once the race has reached state 4.
        waitForRaceState(4, 20000);
        press(SOFT_LEFT);
        waitForRaceState(6, 5000);
        setup.run();
        press(FIRE);
        waitFor("race resumed", new Condition() {
            public boolean holds() {
                // A race that ended on resuming leaves currentRace null, which also ends the wait.
                return MainGame.app.currentRace == null || MainGame.app.currentRace.state != 6;
            }
        }, 5000);
    }

    /** Puts car c before units before the line with laps laps run, as the game places a car. */
    public static void placeBeforeLine(Creature c, int laps, int before) {
        c.lapsDone = laps;
        // Positions here are trackLength * 100 units per lap. With trackLength 500 and before
        // 1000, the car is set to 49000.
        c.setPosition(c.game.trackLength * 100 - before);
    }

    // ---- other start-ups and the saved record ----

    /** Starts the game with the given host arguments and waits for the main menu of a new game. */
    public static MainGame startWith(String[] args) {
        final MainGame old = MainGame.app;
        Headless.main(args);
        waitFor("main menu", new Condition() {
            public boolean holds() throws Exception {
                // Requires a MainGame other than the one already running, so a previous start's
                // menu does not count.
                return MainGame.app != null && MainGame.app != old && screen() == 1 && menuState() == 0;
            }
        }, 20000);
        return MainGame.app;
    }

    /** Reads the saved record into the game's fields, as a start does (MainGame.load). */
    public static void loadSaved() {
        try {
            // load is private, so it is called by reflection.
            java.lang.reflect.Method m = MainGame.class.getDeclaredMethod("load");
            m.setAccessible(true);
            m.invoke(MainGame.app);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The RoundScreen state on the results screen, -99 elsewhere. */
    public static int resultsState() {
        RoundScreen r = results();
        // -99 off screen 3 or before the results object exists.
        return screen() != 3 || r == null ? -99 : ((Number) get(r, "state")).intValue();
    }

    /** Presses confirm until c holds (a results screen takes a press to finish showing its rows). */
    public static void confirmUntil(String what, final Condition c, long ms) {
        waitFor(what, new Condition() {
            public boolean holds() throws Exception {
                // Presses only while c fails, so no extra press lands once it holds.
                if (!c.holds()) {
                    press(KEY_5);
                }
                return c.holds();
            }
        }, ms);
        // Lets the state just reached finish its set-up before the caller goes on.
        nextFrames();
    }

    /** Waits until the frame under way and one more have run, so a state just entered is set up. */
    public static void nextFrames() {
        for (int i = 0; i < 2; i++) {
            // Waits for two frame changes, because the first may only be the end of the frame
            // already under way.
            final int f = Rng.frameSeq;
            waitFor("a frame", new Condition() {
                public boolean holds() {
                    return Rng.frameSeq != f;
                }
            }, 2000);
        }
    }
}
