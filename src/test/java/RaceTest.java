import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

/**
 * Job 12: the race itself: cars hold still through the countdown, then the clock runs, the car gets
 * going, steers left and right, leaps and brakes with the keys, rivals drive, places follow the
 * progress, the line counts laps and the last lap ends the race. The four roadside objects across
 * the split road of map 1, variant 0, stop a car that runs into the inner one.
 */
public class RaceTest {
    @Test
    public void countdownThenDrivingLapsAndFinish() {
        final MainGame g = ModeDriver.start();
        // The quick race's draws: type 1, map 1, creature kindOrder[1], variant 0.
        g.typeUnlocked[1] = g.creatureUnlocked[Creature.kindOrder[1]] = true;
        Rng.random = new Random() {
            int draws;

            public int nextInt() {
                // The first three draws return 1 and the fourth 0; later draws are random.
                return ++draws <= 4 ? (draws == 4 ? 0 : 1) : super.nextInt();
            }
        };
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForRaceState(3, 10000);
        final GameScreen s = g.currentRace;
        final PlayerCar p = s.player;
        final Creature rival = s.vehicles[0] == p ? s.vehicles[1] : s.vehicles[0];
        int start = p.trackPos, rivalStart = rival.trackPos;
        assertEquals("no lap yet", 0, p.lapsDone);
        GameDriver.waitFor("the countdown's last second", new GameDriver.Condition() {
            public boolean holds() {
                return ((Number) GameDriver.get(s, "raceTimer")).intValue() >= 4000;
            }
        }, 10000);
        assertEquals(3, s.state);
        // Neither car moves before state 4.
        assertEquals("held at the start through the countdown", start, p.trackPos);
        assertEquals(rivalStart, rival.trackPos);
        // Digits 3 and 4 both zero: the clock has not started.
        assertEquals("clock not started", 0, s.clockDigits[3] + s.clockDigits[4]);
        GameDriver.waitForRaceState(4, 5000);

        GameDriver.waitFor("under way", new GameDriver.Condition() {
            public boolean holds() {
                return p.speed > 0 && rival.speed > 0 && s.clockDigits[4] + s.clockDigits[3] > 0;
            }
        }, 5000);
        int lateral = p.lateral;
        GameDriver.hold(GameDriver.LEFT, 300);
        int left = p.lateral;
        assertTrue("left", left < lateral);
        GameDriver.hold(GameDriver.RIGHT, 300);
        // More than 1000 past the left position, so steering right undoes the left.
        assertTrue("right", p.lateral > left + 1000);
        int speed = p.speed;
        GameDriver.hold(GameDriver.DOWN, 400);
        assertTrue("braked", p.speed < speed);
        speed = p.speed;
        GameDriver.press(GameDriver.UP);
        // A single UP tap leaps and adds speed.
        assertTrue("a leap with a burst of speed", p.lift > 0 && p.speed > speed);
        GameDriver.waitFor("the line crossed: lap 1", new GameDriver.Condition() {
            public boolean holds() {
                return p.lapsDone == 1;
            }
        }, 10000);
        assertTrue(rival.trackPos != rivalStart);
        // Map 1, variant 0 is level 2.
        assertEquals(2, GameScreen.levelIndex);

        // Segment 6 (660 to 810) has objects at -220, -60, 60 and 220 every 60 units from 690.
        GameDriver.whilePaused(new Runnable() {
            public void run() {
                // 74900 is 749 in segment units, one short of the row of objects at 750; lateral
                // 6000 is 60, the inner object's offset.
                p.setPosition(74900);
                p.lateral = 6000;
            }
        });
        GameDriver.waitFor("ran into the object at 60", new GameDriver.Condition() {
            public boolean holds() {
                return ((Number) GameDriver.get(p, "crashTimer")).intValue() > 0;
            }
        }, 2000);

        // Paused so places and progress are read in one frame: slot equals index and progress
        // never rises down the list.
        GameDriver.whilePaused(new Runnable() {
            public void run() {
                for (int i = 0; i < s.vehicles.length; i++) {
                    assertEquals("place " + i, i, s.vehicles[i].slot);
                    assertTrue(i == 0 || s.vehicles[i - 1].progress() >= s.vehicles[i].progress());
                }
                GameDriver.placeBeforeLine(p, s.lapTotal, 1000);
            }
        });
        GameDriver.waitForRaceState(5, 5000);
        assertTrue("the last lap ends the race", p.finishing);
        // Screen 3 shows the results.
        GameDriver.waitForScreen(3, 20000);
    }
}
