/**
 * Colours (0xRRGGBB). Track tables are [theme][band 0..2][phase 0..1]: band 0 is near, 2 far, and the two
 * phases are the alternating shades of neighbouring bands. Themes are the track types 0..7 (8 draws as 0).
 * On every theme the road, stripe, verge, wall, roof and sky colours stay well apart.
 */
final class Palette {

    private Palette() {
    }

    /**
     * Theme 8 repeats theme 0, so every per-theme table needs 9 entries.
     */
    private static final int THEMES = 9;

    // Per theme base colours; theme 8 repeats theme 0.
    private static final int[] ROAD = {0x707070, 0x8C7C64, 0x686878, 0xA09C90, 0x646464, 0x8C8470, 0x6C6080, 0x6C7060, 0x707070};
    private static final int[] ALT_ROAD = {0x8C6440, 0x9C8868, 0x6C5440, 0xA08060, 0x7C6048, 0xB4945C, 0x7C5C58, 0x7C5838, 0x8C6440};
    private static final int[] WALL = {0x982858, 0xD8D898, 0x881848, 0x583818, 0xB87828, 0xF8D898, 0x187868, 0xB85818, 0x982858};
    private static final int[] ROOF = {0x283828, 0x286868, 0x287898, 0x183838, 0x283888, 0xA83848, 0x98A828, 0x282868, 0x283828};
    private static final int[] SKY = {0x4C8CE8, 0xD06838, 0x081030, 0x3C68A8, 0x90A0B0, 0x40A8F0, 0x200C38, 0x68A8D8, 0x4C8CE8};
    private static final int[] HAZE = {0x98C4F0, 0xE89060, 0x182048, 0x7898C8, 0xB0B8C0, 0x90D8F8, 0x401840, 0xA8D0EC, 0x98C4F0};

    static final int[][][] roadColors = new int[THEMES][3][2];
    static final int[][][] altRoadColors = new int[THEMES][3][2];
    /** Centre stripe: white and yellow dashes. */
    static final int[][][] stripeColors = new int[THEMES][3][2];
    /** Verge kerbs: red and dark red. */
    static final int[][][] edgeColors = new int[THEMES][3][2];
    static final int[][][] laneColors = new int[THEMES][3][2];
    /**
     * Same green pair for every theme, indexed [band][phase] only.
     */
    static final int[][] specialLaneColors = {{0x30C030, 0x208020}, {0x30C030, 0x208020}, {0x30C030, 0x208020}};
    static final int[][][] wallColors = new int[THEMES][3][2];
    static final int[][][] roofColors = new int[THEMES][3][2];
    static final int[][][] barrierColors = new int[THEMES][3][2];
    /** Roof cap shading of the farthest band. */
    static final int[] shadowColors = new int[THEMES];

    /** [theme]{{sky above the backdrop}, {haze bands down to the road}}. */
    static final int[][][] skyColors = new int[THEMES][][];
    /** [theme] ground under the near backdrop. */
    static final int[] groundColors = {0x3C8030, 0xC8A860, 0x203020, 0xD8E0E8, 0x506040, 0xE0D098, 0x302840, 0x285820, 0x3C8030};

    /** [0..3] meter shades (outer, middle, centre, highlight line); [theme] flat colour of the bar under a car. */
    static final int[] colors = {0x0040A0, 0x0060D0, 0x4090FF, 0xA0D0FF, 0x0055BA, 0x0055BA, 0x3070E0, 0x0055BA, 0x0040A0};
    /** [theme] end colours of the bar under a car. */
    static final int[][] gradients = new int[THEMES][];

    // ShapeTable colours.
    static final int[] monsterColors = {0x40A040, 0x206020};
    static final int[] demonColors = {0xA02020, 0x601010};
    static final int[] spikeColors = {0x909090, 0x606060};
    static final int[] bodyColors = {0x8B5A2B, 0x6B4A1B, 0x4B3A0B};
    static final int[] columnColors = {0xC0C0C0};
    static final int[] pillarColors = {0xB0B0B0, 0x909090, 0x707070};
    /**
     * Sized 8, not THEMES, so mask and bone tables take only indices 0..7.
     */
    static final int[][][] maskColors = new int[8][3][2];
    static final int[] furnitureColors = {0x8B4513, 0x6B3513, 0xD2B48C};
    static final int[][] boneColors = new int[8][];

    static {
        for (int t = 0; t < THEMES; t++) {
            for (int b = 0; b < 3; b++) {
                for (int p = 0; p < 2; p++) {
                    // Farther bands are lighter and phase 1 is darker. For ROAD 0x707070, band 0
                    // phase 1 is 0x646464 (112 - 12 = 100), and band 2 phase 1 stays 0x707070 (+12
                    // - 12).
                    roadColors[t][b][p] = shade(ROAD[t], 6 * b - 12 * p);
                    altRoadColors[t][b][p] = shade(ALT_ROAD[t], 6 * b - 12 * p);
                    stripeColors[t][b][p] = p == 0 ? 0xF8F8F8 : 0xE8D040;
                    edgeColors[t][b][p] = p == 0 ? 0xE02020 : 0xA00000;
                    laneColors[t][b][p] = p == 0 ? 0xF0F0F0 : 0xF0A000;
                    // Walls and roofs use wider steps (8 per band, 16 per phase), so their stripes
                    // contrast more than the road's.
                    wallColors[t][b][p] = shade(WALL[t], 8 * b - 16 * p);
                    roofColors[t][b][p] = shade(ROOF[t], 8 * b - 16 * p);
                    // All themes share one barrier base. Deltas run from +8 to -24 and stay inside
                    // 0..255 for it.
                    barrierColors[t][b][p] = shade(0xC0C0C8, 4 * b - 24 * p);
                }
            }
            shadowColors[t] = 0x101010;
            // Three haze bands step from the sky colour towards HAZE at 33%, 66% and 100%. For SKY
            // 0x4C the red channel of the first is 76 + 76*33/100 = 101.
            skyColors[t] = new int[][] {{SKY[t]}, {blend(SKY[t], HAZE[t], 33), blend(SKY[t], HAZE[t], 66), HAZE[t]}};
            gradients[t] = new int[] {0x0055BA, 0x3C78D0};
        }
        for (int i = 0; i < 8; i++) {
            for (int b = 0; b < 3; b++) {
                maskColors[i][b][0] = 0x404040;
                maskColors[i][b][1] = 0x404040;
            }
            boneColors[i] = new int[] {0xF0F0E0, 0xD0D0C0, 0xB0B0A0};
        }
    }

    /** Mixes two colours per channel: percent 0 gives rgbA, 100 gives rgbB (clamped to 0..100). */
    static int blend(int rgbA, int rgbB, int percent) {
        // Without the clamp, a channel could leave 0..255 and corrupt the adjacent byte.
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (rgbA >> shift) & 0xFF;
            int b = (rgbB >> shift) & 0xFF;
            // The result always lies between a and b, so a channel never overflows into its
            // neighbour. Division truncates towards zero.
            result |= (a + (b - a) * percent / 100) << shift;
        }
        return result;
    }

    /** Adds delta to every channel, kept within 0..255. */
    private static int shade(int rgb, int delta) {
        int result = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = ((rgb >> shift) & 0xFF) + delta;
            // A negative channel would set high bits when shifted, and one over 255 would spill
            // into the next channel.
            if (c < 0) {
                c = 0;
            } else if (c > 255) {
                c = 255;
            }
            result |= c << shift;
        }
        return result;
    }
}
