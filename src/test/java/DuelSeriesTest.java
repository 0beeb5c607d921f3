/*
 * Plays the first duel-series stage: the mode stays hidden until its unlock flag is set, the
 * stage-0 race (map 0, variant 0) is won by crossing the line, progress moves to 1, and confirming
 * on the results starts a new race on variant 1 of the same map.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 10: the duel series, once unlocked: a race against three rivals; a top-two finish goes on to the next stage. */
public class DuelSeriesTest {
    @Test
    public void topTwoFinishAdvancesTheSeries() {
        final MainGame g = ModeDriver.start();
        ModeDriver.toModeMenu();
        assertFalse("no duel series before it is unlocked", ModeDriver.reachableModes().contains(3));
        g.duelSeriesUnlocked = true;
        ModeDriver.raceWithFirstCreatureAndType(3);

        final GameScreen s = ModeDriver.toDriving(g);
        assertEquals(3, MainGame.mode);
        assertEquals("the player and three rivals", 4, s.vehicles.length);
        assertEquals(0, Menu.selectedMap + Menu.selectedVariant);
        ModeDriver.crossLine(s);

        ModeDriver.waitResults(4);
        assertEquals("stage 0 beaten", 1, g.duelProgress);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitFor("next duel stage", new GameDriver.Condition() {
            public boolean holds() {
                // A new stage is a different GameScreen object on screen 2, so comparing with s
                // tells it from the race just finished.
                return GameDriver.screen() == 2 && g.currentRace != null && g.currentRace != s;
            }
        }, 10000);
        assertEquals(0, Menu.selectedMap);
        assertEquals(1, Menu.selectedVariant);
        assertEquals(3, MainGame.mode);
    }
}
