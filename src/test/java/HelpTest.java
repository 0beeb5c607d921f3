/*
 * Drives the game by key presses from the main menu into help and each of its screens, waiting on
 * the Menu state after every step and checking the page and cursor fields Menu exposes. Each press
 * acts on whatever screen the previous wait reached, so the steps only work in this order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 3: help (Menu state 7) opens the how-to-play pages (8, 9), controls (10) and about (4); back
 * returns, with the help cursor on the row chosen.
 */
public class HelpTest {
    @Test
    public void helpPagesControlsAndAbout() {
        GameDriver.start();
        // exit, then no: the main menu keeps the exit row, one row below help
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(11, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(0, 3000);
        // From the exit row one UP lands on help, row 3, which the last assertion expects the
        // cursor to return to.
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(7, 3000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenuState(8, 3000);
        int pages = 0;
        // pages counts the pages seen, and it is capped at 10 so a screen stuck in state 8 cannot
        // loop forever; with three pages the loop checks pages 0, 1 and 2 and ends with pages at 3
        // once state 9 shows.
        while (GameDriver.menuState() == 8 && pages++ < 10) {
            assertEquals(pages - 1, Menu.page);
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.waitForMenuState(9, 3000);
        assertTrue("how-to-play runs over several pages", pages > 1);
        // Leaving the last page resets page to 0, while LEFT from state 9 goes back to the last
        // page.
        assertEquals(0, Menu.page);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.waitForMenuState(8, 3000);
        assertEquals("back on the page left", pages - 1, Menu.page);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.waitForMenuState(9, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(7, 3000);
        assertEquals("help cursor back on how to play", 0, Menu.selection);
        GameDriver.press(GameDriver.DOWN);
        // KEY_5 confirms the controls row just as FIRE does, and the left soft key confirms the
        // about row.
        GameDriver.press(GameDriver.KEY_5);
        GameDriver.waitForMenuState(10, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(7, 3000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitForMenuState(4, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(7, 3000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitForMenuState(0, 3000);
        assertEquals("main menu cursor back on help", 3, Menu.selection);
    }
}
