public final class Unit extends Entity {

    public int variant;
    public static int bankSlot;
    public static int bankCount;
    public static boolean alerted;
    public static int bankOffset;
    public static Unit nearestEnemy = null;
    public int slotNumber = 0;
    public int targetIndex;
    public static Unit leaderUnit = null;
    public static Unit secondaryTarget = null;
    public static byte[] scratchBytes = new byte[15];
    public static int bankStride;
    public static int currentWeapon;
    public static int roundNumber;
    public static int spawnX;
    public static int spawnY;
    public static int spawnTimer;
    public static int cursorX;
    public static int cursorY;
    public static int selectedIndex;
    public static boolean alarmRaised;
    public int attackCooldown;
    public static int frameCounter;
    public static int activeMask;
    public static byte[] commandBuffer;
    public static int[][] candidateTable;
    public static int[][] candidateCounts;
    public static int[] slotIndexes = new int[6];
    public static boolean stateChanged;
    public static boolean needsRedraw;
    public int maxHitPoints;
    public int hitPoints;
    public boolean busy;
    public int targetSlot;
    public Unit linkedPlayer;
    public int homeX;
    public int anchorY;
    public int homeX2;
    public int damage;
    public int idleTicks;
    public int accuracy;
    public static int scrollSpeed;
    public static int scrollTimer;
    public static int menuIndex;
    public static int menuCount;
    public int cooldownEnd;
    public boolean alive;
    public static int eventCounter;
    public static boolean attackPending;
    public static boolean exitStarted;
    public static boolean flagAp;
    public static int pendingOrder;
    public int[] buffTimers = new int[3];
    public static Unit activeUnit;
    public static int eventTimer;
    public static int goalCount;
    public static int mode;
    public static int aiState;
    public byte stance = 0;
    public int health = 100;
    public static Unit[] allUnits = null;
    public static Unit activeTarget = null;
    public static Unit pendingTarget = null;
    public int energy;
    public int aimDelay;
    public int health2;
    public Player team = null;
    public static Animation mainAnimation = null;
    public static Animation overlayAnimation = null;
    public static Animation effectAnimation = null;
    public int actionArg;
    public int actionTimer;
    public int actionStep;
    public int facing;
    public int nextArg;
    public int nextTimer;
    public static int turnPhase = 1;
    public static Unit bodyguard = null;
    public static Unit[] benchUnits = null;
    public int destX;
    public int destY;
    public int maxLoad;
    public int maxHealth2;
    public int ammo;
    public int bodyAngle;
    public static Unit closestAlly = null;
    public static int comboCount = 0;
    public int levelIndex;
    public static Unit activeLine = null;
    public static boolean bonusActive = false;
    public static boolean autoPlay = false;
    public static int effectX;
    public static int effectY;
    public static Unit candidateA = null;
    public static Unit candidateB = null;
    public static Unit aiTarget = null;

    /**
     * Build one row of a 4-way mask.
     */
    public static final int[] buildRowMask(int side, int level, int kitVariant) {
        int[] row = new int[(candidateCounts[0]).length];
        System.arraycopy(candidateCounts[0], 0, row, 0, (candidateCounts[0]).length);
        // Row 0 supplies every column first; the copies below overwrite only their listed ranges.
        // kitVariant shifts each variant offset by 4, so kitVariant 1 reads offsets 4, 5 and 7
        // instead of 0, 1 and 3.
        System.arraycopy(candidateCounts[Game.variantRow(side, 0 + 4 * kitVariant)], 5, row, 5, 4);
        System.arraycopy(candidateCounts[Game.variantRow(side, 1 + 4 * kitVariant)], 10, row, 10, 4);
        System.arraycopy(candidateCounts[Game.variantRow(side, 3 + 4 * kitVariant)], 14, row, 14, 1);
        System.arraycopy(candidateCounts[Game.baseRow(20 * side + 0, 13)], 1, row, 1, 3);
        // Column 27 is the highest index copied. Every source row must have at least 28 entries,
        // and row 0 fixes the result length.
        System.arraycopy(candidateCounts[1], 15, row, 15, 1);
        System.arraycopy(candidateCounts[1], 27, row, 27, 1);
        return row;
    }

    public static final void resetMasks() {
        for (int i = 0; i < 4; i++)
            mainAnimation.clearSlot(i);
        if (candidateTable != null) {
            for (int j = 0; j < candidateTable.length; j++) {
                candidateTable[j] = null;
            }
            candidateTable = null;
            System.gc();
        }
        // The four rows are side 0 and side 1, each with kitVariant 0 and 1, in that order.
        // registerMask may later write further rows into this same 4-slot table.
        candidateTable = new int[4][];
        candidateTable[0] = buildRowMask(0, 9, 0);
        candidateTable[1] = buildRowMask(0, 9, 1);
        candidateTable[2] = buildRowMask(1, 9, 0);
        candidateTable[3] = buildRowMask(1, 9, 1);
    }

    /**
     * Find the first active entry in the command buffer (entries are triples).
     */
    public static final void findActiveIndex() {
        activeMask = -1;
        // Entries are byte triples. The result is the triple number of the first one whose first
        // byte is 1, or -1 when none is, including for an empty buffer.
        for (int i = 0; i < commandBuffer.length; i += 3) {
            if (activeMask != -1 || commandBuffer[i] != 1) {
                continue;
            }
            activeMask = i / 3;
            break;
        }
    }

    /**
     * Look up this unit's mask entry, adding a new one if none matches.
     */
    public final void registerMask() {
        int side = 0;
        // Only kitId 15 selects side 1; every other kit uses side 0.
        if (team.kitId == 15)
            side = 1;
        int row = Game.baseRow(20 * side + 0, 13);
        int index = 0;
        int limit = frameCounter * 3;
        // Only the first frameCounter triples are searched. Side and row are compared after the
        // same (byte) cast used when storing them, so a row above 127 still matches its own stored
        // entry.
        for (index = 0; index < limit; index += 3) {
            if (commandBuffer[index + 0] == (byte) side && commandBuffer[index + 1] == (byte) row && commandBuffer[index + 2] == 1) {
                break;
            }
        }
        // Reaching limit means no triple matched. The new entry goes in the next free triple,
        // number frameCounter, and its mask row goes in the same slot of candidateTable so triple
        // number and row number stay aligned.
        if (index == limit) {
            commandBuffer[index + 0] = (byte) side;
            commandBuffer[index + 1] = (byte) row;
            commandBuffer[index + 2] = 1;
            int kitVariant = 0;
            // kitVariant 1 selects the alternate column set when this side is not in its primary
            // kit.
            if (side == 0 && !Game.homeKitPrimary || side == 1 && !Game.awayKitPrimary)
                kitVariant = 1;
            // candidateTable is rebuilt with exactly 4 rows in resetMasks, and nothing here resets
            // frameCounter. Appending a fifth distinct (side,row) pair would index past the table.
            // commandBuffer must also hold at least (frameCounter+1)*3 bytes.
            candidateTable[frameCounter] = buildRowMask(side, startX, kitVariant);
            frameCounter++;
        }
        // This is the triple number, not the byte offset. For example, a match at byte 6 gives 2.
        attackCooldown = index / 3;
        Animation.maskIndexes[side] = attackCooldown;
    }

    public static final void loadOutputs() {
        int first = Game.variantRow(0, Game.homeKitPrimary ? 0 : 4);
        int second = Game.variantRow(1, Game.awayKitPrimary ? 0 : 4);
        // If both sides resolve to the same row, the away side switches to its other kit. If that
        // still collides, row 2 is used so the two halves of slotIndexes come from different rows.
        if (first == second)
            second = Game.variantRow(1, Game.awayKitPrimary ? 4 : 0);
        if (first == second)
            second = 2;
        // Entries 0-2 come from the first row and entries 3-5 from the second. Each is read at the
        // same three column indexes.
        slotIndexes[0] = candidateCounts[first][Game.firstSlot];
        slotIndexes[1] = candidateCounts[first][Game.secondSlot];
        slotIndexes[2] = candidateCounts[first][Game.thirdSlot];
        slotIndexes[3] = candidateCounts[second][Game.firstSlot];
        slotIndexes[4] = candidateCounts[second][Game.secondSlot];
        slotIndexes[5] = candidateCounts[second][Game.thirdSlot];
    }

    public final void resetState() {
        team.aiPlan = null;
        alive = false;
        cooldownEnd = 0;
        maxHitPoints = 80;
        hitPoints = 0;
        busy = false;
        levelIndex = 0;
        idleTicks = 0;
        damage = -1;
        targetIndex = -1;
        resetPhase(0, "player_fixes.h", 113);
        // The home point is read after resetPhase, so it records wherever that call leaves the
        // unit.
        homeX = posX;
        anchorY = posY;
        health = 100;
        stance = 0;
        bodyAngle = 0;
    }

    /**
     * Prepare this unit for a new action and register its mask.
     */
    public final void startAction() {
        Game.selectedOrder = -1;
        pendingOrder = -1;
        linkedPlayer = null;
        // activeTarget is dereferenced here, so it must be non-null before startAction is called.
        if (activeTarget.team == team)
            setState2(3, "player_fixes.h", 140);
        else
            setState2(4, "player_fixes.h", 142);
        accuracy = 0;
        levelIndex = 0;
        if (buffTimers == null)
            buffTimers = new int[3];
        buffTimers[0] = 0;
        buffTimers[1] = 0;
        buffTimers[2] = 0;
        // Integer division truncates toward zero, so this maps skill 0..100 onto -64..64. At skill
        // 100: 50*3*256/100 = 384, then 384*43/256 = 64. At skill 50 it is 0, and at skill 0 it is
        // -64. maxHealth2 therefore ranges over 538..666.
        ammo = (getSkillLevel(4) - 50) * 3 * 256 / 100 * 43 / 256;
        maxHealth2 = 602 + ammo;
        // At skill 0 this is 602*108/100 = 650. At 50 it is 602*115/100 = 692, and at 100 it is
        // 602*122/100 = 734. Case 1 of updateByState divides by maxLoad, so it must be set here
        // before that state runs.
        maxLoad = 602 * (108 + 14 * getSkillLevel(4) / 100) / 100;
        homeX2 = startX;
        queueStep(team.direction, "player_fixes.h", 179);
        // resetState runs after the skill-derived values and the queued step. It clears
        // team.aiPlan and zeroes levelIndex again, and registerMask comes last so the unit's mask
        // index reflects its current team kit.
        resetState();
        registerMask();
    }

    /**
     * Per-state update for the current stateId.
     */
    public final void updateByState() {
        switch (stateId) {
            case 1:
                // Unlike case 5, this case leaves flagAp set and only stops the timer.
                if (flagAp) {
                    actionTimer = 0;
                    return;
                }
                if (Game.pendingCue == 4) {
                    // The effect value runs from 64 when health2 is 0 to 128 when health2 equals
                    // maxLoad. Clearing pendingCue makes it fire once per cue.
                    Game.queueEffect(16, 64 + (health2 * 64) / maxLoad);
                    Game.pendingCue = 0;
                    Game.setDisplay(0, 3);
                }
                zeroStamina();
                if (isReady()) {
                    Game.setPhase(2);
                    moveUnit(true, true, "player_fixes.h", 485);
                    Game.setDelay(240, "player_fixes.h", 488);
                } else if (Player.gameMode == 1 && !Game.suspended) {
                    team.releaseUnit(this, "player_fixes.h", 492);
                    team.advance();
                }
                actionTimer--;
                return;
            case 2:
                if (Player.phase <= 0 && damage <= 1) {
                    actionTimer--;
                } else {
                    queueAction(actionArg + 2, 0);
                }
                team.moveCount++;
                setState2(6, "player_fixes.h", 524);
                return;
            case 3:
            case 27:
                if (health2 == 0) {
                    if (alive)
                        alive = false;
                    actionTimer--;
                    return;
                }
                actionTimer = 0;
                return;
            case 5:
                nearestEnemy = null;
                if (flagAp) {
                    // The flag is consumed here, so the extra actions are queued only once.
                    flagAp = false;
                    if (Player.gameMode == 1) {
                        Player.captain.queueAction(actionArg + 5, facing);
                    }
                    queueAction(actionArg + 10, facing);
                    return;
                }
                zeroStamina();
                actionTimer--;
                if (Player.gameMode != 0 && this == bodyguard) {
                    if (Player.gameMode != 2 && Player.phase == 0 && (Game.isRunning() || Game.hasFlag(8)))
                        Game.setDelay(420, "player_fixes.h", 422);
                } else {
                    setState2(26, "player_fixes.h", 403);
                    if (team == Game.controlledUnit.team) {
                        selectNextTarget();
                        Game.setDelay(540, "player_fixes.h", 408);
                    }
                }
                if (Player.gameMode == 1 && Player.captain != null && !Game.suspended) {
                    team.releaseUnit(this, "player_fixes.h", 441);
                    return;
                }
                break;
            case 6:
                if (Player.phase == 0 && damage < 2) {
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
                forwardAction(null, 3, "player_fixes.h", 366);
                return;
            case 17: {
                setStamina(64, true);
                setAnimationLogged(team.direction, "player_fixes.h", 541);
                captureScreenPosition();
                if (Game.controlledUnit.team == team)
                    moveAndClamp();
                queueAction(actionArg - 2, facing);
                Unit unit = findNearestTarget();
                unit.setStamina(64, true);
                unit.setAnimationLogged(team.direction, "player_fixes.h", 551);
                unit.captureScreenPosition();
                setState2(15, "player_fixes.h", 558);
                return;
            }
            case 19:
            case 22:
                if (stateId == 19)
                    Game.firstResult = true;
                else
                    Game.secondResult = true;
                setAnimationLogged(team.direction, "player_fixes.h", 586);
                Game.endPlay("player_fixes.h", 590);
                finishAction();
                return;
            case 21:
                Game.thirdResult = true;
                setState2(56, "player_fixes.h", 564);
                tryMove(Game.moveTargetX, Game.moveTargetY);
                if (this == Game.controlledUnit) {
                    Game.setDelay(240, "player_fixes.h", 567);
                    return;
                }
                break;
            case 24:
                if (Game.hasOption(22)) {
                    stateId = 87;
                    return;
                }
                finishAction();
                return;
            case 26:
                if (damage < 2 && team == Game.controlledUnit.team) {
                    actionTimer--;
                    return;
                }
                if (targetSlot != -1 && actionArg != 72 && actionArg != 73) {
                    actionTimer = 0;
                    return;
                }
                actionTimer--;
                return;
            case 30:
                actionTimer--;
                activeTarget = Player.captain;
                forwardAction(null, 3, "player_fixes.h", 356);
                Player.phase = 2;
                Game.setDelay(1140, "player_fixes.h", 358);
                return;
            case 33:
                actionTimer--;
                Game.focusUnit = this;
                setState2(34, "player_fixes.h", 320);
                Game.inputEnabled = false;
                activeTarget = this;
                if (team == Game.controlledUnit.team) {
                    Game.setDelay(360, "player_fixes.h", 334);
                    return;
                }
                break;
            case 34:
                setAnimationLogged(team.direction, "player_fixes.h", 338);
                if (team != Game.controlledUnit.team) {
                    selectBehavior();
                    Game.setDelay(540, "player_fixes.h", 342);
                    resetStaminaToMin();
                }
                if ((int) Game.elapsedTime > Player.timeLimit)
                    team.checkpoint("player_fixes.h", 348);
                actionTimer--;
                return;
            case 36:
                zeroStamina();
                clearFormation();
                beginRetreat();
                team.healCount++;
                team.healPoints += 5;
                buffTimers[0] += 5;
                if (!Game.isRunning()) {
                    Game.matchOver = true;
                    Game.showSummary = true;
                    Game.screenState = 29;
                    return;
                }
                Game.showScreen(4);
                return;
            case 38:
                return;
            case 41:
                targetIndex = -1;
                if (activeTarget == null) {
                    setState2(81, "player_fixes.h", 377);
                    return;
                }
                if (team.controlType == Player.humanControl) {
                    finishAction();
                    return;
                }
                abortAction("player_fixes.h", 383);
                return;
            case 43:
                actionTimer--;
                resetStaminaToMin();
                captureScreenPosition();
                forwardAction(null, targetSlot, "player_fixes.h", 303);
                return;
            case 48:
                finishAction();
                return;
            case 52:
                setStamina(maxHealth2 >> 2, true);
                setState2(49, "player_fixes.h", 745);
                return;
            case 54:
                zeroStamina();
                setState2(57, "player_fixes.h", 595);
                actionTimer--;
                clearPath();
                return;
            case 59:
                // All of these must hold: this unit is the active target, that target's startX is
                // 1, and actionArg is 122 or 123. Otherwise the case falls through and nothing
                // else happens.
                if (activeTarget != null && activeTarget.startX == 1 && activeTarget == this && (actionArg == 122 || actionArg == 123)) {
                    Game.triggerEvent(18);
                    Game.clearPending();
                    setState2(60, "player_fixes.h", 754);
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
                boolean flag;
                // flag is true only in aiState 3 with either side slot empty. In that case no
                // action is queued and only the timer advances.
                if ((flag = aiState == 3 && (team.leftSlot == -1 || team.rightSlot == -1)) == false) {
                    if (actionArg != 111 && actionArg != 110) {
                        // This branch maps actionArg 108 to 126 and 109 to 127. The other branch
                        // maps 110 to 128 and 111 to 129.
                        queueAction(126 + (actionArg - 108), 0);
                    } else {
                        queueAction(128 + (actionArg - 110), 0);
                    }
                } else {
                    actionTimer--;
                }
                // Cases 66 and 77 both set this value just before entering state 67.
                aimDelay = -1332;
                setState2(67, "player_fixes.h", 795);
                Game.scheduleEvent(this, 0, 39);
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
                    queueAction(85, 0);
                    return;
                }
                if (actionArg == 137) {
                    queueAction(84, 0);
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
                attackTarget(0, 38, energy);
                comboCount = 1;
                Game.focusUnit = Game.defaultUnit;
                Game.resetView();
                if (Game.turnSide == 1)
                    setAnimation(126, 0, 1);
                else
                    setAnimation(127, 0, 1);
                setState2(67, "player_fixes.h", 847);
                aimDelay = -1332;
                Game.scheduleEvent(this, 1, 68);
                return;
            case 101:
                setState2(3, "player_fixes.h", 219);
                queueStep(bandIndex, "player_fixes.h", 220);
                return;
            // Any stateId without a case has its timer zeroed.
            default:
                actionTimer = 0;
                break;
        }
    }

    /**
     * Entry handling for the current stateId.
     */
    public final void updateMovement() {
        // The scroll is captured before any call below can change it. Cases 24 and 52 use these
        // entry values, not the live ones.
        int scrollX = Game.scrollX;
        int scrollY = Game.scrollY;

        // A roll of 120 switches to state 19, otherwise a roll of 780 switches to 21. This happens
        // before the switch, so the new state's entry branch runs in this same call; if both rolls
        // fail the state stays 55.
        if (stateId == 55) {
            if (Game.checkRoll(120)) {
                setState2(19, "player_fixes.h", 913);
            } else if (Game.checkRoll(780))
                setState2(21, "player_fixes.h", 919);
            if (Game.controlledUnit == this)
                Game.setDelay(240, "player_fixes.h", 928);
        }
        switch (stateId) {
            case 5:
                exitStarted = true;
                break;
            case 19:
                Game.firstResult = true;
                if (team.direction == 2 && bandIndex > 4 || team.direction == 6 && bandIndex < 4)
                    setAnimationLogged(team.direction, "player_fixes.h", 1083);
                setOffsetByDirection(bandIndex, posX, posY, 8880);
                Game.spawnEffect(Game.defaultUnit.posX, Game.defaultUnit.posY, effectX, effectY, 7770, 192, 8);
                Game.freezePlay();
                Game.activeTeam = activeTarget.team;
                Game.focusOn(this);
                Game.setDisplay(0, 2);
                aiTarget = this;
                Game.focusUnit = this;
                Game.panY = 0;
                Game.panX = 0;
                activeTarget = null;
                if (Game.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                Game.resultType = 2;
                break;
            case 21:
                if (team.direction == 2 && bandIndex > 4 || team.direction == 6 && bandIndex < 4)
                    setAnimationLogged(team.direction, "player_fixes.h", 1122);
                setOffsetByDirection(bandIndex, posX, posY, 14208);
                Game.spawnEffect(Game.defaultUnit.posX, Game.defaultUnit.posY, effectX, effectY, 124320, 192, 22);
                Game.freezePlay();
                Game.activeTeam = activeTarget.team;
                Game.focusOn(this);
                Game.setDisplay(0, 2);
                aiTarget = this;
                Game.focusUnit = Game.defaultUnit;
                Game.panY = 0;
                Game.panX = 0;
                activeTarget = null;
                if (Game.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                Game.resultType = 3;
                break;
            case 22:
                aiTarget = this;
                Game.panY = 0;
                Game.panX = 0;
                if (autoPlay) {
                    drawMoveMarker();
                    setStaminaBonus(0);
                    captureScreenPosition();
                } else {
                    drawDefault();
                }
                Game.activeTeam = activeTarget.team;
                Game.focusOn(this);
                Game.setDisplay(0, 2);
                activeTarget = null;
                if (Game.controlledUnit.team.controlType == Player.aiControl)
                    selectNextTarget();
                Game.resultType = 1;
                Game.resultDetail = 0;
                if (this == Game.controlledUnit) {
                    setStamina(aiTarget.maxHealth2, true);
                    captureScreenPosition();
                }
                break;
            case 24:
                if (Game.hasOption(22)) {
                    Unit unit = allUnits[Game.selectedUnitIndex];
                    activeLine = unit;
                    pendingTarget = unit;
                    candidateA = unit;
                    candidateB = unit;
                }
                attackTarget(scrollX, scrollY, 0);
                Game.setControl(0);
                Game.activeTeam = closestAlly.team;
                Game.focusOn(this);
                team.passCount++;
                break;
            case 48:
                aiTarget = this;
                Game.activeTeam = aiTarget.team;
                Game.focusOn(this);
                Game.setDisplay(0, 2);
                // setState2(48) below may reset these fields. They are saved first and restored so
                // the re-entered state keeps its argument and timer.
                int savedArg = actionArg;
                int savedTimer = actionTimer;
                drawEffect();
                activeTarget = null;
                aiTarget.team.reset();
                closestAlly = null;
                Game.refreshTeams();
                setState2(48, "player_fixes.h", 1302);
                actionArg = savedArg;
                actionTimer = savedTimer;
                break;
            case 52:
                activeTarget = null;
                closestAlly = null;
                comboCount = 0;
                // Each entry coordinate is multiplied by 256, so 3 becomes 768. The centering on
                // the next line reads Game.scrollX after this call has set it.
                Game.setScroll(scrollX << 8, scrollY << 8);
                Game.centerView(posX + Game.scrollX, posY + Game.scrollY);
                Game.viewX = posX + Game.scrollX;
                Game.viewY = posY + Game.scrollY;
                Game.focusUnit = Game.defaultUnit;
                Game.panY = 0;
                Game.panX = 0;
                break;
            case 54:
                aiTarget = this;
                comboCount = 1;
                Game.setDisplay(0, 2);
                if (!Game.bonusRound) {
                    team.regularCount++;
                } else {
                    team.bonusCount++;
                }
                Game.markerVisible = false;
                concludeAction();
                activeTarget = null;
                Game.needsRepaint = true;
                break;
            case 60:
                activeTarget = null;
                closestAlly = this;
                comboCount = 1;
                Game.stateTimer = 0;
                Game.setDelay(1800, "player_fixes.h", 1340);
                // Bit 2 of teamMask gates the controlled team's leader and bit 1 the opponent's
                // leader. A leaderIndex of -1 means no leader is signalled.
                if ((Game.teamMask & 2) == 0 && allUnits != null && Game.controlledUnit.team.leaderIndex != -1) {
                    allUnits[Game.controlledUnit.team.leaderIndex].forwardAction(null, 34, "player_fixes.h", 1346);
                }
                if ((Game.teamMask & 1) == 0 && allUnits != null && Game.controlledUnit.team.opponent.leaderIndex != -1) {
                    allUnits[Game.controlledUnit.team.opponent.leaderIndex].forwardAction(null, 34, "player_fixes.h", 1352);
                }
                break;
            case 61:
                if (mode == 1) {
                    int step;
                    if (Game.fixedStep == 0) {
                        // A zero divisor skips the division. If dividing yields 0, for example a
                        // count of 10 with a divisor of 20, the full count is used. With a divisor
                        // of 4 the step is 2.
                        if (Game.divisor == 0) {
                            step = Game.getCount(1);
                        } else {
                            step = Game.getCount(1) / Game.divisor;
                        }
                        if (step == 0) {
                            step = Game.getCount(1);
                        }
                    } else {
                        step = Game.fixedStep;
                    }
                    int remaining;
                    // remaining = goalCount + step - currentCount. With goal 6, step 2 and count
                    // 4, remaining is 4, the quotient is 2 and aimDelay is totalTime/2. A quotient
                    // of 0 gives aimDelay 0.
                    if ((remaining = goalCount + step - Game.currentCount) == 0) {
                        aimDelay = Game.totalTime;
                    } else {
                        int quotient;
                        if ((quotient = remaining / step) == 0) {
                            aimDelay = 0;
                        } else {
                            aimDelay = Game.totalTime / (remaining / step);
                        }
                    }
                    team.onTarget = Game.currentCount == goalCount;
                }
                break;
            case 64:
                // team.leaderIndex is used as an index without a -1 check, so this state requires
                // a valid leader.
                if (allUnits[team.leaderIndex].stateId != 61 && allUnits[team.leaderIndex].stateId != 65) {
                    allUnits[team.leaderIndex].forwardAction(null, 37, "player_fixes.h", 1370);
                }
                break;
            case 101:
                activeUnit = this;
                activate();
                stateChanged = true;
                needsRedraw = true;
                activeTarget = null;
                break;
            default:
                break;
        }
        // This runs after every state. When no target and no active unit remain, selection and
        // focus return to their defaults.
        if (activeTarget == null && activeUnit == null) {
            Player.selection = null;
            Game.focusUnit = Game.defaultUnit;
            Game.locked = false;
            if (closestAlly == null && Game.screenState == 3)
                setMode(1);
        }
    }

    /**
     * Forward an event to processEvent; the source tag is ignored.
     */
    public final void forwardAction(Unit unit, int action, String fileName, int line) {
        processEvent(unit, action);
    }
}
