import java.util.Random;

/**
 * Platform helpers shared by every screen: screen size, the one random generator, soft-key
 * labels, text measuring, sound ids, extra links, cheat codes and the quit request.
 */
public final class Rng {
    /** Sound id of the menu theme (no sound files exist, so nothing is played). */
    public static final int SOUND_MENU = 32768;

    /** Typed key sequences: the first unlocks everything (cheat bit 0), the second turns on the debug keys (bit 1). */
    private static final String CHEAT_UNLOCK = "1397";
    private static final String CHEAT_DEBUG = "9731";

    public static GameMIDlet midlet;

    /** Canvas size in pixels (full screen). */
    public static int screenWidth;
    public static int screenHeight;

    public static Random random = new Random();
    /** Time stamp of the current frame; the results screen reseeds the generator with it. */
    public static long seedValue = System.currentTimeMillis();
    /** Frames since the results screen last rendered its background. */
    public static int frameSeq;

    /** Soft-key label ids (MainGame's label table), -1 = hidden. */
    public static byte leftLabel = -1;
    public static byte rightLabel = -1;

    /** 2 = the player asked to leave the application. */
    public static int quitState;
    /** Bit 0: unlock everything, bit 1: debug keys. Read and cleared by the main menu. */
    public static int cheatFlags;

    public static boolean keyRepeat;
    public static String[] extraLinkUrls = new String[3];

    private static int playingSound;
    private static int channel;
    private static int priority;

    private Rng() {
    }

    public static void setSoftKeys(byte left, byte right) {
        leftLabel = left;
        rightLabel = right;
    }

    public static void setKeyRepeat(int on) {
        // Any nonzero value turns repeat on.
        keyRepeat = on != 0;
    }

    /** Width of text id in pixels, in the font the text is drawn with. */
    public static int textWidth(int id) {
        return Canvas.font.stringWidth(Canvas.text(id));
    }

    /** Number of lines text id wraps into at the given width (at least 1). */
    public static int lineCount(int id, int width) {
        // An empty wrap still counts as one line, so layout never gets a zero height.
        return Math.max(1, Canvas.wrapText(id, width).length);
    }

    public static void seed(long value) {
        random.setSeed(value);
    }

    /**
     * Reads the typed keys for a cheat code and sets the matching cheatFlags bit. Input is never
     * refused, so it always returns true.
     */
    public static boolean checkCheat(StringBuffer typed) {
        String keys = typed.toString();
        // The match is on the end of the keys typed, so earlier keys don't matter. Clearing the
        // buffer after a match stops the same code matching again. The unlock code is tested
        // first.
        if (keys.endsWith(CHEAT_UNLOCK)) {
            cheatFlags |= 1;
            typed.setLength(0);
        } else if (keys.endsWith(CHEAT_DEBUG)) {
            cheatFlags |= 2;
            typed.setLength(0);
        }
        return true;
    }

    /** Reads up to three links (Link-n-Name / Link-n-URL) from the application properties. */
    static void readLinks() {
        MainGame.extraLinkCount = 0;
        // Stops at the first link that lacks a name or a URL. Links must be numbered from 1
        // without gaps, and at most three are read, matching extraLinkUrls.
        for (int i = 0; i < 3; i++) {
            String name = midlet.getAppProperty("Link-" + (i + 1) + "-Name");
            String url = midlet.getAppProperty("Link-" + (i + 1) + "-URL");
            if (name == null || url == null) {
                break;
            }
            MainGame.extraLinkNames[i] = name;
            extraLinkUrls[i] = url;
            MainGame.extraLinkCount++;
        }
        MainGame.hasExtraLinks = MainGame.extraLinkCount > 0;
    }

    public static void openExtraLink(int index) {
        // Any exception from the request, including an index outside 0..2, is dropped and leaves
        // quitState unchanged.
        try {
            // true means the platform can only open the link once the MIDlet has ended.
            if (midlet.platformRequest(extraLinkUrls[index])) {
                quitState = 2;
            }
        } catch (Exception e) {
        }
    }

    public static void playSound(int id) {
        // app is null during start-up, so a sound asked for then is not recorded.
        if (MainGame.app != null && MainGame.app.soundOn) {
            playingSound = id;
        }
    }

    public static void stopSound(int id) {
        // Only the sound currently recorded is cleared; another id leaves it playing.
        if (playingSound == id) {
            playingSound = 0;
        }
    }

    /** Sounds would be preloaded here; none exist. */
    public static void preloadSounds() {
    }

    /** Engine sound channel (0 when play stops); kept as state only. */
    public static void setChannel(int value) {
        channel = value;
    }

    public static void setPriority(int value) {
        priority = value;
    }
}
