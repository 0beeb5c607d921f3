/*
 * JUnit check that game progress survives a restart when the record store is kept as files. It
 * starts the game under an empty temporary home, sets progress, settings and the two static
 * tutorial flags on the running instance, and drives the menus to quit. It then starts a second
 * instance with the same arguments and checks each value came back. Values never touched, such as
 * typeUnlocked[4], bonusModeUnlocked and soundOn, must keep their fresh-save values.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 15: progress, settings and tutorial flags are written to the record store and there again on the next start. */
public class SavedProgressTest {
    @Test
    public void progressIsThereOnTheNextStart() throws Exception {
        // The host keeps file record stores under the user's home: use a fresh one.
        File home = Files.createTempDirectory("home").toFile();
        // Pointing user.home at the empty temporary directory before the first start keeps any
        // earlier save out, which the check that unlockedLevels starts at 0 relies on.
        System.setProperty("user.home", home.getPath());
        String[] args = {"--appclassloader", "system", "--rms", "file", "GameMIDlet"};
        MainGame g = GameDriver.startWith(args);
        assertEquals(0, g.unlockedLevels);
        g.unlockedLevels = 2;
        g.typeUnlocked[3] = true;
        g.creatureUnlocked[6] = true;
        g.levelDone[5] = true;
        g.mapScores[9] = 42;
        g.duelProgress = 3;
        g.bestBonus = 1234;
        g.rivalHandicap = 7;
        g.duelSeriesUnlocked = true;
        // demo and storyIntroPending are static, so they outlive the first instance; they are set
        // back to true before the restart.
        MainGame.demo = false;
        MainGame.storyIntroPending = false;
        g.vibrationOn = false;
        g.difficulty = 1;
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(11, 3000);
        GameDriver.press(GameDriver.FIRE);

        // The first run counts as over only when quitState is 2 and the emulator's current MIDlet
        // is no longer Rng.midlet.
        GameDriver.waitFor("game ended", new GameDriver.Condition() {
            public boolean holds() {
                return Rng.quitState == 2 && org.microemu.MIDletBridge.getCurrentMIDlet() != Rng.midlet;
            }
        }, 5000);
        // Putting quitState and the static flags back to their start values means a false read
        // after the second start can only have come from the save.
        Rng.quitState = 0;
        MainGame.demo = true;
        MainGame.storyIntroPending = true;
        MainGame n = GameDriver.startWith(args);
        assertNotSame(g, n);
        assertTrue(n.unlockedLevels == 2 && n.typeUnlocked[3] && !n.typeUnlocked[4] && n.creatureUnlocked[6]
                && n.levelDone[5] && n.mapScores[9] == 42 && n.duelProgress == 3 && n.bestBonus == 1234 && n.rivalHandicap == 7
                && n.duelSeriesUnlocked && !n.bonusModeUnlocked);
        assertFalse("tutorial flags", MainGame.demo || MainGame.storyIntroPending);
        assertTrue("settings", !n.vibrationOn && n.difficulty == 1 && n.soundOn);
    }
}
