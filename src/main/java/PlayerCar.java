/*
 * Runs the player's vehicle. Each tick, handleInput turns the pressed key into a steering, item,
 * jump, brake or menu action and then calls updateState. updateState adds moveSpeed to a remainder
 * counter, scrolls game.track one step per 100 units and ramps game.speedBase between 0 and 5.
 * Slides, exits, armored mode and trips set flags inherited from Creature, and both the update
 * path and the drawing path read those flags. draw picks a per-part frame list from
 * Layout.carFrames by mode and by a detail level derived from speed, paints a bar under the car
 * and then draws each part. The smaller draw methods reuse detailLevel, facingSign, mirrorIndex,
 * bobOffset and baseScreenY as draw last left them, so their output follows the most recent draw
 * call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Overrides Creature's hooks for the player and keeps per-frame drawing values in private fields
 * rather than locals, so the helper draw methods can read what draw computed.
 */
public final class PlayerCar extends Creature {
    /**
     * Static and shared by every instance. When true, keys 1, star and pound become shortcuts:
     * finish the race with lives raised, recover, and cycle forcedItem.
     */
    public static boolean debugKeys = false;

    /**
     * Set from forcedItem in useHeldItem and reset to -1 by clearHeldItem.
     */
    public byte heldItem;
    /**
     * Set by requestSync and never cleared in this class.
     */
    public boolean needsSync;
    /**
     * Selects a row of Layout.shadowRects: 0 in normal mode, 1 in limited mode.
     */
    private byte shadowMode;
    /**
     * Movement not yet turned into track scroll steps; after updateState it always lies in 0..99.
     */
    private int moveAccum;
    /**
     * Speed used to pick frames and facing; while exiting it is lastSpeed, the speed held when the
     * exit began.
     */
    private int facingSpeed;
    private int spriteBase;
    /**
     * Reset to 0 at the start of draw and set from bodyBob only when a body part (kind 0) is
     * drawn, so parts listed before the body get no bob.
     */
    private int bobOffset;
    private int frameLevel;
    /**
     * Either 0 or 1, a one-pixel jitter for rear variants 17 and 18 that follows animTick.
     */
    private int extraOffsetY;
    /**
     * Multiplier on bobBase for the current part: 1 for the body and rider, -2 or -1 for some rear
     * variants so they move against the bob, and 2 for variants 17 and 18.
     */
    private int yScale = 1;
    /**
     * Two earlier centre offsets for the markers; index 0 is the newer one and index 1 the older
     * one, shifted along by resetOffsets.
     */
    public int[] sideOffsets = new int[2];
    /**
     * Rows of part data read as [kind, mirror, variant, dx, dy], taken from Layout.carFrames in
     * draw.
     */
    private byte[][] frameData;
    /**
     * Frame index shared by several draw methods and rewritten by each of them before use.
     */
    private byte shadowFrame;
    private int mirrorIndex;
    private int variantIndex;
    private int barWidth;
    private int barHeight;
    private int barScale;

    public PlayerCar(GameScreen game, int slot) {
        super(game, slot);
    }

    /**
     * Copies the menu's car type and creature choice before the superclass setup runs, so that
     * setup already sees the player's selection.
     */
    public final void setup() {
        carType = Menu.selectedType;
        creatureKind = Menu.selectedCreature;
        super.setup();
    }

    /**
     * The superclass handles input first. Keys are then mapped to actions, and updateState runs on
     * every path, including the early return, so movement and scrolling go on even when keys are
     * ignored.
     */
    public final void handleInput() {
        super.handleInput();
        // While locked, stunned or in game state 5, pressed keys are not read or consumed at all.
        if (locked || stunned || game.state == 5) {
            updateState();
            return;
        }
        switch (MainGame.getPressedKey()) {
            case -1:
                // A key code of -1 only straightens the steering.
                steerStraight();
                break;
            case 1:
                // Without debugKeys, key 1 only straightens the steering and is left unconsumed.
                if (debugKeys) {
                    hits = 3;
                    game.lives = 10;
                    finishRace();
                    MainGame.consumeKey(1);
                }
                steerStraight();
                break;
            case MainGame.CODE_FIRE:
                // Fire is consumed and then handled exactly like code 32, so both keys use the
                // held item once per press.
                MainGame.consumeKey(MainGame.CODE_FIRE);
                // falls through
            case 32:
                MainGame.consumeKey(32);
                useHeldItem();
                steerStraight();
                break;
            case MainGame.CODE_STAR: {
                // The star key is never consumed here. With debugKeys it recovers the car;
                // otherwise it opens state 8 with helpFromRace set, unless the game is muted.
                if (debugKeys) {
                    recover();
                    steerStraight();
                    break;
                }
                if (!MainGame.muted) {
                    game.helpFromRace = true;
                    game.requestState((byte) 8);
                }
                steerStraight();
            }
            break;
            case MainGame.CODE_POUND:
                if (debugKeys) {
                    // Cycles forcedItem through 0..9; from the unset value -1 it becomes 0, and
                    // after 9 it wraps back to 0.
                    forcedItem = (byte) ((forcedItem + 1) % 10);
                    MainGame.consumeKey(MainGame.CODE_POUND);
                }
                steerStraight();
                break;
            case MainGame.CODE_LEFT:
                // While exiting, left and right only nudge the car instead of steering.
                if (exiting) {
                    nudgeLeft();
                    break;
                }
                steerLeft();
                break;
            case MainGame.CODE_RIGHT:
                if (exiting) {
                    nudgeRight();
                    break;
                }
                steerRight();
                break;
            case MainGame.CODE_UP:
                // Up jumps only when not exiting, and unlike most keys it leaves the current
                // steering as it is.
                if (!exiting) {
                    jump();
                }
                break;
            case MainGame.CODE_DOWN:
                brakeHard();
                steerStraight();
                break;
            default:
                // Unknown keys are consumed so they do not repeat; while exiting the steering is
                // left unchanged.
                MainGame.consumeKey(MainGame.getPressedKey());
                if (!exiting) {
                    steerStraight();
                }
                break;
        }
        updateState();
    }

    public final void updateState() {
        // A crash in armored mode sets the restart request that drives speedBase below.
        if (armored && game.crashed) {
            wantsRestart = true;
        }
        // The cooldown decays and the superclass updates before moveSpeed is read, so the scroll
        // below uses this tick's speed.
        decayCooldown();
        super.updateState();
        moveAccum += moveSpeed;
        // speedBase rises by 1 per call up to 5 while a restart is wanted and the car moves
        // forward, and otherwise falls by 1 per call down to 0.
        if (wantsRestart && moveSpeed > 0) {
            if (game.speedBase < 5) {
                game.speedBase++;
            }
        } else if (game.speedBase > 0) {
            game.speedBase--;
        }
        // every 100 units of movement scroll the track by one step
        while (moveAccum >= 100) {
            moveAccum -= 100;
            game.track.scroll(1);
        }
        // Reversing works the same way: a remainder of -30 becomes 70 after one backward scroll
        // step.
        while (moveAccum < 0) {
            moveAccum += 100;
            game.track.scroll(-1);
        }
    }

    public final void requestSync() {
        super.requestSync();
        // The flag is raised only after the superclass request has run.
        needsSync = true;
    }

    public final void useHeldItem() {
        if (forcedItem != -1) {
            // Only an item forced since the last reset (anything but -1) replaces heldItem; the
            // superclass item logic is skipped while armored.
            heldItem = forcedItem;
        }
        if (!armored) {
            super.useHeldItem();
        }
    }

    public final void clearHeldItem() {
        // -1 is the empty value, the same value that marks forcedItem as unset.
        heldItem = -1;
        super.clearHeldItem();
    }

    /**
     * Pairs with endTrip: starting a trip sets a 3000 trip timer and freezes game time until
     * endTrip clears both.
     */
    public final void startTrip() {
        tripTimer = 3000;
        game.timeFrozen = true;
    }

    public final void endTrip() {
        tripTimer = 0;
        game.timeFrozen = false;
    }

    protected final void resetFlags() {
        // The player's armored and restart flags are cleared before the superclass resets its own
        // flags.
        armored = false;
        wantsRestart = false;
        super.resetFlags();
    }

    protected final void enterArmoredMode() {
        // Entering armored mode only happens when the car is not paused, hidden or stunned; otherwise
        // the current state is kept unchanged.
        if (!paused && !hidden && !stunned) {
            resetState();
            armored = true;
            recover();
            // A car that is already lifted starts armored mode in the exiting state.
            if (lift > 0) {
                exiting = true;
            }
            // These values set the armored look. The rear-part sprite base becomes 122 and the
            // slide sprite 21. armorWidth widens the bar in draw and pushes the side effects
            // outward in drawEffect. offsetY moves the wheel, trail and wing sprites by -16.
            baseSprite = 122;
            slideSprite = 21;
            armorWidth = 21;
            offsetY = -16;
            engageTime = 10000;
        }
    }

    public final void finishRace() {
        // A lapTotal of -1 makes the refresh a no-op, so no crash is triggered.
        if (game.lapTotal == -1) {
            return;
        }
        super.finishRace();
        game.endRace();
    }

    public final void beginSlide(int slideTarget) {
        // Forward speed is zeroed and the offset reset, so from here on only updateSlide sets
        // moveSpeed.
        sliding = true;
        moveSpeed = 0;
        setOffset(0, 0);
        this.slideTarget = slideTarget;
        // The distance is covered in 50 equal integer steps, rounded up; for example, 250 units to
        // go gives a step of 5, and a gap under 50 a step of 1.
        slideStep = (slideTarget - slidePos + 49) / 50;
        // The return step truncates toward zero. For example, slideY -120 gives a step of 2 toward
        // 0, and an offset under 50 in size gives 0, so it stays until the slide ends and clears
        // it.
        returnStep = -slideY / 50;
    }

    public final void updateSlide() {
        // A paused car keeps its slide position and offset unchanged.
        if (paused) {
            return;
        }
        // bring the vertical offset back to 0 step by step
        if (slideY < 0) {
            // The clamp stops the offset from overshooting past 0 when the step does not divide it
            // evenly.
            slideY += returnStep;
            if (slideY >= 0) {
                slideY = 0;
            }
        } else if (slideY > 0) {
            slideY += returnStep;
            if (slideY <= 0) {
                slideY = 0;
            }
        }
        // The slide ends once slidePos reaches or passes the target; the lift, vertical offset and
        // slide count are then cleared together.
        if (slideTarget > slidePos) {
            slidePos += slideStep;
            // Setting moveSpeed to the step makes updateState scroll the track while the car
            // slides. The last step may pass the target, and the slide then ends on the next call.
            moveSpeed = slideStep;
        } else {
            lift = 0;
            slideY = 0;
            slideCount = 0;
            sliding = false;
        }
    }

    public final void centerSprites() {
        super.centerSprites();
        // Both remembered marker offsets start at the horizontal centre of the screen.
        sideOffsets[0] = Rng.screenWidth / 2;
        sideOffsets[1] = Rng.screenWidth / 2;
    }

    public final void resetOffsets() {
        // Shifts the marker history by one: the newer offset becomes the older one, and the
        // current centreOffset becomes the newer one.
        sideOffsets[1] = sideOffsets[0];
        sideOffsets[0] = centerOffset;
        super.resetOffsets();
    }

    public final void beginExit() {
        exiting = true;
        // The speed at the start of the exit is kept so that draw keeps facing and sizing the car
        // by it.
        lastSpeed = speed;
        slideCount = 5;
        bodyBob = -1;
        setTimerDefault();
    }

    public final void stepAnimation() {
        // An idle car keeps its current animation frame.
        if (idle) {
            return;
        }
        super.stepAnimation();
    }

    protected final void initTimerDefault() {
        // Sets 400 only when no time is left, so a countdown already running is not restarted;
        // setTimerDefault does the same.
        if (game.timeLeft == 0) {
            game.timeLeft = 400;
        }
    }

    protected final void setTimerDefault() {
        if (game.timeLeft == 0) {
            game.timeLeft = 400;
        }
    }

    public final void draw(Graphics g) {
        // A hidden car draws only its label.
        if (hidden) {
            drawLabel(g);
            return;
        } else {
            super.draw(g);
            yScale = 1;
            bobOffset = 0;
            pitDepth = 0;
            // Lift raises the car by 73 percent of its value; for example, a lift of 100 moves it
            // up 73 pixels.
            baseScreenY = baseY - lift * 73 / 100 + game.introOffsetY;
            facingSpeed = exiting ? lastSpeed : speed;
            if (armored) {
                // The middle index of Layout.carFrames picks the mode: 0 normal, 1 armored, 2
                // skidding.
                if (limited) {
                    detailLevel = 2;
                } else {
                    // While armored, the detail level is 1 from a speed of 500 upward and 0 below
                    // that; in limited mode it is fixed at 2.
                    detailLevel = Math.min(Math.abs(facingSpeed) / 500, 1);
                }
                frameData = Layout.carFrames[carIndex][1][detailLevel];
            } else if (skidding) {
                bodyBob = 0;
                detailLevel = Math.min(Math.abs(facingSpeed) / 500, 1);
                frameData = Layout.carFrames[carIndex][2][detailLevel];
            } else {
                // In normal mode speed 100 gives level 0, 300 gives 1 and 600 or more gives 2. A
                // limited car on the ground uses level 4, which is clamped to 3 after drawing.
                detailLevel = Math.min(Math.abs(facingSpeed) / 250, 2);
                if (limited && lift == 0) {
                    detailLevel = 4;
                }
                frameData = Layout.carFrames[carIndex][0][detailLevel];
            }
            // Any speed that is not positive faces -1, but level 0 always faces +1, so a slow or
            // stopped car is never mirrored.
            facingSign = facingSpeed > 0 ? 1 : -1;
            if (detailLevel == 0) {
                facingSign = 1;
            }

            // bar under the car, sized by how high the car is lifted
            if (!paused && !hidden && blocker == null && (!pinned || finishing) && lift >= 0) {
                // barScale is 100 on the ground, 50 at lift 25 and 0 at lift 50, and it goes
                // negative above that, which shrinks the bar further.
                barScale = (50 - lift) * 100 / 50;
                barWidth = Layout.barSizes[2][2] + Layout.barSizes[2][0] * barScale / 100;
                barHeight = Layout.barSizes[2][3] + Layout.barSizes[2][1] * barScale / 100;
                // Map 6 always uses the map colour. On other maps, a gone or finishing car gets a
                // fixed colour instead.
                if (!gone && !finishing || Menu.selectedMap == 6) {
                    if (flatColor) {
                        g.setColor(Palette.colors[Menu.selectedMap]);
                    } else {
                        g.setColor(Palette.blend(Palette.gradients[Menu.selectedMap][0], Palette.gradients[Menu.selectedMap][1], barScale));
                    }
                } else {
                    g.setColor(350906);
                }
                // The bar is centred on the screen and widened by armorWidth, half on each side.
                Canvas.fillRect(g, Rng.screenWidth / 2 - barWidth / 2 - armorWidth / 2,
                        baseY - barHeight / 2 - Layout.barSizes[2][4] + game.introOffsetY, barWidth + armorWidth,
                        barHeight);
            }

            // Behind a blocker and not lifted, the car is clipped at the blocker's lower edge;
            // otherwise an old clip is dropped by replacing it with an empty array.
            if (blocker != null && lift <= 0) {
                clip = Canvas.clipFor(blocker.screenY + blocker.halfHeight, 62, 32);
            } else if (clip.length > 0) {
                clip = new int[0];
            }
            if (sliding) {
                // A sliding car is always clipped, and this overrides the blocker clip.
                clip = Canvas.clipFor(baseScreenY + lift - Layout.slideClipShift[Menu.selectedMap], 62, 32);
            }
            if (crashFx > 0) {
                // The crash effect is drawn before the parts, so the car covers it.
                drawEffect(g, 2);
            }
        }
        for (int part = 0; part < frameData.length; part++) {
            mirrorIndex = frameData[part][1];
            variantIndex = frameData[part][2];
            // When facing -1 each part swaps to its other mirror image, and its dx is negated
            // below.
            if (facingSign == -1) {
                mirrorIndex = mirrorIndex == 0 ? 1 : 0;
            }
            switch (frameData[part][0]) {
                case 0:
                    if (detailLevel != 3) {
                        bobOffset = bodyBob;
                    }
                    yScale = 1;
                    // Body sprite ids come in blocks of 8 per car, plus the mirror index.
                    Canvas.drawSprite(g,
                            5 + (carIndex << 3) + mirrorIndex,
                            Rng.screenWidth / 2 + frameData[part][3] * facingSign,
                            baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale,
                            Layout.spriteRects[carIndex][mirrorIndex][variantIndex][0],
                            Layout.spriteRects[carIndex][mirrorIndex][variantIndex][1],
                            Layout.spriteRects[carIndex][mirrorIndex][variantIndex][2],
                            Layout.spriteRects[carIndex][mirrorIndex][variantIndex][3],
                            33, clip);
                    break;
                case 1:
                    extraOffsetY = 0;
                    // Rear parts use the mode's sprite base unless a variant below overrides it.
                    spriteBase = baseSprite;
                    switch (frameData[part][2]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            yScale = -2;
                            break;
                        case 10:
                        case 11:
                        case 12:
                            yScale = -1;
                            break;
                        case 17:
                        case 18:
                            extraOffsetY = animTick % 2;
                            spriteBase = 55;
                            yScale = 2;
                            break;
                        case 19:
                        case 20:
                        case 23:
                        case 24:
                            // `continue` skips the part entirely. Variants 19, 20, 23 and 24 are
                            // hidden on a bridge, and 25 to 27 are shown only on a bridge.
                            if (onBridge) {
                                continue;
                            }
                            break;
                        case 25:
                        case 26:
                        case 27:
                            if (!onBridge) {
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                    Canvas.drawSprite(g,
                            spriteBase + mirrorIndex,
                            Rng.screenWidth / 2 + frameData[part][3] * facingSign,
                            baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale + extraOffsetY,
                            Layout.rearRects[mirrorIndex][variantIndex][0],
                            Layout.rearRects[mirrorIndex][variantIndex][1],
                            Layout.rearRects[mirrorIndex][variantIndex][2],
                            Layout.rearRects[mirrorIndex][variantIndex][3],
                            33, clip);
                    break;
                case 2:
                    // With a penalty or block, a 16 by 30 frame from sprite 152 replaces the
                    // rider. Its column advances 16 pixels every two penalty frames, and no clip
                    // is applied.
                    if (hasPenalty || blocked) {
                        Canvas.drawSprite(g, 152, Rng.screenWidth / 2 + frameData[part][3] * facingSign, baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale, penaltyFrame / 2 << 4, 0, 16, 30, 33);
                        break;
                    }
                    yScale = 1;
                    // The rider is drawn in one of three ways, depending on which overlay sprite
                    // is available: 239, else 240, else none.
                    if (Canvas.spriteFor(239) != null) {
                        if (creatureKind == 3) {
                            // creatureKind 3 raises the overlay by a fixed lift from Layout.
                            labelLift = Layout.lowerLift[2];
                        }
                        Canvas.drawSprite(g,
                                57 + creatureKind * 6 + mirrorIndex,
                                Rng.screenWidth / 2 + frameData[part][3] * facingSign,
                                baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale,
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][0],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][1],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][2],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][3],
                                33, clip);
                        Canvas.drawSprite(g, 239,
                                Rng.screenWidth / 2 - Layout.brakeLayout[2][detailLevel][4] * facingSign,
                                baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale - Layout.brakeLayout[2][detailLevel][5] - labelLift,
                                Layout.brakeLayout[2][detailLevel][0],
                                Layout.brakeLayout[2][detailLevel][1],
                                Layout.brakeLayout[2][detailLevel][2],
                                Layout.brakeLayout[2][detailLevel][3],
                                33, clip);
                    } else if (Canvas.spriteFor(240) != null) {
                        if (creatureKind == 3) {
                            // With overlay 240, kind 3 uses the upper lift value instead.
                            labelLift = Layout.upperLift[2];
                        }
                        // only the lower part of the body sprite, below the overlay
                        Canvas.drawSprite(g,
                                57 + creatureKind * 6 + mirrorIndex,
                                Rng.screenWidth / 2 + frameData[part][3] * facingSign,
                                baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale,
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][0],
                                (Layout.carSprites[creatureKind][mirrorIndex][variantIndex][1]
                                + Layout.carSprites[creatureKind][mirrorIndex][variantIndex][3]) - Layout.brakeLayoutB[2][detailLevel][5] - labelLift - Layout.pendantLift[2],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][2],
                                Layout.brakeLayoutB[2][detailLevel][5] + labelLift + Layout.pendantLift[2],
                                33, clip);
                        Canvas.drawSprite(g, 240,
                                Rng.screenWidth / 2 - Layout.brakeLayoutB[2][detailLevel][4] * facingSign,
                                baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale  - Layout.brakeLayoutB[2][detailLevel][5] - labelLift,
                                Layout.brakeLayoutB[2][detailLevel][0],
                                Layout.brakeLayoutB[2][detailLevel][1],
                                Layout.brakeLayoutB[2][detailLevel][2],
                                Layout.brakeLayoutB[2][detailLevel][3],
                                33, clip);
                    } else {
                        Canvas.drawSprite(g,
                                57 + creatureKind * 6 + mirrorIndex,
                                Rng.screenWidth / 2 + frameData[part][3] * facingSign, baseScreenY + frameData[part][4] + bobOffset + bobBase * yScale,
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][0],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][1],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][2],
                                Layout.carSprites[creatureKind][mirrorIndex][variantIndex][3],
                                33, clip);
                    }
                    break;
                case 3:
                case 4:
                    // These variants are hidden while stunned.
                    if (frameData[part][2] == 2 || frameData[part][2] == 3 || frameData[part][2] == 4 || frameData[part][2] == 5 || frameData[part][2] == 8 || frameData[part][2] == 9) {
                        if (stunned) {
                            break;
                        }
                    }
                    if ((frameData[part][2] == 21) || (frameData[part][2] == 22)) {
                        if (onBridge) {
                            break;
                        }
                    }
                    // Variants 28 and 29 are hidden when pinned, finishing or gone. Otherwise they
                    // come from sprite base 126 and drop by the current lift through pitDepth.
                    if ((frameData[part][2] == 28) || (frameData[part][2] == 29)) {
                        if (pinned || finishing || gone) {
                            break;
                        }
                        spriteBase = 126;
                        pitDepth = lift;
                    } else if (limited && armored) {
                        // A limited armored car uses sprite base 55 for its other variants.
                        spriteBase = 55;
                    } else {
                        spriteBase = baseSprite;
                    }
                    // part 3 is drawn on turn side 0, part 4 on turn side 1
                    if (game.track.frame == 0 && frameData[part][0] == 3 || game.track.frame == 1 && frameData[part][0] == 4) {
                        Canvas.drawSprite(g,
                                spriteBase + mirrorIndex,
                                Rng.screenWidth / 2 + frameData[part][3] * facingSign,
                                baseScreenY + frameData[part][4] + bobOffset + bobBase + pitDepth,
                                Layout.rearRects[mirrorIndex][variantIndex][0],
                                Layout.rearRects[mirrorIndex][variantIndex][1],
                                Layout.rearRects[mirrorIndex][variantIndex][2],
                                Layout.rearRects[mirrorIndex][variantIndex][3],
                                33, clip);
                    }
                    break;
            }
        }
        if (detailLevel > 3) {
            // Level 4 from limited mode is stored as 3, so the later draw methods index Layout
            // tables with at most 3.
            detailLevel = 3;
        }
        drawLabel(g);
        if (smokeTime > 0 && !paused && !hidden) {
            // The smoke frame alternates between 0 and 1 every three frames, and the smoke rises
            // with lift.
            shadowFrame = (byte) (game.frameCounter % 6 / 3);
            Canvas.drawSprite(g, 244, GameScreen.centerX, baseY - Layout.smokeRects[shadowFrame][0] - lift,
                    Layout.smokeRects[shadowFrame][1], Layout.smokeRects[shadowFrame][2],
                    Layout.smokeRects[shadowFrame][3], Layout.smokeRects[shadowFrame][4], 17);
        }
    }

    public final void drawDust(Graphics g) {
        // A car that is not moving draws no wheels or dust.
        if (moveSpeed == 0) {
            return;
        }
        mirrorIndex = facingSign == -1 ? 1 : 0;
        // Normal driving draws both wheel sets with the same wheelFrame.
        if (!wantsRestart && !skidding) {
            for (byte set = 0; set <= 1; set++) {
                Canvas.drawSprite(g, set + 113,
                        Rng.screenWidth / 2 + Layout.wheelSprites[carIndex][set][wheelFrame][4],
                        baseScreenY + bobOffset + offsetY + Layout.wheelSprites[carIndex][set][wheelFrame][5],
                        Layout.wheelSprites[carIndex][set][wheelFrame][0],
                        Layout.wheelSprites[carIndex][set][wheelFrame][1],
                        Layout.wheelSprites[carIndex][set][wheelFrame][2],
                        Layout.wheelSprites[carIndex][set][wheelFrame][3],
                        17);
            }

        } else if (moveSpeed > 0 || skidding) {
            if (detailLevel == 0) {
                // Sets are drawn back to front, set 1 first. The source frame is 2 or 3, and the
                // two sets are always in opposite phases.
                for (byte set = 1; set >= 0; --set) {
                    Canvas.drawSprite(g,
                            set + 113,
                            Rng.screenWidth / 2 + Layout.wheelSprites[carIndex][set][wheelFrame][4],
                            baseScreenY + bobOffset + offsetY + Layout.wheelSprites[carIndex][set][wheelFrame][5],
                            Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][0],
                            Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][1],
                            Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][2],
                            Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][3],
                            17);
                }
            } else {
                // Levels 1 to 3 map to rows 0 to 2 of wheelLevelSprites, and both sets use the
                // sprite for the current mirror side.
                frameLevel = detailLevel - 1;
                for (byte set = 1; set >= 0; set--) {
                    Canvas.drawSprite(g,
                            113 + mirrorIndex,
                            Rng.screenWidth / 2 + Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][set][4],
                            baseScreenY + offsetY + bobOffset + Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][set][5],
                            Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][(wheelFrame + set) % 2][0],
                            Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][(wheelFrame + set) % 2][1],
                            Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][(wheelFrame + set) % 2][2],
                            Layout.wheelLevelSprites[carIndex][mirrorIndex][frameLevel][(wheelFrame + set) % 2][3],
                            17);
                }
            }
        }
    }

    public final void drawTrailOffset(Graphics g) {
        // Same wheel frames as the dust, moved by dustOffsets, whose horizontal part is mirrored
        // by facingSign. Levels above 0 always use row 0.
        if (detailLevel == 0) {
            for (byte set = 0; set <= 1; set++) {
                Canvas.drawSprite(g, set + 113,
                        Rng.screenWidth / 2 + Layout.wheelSprites[carIndex][set][wheelFrame][4] + Layout.dustOffsets[carIndex][set][0][0] * facingSign,
                        baseScreenY + bobOffset + offsetY + Layout.wheelSprites[carIndex][set][wheelFrame][5] + Layout.dustOffsets[carIndex][set][0][1],
                        Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][0],
                        Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][1],
                        Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][2],
                        Layout.wheelSprites[carIndex][set][3 - (wheelFrame + set) % 2][3],
                        17);
            }
        } else {
            for (byte set = 0; set <= 1; set++) {
                Canvas.drawSprite(g, 113 + mirrorIndex,
                        Rng.screenWidth / 2 + Layout.wheelLevelSprites[carIndex][mirrorIndex][0][set][4] + Layout.dustOffsets[carIndex][set][1][0] * facingSign,
                        baseScreenY + offsetY + bobOffset + Layout.wheelLevelSprites[carIndex][mirrorIndex][0][set][5] + Layout.dustOffsets[carIndex][set][1][1],
                        Layout.wheelLevelSprites[carIndex][mirrorIndex][0][(wheelFrame + set) % 2][0],
                        Layout.wheelLevelSprites[carIndex][mirrorIndex][0][(wheelFrame + set) % 2][1],
                        Layout.wheelLevelSprites[carIndex][mirrorIndex][0][(wheelFrame + set) % 2][2],
                        Layout.wheelLevelSprites[carIndex][mirrorIndex][0][(wheelFrame + set) % 2][3],
                        17);
            }
        }
    }

    public final void drawEyes(Graphics g) {
        // Normal mode cycles three frames and limited mode two, each from its own shadowRects row.
        if (!limited) {
            shadowMode = 0;
            shadowFrame = (byte) (animTick % 3);
        } else {
            shadowMode = 1;
            shadowFrame = (byte) (animTick % 2);
        }
        // A limited car draws only the side that matches its direction of travel, and a limited
        // car at speed 0 draws neither side. The mirrored side uses the opposite wheelOffsets row.
        if (facingSpeed > 0 || !limited) {
            Canvas.drawSprite(g, 129,
                    Rng.screenWidth / 2 + Layout.wheelOffsets[mirrorIndex][detailLevel][0] * facingSign - (1 - mirrorIndex),
                    baseScreenY + Layout.wheelOffsets[mirrorIndex][detailLevel][1] + bobBase * -2,
                    Layout.shadowRects[shadowMode][0][0],
                    Layout.shadowRects[shadowMode][0][2] * shadowFrame,
                    Layout.shadowRects[shadowMode][0][1], Layout.shadowRects[shadowMode][0][2], 33);
        }
        if (facingSpeed < 0 || !limited) {
            Canvas.drawSprite(g, 130,
                    Rng.screenWidth / 2 + Layout.wheelOffsets[1 - mirrorIndex][detailLevel][0] * facingSign - (1 - mirrorIndex),
                    baseScreenY + Layout.wheelOffsets[1 - mirrorIndex][detailLevel][1] + bobBase * -2,
                    Layout.shadowRects[shadowMode][1][0],
                    Layout.shadowRects[shadowMode][1][2] * shadowFrame,
                    Layout.shadowRects[shadowMode][1][1], Layout.shadowRects[shadowMode][1][2], 33);
        }
    }

    public final void drawLegs(Graphics g) {
        // Legs always use the normal three-frame cycle and no bob, with sprites 136 and 135 for
        // the two sides.
        shadowMode = 0;
        shadowFrame = (byte) (animTick % 3);
        if (facingSpeed > 0 || !limited) {
            Canvas.drawSprite(g, 136,
                    Rng.screenWidth / 2 + Layout.wheelOffsets[mirrorIndex][detailLevel][0] * facingSign - (1 - mirrorIndex),
                    baseScreenY + Layout.wheelOffsets[mirrorIndex][detailLevel][1],
                    Layout.wheelRects[shadowFrame][0][0],
                    0,
                    Layout.wheelRects[shadowFrame][0][1], Layout.wheelRects[shadowFrame][0][2], 33);
        }
        if (facingSpeed < 0 || !limited) {
            Canvas.drawSprite(g, 135,
                    Rng.screenWidth / 2 + Layout.wheelOffsets[1 - mirrorIndex][detailLevel][0] * facingSign - (1 - mirrorIndex),
                    baseScreenY + Layout.wheelOffsets[1 - mirrorIndex][detailLevel][1],
                    Layout.wheelRects[shadowFrame][1][0],
                    0,
                    Layout.wheelRects[shadowFrame][1][1], Layout.wheelRects[shadowFrame][1][2],
                    33);
        }

    }

    public final void drawSparks(Graphics g) {
        // Sparks appear only while the car moves; skipSparks turns off only the superclass sparks,
        // not the streaks below.
        if (moveSpeed == 0) {
            return;
        }
        if (!skipSparks) {
            super.drawSparks(g);
        }
        for (byte i = 0; i < 5; i++) {
            // random offsets in the range -5..5
            sparkOffsets[0] = (Rng.random.nextInt() & 0x7FFFFFFF) % 11 - 5;
            sparkOffsets[1] = (Rng.random.nextInt() & 0x7FFFFFFF) % 11 - 5;
            // The grey level 200 plus ten times the second offset ranges from 150 to 250.
            g.setColor(200 + sparkOffsets[1] * 10, 200 + sparkOffsets[1] * 10, 200 + sparkOffsets[1] * 10);
            // Streaks with a zero offset on either axis are skipped. For example, offsets (2, -3)
            // draw from (centre+40, skyY-60) out to (centre+100, skyY-150).
            if (sparkOffsets[0] != 0 && sparkOffsets[1] != 0) {
                Canvas.drawLine(g,
                        Rng.screenWidth / 2 + sparkOffsets[0] * 20, Track.skyY + sparkOffsets[1] * 20, Rng.screenWidth / 2 + sparkOffsets[0] * 50, Track.skyY + sparkOffsets[1] * 50
                );
            }
        }
    }

    public final void drawTail(Graphics g) {
        // A base frame is drawn first, and a second frame of width tails[2][4] is laid over it,
        // its column alternating with animTick.
        Canvas.drawSprite(g, 119,
                Rng.screenWidth / 2, baseScreenY + Layout.tails[2][3],
                0, 0,
                Layout.tails[2][0], Layout.tails[2][1], 33);
        Canvas.drawSprite(g, 119,
                Rng.screenWidth / 2, baseScreenY + Layout.tails[2][3],
                Layout.tails[2][0] + Layout.tails[2][4] * (animTick % 2), 0,
                Layout.tails[2][4], Layout.tails[2][1], 33);

    }

    public final void drawWings(Graphics g) {
        Canvas.drawSprite(g, 121,
                Rng.screenWidth / 2 - facingSign * Layout.markOffsets[Math.abs(detailLevel)][0],
                baseScreenY + Layout.markOffsets[Math.abs(detailLevel)][1] + bodyBob + offsetY,
                Layout.markRects[2][0],
                Layout.markRects[2][1],
                Layout.markRects[2][2], Layout.markRects[2][3], 33, clip);
    }

    public final void drawHead(Graphics g) {
        // The frame is poseTimer in hundreds. The first time it reaches 2, the pose jumps to frame
        // 4 and the timer moves ahead 200, so frames 2 and 3 are skipped.
        shadowFrame = (byte) (poseTimer / 100);
        if (shadowFrame == 2 && !flipped) {
            flipped = true;
            shadowFrame = 4;
            poseTimer += 200;
        }
        Canvas.drawSprite(g, 128, Rng.screenWidth / 2, baseY + 10, Layout.heads[2][shadowFrame][0], Layout.heads[2][shadowFrame][2], Layout.heads[2][shadowFrame][1], Layout.heads[2][shadowFrame][3], 33);
    }

    public final void drawExtra(Graphics g) {
        int countdownFrame;
        // Only splash frames up to 8 are drawn, each Layout frame held for two values; map 6 uses
        // sprite 151 instead of 142.
        if (splashFrame <= 8) {
            countdownFrame = splashFrame / 2;
            if (Menu.selectedMap != 6) {
                Canvas.drawSprite(g, 142,
                        Rng.screenWidth / 2, baseY,
                        Layout.splashRects[countdownFrame][0], Layout.splashRects[countdownFrame][1],
                        Layout.splashRects[countdownFrame][2], Layout.splashRects[countdownFrame][3], 33);
            } else {
                Canvas.drawSprite(g, 151, Rng.screenWidth / 2, baseY, Layout.splashRects[countdownFrame][0], Layout.splashRects[countdownFrame][1], Layout.splashRects[countdownFrame][2], Layout.splashRects[countdownFrame][3], 33);
            }
        }
    }

    public final void drawEffect(Graphics g, int type) {
        // A suppressed car draws no effects of any type.
        if (suppressed) {
            return;
        }
        switch (type) {
            case 0:
                // Type 0 sits left of centre, moved further out by armorWidth, and its column
                // follows landFxLeft.
                Canvas.drawSprite(g, 116, Rng.screenWidth / 2 - 14 - armorWidth, topY - lift,
                        Layout.effectRects[0] * landFxLeft, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 10);
                break;
            case 1:
                // Types 1 and 2 draw two halves from sprites 115 and 116 at the centre. The 115
                // column is counted back from effectRects[2], and the 116 column forward from 0,
                // by the same frame count.
                Canvas.drawSprite(g, 115, Rng.screenWidth / 2, topY - lift,
                        Layout.effectRects[2] - Layout.effectRects[0] * hitFx, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 6);
                Canvas.drawSprite(g, 116, Rng.screenWidth / 2, topY - lift,
                        Layout.effectRects[0] * hitFx, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 10);
                break;
            case 2:
                Canvas.drawSprite(g, 115, Rng.screenWidth / 2, midY - lift,
                        Layout.effectRects[2] - Layout.effectRects[0] * crashFx, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 6);
                Canvas.drawSprite(g, 116, Rng.screenWidth / 2, midY - lift,
                        Layout.effectRects[0] * crashFx, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 10);
                break;
            case 3:
                // Type 3 mirrors type 0 on the right, counting its column back from the end with
                // landFxRight.
                Canvas.drawSprite(g, 115, Rng.screenWidth / 2 + 14 + armorWidth, topY - lift,
                        Layout.effectRects[2] - Layout.effectRects[0] * landFxRight, 0,
                        Layout.effectRects[0], Layout.effectRects[1], 6);
                break;
        }
    }

    public final void drawMarkers(Graphics g) {
        // Markers are not drawn while muted.
        if (MainGame.muted) {
            return;
        }
        // The older marker is drawn first so the newer one lies on top, and each takes its own
        // column in the source.
        for (byte side = 1; side >= 0; --side) {
            Canvas.drawSprite(g, 133,
                    Rng.screenWidth / 2 + sideOffsets[side], 130,
                    Layout.tailLayout[0][0] +
                            side * Layout.tailLayout[0][2],
                    Layout.tailLayout[0][1],
                    Layout.tailLayout[0][2],
                    Layout.tailLayout[0][3],
                    33);
        }
        Canvas.drawSprite(g, 133, Rng.screenWidth / 2 + centerOffset, 130,
                Layout.tailLayout[0][0],
                Layout.tailLayout[0][1],
                Layout.tailLayout[0][2],
                Layout.tailLayout[0][3],
                33);
        if (blinkOn || braking) {
            // flashPhase goes 0, 0, 1, 1 over animPhase, so the flash rows 1 or 2 and 3 or 4
            // switch every two phases while blinking or braking.
            flashPhase = (GameScreen.animPhase % 4) / 2;
            Canvas.drawSprite(g, 133, Rng.screenWidth / 2 + Layout.tailLayout[1 + flashPhase][4], 130 + Layout.tailLayout[1 + flashPhase][5],
                    Layout.tailLayout[1 + flashPhase][0],
                    Layout.tailLayout[1 + flashPhase][1],
                    Layout.tailLayout[1 + flashPhase][2],
                    Layout.tailLayout[1 + flashPhase][3],
                    3);
            Canvas.drawSprite(g, 133, Rng.screenWidth / 2, 130, Layout.tailLayout[3 + flashPhase][0], Layout.tailLayout[3 + flashPhase][1], Layout.tailLayout[3 + flashPhase][2], Layout.tailLayout[3 + flashPhase][3], 17);
        }
    }
}
