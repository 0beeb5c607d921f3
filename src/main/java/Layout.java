/**
 * Screen layout and sprite-sheet tables for the 176x220 screen (centre x 88).
 * Source areas {srcX, srcY, w, h} stay inside the images they are cut from; see the size notes.
 * Size-indexed tables have one row per size 0..2 (size 2 is the largest, the one the player uses).
 */
final class Layout {

    /**
     * Holds only static tables and is never instantiated.
     */
    private Layout() {
    }

    // ---- Track ----

    /** Overlap in pixels between neighbouring roadside blocks. */
    static final int margin = 0;

    // ---- Enemy and PlayerCar (shared by size) ----

    /** Read from index length - 3 down to 0: depth 67+ gives size 0, 34+ size 1, the rest size 2. */
    static final int[] sizeDepths = {0, 34, 67, 100, 100};

    /** [kind 0..7][size]{w, h} of driver images 59..104 (each at least 32x24). */
    static final int[][][] sizes = new int[8][][];

    /** [side 0..1][climbing 0/1][part]{type, frameOffset, frameKind, x0, y0, x1, y1, x2, y2}: body, then driver. */
    static final byte[][][][] frameTable = new byte[2][2][][];

    /** [frameKind 0..4][size]{srcX (offset 0), srcX (offset 1), srcY, w, h}; images 53, 124, 126, 137 at least 16x8. */
    static final int[][][] frameRects = new int[5][3][];

    /** [side 0..1][size]{w, h} of body images 21..23 and 37..39 (at least 48x24). */
    static final int[][][] bodySizes = new int[2][][];

    /** [size]{w grow, h grow, w base, h base, y lift} of the bar under a car. */
    static final int[][] barSizes = {{8, 2, 8, 2, 0}, {12, 3, 12, 3, 0}, {16, 4, 16, 4, 0}};

    /** [size]{apex height, half width, base height} of the marker triangle over a rival. */
    static final int[][] triangles = {{24, 3, 30}, {34, 4, 42}, {44, 5, 54}};

    /** [size]{w, h, srcX, dy, w2}: ground shadow pieces of images 119 (size 2) and 120 (64x6). */
    static final int[][] tails = {{16, 3, 0, 2, 8}, {24, 4, 0, 2, 12}, {32, 6, 0, 3, 16}};

    /** [size]{dx, dy, extra dx of the right piece} for images 131/132 and 135/136. */
    static final int[][] wingOffsets = {{-6, -8, 0}, {-9, -12, 0}, {-12, -16, 0}};

    /** [size]{srcX, w, srcY, h} in images 131/132 (8x18). */
    static final int[][] wingRects = {{0, 4, 0, 4}, {0, 6, 4, 6}, {0, 8, 10, 8}};

    /** [size]{dx, dy} of image 121 over a rival. */
    static final int[][] headOffsets = {{0, -12}, {0, -18}, {0, -24}};

    /** [size]{srcX, srcY, w, h} in image 121 (16x18). */
    static final int[][] markRects = {{0, 0, 8, 4}, {0, 4, 12, 6}, {0, 10, 16, 8}};

    /** [size][pose 0..7]{srcX, w, srcY, h} in image 128 (128x27). */
    static final int[][][] heads = new int[3][8][];

    /** [frame 0..2][side 0/1]{srcX, w, h} in images 135/136 (18x6). */
    static final int[][][] wheelRects = new int[3][2][];

    /** [size][detail 0..4]{srcX, srcY, w, h, dx, lift} of overlay image 239 (32x12). */
    static final int[][][] brakeLayout = new int[3][5][];

    /** Same columns for overlay image 240; the lift equals the driver height, so the whole driver shows under it. */
    static final int[][][] brakeLayoutB = new int[3][5][];

    /** [size] extra lift of the overlays for creature kind 3. */
    static final int[] lowerLift = {0, 0, 0};
    /**
     * Per-size extra lifts read like lowerLift; all zero, so no size moves these overlays.
     */
    static final int[] upperLift = {0, 0, 0};
    static final int[] pendantLift = {0, 0, 0};

    // ---- PlayerCar ----

    /** [car 0..1][state: ground, jump, skid][detail 0..4][part]{type, mirror, variant, dx, dy}. */
    static final byte[][][][][] carFrames = new byte[2][3][5][][];

    /** [car][mirror][variant]{srcX, srcY, w, h} in body images 5, 6, 13, 14 (48x24). */
    static final int[][][][] spriteRects = new int[2][2][1][];

    /** [mirror][variant]{srcX, srcY, w, h} of rear parts. */
    static final int[][][] rearRects = {{{0, 0, 16, 8}}, {{0, 0, 16, 8}}};

    /** [creature 0..7][mirror][variant]{srcX, srcY, w, h} in images 57 + 6c and 58 + 6c. */
    static final int[][][][] carSprites = new int[8][2][1][];

    /** [theme] y shift of the clip line while the car slides. */
    static final int[] slideClipShift = new int[9];

    /** [frame 0..1]{lift, srcX, srcY, w, h} in image 244 (32x16). */
    static final int[][] smokeRects = {{24, 0, 0, 16, 16}, {24, 16, 0, 16, 16}};

    /** [car][set 0..1][row 0..3]{srcX, srcY, w, h, dx, dy} in images 113/114 (32x8). */
    static final int[][][][] wheelSprites = new int[2][2][4][];

    /** [car][mirror][level 0..3][k 0..1]{srcX, srcY, w, h, dx, dy} in images 113/114. */
    static final int[][][][][] wheelLevelSprites = new int[2][2][4][2][];

    /** [car][set][detail 0 / detail above 0]{dx, dy}. */
    static final int[][][][] dustOffsets = new int[2][2][2][2];

    /** [side][detail 0..4]{dx, dy} of the side marks and wheel marks. */
    static final int[][][] wheelOffsets = new int[2][5][];

    /** [mode][side]{srcX, w, h}; frame f is taken at srcY h * f (images 129/130, 16x24). */
    static final int[][][] shadowRects = {{{0, 8, 8}, {0, 8, 8}}, {{8, 8, 8}, {8, 8, 8}}};

    /** [detail 0..4]{dx, dy} of the name tag. */
    static final int[][] markOffsets = new int[5][];

    /** [splashFrame / 2]{srcX, srcY, w, h} in images 142/151 (80x16). */
    static final int[][] splashRects = new int[5][];

    /** {frame width, frame height, srcX of the last frame} in images 115/116 (128x16). */
    static final int[] effectRects = {16, 16, 112};

    /** [row]{srcX, srcY, w, h, dx, dy} in image 133 (48x8): 0 lamp pair, 1..2 blink, 3..4 overlay. */
    static final int[][] tailLayout = {{0, 0, 8, 8, 0, 0}, {16, 0, 8, 8, -6, -10}, {24, 0, 8, 8, 6, -10},
        {32, 0, 8, 8, 0, 0}, {40, 0, 8, 8, 0, 0}};

    // ---- GameScreen ----

    /** [frame]{dx from centre, y}: the life icon flies up to the lives display. */
    static final int[][] lifeIconPath = {{0, 150}, {-15, 115}, {-30, 80}, {-44, 46}};

    /** [frame] y of the lane-leave icon. */
    static final int[] rockfallIconY = {150, 120, 90, 60};

    /** [frame]{dx of badges 0..4, y}: a badge flies to its HUD slot. */
    static final int[][] badgeRows = {{-32, -16, 0, 16, 32, 150}, {-32, -16, 0, 16, 32, 100},
        {-32, -16, 0, 16, 32, 50}, {-32, -16, 0, 16, 32, 12}};

    /**
     * [i]{srcX, 16, w, h, dx, y}. GameScreen: HUD badges 0..4 of image 106 (80x32), column 1 is srcY.
     * Menu.drawPlaceBadge: place badges 0..7 of image 112 (128x23), column 1 is the width.
     */
    static final int[][] badgeFrames = new int[8][];

    /** [0] = {{x of column 0, column pitch}, {y of slots 0..3, y of slots 4..7}}; [1][creature]{dx, dy} of a portrait in its 40 px frame. */
    static final int[][][] iconOffsets = new int[2][][];

    /** [frame]{srcX, w, h} in images 145/252 (18x6). */
    static final int[][] debrisFrames = {{0, 6, 6}, {6, 6, 6}, {12, 6, 6}};

    /** {x, y} of the timer icon, its "x" sign and the bonus number. */
    static final int[][] timerPos = {{118, 4}, {140, 4}, {152, 4}};

    /** {x, y} of the lives icon, its "x" sign and the number. */
    static final int[][] livesPos = {{120, 36}, {144, 36}, {156, 36}};

    /** [label]{srcX, w} in image 108 (72x21): 0 score, 1 life icon, 2 lap. */
    static final int[][] labelFrames = {{0, 24}, {24, 24}, {48, 24}};

    /** [theme] vertical parallax factor of the near backdrop. */
    static final int[] parallax = {2, 2, 2, 2, 2, 2, 2, 2, 2};

    /** x of the three icon frames from the left edge, the centre and the right edge. */
    static final int[] entryX = {12, -20, -52};

    /** [checkpoint type]{dx from centre, y} of the demo key hints. */
    static final int[][] markerPos = {{-50, 170}, {35, 170}, {-8, 150}, {-8, 190}};

    /** [checkpoint type]{srcX, srcY} of a 6x6 glyph in image 245 (42x16). */
    static final int[][] markerFrames = {{30, 0}, {36, 0}, {30, 6}, {36, 6}};

    /** {x, y} of the score label and of the first clock digit. */
    static final int[][] scorePos = {{4, 36}, {30, 40}};

    /** {x, y} of the lap label and of the lap digits. */
    static final int[][] lapPos = {{4, 58}, {30, 62}};

    /** [glyph]{srcX, w} in image 109 (120x20): 0 "x", 1..10 digits 0..9, 11 "/". */
    static final int[][] digitFrames = new int[12][];

    /** Border growth of the target box while the intro slides in (index 0..12). */
    static final int[] pulseSizes = {0, 1, 2, 3, 4, 5, 6, 5, 4, 3, 2, 1, 0};

    /** Border shrink while the box fades (index 0..12); the icon shows while it is at least -4. */
    static final int[] fadeSizes = {0, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};

    // ---- Menu ----

    /**
     * [part]{srcX in 154, srcY, w, h, srcX in 155}: 0 row at rest (also the 156/157 strip step), 1 highlight,
     * 2 gauge top cap, 3 gauge segment, 4 bottom cap. Images 154/155 are 72x72, 156/157 72x110.
     */
    static final int[][] slotFrames = {{0, 0, 72, 22, 0}, {0, 22, 72, 14, 0}, {0, 36, 72, 8, 0},
        {0, 44, 72, 20, 0}, {0, 64, 72, 8, 0}};

    /** [screen]{x, y} of the right arrow; the left one is drawn at 176 - x. */
    static final int[][] arrowPositions = {{152, 199}, {140, 86}, {156, 66}, {160, 72}};

    /** [blink]{srcX in 160, srcX in 161} of the 16x20 arrows (images 39x20). */
    static final int[][] arrowFrames = {{7, 16}, {23, 0}};

    /** [blink] srcY of the 7x9 small arrows. */
    static final int[] smallArrowFrames = {0, 9};

    /** [row]{icon 0..9, y, page}: rows 0 and 1 also give the y of the two text halves. */
    static final int[][] helpIcons = new int[10][];

    /** [band]{y, h} of the two bands around the 40 px map strip. */
    static final int[][] stripBands = {{54, 2}, {96, 2}};

    /** [row][column]{x, y, srcX, srcY, w, h} of level card pieces in images 190/191 (89x48). */
    static final int[][][] levelIconFrames = new int[2][3][];

    /** [page]{creature, side}. */
    static final int[][] storyPages = {{7, 0}, {2, 1}, {4, 0}, {2, 1}};

    /** [item]{x for side 0, x for side 1, y}: 0 frame, 1 bubble, 2 bubble tail, 3 text. */
    static final int[][] storyLayout = {{8, 128, 72}, {52, 38, 72}, {40, 39, 140}, {56, 42, 110}};

    /** [creature][line]{srcX, srcY, w, h, dx, dy} of the name pieces in image 188 (96x112). */
    static final int[][][] driverNameFrames = new int[8][1][];

    static {
        // All eight kinds share one set of rows: sizes 0 and 1 are half and three quarters of the
        // 32x24 full size (16x12, 24x18).
        for (int k = 0; k < 8; k++) {
            sizes[k] = new int[][] {{16, 12}, {24, 18}, {32, 24}};
            for (int m = 0; m < 2; m++) {
                // The whole 32x24 frame, the same on both mirror sides.
                carSprites[k][m][0] = new int[] {0, 0, 32, 24};
            }
            // Names stack in 14 px rows: creature 7 starts at srcY 98 and ends at 112, the image
            // height.
            driverNameFrames[k][0] = new int[] {0, 14 * k, 96, 14, 0, 0};
        }
        for (int s = 0; s < 2; s++) {
            // Bodies scale the same way from 48x24: half (24x12), three quarters (36x18), full.
            bodySizes[s] = new int[][] {{24, 12}, {36, 18}, {48, 24}};
            for (int c = 0; c < 2; c++) {
                // Body at the origin; the driver (type 2) sits 6, 9 or 12 px up for sizes 0..2,
                // half the driver height of that size. Both sides and both climbing states share
                // these values.
                frameTable[s][c] = new byte[][] {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {2, 0, 0, 0, -6, 0, -9, 0, -12}};
            }
        }
        for (int k = 0; k < 5; k++) {
            for (int s = 0; s < 3; s++) {
                // One 8x8 cut at srcX 0 for both offsets, every kind and size; it stays inside the
                // 16x8 minimum.
                frameRects[k][s] = new int[] {0, 0, 0, 8, 8};
            }
        }
        // Driver overlay per size: width and height grow with the size; lift = driver height.
        int[][] overlay = {{0, 0, 16, 6, 0, 12}, {0, 0, 24, 9, 0, 18}, {0, 0, 32, 12, 0, 24}};
        // Pose frames of image 128: {w, srcY, h} per size.
        int[][] pose = {{8, 0, 6}, {12, 6, 9}, {16, 15, 12}};
        // All five details of a size get the same array object, so changing one row changes all
        // five.
        for (int s = 0; s < 3; s++) {
            for (int d = 0; d < 5; d++) {
                brakeLayout[s][d] = overlay[s];
                brakeLayoutB[s][d] = overlay[s];
            }
            for (int p = 0; p < 8; p++) {
                // Pose p starts at p times its width: size 2 pose 7 spans srcX 112..128 and rows
                // 15..27, the edges of image 128.
                heads[s][p] = new int[] {p * pose[s][0], pose[s][0], pose[s][1], pose[s][2]};
            }
        }
        for (int frame = 0; frame < 3; frame++) {
            for (int side = 0; side < 2; side++) {
                // Frame f is cut at srcX 6f; frame 2 ends at 18, the image width. Both sides use
                // the same cut.
                wheelRects[frame][side] = new int[] {frame * 6, 6, 6};
            }
        }
        // One parts array serves every car, state and detail: the body at the origin and part type
        // 2 lifted 12 px.
        byte[][] parts = {{0, 0, 0, 0, 0}, {2, 0, 0, 0, -12}};
        for (int c = 0; c < 2; c++) {
            for (int state = 0; state < 3; state++) {
                for (int d = 0; d < 5; d++) {
                    carFrames[c][state][d] = parts;
                }
            }
            for (int m = 0; m < 2; m++) {
                spriteRects[c][m][0] = new int[] {0, 0, 48, 24};
                // Set 0 is the left wheel, set 1 the right one; rows are 8 px frames.
                for (int r = 0; r < 4; r++) {
                    // Row 3 ends at srcX 32, the image width; set 0 is placed 18 px left of the
                    // centre, set 1 18 px right.
                    wheelSprites[c][m][r] = new int[] {r * 8, 0, 8, 8, m == 0 ? -18 : 18, -6};
                }
                for (int level = 0; level < 4; level++) {
                    for (int k = 0; k < 2; k++) {
                        // Every level uses the same two pieces: k = 0 at srcX 0 placed 18 px left,
                        // k = 1 at srcX 8 placed 18 px right.
                        wheelLevelSprites[c][m][level][k] = new int[] {k * 8, 0, 8, 8, k == 0 ? -18 : 18, -6};
                    }
                }
            }
        }
        for (int d = 0; d < 5; d++) {
            // Mirror images of each other, 18 px out and 4 px up, matching the wheel sprite
            // offsets.
            wheelOffsets[0][d] = new int[] {-18, -4};
            wheelOffsets[1][d] = new int[] {18, -4};
            markOffsets[d] = new int[] {0, -28};
            // Five 16 px frames side by side; frame 4 ends at 80, the image width. The index is
            // splashFrame / 2, so splash frames 0..9 fit.
            splashRects[d] = new int[] {d * 16, 0, 16, 16};
        }
        for (int i = 0; i < 8; i++) {
            // Badge i is cut at srcX 16i and placed at dx -40 + 16i: badges 0..4 span -40..40
            // around the centre and end at srcX 80, the width of image 106; all eight end at 128,
            // the width of image 112. Column 1 is 16 under both readings.
            badgeFrames[i] = new int[] {16 * i, 16, 16, 16, -40 + 16 * i, 4};
        }
        // Column 0 at x 18 with a 40 px pitch, matching the frame size; slots 0..3 at y 50, slots
        // 4..7 at y 84.
        iconOffsets[0] = new int[][] {{18, 50}, {40, 84}};
        iconOffsets[1] = new int[8][];
        for (int id = 0; id < 8; id++) {
            iconOffsets[1][id] = new int[] {4, 4};
        }
        for (int i = 0; i < 12; i++) {
            // Glyph i is 10 px wide at srcX 10i; glyph 11 ends at 120, the image width.
            digitFrames[i] = new int[] {i * 10, 10};
        }
        for (int p = 0; p < 5; p++) {
            // Two rows per page p, at y 65 and y 135; rows 0 and 1 thus put the text halves at 65
            // and 135.
            helpIcons[2 * p] = new int[] {2 * p, 65, p};
            helpIcons[2 * p + 1] = new int[] {2 * p + 1, 135, p};
        }
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 3; c++) {
                // Every piece uses the same cut: srcX 57 + w 32 = 89 and srcY 21 + h 27 = 48, the
                // bottom-right corner of the image.
                levelIconFrames[r][c] = new int[] {72, 85, 57, 21, 32, 27};
            }
        }
    }
}
