/*
 * The team class: one object per side, with its units, its opponent, its AI mode and the shared
 * match-phase statics. Unit.initGame makes the two sides (baseIndex 0 and 15, side 2 and 6) and
 * links them; Unit.startRound and Unit.updateAll drive them through setMode, reset, activate,
 * updateWithHolder, trackBall, updateAi and sendEvent.
 */
final class Player {

	/** Values of controlType: a side the computer plays and the side of the controlled unit. */
	static final int aiControl = 0, humanControl = 1;
	/** Values of mode: the side with the ball attacks, the other defends. */
	static final int attackingMode = 1, defendingMode = 0;

	/**
	 * Kick-off places of units 0..14 as (x, y) pairs. Side 2 stands at y = topY + y, side 6 is
	 * mirrored at bottomY - y (Unit.startRound), so a negative y is toward halfway: forwards in
	 * front, backs behind them and unit 14 (the last man) deepest. Unit 9 starts with the ball.
	 */
	static int[] formation = {
		-8000, -27000,
		1451, -27000,
		10900, -27000,
		-4000, -25000,
		6900, -25000,
		-13000, -25000,
		16000, -25000,
		1451, -23000,
		1451, -20000,
		1451, -30000,
		-24000, -12000,
		-12000, -14000,
		14000, -14000,
		26000, -12000,
		1451, -4000
	};

	/**
	 * Global action state (0..3) and event state (0..2); startRound and resetAll zero both.
	 */
	static int phase, eventState;
	/**
	 * Global display stage (0, 5, 6).
	 */
	static int stage;
	/**
	 * Stoppage mode set by assign (0..2); in mode 1 a tackled unit releases and its side advances
	 * (Unit.onAnimationEnd).
	 */
	static int gameMode;
	static int subPhase;
	/**
	 * Unit that reference play follows; dropped when farther than referenceRange from the holder.
	 */
	static Unit reference;
	static int referenceRange;
	static int referenceTicks;
	/**
	 * Set by markTimeUp once the clock passes timeLimit while a side holds the ball; every round
	 * start clears it.
	 */
	static boolean stopped;
	static int timeLimit;
	/**
	 * The units assign names: captain takes the ball back (Unit.onAnimationEnd 30), the two reserved
	 * units ignore event 49.
	 */
	static Unit captain, firstReserved, secondReserved;
	/**
	 * Unit of the side that takes the ball in activate; the camera glides to it.
	 */
	static Unit kicker;
	/**
	 * Set-piece formation: slotOffsets (x, y pairs) around focusEntity; offsetsB replaces offsetsA
	 * when mirrored.
	 */
	static Unit focusEntity;
	static int[] slotOffsets, offsetsA, offsetsB;
	static boolean mirrored;
	/**
	 * Speed and direction taken while an order runs (phase > 0).
	 */
	static int commandCode, commandSide;
	static Unit chargeTarget;
	static int pace, depth, animA, animB, formationMode;
	static int goalX, goalY;
	static int phaseEndTime;
	static int remaining;
	static boolean resolved, specialMode, altCelebration;
	static int activeId, activeSide;
	static Unit contactUnit, selectedUnit, passer, nextCarrier;
	static int momentum;
	static int isLocked, lockCount, turnCount, queueLength;
	static Object selection, pendingPlay;
	static int pendingTimer;
	static int overrideDirection;
	static int setPieceKind, setPieceState, setPieceTimer, setPieceTicks, restartTicks;
	/**
	 * Contest and restart state read by GameHelpers: setPieceType 0..3, contestState 5 (lost) or 6.
	 */
	static int setPieceType, restartType, contestState, contestBalance;
	static int attackDirection;
	static boolean cutscene, showHint;
	/**
	 * Width in pixels of the contest slider on the 80-pixel bar.
	 */
	static int sliderWidth = 20;
	/**
	 * Camera point during a contest.
	 */
	static int focusX, focusY;

	/**
	 * The other side, linked once by Unit.initGame.
	 */
	Player opponent;
	/**
	 * First of this side's 15 slots in Unit.allUnits: 0 or 15.
	 */
	int baseIndex;
	/**
	 * Direction of play, 2 (toward smaller y) or 6.
	 */
	int side;
	/**
	 * attackingMode or defendingMode; only setMode writes it.
	 */
	int mode;
	/**
	 * aiControl or humanControl, set by the match set-up.
	 */
	int controlType;
	/**
	 * Index in Unit.allUnits of the side's last man (slot 14), set by reset.
	 */
	int id;
	/**
	 * The side's unit on the ball: the holder, or the unit that chases a loose ball.
	 */
	Unit leader;
	/**
	 * Unit picked by Unit.setAiState, nearest the ball or the cursor.
	 */
	Unit anchor;
	/**
	 * Units Unit.setAiState gathered for this side.
	 */
	int count;
	/**
	 * The three play slots, absolute indices into Unit.allUnits, -1 when empty.
	 */
	int firstSlot = -1, secondSlot = -1, thirdSlot = -1;
	/**
	 * Set while the side's play is on; the play slots then carry on (Unit.updateState 67).
	 */
	boolean playActive;
	/**
	 * AI steps (updateAi) since the last reset; Unit stops asking for more at 3.
	 */
	int aiSteps;
	/**
	 * Units in aiState 5, kept by Unit.setDefenceState.
	 */
	int supportCount;
	Unit activeUnit, spotlightUnit, guard;
	Unit pendingTarget;
	Object aiPlan;
	boolean ready, onTarget, lastSucceeded;
	int level, rank, formationSlot;
	int pendingOrder, pointCount;
	/**
	 * Match statistics; matchScore is the side's score (5 a try, Unit state 36).
	 */
	int successCount, passCount, moveCount, tryCount, matchScore, bonusCount, regularCount, lootCount, areaCounter, wins, defeats;

	/**
	 * Stores the side's mode; callers read mode right after.
	 */
	final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Signed y offset toward this side's own line: d for side 2, which plays toward smaller y,
	 * and -d for side 6. posY - sideOffset(d) is d in front of posY.
	 */
	final int sideOffset(int d) {
		if (side == 2) {
			return d;
		}
		return -d;
	}

	/**
	 * Drops the side's current play: leader, anchor, gathered count, play slots, alert and waves.
	 */
	final void clearState() {
		leader = null;
		anchor = null;
		count = 0;
		firstSlot = -1;
		secondSlot = -1;
		thirdSlot = -1;
		playActive = false;
		aiSteps = 0;
	}

	/**
	 * Re-plans the side for its current mode: the play is dropped, id names the side's last man, and
	 * every unit that is not down goes back to open play, attacking (state 3) or defending (state 4).
	 */
	final void reset() {
		clearState();
		id = baseIndex + 14;
		for (int i = 0; i < 15; i++) {
			Unit unit = Unit.allUnits[baseIndex + i];
			if (unit.idleTicks <= 0) {
				if (mode == attackingMode) {
					unit.setActionState(3);
				} else {
					unit.setActionState(4);
				}
			}
		}
	}

	/**
	 * The side takes the ball: its leader is the holder when the holder is its own, else its unit
	 * nearest the ball. That unit is the kicker, and the other side loses its leader.
	 */
	final void activate() {
		if (Unit.activeTarget != null && Unit.activeTarget.team == this) {
			leader = Unit.activeTarget;
		} else {
			GameHelpers.findNearby(this, 1, GameCanvas.ball.posX, GameCanvas.ball.posY, 0, 0);
			leader = Unit.allUnits[baseIndex + GameCanvas.sortedIndexes[0]];
		}
		kicker = leader;
		opponent.leader = null;
	}

	/**
	 * Every frame for the side on the ball: the holder (or the unit the ball flies to) leads it,
	 * and the other side has no leader.
	 */
	final void updateWithHolder(Unit holder) {
		leader = holder;
		opponent.leader = null;
	}

	/**
	 * Every frame while nobody has the ball: the side's unit nearest the ball leads it and, unless
	 * it is down or controlled, chases the ball (state 23 runs to where it lands).
	 */
	final void trackBall(Entity ball) {
		GameHelpers.findNearby(this, 1, ball.posX, ball.posY, 0, 0);
		leader = Unit.allUnits[baseIndex + GameCanvas.sortedIndexes[0]];
		if (leader.kind != 23 && leader.idleTicks <= 0 && leader != GameCanvas.controlledUnit) {
			leader.setActionState(23);
		}
	}

	/**
	 * One AI step (a wave) of the side: every unit that is not down or controlled decides again.
	 */
	final void updateAi() {
		for (int i = 0; i < 15; i++) {
			Unit unit = Unit.allUnits[baseIndex + i];
			if (unit.idleTicks <= 0 && unit != GameCanvas.controlledUnit) {
				unit.decideAction();
			}
		}
		aiSteps++;
	}

	/**
	 * Delivers event to each of the side's 15 units; source is the unit that raised it, or null.
	 */
	final void sendEvent(Unit source, int event) {
		for (int i = 0; i < 15; i++) {
			Unit.allUnits[baseIndex + i].processEvent(source, event);
		}
	}

	/**
	 * The side's play is switched on or off; callers only switch it off, when a unit takes the ball
	 * or the conquest ends.
	 */
	final void setActive(boolean active) {
		playActive = active;
	}

	/**
	 * Unit.setAiState gathered exactly three units (GameCanvas.sortedIndexes 0..2, nearest the
	 * cursor first): they take the three play slots, the anchor the first.
	 */
	final void startAttack() {
		firstSlot = baseIndex + GameCanvas.sortedIndexes[0];
		secondSlot = baseIndex + GameCanvas.sortedIndexes[1];
		thirdSlot = baseIndex + GameCanvas.sortedIndexes[2];
	}

	/**
	 * The anchor walks to the rally point; once there it jumps (event 34) and the two other play
	 * slots come to its sides (event 35). True when the anchor has arrived.
	 */
	final boolean tryJumpAtRally() {
		if (!anchor.tryStep(Unit.rallyX, Unit.rallyY, 310, 0)) {
			return false;
		}
		anchor.processEvent(null, 34);
		Unit.allUnits[secondSlot].processEvent(null, 35);
		Unit.allUnits[thirdSlot].processEvent(null, 35);
		return true;
	}

	/**
	 * unit gives up the side's roles: leader, anchor and any play slot.
	 */
	final void releaseUnit(Unit unit, String file, int line) {
		if (leader == unit) {
			leader = null;
		}
		if (anchor == unit) {
			anchor = null;
		}
		int slot = baseIndex + unit.index;
		if (firstSlot == slot) {
			firstSlot = -1;
		}
		if (secondSlot == slot) {
			secondSlot = -1;
		}
		if (thirdSlot == slot) {
			thirdSlot = -1;
		}
	}

	/**
	 * Every unit of the side that is not down or controlled sets off in the direction of play.
	 */
	final void advance() {
		for (int i = 0; i < 15; i++) {
			Unit unit = Unit.allUnits[baseIndex + i];
			if (unit.idleTicks <= 0 && unit != GameCanvas.controlledUnit) {
				unit.issueMove(side);
			}
		}
	}

	/**
	 * A unit that reached its set-piece place while a phase runs takes the first free play slot.
	 */
	final void takeFreeSlot(Unit unit) {
		int slot = baseIndex + unit.index;
		if (firstSlot == -1) {
			firstSlot = slot;
		} else if (secondSlot == -1) {
			secondSlot = slot;
		} else if (thirdSlot == -1) {
			thirdSlot = slot;
		}
	}

	/**
	 * A unit that reached its set-piece place with no phase running goes back to open play.
	 */
	final void sendToOpenPlay(Unit unit) {
		if (mode == attackingMode) {
			unit.setActionState(3);
		} else {
			unit.setActionState(4);
		}
	}

	/**
	 * The carrier left the field or ran out: every unit of the side stops where it is.
	 */
	final void stop() {
		for (int i = 0; i < 15; i++) {
			Unit unit = Unit.allUnits[baseIndex + i];
			unit.clearSpeed();
			unit.updateVelocity();
		}
	}

	/**
	 * The phase is over for the side (past phaseEndTime): it ends and the side is re-planned.
	 */
	final void resume(String file, int line) {
		phase = 0;
		reset();
	}

	/**
	 * A set piece is given up before the holder is moved back: the side is re-planned.
	 */
	final void resetPlay() {
		reset();
	}

	/**
	 * The clock passed timeLimit while the side held the ball: time is up.
	 */
	final void markTimeUp(String file, int line) {
		stopped = true;
	}

	/**
	 * AI choice 0: the holder runs on in the direction of play.
	 */
	final void carryBall(String file, int line) {
		Unit.activeTarget.queueStep(side, file, line);
	}

	/**
	 * AI choice 1: the holder passes to the team-mate nearest its aim.
	 */
	final void passBall() {
		Unit holder = Unit.activeTarget;
		holder.passBall();
		releaseBall(holder);
	}

	/**
	 * AI choice 2: the holder kicks long.
	 */
	final void kickBall() {
		Unit holder = Unit.activeTarget;
		holder.kickTowards(true);
		releaseBall(holder);
	}

	/**
	 * The ball has left kicker's hands, as after Unit's own kick states: the camera follows the
	 * ball, kicker's side chases it (Unit.lastKicker), nobody holds it, and kicker goes back to open
	 * play (state 3) instead of holding again.
	 */
	static final void releaseBall(Unit kicker) {
		GameCanvas.activeTeam = kicker.team;
		GameCanvas.setLastTouch(kicker);
		GameCanvas.shakeView(0, 2);
		Unit.lastKicker = kicker;
		GameCanvas.cameraTarget = GameCanvas.ball;
		GameCanvas.shiftY = 0;
		GameCanvas.shiftX = 0;
		Unit.activeTarget = null;
		kicker.setActionState(3);
	}

	/**
	 * attacker charges target head-on. Within reach (399) he hits him as a dive that lands does
	 * (Unit.decideAttack): he strikes (state 5) and target takes the contact (event 0), head-on
	 * since attacker faces him. Farther off he runs into target's path (state 56) until
	 * Unit.updateAll brings the two within reach again.
	 */
	static final void startCharge(Unit attacker, Unit target) {
		if (GameCanvas.distanceBetween(attacker, target) <= 399) {
			attacker.setActionState(5);
			attacker.idleTicks = 90;
			target.processEventLogged(attacker, 0, "Player.java", 0);
			lockCount = 1;
			return;
		}
		attacker.tryMove(target.posX, target.posY);
		attacker.setActionState(56);
	}

	/**
	 * Names the units of a stoppage: first and second are the two reserved units, second is the
	 * captain, and mode becomes gameMode.
	 */
	static final void assign(Unit first, Unit second, int mode) {
		firstReserved = first;
		secondReserved = second;
		captain = second;
		gameMode = mode;
	}

	/**
	 * Contest won by the controlled side's slider: it runs to the right end (contest result 1).
	 */
	static final void attackWins() {
		GameCanvas.barTarget = 77 - (sliderWidth + 6);
	}

	/**
	 * Contest lost: the slider runs to the left end (contest result 2).
	 */
	static final void defenceWins() {
		GameCanvas.barTarget = 3;
	}
}
