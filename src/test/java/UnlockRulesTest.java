/*
 * Three unlock rules checked on one game shared by all cases. In score mode, an earlier 45 in
 * mapScores[5] plus a race score of 25 in slot 0 totals 70, enough for car types 4 and 5 but not
 * type 2. A duel race counts as the series' last stage once the map and variant are overwritten
 * after crossing the line. It must leave duelProgress at 16 and unlock creature 7. A bonus race
 * whose clock ends at 50, against a record of 70, must unlock creature 3 and keep the record.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Unlock thresholds: score total -> every car type passed, duel series end -> creature 7, bonus of 50 -> creature 3. */
public class UnlockRulesTest {
    static MainGame g;

    @BeforeClass
    public static void startGame() {
        g = ModeDriver.start();
    }

    @Test
    public void scoreTotalUnlocksEveryTypeWhoseThresholdItPasses() {
        g.unlockedLevels = 1;
        // Type 1 is set beforehand, so the unlocks asserted below come from the 70 total reached
        // in this race.
        g.typeUnlocked[1] = true;
        g.mapScores[5] = 45;
        ModeDriver.toModeMenu();
        ModeDriver.chooseMode(2);
        GameDriver.waitForMenuState(13, 5000);
        ModeDriver.confirm(14);
        ModeDriver.confirm(15);
        ModeDriver.confirm(16);
        GameDriver.press(GameDriver.KEY_5);
        GameScreen s = ModeDriver.toDriving(g);
        ModeDriver.crossLine(s);
        ModeDriver.waitStopped(s);
        s.lives = 25;

        ModeDriver.waitResults(0);
        assertEquals("score screen, then the new type", Arrays.asList(0, 1, 3), ModeDriver.confirmToMenu(13));
        // 25 here plus the 45 seeded in slot 5 gives the total of 70.
        assertEquals(25, g.mapScores[0]);
        assertTrue("total 70 passes 50: type 4", g.typeUnlocked[4]);
        assertTrue("and 70: type 5", g.typeUnlocked[5]);
        assertFalse("type 2 needs 100", g.typeUnlocked[2]);
    }

    @Test
    public void winningTheLastDuelStageUnlocksCreatureSeven() {
        g.duelSeriesUnlocked = true;
        ModeDriver.toModeMenu();
        ModeDriver.raceWithFirstCreatureAndType(3);
        GameScreen s = ModeDriver.toDriving(g);
        ModeDriver.crossLine(s);
        // as if this race were the series' last stage (map 7, variant 1)
        Menu.selectedMap = 7;
        Menu.selectedVariant = 1;

        ModeDriver.waitResults(4);
        assertEquals("series won, then the new creature", Arrays.asList(4, 7, 3), ModeDriver.confirmToMenu(13));
        assertEquals(16, g.duelProgress);
        assertTrue(g.creatureUnlocked[7]);
    }

    @Test
    public void bonusOfFiftyUnlocksCreatureThreeAndAHigherRecordStays() {
        g.bonusModeUnlocked = true;
        g.bestBonus = 70;
        ModeDriver.toModeMenu();
        ModeDriver.raceWithFirstCreatureAndType(4);
        GameScreen s = ModeDriver.toDriving(g);
        ModeDriver.endClock(s, 50);

        ModeDriver.waitResults(6);
        // Read before confirming out of the results screen, which is when the unlocks are applied.
        short bonus = GameScreen.bonus;
        assertEquals(Arrays.asList(6, 3), ModeDriver.confirmToMenu(13));
        // A bonus from 50 up to 69 passes the creature 3 threshold while staying below the stored
        // 70, so the record must not change.
        assertTrue(bonus >= 50 && bonus < 70);
        assertTrue(g.creatureUnlocked[3]);
        assertEquals("the record of 70 stays", 70, g.bestBonus);
    }
}
