/*
 * Plays one story race and the start of the next. Creature and type are picked with UP and RIGHT
 * in the menus, and the race must use the level for variant 0 of the first story map, creature 4,
 * type 1 and six vehicles. After the player crosses the line, confirming reaches the standings.
 * There the eight totals must add up to the six place points, 10 + 8 + 6 + 4 + 2 = 30. Pressing 5
 * through the results then starts a second race on variant 1 of the same map, gridded in standings
 * order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: story mode: level, creature and type chosen in the menus are raced; standings after the race; then the next map. */
public class StoryModeTest {
    @Test
    public void chosenLevelCreatureAndTypeAreRacedThenStandingsAndTheNextRace() {
        final MainGame g = ModeDriver.start();
        // Type 1 is unlocked in advance so the RIGHT press on the type menu has it to select.
        g.typeUnlocked[1] = true;
        ModeDriver.toModeMenu();
        ModeDriver.chooseMode(0);
        GameDriver.waitForMenuState(17, 5000);
        ModeDriver.confirm(13);
        GameDriver.press(GameDriver.UP);
        ModeDriver.confirm(14);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.KEY_5);

        final GameScreen s = ModeDriver.toDriving(g);
        assertEquals(0, MainGame.mode);
        assertEquals(0, Menu.routeIndex);
        assertEquals(MapEventTable.levelByMapVariant[MapEventTable.storyLevelMaps[0][0]][0], GameScreen.levelIndex);
        assertEquals("creature chosen", 4, s.player.creatureKind);
        assertEquals("type chosen", 1, s.player.carType);
        assertEquals(6, s.vehicles.length);
        ModeDriver.crossLine(s);

        ModeDriver.waitResults(0);
        GameDriver.nextFrames();
        GameDriver.confirmUntil("standings", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == 2;
            }
        }, 10000);
        RoundScreen r = GameDriver.results();
        // Copied before the next race starts, so the grid check does not depend on r.order staying
        // as it was.
        byte[] standings = (byte[]) r.order.clone();
        // Creature 4, the player's, crossing first earns the top 10.
        assertEquals("the winner's points", 10, Menu.totals[4]);
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            sum += Menu.totals[i];
        }
        // The two creatures not in this six-car race keep 0, so the sum over all eight equals the
        // points handed out.
        assertEquals(10 + 8 + 6 + 4 + 2, sum);

        GameDriver.waitFor("next race", new GameDriver.Condition() {
            public boolean holds() {
                // KEY_5 is pressed on each poll while the results screen is up, to move it on
                // until a different race object appears.
                if (GameDriver.screen() == 3) {
                    GameDriver.press(GameDriver.KEY_5);
                }
                return GameDriver.screen() == 2 && g.currentRace != null && g.currentRace != s;
            }
        }, 10000);
        GameScreen next = g.currentRace;
        assertEquals("same map, second variant", MapEventTable.levelByMapVariant[MapEventTable.storyLevelMaps[0][0]][1], GameScreen.levelIndex);
        for (int i = 0; i < standings.length; i++) {
            assertEquals("grid in standings order", standings[i], next.vehicles[i].creatureKind);
        }
        assertEquals(4, next.player.creatureKind);
        assertEquals(1, next.player.carType);
    }
}
