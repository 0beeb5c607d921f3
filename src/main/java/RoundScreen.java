/*
 * Shows the results of a finished round, then walks through follow-up screens chosen by
 * MainGame.mode: the ranking, a score counter, route standings, duel and challenge results, a
 * bonus summary and reward notices. The constructor and key presses call requestState, which only
 * records pendingState. The next update applies it through applyPendingState, which frees the old
 * state's images in clearLayers, then loads images and computes results for the new state, and
 * saves once if progress changed. collectResults builds the shared order, times, playerId and
 * roundPoints from game.currentRace. evaluateResult then sets unlockKind and unlockId from them
 * before releaseRace drops the round. paint and drawEntries only draw from this state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
    The RoundScreen class shows the results of a finished round and the rewards it unlocks.
    It handles the transitions among its different inner states.
*/

final class RoundScreen {
	
	/**
	 * Owner game, used to leave this screen through switchTo and nextMenuState, to read and change
	 * the stored progress flags, and to save.
	 */
	private MainGame game; 
	
	public static byte mode = 1;
	
	// State variables:
	private Image buffer = null;
	/**
	 * Holds the round's background, drawn once into buffer while game.currentRace still exists;
	 * the ranking states draw it back each frame.
	 */
	private Graphics bufferGraphics = null;
	/**
	 * -1 until the first pending state is applied; neither update nor paint has a case for it, so
	 * nothing happens before then.
	 */
	private byte state = -1;
	/**
	 * -1 means no change is pending; update checks it first each frame.
	 */
	private byte pendingState = -1;
	
	/**
	 * Scratch values for digit sprites; digits holds hundreds, tens and units of the bonus, and
	 * -10 marks a place that is not drawn.
	 */
	private int digit, digits[] = new int[3];
	/**
	 * Scratch long: the part of a time still to display in drawEntries, and each vehicle's elapsed
	 * time while collectResults sorts them.
	 */
	private long remainder;
	
	//Animation vars
	private boolean ready;
	/**
	 * Top y of the first 40-pixel ranking row; state 1 reuses it as a 0 or 9 pixel shift of its
	 * text.
	 */
	private short startY;
	/**
	 * y of the bright band in drawStripes; moves 5 pixels per paint and wraps at the screen
	 * height.
	 */
	private int scrollOffset = 0;
	/**
	 * Running x position while digit sprites are laid out.
	 */
	private int drawX;
	private boolean complete;
	/**
	 * Which reward notice state 3 shows, -1 for none: 0 a new rank, 1 the item, 2 a type from
	 * thresholdTypes, 3 a driver, 4 the duel series (id 3) or bonus mode (id 4), 5 one stage of
	 * the route.
	 */
	private byte unlockKind;
	/**
	 * The index shown by the notice; its meaning follows unlockKind, for example a driver for kind
	 * 3 or a map for kind 5.
	 */
	private byte unlockId;
	/**
	 * Rows drawn so far in the current drawEntries pass; it places each row at startY + rowCount *
	 * 40.
	 */
	private byte rowCount = 0;
	/**
	 * Whether the player's entry has been reached in the current drawEntries pass; after that,
	 * drawing stops at place 4.
	 */
	private boolean playerFound = false;
	
	// Game logic vars
	public byte order[];
	/**
	 * Per place: in state 0 the sorted elapsed times; in state 2 the time each row appears; in
	 * state 4 just a small number so every row shows at once.
	 */
	private long times[];
	/**
	 * Taken from the round's lives in collectResults; state 1 moves it into score point by point.
	 */
	private byte roundPoints;
	/**
	 * creatureKind of the player's vehicle, used to find the player's entry in order.
	 */
	private byte playerId;
	/**
	 * Index into the parallel typeThresholds and thresholdTypes arrays of the next level target.
	 */
	private byte thresholdIndex; 
	/**
	 * Sum of the positive mapScores slots, computed in evaluateResult.
	 */
	private short score; 
	/**
	 * Milliseconds advanced by MainGame.frameTime; in state 0 it starts at the round's clock
	 * total, so rows with smaller times show at once and later finishers appear as it grows.
	 */
	private long timer;
	/**
	 * Copy of unlockKind taken when state 3 loads its images, so clearLayers frees that same set
	 * even after nextNotice has changed unlockKind.
	 */
	private byte shownUnlockKind;
	
	// Dialog state:
	private boolean qualified = false; 
		
	// State arrays:
	private byte driverTextOffsets[] = {-1, 0, 1, 2, -1, 3, 4, 5};
	/**
	 * Each pair lists two levelDone indices; both must be done to open the driver at the same
	 * position in pairDrivers, so challenges 2 and 3 open driver 5.
	 */
	private byte challengePairs[][] = {{0, 1}, {2, 3}, {4, 5}, {6, 7}};
	private byte pairDrivers[] = {1, 5, 2, 6};
	/**
	 * Parallel to typeThresholds: a score reaching typeThresholds[i] unlocks type
	 * thresholdTypes[i]; for example, 70 reaches index 2 and type 5.
	 */
	private byte thresholdTypes[] = {1, 4, 5, 2, 6, 3, 7};
	private short typeThresholds[] = {35, 50, 70, 100, 120, 135, 160};
	/**
	 * A second driver unlocked in the same evaluation, shown after the first notice; -1 when there
	 * is none.
	 */
	private byte pendingDriver;
	/**
	 * Whether this round beat its stored mapScores slot; in mode 2 it decides whether state 0
	 * leads to the score counter.
	 */
	private boolean improved;
	/**
	 * Scratch bytes reused for several things: places or hit counts in challenge checks, and
	 * sprite row and column in the rank notice.
	 */
	private byte rankA, rankB;
	/**
	 * Set whenever stored progress changes; applyPendingState saves once and clears it.
	 */
	private boolean dirty = false;
	/**
	 * Bonus needed in mode 4 to open driver 3.
	 */
	private short bonusUnlockScore = 50;

	/**
	 * Seeds Rng channel 0 from Rng.seedValue, then picks the first state by mode: challenge 1 of
	 * mode 1 goes straight to its result, mode 3 to the duel ranking, mode 4 to the bonus summary,
	 * and all others to the ranking. The request is only applied by the first update.
	 */
	public RoundScreen(MainGame game)
	{
		this.game = game;
		unlockKind = -1;
		unlockId = -1;
		Rng.setChannel(0);
		Rng.seed(Rng.seedValue);
		
		switch(MainGame.mode)
		{
			case 1:
				switch(Menu.selectedChallenge)
				{
					case 1:
						requestState((byte) 5);
						return;
					default:
						requestState((byte) 0);
						return;
				}
				
			case 3:
				requestState((byte) 4);
				return;
				
			case 4:
				requestState((byte) 6);
				return;
				
			default:
				requestState((byte) 0);
				return;
		}
	}
	
	/**
	 * Updates the screen state, handling input and timed counters.
	 */
	public final void update()
	{
		// Applying the change before handling input means the new state's loading and results are
		// ready before its first key check and paint.
		if(pendingState != -1)
			applyPendingState();
		
		Menu.advanceTiles();
		
		switch(state)
		{
			/**
			 * Ranking of the finished round.
			 */
			case 0:
				timer += MainGame.frameTime;
				
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// A first press while rows are still appearing only sets ready, which
						// makes drawEntries show every row; the next press leaves the screen.
						if(ready)
						{
							// Mode 0 goes on to the route standings, mode 1 to the challenge
							// result, and mode 2 to the score counter only when a stored score
							// improved.
							switch(MainGame.mode)
							{
								case -1:
									game.nextMenuState = 0;
									game.switchTo((byte) 1);
									break;
									
								case 0:
									requestState((byte) 2);
									break;
									
								case 1:
									requestState((byte) 5);
									break;
									
								case 2:
									if(improved)
										requestState((byte) 1);
									else
									{
										game.nextMenuState = 13;
										game.switchTo((byte) 1);
									}
									break;
							}
						}
						else
							ready = true;
						// Clearing keys stops the same press from being handled again in the next
						// state.
						MainGame.clearKeys();
						break;
				}
				break;
				
				
			/**
			 * Score counter: roundPoints are added to the score step by step.
			 */
			case 1:
				timer += MainGame.frameTime;
				
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// A press during counting skips the count: all remaining points are added
						// at once and checkLevelUp runs once, so at most one threshold is reported
						// from the skip.
						if(!ready)
						{
							score += roundPoints;
							roundPoints = 0;
							timer = 0;
							checkLevelUp();
							ready = true;
							
							MainGame.clearKeys();
							return;
						}
						else
						{
							// unlockKind is set only if checkLevelUp found a threshold reached
							// during counting.
							if(unlockKind != -1)
								requestState((byte) 3);
							else
							{
								game.nextMenuState = 13;
								game.switchTo((byte) 1);
							}
								
							MainGame.clearKeys();
						}
						break;
				}
				
				// One point moves from roundPoints to the score every 250 ms, checking the next
				// level threshold after each point.
				if(roundPoints > 0)
				{
					// timer starts at -1000, so with 3 points they move at about 1250, 1500 and
					// 1750 ms after the state begins.
					if(timer >= 250L)
					{
						timer = 0;
						
						roundPoints--;
						score++;
						
						checkLevelUp();
					}
				}
				else
					ready = true;
				break;
			
			
			/**
			 * Total standings after a round of the route.
			 */
			case 2:
				timer += MainGame.frameTime;
				
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						results:
						{
							if(ready)
							{
								// Each stage is played twice, selectedVariant 0 then 1, before the route
								// moves on.
								if(Menu.selectedVariant != 1)
								{
									Menu.selectedVariant++;
									game.switchTo((byte) 2);
									return;
								}
								
								// The route is over after its last stage; the first three places
								// lower the rivals' handicap, and the player is only promoted while playing the
								// route matching the current rank.
								if(++Menu.stageIndex == MapEventTable.storyLevelMaps[Menu.routeIndex].length)
								{
									// Finds the player's final place in the standings, now sorted
									// by totals.
									for(byte br = 0; br < order.length; ++br)
									{
										if(order[br] == playerId)
										{
											if(br < 3)
											{
												if(game.rivalHandicap > 0)
												{
													game.rivalHandicap--;
													dirty = true;
												}
												
												// Rank promotion only happens on the route whose
												// index equals the current rank, so replaying an
												// earlier route gives none.
												if(Menu.routeIndex == game.unlockedLevels)
												{
													if(game.unlockedLevels < 3)
													{
														// Example: unlockedLevels 1 becomes 2 and the notice
														// shows rank 2.
														unlockKind = 0;
														// Pre-increment: unlockId takes the new rank.
														unlockId = ++game.unlockedLevels;
														dirty = true;
														requestState((byte) 3);
														// Leaving the labelled block skips the route-end
														// menu switch but still reaches clearKeys below;
														// state 3 starts next frame.
														break results;
													}
													
													// At rank 3, the first top-three finish opens the
													// duel series once and raises unlockedLevels to 4,
													// so this branch cannot repeat.
													if(!game.duelSeriesUnlocked)
													{
														game.unlockedLevels++;
														unlockKind = 4;
														unlockId = 3;
														requestState((byte) 3);
														MainGame.clearKeys();
														game.duelSeriesUnlocked = true;
														dirty = true;
														// This return skips the clearKeys after the block,
														// which is why it is called just above.
														return;
													}
												}
											}
											else if(br > 3)
											{
												// Places below the fourth raise the rivals' handicap, capped at
												// 10; fourth place changes nothing.
												game.rivalHandicap = (byte) Math.min(game.rivalHandicap + 1, 10);
												dirty = true;
											}
											// Stops the search once the player's place has been
											// handled.
											break;
										}
									}
									
									game.nextMenuState = 17;
									game.switchTo((byte) 1);
								}
								else
								{
									// Next stage of the route, starting again at variant 0.
									Menu.selectedMap = MapEventTable.storyLevelMaps[Menu.routeIndex][Menu.stageIndex];
									Menu.selectedVariant = 0;
									game.switchTo((byte) 2);
								}
							}
							else
								ready = true;
						}
						MainGame.clearKeys();
						break;
				}
				
				break;
			
			/**
			 * Notification screens for unlocked content.
			 */
			case 3:
				timer += MainGame.frameTime;
				
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// In modes 0 and 1, nextNotice may chain further notices; the other modes
						// return to menu 13 after one notice.
						switch (MainGame.mode)
						{
							case 0:
							case 1:
								nextNotice();
								break;
								
							case 2:
							case 3:
							case 4:
								game.nextMenuState = 13;
								game.switchTo((byte) 1);
								break;
						}
						MainGame.clearKeys();
						break;
				}
				break;
				
			/**
			 * Ranking of a duel stage.
			 */
			case 4:
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// A duel is lost when the player is in neither of the first two places.
						if(order[0] != playerId && order[1] != playerId)
						{
							game.nextMenuState = 13;
							game.switchTo((byte) 1);
						}
						else if(Menu.selectedMap == 7 && Menu.selectedVariant == 1)
							requestState((byte) 7);
						else
						{
							// Moves to the next stage, for example map 2 variant 1 to map 3
							// variant 0.
							if(Menu.selectedVariant == 1)
							{
								Menu.selectedVariant = 0;
								Menu.selectedMap++;
							}
							else
								Menu.selectedVariant++;
							game.switchTo((byte) 2);
						}
						MainGame.clearKeys();
						break;
				}
				break;
			
			/**
			 * Challenge result.
			 */
			case 5:
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// Only a driver notice (3) or the bonus-mode notice (4) leads to state 3;
						// otherwise the challenge menu returns.
						switch(unlockKind)
						{
							case 3:
							case 4:
								requestState((byte) 3);
								MainGame.clearKeys();
								return;
								
							default:
								game.nextMenuState = 18;
								game.switchTo((byte) 1);
								MainGame.clearKeys();
								return;
						}
				}
				break;
			
			/**
			 * Bonus summary.
			 */
			case 6:
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// Both branches use menu 13; state 3 reaches it later through its own key
						// handling.
						game.nextMenuState = 13;
						if(unlockKind != -1)
							requestState((byte) 3);
						else
						{
							game.nextMenuState = 13;
							game.switchTo((byte) 1);
						}
						MainGame.clearKeys();
						break;
				}
				break;
				
			/**
			 * Last duel stage won.
			 */
			case 7:
				switch (MainGame.getPressedKey())
				{
					case 32:
					case MainGame.CODE_LEFT_SOFT:
					case MainGame.CODE_FIRE:
						// unlockKind 3 here is driver 7, given when duel progress reaches 16.
						if(unlockKind != -1)
							requestState((byte) 3);
						else
						{
							game.nextMenuState = 13;
							game.switchTo((byte) 1);
						}
						MainGame.clearKeys();
						break;
				}
				break;
		}
	}
	
	/**
	 * Level up.
	 */
	private final void checkLevelUp()
	{
		// thresholdIndex indexes typeThresholds and thresholdTypes together, both seven long. It stops rising
		// at the last index, so later passes of the same threshold report the last slot again.
		if(score >= typeThresholds[thresholdIndex])
		{
			// Example: score reaching 50 with thresholdIndex 1 reports type 4 and moves the target
			// to index 2, which is 70.
			unlockKind = 2;
			unlockId = thresholdTypes[thresholdIndex];
			if(thresholdIndex < thresholdTypes.length - 1)
				thresholdIndex++;
		}
	}
	
	/**
	 * Chains notices inside state 3 without re-entering it, so the images each follow-up needs are
	 * loaded up front in applyPendingState. Kinds 0 and 4 lead to the route's stages in mode 0,
	 * and otherwise to the pending driver. Kinds 1 and 3 leave to a menu, and kind 5 steps through
	 * the stages. timer restarts for each notice.
	 */
	private final void nextNotice()
	{
		timer = 0;
		switch(unlockKind)
		{
			// After a rank unlock in a route round, each stage of the route is then shown in turn
			// through unlockKind 5, starting from index 0.
			case 0:
			case 4:
				if(MainGame.mode == 0)
				{
					Menu.stageIndex = 0;
					unlockKind = 5;
					break;
				}
				unlockKind = 3;
				unlockId = pendingDriver;
				return;
				
			// The item notice is the last one in the route chain.
			case 1:
				game.nextMenuState = 17;
				game.switchTo((byte) 1);
				return;
				
			case 3:
				game.nextMenuState = 18;
				game.switchTo((byte) 1);
				return;
				
			case 5:
				// After the route's last stage, the item notice appears once, at rank 2; otherwise
				// the route menu returns.
				if(++Menu.stageIndex >= MapEventTable.storyLevelMaps[Menu.routeIndex].length)
				{
					if(!game.itemOneUnlocked && game.unlockedLevels == 2)
					{
						unlockKind = 1;
						unlockId = 1;
						game.itemOneUnlocked = true;
						
						return;
					}
					
					game.nextMenuState = 17;
					game.switchTo((byte) 1);
					return;
				}
				break;
				
			// Kind 2 and any other kind leave the notice unchanged, so the press has no further
			// effect.
			default:
				return;
		}
		
		// Reached only from the branches that break; selects the stage image for unlockKind 5.
		unlockId = MapEventTable.storyLevelMaps[Menu.routeIndex][Menu.stageIndex];
	}
	
	public final void paint(Graphics graphics)
	{
		switch(state)
		{
			case 0:
				// buffer holds the background captured from the round; drawing it at the negative
				// Canvas offsets places it to match the other layers.
				Canvas.drawImage(graphics, buffer, -Canvas.offsetX, -Canvas.offsetY);
				Menu.drawBackdrop(graphics);
				drawStripes(graphics);
				
				// Bars for up to four rows, fewer when there are fewer entries.
				for(byte br = 0; br < 4 && br < order.length; ++br)
				{
					Menu.drawLabelBar(graphics, - 15, startY + br * 40, 20);
					Canvas.fillRect(graphics, 8792, -Canvas.offsetX, startY + br * 40 + 9, Rng.screenWidth, 15);
				}
				
				drawEntries(graphics);
				break;
				
			case 1:
				Menu.drawBackground(graphics);
				Menu.drawPanel(graphics, 4, 45);
				
				// A level notice moves the counter text up 9 pixels to make room for its label
				// sprite.
				if(unlockKind != -1)
				{
					startY = 0;
					Canvas.drawSprite(graphics, 108, 88, 144, Layout.labelFrames[2][0], 0, Layout.labelFrames[2][1], 21, 17);
				}
				else
					startY = 9;
				
				Canvas.drawText(graphics, 208, 88, 58 + startY, 17);
				Canvas.drawSprite(graphics, 108, 62, 77 + startY, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
				Canvas.drawSprite(graphics, 109, 81, 77 + startY, Layout.digitFrames[0][0], 0, Layout.digitFrames[0][1], 20, 20);
				// Remaining round points, then the running score and the next threshold from
				// typeThresholds.
				Menu.drawNumberFormatted(graphics, roundPoints, 98, 77 + startY, true, false);
				
				Canvas.drawText(graphics, 206, 88, 100 + startY, 17);
				Canvas.drawSprite(graphics, 108, 30, 116 + startY, Layout.labelFrames[1][0], 0, Layout.labelFrames[1][1], 21, 20);
				Menu.drawNumberFormatted(graphics, score, 53, 118 + startY, true, true);
				Canvas.drawSprite(graphics, 109, 93, 118 + startY, Layout.digitFrames[11][0], 0, Layout.digitFrames[11][1], 20, 20);
				Menu.drawNumberFormatted(graphics, typeThresholds[thresholdIndex], 112, 118 + startY, true, true);
				break;
				
			case 2:
			case 4:
				// The standings and duel ranking always draw four bars.
				Canvas.drawImage(graphics, buffer, -Canvas.offsetX, -Canvas.offsetY);
				Menu.drawBackdrop(graphics);
				drawStripes(graphics);
				
				for(byte br = 0; br < 4; ++br)
				{
					Menu.drawLabelBar(graphics, - 15, startY + br * 40, 20);
					Canvas.fillRect(graphics, 8792, -Canvas.offsetX, startY + br * 40 + 9, Rng.screenWidth, 15);
				}
				
				drawEntries(graphics);
				
				break;
				
			case 3:
				Menu.drawBackground(graphics);
				
				switch(unlockKind)
				{
					case 0:
						Menu.drawPanel(graphics, 6, 15);
						Canvas.drawText(graphics, 154, 88, 30, 17);
						// Text 156 + unlockId - 1 describes the new rank, so rank 2 uses text 157.
						Canvas.drawTextBlock(graphics, 156 + (unlockId - 1), Menu.textBox[0], 50, Menu.textBox[2], Menu.textBox[3], 0, 17);
						Canvas.fillRect(graphics, 1611495, 56, 157, 70, 24);
						Canvas.drawSprite(graphics, 190, 72, 146, 57, 21, 32, 27, 20);
						// Sprite row and column from the rank: unlockId 1 gives 1 and 2, 2 gives 0
						// and 1, and 3 gives 0 and 2.
						rankA = (byte) (unlockId > 1 ? 0 : 1);
						Canvas.drawSprite(graphics, 190, Layout.levelIconFrames[rankA][0][0], Layout.levelIconFrames[rankA][0][1] + 61, Layout.levelIconFrames[rankA][0][2],
								Layout.levelIconFrames[rankA][0][3], Layout.levelIconFrames[rankA][0][4], Layout.levelIconFrames[rankA][0][5], 20);
						rankB = (byte) (unlockId % 2 == 0 ? 1 : 2);
						Canvas.drawSprite(graphics, 190, Layout.levelIconFrames[rankA][rankB][0], Layout.levelIconFrames[rankA][rankB][1] + 61, Layout.levelIconFrames[rankA][rankB][2],
								Layout.levelIconFrames[rankA][rankB][3], Layout.levelIconFrames[rankA][rankB][4], Layout.levelIconFrames[rankA][rankB][5], 20);
						break;
						
					case 1:
						Menu.drawPanel(graphics, 5, 30);
						Canvas.drawText(graphics, 154, 88, 45, 17);
						Canvas.drawTextBlock(graphics, 172, Menu.textBox[0], 65, Menu.textBox[2], Menu.textBox[3], 0, 17);
						Canvas.fillRect(graphics, 0, 72, 125, 31, 31);
						// The item sheet has 27-pixel cells, five per row: unlockId 1 is at x 27
						// of the first row, and ids from 5 use the second row.
						Canvas.drawSprite(graphics, 118, 74, 127, 27 * (unlockId % 5), unlockId >= 5 ? 27 : 0, 27, 27, 20);
						break;
						
					case 2:
						Menu.drawPanel(graphics, 5, 30);
						Canvas.drawText(graphics, 154, 88, 45, 17);
						// Text 165 + id - 1 and image 163 + id, the image loaded with
						// loadImageAsync when the state began.
						Canvas.drawTextBlock(graphics, 165 + (unlockId - 1), Menu.textBox[0], 65, Menu.textBox[2], Menu.textBox[3], 0, 17);
						Canvas.fillRect(graphics, 1611495, 44, 134, 86, 30);
						Canvas.drawSprite(graphics, 163 + unlockId, 50, 112, 20);
						break;
						
					case 3:
						Menu.drawPanel(graphics, 5, 30);
						Canvas.drawText(graphics, 154, 88, 45, 17);
						// driverTextOffsets turns the driver id into an offset from text 159;
						// portraits use image 171 + 2 * id.
						Canvas.drawTextBlock(graphics, 159 + driverTextOffsets[unlockId], Menu.textBox[0], 65, Menu.textBox[2], Menu.textBox[3], 0, 17);
						Canvas.drawSprite(graphics, 187, 71, 135, 20);
						Canvas.drawSprite(graphics, 171 + (unlockId << 1), 71 + Layout.iconOffsets[1][unlockId][0], 135 + Layout.iconOffsets[1][unlockId][1], 20);
						break;
						
					case 4:
						// Kind 4 shows text 173 for the duel series and 174 for bonus mode.
						if(unlockId == 3)
						{
							Menu.drawPanel(graphics, 5, 30);
							Canvas.drawTextBlock(graphics, 173, Menu.textBox[0], Menu.textBox[1] + Menu.textBox[3] / 2, Menu.textBox[2], Menu.textBox[3], 0, 3);
						}
						if(unlockId == 4)
						{
							Menu.drawPanel(graphics, 5, 30);
							Canvas.drawTextBlock(graphics, 174, Menu.textBox[0], Menu.textBox[1] + Menu.textBox[3] / 2, Menu.textBox[2], Menu.textBox[3], 0, 3);
						}
						break;
						
					case 5:
						Menu.drawPanel(graphics, 5, 30);
						Canvas.drawText(graphics, 154, 88, 45, 17);
						// Stage text 175 + map; the picture is drawn from image 198 + 2 * map and
						// its neighbour 199 + 2 * map, both freed by clearLayers.
						Canvas.drawTextBlock(graphics, 175 + unlockId, Menu.textBox[0], 65, Menu.textBox[2], Menu.textBox[3], 0, 17);
						Canvas.fillRect(graphics, 8792, 31, 127, 114, Layout.stripBands[0][1]);
						Canvas.drawSprite(graphics, 198 + (unlockId << 1), 88, 129, 24);
						Canvas.drawSprite(graphics, 199 + (unlockId << 1), 88, 129, 20);
						Canvas.fillRect(graphics, 1611495, 31, 169, 114, Layout.stripBands[1][1]);
						break;
				}
				break;
				
			case 5:
				Menu.drawBackground(graphics);

				// Challenge n uses text 185 + 2n on success and 186 + 2n otherwise, so challenge 3
				// uses 191 or 192.
				if(qualified)
				{
					Menu.drawTextPanel(graphics, Rng.lineCount(185 + (Menu.selectedChallenge << 1), 130));
					Canvas.drawTextBlock(graphics, 185 + (Menu.selectedChallenge << 1), Menu.textBox[0], 110, Menu.textBox[2], Menu.textBox[3], 0, 3);
				}
				else
				{
					Menu.drawTextPanel(graphics, Rng.lineCount(186 + (Menu.selectedChallenge << 1), 130));
					Canvas.drawTextBlock(graphics, 186 + (Menu.selectedChallenge << 1), Menu.textBox[0], 110, Menu.textBox[2], Menu.textBox[3], 0, 3);
				}
				break;
				
			case 6:
				Canvas.drawImage(graphics, buffer, -Canvas.offsetX, -Canvas.offsetY);
				Menu.drawBackdrop(graphics);
				drawStripes(graphics);
				// The bonus summary has one row, for the selected creature.
				Canvas.fillRect(graphics, 8792, -Canvas.offsetX, startY + 9, Rng.screenWidth, 15);
				Menu.drawLabelBar(graphics, - 45, startY, 20);
				
				Canvas.drawSprite(graphics, 237, 4, startY + 1, 20);
				Canvas.drawSprite(graphics, 171 + (Menu.selectedCreature << 1), 4 + Layout.iconOffsets[1][Menu.selectedCreature][0], startY + 1 + Layout.iconOffsets[1][Menu.selectedCreature][1], 20);
				
				drawX = 175;
				// -10 marks a place not drawn, so a bonus of 7 draws only digits[2].
				digits[0] = digits[1] = -10;

				// Example: 254 gives 2, 5 and 4; they are drawn from x 175 leftward, each step
				// moving by that digit's width.
				if(GameScreen.bonus > 99)
				{
					digits[0] = GameScreen.bonus / 100;
					digits[1] = (GameScreen.bonus - digits[0] * 100) / 10;
					digits[2] = (GameScreen.bonus - digits[0] * 100 - digits[1] * 10);
				}
				else if(GameScreen.bonus > 9)
				{
					digits[1] = GameScreen.bonus / 10;
					digits[2] = (GameScreen.bonus - digits[1] * 10);
				}
				else
					digits[2] = GameScreen.bonus;
				
				// digits are drawn right to left
				for(int br = 2; br >= 0; --br)
				{
					if(digits[br] != -10)
					{
						// digitRects rows 2 to 11 hold the digits 0 to 9; row 0 is the separator
						// glyph also used between time fields.
						Canvas.drawSprite(graphics, 4, drawX, startY + 11, Rects.digitRects[digits[br] + 2][0], 0, Rects.digitRects[digits[br] + 2][1], 13, 24);
						drawX -= Rects.digitRects[digits[br] + 2][1];
					}
				}
				
				// Leaves a separator-wide gap before label 213, drawn to the left of the number.
				drawX -= Rects.digitRects[0][1];
				Canvas.drawText(graphics, 213, drawX, startY + 11, 24);
				break;
				
			case 7:
				Menu.drawBackground(graphics);
				Menu.drawTextPanel(graphics, Rng.lineCount(155, 130));
				Canvas.drawTextBlock(graphics, 155, Menu.textBox[0], 110, Menu.textBox[2], Menu.textBox[3], 0, 3);
				break;
		}
	}
	
	/**
	 * Draws up to four ranking rows: the first three places, plus the player's row in fourth
	 * position when the player placed lower. Example: a player in sixth place gets rows for places
	 * 1 to 3, skips places 4 and 5, and is drawn as the fourth row. When the player is in the top
	 * four, drawing stops after place 4. Skipped or not yet revealed entries do not advance
	 * rowCount.
	 */
	private void drawEntries(Graphics graphics) 
	{
		rowCount = 0;
		playerFound = false;
		
		for(byte br = 0; br < GameScreen.rivalCount + 1; ++br)
		{
			if(playerFound)
			{
				if(br >= 4)
					break;
			}
			else
			if(order[br] == playerId)
				playerFound = true;
			else if(rowCount == 3)
				continue;
				
			// rows appear one after the other unless skipped
			if(ready || timer - times[br] >= 0)
			{
				if(order[br] == playerId)
					Canvas.drawSprite(graphics, 237, 4, startY + rowCount * 40 + 1, 20);
				else
					Canvas.drawSprite(graphics, 187, 4, startY + rowCount * 40 + 1, 20);
				Canvas.drawSprite(graphics, 171 + (order[br] << 1), 4 + Layout.iconOffsets[1][order[br]][0], startY + rowCount * 40 + 1 + Layout.iconOffsets[1][order[br]][1], 20);
				Menu.drawDriverName(graphics, 73, startY + rowCount * 40 + 20, order[br], true);
				// The badge uses the real place br, not the row, so a lower player row still shows
				// its true place.
				Menu.drawPlaceBadge(graphics, br, 59, startY + rowCount * 40 - 7, 17);
				
				switch(state)
				{
					case 0:
						drawX = 108;
						// Splits the time into the digits of an M:SS.cc display, the reverse of
						// the sum in collectResults. Example: 83450 gives 0 (83450 / 600000), then 1
						// (83450 / 60000), leaving 23450.
						digit = (int) (times[br] / 600000);
						remainder = times[br] - digit * 600000;
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						drawX += Rects.digitRects[digit + 2][1];
						digit = (int) (remainder / 60000);
						remainder -= digit * 60000;
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						drawX += Rects.digitRects[digit + 2][1];
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[0][0], 0, Rects.digitRects[0][1], 13, 20);
						drawX += Rects.digitRects[0][1];
							
						// Continuing the example, 23450 gives 2 and 3, then 450 gives 4 and 5, so
						// 83450 shows 01, 23 and 45 between two separator glyphs.
						digit = (int) (remainder / 10000);
						remainder -= digit * 10000;
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						drawX += Rects.digitRects[digit + 2][1];
						digit = (int) (remainder / 1000);
						remainder -= digit * 1000;
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						drawX += Rects.digitRects[digit + 2][1];
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[0][0], 0, Rects.digitRects[0][1], 13, 20);
						drawX += Rects.digitRects[0][1];
						digit = (int) (remainder / 100);
						remainder -= digit * 100;
							
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						drawX += Rects.digitRects[digit + 2][1];
						digit = (int) (remainder / 10);
						Canvas.drawSprite(graphics, 4, drawX, 11 + startY + rowCount * 40, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 20);
						break;
						
					// Duel labels: text 183 for the first two places and 184 for the rest.
					case 4:
						if(br > 1)
							Canvas.drawText(graphics, 184, 174, startY + rowCount * 40 + 11, 24);
						else
							Canvas.drawText(graphics, 183, 174, startY + rowCount * 40 + 11, 24);
						break;
						
					// The total is right-aligned before label 153: the ones digit is drawn first,
					// then the tens digit to its left, so at most two digits are drawn.
					case 2:
						drawX = 174; //starting x
						Canvas.drawText(graphics, 153, drawX, startY + rowCount * 40 + 11, 24);
						drawX -= Rng.textWidth(153);
						digit = Menu.totals[order[br]] % 10;
						Canvas.drawSprite(graphics, 4, drawX, startY + rowCount * 40 + 11, Rects.digitRects[digit + 2][0], 0, 
						Rects.digitRects[digit + 2][1], 13, 24);
						
						if(Menu.totals[order[br]] > 9)
						{
							drawX -= Rects.digitRects[digit + 2][1];
							digit = Menu.totals[order[br]] / 10;
							Canvas.drawSprite(graphics, 4, drawX, startY + rowCount * 40 + 11, Rects.digitRects[digit + 2][0], 0, Rects.digitRects[digit + 2][1], 13, 24);	
						}
						
						break;
				}

				// Once four rows, or all entries, are visible, the next confirm press leaves the
				// screen instead of revealing rows.
				++rowCount;
				if(rowCount == 4 || rowCount == order.length)
    				ready = true;
			}
		}
	}
	
	private void drawStripes(Graphics graphics) 
	{
		// Lines every 2 pixels between 30 and screenHeight - 30 are coloured by their distance
		// from scrollOffset.
		scrollOffset = (scrollOffset + 5) % Rng.screenHeight;
		
		for(int br = Rng.screenHeight - 30; br >= 30; br -= 2)
		{
			// Within 70 pixels of scrollOffset, the blend amount is distance * 100 / 70, from 0 on
			// the band's centre line up to 98 at 69 pixels away; farther lines use the plain
			// second colour.
			if(br > scrollOffset - 70 && br <= scrollOffset)
				graphics.setColor(Palette.blend(16777215, 1934825, ((scrollOffset - br) * 100 / 70)));
			else if(br < scrollOffset + 70 && br > scrollOffset)
				graphics.setColor(Palette.blend(16777215, 1934825, ((br - scrollOffset) * 100 / 70)));
			else
				graphics.setColor(1934825);
				
			Canvas.drawLine(graphics, -Canvas.offsetX, br - Canvas.offsetY, Rng.screenWidth, br - Canvas.offsetY);
		}
	}

	/**
	 * Requests a state change.
	 * @param newState
	 */
	private void requestState(byte newState)
	{
		// Asking for the current state does nothing, and a later request before the next update
		// replaces an earlier one.
		if(newState != state)
			pendingState = newState;
	}
	
	/**
	 * Changes state to the value previously specified by <code>requestState()</code>
	 */
	public final void applyPendingState()
	{
		// clearLayers must run while state still holds the old value and pendingState the new one,
		// since it frees by the old state and reads the new one.
		clearLayers();
		
		state = pendingState;
		pendingState = -1;
		
		switch(state)
	    {
			case 0:
				// The round's images are freed first. collectResults and evaluateResult still read
				// game.currentRace, so releaseRace has to come last.
				GameScreen.unloadAllImages();
				
				collectResults();
				Canvas.load(108);
				Canvas.load(4);
				loadPortraits(-1);
				loadRankingSprites();
				
				evaluateResult();
				releaseRace();
				break;
				
			case 1:
				// Counter starts 1000 ms behind so the first step waits a moment. The roundPoints are
				// taken off the score here and added back point by point in update.
				timer = -1000L;
				score -= roundPoints;
				Canvas.load(108);
				Canvas.load(109);
				loadResultSprites();
				break;
				
			case 2:
				ready = false;
				
				// Each driver gets rankPoints for the place they took in this round.
				for(byte br = 0; br < GameScreen.rivalCount + 1; ++br)
					Menu.totals[order[br]] += Menu.rankPoints[br];
				
				// sort by totals, the player goes first on a tie
				byte pass = 0;
				// Bubble sort, descending by total, over all rivalCount + 1 entries; each pass
				// carries the next largest up to index pass and the loop ends after a pass with no
				// swap. A player tied with the entry above moves up.
				boolean swapped;
				do
				{
					swapped = false;
					for(byte bt = GameScreen.rivalCount; bt > pass; --bt)
					{
						if(Menu.totals[order[bt]] > Menu.totals[order[bt - 1]]
								|| order[bt] == playerId && Menu.totals[order[bt]] == Menu.totals[order[bt - 1]])
						{
							byte swap = order[bt];
							order[bt] = order[bt - 1];
							order[bt - 1] = swap;
							swapped = true;
						}
					}
					pass++;
				}
				while(swapped);
				
				// Row br appears br * 500 ms after the current timer, so place 1 shows at once and
				// place 2 half a second later.
				for(byte br = 0; br <= GameScreen.rivalCount; ++br)
					times[br] = timer + br * 500;
				
				// buffer is still set, because clearLayers kept it when leaving state 0 for this
				// state.
				loadPortraits(-1);
				Canvas.load(4);
				loadRankingSprites();
				break;
				
			case 3:
				loadResultSprites();
				shownUnlockKind = unlockKind;
				switch(unlockKind)
				{
					// Every stage picture of the route is loaded now, because nextNotice turns a
					// rank notice into stage notices without re-entering this state; image 118 is
					// loaded for the item notice that may follow.
					case 0:
						Canvas.load(190);
						for(int br = MapEventTable.storyLevelMaps[Menu.routeIndex].length - 1; br >= 0; --br)
						{
							Canvas.load(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
							Canvas.loadMirrored(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
						}
						
						if(!game.itemOneUnlocked && game.unlockedLevels == 2)
							Canvas.load(118);
						break;
						
					case 2:
						Canvas.loadImageAsync(163 + unlockId);
						break;
						
					case 3:
						Canvas.load(187);
						Canvas.load(171 + (unlockId << 1));
						break;
						
					// Kind 4 is followed either by the pending driver's notice or, in mode 0 where
					// pendingDriver stays -1, by the route's stage notices, so their images are
					// loaded here.
					case 4:
						if(pendingDriver >= 0)
						{
							Canvas.load(187);
							Canvas.load(171 + (pendingDriver << 1));
						}	
						else
						{
							for(int br = MapEventTable.storyLevelMaps[Menu.routeIndex].length - 1; br >= 0; --br)
							{
								Canvas.load(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
								Canvas.loadMirrored(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
							}
						}
						break;
				}
				
				timer = 0L;
				complete = true;
				
				break;
				
			case 4:
				GameScreen.unloadAllImages();
				times = new long[GameScreen.rivalCount + 1];
				order = new byte[GameScreen.rivalCount + 1];
				
				byte br;
				// From place 3 on, vehicles keep their index order; only the first two places are
				// compared below.
				for(br = 2; br < order.length; ++br)
				{
					order[br] = game.currentRace.vehicles[br].creatureKind;
					times[br] = br;
				}
				
				// only the first two places are decided in a duel
				if(game.currentRace.vehicles[0].elapsedTime() > game.currentRace.vehicles[1].elapsedTime())
				{
					order[0] = game.currentRace.vehicles[1].creatureKind;
					times[0] = 1;
					order[1] = game.currentRace.vehicles[0].creatureKind;
					times[1] = 0;
				}
				else
				{
					order[0] = game.currentRace.vehicles[0].creatureKind;
					times[0] = 0;
					order[1] = game.currentRace.vehicles[1].creatureKind;
					times[1] = 1;
				}
				
				// After the loop br equals order.length (at least 2), so timer exceeds every times
				// value and drawEntries shows all rows at once; state 4 never advances timer.
				timer = br;
				playerId = game.currentRace.player.creatureKind;
				
				// The background is captured before releaseRace drops the round.
				buffer = Image.createImage(Rng.screenWidth, Rng.screenHeight);
				bufferGraphics = buffer.getGraphics();
				Canvas.beginBuffer();
				game.currentRace.drawBackground(bufferGraphics);
				Canvas.endBuffer();
				
				releaseRace();
				Rng.frameSeq = 0;

				// Same centring as in collectResults: 40 pixel rows, at most four shown.
				startY = (short) (110 - 40 * Math.min(order.length, 4) / 2 + 14);
				loadPortraits(-1);
				loadRankingSprites();
				
				evaluateResult();
				break;
				
			case 5:
				// Challenge 1 reaches this state straight from the constructor, so its results are
				// collected here; other challenges come from state 0, where that was already done.
				switch(Menu.selectedChallenge)
				{
					case 1:
						GameScreen.unloadAllImages();
						collectResults();
						loadResultSprites();
						evaluateResult();
						releaseRace();
						break;
						
					default:
						loadResultSprites();
						break;
				}
				break;
				
			case 6:
				GameScreen.unloadAllImages();
				collectResults();
				releaseRace();
				GameScreen.rivalCount = 1;
				// A single row at y 90 for the bonus summary.
				startY = 90;
				loadPortraits(Menu.selectedCreature);
				Canvas.load(4);
				loadRankingSprites();
				
				evaluateResult();
				break;
				
			case 7:
				loadResultSprites();
				break;
	    }
	    
		// At most one save per transition, covering every progress change made while entering the
		// state.
		if(dirty)
	      game.save();
		
		dirty = false;
		// Every state starts with ready cleared, so a first press can reveal or skip before the
		// next one leaves.
		ready = false; 
		Canvas.flush();
	}
	
	/**
	 * Evaluates results and unlocks levels if needed.
	 */
	private void evaluateResult()
	{
		// Decides, by mode, whether the round succeeded, and which stored progress and notices it
		// earns; every mode starts from no reward.
		unlockKind = -1;
		pendingDriver = -1;
		
		switch(MainGame.mode)
		{
			case 1:
				qualified = false;
				
				switch(Menu.selectedChallenge)
				{
					// Challenge 0 succeeds when driver 2 finished ahead of driver 7.
					case 0:
						for(byte br = 0; br < order.length; ++br)
						{
							switch(order[br])
							{
								case 2: rankA = br; break;
								case 7: rankB = br; break;
							}
						}
						
						qualified = rankA < rankB;
						break;
						
					// Challenge 1 compares roundPoints, the round's lives, with driver 7's hits.
					case 1:
						for(byte br = 0; br < game.currentRace.vehicles.length; ++br)
						{
							if(game.currentRace.vehicles[br].creatureKind == 7)
							{
								rankA = game.currentRace.vehicles[br].hits;
								break;
							}
						}
						
						qualified = roundPoints > rankA;
						break;
						
					case 2:
						for(byte br = 0; br < game.currentRace.vehicles.length; ++br)
						{
							if(game.currentRace.vehicles[br].creatureKind == 4)
							{
								if(game.currentRace.vehicles[br].hits >= 3)
									qualified = true;
								break;
							}
						}
						break;
						
					case 3:
						qualified = game.currentRace.player.hits >= 3;
						break;
						
					// Hits on all vehicles other than the player, added together.
					case 4:
						rankA = 0;
						for(byte br = 0; br < game.currentRace.vehicles.length; ++br)
						{
							if(game.currentRace.vehicles[br] != game.currentRace.player)
								rankA += game.currentRace.vehicles[br].hits;
						}
						
						qualified = rankA >= 3;
						break;
						
					case 5:
					case 7:
						qualified = order[0] == game.currentRace.player.creatureKind;
						break;
						
					case 6:
						for(byte br = 0; br < game.currentRace.vehicles.length; ++br)
						{
							if(game.currentRace.vehicles[br].creatureKind == 7)
							{
								rankA = game.currentRace.vehicles[br].hits;
								break;
							}
						}
						
						qualified = rankA >= 3;
						break;
					
					// An unknown challenge returns to the challenge menu with qualified still
					// false.
					default:
						game.nextMenuState = 18;
						game.switchTo((byte) 1);
						
						break;
				}
					
				if(qualified)
				{
					// Rewards are given only the first time a challenge is completed.
					if(!game.levelDone[Menu.selectedChallenge])
					{
						game.levelDone[Menu.selectedChallenge] = true;
						dirty = true;
						
						if(!game.bonusModeUnlocked)
						{
							// every challenge done
							for(byte br = (byte) (game.levelDone.length - 1); br >= 0 && game.levelDone[br]; --br)
							{
								if(br == 0)
								{
									game.bonusModeUnlocked = true;
									unlockKind = 4;
									unlockId = 4;
								}
							}
						}
						
						// Each driver in pairDrivers opens when both challenges of the matching pair in
						// challengePairs are done. The first reward found is shown now and a later one is
						// kept in pendingDriver.
						for(byte br = 0; br < pairDrivers.length; ++br)
						{
							if(!game.creatureUnlocked[pairDrivers[br]])
							{
								boolean pairDone = true;
								
								for(byte bq = 0; bq < challengePairs[br].length; ++bq)
									pairDone = pairDone && game.levelDone[challengePairs[br][bq]];
								
								if(pairDone)
								{
									if(unlockKind == -1)
									{
										unlockKind = 3;
										unlockId = pairDrivers[br];
									}
									else
										pendingDriver = pairDrivers[br];
									
									// Marked at once, so a driver is reported only by the
									// evaluation that first finds its pair done.
									game.creatureUnlocked[pairDrivers[br]] = true;
								}
							}
						}
					}
					
					complete = true;
				}
				else
					complete = false;
				break;
				
			case 2:
				// Only the first three places record a score; the loop returns at the player's
				// place or at place 4.
				for(byte br = 0; br < order.length; ++br) 
				{
					if(order[br] == playerId && br < 3)
					{
						// Two slots per stage, one per variant, so stage 3 variant 1 gives slot 7.
						int scoreSlot = (Menu.selectedMap << 1) + Menu.selectedVariant;
						
						if(roundPoints > game.mapScores[scoreSlot])
						{
							game.mapScores[scoreSlot] = roundPoints;
							dirty = true;
							improved = true;
														
							score = 0;
							
							// Adds the positive values of slots 0 to 15.
							for(byte bt = 15; bt >= 0; --bt)
							{
								if(game.mapScores[bt] > 0)
									score += game.mapScores[bt];
							}
							
							thresholdIndex = (byte) (typeThresholds.length - 1);
							
							// the highest level already unlocked stops the search, the next one is the target
							while(thresholdIndex >= 0) 
							{
								if(game.typeUnlocked[thresholdTypes[thresholdIndex]])
								{
									if(thresholdIndex < typeThresholds.length - 1)
										thresholdIndex++;
									
									break;
								}
								
								if(score >= typeThresholds[thresholdIndex])
								{										
									game.typeUnlocked[thresholdTypes[thresholdIndex]] = true;
									// no break: every lower threshold met unlocks its type too
								}
									
								--thresholdIndex;
							}
							
							// If no slot is unlocked and no threshold is met, thresholdIndex ends at -1 and
							// is clamped to 0.
							if(thresholdIndex < 0)
								thresholdIndex = 0;
						}
						else
							improved = false;
						
						complete = true;
						return;
					}
					
					if(br >= 3)
					{
						improved = false;
						complete = false;
						return;
					}
				}
				break;
				
			case 3:
				// Losing still records the current slot, while winning records the next one: map 3
				// variant 1 gives 7 on a loss and 8 on a win.
				if(order[0] != playerId && order[1] != playerId)
				{
					if((Menu.selectedMap << 1) + Menu.selectedVariant > game.duelProgress)
					{
						dirty = true;
						game.duelProgress = (byte) ((Menu.selectedMap << 1) + Menu.selectedVariant);	
					}
					
					complete = false;
					return;
				}
				
				if((Menu.selectedMap << 1) + Menu.selectedVariant + 1 > game.duelProgress)
				{
					dirty = true;
					game.duelProgress = (byte) ((Menu.selectedMap << 1) + Menu.selectedVariant + 1); //unlock next stage
				}
				
				// Slot 7 is given once, when duelProgress reaches 16, that is, after the last stage
				// pair.
				if(!game.creatureUnlocked[7] && game.duelProgress == 16)
				{
					dirty = true;
					unlockKind = 3;
					unlockId = 7;
					game.creatureUnlocked[7] = true;
				}
					
				complete = true;
				return;
				
			// For BONUS record
			case 4:
				// bonusUnlockScore is a fixed threshold of 50 here, not the stored record; the record is
				// kept in game.bestBonus.
				if(GameScreen.bonus >= bonusUnlockScore && !game.creatureUnlocked[3])
				{
					unlockKind = 3;
					unlockId = 3;
					game.creatureUnlocked[3] = true;
				}
				
				// Only a new record sets complete and marks progress for saving.
				if(GameScreen.bonus > game.bestBonus)
				{
					game.bestBonus = GameScreen.bonus;
					dirty = true;
					
					complete = true;
					return;
				}
				
				complete = false;
				return;
				
			default:
				// Other modes only check for a top-three place.
				for(byte br = 0; br < order.length; ++br)
				{
					if(order[br] == playerId && br < 3)
					{
						complete = true;
						return;
					}
					
					if(br >= 3)
					{
						complete = false;
						return;
					}
				}
				
				break;
		}
	}
	
	private void releaseRace()
	{
		// The round instance is released after its results and background are captured; nothing
		// here may use game.currentRace afterward.
		game.currentRace.abortRound(false);
		game.currentRace = null;
		System.gc();
	}
	
	/**
	 * Builds order and times from the round's vehicles, sorted by elapsed time. Each vehicle goes
	 * before the first earlier entry with a larger time, so equal times keep vehicle order: times
	 * 50 then 40 put vehicle 1 first.
	 */
	private void collectResults()
	{
		times = new long[GameScreen.rivalCount + 1];
		order = new byte[GameScreen.rivalCount + 1];
		
		// insertion sort by elapsed time
		for(byte br = 0; br < GameScreen.rivalCount + 1; ++ br)
		{
			remainder = game.currentRace.vehicles[br].elapsedTime();
			byte bx;
			
			for(bx = 0; bx < br; ++bx)
			{
				if(times[bx] > remainder)
					break;
			}
			
			for(byte bt = br; bt > bx; --bt)
			{
				order[bt] = order[bt - 1];
				times[bt] = times[bt - 1];
			}
			
			order[bx] = game.currentRace.vehicles[br].creatureKind;
			times[bx] = remainder;
		}
		
		// Also captures the round's lives, the player's kind and the clock total before the round
		// is released.
		roundPoints = game.currentRace.lives;
		playerId = game.currentRace.player.creatureKind;
		// Clock digits as milliseconds, tens of minutes down to hundredths: digits 0, 1, 2, 3, 4
		// and 5 give 83450.
		timer = game.currentRace.clockDigits[0] * 600000 + game.currentRace.clockDigits[1] * 60000 + game.currentRace.clockDigits[2] * 10000 + game.currentRace.clockDigits[3] * 1000 + game.currentRace.clockDigits[4] * 100 + game.currentRace.clockDigits[5] * 10;
		
		buffer = Image.createImage(Rng.screenWidth, Rng.screenHeight);
		bufferGraphics = buffer.getGraphics();
		Canvas.beginBuffer();
		game.currentRace.drawBackground(bufferGraphics);
		Canvas.endBuffer();
		
		Rng.frameSeq = 0;

		// Centres up to four 40-pixel rows: 6 entries give 110 - 80 + 14 = 44, and 2 entries give
		// 84.
		startY = (short) (110 - 40 * Math.min(order.length, 4) / 2 + 14);
	}
	
	private static void loadRankingSprites()
	{
		Canvas.load(112);
		Canvas.load(162);
		Canvas.load(189);
		Canvas.load(159);
		Canvas.load(153);
		Canvas.load(188);
	}
	
	private static void unloadRankingSprites()
	{
		Canvas.unloadImage(112);
		Canvas.unloadImage(189);
		Canvas.load(159);
		Canvas.unloadImage(153);
		Canvas.unloadImage(188); 
	}
	
	private static void loadResultSprites()
	{
		Canvas.load(159);
		Canvas.load(154);
		Canvas.loadMirrored(154);
		Canvas.load(153);
	}
	
	private static void unloadResultSprites()
	{
		Canvas.unloadImage(159);
		Canvas.unloadImage(154);
		Canvas.unloadImage(155);
		Canvas.unloadImage(153);
	}
	
	/**
	 * A negative id loads portraits 171 + 2 * kind for every entry in order; otherwise only that
	 * id's portrait loads. Frame 237 marks the player's row and frame 187 the others.
	 */
	private void loadPortraits(int id)
	{
		if(id < 0)
		{
			for(byte br = 0; br < order.length; ++br)
				Canvas.load(171 + (order[br] << 1));
		}
		else
			Canvas.load(171 + (id << 1));
		
		Canvas.load(187);
		Canvas.load(237);
	}
	
	private void unloadPortraits(int id)
	{
		if(id < 0)
		{
			for(byte br = 0; br < order.length; ++br)
				Canvas.unloadPortrait(171 + (order[br] << 1));
		}
		else
			Canvas.unloadPortrait(171 + (id << 1));
		
		Canvas.unloadImage(187);
		Canvas.unloadImage(237);
	}
	
	/**
	 * Frees what the current state loaded, before state changes; the case for state 0 keeps buffer
	 * and portraits when the standings come next.
	 */
	private void clearLayers()
	{
		switch(state)
	    {
			case 0:
				if(pendingState != 2)
				{
					buffer = null;
					bufferGraphics = null;
					unloadPortraits(-1);
				}
	
				Canvas.unloadImage(108);
				Canvas.unloadImage(4);
				
				unloadRankingSprites();
				break;
				
			case 1:
				Canvas.unloadImage(108);
				Canvas.unloadImage(109);
				
				unloadResultSprites();
				break;
				
			case 2:
				buffer = null;
				bufferGraphics = null;
				unloadPortraits(-1);
				Canvas.unloadImage(4);
				
				unloadRankingSprites();
				break;
				
			case 3:
				// Uses shownUnlockKind, the kind whose images were loaded, rather than the current
				// unlockKind, which nextNotice may have changed.
				switch(shownUnlockKind)
				{
					case 0:
						Canvas.unloadImage(190);
						for(int br = MapEventTable.storyLevelMaps[Menu.routeIndex].length - 1; br >= 0; --br)
						{
							Canvas.unloadImage(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
							Canvas.unloadImage(199 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
						}
						
						if(!game.itemOneUnlocked && game.unlockedLevels == 2)
							Canvas.unloadImage(118);
						break;
						
					case 2:
						Canvas.unloadImage(163 + unlockId);
						break;
						
					case 3:
						Canvas.unloadImage(187);
						Canvas.unloadPortrait(171 + (unlockId << 1));
						break;
						
					case 4:
						if(pendingDriver >= 0)
						{
							Canvas.unloadImage(187);
							Canvas.unloadPortrait(171 + (pendingDriver << 1));
						}	
						else
						{
							for(int br = MapEventTable.storyLevelMaps[Menu.routeIndex].length - 1; br >= 0; --br)
							{
								Canvas.unloadImage(198 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));
								Canvas.unloadImage(199 + (MapEventTable.storyLevelMaps[Menu.routeIndex][br] << 1));	
							}
						}
						break;
				}
				
				unloadResultSprites();
				break;
			
			case 4:
				unloadPortraits(-1);
				unloadRankingSprites();
				break;
				
			case 5:
				unloadResultSprites();
				break;
				
			case 6:
				unloadPortraits(Menu.selectedCreature);	
				Canvas.unloadImage(4);
				unloadRankingSprites();	
				break;
				
			case 7:
				unloadResultSprites();
				break;
	    }
	}
	
	/**
	 * Frees the current state's images without changing state, for when this screen is left from
	 * outside.
	 */
	public final void reset()
	{		
		clearLayers();
	}

}
