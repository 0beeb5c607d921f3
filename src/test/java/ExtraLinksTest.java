/*
 * Starts the game with a temporary JAD holding two link entries and checks that the main menu
 * grows to seven rows, that the link rows hand both URLs to the emulator, whose messages are
 * collected, and that the two typed cheat codes set their unlocks and the debug keys.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Job 16: links named in the application properties add main-menu rows that open their URL; typed cheat codes. */
public class ExtraLinksTest {
    /**
     * Each character is sent as its key code, as digit key codes equal their character values
     * (KEY_0 is 48).
     */
    private static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            GameDriver.press(digits.charAt(i));
        }
    }

    @Test
    public void linkRowsOpenUrlsAndCheatCodesWork() throws Exception {
        File jad = File.createTempFile("links", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("Link-1-Name: Site\nLink-1-URL: http://example.com/one\nLink-2-Name: News\nLink-2-URL: http://example.com/two\n");
        w.close();
        final Vector opened = new Vector();
        // Every message the emulator shows is recorded; the test expects one per opened link, its
        // text ending with that link's URL.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                opened.add(text);
            }
        });
        MainGame g = GameDriver.startWith(new String[] {"--appclassloader", "system", "--rms", "memory", "GameMIDlet",
                "--propertiesjad", jad.getPath()});
        assertEquals(7, ((Number) GameDriver.get(GameDriver.menu(), "mainItemCount")).intValue());

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor("two links opened", new GameDriver.Condition() {
            public boolean holds() {
                return opened.size() == 2;
            }
        }, 3000);
        assertTrue(opened.get(0).toString().endsWith("http://example.com/one"));
        assertTrue(opened.get(1).toString().endsWith("http://example.com/two"));
        assertEquals(0, GameDriver.menuState());

        assertFalse(g.duelSeriesUnlocked || g.creatureUnlocked[7]);
        // The leading 0 shows a code still matches after other keys, because checkCheat tests only
        // the end of the typed keys.
        type("01397");
        assertTrue("1397 unlocks everything", g.unlockedLevels == 4 && g.duelSeriesUnlocked && g.creatureUnlocked[7]
                && g.typeUnlocked[7] && g.cheatUnlocked);
        assertFalse(PlayerCar.debugKeys);
        type("9731");
        assertTrue("9731 turns the debug keys on", PlayerCar.debugKeys);
        // Zero here shows both cheat bits were consumed once their unlocks took effect.
        assertEquals(0, Rng.cheatFlags);
    }
}
