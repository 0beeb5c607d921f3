/*
 * Drives one computer-controlled rival on the road and draws it. Each frame, think() reads the
 * next road segment and scans road events and live obstacles up to 7000 ahead. considerTarget
 * keeps the nearest one in targetInfo, and sideCounts tallies how crowded each lane band is. From
 * that it picks an action: steer away, steer toward, jump, react to a road feature, or chase a
 * nearby vehicle. It then carries out the action, may attack, and finally runs updateState to keep
 * the rival near the player. The action value persists between frames, targetInfo and sideCounts
 * are rebuilt on every scan, and tier is set in setup and again in startLap.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Creature
{
	/**
	 * Steering choice for this frame: -1 none, 0 straight, 1 left, 2 keep lane or centre, 3 right,
	 * 4 jump. Kept across frames when no branch sets it.
	 */
	private byte action = -1;
	/**
	 * Direction of the current segment, set in updateHeading: -1 or 1 for curve values of ±100 to
	 * ±300 in column 1, otherwise 0.
	 */
	private byte heading = 0;
	/**
	 * Same encoding as heading, but for the segment after the current one; refreshed in think.
	 */
	private byte nextHeading = 0;
	/**
	 * Column 3 of the next segment when it is one of the feature codes handled by reactToFeature
	 * and behaviour 8, otherwise -1.
	 */
	private int nextFeature = -1;
	/**
	 * Gap from 200 past trackPos to the start of the next segment, whose column 0 is scaled by
	 * 100.
	 */
	private int distToNextSegment;
	/**
	 * Lane band: 0 when lateral is below -6666, 2 when it is above 6666, and 1 between those
	 * values inclusive.
	 */
	private byte lane;
	/**
	 * Nearest vehicle ahead, chosen only when no road item won the scan. It is read by chaseTarget
	 * and by the behaviour 7 attack.
	 */
	private Creature target;

	/**
	 * Counts of scanned items within 7000 ahead, per lane band, using the same thresholds as lane.
	 * Zeroed before each scan.
	 */
	private byte[] sideCounts = new byte[3];
	/**
	 * Winning scan item: [0] position times 100, [1] distance ahead, [2] signed lateral offset,
	 * [3] absolute kind, [4] list index, or -1 when nothing won.
	 */
	private int[] targetInfo = new int[5];
	private boolean targetIsHazard;
	/**
	 * Index 0 to 2 into RANGE_LIMITS and ATTACK_RANGES, and it also selects the pickup reach
	 * multiplier.
	 */
	private byte tier;
	/**
	 * [0] is the index of the last kind 21 or 28 hazard seen, and [1] is 1 to hold straight past
	 * it or 0 not to. Both are -1 after a reset.
	 */
	private int[] dodge = {-1, -1};
	/**
	 * Counts down by MainGame.frameTime and is clamped at 0. Most behaviours attack only when it
	 * reaches 0.
	 */
	private int cooldown = 0;

	/**
	 * Speed percentage indexed by MainGame.difficulty, which must therefore be 0 or 1; rivalHandicap is
	 * taken off before scaling.
	 */
	private static final byte[] SPEED_SCALE = {94, 100};
	/**
	 * Per tier, the target distance under which think swerves, jumps or steers for a pickup. Tier
	 * 2 reacts only inside 3000.
	 */
	private static final short[] RANGE_LIMITS = {8000, 5500, 3000};
	/**
	 * Per tier, the distance to the next segment under which road features and turns are reacted
	 * to, and behaviour 8 attacks near features.
	 */
	private static final short[] ATTACK_RANGES = {3000, 4000, 5000};

	/**
	 * Set by engage. While true, think skips all steering and attacks, and draw shows the engaged
	 * overlay instead of the body.
	 */
	private boolean engaged = false;

	/**
	 * Lateral window for hazards and vehicles, and the base of the pickup reach. It is recomputed
	 * in updateSpeed.
	 */
	private short reach;
	private int scanIndex;
	/**
	 * Item lateral minus own lateral, so a positive value means the item lies at a higher lateral.
	 */
	private int sideOffset;

	/**
	 * Rows from Layout.frameTable. Column 0 is the part kind, 1 the sprite offset and 2 the frame
	 * kind, followed by x,y pairs per size from column 3.
	 */
	private byte[][] frames;
	private int frameId;
	private int frameOffset;
	private int frameKind;
	private int barScale;
	private int barWidth;
	private int barHeight;
	private int tailSprite;
	private byte bodyIndex;
	private byte pose;
	private int anchorY;
	private int anchorLen;

	/**
	 * Stores the creature kind as both creatureKind and spawnKind before setup picks a tier.
	 */
	public Enemy(GameScreen game, int slot, byte creature)
	{
		super(game, slot);
		creatureKind = creature;
		spawnKind = creatureKind;
		setup();
	}

	/**
	 * Challenge 1 forces tier 0 and challenge 3 forces tier 2. Otherwise the tier is random:
	 * masking with 0x7fffffff keeps the value non-negative, so % 3 yields 0, 1 or 2.
	 */
	public final void setup()
	{
		super.setup();
		switch (Menu.selectedChallenge)
		{
		case 1:
			tier = 0;
			break;
		case 3:
			tier = 2;
			break;
		default:
			tier = (byte)((Rng.random.nextInt() & 0x7fffffff) % 3);
		}
	}

	public final void updateSpeed()
	{
		super.updateSpeed();
		// Example: difficulty 0, rivalHandicap 4 gives moveSpeed * 90 / 100. Challenge 7 keeps the unscaled
		// moveSpeed.
		if (Menu.selectedChallenge != 7) moveSpeed = moveSpeed * (SPEED_SCALE[game.game.difficulty] - game.game.rivalHandicap) / 100;
		// A faster base gives a narrower window; for example, baseSpeed 200 gives 12800 - 4000 =
		// 8800.
		reach = (short)(12800 - baseSpeed * 20);
	}

	/**
	 * Also clears the local engaged flag. engage relies on this clearing happening before it sets
	 * the flag again.
	 */
	public final void disengage()
	{
		super.disengage();
		engaged = false;
	}

	/**
	 * Decision order each frame: cooldown decay, then lane and next-segment data, then the
	 * overrides (boost, brake, far edge), then the scan and decision, then action execution, then
	 * attacks. updateState runs even when the steering block is skipped.
	 */
	public final void think()
	{
		super.think();
		decayCooldown();

		// Every blocking flag must be clear. While blinkOn is set, steering is also skipped on
		// every fifth animPhase.
		if (!paused && !hidden && !slowed && !engaged && active && !stunned && !retreating && !showRoad && !(blinkOn && GameScreen.animPhase % 5 == 0))
		{
			// Classify lateral position into three lanes.
			if (lateral > 6666)  lane = 2;
			else if (lateral < -6666) lane = 0;
			else                      lane = 1;

			// Features of the upcoming segment (the one after current).
			switch (MapEventTable.roadSegments[GameScreen.levelIndex][(segment + 1) % game.routeLength][3])
			{
			case 3:
			case 4:
			case 13:
			case 18:
			case 19:
			case 21:
			case 25:
			case 33:
			case 34:
			case 35:
				// Re-reads the same cell rather than reusing the switch value; only the listed
				// feature codes are kept.
				nextFeature = MapEventTable.roadSegments[GameScreen.levelIndex][(segment + 1) % game.routeLength][3];
				break;
			default:
				nextFeature = -1;
				break;
			}

			switch (MapEventTable.roadSegments[GameScreen.levelIndex][(segment + 1) % game.routeLength][1])
			{
			// Any other value, including 0, counts as straight.
			case -300:
			case -200:
			case -100:
				nextHeading = -1;
				break;
			case 100:
			case 200:
			case 300:
				nextHeading = 1;
				break;
			default:
				nextHeading = 0;
				break;
			}

			distToNextSegment = Actor.gap(trackPos + 200, MapEventTable.roadSegments[GameScreen.levelIndex][(segment + 1) % game.routeLength][0] * 100);

			// Boosting or braking overrides scanning unless armored with more than 3000 engage
			// time left.
			if (boosting && (!armored || engageTime <= 3000)) action = 2;
			else if (braking && (!armored || engageTime <= 3000)) chooseSide();
			else if (lateral < -13600)
			{
				action = ACTION_RIGHT;
			}
			else if (lateral > 13600) action = ACTION_LEFT;
			else
			{
				// Reset before the scan. Distance 7000 is the bar to beat, and offset 20000 loses
				// any tie, and index -1 marks that no item has won.
				targetIsHazard = false;
				targetInfo[1] = 7000;
				targetInfo[2] = 20000;
				targetInfo[4] = -1;
				sideCounts[2] = sideCounts[1] = sideCounts[0] = 0;

				// EXAMINE OBSTACLES
				for (scanIndex = GameScreen.levelLength() - 1; scanIndex >= 0; scanIndex--)
				{
					// Kinds with column 2 at or below -900, or with entryKinds column 0 not
					// positive, are ignored completely.
					if (MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][2] > -900 && DataTables.entryKinds[Math.abs(MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][2])][0] > 0)
					{
						distAhead = MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][0] * 100 - trackPos;
						if (distAhead < 0)
						{
							break;
						}
						if (distAhead < 7000)
						{
							// Every item under 7000 is counted, including kinds that are skipped
							// as targets below.
							countSide(MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][1] * 100);

							sideOffset = MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][1] * 100 - lateral;

							switch (MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][2])
							{
								// Kinds 0 and 1 can become pickup targets only in challenge 1.
								case 0:
								case 1:
									if (Menu.selectedChallenge != 1) continue;
									break;

								// These kinds fall through to the tier reach check as pickups.
								case 5:
								case 6:
								case 7:
								case 8:
								case 29:
								case 51:
								case 62:
									break;

								// These kinds only add to sideCounts and never become targets.
								case 10:
								case 11:
								case 12:
								case 13:
								case 14:
								case 22:
									continue;

								default:
									// Hazards must lie within reach to become a target; the result
									// marks targetIsHazard as a hazard to avoid.
									if (Math.abs(sideOffset) <= reach && considerTarget(distAhead, MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][0], sideOffset, MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][2],
										scanIndex)) targetIsHazard = true;
									continue;
							}

							// Pickups are only considered within a tier-dependent reach.
							switch (tier)
							{
							// Multipliers of 7, 4 and 3 for tiers 0, 1 and 2. For example, reach
							// 8800 at tier 1 allows offsets up to 35200.
							case 0:
								if (Math.abs(sideOffset) > reach * 7) continue;
								break;
							case 1:
								if (Math.abs(sideOffset) > (reach << 2)) continue;
								break;
							case 2:
								if (Math.abs(sideOffset) > (reach * 3)) continue;
								break;
							}
							// Pickups that win clear targetIsHazard, so the decision below steers
							// toward them instead of away.
							if (considerTarget(distAhead, MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][0], sideOffset, MapEventTable.roadEvents[GameScreen.levelIndex][scanIndex][2], scanIndex))
								targetIsHazard = false;
						}
					}
				}

				// Live obstacles follow the same break-on-behind rule, use lane times 100 as their
				// lateral, and always count as hazards.
				for (scanIndex = game.obstacleCount - 1; scanIndex >= 0; scanIndex--)
				{
					if (DataTables.entryKinds[Math.abs(game.obstacles[scanIndex].kind)][0] > 0)
					{
						distAhead = game.obstacles[scanIndex].position() - trackPos;
						if (distAhead < 0)
						{
							break;
						}
						else if (distAhead < 7000)
						{
							countSide(game.obstacles[scanIndex].lane * 100);

							sideOffset = game.obstacles[scanIndex].lane * 100 - lateral;

							if (Math.abs(sideOffset) <= reach && considerTarget(distAhead, game.obstacles[scanIndex].trackPos, sideOffset, game.obstacles[scanIndex].kind, scanIndex)) targetIsHazard = true;
						}
					}
				}

				target = null;

				boolean itemTargeted;
				// Vehicles are considered only when no item won. A vehicle must be ahead and under
				// 2000 away, with the nearest one kept. Unless chasing, its lateral must also lie
				// within reach plus both half widths.
				if (targetInfo[4] < 0)
				{
					rangeInfo[0] = -1;
					rangeInfo[1] = 2000;
					for (scanIndex = 0; scanIndex < game.vehicleCount; scanIndex++)
					{
						if (scanIndex != slot)
						{
							rangeInfo[0] = Actor.gap(this, game.vehicles[scanIndex]);
							if (rangeInfo[0] >= 0 && rangeInfo[0] < 7000 && rangeInfo[0] < rangeInfo[1] && (chasing ?
								true :
								Math.abs(game.vehicles[scanIndex].lateral - lateral) <= reach + halfWidth + game.vehicles[scanIndex].halfWidth))
							{
								if (rangeInfo[0] < targetInfo[1])
								{
									target = game.vehicles[scanIndex];
									rangeInfo[1] = rangeInfo[0];
								}
							}
						}
					}
					itemTargeted = false;
				}
				else
				{
					itemTargeted = true;
				}

				if (itemTargeted)
				{
					boolean decided = false;
					// A crowded band, meaning more than 3 items in the busiest band, overrides
					// everything else. Ties favour band 0, then band 2. For example, counts
					// {4,2,1} give ACTION_RIGHT, which raises lateral and moves away from band 0.
					if (sideCounts[0] >= sideCounts[1] && sideCounts[0] >= sideCounts[2])
					{
						if (sideCounts[0] > 3)
						{
							action = ACTION_RIGHT;
							decided = true;
						}
					}
					else if (sideCounts[2] >= sideCounts[1])
					{
						if (sideCounts[2] > 3)
						{
							action = ACTION_LEFT;
							decided = true;
						}
					}
					else
					{
						if (sideCounts[1] > 3)
						{
							// A crowded middle band sends the rival toward whichever outer band
							// holds fewer items.
							if (sideCounts[0] > sideCounts[2]) action = ACTION_RIGHT;
							else action = ACTION_LEFT;
							decided = true;
						}
					}

					if (decided){}
					else if (targetIsHazard)
					{
						boolean holding = false;
						// On the first sighting of a new kind 21 or 28 index, a roll decides
						// whether to hold straight past it: always in challenge 6, otherwise a 10%
						// chance. The hold applies only from the next frame on. Any other hazard
						// kind clears dodge.
						switch (targetInfo[3])
						{
						case 21:
						case 28:
							if (dodge[0] == targetInfo[4])
							{
								if (dodge[1] > 0)
								{
									action = ACTION_STRAIGHT;
									holding = true;
								}
							}
							else
							{
								dodge[0] = targetInfo[4];
								if (Menu.selectedChallenge == 6) dodge[1] = 1;
								else dodge[1] = (Rng.random.nextInt() & 0x7fffffff) % 100 < 10 ? 1 : 0;
							}
							break;
						default:
							dodge[0] = dodge[1] = -1;
						}

						if (holding) decided = true;
						else if (targetInfo[1] < RANGE_LIMITS[tier])
						{
							// Targets whose kind column 1 is 1 are jumped when fast
							// enough, between 800 and 2400 away.
							if (!leaping && DataTables.entryKinds[targetInfo[3]][1] == 1 && speed > 250 && targetInfo[1] > 800)
							{
								// A jumpable hazard 2400 or more away leaves decided false, so
								// feature or chase logic picks the action instead.
								if (targetInfo[1] < 2400)
								{
									action = ACTION_JUMP;
									decided = true;
								}
							}
							else
							{
								// On a curve, swerve against the heading. On a straight, swerve
								// inward from an outer band. From the middle band, steer to lower
								// lateral when the hazard's offset is zero or positive.
								switch (heading)
								{
								case -1:
									action = ACTION_RIGHT;
									break;
								case 1:
									action = ACTION_LEFT;
									break;
								default:
									switch (lane)
									{
									case 0:
										action = ACTION_RIGHT;
										break;
									case 1:
										if (targetInfo[2] >= 0) action = ACTION_LEFT;
										else action = ACTION_RIGHT;
										break;
									case 2:
										action = ACTION_LEFT;
										break;
									}
								}
								decided = true;
							}
						}
					}
					else
					{
						// Pickup target: steer toward it when its offset is 3200 or more, with a
						// jump for type 8 when close.
						if (targetInfo[1] < RANGE_LIMITS[tier])
						{
							if (targetInfo[3] == 8 && targetInfo[1] < 2400)
							{
								action = ACTION_JUMP;
							}
							// This chain always sets action. For example, offset 4000 gives RIGHT,
							// -3500 gives LEFT, and 1000 gives STRAIGHT.
							if (targetInfo[2] >= 3200) action = ACTION_RIGHT;
							else if (targetInfo[2] <= -3200) action = ACTION_LEFT;
							else action = ACTION_STRAIGHT;
							decided = true;
						}
					}

					// Segment features take priority over chasing; chaseTarget runs only when
					// reactToFeature set nothing.
					if (!decided && !reactToFeature()) chaseTarget();
				}
				else if (!reactToFeature())
				{
					chaseTarget();
				}
			}

			switch (action)
			{
			// -1 leaves steering untouched this frame.
			case -1:
				break;
			case ACTION_STRAIGHT:
				steerStraight();
				break;
			case ACTION_LEFT:
				steerLeft();
				break;
			case 2:
				switch (lane)
				{
				case 0:
					steerRight();
					break;
				case 2:
					steerLeft();
					break;
				case 1:
					// In the middle band while boosting or near these features, the rival is
					// pulled back to within 5000 of the centre line; otherwise it goes straight.
					if (boosting || nextFeature == 3 || nextFeature == 19 || nextFeature == 24 || nextFeature == 34)
					{
						if (Math.abs(lateral) < 5000) steerStraight();
						else
						{
							if (lateral > 0) steerLeft();
							else steerRight();
						}
					}
					else steerStraight();
					break;
				}
				break;
			case ACTION_RIGHT:
				steerRight();
				break;
			case ACTION_JUMP:
				jump();
				break;
			}

			// Attacks wait for attackDelay to run out and are off in mode 6. Each behaviour has its
			// own trigger, and most need cooldown 0.
			if (attackDelay <= 0 && Menu.selectedChallenge != 6)
			{
				switch (behavior)
				{
				case 1:
					// Slot 0 never attacks under behaviours 1, 5, 7 and 9.
					if (slot > 0) if (cooldown == 0) attack();
					break;
				case 7:
					if (slot > 0)
					{
						if (target != null)
						{
							// Behaviour 7 with a target ignores the cooldown and fires whenever
							// the target is within 6400 laterally.
							if (Math.abs(target.lateral - lateral) < 6400) attack();
						}
						else
						{
							if (cooldown == 0) attack();
						}
					}
					break;
				case 9:
					// Behaviour 9 attacks only when more than 2000 from vehicle 0, and behaviour 5
					// only when more than 2000 from the vehicle in the slot before its own.
					if (slot > 0) if (cooldown == 0) if (Actor.gap(this, game.vehicles[0], true) > 2000) attack();
					break;
				case 5:
					if (slot > 0) if (cooldown == 0) if (Actor.gap(this, game.vehicles[slot - 1], true) > 2000) attack();
					break;

				case 8:
					// Behaviour 8 never checks the cooldown. It attacks at once when boosting,
					// braking, gone or skidding, and near a listed feature only when closer than
					// ATTACK_RANGES. With no listed feature, which includes -1, it attacks every
					// frame it reaches here.
					if (boosting || braking || gone || skidding)
					{
						attack();
					}
					else switch (nextFeature)
					{
					case 3:
					case 4:
					case 13:
					case 18:
					case 19:
					case 21:
					case 25:
					case 33:
					case 34:
					case 35:
						if (distToNextSegment < ATTACK_RANGES[tier]) attack();
						break;
					default:
						attack();
					}
					break;
				case 0:
				case 6:
				case 3:
				case 4:
				case 2:
					if (cooldown == 0) attack();
					break;
				}
			}
		}

		updateState();
	}

	public final void updateState()
	{
		// Keeps the rival in a band around the player. More than 18000 ahead it slows, but only
		// above speed 250; more than 24000 behind it speeds up.
		distAhead = position() - game.player.position();
		if (distAhead > 18000)
		{
			if (speed > 250) slowDownAhead();
		}
		else if (distAhead < -24000)
		{
			speedUpBehind();
		}

		super.updateState();
	}

	protected final void updateHeading()
	{
		super.updateHeading();

		// Uses the current segment; think derives nextHeading from the following one with the same
		// mapping.
		switch (MapEventTable.roadSegments[GameScreen.levelIndex][segment][1])
		{
		case -300:
		case -200:
		case -100:
			heading = -1;
			break;
		case 100:
		case 200:
		case 300:
			heading = 1;
			break;
		default:
			heading = 0;
		}
	}

	/**
	 * Only a lap start that the superclass accepts resets dodge and reassigns the tier. Slots 0–1
	 * get tier 2, 2–3 get tier 1 and 4–5 get tier 0, and any other slot keeps its tier. Challenges
	 * 1 and 3 fix the tier as in setup.
	 */
	public final boolean startLap(boolean countLap)
	{
		if (super.startLap(countLap))
		{
			dodge[1] = dodge[0] = -1;
			switch (Menu.selectedChallenge)
			{
			case 1:
				tier = 0;
				break;
			case 3:
				tier = 2;
				break;
			default:
				switch (slot)
				{
				case 0:
				case 1:
					tier = 2;
					break;
				case 2:
				case 3:
					tier = 1;
					break;
				case 4:
				case 5:
					tier = 0;
					break;
				}
			}
			return true;
		}
		else return false;
	}

	public final void tickEngage()
	{
		super.tickEngage();
		// The engagement ends when engageTime has counted down to exactly 0, which also ends the
		// retreat.
		if (engaged && engageTime == 0)
		{
			engaged = false;
			retreating = false;
		}
	}

	private void chooseSide()
	{
		// Between 10000 and 20000 from the centre line it goes straight. At 20000 or beyond it
		// turns back inward. Inside ±10000 it pushes outward: lateral -5000 gives LEFT, and 0 or
		// 5000 gives RIGHT.
		if (Math.abs(lateral) > 10000) action = lateral < 20000 ? lateral > -20000 ? ACTION_STRAIGHT : ACTION_RIGHT : ACTION_LEFT;
		else action = lateral < 0 ? ACTION_LEFT : ACTION_RIGHT;
	}

	private void countSide(int side)
	{
		if (side < -6666) sideCounts[0]++;
		else if (side > 6666) sideCounts[2]++;
		else sideCounts[1]++;
	}

	/**
	 * A candidate wins when it is strictly closer, or equally close with a smaller signed offset.
	 * Because targetInfo[1] starts at 7000, the first item under 7000 wins, and later ones must
	 * beat it. The caller reads the true return to set targetIsHazard.
	 */
	private boolean considerTarget(int distance, int position, int offset, int type, int index)
	{
		if (distance < targetInfo[1] || (distance == targetInfo[1] && offset < targetInfo[2]))
		{
			targetInfo[0] = position * 100;
			targetInfo[1] = distance;
			targetInfo[2] = offset;
			targetInfo[3] = Math.abs(type);
			targetInfo[4] = index;
			return true;
		}
		else return false;
	}

	private boolean reactToFeature()
	{
		// Only acts when the next segment starts within the tier range ahead. It returns true
		// exactly when it has set the action.
		if (distToNextSegment > 0 && distToNextSegment < ATTACK_RANGES[tier])
		{
			switch (nextFeature)
			{
			case 3:
			case 19:
			case 34:
				action = 2;
				return true;
			case 4:
			case 18:
			case 25:
			case 33:
				// A jump is chosen only when the segment start is no farther away than the current
				// speed value, the rival is not already leaping, and behaviour is not 8. Otherwise
				// the feature is ignored.
				if (!leaping && behavior != 8 && distToNextSegment > 0 && distToNextSegment <= speed)
				{
					action = ACTION_JUMP;
					return true;
				}
				break;
			case 13:
			case 21:
			case 35:
				chooseSide();
				return true;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Chasing or behaviour 7 steers toward a target that is more than 3200 to the side, unless
	 * already in the outer band on that side. Otherwise, a faster rival 0 to 2000 behind the
	 * target steers to pass around it. Failing both, it leans into an upcoming turn in range or
	 * falls back to idleMove.
	 */
	private void chaseTarget()
	{
		boolean approachDone = false;
		if (target != null)
		{
			if ((chasing ? target.lateral <= lateral - 3200 && lane != 0 : behavior == 7 ? target.lateral < lateral
				- 3200 && lane != 0 : false))
			{
				action = ACTION_LEFT;
				approachDone = true;
			}
			else if ((chasing ? target.lateral >= lateral + 3200 && lane != 2 : behavior == 7 ? target.lateral > lateral
				+ 3200 && lane != 2 : false))
			{
				action = ACTION_RIGHT;
				approachDone = true;
			}
			else if (speed > target.speed)
			{
				distAhead = Actor.gap(this, target);
				if (distAhead >= 0 && distAhead <= 2000)
				{
					if (lateral < target.lateral) action = ACTION_LEFT;
					else action = ACTION_RIGHT;
					approachDone = true;
				}
			}
		}
		if (!approachDone)
		{
			switch (nextHeading)
			{
			case -1:
				if (distToNextSegment > 0 && distToNextSegment < ATTACK_RANGES[tier]) action = ACTION_LEFT;
				else idleMove();
				break;
			case 0:
				idleMove();
				break;
			case 1:
				if (distToNextSegment > 0 && distToNextSegment < ATTACK_RANGES[tier]) action = ACTION_RIGHT;
				else idleMove();
				break;
			}
		}
	}

	/**
	 * On a curve it steers with the heading. On a straight, tier 2 keeps its lane or centres, and
	 * other tiers go straight.
	 */
	private void idleMove()
	{
		switch (heading)
		{
		case -1:
			action = ACTION_LEFT;
			break;
		case 1:
			action = ACTION_RIGHT;
			break;
		default:
			switch (tier)
			{
			case 2:
				action = 2;
				break;
			default:
				action = ACTION_STRAIGHT;
			}
		}
	}

	/**
	 * Acts once per engagement. disengage must run before the flags are set, because it clears
	 * engaged. engageTime starts at 2000 and tickEngage ends the engagement when it reaches 0.
	 */
	public final boolean engage()
	{
		if (!engaged)
		{
			if (Menu.selectedChallenge == 4)
			{
				pendingBoost = 1;
			}

			if (MainGame.mode == 4)
			{
				GameScreen.bonus++;
			}

			disengage();
			engaged = true;
			retreating = true;
			engageTime = 2000;
			return true;
		}
		else return false;
	}

	public final void fire()
	{
		super.fire();

		// The missile is placed in obstacle units, so trackPos and lateral are divided by 100, and
		// listIndex records its slot in the obstacle list.
		Missile missile = new Missile(-4, 10, speed / 100);
		missile.kind = 20;
		missile.trackPos = trackPos / 100;
		missile.lane = lateral / 100;
		missile.listIndex = game.addObstacle(missile);
		// The rival then moves 10000 ahead, is refitted to that segment, and gets introTimer 1000,
		// which drives the arriving animation in draw.
		setPosition(trackPos + 10000);
		fitToSegment();
		introTimer = 1000;
	}

	/**
	 * Jump-type segments (4, 18, 25, 33) are skipped to 200 past the next segment's start. Passing
	 * routeLength starts a lap, and the method recurses until it lands on another kind. Centre
	 * features zero lateral, and side features put the rival at ±7600 on its current side.
	 */
	public final void fitToSegment()
	{
		switch (MapEventTable.roadSegments[GameScreen.levelIndex][segment][3])
		{
		case 3:
		case 19:
		case 34:
			lateral = 0;
			break;
		case 4:
		case 18:
		case 25:
		case 33:
			segment++;
			if (segment == game.routeLength)
			{
				startLap(true);
				trackPos = 200;
			}
			else trackPos = MapEventTable.roadSegments[GameScreen.levelIndex][segment][0] * 100 + 200;
			prevPos = trackPos;
			fitToSegment();
			break;
		case 13:
		case 21:
		case 35:
			lateral = lateral >= 0 ? 7600 : -7600;
			break;
		}
	}

	public final void pickCooldown()
	{
		super.pickCooldown();
		switch (behavior)
		{
		case 0:
		case 1:
			// Uniform within the inclusive Bounds.ranges row for the behaviour. For example, 1000
			// and 3000 give 1000 + r % 2001, which lies in 1000..3000. Unlisted behaviours get 0.
			cooldown = Bounds.ranges[0][0] + (Rng.random.nextInt() & 0x7fffffff) % (Bounds.ranges[0][1] - Bounds.ranges[0][0] + 1);
			break;
		case 2:
		case 3:
		case 8:
			cooldown = Bounds.ranges[1][0] + (Rng.random.nextInt() & 0x7fffffff) % (Bounds.ranges[1][1] - Bounds.ranges[1][0] + 1);
			break;
		case 4:
		case 6:
		case 7:
			cooldown = Bounds.ranges[2][0] + (Rng.random.nextInt() & 0x7fffffff) % (Bounds.ranges[2][1] - Bounds.ranges[2][0] + 1);
			break;
		case 5:
		case 9:
			cooldown = Bounds.ranges[3][0] + (Rng.random.nextInt() & 0x7fffffff) % (Bounds.ranges[3][1] - Bounds.ranges[3][0] + 1);
			break;
		default:
			cooldown = 0;
		}
	}

	public final void decayCooldown()
	{
		super.decayCooldown();
		cooldown -= MainGame.frameTime;
		if (cooldown < 0) cooldown = 0;
	}

	public final void draw(Graphics graphics)
	{
		// While slowed, the rival is hidden for three of every six animPhase values, which makes
		// it blink.
		if (slowed && !paused && GameScreen.animPhase % 6 < 3) return;
		if (hidden) return;
		super.draw(graphics);

		sizeIndex = -1;
		// sizeIndex counts the thresholds tried from index length-3 downward until depth reaches
		// one, and falls back to 2 when none is reached. With 5 depths, matching sizeDepths[2]
		// gives 0, [1] gives 1, and [0] or none gives 2.
		for (int i = Layout.sizeDepths.length - 3; i >= 0; i--)
		{
			sizeIndex++;

			if (depth >= Layout.sizeDepths[i]) break;
			else if (i == 0)
			{
				sizeIndex = 2;
				break;
			}
		}

		// heightOffset = lift * scale / 100; for example lift 20 and scale 50 give 10.
		heightOffset = lift * scale / 100;

		pitDepth = 0;
		if (engaged)
		{
			// The engaged look is an overlay plus the creature sprite, then the method returns
			// without drawing body parts or the label.
			Canvas.drawSprite(graphics, 143, screenX, screenY, 0, 0, 39, 9, 3);
			Canvas.drawSprite(graphics, 62 + creatureKind * 6 - sizeIndex, screenX, screenY, 0, 0, Layout.sizes[creatureKind][sizeIndex][0],
				Layout.sizes[creatureKind][sizeIndex][1], 33);
			if (Canvas.spriteFor(239) != null)
			{
				Canvas.drawSprite(graphics, 239, screenX, screenY - Layout.brakeLayout[sizeIndex][0][5], Layout.brakeLayout[sizeIndex][0][0],
					Layout.brakeLayout[sizeIndex][0][1], Layout.brakeLayout[sizeIndex][0][2], Layout.brakeLayout[sizeIndex][0][3], 33, clip);
			}
			else if (Canvas.spriteFor(240) != null)
			{
				Canvas.drawSprite(graphics, 240, screenX, screenY
					- Layout.brakeLayoutB[sizeIndex][0][5], Layout.brakeLayoutB[sizeIndex][0][0], Layout.brakeLayoutB[sizeIndex][0][1],
					Layout.brakeLayoutB[sizeIndex][0][2], Layout.brakeLayoutB[sizeIndex][0][3], 33, clip);
			}
			return;
		}
		else
		{
			if (armored)
			{
				phase = 0;
				frames = Layout.frameTable[carIndex][1];
			}
			else
			{
				frames = Layout.frameTable[carIndex][0];
			}

			if (arriving)
			{
				anchorY = screenY - heightOffset - Layout.bodySizes[carIndex][sizeIndex][0];
				// Grows as introTimer falls. For example, introTimer 500 gives 100*500/1000 = 50,
				// so half the body width.
				anchorLen = 100 * (1000 - introTimer) / 1000 * Layout.bodySizes[carIndex][sizeIndex][0] / 100;
				Canvas.fillRect(graphics, 4087250, screenX - Layout.bodySizes[carIndex][sizeIndex][0] / 2, anchorY
					+ anchorLen - Layout.barSizes[sizeIndex][1] / 2 - Layout.barSizes[sizeIndex][4], Layout.bodySizes[carIndex][sizeIndex][0],
					Layout.barSizes[sizeIndex][1]);
				clip = Canvas.clipFor(anchorY, anchorLen, 16);
			}
			else if (blocker != null)
			{
				clip = Canvas.clipFor(blocker.screenY + blocker.halfHeight, 62, 32);
			}
			else
			{
				// Allocates a new empty clip only when the previous clip was not already empty.
				if (clip.length > 0) clip = new int[0];

				if (!paused && !hidden && blocker == null && (!pinned || finishing) && lift >= 0)
				{
					// Bar grows as lift drops: lift 25 gives scale 50, lift 0 gives 100.
					barScale = (50 - lift) * 100 / 50;
					barWidth = Layout.barSizes[sizeIndex][2] + Layout.barSizes[sizeIndex][0] * barScale / 100;
					barHeight = Layout.barSizes[sizeIndex][3] + Layout.barSizes[sizeIndex][1] * barScale / 100;
					// The colour is blended by depth unless flatColor is set. Gone or finishing
					// rivals use a fixed colour, except on map 6.
					if (!gone && !finishing || Menu.selectedMap == 6)
					{
						if (flatColor) graphics.setColor(Palette.colors[Menu.selectedMap]);
						else graphics.setColor(Palette.blend(Palette.gradients[Menu.selectedMap][1], Palette.gradients[Menu.selectedMap][0], depth));
					}
					else graphics.setColor(350906);

					Canvas.fillRect(graphics, screenX - barWidth / 2 - armorWidth / 2, screenY - barHeight / 2 - Layout.barSizes[sizeIndex][4], barWidth + armorWidth, barHeight);
				}
			}

			// DRAW BODY PARTS
			for (int i = 0; i < frames.length; i++)
			{
				// Each part takes its x,y from columns 3+2*sizeIndex and 4+2*sizeIndex; for
				// example, sizeIndex 1 reads columns 5 and 6.
				frameOffset = frames[i][1];
				frameKind = frames[i][2];

				switch (frames[i][0])
				{
					case 0:
										Canvas.drawSprite(graphics, 21 + (carIndex << 4) + 2 - sizeIndex, screenX
						+ frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
						4 + (sizeIndex << 1)] + bobBase - heightOffset, 0, 0, Layout.bodySizes[carIndex][sizeIndex][0], Layout.bodySizes[carIndex][sizeIndex][1],
						33, clip);
					break;
					case 1:
										switch (frameKind)
					{
					case 0:
					case 1:
						frameId = 53;
						break;
					case 2:
						// Frame kind 2 parts are left out entirely while disabled.
						if (!disabled)
						{
							if (sizeIndex == 2) frameId = 124;
							else frameId = 137;
						}
						else continue;
						break;
					default:
						frameId = baseSprite;
					}

					// Unlike the other parts, these bob by bobBase*(i-2), so each part's bob
					// scales with its index.
					Canvas.drawSprite(graphics, frameId + frameOffset, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
						4 + (sizeIndex << 1)] + bobBase * (i - 2) - heightOffset, Layout.frameRects[frameKind][sizeIndex][frameOffset], Layout.frameRects[frameKind][sizeIndex][2], Layout.frameRects[frameKind][sizeIndex][3],
											Layout.frameRects[frameKind][sizeIndex][4], 33, clip);
					break;
					case 2:
					if (hasPenalty || blocked)
					{
						// The penalty sprite is skipped at the two smallest size indexes, and its
						// source x steps 16 per two penaltyFrame values.
						if (sizeIndex < 2) continue;
						Canvas.drawSprite(graphics, 152, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
							4 + (sizeIndex << 1)] + bobBase - heightOffset, penaltyFrame / 2 << 4, sizeIndex == 2 ? 30 : 0, 16, sizeIndex == 3 ? 30
							: 23, 33);
					}
					else if (Canvas.spriteFor(239) != null)
					{
						if (creatureKind == 3) labelLift = Layout.lowerLift[sizeIndex];
						Canvas.drawSprite(graphics, 61 + creatureKind * 6 - sizeIndex, screenX + frames[i][3 + (sizeIndex << 1)],
							screenY + frames[i][4 + (sizeIndex << 1)] + bobBase - heightOffset, 0, 0, Layout.sizes[creatureKind][sizeIndex][0], Layout.sizes[creatureKind][sizeIndex][1],
							33, clip);
						Canvas.drawSprite(graphics, 239, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
							4 + (sizeIndex << 1)] + bobBase - heightOffset - Layout.brakeLayout[sizeIndex][0][5] - labelLift, Layout.brakeLayout[sizeIndex][0][0],
							Layout.brakeLayout[sizeIndex][0][1], Layout.brakeLayout[sizeIndex][0][2], Layout.brakeLayout[sizeIndex][0][3], 33, clip);
					}
					else if (Canvas.spriteFor(240) != null)
					{
						if (creatureKind == 3) labelLift = Layout.upperLift[sizeIndex];

						Canvas.drawSprite(graphics, 61 + creatureKind * 6 - sizeIndex, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
							4 + (sizeIndex << 1)] + bobBase - heightOffset, 0, Layout.sizes[creatureKind][sizeIndex][1] - Layout.brakeLayoutB[sizeIndex][0][5]
							- labelLift - Layout.pendantLift[sizeIndex], Layout.sizes[creatureKind][sizeIndex][0], Layout.brakeLayoutB[sizeIndex][0][5] + labelLift + Layout.pendantLift[sizeIndex],
							33, clip);
						Canvas.drawSprite(graphics, 240, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][4 + (sizeIndex << 1)]
							+ bobBase - heightOffset - Layout.brakeLayoutB[sizeIndex][0][5] - labelLift, Layout.brakeLayoutB[sizeIndex][0][0],
							Layout.brakeLayoutB[sizeIndex][0][1], Layout.brakeLayoutB[sizeIndex][0][2], Layout.brakeLayoutB[sizeIndex][0][3], 33, clip);
					}
					else
					{
						Canvas.drawSprite(graphics, 61 + creatureKind * 6 - sizeIndex, screenX + frames[i][3 + (sizeIndex << 1)],
							screenY + frames[i][4 + (sizeIndex << 1)] + bobBase - heightOffset, 0, 0, Layout.sizes[creatureKind][sizeIndex][0], Layout.sizes[creatureKind][sizeIndex][1],
							33, clip);
					}
					break;
					case 3:
					case 4:
										switch (frameKind)
					{
					case 3:
					case 4:
						if (sizeIndex >= 2)
						{
							pitDepth = heightOffset;
							frameId = 126;
						}
						else continue;
						break;
					default:
						frameId = baseSprite;
					}
					// Parts 3 and 4 alternate with the track frame: 3 draws on frame 0 and 4 on
					// frame 1.
					if (game.track.frame == 0 && frames[i][0] == 3 || game.track.frame == 1 && frames[i][0] == 4)
					{
						Canvas.drawSprite(graphics, frameId + frameOffset, screenX + frames[i][3 + (sizeIndex << 1)], screenY + frames[i][
							4 + (sizeIndex << 1)] + bobBase - heightOffset + pitDepth, Layout.frameRects[frameKind][sizeIndex][frameOffset], Layout.frameRects[frameKind][sizeIndex][2],
													Layout.frameRects[frameKind][sizeIndex][3], Layout.frameRects[frameKind][sizeIndex][4], 33, clip);
					}
				}
			}

			drawLabel(graphics);
			// In challenge 0, creature kinds 2 and 7 get a triangle marker, with fill and outline
			// colours swapped between them.
			if (Menu.selectedChallenge == 0) switch (creatureKind)
			{
			case 2:
				Canvas.fillTriangle(graphics, 0xFFFFFF, screenX, screenY
					- Layout.triangles[sizeIndex][0] - heightOffset, screenX - Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset, screenX + Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset);
				Canvas.drawTriangle(graphics, 0, screenX, screenY
					- Layout.triangles[sizeIndex][0] - heightOffset, screenX - Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset, screenX + Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset);
				break;
			case 7:
				Canvas.fillTriangle(graphics, 0, screenX, screenY
					- Layout.triangles[sizeIndex][0] - heightOffset, screenX - Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset, screenX + Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset);
				Canvas.drawTriangle(graphics, 0xFFFFFF, screenX, screenY
					- Layout.triangles[sizeIndex][0] - heightOffset, screenX - Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset, screenX + Layout.triangles[sizeIndex][1], screenY
					- Layout.triangles[sizeIndex][2] - heightOffset);
				break;
			}
		}
	}

	public final void drawTail(Graphics graphics)
	{
		if (sizeIndex == 2) tailSprite = 119;
		else tailSprite = 120;
		Canvas.drawSprite(graphics, tailSprite, screenX, screenY + Layout.tails[sizeIndex][3] - heightOffset, Layout.tails[sizeIndex][2], 0,
			Layout.tails[sizeIndex][0], Layout.tails[sizeIndex][1], 33);
		// From sizeIndex 1 up, a second strip is drawn whose source x alternates with animTick
		// parity.
		if (sizeIndex >= 1) Canvas.drawSprite(graphics, tailSprite, screenX, screenY + Layout.tails[sizeIndex][3] - heightOffset, Layout.tails[sizeIndex][0]
			+ Layout.tails[sizeIndex][4] * (animTick % 2), 0, Layout.tails[sizeIndex][4],
			Layout.tails[sizeIndex][1], 33);
	}

	public final void drawEyes(Graphics graphics)
	{
		Canvas.drawSprite(graphics, 131, screenX + Layout.wingOffsets[sizeIndex][0], screenY + Layout.wingOffsets[sizeIndex][1]
			- heightOffset, Layout.wingRects[sizeIndex][0], Layout.wingRects[sizeIndex][2], Layout.wingRects[sizeIndex][1], Layout.wingRects[sizeIndex][3], 33);
		Canvas.drawSprite(graphics, 132, screenX - Layout.wingOffsets[sizeIndex][0] + Layout.wingOffsets[sizeIndex][2], screenY
			+ Layout.wingOffsets[sizeIndex][1] - heightOffset, 0, Layout.wingRects[sizeIndex][2], Layout.wingRects[sizeIndex][1], Layout.wingRects[sizeIndex][3],
			33);
	}

	public final void drawWings(Graphics graphics)
	{
		Canvas.drawSprite(graphics, 121, screenX + Layout.headOffsets[sizeIndex][0], screenY
			+ Layout.headOffsets[sizeIndex][1] - heightOffset, Layout.markRects[sizeIndex][0], Layout.markRects[sizeIndex][1],
			Layout.markRects[sizeIndex][2], Layout.markRects[sizeIndex][3], 33, clip);
	}

	public final void drawHead(Graphics graphics)
	{
		// Pose is poseTimer in hundreds. The first time it reaches 2, it becomes pose 4 once, and
		// poseTimer jumps 200.
		pose = (byte)(poseTimer / 100);
		if (pose == 2 && !flipped)
		{
			flipped = true;
			pose = 4;
			poseTimer += 200;
		}
		// This clamp writes the shared sizeIndex field, so later draw calls in the same frame see
		// 2.
		if (sizeIndex >= 2)
		{
			bodyIndex = 2;
			sizeIndex = 2;
		}
		else
			bodyIndex = (byte) sizeIndex;
		Canvas.drawSprite(graphics, 128, screenX, screenY, Layout.heads[bodyIndex][pose][0], Layout.heads[bodyIndex][pose][2],
			Layout.heads[bodyIndex][pose][1], Layout.heads[bodyIndex][pose][3], 33);
	}

	public final void drawExtra(Graphics graphics)
	{
	}

	public final void drawLegs(Graphics graphics)
	{
		// Pose cycles 0, 1, 2 with animTick.
		pose = (byte)(animTick % 3);
		if (sizeIndex > 1)
		{
			// Borrows the next smaller size's offsets and restores sizeIndex afterwards, so other
			// draws are unaffected.
			sizeIndex--;
			Canvas.drawSprite(graphics, 136, screenX + Layout.wingOffsets[sizeIndex][0], screenY + Layout.wingOffsets[sizeIndex][1]
				- heightOffset, Layout.wheelRects[pose][0][0], 0, Layout.wheelRects[pose][0][1],
				Layout.wheelRects[pose][0][2], 33);
			Canvas.drawSprite(graphics, 135, screenX - Layout.wingOffsets[sizeIndex][0] + Layout.wingOffsets[sizeIndex][2], screenY
				+ Layout.wingOffsets[sizeIndex][1] - heightOffset, Layout.wheelRects[pose][1][0], 0, Layout.wheelRects[pose][1][1],
				Layout.wheelRects[pose][1][2], 33);
			sizeIndex++;
		}
	}

	/**
	 * Action codes; the keep-lane/centre action 2 and "none" (-1) are written as literals
	 * elsewhere.
	 */
	private static final byte ACTION_STRAIGHT = 0;
	private static final byte ACTION_LEFT = 1;
	private static final byte ACTION_RIGHT = 3;
	private static final byte ACTION_JUMP = 4;
}
