/*
 * Writes progress with MainGame.save, reads it back through GameDriver.loadSaved and checks every
 * field against what change set. change(true) and change(false) give each field opposite values,
 * so a field that load left alone would fail the check. Two helpers read and overwrite record 1 of
 * the "progress" store directly, so load can be fed hand-made bytes. Both tests share the one
 * MainGame started in the class setup.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** MainGame.save/load through the record store: a round trip keeps every field; a short or damaged record gives the defaults. */
public class SaveLoadTest {
    private static MainGame g;

    @BeforeClass
    public static void startOnTheMainMenu() {
        g = GameDriver.start();
    }

    private static byte[] saved() throws Exception {
        // Opened without creating it, so this needs a save to have run first, as each test does.
        RecordStore rs = RecordStore.openRecordStore("progress", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    private static void store(byte[] data, int length) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("progress", false);
        // length lets a record be written shorter than its array.
        rs.setRecord(1, data, 0, length);
        rs.closeRecordStore();
    }

    /**
     * For the 8 rows: types 0 and 1 stay open when off; creatures 0, 3 and 6 are open when on, the
     * other five when off; levels 0, 2, 4 and 6 are done when on; odd map scores get 100 + i, so
     * row 7 writes 107 at index 15.
     */
    private static void change(boolean on) {
        g.unlockedLevels = (byte) (on ? 4 : 1);
        for (int i = 0; i < 8; i++) {
            g.typeUnlocked[i] = on || i < 2;
            g.creatureUnlocked[i] = on == (i % 3 == 0);
            g.levelDone[i] = on == (i % 2 == 0);
            g.mapScores[i * 2 + 1] = (byte) (on ? 100 + i : 0);
        }
        g.duelProgress = (byte) (on ? 16 : 2);
        g.bestBonus = (short) (on ? 31000 : 5);
        g.rivalHandicap = (byte) (on ? 10 : 1);
        g.duelSeriesUnlocked = g.bonusModeUnlocked = g.itemOneUnlocked = g.cheatUnlocked = on;
        // The chained assignment gives all three static flags the value !on.
        MainGame.demo = MainGame.storyIntroPending = MainGame.checkpointHintPending = !on;
        g.difficulty = (byte) (on ? 1 : 0);
        g.vibrationOn = g.soundOn = !on;
        g.volumeLevel = (byte) (on ? 4 : 0);
    }

    private static void assertChanged(boolean on) {
        assertEquals(on ? 4 : 1, g.unlockedLevels);
        for (int i = 0; i < 8; i++) {
            assertTrue("row " + i, g.typeUnlocked[i] == (on || i < 2) && g.creatureUnlocked[i] == (on == (i % 3 == 0))
                    && g.levelDone[i] == (on == (i % 2 == 0)) && g.mapScores[i * 2 + 1] == (byte) (on ? 100 + i : 0));
        }
        assertTrue(g.duelProgress == (on ? 16 : 2) && g.bestBonus == (on ? 31000 : 5) && g.rivalHandicap == (on ? 10 : 1));
        assertTrue(g.duelSeriesUnlocked == on && g.bonusModeUnlocked == on && g.itemOneUnlocked == on && g.cheatUnlocked == on);
        assertTrue(MainGame.demo != on && MainGame.storyIntroPending != on && MainGame.checkpointHintPending != on);
        assertTrue(g.difficulty == (on ? 1 : 0) && g.vibrationOn != on && g.soundOn != on && g.volumeLevel == (on ? 4 : 0));
    }

    private static void assertDefaults() {
        // Defaults are checked on a sample of fields: type 0 and creature 4 open, volume 2, sound
        // and vibration on.
        assertTrue(g.unlockedLevels == 0 && g.typeUnlocked[0] && !g.typeUnlocked[1] && g.creatureUnlocked[4]
                && !g.creatureUnlocked[3] && !g.levelDone[0] && g.mapScores[1] == 0 && g.bestBonus == 0 && !g.cheatUnlocked);
        assertTrue(MainGame.demo && g.difficulty == 0 && g.vibrationOn && g.soundOn && g.volumeLevel == 2);
    }

    @Test
    public void roundTripKeepsEveryField() {
        // Each round trip saves one set of values and overwrites the fields with the opposite set
        // before loading, so each field is checked both ways.
        change(true);
        g.save();
        change(false);
        GameDriver.loadSaved();
        assertChanged(true);
        change(false);
        g.save();
        change(true);
        GameDriver.loadSaved();
        assertChanged(false);
    }

    @Test
    public void shortOrDamagedRecordGivesDefaults() throws Exception {
        change(true);
        g.save();
        byte[] good = saved();
        // Copies are damaged so good stays intact for the restore before each case.
        byte[][] bad = {good.clone(), good.clone(), good.clone()};
        bad[1][0] = 2; // another save version
        bad[2][1] = 5; // five levels unlocked: there are four
        for (int i = 0; i < bad.length; i++) {
            // Loading the good record first shows the changed values, so defaults seen afterwards
            // can only come from load rejecting the damaged record.
            store(good, good.length);
            GameDriver.loadSaved();
            assertChanged(true);
            store(bad[i], i == 0 ? good.length - 1 : good.length); // 0: the last byte missing
            GameDriver.loadSaved();
            assertDefaults();
        }
    }
}
