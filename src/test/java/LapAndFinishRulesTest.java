/*
 * Starts a race from the mode menu and moves the player and one rival before the line while the
 * race is paused. It then checks lap counts, the finish flags and the order of the results.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules: a lap counts when a car crosses the line, a car finishes after gear laps, the results rank by finish. */
public class LapAndFinishRulesTest {
    @Test
    public void lapsCountAtTheLineAndTheResultsRankByFinish() {
        MainGame g = ModeDriver.start();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);
        final GameScreen s = ModeDriver.toDriving(g);
        final PlayerCar p = s.player;
        // The rival is whichever of the last two slots does not hold the player.
        final Creature rival = s.vehicles[s.vehicles[5] == p ? 4 : 5];
        GameDriver.whilePaused(new Runnable() {
            public void run() {
                // The player starts a lap short, so crossing counts a lap without finishing, while
                // the rival, on its last lap, finishes.
                GameDriver.placeBeforeLine(p, s.lapTotal - 1, 1000);
                GameDriver.placeBeforeLine(rival, s.lapTotal, 3000);
            }
        });
        GameDriver.waitFor("lap counted and rival done", new GameDriver.Condition() {
            public boolean holds() {
                return p.lapsDone == s.lapTotal && rival.finishing;
            }
        }, 5000);
        assertEquals("a lap to go: still racing", 4, s.state);
        assertFalse(p.finishing);

        GameDriver.whilePaused(new Runnable() {
            public void run() {
                GameDriver.placeBeforeLine(p, s.lapTotal, 1000);
            }
        });
        // The second crossing on the last lap ends the race: with lapTotal 3, lapsDone goes 2,
        // then 3, then 4.
        GameDriver.waitForRaceState(5, 5000);
        assertTrue(p.finishing);
        assertEquals(s.lapTotal + 1, p.lapsDone);

        RoundScreen r = ModeDriver.waitResults(0);
        // The extra frame lets the results fill times before they are read.
        GameDriver.nextFrames();
        long[] times = (long[]) GameDriver.get(r, "times");
        assertEquals(6, r.order.length);
        assertEquals("the rival finished first", rival.creatureKind, r.order[0]);
        assertEquals(p.creatureKind, r.order[1]);
        for (int i = 1; i < times.length; i++) {
            assertTrue("ranked by time", times[i - 1] <= times[i]);
        }
    }
}
