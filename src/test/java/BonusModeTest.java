/*
 * Drives one bonus-mode race through ModeDriver: the mode must be hidden until the unlock flag is
 * set, then the race has no laps and a track of the unlocked level, the clock must start counting
 * down, and endClock finishes it with a bonus that must reach the results and become the stored
 * best.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 11: bonus mode, once unlocked: a random track against a two-minute clock; the bonus record is kept. */
public class BonusModeTest {
    @Test
    public void clockRunsDownAndTheBonusBecomesTheRecord() {
        MainGame g = ModeDriver.start();
        ModeDriver.toModeMenu();
        assertFalse("no bonus mode before it is unlocked", ModeDriver.reachableModes().contains(4));
        g.bonusModeUnlocked = true;
        ModeDriver.raceWithFirstCreatureAndType(4);

        final GameScreen s = ModeDriver.toDriving(g);
        assertEquals(4, MainGame.mode);
        assertEquals("no laps", -1, s.lapTotal);
        assertTrue("a track of the unlocked level", Menu.selectedMap >= 0 && Menu.selectedMap <= 1);
        GameDriver.waitFor("clock below 2:00", new GameDriver.Condition() {
            public boolean holds() {
                // Digit 1 at 1 and digit 2 at 5 means the clock reads 1:5x, so it has begun
                // counting down from 2:00.
                return s.clockDigits[1] == 1 && s.clockDigits[2] == 5;
            }
        }, 5000);
        ModeDriver.endClock(s, 20);

        ModeDriver.waitResults(6);
        short bonus = GameScreen.bonus;
        ModeDriver.confirmToMenu(13);
        assertTrue(bonus >= 20 && bonus < 50);
        assertEquals("record kept", bonus, g.bestBonus);
        assertFalse(g.creatureUnlocked[3]);
    }
}
