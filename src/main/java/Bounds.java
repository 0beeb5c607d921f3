/**
 * Attack cooldown ranges of the rivals, in ms, one {min, max} row (inclusive) per behaviour group:
 * row 0 behaviours 0-1, row 1 behaviours 2, 3 and 8, row 2 behaviours 4, 6 and 7, row 3 behaviours 5 and 9.
 */
final class Bounds {

    /**
     * Rows are indexed by behaviour group, not by behaviour. The static block fills them at class
     * load, so they hold values even before the first init().
     */
    static int[][] ranges = new int[4][2];

    static {
        init();
    }

    private Bounds() {
    }

    /** Puts the ranges to their race values (called while a race with rival attacks is built). */
    static void init() {
        ranges[0][0] = 4000;
        ranges[0][1] = 8000;
        ranges[1][0] = 3000;
        ranges[1][1] = 6000;
        ranges[2][0] = 2000;
        ranges[2][1] = 5000;
        ranges[3][0] = 1500;
        ranges[3][1] = 3000;
    }
}
