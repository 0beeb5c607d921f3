/**
 * Glyph strip of image 4 (13 px high, at least 96 px wide): index 0 is the ":" separator,
 * 1 the "/", and digit d is at index d + 2.
 */
final class Rects {

    private Rects() {
    }

    /** [glyph]{srcX, w}. */
    static final int[][] digitRects = new int[12][];

    static {
        for (int i = 0; i < 12; i++) {
            // Glyph i starts at x = i*8 and is 8 px wide. The twelve glyphs span 96 px, which is
            // where the strip's width rule comes from. Digit 3 is index 5, at x 40.
            digitRects[i] = new int[] {i * 8, 8};
        }
    }
}
