import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 8: challenges: the story pages, the list, the briefing and the race of the challenge chosen
 * (its map, creature, type and rivals), the verdict, and the unlocks: the pair's creature and, with
 * all eight done, bonus mode.
 */
public class ChallengeTest {
    @Test
    public void chosenChallengeIsRacedJudgedAndUnlocks() {
        final MainGame g = ModeDriver.start();
        for (int i = 0; i < 8; i++) {
            // Every challenge but 5 is done, so passing 5 completes all eight.
            g.levelDone[i] = i != 5;
        }
        g.creatureUnlocked[1] = g.creatureUnlocked[5] = g.creatureUnlocked[6] = true;
        ModeDriver.toModeMenu();
        ModeDriver.toChallengeList();
        // RIGHT moves to page 1, and DOWN to its row 1, which is challenge 5.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);

        GameDriver.waitForRaceState(1, 5000);
        GameScreen s = g.currentRace;
        assertEquals(1, MainGame.mode);
        assertEquals("challenge 5: page 1, row 1", 5, Menu.selectedChallenge);
        // The challenge's map is resolved through levelByMapVariant, variant 0, to the level
        // raced.
        assertEquals(MapEventTable.levelByMapVariant[MapEventTable.challengeMaps[5]][0], GameScreen.levelIndex);
        assertEquals(2, s.player.creatureKind);
        assertEquals(2, s.player.carType);
        // Sorted, so the assertion does not depend on grid order.
        byte[] rivals = {s.vehicles[0].creatureKind, s.vehicles[1].creatureKind, s.vehicles[2].creatureKind};
        Arrays.sort(rivals);
        assertArrayEquals(new byte[] {4, 5, 7}, rivals);
        assertEquals(4, s.vehicles.length);
        ModeDriver.toDriving(g);
        ModeDriver.crossLine(s);

        assertTrue("won the race: passed", (Boolean) GameDriver.get(ModeDriver.toVerdict(), "qualified"));
        assertTrue(g.levelDone[5]);
        assertTrue("pair 4-5 done", g.creatureUnlocked[2]);
        assertTrue("all eight done", g.bonusModeUnlocked);
        // Menu state 3 must appear on the way back when unlocks happened.
        assertTrue("the unlocks are shown", ModeDriver.confirmToMenu(18).contains(3));
        ModeDriver.toModeMenu();
        assertTrue("bonus mode open", ModeDriver.reachableModes().contains(4));
    }
}
