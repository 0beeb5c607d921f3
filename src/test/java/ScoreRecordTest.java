/*
 * Two score-mode races share one game that is unlocked once before all cases. race() walks the
 * mode, creature and type menus, then steps right to the wanted map and variant. Each case writes
 * its own mapScores slot first, so the cases do not depend on the order they run in. A score of 10
 * must leave an earlier best of 20 in slot 0. A finish behind three rivals forced over the line
 * must leave slot 1 at 0, with no score screen in either case.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Score mode records: one best score per map and variant, kept for a top-three finish only. */
public class ScoreRecordTest {
    static MainGame g;

    @BeforeClass
    public static void startGame() {
        g = ModeDriver.start();
        g.unlockedLevels = 1;
    }

    /** Chooses map and variant in score mode and drives to the start. */
    private static GameScreen race(int map, int variant) {
        ModeDriver.toModeMenu();
        ModeDriver.chooseMode(2);
        GameDriver.waitForMenuState(13, 5000);
        ModeDriver.confirm(14);
        ModeDriver.confirm(15);
        // RIGHT is pressed until the selection equals the wanted map. The cap of 8 presses, or 2
        // for the variant, ends the loop instead of hanging if the value is never shown.
        for (int i = 0; i < 8 && Menu.selection != map; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        ModeDriver.confirm(16);
        for (int i = 0; i < 2 && Menu.selection != variant; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.KEY_5);
        return ModeDriver.toDriving(g);
    }

    @Test
    public void lowerScoreKeepsTheBest() {
        g.mapScores[0] = 20;
        GameScreen s = race(0, 0);
        ModeDriver.crossLine(s);
        ModeDriver.waitStopped(s);
        s.lives = 10;
        ModeDriver.waitResults(0);
        assertEquals("no score screen", Arrays.asList(0), ModeDriver.confirmToMenu(13));
        assertEquals(20, g.mapScores[0]);
    }

    @Test
    public void fourthPlaceIsNotRecorded() {
        g.mapScores[1] = 0;
        final GameScreen s = race(0, 1);
        final Creature[] rivals = new Creature[3];
        // Takes the first three vehicles that are not the player, in array order; the loop stops
        // only once three are found.
        for (int i = 0, n = 0; n < 3; i++) {
            if (s.vehicles[i] != s.player) {
                rivals[n++] = s.vehicles[i];
            }
        }
        GameDriver.waitFor("three rivals finished", new GameDriver.Condition() {
            public boolean holds() {
                boolean all = true;
                for (int i = 0; i < 3; i++) {
                    Creature c = rivals[i];
                    // Each rival not yet finishing and still short of its last lap, or more than
                    // 2000 before trackLength * 100, is moved to the last lap 300 before that
                    // point. For a trackLength of 50 that is 4700. The check runs again on each
                    // poll until all three report finishing.
                    if (!c.finishing && (c.lapsDone < s.lapTotal || c.trackPos < s.trackLength * 100 - 2000)) {
                        c.lapsDone = s.lapTotal;
                        c.trackPos = s.trackLength * 100 - 300;
                    }
                    all &= c.finishing;
                }
                return all;
            }
        }, 10000);
        ModeDriver.crossLine(s);
        ModeDriver.waitStopped(s);
        s.lives = 10;
        ModeDriver.waitResults(0);
        // A fourth-place finish passes only through results state 0, the same as the lower-score
        // case.
        assertEquals(Arrays.asList(0), ModeDriver.confirmToMenu(13));
        assertEquals(0, g.mapScores[1]);
    }
}
