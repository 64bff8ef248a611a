public final class Unit extends Entity {

    public Unit partner;
    public int auxValue;
    public static int sharedCounter;
    public static int sharedTimer;
    public static boolean turnDone;
    public static int modeIndex;
    public static Unit lastTarget = null;
    public int rank;
    public static Unit focusUnit = null;
    public static Unit secondaryUnit = null;
    public static byte[] primaryBuffer = new byte[15];
    public static byte[] secondaryBuffer = new byte[15];
    public static int pauseTicks;
    public static int auxTicks;
    public static int stageIndex;
    public static int stageTimer;
    public static byte[] layoutData;
    public static int[][] positionTable;
    public static boolean paused;
    public static boolean canAttack;
    public int cooldownEnd;
    public int hitPoints;
    public boolean busy;
    public int targetSlot;
    public Unit linkedPlayer;
    public int firstMapY;
    public int secondMapX;
    public int rowIndex;
    public int pendingAction;
    public int mapOffsetY;
    public int attackPower;
    public int columnMod;
    public int potentialRating;
    public static int shotMode;
    public static int aimX;
    public static int aimY;
    public static int aimDeltaX;
    public static int aimDeltaY;
    public static int dirOfTarget;
    public int armor;
    public boolean suppressed;
    public static Unit selectedUnit;
    public static int gridSize;
    public static int turnCounter;
    public static int combatPhase;
    public boolean attacking = false;
    public static Unit[] teamUnits = null;
    public static Unit currentEnemy = null;
    public static Unit compareUnit = null;
    public static Unit actingUnit = null;
    public int energy;
    public int playerChoice;
    public int hp;
    public int storedPower;
    public Player team = null;
    public static AnimationSet animations = null;
    public static AnimationSet effectAnimations = null;
    public int actionArg;
    public int anchorX;
    public int anchorY;
    public static int activeLine = 1;
    public static Unit[] cachedUnits = null;
    public int spriteOffsetX;
    public int spriteOffsetY;
    public int maxHp;
    public static Unit targetUnit = null;
    public int levelIndex;
    public static Unit activeUnit = null;
    public static int chargeMeter = 0;
    public static Unit guardTarget;
    public static boolean guarding;
    public static int effectX;
    public static int effectY;
    public static Unit candidateA = null;
    public static Unit candidateB = null;
    public static Unit defendTarget = null;

    // Only the current positions are compared; the previous ones are ignored.
    public final boolean isWithinRange(int prevX, int prevY, int x, int y, int otherPrevX, int otherPrevY, int otherX, int otherY) {
        if (Game.distance(x - otherX, y - otherY) < 1024) {
            return true;
        }
        return false;
    }

    // Picks free teammates in state 3 to the left (candidateA) and right (candidateB) of this unit.
    public final void findNeighbors() {
        // Both picks are cleared first, so a failed search leaves no stale candidate.
        candidateB = null;
        candidateA = null;
        int index = team.firstUnitIndex;
        int upperBound = index + 15;

        // Scans the 15 slots of this team. candidateA ends as the last left-side match in slot
        // order, and candidateB as the first right-side match, since the loop stops there. Units
        // at the same mapX are never picked.
        for (; index < upperBound; ++index) {
            Unit other = cachedUnits[index];
            if (other.partner == null && other != this && other.state == 3 && canTarget(other)) {
                if (other.mapX < mapX) {
                    candidateA = other;
                } else if (other.mapX > mapX) {
                    candidateB = other;
                    return;
                }
            }
        }

    }

    public final void takeTurn() {
        // Every condition must hold for this unit to claim the hold: no current holder, tick at
        // least 17, no vertical offset, no replay or overlay, and ball height at most 9728. The
        // unit must also be close to the ball by map or grid distance.
        if (currentEnemy == null && Game.tick >= 17 && !canAttack && mapOffsetY == 0 && !Game.isReplaying() && Game.overlay == null && targetUnit != this && Game.ballHeight <= 9728 && (this.isWithinRange(mapX - spriteOffsetX, mapY - spriteOffsetY, mapX, mapY, Game.ballPrevX, Game.ballPrevY, Game.ball.mapX, Game.ball.mapY) || Game.distance(Game.ball.gridX - gridX, Game.ball.gridY - gridY) <= 10)) {

            // A ball aimed at a teammate, or at nobody, is taken outright. One aimed at an
            // opponent's receiver is taken only if rollHit succeeds.
            if (targetUnit == null || targetUnit.team == team || this.rollHit()) {

                Game.setFocus(mapX, mapY);
                Game.setCameraTarget(88 * 256 - Game.outX + Game.cameraOffsetX, 102 * 256 - Game.outY + Game.cameraOffsetY, "player_fixes.h", 5657);

                Game.directionCurrent = Game.directionPrevious = Game.directionTarget = side * 2;
                Game.cameraFollow = this;
                Game.cameraLocked = false;
                if (Game.isInteractive()) {
                    clearConquest();
                }

                currentEnemy = this;

                currentEnemy.resetStaminaToMin();
                boolean retreat = rollRetreat();
                // A manual override direction applies only to a pass between teammates of the
                // controlled team. It is used once, then zeroed.
                if (targetUnit != null && team == Game.controlledUnit.team && team == targetUnit.team && Player.overrideDirection != 0) {
                    this.resetStepOffset(Player.overrideDirection, "player_fixes.h", 5682);
                    Player.overrideDirection = 0;
                } else {
                    this.resetStepOffset(team.attackDirection, "player_fixes.h", 5687);
                }

                if (Game.lastTouchTeam != null && Game.lastTouchTeam != team) {
                    Game.onPossessionChange();
                }
                Game.refreshHud();
                if (targetUnit != null && Game.passMode == 1) {
                    Game.setFlag(false, 26);
                }
                // All pass and target bookkeeping is dropped, so no earlier pass survives the new
                // hold. guardTarget is kept while guarding is set.
                targetUnit = null;
                defendTarget = null;
                if (guardTarget != null && !guarding) {
                    guardTarget = null;
                }
                compareUnit = null;
                activeUnit = null;
                candidateB = null;
                candidateA = null;
                Game.lastProgress = getProgress();
                turnDone = true;
                if (!Game.hasMode(22)) {
                    if (Game.isInteractive()) {
                        if (team == Game.controlledUnit.team) {
                            lastTarget = null;
                            Game.selectUnit(this, "player_fixes.h", 5766);
                            Game.controlledUnit.team.setActive(false);
                        } else {
                            Game.controlledUnit.team.opponent.setActive(false);
                            Game.clearSelection("player_fixes.h", 5780);
                            if (lastTarget == null || lastTarget.team != Game.controlledUnit.team) {
                                selectNextTarget();
                            }
                        }
                    }

                }
                if (Game.isInteractive() == false && team == Game.controlledUnit.team) {
                    Game.selectUnit(this, "player_fixes.h", 5796);

                    Game.clearSelection("player_fixes.h", 5797);
                }

                if (Game.resetPending) {
                    Game.resetState();
                    team.ready = false;
                    team.opponent.ready = false;
                }
                this.resetStaminaToMin();
                mapOffsetY = 0;
                pendingAction = -1;
                shotMode = 0;
                energy = 0;
                if (!Game.hasMode(22)) {
                    if (Game.isInteractive()) {
                        Game.clearSelection("player_fixes.h", 5844);
                    }
                }
                if (retreat) {
                    this.forwardAction(null, 60, "player_fixes.h", 5848);
                }
            }
        }
        // The controlled unit skips updateState except at the listed event timer values, in states
        // 66 or 67, or during a set piece.
        if (this == Game.controlledUnit && (Game.getEventTimer() == 240 || Game.getEventTimer() == 1440 || Game.getEventTimer() == 1800 || Game.getEventTimer() == 1980 || state == 67 || state == 66 || Player.setPieceState > 0) == false) {
            //do nothing!
        } else {
            this.updateState();
        }
        // Records the position from before moveAndClamp: X goes in firstMapY and Y in secondMapX.
        if (hp > 0) {
            firstMapY = mapX;
            secondMapX = mapY;
            this.moveAndClamp();
        }
        if (this == currentEnemy) {
            if (actingUnit == null && this.checkFlank(mapY, false) != -1 && state != 36) {
                int compare = 50645;
                if (team.attackDirection == 6) {
                    compare = 150229;
                }
                // Too far along Y from the reference point (50645, or 150229 when attacking in
                // direction 6) forces a teleporting move. Otherwise a unit within 4440 of either X
                // edge and facing outward gets a mandatory move.
                if (Math.abs(mapY - compare) > 4440 * 2 && !Game.hasMode(29)) {
                    if (Player.setPieceTimer > 0) {
                        team.resetPlay();
                    }
                    this.moveUnit(true, false, "player_fixes.h", 5907);
                    Game.startTimer(240, "player_fixes.h", 5908);
                } else if (team.attackDirection == 2 && (mapX - -29629 < 4440 && side > 2 || 32531 - mapX < 4440 && (side < 2 || side > 6)) || team.attackDirection == 6 && (mapX - -29629 < 4440 && side < 6 || 32531 - mapX < 4440 && (side > 6 || side < 2))) {
                    this.moveUnit(false, true, "player_fixes.h", 5928);
                    Game.startTimer(240, "player_fixes.h", 5929);
                }
            }
        }

        if (currentEnemy == Game.controlledUnit && Game.controlledUnit == this && (actionArg == 140 || actionArg == 141) && currentEnemy.hp <= currentEnemy.maxHp) {
            this.resetStepOffset(team.attackDirection, "player_fixes.h", 5956);
        }
        this.advanceAnimation();
        // The holder regains 43 hp per call in states 3 and 40, capped at maxHp. For example, hp
        // 3500 with maxHp 3520 ends at 3520.
        if (currentEnemy == this && hp < maxHp && hp != 0 && (state == 3 || state == 40)) {

            int newHp = hp + 1 * 43;
            if (newHp > maxHp) {
                newHp = maxHp;
            }
            this.setStamina(newHp, true);
        }

        // For a holder not on the controlled team, hp above maxHp decays by 35 per call while
        // pauseTicks is 0. It is reset once it falls below maxHp.
        if (currentEnemy != null && currentEnemy == this && currentEnemy.team != Game.controlledUnit.team && pauseTicks == 0 && hp > maxHp) {
            hp -= 35;
            if (hp < maxHp) {
                this.resetStaminaToMin();
            }
        }
    }

    public final void regenEnergy() {
        // playerChoice may be negative, so energy is clamped to 0..3552 both ways.
        energy += playerChoice;
        if (energy < 0) {
            energy = 0;
        }
        if (energy > 3552) {
            energy = 3552;
        }
    }

    public final void takeDamage(int amount) {
        // hp never goes below 0.
        setStamina(Math.max(0, hp - amount), true);
    }

    public final void useSpecialMove() {
        this.forwardAction(null, 50, "player_fixes.h", 6017);
    }

    public final void useAltMove() {
        this.forwardAction(null, 17, "player_fixes.h", 6022);
    }

    public final boolean isInSafeZone() {
        // True whenever progress is at most 888 and false beyond 4440. In between it is true only
        // when the unit faces the attack direction and threatLevel is 0 or less.
        if (getProgress() <= 555 + 333) {
            return true;
        }
        if (getProgress() > 4440) {
            return false;
        }
        if (side != team.attackDirection) {
            return false;
        }
        if (this.threatLevel() > 0) {
            return false;
        }
        return true;
    }

    public final void moveUnit(boolean teleport, boolean mandatory, String f, int l) {
        applyMove(teleport, mandatory);
    }

    public final void applyMove(boolean teleport, boolean mandatory) {
        // Outside interactive play only mode 2 allows a move.
        if (Game.isInteractive() == false && Game.isMode(2) == false) {
            return;
        }
        Player.setPieceTimer = 0;
        Player.setPieceState = 0;
        Player.setPieceKind = 0;
        if (currentEnemy != this) {
            return;
        }

        Game.idleCounter = 0;
        // The state is set to 36 at the end of this method, so a unit already moving is not moved
        // again. The set-piece fields above are cleared even then, and even for units other than
        // currentEnemy.
        if (state == 36) {
            return;
        }
        boolean scripted = false;
        // This local shadows the field this.state. It only carries the second argument of
        // queueAction(144, ...), while the guard above and the field write below use the real unit
        // state.
        int state = 0;
        if (this.state != 1) {
            if (side == 3 || side == 7 || teleport) {
                this.setAnimationLogged(4, "player_fixes.h", 6102);
            } else if (side == 1 || side == 5) {
                state = 1;
                this.setAnimationLogged(0, "player_fixes.h", 6106);
            } else if (side == 0) {
                state = 1;
            } else if (side == 2) {
                state = 1;
            } else if (mandatory) {
                state = 1;
                this.setAnimationLogged(2, "player_fixes.h", 6119);
            }
            // A checkFlank result of -1 overrides whatever animation and mode the side-based
            // branches chose.
            if (this.checkFlank(mapY, false) == -1) {
                this.setAnimationLogged(this.team.attackDirection, "player_fixes.h", 6129);
                state = 1;
            } else if (mapX - -29629 < 4440 && side > 2) {
                if (teleport) {
                    state = 1;
                    this.setAnimationLogged(0, "player_fixes.h", 6139);
                } else {
                    state = 1;
                    this.setAnimationLogged(2, "player_fixes.h", 6144);
                }
            } else if (32531 - mapX < 4440 && (side < 2 || side > 6)) {
                if (teleport) {
                    this.setAnimationLogged(4, "player_fixes.h", 6152);
                } else {
                    state = 1;
                    this.setAnimationLogged(2, "player_fixes.h", 6158);
                }
            }
        }

        // The divisor adds 2 to the animation value for action 144, so an entry of 0 still divides
        // by 2. The result is the hp share kept in storedPower for the queued move.
        storedPower = hp / (animations.get(144) + 2);
        this.setStateLogged(36, "player_fixes.h", 6169);
        actingUnit = this;
        this.captureScreenPosition();
        this.queueAction(144, state);
        // The action count is mirrored into Game.actionCount each time a move is queued.
        levelIndex++;
        Game.actionCount = levelIndex;
        Game.lastTeamId = team.id;
        combatPhase = 0;
        team.opponent.pendingTarget = null;
        team.pendingTarget = null;
    }

    public final void clearConquestTarget() {
        // A unit already in state 38 is left as it is.
        if (state == 38) {
            return;
        }
        Entity target = currentEnemy;
        if (target == null) {
            target = actingUnit;
        }

        this.setStateLogged(38, "player_fixes.h", 6652);
        if (this == target && target == currentEnemy) {
            this.queueAction(132, 0);
        } else if (mapX < target.mapX) {
            this.queueAction(132, 0);
        } else {
            this.queueAction(132, 0);
        }
    }

    public final void performAction32() {
        this.forwardAction(null, 32, "player_fixes.h", 6751);
    }

    public final void performAction10() {
        this.forwardAction(null, 10, "player_fixes.h", 6756);
    }

    public final void performAction12() {
        this.forwardAction(null, 12, "player_fixes.h", 6761);
    }

    public final void selectAction31() {
        defendTarget = this;
        this.forwardAction(null, 31, "player_fixes.h", 6771);
    }

    public final void selectAction13() {
        defendTarget = this;
        this.forwardAction(null, 13, "player_fixes.h", 6777);
    }

    public final void selectAction28() {
        defendTarget = this;
        this.forwardAction(null, 28, "player_fixes.h", 6783);
    }

    public final boolean canTarget(Unit other) {
        return true;
    }

    public final boolean chooseTarget(boolean fromAutoRoll) {
        // Player.passer is cleared on every exit, whether the call succeeds or fails.
        if (compareUnit == null) {
            Player.passer = null;
            return false;
        }
        if (this.canTarget(compareUnit) == false) {
            Player.passer = null;
            return false;
        }
        if (fromAutoRoll == false) {

            // The team leader takes the hold itself. The queued action depends on which side
            // compareUnit stands and on the attack direction.
            if (team.leader == this) {
                currentEnemy = this;
                if (compareUnit.mapX < mapX) {
                    if (team.attackDirection == 2) {
                        this.queueAction(96, 0);
                    } else {
                        this.queueAction(20, 1);
                    }
                } else {
                    if (team.attackDirection == 2) {
                        this.queueAction(95, 0);
                    } else {
                        this.queueAction(25, 1);
                    }
                }
            } else {
                // Facing forward with a passer set, the action code depends on the team and on
                // which side of the passer this unit stands.
                if ((team.attackDirection == 2 && side <= 4 || team.attackDirection == 6 && side >= 4) && Player.passer != null) {

                    this.setAnimationLogged(team.attackDirection, "player_fixes.h", 6895);
                    this.captureScreenPosition();
                    Game.outY = 0;

                    if (team == Game.controlledUnit.team) {
                        if (mapX > Player.passer.mapX) {
                            Game.outX = 21;
                        } else {
                            Game.outX = 26;
                        }

                    } else {
                        if (mapX > Player.passer.mapX) {
                            Game.outX = 22;
                        } else {
                            Game.outX = 27;
                        }
                    }
                } else {
                    // Code 18 is used when compareUnit is to the left, and 23 otherwise.
                    // Game.resolveAnimation then returns the pair in Game.outX and Game.outY.
                    int i = 18;
                    if (compareUnit.mapX < mapX) {

                    } else {

                        i = 23;
                    }
                    Game.resolveAnimation(i, side);

                    if (Game.outX == 19 && Game.outY == 1) {
                        Game.outX = 24;
                    } else if (Game.outX == 19 && Game.outY == 1) {
                        Game.outX = 24;
                    } else if (Game.outX == 20 && Game.outY == 0) {
                        Game.outX = 20;
                    } else if (Game.outX == 24 && Game.outY == 1) {
                        Game.outX = 19;
                    } else if (Game.outX == 24 && Game.outY == 1) {
                        Game.outX = 19;
                    } else if (Game.outX == 20 && Game.outY == 0) {
                        Game.outX = 20;
                    }
                }
                this.queueAction(Game.outX, Game.outY);
            }
        }
        compareUnit.resetStaminaToMin();
        compareUnit.resetStepOffset(compareUnit.team.attackDirection, "player_fixes.h", 6964);
        aimX = compareUnit.mapX;
        aimY = compareUnit.mapY;
        aimDeltaX = compareUnit.spriteOffsetX;
        aimDeltaY = compareUnit.spriteOffsetY;
        targetUnit = this;
        Game.cameraFollow = Game.ball;
        Game.scrollX = 0;
        Game.scrollY = 0;
        Player.passer = null;
        // The skill roll runs only for a manual choice, not for one coming from the auto roll.
        if (fromAutoRoll == false) {
            this.rollSkill();
        }
        return true;
    }

    public final void attackTarget(int direction, int power, int spin) {
        if (!Game.hasMode(22)) {
            Game.clearSelection("player_fixes.h", 7038);
        }
        int prevMapX = mapX;
        int prevMapY = mapY;
        if (power < 0) {
            power = 0 - power;
        }
        // power is taken as a magnitude and shifted into 8.8 fixed point. For example, power 3
        // gives 768.
        int attackExpandX = power << 8;

        // An activeUnit left from an earlier pick is reused. Otherwise activeLine chooses the
        // side: 0 takes the left neighbour and 1 takes the right.
        if (activeUnit == null) {
            this.findNeighbors();
            activeUnit = null;

            if (activeLine == 0 && candidateA != null) {
                activeUnit = candidateA;
            } else if (activeLine == 1 && candidateB != null) {
                activeUnit = candidateB;
            }
        }
        compareUnit = activeUnit;
        if (compareUnit != null) {
            compareUnit.resetStaminaToMin();
            if (!Game.hasMode(22)) {
                if (team == Game.controlledUnit.team && Player.overrideDirection != 0) {
                    compareUnit.resetStepOffset(Player.overrideDirection, "player_fixes.h", 7120);
                } else {
                    compareUnit.resetStepOffset(team.attackDirection, "player_fixes.h", 7125);
                }
            }
            compareUnit.captureScreenPosition();
            aimX = compareUnit.mapX;
            aimY = compareUnit.mapY;
            aimDeltaX = compareUnit.spriteOffsetX;
            aimDeltaY = compareUnit.spriteOffsetY;
        }

        int limitY = prevMapY + team.offsetFor(266);
        int dist = Game.distance(this.mapX - aimX, this.mapY - aimY);
        if (Game.hasMode(22)) {
            dist = Game.distance(this.mapX - aimX, this.mapY - aimY);
        }

        if (dist > 15540) {
            dist = 15540;
        }
        // dist is capped at 15540, so range runs from 0 to 15. For example, dist 7770 gives 7770 *
        // 15 / 15540 = 7. Outside mode 22 it is raised to at least 6.
        int range = dist * 15 / 15540;
        if (range < 6 && !Game.hasMode(22)) {
            range = 6;
        }
        // Lead the target by its current velocity.
        int tX = aimX + aimDeltaX * range;
        int tY = aimY + aimDeltaY * range;
        int otherDist = Game.distance(this.mapX - tX, this.mapY - tY);
        if (this.hasFlag(1)) {
            this.clearFlag(1);
            // A one-shot flag: once consumed, the next call takes the other branch. A rating of 80
            // gives dVal = 1554000 / 80 = 19425. Above 80 the aim point is left as computed.
            if (this.computeRating(8) <= 80) {
                int dVal = 1554000 / this.computeRating(8);
                Game.computeDirection(mapX, mapY, tX, tY, Game.distance(this.mapX - tX, this.mapY - tY));
                int scale = otherDist == 0 ? 1 : Game.toFixed(dVal) / otherDist;
                tX = mapX + Game.fromFixed(Game.outX * scale);
                tY = mapY + Game.fromFixed(Game.outY * scale);
            }
        } else {
            // The lead distance is scaled by the rating as a percentage. For example, otherDist
            // 10000 at rating 90 gives 9000. The scale falls back to 1 when otherDist is 0, so the
            // division never sees zero.
            int dVal = otherDist * this.computeRating(8) / 100;
            Game.computeDirection(mapX, mapY, tX, tY, Game.distance(this.mapX - tX, this.mapY - tY));
            int scale = otherDist == 0 ? 1 : Game.toFixed(dVal) / otherDist;
            tX = mapX + Game.fromFixed(Game.outX * scale);
            tY = mapY + Game.fromFixed(Game.outY * scale);
        }

        // The target may not pass limitY in the attack direction. When it is clamped,
        // compareUnit's hp is scaled by limitY / tY in fixed point, with tY 0 treated as scale 1.
        if (team.attackDirection == 2 && tY < limitY || team.attackDirection == 6 && tY > limitY) {
            if (compareUnit != null) {
                int scale = tY == 0 ? 1 : Game.toFixed(limitY) / tY;

                compareUnit.setStamina(Game.fromFixed(compareUnit.hp * scale), true);
                compareUnit.captureScreenPosition();
            }
            tY = limitY;
        }
        if (range == 0 && Game.hasMode(22)) {
            range = 1;
        }
        if (Game.hasMode(22)) {
            range <<= 1;
        }
        // The base is 7770, and 0 when shotMode is set. Mode 22 halves it, so the base becomes
        // 3885. The power term is added on top.
        int missChance = 7770;
        if (shotMode != 0) {
            missChance = 0;
        }
        if (Game.hasMode(22)) {
            missChance >>= 1;
        }
        Game.launchBallSpin(prevMapX, prevMapY, tX, tY, missChance + attackExpandX, Game.toFixed(1) / 2, range, 3, 1);
        Game.computeDirection(this.mapX, this.mapY, tX, tY, Game.distance(this.mapX - tX, this.mapY - tY));
        // The aim is stored at nine tenths of the way along the launch direction from this unit.
        aimX = mapX + Game.fromFixed(Game.outX * Game.toFixed(9) / 10);
        aimY = mapY + Game.fromFixed(Game.outY * Game.toFixed(9) / 10);
        Game.commitLaunch();
        // Records which side was used, so the next call without an activeUnit picks the same side.
        // A null compareUnit counts as side 1 unless candidateA is also null.
        if (compareUnit == candidateA) {
            activeLine = 0;
        } else {
            activeLine = 1;
        }
        team.registerAction(this, 18);
        // Clearing currentEnemy ends this unit's hold until takeTurn claims it again.
        currentEnemy = null;
    }

    public final void setStateLogged(int state, String file, int line) {
        setState2(state);
    }

    public final void setState2(int state) {
        this.state = state;
    }

    public final void moveTo(int durationMs, int row, String file, int line) {
        setCooldown(durationMs, row);
    }

    public final void setCooldown(int durationMs, int row) {
        if (row != -1) {
            setStateLogged(40, "player_fixes.h", 7440);
            targetSlot = row;
        }
        busy = true;
        // The deadline is the current time plus cooldownEnd plus the duration. A row of -1 leaves
        // state and targetSlot unchanged.
        hitPoints = (int) Game.time + cooldownEnd + durationMs;
    }

    public final void setPosition(int mapX, int mapY) {
        // The hook runs before the fields change, so it sees the unit's old position together with
        // the new coordinates.
        Game.onUnitPlaced(mapX, mapY);
        this.mapX = mapX;
        this.mapY = mapY;
        // Placement resets facing to the attack direction.
        side = team.attackDirection;
        zeroStamina();
    }

    public final void fireWeapon() {
        this.setOffsetByDirection(team.attackDirection, mapX, mapY, 111 * 48);
        Game.launchBall(Game.ball.mapX, Game.ball.mapY, effectX, effectY, 37 * 24, 192, 6);
        Game.commitLaunch();
        Game.launchState = 2;
    }

    public final void drawEffect() {
        int tdx = 0;
        int tdy = 0;
        int strengthRatio = 0;
        // chargeMeter is mapped to a 1..100 percentage; zero is raised to 1. For example,
        // chargeMeter 15 gives 48, a beamWidth of 20720 + 49728 = 70448 and a beamRefraction of
        // 10360 + 18927 = 29287.
        strengthRatio = (chargeMeter * 100) / 31;
        if (strengthRatio == 0) {
            strengthRatio = 1;
        } else {
            if (strengthRatio >= 100) {
                strengthRatio = 100;
            }
        }

        int beamWidth = 20720 + 103600 * strengthRatio / 100;
        int beamRefraction = 10360 + 39432 * strengthRatio / 100;

        tdx = mapX + (Game.dirX(Game.inputDirection) * beamRefraction >> 8);
        tdy = mapY + (Game.dirY(Game.inputDirection) * beamRefraction >> 8);
        effectX = tdx;
        effectY = tdy;

        // The result grows by 5 for every 49792 of distance from a base of 20. It stays at least 1
        // for any non-negative distance.
        int beamAccuracy = 20 + 5 * Game.distance(mapX - tdx, mapY - tdy) / 49792;
        if (beamAccuracy == 0) {
            beamAccuracy = 1;
        }
        Game.launchBall(Game.ball.mapX, Game.ball.mapY, tdx, tdy, beamWidth, 192, beamAccuracy);
        Game.commitLaunch();
    }

    public static final void findNearestEnemy() {
        int distSq = Game.distance(Game.controlledUnit.mapX - Game.targetX, Game.controlledUnit.mapY - Game.targetY);
        int index = Game.controlledUnit.team.firstUnitIndex;
        int upperBound = index + 15;
        for (; index < upperBound; ++index) {
            Unit unit = teamUnits[index];
            int tempDistSq;
            // The controlled unit's own distance is the starting bar, so only a strictly closer
            // teammate in state 4 is selected. selectUnit may run several times as closer ones
            // turn up.
            if (unit != Game.controlledUnit && unit.state == 4 && (tempDistSq = Game.distance(unit.mapX - Game.targetX, unit.mapY - Game.targetY)) < distSq) {
                distSq = tempDistSq;
                Game.selectUnit(unit, "player_fixes.h", 7697);
            }
        }

        lastTarget = Game.controlledUnit;
    }

    public static final boolean selectNextTarget() {
        return selectTargetLoop(false, false);
    }

    public static final boolean selectTargetLoop(boolean skipCloseCheck, boolean forceEnemyOnly) {
        if (currentEnemy == null) {
            findNearestEnemy();
            return false;
        }
        int currentDistSq = Game.distance(Game.controlledUnit.mapX - currentEnemy.mapX, Game.controlledUnit.mapY - currentEnemy.mapY);
        // Within this distance the controlled unit stays in control. With forceEnemyOnly set, the
        // loop instead switches at once to the first teammate in state 4 that is this close to the
        // holder, and only then returns true.
        if (currentDistSq <= 1642) {
            lastTarget = Game.controlledUnit;
            return false;
        }
        if (Game.controlledUnit.mapY <= currentEnemy.mapY) {
            int maxDistanceSq = currentDistSq;
            // 0x00FFFFFF (16777215) starts each best distance above any distance the comparisons
            // expect.
            int bestNeighborSq = 0x00FFFFFF;
            int bestSameLineSq = 0x00FFFFFF;
            Unit bestSameLine = null;
            Unit bestOverall = Game.controlledUnit;
            Unit bestNeighbor = null;
            int npcIndex = Game.controlledUnit.team.firstUnitIndex;
            int upperBound = npcIndex + 15;
            for (; npcIndex < upperBound; ++npcIndex) {
                Unit unit = teamUnits[npcIndex];
                if (unit != Game.controlledUnit && unit.state == 4) {
                    int distSq = Game.distance(unit.mapX - currentEnemy.mapX, unit.mapY - currentEnemy.mapY);
                    if (forceEnemyOnly && distSq < 1642 && unit != null) {
                        Game.controlledUnit = unit;
                        lastTarget = unit;
                        Game.controlledUnit.onSelected();
                        return true;
                    }
                    // Teammates level with or behind the holder, or farther than 17760 from it,
                    // compete only as bestOverall. Among units ahead, distance 0 or less goes to
                    // bestNeighbor and any other distance to bestSameLine.
                    if ((unit.mapY <= currentEnemy.mapY || distSq > 17760)) {

                        if (distSq < maxDistanceSq) {
                            maxDistanceSq = distSq;
                            bestOverall = unit;
                        }
                    } else if (unit.mapY > currentEnemy.mapY) {
                        if (distSq <= 0) {
                            if (distSq <= bestNeighborSq) {
                                bestNeighborSq = distSq;
                                bestNeighbor = unit;
                            }
                        } else if (distSq < bestSameLineSq) {
                            bestSameLineSq = distSq;
                            bestSameLine = unit;
                        }
                    }
                }
            }
            // Preference order is bestSameLine, then bestNeighbor, then bestOverall.
            // skipCloseCheck blocks the last fallback.
            if (bestSameLine == null) {
                if (bestNeighbor == null && bestOverall != null && !skipCloseCheck) {
                    Game.controlledUnit = bestOverall;
                } else if (bestNeighbor != null) {
                    Game.controlledUnit = bestNeighbor;
                }
            } else {
                Game.controlledUnit = bestSameLine;
            }
            lastTarget = Game.controlledUnit;
        } else if (Game.controlledUnit.mapY > currentEnemy.mapY) {
            int bestLineDistSq = 0x00FFFFFF;
            int bestZeroDistSq = 0x00FFFFFF;
            int maxDistSq = currentDistSq;
            Unit bestOverallUnit = Game.controlledUnit;
            Unit bestLineUnit = null;
            Unit best0LineUnit = null;
            int i = Game.controlledUnit.team.firstUnitIndex;
            int upperBound = i + 15;
            for (; i < upperBound; ++i) {
                Unit unit = teamUnits[i];
                if (unit != Game.controlledUnit && unit.state == 4) {
                    int entityDistSq = Game.distance(unit.mapX - currentEnemy.mapX, unit.mapY - currentEnemy.mapY);
                    if (forceEnemyOnly && entityDistSq < 1642 && unit != null) {
                        Game.controlledUnit = unit;
                        lastTarget = unit;
                        Game.controlledUnit.onSelected();
                        return true;
                    }
                    if (unit.mapY < currentEnemy.mapY) {
                        if (entityDistSq < bestLineDistSq) {
                            bestLineDistSq = entityDistSq;
                            bestLineUnit = unit;
                        }
                    } else {
                        if (entityDistSq <= 0) {
                            if (entityDistSq <= bestZeroDistSq) {
                                bestZeroDistSq = entityDistSq;
                            }
                        } else if (entityDistSq < maxDistSq) {
                            maxDistSq = entityDistSq;
                            bestOverallUnit = unit;
                        }
                    }
                }
            }
            if ((bestOverallUnit == null) && (bestLineUnit != null)) {
                Game.controlledUnit = bestLineUnit;
            } else if (bestOverallUnit != null) {
                Game.controlledUnit = bestOverallUnit;
            }
            lastTarget = Game.controlledUnit;
            return false;
        }
        return false;
    }

    public final boolean isOnScreen() {
        // Both bounds are inclusive: 0..176 for gridX and 0..204 for gridY.
        if (gridX >= 0 && gridX <= 176 && gridY >= 0 && gridY <= 204) {
            return true;
        }
        return false;
    }

}
