import javax.microedition.lcdui.Graphics;

/**
 * A sprite on the road. GameScreen keeps the visible ones in a list ordered by depth and writes
 * the projection fields (depth, xOffset, screenX, screenY, scale) every frame; plain Actors are
 * the roadside and event objects, Creature and Missile extend this class.
 */
public class Actor {
    /** Position along the track: whole units for plain Actors and Missiles, hundredths for Creatures. */
    public int trackPos;
    /** Object kind (absolute value is the DataTables.entryKinds row). */
    public int kind;
    /** 0 or 1: the road side the object faces. */
    public int side;
    /** Event row of a plain Actor (-1 for route objects), slot in GameScreen.obstacles for a Missile. */
    public int listIndex;
    /** Whole track units ahead of the player. */
    public int depth;
    /** Lateral offset in whole units. */
    public int xOffset;
    public int screenX;
    public int screenY;
    /** Perspective scale, about 10 far away and 62 next to the player. */
    public int scale;
    /** Next (nearer) sprite of GameScreen's draw list. */
    public Actor nextSprite;

    /** Last event row passed to select(). */
    public static int selected = -1;

    /** Frames an item box stays used before it comes back. */
    private static final int BOX_RESPAWN = 120;

    public Actor() {
    }

    /**
     * Draws the object as a block sized by its width and the perspective scale: a flat patch for
     * the kinds GameScreen draws first (isSolid), an upright block for everything else.
     */
    public void draw(Graphics g) {
        int k = Math.abs(kind);
        // Kinds past the end of DataTables.entryKinds get width 0 here and are then drawn 16 units
        // wide, like kinds whose table width is 0.
        int w = k < DataTables.entryKinds.length ? DataTables.entryKinds[k][0] : 0;
        if (w == 0) {
            w = 16;
        }
        // lane units to pixels: the road projection is perspective * lane / 43000 and scale = perspective / 500
        int px = Math.max(2, w * scale / 86);
        int h;
        switch (k) {
            case 2:
            case 5:
            case 6:
            case 25:
            case 26:
                // The flat kinds (the ones colorOf also groups as ground patches) are a fifth as
                // tall as they are wide, never less than 1 px.
                h = Math.max(1, px / 5);
                break;
            default:
                h = Math.max(2, px * 3 / 4);
                break;
        }
        int x = screenX - px / 2;
        if (k == 41) {
            // drawn from its edge toward the side it faces
            x = side == 0 ? screenX : screenX - px;
        }
        Canvas.fillRect(g, colorOf(k), x, screenY - h, px, h);
    }

    private static int colorOf(int k) {
        switch (k) {
            case 0:
            case 1:
                return 0x30D040;
            case 5:
            case 6:
            case 8:
                return 0x3080FF;
            case 7:
                return 0xFFD020;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                return 0xFF80FF;
            case 29:
            case 51:
            case 62:
                return 0xFFA000;
            case 2:
            case 25:
            case 26:
                return 0x202020;
            case 20:
            case 21:
                return 0xE02020;
            default:
                return k >= 30 ? 0x507030 : 0xA04020;
        }
    }

    /** Position in hundredths of a unit. */
    public int position() {
        return trackPos * 100;
    }

    public void tick() {
    }

    /**
     * Signed distance from `from` to `to` in hundredths, wrapped by the track length so that a
     * point just past the finish line still counts as ahead.
     */
    public static int gap(int from, int to) {
        int lap = GameScreen.instance.trackLength * 100;
        // Java's % keeps the sign of the dividend, so d lies strictly between -lap and lap before
        // it is folded into -lap/2..lap/2. With lap 100000, from 99900 to 100 gives -99800, which
        // becomes +200.
        int d = (to - from) % lap;
        if (d > lap / 2) {
            d -= lap;
        } else if (d < -lap / 2) {
            d += lap;
        }
        return d;
    }

    /** Positive when b is ahead of a. */
    public static int gap(Actor a, Actor b) {
        return gap(a.position(), b.position());
    }

    /** With laps set, two creatures are compared by their whole race progress (laps included). */
    public static int gap(Actor a, Actor b, boolean laps) {
        if (laps && a instanceof Creature && b instanceof Creature) {
            return ((Creature) b).progress() - ((Creature) a).progress();
        }
        return gap(a, b);
    }

    /**
     * Called before event row `row` is tested for a collision. A used item box (kinds 30, 52, 63)
     * whose respawn frame has come is turned back into a box; its last column holds that frame.
     * Obstacles made during the race pass -1: they have no row.
     */
    public static void select(int row) {
        selected = row;
        if (row < 0) {
            return;
        }
        // The row is the shared table row, so the writes below change the level's event table in
        // place.
        short[] r = MapEventTable.roadEvents[GameScreen.levelIndex][row];
        if (r.length < 4) {
            return;
        }
        switch (r[2]) {
            case 30:
            case 52:
            case 63:
                // Frame numbers are 15-bit and wrap. A difference below half that range means the
                // stored respawn frame has been reached or passed.
                if (((Rng.frameSeq - r[r.length - 1]) & 0x7FFF) < 0x4000) {
                    // This undoes useBox: the used kind (30, 52, 63) steps back to the pickup kind
                    // (29, 51, 62) that touchObject reacts to.
                    r[2]--;
                    r[r.length - 1] = 0;
                }
                break;
            default:
                break;
        }
    }

    /** Marks event row `row` as a used box for BOX_RESPAWN frames. */
    static void useBox(short[] r) {
        if (r.length < 4) {
            return;
        }
        // Turns a pickup kind 29, 51 or 62 into its used kind 30, 52 or 63.
        r[2]++;
        // The mask keeps the frame within 0..0x7FFF, so it stays a non-negative short and matches
        // the 15-bit compare in select().
        r[r.length - 1] = (short) ((Rng.frameSeq + BOX_RESPAWN) & 0x7FFF);
    }
}
