import javax.microedition.lcdui.Graphics;

/**
 * A racer: the base of PlayerCar (driven by the keys) and Enemy (driven by Enemy.think).
 * Positions, lateral offsets and speeds are in hundredths of a track unit; a lap is
 * GameScreen.trackLength * 100. Timers are in milliseconds and run on MainGame.frameTime.
 *
 * Per frame GameScreen calls think() for every active car. think() runs handleInput(): the base
 * version steps the timers and animation, PlayerCar then reads the keys. Both subclasses end
 * the frame with updateState(), the physics step (speed, steering push, jumps, the move, laps,
 * road segments, gaps), and call decayCooldown() once per frame. Before the race tick() only
 * animates.
 */
public class Creature extends Actor {
    /** Creature kinds in the order the random pick and the rival list use. */
    public static byte[] kindOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /** Creature kinds in carousel order (Menu). */
    public static byte[] displayOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /** Car types in type-screen order (the same order as Menu's typeOrder). */
    public static byte[] typeSlots = {0, 1, 4, 5, 2, 6, 3, 7};
    /**
     * [type] = {speed, acceleration, handling}. Menu shows (typeStats + creatureStats + 1) * 10
     * percent, so each sum stays within 0..9.
     */
    public static byte[][] typeStats = {
            {1, 1, 1}, {2, 0, 1}, {0, 2, 1}, {1, 0, 2}, {2, 1, 0}, {0, 1, 2}, {2, 2, 0}, {3, 2, 2}
    };
    /** [kind] = {speed, acceleration, handling, attack behaviour 0..9}. */
    public static byte[][] creatureStats = {
            {2, 2, 2, 0}, {1, 3, 2, 2}, {2, 1, 3, 4}, {3, 1, 1, 3},
            {1, 2, 3, 7}, {2, 3, 1, 5}, {3, 2, 1, 8}, {3, 3, 2, 9}
    };

    /** Lateral offset past which the car is off the road and slows down. */
    private static final int ROAD_EDGE = 15000;
    /** Hard limit of the lateral offset. */
    private static final int WALL = 22000;
    /** Milliseconds of one frame of the main loop, used to estimate finishing times. */
    private static final int FRAME_MS = 50;

    public GameScreen game;
    /** Index in GameScreen.vehicles, i.e. race position (0 = leader); -1 for a temporary. */
    public byte slot;
    /** Creature kind 0..7. */
    public byte creatureKind;
    /** Car type 0..7 (row of typeStats). */
    public byte carType;
    public byte spawnKind;
    /** Body sprite set 0 or 1. */
    public int carIndex;
    /** Attack behaviour 0..9 (see attack()). */
    public int behavior;
    public int halfWidth = 3200;

    /** Position before this frame's move; GameScreen tests objects between it and position(). */
    public int prevPos;
    /** Sign of this frame's move. */
    public int direction;
    /** Row of the segment table the car is on. */
    public int segment;
    /** Sideways offset, 0 = road centre, positive = right on screen. */
    public int lateral;
    /** Collision width, written by GameScreen every frame. */
    public int reachLimit = 6400;

    public int speed;
    public int lastSpeed;
    /** Distance moved this frame. */
    public int moveSpeed;
    /** Top speed from the stats. */
    public int baseSpeed;
    /** Body bob in pixels. */
    public int bodyBob;
    private int accel = 6;
    private int handling = 500;
    private int turnFrames;
    private int catchUp;
    private int targetPos = -1;

    /** Height above the road; 0 on the ground, negative while sunk in a gap. */
    public int lift;
    private int liftSpeed;
    public int heightOffset;
    public int penaltyFrame;
    /** Timer of the timed state: stunned after a hit, or armored mode. */
    public int engageTime;
    public int lapsDone;
    public byte hits;
    public int pendingBoost;
    /** Time before the next attack may start. */
    public int attackDelay;
    /** Scratch value for Enemy. */
    public int distAhead;
    public int[] rangeInfo = new int[2];
    public Missile wreck;

    /** Item roulette timer: above 0 the roulette runs, 0..-700 the icon pulses or fades. */
    public int rouletteTimer = -700;
    public int usedItem = -1;
    public byte forcedItem = -1;
    /** Items cannot be used while this is above 0. */
    public int itemCooldown;

    /** Race pause of the player's trip; counted down here, ended by endTrip(). */
    public int tripTimer;
    public int rockfallTimer;
    public int introTimer;
    public int poseTimer;
    public boolean flipped;
    public int animTick;
    public int wheelFrame;
    public int phase;
    public int smokeTime;
    /** Splash frames 0..8; 9 = none. */
    public int splashFrame = 9;
    public int landFxLeft;
    public int hitFx;
    public int crashFx;
    public int landFxRight;

    // drawing
    public int sizeIndex = 2;
    public int[] clip = new int[0];
    public Creature blocker;
    public int halfHeight;
    public int armorWidth;
    public int bobBase;
    public int pitDepth;
    public int labelLift;
    public int baseSprite = 53;
    public int slideSprite = 5;
    public int offsetY;
    public int baseY;
    public int baseScreenY;
    public int topY;
    public int midY;
    public int detailLevel;
    public int facingSign = 1;
    public int flashPhase;
    public int centerOffset;
    public int[] sparkOffsets = new int[2];

    // carried across a gap
    public boolean sliding;
    public int slidePos;
    public int slideY;
    public int slideStep;
    public int slideTarget;
    public int returnStep;
    public int slideCount;

    public boolean active = true;
    public boolean idle;
    public boolean paused;
    public boolean hidden;
    public boolean slowed;
    public boolean stunned;
    public boolean locked;
    public boolean retreating;
    public boolean showRoad;
    public boolean blinkOn;
    public boolean boosting;
    public boolean braking;
    public boolean chasing;
    public boolean skidding;
    public boolean disabled;
    public boolean gone;
    public boolean pinned;
    public boolean finishing;
    public boolean parked;
    public boolean attached;
    public boolean shielded;
    public boolean armored;
    public boolean beingSwapped;
    public boolean swapping;
    public boolean ready;
    public boolean pendingLeave;
    public boolean hitLeft;
    public boolean hitRight;
    public boolean hitTop;
    public boolean fade;
    public boolean rockfallActive;
    public boolean suppressed;
    public boolean skipSparks;
    public boolean flatColor;
    public boolean arriving;
    /** In the air after a leap. */
    public boolean leaping;
    public boolean hasPenalty;
    public boolean blocked;
    public boolean exiting;
    public boolean limited;
    public boolean onBridge;
    public boolean wantsRestart;

    private long raceTime;
    private int crashTimer;
    private int hitTimer;
    private int boostTimer;
    private int shieldTimer;
    private int slowTimer;
    private int skidTimer;
    private int swapTimer;
    private Creature swapTarget;

    public Creature(GameScreen game, int slot) {
        this.game = game;
        this.slot = (byte) slot;
    }

    // ------------------------------------------------------------------ set-up

    /**
     * Stats from kind and type, grid place from the slot (leader in front, just before the
     * finish line), and a clean race state. Leaves active and idle to GameScreen.
     */
    public void setup() {
        // Out-of-range kinds or types fall back to row 0 instead of indexing past the tables.
        int k = creatureKind < 0 || creatureKind > 7 ? 0 : creatureKind;
        int t = carType < 0 || carType > 7 ? 0 : carType;
        // Kind 0 with type 0 gives a top speed of 250 + 10 * 3 = 280 hundredths per frame, accel 5
        // + 1 + 2 = 8 and handling 380 + 50 * 3 = 530.
        baseSpeed = 250 + 10 * (typeStats[t][0] + creatureStats[k][0]);
        accel = 5 + typeStats[t][1] + creatureStats[k][1];
        handling = 380 + 50 * (typeStats[t][2] + creatureStats[k][2]);
        behavior = creatureStats[k][3];
        chasing = behavior == 0 || behavior == 1;
        carIndex = (k + t) & 1;

        int s = slot < 0 ? 0 : slot;
        // With a 1000-unit track (lap 100000), slot 0 starts at 99200, slot 1 at 97700 and slot 2
        // at 96200. wrap keeps far-back slots non-negative. The first crossing of the line then
        // makes lapsDone 1.
        trackPos = wrap(game.trackLength * 100 - 800 - s * 1500);
        // The grid alternates sides: even slots start left of centre, odd slots right.
        lateral = s % 2 == 0 ? -4000 : 4000;
        prevPos = trackPos;
        direction = 0;
        speed = 0;
        moveSpeed = 0;
        lastSpeed = 0;
        lift = 0;
        liftSpeed = 0;
        lapsDone = 0;
        hits = 0;
        raceTime = 0;
        targetPos = -1;
        rouletteTimer = -700;
        // no attack in the first seconds of the race
        attackDelay = 3000 + s * 500;
        usedItem = -1;
        tripTimer = 0;
        sliding = false;
        endFall();
        clearHeldItem();
        resetState();
        resetFlags();
        // -1 makes locate() see a change, so limited, onBridge and the heading are set for the
        // start row.
        segment = -1;
        locate();
        centerSprites();
    }

    /** Clears the short-lived states: hits, crashes, boosts, shields, swaps. */
    public void resetState() {
        stunned = false;
        slowed = false;
        hasPenalty = false;
        blocked = false;
        leaping = false;
        skidding = false;
        boosting = false;
        shielded = false;
        swapping = false;
        beingSwapped = false;
        rockfallActive = false;
        engageTime = 0;
        crashTimer = 0;
        hitTimer = 0;
        boostTimer = 0;
        shieldTimer = 0;
        slowTimer = 0;
        skidTimer = 0;
        swapTimer = 0;
        if (swapTarget != null) {
            swapTarget.beingSwapped = false;
            swapTarget = null;
        }
        itemCooldown = 0;
        introTimer = 0;
        arriving = false;
    }

    /** Clears the race-outcome and special-mode flags (PlayerCar adds its own). */
    protected void resetFlags() {
        finishing = false;
        parked = false;
        gone = false;
        hidden = false;
        disabled = false;
        suppressed = false;
        exiting = false;
        blinkOn = false;
        armorWidth = 0;
        offsetY = 0;
        baseSprite = 53;
        slideSprite = 5;
    }

    /** Hook: PlayerCar's armored mode. */
    protected void enterArmoredMode() {
    }

    public void centerSprites() {
        centerOffset = 0;
        bobBase = 0;
    }

    /** Per frame: the centre offset drifts back to 0. */
    public void resetOffsets() {
        if (centerOffset > 0) {
            centerOffset--;
        } else if (centerOffset < 0) {
            centerOffset++;
        }
    }

    public void setOffset(int x, int y) {
        centerOffset = x;
        bobBase = y;
    }

    // ------------------------------------------------------------------ per frame

    /** Pre-race frame: animation only, plus a place swap that is under way. */
    public void tick() {
        stepAnimation();
        advanceSwap();
    }

    public void think() {
        // The key is read without consuming it; handleInput is skipped this frame, so the car gets
        // no steering from this press.
        if (this == game.player && MainGame.getPressedKey() == MainGame.CODE_LEFT_SOFT) {
            // The left soft key stays pending for GameScreen's pause check; the car still moves.
            stepTimers();
            updateState();
            return;
        }
        handleInput();
    }

    /** Base part of the frame's control: timers and animation. PlayerCar reads the keys after it. */
    public void handleInput() {
        stepTimers();
    }

    private void stepTimers() {
        stepAnimation();
        tickEngage();
        advanceSwap();
        hitLeft = false;
        hitRight = false;
        if (!idle && !finishing && !gone && (this != game.player || !game.timeFrozen)) {
            // The race clock of GameScreen.updateClock, in whole hundredths. It stands while the
            // player's trip pauses the race, when only the player thinks.
            raceTime += MainGame.frameTime / 10L * 10L;
        }
        if (introTimer > 0) {
            introTimer -= (int) MainGame.frameTime;
            if (introTimer < 0) {
                introTimer = 0;
            }
        }
        arriving = introTimer > 0;
        if (tripTimer > 0) {
            tripTimer -= (int) MainGame.frameTime;
            if (tripTimer <= 0) {
                tripTimer = 0;
                endTrip();
                requestSync();
            }
        }
        if (rouletteTimer > -700) {
            int before = rouletteTimer;
            rouletteTimer -= (int) MainGame.frameTime;
            if (rouletteTimer < -700) {
                rouletteTimer = -700;
            }
            // When the roulette runs out, the player's item is rolled again. The demo always gets
            // item 0.
            if (before > 0 && rouletteTimer <= 0 && this == game.player && game.player.heldItem != -1) {
                // Masking the sign bit keeps the value non-negative before %, so the item is 0..9.
                game.player.heldItem = MainGame.demo ? 0 : (byte) ((Rng.random.nextInt() & 0x7fffffff) % 10);
            }
        }
        if (this == game.player) {
            // The others stand still while the player's trip pauses the race.
            for (int i = 0; i < game.vehicles.length; i++) {
                if (game.vehicles[i] != null && game.vehicles[i] != this) {
                    // This is written every frame, so the others resume the frame after timeFrozen
                    // clears.
                    game.vehicles[i].paused = game.timeFrozen;
                }
            }
        }
    }

    /** Animation counters; PlayerCar skips them while it waits at the start. */
    public void stepAnimation() {
        // 30000 is a multiple of 2, 4 and 8, so the % patterns below continue without a jump when
        // the counter wraps.
        animTick = (animTick + 1) % 30000;
        if (moveSpeed != 0 && animTick % 2 == 0) {
            wheelFrame = (wheelFrame + 1) % 4;
        }
        bodyBob = moveSpeed != 0 && lift == 0 ? animTick / 2 % 2 : 0;
        phase = (phase + 1) % 4;
        if (hasPenalty || blocked) {
            poseTimer += (int) MainGame.frameTime;
            if (poseTimer >= 600) {
                poseTimer = 0;
                flipped = false;
            }
        } else {
            poseTimer = 0;
            flipped = false;
        }
        penaltyFrame = hasPenalty || blocked ? animTick % 8 : 0;
        // An effect started at 1 counts 1..7 and then drops to 0; 0 stays 0 until it is started
        // again.
        landFxLeft = landFxLeft > 0 && landFxLeft < 7 ? landFxLeft + 1 : 0;
        hitFx = hitFx > 0 && hitFx < 7 ? hitFx + 1 : 0;
        crashFx = crashFx > 0 && crashFx < 7 ? crashFx + 1 : 0;
        landFxRight = landFxRight > 0 && landFxRight < 7 ? landFxRight + 1 : 0;
        // splashFrame is set to 0 on landing and climbs to 9, which means no splash.
        if (splashFrame < 9) {
            splashFrame++;
        }
        if (smokeTime > 0) {
            smokeTime -= (int) MainGame.frameTime;
        }
        resetOffsets();
    }

    /** Counts the timed state down; at 0 a stun ends, and so does armored mode. */
    public void tickEngage() {
        if (engageTime > 0) {
            engageTime -= (int) MainGame.frameTime;
            if (engageTime <= 0) {
                engageTime = 0;
                stunned = false;
                if (armored) {
                    armored = false;
                    armorWidth = 0;
                    offsetY = 0;
                    baseSprite = 53;
                    slideSprite = 5;
                }
            }
        }
        // In armored mode the car blinks during its last 2 s.
        blinkOn = armored && engageTime < 2000;
    }

    /** The race timers; each subclass calls this once per frame. */
    public void decayCooldown() {
        int dt = (int) MainGame.frameTime;
        if (attackDelay > 0) {
            attackDelay -= dt;
        }
        if (itemCooldown > 0) {
            itemCooldown -= dt;
        }
        // blocked stays set only while crashTimer is 600 or more. A 1200 ms crash stops the car
        // for about 600 ms, and the rest of the timer still lets it drive through objects. A
        // blocked flag set without the timer clears on the next frame.
        if (crashTimer > 0 && (crashTimer -= dt) <= 0) {
            blocked = false;
        } else if (crashTimer < 600) {
            blocked = false;
        }
        if (hitTimer > 0 && (hitTimer -= dt) <= 0) {
            hasPenalty = false;
        }
        if (boostTimer > 0 && (boostTimer -= dt) <= 0) {
            boosting = false;
        }
        if (shieldTimer > 0 && (shieldTimer -= dt) <= 0) {
            shielded = false;
        }
        if (slowTimer > 0 && (slowTimer -= dt) <= 0) {
            slowed = false;
        }
        if (skidTimer > 0 && (skidTimer -= dt) <= 0) {
            skidding = false;
        }
        // A pending boost waits while the car is retreating or stunned, and starts on the first
        // frame it is free.
        if (pendingBoost > 0 && !retreating && !stunned) {
            pendingBoost = 0;
            startBoost(1500);
        }
    }

    /** The physics step of the frame. */
    public void updateState() {
        // prevPos is set before the idle exit, so an idle car sweeps no distance for object tests.
        prevPos = trackPos;
        if (idle) {
            moveSpeed = 0;
            direction = 0;
            return;
        }
        if (sliding) {
            updateSlide();
            if (!sliding) {
                endFall();
            }
        } else {
            updateSpeed();
        }

        if (!sliding && lift <= 0) {
            // Curves push the car outward, harder the faster it goes.
            lateral -= row(segment)[1] * speed / 1500;
        }
        if (lateral > WALL) {
            lateral = WALL;
        } else if (lateral < -WALL) {
            lateral = -WALL;
        }

        // A jump's liftSpeed 9 gives lift 9, 17, 24 … up to a peak of 45 and back to 0 on the 19th
        // frame. A sunk car (lift -20, liftSpeed 0) is not moved here.
        if (liftSpeed > 0 || lift > 0) {
            lift += liftSpeed;
            liftSpeed--;
            if (lift <= 0) {
                land();
            }
        }

        trackPos += moveSpeed;
        direction = moveSpeed;
        int lap = game.trackLength * 100;
        // Only one lap is added or removed per frame, so this relies on moveSpeed staying below a
        // lap.
        if (trackPos >= lap) {
            trackPos -= lap;
            startLap(true);
        } else if (trackPos < 0) {
            trackPos += lap;
            // Going back over the line un-counts the lap and starts the search at the highest row
            // locate() uses.
            lapsDone--;
            segment = routeRows() - 2;
        }
        locate();

        // Gap segments only catch a car that is on the ground and not already being carried.
        if (!sliding && lift == 0 && !gone) {
            switch (row(segment)[3]) {
                case 4:
                case 18:
                case 25:
                case 33:
                    fall();
                    break;
                default:
                    break;
            }
        }
    }

    /** Speed for this frame, moving toward the top speed allowed right now. */
    public void updateSpeed() {
        int top = baseSpeed;
        if (boosting) {
            // The factors multiply. For example, 280 boosted is 364, and off the road that becomes
            // 218.
            top = top * 13 / 10;
        }
        if (Math.abs(lateral) > ROAD_EDGE) {
            top = top * 6 / 10;
        }
        if (slowed || retreating || stunned || hasPenalty) {
            top = top / 2;
        }
        if (catchUp > 0) {
            top = top * 115 / 100;
        } else if (catchUp < 0) {
            top = top * 80 / 100;
        }
        // catchUp holds for one frame only, so the rubber band must be called again each frame to
        // keep working.
        catchUp = 0;
        if (targetPos >= 0) {
            // The cap shrinks as the target nears: 8000 hundredths away allows 1000. A target
            // behind gives a negative gap, so the car stops and waits.
            top = Math.min(top, Math.max(0, Actor.gap(trackPos, targetPos) / 8));
        }
        if (braking || finishing || blocked) {
            top = 0;
        }
        if (speed < top) {
            speed = Math.min(top, speed + accel);
        } else if (speed > top) {
            // Slowing to a lower cap is twice as fast as speeding up.
            speed = Math.max(top, speed - 2 * accel);
        }
        moveSpeed = speed;
    }

    /** Hook: called whenever the segment changes (Enemy reads the curve of the new one). */
    protected void updateHeading() {
    }

    /**
     * A new lap starts at segment 0. With countLap the lap is counted; a car that has now run
     * all its laps finishes. Returns whether the car goes on racing.
     */
    public boolean startLap(boolean countLap) {
        segment = 0;
        updateHeading();
        if (this == game.player) {
            requestSync();
        }
        if (countLap) {
            lapsDone++;
            if (game.lapTotal == -1) {
                // Lap-less races (but for bonus mode, which runs on its clock) end by
                // taking the last car out.
                if (MainGame.mode != 4) {
                    game.eliminateLast(this);
                }
            } else if (lapsDone > game.lapTotal) {
                finishRace();
            }
        }
        return !finishing && !gone;
    }

    /** Finds the segment row holding trackPos. */
    private void locate() {
        int last = routeRows() - 2;
        int s = segment < 0 || segment > last ? 0 : segment;
        // After a wrap back to the lap start, the search begins again from row 0.
        if (s > 0 && trackPos < row(s)[0] * 100) {
            s = 0;
        }
        // Rows hold their start in whole units; row routeRows() - 1 is only ever read as the end
        // bound.
        while (s < last && trackPos >= row(s + 1)[0] * 100) {
            s++;
        }
        if (s != segment) {
            segment = s;
            switch (row(s)[3]) {
                case 3:
                case 19:
                case 24:
                case 34:
                    limited = true;
                    onBridge = false;
                    break;
                case 1:
                case 10:
                    limited = false;
                    onBridge = true;
                    break;
                default:
                    limited = false;
                    onBridge = false;
                    break;
            }
            updateHeading();
            if (this == game.player) {
                requestSync();
            }
        }
    }

    private short[] row(int s) {
        short[][] rows = MapEventTable.roadSegments[GameScreen.levelIndex];
        // Out-of-range indices are clamped to the first or last row, so -1 reads row 0.
        return rows[s < 0 ? 0 : s >= rows.length ? rows.length - 1 : s];
    }

    private int routeRows() {
        return MapEventTable.roadSegments[GameScreen.levelIndex].length;
    }

    private int wrap(int pos) {
        int lap = game.trackLength * 100;
        // % can be negative in Java; one added lap brings the result into 0..lap-1.
        pos %= lap;
        return pos < 0 ? pos + lap : pos;
    }

    // ------------------------------------------------------------------ steering and actions

    /** No steering this frame. */
    public void steerStraight() {
        resetTurn();
    }

    /** Moves toward positive lateral (right on screen). */
    public void steerRight() {
        advanceTurn();
        // With handling 530, the first frame moves 530 * 3 / 6 = 265, and from the fourth frame on
        // it moves 530.
        lateral += handling * (2 + turnFrames) / 6;
    }

    /** Moves toward negative lateral (left on screen). */
    public void steerLeft() {
        advanceTurn();
        lateral -= handling * (2 + turnFrames) / 6;
    }

    /** Steering builds up over the first frames a direction is held. */
    public void advanceTurn() {
        if (turnFrames < 4) {
            turnFrames++;
        }
    }

    public void resetTurn() {
        turnFrames = 0;
    }

    /** A leap with a burst of speed; only from the ground. */
    public void jump() {
        // Only from rest on the ground: no second jump is possible mid-air, and none while sunk.
        if (lift == 0 && liftSpeed == 0 && !sliding && !idle && !finishing) {
            liftSpeed = 9;
            leaping = true;
            // The burst never lifts speed above the boosted top speed.
            speed = Math.min(speed + 25, baseSpeed * 13 / 10);
        }
    }

    /** Brakes hard for one frame. */
    public void brakeHard() {
        speed = Math.max(0, speed - 3 * accel);
    }

    /** Steadies the car: a running stun, crash, skid or slow-down ends. */
    public void recover() {
        stunned = false;
        hasPenalty = false;
        blocked = false;
        skidding = false;
        slowed = false;
        hitTimer = 0;
        crashTimer = 0;
        skidTimer = 0;
        slowTimer = 0;
    }

    public void nudgeLeft() {
        lateral -= 300;
    }

    public void nudgeRight() {
        lateral += 300;
    }

    /** Rubber band: too far ahead of the player. */
    public void slowDownAhead() {
        catchUp = -1;
    }

    /** Rubber band: too far behind the player. */
    public void speedUpBehind() {
        catchUp = 1;
    }

    /** Scripted target position (GameScreen's demo): the car speeds up or waits to reach it. */
    public void setTarget(int pos) {
        targetPos = wrap(pos);
    }

    private void land() {
        lift = 0;
        liftSpeed = 0;
        leaping = false;
        landFxLeft = 1;
        landFxRight = 1;
        switch (Menu.selectedMap) {
            case 0:
            case 2:
            case 6:
            case 8:
                splashFrame = 0;
                break;
            default:
                break;
        }
    }

    /** Drove into a gap: sinks and is carried to the next road segment. */
    private void fall() {
        // A gap target at or behind the car is taken as a lap ahead, so dist is always positive.
        int dist = Actor.gap(trackPos, game.track.nextVisibleDistance(segment));
        if (dist <= 0) {
            dist += game.trackLength * 100;
        }
        speed = 0;
        moveSpeed = 0;
        crashTimer = 1500;
        slidePos = 0;
        slideY = 0;
        lift = -20;
        pinned = true;
        locked = true;
        fade = true;
        if (this == game.player) {
            startTrip();
        }
        beginSlide(dist);
        // The base beginSlide never sets sliding, so the pin and fade are undone at once after the
        // car is moved.
        if (!sliding) {
            endFall();
        }
    }

    private void endFall() {
        lift = 0;
        pinned = false;
        locked = false;
        fade = false;
    }

    /** Carried `dist` ahead; the base places the car there at once (PlayerCar slides). */
    public void beginSlide(int dist) {
        setPosition(trackPos + dist);
    }

    public void updateSlide() {
        sliding = false;
    }

    // ------------------------------------------------------------------ position

    public int position() {
        return trackPos;
    }

    /** Places the car; positions past the lap (or below 0) wrap. */
    public void setPosition(int pos) {
        // The raw pos, not the wrapped one, decides below whether the finish line was crossed.
        // Only one lap is counted, however far pos goes.
        trackPos = wrap(pos);
        prevPos = trackPos;
        lift = 0;
        liftSpeed = 0;
        leaping = false;
        segment = -1;
        // Moving across the finish line changes the lap count.
        if (pos >= game.trackLength * 100) {
            startLap(true);
        } else if (pos < 0) {
            lapsDone--;
        }
        // startLap sets segment to 0, so it is cleared again to make locate() re-read the row's
        // flags.
        segment = -1;
        locate();
        refreshView();
    }

    /** The player's view jumped: the track is rebuilt around the new place. */
    public void refreshView() {
        if (this == game.player && game.track != null) {
            game.track.build();
            requestSync();
        }
    }

    /** Hook: the player's track view must be synced. */
    public void requestSync() {
    }

    /** Laps and position in one number, for the race order. */
    public int progress() {
        if (finishing) {
            // finished cars stay ahead of every car still racing, earlier finishers first
            return Integer.MAX_VALUE / 2 - (int) (raceTime / 10);
        }
        return lapsDone * game.trackLength * 100 + trackPos;
    }

    /**
     * Race time in ms. A car still racing gets its time so far plus the rest of the race at its
     * top speed; a car taken out ranks behind every car that is still in.
     */
    public long elapsedTime() {
        if (gone) {
            // 3600000 ms is one hour. Among retired cars, the one that raced longer gets the
            // smaller value.
            return 3600000L - raceTime;
        }
        if (finishing) {
            return raceTime;
        }
        int lap = game.trackLength * 100;
        int goal;
        if (game.lapTotal >= 0) {
            // The goal is lapTotal + 1 crossings of the line, matching the finish test in
            // startLap.
            goal = (game.lapTotal + 1) * lap;
        } else {
            goal = 0;
            for (int i = 0; i < game.vehicles.length; i++) {
                if (game.vehicles[i] != null && !game.vehicles[i].finishing) {
                    goal = Math.max(goal, game.vehicles[i].progress());
                }
            }
            goal += lap;
        }
        int left = Math.max(0, goal - progress());
        // For example, 10000 hundredths left at top speed 280 adds 10000 * 50 / 280 = 1785 ms. The
        // long product avoids int overflow.
        return raceTime + (long) left * FRAME_MS / Math.max(baseSpeed, 1);
    }

    /** Takes over the other car's place on the track (not its laps). */
    public void takePlaceOf(Creature other) {
        trackPos = other.trackPos;
        prevPos = other.prevPos;
        direction = other.direction;
        segment = other.segment;
        lateral = other.lateral;
        lift = 0;
        liftSpeed = 0;
        leaping = false;
        // Temporaries (slot -1) skip the heading and view updates.
        if (slot >= 0) {
            updateHeading();
            refreshView();
        }
    }

    // ------------------------------------------------------------------ race end

    /** Done with the race: all laps run (or, for the player, ended by GameScreen). */
    public void finishRace() {
        if (finishing || game.lapTotal == -1) {
            // lap-less races have no finish
            return;
        }
        finishing = true;
        parked = true;
        releaseResources();
        beginExit();
    }

    /** Taken out of the race; an eliminated car leaves its wreck on the road. */
    public void retire() {
        if (wreck != null) {
            // Obstacles are kept in whole units, and the car in hundredths.
            wreck.trackPos = trackPos / 100;
            wreck.lane = lateral / 100;
            wreck.kind = 20;
            wreck.listIndex = game.addObstacle(wreck);
        }
        gone = true;
        hidden = true;
        parked = true;
        disabled = true;
        suppressed = true;
        speed = 0;
        releaseResources();
    }

    /** A shielded car survives elimination: the shield breaks instead. */
    public void breakShield() {
        shielded = false;
        shieldTimer = 0;
        wreck = null;
    }

    public void releaseResources() {
        wreck = null;
        blocker = null;
        clip = new int[0];
    }

    /** Ends the player's lane-leave effect (GameScreen's pending event 7). */
    public void stopRockfall() {
        rockfallActive = false;
    }

    // hooks PlayerCar fills in
    public void beginExit() {
    }

    public void startTrip() {
    }

    public void endTrip() {
    }

    protected void initTimerDefault() {
    }

    protected void setTimerDefault() {
    }

    // ------------------------------------------------------------------ contact and objects

    /** Contact with another car: they push apart and the one behind loses speed. */
    public void bumpInto(Creature other) {
        if (!other.active || other.parked || other.hidden || other.disabled || other.idle || other.blocked) {
            return;
        }
        int d = Actor.gap(this, other);
        int side = other.lateral - lateral;
        // Contact means within 250 hundredths along the track, under 5600 apart sideways and
        // within 25 in height.
        if (Math.abs(d) > 250 || Math.abs(side) >= 5600 || Math.abs(lift - other.lift) > 25) {
            return;
        }
        int push = side >= 0 ? 500 : -500;
        lateral -= push;
        other.lateral += push;
        if (side >= 0) {
            hitRight = true;
            other.hitLeft = true;
        } else {
            hitLeft = true;
            other.hitRight = true;
        }
        // A gap of 0 or more means other is level or ahead, so this car is the one behind and
        // loses 15%.
        Creature back = d >= 0 ? this : other;
        back.speed = back.speed * 85 / 100;
    }

    /**
     * An object overlaps the car this frame. index is an event row (fromObstacles false) or a
     * slot of GameScreen.obstacles; range is the object's lateral minus the car's, position is
     * in hundredths, kind is the absolute kind.
     */
    public void touchObject(int index, int range, int limit, int position, int kind, boolean fromObstacles) {
        if (finishing || gone || idle) {
            return;
        }
        short[][] events = MapEventTable.roadEvents[GameScreen.levelIndex];
        // Route objects come in with a route row index; only event rows just passed to
        // Actor.select() at their own position are event rows.
        boolean eventRow = !fromObstacles && index == Actor.selected && index < events.length
                && events[index][0] * 100 == position;
        boolean player = this == game.player;
        boolean airborne = lift > 10;
        switch (kind) {
            case 0:
            case 1:
                if (eventRow) {
                    game.markDone(index, false);
                    if (player) {
                        game.addPickupEvent();
                    }
                }
                return;
            case 5:
                if (!airborne) {
                    startBoost(1500);
                }
                return;
            case 6:
                if (!airborne) {
                    jump();
                }
                return;
            case 7:
                if (eventRow) {
                    game.markDone(index, false);
                    if (player) {
                        GameScreen.bonus++;
                    }
                }
                return;
            case 8:
                jump();
                startBoost(1000);
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                if (eventRow && player) {
                    game.markDone(index, false);
                    game.addBadgeEvent((byte) (kind - 10));
                }
                return;
            case 22:
                if (eventRow && player) {
                    game.markDone(index, false);
                    game.addRockfallEvent();
                    startRockfall();
                }
                return;
            case 29:
            case 51:
            case 62:
                if (eventRow) {
                    Actor.useBox(events[index]);
                    if (player) {
                        if (game.player.heldItem == -1) {
                            // The box is used up even when the player already holds an item; the
                            // roll only happens when the player's hands are empty.
                            game.player.heldItem = (byte) ((Rng.random.nextInt() & 0x7fffffff) % 10);
                            rouletteTimer = 1500;
                        }
                    } else {
                        // A rival that takes a box may attack at once.
                        attackDelay = 0;
                    }
                }
                return;
            case 2:
            case 25:
            case 26:
                if (!airborne && !armored) {
                    skidding = true;
                    skidTimer = 800;
                    speed = speed * 8 / 10;
                }
                return;
            default:
                break;
        }
        // Kinds of width 0 are not solid.
        if (kind >= DataTables.entryKinds.length || DataTables.entryKinds[kind][0] == 0) {
            return;
        }
        // Objects whose second column is 1 can be jumped over.
        if (airborne && DataTables.entryKinds[kind][1] == 1) {
            return;
        }
        if (crashTimer > 0) {
            // still recovering from the last crash: drives through
            return;
        }
        Missile m = fromObstacles ? game.obstacles[index] : null;
        if (armored) {
            // armored cars smash what they run into
            if (eventRow) {
                game.markDone(index, false);
            } else if (m != null && (kind == 20 || kind == 21)) {
                game.removeObstacle(index);
            }
            return;
        }
        crash(range);
        if (m != null && (kind == 20 || kind == 21)) {
            slowed = true;
            slowTimer = 1500;
            game.removeObstacle(index);
        }
    }

    private void crash(int range) {
        // A shield absorbs one crash completely and breaks.
        if (shielded) {
            shielded = false;
            shieldTimer = 0;
            return;
        }
        blocked = true;
        crashTimer = 1200;
        speed = speed / 4;
        // The car is thrown 15 units away from the side the object is on.
        lateral += range > 0 ? -1500 : 1500;
        crashFx = 1;
        smokeTime = 800;
        if (this == game.player) {
            initTimerDefault();
        }
    }

    private void startBoost(int ms) {
        boosting = true;
        // max keeps a running longer boost from being shortened.
        boostTimer = Math.max(boostTimer, ms);
    }

    /** Falling rocks on the cave tracks (3 and 6), drawn by GameScreen while rockfallActive is set. */
    private void startRockfall() {
        if (Menu.selectedMap != 3 && Menu.selectedMap != 6) {
            return;
        }
        rockfallActive = true;
        rockfallTimer = 0;
        for (int i = 0; i < game.fallingRocks.length; i++) {
            // Rocks start at a random x across the screen, 10..89 px above the top, with a type of
            // 0..2.
            game.fallingRocks[i][0] = (short) ((Rng.random.nextInt() & 0x7fffffff) % Rng.screenWidth);
            game.fallingRocks[i][1] = (short) (-((Rng.random.nextInt() & 0x7fffffff) % 80) - 10);
            game.fallingRocks[i][2] = (short) ((Rng.random.nextInt() & 0x7fffffff) % 3);
        }
    }

    // ------------------------------------------------------------------ hits, attacks, items

    /**
     * Hit by an attack. The base version stuns for 1.5 s; Enemy has its own.
     * Returns whether the hit took effect.
     */
    public boolean engage() {
        if (stunned || armored) {
            return false;
        }
        disengage();
        stunned = true;
        engageTime = 1500;
        return true;
    }

    /** Ends what the car was doing when it gets hit. */
    public void disengage() {
        boosting = false;
        boostTimer = 0;
        swapping = false;
    }

    /** Lands an attack on t; hits between the player and a rival count for both. */
    private boolean strike(Creature t) {
        if (t == null || t.armored || t.hidden || t.parked || t.finishing || t.gone) {
            return false;
        }
        if (t.shielded) {
            t.shielded = false;
            t.shieldTimer = 0;
            return false;
        }
        // engage runs before the speed loss, so a target whose engage refuses (Enemy's own rules)
        // keeps its speed.
        if (!t.engage()) {
            return false;
        }
        t.speed = t.speed / 3;
        t.hasPenalty = true;
        t.hitTimer = 1500;
        t.hitFx = 1;
        if (this == game.player || t == game.player) {
            countHit(t);
        }
        return true;
    }

    private void countHit(Creature t) {
        if (this == game.player) {
            hits++;
        }
        // A player's hit counts on the player, and a rival's hit counts on the rival target. The
        // player is never credited as a target.
        if (t != game.player) {
            t.hits++;
        }
    }

    private void startSwap(Creature t) {
        swapping = true;
        t.beingSwapped = true;
        swapTarget = t;
        swapTimer = 400;
    }

    /** A swap started by an item or attack changes the two cars' places after a short delay. */
    private void advanceSwap() {
        if (swapTarget == null) {
            return;
        }
        swapTimer -= (int) MainGame.frameTime;
        if (swapTimer > 0) {
            return;
        }
        Creature t = swapTarget;
        // The target is cleared first, so each swap is tried only once.
        swapTarget = null;
        if (game.swapPlaces(this, t)) {
            swapping = false;
            t.beingSwapped = false;
            if (this == game.player) {
                countHit(t);
            }
        }
    }

    /**
     * The attack of this creature's behaviour: 0, 1, 7 hit the nearest car ahead; 2, 3 drop an
     * item ahead; 4, 6 boost; 5, 9 leap ahead leaving a shot (fire); 8 swaps with a close car
     * ahead, else boosts.
     */
    public void attack() {
        // pickCooldown may replace this delay, and fire() sets 8000 after it.
        attackDelay = 2500;
        pickCooldown();
        Creature t = game.findNearest(this);
        switch (behavior) {
            case 2:
            case 3:
                game.spawnObstacle(this);
                break;
            case 4:
            case 6:
                startBoost(2000);
                break;
            case 5:
            case 9:
                fire();
                break;
            case 8:
                if (t != null && Actor.gap(this, t) < 3000) {
                    startSwap(t);
                } else {
                    startBoost(1000);
                }
                break;
            default:
                strike(t);
                break;
        }
    }

    /** Common part of a leap ahead (Enemy adds the shot and the move). */
    public void fire() {
        attackDelay = 8000;
    }

    /** Hook: Enemy draws its attack cooldown here. */
    public void pickCooldown() {
    }

    /** Uses the held item (the player's). */
    public void useHeldItem() {
        if (this != game.player) {
            return;
        }
        byte item = game.player.heldItem;
        // Items wait until the roulette has stopped (timer at 0 or below).
        if (item < 0 || rouletteTimer > 0 || itemCooldown > 0 || stunned || locked || hidden || finishing) {
            return;
        }
        if (useItem(item)) {
            usedItem = item;
            rouletteTimer = 0;
            itemCooldown = 500;
            clearHeldItem();
        }
    }

    /** After an item is used. */
    public void clearHeldItem() {
        forcedItem = -1;
    }

    /**
     * Items: 0 swap places with the car ahead, 1 shield, 2 boost, 3 drop an item behind,
     * 4 hit the car ahead, 5 leap 100 units ahead, 6 hit every car up to 100 units ahead,
     * 7 armored mode, 8 boost and shield, 9 slow every rival down.
     */
    private boolean useItem(int item) {
        Creature t;
        switch (item) {
            case 0:
                t = game.findNearest(this);
                if (t == null) {
                    return false;
                }
                startSwap(t);
                return true;
            case 1:
                shielded = true;
                shieldTimer = 8000;
                return true;
            case 2:
                startBoost(2500);
                return true;
            case 3: {
                Missile m = new Missile(0, 0, 0);
                // Dropped 3 units behind the car, in whole units like all obstacles.
                m.trackPos = wrap(trackPos - 300) / 100;
                m.lane = lateral / 100;
                m.kind = 21;
                m.listIndex = game.addObstacle(m);
                return true;
            }
            case 4:
                return strike(game.findNearest(this));
            case 5:
                // 10000 hundredths is 100 units. Crossing the line counts a lap through
                // setPosition.
                setPosition(trackPos + 10000);
                introTimer = 1000;
                return true;
            case 6: {
                boolean any = false;
                for (int i = 0; i < game.vehicleCount; i++) {
                    t = game.vehicles[i];
                    int d = Actor.gap(this, t);
                    // Only cars strictly ahead and under 100 units away are hit.
                    if (t != this && d > 0 && d < 10000 && strike(t)) {
                        any = true;
                    }
                }
                return any;
            }
            case 7:
                enterArmoredMode();
                // This counts as used only if the hook actually switched armored mode on.
                return armored;
            case 8:
                startBoost(2500);
                shielded = true;
                shieldTimer = 4000;
                return true;
            default:
                // Item 9, and any value above it, slows the rivals.
                for (int i = 0; i < game.vehicleCount; i++) {
                    t = game.vehicles[i];
                    if (t != this && !t.armored && !t.finishing) {
                        t.slowed = true;
                        t.slowTimer = 2000;
                    }
                }
                return true;
        }
    }

    // ------------------------------------------------------------------ drawing

    /** Shared start of drawing: the player's screen rows. The subclasses draw the body. */
    public void draw(Graphics g) {
        baseY = Track.groundY - game.track.getRoadY(0);
        topY = baseY - 48;
        midY = baseY - 30;
        // halfHeight is 20 px at scale 62 and 3 px at scale 10.
        halfHeight = scale * 20 / 62;
    }

    /** The overlays after the body, then the lights. */
    public void drawLabel(Graphics g) {
        if (!hidden) {
            if (moveSpeed != 0 && lift == 0) {
                drawDust(g);
                drawLegs(g);
            }
            if (boosting) {
                drawTrailOffset(g);
                drawTail(g);
                drawSparks(g);
            }
            if (lift > 0) {
                drawWings(g);
            }
            if (shielded) {
                drawEyes(g);
            }
            if (hasPenalty || blocked) {
                drawHead(g);
            }
            drawExtra(g);
            if (landFxLeft > 0) {
                drawEffect(g, 0);
            }
            if (hitFx > 0) {
                drawEffect(g, 1);
            }
            if (landFxRight > 0) {
                drawEffect(g, 3);
            }
        }
        drawMarkers(g);
    }

    /** Speed streaks beside the car. */
    public void drawSparks(Graphics g) {
        g.setColor(0xFFFFFF);
        for (int i = -1; i <= 1; i += 2) {
            Canvas.drawLine(g, screenX + i * 10, screenY - 6, screenX + i * 18, screenY + 2);
        }
    }

    public void drawEffect(Graphics g, int type) {
    }

    public void drawMarkers(Graphics g) {
    }

    public void drawTail(Graphics g) {
    }

    public void drawWings(Graphics g) {
    }

    public void drawHead(Graphics g) {
    }

    public void drawLegs(Graphics g) {
    }

    public void drawEyes(Graphics g) {
    }

    public void drawExtra(Graphics g) {
    }

    public void drawDust(Graphics g) {
    }

    public void drawTrailOffset(Graphics g) {
    }
}
