/*
 * Renders a pseudo-3D road by cutting the view into bands 5 distance units deep and painting them
 * from the far end towards the viewer, using a three-slot window of the level's road table held in
 * segments. build() fills the window once, sync() reloads it from the player's current segment,
 * and update() refreshes the end distances each tick while moving the slopes one unit towards zero
 * when the player has positive speed. draw() turns the window into screen geometry, with
 * getRoadY() giving height, centerShift() giving the bend and perspective() giving width. For each
 * band it paints the ground fill and roadside shapes chosen by the segment type, then the road one
 * scanline at a time. Sprite drawing is handed back to GameScreen through drawSprites() and
 * drawSpritesRange() as rows and segment ends are passed, and scroll() advances the alternating
 * colours.
 */
import javax.microedition.lcdui.Graphics;

public final class Track {

	private GameScreen game;
	/**
	 * Scanline height in pixels. widthStep and the inner loop both scale by it.
	 */
	private static int step = 1;
	/**
	 * Both fields are static, so every Track shares them. The constructor sets groundY to the
	 * screen height and skyY to 100 pixels above it, and each new Track writes both again.
	 */
	public static int groundY, skyY;
	/**
	 * frame is always 0 or 1. scroll() flips it each time distance wraps, and draw() takes it as
	 * the starting value of the colour that alternates per band.
	 */
	public int frame = 1;
	/**
	 * animStep counts down 3, 2, 1, 0 and back to 3 in scroll(). kerbPhase is only read here, as
	 * the starting kerb colour of each frame. The draw* fields are per-band working copies.
	 * distance is the band offset that scroll() keeps in 0..4, frontCurve is the curve under the
	 * player, and slopeOffset sums the slope changes made by update().
	 */
	private int animStep = 1, kerbPhase = 1, drawFrame = 0, drawKerbPhase = 0, drawPhase = 0, distance = 0, frontCurve = 0,
			slopeOffset = 0;

	// Three visible segments, each {end distance, curve, slope, type}
	public short[][] segments = new short[3][4];

	/**
	 * Scratch state for draw(). moving is a 0/1 flag in update() and a row counter in
	 * nextVisibleDistance(). fixedX holds the road centre in thousandths of a pixel and widthAcc
	 * the road width in perspective() units. screenX and stripeWidth are the centre and half width
	 * of the current scanline, and segmentIndex is the slot (0 to 2) last chosen by
	 * changeSegment().
	 */
	private int moving, playerPos, fixedX, widthAcc, colorIndex, segmentIndex, roadY, rowRoadY, screenX,
			stripeWidth, segmentType;
	/**
	 * Screen y of the farthest row, including introOffsetY. Both draw() and resetHorizon() set it.
	 */
	public int horizon;
	/**
	 * xStep and widthStep are the per-scanline changes of fixedX and widthAcc inside one band.
	 * rowShift is centerShift() at the band's near edge, and drawWidth is the width drawBlock()
	 * actually fills, which may be widened.
	 */
	private int widthStep, xStep, rowShift, drawWidth;

	/**
	 * firstRow is true only while the first, farthest band is being drawn. drawBlock() sets
	 * clipped, and it is cleared only at the start of draw().
	 */
	private boolean firstRow, clipped;

	public Track(GameScreen game) {
		this.game = game;
		// Example: a 320-pixel-high screen gives groundY 320 and skyY 220.
		skyY = (groundY = Rng.screenHeight) - 100;
	}

	public final void build() {
		// These are sentinel values. An end of 999 keeps segmentAt(0) at slot 0 until the real
		// ends are computed, and a slope of -999 makes loadSegments() read all three slopes from
		// the table.
		for (int i = 0; i < this.segments.length; i++) {
			this.segments[i][0] = 999;
			this.segments[i][1] = 0;
			this.segments[i][2] = -999;
			this.segments[i][3] = 0;
		}

		// loadSegments() must run before prepare(), because prepare() reads the front curve from
		// the window.
		loadSegments(this.game.player.segment);
		prepare();
	}

	/**
	 * Called once per tick. It refreshes the player position and ends first, then shifts the
	 * slopes. Only the front slope's sign is tested, and all three slopes move by the same amount,
	 * so the differences between them stay fixed.
	 */
	public final void update() {
		prepare();
		this.moving = this.game.player.speed > 0 ? 1 : 0;
		// Example: with the player moving, slopes 3, 5, -2 become 2, 4, -3 and slopeOffset drops
		// by 1. Repeated calls stop once the front slope reaches 0. With speed 0 or below, moving
		// is 0 and nothing changes.
		if (this.segments[0][2] > 0) {
			this.segments[0][2] -= this.moving;
			this.segments[1][2] -= this.moving;
			this.segments[2][2] -= this.moving;
			this.slopeOffset -= this.moving;
		} else if (this.segments[0][2] < 0) {
			this.segments[0][2] += this.moving;
			this.segments[1][2] += this.moving;
			this.segments[2][2] += this.moving;
			this.slopeOffset += this.moving;
		}
	}

	/**
	 * playerPos is the player position in units of 100. frontCurve takes the curve of the segment at
	 * distance 0.
	 */
	private void prepare() {
		// moving is cleared here. update() sets it again right after this call, before using it.
		this.moving = 0;
		// After dividing by 100, playerPos is in the same units as the table's end distances, so
		// updateSegmentEnds() can subtract it directly.
		this.playerPos = this.game.player.trackPos / 100;
		// segmentAt() still sees the ends from the previous refresh, because updateSegmentEnds()
		// runs after this line.
		this.frontCurve = this.segments[segmentAt(0)][1];

		updateSegmentEnds();
	}

	/**
	 * Unlike build(), this does not reset the slopes, so loadSegments() shifts them one slot
	 * forward and reads only the third. Each call also moves the game's scroll by the front curve
	 * through loadSegments().
	 */
	public final void sync() {
		loadSegments(this.game.player.segment);

		this.frontCurve = this.segments[segmentAt(0)][1];
		updateSegmentEnds();
	}

	private void updateSegmentEnds() {
		// End distances come from the next three table rows after the player's segment. They wrap modulo
		// length - 1, because the last row is not a segment and its column 0 is added to any end
		// that wrapped to 0 or below. All three are then made relative to playerPos.
		this.segments[0][0] = MapEventTable.roadSegments[GameScreen.levelIndex][((this.game.player.segment + 1) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][0];
		this.segments[1][0] = MapEventTable.roadSegments[GameScreen.levelIndex][((this.game.player.segment + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][0];
		this.segments[2][0] = MapEventTable.roadSegments[GameScreen.levelIndex][((this.game.player.segment + 3) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][0];
		// Example: with rows starting at 0, 50 and 120 and a last row holding 200, a player on
		// segment 2 wraps to row 0. The front end then changes from 0 to 200, and the second end,
		// row 1's 50, becomes 250.
		if (this.segments[0][0] <= 0) {
			this.segments[0][0] = ((short) (this.segments[0][0] + MapEventTable.roadSegments[GameScreen.levelIndex][(MapEventTable.roadSegments[GameScreen.levelIndex].length - 1)][0]));
			this.segments[1][0] = ((short) (this.segments[1][0] + MapEventTable.roadSegments[GameScreen.levelIndex][(MapEventTable.roadSegments[GameScreen.levelIndex].length - 1)][0]));
		}
		if (this.segments[1][0] <= 0) {
			this.segments[1][0] = ((short) (this.segments[1][0] + MapEventTable.roadSegments[GameScreen.levelIndex][(MapEventTable.roadSegments[GameScreen.levelIndex].length - 1)][0]));
		}

		// This turns the ends into distances ahead of the player. With playerPos 180, the ends 200
		// and 250 above become 20 and 70. The short casts keep only the low 16 bits of each
		// result.
		this.segments[0][0] = ((short) (this.segments[0][0] - this.playerPos));
		this.segments[1][0] = ((short) (this.segments[1][0] - this.playerPos));
		this.segments[2][0] = ((short) (this.segments[2][0] - this.playerPos));
	}

	/**
	 * Fills curve, slope and type for the window that starts at table row index. The front row is
	 * read without wrapping, so index must be a valid row. The next two rows wrap modulo length -
	 * 1, which never reaches the last row.
	 */
	private void loadSegments(int index) {
		this.segments[0][1] = MapEventTable.roadSegments[GameScreen.levelIndex][index][1];
		this.segments[1][1] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 1) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][1];
		this.segments[2][1] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][1];
		// build() stores -999 as the front slope so that the next load reads all three slopes from
		// the table. Otherwise the slopes shift one place forward and only the third is read.
		if (this.segments[0][2] == -999) {
			this.segments[0][2] = MapEventTable.roadSegments[GameScreen.levelIndex][index][2];
			this.segments[1][2] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 1) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][2];
			this.segments[2][2] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][2];
		} else {
			// Example: slopes 2, 4, 6 with slopeOffset -3 become 4, 6 and then the table's third
			// slope plus -3, because the new front slope 4 is nonzero.
			this.segments[0][2] = this.segments[1][2];
			this.segments[1][2] = this.segments[2][2];
			// While the new front slope is nonzero, the incoming slope gets the offset that
			// update() has built up. That way it continues from the adjusted slopes rather than
			// the raw table value.
			if (this.segments[0][2] != 0)
				this.segments[2][2] = ((short) (MapEventTable.roadSegments[GameScreen.levelIndex][((index + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][2] + this.slopeOffset));
			else {
				this.segments[2][2] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][2];
			}
		}

		// Types are always read fresh from the table for all three slots, with no shifting.
		this.segments[0][3] = MapEventTable.roadSegments[GameScreen.levelIndex][index][3];
		this.segments[1][3] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 1) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][3];
		this.segments[2][3] = MapEventTable.roadSegments[GameScreen.levelIndex][((index + 2) % (MapEventTable.roadSegments[GameScreen.levelIndex].length - 1))][3];
		// Example: a front curve of 3 calls addScroll(-3). This happens on every load, including
		// the one in build().
		this.game.addScroll(-this.segments[0][1]);
	}

	/**
	 * Only one wrap is applied per call, so steps between -5 and 5 keep distance in 0..4. Example:
	 * distance 3 plus 4 is 7, which becomes 2, and frame flips. Distance 3 minus 4 is -1, which
	 * becomes 4, and frame also flips. A step that stays within 0..4 returns before either counter
	 * changes.
	 */
	public final void scroll(int amount) {
		this.distance += amount;
		if (this.distance >= 5) {
			this.distance -= 5;
		} else {
			if (this.distance >= 0) {
				return;
			}
			this.distance += 5;
		}

		this.frame = ((this.frame + 1) % 2);
		// animStep counts down 3, 2, 1, 0 and then returns to 3. draw() starts drawPhase from it.
		this.animStep = (this.animStep > 0 ? this.animStep - 1 : 3);
	}

	/**
	 * Example: a front curve of 4 at speed 250 gives 4 * 250 / 500 = 2. The division truncates
	 * toward zero, so small products give 0.
	 */
	public final int curveDrift() {
		return this.frontCurve * this.game.player.speed / 500;
	}

	/**
	 * Negative front slopes are halved, truncating toward zero: -5 gives -2, while 5 is returned
	 * as 5.
	 */
	public final int horizonPos() {
		if (this.segments[0][2] < 0) {
			return this.segments[0][2] / 2;
		}

		return this.segments[0][2];
	}

	/**
	 * Integer division truncates toward zero, so a slopeOffset of -3 gives -1.
	 */
	public final int getHalfOffset() {
		return this.slopeOffset / 2;
	}

	/**
	 * Returns the distance from the start of the slot that holds pos, where slot 0 starts at 0.
	 * Example with ends 20 and 70: pos 10 gives 10, pos 50 gives 30 and pos 90 gives 20.
	 */
	private int localDistance(int pos) {
		if (pos <= this.segments[0][0])
			return pos;
		if (pos <= this.segments[1][0]) {
			return pos - this.segments[0][0];
		}
		return pos - this.segments[1][0];
	}

	/**
	 * The first end that is not below pos picks the slot. Any pos past the second end, even past
	 * the third, gives slot 2. With ends 20 and 70, pos 20 gives 0 and pos 21 gives 1.
	 */
	private byte segmentAt(int pos) {
		if (pos <= this.segments[0][0])
			return 0;
		if (pos <= this.segments[1][0]) {
			return 1;
		}
		return 2;
	}

	/**
	 * Works in absolute table distance, not relative to the window. It scans backwards from the
	 * last row for the first row whose start is not above pos. With rows starting at 0, 50 and 120
	 * and a last row at 200, pos 60 gives row 1's curve and pos 250 gives the last row's curve.
	 */
	public static int segmentCurveAt(int pos) {
		for (int i = MapEventTable.roadSegments[GameScreen.levelIndex].length - 1; i >= 0; i--) {
			if (pos >= MapEventTable.roadSegments[GameScreen.levelIndex][i][0]) {
				return MapEventTable.roadSegments[GameScreen.levelIndex][i][1];
			}
		}
		return MapEventTable.roadSegments[GameScreen.levelIndex][0][1];
	}

	/**
	 * Same scan as segmentCurveAt(), but returns -1 when pos is before every row.
	 */
	public static int kindAt(int pos) {
		// With those rows, kindAt(130) returns row 2's type, and kindAt(-1) returns -1 because no
		// row starts at or below -1.
		for (int i = MapEventTable.roadSegments[GameScreen.levelIndex].length - 1; i >= 0; i--) {
			if (pos >= MapEventTable.roadSegments[GameScreen.levelIndex][i][0]) {
				return MapEventTable.roadSegments[GameScreen.levelIndex][i][3];
			}
		}
		return -1;
	}

	// Road width at the given distance, shrinking towards the horizon
	public final int perspective(int pos) {
		// Example with speedBase 0: pos 0 gives base 18 and 43000 * 102 / 120 * 73 / 100 = 26681,
		// while pos 100 gives base 100 and 5231. draw() divides the result by 100 for the road
		// width in pixels and by 200 for the half width. A larger speedBase raises baseHeight and
		// so narrows the road.
		return 43000 * (120 - baseHeight(pos)) / 120 * 73 / 100;
	}

	/**
	 * Starting at row index, skips rows of type 4, 18, 25 or 33 and returns the first other row's
	 * start plus 10, times 100, which is the scale of player.trackPos. Rows wrap modulo the full
	 * table length here, so the last row can be returned. It borrows moving as its counter.
	 */
	public final int nextVisibleDistance(int index) {
		this.moving = 0;
		do {
			switch (MapEventTable.roadSegments[GameScreen.levelIndex][((index + this.moving) % MapEventTable.roadSegments[GameScreen.levelIndex].length)][3]) {
			case 4:
			case 18:
			case 25:
			case 33:
				this.moving += 1;
				break;
			default:
				// Example: if row 5 is type 18 and row 6 starts at 40 with another type,
				// nextVisibleDistance(5) returns (40 + 10) * 100 = 5000.
				return (MapEventTable.roadSegments[GameScreen.levelIndex][((index + this.moving) % MapEventTable.roadSegments[GameScreen.levelIndex].length)][0] + 10) * 100;
			}
		} while (true);
	}

	/**
	 * The first row is 100 minus the distance phase, so 96 to 100, and rows step down by 5 to -5.
	 * Nearer bands are painted over farther ones. Each band gets its ground fill and roadside
	 * shapes by type, then road scanlines from its near edge upward, then a sprite pass through
	 * changeSegment().
	 */
	public final void draw(Graphics g) {
		// These copies are toggled per row and per scanline while drawing, so the stored frame,
		// animStep and kerbPhase stay unchanged between frames.
		this.drawFrame = this.frame;
		this.drawPhase = this.animStep;
		this.drawKerbPhase = this.kerbPhase;
		// Adding one makes the slot differ from segmentAt() of the same row, so the first
		// changeSegment() call below always takes its segment-change branch.
		this.segmentIndex = (segmentAt(100 - this.distance % 5) + 1);
		this.game.skyBandDrawn = false;
		this.clipped = false;
		this.firstRow = true;
		// Example: distance 3 makes the first row 97, so roadY is the road height there and
		// horizon is its screen y.
		this.roadY = getRoadY(100 - this.distance % 5);
		this.horizon = (Track.groundY - this.roadY + this.game.introOffsetY);
		changeSegment(100 - this.distance % 5, g);
		// Each band spans pos to pos + 5, where pos is row - 2. roadY carries the previous band's
		// near-edge height, so height below is the band's height in pixels.
		for (int row = 100 - this.distance % 5; row >= -5; row -= 5) {
			boolean first = this.firstRow;
			int pos = row - 2;
			if (pos < -7)
				continue;
			// Colour band by depth: pos 60 uses index 2, pos 30 uses index 1, and anything below
			// 25 uses index 0.
			if (pos >= 50)
				this.colorIndex = 2;
			else if (pos >= 25) {
				this.colorIndex = 1;
			} else {
				this.colorIndex = 0;
			}
			this.rowRoadY = getRoadY(pos);

			// Screen y of the band's near edge. A larger getRoadY value places the row higher on
			// the screen.
			int bottom = Track.groundY - this.rowRoadY + this.game.introOffsetY;
			int height = this.roadY - this.rowRoadY;
			int nearPersp = perspective(pos);
			int farPersp = perspective(pos + 5);
			this.segmentType = 0;
			// A negative height means the near edge sits higher on screen than the far edge. In
			// that case sprites at pos are drawn before this band.
			if (height < 0) {
				this.game.drawSprites(g, pos);
			}
			// A zero-height band is treated as 1 pixel high. This keeps the divisions for xStep
			// and widthStep below from dividing by zero.
			if (height == 0) {
				height = 1;
			}
			// rowShift is the near-edge centre offset in thousandths of a pixel. fixedX adds the
			// screen centre in the same scale, so a 240-pixel-wide screen adds 120000.
			this.rowShift = centerShift(pos);
			this.fixedX = (this.rowShift + 1000 * Rng.screenWidth / 2);
			// Spreads the centre shift between the near and far edges over the band's lines.
			// Integer division drops remainders: a difference of 50 over 20 lines gives xStep 2,
			// which reaches 40 rather than 50.
			this.xStep = ((this.rowShift - centerShift(pos + 5)) / height);
			this.widthAcc = nearPersp;
			this.widthStep = ((farPersp - nearPersp) / height * step);
			// The type comes from the slot changeSegment() last selected, which holds the band's
			// far edge.
			if (this.segmentIndex != -1) {
				this.segmentType = this.segments[this.segmentIndex][3];
			}
			// Ground fill for the band, drawn before the roadside shapes and the road. drawPhase
			// >> 1 changes every two bands, so these colours alternate in pairs of bands.
			switch (this.segmentType) {
			case 0:
			case 14:
			case 15:
			case 16:
			case 37:
			case 38:
				Canvas.fillRect(g, Palette.roadColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)], 0, bottom - height, Rng.screenWidth, height);

				break;
			case 3:
			case 4:
			case 13:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 24:
			case 25:
			case 36:
				Canvas.fillRect(g, Palette.altRoadColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)], 0, bottom - height, Rng.screenWidth, height);

				break;
			// screenX still holds the centre of the previous band's last scanline, or the previous
			// frame's value for the first band. These types therefore fill only the part of the
			// screen right of it, and types 7 and 12 only the part left of it.
			case 6:
			case 11:
				Canvas.fillRect(g, Palette.roadColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)], this.screenX, bottom - height, Rng.screenWidth
						- this.screenX, height);

				break;
			case 7:
			case 12:
				Canvas.fillRect(g, Palette.roadColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)], 0, bottom - height, this.screenX, height);

				break;
			case 23:
				Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], 0, bottom - height, Rng.screenWidth, height);

				break;
			default:
				break;
			}
			// Type 0, and any type without a case below, draws no roadside shapes. nearX and nearW
			// are the road centre and width in pixels at the near edge, and farX and farW the same
			// values at the far edge. Shapes are placed around nearX ± nearW / 2 and the matching
			// far positions.
			if (this.segmentType != 0) {
				int nearX = this.fixedX / 1000;
				// Moving the centre back by xStep once per scanline step puts farX where the
				// scanline loop ends.
				int farX = (this.fixedX - this.xStep * (height / step)) / 1000;
				int nearW = nearPersp / 100;
				int farW = farPersp / 100;
				switch (this.segmentType) {
				case 1:
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW + Layout.margin, true, false, true,
							true, Palette.wallColors[Menu.selectedMap]);
					drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW + Layout.margin, false, false, true,
							true, Palette.wallColors[Menu.selectedMap]);
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom - height - farW, nearW - 2 * Layout.margin, bottom - height - farW - (bottom - nearW) + Layout.margin, true, true,
							true, true, Palette.roofColors[Menu.selectedMap]);

					// first is the firstRow value copied before this band, so the shadow strip is
					// drawn only on the farthest band.
					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, nearX - nearW / 2, bottom - height - farW, nearW, nearW + 2);
					}

					break;
				case 2:
				case 28:
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW / 2 + Layout.margin, true, false,
							true, true, Palette.wallColors[Menu.selectedMap]);
					drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW / 2 + Layout.margin, false, false,
							true, true, Palette.wallColors[Menu.selectedMap]);
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom - height - farW / 2, nearW + nearW / 5 - 2 * Layout.margin, (bottom - height - farW - (bottom - nearW))
							/ 2 + Layout.margin, true, true, true, true, Palette.roofColors[Menu.selectedMap]);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, farX - farW / 2, bottom - height - farW / 2, farW, farW / 2 + 2);
					}
					break;
				// These types only set backdropToBottom on the game. Nothing in this class clears
				// it.
				case 5:
				case 6:
				case 7:
				case 33:
				case 34:
				case 35:
					this.game.backdropToBottom = true;

					break;
				case 8:
					this.game.backdropToBottom = true;
					drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW + Layout.margin, false, false, true,
							true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 9:
					this.game.backdropToBottom = true;
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW + Layout.margin, true, false, true,
							true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 10:
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), farW / 3 + height + Layout.margin,
							true, false, true, true, Palette.barrierColors[Menu.selectedMap]);
					drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), farW / 3 + height + Layout.margin,
							false, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 11:
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), farW / 3 + height + Layout.margin,
							true, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 12:
					drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), farW / 3 + height + Layout.margin,
							false, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 14:
					drawBlock(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - farW / 10 - (nearX - nearW / 2 - nearW / 10), farW
							/ 3 + height + Layout.margin, true, false, true, true, Palette.barrierColors[Menu.selectedMap]);
					drawBlock(g, nearX + nearW / 2 + nearW / 10 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 10 - (farX + farW / 2 + farW / 10), farW
							/ 3 + height + Layout.margin, false, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 15:
					drawBlock(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - farW / 10 - (nearX - nearW / 2 - nearW / 10), farW
							/ 3 + height + Layout.margin, true, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 16:
					drawBlock(g, nearX + nearW / 2 + nearW / 10 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 10 - (farX + farW / 2 + farW / 10), farW
							/ 3 + height + Layout.margin, false, false, true, true, Palette.barrierColors[Menu.selectedMap]);

					break;
				case 17:
				case 18:
				case 19:
				case 21:
				case 36:
					drawBlock(g, nearX - nearW / 2 - nearW / 3 + Layout.margin, bottom, farX - farW / 2 - farW / 3 - (nearX - nearW / 2 - nearW / 3), nearW
							+ Layout.margin, true, false, false, true, Palette.wallColors[Menu.selectedMap]);

					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - height - farW / 3 - Layout.margin, nearX - nearW + nearW / 3 - Layout.margin, bottom + Layout.margin, farX - farW
							+ farW / 3 + Layout.margin, bottom - height - Layout.margin);
					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - nearW / 3, farX - farW / 2 - farW / 3, bottom, nearX - nearW + nearW / 3, bottom);

					drawBlock(g, nearX + nearW / 2 + nearW / 3 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 3 - (farX + farW / 2 + farW / 3), nearW
							+ Layout.margin, false, false, false, true, Palette.wallColors[Menu.selectedMap]);

					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - height - farW / 3 - Layout.margin, nearX + nearW - nearW / 3 + Layout.margin, bottom + Layout.margin, farX
							+ farW - farW / 3 - Layout.margin, bottom - height - Layout.margin);
					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - nearW / 3, farX + farW / 2 + farW / 3, bottom, nearX + nearW - nearW / 3, bottom);

					drawBlock(g, farX - farW / 2 - farW / 4 - Layout.margin, bottom - height - farW, farW + farW / 2, bottom - height - farW - (bottom - nearW), true, true, false,
							true, Palette.roofColors[Menu.selectedMap]);
					// Puts the wall colour back after the roof drawBlock() call set the roof
					// colour, so the four triangles below are drawn in wall colour.
					g.setColor(Palette.wallColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)]);
					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - height - farW + farW / 3 - Layout.margin, nearX + nearW - nearW / 3 + Layout.margin, bottom - nearW - Layout.margin,
							farX + farW - farW / 3 - Layout.margin, bottom - height - farW + Layout.margin);
					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - nearW + nearW / 3, farX + farW / 2 + farW / 3, bottom - nearW, nearX + nearW - nearW / 3, bottom - nearW);
					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - height - farW + farW / 3 - Layout.margin, nearX - nearW + nearW / 3 - Layout.margin, bottom - nearW - Layout.margin,
							farX - farW + farW / 3 + Layout.margin, bottom - height - farW + Layout.margin);
					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - nearW + nearW / 3, farX - farW / 2 - farW / 3, bottom - nearW, nearX - nearW + nearW / 3, bottom - nearW);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, farX - nearW / 3 - farW / 2, bottom - height - farW, farW + (nearW / 3 << 1), farW + 2);
					}

					break;
				case 20:
					// skyBandDrawn was cleared at the start of draw() and stays true only if a type 20
					// band is drawn this frame.
					this.game.skyBandDrawn = true;
					drawBlock(g, nearX - nearW / 2 - nearW / 3 + Layout.margin, bottom, farX - farW / 2 - farW / 3 - (nearX - nearW / 2 - nearW / 3), nearW / 3
							+ Layout.margin, true, false, false, true, Palette.wallColors[Menu.selectedMap]);

					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - height - farW / 3 - Layout.margin, nearX - nearW + nearW / 3 - Layout.margin, bottom + Layout.margin, farX - farW
							+ farW / 3 + Layout.margin, bottom - height - Layout.margin);
					Canvas.fillTriangle(g, nearX - nearW / 2 - nearW / 3, bottom - nearW / 3, farX - farW / 2 - farW / 3, bottom, nearX - nearW + nearW / 3, bottom);

					drawBlock(g, nearX + nearW / 2 + nearW / 3 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 3 - (farX + farW / 2 + farW / 3), nearW / 3
							+ Layout.margin, false, false, false, true, Palette.wallColors[Menu.selectedMap]);

					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - height - farW / 3 - Layout.margin, nearX + nearW - nearW / 3 + Layout.margin, bottom + Layout.margin, farX
							+ farW - farW / 3 - Layout.margin, bottom - height - Layout.margin);
					Canvas.fillTriangle(g, nearX + nearW / 2 + nearW / 3, bottom - nearW / 3, farX + farW / 2 + farW / 3, bottom, nearX + nearW - nearW / 3, bottom);

					break;
				case 22:
					drawMarker(g, nearX - nearW / 2 - nearW / 4 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2) + nearW / 10, nearW / 2
							+ Layout.margin, true, true, Palette.wallColors[Menu.selectedMap], (byte) 6);
					drawMarker(g, nearX + nearW / 2 + nearW / 4 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2) + nearW / 10, nearW / 2
							+ Layout.margin, false, true, Palette.wallColors[Menu.selectedMap], (byte) 6);
					drawBlock(g, nearX - nearW / 2 - nearW / 4 + Layout.margin, bottom - height - farW / 2, nearW << 1, bottom - height - farW - (bottom - nearW) + Layout.margin, true,
							true, true, true, Palette.roofColors[Menu.selectedMap]);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, nearX - nearW, bottom - height - farW / 2, farW << 1, nearW / 2);
					}

					break;
				case 23:
					drawMarker(g, nearX - nearW + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2) + nearW / 2, nearW / 2 + Layout.margin, true, true,
							Palette.wallColors[Menu.selectedMap], (byte) 5);
					drawMarker(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW / 2 + Layout.margin, false, true,
							Palette.wallColors[Menu.selectedMap], (byte) 5);
					drawBlock(g, nearX - nearW + Layout.margin, bottom - height - farW / 2, (nearW << 1) + nearW / 2, bottom - height - farW - (bottom - nearW) + Layout.margin, true,
							true, true, true, Palette.roofColors[Menu.selectedMap]);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, nearX - nearW / 2, bottom - height - farW, nearW << 1, farW + 2);
					}

					break;
				case 24:
				case 25:
					// drawFrame alternates from band to band, so the side walls for types 24 and
					// 25 appear only on every other band. The roof is drawn on every band.
					if (this.drawFrame == 0) {
						drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW / 2 + Layout.margin, true, false,
								true, false, Palette.wallColors[Menu.selectedMap]);
						drawBlock(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW / 2 + Layout.margin, false, false,
								true, false, Palette.wallColors[Menu.selectedMap]);
					}
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom - height - farW / 2, nearW - 2 * Layout.margin, bottom - height - farW - (bottom - nearW) + nearW / 10
							+ Layout.margin, true, true, true, true, Palette.roofColors[Menu.selectedMap]);
					break;
				case 26:
					drawMarker(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW + Layout.margin, true, true,
							Palette.wallColors[Menu.selectedMap], (byte) 3);
					drawMarker(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW + Layout.margin, false, true,
							Palette.wallColors[Menu.selectedMap], (byte) 3);
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom - height - farW, nearW - 2 * Layout.margin, bottom - height - farW - (bottom - nearW) + Layout.margin, true,
							true, true, true, Palette.roofColors[Menu.selectedMap]);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, nearX - nearW / 2, bottom - height - farW, nearW, nearW + 2);
					}

					break;
				case 27:
					drawMarker(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW / 2 + Layout.margin, true,
							true, Palette.wallColors[Menu.selectedMap], (byte) 4);
					drawMarker(g, nearX + nearW / 2 + nearW / 10 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW / 2 + Layout.margin, false,
							true, Palette.wallColors[Menu.selectedMap], (byte) 4);
					break;
				case 29:
					drawMarker(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - farW / 10 - (nearX - nearW / 2 - nearW / 10), (farW << 1)
							+ height + Layout.margin, true, true, Palette.barrierColors[Menu.selectedMap], (byte) 1);
					drawMarker(g, nearX + nearW / 2 + nearW / 10 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 10 - (farX + farW / 2 + farW / 10), (farW << 1)
							+ height + Layout.margin, false, true, Palette.barrierColors[Menu.selectedMap], (byte) 1);
					break;
				case 30:
					drawMarker(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - farW / 10 - (nearX - nearW / 2 - nearW / 10), (farW << 1)
							+ height + Layout.margin, true, true, Palette.barrierColors[Menu.selectedMap], (byte) 2);
					drawMarker(g, nearX + nearW / 2 + nearW / 10 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 10 - (farX + farW / 2 + farW / 10), (farW << 1)
							+ height + Layout.margin, false, true, Palette.barrierColors[Menu.selectedMap], (byte) 2);
					drawMarker(g, nearX - nearW / 2 + Layout.margin, bottom, farX - farW / 2 - (nearX - nearW / 2), nearW / 2 + Layout.margin, true, true,
							Palette.roofColors[Menu.selectedMap], (byte) 0);
					drawMarker(g, nearX + nearW / 2 - Layout.margin, bottom, nearX + nearW / 2 - (farX + farW / 2), nearW / 2 + Layout.margin, false, true,
							Palette.roofColors[Menu.selectedMap], (byte) 0);
					drawBlock(g, nearX - nearW / 2 + Layout.margin, bottom - height - farW / 2, nearW + nearW / 2 - 2 * Layout.margin, (bottom - height - farW
							- (bottom - nearW)) / 2 + Layout.margin, true, true, true, true, Palette.roofColors[Menu.selectedMap]);

					if (first) {
						g.setColor(Palette.shadowColors[Menu.selectedMap]);
						Canvas.fillRect(g, nearX - nearW / 2 - nearW / 10, bottom - height - farW / 2, nearW, nearW / 2 + 2);
					}

					break;
				case 31:
					this.game.backdropToBottom = true;
					drawMarker(g, nearX + nearW / 2 + nearW / 3 - Layout.margin, bottom, nearX + nearW / 2 + nearW / 3 - (farX + farW / 2 + farW / 3), (nearW << 1)
							+ Layout.margin, false, false, Palette.barrierColors[Menu.selectedMap], (byte) 1);

					break;
				case 32:
					this.game.backdropToBottom = true;
					drawMarker(g, nearX - nearW / 2 - nearW / 3 + Layout.margin, bottom, farX - farW / 2 - farW / 3 - (nearX - nearW / 2 - nearW / 3),
							(nearW << 1) + Layout.margin, true, false, Palette.barrierColors[Menu.selectedMap], (byte) 1);

					break;
				case 37:
					this.game.backdropToBottom = true;
					drawMarker(g, nearX - nearW / 2 - nearW / 10 + Layout.margin, bottom, farX - farW / 2 - farW / 10 - (nearX - nearW / 2 - nearW / 10), (farW << 1)
							+ height + Layout.margin, true, true, Palette.barrierColors[Menu.selectedMap], (byte) 1);
					break;
				default:
					break;
				}

			}

			// Draws from the band's near edge up to its far edge, step pixels per line, which is
			// height + 1 lines when step is 1. The centre and width advance before each line is
			// drawn.
			for (int y = bottom; y >= bottom - height; y -= step) {
				this.fixedX -= this.xStep;
				this.screenX = (this.fixedX / 1000);
				this.widthAcc += this.widthStep;
				// widthAcc is in perspective() units, where 100 units make one pixel of full
				// width, so dividing by 200 gives the half width. Example: 26681 gives 133.
				this.stripeWidth = (this.widthAcc / 200);
				switch (this.segmentType) {
				case 0:
				case 14:
				case 15:
				case 16:
					Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);

					break;
				case 3:
				case 19:
				case 34:
					// On map 4 the edge colour follows drawFrame, so the whole band takes one
					// colour. On every other map it alternates each scanline through
					// drawKerbPhase.
					if (Menu.selectedMap != 4) {
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawKerbPhase], this.screenX - this.stripeWidth / 2, y,
								this.stripeWidth, step);

						this.drawKerbPhase = (this.drawKerbPhase == 0 ? 1 : 0);
					} else {
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth / 2,
								y, this.stripeWidth, step);
					}
					break;
				case 4:
				case 18:
				case 25:
				case 33:
					break;
				// Draws an edge-coloured strip, then an inner strip reaching a third of the half
				// width to each side of the centre, in the alternate ground colour.
				case 13:
				case 21:
					Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawKerbPhase], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);
					Canvas.fillRect(g, Palette.altRoadColors[Menu.selectedMap][this.colorIndex][(this.drawPhase >> 1)], this.screenX - this.stripeWidth / 3,
							y, this.stripeWidth / 3 << 1, step);

					this.drawKerbPhase = (this.drawKerbPhase == 0 ? 1 : 0);

					break;
				case 1:
				case 2:
				case 17:
				case 20:
				case 22:
				case 23:
				case 24:
				case 28:
					Canvas.fillRect(g, Palette.laneColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);

					break;
				case 5:
				case 8:
				case 9:
				case 10:
				case 27:
				default:
					Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);

					break;
				case 26:
					Canvas.fillRect(g, Palette.laneColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth
							- this.stripeWidth / 5, y, (this.stripeWidth + this.stripeWidth / 5 << 1), step);

					break;
				case 29:
					Canvas.fillRect(g, Palette.specialLaneColors[this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth - this.stripeWidth
							/ 5, y, (2 * this.stripeWidth / 5 + 2 * this.stripeWidth), step);

					break;
				case 30:
					Canvas.fillRect(g, Palette.laneColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);

					break;
				case 31:
					Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							(this.stripeWidth << 1) + this.stripeWidth / 2, step);

					break;
				case 32:
				case 37:
					Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth
							- this.stripeWidth / 2, y, (this.stripeWidth << 1) + this.stripeWidth / 2, step);

					break;
				case 35:
					if (Menu.selectedMap != 4) {
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawKerbPhase], this.screenX - this.stripeWidth, y,
								this.stripeWidth - this.stripeWidth / 3, step);
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawKerbPhase], this.screenX + this.stripeWidth / 3, y,
								this.stripeWidth - this.stripeWidth / 3, step);

						this.drawKerbPhase = (this.drawKerbPhase == 0 ? 1 : 0);
					} else {
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
								this.stripeWidth - this.stripeWidth / 3, step);
						Canvas.fillRect(g, Palette.edgeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX + this.stripeWidth / 3, y,
								this.stripeWidth - this.stripeWidth / 3, step);
					}
					break;
				case 36:
					Canvas.fillRect(g, Palette.stripeColors[Menu.selectedMap][this.colorIndex][this.drawFrame], this.screenX - this.stripeWidth, y,
							this.stripeWidth << 1, step);

					break;
				case 38:
					Canvas.fillRect(g, 16711680, this.screenX - this.stripeWidth, y, this.stripeWidth << 1, step);

					break;
				}

			}

			// Runs the sprite pass up to this band's near edge, switching slot if pos has crossed
			// a segment end. It then stores the near-edge height so the next band can compute its
			// own height.
			changeSegment(pos, g);
			this.roadY = getRoadY(pos);

			this.firstRow = false;
			// Per-band toggles. The kerb and frame colours alternate each band and drawPhase
			// cycles 0 to 3. The stored fields that scroll() changes only decide where each
			// pattern starts.
			this.drawKerbPhase = (this.drawKerbPhase == 0 ? 1 : 0);
			this.drawFrame = (this.drawFrame == 0 ? 1 : 0);
			this.drawPhase = (this.drawPhase < 3 ? this.drawPhase + 1 : 0);
		}

		// A final sprite pass at a position nearer than the last row drawn.
		this.game.drawSprites(g, -22);
	}

	/**
	 * Recomputes roadY and horizon exactly as draw() does for its first row, without drawing.
	 */
	public final void resetHorizon() {
		this.roadY = getRoadY(100 - this.distance % 5);
		this.horizon = (Track.groundY - this.roadY + this.game.introOffsetY);
	}

	/**
	 * Draws a block with drawBlock(), never extended upward, then adds a triangle on its far side:
	 * at x + width for left-aligned blocks and x - width for right-aligned ones. The triangle is
	 * drawn right after drawBlock() set the colour. shape picks the triangle's corners, sized in
	 * proportion to height, and values other than 0 to 6 draw only the block.
	 */
	private void drawMarker(Graphics g, int x, int y, int width, int height,
			boolean alignLeft, boolean useFrameColor, int[][] palette, byte shape) {
		drawBlock(g, x, y, width, height, alignLeft, false, useFrameColor, true, palette);

		switch (shape) {
		// Example for shape 0, left-aligned, with x 10, width 20, y 200 and height 60: the corners
		// are (30,160), (30,140) and (60,140). That is a wedge pointing outward at the top of the
		// block.
		case 0:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width, y - height + height / 3, x + width, y
						- height, x + width + height / 2, y - height);
			} else {
				Canvas.fillTriangle(g, x - width, y - height + height / 3, x - width, y
						- height, x - width - height / 2, y - height);
			}
			break;
		// Shape 1 adds thin wedges, height / 20 wide, at both the top and the bottom of the block.
		// Shape 2 adds only the top one.
		case 1:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width, y - height + height / 6, x + width, y
						- height, x + width + height / 20, y - height);

				Canvas.fillTriangle(g, x + width, y - height / 4, x + width, y, x
						+ width + height / 20, y);
			} else {
				Canvas.fillTriangle(g, x - width, y - height + height / 6, x - width, y
						- height, x - width - height / 20, y - height);

				Canvas.fillTriangle(g, x - width, y - height / 4, x - width, y,
						x - width - height / 20, y);
			}
			break;
		case 2:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width, y - height + height / 6, x + width, y
						- height, x + width + height / 20, y - height);
			} else {
				Canvas.fillTriangle(g, x - width, y - height + height / 6, x - width, y
						- height, x - width - height / 20, y - height);
			}
			break;
		case 3:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width, y, x + width, y - height, x
						+ width + height / 3, y - height);
			} else {
				Canvas.fillTriangle(g, x - width, y, x - width, y - height, x
						- width - height / 3, y - height);
			}
			break;
		case 4:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width + height / 3, y, x + width, y,
						x + width, y - height);
			} else {
				Canvas.fillTriangle(g, x - width - height / 3, y, x - width, y, x
						- width, y - height);
			}
			break;
		case 5:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width, y, x + width, y - height, x
						+ width + height / 3, y - height);
			} else {
				Canvas.fillTriangle(g, x - width, y, x - width, y - height, x
						- width - height / 3, y - height);
			}
			break;
		case 6:
			if (alignLeft) {
				Canvas.fillTriangle(g, x + width + height / 3, y, x + width, y, x
						+ width, y - height + height / 4);
			} else {
				Canvas.fillTriangle(g, x - width - height / 3, y, x - width, y, x
						- width, y - height + height / 4);
			}
		}
	}

	// Once a block reaches the bottom of the screen, it and the later ones are stretched to the screen edge
	private void drawBlock(Graphics g, int x, int y, int width, int height, boolean alignLeft, boolean extendUp,
			boolean useFrameColor, boolean stretchAtEdge, int[][] palette) {
		// Fills a rectangle whose top is y - height and whose bottom is y + 2. Left-aligned blocks
		// span x to x + width, and right-aligned ones span x - width to x.
		this.drawWidth = width;
		// Stretching applies only to blocks drawn with stretchAtEdge. Once one such block starts at or
		// below the screen bottom, clipped stays set until the next draw(), so every later such
		// block in this frame is stretched too. A left-aligned block is moved to x = 0 and widened
		// to keep its right edge: x 30, width 20 becomes x 0, width 50. A right-aligned block is
		// widened so its right edge lands on screenWidth.
		if (y >= Rng.screenHeight || this.clipped) {
			if (stretchAtEdge) {
				this.clipped = true;
				if (alignLeft) {
					this.drawWidth += x;
					x -= this.drawWidth - width;
				} else {
					this.drawWidth += Rng.screenWidth - x;
				}

				// extendUp grows the height by y, so the top edge moves from y - height to
				// -height, above the screen.
				if (extendUp) {
					height += y;
				}
			}
		}
		// useFrameColor picks the colour by drawFrame; otherwise it uses drawPhase >> 1.
		if (useFrameColor)
			g.setColor(palette[this.colorIndex][this.drawFrame]);
		else
			g.setColor(palette[this.colorIndex][(this.drawPhase >> 1)]);
		if (alignLeft) {
			Canvas.fillRect(g, x, y - height, this.drawWidth, height + 2);

			return;
		}

		// Right-aligned blocks start at x - width, measured with the original width, so a widened
		// drawWidth moves only their right edge.
		Canvas.fillRect(g, x - width, y - height, this.drawWidth, height + 2);
	}

	/**
	 * Accumulated centre shift from the player out to pos, in thousandths of a pixel. Within slot
	 * 0 it is curve * pos² / 10. Past an end, it adds the area at that end, a term linear in the
	 * local distance, and the next curve's quadratic term. Example with ends 10 and 40 and curves
	 * 2 and -1: pos 15 gives 20 + 5 * 10 * 2 / 10 + (-1 * 25 / 10) = 20 + 10 - 2 = 28.
	 */
	private int curveArea(int pos) {
		if (pos <= this.segments[0][0])
			return this.segments[0][1] * (pos * pos) / 10;
		if (pos <= this.segments[1][0]) {
			return curveArea(this.segments[0][0]) + localDistance(pos) * this.segments[0][0] * this.segments[0][1] / 10
					+ this.segments[1][1] * (localDistance(pos) * localDistance(pos)) / 10;
		}
		// The third slot uses the second end and the second curve for its linear term, and
		// measures local distance from the second end.
		return curveArea(this.segments[1][0]) + localDistance(pos) * this.segments[1][0] * this.segments[1][1] / 10
				+ this.segments[2][1] * (localDistance(pos) * localDistance(pos)) / 10;
	}

	/**
	 * The player's lateral offset moves the centre in proportion to the road width at pos.
	 * Example: lateral 100 with perspective 26681 subtracts 100 * 2668 / 430 = 620, which is about
	 * 0.6 pixel.
	 */
	public final int centerShift(int pos) {
		return curveArea(pos) - this.game.player.lateral * (perspective(pos) / 10) / 430;
	}

	/**
	 * Both branches draw sprites at pos. When pos has moved into another slot, it also calls
	 * drawSpritesRange() from pos to the end of the slot before, or to 0 when the new slot is 0.
	 */
	private void changeSegment(int pos, Graphics g) {
		if (this.segmentIndex != segmentAt(pos)) {
			this.segmentIndex = segmentAt(pos);
			this.game.drawSprites(g, pos);

			this.game.drawSpritesRange(g, pos, this.segmentIndex != 0 ? this.segments[(this.segmentIndex - 1)][0]
					: 0);
		} else {
			this.game.drawSprites(g, pos);
		}
	}

	/**
	 * Returns the road height at pos above groundY in pixels: baseHeight() plus each slope times
	 * the distance covered in its slot, divided by 100. Example with ends 20 and 70, slopes 10 and
	 * -20 and speedBase 0: pos 30 gives 83 + 10 * 20 / 100 - 20 * 10 / 100 = 83.
	 */
	public final int getRoadY(int pos) {
		if (pos <= this.segments[0][0])
			return baseHeight(pos) + this.segments[0][2] * pos / 100;
		if (pos <= this.segments[1][0]) {
			return baseHeight(pos) + this.segments[0][2] * this.segments[0][0] / 100
					+ this.segments[1][2] * localDistance(pos) / 100;
		}
		return baseHeight(pos) + this.segments[0][2] * this.segments[0][0] / 100
				+ this.segments[1][2] * (this.segments[1][0] - this.segments[0][0]) / 100
				+ this.segments[2][2] * localDistance(pos) / 100;
	}

	/**
	 * Rises towards 110 as pos grows. Pos 0 gives 220 / 12 = 18 and pos 100 gives 11220 / 112 =
	 * 100, each plus speedBase. Math.max keeps the divisor at least 1, so a pos of -12 or below
	 * never divides by zero or by a negative value.
	 */
	private int baseHeight(int pos) {
		return (pos + 2) * 110 / Math.max(pos + 2 + 10, 1) + this.game.speedBase;
	}
}
