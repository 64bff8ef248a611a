/**
 * A unit on the field. Instance fields hold per-unit state, and the static fields hold match-wide
 * state shared by every unit.
 *
 * Per-instance fields hold one unit's movement, formation and timers. The static fields are shared
 * by every Unit, so a write from one unit's handler (activeTarget, firstCover, lastEnemy and
 * the like) is seen by all others on their next update.
 *
 * One instance per unit on the field, with static state shared across all 30 units that initGame
 * creates. The first 15 belong to one team and the last 15 to its partner.
 *
 * A football player on the pitch: drawing, movement, kicking, stamina and the shared
 * list of all players that is kept roughly sorted by horizontal position.
 */
public final class Unit extends Entity {

	public Unit partner;
	public int column;
	public int formationColumn;
	public static int behindLineCount;
	public static int arrivalCount = 0;
	public static int aimPower;
	public static int nextAiUpdateTime;
	public static int aiUpdateInterval;
	public static boolean attackPending;
	public static int laneMax;
	public static int laneMin;
	public static int busyCount;
	public static int reservedCount;
	public static Unit nearestEnemy = null;
	public static Unit prevNearestEnemy = null;
	public int defenceState = 0;
	public static int nextId = 0;
	public int crossLineY;
	public static Unit firstCover = null;
	public static Unit secondCover = null;
	public static Unit anchorUnit = null;
	public static byte choiceValues[] = new byte[15];
	public static byte choiceWeights[] = new byte[15];
	public static int choiceCount;
	public static int aiChoice;
	public static int openSide;
	public static int wideRatio;
	public static int aimPointX;
	public static int nearRatio;
	public static int ruckX;
	public static int ruckY;
	public static int aimPointY;
	public static int bestChoice;
	public static boolean forceChallenge;
	public int kitPaletteIndex;
	public static int kitPaletteCount;
	public static int awayPaletteEntry;
	public static byte paletteKeys[];
	public static int kitPalettes[][];
	public static int basePalettes[][];
	public static int teamColors[] = new int[6];
	public static boolean handOnLanding;
	public static boolean pickupBlocked;
	public int reactionDelay;
	public int busyEndTime;
	public boolean busy;
	public int nextState;
	public Unit linkedPlayer;
	public int prevPosX;
	public int prevPosY;
	/** Slot in the opposing side of the opponent this unit marks (moveToMark, getMarkedOpponent). */
	public int opponentSlot;
	/** Unit level: from 6 up a unit ignores the end of a contact (event 1). */
	public int level;
	public int formationDepth;
	public int offsetSlot;
	public int idleTicks;
	public int accuracy;
	public int aimOffsetX;
	public int aimOffsetY;
	public static int passHeight;
	public static int aimX;
	public static int aimY;
	public static int aimDeltaX;
	public static int pendingFlag;
	public static int turnoverCount;
	public int cooldownEnd;
	public boolean sideRandomized;
	public static int lastTargetDirection;
	public static boolean skipMove;
	public static boolean ballDead;
	public static boolean targetUnreachable;
	public static int pendingOrder;
	public static boolean retreating;
	public int statCounts[] = new int[3];
	public static Unit lastTackler;
	public static int rallyX;
	public static int rallyY;
	public static int phaseEnd;
	public static int phaseStart;
	public static int aiState;
	public static int subState;
	public byte sprintState = 0;
	public int sprintTime = 0;
	public int stamina = 100;
	public boolean sprinting = false;
	public static Unit allUnits[] = null;
	/** Current combat target. */
	public static Unit activeTarget = null;
	public static Unit pendingTarget = null;
	public static Unit lastEnemy = null;
	public int jumpHeight;
	public int drawY;
	public int jumpStep;
	public int accel;
	public int moveSpeed;
	public int speedLimit;
	public int turnDelay;
	public static int tackleChance = 0;
	public Player team = null;
	public static SpriteSheet animations = null;
	public static SpriteSheet markerSet = null;
	public static SpriteSheet chargeBarSet = null;
	public static SpriteSheet effectSet = null;
	public int actionArg;
	public int actionTimer;
	public int actionStep;
	public int facing;
	public int effectAnim;
	public int effectFrame;
	public int effectNextFrameTime;
	public int effectFacing;
	public static int preferredSide = 1;
	public static Unit tackler = null;
	public static Unit cachedUnits[] = null;
	public int listSlot;
	/** Direction vector toward the current target, set in prepareTargetAction(). */
	public int velocityX;
	public int velocityY;
	public int runSpeed;
	public int walkSpeed;
	public int speedBonus;
	public int flagBits;
	public int lastDestX;
	public int lastDestY;
	public static Unit closestAlly = null;
	public static int messageTimer = 0;
	public static String messageText = null;
	public static boolean loaded;
	public int appliedMoves;
	public static Unit assistUnit = null;
	public static Unit backupLine = null;
	public static boolean charging = false;
	public static int chargeMeter = 0;
	public static int frozenCharge = -1;
	public static boolean guarding = false;
	public static Unit dragTarget;
	public static boolean keepDrag;
	public static int pendingMode;
	public static boolean chargeFull = false;
	public static int blinkPhase = 0;
	public int destX;
	public int destY;
	public static int kickX;
	public static int kickY;
	public static Unit leftSupport = null;
	public static Unit rightSupport = null;
	public static Unit lastKicker = null;
	public static int rotationCounter;
	public static final int FLIGHT_SCALE = GameCanvas.toFixed(GameCanvas.toFixed(1)) / (GameCanvas.toFixed(5) >> 2);
	/** Action state: the number setStateLogged sets and updateState switches on. */
	public int kind;
	/** Time of this unit's next idle refresh (GameHelpers.refreshPlayers). */
	public int nextThink;
	/** Read by updateState (states 46 and 59); nothing in the code sets it. */
	public int path;
	/** Read by registerKitPalette, setUpForRound and onAnimationEnd (state 59); nothing in the code sets it. */
	public int startX;
	/** Fifth sprite set of pack /5: the slider frames GameHelpers draws. */
	public static SpriteSheet iconSet = null;
	/** Units on screen in the last update, in drawing order (by screen y); filled by onVisible. */
	public static Unit visibleUnits[] = new Unit[30];
	public static int visibleCount;
	public static int visibleTick = -1;

	/**
	 * A team with a nonzero baseIndex reads attributes from index 20 + index. Skills 1–10
	 * are adjusted by form: 0 gives +8%, 1 gives +3%, 3 gives -3% and 4 gives -8%. Example: 50 at
	 * form 4 becomes 46.
	 */
	public final int getSkillLevel(int skill) {
		int modifier = 0;
		if ( this.team.baseIndex != 0 ) {
			modifier = 20;
		}

		int value = GameCanvas.attributeOf( modifier + index , skill );

		if (skill >= 1 && skill <= 10) {
			switch (GameCanvas.formOf( modifier + index )) {
				case 4:
					value -= value * 8 / 100;
					break;
				case 3:
					value -= value * 3 / 100;
					break;
				default:
					break;
				case 0:
					value += value * 8 / 100;
					break;
				case 1:
					value += value * 3 / 100;
					break;
			}
		}
		return value;
	}

	/**
	 * The result is true exactly when j is at most 100. The other arguments do not affect it.
	 */
	public final boolean isWithinLimit(int i, int j, boolean flag) {
		int k = 0;
		int l = 0;
		if (100 >= j) {
			return true;
		}
		return false;
	}

	/**
	 * This uses raw attributes 1–10 without the form adjustment, and the integer average
	 * truncates.
	 */
	public static final int averageSkill(int entry) {
		int sum = 0;
		for (int k = 1; k <= 10; k++) {
			sum += GameCanvas.attributeOf(entry, k);
		}
		return sum / 10;
	}

	public final int computeRating(int ratingType) {
		int j = 0;
		int k = 0;
		int dx = getSkillLevel(11);
		int life = getSkillLevel(12);
		int pow = getSkillLevel(1);
		int expe = getSkillLevel(2);
		int aa = getSkillLevel(6);
		int wp = getSkillLevel(7);
		int end = getSkillLevel(8);
		int mor = getSkillLevel(3);
		int i3 = 0;
		int l = 0;

		// Rating 0 blends three terms. The first term falls as skill 11 rises above 100 relative
		// to skill 12, and is capped at 128. Example: skill 11 = 200 and skill 12 = 100 give j =
		// 256 - 25600/100 = 0, so k = 100 - 128*100/256 = 50. Any role not handled below (6, 7 or
		// above 8) rates 0.
		if (ratingType == 0) {
			j = 256 - ((dx - 100) << 8) / life;
			if (j > 128)
				j = 128;
			k = 100 - (128 - j) * 100 / 256;
			if (k < 0)
				k = 0;

			j = 5
					* (life * 100 / 110)
					+ 3
					* (dx * 100 / 185)
					+ 1
					* k;
			j /= 9;
		} else if (ratingType == 1) {
			j = 1 * pow + 1
					* aa;
			j /= 2;
		} else if (ratingType == 2) {
			j = 1 * pow + 1
					* wp;
			j /= 2;
		} else if (ratingType == 3) {
			int cappedLife = life * 100 / 100;
			if ( cappedLife > 100 ){cappedLife = 100;}

			j = (1 * cappedLife
					+ 1 * aa) / 2;
		} else if (ratingType == 4) {
			j = 1 * expe + 1
					* aa;
			j /= 2;
		} else if (ratingType == 5) {
			j = 4 * end + 2 * mor
					+ 1 * pow;
			j /= 7;
		} else if (ratingType == 8) {

			j = (2 * pow + 1 * mor) /
					3;
		}

		return j;
	}

	public final void placeInFormation() {

		// Only AI-controlled teams are placed. Positions with no slot get a null partner and are
		// left where they are.
		if (this.team.controlType != Player.aiControl) {
			return;
		}
		if (index < 5) {
			if (index < 3) {
				column = 0;
				formationColumn = index;
			} else {
				column = 1;
				formationColumn = index - 3;
			}
		} else if (index == 7) {
			column = 1;
			formationColumn = 2;
		} else if (index == 14) {
			column = 3;
			formationColumn = 1;
		}
		else if (index < 7) {
			column = 0;
			formationColumn = 1;
		}
		else
		{
			partner = null;
			return;
		}

		setStateLogged(27, "basic.h", 56);

		if (index == 5) {
			partner = allUnits[this.team.baseIndex + 12];
		} else if (index == 6) {
			partner = allUnits[this.team.baseIndex + 11];
		} else {
			partner = activeTarget;
		}

		// The unit is set directly onto its slot rather than walked there.
		computeFormationTarget();
		posX = GameCanvas.outX;
		posY = GameCanvas.outY;
		faceDirectionLogged(-1, "basic.h", 68);
	}

	public final void computeFormationTarget() {
		if (index < 6 || index == 14) {
			if (index == 5) {
				partner = allUnits[this.team.baseIndex + 12];
			} else if (index == 6) {
				partner = allUnits[this.team.baseIndex + 11];
			}

			// An idle partner is swapped for the first same-team unit among activeTarget,
			// pendingTarget, closestAlly and lastKicker. If none qualifies, GameCanvas.outX/Y are left
			// as they were, and callers move toward whatever they last held.
			if (partner != null && partner.idleTicks > 0) {
				if (activeTarget != null && activeTarget.team == team) {
					partner = activeTarget;
				} else if (pendingTarget != null && pendingTarget.team == team) {
					partner = pendingTarget;
				} else if (closestAlly != null && closestAlly.team == team) {
					partner = closestAlly;
				} else if (lastKicker != null && lastKicker.team == team) {
					partner = lastKicker;
				}
				else
				{
					return;
				}
			}
		}

		if (partner == null) {
			setStateLogged(3, "basic.h", 103);
			return;
		} else {
			// Formation columns 0, 1 and 2 land at x offsets -6660, -2220 and +2220 from the
			// partner. Rows step 7104 behind an 8880 base along the team's orientation, so row 3
			// sits 30192 away. Only x is clamped.
			GameCanvas.outX = partner.posX - 6660 + formationColumn * 4440;
			GameCanvas.outY = partner.posY + this.team.sideOffset(8880 + 7104 * column);
			if (GameCanvas.outX < -26077) {
				GameCanvas.outX = -26077;
			} else if (GameCanvas.outX > 28979) {
				GameCanvas.outX = 28979;
			}
		}
	}

	public final void followFormation() {
		computeFormationTarget();
		if (Player.setPieceTicks > 0) {
			if (partner != null) {
				setSpeed(Player.formationMode, true);
				int partnerY = partner.posY;
				if (this.team.side == 2 && posY < partnerY || this.team.side == 6 && posY > partnerY) {
					useWalkSpeed();
				}
			}
			approach(GameCanvas.outX, GameCanvas.outY, 3);
		} else {
			moveTo(GameCanvas.outX, GameCanvas.outY);
		}
	}

	public final void joinSupportLine() {
		if (index == 5) {
			partner = allUnits[this.team.baseIndex + 12];
		} else if (index == 6) {
			partner = allUnits[this.team.baseIndex + 11];
		} else {
			partner = activeTarget;
		}

		boolean restarting = Player.setPieceTicks > 0 || Player.restartTicks > 0 ||
				GameCanvas.stoppageTicks > 0;

		if (partner != null && restarting && (partner.kind != 3 && partner.kind != 40)) {
			partner = team.leader;
		}
		if (partner == null) {
			if (activeTarget != null) {
				partner = activeTarget;
			} else if (team.leader != null) {
				partner = team.leader;
			} else if (pendingTarget != null) {
				partner = pendingTarget;
			} else if (closestAlly != null) {
				partner = closestAlly;
			} else if (lastKicker != null) {
				partner = lastKicker;
			}
		}
		if (partner == null) {
			setStateLogged(3, "basic.h", 178);
			return;
		}
		// Arrivals fill slots in order: slot n takes column n % 3 and row n / 3, so arrivalCount 4
		// gives row 1, column 1. The counter advances only on arrival, so the next unit takes the
		// next slot.
		formationColumn = arrivalCount % 3;
		column = arrivalCount / 3;
		computeFormationTarget();
		boolean arrived = false;
		if (Player.setPieceTicks > 0) {
			useWalkSpeed();
			arrived = approach(GameCanvas.outX, GameCanvas.outY, 3);
		} else {
			arrived = moveTo(GameCanvas.outX, GameCanvas.outY);
		}
		if (arrived) {
			setStateLogged(27, "basic.h", 201);
			arrivalCount++;
		}
	}

	public final boolean moveTo(int targetX, int targetY) {
		int dist = GameCanvas.distance(targetX - posX, targetY - posY);

		// Within 1024 the unit counts as arrived: it stops and its path is cleared. Between 7104
		// and 14208 the speed is left unchanged.
		if (dist <= 1024) {
			clearSpeed();
			standStill();
			return true;
		}

		int dir = GameCanvas.directionOf( targetX - posX , targetY - posY );

		faceDirectionLogged(dir, "basic.h", 223);
		if (dist > 14208) {
			moveSpeed += 1024;
			if (moveSpeed > runSpeed) {
				useRunSpeed();
			}
		} else if (dist < 7104) {
			moveSpeed = moveSpeed - 15;
			if (moveSpeed < walkSpeed) {
				useWalkSpeed();
			}
		}
		updateVelocity();
		// Actions 1–5 and 11–15 are steered via setAnimation with the current actionTimer. Every
		// other action is replaced by a queued move.
		int stepMode = activeTarget == this ? 11 : 1;
		GameCanvas.resolveAnimation(stepMode, direction);
		if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1 && actionArg <= 5) {
			setAnimation(GameCanvas.outX, GameCanvas.outY, actionTimer);
		} else {
			startAnimation(GameCanvas.outX, GameCanvas.outY);
		}
		return false;
	}

	public final boolean moveToward(int targetX, int targetY) {
		return moveWithFlags(targetX, targetY, 0);
	}

	public final boolean moveWithFlags(int targetX, int targetY, int flags) {

		boolean nearTarget = false;
		// When the target is close in both axes and the unit is stopped or already in action
		// 16/17, it gets a speed bonus and queues action 16 or 17 by attack direction instead of
		// stepping.
		if (GameCanvas.withinRange(targetX, posX, 6216) && GameCanvas.withinRange(targetY, posY, 710)
				&& (moveSpeed == 0 || actionArg == 16 || actionArg == 17)) {
			nearTarget = true;
		}
		int dist = GameCanvas.distance(targetX - posX, targetY - posY);
		if (moveSpeed == 0) {
			useWalkSpeed();
		}

		if (nearTarget) {
			setBoostedSpeed(387);
		}
		if (dist <= 1024) {
			// Bit 4 of flags keeps the movement state on arrival instead of zeroing speed and
			// clearing the path.
			if ((flags & 4) == 0) {
				clearSpeed();
				standStill();
			}
			return true;
		}

		int iMoveDir = GameCanvas.directionOf( targetX - posX , targetY - posY );

		faceDirectionLogged(iMoveDir, "basic.h", 300);
		updateVelocity();
		if (!nearTarget) {
			int stepMode = activeTarget == this ? 11 : 1;
			GameCanvas.resolveAnimation(stepMode, direction);
			if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1 && actionArg <= 5) {
				setAnimation(GameCanvas.outX, GameCanvas.outY, actionTimer);
			} else {
				startAnimation(GameCanvas.outX, GameCanvas.outY);
			}
		} else {
			startAnimation(team.side == 2 ? 16 : 17, 0);
		}
		return false;
	}

	// Sign tells on which side of the unit's line of motion this unit stands.
	public final int crossWith(Unit unit) {
		int aheadX = unit.posX + unit.velocityX;
		int aheadY = unit.posY + unit.velocityY;

		int dx = unit.posX - aheadX;
		int dy = unit.posY - aheadY;

		int px = posX - aheadX;
		int py = posY - aheadY;
		return GameCanvas.fromFixed(dx * py) - GameCanvas.fromFixed(dy * px);
	}

	// True when a sideways step either way would put this unit on opposite sides of the unit's line.
	public final boolean isNearPathOf(Unit unit, int width) {
		int speed = moveSpeed;
		if (speed == 0) {
			speed = 1;
		}
		// The step length is about width/2: velocity scaled by toFixed(width/2)/speed. A speed of 0 is
		// treated as 1 so the division cannot fail. The position is always restored before
		// returning, so the probe has no lasting effect.
		int stepScale = GameCanvas.toFixed(width >> 1) / speed;
		int xStep = -GameCanvas.fromFixed(velocityY * stepScale);
		int yStep = GameCanvas.fromFixed(velocityX * stepScale);
		int oldX = posX;
		int oldY = posY;
		posX += xStep;
		posY += yStep;
		if (unit.crossWith(this) < 0) {
			posX = oldX;
			posY = oldY;
			return false;
		}
		posX = oldX + -xStep;
		posY = oldY + -yStep;
		if (unit.crossWith(this) >= 0) {
			posX = oldX;
			posY = oldY;
			return false;
		}
		posX = oldX;
		posY = oldY;
		return true;
	}

	public final void chaseCarrier(Unit unit) {
		int dist = GameCanvas.distanceBetween(this, unit);
		if (dist <= 399 && this != GameCanvas.controlledUnit) {
			if (defenceState == 5) {
				setDefenceStateAt(0, "basic.h", 442);
			}
			processEventLogged(null, 24, "basic.h", 445);
			return;
		}
		if (!canReach(unit)) {
			int flags = 18;
			if (this.team == GameCanvas.controlledUnit.team) {
				flags = 1042;
			}
			if (GameCanvas.distanceBetween(this, unit) <= 1642) {
				tryStep(unit.posX, unit.posY, 0, flags);
				return;
			} else {
				tryStep(unit.posX, unit.posY - unit.team.sideOffset(1642), 0, flags);
				return;
			}
		}

		// When blocked, the unit moves perpendicular to the target's velocity. The crossWith sign
		// picks the side it already stands on, and the speed ratio rescales the move to this
		// unit's own speed.
		int sideX = 0;
		int sideY = 0;
		if (crossWith(unit) >= 0) {
			sideX = -unit.velocityY;
			sideY = unit.velocityX;
		} else {
			sideX = unit.velocityY;
			sideY = -unit.velocityX;
		}

		int otherSpeed = unit.moveSpeed;
		if (otherSpeed == 0) {
			otherSpeed = 1;
		}

		int stepScale = GameCanvas.toFixed(moveSpeed) / otherSpeed;
		velocityX = GameCanvas.fromFixed(sideX * stepScale);
		velocityY = GameCanvas.fromFixed(sideY * stepScale);
		int stepMode = activeTarget == this ? 11 : 1;

		faceDirectionLogged(GameCanvas.directionOf( sideX , sideY ), "basic.h", 504);

		GameCanvas.resolveAnimation(stepMode, direction);

		if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1
				&& actionArg <= 5) {
			setAnimation(GameCanvas.outX, GameCanvas.outY, actionTimer);
		} else {
			startAnimation(GameCanvas.outX, GameCanvas.outY);
		}
		// If neither sideways probe straddles the target's line, the unit keeps the sidestep just
		// queued and does nothing more this tick.
		if (!unit.isNearPathOf(this, this == GameCanvas.controlledUnit ? 3552 : 2664)) {
			return;
		}
		int gap = GameCanvas.distanceBetween(this, unit);
		if (this == GameCanvas.controlledUnit) {
			if (gap > 22200) {
				tryStep(unit.posX, unit.posY, 0, 10);
				return;
			}
			speedLimit = 344;
			tryStep(unit.posX, unit.posY, 0, 73);
			return;
		}
		// AI units between 3552 and 10656 away stop and wait. Only those beyond 10656 give chase,
		// and only those closer than 3552 commit to the tackle.
		if (gap >= 3552) {
			if (gap > 10656) {
				tryStep(unit.posX, unit.posY, 0, 10);
				return;
			} else {
				clearSpeed();
				standStill();
				return;
			}
		}
		// The state guard means call 47 is sent once, when entering state 7, not every tick.
		if (defenceState != 7) {
			setCoverState(7);
			team.sendEvent(this, 47);
		}
		if (GameCanvas.distanceBetween(this, unit) <= 1642) {
			tryStep(unit.posX, unit.posY, 0, 11);
			return;
		} else {
			tryStep(unit.posX, unit.posY - unit.team.sideOffset(1642), 0, 3);
			return;
		}
	}

	public final void engage(Unit enemy) {
		chaseCarrier(enemy);
	}

	/**
	 * Side 0 means a larger x than the enemy when the enemy attacks in direction 2, mirrored for
	 * direction 6. Any other attack direction yields false.
	 */
	public final boolean isOnSideOf(int side, Unit enemy) {
		if (side == 0) {
			if (posX > enemy.posX && enemy.team.side == 2
					|| posX < enemy.posX && enemy.team.side == 6) {
				return true;
			}
			return false;
		} else {
			if (posX < enemy.posX && enemy.team.side == 2
					|| posX > enemy.posX && enemy.team.side == 6) {
				return true;
			}
			return false;
		}
	}

	public final boolean isBetween(int left, int right) {
		return posX > left && posX < right;
	}

	public final boolean isBehindLine(int offset) {
		// With no active target, every unit counts as behind the line.
		if (activeTarget == null) {
			return true;
		}
		int targetY = activeTarget.posY;
		targetY = targetY - activeTarget.team.sideOffset(offset);
		if (team.sideOffset(targetY - posY) < 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isFacingForward() {
		return isFacingRelative(2);
	}

	public final boolean isFacingBackward() {
		return isFacingRelative(6);
	}

	/**
	 * Facings 1–3 match when the team attacks in direction side, and facings 5–7 match otherwise.
	 */
	public final boolean isFacingRelative(int side) {
		if (team.side == side) {
			if (direction == 1 || direction == 2 || direction == 3) {
				return true;
			}
		} else if (direction == 5 || direction == 6 || direction == 7) {
			return true;
		}
		return false;
	}

	public final boolean isPositionAtMost(int maxIndex) {
		return index <= maxIndex;
	}

	/**
	 * The result is -1 outside the zone, or when there is no activeTarget and flag is false.
	 * Inside the zone it is 1 for the controlled unit's team and 0 for the other.
	 */
	public final int checkInGoal(int y, boolean flag) {
		if (activeTarget == null && !flag) {
			return -1;
		}
		boolean inEnemyHalf = false;
		if (!flag) {
			if (y < 50645 && activeTarget.team.side == 2
					|| y > 150229 && activeTarget.team.side == 6) {
				inEnemyHalf = true;
			}
		} else if (y < 50645 && team.opponent.side == 2
				|| y > 150229 && team.opponent.side == 6) {
			inEnemyHalf = true;
		}
		if (inEnemyHalf) {
			if (team == GameCanvas.controlledUnit.team) {
				return 1;
			}
			return 0;
		} else {
			return -1;
		}
	}

	/**
	 * Example: attacking in direction 2 with posY 60645 gives progress 10000 and remaining 89584.
	 */
	public final int getProgress() {
		if (team.side == 2) {
			return posY - 50645;
		}
		return 150229 - posY;
	}

	public final int getRemaining() {
		if (team.side == 2) {
			return 150229 - posY;
		}
		return posY - 50645;
	}

	/**
	 * Teams not attacking in direction 2 shift by 4, and any result above 7 becomes 0. Example: 3
	 * becomes 7, and 4 becomes 0.
	 */
	public final int teamDirection(int dir) {
		if (team.side != 2) {
			dir += 4;
			if (dir > 7)
				dir = 0;
		}
		return dir;
	}

	public final void updateAttackAi() {
		// aiChoice -1 forces a fresh scan. The nearest opponent decides the action: 52 beyond
		// 13320 (120*111), otherwise 53.
		if (aiChoice == -1) {
			attackPending = true;
		}
		if (attackPending) {
			attackPending = false;
			GameHelpers.findNearby(team.opponent, 15, posX, posY, 0, 0);
			Unit closest = allUnits[team.opponent.baseIndex + GameCanvas.sortedIndexes[0]];
			if (GameCanvas.distanceBetween(closest, this) >= 120 * 111) {
				scheduleAction(GameCanvas.byDifficulty( 200 , 100 ), 52, "ai_attack.h", 91);
			} else {
				scheduleAction(GameCanvas.byDifficulty( 200 , 100 ), 53, "ai_attack.h", 97);
			}
		}

		if (nearestEnemy != null && GameCanvas.distanceBetween(this, nearestEnemy) < 40 * 111
				&& nearestEnemy.posY > posY && (aiChoice == 0 || aiChoice == 2)) {
			scheduleAction(GameCanvas.byDifficulty( 200 , 100 ), 53, "ai_attack.h", 115);
		}

		if (nearestEnemy != null
				&& !nearestEnemy.canReach(activeTarget)
				&& (aiChoice == 0 || aiChoice == 2)) {

			if (GameCanvas.distanceBetween(this, nearestEnemy) < 843) {
				scheduleAction(GameCanvas.byDifficulty( 300 , 150 ), 53, "ai_attack.h", 131);
			} else {
				int found = GameHelpers.findNearby(team.opponent, 15, posX, posY, 0, 4);
				if (found != 0
						&& GameCanvas.distanceBetween(this, allUnits[team.opponent.baseIndex + GameCanvas.sortedIndexes[0]]) < 3552) {
					scheduleAction(GameCanvas.byDifficulty( 300 , 150 ), 53, "ai_attack.h", 145);
				}
			}
		}
		if (150229 - posY <= 0) {
			groundBallLogged(false, false, "ai_attack.h", 158);
			return;
		}
		int threat = threatLevel();
		if (aiChoice == 10 && threat == 0) {
			queueStep(team.side, "ai_attack.h", 172);
			scheduleAction(GameCanvas.byDifficulty( 200 , 100 ), 53, "ai_attack.h", 174);
		}
		if (GameCanvas.absValue(posX) < 1776 && direction != team.side) {
			queueStep(team.side, "ai_attack.h", 180);
			scheduleAction(GameCanvas.byDifficulty( 200 , 100 ), 53, "ai_attack.h", 182);
			return;
		}
	}

	public final void selectBehavior() {
		// activeTarget is set to this unit before any option runs, so the pass and kick paths see
		// it as the active unit.
		activeTarget = this;
		byte chances[] = { 0, 0, 0 };

		if (getProgress() < 296) {
			chances[0] = (byte) GameCanvas.byDifficulty( 58 , 20 );

			chances[1] = (byte) GameCanvas.byDifficulty( 2 , 10 );

			chances[2] = (byte) GameCanvas.byDifficulty( 40, 70 );
		} else if (getProgress() > 592) {
			chances[0] = (byte) GameCanvas.byDifficulty( 70 , 70 );

			chances[1] = (byte) GameCanvas.byDifficulty( 20 , 20 );
			chances[2] = (byte) GameCanvas.byDifficulty( 10 , 10 );
		} else {
			chances[0] = (byte) GameCanvas.byDifficulty( 65 , 95 );

			chances[1] = (byte) GameCanvas.byDifficulty( 25 , 0 );
			chances[2] = (byte) GameCanvas.byDifficulty( 10 , 5 );
		}
		int roll = GameCanvas.randomRange( 0 , 100 );
		int total = 0;
		int choice = 0;
		// This is a roulette draw over the cumulative weights. If the weights sum to no more than
		// the draw, the loop ends without a match and the carry option (index 0) is chosen.
		for (int k = 0; k < chances.length; k++) {
			total += chances[k];
			if (roll < total) {
				choice = k;
				break;
			}
		}

		switch (choice) {
			case 0:
				team.carryBall("ai_attack.h", 498);
				break;
			case 1:
				findNeighbors();
				team.passBall();
				break;
			case 2:
				team.kickBall();
				return;
		}
	}

	public final void setCoverState(int newState) {
		// This acts only while activeTarget belongs to the other team, and only for positions 6,
		// 7, 14 or the anchor.
		if (activeTarget == null || activeTarget.team == team) {
			return;
		}

		if (index + 1 != 15 && index + 1 != 7 && index + 1 != 8
				&& anchorUnit != this) {
			return;
		}
		setDefenceStateAt(newState, "ai_defense.h", 83);
	}

	public final void setDefenceStateAt(int newState, String file, int line) {
		setDefenceState(newState);
	}

	/**
	 * team.supportCount tracks the units in state 5. It changes only when a unit enters or leaves
	 * that state, and never drops below 0.
	 */
	public final void setDefenceState(int newState) {
		if (defenceState == 5 && newState != 5) {
			team.supportCount--;
			if (team.supportCount < 0) {
				team.supportCount = 0;
			}
		} else if (defenceState != 5 && newState == 5) {
			team.supportCount++;
		}

		// Entering state 8 clears crossLineY to -1.
		if (newState == 8) {
			crossLineY = -1;
		}

		defenceState = newState;
	}

	public static final void computeBounds(Player player) {
		busyCount = 0;
		reservedCount = 0;
		// The starting extents lie outside the clamp range, so any real position replaces them.
		// Example: opponents spanning -5000 to 8000 give bounds of -7664 to 10664 after the 2664
		// margin.
		laneMax = -29629;
		laneMin = 32531;
		for (int i = 0; i < 15; i++) {
			Entity enemy = allUnits[player.opponent.baseIndex + i];
			if (enemy.posX > laneMax) {
				laneMax = enemy.posX;
			}

			if (enemy.posX < laneMin) {
				laneMin = enemy.posX;
			}

			Unit unit = allUnits[player.baseIndex + i];

			// Each own unit is counted at most once, by the first rule it matches. Positions 6, 7,
			// 14 and the anchor are reserved, ahead of any busy test.
			if (unit.index + 1 == 15 || unit.index + 1 == 7 || unit.index + 1 == 8) {
				reservedCount++;
			} else if (unit == anchorUnit) {
				reservedCount++;
			} else if (unit.idleTicks > 0) {
				busyCount++;
			} else if (unit.team.leader == unit && unit.kind != 4) {
				busyCount++;
			} else if (tackler == unit) {
				busyCount++;
			}
		}

		int left = laneMin - 2664;
		int right = laneMax + 2664;
		if (left < -28297) {
			left = -28297;
		}
		if (right > 31199) {
			right = 31199;
		}

		laneMin = left;
		laneMax = right;
	}

	public final void updateAction() {
		if (this == tackler) {
			return;
		}

		if (this == GameCanvas.controlledUnit) {
			return;
		}

		// The tackler and the controlled unit are skipped. Only positions 6, 7, 14 and the
		// anchor defend; every other unit approaches.
		if (index + 1 != 15 && index + 1 != 7 && index + 1 != 8 && anchorUnit != this) {
			approachTarget();
			return;
		}

		defendTarget();
	}

	/**
	 * Moves toward the home unit or the focus unit, and may engage, queue a step or switch state
	 * on the way. It returns at once when getMarkedOpponent yields null.
	 */
	public final void approachTarget()
	{
		Unit dest;
		if ( null == ( dest = getMarkedOpponent() ) )
		{
			return;
		}
		int defenseTargetX = 0;
		int defenseTargetY = 0;
		int separationOffset = 0;
		boolean defensePending = false;
		// A pending or charging command overrides the normal approach. It forces state 0 below and
		// widens the defending test.
		if ( Player.eventState > 0 || Player.phase > 0 )
		{
			defensePending = true;
		}
		int separationApproachTargetY = 0;
		int separationApproachTargetX = 0;
		// the two wide roles keep a lateral offset from the target
		if ( ( index + 1 ) == 7 )
		{
			separationApproachTargetX = 4440;
		}
		else
		if ( ( index + 1 ) == 8 )
		{
			separationApproachTargetX = -4440;
		}
		int approachTargetX;
		int approachTargetY;
		approachTargetX = GameCanvas.ball.posX + separationApproachTargetX;
		approachTargetY = posY;
		
		// The anchor keeps its own X and moves only in Y.
		if ( anchorUnit == this )
		{
			approachTargetX = posX;
		}
		int tgtY = GameCanvas.ball.posY;
		int tgtX = GameCanvas.ball.posX;
		
		if ( activeTarget != null )
		{
			tgtY = activeTarget.posY;
			tgtX = activeTarget.posX;
			dest = activeTarget;
			
			if ( anchorUnit != this )
			{
				approachTargetX = activeTarget.posX + separationApproachTargetX;
			}
		}
		int distToTargetY = Math.abs( tgtY - this.posY );
		// This reset comes before the state checks, so states 7, 8 and 9 are never acted on while
		// a command is pending.
		if ( defensePending && defenceState != 0 )
		{
			setDefenceState( 0 );
		}
		if ( defenceState == 7 )
		{
			if ( !isBehindLine( 0 )
							&& distToTargetY > 1776 )
			{
				setDefenceState( 0 );
				team.sendEvent( this, 48 );
			}
			else if ( activeTarget != null )
			{
				engage( activeTarget );
				return;
			}
		}
		if ( defenceState != 8
							&& !defensePending
							&& activeTarget != null
							&& behindLineCount != -1
							&& behindLineCount <= 5
							&& ( isBehindLine( 0 )
									|| distToTargetY < 8880 ) )
		{
			engage( activeTarget );
			return;
		}
		int approachDefenseX = 0;
		// Wide roles get half the usual slack: 17760 instead of 35520.
		int defense_slack = 35520;
		if ( index + 1 == 7
						|| index + 1 == 8 )
		{
			defense_slack = 17760;
		}
		int targetProgress = dest.getProgress();
		boolean defending = false;
		if ( defensePending
							&& distToTargetY <= defense_slack )
		{
			defending = true;
		}
		if ( anchorUnit == this )
		{
			defending = false;
		}
		
		// States 1, 8 and 9 never take this early step. The others take it when close in Y or
		// defending, and only if the target's progress exceeds 8880.
		if ( defenceState != 1 && defenceState != 8 && defenceState != 9
							&& ( distToTargetY < 13320
									|| defending )
							&& targetProgress > 8880 )
		{
			queueStep( GameCanvas.advanceDirection( team.side ), "ai_defense.h", 413 );
			return;
		}
		// State 9 keeps stepping while within 13320 in Y. Beyond that it drops to 0 and carries on
		// through the rest of this pass.
		if ( defenceState == 9 )
		{
			tryStep( tgtX, tgtY, 0, 18 );
			if ( distToTargetY <= 13320 )
			{
				return;
			}
			setDefenceState( 0 );
		}
		if ( defenceState == 8 )
		{
			if ( ( team.side == 2 && posY > crossLineY )
							|| ( team.side == 6 && posY < crossLineY ) )
			{
				setDefenceState( 1 );
			}
			
			// A value of -1 marks an unset separation; it is rolled once as tgtY plus up to 13320.
			// The crossing test above runs before this roll.
			if ( crossLineY == -1 )
			{
				crossLineY = tgtY + team.sideOffset( 13320 );
			}
			approachTargetX = tgtX;
			// With the default slack of 35520, this adds a random amount of up to 17760.
			approachTargetY = tgtY + team.sideOffset( defense_slack >> 1 );
			
			setBoostedSpeed( 632 );
			
			if ( activeTarget != null )
			{
				setSpeed( activeTarget.moveSpeed + 43, true );
			}
			updateVelocity();
		}
		// This runs after state 8 has set its Y, so a far target replaces that Y with a fresh roll
		// over the full slack.
		if ( distToTargetY > defense_slack )
		{
			approachTargetY = tgtY + team.sideOffset( defense_slack );
		}
		
		if ( defenceState == 1 )
		{
			approachTargetY = this.posY;
			if ( null != activeTarget )
			{
				if ( !canReach( activeTarget ) )
				{
					setDefenceState( 0 );
					approachTargetY = tgtY + team.sideOffset( defense_slack );
				}
			}
		}
		// keep the target out of the flank zone
		if ( checkInGoal( approachTargetY, true ) != -1 )
		{
			approachTargetY = 50645;
			if ( team.side == 2 )
			{
				approachTargetY = 150229;
			}
		}
		if ( moveSpeed < 602 )
		{
			setBoostedSpeed( 602 );
			updateVelocity();
		}
		moveToward( approachTargetX, approachTargetY );
		return;
	}
	
	/**
	 * Holds a defensive position against a charge target, the focus unit or the nearest target.
	 * The state changes below run in order, and each one sees the state left by the one before.
	 */
	public final void defendTarget()
	{
		Unit target;
		if ( null == ( target = getMarkedOpponent() ) )
		{
			return;
		}
		int targetX = 0;
		int targetY = 0;
		int defenseTargetXOffsetted = 0;
		boolean defensePending = false;
		// The slack is 2664, or 5328 while a command is pending, or 10656 when shadowing the focus
		// unit with none pending.
		int defense_slack = 2664;
		if ( Player.eventState > 0 || Player.phase > 0 )
		{
			defensePending = true;
			defense_slack = 5328;
		}
		if ( defensePending )
		{
			target = Player.chargeTarget;
		}
		else if ( activeTarget != null )
		{
			defense_slack = 10656;
			target = activeTarget;
		}
		if ( defensePending
						&& defenceState != 1
						&& defenceState != 4 )
		{
			setDefenceStateAt( 1, "ai_defense.h", 584 );
		}
		if ( target == activeTarget && defenceState == 5 )
		{
			engage( target );
			return;
		}
		if ( target == activeTarget && defenceState != 5 && team.supportCount < 1 )
		{
			// find the outermost eligible units from both ends of the team
			Entity leftAttacker = null,
				rightAttacker = null;
			for ( int loop = 0; loop < 15; ++loop )
			{
				Entity unit = cachedUnits[ team.baseIndex + loop ];
				if ( leftAttacker == null
								&& ( unit.index + 1 ) != 15
								&& ( unit.index + 1 ) != 7
								&& ( unit.index + 1 ) != 8
								&& unit != anchorUnit )
				{
					leftAttacker = unit;
				}
				unit = cachedUnits[ team.baseIndex + 15 - 1 - loop ];
				if ( rightAttacker == null
								&& ( unit.index + 1 ) != 15
								&& ( unit.index + 1 ) != 7
								&& ( unit.index + 1 ) != 8
								&& unit != anchorUnit )
				{
					rightAttacker = unit;
				}
				if ( leftAttacker != null
								&& rightAttacker != null )
				{
					break;
				}
			}
			// Moves to state 5 only when this unit is the outermost eligible one and the target
			// lies more than 2664 beyond it on that side.
			if ( ( leftAttacker == this || rightAttacker == this )
							&& ( ( target.posX < leftAttacker.posX - 2664 && leftAttacker == this )
									|| ( target.posX > rightAttacker.posX + 2664 && rightAttacker == this ) ) )
			{
				setDefenceStateAt( 5, "ai_defense.h", 652 );
			}
		}
		// crossLineY is set only when the unit enters state 6, not on every pass.
		if ( defenceState != 10 && defenceState != 5
						&& defenceState != 6 && team.supportCount > 0 )
		{
			setDefenceStateAt( 6, "ai_defense.h", 673 );
			crossLineY = target.posY + team.sideOffset( 13320 );
		}
		// The crossing direction depends on the side: side 2 passes above the mark and side 6
		// passes below it.
		if ( defenceState == 6
						&& ( ( team.side == 2 && posY > crossLineY )
								|| ( team.side == 6 && posY < crossLineY ) ) )
		{
			setDefenceStateAt( 10, "ai_defense.h", 688 );
		}
		int tgtY = target.posY;
		int targetDefenseAttacker = tgtY + team.sideOffset( defense_slack );
		
		if ( defenceState == 2 && activeTarget != null )
		{
			targetDefenseAttacker = activeTarget.posY + team.sideOffset( 2664 );
		}
		int defenseDistanceY = Math.abs( tgtY - this.posY );
		if ( defenseDistanceY < defense_slack
						&& defenceState == 0 )
		{
			setDefenceStateAt( 1, "ai_defense.h", 744 );
		}
		if ( activeTarget != null
						&& ( defenceState == 1
								|| defenceState == 4 )
						&& ( ( !isBehindLine( 3552 )
								&& activeTarget.isFacingForward() )
								|| activeTarget.isFacingBackward() ) )
		{
			setDefenceStateAt( 0, "ai_defense.h", 760 );
		}
		if ( activeTarget != null
						&& !defensePending )
		{
			if ( defenceState != 2 )
			{
				if ( !isBehindLine( 0 ) )
				{
					targetDefenseAttacker = activeTarget.posY + team.sideOffset( 2664 );
					scheduleAction( 200, 27, "ai_defense.h", 792 );
					setDefenceStateAt( 0, "ai_defense.h", 794 );
				}
			}
			else
			if ( isBehindLine( 2664 ) && defenceState == 2 )
			{
				setDefenceStateAt( 1, "ai_defense.h", 805 );
			}
		}
		if ( ( defenceState == 1
								|| defenceState == 4
								|| defenceState == 10 )
						&& !defensePending
						&& isBehindLine( 0 ) )
		{
			targetDefenseAttacker = this.posY;
		}
		if ( defenceState == 6 )
		{
			targetDefenseAttacker = tgtY + team.sideOffset( 13320 );
		}
		if ( checkInGoal( targetDefenseAttacker, true ) != -1 )
		{
			targetDefenseAttacker = team.side == 2 ? 150229 : 50645;
		}
		// Returns an X slot position, not a distance.
		int slotX = chooseSlot( defenseDistanceY, defense_slack, defensePending );
		int moveFlags = 0;
		if ( Player.phase > 0
						&& Player.commandCode != 0 )
		{
			moveFlags = 4;
		}
		if ( Player.phase > 0
						&& Player.commandCode != 0 )
		{
			if ( approach( slotX, tgtY + team.sideOffset( defense_slack ), 4 ) )
			{
				setSpeed( Player.commandCode, true );
				runInDirection( Player.commandSide, Player.commandSide != team.side );
				return;
			}
		}
		else
		{
			if ( moveWithFlags( slotX, targetDefenseAttacker, moveFlags )
							&& defenceState != 10 )
			{
				setDefenceStateAt( 1, "ai_defense.h", 866 );
			}
		}
	}
	
	// spreads units evenly between the low and high slot positions
	public final int chooseSlot( int deviation, int defense_slack, boolean defensePending )
	{
		int slotX;
		final int slot_index = reservedCount + busyCount;
		int slot_low = laneMin;
		int slot_high = laneMax;
		int denom = 15 - slot_index - 1;
		// With 14 or more slots counted the divisor would be zero or negative, so it is floored at
		// 1.
		if ( denom <= 0 )
		{
			denom = 1;
		}
		int spacer = slot_high - slot_low;
		spacer /= denom;
		slotX = slot_low + ( nextId * spacer );
		nextId ++;
		
		int dist = Math.abs( slotX - this.posX );
		
		return slotX;
	}
	
	/**
	 * Picks or clears the anchor unit from the focus unit's position. The anchor is cleared while
	 * a command is pending, or when the focus unit defends or sits inside the central band.
	 */
	public static final void updateAnchorUnit()
	{
		boolean defensePending = Player.eventState > 0
						|| Player.phase > 0;
		if ( activeTarget == null )
		{
			return;
		}
		if ( defensePending )
		{
			anchorUnit = null;
			return;
		}
		// cachedUnits holds two 15-entry blocks. The stride picks block 15 when the focus unit is
		// on the controlled unit's team, and block 0 otherwise.
		int stride = 15;
		if ( activeTarget.team != GameCanvas.controlledUnit.team )
		{
			stride = 0;
		}
		if ( activeTarget.isFacingBackward() ||
						( activeTarget.direction == activeTarget.team.side
										&& activeTarget.isBetween( -16309, 19211 ) ) )
		{
			anchorUnit = null;
			return;
		}
		// The two bands mirror by side: side 2 uses 19211..32531 here and side 6 uses
		// −29629..−16309. The next branch swaps them.
		if ( activeTarget.direction == activeTarget.teamDirection( 0 )
						|| activeTarget.direction == activeTarget.teamDirection( 1 )
						|| ( activeTarget.team.side == 2 && activeTarget.isBetween( 19211, 32531 ) )
						|| ( activeTarget.team.side == 6 && activeTarget.isBetween( -29629, -16309 ) ) )
		{
			if ( anchorUnit != null && anchorUnit.isOnSideOf( 0, activeTarget ) )
			{
				anchorUnit = null;
			}
			if ( anchorUnit == null )
			{
				// Only the first two slots of the block are tried here, and only the last two in
				// the next branch. Only roles 11 and 14 qualify.
				for ( int loop = 0; loop < 2; ++loop )
				{
					Unit unit = cachedUnits[ stride + loop ];
					if ( ( unit.index + 1 ) == 11
									|| ( unit.index + 1 ) == 14 )
					{
						anchorUnit = unit;
						return;
					}
				}
			}
		}
		else
		if ( activeTarget.direction == activeTarget.teamDirection( 3 )
						|| activeTarget.direction == activeTarget.teamDirection( 4 )
						|| ( activeTarget.team.side == 2 && activeTarget.isBetween( -29629, -16309 ) )
						|| ( activeTarget.team.side == 6 && activeTarget.isBetween( 19211, 32531 ) ) )
		{
			if ( anchorUnit != null && anchorUnit.isOnSideOf( 1, activeTarget ) )
			{
				anchorUnit = null;
			}
			if ( anchorUnit == null )
			{
				for ( int loop = 0; loop < 2; ++loop )
				{
					Unit unit = cachedUnits[ stride + 14 - loop ];
					if ( ( unit.index + 1 ) == 11
									|| ( unit.index + 1 ) == 14 )
					{
						anchorUnit = unit;
						return;
					}
				}
			}
		}
		return;
	}
	
	public static final int countBehindLine()
	{
		// Returns −1 when there is no focus unit, otherwise a count from 0 to 15.
		if ( activeTarget == null )
		{
			return -1;
		}
		int stride = 15;
		if ( activeTarget.team != GameCanvas.controlledUnit.team )
		{
			stride = 0;
		}
		int count = 0;
		for ( int loop = 0; loop < 15; ++loop )
		{
			Unit unit = cachedUnits[ stride + loop ];
			if ( unit.isBehindLine( 888 ) )
			{
				count ++;
			}
		}
		return count;
	}
	
	public final void chooseDefenceState()
	{
		if ( activeTarget == null )
		{
			setDefenceState( 0 );
			return;
		}
		// Units in roles 15, 8 and 7, and the anchor, use setDefenceState with 8, 9 or 0. The others use
		// changeState with 5 or 0.
		boolean reserved = index + 1 == 15
						|| index + 1 == 8
						|| index + 1 == 7
						|| anchorUnit == this;
		final int separation = 10656;
		int dist = GameCanvas.distanceBetween( this, activeTarget );
		// When out of range the unit goes to 8 or 5 if at least 10656 away, else 9 or 5. When in
		// range it goes to 0 if far, else 9 or 5.
		if ( !canReach( activeTarget ) )
		{
			if ( dist >= separation )
			{
				if ( reserved )
				{
					setDefenceState( 8 );
				}
				else
				{
					setDefenceStateAt( 5, "ai_defense.h", 1206 );
				}
			}
			else
			{
				if ( reserved )
				{
					setDefenceState( 9 );
				}
				else
				{
					setDefenceStateAt( 5, "ai_defense.h", 1220 );
				}
			}
		}
		else
		{
			if ( dist >= separation )
			{
				if ( reserved )
				{
					setDefenceState( 0 );
				}
				else
				{
					setDefenceStateAt( 0, "ai_defense.h", 1238 );
				}
			}
			else
			{
				if ( reserved )
				{
					setDefenceState( 9 );
				}
				else
				{
					setDefenceStateAt( 5, "ai_defense.h", 1252 );
				}
			}
		}
	}
	
	public final void stopWhileEventPending()
	{
		if ( Player.eventState == 0 )
		{
			return;
		}
		// Acts only while a command is pending and the unit's action is 84.
		if ( kind == 84 )
		{
			standStill();
			moveSpeed = 0;
			updateVelocity();
		}
	}
	
	// records a choice and tracks the one with the highest weight
	public static final void addWeightedChoice( int value, int weight )
	{
		// At most 14 calls may come between clearChoices and setFallbackChoice, because index 14
		// is the fallback slot. Values and weights are stored as bytes.
		choiceValues[choiceCount] = (byte)value;
		choiceWeights[choiceCount] = (byte)weight;
		// The strict test keeps the earliest of equal weights in bestChoice.
		if ( weight > pendingFlag )
		{
			pendingFlag = weight;
			bestChoice = value;
		}
		choiceCount ++;
		return;
	}
	
	// the last slot holds the choice used when no weighted one is hit
	public static final void setFallbackChoice( int value )
	{
		choiceValues[choiceValues.length - 1] = (byte)value;
	}
	
	public static final void clearChoices()
	{
		choiceCount = 0;
		for ( int loop = 0; loop < choiceValues.length; ++loop )
		{
			// −1 marks an unused slot, where pickWeightedChoice stops its scan.
			choiceValues[loop] = -1;
			choiceWeights[loop] = 0;
		}
		// Starting at −1 lets the first added choice of any weight from 0 up become bestChoice.
		pendingFlag = -1;
		bestChoice = 0;
		return;
	}
	
	public static final int pickWeightedChoice()
	{
		int roll = GameCanvas.randomRange( 0, 100 );
		int chosen = -1;
		int acc = 0;
		// Weights accumulate in the order they were added. For weights 40 and 25, a roll of 0..39
		// picks the first, 40..64 the second, and anything higher the fallback. Choices past the
		// largest possible roll are never picked.
		for ( int loop = 0; loop < choiceValues.length - 1; ++loop )
		{
			if ( choiceValues[ loop ] == -1 )
			{
				break;
			}
			acc += choiceWeights[ loop ];
			if ( roll < acc )
			{
				chosen = choiceValues[ loop ];
				break;
			}
		}
		// If no fallback was set, this is −1 and runChoice does nothing.
		if ( chosen == -1 )
		{
			chosen = choiceValues[ choiceValues.length - 1 ];
		}
		return chosen;
	}
	
	/**
	 * Fills three ratios: attackers per defender near the focus unit at range 8, at range 16, and
	 * in a zone ahead whose direction depends on the side. With no focus unit, only aimX is
	 * set, to 0x100.
	 */
	public static final void computeStats()
	{
		if ( activeTarget == null )
		{
			aimX = 0x100;
			return;
		}
		int defendCount = GameHelpers.findNearby( activeTarget.team, 15, activeTarget.posX, activeTarget.posY, 0, 8 );
		int attackCount = GameHelpers.findNearby( activeTarget.team.opponent, 15, activeTarget.posX, activeTarget.posY, 15, 8 );
		
		// One is taken from the own-team count and the result is floored at 1, so the division
		// never divides by zero. For example, 3 found divides by 2, and 0 or 1 found divides by 1.
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		nearRatio = GameCanvas.toFixed( attackCount ) / defendCount;
		
		defendCount = GameHelpers.findNearby( activeTarget.team, 15, activeTarget.posX, activeTarget.posY, 0, 16 );
		attackCount = GameHelpers.findNearby( activeTarget.team.opponent, 15, activeTarget.posX, activeTarget.posY, 15, 16 );
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		wideRatio = GameCanvas.toFixed( attackCount ) / defendCount;
		int filterFlags;
		int search_y;
		if ( activeTarget.team.side == 6 )
		{
			filterFlags = 64;
			search_y = activeTarget.posY + 13320;
		}
		else
		{
			filterFlags = 32;
			search_y = activeTarget.posY - 31080;
		}
		defendCount = GameHelpers.findNearby( activeTarget.team, 15, activeTarget.posX, search_y, 0, filterFlags );
		attackCount = GameHelpers.findNearby( activeTarget.team.opponent, 15, activeTarget.posX, search_y, 15, filterFlags );
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		aimX = GameCanvas.toFixed( attackCount ) / defendCount;
		return;
	}
	
	public final int threatLevel()
	{
		if ( activeTarget == null )
		{
			return 0;
		}
		// The flags and the sign of the gap both flip for side 6.
		int flags = 66,
			gap = -7104;
		if ( team.side == 6 )
		{
			flags = 36;
			gap = 7104;
		}
		return GameHelpers.findNearby( activeTarget.team.opponent, 15, activeTarget.posX, activeTarget.posY, 0, flags | 0x80, gap );
	}
	
	// returns the smaller of the two counts and remembers which one it was
	public final int minFlankDefenders()
	{
		int flags;
		int lineY;
		if ( team.side == 6 )
		{
			flags = 64;
			lineY = 119149;
		}
		else
		{
			flags = 32;
			lineY = 81725;
		}
		int enemy_threat = GameHelpers.findNearby( activeTarget.team.opponent, 15, 1451, lineY, 0, flags | 0x200 );
		int ally_threat = GameHelpers.findNearby( activeTarget.team.opponent, 15, 1451, lineY, 0, flags | 0x100 );
		openSide = 1;
		if ( enemy_threat < ally_threat )
		{
			openSide = 0;
			return enemy_threat;
		}
		return ally_threat;
	}
	
	/**
	 * Counts teammates in this team's 15 slots that are behind this unit, excluding itself, so
	 * the result is 0 to 14.
	 */
	public final int countAlliesBehind()
	{
		int count = 0;
		final int start = team.baseIndex;
		final int end   = start + 15;
		for ( int loop = start; loop < end; ++loop )
		{
			Unit neighbor = allUnits[ loop ];
			if ( neighbor == this )
			{
				continue;
			}
			if ( neighbor.isBehind( this ) )
			{
				count ++;
			}
		}
		return count;
	}
	
	public final void chooseKickOrPass()
	{
		int goalDistance = GameCanvas.distanceToGoal( posY, team );
		clearChoices();
		// Must run after clearChoices and before the nearRatio and wideRatio tests that read its
		// results.
		computeStats();
		final int nearLimit = 0x200;
		if ( nearRatio <= nearLimit )
		{
			addWeightedChoice( 1, GameCanvas.byDifficulty( 45, 50 ) );
		}
		final int wideLimit = 0x100;
		if ( wideRatio < wideLimit )
		{
			addWeightedChoice( 11, GameCanvas.byDifficulty( 15, 30 ) );
		}
		if ( goalDistance < 44400 && minFlankDefenders() <= 2 )
		{
			final int kCoverFriend = 5,
				kCoveredDistance = 80;
			if ( this.isWithinLimit( kCoverFriend, kCoveredDistance, true ) )
			{
				addWeightedChoice( 15, GameCanvas.byDifficulty( 10, 20 ) );
			}
			else
			{
				addWeightedChoice( 16, GameCanvas.byDifficulty( 5, 30 ) );
			}
		}
		if ( goalDistance <= 19536 && isWithinLimit( 5, 75, true ) )
		{
			addWeightedChoice( 17, GameCanvas.byDifficulty( 15, 25 ) );
		}
		setFallbackChoice( 1 );
		aiChoice = pickWeightedChoice();
		runChoice();
		return;
	}
	
	// builds the weighted choice list for this unit's role and runs the picked one
	public final void chooseBehavior()
	{
		GameHelpers.findNearby( team.opponent, 15, posX, posY, 0, 0 );
		Unit nearestOpponent = allUnits[ team.opponent.baseIndex + GameCanvas.sortedIndexes[ 0 ] ];
		final int dist = GameCanvas.distanceBetween( this, closestAlly );
		final int goalDistance = GameCanvas.distanceToGoal( posY, team );
		final int goalDist = GameCanvas.distanceFromPosts( posX );
		final int alliesBehind = countAlliesBehind();
		clearChoices();
		// The branches cover role+1 values 1–5, 6–8, 9–10, 12–13 and 15, and the final else covers
		// 11 and 14. Any other value adds nothing and leaves the fallback at −1.
		if ( ( index + 1 ) >= 1
						&& ( index + 1 ) <= 5 )
		{
			if ( threatLevel() == 0 )
			{
				addWeightedChoice( 2, GameCanvas.byDifficulty( 8, 10 ) );
			}
			if ( closestAlly != null )
			{
				if ( dist <= 3552 )
				{
					addWeightedChoice( 1, GameCanvas.byDifficulty( 35, 40 ) );
				}
				else
				if ( dist <= 5328 && this.isWithinLimit( 3, 65, false ) )
				{
					addWeightedChoice( 1, GameCanvas.byDifficulty( 20, 20 ) );
				}
			}
			if ( nearestOpponent != null && nearestOpponent.isWithinLimit( 3, 80, true ) )
			{
				if ( this.isWithinLimit( 3, 80, true ) )
				{
					addWeightedChoice( 3, GameCanvas.byDifficulty( 3, 8 ) );
				}
				else
				{
					addWeightedChoice( 3, GameCanvas.byDifficulty( 10, 15 ) );
				}
			}
			if ( nearestOpponent != null && !nearestOpponent.isWithinLimit( 3, 75, true )
							&& goalDistance < 44400 )
			{
				addWeightedChoice( 4, GameCanvas.byDifficulty( 5, 12 ) );
			}
			if ( threatLevel() == 0 )
			{
				setFallbackChoice( 0 );
			}
		}
		else
		if ( ( index + 1 ) >= 6
						&& ( index + 1 ) <= 8 )
		{
			if ( threatLevel() == 0 )
			{
				addWeightedChoice( 2, GameCanvas.byDifficulty( 30, 35 ) );
			}
			if ( closestAlly != null )
			{
				if ( dist <= 3552 )
				{
					addWeightedChoice( 1, GameCanvas.byDifficulty( 35, 40 ) );
				}
				else
				if ( dist <= 5328 && this.isWithinLimit( 3, 65, false ) )
				{
					addWeightedChoice( 1, GameCanvas.byDifficulty( 20, 17 ) );
				}
			}
			if ( nearestOpponent != null && nearestOpponent.isWithinLimit( 3, 80, true ) )
			{
				if ( this.isWithinLimit( 3, 80, true ) )
				{
					addWeightedChoice( 3, GameCanvas.byDifficulty( 10, 5 ) );
				}
				else
				{
					addWeightedChoice( 3, GameCanvas.byDifficulty( 15, 8 ) );
				}
			}
			if ( nearestOpponent != null && !nearestOpponent.isWithinLimit( 3, 75, true )
							&& goalDistance < 44400 )
			{
				addWeightedChoice( 4, GameCanvas.byDifficulty( 10, 30 ) );
			}
			if ( threatLevel() == 0 )
			{
				setFallbackChoice( 0 );
			}
		}
		else
		if ( ( index + 1 ) >= 9
						&& ( index + 1 ) <= 10 )
		{
			computeStats();
			if ( threatLevel() == 0 )
			{
				addWeightedChoice( 2, GameCanvas.byDifficulty( 15, 35 ) );
			}
			if ( closestAlly != null
							&& threatLevel() == 2
							&& this.isWithinLimit( 3, 75, false )
							&& this.isWithinLimit( 9, 80, false ) )
			{
				addWeightedChoice( 12, GameCanvas.byDifficulty( 5, 8 ) );
			}
			if ( backupLine != null
							&& isWithinLimit( 9, 75, false )
							&& wideRatio <= 512 )
			{
				addWeightedChoice( 11, GameCanvas.byDifficulty( 10, 25 ) );
			}
			if ( goalDistance <= 19536 )
			{
				if ( isWithinLimit( 9, 80, false ) )
				{
					addWeightedChoice( 7, GameCanvas.byDifficulty( 50, 30 ) );
				}
				else
				{
					addWeightedChoice( 7, GameCanvas.byDifficulty( 20, 10 ) );
				}
			}
			if ( aimX < 2 && isWithinLimit( 9, 75, false ) )
			{
				addWeightedChoice( 8, GameCanvas.byDifficulty( 25, 15 ) );
			}
			if ( nearRatio < 204
							&& isWithinLimit( 9, 80, false )
							&& isWithinLimit( 8, 85, false ) )
			{
				addWeightedChoice( 14, GameCanvas.byDifficulty( 10, 15 ) );
			}
			if ( !nearestOpponent.isWithinLimit( 3, 75, true )
							&& goalDistance > 44400 )
			{
				addWeightedChoice( 4, GameCanvas.byDifficulty( 10, 20 ) );
			}
			if ( closestAlly != null )
			{
				setFallbackChoice( 1 );
			}
			else
			{
				setFallbackChoice( 4 );
			}
		}
		else
		if ( ( index + 1 ) != 11
						&& ( index + 1 ) != 14 )
		{
			if ( ( index + 1 ) >= 12
							&& ( index + 1 ) <= 13 )
			{
				if ( closestAlly != null )
				{
					if ( threatLevel() > 2 )
					{
						addWeightedChoice( 1, GameCanvas.byDifficulty( 8, 15 ) );
					}
					if ( closestAlly.threatLevel() <= 1 )
					{
						addWeightedChoice( 1, GameCanvas.byDifficulty( 20, 25 ) );
					}
				}
				if ( goalDistance <= 19536 )
				{
					if ( isWithinLimit( 9, 80, false ) )
					{
						addWeightedChoice( 7, GameCanvas.byDifficulty( 40, 15 ) );
					}
					else
					{
						addWeightedChoice( 7, GameCanvas.byDifficulty( 25, 10 ) );
					}
				}
				if ( threatLevel() == 3 )
				{
					addWeightedChoice( 9, GameCanvas.byDifficulty( 5, 0 ) );
				}
				if ( threatLevel() > 3 )
				{
					addWeightedChoice( 8, GameCanvas.byDifficulty( 15, 15 ) );
				}
				if ( threatLevel() == 1 )
				{
					addWeightedChoice( 4, GameCanvas.byDifficulty( 15, 35 ) );
				}
				if ( threatLevel() == 0 )
				{
					setFallbackChoice( 2 );
				}
				else
				{
					setFallbackChoice( 1 );
				}
			}
			else
			if ( ( index + 1 ) == 15 )
			{
				if ( closestAlly != null )
				{
					if ( threatLevel() > 2 )
					{
						addWeightedChoice( 1, GameCanvas.byDifficulty( 8, 15 ) );
					}
					if ( closestAlly.threatLevel() <= 1 )
					{
						addWeightedChoice( 1, GameCanvas.byDifficulty( 25, 30 ) );
					}
				}
				if ( goalDistance <= 19536 )
				{
					if ( isWithinLimit( 9, 80, false ) )
					{
						addWeightedChoice( 7, GameCanvas.byDifficulty( 50, 50 ) );
					}
					else
					{
						addWeightedChoice( 7, GameCanvas.byDifficulty( 25, 25 ) );
					}
				}
				if ( threatLevel() > 2 )
				{
					addWeightedChoice( 8, GameCanvas.byDifficulty( 20, 25 ) );
				}
				if ( threatLevel() == 1 )
				{
					addWeightedChoice( 4, GameCanvas.byDifficulty( 15, 22 ) );
				}
				if ( threatLevel() == 0 )
				{
					setFallbackChoice( 2 );
				}
				else
				{
					setFallbackChoice( 1 );
				}
			}
		}
		else
		{
			if ( closestAlly != null
							&& dist < 4440
							&& closestAlly.threatLevel() <= 1 )
			{
				addWeightedChoice( 1, GameCanvas.byDifficulty( 8, 20 ) );
			}
			if ( backupLine != null )
			{
				if ( goalDist <= 4440 )
				{
					addWeightedChoice( 11, GameCanvas.byDifficulty( 10, 10 ) );
				}
			}
			if ( goalDistance <= 19536 )
			{
				if ( isWithinLimit( 9, 80, false ) )
				{
					addWeightedChoice( 7, GameCanvas.byDifficulty( 40, 15 ) );
				}
				else
				{
					addWeightedChoice( 7, GameCanvas.byDifficulty( 25, 10 ) );
				}
			}
			if ( threatLevel() == 1
							&& goalDist >= 1776 )
			{
				addWeightedChoice( 9, GameCanvas.byDifficulty( 10, 15 ) );
			}
			
			if ( goalDistance > 19536
							&& alliesBehind <= 2 )
			{
				if ( isWithinLimit( 8, 85, false ) )
				{
					addWeightedChoice( 8, GameCanvas.byDifficulty( 20, 5 ) );
				}
			}
			
			if ( threatLevel() == 1
							&& goalDist <= 4440 )
			{
				addWeightedChoice( 4, GameCanvas.byDifficulty( 25, 40 ) );
			}
			
			if ( threatLevel() == 0 )
			{
				setFallbackChoice( 2 );
			}
			else
			{
				setFallbackChoice( 10 );
			}
		}
		aiChoice = pickWeightedChoice();
		runChoice();
		return;
	}
	
	public final boolean switchStateIfChanged( int value )
	{
		// bestChoice holds the value of the highest-weight choice added since the last clearChoices.
		if ( bestChoice != value )
		{
			aiChoice = bestChoice;
			return true;
		}
		return false;
	}
	
	/**
	 * Values with no case here, such as 4 and the −1 of an unset fallback, do nothing. The loop
	 * repeats only when a case sets repeat.
	 */
	public final void runChoice()
	{
		boolean repeat = true;
		while ( repeat )
		{
			repeat = false;
			switch ( aiChoice )
			{
				case 0:
				{
					tryMove( 1451, 154669 );
					break;
				}
				case 1:
				{
					passToSupport();
					break;
				}
				case 2:
				{
					queueStep( team.side, "ai_attack_fixes.h", 929 );
					break;
				}
				case 3:
				{
					// This only raises the shared flag; nothing moves here.
					forceChallenge = true;
					break;
				}
				case 7:
				{
					kickAtPosts();
					break;
				}
				case 8:
				{
					kickAndChase();
					break;
				}
				case 9:
				{
					kickShortAhead();
					break;
				}
				case 10:
				{
					kickShortOrHigh();
					break;
				}
				case 11:
				{
					// switch to the other guide before pursuing
					if ( closestAlly == leftSupport )
					{
						closestAlly = rightSupport;
					}
					else
					{
						closestAlly = leftSupport;
					}
					passToSupport();
					break;
				}
				case 12:
				{
					repeat = switchStateIfChanged( 12 );
					aiChoice = 0;
					break;
				}
				case 14:
				{
					repeat = switchStateIfChanged( 14 );
					aiChoice = 0;
					break;
				}
				case 15:
				{
					kickToFlank();
					break;
				}
				case 16:
				{
					kickToCorner();
					break;
				}
				case 17:
				{
					kickToTouch();
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	
	// passes to the receiver picked for this option (event 17)
	public final void passToSupport()
	{
		startPass();
	}
	
	// kicks at the posts (event 31, state 54) with a random strength
	public final void kickAtPosts()
	{
		chargeMeter = GameCanvas.randomRange( 16, 31 );
		startGoalKick();
	}
	
	// high kick ahead that the kicker then chases (event 12, state 21)
	public final void kickAndChase()
	{
		startHighKick();
	}
	
	// short kick ahead (event 10, state 19)
	public final void kickShortAhead()
	{
		startShortKick();
	}
	
	// short or long kick, rolled when the kick goes off (event 32, state 55)
	public final void kickShortOrHigh()
	{
		startShortOrHighKick();
	}
	
	// charged kick at the flank chosen by minFlankDefenders
	public final void kickToFlank()
	{
		aimAtGoal();
		chargeMeter = 0;
		setActionState( 20 );
	}
	
	// charged kick towards the corner
	public final void kickToCorner()
	{
		aimAtCorner();
		chargeMeter = 0;
		setActionState( 20 );
	}
	
	// charged kick into touch
	public final void kickToTouch()
	{
		aimIntoTouch();
		chargeMeter = 0;
		setActionState( 20 );
	}
	
	public static final void initTables()
	{
		kitPaletteCount = 0;
		kitPalettes = new int[30][];
		// The table holds three bytes per row: 90 for 30 rows.
		paletteKeys = new byte[kitPalettes.length * 3];
	}

    /**
     * Build one row of a 4-way mask.
     */
    public static final int[] buildKitPalette(int side, int level, int kitVariant) {
        int[] row = new int[(basePalettes[0]).length];
        System.arraycopy(basePalettes[0], 0, row, 0, (basePalettes[0]).length);
        // Row 0 supplies every column first; the copies below overwrite only their listed ranges.
        // kitVariant shifts each variant offset by 4, so kitVariant 1 reads offsets 4, 5 and 7
        // instead of 0, 1 and 3.
        System.arraycopy(basePalettes[GameCanvas.variantRow(side, 0 + 4 * kitVariant)], 5, row, 5, 4);
        System.arraycopy(basePalettes[GameCanvas.variantRow(side, 1 + 4 * kitVariant)], 10, row, 10, 4);
        System.arraycopy(basePalettes[GameCanvas.variantRow(side, 3 + 4 * kitVariant)], 14, row, 14, 1);
        System.arraycopy(basePalettes[GameCanvas.attributeOf(20 * side + 0, 13)], 1, row, 1, 3);
        // Column 27 is the highest index copied. Every source row must have at least 28 entries,
        // and row 0 fixes the result length.
        System.arraycopy(basePalettes[1], 15, row, 15, 1);
        System.arraycopy(basePalettes[1], 27, row, 27, 1);
        return row;
    }

    public static final void resetKitPalettes() {
        for (int i = 0; i < 4; i++)
            animations.freeImages(i);
        if (kitPalettes != null) {
            for (int j = 0; j < kitPalettes.length; j++) {
                kitPalettes[j] = null;
            }
            kitPalettes = null;
            System.gc();
        }
        // The four rows are side 0 and side 1, each with kitVariant 0 and 1, in that order.
        // registerKitPalette may later write further rows into this same 4-slot table.
        kitPalettes = new int[4][];
        kitPalettes[0] = buildKitPalette(0, 9, 0);
        kitPalettes[1] = buildKitPalette(0, 9, 1);
        kitPalettes[2] = buildKitPalette(1, 9, 0);
        kitPalettes[3] = buildKitPalette(1, 9, 1);
    }

    /**
     * Find the first active entry in the command buffer (entries are triples).
     */
    public static final void findAwayPaletteEntry() {
        awayPaletteEntry = -1;
        // Entries are byte triples. The result is the triple number of the first one whose first
        // byte is 1, or -1 when none is, including for an empty buffer.
        for (int i = 0; i < paletteKeys.length; i += 3) {
            if (awayPaletteEntry != -1 || paletteKeys[i] != 1) {
                continue;
            }
            awayPaletteEntry = i / 3;
            break;
        }
    }

    /**
     * Look up this unit's mask entry, adding a new one if none matches.
     */
    public final void registerKitPalette() {
        int side = 0;
        // Only a team.baseIndex of 15 selects side 1; every other team uses side 0.
        if (team.baseIndex == 15)
            side = 1;
        int row = GameCanvas.attributeOf(20 * side + 0, 13);
        int entryOffset = 0;
        int limit = kitPaletteCount * 3;
        // Only the first kitPaletteCount triples are searched. Side and row are compared after the
        // same (byte) cast used when storing them, so a row above 127 still matches its own stored
        // entry.
        for (entryOffset = 0; entryOffset < limit; entryOffset += 3) {
            if (paletteKeys[entryOffset + 0] == (byte) side && paletteKeys[entryOffset + 1] == (byte) row && paletteKeys[entryOffset + 2] == 1) {
                break;
            }
        }
        // Reaching limit means no triple matched. The new entry goes in the next free triple,
        // number kitPaletteCount, and its mask row goes in the same slot of kitPalettes so triple
        // number and row number stay aligned.
        if (entryOffset == limit) {
            paletteKeys[entryOffset + 0] = (byte) side;
            paletteKeys[entryOffset + 1] = (byte) row;
            paletteKeys[entryOffset + 2] = 1;
            int kitVariant = 0;
            // kitVariant 1 selects the alternate column set when this side is not in its primary
            // kit.
            if (side == 0 && !GameCanvas.homeKitPrimary || side == 1 && !GameCanvas.awayKitPrimary)
                kitVariant = 1;
            // kitPalettes is rebuilt with exactly 4 rows in resetKitPalettes, and nothing here resets
            // kitPaletteCount. Appending a fifth distinct (side,row) pair would index past the table.
            // paletteKeys must also hold at least (kitPaletteCount+1)*3 bytes.
            kitPalettes[kitPaletteCount] = buildKitPalette(side, startX, kitVariant);
            kitPaletteCount++;
        }
        // This is the triple number, not the byte offset. For example, a match at byte 6 gives 2.
        kitPaletteIndex = entryOffset / 3;
        SpriteSheet.sidePalettes[side] = kitPaletteIndex;
    }

    public static final void loadKitColors() {
        int first = GameCanvas.variantRow(0, GameCanvas.homeKitPrimary ? 0 : 4);
        int second = GameCanvas.variantRow(1, GameCanvas.awayKitPrimary ? 0 : 4);
        // If both sides resolve to the same row, the away side switches to its other kit. If that
        // still collides, row 2 is used so the two halves of teamColors come from different rows.
        if (first == second)
            second = GameCanvas.variantRow(1, GameCanvas.awayKitPrimary ? 4 : 0);
        if (first == second)
            second = 2;
        // Entries 0-2 come from the first row and entries 3-5 from the second. Each is read at the
        // same three column indexes.
        teamColors[0] = basePalettes[first][GameCanvas.colorColumn1];
        teamColors[1] = basePalettes[first][GameCanvas.colorColumn2];
        teamColors[2] = basePalettes[first][GameCanvas.colorColumn3];
        teamColors[3] = basePalettes[second][GameCanvas.colorColumn1];
        teamColors[4] = basePalettes[second][GameCanvas.colorColumn2];
        teamColors[5] = basePalettes[second][GameCanvas.colorColumn3];
    }

    public final void resetState() {
        team.aiPlan = null;
        sideRandomized = false;
        cooldownEnd = 0;
        reactionDelay = 80;
        busyEndTime = 0;
        busy = false;
        appliedMoves = 0;
        idleTicks = 0;
        offsetSlot = -1;
        crossLineY = -1;
        setDefenceStateAt(0, "player_fixes.h", 113);
        // The home point is read after setDefenceStateAt, which does not move the unit, so it records
        // its current position.
        prevPosX = posX;
        prevPosY = posY;
        stamina = 100;
        sprintState = 0;
        flagBits = 0;
    }

    /**
     * Prepare this unit for a new action and register its mask.
     */
    public final void setUpForRound() {
        GameCanvas.selectedOrder = -1;
        pendingOrder = -1;
        linkedPlayer = null;
        // activeTarget is dereferenced here, so it must be non-null before setUpForRound is called.
        if (activeTarget.team == team)
            setStateLogged(3, "player_fixes.h", 140);
        else
            setStateLogged(4, "player_fixes.h", 142);
        accuracy = 0;
        appliedMoves = 0;
        if (statCounts == null)
            statCounts = new int[3];
        statCounts[0] = 0;
        statCounts[1] = 0;
        statCounts[2] = 0;
        // Integer division truncates toward zero, so this maps skill 0..100 onto -64..64. At skill
        // 100: 50*3*256/100 = 384, then 384*43/256 = 64. At skill 50 it is 0, and at skill 0 it is
        // -64. walkSpeed therefore ranges over 538..666.
        speedBonus = (getSkillLevel(4) - 50) * 3 * 256 / 100 * 43 / 256;
        walkSpeed = 602 + speedBonus;
        // At skill 0 this is 602*108/100 = 650. At 50 it is 602*115/100 = 692, and at 100 it is
        // 602*122/100 = 734. Case 1 of onAnimationEnd divides by runSpeed, so it must be set here
        // before that state runs.
        runSpeed = 602 * (108 + 14 * getSkillLevel(4) / 100) / 100;
        formationDepth = startX;
        queueStep(team.side, "player_fixes.h", 179);
        // resetState runs after the skill-derived values and the queued step. It clears
        // team.aiPlan and zeroes appliedMoves again, and registerKitPalette comes last so the unit's mask
        // index reflects its current team kit.
        resetState();
        registerKitPalette();
    }

    /**
     * Per-state update for the current action state kind.
     */
    public final void onAnimationEnd() {
        switch (kind) {
            case 1:
                // Unlike case 5, this case leaves targetUnreachable set and only stops the timer.
                if (targetUnreachable) {
                    actionTimer = 0;
                    return;
                }
                if (GameCanvas.pendingCue == 4) {
                    // The effect value runs from 64 when moveSpeed is 0 to 128 when moveSpeed equals
                    // runSpeed. Clearing pendingCue makes it fire once per cue.
                    GameCanvas.startShake(16, 64 + (moveSpeed * 64) / runSpeed);
                    GameCanvas.pendingCue = 0;
                    GameCanvas.shakeView(0, 3);
                }
                clearSpeed();
                if (isAtTryLine()) {
                    GameCanvas.changeAiState(2);
                    groundBallLogged(true, true, "player_fixes.h", 485);
                    GameCanvas.setCue(240);
                } else if (Player.gameMode == 1 && !GameCanvas.suspended) {
                    team.releaseUnit(this, "player_fixes.h", 492);
                    team.advance();
                }
                actionTimer--;
                return;
            case 2:
                if (Player.phase <= 0 && offsetSlot <= 1) {
                    actionTimer--;
                } else {
                    startAnimation(actionArg + 2, 0);
                }
                team.moveCount++;
                setStateLogged(6, "player_fixes.h", 524);
                return;
            case 3:
            case 27:
                if (moveSpeed == 0) {
                    if (sideRandomized)
                        sideRandomized = false;
                    actionTimer--;
                    return;
                }
                actionTimer = 0;
                return;
            case 5:
                nearestEnemy = null;
                if (targetUnreachable) {
                    // The flag is consumed here, so the extra actions are queued only once.
                    targetUnreachable = false;
                    if (Player.gameMode == 1) {
                        Player.captain.startAnimation(actionArg + 5, facing);
                    }
                    startAnimation(actionArg + 10, facing);
                    return;
                }
                clearSpeed();
                actionTimer--;
                if (Player.gameMode != 0 && this == tackler) {
                    if (Player.gameMode != 2 && Player.phase == 0 && (GameCanvas.isRunning() || GameCanvas.hasMatchFlag(8)))
                        GameCanvas.setCue(420);
                } else {
                    setStateLogged(26, "player_fixes.h", 403);
                    if (team == GameCanvas.controlledUnit.team) {
                        selectNextTarget();
                        GameCanvas.setCue(540);
                    }
                }
                if (Player.gameMode == 1 && Player.captain != null && !GameCanvas.suspended) {
                    team.releaseUnit(this, "player_fixes.h", 441);
                    return;
                }
                break;
            case 6:
                if (Player.phase == 0 && offsetSlot < 2) {
                    actionTimer--;
                    return;
                }
                actionTimer = 0;
                return;
            case 10:
                actionTimer--;
                return;
            case 16:
                actionTimer--;
                processEventLogged(null, 3, "player_fixes.h", 366);
                return;
            case 17: {
                setSpeed(64, true);
                faceDirectionLogged(team.side, "player_fixes.h", 541);
                updateVelocity();
                if (GameCanvas.controlledUnit.team == team)
                    moveAndClamp();
                startAnimation(actionArg - 2, facing);
                Unit opponent = getMarkedOpponent();
                opponent.setSpeed(64, true);
                opponent.faceDirectionLogged(team.side, "player_fixes.h", 551);
                opponent.updateVelocity();
                setStateLogged(15, "player_fixes.h", 558);
                return;
            }
            case 19:
            case 22:
                if (kind == 19)
                    GameCanvas.firstResult = true;
                else
                    GameCanvas.secondResult = true;
                faceDirectionLogged(team.side, "player_fixes.h", 586);
                GameCanvas.endPlay("player_fixes.h", 590);
                finishAction();
                return;
            case 21:
                GameCanvas.thirdResult = true;
                setStateLogged(56, "player_fixes.h", 564);
                tryMove(GameCanvas.landingX, GameCanvas.landingY);
                if (this == GameCanvas.controlledUnit) {
                    GameCanvas.setCue(240);
                    return;
                }
                break;
            case 24:
                if (GameCanvas.hasMatchFlag(22)) {
                    kind = 87;
                    return;
                }
                finishAction();
                return;
            case 26:
                if (offsetSlot < 2 && team == GameCanvas.controlledUnit.team) {
                    actionTimer--;
                    return;
                }
                if (nextState != -1 && actionArg != 72 && actionArg != 73) {
                    actionTimer = 0;
                    return;
                }
                actionTimer--;
                return;
            case 30:
                actionTimer--;
                activeTarget = Player.captain;
                processEventLogged(null, 3, "player_fixes.h", 356);
                Player.phase = 2;
                GameCanvas.setCue(1140);
                return;
            case 33:
                actionTimer--;
                GameCanvas.cameraTarget = this;
                setStateLogged(34, "player_fixes.h", 320);
                GameCanvas.inputEnabled = false;
                activeTarget = this;
                if (team == GameCanvas.controlledUnit.team) {
                    GameCanvas.setCue(360);
                    return;
                }
                break;
            case 34:
                faceDirectionLogged(team.side, "player_fixes.h", 338);
                if (team != GameCanvas.controlledUnit.team) {
                    selectBehavior();
                    GameCanvas.setCue(540);
                    useWalkSpeed();
                }
                if ((int) GameCanvas.clock > Player.timeLimit)
                    team.markTimeUp("player_fixes.h", 348);
                actionTimer--;
                return;
            case 36:
                clearSpeed();
                announceTry();
                getUp();
                team.tryCount++;
                team.matchScore += 5;
                statCounts[0] += 5;
                if (!GameCanvas.isRunning()) {
                    GameCanvas.matchOver = true;
                    GameCanvas.showSummary = true;
                    GameCanvas.gameState = 29;
                    return;
                }
                GameCanvas.showScreen(4);
                return;
            case 38:
                return;
            case 41:
                crossLineY = -1;
                if (activeTarget == null) {
                    setStateLogged(81, "player_fixes.h", 377);
                    return;
                }
                if (team.controlType == Player.humanControl) {
                    finishAction();
                    return;
                }
                refreshTarget("player_fixes.h", 383);
                return;
            case 43:
                actionTimer--;
                useWalkSpeed();
                updateVelocity();
                processEventLogged(null, nextState, "player_fixes.h", 303);
                return;
            case 48:
                finishAction();
                return;
            case 52:
                setSpeed(walkSpeed >> 2, true);
                setStateLogged(49, "player_fixes.h", 745);
                return;
            case 54:
                clearSpeed();
                setStateLogged(57, "player_fixes.h", 595);
                actionTimer--;
                standStill();
                return;
            case 59:
                // All of these must hold: this unit is the active target, that target's startX is
                // 1, and actionArg is 122 or 123. Otherwise the case falls through and nothing
                // else happens.
                if (activeTarget != null && activeTarget.startX == 1 && activeTarget == this && (actionArg == 122 || actionArg == 123)) {
                    GameCanvas.triggerEvent(18);
                    GameCanvas.clearPending();
                    setStateLogged(60, "player_fixes.h", 754);
                    actionTimer--;
                    return;
                }
                break;
            case 60:
                actionTimer--;
                return;
            case 61:
                actionTimer--;
                return;
            case 64:
                actionTimer--;
                return;
            case 65:
                actionTimer--;
                return;
            case 66: {
                boolean slotMissing;
                // slotMissing is true only in aiState 3 with either side slot empty. In that case no
                // action is queued and only the timer advances.
                if (!(slotMissing = subState == 3 && (team.secondSlot == -1 || team.thirdSlot == -1))) {
                    if (actionArg != 111 && actionArg != 110) {
                        // This branch maps actionArg 108 to 126 and 109 to 127. The other branch
                        // maps 110 to 128 and 111 to 129.
                        startAnimation(126 + (actionArg - 108), 0);
                    } else {
                        startAnimation(128 + (actionArg - 110), 0);
                    }
                } else {
                    actionTimer--;
                }
                // Cases 66 and 77 both set this value just before entering state 67.
                jumpStep = -1332;
                setStateLogged(67, "player_fixes.h", 795);
                GameCanvas.scheduleEvent(this, 0, 39);
                return;
            }
            case 67:
                actionTimer--;
                return;
            case 68:
                actionTimer--;
                return;
            case 70:
                if (actionArg == 136) {
                    startAnimation(85, 0);
                    return;
                }
                if (actionArg == 137) {
                    startAnimation(84, 0);
                    return;
                }
                if (Player.phase == 1) {
                    actionTimer = 0;
                    return;
                }
                if (Player.subPhase == 0) {
                    actionTimer--;
                    return;
                }
                actionTimer = 0;
                return;
            case 77:
                throwPass(0, 38, jumpHeight);
                messageTimer = 1;
                GameCanvas.cameraTarget = GameCanvas.ball;
                GameCanvas.resetView();
                if (GameCanvas.turnSide == 1)
                    setAnimation(126, 0, 1);
                else
                    setAnimation(127, 0, 1);
                setStateLogged(67, "player_fixes.h", 847);
                jumpStep = -1332;
                GameCanvas.scheduleEvent(this, 1, 68);
                return;
            case 101:
                setStateLogged(3, "player_fixes.h", 219);
                queueStep(direction, "player_fixes.h", 220);
                return;
            // Any kind without a case has its timer zeroed.
            default:
                actionTimer = 0;
                break;
        }
    }

    /**
     * Entry handling for the current action state kind.
     */
    public final void onFrameEvent() {
        // The scroll is captured before any call below can change it. Cases 24 and 52 use these
        // entry values, not the live ones.
        int scrollX = GameCanvas.outX;
        int scrollY = GameCanvas.outY;

        // A roll of 120 switches to state 19, otherwise a roll of 780 switches to 21. This happens
        // before the switch, so the new state's entry branch runs in this same call; if both rolls
        // fail the state stays 55.
        if (kind == 55) {
            if (GameCanvas.checkRoll(120)) {
                setStateLogged(19, "player_fixes.h", 913);
            } else if (GameCanvas.checkRoll(780))
                setStateLogged(21, "player_fixes.h", 919);
            if (GameCanvas.controlledUnit == this)
                GameCanvas.setCue(240);
        }
        switch (kind) {
            case 5:
                ballDead = true;
                break;
            case 19:
                GameCanvas.firstResult = true;
                if (team.side == 2 && direction > 4 || team.side == 6 && direction < 4)
                    faceDirectionLogged(team.side, "player_fixes.h", 1083);
                setOffsetByDirection(direction, posX, posY, 8880);
                GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, 7770, 192, 8);
                GameCanvas.launchBall();
                GameCanvas.activeTeam = activeTarget.team;
                GameCanvas.setLastTouch(this);
                GameCanvas.shakeView(0, 2);
                lastKicker = this;
                GameCanvas.cameraTarget = this;
                GameCanvas.shiftY = 0;
                GameCanvas.shiftX = 0;
                activeTarget = null;
                if (GameCanvas.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                GameCanvas.resultType = 2;
                break;
            case 21:
                if (team.side == 2 && direction > 4 || team.side == 6 && direction < 4)
                    faceDirectionLogged(team.side, "player_fixes.h", 1122);
                setOffsetByDirection(direction, posX, posY, 14208);
                GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, 124320, 192, 22);
                GameCanvas.launchBall();
                GameCanvas.activeTeam = activeTarget.team;
                GameCanvas.setLastTouch(this);
                GameCanvas.shakeView(0, 2);
                lastKicker = this;
                GameCanvas.cameraTarget = GameCanvas.ball;
                GameCanvas.shiftY = 0;
                GameCanvas.shiftX = 0;
                activeTarget = null;
                if (GameCanvas.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                GameCanvas.resultType = 3;
                break;
            case 22:
                lastKicker = this;
                GameCanvas.shiftY = 0;
                GameCanvas.shiftX = 0;
                if (guarding) {
                    releaseClearance();
                    setBoostedSpeed(0);
                    updateVelocity();
                } else {
                    releaseChargedKick();
                }
                GameCanvas.activeTeam = activeTarget.team;
                GameCanvas.setLastTouch(this);
                GameCanvas.shakeView(0, 2);
                activeTarget = null;
                if (GameCanvas.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                GameCanvas.resultType = 1;
                GameCanvas.resultDetail = 0;
                if (this == GameCanvas.controlledUnit) {
                    setSpeed(lastKicker.walkSpeed, true);
                    updateVelocity();
                }
                break;
            case 24:
                if (GameCanvas.hasMatchFlag(22)) {
                    Unit selected = allUnits[GameCanvas.selectedUnitIndex];
                    backupLine = selected;
                    pendingTarget = selected;
                    leftSupport = selected;
                    rightSupport = selected;
                }
                throwPass(scrollX, scrollY, 0);
                GameCanvas.setOverrideDirection(0);
                GameCanvas.activeTeam = closestAlly.team;
                GameCanvas.setLastTouch(this);
                team.passCount++;
                break;
            case 48:
                lastKicker = this;
                GameCanvas.activeTeam = lastKicker.team;
                GameCanvas.setLastTouch(this);
                GameCanvas.shakeView(0, 2);
                // setActionState(48) below may reset these fields. They are saved first and restored so
                // the re-entered state keeps its argument and timer.
                int savedArg = actionArg;
                int savedTimer = actionTimer;
                kickToInputDirection();
                activeTarget = null;
                lastKicker.team.reset();
                closestAlly = null;
                GameCanvas.refreshTeams();
                setStateLogged(48, "player_fixes.h", 1302);
                actionArg = savedArg;
                actionTimer = savedTimer;
                break;
            case 52:
                activeTarget = null;
                closestAlly = null;
                messageTimer = 0;
                // Each entry coordinate is multiplied by 256, so 3 becomes 768. The centering on
                // the next line reads GameCanvas.outX after this call has set it.
                GameCanvas.setScroll(scrollX << 8, scrollY << 8);
                GameCanvas.centerView(posX + GameCanvas.outX, posY + GameCanvas.outY);
                GameCanvas.viewX = posX + GameCanvas.outX;
                GameCanvas.viewY = posY + GameCanvas.outY;
                GameCanvas.cameraTarget = GameCanvas.ball;
                GameCanvas.shiftY = 0;
                GameCanvas.shiftX = 0;
                break;
            case 54:
                lastKicker = this;
                messageTimer = 1;
                GameCanvas.shakeView(0, 2);
                if (!GameCanvas.bonusRound) {
                    team.regularCount++;
                } else {
                    team.bonusCount++;
                }
                GameCanvas.markerVisible = false;
                releaseGoalKick();
                activeTarget = null;
                GameCanvas.needsRepaint = true;
                break;
            case 60:
                activeTarget = null;
                closestAlly = this;
                messageTimer = 1;
                GameCanvas.stateTimer = 0;
                GameCanvas.setCue(1800);
                // Bit 2 of teamMask gates the controlled team's leader and bit 1 the opponent's
                // leader. A firstSlot of -1 means no leader is signalled.
                if ((GameCanvas.teamMask & 2) == 0 && allUnits != null && GameCanvas.controlledUnit.team.firstSlot != -1) {
                    allUnits[GameCanvas.controlledUnit.team.firstSlot].processEventLogged(null, 34, "player_fixes.h", 1346);
                }
                if ((GameCanvas.teamMask & 1) == 0 && allUnits != null && GameCanvas.controlledUnit.team.opponent.firstSlot != -1) {
                    allUnits[GameCanvas.controlledUnit.team.opponent.firstSlot].processEventLogged(null, 34, "player_fixes.h", 1352);
                }
                break;
            case 61:
                if (aiState == 1) {
                    int step;
                    if (GameCanvas.fixedStep == 0) {
                        // A zero divisor skips the division. If dividing yields 0, for example a
                        // count of 10 with a divisor of 20, the full count is used. With a divisor
                        // of 4 the step is 2.
                        if (GameCanvas.divisor == 0) {
                            step = GameCanvas.getCount(1);
                        } else {
                            step = GameCanvas.getCount(1) / GameCanvas.divisor;
                        }
                        if (step == 0) {
                            step = GameCanvas.getCount(1);
                        }
                    } else {
                        step = GameCanvas.fixedStep;
                    }
                    int remaining;
                    // remaining = rallyY + step - currentCount. With goal 6, step 2 and count
                    // 4, remaining is 4, the quotient is 2 and jumpStep is totalTime/2. A quotient
                    // of 0 gives jumpStep 0.
                    if ((remaining = rallyY + step - GameCanvas.currentCount) == 0) {
                        jumpStep = GameCanvas.totalTime;
                    } else {
                        int quotient;
                        if ((quotient = remaining / step) == 0) {
                            jumpStep = 0;
                        } else {
                            jumpStep = GameCanvas.totalTime / (remaining / step);
                        }
                    }
                    team.onTarget = GameCanvas.currentCount == rallyY;
                }
                break;
            case 64:
                // team.firstSlot is used as an index without a -1 check, so this state requires
                // a valid leader.
                if (allUnits[team.firstSlot].kind != 61 && allUnits[team.firstSlot].kind != 65) {
                    allUnits[team.firstSlot].processEventLogged(null, 37, "player_fixes.h", 1370);
                }
                break;
            case 101:
                lastTackler = this;
                releaseKnockOn();
                handOnLanding = true;
                pickupBlocked = true;
                activeTarget = null;
                break;
            default:
                break;
        }
        // This runs after every state. When no target and no active unit remain, selection and
        // focus return to their defaults.
        if (activeTarget == null && lastTackler == null) {
            Player.selection = null;
            GameCanvas.cameraTarget = GameCanvas.ball;
            GameCanvas.lockedPan = false;
            if (closestAlly == null && GameCanvas.gameState == 3)
                setAiState(1);
        }
    }

    /**
     * Back to open play after a kick or a pass: state 23 follows the ball until somebody holds it.
     */
    public final void finishAction() {
        setActionState(23);
    }

    // The kick at goal of state 54 leaves the foot.
    public final void releaseGoalKick() {
        shootAtGoal();
    }

    // The charged kick of state 22 leaves the foot.
    public final void releaseChargedKick() {
        kickTowards(false);
    }

    // The charged kick of state 22 from a fast restart: a clearance.
    public final void releaseClearance() {
        clearBall();
    }

    // The catch of state 101 is knocked on: the ball goes forward out of the hands.
    public final void releaseKnockOn() {
        knockOn();
    }

    // Gets up facing the current direction; the end of the animation ends state 41.
    public final void getUp() {
        queueShapeAction();
    }

    // Runs the action with that event number at once.
    public final void setAction(int action) {
        processEvent(null, action);
    }

    /**
     * Forward an event to processEvent; the source tag is ignored.
     */
    public final void processEventLogged(Unit unit, int action, String fileName, int line) {
        processEvent(unit, action);
    }

    // Reacts to an event code sent to this unit; other is the unit that raised it.
    public final void processEvent(Unit other, int event)
    {
        switch (event)
        {
            case 0:
            {
                // Contact needs a tackler, and does nothing without one.
                if (tackler == null)
                {
                    return;
                }

                GameCanvas.pauseInput();
                boolean swapped = false;
                setStateLogged(1, "player_fixes.h", 1695);
                Player.contactUnit = this;
                int momentum;

                // Normal contact: momentum is the rating gap, seen from the controlled team's
                // side. For example, guard 70 and own 35 give 35, clamped to 20; if the tackler
                // is not on the controlled team, the sign flips and the result is -20.
                if (!tackler.isCounterPair(activeTarget) && !retreating)
                {
                    final int guardRating = tackler.computeRating(4);
                    final int ownRating = this.computeRating(1);
                    momentum = guardRating - ownRating;

                    if (tackler.team != GameCanvas.controlledUnit.team)
                    {
                        momentum = ownRating - guardRating;
                    }

                    if (momentum > 20)
                    {
                        momentum = 20;
                    }
                    else if (momentum < -20)
                    {
                        momentum = -20;
                    }

                    this.posX = tackler.posX;
                    this.posY = tackler.posY;
                    this.velocityX = tackler.velocityX;
                    this.velocityY = tackler.velocityY;

                    if (!skipMove)
                    {
                        startAnimation(other.actionArg + 5, other.facing);
                    }
                }
                else
                {
                    momentum = 20;

                    if (tackler.team != GameCanvas.controlledUnit.team)
                    {
                        momentum = -20;
                    }

                    retreating = false;
                    tackler.clearSpeed();
                    tackler.updateVelocity();
                    this.clearSpeed();
                    this.updateVelocity();
                    GameCanvas.setShakeTime(175);
                    // The tackler is moved onto this unit's position only after both screen
                    // positions have been captured.
                    tackler.posX = this.posX;
                    tackler.posY = this.posY;

                    if (tackler.team.side == 6)
                    {
                        tackler.startAnimation(65, 0);
                        startAnimation(66, 0);
                    }
                    else
                    {
                        tackler.startAnimation(64, 0);
                        startAnimation(67, 0);
                    }

                    swapped = true;
                }

                Player.momentum = momentum;

                // Momentum only counts while the game is in play. Otherwise it is zeroed after
                // being set.
                if (!GameCanvas.isInPlay())
                {
                    Player.momentum = 0;
                }

                this.busy = false;
                this.setSpeed(other.moveSpeed, true);
                this.updateVelocity();

                // A swap uses camera mode 4 and plain contact uses camera mode 3.
                if (swapped)
                {
                    GameCanvas.shakeView(0, 4);
                }
                else
                {
                    GameCanvas.shakeView(0, 3);
                }

                // After contact the unit has no target slot and waits 90 idle ticks.
                this.nextState = -1;
                this.idleTicks = 90;
                break;
            }

            case 1:
            {
                GameCanvas.resumeInput();

                // Input is resumed even for units at level 6 or above, which otherwise ignore this
                // event.
                if (this.level >= 6)
                {
                    return;
                }

                setEffectAnimation(0, 0, 0);

                // While an order is running, a unit that is not rested gets a 430 speed bonus
                // and goes to state 14.
                if (Player.phase > 0 && !isRested())
                {
                    setBoostedSpeed(430);
                    setStateLogged(14, "player_fixes.h", 1832);
                    return;
                }

                if (isOffside())
                {
                    setStateLogged(14, "player_fixes.h", 1840);
                    return;
                }

                setStateLogged(0, "player_fixes.h", 1844);
                break;
            }

            case 2: onAnimationEnd(); break;

            case 3:
            {
                setStateLogged(7, "player_fixes.h", 1857);
                this.team.activeUnit = this;
                break;
            }

            case 4:
            {
                break;
            }

            case 5:
            {
                GameCanvas.pauseInput();

                // A unit with idle ticks left waits in state 26 instead of deciding. When an order
                // is active, it is stopped in place first.
                if (this.idleTicks > 0)
                {
                    if (Player.phase > 0)
                    {
                        clearSpeed();
                        updateVelocity();
                    }

                    setStateLogged(26, "player_fixes.h", 1894);
                    return;
                }

                // In the special mode, the unit decides, then stops and waits 1150 before state
                // 16.
                if (this.team.mode == Player.defendingMode)
                {
                    decideAction();
                    clearSpeed();
                    updateVelocity();
                    scheduleAction(1150, 16, "player_fixes.h", 1908);
                    return;
                }

                decideAction();
                break;
            }

            case 6:
            {
                // A unit in state 6 stops and finishes in state 10. It plays the side's action
                // only when the other team has units, and for the controlled team only above level
                // 1.
                if (this.kind == 6)
                {
                    this.setSpeed(0, true);
                    this.updateVelocity();

                    if ((this.level > 1 || this.team != GameCanvas.controlledUnit.team) && this.team.opponent.count > 0)
                    {
                        if (this.team.side == 2)
                        {
                            startAnimation(80, 0);
                        }
                        else
                        {
                            startAnimation(83, 0);
                        }
                    }

                    setStateLogged(10, "player_fixes.h", 1926);
                    return;
                }

                // Units other than the team's active one, and not in state 5 or 1, head back to
                // their mark.
                if (this != this.team.activeUnit && this.kind != 5 && this.kind != 1)
                {
                    moveToMark();
                    return;
                }
                break;
            }

            case 7: setStateLogged(13, "player_fixes.h", 1954); break;

            case 8:
            {
                if (this.kind != 15)
                {
                    return;
                }

                clearSpeed();
                updateVelocity();

                if (this != Player.contactUnit)
                {
                    if (this.team.side == 2)
                    {
                        setAnimation(86, this.facing, 1);
                    }
                    else
                    {
                        setAnimation(91, this.facing, 0);
                    }
                }

                setStateLogged(15, "player_fixes.h", 1968);
                break;
            }

            case 9:
            {
                if (this.kind != 15)
                {
                    return;
                }

                if (this.team.side == 2)
                {
                    startAnimation(87, 0);
                }
                else
                {
                    startAnimation(92, 0);
                }

                setStateLogged(17, "player_fixes.h", 1977);
                break;
            }

            case 10:
            {
                // resolveAnimation returns its result through the shared GameCanvas.outX and
                // GameCanvas.outY. They have to be read straight away, before any other call can
                // overwrite them.
                GameCanvas.resolveAnimation(74, this.direction);
                startAnimation(GameCanvas.outX, GameCanvas.outY);
                setStateLogged(19, "player_fixes.h", 1987);

                if (GameCanvas.controlledUnit == this)
                {
                    GameCanvas.setCue(240);
                    return;
                }
                break;
            }

            case 11: onFrameEvent(); break;

            case 12:
            {
                GameCanvas.resolveAnimation(74, this.direction);
                startAnimation(GameCanvas.outX, GameCanvas.outY);
                setStateLogged(21, "player_fixes.h", 1997);

                if (GameCanvas.controlledUnit == this)
                {
                    GameCanvas.setCue(240);
                    return;
                }
                break;
            }

            case 13:
            {
                // A fast restart plays the side's restart action. Otherwise the zone's offset is
                // used.
                if (guarding)
                {
                    if (this.team.side == 2)
                    {
                        startAnimation(75, 0);
                    }
                    else
                    {
                        startAnimation(77, 0);
                    }
                }
                else
                {
                    GameCanvas.resolveAnimation(74, this.direction);
                    startAnimation(GameCanvas.outX, GameCanvas.outY);
                }

                setStateLogged(22, "player_fixes.h", 2014);
                break;
            }

            case 14:
            {
                if (this.team.firstSlot != -1 && this == allUnits[this.team.firstSlot])
                {
                    return;
                }

                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    return;
                }

                if (this.team.thirdSlot != -1 && this == allUnits[this.team.thirdSlot])
                {
                    return;
                }
                break;
            }

            case 15:
            {
                moveToMark();
                decideAction();
                break;
            }

            case 16:
            {
                this.crossLineY = -1;
                refreshTarget("player_fixes.h", 2090);
                decideAction();
                break;
            }

            case 17:
            {
                // A pass already in progress blocks a second one from starting.
                if (pendingTarget != null)
                {
                    return;
                }

                passHeight = 0;
                pendingTarget = GameCanvas.findPassTarget();

                if (tryPass(false))
                {
                    this.statCounts[1]++;
                    setStateLogged(24, "player_fixes.h", 2623);
                    return;
                }

                // The pending command is cleared only after a failed pass by a team that is not
                // the controlled one, and only while that command is 1 or 11. pendingTarget is
                // dropped in every failure path.
                if (aiChoice != 1 && aiChoice != 11 || this.team == GameCanvas.controlledUnit.team)
                {
                    pendingTarget = null;
                    break;
                }

                aiChoice = -1;
                pendingTarget = null;
                break;
            }

            case 18:
            {
                break;
            }

            case 19:
            {
                if (this.kind == 6)
                {
                    this.setSpeed(0, true);
                    this.updateVelocity();

                    if (this.team.side == 2)
                    {
                        startAnimation(80, 0);
                    }
                    else
                    {
                        startAnimation(83, 0);
                    }

                    setStateLogged(10, "player_fixes.h", 1944);
                    return;
                }

                if (this != this.team.activeUnit && this.kind != 5 && this.kind != 1)
                {
                    this.crossLineY = -1;
                    refreshTarget("player_fixes.h", 1950);
                    return;
                }
                break;
            }

            case 20:
            {
                this.useWalkSpeed();
                this.team.activeUnit = this;
                setStateLogged(29, "player_fixes.h", 1672);
                GameCanvas.setCue(240);
                break;
            }

            case 21:
            {
                this.accuracy = GameCanvas.tick;
                this.aimOffsetX = GameCanvas.randomRange(-710, 711);
                this.aimOffsetY = GameCanvas.randomRange(-710, 711);
                this.destX = activeTarget.posX + this.aimOffsetX;
                this.destY = activeTarget.posY - activeTarget.team.sideOffset(1332) + this.aimOffsetY;
                setStateLogged(39, "player_fixes.h", 2124);
                break;
            }

            case 22:
            {
                clearSpeed();
                standStill();
                setStateLogged(38, "player_fixes.h", 2133);
                break;
            }

            case 23:
            {
                // The jitter is computed every time, but a target farther than 1642 gets a delay
                // of 0 instead.
                final int delay = GameCanvas.byDifficulty(200, 70);

                if (GameCanvas.distanceBetween(this, activeTarget) > 1642)
                {
                    scheduleAction(0, -1, "player_fixes.h", 1663);
                    return;
                }

                scheduleAction(delay, -1, "player_fixes.h", 1665);
                break;
            }

            case 24:
            {
                // The nearest enemy engages only within the same 1642 range, and only while the
                // target is not in state 1.
                if (this == nearestEnemy && activeTarget != null && GameCanvas.distanceBetween(this, activeTarget) <= 1642 && activeTarget.kind != 1)
                {
                    tryAttack();
                    return;
                }

                if (this != tackler && this.kind != 4)
                {
                    this.crossLineY = -1;
                    refreshTarget("player_fixes.h", 1654);
                    return;
                }
                break;
            }

            case 25:
            {
                clearSpeed();
                playAnimation(GameCanvas.randomRange(133, 134));
                setStateLogged(42, "player_fixes.h", 2141);
                break;
            }

            case 26:
            {
                GameCanvas.resolveAnimation(98, this.direction);
                startAnimation(GameCanvas.outX, GameCanvas.outY);
                setStateLogged(43, "player_fixes.h", 1629);

                // The target slot is 15 when the unit was in state 3 and 16 otherwise.
                if (this.kind == 3)
                {
                    this.nextState = 15;
                }
                else
                {
                    this.nextState = 16;
                }

                clearSpeed();
                break;
            }

            case 27:
            {
                this.crossLineY = -1;
                setDefenceStateAt(2, "player_fixes.h", 1640);
                refreshTarget("player_fixes.h", 1641);
                break;
            }

            case 28:
            {
                if (this.team.side == 2)
                {
                    startAnimation(75, 0);
                }
                else
                {
                    startAnimation(77, 0);
                }

                setStateLogged(48, "player_fixes.h", 2049);
                pendingMode = 0;
                break;
            }

            case 29:
            {
                break;
            }

            case 30:
            {
                GameCanvas.resumeInput();

                if (this.team.side == 2)
                {
                    // Side 2 is placed at prevPosY + 50645 and the other side is mirrored at 150229
                    // - prevPosY.
                    setPosition(-29629 + GameCanvas.anchorX, 50645 + GameCanvas.anchorY);
                }
                else
                {
                    setPosition(-29629 + GameCanvas.anchorX, 150229 - GameCanvas.anchorY);
                }

                // The anchor is overwritten with the placed position, so setPosition must run before
                // these two lines.
                GameCanvas.anchorX = this.posX;
                GameCanvas.anchorY = this.posY;
                faceDirectionLogged(this.team.side, "player_fixes.h", 2169);

                if (this.team.side == 2)
                {
                    startAnimation(101, 0);
                }
                else
                {
                    startAnimation(101, 1);
                }

                setStateLogged(52, "player_fixes.h", 2176);
                break;
            }

            case 31:
            {
                GameCanvas.resetSetPiece();

                if (this.team.side == 2)
                {
                    startAnimation(104, 0);
                }
                else
                {
                    startAnimation(105, 0);
                }

                setStateLogged(54, "player_fixes.h", 2031);
                break;
            }

            case 32:
            {
                GameCanvas.resolveAnimation(74, this.direction);
                startAnimation(GameCanvas.outX, GameCanvas.outY);
                setStateLogged(55, "player_fixes.h", 1982);
                break;
            }

            case 33:
            {
                if (!GameCanvas.isInPlay())
                {
                    return;
                }

                // This unit waits until 2000 past the current clock, truncated to int.
                this.cooldownEnd = (int) GameCanvas.clock + 2000;
                startAnimation(132, 0);
                setStateLogged(58, "player_fixes.h", 2188);
                break;
            }

            case 34:
            {
                if (aiState == 1)
                {
                    GameCanvas.setCue(240);

                    if (GameCanvas.ball.posY > this.posY)
                    {
                        startAnimation(139, 0);
                    }
                    else
                    {
                        startAnimation(138, 0);
                    }
                }
                else if (GameCanvas.orientation == 0)
                {
                    startAnimation(125, 0);
                }
                else
                {
                    startAnimation(124, 0);
                }

                // Only phase 0 spreads power over the remaining steps. With no steps left, the
                // full powerTotal is used so there is never a division by zero.
                if (aiState == 0)
                {
                    if (GameCanvas.stepsTotal == GameCanvas.stepsDone)
                    {
                        this.jumpStep = GameCanvas.powerTotal;
                    }
                    else
                    {
                        this.jumpStep = GameCanvas.powerTotal / (GameCanvas.stepsTotal - GameCanvas.stepsDone);
                    }
                }
                else
                {
                    this.jumpStep = 0;
                }

                setStateLogged(61, "player_fixes.h", 2229);
                break;
            }

            case 35:
            {
                if (aiState == 0)
                {
                    this.setSpeed(215, true);
                }
                else
                {
                    this.useWalkSpeed();
                }

                setStateLogged(62, "player_fixes.h", 2447);
                break;
            }

            case 36:
            {
                int action;

                if (GameCanvas.orientation == 0)
                {
                    action = 113;

                    // The second-slot holder takes the opposite action of its teammates for the
                    // current orientation.
                    if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                    {
                        action = 112;
                    }
                }
                else
                {
                    action = 112;

                    if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                    {
                        action = 113;
                    }
                }

                startAnimation(action, 0);
                setStateLogged(64, "player_fixes.h", 2465);
                break;
            }

            case 37:
            {
                if (this.kind != 67)
                {
                    if (this.kind == 65)
                    {
                        return;
                    }

                    if (GameCanvas.orientation == 0)
                    {
                        startAnimation(125, 0);
                    }
                    else
                    {
                        startAnimation(124, 0);
                    }

                    // The step counter wraps back to 0 once it has passed the total. When it
                    // exactly equals the total, messageTimer 1 leaves one step to go instead of
                    // starting over.
                    if (GameCanvas.stepsDone > GameCanvas.stepsTotal)
                    {
                        GameCanvas.stepsDone = 0;
                    }
                    else if (GameCanvas.stepsTotal == GameCanvas.stepsDone)
                    {
                        GameCanvas.stepsDone = 0;

                        if (messageTimer == 1)
                        {
                            GameCanvas.stepsDone = GameCanvas.stepsTotal - 1;
                        }
                    }

                    if (aiState == 1)
                    {
                        // Power is spread over the remaining steps. For example, with rallyX 10,
                        // stepSpan 4, stepGoal 6 and powerTotal 900, steps = (10 + 4 - 6) / 4 = 2,
                        // so jumpStep = 450. A zero span, or a start already on the goal, gives
                        // no power at all, which also keeps the division safe.
                        if (rallyX + GameCanvas.stepSpan != GameCanvas.stepGoal && GameCanvas.stepSpan != 0)
                        {
                            final int steps = (rallyX + GameCanvas.stepSpan - GameCanvas.stepGoal) / GameCanvas.stepSpan;

                            // Integer division can still give 0 steps, for instance a numerator of
                            // 3 with a span of 4. That case is caught here rather than divided by.
                            if (steps == 0)
                            {
                                this.jumpStep = 0;
                            }
                            else
                            {
                                this.jumpStep = GameCanvas.powerTotal / steps;
                            }
                        }
                        else
                        {
                            this.jumpStep = 0;
                        }
                    }
                    else if (GameCanvas.stepsTotal == GameCanvas.stepsDone)
                    {
                        this.jumpStep = GameCanvas.powerTotal;
                    }
                    else
                    {
                        this.jumpStep = GameCanvas.powerTotal / (GameCanvas.stepsTotal - GameCanvas.stepsDone);
                    }

                    setStateLogged(65, "player_fixes.h", 2287);
                    return;
                }
                break;
            }

            case 38:
            {
                // A direct set piece needs setPieceType 3 and at least one of the second or third
                // slots empty. jumpStep then starts at -1332 instead of 0.
                final boolean direct = subState == 3 && (this.team.secondSlot == -1 || this.team.thirdSlot == -1);

                if (direct)
                {
                    this.jumpStep = -1332;
                }
                else
                {
                    this.jumpStep = 0;
                }

                boolean success;

                // Only a team that is not the controlled one rolls an outcome, and only in phase
                // 0. Otherwise the team's stored result from its last roll is reused.
                if (aiState == 0 && this.team != GameCanvas.controlledUnit.team)
                {
                    GameCanvas.rollOutcome();
                    success = GameCanvas.outcome != 3;
                    this.team.lastSucceeded = success;
                }
                else
                {
                    success = this.team.lastSucceeded;
                }

                // successCount counts only phase 0 rolls, so reused results in later phases are
                // not counted twice.
                if (success && aiState == 0)
                {
                    this.team.successCount++;
                }

                if (success)
                {
                    messageTimer = 0;
                    activeTarget = this;

                    // A pending unit is dropped on success unless it is locked.
                    if (dragTarget != null && !keepDrag)
                    {
                        dragTarget = null;
                    }

                    // A kind 3 set piece won by a different team clears the last team. Otherwise
                    // an existing last team is handed to this unit's team.
                    if (GameCanvas.setPieceKind == 3 && GameCanvas.lastTeam != null && GameCanvas.lastTeam != this.team)
                    {
                        GameCanvas.resetLastTeam();
                    }
                    else if (GameCanvas.lastTeam != null)
                    {
                        GameCanvas.lastTeam = this.team;
                    }

                    GameCanvas.replayPending = false;

                    if (this.team == GameCanvas.controlledUnit.team)
                    {
                        GameCanvas.selectUnit(this);

                        // The follow, focus and camera unit is roster slot 8 of the controlled
                        // team. It becomes slot 9 when this unit's index is 8.
                        if (this.index != 8)
                        {
                            final Unit supportUnit = allUnits[GameCanvas.controlledUnit.team.baseIndex + 8];
                            backupLine = supportUnit;
                            rightSupport = supportUnit;
                            leftSupport = supportUnit;
                        }
                        else
                        {
                            final Unit supportUnit = allUnits[GameCanvas.controlledUnit.team.baseIndex + 9];
                            backupLine = supportUnit;
                            rightSupport = supportUnit;
                            leftSupport = supportUnit;
                        }

                        GameCanvas.setCue(240);
                    }

                    if (direct)
                    {
                        startAnimation(this.actionArg + 1, 0);
                    }
                    else if (GameCanvas.orientation == 0)
                    {
                        startAnimation(111, 0);
                    }
                    else
                    {
                        startAnimation(110, 0);
                    }
                }
                else if (direct)
                {
                    startAnimation(this.actionArg + 2, 0);
                }
                else if (GameCanvas.orientation == 0)
                {
                    startAnimation(109, 0);
                }
                else
                {
                    startAnimation(108, 0);
                }

                setStateLogged(66, "player_fixes.h", 2403);
                // The follow-up event is queued only after state 66 has been set.
                GameCanvas.scheduleEvent(this, 0, 40);
                break;
            }

            case 39:
            {
                startAnimation(117, 0);

                // The second-slot holder's action has a different number with the same facing. It
                // therefore replaces the one queued just above rather than being ignored.
                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    startAnimation(116, 0);
                }

                setStateLogged(68, "player_fixes.h", 2440);
                break;
            }

            case 40:
            {
                startAnimation(115, 0);

                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    startAnimation(114, 0);
                }

                setStateLogged(68, "player_fixes.h", 2434);
                break;
            }

            case 41:
            {
                // The alternate celebration uses its own pair of actions for each side.
                if (Player.altCelebration)
                {
                    if (this.team.side == 2)
                    {
                        startAnimation(136, 0);
                    }
                    else
                    {
                        startAnimation(137, 0);
                    }
                }
                else if (this.team.side == 2)
                {
                    startAnimation(80, 0);
                }
                else
                {
                    startAnimation(83, 0);
                }

                setStateLogged(70, "player_fixes.h", 1596);
                GameCanvas.shakeView(0, 4);
                break;
            }

            case 42:
            {
                if (this.team.side == 2)
                {
                    startAnimation(81, 0);
                }
                else
                {
                    startAnimation(83, 0);
                }

                setStateLogged(69, "player_fixes.h", 1616);
                break;
            }

            case 43:
            {
                // Only the first matching slot is cleared. A slot value of -1 means it is empty.
                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    this.team.secondSlot = -1;
                }
                else if (this.team.thirdSlot != -1 && this == allUnits[this.team.thirdSlot])
                {
                    this.team.thirdSlot = -1;
                }

                // When play does not continue, the first-slot holder is left alone. Any other unit
                // clears its target and resets either its own team, when attacking, or the
                // opposing team.
                if (!GameCanvas.continuePlay)
                {
                    if (this.team.firstSlot == this.index)
                    {
                        return;
                    }

                    this.crossLineY = -1;

                    if (this.team.mode == Player.attackingMode)
                    {
                        this.team.reset();
                        return;
                    }

                    this.team.opponent.reset();
                    return;
                }

                standStill();
                setStateLogged(47, "player_fixes.h", 2529);
                break;
            }

            case 44: setStateLogged(71, "player_fixes.h", 2538); break;

            case 45: setStateLogged(74, "player_fixes.h", 2542); break;

            case 46:
            {
                activeTarget = this;
                setStateLogged(3, "player_fixes.h", 1558);
                this.useWalkSpeed();

                if (this.team == GameCanvas.controlledUnit.team)
                {
                    GameCanvas.selectUnit(this);
                    GameCanvas.clearSelection();
                }

                // Zones 3 to 5 always take step 4. Zones 2 and 6 take step 4 only when posX is
                // below 1451. All other zones take step 0.
                if (this.direction > 2 && this.direction < 6)
                {
                    queueStep(4, "player_fixes.h", 1567);
                    return;
                }

                if (this.direction >= 2 && this.direction <= 6)
                {
                    if (this.posX < 1451)
                    {
                        queueStep(4, "player_fixes.h", 1571);
                        return;
                    }

                    queueStep(0, "player_fixes.h", 1573);
                    return;
                }

                queueStep(0, "player_fixes.h", 1569);
                break;
            }

            case 47:
            {
                // These two codes change priority only for units other than the one that raised
                // the event.
                if (this != other)
                {
                    setCoverState(8);
                    return;
                }
                break;
            }

            case 48:
            {
                if (this != other)
                {
                    setCoverState(0);
                    return;
                }
                break;
            }

            case 49:
            {
                GameCanvas.resumeInput();

                // The two reserved units ignore this event. Other units go to state 75 when
                // attacking and to state 76 otherwise.
                if (this != Player.firstReserved)
                {
                    if (this == Player.secondReserved)
                    {
                        return;
                    }

                    if (this.team.mode == Player.attackingMode)
                    {
                        setStateLogged(75, "player_fixes.h", 1550);
                        return;
                    }

                    setStateLogged(76, "player_fixes.h", 1552);
                    return;
                }
                break;
            }

            case 50:
            {
                passHeight = this.jumpHeight;
                // The pass goes to slot 8 of this unit's own roster, using jumpHeight as its
                // duration.
                pendingTarget = allUnits[this.team.baseIndex + 8];

                if (tryPass(true))
                {
                    // A pass that goes through disables shooting and queues event 78.
                    GameCanvas.canShoot = false;

                    if (GameCanvas.orientation == 1)
                    {
                        startAnimation(130, 0);
                    }
                    else
                    {
                        startAnimation(131, 0);
                    }

                    this.statCounts[1]++;
                    setStateLogged(77, "player_fixes.h", 2577);
                    // The event is queued after state 77 is set, with the same ordering as the
                    // set-piece case.
                    GameCanvas.scheduleEvent(this, 1, 78);
                    return;
                }
                break;
            }

            case 51: setStateLogged(79, "player_fixes.h", 2546); break;

            case 52:
            {
                setStateLogged(3, "player_fixes.h", 1526);
                findNeighbors();
                chooseKickOrPass();
                break;
            }

            case 53:
            {
                setStateLogged(3, "player_fixes.h", 1533);
                findNeighbors();
                chooseBehavior();
                break;
            }

            case 54:
            {
                setStateLogged(85, "player_fixes.h", 1520);
                useRunSpeed();
                break;
            }

            case 55:
            {
                setBoostedSpeed(301);
                updateVelocity();
                setStateLogged(46, "player_fixes.h", 1541);
                break;
            }

            case 56: setStateLogged(91, "player_fixes.h", 2535); break;

            case 57:
            {
                this.jumpHeight = 0;
                resetHold();
                setStateLogged(93, "player_fixes.h", 2149);
                break;
            }

            case 58:
            {
                this.jumpHeight = 0;
                setStateLogged(71, "player_fixes.h", 2154);
                break;
            }

            case 60:
            {
                if (this.team.side == 2)
                {
                    startAnimation(159, 0);
                }
                else
                {
                    startAnimation(160, 0);
                }

                setStateLogged(101, "player_fixes.h", 1515);
                break;
            }

            default:
            {
            }
        }
    }

    public final void startAnimation(int actionArg, int facing)
    {
        setAnimation(actionArg, facing, 0);
    }

    /**
     * Re-queuing the action and facing that are already playing does nothing, so the current frame
     * and its timing carry on instead of restarting at frame 0. Any other pair restarts at the
     * given frame and schedules the next frame from GameCanvas.now.
     */
    public final void setAnimation(int actionArg, int facing, int actionTimer)
    {
        if (actionArg == this.actionArg && this.facing == facing)
        {
            return;
        }

        this.actionArg = actionArg;
        this.facing = facing;
        this.actionTimer = actionTimer;
        this.actionStep = GameCanvas.now + animations.getCellDuration(this.actionArg, this.actionTimer);
    }

    // Advances the main animation and fires the frame event, mirrored by the facing bits.
    public final void updateAnimation()
    {
        // The end-of-animation event (code 2) is dispatched while actionTimer still equals the
        // frame count. The wrap back to 0 happens only after that dispatch, so handlers see the
        // finished state.
        if (this.actionStep <= GameCanvas.now)
        {
            this.actionTimer++;

            if (this.actionTimer >= animations.getCellCount(this.actionArg))
            {
                processEventLogged(this, 2, "player_fixes.h", 2682);
            }

            if (this.actionTimer >= animations.getCellCount(this.actionArg))
            {
                this.actionTimer = 0;
            }

            this.actionStep = GameCanvas.now + animations.getCellDuration(this.actionArg, this.actionTimer);
            // Frame events are raised only for units tied to the current play: the active target,
            // the tackler, the team's spotlight unit, or a unit in state 64. partData holds the
            // X offset at eventIndex + 1 and the Y offset at eventIndex + 2.
            final int eventIndex = findBlankFrameOffset(this.actionArg, this.actionTimer);

            if (eventIndex > -1 && (activeTarget == this || this == tackler || this.team.spotlightUnit == this || this.kind == 64))
            {
                GameCanvas.outX = animations.partData[eventIndex + 1];
                GameCanvas.outY = animations.partData[eventIndex + 2];

                // Facing bit 0 mirrors the event offset in X and bit 1 mirrors it in Y. For
                // example, facing 3 with data (40, -12) sends (-40, 12).
                if ((this.facing & 1) > 0)
                {
                    GameCanvas.outX = -GameCanvas.outX;
                }

                if ((this.facing & 2) > 0)
                {
                    GameCanvas.outY = -GameCanvas.outY;
                }

                // GameCanvas.outX and GameCanvas.outY are shared. Event 11 must read them before
                // anything else overwrites them.
                processEventLogged(null, 11, "player_fixes.h", 2742);
            }
        }
    }

    public final void setEffectAnimation(int effectAnim, int effectFacing, int effectFrame)
    {
        if (effectAnim == this.effectAnim && this.effectFacing == effectFacing)
        {
            return;
        }

        this.effectAnim = effectAnim;
        this.effectFacing = effectFacing;
        this.effectFrame = effectFrame;
        this.effectNextFrameTime = GameCanvas.now + markerSet.getCellDuration(this.effectAnim, this.effectFrame);
    }

    // A frame of -1 means the effect animation has finished.
    public final void updateEffectAnimation()
    {
        // An effect frame of -1 stops updates until setEffectAnimation starts a different effect
        // or facing.
        if (this.effectFrame == -1)
        {
            return;
        }

        if (this.effectNextFrameTime <= GameCanvas.now)
        {
            this.effectFrame++;

            // Past the last frame, the effect ends at -1 instead of looping like the main
            // animation.
            if (this.effectFrame >= markerSet.getCellCount(this.effectAnim))
            {
                this.effectFrame = -1;
                return;
            }

            this.effectNextFrameTime = GameCanvas.now + markerSet.getCellDuration(this.effectAnim, this.effectFrame);
        }
    }

    public final void decideAction()
    {
        // From phase 1 on, losing the active target puts the unit straight into state 81.
        if (aiState > 0 && activeTarget == null)
        {
            setStateLogged(81, "player_fixes.h", 2784);
            return;
        }

        if (this.team.mode == Player.attackingMode)
        {
            // With the ball free and this unit chosen to receive it, it steps to the ball unless
            // flag 22 is set.
            if (activeTarget == null && pendingTarget == this && !GameCanvas.hasMatchFlag(22))
            {
                tryStep(GameCanvas.landingX, GameCanvas.landingY, 0, 2);
                return;
            }

            if (this != activeTarget)
            {
                if (activeTarget != null && (activeTarget.kind == 20 || activeTarget.kind == 22))
                {
                    queueStep(this.team.side, "player_fixes.h", 2817);
                    return;
                }

                if (this == lastKicker)
                {
                    approach(GameCanvas.landingX, GameCanvas.landingY);
                    return;
                }

                if (this.aimOffsetX <= -29629)
                {
                    this.aimOffsetX = -27853;
                }
                else if (this.aimOffsetX >= 32531)
                {
                    this.aimOffsetX = -31405;
                }

                // Movement moveFlags is 8, or 12 while an order with a speed (commandCode) is active.
                int moveFlags = 8;

                if (Player.phase > 0 && Player.commandCode != 0)
                {
                    moveFlags = 12;
                }

                // When moveToward reports true during such an order, the order's speed and side
                // are applied, and the unit faces that side.
                if (moveWithFlags(this.aimOffsetX, this.aimOffsetY, moveFlags) && Player.phase > 0 && Player.commandCode != 0)
                {
                    this.setSpeed(Player.commandCode, true);
                    runInDirection(Player.commandSide, Player.commandSide != this.team.side);
                    return;
                }
            }
            else if (GameCanvas.controlledUnit.team != this.team)
            {
                updateAttackAi();
                return;
            }
        }
        else
        {
            chooseNextTarget();
        }
    }

    // Marks the nearest opponent and heads back to his goal side.
    public final void moveToMark()
    {
        GameHelpers.findNearby(this.team.opponent, 15, posX, posY, 0, 0);
        this.opponentSlot = GameCanvas.sortedIndexes[0];
        Unit mark = getMarkedOpponent();
        tryMove(mark.posX, mark.posY + this.team.sideOffset(1332));
    }

    // Neither sprinting nor recovering from a sprint.
    public final boolean isRested()
    {
        return this.sprintState == 0;
    }

    // The lift ends: no more power is added to the hold.
    public final void resetHold()
    {
        this.jumpStep = 0;
    }

    public final void approach(int targetX, int targetY)
    {
        approach(targetX, targetY, 0);
    }

    /**
     * opponentSlot is an index into the opposing team's roster, counted from its baseIndex.
     */
    public final Unit getMarkedOpponent()
    {
        return allUnits[this.team.opponent.baseIndex + this.opponentSlot];
    }

    /**
     * Picks the animation group and mirror flag for the unit's current formation
     * and queues it.
     */
    public final void queueShapeAction() {
        final int groupId;
        final int mirror;
        switch (direction) {
            // Formations 0 to 3 use groups 41 down to 38. Formations 4 to 6 reuse 39 to 41
            // mirrored, so opposite formations share one group.
            case 0: groupId = 41; mirror = 0; break;
            case 1: groupId = 40; mirror = 0; break;
            case 2: groupId = 39; mirror = 0; break;
            case 3: groupId = 38; mirror = 0; break;
            case 4: groupId = 39; mirror = 1; break;
            case 5: groupId = 40; mirror = 1; break;
            case 6: groupId = 41; mirror = 1; break;
            default: groupId = 42; mirror = 0;
        }
        startAnimation(groupId, mirror);
    }

    /**
     * Points the unit at the current target and queues the matching attack
     * animation, which depends on whether the target can be reached.
     */
    public final void prepareTargetAction() {
        GameCanvas.stepToward(posX, posY, activeTarget.posX, activeTarget.posY, moveSpeed);
        velocityX = GameCanvas.outX;
        velocityY = GameCanvas.outY;
        faceDirectionLogged(GameCanvas.directionBetween(this, activeTarget), "player_fixes.h", 2915);
        final int groupId;
        final int mirror;
        switch (direction) {
            // An unreachable target uses the group 21 higher than the reachable one.
            case 0: groupId = canReach(activeTarget) ? 31 : 52; mirror = 0; break;
            case 1: groupId = canReach(activeTarget) ? 30 : 51; mirror = 0; break;
            case 2: groupId = canReach(activeTarget) ? 29 : 50; mirror = 0; break;
            case 3: groupId = canReach(activeTarget) ? 28 : 49; mirror = 0; break;
            case 4: groupId = canReach(activeTarget) ? 29 : 50; mirror = 1; break;
            case 5: groupId = canReach(activeTarget) ? 30 : 51; mirror = 1; break;
            case 6: groupId = canReach(activeTarget) ? 31 : 52; mirror = 1; break;
            default: groupId = canReach(activeTarget) ? 32 : 53; mirror = 0;
        }
        // The flags are cleared on every call and set again only for an unreachable target. ballDead
        // applies only to formations 0, 6 and 7.
        ballDead = false;
        targetUnreachable = false;
        if (!canReach(activeTarget)) {
            targetUnreachable = true;
            if (direction == 0 || direction == 6 || direction == 7) ballDead = true;
        }
        startAnimation(groupId, mirror);
    }

    public final void tryAttack() {
        // States 5 and 41 skip the attack decision entirely.
        if (kind != 5 && kind != 41) {
            if (kind == 90) {
                return;
            }
            retreating = false;
            if (activeTarget == null) {
                return;
            }
            if (pendingTarget != null && pendingTarget == activeTarget) {
                return;
            }
            // Returning while this unit is already tackler stops it from deciding twice in a
            // row.
            if (tackler == this) {
                return;
            }
            tackler = this;
            decideAttack(false);
            return;
        }
    }

    /**
     * Rotates the other unit's direction vector by a quarter turn, scores it
     * and restores it; true if the score is not negative.
     */
    public final boolean canReach(Unit other) {
        int savedX = other.velocityX;
        int savedY = other.velocityY;
        // A quarter turn maps (x, y) to (-y, x).
        other.velocityX = -savedY;
        other.velocityY = savedX;
        int score = crossWith(other);
        // Both components are restored before returning, so the other unit's vector is left
        // unchanged.
        other.velocityX = savedX;
        other.velocityY = savedY;
        if (score >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Both arguments are ignored.
     */
    public final void refreshTarget(String reason, int code) {
        chooseNextTarget();
    }

    public final void chooseNextTarget() {
        if (idleTicks > 0) {
            return;
        }
        setStateLogged(4, "player_fixes.h", 3281);
        if (Player.queueLength > 0) {
            updateAction();
            return;
        }
        // In interactive play, units on the human unit's team skip target ranking entirely.
        if (team == GameCanvas.controlledUnit.team && GameCanvas.isInteractive()) {
            updateAction();
            return;
        }
        if (activeTarget != null) {
            final int dist = GameCanvas.distanceBetween(activeTarget, this);
            // The current nearest unit acts on distance directly, unless the target is in state 1
            // or a lock is held.
            if (this == nearestEnemy && activeTarget.kind != 1 && Player.lockCount == 0 && Player.isLocked == 0) {
                handleDistance(dist);
                return;
            }
            if (nearestEnemy == null) {
                nearestEnemy = activeTarget.getMarkedOpponent();
                // Pick the two neighbouring units of the nearest one, staying inside the list at its ends.
                if (nearestEnemy.listSlot == 0 || nearestEnemy.listSlot == 15) {
                    firstCover = cachedUnits[nearestEnemy.listSlot + 1];
                    secondCover = cachedUnits[nearestEnemy.listSlot + 2];
                } else if (nearestEnemy.listSlot == 14 || nearestEnemy.listSlot == cachedUnits.length - 1) {
                    firstCover = cachedUnits[nearestEnemy.listSlot - 1];
                    secondCover = cachedUnits[nearestEnemy.listSlot - 2];
                } else {
                    firstCover = cachedUnits[nearestEnemy.listSlot - 1];
                    secondCover = cachedUnits[nearestEnemy.listSlot + 1];
                }
                if (Player.isLocked == 0 && Player.lockCount == 0) {
                    engage(activeTarget);
                }
            }
            // Ranking needs both a nearest unit and a target.
            if (nearestEnemy == null || activeTarget == null) {
                return;
            }
            int nearestDist = GameCanvas.distanceBetween(nearestEnemy, activeTarget);
            int firstCoverDist = GameCanvas.distanceBetween(activeTarget, firstCover);
            int secondCoverDist = GameCanvas.distanceBetween(activeTarget, secondCover);
            // Neighbours are re-ranked by their distance to the target, without listing this unit
            // twice.
            if (dist < firstCoverDist && firstCover != this) {
                secondCover = firstCover;
                firstCover = this;
            } else if (dist < secondCoverDist && secondCover != this && firstCover != this) {
                secondCover = this;
            }
            // This is the same close-range rule as handleDistance: within 399 and unlocked, this
            // unit takes over and acts at once.
            if (dist <= 399 && Player.isLocked == 0 && Player.lockCount == 0) {
                nearestEnemy = this;
                idleTicks = 0;
                offsetSlot = -1;
                if (defenceState == 5) {
                    setDefenceStateAt(0, "player_fixes.h", 3412);
                }
                processEventLogged(null, 24, "player_fixes.h", 3413);
                return;
            }
            // Positive priority makes this unit the new nearest one.
            int priority = 0;
            if (canReach(activeTarget)) {
                priority += 1;
            }
            if (nearestEnemy.canReach(activeTarget)) {
                priority += -1;
            } else {
                // The 255 bonus only applies when this unit can reach the target, the nearest one
                // cannot, and the nearest is over 1642 away. It outweighs every later -1, so the
                // target being past its side's line forces a takeover.
                if (priority > 0 && nearestDist > 1642) {
                    if (activeTarget.team.side == 2) {
                        if (activeTarget.posY < 70181) {
                            priority += 255;
                        }
                    } else if (activeTarget.posY > 130693) {
                        priority += 255;
                    }
                }
                // Integer maths: with dist 800, the nearest unit must be more than 1000 away to
                // add a point.
                if (nearestDist > 5 * dist / 4) {
                    priority += 1;
                }
            }
            if (dist <= nearestDist) {
                priority += 1;
            } else {
                priority += -1;
            }
            // Promotion shifts the chain: the old leader becomes secondary, and the old nearest
            // unit becomes leader.
            if (priority > 0) {
                secondCover = firstCover;
                firstCover = nearestEnemy;
                nearestEnemy = this;
            }
            if (Player.lockCount == 0 && Player.isLocked == 0 && this == nearestEnemy && activeTarget.kind == 3) {
                handleDistance(dist);
                return;
            }
        }
        if (this == prevNearestEnemy && this != nearestEnemy) {
            chooseDefenceState();
        }
        updateAction();
    }

    private void handleDistance(int distance) {
        if (distance <= 399) {
            nearestEnemy = this;
            idleTicks = 0;
            offsetSlot = -1;
            if (defenceState == 5) {
                setDefenceStateAt(0, "player_fixes.h", 3532);
            }
            processEventLogged(null, 24, "player_fixes.h", 3533);
            return;
        }
        // From 400 to 1642 the action is forwarded after a random delay. Farther targets are
        // engaged instead.
        if (distance <= 1642) {
            idleTicks = 0;
            offsetSlot = -1;
            scheduleAction(GameCanvas.byDifficulty(150, 50), 24, "player_fixes.h", 3552);
            return;
        }
        engage(activeTarget);
    }

    public final boolean isCounterPair(Unit other) {
        // The check is symmetric: only formations 2 and 6 pair, in either order.
        if (direction == 2 && other.direction == 6 || direction == 6 && other.direction == 2) {
            return true;
        }
        return false;
    }

    public final boolean isBeyondLimit() {
        return isBeyondLimitBy(0);
    }

    /** True if the unit stands past its side's limit line, widened by the margin. */
    public final boolean isBeyondLimitBy(int margin) {
        // Side 2 counts as past the line below 50645, other sides above 150229. A positive margin
        // pushes the line outward, so fewer positions qualify.
        if (team.side == 2) {
            if (posY < 50645 - margin) {
                return true;
            }
        } else if (posY > 150229 + margin) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether to charge the target or strike at it, based on distance,
     * rating and random rolls.
     */
    public final void decideAttack(final boolean force) {
        if (GameCanvas.rollPercent(25)) {
            return;
        }
        // Lock and turn counters are cleared before deciding, so both outcomes start from an
        // unlocked state.
        Player.turnCount = 0;
        Player.lockCount = 0;
        Player ourTeam = this.team;
        this.team.opponent.pointCount = 0;
        ourTeam.pointCount = 0;
        GameCanvas.resetFrame = 0;
        Player.isLocked = 0;
        ballDead = false;
        final int distance = GameCanvas.distanceBetween(this, activeTarget);
        final int closeness;
        final int rating;
        if (distance <= 399) {
            closeness = rating = 100;
        } else {
            // Closeness falls one point per 16.42 distance and adds 35, capped at 100. For
            // example, a distance of 1642 gives 35 and 821 gives 85; 575 or less hits the cap, and
            // beyond 2216 the value goes negative.
            closeness = Math.min(100, 100 - distance * 100 / 1642 + 35);
            rating = computeRating(4);
        }
        // The charge flag is set when a roll of 0 to 100 lands at or under the average of
        // closeness and rating. Line 321 then also sets it whenever the coin flip comes up false.
        int chargeFlag = GameCanvas.randomRange(0, 100) <= ((closeness + rating) >> 1) ? 1 : 0;
        if (!GameCanvas.coinFlip()) chargeFlag = 1;
        // A charge needs all of these: a non-human unit or a set flag, neither buff 6 nor 8, a
        // counter pair or alarm or force, the unit inside its limit line, and lower moveSpeed than
        // the target unless alarm or force overrides.
        if (!retreating && (this != GameCanvas.controlledUnit || chargeFlag != 0)
            && !(GameCanvas.hasMatchFlag(6) || GameCanvas.hasMatchFlag(8))
            && (isCounterPair(activeTarget) || forceChallenge || force) && !isBeyondLimit()
            && (moveSpeed < activeTarget.moveSpeed || forceChallenge || force)) {
            team.pendingOrder++;
            statCounts[2]++;
            Player.startCharge(this, activeTarget);
            return;
        }
        prepareTargetAction();
        setStateLogged(5, "player_fixes.h", 3711);
        // The strike radius is 1065 for the human unit and 399 for others, widened to 1287 when
        // the target cannot be reached.
        int closeRadius = this == GameCanvas.controlledUnit ? 1065 : 399;
        if (!canReach(activeTarget)) {
            closeRadius = 1287;
        }
        // With a roll of 1 to 100, tackleChance works as a percent chance: 0 never passes and
        // 100 or more always passes.
        if ((GameCanvas.randomRange(1, 100) <= tackleChance) && (this != GameCanvas.controlledUnit || chargeFlag != 0)
            && (distance <= closeRadius) && (activeTarget != null)
            && (activeTarget.kind != 1)) {
            if (GameCanvas.heavyCount == 3 && GameCanvas.isFull()) {
                return;
            }
            if (!canReach(activeTarget)) {
                if ((direction == 2 && activeTarget.direction == 6)
                    || (direction == 6 && activeTarget.direction == 2)) {
                    GameCanvas.attackMode = 1;
                    GameCanvas.attackerKind = 1;
                    GameCanvas.attackerX = activeTarget.velocityX;
                    GameCanvas.attackerY = activeTarget.velocityY;
                    GameCanvas.targetX = activeTarget.posX;
                    GameCanvas.targetY = activeTarget.posY;
                    GameCanvas.showBanner(136);
                }
            } else {
                GameCanvas.attackMode = 4;
            }
            if (posX < -25189 || posX > 28091) {
                if (canReach(activeTarget)) {
                    faceDirectionLogged(this.team.side, "player_fixes.h", 3767);
                } else {
                    faceDirectionLogged(this.team.opponent.side, "player_fixes.h", 3769);
                }
                updateVelocity();
            }
            nextState = -1;
            // An idle count of 90 makes chooseNextTarget and updateAttackState return at once
            // until it runs down. The failed path below uses only 6.
            idleTicks = 90;
            activeTarget.processEventLogged(this, 0, "player_fixes.h", 3779);
            GameCanvas.setCue(240);
            Player.lockCount = 1;
            team.pendingOrder++;
            statCounts[2]++;
            return;
        }
        nextState = -1;
        tackler = null;
        idleTicks = 6;
        if (this.team == GameCanvas.controlledUnit.team) {
            GameCanvas.setCue(240);
        }
    }

    public final void updateAttackState() {
        if (idleTicks > 0) return;
        if (this == team.leader && this == activeTarget) return;
        setStateLogged(3, "player_fixes.h", 3825);
        if (activeTarget != this) {
            if (index < 8 || index == 14) setStateLogged(28, "player_fixes.h", 3830);
            if (index == 5 || index == 6) setStateLogged(27, "player_fixes.h", 3833);
        }
        // Side 2 is excluded above formation 4, and side 6 below it.
        if (activeTarget == this && activeTarget == GameCanvas.controlledUnit && !skipMove
            && (team.side != 2 || direction <= 4) && (team.side != 6 || direction >= 4)) {
            // Formations 0 and 4 map to facings 1 and 3 on side 2, and to 7 and 5 otherwise. Other
            // formations face their own number.
            if (direction == 0) {
                if (team.side == 2) {
                    queueStep(1, "player_fixes.h", 3848);
                    return;
                }
                queueStep(7, "player_fixes.h", 3850);
                return;
            }
            if (direction == 4) {
                if (team.side == 2) {
                    queueStep(3, "player_fixes.h", 3855);
                    return;
                }
                queueStep(5, "player_fixes.h", 3857);
                return;
            }
            queueStep(direction, "player_fixes.h", 3862);
            return;
        }
        skipMove = false;
        queueStep(team.side, "player_fixes.h", 3841);
    }

    // Per-frame update: runs the handler for the current action state.
    public final void updateState() {
        // Both calls run on every update before the busy check, so they keep running while the
        // unit is busy.
        stopWhileEventPending();
        updateAi();
        // While busy, the whole state switch is skipped. A busyEndTime equal to the current frame
        // still counts as busy. Both fields are cleared together once it has passed.
        if (busy) {
            if (busyEndTime >= GameCanvas.clock) {
                return;
            }
            busy = false;
            busyEndTime = 0;
        }
        // Nothing follows the switch, so break and return have the same effect here. States
        // without a case, and the empty cases, leave the unit untouched this update.
        switch (kind) {
            case 0:
                {
                    // Without a focus entity there is no slot to walk to, so the slot is released
                    // (-1) and the unit falls back to the attack handler.
                    if (Player.focusEntity == null) {
                        idleTicks = 0;
                        offsetSlot = -1;
                        updateAttackState();
                        return;
                    }
                    // slotOffsets stores x,y pairs, so slot n reads entries 2n and 2n+1; slot 2
                    // reads offsets[4] and offsets[5]. formationSlot must be 0 or more here, since
                    // -1 would index -2.
                    int offset = offsetSlot << 1;
                    Entity focus = Player.focusEntity;
                    int slotX = focus.posX + Player.slotOffsets[offset];
                    // Only the y part goes through team.orient, so the y offset and the extra 4096
                    // flip with the team while x offsets stay as stored.
                    int slotY = focus.posY + team.sideOffset(Player.slotOffsets[offset + 1]) + team.sideOffset(4096);
                    if (tryStep(slotX, slotY, 888, 6)) {
                        posX = slotX;
                        posY = slotY;
                        setBoostedSpeed(430);
                        setStateLogged(14, "player_fixes.h", 4076);
                        return;
                    }
                    break;
                }
            case 1:
                // The follower copies the lead's position and velocity so both move as one. With
                // no lead it only stops.
                if (tackler != null) {
                    posX = tackler.posX;
                    posY = tackler.posY;
                    velocityX = tackler.velocityX;
                    velocityY = tackler.velocityY;
                }
                clearSpeed();
                return;
            case 2:
                return;
            case 3:
                updateAttackState();
                return;
            case 4:
                if (team.id == Player.activeId) {
                    processEventLogged(null, 15, "player_fixes.h", 4236);
                    return;
                }
                refreshTarget("player_fixes.h", 4238);
                return;
            case 5:
                return;
            case 6:
                updateSetPiece();
                return;
            case 7:
                // States 7, 8 and 102 form a loop. In special mode a unit whose side is not the
                // active side goes to 102, and 102 returns it to 7 once the sides match.
                if (Player.specialMode && Player.activeSide != team.side) {
                    setStateLogged(102, "player_fixes.h", 4258);
                    return;
                }
                if (approach(Player.focusEntity.posX, Player.focusEntity.posY + team.sideOffset(4096), 40)) {
                    setStateLogged(8, "player_fixes.h", 4278);
                    if (team == GameCanvas.controlledUnit.team) {
                        GameCanvas.selectUnit(this);
                        return;
                    }
                }
                break;
            case 8:
                if (Player.specialMode && Player.activeSide != team.side) {
                    setStateLogged(102, "player_fixes.h", 4376);
                    return;
                }
                if (Player.phase > 0) {
                    int targetY = Player.focusEntity.posY + team.sideOffset(4096);
                    setSpeed(Player.pace, true);
                    moveToward(posX, targetY, 888, 8, 0, -1, 3);
                }
                // && binds tighter than ||. This breaks unless the team is the active one and at
                // least one of phase 3, stage 5 or eventState 2 holds.
                if (Player.phase != 3 && Player.stage != 5 && Player.eventState != 2 || team.id != Player.activeId) {
                    break;
                }
                if (Player.specialMode) {
                    team.areaCounter++;
                } else if (Player.stage == 5) {
                    team.areaCounter++;
                } else {
                    team.lootCount++;
                }
                setStateLogged(35, "player_fixes.h", 4426);
                return;
            case 9:
                if (GameCanvas.distanceBetween(Player.focusEntity, this) > 2048) {
                    updateAttackState();
                    return;
                }
                break;
            case 10:
                return;
            case 13:
                clearAttackers();
                return;
            case 14:
                {
                    int offset = offsetSlot << 1;
                    Entity focus = Player.focusEntity;
                    int baseDist = 0;
                    // During a phase, every unit but the lead stands 177 further along the team's
                    // orientation. The lead unit, and every unit when phase is 0, use the bare
                    // slot offset.
                    if (Player.phase > 0 && this != tackler) {
                        baseDist = 177;
                    }
                    int tx = focus.posX + Player.slotOffsets[offset];
                    int ty = focus.posY + team.sideOffset(Player.slotOffsets[offset + 1]) + team.sideOffset(baseDist);
                    if (tryStep(tx, ty, 444, 3)) {
                        // When flag 2 is set, arrival starts a scene transition instead of
                        // settling. The flag is cleared and Player.remaining decremented, so one
                        // set flag gives one transition.
                        if (hasFlag(2)) {
                            GameCanvas.controlledUnit.team.clearState();
                            if (getRemaining() >= 44400) {
                                GameCanvas.goalKickChosen = 0;
                                Player.selectedUnit = this;
                            } else {
                                // markDepth follows posY above a floor. posY 72845 gives 72845 -
                                // 50645 = 22200, the same value the lower branch sets, and posY
                                // 100000 gives 49355. Above 128029 the fixed value -21312 is used.
                                if (posY < 72845) {
                                    GameCanvas.markDepth = 22200;
                                } else if (posY > 128029) {
                                    GameCanvas.markDepth = -21312;
                                } else {
                                    GameCanvas.markDepth = posY - 50645;
                                }
                                // cachedUnits must hold at least baseIndex + 10 entries for the
                                // opponent.
                                lastEnemy = allUnits[team.opponent.baseIndex + 9];
                                GameCanvas.goalKickChosen = 1;
                            }
                            GameCanvas.stoppageKind = 4;
                            GameCanvas.changeState(false, 3);
                            pendingOrder = -1;
                            clearFlag(2);
                            Player.remaining--;
                            return;
                        }
                        setStateLogged(2, "player_fixes.h", 4178);
                        posX = tx;
                        posY = ty;
                        // With a phase running the unit is passed to takeFreeSlot; otherwise sendToOpenPlay is
                        // called with it.
                        if (Player.phase > 0) {
                            team.takeFreeSlot(this);
                        } else {
                            team.sendToOpenPlay(this);
                        }
                        if (team == GameCanvas.controlledUnit.team) {
                            // The 1451 test picks which side of the focus counts. Above it the
                            // unit needs posX at or below the focus x, otherwise at or above. No
                            // tact flag is set when the controlled unit is the team's guard.
                            if (Player.focusEntity.posX > 1451) {
                                if (posX <= Player.focusEntity.posX && GameCanvas.controlledUnit != team.guard) {
                                    GameCanvas.selectUnit(this);
                                    return;
                                }
                                break;
                            }
                            if (posX >= Player.focusEntity.posX && GameCanvas.controlledUnit != team.guard) {
                                GameCanvas.selectUnit(this);
                                return;
                            }
                        }
                    }
                    break;
                }
            case 15:
                return;
            case 16:
                return;
            case 17:
                return;
            case 18:
                return;
            case 23:
                {
                    // With an active target, a unit of the same team ends through updateAttackState
                    // and one of another team abandons. Either way its target slot is released first.
                    if (activeTarget != null) {
                        crossLineY = -1;
                        if (team != activeTarget.team) {
                            refreshTarget("player_fixes.h", 5413);
                            return;
                        }
                        updateAttackState();
                        return;
                    }
                    tryMove(GameCanvas.landingX, GameCanvas.landingY);
                    if (GameCanvas.roundCount >= 2 && GameCanvas.pendingRounds < 2) {
                        return;
                    }
                    break;
                }
            case 24:
                return;
            case 26:
                // Pre-decrement: defenceState 1 expires on this call and 3 on the third call. A value
                // already at 0 or below expires at once.
                if (--idleTicks <= 0) {
                    offsetSlot = -1;
                    clearFlag(0);
                    // A nextState of -1 sends the unit into kickToTouch (state 41). Any other value
                    // is decided by activeTarget.
                    if (nextState == -1) {
                        setStateLogged(41, "player_fixes.h", 4521);
                        getUp();
                        return;
                    }
                    if (activeTarget == null) {
                        setStateLogged(81, "player_fixes.h", 4526);
                        return;
                    }
                    if (activeTarget.team == team) {
                        updateAttackState();
                        return;
                    }
                    crossLineY = -1;
                    refreshTarget("player_fixes.h", 4534);
                    return;
                }
                break;
            case 27:
                followFormation();
                return;
            case 28:
                joinSupportLine();
                return;
            case 29:
                if (approach(Player.goalX + 3072, Player.goalY, 8)) {
                    Player.stage = 6;
                    setStateLogged(30, "player_fixes.h", 4553);
                    startAnimation(97, 0);
                    return;
                }
                break;
            case 30:
                return;
            case 35:
                {
                    if (Player.phase <= 0 && Player.eventState <= 0 && Player.stage <= 0) {
                        break;
                    }
                    // Depth past the focus grows with team level: below 4 uses 1280, levels 4 and
                    // 5 use 1792, 6 and above 2304. Special mode overrides all of them with 3072.
                    int targetY = Player.focusEntity.posY + team.sideOffset(2304);
                    if (team.level < 4) {
                        targetY = Player.focusEntity.posY + team.sideOffset(1280);
                    } else if (team.level < 6) {
                        targetY = Player.focusEntity.posY + team.sideOffset(1792);
                    }
                    if (Player.specialMode) {
                        targetY = Player.focusEntity.posY + team.sideOffset(3072);
                    }
                    // A pace of 0 is replaced with 430. Any other pace is doubled, e.g. 200
                    // becomes 400.
                    if (Player.phase > 0) {
                        if (Player.pace == 0) {
                            setSpeed(430, true);
                        } else {
                            setSpeed(Player.pace << 1, true);
                        }
                        updateVelocity();
                    }
                    int ydiff = Math.abs(posY - targetY);
                    // With a running pace, being within 888 of targetY counts as arrived, and
                    // moveToward is not called at all because || short-circuits. Otherwise arrival
                    // is whatever moveToward reports.
                    if (Player.phase > 0 && Player.pace != 0 && ydiff < 888 || moveToward(posX, targetY, 888, 8, 0, -1, Player.phase > 0 && Player.pace != 0 ? 3 : 0)) {
                        if (Player.phase > 0) {
                            // Once the phase end time has passed the unit does not settle. The
                            // controlled team resumes and any other team picks a new behavior.
                            if ((int) GameCanvas.clock >= Player.phaseEndTime) {
                                if (team != GameCanvas.controlledUnit.team) {
                                    selectBehavior();
                                    return;
                                }
                                team.resume("player_fixes.h", 4338);
                                return;
                            }
                            setSpeed(Player.pace, true);
                            updateVelocity();
                        }
                        // The controlled team keeps walking at pace while a phase is running and
                        // unresolved. Every other case settles into state 33.
                        if (Player.phase != 0 && !Player.resolved && team == GameCanvas.controlledUnit.team) {
                            break;
                        }
                        clearSpeed();
                        updateVelocity();
                        setStateLogged(33, "player_fixes.h", 4353);
                        if (preferredSide == 0) {
                            faceDirectionLogged(5, "player_fixes.h", 4355);
                        } else {
                            faceDirectionLogged(1, "player_fixes.h", 4357);
                        }
                        if (team.side == 2) {
                            startAnimation(69, 0);
                            return;
                        }
                        startAnimation(162, 0);
                        return;
                    }
                    break;
                }
            case 36:
                // jumpStep drops by moveSpeed on every update. The unit stops only once it goes below
                // zero, so exactly 0 keeps it in state 36.
                jumpStep -= moveSpeed;
                if (jumpStep < 0) {
                    clearSpeed();
                    return;
                }
                break;
            case 37:
                return;
            case 39:
                // accuracy 0 to 3 pick four stations around lastEnemy, whose own team
                // orient turns the y offsets. lastEnemy must be set. The per-unit
                // offsetX/offsetY are added afterwards.
                if (accuracy == 0) {
                    destX = lastEnemy.posX - 2664;
                    destY = lastEnemy.posY;
                } else if (accuracy == 1) {
                    destX = lastEnemy.posX - 1332;
                    destY = lastEnemy.posY + lastEnemy.team.sideOffset(1332);
                } else if (accuracy == 2) {
                    destX = lastEnemy.posX + 666;
                    destY = lastEnemy.posY + lastEnemy.team.sideOffset(2664);
                } else if (accuracy == 3) {
                    destX = lastEnemy.posX + 2664;
                    destY = lastEnemy.posY + lastEnemy.team.sideOffset(666);
                }
                destX += aimOffsetX;
                destY += aimOffsetY;
                if (tryStep(destX, destY, 222, 0)) {
                    holdAtStation();
                    return;
                }
                break;
            case 40:
                // Waits until busyEndTime, then hands the queued state on. busyEndTime is cleared
                // first so the same deadline is not reused.
                if ((int) GameCanvas.clock >= busyEndTime) {
                    busyEndTime = 0;
                    processEventLogged(null, nextState, "player_fixes.h", 4042);
                    return;
                }
                break;
            case 42:
                return;
            case 43:
                return;
            case 46:
                {
                    // Special stages move with a shorter step (310, mode 9) than the usual 888,
                    // mode 11.
                    int stepDist = 888;
                    int stepMode = 11;
                    if (GameCanvas.specialStage) {
                        stepDist = 310;
                        stepMode = 9;
                    }
                    // Snap straight to the destination when skipping ahead
                    if (GameCanvas.fastForward && GameCanvas.skipAllowed || GameCanvas.snapTime != -1 && (int) GameCanvas.clock > GameCanvas.snapTime) {
                        posX = destX;
                        posY = destY;
                        prevPosX = posX;
                        prevPosY = posY;
                    }
                    if (tryStep(destX, destY, stepDist, stepMode)) {
                        GameCanvas.moveCount++;
                        setStateLogged(47, "player_fixes.h", 4683);
                        if (GameCanvas.specialStage) {
                            if (!isWithinPositionLimit(GameCanvas.positionLimit)) {
                                if (team.side == 2) {
                                    chooseAnimation(148, 0);
                                    return;
                                }
                                chooseAnimation(152, 0);
                                return;
                            }
                            if (path != 1) {
                                setStateLogged(59, "player_fixes.h", 4716);
                                if (GameCanvas.direction == 0) {
                                    playAnimation(119);
                                    return;
                                }
                                chooseAnimation(118, 1);
                                return;
                            }
                            if (team == GameCanvas.leadTeam) {
                                GameCanvas.setCue(240);
                                activeTarget = this;
                                if (team == GameCanvas.controlledUnit.team) {
                                    GameCanvas.selectUnit(this);
                                }
                                // The deadline set here is what state 59 waits on before it queues
                                // action 122 or 123.
                                cooldownEnd = (int) GameCanvas.clock + 2000;
                                setStateLogged(59, "player_fixes.h", 4736);
                                if (GameCanvas.direction == 0) {
                                    playAnimation(120);
                                    return;
                                }
                                playAnimation(121);
                                return;
                            }
                            setStateLogged(59, "player_fixes.h", 4745);
                            if (team != GameCanvas.controlledUnit.team) {
                                chooseAnimation(119, 1);
                                return;
                            }
                            chooseAnimation(118, 0);
                            return;
                        }
                    }
                    break;
                }
            case 49:
                // States 49 and 50 approach the mark in two legs: first to the mark x at depth
                // 3108, then 2220 further along the team's orientation at the same depth.
                if (tryMoveTo(GameCanvas.markX, GameCanvas.markY + team.sideOffset(3108), 888, 6, 7)) {
                    setStateLogged(50, "player_fixes.h", 4762);
                    return;
                }
                break;
            case 50:
                if (tryMoveTo(GameCanvas.markX + team.sideOffset(2220), GameCanvas.markY + team.sideOffset(3108), 888, 6, 4)) {
                    clearSpeed();
                    if (team.side == 2) {
                        playAnimation(102);
                    } else {
                        playAnimation(103);
                    }
                    setStateLogged(51, "player_fixes.h", 4776);
                    // markReached is set only after the second leg arrives. State 51 then calls
                    // playAnimation with the side's id on every update.
                    GameCanvas.markReached = true;
                    return;
                }
                break;
            case 51:
                if (team.side == 2) {
                    playAnimation(102);
                    return;
                }
                playAnimation(103);
                return;
            case 53:
                if (tryStep(GameCanvas.markX, GameCanvas.markY, 888, 0)) {
                    guarding = false;
                    activeTarget = this;
                    // The multiplication runs first, so integer division truncates once: markValue
                    // 250 gives 7750 / 100 = 77. Values above about 69 million overflow int in the
                    // product.
                    chargeMeter = GameCanvas.markValue * 31 / 100;
                    onMarkReached();
                    return;
                }
                break;
            case 56:
                if (team.opponent.leader == null) {
                    return;
                }
                // subState 0 trails the opponent leader. Otherwise the unit follows another
                // unit's activeTarget or the game target point. Reaching activeTarget == this ends
                // the follow through updateAttackState.
                if (subState == 0) {
                    tryMove(team.opponent.leader.posX, team.opponent.leader.posY + team.sideOffset(1332));
                } else if (activeTarget != null && activeTarget != this) {
                    tryMove(activeTarget.posX, activeTarget.posY + team.sideOffset(1332));
                } else {
                    tryMove(GameCanvas.landingX, GameCanvas.landingY);
                }
                if (activeTarget == this) {
                    GameCanvas.logEvent("player_fixes.h", 4032);
                    updateAttackState();
                    return;
                }
                break;
            case 58:
                if (cooldownEnd < (int) GameCanvas.clock) {
                    GameCanvas.markDepth = 22200;
                    GameCanvas.running = false;
                    GameCanvas.setScreen(14);
                    return;
                }
                break;
            case 59:
                if (activeTarget != null && path == 1) {
                    if (activeTarget != this) {
                        return;
                    }
                    // Fires only when moveCount equals 30 and at least 2000 have passed since
                    // state 46 set cooldownEnd.
                    if (GameCanvas.moveCount == 30 && (int) GameCanvas.clock >= cooldownEnd) {
                        jumpHeight = 0;
                        if (GameCanvas.direction == 0) {
                            startAnimation(122, 0);
                            return;
                        }
                        startAnimation(123, 0);
                        return;
                    }
                }
                break;
            case 61:
                updateJumpHeight();
                // There is no return here. If the jumpHeight check below also passes, action 38 is
                // forwarded twice in the same update.
                if (aiState == 1 && GameCanvas.counter >= phaseEnd) {
                    team.playActive = true;
                    processEventLogged(null, 38, "player_fixes.h", 4995);
                }
                // 9728 is 38 << 8, the same margin state 65 uses in combat phase 0.
                if (jumpHeight + 9728 >= GameCanvas.jumpLimit) {
                    processEventLogged(null, 38, "player_fixes.h", 5004);
                    return;
                }
                break;
            case 62:
                {
                    int offsetX = 133;
                    int formationAnim = 118;
                    if (GameCanvas.direction == 1) {
                        offsetX = -133;
                        formationAnim = 119;
                    }
                    // The team's second leader takes the opposite offset and the other animation.
                    if (team.secondSlot != -1 && this == allUnits[team.secondSlot]) {
                        offsetX = -offsetX;
                        formationAnim = 119;
                        if (GameCanvas.direction == 1) {
                            formationAnim = 118;
                        }
                    }
                    int formationUnitIndex = team.firstSlot;
                    if (aiState == 1) {
                        if (tryStep(rallyX - offsetX, rallyY, 222, 39)) {
                            clearSpeed();
                            posX = rallyX - offsetX;
                            playAnimation(formationAnim);
                            setStateLogged(63, "player_fixes.h", 4944);
                            return;
                        }
                        break;
                    }
                    if (tryStep(allUnits[formationUnitIndex].posX + offsetX, allUnits[formationUnitIndex].posY, 222, 39)) {
                        clearSpeed();
                        posX = allUnits[formationUnitIndex].posX - offsetX;
                        playAnimation(formationAnim);
                        setStateLogged(63, "player_fixes.h", 4955);
                        return;
                    }
                    break;
                }
            case 63:
                // Both leaders must have reached 63 before either moves on, and they are forwarded
                // to 36 together. team.secondSlot and team.thirdSlot are checked for -1 before indexing.
                if (aiState == 0 && team.secondSlot != -1 && allUnits[team.secondSlot].kind == 63 && team.thirdSlot != -1 && allUnits[team.thirdSlot].kind == 63) {
                    allUnits[team.secondSlot].processEventLogged(null, 36, "player_fixes.h", 4965);
                    allUnits[team.thirdSlot].processEventLogged(null, 36, "player_fixes.h", 4966);
                    return;
                }
                break;
            case 65:
                {
                    updateJumpHeight();
                    // The margin is shifted by 8: phase 0 needs 38 << 8 = 9728 of headroom, and
                    // phase 1 needs 60 << 8 = 15360.
                    int margin = aiState == 0 ? 38 : 60;
                    // Unlike state 61, the alert fires only on the update where counter equals
                    // phaseEnd exactly.
                    if (aiState == 1 && GameCanvas.counter == phaseEnd) {
                        team.playActive = true;
                        processEventLogged(null, 38, "player_fixes.h", 5025);
                    }
                    if (jumpHeight + (margin << 8) >= GameCanvas.jumpLimit) {
                        processEventLogged(null, 38, "player_fixes.h", 5032);
                        return;
                    }
                    break;
                }
            case 66:
                updateJumpHeight();
                return;
            case 67:
                // Outside special stages, combat phase 0 without mode 3 leaves this state inert.
                if (!GameCanvas.specialStage && aiState == 0 && !GameCanvas.hasMatchFlag(3)) {
                    return;
                }
                if (team.playActive) {
                    Unit carrier;
                    // With no active carrier, this unit takes the role and its jumpHeight is zeroed,
                    // so the handoff below runs on this same update.
                    if (team.firstSlot == -1) {
                        carrier = this;
                        jumpHeight = 0;
                    } else {
                        carrier = allUnits[team.firstSlot];
                    }
                    if (carrier == this && jumpHeight <= 0) {
                        GameCanvas.pendingEvents = 0;
                        GameCanvas.scheduleEvent(this, 0, 43);
                        processEventLogged(null, 43, "player_fixes.h", 5102);
                        processEventLogged(null, 43, "player_fixes.h", 5128);
                        team.firstSlot = -1;
                        if (carrier == activeTarget) {
                            // Side 2 leaves the field past y 150229 and side 6 below 50645. No
                            // other side ever counts as leaving.
                            boolean leavingField = team.side == 2 && posY > 150229 || team.side == 6 && posY < 50645;
                            if (leavingField) {
                                team.stop();
                                GameCanvas.logEvent("player_fixes.h", 5151);
                                GameCanvas.stoppageKind = 3;
                                GameCanvas.changeState(false, 26);
                                return;
                            }
                            if (aiState == 1) {
                                onCatchLanded();
                            } else {
                                carrier.team.stop();
                                Player.assign(null, carrier, 1);
                            }
                        }
                        // Control passes to the enemy team after the carrier runs out. During
                        // phase 0 the update stops here after logging.
                        GameCanvas.playerTeam = GameCanvas.enemyTeam;
                        GameCanvas.refreshControlledUnit();
                        if (Player.phase == 0) {
                            GameCanvas.logEvent("player_fixes.h", 5197);
                            return;
                        }
                        break;
                    }
                } else if (jumpHeight <= 0) {
                    processEventLogged(null, 43, "player_fixes.h", 5212);
                    GameCanvas.scheduleEvent(this, 0, 43);
                    GameCanvas.playerTeam = GameCanvas.enemyTeam;
                    GameCanvas.shiftX = 0;
                    GameCanvas.shiftY = 0;
                    team.firstSlot = -1;
                    if (team.opponent.firstSlot == -1) {
                        GameCanvas.refreshControlledUnit();
                    }
                    GameCanvas.logEvent("player_fixes.h", 5253);
                    return;
                }
                updateJumpHeight();
                return;
            case 69:
                updateSetPiece();
                return;
            case 70:
                updateSetPiece();
                return;
            case 71:
                slowDown(43);
                updateVelocity();
                if (jumpStep <= 0) {
                    // The queued action depends on rank against the opponent, and the second
                    // argument is 1 or 0 at random. The three comparisons cover every case, so one
                    // branch always matches.
                    if (team.rank > team.opponent.rank) {
                        startAnimation(GameCanvas.randomRange(132, 132), GameCanvas.randomRange(0, 1) == 1 ? 1 : 0);
                    } else if (team.rank < team.opponent.rank) {
                        startAnimation(GameCanvas.randomRange(133, 134), GameCanvas.randomRange(0, 1) == 1 ? 1 : 0);
                    } else if (team.rank == team.opponent.rank) {
                        startAnimation(GameCanvas.randomRange(0, 1) == 1 ? 133 : 134, GameCanvas.randomRange(0, 1) == 1 ? 1 : 0);
                    }
                    setStateLogged(38, "player_fixes.h", 5345);
                    return;
                }
                break;
            case 74:
                slowDown(86);
                updateVelocity();
                if (jumpStep <= 0) {
                    clearAttackers();
                    // Proceeds only if the state is still 74 after clearAttackers has run.
                    if (activeTarget == this && kind == 74) {
                        setStateLogged(47, "player_fixes.h", 5400);
                        GameCanvas.setScreen(17);
                        return;
                    }
                }
                break;
            case 75:
                return;
            case 76:
                return;
            case 78:
                actionTimer--;
                return;
            case 79:
                slowDown(86);
                updateVelocity();
                if (jumpStep <= 0) {
                    if (team.side == 2) {
                        if (this == activeTarget) {
                            chooseAnimation(155, 0);
                        } else {
                            chooseAnimation(148, 0);
                        }
                    } else if (this == activeTarget) {
                        chooseAnimation(156, 0);
                    } else {
                        chooseAnimation(152, 0);
                    }
                    setStateLogged(47, "player_fixes.h", 5383);
                    return;
                }
                break;
            case 83:
                {
                    int offsetX = 133;
                    int formationAnim = 118;
                    if (team.secondSlot != -1 && this == allUnits[team.secondSlot]) {
                        offsetX = -133;
                        formationAnim = 119;
                    }
                    if (tryStep(rallyX - offsetX, rallyY, 222, 39)) {
                        clearSpeed();
                        posX = rallyX - offsetX;
                        posY = rallyY;
                        playAnimation(formationAnim);
                        setStateLogged(82, "player_fixes.h", 4888);
                        return;
                    }
                    break;
                }
            case 85:
                if (activeTarget != null && activeTarget.team == team) {
                    tryStep(activeTarget.posX, activeTarget.posY - 4440, 888, 1);
                    return;
                }
                setStateLogged(3, "player_fixes.h", 4002);
                return;
            case 86:
                if (tryStep(destX, destY, 888, 128)) {
                    destX = posX;
                    // After each arrival x stays put. The next y is 128320 when within 8880 of the
                    // goal, else 150229.
                    if (GameCanvas.distanceToGoal(posY, team) < 8880) {
                        destY = 128320;
                        return;
                    }
                    destY = 150229;
                    return;
                }
                break;
            case 87:
                if (tryStep(destX, destY, 888, 256)) {
                    return;
                }
                if (this != activeTarget) {
                    return;
                }
                // Every 2 seconds step to the next tracked unit, bouncing between the index bounds
                if ((int) GameCanvas.clock > GameCanvas.sweepTime) {
                    if (GameCanvas.sweepDown) {
                        GameCanvas.sweepIndex--;
                        // The turn is tested one step ahead, so sweepIndex touches both bounds. With
                        // min 2, max 4 and a start at 3 going down, it visits 2, 3, 4, 3, 2. The
                        // start must lie within the bounds, since cachedUnits is indexed with it.
                        if (GameCanvas.sweepIndex - 1 < GameCanvas.sweepMin) {
                            GameCanvas.sweepDown = false;
                        }
                    } else {
                        GameCanvas.sweepIndex++;
                        if (GameCanvas.sweepIndex + 1 > GameCanvas.sweepMax) {
                            GameCanvas.sweepDown = true;
                        }
                    }
                    Unit next = allUnits[GameCanvas.sweepIndex];
                    backupLine = next;
                    pendingTarget = next;
                    leftSupport = next;
                    rightSupport = next;
                    startPass();
                    GameCanvas.sweepTime = (int) GameCanvas.clock + 2000;
                    return;
                }
                break;
            case 88:
                busy = false;
                if (tryStep(destX, destY, 888, 256)) {
                    // The unit runs back and forth across x 1451, between -29629 and 32531 at its
                    // current y. busy is cleared on every update so the busy gate never holds it.
                    if (posX > 1451) {
                        destX = -29629;
                    } else {
                        destX = 32531;
                    }
                    destY = posY;
                }
                break;
            case 91:
                return;
            case 92:
                if (tryStep(destX, destY, 532, 41)) {
                    clearSpeed();
                    faceDirectionLogged(0, "player_fixes.h", 3942);
                    updateVelocity();
                    startAnimation(GameCanvas.randomRange(0, 0), 0);
                    setStateLogged(47, "player_fixes.h", 3945);
                    return;
                }
                break;
            case 93:
                slowDown(43);
                updateVelocity();
                if (jumpStep <= 0) {
                    return;
                }
                break;
            case 94:
                slowDown(43);
                if (jumpStep <= 0) {
                    jumpStep = 0;
                    if (this == activeTarget) {
                        chooseAnimation(155, 0);
                    } else {
                        chooseAnimation(148, 0);
                    }
                }
                updateVelocity();
                return;
            case 95:
                if (tryStep(destX, destY, 0, 3)) {
                    return;
                }
                break;
            case 96:
                if (jumpStep > 0) {
                    jumpStep = 0;
                    clearAttackers();
                    return;
                }
                break;
            case 97:
                if (activeTarget == null) {
                    return;
                }
                if (tryStep(activeTarget.posX, activeTarget.posY, 532, 3)) {
                    tryAttack();
                    return;
                }
                break;
            case 98:
                if (activeTarget != null && GameCanvas.distanceBetween(this, activeTarget) <= 1642) {
                    tryAttack();
                    return;
                }
                break;
            case 102:
                {
                    if (Player.activeSide == team.side) {
                        setStateLogged(7, "player_fixes.h", 3908);
                        return;
                    }
                    // Keeps stepping toward 3072 past the enemy team's x, at Player.depth along
                    // its own orientation, until the sides match again.
                    int tx = GameCanvas.enemyTeam.posX + 3072;
                    int ty = GameCanvas.enemyTeam.posY + team.sideOffset(Player.depth);
                    setSpeed(Player.pace, true);
                    updateVelocity();
                    tryStep(tx, ty, 0, 527);
                    return;
                }
            default:
                break;
        }
    }

    // On the mark with the charge it sets: the unit stops, faces up the pitch and kicks.
    public final void onMarkReached() {
        clearSpeed();
        faceDirection(team.side);
        startChargedKick();
    }

    // At its station beside lastEnemy the unit stops, turns to it and holds (state 10).
    public final void holdAtStation() {
        clearSpeed();
        standStill();
        faceDirection(GameCanvas.directionBetween(this, lastEnemy));
        setActionState(10);
    }

    // Only the units up to the gate's number go through it.
    public final boolean isWithinPositionLimit(int positionLimit) {
        return isPositionAtMost(positionLimit);
    }

    // The tackler and the challenger let go of the holder.
    public final void clearAttackers() {
        if (this != activeTarget) {
            return;
        }
        tackler = null;
        nearestEnemy = null;
    }

    // Walks to formation slot number slot beside the focus, as states 0 and 14 do.
    public final void moveToSlot(int slot) {
        int offset = slot << 1;
        Entity focus = Player.focusEntity;
        tryStep(focus.posX + Player.slotOffsets[offset], focus.posY + team.sideOffset(Player.slotOffsets[offset + 1]), 888, 6);
    }


    // Only the current positions are compared; the previous ones are ignored.
    public final boolean isWithinRange(int prevX, int prevY, int x, int y, int otherPrevX, int otherPrevY, int otherX, int otherY) {
        if (GameCanvas.distance(x - otherX, y - otherY) < 1024) {
            return true;
        }
        return false;
    }

    // Picks free teammates in state 3 to the left (leftSupport) and right (rightSupport) of this unit.
    public final void findNeighbors() {
        // Both picks are cleared first, so a failed search leaves no stale candidate.
        rightSupport = null;
        leftSupport = null;
        int slotIndex = team.baseIndex;
        int upperBound = slotIndex + 15;

        // Scans the 15 slots of this team. leftSupport ends as the last left-side match in slot
        // order, and rightSupport as the first right-side match, since the loop stops there. Units
        // at the same mapX are never picked.
        for (; slotIndex < upperBound; ++slotIndex) {
            Unit other = cachedUnits[slotIndex];
            if (other.partner == null && other != this && other.kind == 3 && canPassTo(other)) {
                if (other.posX < posX) {
                    leftSupport = other;
                } else if (other.posX > posX) {
                    rightSupport = other;
                    return;
                }
            }
        }

    }

    public final void updateUnit() {
        // Every condition must hold for this unit to claim the hold: no current holder, tick at
        // least 17, no vertical offset, no replay or overlay, and ball height at most 9728. The
        // unit must also be close to the ball by map or grid distance.
        if (activeTarget == null && GameCanvas.tick >= 17 && !pickupBlocked && idleTicks == 0 && !GameCanvas.isReplaying() && GameCanvas.interactUnit == null && closestAlly != this && GameCanvas.ballHeight <= 9728 && (this.isWithinRange(posX - velocityX, posY - velocityY, posX, posY, GameCanvas.ballPrevX, GameCanvas.ballPrevY, GameCanvas.ball.posX, GameCanvas.ball.posY) || GameCanvas.distance(GameCanvas.ball.screenX - screenX, GameCanvas.ball.screenY - screenY) <= 10)) {

            // A ball aimed at a teammate, or at nobody, is taken outright. One aimed at an
            // opponent's receiver is taken only if rollIntercept succeeds.
            if (closestAlly == null || closestAlly.team == team || this.rollIntercept()) {

                GameCanvas.project(posX, posY);
                GameCanvas.setViewShift(88 * 256 - GameCanvas.outX + GameCanvas.targetSx, 102 * 256 - GameCanvas.outY + GameCanvas.targetSy);

                GameCanvas.lookIndex = GameCanvas.prevLookIndex = GameCanvas.targetLookIndex = direction * 2;
                GameCanvas.cameraTarget = this;
                GameCanvas.lockedPan = false;
                if (GameCanvas.isInteractive()) {
                    endBallContest();
                }

                activeTarget = this;

                activeTarget.useWalkSpeed();
                boolean retreat = rollKnockOn();
                // A manual override direction applies only to a pass between teammates of the
                // controlled team. It is used once, then zeroed.
                if (closestAlly != null && team == GameCanvas.controlledUnit.team && team == closestAlly.team && Player.overrideDirection != 0) {
                    this.queueStep(Player.overrideDirection, "player_fixes.h", 5682);
                    Player.overrideDirection = 0;
                } else {
                    this.queueStep(team.side, "player_fixes.h", 5687);
                }

                if (GameCanvas.lastTouchTeam != null && GameCanvas.lastTouchTeam != team) {
                    GameCanvas.onPossessionChange();
                }
                GameCanvas.refreshHud();
                if (closestAlly != null && GameCanvas.passMode == 1) {
                    GameCanvas.changeState(false, 26);
                }
                // All pass and target bookkeeping is dropped, so no earlier pass survives the new
                // hold. dragTarget is kept while keepDrag is set.
                closestAlly = null;
                lastKicker = null;
                if (dragTarget != null && !keepDrag) {
                    dragTarget = null;
                }
                pendingTarget = null;
                backupLine = null;
                rightSupport = null;
                leftSupport = null;
                GameCanvas.lastProgress = getProgress();
                attackPending = true;
                if (!GameCanvas.hasMatchFlag(22)) {
                    if (GameCanvas.isInteractive()) {
                        if (team == GameCanvas.controlledUnit.team) {
                            nearestEnemy = null;
                            GameCanvas.selectUnit(this);
                            GameCanvas.controlledUnit.team.setActive(false);
                        } else {
                            GameCanvas.controlledUnit.team.opponent.setActive(false);
                            GameCanvas.clearSelection();
                            if (nearestEnemy == null || nearestEnemy.team != GameCanvas.controlledUnit.team) {
                                selectNextTarget();
                            }
                        }
                    }

                }
                if (!GameCanvas.isInteractive() && team == GameCanvas.controlledUnit.team) {
                    GameCanvas.selectUnit(this);

                    GameCanvas.clearSelection();
                }

                if (GameCanvas.resetPending) {
                    GameCanvas.resetState();
                    team.ready = false;
                    team.opponent.ready = false;
                }
                this.useWalkSpeed();
                idleTicks = 0;
                offsetSlot = -1;
                passHeight = 0;
                jumpHeight = 0;
                if (!GameCanvas.hasMatchFlag(22)) {
                    if (GameCanvas.isInteractive()) {
                        GameCanvas.clearSelection();
                    }
                }
                if (retreat) {
                    this.processEventLogged(null, 60, "player_fixes.h", 5848);
                }
            }
        }
        // The controlled unit skips updateState except at the listed event timer values, in states
        // 66 or 67, or during a set piece.
        if (this == GameCanvas.controlledUnit && !(GameCanvas.getCue() == 240 || GameCanvas.getCue() == 1440 || GameCanvas.getCue() == 1800 || GameCanvas.getCue() == 1980 || kind == 67 || kind == 66 || Player.setPieceState > 0)) {
            //do nothing!
        } else {
            this.updateState();
        }
        // Records the position from before moveAndClamp: X goes in prevPosX and Y in prevPosY.
        if (moveSpeed > 0) {
            prevPosX = posX;
            prevPosY = posY;
            this.moveAndClamp();
        }
        if (this == activeTarget) {
            if (lastEnemy == null && this.checkInGoal(posY, false) != -1 && kind != 36) {
                int lineY = 50645;
                if (team.side == 6) {
                    lineY = 150229;
                }
                // Too far along Y from the reference point (50645, or 150229 when attacking in
                // direction 6) forces a teleporting move. Otherwise a unit within 4440 of either X
                // edge and facing outward gets a mandatory move.
                if (Math.abs(posY - lineY) > 4440 * 2 && !GameCanvas.hasMatchFlag(29)) {
                    if (Player.setPieceTimer > 0) {
                        team.resetPlay();
                    }
                    this.groundBallLogged(true, false, "player_fixes.h", 5907);
                    GameCanvas.setCue(240);
                } else if (team.side == 2 && (posX - -29629 < 4440 && direction > 2 || 32531 - posX < 4440 && (direction < 2 || direction > 6)) || team.side == 6 && (posX - -29629 < 4440 && direction < 6 || 32531 - posX < 4440 && (direction > 6 || direction < 2))) {
                    this.groundBallLogged(false, true, "player_fixes.h", 5928);
                    GameCanvas.setCue(240);
                }
            }
        }

        if (activeTarget == GameCanvas.controlledUnit && GameCanvas.controlledUnit == this && (actionArg == 140 || actionArg == 141) && activeTarget.moveSpeed <= activeTarget.walkSpeed) {
            this.queueStep(team.side, "player_fixes.h", 5956);
        }
        this.updateAnimation();
        // The holder regains 43 of speed per call in states 3 and 40, capped at walkSpeed. For example,
        // speed 3500 with walkSpeed 3520 ends at 3520.
        if (activeTarget == this && moveSpeed < walkSpeed && moveSpeed != 0 && (kind == 3 || kind == 40)) {

            int newSpeed = moveSpeed + 43;
            if (newSpeed > walkSpeed) {
                newSpeed = walkSpeed;
            }
            this.setSpeed(newSpeed, true);
        }

        // For a holder not on the controlled team, speed above walkSpeed decays by 35 per call while
        // aiChoice is 0. It is reset once it falls below walkSpeed.
        if (activeTarget != null && activeTarget == this && activeTarget.team != GameCanvas.controlledUnit.team && aiChoice == 0 && moveSpeed > walkSpeed) {
            moveSpeed -= 35;
            if (moveSpeed < walkSpeed) {
                this.useWalkSpeed();
            }
        }
    }

    public final void updateJumpHeight() {
        // jumpStep may be negative, so jumpHeight is clamped to 0..3552 both ways.
        jumpHeight += jumpStep;
        if (jumpHeight < 0) {
            jumpHeight = 0;
        }
        if (jumpHeight > 3552) {
            jumpHeight = 3552;
        }
    }

    public final void slowDown(int amount) {
        // Speed never goes below 0.
        setSpeed(Math.max(0, moveSpeed - amount), true);
    }

    public final void jumpAndPass() {
        this.processEventLogged(null, 50, "player_fixes.h", 6017);
    }

    public final void startPass() {
        this.processEventLogged(null, 17, "player_fixes.h", 6022);
    }

    public final boolean isAtTryLine() {
        // True whenever progress is at most 888 and false beyond 4440. In between it is true only
        // when the unit faces the attack direction and threatLevel is 0 or less.
        if (getProgress() <= 555 + 333) {
            return true;
        }
        if (getProgress() > 4440) {
            return false;
        }
        if (direction != team.side) {
            return false;
        }
        if (this.threatLevel() > 0) {
            return false;
        }
        return true;
    }

    public final void groundBallLogged(boolean teleport, boolean mandatory, String file, int line) {
        groundBall(teleport, mandatory);
    }

    public final void groundBall(boolean teleport, boolean mandatory) {
        // Outside interactive play only mode 2 allows a move.
        if (!GameCanvas.isInteractive() && !GameCanvas.isMatchMode(2)) {
            return;
        }
        Player.setPieceTimer = 0;
        Player.setPieceState = 0;
        Player.setPieceKind = 0;
        if (activeTarget != this) {
            return;
        }

        GameCanvas.idleCounter = 0;
        // The state is set to 36 at the end of this method, so a unit already moving is not moved
        // again. The set-piece fields above are cleared even then, and even for units other than
        // activeTarget.
        if (kind == 36) {
            return;
        }
        boolean scripted = false;
        // This local only carries the second argument of startAnimation(144, ...), while the guard
        // above and the field write below use the unit state kind.
        int mirror = 0;
        if (this.kind != 1) {
            if (direction == 3 || direction == 7 || teleport) {
                this.faceDirectionLogged(4, "player_fixes.h", 6102);
            } else if (direction == 1 || direction == 5) {
                mirror = 1;
                this.faceDirectionLogged(0, "player_fixes.h", 6106);
            } else if (direction == 0) {
                mirror = 1;
            } else if (direction == 2) {
                mirror = 1;
            } else if (mandatory) {
                mirror = 1;
                this.faceDirectionLogged(2, "player_fixes.h", 6119);
            }
            // A checkInGoal result of -1 overrides whatever animation and mode the side-based
            // branches chose.
            if (this.checkInGoal(posY, false) == -1) {
                this.faceDirectionLogged(this.team.side, "player_fixes.h", 6129);
                mirror = 1;
            } else if (posX - -29629 < 4440 && direction > 2) {
                if (teleport) {
                    mirror = 1;
                    this.faceDirectionLogged(0, "player_fixes.h", 6139);
                } else {
                    mirror = 1;
                    this.faceDirectionLogged(2, "player_fixes.h", 6144);
                }
            } else if (32531 - posX < 4440 && (direction < 2 || direction > 6)) {
                if (teleport) {
                    this.faceDirectionLogged(4, "player_fixes.h", 6152);
                } else {
                    mirror = 1;
                    this.faceDirectionLogged(2, "player_fixes.h", 6158);
                }
            }
        }

        // The divisor adds 2 to the animation value for action 144, so an entry of 0 still divides
        // by 2. The result is the speed share kept in speedLimit for the queued move.
        speedLimit = moveSpeed / (animations.getCellCount(144) + 2);
        this.setStateLogged(36, "player_fixes.h", 6169);
        lastEnemy = this;
        this.updateVelocity();
        this.startAnimation(144, mirror);
        // The action count is mirrored into GameCanvas.actionCount each time a move is queued.
        appliedMoves++;
        GameCanvas.actionCount = appliedMoves;
        GameCanvas.lastTeamId = team.id;
        subState = 0;
        team.opponent.pendingTarget = null;
        team.pendingTarget = null;
    }

    public final void celebrate() {
        // A unit already in state 38 is left as it is.
        if (kind == 38) {
            return;
        }
        Entity target = activeTarget;
        if (target == null) {
            target = lastEnemy;
        }

        this.setStateLogged(38, "player_fixes.h", 6652);
        if (this == target && target == activeTarget) {
            this.startAnimation(132, 0);
        } else if (posX < target.posX) {
            this.startAnimation(132, 0);
        } else {
            this.startAnimation(132, 0);
        }
    }

    public final void startShortOrHighKick() {
        this.processEventLogged(null, 32, "player_fixes.h", 6751);
    }

    public final void startShortKick() {
        this.processEventLogged(null, 10, "player_fixes.h", 6756);
    }

    public final void startHighKick() {
        this.processEventLogged(null, 12, "player_fixes.h", 6761);
    }

    public final void startGoalKick() {
        lastKicker = this;
        this.processEventLogged(null, 31, "player_fixes.h", 6771);
    }

    public final void startChargedKick() {
        lastKicker = this;
        this.processEventLogged(null, 13, "player_fixes.h", 6777);
    }

    public final void startDirectedKick() {
        lastKicker = this;
        this.processEventLogged(null, 28, "player_fixes.h", 6783);
    }

    public final boolean canPassTo(Unit other) {
        return true;
    }

    public final boolean tryPass(boolean fromAutoRoll) {
        // Player.passer is cleared on every exit, whether the call succeeds or fails.
        if (pendingTarget == null) {
            Player.passer = null;
            return false;
        }
        if (!this.canPassTo(pendingTarget)) {
            Player.passer = null;
            return false;
        }
        if (!fromAutoRoll) {

            // The team leader takes the hold itself. The queued action depends on which side
            // pendingTarget stands and on the attack direction.
            if (team.leader == this) {
                activeTarget = this;
                if (pendingTarget.posX < posX) {
                    if (team.side == 2) {
                        this.startAnimation(96, 0);
                    } else {
                        this.startAnimation(20, 1);
                    }
                } else {
                    if (team.side == 2) {
                        this.startAnimation(95, 0);
                    } else {
                        this.startAnimation(25, 1);
                    }
                }
            } else {
                // Facing forward with a passer set, the action code depends on the team and on
                // which side of the passer this unit stands.
                if ((team.side == 2 && direction <= 4 || team.side == 6 && direction >= 4) && Player.passer != null) {

                    this.faceDirectionLogged(team.side, "player_fixes.h", 6895);
                    this.updateVelocity();
                    GameCanvas.outY = 0;

                    if (team == GameCanvas.controlledUnit.team) {
                        if (posX > Player.passer.posX) {
                            GameCanvas.outX = 21;
                        } else {
                            GameCanvas.outX = 26;
                        }

                    } else {
                        if (posX > Player.passer.posX) {
                            GameCanvas.outX = 22;
                        } else {
                            GameCanvas.outX = 27;
                        }
                    }
                } else {
                    // Code 18 is used when pendingTarget is to the left, and 23 otherwise.
                    // GameCanvas.resolveAnimation then returns the pair in GameCanvas.outX and GameCanvas.outY.
                    int code = 18;
                    if (pendingTarget.posX < posX) {

                    } else {

                        code = 23;
                    }
                    GameCanvas.resolveAnimation(code, direction);

                    if (GameCanvas.outX == 19 && GameCanvas.outY == 1) {
                        GameCanvas.outX = 24;
                    } else if (GameCanvas.outX == 19 && GameCanvas.outY == 1) {
                        GameCanvas.outX = 24;
                    } else if (GameCanvas.outX == 20 && GameCanvas.outY == 0) {
                        GameCanvas.outX = 20;
                    } else if (GameCanvas.outX == 24 && GameCanvas.outY == 1) {
                        GameCanvas.outX = 19;
                    } else if (GameCanvas.outX == 24 && GameCanvas.outY == 1) {
                        GameCanvas.outX = 19;
                    } else if (GameCanvas.outX == 20 && GameCanvas.outY == 0) {
                        GameCanvas.outX = 20;
                    }
                }
                this.startAnimation(GameCanvas.outX, GameCanvas.outY);
            }
        }
        pendingTarget.useWalkSpeed();
        pendingTarget.queueStep(pendingTarget.team.side, "player_fixes.h", 6964);
        aimX = pendingTarget.posX;
        aimY = pendingTarget.posY;
        aimDeltaX = pendingTarget.velocityX;
        pendingFlag = pendingTarget.velocityY;
        closestAlly = this;
        GameCanvas.cameraTarget = GameCanvas.ball;
        GameCanvas.shiftX = 0;
        GameCanvas.shiftY = 0;
        Player.passer = null;
        // The skill roll runs only for a manual choice, not for one coming from the auto roll.
        if (!fromAutoRoll) {
            this.recordPassSkill();
        }
        return true;
    }

    public final void throwPass(int direction, int power, int spin) {
        if (!GameCanvas.hasMatchFlag(22)) {
            GameCanvas.clearSelection();
        }
        int prevMapX = posX;
        int prevMapY = posY;
        if (power < 0) {
            power = 0 - power;
        }
        // power is taken as a magnitude and shifted into 8.8 fixed point. For example, power 3
        // gives 768.
        int extraHeight = power << 8;

        // An activeUnit left from an earlier pick is reused. Otherwise preferredSide chooses the
        // side: 0 takes the left neighbour and 1 takes the right.
        if (backupLine == null) {
            this.findNeighbors();
            backupLine = null;

            if (preferredSide == 0 && leftSupport != null) {
                backupLine = leftSupport;
            } else if (preferredSide == 1 && rightSupport != null) {
                backupLine = rightSupport;
            }
        }
        pendingTarget = backupLine;
        if (pendingTarget != null) {
            pendingTarget.useWalkSpeed();
            if (!GameCanvas.hasMatchFlag(22)) {
                if (team == GameCanvas.controlledUnit.team && Player.overrideDirection != 0) {
                    pendingTarget.queueStep(Player.overrideDirection, "player_fixes.h", 7120);
                } else {
                    pendingTarget.queueStep(team.side, "player_fixes.h", 7125);
                }
            }
            pendingTarget.updateVelocity();
            aimX = pendingTarget.posX;
            aimY = pendingTarget.posY;
            aimDeltaX = pendingTarget.velocityX;
            pendingFlag = pendingTarget.velocityY;
        }

        int limitY = prevMapY + team.sideOffset(266);
        int dist = GameCanvas.distance(this.posX - aimX, this.posY - aimY);
        if (GameCanvas.hasMatchFlag(22)) {
            dist = GameCanvas.distance(this.posX - aimX, this.posY - aimY);
        }

        if (dist > 15540) {
            dist = 15540;
        }
        // dist is capped at 15540, so range runs from 0 to 15. For example, dist 7770 gives 7770 *
        // 15 / 15540 = 7. Outside mode 22 it is raised to at least 6.
        int range = dist * 15 / 15540;
        if (range < 6 && !GameCanvas.hasMatchFlag(22)) {
            range = 6;
        }
        // Lead the target by its current velocity.
        int tX = aimX + aimDeltaX * range;
        int tY = aimY + pendingFlag * range;
        int otherDist = GameCanvas.distance(this.posX - tX, this.posY - tY);
        if (this.hasFlag(1)) {
            this.clearFlag(1);
            // A one-shot flag: once consumed, the next call takes the other branch. A rating of 80
            // gives leadDist = 1554000 / 80 = 19425. Above 80 the aim point is left as computed.
            if (this.computeRating(8) <= 80) {
                int leadDist = 1554000 / this.computeRating(8);
                GameCanvas.stepToward(posX, posY, tX, tY, GameCanvas.distance(this.posX - tX, this.posY - tY));
                int scale = otherDist == 0 ? 1 : GameCanvas.toFixed(leadDist) / otherDist;
                tX = posX + GameCanvas.fromFixed(GameCanvas.outX * scale);
                tY = posY + GameCanvas.fromFixed(GameCanvas.outY * scale);
            }
        } else {
            // The lead distance is scaled by the rating as a percentage. For example, otherDist
            // 10000 at rating 90 gives 9000. The scale falls back to 1 when otherDist is 0, so the
            // division never sees zero.
            int leadDist = otherDist * this.computeRating(8) / 100;
            GameCanvas.stepToward(posX, posY, tX, tY, GameCanvas.distance(this.posX - tX, this.posY - tY));
            int scale = otherDist == 0 ? 1 : GameCanvas.toFixed(leadDist) / otherDist;
            tX = posX + GameCanvas.fromFixed(GameCanvas.outX * scale);
            tY = posY + GameCanvas.fromFixed(GameCanvas.outY * scale);
        }

        // The target may not pass limitY in the attack direction. When it is clamped,
        // pendingTarget's speed is scaled by limitY / tY in fixed point, with tY 0 treated as scale 1.
        if (team.side == 2 && tY < limitY || team.side == 6 && tY > limitY) {
            if (pendingTarget != null) {
                int scale = tY == 0 ? 1 : GameCanvas.toFixed(limitY) / tY;

                pendingTarget.setSpeed(GameCanvas.fromFixed(pendingTarget.moveSpeed * scale), true);
                pendingTarget.updateVelocity();
            }
            tY = limitY;
        }
        if (range == 0 && GameCanvas.hasMatchFlag(22)) {
            range = 1;
        }
        if (GameCanvas.hasMatchFlag(22)) {
            range <<= 1;
        }
        // The base is 7770, and 0 when passHeight is set. Mode 22 halves it, so the base becomes
        // 3885. The power term is added on top.
        int peakHeight = 7770;
        if (passHeight != 0) {
            peakHeight = 0;
        }
        if (GameCanvas.hasMatchFlag(22)) {
            peakHeight >>= 1;
        }
        GameHelpers.startBallFlight(prevMapX, prevMapY, tX, tY, peakHeight + extraHeight, GameCanvas.toFixed(1) / 2, range, 3, 1);
        GameCanvas.stepToward(this.posX, this.posY, tX, tY, GameCanvas.distance(this.posX - tX, this.posY - tY));
        // The aim is stored at nine tenths of the way along the launch direction from this unit.
        aimX = posX + GameCanvas.fromFixed(GameCanvas.outX * GameCanvas.toFixed(9) / 10);
        aimY = posY + GameCanvas.fromFixed(GameCanvas.outY * GameCanvas.toFixed(9) / 10);
        GameCanvas.launchBall();
        // Records which side was used, so the next call without an activeUnit picks the same side.
        // A null pendingTarget counts as side 1 unless leftSupport is also null.
        if (pendingTarget == leftSupport) {
            preferredSide = 0;
        } else {
            preferredSide = 1;
        }
        team.sendEvent(this, 18);
        // Clearing activeTarget ends this unit's hold until updateUnit claims it again.
        activeTarget = null;
    }

    public final void setStateLogged(int kind, String file, int line) {
        setActionState(kind);
    }

    public final void setActionState(int kind) {
        this.kind = kind;
    }

    public final void scheduleAction(int durationMs, int row, String file, int line) {
        setCooldown(durationMs, row);
    }

    public final void setCooldown(int durationMs, int row) {
        if (row != -1) {
            setStateLogged(40, "player_fixes.h", 7440);
            nextState = row;
        }
        busy = true;
        // The deadline is the current time plus cooldownEnd plus the duration. A row of -1 leaves
        // state and nextState unchanged.
        busyEndTime = (int) GameCanvas.clock + reactionDelay + durationMs;
    }

    public final void setPosition(int posX, int posY) {
        // The hook runs before the fields change, so it sees the unit's old position together with
        // the new coordinates.
        GameCanvas.onUnitPlaced(posX, posY);
        this.posX = posX;
        this.posY = posY;
        // Placement resets facing to the attack direction.
        direction = team.side;
        clearSpeed();
    }

    public final void knockOn() {
        this.setOffsetByDirection(team.side, posX, posY, 111 * 48);
        GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, 37 * 24, 192, 6);
        GameCanvas.launchBall();
        GameCanvas.launchState = 2;
    }

    public final void kickToInputDirection() {
        int targetX = 0;
        int targetY = 0;
        int strengthRatio = 0;
        // chargeMeter is mapped to a 1..100 percentage; zero is raised to 1. For example,
        // chargeMeter 15 gives 48, a peakHeight of 20720 + 49728 = 70448 and a kickDistance of
        // 10360 + 18927 = 29287.
        strengthRatio = (chargeMeter * 100) / 31;
        if (strengthRatio == 0) {
            strengthRatio = 1;
        } else {
            if (strengthRatio >= 100) {
                strengthRatio = 100;
            }
        }

        int peakHeight = 20720 + 103600 * strengthRatio / 100;
        int kickDistance = 10360 + 39432 * strengthRatio / 100;

        targetX = posX + (GameCanvas.dirX(GameCanvas.inputDirection) * kickDistance >> 8);
        targetY = posY + (GameCanvas.dirY(GameCanvas.inputDirection) * kickDistance >> 8);
        kickX = targetX;
        kickY = targetY;

        // The result grows by 5 for every 49792 of distance from a base of 20. It stays at least 1
        // for any non-negative distance.
        int flightSteps = 20 + 5 * GameCanvas.distance(posX - targetX, posY - targetY) / 49792;
        if (flightSteps == 0) {
            flightSteps = 1;
        }
        GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, targetX, targetY, peakHeight, 192, flightSteps);
        GameCanvas.launchBall();
    }

    public static final void selectNearestToCursor() {
        int bestDist = GameCanvas.distance(GameCanvas.controlledUnit.posX - GameCanvas.landingX, GameCanvas.controlledUnit.posY - GameCanvas.landingY);
        int slot = GameCanvas.controlledUnit.team.baseIndex;
        int upperBound = slot + 15;
        for (; slot < upperBound; ++slot) {
            Unit unit = allUnits[slot];
            int dist;
            // The controlled unit's own distance is the starting bar, so only a strictly closer
            // teammate in state 4 is selected. selectUnit may run several times as closer ones
            // turn up.
            if (unit != GameCanvas.controlledUnit && unit.kind == 4 && (dist = GameCanvas.distance(unit.posX - GameCanvas.landingX, unit.posY - GameCanvas.landingY)) < bestDist) {
                bestDist = dist;
                GameCanvas.selectUnit(unit);
            }
        }

        nearestEnemy = GameCanvas.controlledUnit;
    }

    public static final boolean selectNextTarget() {
        return selectTargetLoop(false, false);
    }

    public static final boolean selectTargetLoop(boolean skipCloseCheck, boolean forceEnemyOnly) {
        if (activeTarget == null) {
            selectNearestToCursor();
            return false;
        }
        int currentDist = GameCanvas.distance(GameCanvas.controlledUnit.posX - activeTarget.posX, GameCanvas.controlledUnit.posY - activeTarget.posY);
        // Within this distance the controlled unit stays in control, even with forceEnemyOnly set.
        // Farther off, forceEnemyOnly switches at once to the first teammate in state 4 that is
        // this close to the holder, and only then returns true.
        if (currentDist <= 1642) {
            nearestEnemy = GameCanvas.controlledUnit;
            return false;
        }
        if (GameCanvas.controlledUnit.posY <= activeTarget.posY) {
            int bestOverallDist = currentDist;
            // 0x00FFFFFF (16777215) starts each best distance above any distance the comparisons
            // expect.
            int bestNeighborDist = 0x00FFFFFF;
            int bestSameLineDist = 0x00FFFFFF;
            Unit bestSameLine = null;
            Unit bestOverall = GameCanvas.controlledUnit;
            Unit bestNeighbor = null;
            int slot = GameCanvas.controlledUnit.team.baseIndex;
            int upperBound = slot + 15;
            for (; slot < upperBound; ++slot) {
                Unit unit = allUnits[slot];
                if (unit != GameCanvas.controlledUnit && unit.kind == 4) {
                    int dist = GameCanvas.distance(unit.posX - activeTarget.posX, unit.posY - activeTarget.posY);
                    if (forceEnemyOnly && dist < 1642 && unit != null) {
                        GameCanvas.controlledUnit = unit;
                        nearestEnemy = unit;
                        GameCanvas.controlledUnit.tryAttack();
                        return true;
                    }
                    // Teammates level with or behind the holder, or farther than 17760 from it,
                    // compete only as bestOverall. Among units ahead, distance 0 or less goes to
                    // bestNeighbor and any other distance to bestSameLine.
                    if ((unit.posY <= activeTarget.posY || dist > 17760)) {

                        if (dist < bestOverallDist) {
                            bestOverallDist = dist;
                            bestOverall = unit;
                        }
                    } else if (unit.posY > activeTarget.posY) {
                        if (dist <= 0) {
                            if (dist <= bestNeighborDist) {
                                bestNeighborDist = dist;
                                bestNeighbor = unit;
                            }
                        } else if (dist < bestSameLineDist) {
                            bestSameLineDist = dist;
                            bestSameLine = unit;
                        }
                    }
                }
            }
            // Preference order is bestSameLine, then bestNeighbor, then bestOverall.
            // skipCloseCheck blocks the last fallback.
            if (bestSameLine == null) {
                if (bestNeighbor == null && bestOverall != null && !skipCloseCheck) {
                    GameCanvas.controlledUnit = bestOverall;
                } else if (bestNeighbor != null) {
                    GameCanvas.controlledUnit = bestNeighbor;
                }
            } else {
                GameCanvas.controlledUnit = bestSameLine;
            }
            nearestEnemy = GameCanvas.controlledUnit;
        } else if (GameCanvas.controlledUnit.posY > activeTarget.posY) {
            int bestLineDist = 0x00FFFFFF;
            int bestZeroDist = 0x00FFFFFF;
            int bestOverallDist = currentDist;
            Unit bestOverallUnit = GameCanvas.controlledUnit;
            Unit bestLineUnit = null;
            Unit best0LineUnit = null;
            int slot = GameCanvas.controlledUnit.team.baseIndex;
            int upperBound = slot + 15;
            for (; slot < upperBound; ++slot) {
                Unit unit = allUnits[slot];
                if (unit != GameCanvas.controlledUnit && unit.kind == 4) {
                    int dist = GameCanvas.distance(unit.posX - activeTarget.posX, unit.posY - activeTarget.posY);
                    if (forceEnemyOnly && dist < 1642 && unit != null) {
                        GameCanvas.controlledUnit = unit;
                        nearestEnemy = unit;
                        GameCanvas.controlledUnit.tryAttack();
                        return true;
                    }
                    if (unit.posY < activeTarget.posY) {
                        if (dist < bestLineDist) {
                            bestLineDist = dist;
                            bestLineUnit = unit;
                        }
                    } else {
                        if (dist <= 0) {
                            if (dist <= bestZeroDist) {
                                bestZeroDist = dist;
                            }
                        } else if (dist < bestOverallDist) {
                            bestOverallDist = dist;
                            bestOverallUnit = unit;
                        }
                    }
                }
            }
            if ((bestOverallUnit == null) && (bestLineUnit != null)) {
                GameCanvas.controlledUnit = bestLineUnit;
            } else if (bestOverallUnit != null) {
                GameCanvas.controlledUnit = bestOverallUnit;
            }
            nearestEnemy = GameCanvas.controlledUnit;
            return false;
        }
        return false;
    }

    public final boolean isOnScreen() {
        // Both bounds are inclusive: 0..176 for screenX and 0..204 for screenY.
        if (screenX >= 0 && screenX <= GameCanvas.SCREEN_W && screenY >= 0 && screenY <= 204) {
            return true;
        }
        return false;
    }

    public static final void updateFocusTarget()
    {
        // With no focus target, the player only moves toward the cursor while an AI target exists.
        // After the round ends, nothing happens.
        if(activeTarget == null && !GameCanvas.roundOver)
        {
            if(lastKicker != null)
            {
                GameCanvas.controlledUnit.tryMove(GameCanvas.landingX, GameCanvas.landingY);
            }
            return;
        } else
        {
            if(activeTarget != null && GameCanvas.controlledUnit.kind == 4)
            {
                if(GameCanvas.controlledUnit.sprinting)
                {
                    GameCanvas.controlledUnit.tryStep(activeTarget.posX, activeTarget.posY, 0, 3);
                }
                if(!GameCanvas.controlledUnit.isOnScreen())
                {
                    // clearSelection may null activeTarget, so it is checked again below.
                    selectNextTarget();
                }
                if(activeTarget != null && GameCanvas.controlledUnit.posY <= activeTarget.posY)
                {
                    int dist = GameCanvas.distance(GameCanvas.controlledUnit.posX - activeTarget.posX, GameCanvas.controlledUnit.posY - activeTarget.posY);
                    if(dist > 6216)
                    {
                        GameCanvas.controlledUnit.groundBall(true, false);
                    }
                }
                if(GameCanvas.controlledUnit.moveSpeed < GameCanvas.controlledUnit.speedLimit)
                {
                    GameCanvas.controlledUnit.useWalkSpeed();
                }
            }
            return;
        }
    }

    public final void calculateRating()
    {
        int filterFlags = (team.side != 6 ? 2 : 4);
        int found = GameHelpers.findNearby(team.opponent, 15, posX, posY, 0, filterFlags);
        // found must be at least 1, or the sorted index read is at position -1.
        int dist = GameCanvas.distanceBetween(this, allUnits[team.opponent.baseIndex + GameCanvas.sortedIndexes[found - 1]]);
        // The result is not clamped here. A distance of 10360 gives 0, one of 49792 gives 100, and
        // anything shorter than 10360 goes negative.
        aimPower = (dist - 10360) * 100 / 39432;
        GameCanvas.refreshDisplay();
        team.sendEvent(this, 29);
    }

    public final void aimAtGoal()
    {
        direction = team.side;
        if(openSide == 0)
        {
            aimPointX = -14089;
            aimPointY = 134689;
        } else
        {
            aimPointX = 16991;
            aimPointY = 134689;
        }
        int dist = GameCanvas.distance(aimPointX - posX, aimPointY - posY);
        // Only the upper end is capped. A distance of 29076 gives 47, and one below 10360 gives a
        // negative value.
        aimPower = (dist - 10360) * 100 / 39432;
        if(aimPower > 100)
        {
            aimPower = 100;
        }
        GameCanvas.refreshDisplay();
        team.sendEvent(this, 29);
    }

    public final void aimIntoTouch()
    {
        int skill;
        skill = getSkillLevel(8);
        if(skill < 10)
        {
            skill = 10;
        }
        // With the skill floored at 10, the reach is at least 4440. A skill of 50 reaches 22200
        // ahead, and the result is capped at 150229.
        aimPointY = posY + 44400 * skill / 100;
        if(aimPointY > 150229)
        {
            aimPointY = 150229;
        }
        // 1451 is the midpoint of -14089 and 16991. Outside the bounds, a unit aims past its own
        // side; between them, it aims at the side opposite its half.
        if(posX > 16991)
        {
            // These targets sit 19980 outside the bounds (16991 + 19980 and -14089 - 19980).
            aimPointX = 36971;
        } else
        if(posX < -14089)
        {
            aimPointX = -34069;
        } else
        {
            if(posX < 1451)
            {
                aimPointX = 36971;
            } else
            {
                aimPointX = -34069;
            }
        }
        int dist = GameCanvas.distance(aimPointX - posX, aimPointY - posY);
        aimPower = (dist - 10360) * 100 / 39432;
        if(aimPower > 100)
        {
            aimPower = 100;
        }
        GameCanvas.refreshDisplay();
        team.sendEvent(this, 29);
    }

    public final void aimAtCorner()
    {
        int skill;
        skill = getSkillLevel(8);
        if(skill < 10)
        {
            skill = 10;
        }
        aimPointY = posY + 44400 * skill / 100;
        if(aimPointY > 150229)
        {
            aimPointY = 150229;
        }
        if(posX > 16991)
        {
            // These targets sit 11100 outside the bounds, closer in than the near-edge aim.
            aimPointX = 28091;
        } else
        if(posX < -14089)
        {
            aimPointX = -25189;
        } else
        {
            if(posX < 1451)
            {
                aimPointX = 28091;
            } else
            {
                aimPointX = -25189;
            }
        }
        int dist = GameCanvas.distance(aimPointX - posX, aimPointY - posY);
        aimPower = (dist - 10360) * 100 / 39432;
        if(aimPower > 100)
        {
            aimPower = 100;
        }
        GameCanvas.refreshDisplay();
        team.sendEvent(this, 29);
    }

    public final void checkBounds()
    {
        // This uses the same split as the aim methods: beyond a bound, the step is chosen by that
        // bound; between the bounds, by the 1451 midpoint.
        if(posX > 16991)
        {
            queueStep(5, "player_fixes.h", 8374);
        } else
        if(posX < -14089)
        {
            queueStep(7, "player_fixes.h", 8376);
        } else
        if(posX < 1451)
        {
            queueStep(5, "player_fixes.h", 8378);
        } else
        {
            queueStep(7, "player_fixes.h", 8380);
        }
    }

    public final void updateSetPiece()
    {
        if(Player.phase == 0)
        {
            return;
        }
        if(kind == 69)
        {
            posX = Player.focusEntity.posX;
            // This unit follows the local unit, with a random y jitter of up to 888.
            posY = Player.focusEntity.posY + team.sideOffset(888);
        }
        if(this == Player.focusEntity && isBeyondLimitBy(1776))
        {
            if(Player.mirrored)
            {
                team.wins++;
            } else
            if(Player.eventState == 5)
            {
                team.wins++;
            } else
            {
                team.defeats++;
            }
            handOnLanding = false;
            groundBallLogged(true, false, "player_fixes.h", 8407);
            GameCanvas.setCue(240);
            // Phase 0 stops all further work in this method until the phase is set again.
            Player.phase = 0;
            return;
        }
        if(Player.phase == 2 && this == Player.focusEntity)
        {
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    if(index == 5)
                    {
                        startAnimation(89, 0);
                    } else
                    {
                        startAnimation(88, 0);
                    }
                } else
                if(index == 5)
                {
                    startAnimation(94, 0);
                } else
                {
                    startAnimation(93, 0);
                }
            } else
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    if(index == 5)
                    {
                        startAnimation(86, 0);
                    } else
                    {
                        startAnimation(90, 0);
                    }
                }
            } else
            if(actionArg == 80)
            {
                startAnimation(136, 0);
            } else
            if(actionArg == 83)
            {
                startAnimation(137, 0);
            }
        }
        setSpeed(Player.animA, true);
        faceDirectionLogged(Player.animB, "player_fixes.h", 8457);
        updateVelocity();
        if(kind == 6)
        {
            // offsetSlot selects a pair of (x, y) offsets, so it must be 0 or more.
            // announceTry sets it to -1.
            int pos = offsetSlot << 1;
            int offsets[] = Player.offsetsA;
            if(Player.mirrored)
            {
                offsets = Player.offsetsB;
            }
            posX = Player.focusEntity.posX + offsets[pos];
            posY = Player.focusEntity.posY + team.sideOffset(offsets[pos + 1]) + team.sideOffset(177);
        }
        if(this != Player.focusEntity)
        {
            if(this == tackler && team.aiSteps < 3)
            {
                setStateLogged(69, "player_fixes.h", 8477);
            }
            if(moveSpeed == 0)
            {
                if(Player.mirrored)
                {
                    if(team.side == 2)
                    {
                        if(index == 5)
                        {
                            startAnimation(89, 0);
                        } else
                        {
                            startAnimation(88, 0);
                        }
                    } else
                    if(index == 5)
                    {
                        startAnimation(94, 0);
                    } else
                    {
                        startAnimation(93, 0);
                    }
                } else
                if(team.side == 2)
                {
                    startAnimation(81, 0);
                } else
                {
                    startAnimation(83, 0);
                }
            } else
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    startAnimation(86, 0);
                } else
                {
                    startAnimation(90, 0);
                }
            } else
            if(team.side == 2)
            {
                startAnimation(80, 0);
            } else
            {
                startAnimation(83, 0);
            }
        }
        // The team AI only runs unmirrored, in phase 1 or above, and with fewer than 3 waves.
        if(Player.mirrored)
        {
            return;
        }
        if(Player.phase < 1 || team.aiSteps >= 3)
        {
            return;
        }
        team.updateAi();
    }

    public final boolean rollIntercept()
    {
        if(pendingFlag == -1)
        {
            return false;
        }
        int passRating = pendingFlag;
        // The + binds before >>, so skill is the average of the two skills. With skills 70 and 50, skill
        // is 60.
        int skill = getSkillLevel(10) + getSkillLevel(2) >> 1;
        // The bounds scale with the gap between skill and the rolled skill. A gap of 0 gives 18 and
        // 45; a gap of 50 gives 27 and 67.
        int chance = GameCanvas.byDifficulty(18 + (skill - passRating) * 18 / 100, 45 + (skill - passRating) * 45 / 100);
        int roll = GameCanvas.randomRange(0, 100);
        if(roll < chance)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean rollKnockOn()
    {
        if(!GameCanvas.overtime && (int)GameCanvas.clock >= GameCanvas.timeLimit - 10000)
        {
            return false;
        }
        if(GameCanvas.overtime && (int)GameCanvas.clock >= GameCanvas.overtimeLimit - 10000)
        {
            return false;
        }
        if(!GameCanvas.isRuleToggleOn())
        {
            return false;
        }
        if(pendingFlag == -1)
        {
            return false;
        }
        int enemyPenalty = (team == GameCanvas.controlledUnit.team ? 0 : 1);
        int skill = getSkillLevel(10);
        // This is the average of the rolled skill and skill 10. With 80 and 60, average is 70.
        int average = pendingFlag + skill >> 1;
        int firstChance;
        int secondChance;
        if(enemyPenalty != 0)
        {
            // For average 70, an enemy unit gets bounds 10 and 3, and an own-team unit gets 2 for both.
            firstChance = 15 * average / 100;
            secondChance = 5 * average / 100;
        } else
        {
            firstChance = secondChance = 3 * average / 100;
        }
        int chance = GameCanvas.byDifficulty(firstChance, secondChance);
        int roll = GameCanvas.randomRange(0, 100);
        // The pending roll is consumed only here, and only once the clock, network and -1 checks
        // pass. rollIntercept never resets it, and the early returns leave it in place.
        pendingFlag = -1;
        if(roll < chance)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void recordPassSkill()
    {
        pendingFlag = computeRating(8);
    }

    public final boolean rollTargetSwitch()
    {
        if(!GameCanvas.overtime && (int)GameCanvas.clock >= GameCanvas.timeLimit - 10000)
        {
            return false;
        }
        if(GameCanvas.overtime && (int)GameCanvas.clock >= GameCanvas.overtimeLimit - 10000)
        {
            return false;
        }
        if(!GameCanvas.isRuleToggleOn())
        {
            return false;
        }
        if(team == GameCanvas.controlledUnit.team)
        {
            return false;
        }
        // pendingOrder must be -1. A success stores the rank, so later calls return false while it
        // holds that value.
        if(pendingOrder != -1)
        {
            return false;
        }
        // With no local unit, the origin entity is the reference. Side 2 must be at or above it in
        // y; any other side must be at or below it.
        Entity anchor = Player.focusEntity != null ? Player.focusEntity : GameCanvas.ball;
        boolean inRange = false;
        if(team.side == 2)
        {
            inRange = posY <= anchor.posY;
        } else
        {
            inRange = posY >= anchor.posY;
        }
        if(!inRange)
        {
            return false;
        }
        // This is 150 minus skill 9, capped at 100, so any skill 9 of 50 or less gives 100. For
        // skill 9 of 80, factor is 70 and the bounds are 8 and 3.
        int factor = Math.min(100 - getSkillLevel(9) + 50, 100);
        int chance = GameCanvas.byDifficulty(12 * factor / 100, 5 * factor / 100);
        int roll = GameCanvas.randomRange(0, 100);
        if(roll < chance)
        {
            setFlag(2);
            pendingOrder = index;
            return true;
        } else
        {
            return false;
        }
    }

    public final void chooseEndAnimation()
    {
        if(team.side == 2)
        {
            if(this == activeTarget)
            {
                chooseAnimation(155, 0);
            } else
            {
                chooseAnimation(148, 0);
            }
        } else
        if(this == activeTarget)
        {
            chooseAnimation(156, 0);
        } else
        {
            chooseAnimation(152, 0);
        }
    }

    public final void announceTry()
    {
        team.sendEvent(this, 21);
        // Each team owns 15 consecutive entries of allUnits, starting at team.baseIndex. Own units
        // other than this one and kind 39 get order 22. Every opponent gets order 25, and both
        // have their target index reset to -1.
        for(int i = 0; i < 15; i++)
        {
            if(allUnits[team.baseIndex + i] != this && allUnits[team.baseIndex + i].kind != 39)
            {
                Unit mate = allUnits[team.baseIndex + i];
                mate.processEventLogged(this, 22, "player_fixes.h", 8824);
                mate.idleTicks = 0;
                mate.offsetSlot = -1;
            }
            Unit opponent = allUnits[team.opponent.baseIndex + i];
            opponent.processEventLogged(this, 25, "player_fixes.h", 8834);
            opponent.idleTicks = 0;
            opponent.offsetSlot = -1;
        }

        if(GameCanvas.isRuleToggleOn())
        {
            GameCanvas.showBanner(135);
        }
    }

    public static final void resetBallContest()
    {
        endBallContest();
    }

    public static final boolean hasCatchPoint()
    {
        return findCatchPoint(21504);
    }

    public static final boolean findCatchPoint(int minHeight)
    {
        int depth = 11776 + passHeight;
        // Rows are tried from 64 downward in steps of GameCanvas.flightRate while above 51, so flightRate
        // must be positive. With flightRate 4 the rows tried are 64, 60, 56 and 52.
        for(int a = 64; a > 51; a -= GameCanvas.flightRate)
        {
            // The shift binds after the subtraction, so the marker is the midpoint of 4864 and
            // depth. With passHeight 0, depth is 11776, (11776 - 4864) >> 1 is 3456, and the marker
            // is 8320.
            GameCanvas.interpolateArc(GameCanvas.flightFromX, GameCanvas.flightFromY, depth, GameCanvas.flightMidX, GameCanvas.flightMidY, GameCanvas.flightPeak + (4864 + (depth - 4864 >> 1)), GameCanvas.landingX, GameCanvas.landingY, 4864, a);
            if(GameCanvas.curveHeight >= minHeight)
            {
                // On success the found spot overwrites rallyX/rallyY, which callers then
                // use as the move target. The deploy window is [a - 4 * flightRate, a).
                rallyX = GameCanvas.curveX;
                rallyY = GameCanvas.curveY;
                phaseEnd = a;
                phaseStart = a - 4 * GameCanvas.flightRate;
                GameCanvas.heightMargin = GameCanvas.curveHeight - 15360;
                GameCanvas.catchFrames = a / GameCanvas.flightRate;
                GameCanvas.catchHeight = GameCanvas.curveHeight;
                return true;
            }
        }

        return false;
    }

    public final int chooseCatchMode()
    {
        int enemyCount = GameHelpers.findNearby(team.opponent, 15, GameCanvas.landingX, GameCanvas.landingY, 45, 0);
        int nearbyCount = 0;
        // Counting stops at the first unit at or beyond 17760, so only the leading run of the
        // sorted list is counted.
        for(int i = 0; i < enemyCount; i++)
        {
            Entity enemy = allUnits[GameCanvas.sortedIndexes[i]];
            if(GameCanvas.distance(GameCanvas.landingX - enemy.posX, GameCanvas.landingY - enemy.posY) >= 17760)
            {
                break;
            }
            nearbyCount++;
        }

        // strength is flightPeak - 20720 divided by 1036, so strength > 60 needs a flightPeak of at least 83916.
        int strength = (GameCanvas.flightPeak - 20720) * 100 / 103600;
        if(strength > 60)
        {
            if(nearbyCount <= 3)
            {
                int distance = GameCanvas.distanceToGoal(GameCanvas.landingY, team);
                if(distance < 44400)
                {
                    return 0;
                }
            }
        }
        if(nearbyCount > 3)
        {
            return 1;
        }
        return 2;
    }

    public static final void setAiState(int state)
    {
        // Repeating the current state returns early and keeps the stored rallyX/rallyY.
        if(aiState == state)
        {
            return;
        }
        aiState = state;
        rallyX = GameCanvas.landingX;
        rallyY = GameCanvas.landingY;
        if(aiState == 2)
        {
            Player own = GameCanvas.controlledUnit.team;
            Player opponents = own.opponent;
            own.count = GameHelpers.findNearby(own, 4, GameCanvas.ball.posX, GameCanvas.ball.posY, 0, 0);
            // The fifth argument is a start offset into GameCanvas.sortedIndexes. Own results fill slots
            // 0 onward and opponent results fill slots 15 onward, as the loops and leaders below
            // read them.
            opponents.count = GameHelpers.findNearby(opponents, 4, GameCanvas.ball.posX, GameCanvas.ball.posY, 15, 0);
            for(int i = 0; i < own.count; i++)
            {
                if(allUnits[own.baseIndex + GameCanvas.sortedIndexes[i]].idleTicks <= 0)
                {
                    allUnits[own.baseIndex + GameCanvas.sortedIndexes[i]].setStateLogged(80, "conquest.h", 147);
                }
            }

            int end = 15 + opponents.count;
            for(int i = 15; i < end; i++)
            {
                if(allUnits[opponents.baseIndex + GameCanvas.sortedIndexes[i]].idleTicks <= 0)
                {
                    allUnits[opponents.baseIndex + GameCanvas.sortedIndexes[i]].setStateLogged(80, "conquest.h", 155);
                }
            }

            // Leaders are read from the first slot of each block even when the count is 0.
            own.anchor = allUnits[own.baseIndex + GameCanvas.sortedIndexes[0]];
            opponents.anchor = allUnits[opponents.baseIndex + GameCanvas.sortedIndexes[15]];
            return;
        }
        Player own = GameCanvas.controlledUnit.team;
        Player opponents = own.opponent;
        nearestEnemy = null;
        Player attackers;
        if(own.mode == Player.attackingMode)
        {
            attackers = opponents;
        } else
        {
            attackers = own;
        }
        attackers.count = GameHelpers.findNearby(attackers, 3, GameCanvas.landingX, GameCanvas.landingY, 0, 0);
        attackers.anchor = allUnits[attackers.baseIndex + GameCanvas.sortedIndexes[0]];
        for(int i = 0; i < attackers.count; i++)
        {
            Unit unit = allUnits[attackers.baseIndex + GameCanvas.sortedIndexes[i]];
            if(unit.idleTicks <= 0)
            {
                unit.setStateLogged(80, "conquest.h", 208);
            }
        }

        int catchMode = attackers.anchor.chooseCatchMode();
        // hasCatchPoint and the catchMode-1 check both call findCatchPoint, which replaces the
        // rallyX/rallyY set above on success.
        if(catchMode == 0 && attackers.count == 3 && hasCatchPoint())
        {
            subState = 0;
            attackers.startAttack();
            return;
        }
        if(catchMode == 1 && findCatchPoint(21504))
        {
            attackers.firstSlot = attackers.baseIndex + attackers.anchor.index;
            subState = 1;
            return;
        }
        subState = 2;
    }

    public final void positionForCatch(boolean toRally, int minDistance)
    {
        // In state 2 the arguments are ignored and the unit moves around the origin entity.
        if(aiState == 2)
        {
            moveToward(GameCanvas.ball.posX, GameCanvas.ball.posY, 0, 2664, 3552, -1, 40);
            return;
        }
        // The offset grows with zoom; a zoom of 1024 gives 576.
        int offset = 512 + (GameCanvas.ballHeight >> 4);
        if(toRally)
        {
            tryStep(rallyX, rallyY, minDistance, 0);
        } else
        if(posY < GameCanvas.landingY)
        {
            tryMove(GameCanvas.landingX, GameCanvas.landingY - offset);
        } else
        {
            tryMove(GameCanvas.landingX, GameCanvas.landingY + offset);
        }
    }

    public final void updateAi()
    {
        if(aiState == 0)
        {
            if(kind != 81 || activeTarget == null)
            {
                return;
            }
            if(activeTarget.team == team)
            {
                processEventLogged(null, 15, "conquest.h", 312);
            } else
            {
                processEventLogged(null, 16, "conquest.h", 314);
            }
            return;
        }
        if(team.anchor == this)
        {
            if(aiState == 1)
            {
                if(subState == 0)
                {
                    // -1 in either pending slot means no capture target is set, so the leader
                    // falls back to phase 1 or 2.
                    if(team.secondSlot == -1 || team.thirdSlot == -1)
                    {
                        if(findCatchPoint(21504))
                        {
                            subState = 1;
                        } else
                        {
                            subState = 2;
                        }
                    } else
                    if(GameCanvas.flightProgress >= phaseStart && GameCanvas.flightProgress < phaseEnd)
                    {
                        if(team.tryJumpAtRally())
                        {
                            subState = 3;
                        }
                    } else
                    if(GameCanvas.flightProgress >= phaseEnd)
                    {
                        team.firstSlot = -1;
                        team.secondSlot = -1;
                        team.thirdSlot = -1;
                        if(findCatchPoint(21504))
                        {
                            subState = 1;
                        } else
                        {
                            subState = 2;
                        }
                    }
                }
                // These blocks are separate ifs, not else-ifs. A phase set above in the same call
                // is handled by the next block on this same tick.
                if(subState == 1)
                {
                    if(GameCanvas.flightProgress >= phaseStart && GameCanvas.flightProgress < phaseEnd)
                    {
                        if(tryStep(rallyX, rallyY, 310, 0))
                        {
                            processEventLogged(null, 34, "conquest.h", 375);
                            subState = 3;
                        }
                    } else
                    if(GameCanvas.flightProgress >= phaseEnd)
                    {
                        subState = 2;
                    }
                }
                if(subState == 2)
                {
                    if(GameCanvas.flightProgress >= 64 - 6 * GameCanvas.flightRate)
                    {
                        rallyX = GameCanvas.landingX;
                        rallyY = GameCanvas.landingY;
                    } else
                    {
                        // hold a zoom-scaled distance in front of or behind the cursor
                        int offset = 512 + (GameCanvas.ballHeight >> 4);
                        rallyX = GameCanvas.landingX;
                        if(posY < GameCanvas.landingY)
                        {
                            rallyY = GameCanvas.landingY - offset;
                        } else
                        {
                            rallyY = GameCanvas.landingY + offset;
                        }
                    }
                }
                // Only the phase left after the blocks above is acted on. Phase 3 and any other
                // value do nothing here.
                switch(subState)
                {
                default:
                    break;

                case 0: // '\0'
                    tryMove(rallyX, rallyY);
                    break;

                case 1: // '\001'
                    positionForCatch(true, 310);
                    break;

                case 2: // '\002'
                    tryStep(rallyX, rallyY, 0, 18);
                    break;
                }
                return;
            }
            // The leader holds when a flank is found, or when the opposing leader is nearer the
            // origin than this unit.
            if(checkInGoal(posY, false) != -1 || GameCanvas.distanceBetween(team.opponent.anchor, GameCanvas.ball) < GameCanvas.distanceBetween(this, GameCanvas.ball))
            {
                return;
            }
            // These two searches fill slots 30 and 45 of GameCanvas.sortedIndexes, which the distance
            // checks below read.
            int lowerYCount = GameHelpers.findNearby(team.opponent, 15, posX, posY, 30, 2);
            int higherYCount = GameHelpers.findNearby(team.opponent, 15, posX, posY, 45, 4);
            if(team.side == 2 && lowerYCount <= 1)
            {
                if(lowerYCount == 1 && GameCanvas.distanceBetween(this, allUnits[team.baseIndex + GameCanvas.sortedIndexes[30]]) < 8880)
                {
                    return;
                }
                if(higherYCount > 0 && GameCanvas.distanceBetween(this, allUnits[team.baseIndex + GameCanvas.sortedIndexes[45]]) < 4440)
                {
                    return;
                }
            }
            positionForCatch(false, 310);
            return;
        }

        if(kind == 80)
        {
            positionForCatch(false, 310);
            return;
        }
        if(kind == 81)
        {
            Unit target = lastKicker != null ? lastKicker : closestAlly;
            if(target == null)
            {
                return;
            }
            if(target.team == team)
            {
                tryMove(posX, GameCanvas.landingY);
            } else
            {
                tryMove(posX, GameCanvas.landingY + team.sideOffset(4440));
            }
        }
    }

    public static final void endBallContest()
    {
        aiState = 0;
        Player own = GameCanvas.controlledUnit.team;
        own.opponent.anchor = null;
        own.anchor = null;
        if(activeTarget != null)
        {
            activeTarget.team.setActive(false);
        }
    }

    public final void onCatchLanded()
    {
        endBallContest();
        GameHelpers.findNearby(team.opponent, 15, posX, posY, 0, 0);
        int distance = GameCanvas.distanceBetween(this, allUnits[GameCanvas.sortedIndexes[0]]);
        // Within 4440 the capture happens at once; otherwise a step is queued and attackPending is
        // set.
        if(distance < 4440)
        {
            Player.assign(null, this, 2);
        } else
        {
            queueStep(team.side, "conquest.h", 624);
            attackPending = true;
        }
    }

    public static final int projectAlongLine(int edge, Entity entity, int x, int y, int style, boolean drawArrow)
    {
        if(entity == null)
        {
            return -1;
        }
        int result = x;
        if(edge == 0 || edge == 1)
        {
            result = y;
        }
        // y is kept in 0..196; values of 204 and up become 196, and 196..203 pass unchanged.
        if(edge == 0 || edge == 1)
        {
            if(y < 0)
            {
                y = 0;
            } else
            if(y >= 204)
            {
                y = 196;
            }
        }
        if(activeTarget != null)
        {
            int dx = entity.screenX - activeTarget.screenX;
            int dy = entity.screenY - activeTarget.screenY;
            // Zero deltas become 1 so the slope divisions below never divide by zero.
            if(dx == 0)
            {
                dx = 1;
            }
            if(dy == 0)
            {
                dy = 1;
            }
            // slope in 8.8 fixed point, used to project the target onto the screen edge
            if(edge == 0)
            {
                // With a y-delta of 3 and an x-delta of 2, the slope is 384 (1.5). A mapX of 40
                // then moves the result by 60.
                int slope = (dy << 8) / dx;
                result = y = activeTarget.screenY - ((activeTarget.screenX * slope) >> 8);
            } else
            if(edge == 1)
            {
                int slope = (dy << 8) / dx;
                // The right edge is at x 176 and the bottom edge, below, at y 204.
                result = y = activeTarget.screenY + (((GameCanvas.SCREEN_W - activeTarget.screenX) * slope) >> 8);
            } else
            if(edge == 2)
            {
                int slope = (dx << 8) / dy;
                result = x = activeTarget.screenX - ((activeTarget.screenY * slope) >> 8);
            } else
            if(edge == 3)
            {
                int slope = (dx << 8) / dy;
                result = x = activeTarget.screenX + (((204 - activeTarget.screenY) * slope) >> 8);
            }
        }
        // Without drawArrow a line is drawn and the projected value is returned. With drawArrow an arrow
        // needs activeTarget, else -1 is returned.
        if(!drawArrow)
        {
            if(edge == 0)
            {
                markerSet.drawFrame(GameCanvas.graphics, style + 2, x, y, 0, 0, 0);
            } else
            if(edge == 1)
            {
                markerSet.drawFrame(GameCanvas.graphics, style + 3, x, y, 0, 0, 0);
            } else
            if(edge == 2)
            {
                markerSet.drawFrame(GameCanvas.graphics, style + 1, x, y, 0, 0, 0);
            } else
            if(edge == 3)
            {
                markerSet.drawFrame(GameCanvas.graphics, style + 0, x, y, 0, 0, 0);
            }
            return result;
        }
        if(activeTarget == null)
        {
            return -1;
        }
        drawEdgeArrow(edge, x, y, GameCanvas.distanceBetween(activeTarget, entity));
        return result;
    }

    private static void drawEdgeArrow(int dir, int x, int y, int distance)
    {
        // The distance is clamped to 8880..35520, a span of 26640.
        if(distance > 35520)
        {
            distance = 35520;
        } else
        if(distance < 8880)
        {
            distance = 8880;
        }
        // the arrow grows as the distance shrinks
        int scale = (35520 - distance << 8) / 26640;
        // scale runs from 0 at 35520 to 256 at 8880. That gives a width of 4 to 7 and a length of
        // 5 to 10.
        int width = 4 + (3 * scale >> 8);
        int length = 5 + (5 * scale >> 8);
        if(dir == 0)
        {
            // The last argument is the arrow's base. A base to the right of x points the tip
            // left, and a base to the left points it right.
            drawHorizontalArrow(x, y, width, length, x + width);
        } else
        if(dir == 1)
        {
            drawHorizontalArrow(x, y, width, length, x - width);
        } else
        if(dir == 2)
        {
            // A base below y points the tip up, and one above points it down.
            drawVerticalArrow(x, y, width, length, y + width);
        } else
        if(dir == 3)
        {
            drawVerticalArrow(x, y, width, length, y - width);
        }
    }

    private static void drawHorizontalArrow(int x, int y, int width, int length, int baseX)
    {
        GameCanvas.graphics.setColor(11152644);
        // The tip is at x, and the sides meet at the middle of the base, which spans y..y+length.
        GameCanvas.graphics.drawLine(x, y + (length >> 1) + 1, baseX, y + 1);
        GameCanvas.graphics.setColor(16724736);
        GameCanvas.graphics.drawLine(x, y + (length >> 1), baseX, y);
        GameCanvas.graphics.drawLine(x, y + (length >> 1), baseX, y + length);
        GameCanvas.graphics.drawLine(baseX, y, baseX, y + length);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(x, y + (length >> 1) + 1, baseX, y + length + 1);
    }

    private static void drawVerticalArrow(int x, int y, int width, int length, int baseY)
    {
        GameCanvas.graphics.setColor(11152644);
        // The tip is at the middle of x..x+length on row y, and the base is the line at baseY.
        GameCanvas.graphics.drawLine(x + (length >> 1), y + 1, x, baseY + 1);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawLine(x, baseY + 1, x + length, baseY + 1);
        GameCanvas.graphics.setColor(16724736);
        GameCanvas.graphics.drawLine(x + (length >> 1), y, x, baseY);
        GameCanvas.graphics.drawLine(x + (length >> 1), y, x + length, baseY);
        GameCanvas.graphics.drawLine(x, baseY, x + length, baseY);
    }

    public static int extraArcHeight;

    /**
     * Pins a marker for a unit to whichever screen edge (176 by 204) it lies past, via
     * projectAlongLine with edge index 0 to 3. If the unit is on screen, the marker is drawn above
     * it unless force is set. With force on an on-screen unit, nothing is drawn and
     * markerX/markerY stay 0.
     */
    private static void drawMarker(Unit unit, int slot, int style, boolean force) throws Exception {
        // While guarding is set, only the local player's marker is drawn.
        if (guarding && unit != GameCanvas.controlledUnit) {
            return;
        }

        int markerStyle = style;
        int markerX = 0;
        int markerY = 0;

        int markerAnchor = 36;

        if (unit.kind == 65 || unit.kind == 66) {
            // No markers for entity kinds 65 and 66
            return;

        } else if (unit.screenX < 0) {
            int offset = projectAlongLine(0, unit, 0, unit.screenY, markerStyle, force);
            markerX = 9;
            markerY = offset + 4;
            markerAnchor = 36;

        } else if (unit.screenX >= GameCanvas.SCREEN_W) {
            int offset = projectAlongLine(1, unit, GameCanvas.SCREEN_W, unit.screenY, markerStyle, force);
            markerX = 169;
            markerY = offset;
            markerAnchor = 40;

        } else if (unit.screenY < 0) {
            int offset = projectAlongLine(2, unit, unit.screenX, 0, markerStyle, force);
            markerX = offset - 9;
            markerY = 11;
            markerAnchor = 20;

        } else if (unit.screenY >= 204) {
            int offset = projectAlongLine(3, unit, unit.screenX, 200, markerStyle, force);
            markerX = offset + 7;
            markerY = 199;
            markerAnchor = 36;

        } else if (!force) {
            int screenY = unit.screenY;
            // A drawY of -1 means no draw override, so the live screenY is used.
            if (unit.drawY != -1) {
                screenY = unit.drawY;
            }
            markerSet.drawFrame(GameCanvas.graphics, slot, unit.screenX,
                    screenY - 38 - -2,
                    0, 0, 0);
            markerX = unit.screenX + 7;
            markerY = unit.screenY - 38 - -2;
            markerAnchor = 36;
        }

        if (activeTarget == null) {
            return;
        }

        if (activeTarget.kind == 34 && unit == assistUnit) {
            GameCanvas.fonts[0].drawText(GameCanvas.graphics,
                    GameCanvas.getString(37 + GameCanvas.textOffset),
                    markerX, markerY, markerAnchor, 2);
        }
    }

    public static final void drawTargetInfo() throws Exception {
        if (Player.stage > 0) {
            drawMarker(GameCanvas.controlledUnit, 1, 12, false);
        }

        // Stage 0 and stage 5 are the only stages that draw the focus markers below.
        if (GameCanvas.controlledUnit == null || (Player.stage > 0 && Player.stage != 5)) {
            return;
        }

        if (activeTarget != null && GameCanvas.controlledUnit.kind != 20 && (Player.phase == 0 || Player.phase == 3)
                && (Player.eventState == 0 || Player.eventState == 2)) {
            if (GameCanvas.controlledUnit.team.leader != null) {
                drawMarker(GameCanvas.controlledUnit.team.leader, 1, 4, false);
            }

            if (assistUnit != null && assistUnit.team == GameCanvas.controlledUnit.team) {
                drawMarker(assistUnit, 2, 4, false);
                if (GameCanvas.markerNumber != -1) {
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.markerNumber + "",
                            assistUnit.screenX, assistUnit.screenY - 38 - 25, 3, 2);
                }
            }
        }

        if (GameCanvas.getCue() == 2040) {
            return;
        }

        if (activeTarget != GameCanvas.controlledUnit && closestAlly != GameCanvas.controlledUnit && Player.phase != 3) {
            drawMarker(GameCanvas.controlledUnit, 2, 4, false);
            return;
        }

        if (activeTarget == GameCanvas.controlledUnit) {
            drawMarker(GameCanvas.controlledUnit, 1, 12, false);
        }
    }

    public static final void drawOverlay() throws Exception {
        if (GameCanvas.getCue() == 2040 ||
                GameCanvas.getCue() == 720 ||
                GameCanvas.getCue() == 2100 ||
                nearestEnemy == null || GameCanvas.autoPlay ||
                nearestEnemy.team == GameCanvas.controlledUnit.team) {
            return;
        }

        drawMarker(nearestEnemy, 1, 12, true);
        drawMarker(firstCover, 1, 12, true);
        drawMarker(secondCover, 1, 12, true);
    }

    /**
     * Advances the charge meter by 2 per call up to a cap of 31. From 0 it takes 16 calls: 0, 2,
     * ..., 30, then 31. chargeFull is set once, on the call that reaches the cap.
     */
    public static final void updateCharge() {
        if (activeTarget == null || activeTarget.kind != 20) {
            return;
        }

        if (chargeMeter < 31) {
            chargeMeter += 2;

            if (chargeMeter >= 31) {
                chargeMeter = 31;
                chargeFull = true;
            }
        }

        // Example: a meter of 15 gives 15 * 100 / 31 = 48 percent.
        int chargePercent = chargeMeter * 100 / 31;

        // The percentage is clamped to 1..100, so at least 1 percent is always applied. At 100 the
        // speed set below is pendingMode - pendingMode = 0.
        if (chargePercent == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }

        if (activeTarget.moveSpeed != 0) {
            activeTarget.setSpeed(pendingMode -
                    chargePercent * pendingMode / 100, true);
            activeTarget.updateVelocity();
        }

        // chargeFull is consumed here. For the side not controlled locally, firing happens as soon as
        // aimPower is at or below the current percentage.
        if (chargeFull ||
                (activeTarget.team != GameCanvas.controlledUnit.team &&
                        aimPower <= chargePercent)) {
            chargeFull = false;
            activeTarget.startChargedKick();

            if (activeTarget.team == GameCanvas.controlledUnit.team) {
                GameCanvas.setCue(240);
            }
        }
    }

    /**
     * Clears only frozenCharge, and only while there is an active target. chargeMeter is left as
     * is.
     */
    public static final void resetCharge() {
        if (activeTarget == null) {
            return;
        }

        int localValue = 0;
        frozenCharge = -1;
    }

    /**
     * Draws the charge bar under the active unit and, when its position is in range, a target
     * window on the bar. autoPlay is reset here, so it only reflects the current frame.
     */
    public static final void drawCharge() {
        if (activeTarget == null) {
            return;
        }

        if (activeTarget.kind != 20 &&
                activeTarget.kind != 22) {
            return;
        }

        int barX = activeTarget.screenX;
        int baseY = activeTarget.screenY + 8;

        charging = false;

        int inRange = 0;

        // This equals posX + 29629, the same X origin drawMinimap uses. An X span of 0 to 62160
        // maps to xPercent 0 to 70, and a Y span of 0 to 99584 maps to yPercent 0 to 100.
        int dxScaled = activeTarget.posX - 1451 + 31080;
        int dyScaled = activeTarget.posY - 50645;
        int xPercent = dxScaled * 70 / 62160;
        int yPercent = dyScaled * 100 / 99584;

        // The window is shown only for yPercent 10..40 together with an X band that depends on
        // direction: 15..55 for 2, up to 35 for 1, and 35 or more for 3.
        if (yPercent <= 40 && yPercent >= 10 &&
                ((activeTarget.direction == 2 && xPercent >= 15 && xPercent <= 55) ||
                        (activeTarget.direction == 1 && xPercent <= 35) ||
                        (activeTarget.direction == 3 && xPercent >= 35))) {
            inRange = 1;
        }

        if (chargeMeter < 31 &&
                activeTarget.team == GameCanvas.controlledUnit.team) {
            chargeBarSet.drawCell(GameCanvas.graphics, 0, 0,
                    barX, baseY, 0, 0, 0);

            if (inRange != 0) {
                GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, 204);

                int maxX = GameCanvas.distance(17760, 39833);
                int minX = GameCanvas.distance(0, 19916);

                if (activeTarget.direction != 2) {
                    maxX = GameCanvas.distance(31080, 39833);
                }

                int meterCenter = GameCanvas.distance(Math.abs(31080 - dxScaled), dyScaled);

                // Clamping at minX keeps markerPercent at 0 or above. maxX must differ from minX
                // or the division below fails.
                if (meterCenter < minX) {
                    meterCenter = minX;
                }

                int bonusPercent = 0;
                int zeroOffset = 0;
                int baseLeft = barX - 15 + 15;
                int zeroCount = 0;
                // Rescales xPercent from 0..70 to 0..100. Example: xPercent 35 gives normX 50.
                int normX = xPercent * 100 / 70;
                int markerPercent = (meterCenter - minX) * 100 / (maxX - minX);
                int markerWidth;
                int markerX;

                if (activeTarget.direction == 2) {
                    bonusPercent = 100 - markerPercent;
                } else if (activeTarget.direction == 1) {
                    // Peaks at normX 25. Example: normX 50 gives 100 - 25 * 4 = 0. The xPercent <=
                    // 35 test above keeps normX at 50 or less.
                    bonusPercent = 100 - Math.abs(normX - 25) * 4;

                } else if (activeTarget.direction == 3) {
                    // Peaks at normX 75. Example: normX 50 gives 0, and normX 75 gives 100.
                    bonusPercent = 100 - Math.abs(normX - 75) * 4;
                }

                // A bonus of 0..100 gives a window 4 to 12 pixels wide. Example: bonus 50 gives 4
                // + 4 = 8.
                markerWidth = 4 + 8 * bonusPercent / 100;
                markerX = baseLeft + 8 * markerPercent / 100;

                chargeBarSet.drawCell(GameCanvas.graphics, 3, 0,
                        markerX, baseY, 0, 0, 0);

                chargeBarSet.drawCell(GameCanvas.graphics, 4, 0,
                        markerX + markerWidth, baseY, 0, 0, 0);

                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawLine(markerX, baseY + 5,
                        markerX + markerWidth + 1, baseY + 5);

                int chargeX = chargeMeter;
                if (frozenCharge != -1) {
                    chargeX = frozenCharge;
                }

                // chargeX is measured from the bar's left edge at barX - 15, so the window
                // offset is shifted by 15 to match.
                if (chargeX >= markerX - barX + 15 &&
                        chargeX <= markerX - barX + 15 + markerWidth + 1) {
                    charging = true;
                }
            }

            // The clip width equals the charge value, so only that many pixels of the fill frame
            // are shown.
            if (frozenCharge == -1) {
                GameCanvas.graphics.setClip(barX - 15, baseY - 4,
                        chargeMeter, 42);
            } else {
                GameCanvas.graphics.setClip(barX - 15, baseY - 4,
                        frozenCharge, 42);
            }

            chargeBarSet.drawCell(GameCanvas.graphics, 1, 0,
                    barX, baseY, 0, 0, 0);

            return;
        }

        // Once the meter is full, frame 2 alternates between phase 0 and 1 on each call.
        if (activeTarget.team == GameCanvas.controlledUnit.team) {
            chargeBarSet.drawCell(GameCanvas.graphics, 2, blinkPhase,
                    barX, baseY, 0, 0, 0);

            blinkPhase ^= 1;
        }
    }

    public final void queueStep(int stepId, String sourceName, int sourceLine) {
        issueMove(stepId);
    }

    public final void issueMove(int move) {
        runInDirection(move, false);
    }

    /**
     * When force is true it is passed to pickAction as retreat, which yields action 6 for any unit
     * other than activeTarget. Action 6 mirrors the facing.
     */
    public final void runInDirection(int move, boolean force) {
        if (moveSpeed == 0) {
            useWalkSpeed();
        }

        int action;
        int facing;

        faceDirectionLogged(move, "move_fixes.h", 51);

        action = pickAction(false, force);
        facing = direction;
        if (action == 6) {
            facing = GameCanvas.mirrorFacing(direction);
        }

        GameCanvas.resolveAnimation(action, facing);

        // actionArg values 1..5 and 11..15 restart the animation with actionTimer. All other
        // values go through startAnimation.
        if ((actionArg >= 11 && actionArg <= 15)
                || (actionArg >= 1 && actionArg <= 5)) {
            setAnimation(GameCanvas.outX, GameCanvas.outY,
                    actionTimer);

        } else {
            startAnimation(GameCanvas.outX, GameCanvas.outY);
        }
    }

    public final boolean tryMoveTo(int targetX, int targetY, int minDistance,
                              int forcedPick, int flags) {
        int speed = 2664;

        // Flag 0x10 halves the speed divisor, which doubles the per-step gain in moveToward.
        // moveToward applies the same rule again on its own.
        if ((flags & 0x10) != 0) {
            speed = 1332;
        }

        return moveToward(targetX, targetY, minDistance, speed, 3552,
                        forcedPick, flags);
    }

    public final boolean tryMove(int targetX, int targetY) {
        return moveToward(targetX, targetY, 0, 2664,
                        3552, -1, 0);
    }

    public final boolean tryStep(int targetX, int targetY,
                           int minDistance, int flags) {
        return tryMoveTo(targetX, targetY, minDistance,
                                               -1, flags);
    }

    // Steps toward the target; returns true once it has been reached or passed.
    public final boolean moveToward(int targetX, int targetY, int minDistance, int speed,
                int range, int forcedPick, int flags) {
        int destX;
        int destY;
        boolean arrived;
        boolean retreat;
        int action;
        int facing;
        int threshold;
        int dist;
        destX = targetX;
        destY = targetY;
        threshold = minDistance;

        // Arrival also counts overshoot. The target has been passed once (dest - current) and
        // (dest - home) differ in sign, with prevPosX as home on X and anchorX on Y. This applies on
        // both axes, or on one axis when the other already matches exactly.
        if ((dist = GameCanvas.distance(destX - posX,
                destY - posY)) < threshold
                || (posX == destX &&
                posY == destY)
                || (!GameCanvas.sameSign(destX - posX,
                destX - prevPosX) &&
                !GameCanvas.sameSign(destY - posY,
                        destY - prevPosY))
                || (!GameCanvas.sameSign(destX - posX,
                destX - prevPosX) &&
                posY == destY)
                || (!GameCanvas.sameSign(destY - posY,
                destY - prevPosY) &&
                posX == destX)) {
            // Flag 0x4 keeps velocity, speed and path on arrival.
            if ((flags & 0x4) == 0) {
                velocityY = 0;
                velocityX = 0;
                clearSpeed();
                standStill();
            }

            return true;
        }

        if (destX != lastDestX
                || destY != lastDestY) {
            lastDestX = destX;
            lastDestY = destY;
        }

        arrived = false;
        // A unit with moveSpeed of 0, or actionArg 16 or 17, near the target counts as arrived. That
        // means within 6216 on X and 710 on Y.
        if (GameCanvas.withinRange(destX, posX, 6216)
                && GameCanvas.withinRange(destY, posY, 710)
                && (moveSpeed == 0
                || actionArg == 16
                || actionArg == 17)) {
            arrived = true;
        }

        retreat = false;
        // Flag 0x20 suppresses the automatic retreat and flag 0x80 forces it.
        if (!arrived
                && (flags & 0x20) == 0
                && team.sideOffset(posY - destY) < 0
                && GameCanvas.withinRange(destX, posX, 1776)
                && moveSpeed <= 430) {
            retreat = true;
        }

        if ((flags & 0x80) != 0) {
            retreat = true;
        }

        if ((flags & 0x10) != 0) {
            speed = 1332;
        }

        // Flags 0x1 and 0x400 skip the normal gain. 0x400 instead caps at walkSpeed rather than
        // runSpeed.
        if (((flags & 1) == 0)
                && (flags & 0x400) == 0) {
            setSpeed(Math.min(runSpeed, moveSpeed + GameCanvas.toFixed(runSpeed) / speed), true);
        }

        if ((flags & 0x400) > 0) {
            setSpeed(Math.min(walkSpeed, moveSpeed + GameCanvas.toFixed(runSpeed) / speed), true);
        }

        // Inside range the value is scaled down linearly unless flag 0x2 is set. Example: dist
        // 1776 with range 3552 caps it at runSpeed / 2.
        if (dist < range
                && (flags & 0x2) == 0) {
            setSpeed(Math.min(moveSpeed, dist * runSpeed / range), true);
        }

        if ((flags & 0x40) != 0
                && moveSpeed > speedLimit) {
            moveSpeed -= 21;
        }

        faceDirectionLogged(GameCanvas.directionOf(destX - posX,
                destY - posY), "move_fixes.h", 225);

        if (arrived) {
            setBoostedSpeed(387);
        }

        if ((flags & 0x200) != 0
                && moveSpeed > 301) {
            moveSpeed -= 21;
        }

        if (retreat
                && moveSpeed > 430) {
            setBoostedSpeed(430);
        }

        // Flag 0x100 overrides every adjustment above, because it runs last before stepToward.
        if ((flags & 0x100) != 0) {
            setSpeed(speedLimit, true);
        }

        GameCanvas.stepToward(posX,
                posY, destX, destY, moveSpeed);

        // Velocity is read from GameCanvas.outX/outY after stepToward, so it must follow that
        // call.
        velocityX = GameCanvas.outX;
        velocityY = GameCanvas.outY;

        // Flag 0x8 keeps the unit animating even after it has arrived.
        if (!arrived || (flags & 0x8) != 0) {

            action = pickAction(arrived, retreat);
            facing = direction;

            if (forcedPick != -1) {
                action = forcedPick;
            }

            if (action == 6) {
                facing = GameCanvas.mirrorFacing(direction);
            }

            GameCanvas.resolveAnimation(action, facing);

            setAnimation(GameCanvas.outX, GameCanvas.outY,
                    actionTimer);

        } else {
            startAnimation(team.side == 2 ? 16
                    : 17, 0);
        }

        return false;
    }

    public final boolean approach(int targetX, int targetY, int flags) {
        return tryStep(targetX, targetY, 1024, flags);
    }

    /**
     * Only 1, 6 or 11 is ever returned. The active target always gets 11 and a retreating unit
     * gets 6.
     */
    public final int pickAction(boolean arrived, boolean retreat) {
        int pick = 1;

        if (activeTarget == this) {
            pick = 11;
            if (moveSpeed > walkSpeed || GameCanvas.controlledUnit == this && sprintState == 1) {
                pick = 11;
            }

        } else if (retreat) {
            pick = 6;

        } else if (arrived || moveSpeed <= 301) {
            pick = 1;

        } else if (moveSpeed > 602) {
            pick = 1;
        }

        return pick;
    }

    public static final void drawMinimap() {
        if (GameCanvas.debugMode == 0) {
            return;
        }

        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawRect(0, 0, 60, 97);

        for (int i = 0; i < allUnits.length; i++) {
            Unit unit = allUnits[i];
            // The subtraction binds before the shift, so this is (worldX + 29629) / 1024. Example:
            // worldX 1451 gives 30, the middle of the 60-wide map. The 62160 and 99584 spans used
            // in drawCharge shift to 60 and 97, the size of the frame.
            int mapX = unit.posX - -29629 >> 10;
            int mapY = unit.posY - 50645 >> 10;

            if (unit.team.baseIndex == 0) {
                GameCanvas.graphics.setColor(16777215);
            } else {
                GameCanvas.graphics.setColor(255);
            }

            GameCanvas.graphics.fillRect(mapX - 1, mapY - 1, 2, 2);

            if (GameCanvas.debugMode == 1 && unit.kind == 2 &&
                    unit.team == GameCanvas.controlledUnit.team) {
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.drawString(Integer.toString(unit.index + 1),
                        unit.screenX, unit.screenY, 0);
            }

            if (cachedUnits[0] == unit) {
                GameCanvas.graphics.setColor(52428);
                GameCanvas.graphics.drawRect(mapX - 2, mapY - 2, 4, 4);
            }

            if (cachedUnits[14] == unit) {
                GameCanvas.graphics.setColor(13421568);
                GameCanvas.graphics.drawRect(mapX - 2, mapY - 2, 4, 4);
            }

            if (unit.kind == 80) {
                if (unit.team.anchor == unit) {
                    GameCanvas.graphics.setColor(16711935);
                } else {
                    GameCanvas.graphics.setColor(16777215);
                }

                GameCanvas.graphics.drawRect(mapX - 2,
                        mapY - 2, 4, 4);
            }
        }

        int ballX = GameCanvas.ball.posX - -29629 >> 10;
        int ballY = GameCanvas.ball.posY - 50645 >> 10;

        GameCanvas.graphics.setColor(16711680);
        GameCanvas.graphics.fillRect(ballX - 1, ballY - 1, 2, 2);

        if (leftSupport != null) {
            int candX = leftSupport.posX - -29629 >> 10;
            int candY = leftSupport.posY - 50645 >> 10;

            GameCanvas.graphics.setColor(16776960);
            GameCanvas.graphics.fillRect(candX - 1, candY - 1, 2, 2);
        }

        if (rightSupport != null) {
            int candX = rightSupport.posX - -29629 >> 10;
            int candY = rightSupport.posY - 50645 >> 10;

            GameCanvas.graphics.setColor(16776960);
            GameCanvas.graphics.fillRect(candX - 1, candY - 1, 2, 2);
        }

        if (assistUnit != null) {
            int assistX = assistUnit.posX - -29629 >> 10;
            int assistY = assistUnit.posY - 50645 >> 10;

            GameCanvas.graphics.setColor(65280);
            GameCanvas.graphics.fillRect(assistX - 1, assistY - 1, 2, 2);
        }

        // Assumes allUnits holds at least 15 entries.
        int lastManX = allUnits[14].posX - -29629 >> 10;
        int lastManY = allUnits[14].posY - 50645 >> 10;

        GameCanvas.graphics.setColor(16711935);
        GameCanvas.graphics.fillRect(lastManX - 1, lastManY - 1, 2, 2);

        if (nearestEnemy != null) {
            int enemyX = nearestEnemy.posX - -29629 >> 10;
            int enemyY = nearestEnemy.posY - 50645 >> 10;

            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(enemyX - 1, enemyY - 1, 2, 2);
        }

        if (GameCanvas.controlledUnit != null) {
            int playerX = GameCanvas.controlledUnit.posX - -29629 >> 10;
            int playerY = GameCanvas.controlledUnit.posY - 50645 >> 10;

            GameCanvas.graphics.setColor(16711680);
            GameCanvas.graphics.drawRect(playerX - 2,
                    playerY - 2, 4, 4);
        }
    }

    /**
     * Expects markerSet, chargeBarSet, effectSet and iconSet to be loaded. Each is nulled after release.
     */
    public static final void releaseResources() {
        allUnits = null;

        if (animations != null) {
            animations.freeImages(SpriteSheet.sidePalettes[0]);
            animations.freeImages(SpriteSheet.sidePalettes[1]);
        }

        markerSet.freeImages(0);
        markerSet = null;

        chargeBarSet.freeImages(0);
        chargeBarSet = null;

        effectSet.freeImages(0);
        effectSet = null;

        iconSet.freeImages(0);
        iconSet = null;

        cachedUnits = null;

        System.gc();
    }

    public static final void loadAssets() throws Exception {
        // The resource must be loaded before the animations at indices 0 to 3 are created from it.
        GameCanvas.loadResource("/5");

        markerSet = GameCanvas.loadSprite(0);
        chargeBarSet = GameCanvas.loadSprite(1);
        effectSet = GameCanvas.loadSprite(2);
        iconSet = GameCanvas.loadSprite(5);

        GameCanvas.hudAnimation = GameCanvas.loadSprite(3);
        GameCanvas.hudAnimation.setPalette(1);

        GameCanvas.releaseResources();
    }

    public static final void loadSprites() throws Exception {
        animations.buildImages(SpriteSheet.sidePalettes[0], 0, -1, -1);
        animations.buildImages(SpriteSheet.sidePalettes[1], 0, -1, -1);

        if (animations.loadedImages == null) {
            animations.loadAll();
        }

        animations.prepare();
        animations.finish();
    }

    public static final void initGame() throws Exception {
        // loaded guards this method so it runs only once. It is set before any work is done.
        if (loaded) {
            return;
        }

        loaded = true;

        Entity.stateFlags = new byte[8192];
        allUnits = new Unit[30];
        cachedUnits = new Unit[30];

        initTables();

        int zero = 0;
        Player teamA;
        Player teamB;
        Unit unit;

        (teamA = new Player()).baseIndex = 0;
        teamA.setMode(Player.defendingMode);
        teamA.side = 2;

        (teamB = new Player()).baseIndex = 15;
        teamB.setMode(Player.attackingMode);
        teamB.side = 6;

        // Indices 0..14 go to teamA (side 2, baseIndex 0) and 15..29 go to teamB (side 6, baseIndex
        // 15).
        for (int index = 0; index < allUnits.length; index++) {
            unit = new Unit();

            if (index < 15) {
                unit.team = teamA;
            } else {
                unit.team = teamB;
            }

            allUnits[index] = unit;
        }

        // The partners must be linked before resetWorld, because startRound reaches team.partner.
        teamA.opponent = teamB;
        teamB.opponent = teamA;

        resetWorld(true);

        for (int index = 0; index < animations.palettes.length; index++) {
            animations.palettes[index] = null;
        }

        animations.palettes = (int[][]) null;

        System.gc();

        // The old frame rows are dropped before kitPalettes takes their place.
        animations.palettes = kitPalettes;

        findAwayPaletteEntry();
    }

    public static final void resetWorld(boolean force) {
        Entity.cachedPath = null;
        GameCanvas.roundOver = false;

        int zero = 0;
        startRound(133632, 67242, force);
    }

    public static final void selectUnit(int teamBase, int slot) {
        // slot is 1-based. Example: a team base of 15 with slot 1 selects allUnits[15].
        activeTarget = allUnits[teamBase + (slot - 1)];
    }

    public static final void resetAll() {
        Player.eventState = 0;
        Player.phase = 0;

        Unit unit;

        for (int i = 0; i < allUnits.length; i++) {
            unit = allUnits[i];

            unit.resetState();
        }
    }

    /**
     * Resets round state and places all 30 units. The second team mirrors the first: same X
     * offsets, with Y measured down from bottomY instead of up from topY. The controlled
     * unit is set to unit 9 before its team is read.
     */
    public static final void startRound(int topY, int bottomY, boolean force) {
        GameCanvas.timerRunning = false;
        Player.stopped = false;
        pendingOrder = -1;
        handOnLanding = false;
        pickupBlocked = false;
        Player.reference = null;
        Player.referenceTicks = 0;
        forceChallenge = false;
        attackPending = false;
        skipMove = false;
        lastEnemy = null;
        Player.phase = 0;
        Player.eventState = 0;

        if (activeTarget == null) {
            activeTarget = allUnits[8];
            GameCanvas.selectUnit(activeTarget);
        }

        GameCanvas.autoPlay = false;
        GameCanvas.autoPlayPending = false;
        GameCanvas.inputBlocked = false;

        int spawnIndex = 0;

        if (force) {
            loadKitColors();
        }

        Unit unit;

        for (int i = 0; i < 30; i++) {
            unit = allUnits[i];
            // listSlot ends up equal to i, so cachedUnits mirrors the order of allUnits.
            unit.listSlot = spawnIndex++;
            cachedUnits[unit.listSlot] = unit;
            unit.setBoostedSpeed(602);
            unit.jumpHeight = unit.actionTimer = 0;
            unit.setDefenceStateAt(unit.jumpHeight, "Player.java", 429);
            unit.faceDirectionLogged(unit.team.side, "Player.java", 432);
            unit.standStill();

            if (i < 15) {
                unit.index = i;
                unit.posX = Player.formation[i << 1];
                unit.posY = topY + Player.formation[(i << 1) + 1];

            } else {
                int offsetIndex = i - 15;

                unit.index = offsetIndex;
                unit.posX = Player.formation[offsetIndex << 1];
                unit.posY = bottomY - Player.formation[(offsetIndex << 1) + 1];
            }

            unit.setUpForRound();
        }

        // The candidates are cleared here and reassigned just below.
        pendingTarget = tackler = closestAlly = leftSupport = rightSupport = null;

        for (int i = 0; i < Entity.stateFlags.length; i++) {
            Entity.stateFlags[i] = 0;
        }

        Player.stage = 0;

        leftSupport = allUnits[13];
        rightSupport = allUnits[9];
        assistUnit = rightSupport;
        backupLine = leftSupport;

        preferredSide = 1;
        GameCanvas.selectUnit(allUnits[9]);

        // The home and away profiles swap on every call, and the active target follows the side
        // that now plays home.
        if (GameCanvas.controlledUnit.team.mode == Player.attackingMode) {
            GameCanvas.controlledUnit.team.setMode(Player.defendingMode);
            GameCanvas.controlledUnit.team.opponent.setMode(Player.attackingMode);

            activeTarget = allUnits[24];
            GameCanvas.controlledUnit.team.opponent.reset();
            GameCanvas.controlledUnit.team.reset();
            GameCanvas.controlledUnit.team.opponent.activate();
        } else {
            GameCanvas.controlledUnit.team.setMode(Player.attackingMode);
            GameCanvas.controlledUnit.team.opponent.setMode(Player.defendingMode);

            activeTarget = GameCanvas.controlledUnit;
            GameCanvas.controlledUnit.team.reset();
            GameCanvas.controlledUnit.team.opponent.reset();
            GameCanvas.controlledUnit.team.activate();
        }

        GameCanvas.initPlayState();
        // Must follow the activeTarget choice above.
        lastTargetDirection = activeTarget.direction;
        resetBallContest();
    }

    /**
     * Side 2 attacks towards smaller Y, so it is behind only at a greater Y, and side 6 only at a
     * smaller Y. Equal Y is never behind. Any other side always counts as behind.
     */
    public final boolean isBehind(Entity other) {
        if (team.side == 2 && posY <= other.posY)
            return false;
        if (team.side == 6 && posY >= other.posY)
            return false;
        return true;
    }

    public final boolean isOffside() {
        if (!isBehind(GameCanvas.ball)) {
            return true;
        } else
            return false;
    }

    // Still down after a contact: such a unit cannot play the ball (updateUnit).
    public final boolean isFinished() {
        return idleTicks > 0;
    }

    public final void standStill() {
        chooseAnimation(-1, 0);
    }

    public final void playAnimation(int animation) {
        chooseAnimation(animation, 0);
    }

    public final void chooseAnimation(int requested, int animationMode) {
        int chosen;
        if (requested != -1) {
            chosen = requested;
        } else if (team.side == 2) {
            // Below the required skill the side is random, and sideRandomized stays set, so
            // later skilled calls always pick 69.
            if (cooldownEnd < GameCanvas.requiredSkill) {
                sideRandomized = true;
                if (GameCanvas.randomRange(0, 1) == 0) {
                    chosen = 70;
                } else if (actionArg == 70) {
                    chosen = 69;
                } else {
                    chosen = 70;
                }
            } else if (posX > GameCanvas.ball.posX && !sideRandomized) {
                chosen = 70;
            } else if (!sideRandomized) {
                chosen = 69;
            } else {
                chosen = 69;
            }
            // Animations 148 and 152 are never replaced by a reaction.
            if (actionArg == 148 || actionArg == 152) {
                chosen = actionArg;
            }
        } else {
            chosen = actionArg;
            if (actionArg != 148 && actionArg != 152) {
                chosen = 71;
            }
        }
        startAnimation(chosen, animationMode);
        faceDirectionLogged(team.side, "Player.java", 670);
    }

    public final void draw() throws Exception {
        GameCanvas.graphics.setColor(16711680);
        if ((GameCanvas.getCue() == 720 || GameCanvas.getCue() == 2040 || GameCanvas.getCue() == 2100) && activeTarget == this) {
            GameCanvas.drawHolderHighlight();
        }
        // The team starting at slot 0 uses palette 0 and the other uses palette 1.
        animations.setPalette(team.baseIndex == 0 ? 0 : 1);
        if (drawY == -1) {
            animations.drawCell(GameCanvas.graphics, actionArg, actionTimer, screenX, screenY, facing, 0, 0);
        } else {
            animations.drawCell(GameCanvas.graphics, actionArg, actionTimer, screenX, drawY, facing, 0, 0);
        }
        if (kind == 14 && team == GameCanvas.controlledUnit.team) {
            updateEffectAnimation();
            if (effectFrame != -1) {
                // The marker sits 36 pixels above the player's feet.
                markerSet.drawCell(GameCanvas.graphics, effectAnim, effectFrame, screenX, screenY - 38 - -2, effectFacing, 0, 0);
            }
        }
        GameCanvas.graphics.setColor(16711680);
        if (GameCanvas.debugMode == 1) {
            GameCanvas.graphics.drawString(Integer.toString(index + 1), screenX, screenY, 0);
        }
    }

    /**
     * listSlot must always equal the unit's position in cachedUnits. The sort passes listSlot, not
     * the loop slot, so both are updated together.
     */
    public static final void swapListSlots(int first, int second) {
        Unit firstUnit = cachedUnits[first];
        Unit secondUnit = cachedUnits[second];
        firstUnit.listSlot = second;
        secondUnit.listSlot = first;
        cachedUnits[first] = secondUnit;
        cachedUnits[second] = firstUnit;
    }

    public final void updateVelocity() {
        GameCanvas.computeVelocity(direction, moveSpeed);
        velocityX = GameCanvas.outX;
        velocityY = GameCanvas.outY;
    }

    public final void faceDirectionLogged(int newDirection, String file, int line) {
        faceDirection(newDirection);
    }

    public final void faceDirection(int direction) {
        // -1 means face the team's attack direction. Velocity is recomputed for the new direction.
        if (direction == -1) {
            direction = team.side;
        }
        int step = 0;
        this.direction = direction;
        updateVelocity();
    }

    private void moveAndClamp() {
        posX += velocityX;
        posY += velocityY;
        int minY = 39101;
        int maxY = 161773;
        if (!GameCanvas.isFieldClamped()) {
            return;
        }
        // The ball holder is never clamped or reset.
        if (this == activeTarget) {
            return;
        }
        // Players pushed past the end lines go back to their home column
        if (posY < minY) {
            posX = prevPosX;
            posY = minY;
            clearSpeed();
            standStill();
            updateVelocity();
            return;
        }
        if (posY > maxY) {
            posX = prevPosX;
            posY = maxY;
            clearSpeed();
            standStill();
            updateVelocity();
        }
    }

    public final int findBlankFrameOffset(int anim, int frame) {
        int frameIndex = animations.getCellFrame(anim, frame);
        // Shift binds looser than plus and minus, so this is (start + count - 1) * 4: the byte
        // offset of the animation's last frame, at four bytes per frame.
        int offset = animations.frameStartIndex[frameIndex] + animations.getPartCount(frameIndex) - 1 << 2;
        int attributes = animations.partData[offset + 3] & 0xff;
        int low;
        int code;
        // The code joins the first byte with the top two bits of the fourth byte as bits 8 and 9.
        // The offset is returned only when both parts are zero.
        if ((code = (low = animations.partData[offset] & 0xff) | (attributes & 0xc0) << 2) < 1) {
            return offset;
        }
        return -1;
    }

    private void updateFrame() {
        updateSpeedAndStamina();
        updateAnimation();
        GameCanvas.project(posX, posY);
        // Projected coordinates are in 1/256 units; the shift gives pixels before the camera is
        // subtracted.
        screenX = (GameCanvas.outX >> 8) - GameCanvas.cameraX;
        screenY = (GameCanvas.outY >> 8) - GameCanvas.cameraY;
        // -1 marks a player on the ground, and draw falls back to screenY.
        drawY = -1;
        if (jumpHeight != 0) {
            drawY = (GameCanvas.outY - jumpHeight >> 8) - GameCanvas.cameraY;
        }
        // Only positions inside the 176 by 204 screen area trigger onVisible.
        if (screenX >= 0 && screenX < GameCanvas.SCREEN_W && screenY >= 0 && screenY < 204) {
            onVisible("Player.java", 945);
            return;
        }
    }

    // Puts this unit in the frame's draw list, behind the units lower on the screen.
    public final void onVisible(String file, int line) {
        if (visibleTick != GameCanvas.tick) {
            visibleTick = GameCanvas.tick;
            visibleCount = 0;
        }
        int slot = visibleCount++;
        while (slot > 0 && visibleUnits[slot - 1].screenY > screenY) {
            visibleUnits[slot] = visibleUnits[slot - 1];
            slot--;
        }
        visibleUnits[slot] = this;
    }

    public static final void updateAll() {
        if (activeTarget != null) {
            GameCanvas.looseBallTime = 0;
        }
        if (activeTarget != null) {
            if (nearestEnemy == activeTarget) {
                nearestEnemy = null;
            }
            if (aiState == 2) {
                endBallContest();
            }
            activeTarget.team.updateWithHolder(activeTarget);
        } else if (closestAlly != null) {
            closestAlly.team.updateWithHolder(closestAlly);
        } else if (lastKicker != null) {
            lastKicker.team.trackBall(GameCanvas.ball);
        } else if (GameCanvas.controlledUnit.team.mode == Player.attackingMode) {
            GameCanvas.controlledUnit.team.trackBall(GameCanvas.ball);
        } else {
            GameCanvas.controlledUnit.team.opponent.trackBall(GameCanvas.ball);
        }
        // The counter runs 16 down to 1 and never rests at 0.
        if (--rotationCounter == 0) {
            rotationCounter = 16;
        }
        if (tackler != null && tackler.kind != 5 && tackler.kind != 69 && Player.phase == 0 && tackler != lastEnemy) {
            tackler = null;
        }
        if (activeTarget != null) {
            if (activeTarget.kind == 3) {
                pendingTarget = null;
            }
            if (assistUnit != null && assistUnit.isOffside()) {
                assistUnit = null;
            }
            if (backupLine != null && backupLine.isOffside()) {
                backupLine = null;
            }
            activeTarget.team.setMode(Player.attackingMode);
            activeTarget.team.opponent.setMode(Player.defendingMode);
            if (aiState > 0 && activeTarget.kind == 3) {
                endBallContest();
            }
        }
        if (GameCanvas.controlledUnit.team.mode == Player.defendingMode) {
            updateFocusTarget();
        }
        if (GameCanvas.autoPlay && Player.eventState == 1 && GameCanvas.clock >= nextAiUpdateTime) {
            GameCanvas.controlledUnit.team.opponent.updateAi();
            // The next AI update is measured from now, so a late frame pushes every later update
            // back.
            nextAiUpdateTime = (int) GameCanvas.clock + aiUpdateInterval;
        }
        updateAnchorUnit();
        behindLineCount = countBehindLine();
        // One bubble-sort pass per team keeps the list ordered by horizontal position
        for (int slot = 0; slot < 14; slot++) {
            Unit current = cachedUnits[slot];
            Unit next;
            if ((next = cachedUnits[slot + 1]).posX < current.posX && (current.team.mode != Player.attackingMode || current.team.mode == Player.attackingMode && current.partner != null && next.partner != null)) {
                swapListSlots(current.listSlot, next.listSlot);
            }
        }
        int sorted = 0;
        // The second team occupies slots 15 to 29. Each team's pass stays inside its own 15 slots.
        for (int slot = 15; slot < 29; slot++) {
            Unit current = cachedUnits[slot];
            Unit next;
            if ((next = cachedUnits[slot + 1]).posX < current.posX && (current.team.mode != Player.attackingMode || current.team.mode == Player.attackingMode && current.partner != null && next.partner != null)) {
                swapListSlots(current.listSlot, next.listSlot);
            }
        }
        if (activeTarget != null && activeTarget.direction != lastTargetDirection) {
            activeTarget.team.sendEvent(activeTarget, 23);
            activeTarget.team.opponent.sendEvent(activeTarget, 23);
            lastTargetDirection = activeTarget.direction;
        }
        if (nearestEnemy != null && activeTarget != null && (nearestEnemy.team != GameCanvas.controlledUnit.team || !GameCanvas.isInteractive() || forceChallenge) && nearestEnemy.kind != 46 && nearestEnemy.kind != 47 && GameCanvas.distanceBetween(nearestEnemy, activeTarget) <= 399
                && nearestEnemy.kind != 5 && nearestEnemy.kind != 71 && nearestEnemy.kind != 38 && Player.phase == 0 && Player.eventState == 0) {
            if (nearestEnemy.defenceState == 5) {
                nearestEnemy.setDefenceStateAt(0, "Player.java", 1147);
            }
            nearestEnemy.tryAttack();
        }
        if (activeTarget != null && activeTarget.team == GameCanvas.controlledUnit.team && GameCanvas.controlledUnit.kind == 3 && GameCanvas.getCue() == 240) {
            GameCanvas.startPlay();
        }
        prevNearestEnemy = nearestEnemy;
        nextId = 0;
        if (GameCanvas.controlledUnit.team.mode == Player.defendingMode) {
            computeBounds(GameCanvas.controlledUnit.team);
        } else {
            computeBounds(GameCanvas.controlledUnit.team.opponent);
        }
        for (int slot = 0; slot < 30; slot++) {
            cachedUnits[slot].updateFrame();
        }
        if (activeTarget != null && GameCanvas.getCue() != 300 && activeTarget.kind != 24 && !GameCanvas.inputBlocked) {
            if (Player.reference != null) {
                if (GameCanvas.distanceBetween(Player.reference, activeTarget) > Player.referenceRange) {
                    Player.reference = null;
                    leftSupport = null;
                    rightSupport = null;
                    activeTarget.findNeighbors();
                }
            } else {
                leftSupport = null;
                rightSupport = null;
                activeTarget.findNeighbors();
            }
            int turnLeader = 0;
            if (activeTarget.team.leader != null && activeTarget.team.leader.kind == 34) {
                Object placeholder = null;
                turnLeader = 1;
            } else if (activeTarget.direction > 2 && activeTarget.direction < 6) {
                preferredSide = 0;
            } else if (activeTarget.direction != 2 && activeTarget.direction != 6) {
                preferredSide = 1;
            }
            if (preferredSide == 0) {
                assistUnit = leftSupport;
                backupLine = rightSupport;
                // If the preferred side has no candidate, the other side becomes primary and
                // preferredSide flips, so next frame starts from that side.
                if (assistUnit == null && rightSupport != null) {
                    assistUnit = rightSupport;
                    backupLine = leftSupport;
                    preferredSide = 1;
                    if (turnLeader != 0) {
                        activeTarget.team.leader.faceDirectionLogged(1, "Player.java", 1292);
                    }
                }
            } else {
                assistUnit = rightSupport;
                backupLine = leftSupport;
                if (assistUnit == null && leftSupport != null) {
                    assistUnit = leftSupport;
                    backupLine = rightSupport;
                    preferredSide = 0;
                    if (turnLeader != 0) {
                        activeTarget.team.leader.faceDirectionLogged(5, "Player.java", 1305);
                    }
                }
            }
        }
        // This copy runs after updateFrame, so the held unit's screen position reflects the
        // attached unit's previous position until the next frame.
        if (activeTarget != null && activeTarget.kind == 1 && tackler != null) {
            activeTarget.posX = tackler.posX;
            activeTarget.posY = tackler.posY;
        }
    }

    // Offsets a point by the given distance in one of the eight directions (0 = right, counter-clockwise)
    public static final void setOffsetByDirection(int direction, int originX, int originY, int distance) {
        switch (direction) {
            case 0:
                kickX = originX + distance;
                kickY = originY;
                return;
            case 1:
                // The shifts compute 239 * distance / 256 for x and 79 * distance / 256 for y, so
                // distance 256 moves by (+239, -79). Case 5 is the same offset with both signs
                // flipped.
                kickX = originX + ((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
                kickY = originY + -((distance << 6) + (distance << 4) - distance >> 8);
                return;
            case 2:
                kickX = originX;
                kickY = originY + -distance;
                return;
            case 3:
                // Diagonal case 3 applies the full distance on both axes, unlike cases 1 and 5.
                kickX = originX + -distance;
                kickY = originY + -distance;
                return;
            case 4:
                kickX = originX + -distance;
                kickY = originY;
                return;
            case 5:
                kickX = originX + -((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
                kickY = originY + ((distance << 6) + (distance << 4) - distance >> 8);
                return;
            case 6:
                kickX = originX;
                kickY = originY + distance;
                return;
            case 7:
                kickX = originX + distance;
                kickY = originY + distance;
                break;
            // An unknown direction leaves targetX and targetY holding whatever the last call
            // stored.
            default:
                break;
        }
    }

    // Angles are in units where 804 is half a turn; spread is given in degrees
    public static final void offsetPointWithSpread(int direction, int originX, int originY, int distance, int spread) {
        // This overwrites the shared setPieceType, so any later call also sees -1 until something
        // sets it again.
        if (activeTarget == null || activeTarget.team == GameCanvas.controlledUnit.team) {
            aiChoice = -1;
        }
        int angle = 0;
        switch (aiChoice) {
            case 15:
            case 16:
            case 17:
                // Set-piece types 15 to 17 aim straight at the set-piece target and ignore both
                // direction and spread.
                GameCanvas.stepToward(originX, originY, aimPointX, aimPointY, distance);
                kickX = originX + GameCanvas.outX;
                kickY = originY + GameCanvas.outY;
                return;
            default:
                switch (direction) {
                    case 0:
                        // Integer halving drops odd spreads by one degree. For direction 2 with
                        // spread 30 the angle is random(75 * 804 / 180, 105 * 804 / 180) =
                        // random(335, 469).
                        angle = GameCanvas.randomRange((0 - spread / 2) * 804 / 180, (0 + spread / 2) * 804 / 180);
                        break;
                    case 1:
                        angle = GameCanvas.randomRange((45 - spread / 2) * 804 / 180, (45 + spread / 2) * 804 / 180);
                        break;
                    case 2:
                        angle = GameCanvas.randomRange((90 - spread / 2) * 804 / 180, (90 + spread / 2) * 804 / 180);
                        break;
                    case 3:
                        angle = GameCanvas.randomRange((135 - spread / 2) * 804 / 180, (135 + spread / 2) * 804 / 180);
                        break;
                    case 4:
                        angle = GameCanvas.randomRange((180 - spread / 2) * 804 / 180, (180 + spread / 2) * 804 / 180);
                        break;
                    case 5:
                        angle = GameCanvas.randomRange((225 - spread / 2) * 804 / 180, (225 + spread / 2) * 804 / 180);
                        break;
                    case 6:
                        angle = GameCanvas.randomRange((270 - spread / 2) * 804 / 180, (270 + spread / 2) * 804 / 180);
                        break;
                    case 7:
                        angle = GameCanvas.randomRange((315 - spread / 2) * 804 / 180, (315 + spread / 2) * 804 / 180);
                        break;
                    default:
                        break;
                }
                kickX = originX + (GameCanvas.cos(angle) * distance >> 8);
                // Screen y grows downwards, so a positive sine is subtracted to move the target
                // up.
                kickY = originY - (GameCanvas.sin(angle) * distance >> 8);
                return;
        }
    }

    public final void planShot(int startX, int startY, boolean strongFirst, boolean strongSecond) {
        int step = 0;
        int endY = startY;
        int distance;
        // Last-man distance 4440 gives 10 steps and 13320 gives 20. Shorter distances still give
        // fewer steps: distance 0 gives 20 - 15 = 5.
        int steps = 20 - 10 * (100 - ((distance = Math.abs(startX - allUnits[GameCanvas.controlledUnit.team.id].posX)) - 4440) * 100 / 8880) / 100;
        int power = 5328;
        // The two strength flags swap roles depending on whether the controlled team is the
        // attacking team.
        if (GameCanvas.attackingTeam == GameCanvas.controlledUnit.team) {
            if (!strongFirst) {
                power = 1554;
            }
        } else if (!strongSecond) {
            power = 1554;
        }
        // The end point overshoots the last man by a quarter: distance 8000 ends 10000 away from
        // startX.
        int endX = startX - (distance + (distance >> 2));
        if (GameCanvas.shotSide == 1) {
            endX = startX + (distance + (distance >> 2));
        }
        GameHelpers.startBallFlight(startX, startY, endX, endY, power, 192, steps, 0, 32);
        int peak = GameCanvas.flightPeak;
        int flight;
        GameCanvas.catchFrames = (flight = GameCanvas.flightTime(FLIGHT_SCALE * 64)) / GameCanvas.flightRate;
        GameCanvas.interpolateArc(GameCanvas.flightFromX, GameCanvas.flightFromY, 11776, GameCanvas.flightMidX, GameCanvas.flightMidY, peak + 11776, GameCanvas.landingX, GameCanvas.landingY, 11776, flight - GameCanvas.flightRate);
        Unit lastMan;
        GameCanvas.focusX = (lastMan = allUnits[GameCanvas.controlledUnit.team.id]).posX;
        // Focus y lies halfway between the last man and the unit returned by getMarkedOpponent.
        GameCanvas.focusY = lastMan.posY - (lastMan.posY - lastMan.getMarkedOpponent().posY >> 1);
        GameCanvas.project(GameCanvas.focusX, GameCanvas.focusY);
        GameCanvas.focusScreenX = (GameCanvas.outX >> 8) - GameCanvas.cameraX;
        GameCanvas.focusScreenY = (GameCanvas.outY - GameCanvas.curveHeight >> 8) - GameCanvas.cameraY;
        GameCanvas.catchHeight = GameCanvas.curveHeight;
        GameCanvas.heightMargin = GameCanvas.curveHeight - 9728;
        int opponentDistance;
        int opponentSteps = 20 - 10 * (100 - ((opponentDistance = Math.abs(startX - allUnits[GameCanvas.controlledUnit.team.opponent.id].posX)) - 4440) * 100 / 8880) / 100;
        int opponentPower = 5328;
        if (GameCanvas.attackingTeam == GameCanvas.controlledUnit.team) {
            if (!strongSecond) {
                opponentPower = 1554;
            }
        } else if (!strongFirst) {
            opponentPower = 1554;
        }
        int opponentEndX = startX - (opponentDistance + (opponentDistance >> 2));
        if (GameCanvas.shotSide == 1) {
            opponentEndX = startX + (opponentDistance + (opponentDistance >> 2));
        }
        GameHelpers.startBallFlight(startX, startY, opponentEndX, endY, opponentPower, 192, opponentSteps, 0, 32);
        // This is about 80% of the steps plus one, since d * 100 / (1.25 d) is 80. For example, 20
        // steps give 17 frames. A zero opponent distance would divide by zero here.
        GameCanvas.catchFrames = opponentSteps * (opponentDistance * 100 / (opponentDistance + (opponentDistance >> 2))) / 100 + 1;
        int flightLength;
        GameCanvas.hitFrame = flightLength = GameCanvas.catchFrames * GameCanvas.flightRate;
        int attackerDistance;
        int attackerSteps = 20 - 10 * (100 - ((attackerDistance = Math.abs(startX - allUnits[GameCanvas.attackingTeam.id].posX)) - 4440) * 100 / 8880) / 100;
        int attackerPower = 5328;
        if (!strongFirst) {
            attackerPower = 1554;
        }
        int attackerEndX = startX - (attackerDistance + (attackerDistance >> 2));
        if (GameCanvas.shotSide == 1) {
            attackerEndX = startX + (attackerDistance + (attackerDistance >> 2));
        }
        // This third plan is the last one made before launchBall. The two before it only feed the
        // frame counts and focus values above.
        GameHelpers.startBallFlight(startX, startY, attackerEndX, endY, attackerPower, 192, attackerSteps, 0, 32);
        GameCanvas.launchBall();
    }

    public final void shootAtGoal() {
        int chargePercent;
        // chargeMeter 31 or more is full charge. 0 is raised to 1% so the kick never has zero power
        // or distance.
        if ((chargePercent = chargeMeter * 100 / 31) == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }
        // For example, chargeMeter 15 gives 48%, so distance 8880 + 21312 = 30192 and steps 20 +
        // 150960 / 49792 = 23.
        int distance = 8880 + 44400 * chargePercent / 100;
        int steps;
        if ((steps = 20 + 5 * distance / 49792) == 0) {
            steps = 1;
        }
        int goalX = 1451;
        if (GameCanvas.aimSide > 402) {
            if (GameCanvas.aimHeight < 66) {
                int offset = 0;
                // aimHeight from 0 to 65 maps linearly across 1776 units: 33 gives -2811 + 888 =
                // -1923. An aimHeight of 66 or more keeps the default x.
                goalX = -2811 + GameCanvas.aimHeight * 1776 / 66;
            }
        } else if (GameCanvas.aimHeight < 66) {
            int offset = 0;
            goalX = 3937 + GameCanvas.aimHeight * 1776 / 66;
        }
        int goalY;
        if (team.side == 2) {
            goalY = 50645;
        } else {
            goalY = 150229;
        }
        // The scale is in 8.8 fixed point, so the target lies on the line towards the goal point
        // at the charged distance. That distance can fall short of the goal point or pass beyond
        // it.
        int scale = (distance << 8) / GameCanvas.distance(goalX - posX, goalY - posY);
        int power = 20720 + 103600 * chargePercent / 100;
        kickX = posX + ((goalX - posX) * scale >> 8);
        kickY = posY + ((goalY - posY) * scale >> 8);
        // power minus a quarter minus an eighth leaves five eighths: full charge gives 124320 -
        // 46620 = 77700.
        GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, power - ((power >> 2) + (power >> 3)), 192, steps);
        GameCanvas.launchBall();
    }

    public final void passBall() {
        kickTowards(false);
    }

    public final void kickTowards(boolean longKick) {
        int extraX = 0;
        int extraY = 0;
        int chargePercent = chargeMeter * 100 / 31;
        int spread = 30;
        if (chargePercent == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }
        // Kicking back towards the own goal turns the player round and weakens the kick
        if (team.side == 2 && direction > 4 || team.side == 6 && direction < 4) {
            faceDirectionLogged(team.side, "Player.java", 1805);
            // Charge drops by a third, for example 90 to 60. Facing the attack direction also
            // sends the kick down the spread branch below.
            chargePercent -= chargePercent / 3;
            spread = 15;
        }
        // For example, charge 48 gives distance 10360 + 18927 = 29287 and steps 20 + 146435 /
        // 49792 = 22.
        int distance = 10360 + 39432 * chargePercent / 100;
        int power = 20720 + 103600 * chargePercent / 100;
        int steps;
        if ((steps = 20 + 5 * distance / 49792) == 0) {
            steps = 1;
        }
        if (!longKick && (chargePercent == 100 || direction == team.side)) {
            offsetPointWithSpread(direction, posX, posY, distance, spread);
        } else if (longKick) {
            int longDistance = 8880 + 44400 * chargePercent / 100;
            offsetPointWithSpread(direction, posX, posY, longDistance, spread);
        } else {
            setOffsetByDirection(direction, posX, posY, distance);
            Unit receiver = null;
            int bestGap = 16777215;
            // Only the horizontal gap decides the receiver, searched over this team's 15 slots.
            for (int slot = team.baseIndex; slot < 15 + team.baseIndex; slot++) {
                Unit candidate;
                int gap;
                if ((candidate = cachedUnits[slot]) != this && (gap = Math.abs(candidate.posX - kickX)) < bestGap) {
                    bestGap = gap;
                    receiver = candidate;
                }
            }
            if (receiver == null) {
                offsetPointWithSpread(direction, posX, posY, distance, spread);
            } else {
                // An unrestricted receiver gets a flat ball at the kicker's own y. Only a
                // restricted one is aimed at its y.
                if (!receiver.isOffside()) {
                    kickY = posY;
                } else {
                    kickY = receiver.posY;
                }
                // A pass to a found receiver is softer and shorter: power is halved and, for
                // example, 22 steps become 17.
                power >>= 1;
                steps -= steps >> 2;
            }
        }
        GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, power, 192, steps);
        GameCanvas.launchBall();
    }

    public final void clearBall() {
        int extraX = 0;
        int extraY = 0;
        int chargePercent;
        if ((chargePercent = chargeMeter * 100 / 31) == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }
        int distance = 10360 + 39432 * chargePercent / 100;
        int power = 20720 + 103600 * chargePercent / 100;
        int steps;
        if ((steps = 20 + 5 * distance / 49792) == 0) {
            steps = 1;
        }
        // A clearance turns a backward-facing player round, but unlike kickTowards it keeps full
        // charge.
        if (team.side == 2 && direction > 4 || team.side == 6 && direction < 4) {
            faceDirectionLogged(team.side, "Player.java", 1974);
        }
        int offset = 0;
        int goalY;
        if (team.side == 2) {
            goalY = 50645;
        } else {
            goalY = 150229;
        }
        int scale = (distance << 8) / GameCanvas.distance(1451 - posX, goalY - posY);
        kickX = posX + ((1451 - posX) * scale >> 8);
        kickY = posY + ((goalY - posY) * scale >> 8);
        // The clearance uses five eighths of the power and three quarters of the steps.
        GameHelpers.startBallFlightDefault(GameCanvas.ball.posX, GameCanvas.ball.posY, kickX, kickY, power - ((power >> 2) + (power >> 3)), 192, steps - (steps >> 2));
        GameCanvas.launchBall();
    }

    public final void startSprint(int trigger) {
        // Sprinting cannot restart during the exhausted pause or the recovery after it, but it can
        // during ordinary recovery.
        if (sprintState != 3 && sprintState != 4) {
            sprintState = 1;
            sprintTime = (int) GameCanvas.clock;
            sprinting = true;
            return;
        }
    }

    public final void stopSprint(boolean exhausted) {
        sprintTime = (int) GameCanvas.clock;
        sprintState = 2;
        if (exhausted) {
            // Exhaustion adds a 500 ms pause before recovery begins.
            sprintTime = (int) GameCanvas.clock + 500;
            sprintState = 4;
        }
        sprinting = false;
    }

    // Sprint states: 0 idle, 1 sprinting, 2 recovering, 3 recovering after exhaustion, 4 exhausted pause
    public final void updateSpeedAndStamina() {
        if (this == GameCanvas.controlledUnit && kind != 1 && kind != 5 && kind != 69 && kind != 70 && moveSpeed > walkSpeed && !sprinting) {
            // The controlled player eases back by 21 per frame until it reaches walk speed, where
            // it is clamped.
            moveSpeed -= 21;
            if (moveSpeed < walkSpeed) {
                useWalkSpeed();
            }
            queueStep(direction, "Player.java", 2067);
        }
        if (sprintState == 0) {
            return;
        }
        if (sprintState == 1) {
            // Drain is integer maths over 2000 ms for a full bar, so a frame of 19 ms or less
            // takes nothing (100 * 19 / 2000 = 0) and a 40 ms frame takes 2.
            stamina -= 100 * (int) GameCanvas.deltaTime / 2000;
            if (stamina <= 0) {
                stamina = 0;
                stopSprint(true);
                return;
            }
        } else if (sprintState == 4) {
            if (sprintTime < (int) GameCanvas.clock) {
                sprintTime = (int) GameCanvas.clock;
                sprintState = 3;
                return;
            }
        } else if (sprintState == 2 || sprintState == 3) {
            // Recovery is 100 per 5000 ms, also in whole points: frames under 50 ms add nothing,
            // and a 100 ms frame adds 2.
            stamina += 100 * (int) GameCanvas.deltaTime / 5000;
            if (stamina >= 100) {
                stamina = 100;
                sprintState = 0;
            }
        }
    }

    public final void setFlag(int bit) {
        flagBits |= 1 << bit;
    }

    public final void clearFlag(int bit) {
        flagBits &= ~(1 << bit);
    }

    public final boolean hasFlag(int bit) {
        if ((flagBits & 1 << bit) > 0) {
            return true;
        }
        return false;
    }

    public final void setSpeed(int moveSpeed, boolean exact) {
        if (exact) {
            this.moveSpeed = moveSpeed;
            return;
        }
        // Non-exact speeds always include speedBonus.
        this.moveSpeed = moveSpeed + speedBonus;
    }

    public final void setBoostedSpeed(int baseSpeed) {
        setSpeed(baseSpeed, false);
    }

    public final void useWalkSpeed() {
        moveSpeed = walkSpeed;
    }

    public final void clearSpeed() {
        moveSpeed = 0;
    }

    public final void useRunSpeed() {
        moveSpeed = runSpeed;
    }
}
