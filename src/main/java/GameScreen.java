/*
 * Runs one race screen. The constructor derives lap and rival counts from the challenge or game
 * mode, and buildLevel creates the obstacles, cars, track and images the level needs. Each frame,
 * tick() advances the current state and paint() draws it. State changes are recorded by
 * requestState and applied at the start of the next tick, where applyStateChange runs exitState
 * for the old state and enterState for the new one. While racing, updateRace moves the cars, tests
 * them against spawn rows, obstacles and repeating route objects, and re-sorts the field by
 * progress. drawBackground rebuilds a depth-sorted sprite list on each paint for the public
 * drawSprites and drawSpritesRange to walk, and the level's shared spawn table in MapEventTable is
 * edited in place: entries are switched off by subtracting 1000 from their kind and switched back
 * on in abortRound.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Current screen state (meanings are listed at paint); it stays -1 until the first tick
     * applies the state the constructor requested.
     */
    public byte state = -1;
    /**
     * Target recorded by requestState, or -1 when nothing is pending. buildLevel reads it while
     * state is still -1, so a value of 2 there selects the tutorial cast and images.
     */
    private byte nextState = -1;
    /**
     * State that was active when the pause key was taken; resuming from pause menu entry 0
     * requests it again.
     */
    private byte stateBeforePause = -1;
    public MainGame game;
    /**
     * Last screen constructed; set in the constructor.
     */
    public static GameScreen instance;
    public Track track;
    public PlayerCar player;
    public Creature[] vehicles;
    /**
     * Reusable pool of sprite slots for the current paint, holding cars, obstacles or plain Actor
     * objects made by placeSprite; addSprite grows it by 10 when the last slot is filled.
     */
    private Actor[] visibleSprites;
    public Missile[] obstacles;
    /**
     * Start of the part of the depth-sorted list not yet drawn. drawBackground clears it,
     * addSprite points it at the farthest sprite, and drawSprites moves it forward strip by strip.
     */
    private Actor nextUndrawnSprite;
    /**
     * Farthest sprite of the list built in this paint. Unlike nextUndrawnSprite it is not moved
     * while drawing, so drawSpritesRange can walk the whole list.
     */
    private Actor spriteListHead;
    /**
     * Shared walking pointer for addSprite, drawSprites and drawSpritesRange; each sets it before
     * use.
     */
    private Actor spriteCursor;
    /**
     * Half the screen width, set in the constructor and used as the horizontal anchor for most HUD
     * sprites.
     */
    public static int centerX;
    /**
     * Backdrop sizes read in updateIntro. farLayerWidth stays 0 until then, which is how
     * updateIntro reads them only once. In drawBackground the height values are the horizontal
     * step between tiled copies, and farLayerWidth is subtracted from the far layer's bottom edge.
     */
    private int farLayerHeight = 0;
    private int farLayerWidth = 0;
    private int farLayerOffsetY = 0;
    private int nearLayerHeight = 0;
    private int nearLayerWidth = 0;
    /**
     * Horizontal scroll of each backdrop layer, recomputed by updateView from scrollBase,
     * scrollStep and the progress through the player's segment.
     */
    private int farLayerScrollX = 0;
    private int nearLayerScrollX = 0;
    /**
     * Horizon shift from track.horizonPos(); the near layer multiplies it by a per-map parallax
     * factor from Layout.parallax.
     */
    private int horizonOffset = 0;
    /**
     * On track type 6 the sky layers are drawn only while this is true.
     */
    public boolean skyBandDrawn = true;
    /**
     * When true, the fill below the near layer (or the sky bands, when there is no near layer)
     * reaches the screen bottom instead of the horizon. drawBackground forces it true on map 1 and
     * clears it after the sky is drawn.
     */
    public boolean backdropToBottom = false;
    /**
     * Scratch values shared by several methods.
     */
    private int tempInt;
    private int tempDist;
    /**
     * Only element 0 is used; drawWarning keeps the player's segment there.
     */
    private int[] scoreDigits = new int[2];
    /**
     * Scratch array: drawBackground keeps route-section bounds here, and drawEntry keeps the hit
     * count and icon x.
     */
    private int[] hudValues = new int[4];
    private int tempX;
    private int tempIndex;
    /**
     * Row index into the MapEventTable and RouteData tables for the chosen map and variant.
     */
    public static byte levelIndex;
    /**
     * Start of the last road segment, in track units. Car positions from position() are in
     * hundredths of a unit, hence the many * 100 and / 100 conversions.
     */
    public int trackLength;
    /**
     * Number of road segments in the level.
     */
    public byte routeLength;
    /**
     * One flag per badge. When a badge icon lands with all five set and the player not idle, the
     * player enters armored mode.
     */
    private boolean[] badgeCollected = {false, false, false, false, false};
    public byte lives = 0;
    /**
     * Sprite slots filled in the current paint; it is also the slot addSprite links next.
     */
    private int spriteCount;
    public int obstacleCount = 0;
    /**
     * Counts 0 to 100 and wraps to 0, so a cycle is 101 ticks; blinking code takes it modulo small
     * numbers.
     */
    public int frameCounter = 0;
    /**
     * Shared animation phase from 0 to 11, advanced every tick. While time is frozen, updateRace
     * steps it back, so it holds still.
     */
    public static int animPhase = 0;
    /**
     * Vertical slide-in offset for the scene. resetIntro sets it to 35 and each intro tick removes
     * 2, so it reaches -1 after 18 ticks. It is added to every sprite's screenY and, doubled, to
     * the sky layers.
     */
    public int introOffsetY;
    public int speedBase;
    /**
     * Milliseconds spent in the countdown; the lamps change every 1000 ms and racing is requested
     * once it reaches 5000.
     */
    private int raceTimer;
    /**
     * Five falling rocks as {x, y, frame index into Layout.debrisFrames}; paint moves them.
     */
    public short[][] fallingRocks = new short[5][3];
    /**
     * Race clock digits; see updateClock.
     */
    public short[] clockDigits = new short[6];
    /**
     * Number of AI cars; vehicles holds rivalCount + 1 entries.
     */
    public static byte rivalCount = 5;
    /**
     * Cars still in the race. Most per-car loops stop at this count rather than at
     * vehicles.length, and eliminateLast lowers it to drop the last car.
     */
    public byte vehicleCount = 0;
    /**
     * Laps to finish; -1 hides the lap counter.
     */
    public byte lapTotal = 3;
    /**
     * Step of the tutorial (state 2) or of the scripted demo run (state 4); it is set to 8 when
     * the demo is skipped.
     */
    public byte raceStage = 0;
    /**
     * Horizontal offset of the car and headlights in text slide state 1. It starts at 90 and drops
     * by 5 per tick, reaching 0 after 18 ticks.
     */
    private byte slideOffset = 0;
    private boolean hurry = false;
    private boolean hintDrawn = false;
    /**
     * Score shown on the mode 4 HUD; mode 4 resets it to 0 in the constructor.
     */
    public static short bonus = 0;
    /**
     * While true, only the player thinks, obstacles and the clock stop, and paint draws a moving
     * colour band behind the player.
     */
    public boolean timeFrozen = false;
    public boolean crashed = false;
    public boolean helpFromRace = false;
    /**
     * Set when swapPlaces involves the player. The next race paint fills the whole screen with one
     * colour instead of drawing the scene, then resets the horizon.
     */
    private boolean whiteFlashPending = false;
    /**
     * In the finish state, false while the fireworks play and true once the closing screen fill
     * runs.
     */
    private boolean finishedRound;
    /**
     * Rockets started in the fireworks so far; after 8, no new ones are started.
     */
    private short rocketsLaunched = 0;
    /**
     * Four firework lanes, each {x, y, burst height, speed, burst radius, red, green, blue}; a
     * burst height of 0 marks the lane as free.
     */
    private short[][] rockets = new short[4][8];
    public boolean showRoad = false;
    public boolean showSigns = false;
    /**
     * Creature kinds for the rivals, filled by shuffleRivalKinds.
     */
    private byte[] rivalKinds;
    /**
     * Which creature kinds take part in the race, so buildLevel keeps only their images.
     */
    private static boolean[] kindPresent;
    /**
     * Milliseconds of the closing fill in the finish state; paint advances it and tick caps it at
     * 1500.
     */
    private int greenTimer;
    /**
     * Result of the last Canvas.drawTextBlock call made while painting; tick reads it to choose
     * between scrolling the text and moving on.
     */
    private boolean textComplete;
    /**
     * Counts down by the frame time while sound is on, floored at 0; it is cleared when racing
     * starts.
     */
    public short timeLeft;
    /**
     * Demo script flag for the segment 5 stretch; see the demo steps in tick.
     */
    private boolean slowed;
    /**
     * Ticks left to show the go image in the demo. Several script steps set it to 20, and each
     * demo tick lowers it by 1, down to 0.
     */
    private byte cooldown;
    private int tempKind;
    private int tempRange;
    private int tempLimit;
    private int tempTrackPos;
    private int tempLane;
    /**
     * Marks the mirrored second pass over a two-sided route row in updateRace.
     */
    private boolean mirrorPass;
    /**
     * Blink counters for the five badge icons. In armored mode, element 0 instead cycles from 0 to
     * 4 to light one badge at a time.
     */
    private byte[] flashTimers = new byte[5];
    /**
     * Lives-counter paints still to be skipped after a life is gained.
     */
    private byte blinkTimer;
    /**
     * Up to five icons flying to the HUD, each {type, step along its path}. Type -1 is a free
     * slot, 0 a life, 7 a rockfall, and 10 to 14 a badge.
     */
    private byte[][] pendingEvents = new byte[5][2];
    /**
     * Slot the next add*Event call writes. It is reset to 0 when racing starts and when the icon
     * in the newest slot lands.
     */
    private byte eventCount;
    /**
     * Set by drawMarker when the marker is drawn in its pressed pose.
     */
    private boolean pressed;
    /**
     * Sky geometry recomputed on each drawBackground call, in screen pixels.
     */
    private int farLayerTop;
    private int farLayerBottom;
    private int layerX;
    private int nearLayerBottom;
    private int farLayerSprite;
    private int nearLayerSprite;
    /**
     * Per-hint tables indexed together: where the hint spot is, how far before it the hint
     * appears, the distance at which the marker starts to sink, where it is fully pressed, and the
     * marker type. Index 0 serves the checkpoint hint on map 0 variant 1, and 1 to 5 serve the
     * demo.
     */
    private final int[] checkpointDist = {163000, 26000, 46000, 70000, 119000, 145000};
    private final int[] checkpointRange = {15000, 15000, 15000, 15000, 33000, 25000};
    private final int[] checkpointNear = {6000, 10000, 10000, 6000, 33000, 25000};
    private final short[] checkpointFar = {1600, 6000, 6000, 1600, 28000, 20000};
    private final byte[] checkpointType = {0, 1, 3, 0, 2, 2};
    /**
     * Extra half-size added around the item icon frame, taken from the Layout tables while the
     * roulette settles.
     */
    private int iconGrow;
    private byte iconIndex;
    private int flashColor;
    private int bandY;
    private byte blinkPhase;
    /**
     * -1 marks the first tick of a text slide, which only sets it to 0; after that it is the
     * number of lines skipped when drawing the text.
     */
    private byte textScrollLine = 0;
    /**
     * Scroll base and step set by addScroll; updateView adds the step in proportion to the segment
     * progress.
     */
    private int scrollBase;
    private int scrollStep;
    /**
     * Percent of the current road segment the player has covered, capped at 100.
     */
    private int progress;
    /**
     * Scratch for the bubble sort in updateRace.
     */
    private boolean swapped;
    private Creature swapTemp;
    private Actor prevSprite;
    private Creature tempVehicle;

    /**
     * Expects the Menu selections to be set; a negative selectedMap means none, and
     * chooseRandomRace picks one. The state request made here is only recorded in nextState, so
     * the first tick enters it. buildLevel runs last because it reads rivalCount, the pickup flags
     * and nextState set above.
     */
    public GameScreen(MainGame game) {
        this.game = game;
        instance = this;
        centerX = Rng.screenWidth / 2;
        timeFrozen = false;
        hurry = false;
        if (Menu.selectedMap < 0) {
            chooseRandomRace();
        }

        // The demo always runs map 0 variant 0 with one lap and one rival, and starts at text
        // slide state 1.
        if (MainGame.demo) {
            levelIndex = 0;
            Menu.selectedMap = 0;
            Menu.selectedVariant = 0;
            lapTotal = 1;
            rivalCount = 1;
            requestState((byte) 1);
        } else {
            // The labelled break skips the shared lapTotal 3, rivalCount 5 defaults for modes 3 and 4.
            mode: switch (Menu.selectedChallenge) {
                // Each challenge fixes its lap and rival count. Challenges 0 to 3 and 6 also
                // switch badges off, and challenge 1 hides the lap counter with lapTotal -1.
                case 0:
                    MainGame.badgesOn = false;
                    rivalCount = 2;
                    break;
                case 1:
                    lapTotal = -1;
                    rivalCount = 1;
                    MainGame.badgesOn = false;
                    break;
                case 2:
                case 6:
                    lapTotal = 3;
                    MainGame.badgesOn = false;
                    rivalCount = 1;
                    break;
                case 3:
                    lapTotal = 5;
                    MainGame.badgesOn = false;
                    rivalCount = 1;
                    break;
                case 4:
                    crashed = true;
                    lapTotal = 6;
                    rivalCount = 3;
                    break;
                case 5:
                    lapTotal = 3;
                    rivalCount = 3;
                    break;
                case 7:
                    lapTotal = 3;
                    rivalCount = 1;
                    break;
                default:
                    // With no challenge selected, the game mode decides. Mode 2 only adds life
                    // pickups before the shared 3-lap, 5-rival setting below.
                    switch (MainGame.mode) {
                        case 2:
                            MainGame.lifePickupsOn = true;
                            break;
                        case 3:
                            lapTotal = 3;
                            rivalCount = 3;
                            break mode;
                        case 4:
                            lapTotal = -1;
                            rivalCount = 5;
                            // Mode 4 starts the clock at 2 in clockDigits[1], the minutes' ones
                            // place, so it counts down from 02:00.00. It also hides laps and
                            // switches badges off.
                            clockDigits[1] = 2;
                            bonus = 0;
                            MainGame.badgesOn = false;
                            crashed = true;
                            break mode;
                        default:
                            break;
                    }
                    lapTotal = 3;
                    rivalCount = 5;
                    break;
            }

            levelIndex = MapEventTable.levelByMapVariant[Menu.selectedMap][Menu.selectedVariant];

            // The story intro runs in mode 0 on map 1 variant 0 while storyIntroPending is set. It
            // requests the tutorial state 2 with one rival, and the tutorial clears the flag when
            // it finishes.
            if (MainGame.storyIntroPending && MainGame.mode == 0 && Menu.selectedVariant == 0 && Menu.selectedMap == 1) {
                requestState((byte) 2);
                rivalCount = 1;
            } else {
                // Modes 1 and 4 start on text slide state 1. Mode 3 does so only on map 0 variant
                // 0, where the sum of the two selections is 0. Every other case starts with the
                // plain intro state 0.
                switch (MainGame.mode) {
                    case 1:
                        requestState((byte) 1);
                        break;
                    case 3:
                        if (Menu.selectedMap + Menu.selectedVariant == 0) {
                            requestState((byte) 1);
                        } else {
                            requestState((byte) 0);
                        }
                        break;
                    case 4:
                        requestState((byte) 1);
                        break;
                    default:
                        requestState((byte) 0);
                        break;
                }
            }
        }

        // Column 0 of each road segment row is its start in track units, and the start of the last
        // row serves as the lap length. For example, a last row starting at 2400 gives trackLength
        // 2400 and a wrap point of 240000 in position units.
        routeLength = (byte) MapEventTable.roadSegments[levelIndex].length;
        trackLength = MapEventTable.roadSegments[levelIndex][routeLength - 1][0];
        buildLevel();
    }

    /**
     * Sets up the state just assigned. applyStateChange calls it after exitState of the old state,
     * and the help pages call it again after turning a page.
     */
    private void enterState() {
        switch (state) {
            case 0:
                resetIntro();
                return;
            case 1: {
                // The text slide starts with the car 90 pixels right of its resting x of centerX +
                // 72. Both sideOffsets get the same x, so the first paint shows no second copy.
                slideOffset = 90;
                player.sideOffsets[0] = centerX + 72 + slideOffset;
                player.sideOffsets[1] = player.sideOffsets[0];
                resetIntro();
                textComplete = false;
                textScrollLine = -1;
                Rng.setSoftKeys((byte) 0, (byte) -1);
                return;
            }
            case 2: {
                // Tutorial start: the player is placed at 100100 with lateral -50 and item 0. The
                // other car (slot 1 - player.slot, since the tutorial has exactly two cars) starts
                // 2000 ahead on the mirrored side, braking.
                player.setPosition(100100);
                player.lateral = -50;
                player.heldItem = 0;
                vehicles[1 - player.slot].setPosition(102100);
                vehicles[1 - player.slot].lateral = -player.lateral;
                vehicles[1 - player.slot].idle = false;
                vehicles[1 - player.slot].braking = true;
                Rng.setPriority(1);
                raceStage = 0;
                introOffsetY = 0;
                textScrollLine = -1;
                textComplete = false;
                Rng.setSoftKeys((byte) 0, (byte) -1);
                return;
            }
            case 3:
                // The countdown lamp image is loaded here and unloaded in exitState.
                Rng.setSoftKeys((byte) 4, (byte) -1);
                Canvas.load(196);
                return;
            case 4: {
                // When racing starts, every car leaves idle and the flying-icon slot counter
                // restarts.
                for (byte idx = 0; idx < vehicles.length; idx++) {
                    vehicles[idx].idle = false;
                }
                eventCount = 0;
                timeLeft = 0;
                Rng.setChannel(2);
                MainGame.clearKeys();
                Rng.setSoftKeys((byte) 4, (byte) -1);
                // hurry is raised for maps 0 to 7 only when sound is on and it is not already set;
                // leaveState lowers it under the matching test. Map 8 never changes it here.
                if (game.soundOn && !hurry) {
                    switch (Menu.selectedMap) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            hurry = true;
                        default:
                            return;
                    }
                } else {
                    return;
                }
            }
            case 5: {
                // A false finishedRound means fireworks first. That happens in mode 3 when the
                // player is in slot 0 or 1, and in other non-mode-4 races that are neither the
                // demo nor a challenge when the player is in slot 0 to 2. Mode 4 goes straight to
                // the closing fill.
                finishedRound = true;
                switch (MainGame.mode) {
                    case 3:
                        if (player.slot < 2) {
                            finishedRound = false;
                        }
                        break;
                    case 4:
                        finishedRound = true;
                        break;
                    default:
                        if (player.slot < 3 && !MainGame.demo && Menu.selectedChallenge == -1) {
                            finishedRound = false;
                        }
                        break;
                }

                greenTimer = 0;
                Rng.leftLabel = -1;
                return;
            }
            case 6:
                // The pause menu first lowers hurry, then falls through to load the images shared
                // by states 6 to 12 before choosing its soft keys.
                leaveState();
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                Canvas.load(156);
                Canvas.loadMirrored(156);
                Canvas.load(153);
                Canvas.load(160);
                Canvas.load(154);
                Canvas.loadMirrored(154);
                Canvas.loadMirrored(160);
                // Each menu state picks its soft keys; states 6, 8 and 9 also switch the sound
                // channel to 0.
                switch (state) {
                    case 6:
                        Rng.setChannel(0);
                        Rng.setSoftKeys((byte) 0, (byte) -1);
                        return;
                    case 7:
                        Rng.setSoftKeys((byte) 0, (byte) 2);
                        return;
                    case 8:
                    case 9:
                        Rng.setChannel(0);
                        Rng.setSoftKeys((byte) -1, (byte) 2);
                        return;
                    case 10:
                    case 11:
                    case 12:
                        // States 10 to 12 fall into the default return.
                        Rng.setSoftKeys((byte) 0, (byte) 1);

                    default: return;
                }
            }

            default:
        }
    }

    /**
     * Picks a random track when none was chosen. Track types 0 to min(2 * (unlockedLevels + 1) - 1, 7)
     * are allowed; for example, unlockedLevels 1 allows types 0 to 3.
     */
    private void chooseRandomRace() {
        // Mode 4 picks only map and variant. & 0x7fffffff clears the sign bit, so % never yields a
        // negative index. Variant 1 is replaced by 0 on maps 7 and 2.
        if (MainGame.mode == 4) {
            Menu.selectedMap = (byte) ((Rng.random.nextInt() & 0x7fffffff) % (Math.min((game.unlockedLevels + 1 << 1) - 1, 7) + 1));
            Menu.selectedVariant = (byte) ((Rng.random.nextInt() & 0x7fffffff) % 2);
            if ((Menu.selectedMap == 7 || Menu.selectedMap == 2) && Menu.selectedVariant == 1) {
                Menu.selectedVariant = 0;
                return;
            }
        } else {
            // The demo uses type 0, creature 0, map 2 and variant 0.
            if (MainGame.demo) {
                Menu.selectedType = 0;
                Menu.selectedCreature = 0;
                Menu.selectedMap = 2;
                Menu.selectedVariant = 0;
                return;
            }

            // The type is drawn over all types again until an unlocked one comes up (type 0
            // always is).
            do { Menu.selectedType = (byte) ((Rng.random.nextInt() & 0x7fffffff) % game.typeUnlocked.length); } while (!game.typeUnlocked[Menu.selectedType]);
            Menu.selectedMap = (byte) ((Rng.random.nextInt() & 0x7fffffff) % (Math.min((game.unlockedLevels + 1 << 1) - 1, 7) + 1));

            // The creature is drawn from Creature.kindOrder again until game.creatureUnlocked
            // allows it.
            do {
                Menu.selectedCreature = Creature.kindOrder[(Rng.random.nextInt() & 0x7fffffff) % Creature.kindOrder.length];
            } while (!(game.creatureUnlocked[Menu.selectedCreature]));

            Menu.selectedVariant = (byte) ((Rng.random.nextInt() & 0x7fffffff) % 2);
        }
    }

    /**
     * Every path below creates the Track, then calls player.setup(), then track.build(), in that
     * order. Before that, spawn rows of switched-off features are disabled and moving obstacles
     * are built from the table. After the cars exist, images are loaded or kept for this map, cast
     * and challenge.
     */
    private void buildLevel() {
        rocketsLaunched = 0;

        // Row kinds 0 and 1 are disabled when life pickups are off, 7 and 8 when bonus pickups are
        // off, and 10 to 19 when badges are off. Subtracting 1000 makes DataTables.isDisabled skip
        // them, and abortRound adds the 1000 back; for example, kind 8 becomes -992. Only these
        // exact values match, so negated kinds are left alone.
        if (!MainGame.lifePickupsOn) {
            for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
                switch (MapEventTable.roadEvents[levelIndex][i][2]) {
                    case 0:
                    case 1:
                        MapEventTable.roadEvents[levelIndex][i][2] -= 1000;
                        break;
                }
            }
        }

        if (!MainGame.bonusPickupsOn) {
            for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
                switch (MapEventTable.roadEvents[levelIndex][i][2]) {
                    case 7:
                    case 8:
                        MapEventTable.roadEvents[levelIndex][i][2] -= 1000;
                        break;
                }
            }
        }

        if (!MainGame.badgesOn) {
            for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
                switch (MapEventTable.roadEvents[levelIndex][i][2]) {
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        MapEventTable.roadEvents[levelIndex][i][2] -= 1000;
                        break;
                }
            }
        }


        // Each build gets a fresh 30-slot sprite pool and a 27-slot obstacle list.
        visibleSprites = new Actor[30];
        obstacles = new Missile[27];
        kindPresent = new boolean[8];

        for (byte idx = 0; idx < 8; idx++) {
            kindPresent[idx] = false;
        }

        nearLayerSprite = -1;
        introOffsetY = 0;

        Missile obstacle;
        // Rows with more than 4 columns become moving obstacles built from columns 3 to 5. Columns
        // 0, 1 and 2 give position in track units, lane and kind, and a kind above 0 puts the
        // obstacle on side 0, anything else on side 1. index links the obstacle back to its row
        // for isDisabled and markDone. Rows with 4 columns or fewer stay static and are tested
        // straight from the table.
        for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
            if (MapEventTable.roadEvents[levelIndex][i].length > 4) {
                obstacles[obstacleCount] = new Missile(MapEventTable.roadEvents[levelIndex][i][3], MapEventTable.roadEvents[levelIndex][i][4], MapEventTable.roadEvents[levelIndex][i][5]);
                (obstacle = obstacles[obstacleCount]).trackPos = MapEventTable.roadEvents[levelIndex][i][0];
                obstacle.lane = MapEventTable.roadEvents[levelIndex][i][1];
                obstacle.kind = MapEventTable.roadEvents[levelIndex][i][2];
                obstacle.side = (MapEventTable.roadEvents[levelIndex][i][2] > 0 ? 0 : 1);
                obstacle.index = i;
                obstacleCount++;
            }
        }

        // rivalCount + 1 cars: rivals in the lower slots and the player in the top slot, unless a
        // saved track places them.
        vehicles = new Creature[rivalCount + 1];
        // Outside the demo every car takes part. When game.keptResults holds an order, it places
        // the cars. In the tutorial, the player takes slot 1 with one rival in slot 0 (kind 7, or
        // 4 when the player is kind 7). Otherwise each slot gets the kept creature, and the slot
        // holding the player's creature becomes the player; the kept order is then reset and
        // dropped.
        if (!MainGame.demo) {
            vehicleCount = (byte) vehicles.length;
            if (game.keptResults != null) {
                if (nextState == 2) {
                    player = new PlayerCar(this, 1);
                    if (Menu.selectedCreature != 7) {
                        vehicles[0] = new Enemy(this, 0, (byte) 7);
                    } else {
                        vehicles[0] = new Enemy(this, 0, (byte) 4);
                    }
                    vehicles[1] = player;
                } else {
                    for (byte idx = 0; idx < rivalCount + 1; idx++) {
                        if (game.keptResults.order[idx] != Menu.selectedCreature) {
                            vehicles[idx] = new Enemy(this, idx, game.keptResults.order[idx]);
                        } else {
                            player = new PlayerCar(this, idx);
                            vehicles[idx] = player;
                        }
                    }

                    game.keptResults.reset();
                    game.keptResults = null;
                }

                track = new Track(this);
                player.setup();
                track.build();
            } else {
                // Without a kept order, the player takes the top slot, rivalCount.
                player = new PlayerCar(this, rivalCount);
                vehicles[rivalCount] = player;
                // Mode 4: rivals from the shuffled kinds start inactive and join during the race
                // in updateRace. The player starts armored, idle and centred.
                if (MainGame.mode == 4) {
                    shuffleRivalKinds();
                    for (byte idx = 0; idx < rivalCount; idx++) {
                        vehicles[idx] = new Enemy(this, idx, rivalKinds[idx]);
                        vehicles[idx].active = false;
                    }
                    track = new Track(this);
                    player.setup();
                    track.build();
                    player.enterArmoredMode();
                    player.lateral = 0;
                    player.idle = true;
                    player.active = true;
                    Canvas.load(243);
                    Canvas.flush();
                } else {
                    // Challenges cast fixed creature kinds in the lower slots; with no challenge
                    // the kinds come from shuffleRivalKinds.
                    switch (Menu.selectedChallenge) {
                        case 0:
                            vehicles[0] = new Enemy(this, 0, (byte) 7);
                            vehicles[1] = new Enemy(this, 1, (byte) 2);
                            break;
                        case 1:
                        case 6:
                        case 7:
                            vehicles[0] = new Enemy(this, 0, (byte) 7);
                            break;
                        case 2:
                            vehicles[0] = new Enemy(this, 0, (byte) 4);
                            break;
                        case 3:
                            vehicles[0] = new Enemy(this, 0, (byte) 5);
                            break;
                        case 4:
                            vehicles[0] = new Enemy(this, 0, (byte) 6);
                            vehicles[1] = new Enemy(this, 1, (byte) 4);
                            vehicles[2] = new Enemy(this, 2, (byte) 5);
                            break;
                        case 5:
                            vehicles[0] = new Enemy(this, 0, (byte) 7);
                            vehicles[1] = new Enemy(this, 1, (byte) 4);
                            vehicles[2] = new Enemy(this, 2, (byte) 5);
                            break;
                        default:
                            shuffleRivalKinds();
                            for (byte idx = 0; idx < rivalCount; idx++) {
                                vehicles[idx] = new Enemy(this, idx, rivalKinds[idx]);
                            }
                            break;
                    }

                    track = new Track(this);
                    player.setup();
                    track.build();
                }
            }
        } else {
            // Demo: one inactive kind-4 rival in slot 0, with vehicleCount 2; the demo script
            // brings it in at step 3.
            player = new PlayerCar(this, rivalCount);
            vehicles[rivalCount] = player;
            vehicles[0] = new Enemy(this, 0, (byte) 4);
            vehicles[0].active = false;
            vehicleCount = 2;
            track = new Track(this);
            player.setup();
            track.build();
        }

        // kindPresent marks every creature kind in the field, so the image loop below keeps only
        // those.
        for (byte idx = 0; idx < vehicles.length; idx++) {
            kindPresent[vehicles[idx].creatureKind] = true;
        }

        // showRoad is off on maps 1, 4 and 7, and showSigns is on only on maps 5 and 7.
        switch (Menu.selectedMap) {
            case 1:
            case 4:
            case 7:
                showRoad = false;
                break;
            default:
                showRoad = true;
                break;
        }

        switch (Menu.selectedMap) {
            case 5:
            case 7:
                showSigns = true;
                break;
            default:
                showSigns = false;
                break;
        }

        Canvas.load(4);
        Canvas.load(109);
        Canvas.load(112);
        Canvas.load(108);

        // Images 245 and 246 feed drawMarker and drawGo, which the demo and the checkpoint hint on
        // map 0 variant 1 use; the tutorial loads 246 further below.
        if ((Menu.selectedMap == 0 && Menu.selectedVariant == 1) || MainGame.demo) {
            Canvas.load(246);
            Canvas.load(245);
        }

        if (MainGame.badgesOn) {
            Canvas.load(105);
            Canvas.load(106);
        }

        Canvas.load(107);
        Canvas.load(110);
        Canvas.loadMirrored(110);
        Canvas.load(159);
        Canvas.load(194);

        if (MainGame.bonusPickupsOn) {
            Bounds.init();
        }

        if (MainGame.lifePickupsOn) {
            Canvas.load(3);
        }

        Canvas.load(133);
        if (((Menu.selectedMap == 7 || Menu.selectedMap == 2) && Menu.selectedVariant == 1)) {
            Canvas.load(197);
        }

        Canvas.load(55);
        Canvas.loadMirrored(55);
        Canvas.load(128);
        Canvas.load(113);
        Canvas.loadMirrored(113);
        Canvas.load(122);
        Canvas.loadMirrored(122);
        Canvas.load(124);
        Canvas.loadMirrored(124);
        Canvas.load(143);
        Canvas.load(135);
        Canvas.loadMirrored(135);

        // For idx 0 and 1 this keeps ids 21 to 23 and 37 to 39, and loads groups 5 and 13 with
        // their mirrored copies.
        for (byte idx = 0; idx < 2; idx++) {
            for (byte sub = 0; sub <= 2; sub++) {
                Canvas.keep(21 + (idx << 4) + sub);
            }

            Canvas.loadGroup(5 + (idx << 3));
            Canvas.loadMirrored(5 + (idx << 3));
        }

        // The player's creature image is 57 + kind * 6; for example, 69 for kind 2.
        Canvas.load(57 + player.creatureKind * 6);
        Canvas.loadMirrored(57 + player.creatureKind * 6);

        // For each creature kind in the field, the player's kind keeps only 59 + kind * 6, while a
        // rival kind keeps three ids in a row; for example, 77, 78 and 79 for kind 3.
        for (byte idx = 0; idx < 8; idx++) {
            if (kindPresent[idx]) {
                if (idx == player.creatureKind) {
                    Canvas.keep(59 + idx * 6);
                } else {
                    for (byte sub = 0; sub <= 2; sub++) {
                        Canvas.keep(59 + idx * 6 + sub);
                    }
                }
            }
        }

        Canvas.load(53);
        Canvas.loadMirrored(53);
        Canvas.load(137);
        Canvas.loadMirrored(137);
        Canvas.load(115);
        Canvas.loadMirrored(115);
        Canvas.load(126);
        Canvas.loadMirrored(126);
        Canvas.load(244);

        // Backdrop images per map. The first ids match the farLayerSprite and nearLayerSprite that
        // updateIntro picks, such as 221 and 222 for maps 0 and 8.
        switch (Menu.selectedMap) {
            case 0:
            case 8:
                Canvas.load(221);
                Canvas.load(222);
                Canvas.load(223);
                Canvas.load(225);
                Canvas.load(224);
                Canvas.load(142);

                if (!(MainGame.demo)) {
                    Canvas.load(240);
                }
                break;
            case 1:
                Canvas.load(230);
                Canvas.load(231);
                Canvas.load(232);
                break;
            case 2:
                Canvas.load(1);
                Canvas.load(2);
                Canvas.load(134);
                Canvas.load(140);
                Canvas.load(139);
                Canvas.load(142);
                break;
            case 3:
                Canvas.load(233);
                Canvas.load(234);
                Canvas.load(235);
                Canvas.load(236);
                Canvas.load(252);
                break;
            case 4:
                Canvas.load(214);
                Canvas.load(215);
                Canvas.loadMirrored(215);
                break;
            case 5:
                Canvas.load(217);
                Canvas.load(218);
                Canvas.load(219);
                Canvas.load(220);
                Canvas.load(239);
                break;
            case 6:
                Canvas.load(146);
                Canvas.load(149);
                Canvas.load(150);
                Canvas.load(147);
                Canvas.loadMirrored(147);
                Canvas.load(151);
                Canvas.load(145);
                break;
            case 7:
                Canvas.load(226);
                Canvas.load(228);
                Canvas.load(227);
                Canvas.load(229);
                Canvas.load(239);
                break;
        }

        // Challenge HUD icons. drawEntry draws 171 + 2 * kind or 172 + 2 * kind, so challenge 2
        // (kind 4) needs 179 and 180, and 187 is the frame drawn behind every icon.
        switch (Menu.selectedChallenge) {
            case 0:
                Canvas.load(175);
                Canvas.load(185);
                Canvas.load(187);
                break;

            case 1:
                Canvas.load(171);
                Canvas.load(185);
                Canvas.load(187);
                break;

            case 2:
                Canvas.load(179);
                Canvas.load(180);
                Canvas.load(187);
                break;


            case 3:
                Canvas.load(175);
                Canvas.load(176);
                Canvas.load(187);
                break;

            case 4:
                Canvas.load(179);
                Canvas.load(180);
                Canvas.load(181);
                Canvas.load(182);
                Canvas.load(183);
                Canvas.load(184);
                Canvas.load(187);
                break;

            case 6:
                Canvas.load(185);
                Canvas.load(186);
                Canvas.load(187);
                break;
        }

        // Tutorial extras: the speech icon, the marker and arrow images, and the go image.
        if (nextState == 2) {
            Canvas.load(187);
            Canvas.load(171);
            Canvas.load(248);
            Canvas.loadMirrored(248);
            Canvas.load(194);
            Canvas.load(246);
        }

        if (game.soundOn) {
            Rng.preloadSounds();
        }
    }

    /**
     * Lowers hurry for maps 0 to 7 when sound is on; with sound off, or on map 8, hurry keeps its
     * value. It runs when the pause menu is entered, when racing is left for help, when the
     * countdown ends, and from abortRound.
     */
    private void leaveState() {
        if (game.soundOn && hurry) {
            switch (Menu.selectedMap) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    hurry = false;
                default:
                    return;
            }
        }
    }

    /**
     * Prepares the scene slide-in. introOffsetY is set to 35 only when it is 0, so a slide already
     * in progress carries on. All five flying-icon slots are freed.
     */
    private void resetIntro() {
        textComplete = true;
        if (introOffsetY == 0) {
            introOffsetY = 35;
            speedBase = 0;
        }

        for (byte idx = 0; idx < 5; idx++) {
            pendingEvents[idx][0] = -1;
            pendingEvents[idx][1] = -1;
        }

        Rng.setSoftKeys((byte) 4, (byte) -1);
    }

    public static void unloadAllImages() {
        // Unloads every id from 1 to the end of Canvas.spriteTable; id 0 is not touched.
        for (short x = 1; x < Canvas.spriteTable.length; x++) {
            Canvas.unloadImage(x);
        }
    }

    public final void endRace() {
        // The finish state is entered on the next tick, and both soft key labels are cleared now.
        requestState((byte) 5);
        Rng.setSoftKeys((byte) -1, (byte) -1);
    }

    /**
     * Fills 7 slots from kindOrder, skipping the player's kind, then swaps each slot with one of
     * the first rivalCount slots. Only those are used for the rivals.
     */
    private void shuffleRivalKinds() {
        if (rivalCount > 0) {
            rivalKinds = new byte[8];

            byte idx = 0, sub = 0;
            // Copies kindOrder into 7 slots, stepping over the player's kind once. If the player's
            // kind is at kindOrder[2], slots 0 to 6 hold kindOrder entries 0, 1, 3, 4, 5, 6 and 7.
            while (sub < 7) {
                if (Creature.kindOrder[idx] == Menu.selectedCreature) {
                    idx++;
                }

                rivalKinds[sub] = Creature.kindOrder[idx];
                sub++;
                idx++;
            }

            int pick;
            byte tmp;
            // Each of the 7 slots is swapped with a random slot below rivalCount. With rivalCount
            // 1 every pick is 0, so slot 0 passes through each slot in turn and ends holding the
            // entry that was in slot 6.
            for (byte shuffle = 0; shuffle < 7; shuffle++) {
                pick = ((Rng.random.nextInt() & 0x7fffffff) % rivalCount);
                tmp = rivalKinds[shuffle];
                rivalKinds[shuffle] = rivalKinds[pick];
                rivalKinds[pick] = tmp;
            }
        }
    }

    public final void tick() {
        // The pending state is applied before anything else, so a request made during one tick is
        // entered at the start of the next, and this tick's update already runs the new state.
        if (nextState != -1) {
            applyStateChange();
        }

        frameCounter = frameCounter < 100 ? frameCounter + 1 : 0;
        animPhase = (animPhase + 1) % 12;

        mode:
        switch (state) {
            case 0: {
                updateIntro();
                checkPauseKey();
                break;
            }
            case 1: {
                updateIntro();

                // Text slide: once the car has slid in, code 32, the left soft key and fire either
                // scroll the text by one box height, 120 / Canvas.fontHeight lines (8 for a
                // 15-pixel font), or move on when textComplete.
                slideOffset -= 5;
                if (slideOffset <= 0) {
                    slideOffset = 0;

                    if (textScrollLine < 0) {
                        textScrollLine = 0;
                        MainGame.clearKeys();
                    } else {
                        switch (MainGame.getPressedKey()) {
                            case 32:
                            case MainGame.CODE_LEFT_SOFT:
                            case MainGame.CODE_FIRE:
                                if (textComplete) {
                                    if (introOffsetY <= 0) {
                                        requestState((byte) 3);
                                        MainGame.clearKeys();
                                    } else {
                                        // state is assigned directly instead of through
                                        // requestState, so neither exitState nor enterState runs.
                                        // In state 0, updateIntro then requests the countdown once
                                        // the slide-in ends, since leftLabel is now 4.
                                        state = 0;
                                        Rng.leftLabel = 4;
                                        MainGame.clearKeys();
                                    }
                                } else {
                                    textScrollLine += 120 / Canvas.fontHeight;
                                    MainGame.clearKeys();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The previous x moves to sideOffsets[1] before the new one is written, so paint
                // draws the car at both positions.
                player.sideOffsets[1] = player.sideOffsets[0];
                player.sideOffsets[0] = centerX + 72 + slideOffset;
                break;
            }
            case 2: {
                updateIntro();

                // Tutorial: step 0 shows text. After the text ends and the player holds an item,
                // confirm uses it and idles the other car (step 1). Step 1 waits until the item is
                // gone and no swap is running, and step 2 waits for confirm to clear
                // storyIntroPending, restart the race and end this round with its images unloaded.
                if (raceStage == 1) {
                    if (player.heldItem == -1 && !player.swapping) {
                        ++raceStage;
                    }
                    break;
                }

                if (textScrollLine < 0) {
                    textScrollLine = 0;
                } else {
                    switch (MainGame.getPressedKey()) {
                        case 32:
                        case MainGame.CODE_LEFT_SOFT:
                        case MainGame.CODE_FIRE:
                            switch (raceStage) {
                                case 0:
                                    if (textComplete) {
                                        if (player.heldItem != -1) {
                                            player.useHeldItem();
                                            vehicles[1 - player.slot].idle = true;
                                            raceStage++;
                                        }
                                    } else {
                                        // Scrolls by 65 / fontHeight lines, the height of the
                                        // tutorial text box.
                                        textScrollLine += 65 / Canvas.fontHeight;
                                    }
                                    break;
                                case 2: {
                                    MainGame.storyIntroPending = false;
                                    game.restartRace();
                                    abortRound(true);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        default:
                            // Any other key leaves the tick without clearKeys, so it stays
                            // pending.
                            break mode;
                    }
                }

                MainGame.clearKeys();
                break;
            }
            case 3: {
                // Countdown: the scene and cars keep updating. hurry is raised after 1000 ms, and
                // racing is requested once raceTimer reaches 5000.
                track.update();
                updateView();
                for (byte idx = 0; idx < vehicles.length; idx++) {
                    vehicles[idx].tick();
                }
                if (!hurry && (raceTimer >= 1000L)) {
                    hurry = true;
                }

                if ((raceTimer < 5000L)) {
                    raceTimer += MainGame.frameTime;
                } else {
                    requestState((byte) 4);
                }

                checkPauseKey();
                break;
            }
            case 4: {
                // Demo script: the star key skips to the finish. The steps below keep the player
                // looping over short stretches, moving it back until it performs each move, while
                // cooldown counts the 20 ticks the go image stays up.
                if (MainGame.demo) {
                    if (MainGame.getPressedKey() == MainGame.CODE_STAR) {
                        MainGame.consumeKey(MainGame.CODE_STAR);
                        raceStage = 8;
                        endRace();
                    }
                    cooldown--;
                    if (cooldown < 0) {
                        cooldown = 0;
                    }

                    // Scripted demo run
                    switch (raceStage) {
                        case 0:
                            // Step 0 waits until the position is at most 10000, within the first
                            // 100 units.
                            if (player.position() <= 10000) {
                                raceStage++;
                            }
                            break;
                        case 1:
                            if (player.segment > 3) {
                                slowed = true;
                                cooldown = 20;
                                raceStage++;
                            }
                            break;
                        case 2:
                            // Step 2: being on segment 5 without leaping clears slowed. Passing
                            // segment 5 with slowed clear moves the player back 200 units (20000)
                            // to try again, while passing with slowed still set moves on.
                            if (player.segment == 5 && !player.leaping) {
                                slowed = false;
                                break;
                            }
                            if (player.segment > 5) {
                                if (!slowed) {
                                    slowed = true;
                                    player.setPosition(player.trackPos - 20000);
                                    break;
                                }

                                cooldown = 20;
                                raceStage++;
                            }
                            break;
                        case 3:
                            // Step 3: once the player holds an item, the kind-4 rival is set up 50
                            // units ahead and activated, with vehicleCount 2 so the loops reach
                            // it. Until then the player is moved back 120 units whenever it
                            // reaches 90000.
                            if (player.heldItem != -1) {
                                for (byte idx = 0; idx < vehicleCount; idx++) {
                                    if (vehicles[idx].creatureKind == 4) {
                                        vehicles[idx].setup();
                                        vehicles[idx].active = true;
                                        vehicles[idx].setPosition(player.trackPos + 5000);
                                        vehicleCount = 2;
                                    }
                                }

                                raceStage++;
                                break;
                            }
                            if (player.position() >= 90000) {
                                player.setPosition(player.trackPos - 12000);
                            }
                            break;
                        case 4: {
                            for (byte idx = 0; idx < vehicleCount; idx++) {
                                if (vehicles[idx].creatureKind == 4) {
                                    // Step 4: while the rival is not ready, a hit on it moves on
                                    // with the rival braking. Past 100000 both cars are moved back
                                    // 90 units, and obstacle 0, which counts in track units, by
                                    // the matching 90; otherwise the rival aims 45 units ahead. A
                                    // ready rival ends the step once the player reaches 110000.
                                    if (!vehicles[idx].ready) {
                                        if (vehicles[idx].hits > 0) {
                                            cooldown = 20;
                                            raceStage++;
                                            vehicles[idx].braking = true;
                                        } else if (player.trackPos >= 100000) {
                                            if (obstacles[0] != null) {
                                                obstacles[0].trackPos -= 90;
                                            }

                                            player.setPosition(player.position() - 9000);
                                            vehicles[idx].setPosition(vehicles[idx].position() - 9000);
                                        } else {
                                            vehicles[idx].setTarget(player.trackPos + 4500);
                                        }
                                    } else if (player.trackPos >= 110000) {
                                        cooldown = 20;
                                        raceStage++;
                                        vehicles[idx].braking = true;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 5:
                            // Step 5: once the player holds an item again, the rival is reset 45
                            // units ahead; until then the player is moved back 120 units from
                            // 122000.
                            if (player.heldItem != -1) {
                                for (byte i = 0; i < vehicleCount; i++) {
                                    if (vehicles[i].creatureKind == 4) {
                                        vehicles[i].setup();
                                        vehicles[i].braking = false;
                                        vehicles[i].setPosition(player.trackPos + 4500);
                                    }
                                }

                                raceStage++;
                                break;
                            }
                            if (player.position() >= 122000) {
                                player.setPosition(player.trackPos - 12000);
                            }
                            break;
                        case 6: {
                            // Step 6: when the item is used, the rival brakes and the script ends.
                            // While the item is still held, the player loops back from 140000 and
                            // the rival aims 40 units ahead.
                            if (player.heldItem == -1) {
                                for (byte i = 0; i < vehicleCount; i++) {
                                    if (vehicles[i].creatureKind == 4) {
                                        vehicles[i].braking = true;
                                        break;
                                    }
                                }
                                cooldown = 20;
                                raceStage++;
                            } else {
                                for (byte i = 0; i < vehicleCount; i++) {
                                    if (vehicles[i].creatureKind == 4) {
                                        if (player.trackPos >= 140000) {
                                            player.setPosition(player.trackPos - 12000);
                                            vehicles[i].setPosition(vehicles[i].position() - 12000);
                                        } else {
                                            vehicles[i].setTarget(player.trackPos + 4000);
                                        }
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }

                updateRace();
                break;
            }
            case 5: {
                updateRace();

                if (!finishedRound) {
                    // Fireworks shown until enough of them have burst
                    laneLoop:
                    for (int i = 0; i < 4; i++) {
                        // A rocket rises by its speed each tick until y reaches its burst height.
                        // The burst radius then grows by speed / 2, for example 6 per tick at
                        // speed 12. From radius 50 the colours dim by 10 and the burst sinks 5
                        // pixels per tick, and at 100 the lane is freed. The zeroed arrays start
                        // with radius 0 and burst height 0, so every lane launches on the first
                        // tick.
                        if (rockets[i][1] > rockets[i][2] && rockets[i][4] == 0) {
                            rockets[i][1] -= rockets[i][3];
                        } else {
                            rockets[i][4] += rockets[i][3] / 2;
                            if (rockets[i][4] >= 100) {
                                rockets[i][2] = 0;
                            } else if (rockets[i][4] >= 50) {
                                rockets[i][5] = (short) Math.max(rockets[i][5] - 10, 0);
                                rockets[i][6] = (short) Math.max(rockets[i][6] - 10, 0);
                                rockets[i][7] = (short) Math.max(rockets[i][7] - 10, 0);
                                rockets[i][1] += 5;
                            }
                        }

                        if (rockets[i][2] == 0) {
                            // After 8 launches, free lanes stay free. finishedRound becomes true
                            // only when all four burst heights are 0, and continue laneLoop leaves
                            // this check as soon as one lane is still busy.
                            if (rocketsLaunched >= 8) {
                                finishedRound = true;
                                int j = 0;
                                while (j < 4) {
                                    if (rockets[j][2] != 0) {
                                        finishedRound = false;
                                        continue laneLoop;
                                    }
                                    j++;
                                }
                            } else {
                                // A new rocket gets an x anywhere across the screen and starts 1
                                // to h/2 pixels below the bottom edge. It bursts 1 to h/2 pixels
                                // from the top, with speed 10 to 15 and each colour component from
                                // 125 to 250.
                                rockets[i][0] = (short) ((Rng.random.nextInt() & 0x7fffffff) % (Rng.screenWidth + 1));
                                rockets[i][1] = (short) (Rng.screenHeight + (1 + (Rng.random.nextInt() & 0x7fffffff) % (Rng.screenHeight / 2)));
                                rockets[i][2] = (short) (1 + (Rng.random.nextInt() & 0x7fffffff) % (Rng.screenHeight / 2));
                                rockets[i][3] = (short) (10 + (Rng.random.nextInt() & 0x7fffffff) % 6);
                                rockets[i][4] = 0;
                                rockets[i][5] = (short) (125 + (Rng.random.nextInt() & 0x7fffffff) % (250 - 125 + 1));
                                rockets[i][6] = (short) (125 + (Rng.random.nextInt() & 0x7fffffff) % (250 - 125 + 1));
                                rockets[i][7] = (short) (125 + (Rng.random.nextInt() & 0x7fffffff) % (250 - 125 + 1));
                                rocketsLaunched++;
                            }
                        }
                    }

                } else {
                    // The closing fill runs in paint. After 1500 ms the demo restarts, or switches
                    // the game to state 1 when Menu.pendingState is set. A normal race saves if
                    // the checkpoint hint was shown, then switches the game to state 3.
                    if (greenTimer >= 1500) {
                        greenTimer = 1500;
                        if (MainGame.demo) {
                            MainGame.clearKeys();
                            if (Menu.pendingState == -1) {
                                game.restartRace();
                            } else {
                                game.switchTo((byte) 1);
                            }
                        } else {
                            if (hintDrawn) {
                                game.save();
                            }
                            game.switchTo((byte) 3);
                        }
                    }
                }

                updateClock();
                break;
            }
            case 6: {
                // Pause menu: entry 0 resumes the state before the pause and restarts the
                // countdown if that was the paused state. Entries 1 to 5 open help (8), options
                // (7), and the confirm screens 12, 11 and 10.
                Menu.advanceTiles();
                Menu.animateSlots();
                switch (MainGame.getPressedKey()) {
                    case 32:
                    case MainGame.CODE_LEFT_SOFT:
                    case MainGame.CODE_FIRE:
                        switch (Menu.selection) {
                            case 0:
                                Menu.selection = 0;
                                Menu.savedSelection = 0;
                                requestState(stateBeforePause);
                                if (stateBeforePause == 3) {
                                    restartCountdown();
                                }
                                break;
                            case 1:
                                requestState((byte) 8);
                                break;
                            case 2:
                                requestState((byte) 7);
                                break;
                            case 3:
                                requestState((byte) 12);
                                break;
                            case 4:
                                requestState((byte) 11);
                                break;
                            case 5:
                                requestState((byte) 10);
                                break;
                            default:
                                break;
                        }
                        break;
                    case MainGame.CODE_UP:
                        // Up and down wrap over six entries. In modes 0 and 3 entry 3 is stepped
                        // over, so up from 4 lands on 2; paint hides the same entry in those
                        // modes.
                        Menu.selection = (byte) ((Menu.selection + 6 - 1) % 6);
                        if (MainGame.mode != 0 && MainGame.mode != 3 || Menu.selection != 3) {
                            break;
                        }
                        Menu.selection--;
                        break;
                    case MainGame.CODE_DOWN:
                        Menu.selection = (byte) ((Menu.selection + 1) % 6);
                        if (MainGame.mode != 0 && MainGame.mode != 3 || Menu.selection != 3) {
                            break;
                        }
                        Menu.selection++;
                        break;
                    default:
                        break mode;
                }
                MainGame.clearKeys();
                break;
            }
            case 7: {
                Menu.advanceTiles();
                Menu.animateSlots();

                switch (MainGame.getPressedKey()) {
                    case 32:
                    case MainGame.CODE_LEFT_SOFT:
                    case MainGame.CODE_FIRE:
                        // Options: entry 0 toggles sound and entry 1 vibration; the right soft key
                        // returns to the pause menu.
                        switch (Menu.selection) {
                            case 0: {
                                game.toggleSound();
                                break;
                            }
                            case 1:
                                game.toggleVibration();
                                break;
                            default:
                                break;
                        }
                        break;
                    case MainGame.CODE_RIGHT_SOFT:
                        requestState((byte) 6);
                        break;
                    case MainGame.CODE_UP:
                        Menu.selection = (byte) ((Menu.selection + 2 - 1) % 2);
                        break;
                    case MainGame.CODE_DOWN:
                        Menu.selection = (byte) ((Menu.selection + 1) % 2);
                        break;
                    default:
                        break;
                }
                MainGame.clearKeys();
                break;
            }
            case 8:
            case 9: {
                Menu.advanceTiles();

                switch (MainGame.getPressedKey()) {
                    // Help: the right soft key returns to racing when help was opened from the
                    // race, and to the pause menu otherwise. Left and right turn pages, and at the
                    // first page of state 9 or past the last page of state 8 they switch between
                    // the two help states.
                    case MainGame.CODE_RIGHT_SOFT:
                        if (helpFromRace) {
                            requestState((byte) 4);
                        } else {
                            requestState((byte) 6);
                        }
                        break;
                    case MainGame.CODE_LEFT:
                        if (Menu.page > 0) {
                            --Menu.page;
                            enterState();
                        } else if (state == 9) {
                            requestState((byte) 8);
                        }
                        break;
                    case MainGame.CODE_RIGHT:
                        if (Menu.hasMorePages) {
                            ++Menu.page;
                            enterState();
                        } else if (state == 8) {
                            requestState((byte) 9);
                        }
                        break;
                    default:
                        // Every 9 idle ticks Menu.blinkPhase toggles, which blinks the page arrows.
                        if (Menu.blinkTimer == 8) {
                            Menu.blinkTimer = 0;
                            Menu.blinkPhase = (byte) (1 - Menu.blinkPhase);
                        } else {
                            ++Menu.blinkTimer;
                        }
                }
                MainGame.clearKeys();
                break;
            }
            case 10:
            case 11:
            case 12: {
                updateMenu();
                break;
            }
            default:
                break;
        }

        // needsSync is cleared at the end of every tick. swapPlaces sets it, and it leads to
        // track.sync only if updateIntro or updateRace sees it before this line runs.
        player.needsSync = false;
    }

    private void checkPauseKey() {
        // The left soft key opens the pause menu except in the finish state, remembering the state
        // to resume and putting the cursor on entry 0.
        if (MainGame.getPressedKey() == MainGame.CODE_LEFT_SOFT && state != 5) {
            Menu.selection = 0;
            Menu.savedSelection = 0;
            MainGame.clearKeys();
            stateBeforePause = state;
            requestState((byte) 6);
        }
    }

    /**
     * The backdrop sprite sizes are read once, on first use, since farLayerWidth is still 0.
     */
    private void updateIntro() {
        if (farLayerWidth == 0) {
            switch (Menu.selectedMap) {
                case 0:
                case 8:
                    farLayerWidth = Canvas.spriteWidth(221);
                    farLayerHeight = Canvas.spriteHeight(221);
                    nearLayerWidth = Canvas.spriteWidth(222);
                    nearLayerHeight = Canvas.spriteHeight(222);
                    // Maps 0 and 8 lift the far layer by half the near layer's width. Maps 3 to 7
                    // set no near layer, which leaves nearLayerSprite at the -1 from buildLevel.
                    farLayerOffsetY = -nearLayerWidth / 2;
                    farLayerSprite = 221;
                    nearLayerSprite = 222;
                    break;
                case 1:
                    farLayerWidth = Canvas.spriteWidth(230);
                    farLayerHeight = Canvas.spriteHeight(230);
                    nearLayerWidth = Canvas.spriteWidth(231);
                    nearLayerHeight = Canvas.spriteHeight(231);
                    farLayerOffsetY = 0;
                    farLayerSprite = 230;
                    nearLayerSprite = 231;
                    break;
                case 2:
                    farLayerWidth = Canvas.spriteWidth(2);
                    farLayerHeight = Canvas.spriteHeight(2);
                    nearLayerWidth = Canvas.spriteWidth(1);
                    nearLayerHeight = Canvas.spriteHeight(1);
                    farLayerOffsetY = 0;
                    farLayerSprite = 2;
                    nearLayerSprite = 1;
                    break;
                case 3:
                    farLayerWidth = Canvas.spriteWidth(233);
                    farLayerHeight = Canvas.spriteHeight(233);
                    farLayerOffsetY = 0;
                    farLayerSprite = 233;
                    break;
                case 4:
                    farLayerWidth = Canvas.spriteWidth(214);
                    farLayerHeight = Canvas.spriteHeight(214);
                    farLayerOffsetY = 0;
                    farLayerSprite = 214;
                    break;
                case 5:
                    farLayerWidth = Canvas.spriteWidth(217);
                    farLayerHeight = Canvas.spriteHeight(217);
                    farLayerOffsetY = 0;
                    farLayerSprite = 217;
                    break;
                case 6:
                    farLayerWidth = Canvas.spriteWidth(146);
                    farLayerHeight = Canvas.spriteHeight(146);
                    farLayerOffsetY = 0;
                    farLayerSprite = 146;
                    break;
                case 7:
                    farLayerWidth = Canvas.spriteWidth(226);
                    farLayerHeight = Canvas.spriteHeight(226);
                    farLayerOffsetY = 0;
                    farLayerSprite = 226;
                    break;
            }
        }

        // After a swap, the track is synced before it updates.
        if (player.needsSync) {
            track.sync();
        }

        track.update();
        updateView();

        for (byte idx = 0; idx < vehicles.length; idx++) {
            vehicles[idx].tick();
        }

        // 35 drops to -1 in 18 ticks; only then is leftLabel checked and the countdown requested.
        if (introOffsetY > 0) {
            introOffsetY -= 2;
            return;
        }

        if (Rng.leftLabel != 0) {
            requestState((byte) 3);
        }
    }

    public final void restartCountdown() {
        // Restarts the countdown at 0 ms and lowers hurry; resuming into the countdown from the
        // pause menu calls it.
        raceTimer = 0;
        hurry = false;
    }

    private void updateRace() {
        // One race step: time and clock, car and obstacle thinking, collisions, re-sorting by
        // progress, the camera, mode 4 rival placement and the flying HUD icons, then the pause
        // key.
        if (game.soundOn) {
            timeLeft = (short) (timeLeft - MainGame.frameTime);
            if (timeLeft < 0) {
                timeLeft = 0;
            }
        }

        // While time is frozen, only the player thinks. tick has already advanced animPhase, so
        // stepping it back here, wrapping -1 to 11, holds it still.
        if (!timeFrozen) {
            for (byte idx = 0; idx < vehicleCount; idx++) {
                if (vehicles[idx].active) {
                    vehicles[idx].think();
                }
            }

            for (int idx = 0; idx < obstacleCount; idx++) {
                obstacles[idx].tick();
            }

            updateClock();
        } else {
            player.think();
            --animPhase;
            if (animPhase < 0) {
                animPhase = 11;
            }
        }

        for (byte idx = 0; idx < vehicleCount; idx++) {
            // Only cars free to collide are tested. Each pair is bumped at most once, by the
            // earlier car in the array when that car qualifies. reachLimit is the car's width term
            // in position units: 6400, or 7900 when armored or shielded.
            if (!vehicles[idx].parked && !vehicles[idx].disabled && !vehicles[idx].hidden && !vehicles[idx].blocked && vehicles[idx].active && !vehicles[idx].idle && !vehicles[idx].attached && !vehicles[idx].locked) {
                for (int sub = vehicleCount - 1; sub >= idx + 1; sub--) {
                    vehicles[idx].bumpInto(vehicles[sub]);
                }

                vehicles[idx].reachLimit = 6400;

                if (vehicles[idx].armored || vehicles[idx].shielded) {
                    vehicles[idx].reachLimit += 1500;
                }

                // Static spawn rows, those with 4 columns or fewer.
                for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
                    if (MapEventTable.roadEvents[levelIndex][i].length <= 4) {
                        Actor.select(i);
                        tempKind = MapEventTable.roadEvents[levelIndex][i][2];

                        if (DataTables.isDisabled(tempKind)) {
                            continue;
                        }

                        tempKind = Math.abs(tempKind);
                        tempTrackPos = MapEventTable.roadEvents[levelIndex][i][0] * 100;
                        tempInt = Actor.gap(vehicles[idx].position(), tempTrackPos);
                        // A row is tested when its gap from the car is 0 to 199, or when the gap
                        // is negative now but positive from prevPos, so a row crossed within one
                        // tick still counts.
                        if ((tempInt < 0 || tempInt >= 200) && (tempInt >= 0 || Actor.gap(vehicles[idx].prevPos, tempTrackPos) <= 0)) {
                            continue;
                        }

                        // Contact needs |lane * 100 - lateral| below half the sum of the object's
                        // width (entryKinds column 0, times 100) and reachLimit. For example,
                        // width 40 and reachLimit 6400 give (4000 + 6400) / 2 = 5200; lane 50 with
                        // lateral 1000 gives 4000, which is a hit.
                        tempLimit = (DataTables.entryKinds[tempKind][0] * 100 + vehicles[idx].reachLimit) / 2;
                        tempRange = MapEventTable.roadEvents[levelIndex][i][1] * 100 - vehicles[idx].lateral;

                        if (Math.abs(tempRange) >= tempLimit) {
                            continue;
                        }

                        vehicles[idx].touchObject(i, tempRange, tempLimit, tempTrackPos, tempKind, false);
                    }
                }

                // Moving obstacles use the same test, with the window running 0 to 200 inclusive.
                for (int i = 0; i < obstacleCount; i++) {
                    Actor.select(obstacles[i].index);
                    if (obstacles[i].index >= 0 && DataTables.isDisabled(MapEventTable.roadEvents[levelIndex][obstacles[i].index][2])) {
                        continue;
                    }

                    tempTrackPos = obstacles[i].position();
                    tempInt = Actor.gap(vehicles[idx].position(), tempTrackPos);

                    if ((tempInt < 0 || tempInt > 200) && (tempInt > 0 || Actor.gap(vehicles[idx].prevPos, tempTrackPos) < 1)) {
                        continue;
                    }

                    tempKind = Math.abs(obstacles[i].kind);
                    tempLimit = (DataTables.entryKinds[tempKind][0] * 100 + vehicles[idx].reachLimit) / 2;

                    // Kind 41 is measured from a point half its width off its lane: lane + width /
                    // 2 on side 0 and lane - width / 2 on side 1. For example, lane 100 with width
                    // 40 on side 0 uses 120.
                    if (tempKind != 41) {
                        tempRange = obstacles[i].lane * 100 - vehicles[idx].lateral;
                    } else {
                        if (obstacles[i].side == 0) {
                            tempRange = (obstacles[i].lane + DataTables.entryKinds[tempKind][0] / 2) * 100 - vehicles[idx].lateral;
                        } else {
                            tempRange = (obstacles[i].lane - DataTables.entryKinds[tempKind][0] / 2) * 100 - vehicles[idx].lateral;
                        }
                    }

                    if (Math.abs(tempRange) >= tempLimit) {
                        continue;
                    }

                    vehicles[idx].touchObject(i, tempRange, tempLimit, obstacles[i].trackPos * 100, tempKind, true);
                }

                // Route rows whose code is below -5 only apply when the player is on the left,
                // positive codes only when the player is on the right, and -5 to -1 and 400 apply
                // on both sides.
                for (int i = 0; i < RouteData.routeTable[levelIndex].length; i++) {
                    if (vehicles[idx].segment == RouteData.routeTable[levelIndex][i][0] && ((player.lateral < 0 && RouteData.routeTable[levelIndex][i][2] < -5) || (player.lateral > 0 && RouteData.routeTable[levelIndex][i][2] > 0) || (RouteData.routeTable[levelIndex][i][2] < 0 && RouteData.routeTable[levelIndex][i][2] >= -5 || RouteData.routeTable[levelIndex][i][2] == 400))) {
                        mirrorPass = false;
                        // Rows with codes -5..-1 and 400 stand on both road sides; the second pass mirrors
                        // the lane. Code -3 stands at -220, -60, 60 and 220: each pass takes the one of
                        // its side nearer the car.
                        do {
                            if (RouteData.routeTable[levelIndex][i][2] < 0 && RouteData.routeTable[levelIndex][i][2] >= -5 || RouteData.routeTable[levelIndex][i][2] == 400) {
                                if (!mirrorPass) {
                                    switch (RouteData.routeTable[levelIndex][i][2]) {
                                        case -5:
                                            tempLane = -240;
                                            break;
                                        case -4:
                                            tempLane = -500;
                                            break;
                                        case -3:
                                            // Code -3 uses the outer pair at ±220 once |lateral|
                                            // exceeds 14000, and the inner pair at ±60 otherwise.
                                            tempLane = Math.abs(vehicles[idx].lateral) > 14000 ? -220 : -60;
                                            break;
                                        case -2:
                                            tempLane = -110;
                                            break;
                                        case -1:
                                            tempLane = -280;
                                            break;
                                        case 400:
                                            tempLane = -400;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    tempLane = -tempLane;
                                }
                                mirrorPass = !mirrorPass;
                            } else {
                                tempLane = RouteData.routeTable[levelIndex][i][2];
                            }
                            // Snaps the car's position to the nearest repeat point of this row, at
                            // segment start + spacing / 2 + k * spacing. With start 1000, spacing
                            // 40 and a car moving forward from 105700 to 105850, (1058 - 1000) /
                            // 40 = 1 gives 1060, or 106000. That lies between prevPos and position
                            // + 200, so it is tested.
                            int baseDist = (vehicles[idx].position() / 100 - MapEventTable.roadSegments[levelIndex][RouteData.routeTable[levelIndex][i][0]][0]) / RouteData.routeTable[levelIndex][i][3] * RouteData.routeTable[levelIndex][i][3] + MapEventTable.roadSegments[levelIndex][RouteData.routeTable[levelIndex][i][0]][0] + RouteData.routeTable[levelIndex][i][3] / 2;
                            tempTrackPos = baseDist * 100;
                            if (vehicles[idx].direction < 0 && tempTrackPos >= vehicles[idx].position() + 200 && tempTrackPos <= vehicles[idx].prevPos
                                    || vehicles[idx].direction >= 0 && tempTrackPos <= vehicles[idx].position() + 200 && tempTrackPos >= vehicles[idx].prevPos) {
                                tempKind = Math.abs(RouteData.routeTable[levelIndex][i][1]);
                                // Route objects use the fixed 6400 reach, plus 1500 for armor
                                // only, not for shielding.
                                tempLimit = (DataTables.entryKinds[tempKind][0] * 100 + 6400) / 2;
                                tempLimit += (vehicles[idx].armored ? 1500 : 0);
                                tempRange = tempLane * 100 - vehicles[idx].lateral;
                                if (Math.abs(tempRange) < tempLimit) {
                                    vehicles[idx].touchObject(i, tempRange, tempLimit, tempTrackPos, tempKind, false);
                                }
                            }
                        } while (mirrorPass);
                    }
                }
            } else {
                // Cars excluded above still touch obstacles of kind 9 and 23 within the same
                // ahead-or-crossed window.
                Creature car = vehicles[idx];
                for (byte sub = 0; sub < obstacleCount; sub++) {
                    switch (obstacles[sub].kind) {
                        case 9:
                        case 23:
                            tempTrackPos = obstacles[sub].position();
                            tempInt = Actor.gap(car.position(), tempTrackPos);
                            if ((tempInt >= 0 && tempInt <= 200) || (tempInt <= 0 && Actor.gap(car.prevPos, tempTrackPos) > 0)) {
                                car.touchObject(sub, tempRange, tempLimit, obstacles[sub].trackPos * 100, obstacles[sub].kind, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Sort vehicles by race progress, leader first
        do {
            swapped = false;
            for (int i = 0; i < vehicles.length - 1; i++) {
                if (vehicles[i].progress() < vehicles[i + 1].progress()) {
                    swapTemp = vehicles[i];
                    vehicles[i] = vehicles[i + 1];
                    vehicles[i + 1] = swapTemp;
                    // The slot fields follow every swap, so slot 0 holds the leader when the sort
                    // ends.
                    vehicles[i].slot = (byte) i;
                    vehicles[i + 1].slot = (byte) (i + 1);
                    swapped = true;
                }
            }
        } while (swapped);

        if (player.needsSync) {
            track.sync();
        }

        track.update();
        updateView();

        if (MainGame.mode == 4) {
            for (byte idx = 0; idx <= rivalCount; idx++) {
                if (vehicles[idx] != player) {
                    if (!vehicles[idx].active) {
                        // In mode 4, inactive rivals join when the player reaches the hundred-unit
                        // block equal to their creatureKind. They are placed 150 track units ahead,
                        // modulo the track length.
                        if (player.position() / 10000 == vehicles[idx].creatureKind) {
                            vehicles[idx].active = true;
                            // Example: with a lap of 200000 and the player at 195000, the rival is
                            // placed at (195000 + 15000) % 200000 = 10000.
                            vehicles[idx].setPosition((player.position() + 15000) % (trackLength * 100));
                            ((Enemy) vehicles[idx]).fitToSegment();
                        }
                    } else {
                        // An active rival more than 50 units behind the player is reset and placed
                        // 150 units ahead again.
                        if (Actor.gap(player.position(), vehicles[idx].position()) < -5000) {
                            vehicles[idx].parked = false;
                            vehicles[idx].pendingLeave = false;
                            vehicles[idx].hitLeft = false;
                            vehicles[idx].hitRight = false;
                            vehicles[idx].hitTop = false;
                            vehicles[idx].setup();
                            vehicles[idx].setPosition((player.position() + 15000) % (trackLength * 100));
                            ((Enemy) vehicles[idx]).fitToSegment();
                        }
                    }
                }
            }
        }

        if (MainGame.lifePickupsOn || MainGame.badgesOn || MainGame.bonusPickupsOn) {
            eventLoop:
            for (byte idx = 0; idx < 5; idx++) {
                switch (pendingEvents[idx][0]) {
                    case -1:
                        break;
                    case 0:
                        pendingEvents[idx][1]++;
                        // When a life icon lands, a life is added; more than 10 lives ends
                        // challenge 1, and the counter blinks for 3 paints.
                        if (pendingEvents[idx][1] >= Layout.lifeIconPath.length) {
                            pendingEvents[idx][0] = -1;
                            // eventCount returns to 0 only when the landing slot is the newest
                            // one, so new icons reuse slots from 0 after the latest has landed.
                            if (idx == eventCount - 1) {
                                eventCount = 0;
                            }
                            lives++;
                            if (Menu.selectedChallenge == 1 && lives > 10) {
                                endRace();
                            }
                            blinkTimer = 3;
                        }
                        break;
                    case 7:
                        pendingEvents[idx][1]++;
                        if (pendingEvents[idx][1] >= Layout.rockfallIconY.length) {
                            if (idx == eventCount - 1) {
                                eventCount = 0;
                            }
                            player.stopRockfall();
                            pendingEvents[idx][0] = -1;
                        }
                        break;
                    default:
                        pendingEvents[idx][1]++;
                        // When a badge icon lands, the badge is marked and blinks for 5. While the
                        // player is idle, the step is held at the end so the icon waits. Once the
                        // player leaves idle with all five badges collected, the player enters
                        // armored mode and the blink timers clear.
                        if (pendingEvents[idx][1] >= Layout.badgeRows.length) {
                            if (idx == eventCount - 1) {
                                eventCount = 0;
                            }
                            flashTimers[pendingEvents[idx][0] - 10] = 5;
                            badgeCollected[pendingEvents[idx][0] - 10] = true;
                            if (player.idle) {
                                pendingEvents[idx][1]--;
                                break;
                            } else {
                                pendingEvents[idx][0] = -1;
                                for (byte sub = 0; sub < badgeCollected.length; sub++) {
                                    if (!badgeCollected[sub]) {
                                        continue eventLoop;
                                    }
                                }
                                player.enterArmoredMode();
                                for (byte sub = 0; sub < flashTimers.length; sub++) {
                                    flashTimers[sub] = 0;
                                }
                            }
                        }
                        break;
                }
            }
        }

        checkPauseKey();
    }

    private void updateMenu() {
        // Confirm screens 10 to 12: the right soft key goes back to the pause menu. Confirm sets
        // Rng.quitState to 2 on screen 10, unloads the pause images and switches the game to state
        // 1 on screen 11, and restarts the race on screen 12.
        Menu.advanceTiles();

        switch (MainGame.getPressedKey()) {
            case MainGame.CODE_RIGHT_SOFT:
                switch (state) {
                    case 10:
                    case 11:
                    case 12:
                        requestState((byte) 6);
                }
                return;
            case 32:
            case MainGame.CODE_LEFT_SOFT:
            case MainGame.CODE_FIRE:
                switch (state) {
                    case 10:
                        Rng.quitState = 2;
                        return;
                    case 11:
                        Menu.selection = 0;
                        Menu.savedSelection = 0;
                        unloadPauseMenuImages();
                        game.switchTo((byte) 1);
                        Rng.setSoftKeys((byte) -1, (byte) -1);
                        return;
                    case 12:
                        game.restartRace();
                        return;
                    default:
                        return;
                }
            default:
        }
    }

    /**
     * Called for the car in second to last place. Once its lapsDone is at least the last car's lapsDone,
     * and either its lapsDone is above 2 or the last car's is above 0, the last car is taken out.
     */
    public final void eliminateLast(Creature car) {
        // Example: with 4 cars in the race, a car in slot 2 on lapsDone 3 against a last car on
        // lapsDone 2 takes the last car out.
        if (car.slot == vehicleCount - 2 && (car.lapsDone > 2 || vehicles[vehicleCount - 1].lapsDone > 0) && car.lapsDone >= vehicles[vehicleCount - 1].lapsDone) {
            // A last car still running, with more than two cars left, gets a wreck obstacle and
            // either loses its shield or retires. Once it is disabled, hidden or parked, the
            // branch below deactivates it and lowers vehicleCount so the per-car loops stop
            // visiting it.
            if (!(vehicles[vehicleCount - 1].disabled) && !(vehicles[vehicleCount - 1].hidden) && !(vehicles[vehicleCount - 1].parked) && vehicleCount != 2) {
                vehicles[vehicleCount - 1].wreck = new Missile(0, 10, 11);
                if (vehicles[vehicleCount - 1].shielded) {
                    vehicles[vehicleCount - 1].breakShield();
                } else {
                    vehicles[vehicleCount - 1].retire();
                }
            } else {
                // With only two cars, removing the last one ends the race through endRace().
                if (vehicleCount == 2) {
                    endRace();
                } else {
                    vehicles[vehicleCount - 1].active = false;
                    if (vehicles[vehicleCount - 1] == player) {
                        player.finishRace();
                    }
                    --vehicleCount;
                }
            }
        }
    }

    public final void addPickupEvent() {
        // Queues a life icon in the next slot, starting at step 1 when the player moves forward
        // and at step 0 otherwise. The rockfall and badge versions below differ only in type: 7,
        // and 10 + badge kind.
        pendingEvents[eventCount][0] = 0;
        if (player.speed > 0) {
            pendingEvents[eventCount][1] = 1;
        } else {
            pendingEvents[eventCount][1] = 0;
        }

        eventCount++;
    }

    public final void addRockfallEvent() {
        pendingEvents[eventCount][0] = 7;
        if (player.speed > 0) {
            pendingEvents[eventCount][1] = 1;
        } else {
            pendingEvents[eventCount][1] = 0;
        }

        eventCount++;
    }

    public final void addBadgeEvent(byte kind) {
        pendingEvents[eventCount][0] = (byte) (kind + 10);
        if (player.speed > 0) {
            pendingEvents[eventCount][1] = 1;
        } else {
            pendingEvents[eventCount][1] = 0;
        }

        eventCount++;
    }

    /**
     * States: 0 and 1 are intro slides, 2 is the tutorial, 3 the countdown, 4 racing, 5 the
     * finish, 6 the pause menu, 7 the options, 8 and 9 help pages, and 10 to 12 confirm screens.
     */
    public final void paint(Graphics graphics) {
        switch (state) {
            case 0: {
                Canvas.beginFrame();
                drawBackground(graphics);
                break;
            }
            case 1: {
                Canvas.beginFrame();
                drawBackground(graphics);
                // Once the car has slid in, the text bubble for the demo, the challenge (text 140
                // + challenge in mode 1), mode 3 or mode 4 is shown. Until then the car is drawn
                // at its current and previous x.
                if (slideOffset == 0) {
                    if (MainGame.demo) {
                        drawTextBubble(graphics, 201);
                    } else {
                        switch (MainGame.mode) {
                            case 1:
                                drawTextBubble(graphics, 140 + Menu.selectedChallenge);
                                break;
                            case 3:
                                drawTextBubble(graphics, 212);
                                break;
                            case 4:
                                drawTextBubble(graphics, 211);
                                break;
                        }
                    }
                } else {
                    drawHeadlights(graphics);
                    for (byte i = 1; i >= 0; --i) {
                        Canvas.drawSprite(graphics, 133, player.sideOffsets[i], 100, Layout.tailLayout[0][0] + i * Layout.tailLayout[0][2], Layout.tailLayout[0][1], Layout.tailLayout[0][2], Layout.tailLayout[0][3], 33);
                    }
                }

                Canvas.endFrame();
                return;
            }
            case 2: {
                Canvas.beginFrame();
                drawBackground(graphics);

                drawTargetIcon(graphics, 20);
                // Tutorial: at step 0, the speech bubble and text, with a scroll arrow while text
                // remains; from step 2, the go image.
                if (raceStage < 1) {
                    Canvas.drawSprite(graphics, 187, 18, 60, 20);
                    Canvas.drawSprite(graphics, 171, 18 + Layout.iconOffsets[1][0][0], 60 + Layout.iconOffsets[1][0][1], 20);
                    Menu.drawSpeechBubble(graphics, 73, 8, 62, 67, 1);
                    textComplete = Canvas.drawTextBlock(graphics, 202, 79, 45, 75, 65, textScrollLine, 3);
                    if (!textComplete) {
                        Canvas.drawSprite(graphics, 194, 116, 77, 17);
                    }
                } else if (raceStage > 1) {
                    drawGo(graphics);
                }

                break;
            }
            case 3: {
                Canvas.beginFrame();
                drawBackground(graphics);

                // Three 18-pixel lamps sit over a 54-wide backing from centerX - 27. Below 4000
                // ms, lamp i shows the second frame once raceTimer reaches i * 1000; at 2500 ms
                // lamps 1 and 2 do, while lamp 3 still shows the first. From 4000 ms all three
                // show the third frame.
                tempInt = -27;
                Canvas.fillRect(graphics, 0, centerX + tempInt, Canvas.pageY + 90 - 10, 54, 20);
                if (raceTimer < 4000L) {
                    for (int i = 1; i <= 3; i++) {
                        if (raceTimer < 1000L * i) {
                            Canvas.drawSprite(graphics, 196, centerX + tempInt, Canvas.pageY + 90, 0, 0, 18, 18, 6);
                        } else {
                            Canvas.drawSprite(graphics, 196, centerX + tempInt, Canvas.pageY + 90, 18, 0, 18, 18, 6);
                        }
                        tempInt += 18;
                    }
                } else {
                    for (int i = 1; i <= 3; i++) {
                        Canvas.drawSprite(graphics, 196, centerX + tempInt, Canvas.pageY + 90, 36, 0, 18, 18, 6);
                        tempInt += 18;
                    }
                }
                break;
            }
            case 4: {
                Canvas.beginFrame();
                // A swap involving the player shows one full-screen fill in place of the scene.
                if (whiteFlashPending) {
                    Canvas.resetClip(graphics);
                    Canvas.fillRect(graphics, 16777215, 0, 0, Rng.screenWidth, Rng.screenHeight);
                    whiteFlashPending = false;
                    track.resetHorizon();
                } else {
                    drawBackground(graphics);

                    if (timeFrozen) {
                        // The band moves down as tripTimer falls. With a 200-pixel screen and
                        // tripTimer 2250, (750 * 200 / 3000) * 200 / 100 % 200 = 100. On every
                        // other row, lines within 70 pixels of bandY blend toward the band colour
                        // by distance, and the player is then drawn over the band.
                        bandY = (3000 - player.tripTimer) * 200 / 3000 * Rng.screenHeight / 100 % Rng.screenHeight;
                        for (short x = 0; x < Rng.screenHeight; x += 2) {
                            if (x > bandY - 70 && x <= bandY) {
                                graphics.setColor(Palette.blend(16711935, 4087250, (bandY - x) * 100 / 70));
                            } else if (x < bandY + 70 && x > bandY) {
                                graphics.setColor(Palette.blend(16711935, 4087250, (x - bandY) * 100 / 70));
                            } else {
                                graphics.setColor(4087250);
                            }
                            Canvas.drawLine(graphics, 0, x, Rng.screenWidth, x);
                        }
                        player.draw(graphics);
                    }

                    // Rocks fall screenHeight / 2 / 60 pixels per paint, twice that when boosting,
                    // until they pass the bottom edge by their frame height; rockfallTimer is held
                    // at 3000 while any rock moves. Map 6 draws them with image 145 and every
                    // other map with 252.
                    if (player.rockfallActive) {
                        for (int i = 0; i < 5; i++) {
                            if (player.rockfallTimer <= 3000 && fallingRocks[i][1] < Rng.screenHeight + Layout.debrisFrames[fallingRocks[i][2]][2]) {
                                if (player.boosting) {
                                    fallingRocks[i][1] += (Rng.screenHeight / 2 / 60L << 1);
                                } else {
                                    fallingRocks[i][1] += Rng.screenHeight / 2 / 60L;
                                }

                                player.rockfallTimer = 3000;
                            }

                            if (Menu.selectedMap == 6) {
                                Canvas.drawSprite(graphics, 145, fallingRocks[i][0], fallingRocks[i][1], Layout.debrisFrames[fallingRocks[i][2]][0], 0, Layout.debrisFrames[fallingRocks[i][2]][1], Layout.debrisFrames[fallingRocks[i][2]][2], 3);
                            } else {
                                Canvas.drawSprite(graphics, 252, fallingRocks[i][0], fallingRocks[i][1], Layout.debrisFrames[fallingRocks[i][2]][0], 0, Layout.debrisFrames[fallingRocks[i][2]][1], Layout.debrisFrames[fallingRocks[i][2]][2], 3);
                            }
                        }
                    }

                    Canvas.resetClip(graphics);

                    // Demo HUD: hints 1 to 5 from the checkpoint tables, the go image while
                    // cooldown is above 0 and no hint shows, and the item icon drawn 25 pixels
                    // higher.
                    if (MainGame.demo) {
                        boolean flag = false;
                        for (byte idx = 1; idx < checkpointDist.length; idx++) {
                            if (drawCheckpointHint(graphics, idx)) {
                                flag = true;
                            }
                        }

                        if (!flag && cooldown > 0) {
                            drawGo(graphics);
                        }
                        drawTargetIcon(graphics, -25);
                    } else {
                        switch (MainGame.mode) {
                            // Mode 4 HUD: the clock drawn 32 pixels higher, plus the bonus
                            // counter.
                            case 4: {
                                drawClock(graphics, 32);
                                Canvas.drawSprite(graphics, 243, Layout.timerPos[0][0], Layout.timerPos[0][1], 20);
                                Canvas.drawSprite(graphics, 109, Layout.timerPos[1][0], Layout.timerPos[1][1], Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
                                Menu.drawNumber(graphics, bonus, Layout.timerPos[2][0], Layout.timerPos[2][1]);
                                break;
                            }
                            default: {
                                // The hud block lets challenges 3 and 4, which draw their own
                                // place and warning, skip the checkpoint hint and item icon below
                                // while still drawing the flying icons.
                                hud: {
                                    switch (Menu.selectedChallenge) {
                                        // Challenge 0: the kind-2 and kind-7 rivals are shown on
                                        // the left and right with their places.
                                        case 0: {
                                            for (byte idx = 0; idx < vehicles.length; idx++) {
                                                switch (vehicles[idx].creatureKind) {
                                                    case 2:
                                                        Canvas.drawSprite(graphics, 187, 12, 27, 20);
                                                        Canvas.drawSprite(graphics, 175, 12 + Layout.iconOffsets[1][2][0], 27 + Layout.iconOffsets[1][2][1], 20);
                                                        Menu.drawPlaceBadge(graphics, idx, 55, 46, 24);
                                                        break;
                                                    case 7:
                                                        Canvas.drawSprite(graphics, 187, Rng.screenWidth - 12 - 40, 27, 20);
                                                        Canvas.drawSprite(graphics, 185, Rng.screenWidth - 12 - 40 + Layout.iconOffsets[1][7][0], 27 + Layout.iconOffsets[1][7][1], 20);
                                                        Menu.drawPlaceBadge(graphics, idx, Rng.screenWidth - 9, 46, 24);
                                                        break;
                                                }
                                            }
                                            drawLapCounter(graphics, 10);
                                            break;
                                        }
                                        case 1: {
                                            Canvas.drawSprite(graphics, 187, 12, 36, 20);
                                            Canvas.drawSprite(graphics, 171, 12 + Layout.iconOffsets[1][0][0], 36 + Layout.iconOffsets[1][0][1], 20);
                                            // Challenge 1: the player's lives on the left, and the
                                            // kind-7 rival's hit count on the right.
                                            drawIcon(graphics, lives, (short) 3);

                                            Canvas.drawSprite(graphics, 187, Rng.screenWidth - 12 - 40, 36, 20);
                                            Canvas.drawSprite(graphics, 185, Rng.screenWidth - 12 - 40 + Layout.iconOffsets[1][7][0], 36 + Layout.iconOffsets[1][7][1], 20);
                                            for (byte idx = 0; idx < vehicles.length; idx++) {
                                                if (vehicles[idx].creatureKind == 7) {
                                                    drawIcon(graphics, vehicles[idx].hits, (short) (Rng.screenWidth - 61));
                                                    break;
                                                }
                                            }
                                            break;
                                        }
                                        case 2:
                                            drawEntry(graphics, (byte) 4, (byte) 0);
                                            drawLapCounter(graphics, 17);
                                            break;
                                        case 3:
                                            drawEntry(graphics, (byte) 2, (byte) 7);
                                            drawLapCounter(graphics, 24);
                                            drawTargetIcon(graphics, 20);
                                            drawPlayerPlace(graphics);
                                            drawWarning(graphics);
                                            break hud;
                                        case 4: {
                                            for (byte idx = 0; idx < vehicleCount; idx++) {
                                                switch (vehicles[idx].creatureKind) {
                                                    case 4:
                                                        Canvas.drawSprite(graphics, 187, Rng.screenWidth - 51, 53, 20);
                                                        // Challenge 4: each rival's icon counts down from a
                                                        // base id by its hits; for example, the kind-4 rival
                                                        // with 1 hit shows 179.
                                                        Canvas.drawSprite(graphics, 180 - vehicles[idx].hits, Rng.screenWidth - 51 + Layout.iconOffsets[1][4][0], 53 + Layout.iconOffsets[1][4][1], 20);
                                                        break;
                                                    case 5:
                                                        Canvas.drawSprite(graphics, 187, 11, 53, 20);
                                                        Canvas.drawSprite(graphics, 182 - vehicles[idx].hits, 11 + Layout.iconOffsets[1][5][0], 53 + Layout.iconOffsets[1][5][1], 20);
                                                        break;
                                                    case 6:
                                                        Canvas.drawSprite(graphics, 187, centerX - 20, 53, 20);
                                                        Canvas.drawSprite(graphics, 184 - vehicles[idx].hits, centerX - 20 + Layout.iconOffsets[1][6][0], 53 + Layout.iconOffsets[1][6][1], 20);
                                                        break;
                                                }
                                            }
                                            drawBadgeBar(graphics);
                                            drawLapCounter(graphics, 29);
                                            drawTargetIcon(graphics, 20);
                                            drawPlayerPlace(graphics);
                                            drawWarning(graphics);
                                            break hud;
                                        }
                                        case 6:
                                            drawEntry(graphics, (byte) 7, (byte) 0);
                                            drawLapCounter(graphics, 17);
                                            break;
                                        default:
                                            // Default HUD: badge bar, clock, lives counter when
                                            // life pickups are on, and lap counter.
                                            drawBadgeBar(graphics);
                                            drawClock(graphics, 0);

                                            if (MainGame.lifePickupsOn) {
                                                // While blinkTimer is above 0, the counter is
                                                // skipped on even frames and each skip uses one
                                                // count, so 3 gives three gaps.
                                                if (blinkTimer <= 0 || frameCounter % 2 != 0) {
                                                    Canvas.drawSprite(graphics, 108, Layout.livesPos[0][0], Layout.livesPos[0][1], Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
                                                    Canvas.drawSprite(graphics, 109, Layout.livesPos[1][0], Layout.livesPos[1][1], Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
                                                    Menu.drawNumberFormatted(graphics, lives, Layout.livesPos[2][0], Layout.livesPos[2][1], true, false);
                                                } else {
                                                    blinkTimer--;
                                                }
                                            }

                                            drawLapCounter(graphics, 0);
                                            break;
                                    }

                                    drawPlayerPlace(graphics);
                                    drawWarning(graphics);

                                    boolean flag = false;
                                    // The checkpoint hint is shown only on map 0 variant 1 while
                                    // it is pending; when it is not drawn, the item icon is.
                                    if (MainGame.checkpointHintPending && Menu.selectedMap == 0 && Menu.selectedVariant == 1) {
                                        if (drawCheckpointHint(graphics, 0)) {
                                            hintDrawn = true;
                                            flag = true;
                                        }
                                    }

                                    if (!flag) {
                                        drawTargetIcon(graphics, 0);
                                    }

                                    // With no pickup feature on, this break leaves the mode switch
                                    // and skips the flying icons.
                                    if (!MainGame.lifePickupsOn && !MainGame.badgesOn && !MainGame.bonusPickupsOn) {
                                        break;
                                    }
                                }

                                // Flying icons are drawn at their current path step, offset by
                                // Canvas.pageY. Badge icons take x from their own column of
                                // Layout.badgeRows and y from its column 5.
                                for (byte idx = 0; idx < 5; idx++) {
                                    switch (pendingEvents[idx][0]) {
                                        case -1:
                                            break;
                                        case 0:
                                            Canvas.drawSprite(graphics, 108, centerX - Layout.lifeIconPath[pendingEvents[idx][1]][0], Layout.lifeIconPath[pendingEvents[idx][1]][1] + Canvas.pageY, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 3);
                                            break;
                                        case 7:
                                            Canvas.drawSprite(graphics, 117, centerX, Layout.rockfallIconY[pendingEvents[idx][1]] + Canvas.pageY, 0, 0, 18, 21, 3);
                                            break;
                                        default:
                                            tempInt = pendingEvents[idx][0] - 10;
                                            Canvas.drawSprite(graphics, 106, centerX + Layout.badgeRows[pendingEvents[idx][1]][tempInt], Layout.badgeRows[pendingEvents[idx][1]][5] + Canvas.pageY, Layout.badgeFrames[tempInt][0], Layout.badgeFrames[tempInt][1], Layout.badgeFrames[tempInt][2], Layout.badgeFrames[tempInt][3], 3);
                                            break;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                Canvas.endFrame();
                return;
            }
            case 5: {
                Canvas.beginFrame();

                drawBackground(graphics);
                // Closing fill: every other row from the top is drawn down to screenHeight *
                // greenTimer / 1500, for example 100 rows of a 200-pixel screen at 750 ms.
                if (finishedRound) {
                    tempInt = Rng.screenHeight * greenTimer / 1500;
                    for (int i = -Canvas.offsetY; i < tempInt; i += 2) {
                        Canvas.drawLine(graphics, 1934825, -Canvas.offsetX, i, Rng.screenWidth, i);
                    }

                    greenTimer += MainGame.frameTime;
                } else {
                    for (int i = 0; i < 4; i++) {
                        Canvas.setColor(graphics, rockets[i][5], rockets[i][6], rockets[i][7]);
                        // A rising rocket is a 3 by 6 rectangle. A burst draws four spokes while
                        // its radius r is below 50, plus eight dots of size max((100 - r) / 11,
                        // 1), for example 6 at r = 34. Four dots sit on the axes about 2r/3 out
                        // and four on the diagonals r/2 out.
                        if (rockets[i][4] == 0) {
                            Canvas.fillRect(graphics, rockets[i][0], rockets[i][1], 3, 6);
                        } else {
                            tempInt = Math.max((100 - rockets[i][4]) / 11, 1);
                            if (rockets[i][4] < 50) {
                                Canvas.drawLine(graphics, rockets[i][0] - rockets[i][4] / 2 + rockets[i][4] / 6, rockets[i][1], rockets[i][0] + rockets[i][4] / 2 - rockets[i][4] / 6, rockets[i][1]);
                                Canvas.drawLine(graphics, rockets[i][0], rockets[i][1] - rockets[i][4] / 2 + rockets[i][4] / 6, rockets[i][0], rockets[i][1] + rockets[i][4] / 2 - rockets[i][4] / 6);
                                Canvas.drawLine(graphics, rockets[i][0] - rockets[i][4] / 4, rockets[i][1] - rockets[i][4] / 4, rockets[i][0] + rockets[i][4] / 4, rockets[i][1] + rockets[i][4] / 4);
                                Canvas.drawLine(graphics, rockets[i][0] - rockets[i][4] / 4, rockets[i][1] + rockets[i][4] / 4, rockets[i][0] + rockets[i][4] / 4, rockets[i][1] - rockets[i][4] / 4);
                            }

                            Canvas.fillRect(graphics, rockets[i][0] - rockets[i][4] + rockets[i][4] / 3 - tempInt / 2, rockets[i][1] - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] + rockets[i][4] - rockets[i][4] / 3 - tempInt / 2, rockets[i][1] - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] - tempInt / 2, rockets[i][1] - rockets[i][4] + rockets[i][4] / 3 - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] - tempInt / 2, rockets[i][1] + rockets[i][4] - rockets[i][4] / 3 - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] - rockets[i][4] / 2 - tempInt / 2, rockets[i][1] - rockets[i][4] / 2 - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] + rockets[i][4] / 2 - tempInt / 2, rockets[i][1] + rockets[i][4] / 2 - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] - rockets[i][4] / 2 - tempInt / 2, rockets[i][1] + rockets[i][4] / 2 - tempInt / 2, tempInt, tempInt);
                            Canvas.fillRect(graphics, rockets[i][0] + rockets[i][4] / 2 - tempInt / 2, rockets[i][1] - rockets[i][4] / 2 - tempInt / 2, tempInt, tempInt);
                        }
                    }
                }
                break;
            }
            case 6: {
                // Pause menu rows are 24 pixels apart. Modes 0 and 3 skip entry 3 and start lower,
                // at 55. The method returns after entry 5, so this state ends without
                // Canvas.endFrame.
                switch (MainGame.mode) {
                    case 0:
                    case 3:
                        Menu.baseY = 55;
                        break;
                    default:
                        Menu.baseY = 43;
                        break;
                }

                Menu.drawBackground(graphics);
                tempInt = 0;
                byte idx = 0;
                while (idx <= 6) {
                    switch (idx) {
                        case 3:
                            switch (MainGame.mode) {
                                case 0:
                                case 3:
                                    idx++;
                            }
                    }

                    switch (idx) {
                        case 0: {
                            Menu.drawSlotAt(graphics, 203, Menu.baseY + 24 * tempInt, (byte) 0);
                            break;
                        }
                        case 1:
                            Menu.drawSlotAt(graphics, 43, Menu.baseY + 24 * tempInt, (byte) 1);
                            break;
                        case 2:
                            Menu.drawSlotAt(graphics, 19, Menu.baseY + 24 * tempInt, (byte) 2);
                            break;
                        case 3:
                            Menu.drawSlotAt(graphics, 215, Menu.baseY + 24 * tempInt, (byte) 3);
                            break;
                        case 4:
                            Menu.drawSlotAt(graphics, 204, Menu.baseY + 24 * tempInt, (byte) 4);
                            break;
                        case 5:
                            Menu.drawSlotAt(graphics, 20, Menu.baseY + 24 * tempInt, (byte) 5);
                            return;
                    }
                    idx++;
                    tempInt++;
                }
                return;
            }
            case 7: {
                // Options: two rows centred vertically under the title.
                Menu.baseY = (Rng.screenHeight - 48) / 2 - Canvas.offsetY;
                Menu.drawBackground(graphics);
                Menu.drawTitle(graphics, 19, 14 - Canvas.offsetY);
                Menu.drawSlotAt(graphics, 149, Menu.baseY, (byte) 0);
                Menu.drawSlotAt(graphics, 150, Menu.baseY + 24, (byte) 1);
                return;
            }
            case 8: {
                Menu.drawTextPage(graphics, 4);
                return;
            }
            case 9: {
                Menu.drawItemPage(graphics, 5 + (Menu.page << 1), 10);
                return;
            }
            case 10: {
                Menu.drawConfirm(graphics, 20);
                return;
            }
            case 11: {
                Menu.drawConfirm(graphics, 204);
                return;
            }
            case 12: {
                Menu.drawConfirm(graphics, 215);
                return;
            }
            default:
                return;
        }
        // Only states 0, 2, 3 and 5 reach this endFrame; states 1 and 4 end their frame
        // themselves, and states 6 to 12 draw none.
        Canvas.endFrame();
    }

    public final void drawBackground(Graphics graphics) {
        // Rebuilds the sprite list from scratch, then draws the sky layers and calls track.draw.
        // Each object in range gets: a depth in track units ahead of the player; a screenY from
        // the road height at that depth plus introOffsetY; a screenX from the road's centre shift
        // plus perspective times lateral; and a scale from the perspective two units nearer.
        Canvas.resetClip(graphics);
        spriteCount = 0;
        nextUndrawnSprite = null;
        spriteListHead = null;
        for (byte idx = 0; idx < vehicleCount; idx++) {
            if (vehicles[idx].active && inRange(vehicles[idx].position())) {
                int pos = vehicles[idx].position();
                int lateral = vehicles[idx].lateral / 100;
                // An object near the start while the player is near the end is moved one lap
                // ahead. With a lap of 200000, the player at 198000 and a car at 1000, 200000 -
                // 198000 + 1000 = 3000 < 10000, so the depth is (201000 - 198000) / 100 = 30.
                if (trackLength * 100 - player.position() + pos < 10000) {
                    pos += trackLength * 100;
                }

                int depth = (pos - player.position()) / 100;
                visibleSprites[spriteCount] = vehicles[idx];
                visibleSprites[spriteCount].depth = depth;
                visibleSprites[spriteCount].xOffset = lateral;
                visibleSprites[spriteCount].screenY = Track.groundY - track.getRoadY(depth) + introOffsetY;
                visibleSprites[spriteCount].screenX = Rng.screenWidth / 2 + (track.centerShift(depth) / 1000) + ((track.perspective(depth) * lateral) / 43000);
                visibleSprites[spriteCount].scale = track.perspective(depth - 2) / 500;
                visibleSprites[spriteCount].nextSprite = null;
                addSprite();
            }
        }

        // Static rows, walked from the end of the table.
        for (int i = MapEventTable.roadEvents[levelIndex].length - 1; i >= 0; i--) {
            if (MapEventTable.roadEvents[levelIndex][i].length <= 4 && inRange(MapEventTable.roadEvents[levelIndex][i][0] * 100) && !DataTables.isDisabled(MapEventTable.roadEvents[levelIndex][i][2])) {
                placeSprite(MapEventTable.roadEvents[levelIndex][i][0], i, Math.abs(MapEventTable.roadEvents[levelIndex][i][2]), MapEventTable.roadEvents[levelIndex][i][1], MapEventTable.roadEvents[levelIndex][i][2] > 0 ? 0 : 1);
            }
        }

        for (int i = 0; i < obstacleCount; i++) {
            if (obstacles[i] != null && (obstacles[i].index < 0 || !DataTables.isDisabled(MapEventTable.roadEvents[levelIndex][obstacles[i].index][2])) && inRange(obstacles[i].position())) {
                int pos = obstacles[i].trackPos;
                int kind = Math.abs(obstacles[i].kind);
                int lane = obstacles[i].lane;
                // Obstacle positions are in track units, so a lap is added as trackLength.
                if (trackLength * 100 - player.position() + pos * 100 < 10000) {
                    pos += trackLength;
                }
                int depth = pos - player.position() / 100;
                visibleSprites[spriteCount] = obstacles[i];
                visibleSprites[spriteCount].listIndex = i;
                visibleSprites[spriteCount].depth = depth;
                visibleSprites[spriteCount].xOffset = lane;
                visibleSprites[spriteCount].kind = kind;
                visibleSprites[spriteCount].screenY = Track.groundY - track.getRoadY(depth) + introOffsetY;
                visibleSprites[spriteCount].screenX = Rng.screenWidth / 2 + (track.centerShift(depth) / 1000) + ((track.perspective(depth) * lane) / 43000);
                visibleSprites[spriteCount].scale = track.perspective(depth - 2) / 500;
                visibleSprites[spriteCount].nextSprite = null;

                addSprite();
            }
        }

        // hudValues[3] is the player's position in track units. For each route row on the player's
        // segment or starting in range, [0] is the section start, [1] the largest offset to place
        // (section end or 100 units ahead), and [2] the smallest (the player's offset on its own
        // section, else 0).
        hudValues[3] = player.position() / 100;

        // Repeating roadside objects of each route section
        for (int i = RouteData.routeTable[levelIndex].length - 1; i >= 0; i--) {
            tempInt = RouteData.routeTable[levelIndex][i][0];
            if (tempInt != player.segment && !inRange(MapEventTable.roadSegments[levelIndex][tempInt][0] * 100 + 1)) {
                continue;
            }

            hudValues[0] = MapEventTable.roadSegments[levelIndex][tempInt][0];
            if (tempInt == player.segment) {
                hudValues[1] = Math.min(MapEventTable.roadSegments[levelIndex][tempInt + 1][0], hudValues[3] + 100) - hudValues[0];
                hudValues[2] = hudValues[3] - hudValues[0];
            } else {
                if (hudValues[0] < hudValues[3]) {
                    hudValues[1] = Math.min(MapEventTable.roadSegments[levelIndex][tempInt + 1][0], (hudValues[3] + 100) % trackLength) - hudValues[0];
                } else {
                    hudValues[1] = Math.min(MapEventTable.roadSegments[levelIndex][tempInt + 1][0], hudValues[3] + 100) - hudValues[0];
                }
                hudValues[2] = 0;
            }

            // Objects sit at spacing / 2 + k * spacing. With a section from 1000 to 1400, the
            // player at 1050 and spacing 40, [1] = min(1400, 1150) - 1000 = 150 and [2] = 50, so
            // offsets 60, 100 and 140 are placed, at 1060, 1100 and 1140.
            for (int j = RouteData.routeTable[levelIndex][i][3] / 2; j <= hudValues[1]; j += RouteData.routeTable[levelIndex][i][3]) {
                if (j < hudValues[2]) {
                    continue;
                }
                // Codes -5 to -1 and 400 place a mirrored pair, and -3 places four objects, two
                // per side. Any other code is itself the lane, with the side taken from the sign
                // of the kind.
                switch (RouteData.routeTable[levelIndex][i][2]) {
                    case -5:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -240, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 240, 1);
                        break;
                    case -4:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -500, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 500, 1);
                        break;
                    case -3:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -220, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -60, 1);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 60, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 220, 1);
                        break;
                    case -2:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -110, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 110, 1);
                        break;
                    case -1:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -280, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 280, 1);
                        break;
                    case 400:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), -400, 0);
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), 400, 1);
                        break;
                    default:
                        placeSprite(hudValues[0] + j, -1, Math.abs(RouteData.routeTable[levelIndex][i][1]), RouteData.routeTable[levelIndex][i][2], RouteData.routeTable[levelIndex][i][1] > 0 ? 0 : 1);
                        break;
                }
            }
        }

        if (track.horizon == 0) {
            track.resetHorizon();
        }

        if (Menu.selectedMap == 1) {
            backdropToBottom = true;
        }

        // On track type 6 the sky layers are drawn only while skyBandDrawn is true.
        if (Menu.selectedMap != 6 || skyBandDrawn) {
            // The far layer's bottom edge is the horizon minus horizonOffset, plus twice
            // introOffsetY, plus farLayerOffsetY; everything above the tile is filled with the
            // map's first sky colour.
            farLayerBottom = track.horizon - this.horizonOffset + (this.introOffsetY << 1) + this.farLayerOffsetY - 1;
            farLayerTop = farLayerBottom - this.farLayerWidth;
            if (nearLayerSprite != -1) {
                nearLayerBottom = track.horizon - this.horizonOffset * Layout.parallax[Menu.selectedMap] + (this.introOffsetY << 1) - 1;
            } else if (backdropToBottom && nearLayerSprite == -1) {
                nearLayerBottom = Rng.screenHeight;
            } else {
                nearLayerBottom = track.horizon + (this.introOffsetY << 1);
            }

            // The far layer scrolls 1 pixel per 2000 position units and the near layer 1 per 1000,
            // so the near one moves twice as fast; at position 100000 they are shifted by 50 and
            // 100.
            layerX = farLayerScrollX - player.position() / 2000;
            Canvas.drawSprite(graphics, farLayerSprite, layerX, farLayerBottom, 36);
            if (farLayerTop > 0) {
                Canvas.fillRect(graphics, Palette.skyColors[Menu.selectedMap][0][0], 0, 0, Rng.screenWidth, farLayerTop + 1);
            }

            // Without a near layer, the gap down to nearLayerBottom is filled with sky colour
            // bands of equal height, gap / count + 3, for example 18 pixels for a 60-pixel gap and
            // 4 colours. With a near layer, a single fill is used.
            if (nearLayerSprite == -1 && farLayerBottom < nearLayerBottom) {
                tempInt = (nearLayerBottom - farLayerBottom) / Palette.skyColors[Menu.selectedMap][1].length + 3;
                for (int i = 0; i < Palette.skyColors[Menu.selectedMap][1].length; i++) {
                    Canvas.fillRect(graphics, Palette.skyColors[Menu.selectedMap][1][i], 0, farLayerBottom + (tempInt * i), Rng.screenWidth, tempInt);
                }
            } else if (farLayerBottom < nearLayerBottom) {
                Canvas.fillRect(graphics, Palette.skyColors[Menu.selectedMap][1][0], 0, farLayerBottom, Rng.screenWidth, nearLayerBottom - farLayerBottom);
            }
            // Copies of the far layer are tiled left and right from layerX until the screen width is
            // covered.
            while (layerX > 0) {
                layerX -= farLayerHeight;
                Canvas.drawSprite(graphics, farLayerSprite, layerX, farLayerBottom, 36);
            }
            layerX = farLayerScrollX - player.position() / 2000;
            while (layerX + farLayerHeight < Rng.screenWidth) {
                layerX += farLayerHeight;
                Canvas.drawSprite(graphics, farLayerSprite, layerX, farLayerBottom, 36);
            }
            if (Menu.selectedMap == 3) {
                Canvas.drawSprite(graphics, 234, Rng.screenWidth - 36, track.horizon - 150, 3);
            }

            if (nearLayerSprite != -1) {
                layerX = nearLayerScrollX - player.position() / 1000;
                Canvas.drawSprite(graphics, nearLayerSprite, layerX, nearLayerBottom, 36);
                // The ground below the near layer is filled to the horizon, or to the screen
                // bottom when backdropToBottom is set.
                if (nearLayerBottom < track.horizon && !backdropToBottom) {
                    Canvas.fillRect(graphics, Palette.groundColors[Menu.selectedMap], 0, nearLayerBottom, Rng.screenWidth, track.horizon - nearLayerBottom + 1);
                } else if (nearLayerBottom < Rng.screenHeight && backdropToBottom) {
                    Canvas.fillRect(graphics, Palette.groundColors[Menu.selectedMap], 0, nearLayerBottom, Rng.screenWidth, Rng.screenHeight - nearLayerBottom + 1);
                }

                while (layerX > 0) {
                    layerX -= nearLayerHeight;
                    Canvas.drawSprite(graphics, nearLayerSprite, layerX, nearLayerBottom, 36);
                }
                layerX = nearLayerScrollX - player.position() / 1000;
                while (layerX + nearLayerHeight < Rng.screenWidth) {
                    layerX += nearLayerHeight;
                    Canvas.drawSprite(graphics, nearLayerSprite, layerX, nearLayerBottom, 36);
                }
            }

            backdropToBottom = false;
        }

        track.draw(graphics);
    }

    private static void drawIcon(Graphics graphics, byte value, short x) {
        // Counter at height 64: the label, the first Layout.digitFrames entry, then the number,
        // each placed at the previous one's right edge.
        Canvas.drawSprite(graphics, 108, x, 64, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
        short digitX = (short) (x + Layout.labelFrames[1][1]);
        Canvas.drawSprite(graphics, 109, digitX, 64, Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
        Menu.drawNumberFormatted(graphics, value, (short) (digitX + Layout.digitFrames[0][1]), 64, true, false);
    }

    private void drawEntry(Graphics graphics, byte kind, byte yOffset) {
        // Three hit icons for the rival of the given kind, at the left edge, the centre and the
        // right edge, offset by Layout.entryX. The first hits icons use 171 + 2 * kind and the
        // rest 172 + 2 * kind, so kind 4 with 2 hits draws 179, 179, 180. With no such car in the
        // race, all three use the second id.
        hudValues[0] = 0;

        for (byte sub = 0; sub < vehicleCount; sub++) {
            if (vehicles[sub].creatureKind == kind) {
                hudValues[0] = vehicles[sub].hits;
                break;
            }
        }

        for (byte sub = 0; sub < 3; sub++) {
            hudValues[1] = (sub == 0 ? 0 : (sub == 1 ? centerX : Rng.screenWidth)) + Layout.entryX[sub];
            Canvas.drawSprite(graphics, 187, hudValues[1], yOffset + 33, 20);
            Canvas.drawSprite(graphics, (sub < hudValues[0] ? 171 : 172) + (kind << 1), hudValues[1] + Layout.iconOffsets[1][kind][0], 33 + Layout.iconOffsets[1][kind][1] + yOffset, 20);
        }
    }

    private static void drawGo(Graphics graphics) {
        // Draws a 37 by 54 region of image 246 just left of the centre.
        Canvas.drawSprite(graphics, 246, centerX - 23, 98, 34, 0, 37, 54, 20);
    }

    private void drawMarker(Graphics graphics, byte kind, int percent) {
        // The marker is pressed at percent 0 or below. Otherwise the arrow above it is lifted
        // percent * 12 / 100 pixels, for example 6 at 50, up to 12 at 100.
        int lift;
        if (pressed = percent <= 0) {
            lift = 0;
        } else {
            lift = percent * 12 / 100;
        }
        if (pressed) {
            Canvas.drawSprite(graphics, 245, centerX + Layout.markerPos[kind][0], Layout.markerPos[kind][1] + 2, 15, 2, 15, 14, 20);
        } else {
            Canvas.drawSprite(graphics, 245, centerX + Layout.markerPos[kind][0], Layout.markerPos[kind][1], 0, 0, 15, 16, 20);
        }
        Canvas.drawSprite(graphics, 245, centerX + Layout.markerPos[kind][0] + 5, Layout.markerPos[kind][1] + 4 + (pressed ? 2 : 0), Layout.markerFrames[kind][0], Layout.markerFrames[kind][1], 6, 6, 20);
        Canvas.drawSprite(graphics, 246, centerX + Layout.markerPos[kind][0] - 9, Layout.markerPos[kind][1] - 35 - lift, 0, 0, 34, 41, 20);
    }

    private void drawPlayerPlace(Graphics graphics) {
        // The player's place badge sits in the bottom right corner.
        Menu.drawPlaceBadge(graphics, player.slot, Rng.screenWidth - 6, Rng.screenHeight - 18, 24);
    }

    private void drawBadgeBar(Graphics graphics) {
        // The two animated ends alternate between 18-pixel frames every 4 paints. In armored mode,
        // flashTimers[0] steps from 0 to 4 on even frames or while blinkOn, and only the badge
        // with that index is shown. Otherwise each collected badge shows, skipped on even frames
        // while its timer counts down.
        Canvas.drawSprite(graphics, 105, centerX, 0, 17);
        Canvas.drawSprite(graphics, 107, -50 + centerX, 0, ((18 * ((frameCounter % 8) / 4))), 0, 18, 32, 20);
        Canvas.drawSprite(graphics, 107, 56 + centerX, 0, ((18 * ((frameCounter % 8) / 4))), 32, 18, 24, 24);

        if (player.armored) {
            if (frameCounter % 2 == 0 || player.blinkOn) {
                ++flashTimers[0];
                if (flashTimers[0] > 4) {
                    flashTimers[0] = 0;
                }
            }
        }

        for (int i = 0; i < badgeCollected.length; i++) {
            if (!badgeCollected[i]) {
                continue;
            }

            if (!player.armored) {
                if (flashTimers[i] > 0 && frameCounter % 2 == 0) {
                    --flashTimers[i];
                    continue;
                }
            } else if (flashTimers[0] != i) {
                continue;
            }

            Canvas.drawSprite(graphics, 106, centerX + Layout.badgeFrames[i][4], Layout.badgeFrames[i][5], Layout.badgeFrames[i][0], Layout.badgeFrames[i][1], Layout.badgeFrames[i][2], Layout.badgeFrames[i][3], 20);
        }
    }

    private void drawClock(Graphics graphics, int y) {
        // Eight glyphs: positions 2 and 5 are the separator glyph digitRects[0], and the others
        // are the digits clockDigits[0..5] at digitRects[digit + 2]. Each glyph advances x by its
        // own width, and y is lifted by the argument.
        Canvas.drawSprite(graphics, 108, Layout.scorePos[0][0], Layout.scorePos[0][1] - y, Layout.labelFrames[0][0], 0, Layout.labelFrames[0][1], 21, 20);
        tempIndex = 0;
        tempInt = Layout.scorePos[1][0];

        for (byte idx = 0; idx < 8; idx++) {
            if ((idx + 1) % 3 == 0) {
                Canvas.drawSprite(graphics, 4, tempInt, Layout.scorePos[1][1] - y, Rects.digitRects[0][0], 0, Rects.digitRects[0][1], 13, 20);
                tempInt += Rects.digitRects[0][1];
            } else {
                Canvas.drawSprite(graphics, 4, tempInt, Layout.scorePos[1][1] - y, Rects.digitRects[clockDigits[tempIndex] + 2][0], 0, Rects.digitRects[clockDigits[tempIndex] + 2][1], 13, 20);
                tempInt += Rects.digitRects[clockDigits[tempIndex] + 2][1];
                tempIndex++;
            }
        }
    }

    /**
     * Shows laps as "current / lapTotal". lapsDone 0 shows 1, and lapsDone above lapTotal is capped at
     * lapTotal. A lapTotal of -1 hides the display.
     */
    private void drawLapCounter(Graphics graphics, int y) {
        if (lapTotal == -1) {
            return;

        }

        Canvas.drawSprite(graphics, 108, Layout.lapPos[0][0], Layout.lapPos[0][1] + y, Layout.labelFrames[2][0], 0, Layout.labelFrames[2][1], 21, 20);
        tempX = Layout.lapPos[1][0];

        // Digit d is digitRects[d + 2] and the slash is digitRects[1], so lapsDone 0 and 1 both
        // show 1. For example, lapsDone 2 with lapTotal 3 draws rects 4, 1 and 5, reading 2/3.
        if (player.lapsDone == 0) {
            tempDist = 3;
        } else if (player.lapsDone > lapTotal) {
            tempDist = lapTotal + 2;
        } else {
            tempDist = player.lapsDone + 2;
        }

        Canvas.drawSprite(graphics, 4, tempX, Layout.lapPos[1][1] + y, Rects.digitRects[tempDist][0], 0, Rects.digitRects[tempDist][1], 13, 20);
        tempX += Rects.digitRects[tempDist][1];
        Canvas.drawSprite(graphics, 4, tempX, Layout.lapPos[1][1] + y, Rects.digitRects[1][0], 0, Rects.digitRects[1][1], 13, 20);
        tempX += Rects.digitRects[1][1];
        Canvas.drawSprite(graphics, 4, tempX, Layout.lapPos[1][1] + y, Rects.digitRects[lapTotal + 2][0], 0, Rects.digitRects[lapTotal + 2][1], 13, 20);
    }

    private void drawWarning(Graphics graphics) {
        tempDist = player.position() / 100;
        scoreDigits[0] = player.segment;

        // Blinks on 3 of every 6 paints once the player is within 50 units of the next segment,
        // unless the track's current drift already has the sign of segments[1][1]. Image 111 is
        // used for a positive value and 110 for a negative one.
        if (!(frameCounter % 6 > 2 && tempDist + 50 >= MapEventTable.roadSegments[levelIndex][(scoreDigits[0] + 1) % routeLength][0]) || (track.curveDrift() > 0 && track.segments[1][1] > 0) || (track.curveDrift() < 0 && track.segments[1][1] < 0)) {
            return;
        }

        if (track.segments[1][1] > 0) {
            Canvas.drawSprite(graphics, 111, Rng.screenWidth / 2, 145, 3);
            return;
        }
        if (track.segments[1][1] < 0) {
            Canvas.drawSprite(graphics, 110, Rng.screenWidth / 2, 145, 3);
        }
    }

    private boolean drawCheckpointHint(Graphics graphics, int idx) {
        // Type 0 hints are skipped while shielded, and type 2 hints need a held item. The hint
        // shows while -200 < distance < range. Closer than near, the marker sinks: hint 1 at
        // distance 8000 gives 100 * (8000 - 6000) / (10000 - 6000) = 50, and at far or closer it
        // is pressed. Once passed, hint 0 clears the pending flag if it was shown. Returns whether
        // a marker was drawn.
        if (checkpointType[idx] == 0 && player.shielded) {
            return false;
        }

        if (checkpointType[idx] == 2 && player.heldItem == -1) {
            return false;
        }

        tempDist = checkpointDist[idx] - (player.trackPos + 200);
        if (tempDist > -200) {
            if (tempDist < checkpointRange[idx]) {
                if (tempDist <= checkpointNear[idx]) {
                    drawMarker(graphics, checkpointType[idx], (100 * (tempDist - checkpointFar[idx])) / (checkpointNear[idx] - checkpointFar[idx]));
                } else {
                    drawMarker(graphics, checkpointType[idx], (100));
                }
                return true;
            }
            return false;
        } else if (idx == 0 && hintDrawn) {
            MainGame.checkpointHintPending = false;
        }
        return false;
    }

    /**
     * Draws the player's target icon. rouletteTimer above -700 plays the intro slide. Its frame comes
     * from (-700 - rouletteTimer) / -58, clamped to 0 to 12.
     */
    private void drawTargetIcon(Graphics graphics, int y) {
        if (player.heldItem != -1) {
            if (player.rouletteTimer > -700) {
                // While rouletteTimer is above 0 the icons cycle, changing every 4 paints below
                // 1000 and every paint above. Icon 1 shows as 2 until itemOneUnlocked.
                if (player.rouletteTimer > 0) {
                    if (player.rouletteTimer < 1000) {
                        iconIndex = (byte) ((frameCounter + 20) % 40 / 4);
                    } else {
                        iconIndex = (byte) (frameCounter % 10);
                    }

                    if (iconIndex == 1 && !game.itemOneUnlocked) {
                        iconIndex = 2;
                    }

                    iconGrow = 0;
                } else {
                    iconIndex = player.heldItem;
                    // For example, rouletteTimer -350 gives (-700 + 350) / -58 = 6, so
                    // pulseSizes[6] is used.
                    iconGrow = Layout.pulseSizes[Math.max(0, Math.min((12), ((-700 - player.rouletteTimer) / -58)))];
                }
            } else {
                iconIndex = player.heldItem;
                iconGrow = 0;

                // A held item gets a different frame colour and three diagonal lines when it
                // cannot be used now, or when it is item 0 and findNearest finds no car ahead to
                // aim at.
                if (!player.blinkOn && (player.itemCooldown > 0 || player.shielded || player.hidden || player.disabled || player.fade || player.blocked || player.parked || player.attached || player.beingSwapped || player.swapping) || iconIndex == 0 && findNearest(player) == null) {
                    flashColor = 16711680;
                } else {
                    flashColor = 0;
                }
            }

            Canvas.fillRect(graphics, flashColor, centerX - 13 - 2 - iconGrow, 68 - iconGrow + y, 31 + (iconGrow << 1), 31 + (iconGrow << 1));
            // The icon sheet has 27-pixel cells, 5 per row, so item 7 is at x 54, y 27.
            Canvas.drawSprite(graphics, 118, centerX - 13, y + 70, 27 * (iconIndex % 5), iconIndex >= 5 ? 27 : 0, 27, 27, 20);
            if (flashColor == 16711680) {
                for (byte idx = 0; idx < 3; idx++) {
                    Canvas.drawLine(graphics, centerX - 10 - idx, y + 73, centerX + 10 - idx, y + 93);
                }
            }

            return;
        }

        // After use, the used item fades through Layout.fadeSizes, and the icon is no longer drawn
        // once its size drops below -4.
        if (player.rouletteTimer > -700 && player.usedItem != -1) {
            iconGrow = Layout.fadeSizes[Math.max(0, Math.min((12), ((-700 - player.rouletteTimer) / -58)))];
            Canvas.fillRect(graphics, 0, centerX - 13 - 2 - iconGrow, 68 - iconGrow + y, 31 + (iconGrow << 1), 31 + (iconGrow << 1));
            if (!(iconGrow < -4)) {
                Canvas.drawSprite(graphics, 118, centerX - 13, y + 70, 27 * (player.usedItem % 5), player.usedItem >= 5 ? 27 : 0, 27, 27, 20);
            }
        }
    }

    /**
     * Draws sprites from the far end down to depth + 20. Solid kinds are drawn first.
     * nextUndrawnSprite is then moved to the first sprite left undrawn, so the next call for a nearer
     * strip carries on from there.
     */
    public final void drawSprites(Graphics graphics, int depth) {
        spriteCursor = nextUndrawnSprite;

        // The first pass draws solid kinds beyond depth + 20 across the whole remaining list. The
        // second pass draws the other kinds, except special ones, up to the first sprite nearer
        // than depth + 20. While time is frozen, the player is left out because paint draws it
        // separately.
        for (; spriteCursor != null; spriteCursor = spriteCursor.nextSprite) {
            if (spriteCursor.depth >= depth + 20 && isSolid(Math.abs(spriteCursor.kind))) {
                spriteCursor.draw(graphics);
            }
        }

        spriteCursor = nextUndrawnSprite;

        if (timeFrozen) {
            while (spriteCursor != null) {
                if (spriteCursor != player) {
                    if (spriteCursor.depth < depth + 20) {
                        nextUndrawnSprite = spriteCursor;
                        return;
                    }

                    if (!isSolid(Math.abs(spriteCursor.kind)) && !isSpecial(Math.abs(spriteCursor.kind))) {
                        spriteCursor.draw(graphics);
                    }
                }

                spriteCursor = spriteCursor.nextSprite;
            }
        } else {
            while (spriteCursor != null) {
                if (spriteCursor.depth < depth + 20) {
                    nextUndrawnSprite = spriteCursor;
                    return;
                }

                if (!isSolid(Math.abs(spriteCursor.kind)) && !isSpecial(Math.abs(spriteCursor.kind))) {
                    spriteCursor.draw(graphics);
                }

                spriteCursor = spriteCursor.nextSprite;
            }
        }
    }

    /**
     * Walks from spriteListHead and draws only special kinds whose depth lies between lo and hi. It
     * stops at the first special kind nearer than lo.
     */
    public final void drawSpritesRange(Graphics graphics, int hi, int lo) {
        spriteCursor = spriteListHead;

        // The list runs farthest first, so stopping at the first special sprite below lo skips
        // only nearer ones.
        while (spriteCursor != null) {
            if (isSpecial(Math.abs(spriteCursor.kind))) {
                if (spriteCursor.depth >= lo && spriteCursor.depth <= hi) {
                    spriteCursor.draw(graphics);
                } else if (spriteCursor.depth < lo) {
                    return;
                }
            }

            spriteCursor = spriteCursor.nextSprite;
        }
    }

    private void drawTextBubble(Graphics graphics, int textId) {
        // Draws a box with a shadow offset by 2 pixels, a border and a pointer triangle on its
        // right, then the text. While text remains, the arrow shows for 3 of the 6 blink phases.
        Canvas.fillRect(graphics, 8792, 17 + Canvas.pageX, 44, 120, 120);
        Canvas.drawTriangle(graphics, 8792, (135 + Canvas.pageX), 87, 135 + Canvas.pageX, 93, (148 + Canvas.pageX), 93);
        Canvas.fillRect(graphics, 1611495, 19 + Canvas.pageX, 42, 120, 120);
        Canvas.drawBorder(graphics, 3981547, 20 + Canvas.pageX);
        Canvas.drawTriangle(graphics, 3981547, 137 + Canvas.pageX, 85, 137 + Canvas.pageX, 91, 150 + Canvas.pageX, 91);
        drawHeadlights(graphics);
        textComplete = Canvas.drawTextBlock(graphics, textId, 22 + Canvas.pageX, 102, 115, 120, textScrollLine, 3);

        if (!textComplete) {
            if (blinkPhase < 3) {
                Canvas.drawSprite(graphics, 194, centerX + 23, 168, 36);
            }
        }
    }

    private void drawHeadlights(Graphics graphics) {
        // blinkPhase cycles from 0 to 5 on each call. Phases 0 and 1 overlay Layout.tailLayout[1],
        // phases 2 and 3 tailLayout[2], and phases 4 and 5 nothing. drawTextBubble also calls
        // this, so the same phase times its arrow.
        if (blinkPhase < 5) {
            ++blinkPhase;
        } else {
            blinkPhase = 0;
        }

        Canvas.drawSprite(graphics, 133, centerX + 72 + slideOffset, 100, Layout.tailLayout[0][0], Layout.tailLayout[0][1], Layout.tailLayout[0][2], Layout.tailLayout[0][3], 33);
        if (blinkPhase / 2 != 2) {
            Canvas.drawSprite(graphics, 133, (centerX + 72 + Layout.tailLayout[1 + blinkPhase / 2][4]) + slideOffset, 100 + Layout.tailLayout[1 + blinkPhase / 2][5], Layout.tailLayout[1 + blinkPhase / 2][0], Layout.tailLayout[1 + blinkPhase / 2][1], Layout.tailLayout[1 + blinkPhase / 2][2], Layout.tailLayout[1 + blinkPhase / 2][3], 3);
        }
    }

    public final void addScroll(int step) {
        // Folds the previous step into scrollBase and keeps half of the new one. Starting from 0
        // and 0, addScroll(40) leaves base 0 and step 20, and addScroll(-10) then gives base 20
        // and step -5.
        scrollBase += scrollStep;
        scrollStep = step / 2;
    }

    private void updateView() {
        // The position is in hundredths and the segment bounds in units, so the quotient is
        // already a percent. A segment from 1000 to 1400 at position 120000 gives 20000 / 400 =
        // 50, and both layers sit halfway through the step.
        progress = Math.min((player.position() - (MapEventTable.roadSegments[levelIndex][player.segment][0] * 100)) / (MapEventTable.roadSegments[levelIndex][player.segment + 1][0] - MapEventTable.roadSegments[levelIndex][player.segment][0]), 100);
        farLayerScrollX = scrollBase + (scrollStep * progress) / 100;
        nearLayerScrollX = scrollBase + (scrollStep * progress) / 100;
        horizonOffset = track.horizonPos();
    }

    /**
     * clockDigits holds the clock as M M : S S . c c. Index 2 counts 0 to 5, which makes it the
     * tens of seconds. frameTime / 10 adds hundredths, so a 45 ms frame adds 4.
     */
    private void updateClock() {
        // Mode 4 counts down: hundredths are subtracted and borrows run upward. The time-out check
        // reads the minutes' ones digit before borrowing, so it ends the race on the tick after a
        // borrow drives that digit below 0.
        if (MainGame.mode == 4) {
            clockDigits[5] -= (MainGame.frameTime / 10L);
            if (clockDigits[1] < 0) {
                clockDigits[0] = 0;
                clockDigits[1] = 0;
                clockDigits[2] = 0;
                clockDigits[3] = 0;
                clockDigits[4] = 0;
                clockDigits[5] = 0;
                endRace();
                return;
            }

            while (clockDigits[5] < 0) {
                clockDigits[5] += 10;
                clockDigits[4]--;
            }

            while (clockDigits[4] < 0) {
                clockDigits[4] += 10;
                clockDigits[3]--;
            }

            while (clockDigits[3] < 0) {
                clockDigits[3] += 10;
                clockDigits[2]--;
            }

            while (clockDigits[2] < 0) {
                clockDigits[2] += 6;
                clockDigits[1]--;
            }
        } else {
            // Counting up, carries run from hundredths to the tens of minutes, which stop at 9.
            clockDigits[5] += (MainGame.frameTime / 10L);
            while (clockDigits[5] > 9) {
                clockDigits[5] -= 10;
                clockDigits[4]++;
            }

            while (clockDigits[4] > 9) {
                clockDigits[4] -= 10;
                clockDigits[3]++;
            }

            while (clockDigits[3] > 9) {
                clockDigits[3] -= 10;
                clockDigits[2]++;
            }

            while (clockDigits[2] > 5) {
                clockDigits[2] -= 6;
                clockDigits[1]++;
            }

            while (clockDigits[1] > 9) {
                clockDigits[1] -= 10;
                clockDigits[0] = clockDigits[0] < 9 ? (short) (byte) (clockDigits[0] + 1) : 9;
            }
        }
    }

    public final void spawnObstacle(Creature car) {
        // Drops a kind-21 obstacle 100 units ahead of the car, wrapped at the lap length; its lane
        // depends on the road kind there. Kinds 3, 19, 24 and 34 centre it, kinds 4, 25 and 33
        // cancel the drop, and kinds 13, 21 and 35 put it at ±150 on the car's side. Elsewhere it
        // takes the car's lane, pushed clear of nearby objects.
        Missile item;
        (item = new Missile(0, 0, 0)).trackPos = (car.position() / 100 + 100) % trackLength;
        item.kind = 21;

        switch (Track.kindAt(item.trackPos)) {
            case 3:
            case 19:
            case 24:
            case 34:
                item.lane = 0;
                break;
            case 4:
            case 25:
            case 33:
                return;
            case 13:
            case 21:
            case 35:
                if (car.lateral >= 0) {
                    item.lane = 150;
                } else {
                    item.lane = -150;
                }
                break;
            default:
                item.lane = car.lateral / 100;
                // A static row within 7 units whose lane is within half its width plus the kind-21
                // width moves the item to that row's lane plus the same distance. A row at lane 0
                // with width 40 and a kind-21 width of 20 give 40, so a car lane of 30 becomes 40.
                // The scan stops at the first row whose gap exceeds 7.
                for (byte idx = 0; idx < MapEventTable.roadEvents[levelIndex].length; idx++) {
                    if (!DataTables.isDisabled(MapEventTable.roadEvents[levelIndex][idx][2])) {
                        tempDist = Actor.gap(item.trackPos, MapEventTable.roadEvents[levelIndex][idx][0]);
                        if (tempDist > 7) {
                            break;
                        }
                        if (tempDist > -7) {
                            tempInt = (DataTables.entryKinds[Math.abs(MapEventTable.roadEvents[levelIndex][idx][2])][0] / 2) + DataTables.entryKinds[21][0];
                            if (Math.abs(item.lane - MapEventTable.roadEvents[levelIndex][idx][1]) <= tempInt) {
                                item.lane = MapEventTable.roadEvents[levelIndex][idx][1] + tempInt;
                            }
                        }
                    }
                }

                for (int i = 0; i < obstacleCount; i++) {
                    if (!DataTables.isDisabled(obstacles[i].kind)) {
                        tempDist = Actor.gap(item.trackPos, obstacles[i].trackPos);
                        if (tempDist >= 7 || tempDist <= -7) {
                            continue;
                        }

                        tempInt = (DataTables.entryKinds[Math.abs(obstacles[i].kind)][0] / 2) + DataTables.entryKinds[21][0];

                        if (Math.abs(item.lane - obstacles[i].lane) <= tempInt) {
                            item.lane = obstacles[i].lane + tempInt;
                        }
                    }
                }
        }

        // On map 1, an item more than 200 units off centre is not added.
        if (!((Menu.selectedMap == 1 && Math.abs(item.lane) * 100 > 20000))) {
            item.speed = 0;
            item.listIndex = addObstacle(item);
        }
    }

    public final int addObstacle(Missile obstacle) {
        // Appends the obstacle and returns its index, which callers store as listIndex; a full
        // list is first copied into one 10 slots larger.
        if (obstacleCount == obstacles.length) {
            Missile[] grown = new Missile[obstacleCount + 10];

            for (int i = 0; i < obstacleCount; i++) {
                grown[i] = obstacles[i];
            }

            grown[obstacleCount++] = obstacle;
            obstacles = grown;
            return obstacleCount - 1;
        } else {
            obstacles[obstacleCount++] = obstacle;
            return obstacleCount - 1;
        }
    }

    public final void removeObstacle(int idx) {
        // Shifts the later obstacles down one place and lowers their listIndex to match, then
        // nulls the freed last slot.
        if (idx != obstacleCount - 1) {
            for (; idx < obstacleCount; idx++) {
                if (idx == obstacleCount - 1) {
                    obstacles[idx] = null;
                    break;
                } else {
                    obstacles[idx] = obstacles[idx + 1];
                    obstacles[idx].listIndex--;
                }
            }
        } else {
            obstacles[idx] = null;
        }

        obstacleCount--;
    }

    /**
     * Disables a spawn entry by subtracting 1000 from its kind, which moves it below
     * DataTables.isDisabled. With done set, idx indexes the obstacles list and is mapped through
     * its index field to the spawn row. abortRound adds the 1000 back.
     */
    public final void markDone(int idx, boolean done) {
        if (!done) {
            MapEventTable.roadEvents[levelIndex][idx][2] -= 1000;
        } else {
            MapEventTable.roadEvents[levelIndex][obstacles[idx].index][2] -= 1000;
        }
    }

    public static int levelLength() {
        // Number of spawn rows of the current level.
        return MapEventTable.roadEvents[levelIndex].length;
    }

    private boolean inRange(int pos) {
        // Covers 4 units behind the player to 100 ahead, plus positions near the start that fall
        // within 100 units once the lap wraps. With a lap of 200000 and the player at 195000,
        // anything up to 5000 is also in range.
        return pos >= player.position() - 400 && pos <= player.position() + 10000 || pos <= player.position() + 10000 - trackLength * 100;
    }

    private void placeSprite(int trackPos, int index, int kind, int lane, int side) {
        // Slots that hold a vehicle or an obstacle from an earlier frame are replaced by a plain
        // Actor. Otherwise writing the fields below would move that vehicle or obstacle.
        if (visibleSprites[spriteCount] == null || visibleSprites[spriteCount] instanceof Creature || visibleSprites[spriteCount] instanceof Missile) {
            visibleSprites[spriteCount] = new Actor();
        }

        // The slot keeps the unwrapped position; only the depth uses the lap-shifted one.
        visibleSprites[spriteCount].trackPos = trackPos;
        if (trackLength * 100 - player.position() + trackPos * 100 < 10000) {
            trackPos += trackLength;
        }

        int depth = trackPos - player.position() / 100;

        visibleSprites[spriteCount].listIndex = index;
        visibleSprites[spriteCount].depth = depth;
        visibleSprites[spriteCount].xOffset = lane;
        visibleSprites[spriteCount].kind = kind;
        visibleSprites[spriteCount].side = side;
        visibleSprites[spriteCount].screenY = Track.groundY - track.getRoadY(depth) + introOffsetY;
        visibleSprites[spriteCount].screenX = Rng.screenWidth / 2 + ((track.centerShift(depth)) / 1000) + ((track.perspective(depth) * lane) / 43000);
        visibleSprites[spriteCount].scale = track.perspective(depth - 2) / 500;
        visibleSprites[spriteCount].nextSprite = null;
        addSprite();
    }

    // Inserts the current sprite into the list ordered by depth, farthest first
    private void addSprite() {
        if (nextUndrawnSprite != null) {
            prevSprite = null;
            spriteCursor = nextUndrawnSprite;

            // The new sprite goes before the first one at the same depth or nearer, so among equal
            // depths the latest added comes first.
            for (; spriteCursor != null; spriteCursor = spriteCursor.nextSprite) {
                if (visibleSprites[spriteCount].depth >= spriteCursor.depth) {
                    visibleSprites[spriteCount].nextSprite = spriteCursor;
                    break;
                }
                prevSprite = spriteCursor;
            }

            if (prevSprite != null) {
                prevSprite.nextSprite = visibleSprites[spriteCount];
            } else {
                nextUndrawnSprite = visibleSprites[spriteCount];
                spriteListHead = visibleSprites[spriteCount];
            }

        } else {
            nextUndrawnSprite = visibleSprites[spriteCount];
            spriteListHead = visibleSprites[spriteCount];
        }

        spriteCount++;
        if (spriteCount == visibleSprites.length) {
            Actor[] grown = new Actor[spriteCount + 10];

            for (byte idx = 0; idx < spriteCount; idx++) {
                grown[idx] = visibleSprites[idx];
            }

            visibleSprites = grown;
        }
    }

    public final Creature findNearest(Creature car) {
        // Returns the closest car 1 to 9999 position units ahead by Actor.gap that has none of the
        // excluded flags, or null. tempInt starts at a full lap, so any qualifying car beats it.
        tempVehicle = null;
        tempInt = trackLength * 100;

        for (byte idx = 0; idx < vehicleCount; idx++) {
            if (vehicles[idx] != car) {
                tempDist = Actor.gap(car, vehicles[idx]);
                if (tempDist > 0 && tempDist < 10000 && !(vehicles[idx].exiting) && !(vehicles[idx].disabled) && !(vehicles[idx].hidden) && !(vehicles[idx].blocked) && !(vehicles[idx].parked) && !(vehicles[idx].armored) && !(vehicles[idx].beingSwapped) && !(vehicles[idx].swapping) && !(vehicles[idx].idle) && tempDist < tempInt) {
                    tempVehicle = vehicles[idx];
                    tempInt = tempDist;
                }
            }
        }

        return tempVehicle;
    }

    public final boolean swapPlaces(Creature car, Creature other) {
        // Exchanges the race state of two unarmoured cars through a temporary Creature and three
        // takePlaceOf calls. When the pair straddles the half-lap mark, lapsDone moves by one
        // between them so each car keeps the lap count of the place it takes.
        if (!car.armored && !other.armored) {
            tempInt = trackLength * 100 / 2;
            tempDist = Actor.gap(car, other);
            if (tempDist >= 0) {
                if (car.trackPos > tempInt && other.trackPos < tempInt) {
                    other.lapsDone--;
                    car.lapsDone++;
                }
            } else {
                if (other.trackPos > tempInt && car.trackPos < tempInt) {
                    car.lapsDone--;
                    other.lapsDone++;
                }
            }

            tempVehicle = new Creature(this, -1);
            tempVehicle.takePlaceOf(car);
            car.takePlaceOf(other);
            other.takePlaceOf(tempVehicle);
            tempVehicle = null;

            // A car whose lapsDone has passed lapTotal has finished all its laps and leaves the
            // lane.
            if (car.lapsDone > lapTotal) {
                car.finishRace();
            } else if (other.lapsDone > lapTotal) {
                other.finishRace();
            }

            if (other == player || car == player) {
                whiteFlashPending = true;
                player.needsSync = true;
            }

            return true;
        } else {
            // With either car armoured nothing moves, and both swap flags are cleared.
            car.swapping = false;
            other.beingSwapped = false;
            return false;
        }
    }

    private static boolean isSolid(int kind) {
        // Kinds drawn in the first pass of drawSprites, ahead of the rest.
        switch (Math.abs(kind)) {
            case 2:
            case 5:
            case 6:
            case 25:
            case 26:
                return true;
        }

        return false;
    }

    private static boolean isSpecial(int kind) {
        // Kinds left to drawSpritesRange and skipped by drawSprites.
        switch (Math.abs(kind)) {
            case 45:
            case 49:
            case 53:
            case 69:
            case 70:
            case 72:
            case 86:
                return true;
        }

        return false;
    }

    public final void requestState(byte target) {
        // A request equal to the current state is ignored; otherwise the latest request in a tick
        // wins.
        if (target != state) {
            nextState = target;
        }
    }

    public final void applyStateChange() {
        // Music is switched off on entering the pause menu and when leaving it for racing or the
        // first help state.
        if (nextState == 6 || (state == 6 && (nextState == 4 || nextState == 8))) {
            MainGame.setMusic(false);
        }

        // savedSelection remembers which pause entry opened a sub-screen: 1 for state 8, 2 for 7,
        // 3 for 12, 4 for 11 and 5 for 10. Returning to state 6 puts the cursor back on that
        // entry.
        switch (nextState) {
            case 4:
                // Returning to racing from help opened during the race resets the saved entry.
                if (helpFromRace) {
                    Menu.savedSelection = 0;
                    helpFromRace = false;
                } else {
                    Menu.selection = (Menu.savedSelection < 0 ? 0 : Menu.savedSelection);
                }
                break;
            case 6:
                Menu.selection = (Menu.savedSelection < 0 ? 0 : Menu.savedSelection);
                break;
            case 7:
                Menu.selection = 0;
                Menu.savedSelection = 2;
                break;
            case 8:
                // Coming back to the first help state restores the page saved on entering state 9.
                if (state == 9) {
                    Menu.page = Menu.savedPage;
                    Menu.savedPage = 0;
                } else {
                    Menu.page = 0;
                    Menu.savedPage = 0;
                }

                Menu.savedSelection = 1;

                if (state == 4) {
                    leaveState();
                }
                break;
            case 9:
                Menu.savedPage = Menu.page;
                Menu.page = 0;
                break;

            case 10:
                Menu.savedSelection = 5;
                break;
            case 11:
                Menu.savedSelection = 4;
                break;
            case 12:
                Menu.savedSelection = 3;
                break;
        }

        // The order matters: exitState still sees the old state, and enterState sees the new one.
        exitState();
        state = nextState;
        nextState = -1;
        enterState();
        Menu.resetSlots();
        Canvas.flush();

        if (state == 6 || state == 4 || state == 8) {
            MainGame.stopMusic();
        }
    }

    private void exitState() {
        // Teardown for the state being left: state 2 restores the priority and saves, state 3
        // unloads the lamp image and lowers hurry, and state 6 unloads the pause images and saves,
        // then falls through to System.gc along with state 11.
        switch (state) {
            case 0:
                Rng.setSoftKeys((byte) 4, (byte) -1);
                break;
            case 2: {
                Rng.setPriority(0);
                game.save();
                break;
            }

            case 3:
                Canvas.unloadImage(196);
                leaveState();
                hurry = false;
                break;
            case 6:
                unloadPauseMenuImages();
                game.save();
            case 11:
                System.gc();
            default:
        }
    }

    private static void unloadPauseMenuImages() {
        Canvas.unloadImage(153);
        Canvas.unloadImage(154);
        Canvas.unloadImage(155);
        Canvas.unloadImage(160);
        Canvas.unloadImage(161);
        Rng.setSoftKeys((byte) 4, (byte) -1);
    }

    public final void dispose() {
        // Ends the round and unloads every image.
        abortRound(true);
    }

    /**
     * Ends a round. With unloadImages set it also unloads every image. It then restores the level's
     * spawn table so the next round starts with every entry active.
     */
    public final void abortRound(boolean unloadImages) {
        // A demo that reached the finish switches demo off, saves and clears the map selection.
        if (MainGame.demo && state == 5) {
            MainGame.demo = false;
            game.save();
            Menu.selectedMap = -1;
        }

        leaveState();
        if (unloadImages) {
            unloadAllImages();
        }

        // Kinds 30, 52 and 63 are stepped down by one, and any kind at -900 or below gets its 1000
        // back, so -992 returns to 8 and -1005 to -5. Both cases reset the row's last column to 0;
        // for the restored rows, only when the row has more than 3 columns.
        for (int i = 0; i < MapEventTable.roadEvents[levelIndex].length; i++) {
            switch (MapEventTable.roadEvents[levelIndex][i][2]) {
                case 30:
                case 52:
                case 63:
                    MapEventTable.roadEvents[levelIndex][i][2]--;
                    MapEventTable.roadEvents[levelIndex][i][MapEventTable.roadEvents[levelIndex][i].length - 1] = 0;
                    break;
                default:
                    if (MapEventTable.roadEvents[levelIndex][i][2] <= -900) {
                        MapEventTable.roadEvents[levelIndex][i][2] += 1000;
                        if (MapEventTable.roadEvents[levelIndex][i].length > 3) {
                            MapEventTable.roadEvents[levelIndex][i][MapEventTable.roadEvents[levelIndex][i].length - 1] = 0;
                        }
                    }
            }
        }

        // exitState runs last, for the current state.
        exitState();
    }
}
