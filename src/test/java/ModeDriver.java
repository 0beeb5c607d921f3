import java.util.ArrayList;
import java.util.List;

/** Steps through the mode menu, runs a race to its end and confirms the results, with keys. */
public class ModeDriver {
    /** Starts the game with the tutorial marked seen. */
    public static MainGame start() {
        MainGame g = GameDriver.start();
        MainGame.demo = false;
        return g;
    }

    /** The mode rows the cursor stops on while moving down the mode menu once round. */
    public static List<Integer> reachableModes() {
        List<Integer> rows = new ArrayList<Integer>();
        // Five presses go round the menu once; a row the cursor skips never shows.
        for (int i = 0; i < 5; i++) {
            GameDriver.press(GameDriver.DOWN);
            rows.add(Integer.valueOf(Menu.selection));
        }
        return rows;
    }

    /** In the mode menu, moves down to row and confirms it. */
    public static void chooseMode(int row) {
        // At most five presses, so an unreachable row throws rather than looping.
        for (int i = 0; i < 5 && Menu.selection != row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        if (Menu.selection != row) {
            throw new AssertionError("mode row " + row + " not reachable");
        }
        GameDriver.press(GameDriver.KEY_5);
    }

    /** Confirms the current menu row and waits for the next menu state. */
    public static void confirm(int nextState) {
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMenuState(nextState, 5000);
    }

    /** Waits for a race and gets through its intro or briefing to the driving state; returns it. */
    public static GameScreen toDriving(final MainGame g) {
        GameDriver.waitFor("driving", new GameDriver.Condition() {
            public boolean holds() {
                GameScreen s = g.currentRace;
                // States 0 to 2 are the intro and briefing; each poll presses 5 to get past them.
                if (GameDriver.screen() == 2 && s != null && s.state >= 0 && s.state <= 2) {
                    GameDriver.press(GameDriver.KEY_5);
                }
                return GameDriver.screen() == 2 && s != null && s.state == 4;
            }
        }, 20000);
        return g.currentRace;
    }

    /** Puts the player just before the line on the last lap and drives it over. */
    public static void crossLine(final GameScreen s) {
        final PlayerCar p = s.player;
        GameDriver.waitFor("finish", new GameDriver.Condition() {
            public boolean holds() {
                // The car is jumped forward only while more than 5000 short of the end of the last
                // lap, so later polls never pull it back. With a track length of 800 it is put at
                // 78500 and moved again only below 75000.
                if (s.state == 4 && (p.lapsDone < s.lapTotal || p.lapsDone == s.lapTotal && p.trackPos < s.trackLength * 100 - 5000)) {
                    p.lapsDone = s.lapTotal;
                    p.trackPos = s.trackLength * 100 - 1500;
                }
                if (s.state == 4) {
                    // Each poll drives forward for 200 ms until the line is crossed.
                    GameDriver.hold(GameDriver.UP, 200);
                }
                return s.state == 5;
            }
        }, 20000);
    }

    /** After the finish, waits until the player's car has stopped (no more pickups). */
    public static void waitStopped(final GameScreen s) {
        GameDriver.waitFor("car stopped", new GameDriver.Condition() {
            public boolean holds() {
                return s.state == 5 && s.player.speed == 0;
            }
        }, 10000);
        // a pickup taken just before counts a few frames later
        for (int i = 0; i < 3; i++) {
            GameDriver.nextFrames();
        }
    }

    /** Bonus mode: sets the bonus and runs the clock down to its end. */
    public static void endClock(final GameScreen s, final int bonus) {
        GameDriver.waitFor("clock end", new GameDriver.Condition() {
            public boolean holds() {
                // The clock is rewritten only while digits 1 or 2 are nonzero; after the first
                // rewrite to 0,0,0,3 it is left to run out.
                if (s.state == 4 && (s.clockDigits[1] > 0 || s.clockDigits[1] == 0 && s.clockDigits[2] > 0)) {
                    GameScreen.bonus = (short) bonus;
                    s.clockDigits[1] = 0;
                    s.clockDigits[2] = 0;
                    s.clockDigits[3] = 0;
                    s.clockDigits[4] = 3;
                }
                return s.state == 5;
            }
        }, 20000);
    }

    /** From the main menu or a mode screen, back to the mode menu. */
    /** Chooses mode row m, takes the creature and type the cursor is on, and starts the race. */
    public static void raceWithFirstCreatureAndType(int m) {
        chooseMode(m);
        // State 13 picks the creature, 14 the type; the last 5 starts the race.
        GameDriver.waitForMenuState(13, 5000);
        confirm(14);
        GameDriver.press(GameDriver.KEY_5);
    }

    /** From a challenge's ranking (results state 0) on to its verdict (state 5). */
    public static RoundScreen toVerdict() {
        waitResults(0);
        GameDriver.confirmUntil("verdict", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == 5;
            }
        }, 10000);
        return GameDriver.results();
    }

    /** From the mode menu through the story pages to the challenge list (18). */
    public static void toChallengeList() {
        chooseMode(1);
        GameDriver.waitForMenuState(19, 5000);
        GameDriver.waitFor("challenge list", new GameDriver.Condition() {
            public boolean holds() {
                // Each story page (19) is confirmed until the challenge list shows.
                if (GameDriver.menuState() == 19) {
                    GameDriver.press(GameDriver.KEY_5);
                }
                return GameDriver.screen() == 1 && GameDriver.menuState() == 18;
            }
        }, 15000);
    }

    public static void toModeMenu() {
        GameDriver.waitFor("mode menu", new GameDriver.Condition() {
            public boolean holds() {
                int st = GameDriver.menuState();
                // From the main menu KEY_5 opens the mode menu; any other menu state backs out
                // with the right soft key.
                if (GameDriver.screen() == 1 && st != 12) {
                    GameDriver.press(st == 0 ? GameDriver.KEY_5 : GameDriver.SOFT_RIGHT);
                }
                return GameDriver.screen() == 1 && GameDriver.menuState() == 12;
            }
        }, 10000);
    }

    /** Waits for the results screen in the given state. */
    public static RoundScreen waitResults(final int state) {
        GameDriver.waitFor("results state " + state, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.resultsState() == state;
            }
        }, 20000);
        // The state is set before the results are worked out in the same frame.
        GameDriver.nextFrames();
        return GameDriver.results();
    }

    /** Confirms results screens until the menu shows menuState; returns the result states passed. */
    public static List<Integer> confirmToMenu(final int menuState) {
        final List<Integer> seen = new ArrayList<Integer>();
        GameDriver.waitFor("menu state " + menuState, new GameDriver.Condition() {
            public boolean holds() {
                Integer st = Integer.valueOf(GameDriver.resultsState());
                // -99 means no results screen; only real results states are confirmed and
                // recorded.
                if (st.intValue() != -99) {
                    // A state lasts several polls, so only a change is recorded.
                    if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(st)) {
                        seen.add(st);
                    }
                    GameDriver.press(GameDriver.KEY_5);
                }
                return GameDriver.screen() == 1 && GameDriver.menuState() == menuState;
            }
        }, 20000);
        return seen;
    }
}
