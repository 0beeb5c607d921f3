import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * Job 6: quick race from the main menu: map, creature and type drawn from what is unlocked, a race
 * against five rivals, the ranking, back to the main menu.
 */
public class QuickRaceTest {
    @Test
    public void drawsFromWhatIsUnlockedRacesAndReturnsToTheMenu() {
        MainGame g = ModeDriver.start();
        // Levels 0 and 1 open, so the map draw must fall in 0 to 3.
        g.unlockedLevels = 1;
        // Type 0 is open by default, so the unlocked types are 0 and 7.
        g.typeUnlocked[7] = true;
        g.creatureUnlocked[6] = true;
        // A generator whose first draw is odd: picking the type by its index among the two unlocked
        // ones would give type 1, which is locked.
        long seed = 0;
        // About half of all seeds give an odd first draw, so the search ends quickly.
        while ((new Random(seed).nextInt() & 1) == 0) {
            seed++;
        }
        Rng.random = new Random(seed);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);

        GameScreen s = ModeDriver.toDriving(g);
        assertEquals(-1, MainGame.mode);
        assertTrue("a map of the two open levels", Menu.selectedMap >= 0 && Menu.selectedMap <= 3);
        assertEquals(MapEventTable.levelByMapVariant[Menu.selectedMap][Menu.selectedVariant], GameScreen.levelIndex);
        assertTrue("creature unlocked", g.creatureUnlocked[s.player.creatureKind]);
        assertTrue("type unlocked", g.typeUnlocked[s.player.carType]);
        assertEquals(6, s.vehicles.length);
        for (int i = 0; i < 6; i++) {
            // No rival shares the player's creature.
            assertTrue(s.vehicles[i] == s.player || s.vehicles[i].creatureKind != s.player.creatureKind);
        }
        ModeDriver.crossLine(s);

        RoundScreen r = ModeDriver.waitResults(0);
        GameDriver.nextFrames();
        assertEquals(6, r.order.length);
        assertEquals(s.player.creatureKind, r.order[0]);
        // A quick race shows only the ranking (results state 0) before the main menu.
        assertEquals("the ranking, then the main menu", 1, ModeDriver.confirmToMenu(0).size());
    }
}
