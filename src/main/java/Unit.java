public final class Unit extends Entity {

	public Unit partner;
	public int formationRow;
	public int formationColumn;
	public static int frameCounter;
	public static int turnCounter = 0;
	public static int phaseTicks;
	public static int kickoffSide;
	public static int lastEvent;
	public static boolean attackPending;
	public static int boundsRight;
	public static int boundsLeft;
	public static int busyCount;
	public static int reservedCount;
	public static Unit nearestEnemy = null;
	public static Unit nearestAlly = null;
	public int aiState = 0;
	public static int nextId = 0;
	public int targetIndex;
	public static Unit leaderUnit = null;
	public static Unit receiverUnit = null;
	public static Unit anchorUnit = null;
	public static byte rowFlags[] = new byte[15];
	public static byte columnFlags[] = new byte[15];
	public static int attackTimer;
	public static int attackPhase;
	public static int attackSide;
	public static int defenseLineY;
	public static int offsideLineY;
	public static int rushLineY;
	public static int ruckX;
	public static int ruckY;
	public static int lineoutX;
	public static int lineoutY;
	public static boolean ruckActive;
	public int markIndex;
	public static int scrumX;
	public static int scrumY;
	public static byte orderBuffer[];
	public static int zoneWeights[][];
	public static int zoneTargets[][];
	public static int optionScores[] = new int[6];
	public static boolean holdFormation;
	public static boolean allowKick;
	public int grappleTimer;
	public int pushTimer;
	public boolean isDown;
	public int downTimer;
	public Unit marker;
	public int markOffsetX;
	public int markOffsetY;
	public int homeX;
	public int homeY;
	public int idleTicks;
	public int fatigue;
	public int stamina;
	public int chargeLevel;
	public static int passCount;
	public static int kickCount;
	public static int tackleCount;
	public static int carryCount;
	public static int ruckCount;
	public static int turnoverCount;
	public int holdTicks;
	public boolean selected;
	public static int phaseCount;
	public static boolean advantagePlayed;
	public static boolean ballDead;
	public static boolean ballInPlay;
	public static int restartType;
	public static boolean restartPending;
	public int recentActions[] = new int[3];
	public static Unit lastTackler;
	public static int kickX;
	public static int kickY;
	public static int kickHeight;
	public static int kickPower;
	public static int kickAngle;
	public static int kickTimer;
	public byte foulCount = 0;
	public int animFrame = 0;
	public int condition = 100;
	public boolean injured = false;
	public static Unit allUnits[] = null;
	public static Unit activeTarget = null;
	public static Unit pendingTarget = null;
	public static Unit lastPasser = null;
	public int startX;
	public int startY;
	public int accel;
	public int speed;
	public int actionDelay;
	public int turnDelay;
	public static int selectionTimer = 0;
	public Player team = null;
	public static Asset homeAsset = null;
	public static Asset awayAsset = null;
	public static Asset ballAsset = null;
	public static Asset fieldAsset = null;
	public int actionArg;
	public int actionTimer;
	public int actionStep;
	public int actionX;
	public int animIndex;
	public int animTimer;
	public int animSpeed;
	public int animLength;
	public static int difficulty = 1;
	public static Unit bodyguard = null;
	public static Unit squad[] = null;
	public int pathIndex;
	public int velocityX;
	public int velocityY;
	public int maxSpeed;
	public int minSpeed;
	public int restSpeed;
	public int sprintSpeed;
	public static Unit closestAlly = null;
	public static int messageTimer = 0;
	public static String messageText = null;
	public static boolean messageShown;
	public int nameIndex;
	public static Unit firstTackler = null;
	public static Unit secondTackler = null;
	public static boolean tackleMade = false;
	public static int breakdownTicks = 0;
	public static int breakdownSide = -1;
	public static boolean breakdownActive = false;
	public static Unit breakdownUnit;
	public static boolean offsideCalled;
	public static int penaltyType;
	public static boolean penaltyPending = false;
	public static int penaltyTimer = 0;
	public int screenX;
	public int screenY;
	public static int focusX;
	public static int focusY;
	public static Unit leftWing = null;
	public static Unit rightWing = null;
	public static Unit aiTarget = null;
	public static int supportIndex;
	public static final int SPEED_SCALE = Game.toFixed(Game.toFixed(1)) / (Game.toFixed(5) >> 2);

	/**
	 * A team with a nonzero unitOffset reads attributes from index 20 + positionIndex. Skills 1–10
	 * are adjusted by form: 0 gives +8%, 1 gives +3%, 3 gives -3% and 4 gives -8%. Example: 50 at
	 * form 4 becomes 46.
	 */
	public final int getSkill(int skill) {
		int modifier = 0;
		if ( this.team.unitOffset != 0 ) {
			modifier = 20;
		}

		int value = Game.attributeOf( modifier + positionIndex , skill );

		if (skill >= 1 && skill <= 10) {
			switch (Game.formOf( modifier + positionIndex )) {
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
	public static final int averageSkill(int i) {
		int j = 0;
		for (int k = 1; k <= 10; k++) {
			j += Game.attributeOf(i, k);
		}
		return j / 10;
	}

	public final int roleRating(int i) {
		int j = 0;
		int k = 0;
		int dx = getSkill(11);
		int life = getSkill(12);
		int pow = getSkill(1);
		int expe = getSkill(2);
		int aa = getSkill(6);
		int wp = getSkill(7);
		int end = getSkill(8);
		int mor = getSkill(3);
		int i3 = 0;
		int l = 0;

		// Rating 0 blends three terms. The first term falls as skill 11 rises above 100 relative
		// to skill 12, and is capped at 128. Example: skill 11 = 200 and skill 12 = 100 give j =
		// 256 - 25600/100 = 0, so k = 100 - 128*100/256 = 50. Any role not handled below (6, 7 or
		// above 8) rates 0.
		if (i == 0) {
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
		} else if (i == 1) {
			j = 1 * pow + 1
					* aa;
			j /= 2;
		} else if (i == 2) {
			j = 1 * pow + 1
					* wp;
			j /= 2;
		} else if (i == 3) {
			int in1 = life * 100 / 100;
			if ( in1 > 100 ){in1 = 100;}

			j = (1 * in1
					+ 1 * aa) / 2;
		} else if (i == 4) {
			j = 1 * expe + 1
					* aa;
			j /= 2;
		} else if (i == 5) {
			j = 4 * end + 2 * mor
					+ 1 * pow;
			j /= 7;
		} else if (i == 8) {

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
		if (positionIndex < 5) {
			if (positionIndex < 3) {
				formationRow = 0;
				formationColumn = positionIndex;
			} else {
				formationRow = 1;
				formationColumn = positionIndex - 3;
			}
		} else if (positionIndex == 7) {
			formationRow = 1;
			formationColumn = 2;
		} else if (positionIndex == 14) {
			formationRow = 3;
			formationColumn = 1;
		}
		else if (positionIndex < 7) {
			formationRow = 0;
			formationColumn = 1;
		}
		else
		{
			partner = null;
			return;
		}

		setStateLogged(27, "basic.h", 56);

		if (positionIndex == 5) {
			partner = allUnits[this.team.unitOffset + 12];
		} else if (positionIndex == 6) {
			partner = allUnits[this.team.unitOffset + 11];
		} else {
			partner = activeTarget;
		}

		// The unit is set directly onto its slot rather than walked there.
		computeFormationTarget();
		posX = Game.targetX;
		posY = Game.targetY;
		setAnimationLogged(-1, "basic.h", 68);
	}

	public final void computeFormationTarget() {
		if (positionIndex < 6 || positionIndex == 14) {
			if (positionIndex == 5) {
				partner = allUnits[this.team.unitOffset + 12];
			} else if (positionIndex == 6) {
				partner = allUnits[this.team.unitOffset + 11];
			}

			// An idle partner is swapped for the first same-team unit among activeTarget,
			// pendingTarget, closestAlly and aiTarget. If none qualifies, Game.targetX/Y are left
			// as they were, and callers move toward whatever they last held.
			if (partner.idleTicks > 0) {
				if (activeTarget != null && activeTarget.team == team) {
					partner = activeTarget;
				} else if (pendingTarget != null && pendingTarget.team == team) {
					partner = pendingTarget;
				} else if (closestAlly != null && closestAlly.team == team) {
					partner = closestAlly;
				} else if (aiTarget != null && aiTarget.team == team) {
					partner = aiTarget;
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
			Game.targetX = partner.posX - 6660 + formationColumn * 4440;
			Game.targetY = partner.posY + this.team.orient(8880 + 7104 * formationRow);
			if (Game.targetX < -26077) {
				Game.targetX = -26077;
			} else if (Game.targetX > 28979) {
				Game.targetX = 28979;
			}
		}
	}

	public final void followFormation() {
		computeFormationTarget();
		if (Player.setPieceTicks > 0) {
			if (partner != null) {
				applyMode(Player.formationMode, true);
				int j = partner.posY;
				if (this.team.attackDirection == 2 && posY < j || this.team.attackDirection == 6 && posY > j) {
					resetStaminaToMin();
				}
			}
			approach(Game.targetX, Game.targetY, 3);
		} else {
			moveTo(Game.targetX, Game.targetY);
		}
	}

	public final void joinSupportLine() {
		if (positionIndex == 5) {
			partner = allUnits[this.team.unitOffset + 12];
		} else if (positionIndex == 6) {
			partner = allUnits[this.team.unitOffset + 11];
		} else {
			partner = activeTarget;
		}

		boolean flag = Player.setPieceTicks > 0 || Player.restartTicks > 0 ||
				Game.stoppageTicks > 0;

		if (partner != null && flag && (partner.status != 3 || partner.status != 40)) {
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
			} else if (aiTarget != null) {
				partner = aiTarget;
			}
		}
		if (partner == null) {
			setStateLogged(3, "basic.h", 178);
			return;
		}
		// Arrivals fill slots in order: slot n takes column n % 3 and row n / 3, so turnCounter 4
		// gives row 1, column 1. The counter advances only on arrival, so the next unit takes the
		// next slot.
		formationColumn = turnCounter % 3;
		formationRow = turnCounter / 3;
		computeFormationTarget();
		boolean flag1 = false;
		if (Player.setPieceTicks > 0) {
			resetStaminaToMin();
			flag1 = approach(Game.targetX, Game.targetY, 3);
		} else {
			flag1 = moveTo(Game.targetX, Game.targetY);
		}
		if (flag1) {
			setStateLogged(27, "basic.h", 201);
			turnCounter++;
		}
	}

	public final boolean moveTo(int i, int j) {
		int k = Game.distance(i - posX, j - posY);

		// Within 1024 the unit counts as arrived: it stops and its path is cleared. Between 7104
		// and 14208 the speed is left unchanged.
		if (k <= 1024) {
			zeroStamina();
			clearPath();
			return true;
		}

		int l = Game.directionOf( i - posX , j - posY );

		setAnimationLogged(l, "basic.h", 223);
		if (k > 14208) {
			speed += 1024;
			if (speed > maxSpeed) {
				resetStaminaToRest();
			}
		} else if (k < 7104) {
			speed = speed - 15;
			if (speed < minSpeed) {
				resetStaminaToMin();
			}
		}
		captureScreenPosition();
		// Actions 1–5 and 11–15 are steered via setAnimation with the current actionTimer. Every
		// other action is replaced by a queued move.
		int stepMode = activeTarget == this ? 11 : 1;
		Game.computeTarget(stepMode, direction);
		if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1 && actionArg <= 5) {
			setAnimation(Game.targetX, Game.targetY, actionTimer);
		} else {
			queueAction(Game.targetX, Game.targetY);
		}
		return false;
	}

	public final boolean moveToward(int i, int j) {
		return moveWithFlags(i, j, 0);
	}

	public final boolean moveWithFlags(int i, int j, int k) {

		boolean flag = false;
		// When the target is close in both axes and the unit is stopped or already in action
		// 16/17, it gets a stamina bonus and queues action 16 or 17 by attack direction instead of
		// stepping.
		if (Game.withinRange(i, posX, 6216) && Game.withinRange(j, posY, 710)
				&& (speed == 0 || actionArg == 16 || actionArg == 17)) {
			flag = true;
		}
		int l = Game.distance(i - posX, j - posY);
		if (speed == 0) {
			resetStaminaToMin();
		}

		if (flag) {
			setStaminaBonus(387);
		}
		if (l <= 1024) {
			// Bit 4 of k keeps the movement state on arrival instead of zeroing stamina and
			// clearing the path.
			if ((k & 4) == 0) {
				zeroStamina();
				clearPath();
			}
			return true;
		}

		int iMoveDir = Game.directionOf( i - posX , j - posY );

		setAnimationLogged(iMoveDir, "basic.h", 300);
		captureScreenPosition();
		if (!flag) {
			int stepMode = activeTarget == this ? 11 : 1;
			Game.computeTarget(stepMode, direction);
			if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1 && actionArg <= 5) {
				setAnimation(Game.targetX, Game.targetY, actionTimer);
			} else {
				queueAction(Game.targetX, Game.targetY);
			}
		} else {
			queueAction(team.attackDirection == 2 ? 16 : 17, 0);
		}
		return false;
	}

	// Sign tells on which side of the unit's line of motion this unit stands.
	public final int crossWith(Unit unit) {
		int i = unit.posX + unit.velocityX;
		int j = unit.posY + unit.velocityY;

		int k = unit.posX - i;
		int l = unit.posY - j;

		int px = posX - i;
		int py = posY - j;
		return Game.fromFixed(k * py) - Game.fromFixed(l * px);
	}

	// True when a sideways step either way would put this unit on opposite sides of the unit's line.
	public final boolean tryStep(Unit unit, int i) {
		int j = speed;
		if (j == 0) {
			j = 1;
		}
		// The step length is about i/2: velocity scaled by toFixed(i/2)/speed. A speed of 0 is
		// treated as 1 so the division cannot fail. The position is always restored before
		// returning, so the probe has no lasting effect.
		int k = Game.toFixed(i >> 1) / j;
		int iMoveSpeed = k;
		int xStep = -Game.fromFixed(velocityY * iMoveSpeed);
		int yStep = Game.fromFixed(velocityX * iMoveSpeed);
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

	public final void attackUnit(Unit unit) {
		int i = Game.distanceBetween(this, unit);
		if (i <= 399 && this != Game.controlledUnit) {
			if (aiState == 5) {
				setStateAt(0, "basic.h", 442);
			}
			forwardAction(null, 24, "basic.h", 445);
			return;
		}
		if (!isBlockedBy(unit)) {
			int j = 18;
			if (this.team == Game.controlledUnit.team) {
				j = 1042;
			}
			if (Game.distanceBetween(this, unit) <= 1642) {
				runTo(unit.posX, unit.posY, 0, j);
				return;
			} else {
				runTo(unit.posX, unit.posY - unit.team.orient(1642), 0, j);
				return;
			}
		}

		// When blocked, the unit moves perpendicular to the target's velocity. The crossWith sign
		// picks the side it already stands on, and the speed ratio rescales the move to this
		// unit's own speed.
		int k = 0;
		int l = 0;
		if (crossWith(unit) >= 0) {
			k = -unit.velocityY;
			l = unit.velocityX;
		} else {
			k = unit.velocityY;
			l = -unit.velocityX;
		}

		int otherSpeed = unit.speed;
		if (otherSpeed == 0) {
			otherSpeed = 1;
		}

		int stepScale = Game.toFixed(speed) / otherSpeed;
		velocityX = Game.fromFixed(k * stepScale);
		velocityY = Game.fromFixed(l * stepScale);
		int stepMode = activeTarget == this ? 11 : 1;

		setAnimationLogged(Game.directionOf( k , l ), "basic.h", 504);

		Game.computeTarget(stepMode, direction);

		if (actionArg >= 11 && actionArg <= 15 || actionArg >= 1
				&& actionArg <= 5) {
			setAnimation(Game.targetX, Game.targetY, actionTimer);
		} else {
			queueAction(Game.targetX, Game.targetY);
		}
		// If neither sideways probe straddles the target's line, the unit keeps the sidestep just
		// queued and does nothing more this tick.
		if (!unit.tryStep(this, this == Game.controlledUnit ? 3552 : 2664)) {
			return;
		}
		int gap = Game.distanceBetween(this, unit);
		if (this == Game.controlledUnit) {
			if (gap > 22200) {
				runTo(unit.posX, unit.posY, 0, 10);
				return;
			}
			actionDelay = 344;
			runTo(unit.posX, unit.posY, 0, 73);
			return;
		}
		// AI units between 3552 and 10656 away stop and wait. Only those beyond 10656 give chase,
		// and only those closer than 3552 commit to the tackle.
		if (gap >= 3552) {
			if (gap > 10656) {
				runTo(unit.posX, unit.posY, 0, 10);
				return;
			} else {
				zeroStamina();
				clearPath();
				return;
			}
		}
		// The state guard means call 47 is sent once, when entering state 7, not every tick.
		if (aiState != 7) {
			setPriority(7);
			team.sendCall(this, 47);
		}
		if (Game.distanceBetween(this, unit) <= 1642) {
			runTo(unit.posX, unit.posY, 0, 11);
			return;
		} else {
			runTo(unit.posX, unit.posY - unit.team.orient(1642), 0, 3);
			return;
		}
	}

	public final void engage(Unit enemy) {
		attackUnit(enemy);
	}

	/**
	 * Side 0 means a larger x than the enemy when the enemy attacks in direction 2, mirrored for
	 * direction 6. Any other attack direction yields false.
	 */
	public final boolean isOnSideOf(int side, Unit enemy) {
		if (side == 0) {
			if (posX > enemy.posX && enemy.team.attackDirection == 2
					|| posX < enemy.posX && enemy.team.attackDirection == 6) {
				return true;
			}
			return false;
		} else {
			if (posX < enemy.posX && enemy.team.attackDirection == 2
					|| posX > enemy.posX && enemy.team.attackDirection == 6) {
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
		targetY = targetY - activeTarget.team.orient(offset);
		if (team.orient(targetY - posY) < 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isAttacker() {
		return hasRole(2);
	}

	public final boolean isDefender() {
		return hasRole(6);
	}

	/**
	 * Facings 1–3 match when the team attacks in direction i, and facings 5–7 match otherwise.
	 */
	public final boolean hasRole(int i) {
		if (team.attackDirection == i) {
			if (direction == 1 || direction == 2 || direction == 3) {
				return true;
			}
		} else if (direction == 5 || direction == 6 || direction == 7) {
			return true;
		}
		return false;
	}

	public final boolean isRankAtMost(int i) {
		return positionIndex <= i;
	}

	/**
	 * The result is -1 outside the zone, or when there is no activeTarget and flag is false.
	 * Inside the zone it is 1 for the controlled unit's team and 0 for the other.
	 */
	public final int checkFlank(int l, boolean flag) {
		if (activeTarget == null && !flag) {
			return -1;
		}
		boolean inEnemyHalf = false;
		if (!flag) {
			if (l < 50645 && activeTarget.team.attackDirection == 2
					|| l > 150229 && activeTarget.team.attackDirection == 6) {
				inEnemyHalf = true;
			}
		} else if (l < 50645 && team.opponent.attackDirection == 2
				|| l > 150229 && team.opponent.attackDirection == 6) {
			inEnemyHalf = true;
		}
		if (inEnemyHalf) {
			if (team == Game.controlledUnit.team) {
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
		if (team.attackDirection == 2) {
			return posY - 50645;
		}
		return 150229 - posY;
	}

	public final int getRemaining() {
		if (team.attackDirection == 2) {
			return 150229 - posY;
		}
		return posY - 50645;
	}

	/**
	 * Teams not attacking in direction 2 shift by 4, and any result above 7 becomes 0. Example: 3
	 * becomes 7, and 4 becomes 0.
	 */
	public final int adjustRange(int i) {
		if (team.attackDirection != 2) {
			i += 4;
			if (i > 7)
				i = 0;
		}
		return i;
	}

	public final void updateAttackAi() {
		// attackPhase -1 forces a fresh scan. The nearest opponent decides the action: 52 beyond
		// 13320 (120*111), otherwise 53.
		if (attackPhase == -1) {
			attackPending = true;
		}
		if (attackPending) {
			attackPending = false;
			Game.scanTeam(team.opponent, 15, posX, posY, 0, 0);
			Unit unit = allUnits[team.opponent.unitOffset + Game.scanResults[0]];
			if (Game.distanceBetween(unit, this) >= 120 * 111) {
				scheduleAction(Game.randomSpread( 200 , 100 ), 52, "ai_attack.h", 91);
			} else {
				scheduleAction(Game.randomSpread( 200 , 100 ), 53, "ai_attack.h", 97);
			}
		}

		if (nearestEnemy != null && Game.distanceBetween(this, nearestEnemy) < 40 * 111
				&& nearestEnemy.posY > posY && (attackPhase == 0 || attackPhase == 2)) {
			scheduleAction(Game.randomSpread( 200 , 100 ), 53, "ai_attack.h", 115);
		}

		if (nearestEnemy != null
				&& !nearestEnemy.isBlockedBy(activeTarget)
				&& (attackPhase == 0 || attackPhase == 2)) {

			if (Game.distanceBetween(this, nearestEnemy) < 843) {
				scheduleAction(Game.randomSpread( 300 , 150 ), 53, "ai_attack.h", 131);
			} else {
				int i = Game.scanTeam(team.opponent, 15, posX, posY, 0, 4);
				if (i != 0
						&& Game.distanceBetween(this, allUnits[team.opponent.unitOffset + Game.scanResults[0]]) < 3552) {
					scheduleAction(Game.randomSpread( 300 , 150 ), 53, "ai_attack.h", 145);
				}
			}
		}
		if (150229 - posY <= 0) {
			moveUnit(false, false, "ai_attack.h", 158);
			return;
		}
		int threat = threatLevel();
		if (attackPhase == 10 && threat == 0) {
			queueStep(team.attackDirection, "ai_attack.h", 172);
			scheduleAction(Game.randomSpread( 200 , 100 ), 53, "ai_attack.h", 174);
		}
		if (Game.absValue(posX) < 1776 && direction != team.attackDirection) {
			queueStep(team.attackDirection, "ai_attack.h", 180);
			scheduleAction(Game.randomSpread( 200 , 100 ), 53, "ai_attack.h", 182);
			return;
		}
	}

	public final void selectBehavior() {
		// activeTarget is set to this unit before any option runs, so the pass and kick paths see
		// it as the active unit.
		activeTarget = this;
		byte aai[] = { 0, 0, 0 };

		if (getProgress() < 296) {
			aai[0] = (byte) Game.randomSpread( 58 , 20 );

			aai[1] = (byte) Game.randomSpread( 2 , 10 );

			aai[2] = (byte) Game.randomSpread( 40, 70 );
		} else if (getProgress() > 592) {
			aai[0] = (byte) Game.randomSpread( 70 , 70 );

			aai[1] = (byte) Game.randomSpread( 20 , 20 );
			aai[2] = (byte) Game.randomSpread( 10 , 10 );
		} else {
			aai[0] = (byte) Game.randomSpread( 65 , 95 );

			aai[1] = (byte) Game.randomSpread( 25 , 0 );
			aai[2] = (byte) Game.randomSpread( 10 , 5 );
		}
		int i = Game.randomRange( 0 , 100 );
		int l = 0;
		int j = 0;
		// This is a roulette draw over the cumulative weights. If the weights sum to no more than
		// the draw, the loop ends without a match and the carry option (index 0) is chosen.
		for (int k = 0; k < aai.length; k++) {
			l += aai[k];
			if (i < l) {
				j = k;
				break;
			}
		}

		switch (j) {
			case 0:
				team.carryBall("ai_attack.h", 498);
				break;
			case 1:
				setupPlay();
				team.passBall();
				break;
			case 2:
				team.kickBall();
				return;
		}
	}

	public final void setPriority(int newState) {
		// This acts only while activeTarget belongs to the other team, and only for positions 6,
		// 7, 14 or the anchor.
		if (activeTarget == null || activeTarget.team == team) {
			return;
		}

		if (positionIndex + 1 != 15 && positionIndex + 1 != 7 && positionIndex + 1 != 8
				&& anchorUnit != this) {
			return;
		}
		setStateAt(newState, "ai_defense.h", 83);
	}

	public final void setStateAt(int newState, String file, int line) {
		setState(newState);
	}

	/**
	 * team.supportCount tracks the units in state 5. It changes only when a unit enters or leaves
	 * that state, and never drops below 0.
	 */
	public final void setState(int newState) {
		if (aiState == 5 && newState != 5) {
			team.supportCount--;
			if (team.supportCount < 0) {
				team.supportCount = 0;
			}
		} else if (aiState != 5 && newState == 5) {
			team.supportCount++;
		}

		// Entering state 8 clears targetIndex to -1.
		if (newState == 8) {
			targetIndex = -1;
		}

		aiState = newState;
	}

	public static final void computeBounds(Player player) {
		busyCount = 0;
		reservedCount = 0;
		// The starting extents lie outside the clamp range, so any real position replaces them.
		// Example: opponents spanning -5000 to 8000 give bounds of -7664 to 10664 after the 2664
		// margin.
		boundsRight = -29629;
		boundsLeft = 32531;
		for (int i = 0; i < 15; i++) {
			Entity ent = allUnits[player.opponent.unitOffset + i];
			if (ent.posX > boundsRight) {
				boundsRight = ent.posX;
			}

			if (ent.posX < boundsLeft) {
				boundsLeft = ent.posX;
			}

			Unit unit = allUnits[player.unitOffset + i];

			// Each own unit is counted at most once, by the first rule it matches. Positions 6, 7,
			// 14 and the anchor are reserved, ahead of any busy test.
			if (unit.positionIndex + 1 == 15 || unit.positionIndex + 1 == 7 || unit.positionIndex + 1 == 8) {
				reservedCount++;
			} else if (unit == anchorUnit) {
				reservedCount++;
			} else if (unit.idleTicks > 0) {
				busyCount++;
			} else if (unit.team.leader == unit && unit.status != 4) {
				busyCount++;
			} else if (bodyguard == unit) {
				busyCount++;
			}
		}

		int left = boundsLeft - 2664;
		int right = boundsRight + 2664;
		if (left < -28297) {
			left = -28297;
		}
		if (right > 31199) {
			right = 31199;
		}

		boundsLeft = left;
		boundsRight = right;
	}

	public final void updateAction() {
		if (this == bodyguard) {
			return;
		}

		if (this == Game.controlledUnit) {
			return;
		}

		// The bodyguard and the controlled unit are skipped. Only positions 6, 7, 14 and the
		// anchor defend; every other unit approaches.
		if (positionIndex + 1 != 15 && positionIndex + 1 != 7 && positionIndex + 1 != 8 && anchorUnit != this) {
			approachTarget();
			return;
		}

		defendTarget();
	}

}
