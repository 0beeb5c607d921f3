import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The application canvas and its loop: keys, the frame clock, the switch between Menu (1),
 * GameScreen (2) and RoundScreen (3), the per-race flags, the saved progress and the settings.
 */
public final class MainGame extends javax.microedition.lcdui.Canvas implements Runnable {
    /** The game's key codes: digits are bits 0-9, arrows share their code with 2/4/6/8. */
    public static final int CODE_STAR = 1024;
    public static final int CODE_POUND = 2048;
    public static final int CODE_LEFT_SOFT = 4096;
    public static final int CODE_RIGHT_SOFT = 16384;
    public static final int CODE_FIRE = 65536;
    /**
     * 262160 is 262144 plus 16, the digit-4 bit; likewise RIGHT adds 64 (digit 6), UP adds 4
     * (digit 2) and DOWN adds 256 (digit 8).
     */
    public static final int CODE_LEFT = 262160;
    public static final int CODE_RIGHT = 1048640;
    public static final int CODE_UP = 4194308;
    public static final int CODE_DOWN = 16777472;
    /**
     * Digit n gives bit n, except 2, 4, 6 and 8, which give the arrow codes, so a digit and its
     * arrow read the same.
     */
    private static final int[] DIGIT_CODES = {1, 2, CODE_UP, 8, CODE_LEFT, 32, CODE_RIGHT, 128, CODE_DOWN, 512};

    /** Soft-key label table, indexed by Rng.leftLabel / Rng.rightLabel. */
    private static final String[] LABELS = {"OK", "No", "Back", "-", "Menu"};
    /**
     * Renaming the store loses every saved record: load then finds an empty store and uses the
     * defaults.
     */
    private static final String STORE_NAME = "progress";
    /**
     * read rejects any other first byte; the field order of read and save must match and change
     * together with this value.
     */
    private static final byte SAVE_VERSION = 1;
    /**
     * Target frame length: 20 frames a second when logic and paint fit in it.
     */
    private static final int FRAME_MS = 50;

    static MainGame app;

    // The pending-key register: 0 = none. A released key stays for one more full frame, so a
    // quick tap is still seen once.
    private static int key;
    private static boolean keyUp;
    private static boolean keyStale;
    /** The last typed digits, '*' and '#', read for cheat codes. */
    public static StringBuffer inputBuffer = new StringBuffer();

    /** Game mode: -1 quick race, 0 story, 1 challenge, 2 score, 3 duel series, 4 bonus. */
    public static byte mode;
    /** Milliseconds the last frame took. */
    public static long frameTime;
    /** First-run scripted tutorial race still to play (saved). */
    public static boolean demo;
    /** Race flags set by Menu/GameScreen: life pickups and the lives HUD, badges, bonus pickups (kinds 7/8). */
    public static boolean lifePickupsOn;
    public static boolean badgesOn = true;
    public static boolean bonusPickupsOn = true;
    /** One-time story intro and checkpoint hint still to show (saved). */
    public static boolean storyIntroPending;
    public static boolean checkpointHintPending;
    public static boolean muted;

    public static boolean hasExtraLinks;
    public static byte extraLinkCount;
    public static String[] extraLinkNames = new String[3];

    public static boolean volumeAvailable;
    public static int volumeLevelCount = 5;
    private static byte volume;
    private static boolean musicOn;

    /** The race just run (kept for the results screen) and the results kept for the next race. */
    public GameScreen currentRace;
    public RoundScreen keptResults;
    /** Menu state opened by the next switch to the menu. */
    public byte nextMenuState;

    // Saved progress.
    public byte unlockedLevels;
    public boolean[] typeUnlocked = new boolean[8];
    public boolean[] creatureUnlocked = new boolean[8];
    public boolean[] levelDone = new boolean[8];
    public byte[] mapScores = new byte[16];
    public byte duelProgress;
    public short bestBonus;
    public byte rivalHandicap;
    public boolean duelSeriesUnlocked;
    public boolean bonusModeUnlocked;
    public boolean itemOneUnlocked;
    public boolean cheatUnlocked;

    // Saved settings; soundOn is the sound switch.
    public byte difficulty;
    public boolean vibrationOn;
    public boolean soundOn;
    public byte volumeLevel;

    private Menu menu;
    private RoundScreen results;
    private byte screen;
    private byte pendingScreen;
    private boolean restartPending;
    private boolean running = true;
    private Font labelFont;

    public MainGame(GameMIDlet midlet) {
        app = this;
        Rng.midlet = midlet;
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        load();
        Rng.readLinks();
        // screen is still 0, so paint fills black until the first frame opens the menu through
        // applySwitch.
        pendingScreen = 1;
        new Thread(this).start();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Clamped to 0..200 ms: a clock going back counts as 0, and a long stall such as a
            // pause counts as at most four 50 ms frames.
            frameTime = Math.min(Math.max(now - last, 0), 200);
            last = now;
            Rng.seedValue = now;
            Rng.frameSeq++;
            // Key events wait for the frame's logic to end, so every key read in a frame sees
            // the same key.
            synchronized (MainGame.class) {
                // A restart alone reaches applySwitch with pendingScreen 0.
                if (pendingScreen != 0 || restartPending) {
                    applySwitch();
                }

                switch (screen) {
                    case 1:
                        menu.update();
                        break;
                    case 2:
                        currentRace.tick();
                        break;
                    case 3:
                        results.update();
                        break;
                }

                // Ages a released key; runs once per frame, after the logic.
                endFrame();
            }
            // Leaves before painting; destroyApp saves through shutdown.
            if (Rng.quitState == 2) {
                running = false;
                Rng.midlet.destroyApp(true);
                Rng.midlet.notifyDestroyed();
                return;
            }

            repaint();
            // Waits for paint to finish, so the next frame's logic never runs while a frame is
            // drawn.
            serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                // At least 1 ms even after a long frame, so the event thread gets time between
                // frames.
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Asks for top-level screen 1 (Menu), 2 (race) or 3 (results); done at the next frame. */
    public void switchTo(byte target) {
        // A later call in the same frame replaces an earlier one.
        pendingScreen = target;
    }

    /** Runs the current race again from scratch at the next frame. */
    public void restartRace() {
        // A screen switch asked for in the same frame wins and cancels the restart.
        restartPending = true;
    }

    private void applySwitch() {
        byte target = pendingScreen;
        pendingScreen = 0;
        restartPending = false;
        if (target == 0) {
            currentRace.dispose();
            currentRace = new GameScreen(this);
        } else {
            // 0 while switching, so a paint that arrives meanwhile fills black instead of drawing
            // a released screen.
            screen = 0;
            if (menu != null) {
                menu.dispose();
                menu = null;
            }
            // The race stays alive for the results screen, which releases it itself.
            if (currentRace != null && target != 3) {
                currentRace.dispose();
                currentRace = null;
            }
            // The results become the next race's starting grid, or are dropped.
            if (results != null) {
                if (target == 2) {
                    // Handed to the new race as its starting grid.
                    keptResults = results;
                } else {
                    results.reset();
                }
                results = null;
            }
            // Back at the menu, results kept from an earlier race are dropped too.
            if (target == 1 && keptResults != null) {
                keptResults.reset();
                keptResults = null;
            }

            switch (target) {
                case 1:
                    menu = new Menu(this, nextMenuState);
                    nextMenuState = 0;
                    break;
                case 2:
                    currentRace = new GameScreen(this);
                    break;
                case 3:
                    results = new RoundScreen(this);
                    // Right label -1 is out of range and draws nothing, so only the left label
                    // shows.
                    Rng.setSoftKeys((byte) 0, (byte) -1);
                    break;
            }
            screen = target;
        }
        // A key pressed on the old screen is not seen by the new one.
        clearKeys();
    }

    protected void paint(Graphics g) {
        // Copied once: paint runs on the event thread, and the loop may null these during a
        // switch.
        Menu m = menu;
        GameScreen race = currentRace;
        RoundScreen round = results;
        if (screen == 1 && m != null) {
            m.paint(g);
        } else if (screen == 2 && race != null) {
            race.paint(g);
        } else if (screen == 3 && round != null) {
            round.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // Back to screen coordinates and the full clip, whatever the screen's own paint left set.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        if (labelFont == null) {
            labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        }
        g.setFont(labelFont);
        drawLabel(g, Rng.leftLabel, 2, Graphics.LEFT | Graphics.BOTTOM);
        drawLabel(g, Rng.rightLabel, getWidth() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private void drawLabel(Graphics g, byte label, int x, int anchor) {
        if (label < 0 || label >= LABELS.length) {
            return;
        }
        int y = getHeight() - 1;
        g.setColor(0);
        g.drawString(LABELS[label], x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(LABELS[label], x, y, anchor);
    }

    // ---- keys ----

    public static synchronized int getPressedKey() {
        return key == 0 ? -1 : key;
    }

    public static synchronized void clearKeys() {
        key = 0;
        keyUp = false;
        keyStale = false;
    }

    /** Drops the pending key only if it is code. */
    public static synchronized void consumeKey(int code) {
        // A newer key pressed in the meantime is kept.
        if (key == code) {
            clearKeys();
        }
    }

    private static synchronized void press(int code) {
        key = code;
        keyUp = false;
        keyStale = false;
    }

    private static synchronized void endFrame() {
        // A key released between frames stays readable in the next two frames unless consumed or
        // cleared.
        if (keyUp) {
            if (keyStale) {
                clearKeys();
            } else {
                keyStale = true;
            }
        }
    }

    /** The game's code for a MIDP key code, 0 if the key has none. Digits go by key code. */
    private int translate(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return DIGIT_CODES[keyCode - KEY_NUM0];
        }
        switch (keyCode) {
            case KEY_STAR:
                return CODE_STAR;
            case KEY_POUND:
                return CODE_POUND;
            // Raw codes -6 and -7 are taken as the left and right soft keys, before getGameAction
            // is asked.
            case -6:
                return CODE_LEFT_SOFT;
            case -7:
                return CODE_RIGHT_SOFT;
        }
        int action = 0;
        try {
            // getGameAction throws for a code that is not a key; action then stays 0 and the key
            // maps to nothing.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return CODE_UP;
            case DOWN:
                return CODE_DOWN;
            case LEFT:
                return CODE_LEFT;
            case RIGHT:
                return CODE_RIGHT;
            case FIRE:
                return CODE_FIRE;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_STAR || keyCode == KEY_POUND || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)) {
            // The MIDP codes of these keys are the characters '0'..'9', '*' and '#'; only the last
            // 8 are kept.
            inputBuffer.append((char) keyCode);
            if (inputBuffer.length() > 8) {
                inputBuffer.deleteCharAt(0);
            }
        }
        int code = translate(keyCode);
        if (code != 0) {
            press(code);
        }
    }

    protected void keyRepeated(int keyCode) {
        int code = translate(keyCode);
        // Held keys repeat only while Rng.keyRepeat is set.
        if (Rng.keyRepeat && code != 0) {
            press(code);
        }
    }

    protected void keyReleased(int keyCode) {
        int code = translate(keyCode);
        synchronized (MainGame.class) {
            // Releasing any key other than the pending one changes nothing.
            if (code != 0 && key == code) {
                keyUp = true;
            }
        }
    }

    // ---- platform events ----

    /** Leaving the screen during a race opens its pause menu, through the left soft key. */
    protected void hideNotify() {
        stopMusic();
        GameScreen race = currentRace;
        // Only race states 0, 3 and 4 get the soft key press.
        if (screen == 2 && race != null && (race.state == 0 || race.state == 3 || race.state == 4)) {
            press(CODE_LEFT_SOFT);
        }
    }

    protected void showNotify() {
        if (screen == 1) {
            startMusic();
        }
    }

    protected void sizeChanged(int w, int h) {
        Rng.screenWidth = w;
        Rng.screenHeight = h;
    }

    /** Saves and ends the loop; called when the MIDlet is destroyed. */
    void shutdown() {
        // The loop stops after its current frame; the save runs on the caller's thread.
        running = false;
        stopMusic();
        save();
    }

    // ---- sound, music, vibration (no sound files exist: only the state is kept) ----

    /** Switches sound on or off and returns the new state. */
    public boolean toggleSound() {
        soundOn = !soundOn;
        if (!soundOn) {
            Rng.stopSound(Rng.SOUND_MENU);
            stopMusic();
        }
        return soundOn;
    }

    public boolean toggleVibration() {
        vibrationOn = !vibrationOn;
        if (vibrationOn) {
            Display.getDisplay(Rng.midlet).vibrate(200);
        }
        return vibrationOn;
    }

    public static void setVolume(byte level) {
        volume = level;
    }

    public static void setMusic(boolean on) {
        // Music stays off while sound is off or before the canvas exists.
        musicOn = on && app != null && app.soundOn;
    }

    public static void startMusic() {
        setMusic(true);
    }

    public static void stopMusic() {
        setMusic(false);
    }

    // ---- saved progress and settings: one record in one RecordStore ----

    /** Puts all progress back to a fresh start; the settings stay. */
    public void resetData(boolean saveNow) {
        unlockedLevels = 0;
        for (int i = 0; i < 8; i++) {
            // Type 0 and creatures 0 and 4 are open from the start; read rejects a record with
            // type 0 locked.
            typeUnlocked[i] = i == 0;
            creatureUnlocked[i] = i == 0 || i == 4;
            levelDone[i] = false;
        }
        for (int i = 0; i < mapScores.length; i++) {
            mapScores[i] = 0;
        }
        duelProgress = 0;
        bestBonus = 0;
        rivalHandicap = 0;
        duelSeriesUnlocked = false;
        bonusModeUnlocked = false;
        itemOneUnlocked = false;
        cheatUnlocked = false;
        demo = true;
        storyIntroPending = true;
        checkpointHintPending = true;
        if (saveNow) {
            save();
        }
    }

    private void resetSettings() {
        difficulty = 0;
        vibrationOn = true;
        soundOn = true;
        // 5 / 2 = 2, the middle of levels 0..4.
        volumeLevel = (byte) (volumeLevelCount / 2);
    }

    /** Loads the saved record; a missing, short or damaged one gives the defaults. */
    private void load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store is created here when missing; the first save then adds record 1.
            if (store.getNumRecords() == 0) {
                throw new IOException();
            }
            read(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
        } catch (Exception e) {
            // Any failure, a short record included, resets both progress and settings; nothing is
            // written until the next save.
            resetData(false);
            resetSettings();
        }
        close(store);
    }

    private void read(DataInputStream in) throws IOException {
        if (in.readByte() != SAVE_VERSION) {
            throw new IOException();
        }
        unlockedLevels = in.readByte();
        for (int i = 0; i < 8; i++) {
            typeUnlocked[i] = in.readBoolean();
            creatureUnlocked[i] = in.readBoolean();
            levelDone[i] = in.readBoolean();
        }
        in.readFully(mapScores);
        duelProgress = in.readByte();
        bestBonus = in.readShort();
        rivalHandicap = in.readByte();
        duelSeriesUnlocked = in.readBoolean();
        bonusModeUnlocked = in.readBoolean();
        itemOneUnlocked = in.readBoolean();
        cheatUnlocked = in.readBoolean();
        demo = in.readBoolean();
        storyIntroPending = in.readBoolean();
        checkpointHintPending = in.readBoolean();
        difficulty = in.readByte();
        vibrationOn = in.readBoolean();
        soundOn = in.readBoolean();
        volumeLevel = in.readByte();
        // A value out of range drops the whole record: load's defaults overwrite the fields
        // already read.
        if (unlockedLevels < 0 || unlockedLevels > 4 || duelProgress < 0 || duelProgress > 16 || rivalHandicap < 0 || rivalHandicap > 10
                || difficulty < 0 || difficulty > 1 || volumeLevel < 0 || volumeLevel >= volumeLevelCount
                || !typeUnlocked[0]) {
            throw new IOException();
        }
    }

    /** Writes progress and settings. Called in the middle of game logic, so it never throws. */
    public void save() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(SAVE_VERSION);
            out.writeByte(unlockedLevels);
            for (int i = 0; i < 8; i++) {
                out.writeBoolean(typeUnlocked[i]);
                out.writeBoolean(creatureUnlocked[i]);
                out.writeBoolean(levelDone[i]);
            }
            out.write(mapScores);
            out.writeByte(duelProgress);
            out.writeShort(bestBonus);
            out.writeByte(rivalHandicap);
            out.writeBoolean(duelSeriesUnlocked);
            out.writeBoolean(bonusModeUnlocked);
            out.writeBoolean(itemOneUnlocked);
            out.writeBoolean(cheatUnlocked);
            out.writeBoolean(demo);
            out.writeBoolean(storyIntroPending);
            out.writeBoolean(checkpointHintPending);
            out.writeByte(difficulty);
            out.writeBoolean(vibrationOn);
            out.writeBoolean(soundOn);
            out.writeByte(volumeLevel);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() == 0) {
                // The first save adds record 1; later saves overwrite it.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        // Closed whether or not the write succeeded; a failed write is dropped without notice.
        close(store);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
