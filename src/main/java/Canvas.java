import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's own drawing and resource helper (not the LCDUI Canvas): one table of images by id,
 * the text table by id, and the drawing calls every screen uses.
 * Images are placeholders made in code (the art is missing); an id drawn before it was loaded
 * is made on demand.
 */
final class Canvas {

    // text.txt holds one string per line, line N = text id N; '|' inside a line is a forced line break.

    /** Highest image id is 252; slot 0 is unused. */
    static Image[] spriteTable = new Image[253];

    /** The one font of every text call. */
    static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Line pitch of all text; the font's height once text has been drawn (never 0). */
    static int fontHeight = 12;

    /** Origin of the 176x220 design area on the screen; 0 on the 176x220 full-screen canvas. */
    static int offsetX;
    static int offsetY;

    /** Menu's second origin pair (story screen). */
    static int altOffsetX;
    static int altOffsetY;

    /** Added to the design coordinates of race-time overlays. */
    static int pageX;
    static int pageY;

    private static String[] texts;

    /** Offsets saved while an off-screen buffer is drawn. */
    private static int savedX;
    private static int savedY;

    /** Placeholder sizes {id, width, height}; ids not listed here get 128x128. */
    private static final short[] SIZES = {
        1, 64, 64, 2, 64, 64, 105, 100, 20, 110, 24, 24, 111, 24, 24, 118, 135, 54,
        146, 64, 64, 153, 47, 220, 154, 72, 72, 155, 72, 72, 156, 72, 110, 157, 72, 110,
        158, 100, 40, 160, 39, 20, 161, 39, 20, 162, 90, 15, 187, 40, 40, 189, 93, 11,
        192, 16, 18, 194, 9, 6, 195, 9, 6, 196, 54, 18, 214, 64, 64, 217, 64, 64,
        221, 64, 64, 222, 64, 64, 226, 64, 64, 230, 64, 64, 231, 64, 64, 233, 64, 64,
        234, 24, 24, 237, 40, 40, 238, 10, 10, 243, 16, 16, 245, 42, 16, 246, 71, 54,
        247, 176, 96, 248, 97, 26, 249, 97, 26
    };

    private Canvas() {
    }

    // ---- images ------------------------------------------------------------------------------

    /** Makes image id resident. */
    static void load(int id) {
        // Slot 0 and out-of-range ids never load. A slot that is already filled is left as it is.
        if (id > 0 && id < spriteTable.length && spriteTable[id] == null) {
            spriteTable[id] = placeholder(id, colorOf(id));
        }
    }

    /** Makes a pre-scaled frame resident. */
    static void keep(int id) {
        load(id);
    }

    /** Makes a car body sheet resident. */
    static void loadGroup(int id) {
        load(id);
    }

    /** Makes a car-type picture resident; loading is synchronous here. */
    static void loadImageAsync(int id) {
        load(id);
    }

    /** Loads id as a grey image (locked levels) under the same id. */
    static void loadGrayImage(int id) {
        if (id > 0 && id < spriteTable.length) {
            // This replaces any image already in the slot, coloured or grey.
            spriteTable[id] = placeholder(id, 0x808080);
        }
    }

    /** Puts the horizontal mirror of image id into slot id + 1. */
    static void loadMirrored(int id) {
        load(id);
        if (id > 0 && id + 1 < spriteTable.length) {
            // The range check above means load(id) has just filled slot id. Slot id + 1 is
            // overwritten, whatever it held.
            Image img = spriteTable[id];
            spriteTable[id + 1] = Image.createImage(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR);
        }
    }

    /** Drops image id; empty or unknown slots are ignored. */
    static void unloadImage(int id) {
        if (id > 0 && id < spriteTable.length) {
            spriteTable[id] = null;
        }
    }

    /** Drops a portrait. */
    static void unloadPortrait(int id) {
        unloadImage(id);
    }

    /** Ends a batch of loads and unloads. */
    static void flush() {
        // This only asks the VM to collect the dropped images.
        System.gc();
    }

    /** The loaded image id, or null; never creates one. */
    static Image spriteFor(int id) {
        return id > 0 && id < spriteTable.length ? spriteTable[id] : null;
    }

    static int spriteWidth(int id) {
        Image img = image(id);
        // Falls back to 1 rather than 0, so a size read from here is never 0.
        return img == null ? 1 : img.getWidth();
    }

    static int spriteHeight(int id) {
        Image img = image(id);
        return img == null ? 1 : img.getHeight();
    }

    /** The image for drawing: made on demand when it is not loaded; null for an id out of range. */
    private static Image image(int id) {
        load(id);
        return spriteFor(id);
    }

    private static Image placeholder(int id, int color) {
        int w = 128;
        int h = 128;
        // The loop has no break, so a later entry for the same id wins. The id ranges below
        // override the table.
        for (int i = 0; i < SIZES.length; i += 3) {
            if (SIZES[i] == id) {
                w = SIZES[i + 1];
                h = SIZES[i + 2];
            }
        }
        if (id >= 163 && id <= 170) {
            w = 80;
            h = 56;
        } else if (id >= 171 && id <= 186) {
            w = 32;
            h = 32;
        } else if (id >= 198 && id <= 213) {
            w = 57;
            h = 40;
        }
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** A mid-dark colour per id, so that white text stays readable on it; 153 is the menu blue. */
    private static int colorOf(int id) {
        if (id == 153) {
            return 0x073197;
        }
        // Each channel is 32 + (id * k % 128), so it lies in 32..159. Id 1 gives 69, 105, 145,
        // i.e. 0x456991.
        return ((32 + id * 37 % 128) << 16) | ((32 + id * 73 % 128) << 8) | (32 + id * 113 % 128);
    }

    // ---- image drawing -----------------------------------------------------------------------

    /** Draws the whole image id. */
    static void drawSprite(Graphics g, int id, int x, int y, int anchor) {
        Image img = image(id);
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    /** Draws the area (sx, sy, w, h) of image id at (x, y); the area is cut to the image. */
    static void drawSprite(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor) {
        Image img = image(id);
        if (img == null) {
            return;
        }
        // drawRegion below is always given TOP | LEFT, so the anchor is resolved here from the
        // requested w and h, before any cut.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // When the source area starts left of or above the image, the destination moves by the
        // same amount, so the visible part lands where it would have been.
        if (sx < 0) {
            w += sx;
            x -= sx;
            sx = 0;
        }
        if (sy < 0) {
            h += sy;
            y -= sy;
            sy = 0;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** As the 9-argument drawSprite, inside a window made by clipFor; null or empty = no window. */
    static void drawSprite(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, int anchor, int[] clip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // A clip array shorter than 3 (including the empty one Creature keeps) means no window.
        if (clip != null && clip.length >= 3) {
            int pos = clip[0];
            int len = clip[1];
            int a = clip[2];
            if ((a & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
                // clipRect intersects with the current clip. The free axis keeps the caller's clip
                // bounds.
                g.clipRect((a & Graphics.LEFT) != 0 ? pos : (a & Graphics.RIGHT) != 0 ? pos - len : pos - len / 2, cy, len, ch);
            } else if ((a & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
                g.clipRect(cx, (a & Graphics.TOP) != 0 ? pos : (a & Graphics.BOTTOM) != 0 ? pos - len : pos - len / 2, cw, len);
            }
        }
        drawSprite(g, id, x, y, sx, sy, w, h, anchor);
        // The caller's clip is restored even when nothing was drawn.
        g.setClip(cx, cy, cw, ch);
    }

    /** Blits a caller's own image (an off-screen buffer) with its top-left corner at (x, y). */
    static void drawImage(Graphics g, Image img, int x, int y) {
        g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The 1-px frame just inside the 120x120 dialog panel at y 42 (GameScreen.drawTextBubble). */
    static void drawBorder(Graphics g, int color, int x) {
        g.setColor(color);
        // drawRect covers width + 1 pixels, so this frame spans y 43..160, one pixel inside a
        // 120-px panel that starts at 42.
        g.drawRect(x, 43, 117, 117);
    }

    /**
     * A 1-D clip window {pos, len, anchor}: LEFT/RIGHT/HCENTER bound x, TOP/BOTTOM/VCENTER bound y
     * (from pos, ending at pos, or centred on pos); the other axis stays free.
     */
    static int[] clipFor(int pos, int len, int anchor) {
        return new int[] {pos, len, anchor};
    }

    static void resetClip(Graphics g) {
        // The clip is set in translated coordinates; -offset puts it at the screen's top-left
        // corner and makes it cover the whole screen.
        g.setClip(-offsetX, -offsetY, Rng.screenWidth, Rng.screenHeight);
    }

    // ---- primitives --------------------------------------------------------------------------

    /** Fills with the colour already set on g. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Fills in color and leaves the colour set on g. */
    static void fillRect(Graphics g, int color, int x, int y, int w, int h) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int color, int x1, int y1, int x2, int y2) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void fillTriangle(Graphics g, int color, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.setColor(color);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Triangle outline. */
    static void drawTriangle(Graphics g, int color, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x1, y1);
    }

    static void setColor(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    // ---- text --------------------------------------------------------------------------------

    /** Text id, or "" for an unknown id. The table is read from /text.txt once. */
    static String text(int id) {
        if (texts == null) {
            texts = readTexts();
        }
        // Negative ids and ids past the last line give "".
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    private static String[] readTexts() {
        Vector lines = new Vector();
        try {
            InputStream in = Canvas.class.getResourceAsStream("/text.txt");
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 at the end of the stream; a 0 would also end the loop.
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                String all = new String(bytes.toByteArray(), "UTF-8");
                int start = 0;
                // A trailing newline adds no empty last line. Empty lines in the middle are kept,
                // so line N stays text id N.
                while (start < all.length()) {
                    int end = all.indexOf('\n', start);
                    if (end < 0) {
                        end = all.length();
                    }
                    String line = all.substring(start, end);
                    // Strips the CR of CRLF line ends.
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    lines.addElement(line);
                    start = end + 1;
                }
            }
        } catch (IOException e) {
            // keep what was read; missing ids give ""
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Text id broken into lines no wider than width (whole words; '|' forces a break); at least one line. */
    static String[] wrapText(int id, int width) {
        String s = text(id);
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf('|', start);
            // An empty text still yields one empty line, so the result is never empty.
            String paragraph = s.substring(start, end < 0 ? s.length() : end);
            String line = "";
            int pos = 0;
            while (pos < paragraph.length()) {
                int space = paragraph.indexOf(' ', pos);
                String word = paragraph.substring(pos, space < 0 ? paragraph.length() : space);
                pos = space < 0 ? paragraph.length() : space + 1;
                // Runs of spaces produce empty words, which are skipped.
                if (word.length() == 0) {
                    continue;
                }
                // A word wider than width is never split: it gets a line of its own and overflows.
                if (line.length() > 0 && font.stringWidth(line + " " + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line.length() == 0 ? word : line + " " + word;
                }
            }
            lines.addElement(line);
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** One line of text id. */
    static void drawText(Graphics g, int textId, int x, int y, int anchor) {
        drawString(g, text(textId), x, y, anchor);
    }

    /** One line of a literal string, in white; VCENTER is turned into TOP, which drawString accepts. */
    static void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(0xFFFFFF);
        // Refreshed on every call; this keeps the shared line pitch equal to the real font height.
        fontHeight = font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // Graphics.drawString does not accept VCENTER, so the text is moved up half a line and
            // drawn from its top.
            y -= fontHeight / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text id word-wrapped in a box of width w whose left edge is x; shows the lines from line
     * scroll on, as many as h holds (at least one). y is the top, centre or bottom of the lines
     * drawn, as anchor says. Returns true when no line is left below the ones shown.
     */
    static boolean drawTextBlock(Graphics g, int textId, int x, int y, int w, int h, int scroll, int anchor) {
        String[] lines = wrapText(textId, w);
        fontHeight = font.getHeight();
        // At least one line shows, even when h is smaller than one line.
        int visible = Math.max(1, h / fontHeight);
        int first = Math.max(0, scroll);
        // A scroll at or past the last line draws nothing (count 0).
        int count = Math.max(0, Math.min(visible, lines.length - first));
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= count * fontHeight;
        }
        int lineAnchor = Graphics.TOP | Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w / 2;
            lineAnchor = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
            lineAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        for (int i = 0; i < count; i++) {
            drawString(g, lines[first + i], x, y + i * fontHeight, lineAnchor);
        }
        // The test uses visible, not count. With 5 lines, 3 visible and scroll 2, 2 + 3 >= 5, so
        // the end counts as reached.
        return first + visible >= lines.length;
    }

    // ---- frame, buffer and offsets -----------------------------------------------------------

    /** Opens a race-view frame; the race view draws in screen coordinates, which equal design ones while the offsets are 0. */
    static void beginFrame() {
    }

    /** Closes what beginFrame opened. */
    static void endFrame() {
    }

    /** An off-screen buffer is drawn untranslated: the offsets are 0 until endBuffer. */
    static void beginBuffer() {
        // There is one save slot, so buffers must not be nested: a second beginBuffer would save
        // the zeroed offsets.
        savedX = offsetX;
        savedY = offsetY;
        offsetX = 0;
        offsetY = 0;
    }

    static void endBuffer() {
        offsetX = savedX;
        offsetY = savedY;
    }

    static void resetOffsets() {
        offsetX = 0;
        offsetY = 0;
        altOffsetX = 0;
        altOffsetY = 0;
    }
}
