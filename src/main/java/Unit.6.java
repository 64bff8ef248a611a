/**
 * Per-instance fields hold one unit's movement, formation and timers. The static fields are shared
 * by every Unit, so a write from one unit's handler (activeTarget, leadUnit, reinforceTarget and
 * the like) is seen by all others on their next update.
 */
public final class Unit extends Entity {
    public int mood;
    public static int spawnCount;
    public static int enemySpawnCount;
    public static int allyCount;
    public static int selectedIndex;
    public static int roundIndex;
    public static int comboCooldown;
    public static Unit nearestEnemy = null;
    public static Unit hoveredUnit = null;
    public int targetId = 0;
    public static int comboRetryCount = 0;
    public int targetSlot;
    public static Unit lastUnit = null;
    public static Unit previousUnit = null;
    public static byte[] wallCount = new byte[15];
    public static byte[] wallHead = new byte[15];
    public static int abandonCount;
    public static int abandonX;
    public static int abandonY;
    public static int routeHalf;
    public static byte[] nextArray;
    public static int[][] pathTable;
    public static int[] formationSlots = new int[6];
    public static boolean waypointSet;
    public static boolean wasBusy;
    public int departureDelay;
    public int busyUntil;
    public boolean busy;
    public int queuedState;
    public int route1X;
    public int route1Y;
    public int formationDepth;
    public int formationSlot;
    public int waitTicks;
    public int postureId;
    public int offsetX;
    public int offsetY;
    public static int movePending;
    public static int bodyStamina;
    public static int spawnTimer;
    public static int spawnX;
    public static int spawnY;
    public static int spawnDelay;
    public int cooldownEnd;
    public static int targetId2;
    public static boolean retreating;
    public static int pendingIndex;
    public static boolean paused;
    public int[] history = new int[3];
    public static int rallyX;
    public static int rallyY;
    public static int attackRadiusMax;
    public static int combatPhase;
    public static int followMode;
    public int staminaMax = 100;
    public static Unit[] cachedUnits = null;
    public static Unit activeTarget = null;
    public static Unit focusUnit = null;
    public static Unit reinforceTarget = null;
    public int energy;
    public int alertLevel;
    public int risk;
    public Player team = null;
    public static Asset primaryAsset = null;
    public static Asset secondaryAsset = null;
    public int actionTimer;
    public int spriteId;
    public int subPhase;
    public static int variant = 1;
    public static Unit leadUnit = null;
    public int moveVX;
    public int moveVY;
    public static int stepIndex = 0;
    public static Unit anchorUnit = null;
    public static int markBonus = 0;
    public static boolean markPending = false;
    public int destX;
    public int destY;
    public static Unit findResult = null;
    public static Unit trackedUnit = null;

    // Per-frame update: runs the handler for the current action state.
    public final void stateStand() {
        // Both calls run on every update before the busy check, so they keep running while the
        // unit is busy.
        checkRecall();
        updateAi();
        // While busy, the whole state switch is skipped. A busyUntil equal to the current frame
        // still counts as busy. Both fields are cleared together once it has passed.
        if (busy) {
            if (busyUntil >= Game.frameTime) {
                return;
            }
            busy = false;
            busyUntil = 0;
        }
        // Nothing follows the switch, so break and return have the same effect here. States
        // without a case, and the empty cases, leave the unit untouched this update.
        switch (actionState) {
            case 0:
                {
                    // Without a focus entity there is no slot to walk to, so the slot is released
                    // (-1) and the unit falls back to the attack handler.
                    if (Player.focusEntity == null) {
                        waitTicks = 0;
                        formationSlot = -1;
                        stateUnitAttack();
                        return;
                    }
                    // slotOffsets stores x,y pairs, so slot n reads entries 2n and 2n+1; slot 2
                    // reads offsets[4] and offsets[5]. formationSlot must be 0 or more here, since
                    // -1 would index -2.
                    int offset = formationSlot << 1;
                    Entity focus = Player.focusEntity;
                    int dx = focus.hitX + Player.slotOffsets[offset];
                    // Only the y part goes through team.orient, so the y offset and the extra 4096
                    // flip with the team while x offsets stay as stored.
                    int dy = focus.hitY + team.orient(Player.slotOffsets[offset + 1]) + team.orient(4096);
                    if (tryStep(dx, dy, 888, 6)) {
                        hitX = dx;
                        hitY = dy;
                        setStaminaBonus(430);
                        setActionState(14, "player_fixes.h", 4076);
                        return;
                    }
                    break;
                }
            case 1:
                // The follower copies the lead's position and velocity so both move as one. With
                // no lead it only stops.
                if (leadUnit != null) {
                    hitX = leadUnit.hitX;
                    hitY = leadUnit.hitY;
                    moveVX = leadUnit.moveVX;
                    moveVY = leadUnit.moveVY;
                }
                zeroStamina();
                return;
            case 2:
                return;
            case 3:
                stateUnitAttack();
                return;
            case 4:
                if (team.id == Player.activeId) {
                    forwardAction(null, 15, "player_fixes.h", 4236);
                    return;
                }
                abandon("player_fixes.h", 4238);
                return;
            case 5:
                return;
            case 6:
                updateTileColor();
                return;
            case 7:
                // States 7, 8 and 102 form a loop. In special mode a unit whose side is not the
                // active side goes to 102, and 102 returns it to 7 once the sides match.
                if (Player.specialMode && Player.activeSide != team.side) {
                    setActionState(102, "player_fixes.h", 4258);
                    return;
                }
                if (approach(Player.focusEntity.hitX, Player.focusEntity.hitY + team.orient(4096), 40)) {
                    setActionState(8, "player_fixes.h", 4278);
                    if (team == Game.controlledUnit.team) {
                        Game.setTactFlag(this, "player_fixes.h", 4290);
                        return;
                    }
                }
                break;
            case 8:
                if (Player.specialMode && Player.activeSide != team.side) {
                    setActionState(102, "player_fixes.h", 4376);
                    return;
                }
                if (Player.phase > 0) {
                    int targetY = Player.focusEntity.hitY + team.orient(4096);
                    setStamina(Player.pace, true);
                    moveToward(hitX, targetY, 888, 8, 0, -1, 3);
                }
                // && binds tighter than ||. This breaks unless the team is the active one and at
                // least one of phase 3, stage 5 or subStage 2 holds.
                if (Player.phase != 3 && Player.stage != 5 && Player.subStage != 2 || team.id != Player.activeId) {
                    break;
                }
                if (Player.specialMode) {
                    team.areaCounter++;
                } else if (Player.stage == 5) {
                    team.areaCounter++;
                } else {
                    team.lootCount++;
                }
                setActionState(35, "player_fixes.h", 4426);
                return;
            case 9:
                if (Game.distApprox(Player.focusEntity, this) > 2048) {
                    handleDeath();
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
                    int offset = formationSlot << 1;
                    Entity focus = Player.focusEntity;
                    int baseDist = 0;
                    // During a phase, every unit but the lead stands 177 further along the team's
                    // orientation. The lead unit, and every unit when phase is 0, use the bare
                    // slot offset.
                    if (Player.phase > 0 && this != leadUnit) {
                        baseDist = 177;
                    }
                    int tx = focus.hitX + Player.slotOffsets[offset];
                    int ty = focus.hitY + team.orient(Player.slotOffsets[offset + 1]) + team.orient(baseDist);
                    if (tryStep(tx, ty, 444, 3)) {
                        // When flag 2 is set, arrival starts a scene transition instead of
                        // settling. The flag is cleared and Player.remaining decremented, so one
                        // set flag gives one transition.
                        if (hasFlag(2)) {
                            Game.controlledUnit.team.clearState();
                            if (getRemaining() >= 44400) {
                                Game.scriptState = 0;
                                Player.selectedUnit = this;
                            } else {
                                // playActId follows hitY above a floor. hitY 72845 gives 72845 -
                                // 50645 = 22200, the same value the lower branch sets, and hitY
                                // 100000 gives 49355. Above 128029 the fixed value -21312 is used.
                                if (hitY < 72845) {
                                    Game.playActId = 22200;
                                } else if (hitY > 128029) {
                                    Game.playActId = -21312;
                                } else {
                                    Game.playActId = hitY - 50645;
                                }
                                // cachedUnits must hold at least baseIndex + 10 entries for the
                                // opponent.
                                reinforceTarget = cachedUnits[team.opponent.baseIndex + 9];
                                Game.scriptState = 1;
                            }
                            Game.nextScene = 4;
                            Game.transition(false, 3);
                            pendingIndex = -1;
                            clearFlag(2);
                            Player.remaining--;
                            return;
                        }
                        setActionState(2, "player_fixes.h", 4178);
                        hitX = tx;
                        hitY = ty;
                        // With a phase running the unit is passed to set2; otherwise killUnit is
                        // called with it.
                        if (Player.phase > 0) {
                            team.set2(this);
                        } else {
                            team.killUnit(this);
                        }
                        if (team == Game.controlledUnit.team) {
                            // The 1451 test picks which side of the focus counts. Above it the
                            // unit needs hitX at or below the focus x, otherwise at or above. No
                            // tact flag is set when the controlled unit is the team's guard.
                            if (Player.focusEntity.hitX > 1451) {
                                if (hitX <= Player.focusEntity.hitX && Game.controlledUnit != team.guard) {
                                    Game.setTactFlag(this, "player_fixes.h", 4195);
                                    return;
                                }
                                break;
                            }
                            if (hitX >= Player.focusEntity.hitX && Game.controlledUnit != team.guard) {
                                Game.setTactFlag(this, "player_fixes.h", 4202);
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
                    // With an active target, a unit of the same team ends through handleDeath and
                    // one of another team abandons. Either way its target slot is released first.
                    if (activeTarget != null) {
                        targetSlot = -1;
                        if (team != activeTarget.team) {
                            abandon("player_fixes.h", 5413);
                            return;
                        }
                        handleDeath();
                        return;
                    }
                    tryMove(Game.targetX, Game.targetY);
                    if (Game.roundCount >= 2 && Game.pendingRounds < 2) {
                        return;
                    }
                    break;
                }
            case 24:
                return;
            case 26:
                // Pre-decrement: waitTicks 1 expires on this call and 3 on the third call. A value
                // already at 0 or below expires at once.
                if (--waitTicks <= 0) {
                    formationSlot = -1;
                    clearFlag(0);
                    // A queuedState of -1 sends the unit into retreat (state 41). Any other value
                    // is decided by activeTarget.
                    if (queuedState == -1) {
                        setActionState(41, "player_fixes.h", 4521);
                        beginRetreat();
                        return;
                    }
                    if (activeTarget == null) {
                        setActionState(81, "player_fixes.h", 4526);
                        return;
                    }
                    if (activeTarget.team == team) {
                        handleDeath();
                        return;
                    }
                    targetSlot = -1;
                    abandon("player_fixes.h", 4534);
                    return;
                }
                break;
            case 27:
                updateCombat();
                return;
            case 28:
                advance();
                return;
            case 29:
                if (approach(Player.goalX + 3072, Player.goalY, 8)) {
                    Player.stage = 6;
                    setActionState(30, "player_fixes.h", 4553);
                    queueAction(97, 0);
                    return;
                }
                break;
            case 30:
                return;
            case 35:
                {
                    if (Player.phase <= 0 && Player.subStage <= 0 && Player.stage <= 0) {
                        break;
                    }
                    // Depth past the focus grows with team level: below 4 uses 1280, levels 4 and
                    // 5 use 1792, 6 and above 2304. Special mode overrides all of them with 3072.
                    int targetY = Player.focusEntity.hitY + team.orient(2304);
                    if (team.level < 4) {
                        targetY = Player.focusEntity.hitY + team.orient(1280);
                    } else if (team.level < 6) {
                        targetY = Player.focusEntity.hitY + team.orient(1792);
                    }
                    if (Player.specialMode) {
                        targetY = Player.focusEntity.hitY + team.orient(3072);
                    }
                    // A pace of 0 is replaced with 430. Any other pace is doubled, e.g. 200
                    // becomes 400.
                    if (Player.phase > 0) {
                        if (Player.pace == 0) {
                            setStamina(430, true);
                        } else {
                            setStamina(Player.pace << 1, true);
                        }
                        releaseRouteSlot();
                    }
                    int ydiff = Math.abs(hitY - targetY);
                    // With a running pace, being within 888 of targetY counts as arrived, and
                    // moveToward is not called at all because || short-circuits. Otherwise arrival
                    // is whatever moveToward reports.
                    if (Player.phase > 0 && Player.pace != 0 && ydiff < 888 || moveToward(hitX, targetY, 888, 8, 0, -1, Player.phase > 0 && Player.pace != 0 ? 3 : 0)) {
                        if (Player.phase > 0) {
                            // Once the phase end time has passed the unit does not settle. The
                            // controlled team resumes and any other team picks a new behavior.
                            if ((int) Game.frameTime >= Player.phaseEndTime) {
                                if (team != Game.controlledUnit.team) {
                                    selectBehavior();
                                    return;
                                }
                                team.resume("player_fixes.h", 4338);
                                return;
                            }
                            setStamina(Player.pace, true);
                            releaseRouteSlot();
                        }
                        // The controlled team keeps walking at pace while a phase is running and
                        // unresolved. Every other case settles into state 33.
                        if (Player.phase != 0 && !Player.resolved && team == Game.controlledUnit.team) {
                            break;
                        }
                        zeroStamina();
                        releaseRouteSlot();
                        setActionState(33, "player_fixes.h", 4353);
                        if (variant == 0) {
                            setAnimationLogged(5, "player_fixes.h", 4355);
                        } else {
                            setAnimationLogged(1, "player_fixes.h", 4357);
                        }
                        if (team.side == 2) {
                            queueAction(69, 0);
                            return;
                        }
                        queueAction(162, 0);
                        return;
                    }
                    break;
                }
            case 36:
                // alertLevel drops by risk on every update. The unit stops only once it goes below
                // zero, so exactly 0 keeps it in state 36.
                alertLevel -= risk;
                if (alertLevel < 0) {
                    zeroStamina();
                    return;
                }
                break;
            case 37:
                return;
            case 39:
                // postureId 0 to 3 pick four stations around reinforceTarget, whose own team
                // orient turns the y offsets. reinforceTarget must be set. The per-unit
                // offsetX/offsetY are added afterwards.
                if (postureId == 0) {
                    destX = reinforceTarget.hitX - 2664;
                    destY = reinforceTarget.hitY;
                } else if (postureId == 1) {
                    destX = reinforceTarget.hitX - 1332;
                    destY = reinforceTarget.hitY + reinforceTarget.team.orient(1332);
                } else if (postureId == 2) {
                    destX = reinforceTarget.hitX + 666;
                    destY = reinforceTarget.hitY + reinforceTarget.team.orient(2664);
                } else if (postureId == 3) {
                    destX = reinforceTarget.hitX + 2664;
                    destY = reinforceTarget.hitY + reinforceTarget.team.orient(666);
                }
                destX += offsetX;
                destY += offsetY;
                if (tryStep(destX, destY, 222, 0)) {
                    topUnitEndState();
                    return;
                }
                break;
            case 40:
                // Waits until busyUntil, then hands the queued state on. busyUntil is cleared
                // first so the same deadline is not reused.
                if ((int) Game.frameTime >= busyUntil) {
                    busyUntil = 0;
                    forwardAction(null, queuedState, "player_fixes.h", 4042);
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
                    if (Game.specialStage) {
                        stepDist = 310;
                        stepMode = 9;
                    }
                    // Snap straight to the destination when skipping ahead
                    if (Game.fastForward && Game.skipAllowed || Game.snapTime != -1 && (int) Game.frameTime > Game.snapTime) {
                        hitX = destX;
                        hitY = destY;
                        route1X = hitX;
                        route1Y = hitY;
                    }
                    if (tryStep(destX, destY, stepDist, stepMode)) {
                        Game.moveCount++;
                        setActionState(47, "player_fixes.h", 4683);
                        if (Game.specialStage) {
                            if (!moveToDoor(Game.gateId)) {
                                if (team.side == 2) {
                                    chooseAnimation(148, 0);
                                    return;
                                }
                                chooseAnimation(152, 0);
                                return;
                            }
                            if (path != 1) {
                                setActionState(59, "player_fixes.h", 4716);
                                if (Game.direction == 0) {
                                    jumpTo(119);
                                    return;
                                }
                                chooseAnimation(118, 1);
                                return;
                            }
                            if (team == Game.leadTeam) {
                                Game.playSound(240, "player_fixes.h", 4729);
                                activeTarget = this;
                                if (team == Game.controlledUnit.team) {
                                    Game.setTactFlag(this, "player_fixes.h", 4733);
                                }
                                // The deadline set here is what state 59 waits on before it queues
                                // action 122 or 123.
                                cooldownEnd = (int) Game.frameTime + 2000;
                                setActionState(59, "player_fixes.h", 4736);
                                if (Game.direction == 0) {
                                    jumpTo(120);
                                    return;
                                }
                                jumpTo(121);
                                return;
                            }
                            setActionState(59, "player_fixes.h", 4745);
                            if (team != Game.controlledUnit.team) {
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
                if (tryMoveTo(Game.markX, Game.markY + team.orient(3108), 888, 6, 7)) {
                    setActionState(50, "player_fixes.h", 4762);
                    return;
                }
                break;
            case 50:
                if (tryMoveTo(Game.markX + team.orient(2220), Game.markY + team.orient(3108), 888, 6, 4)) {
                    zeroStamina();
                    if (team.side == 2) {
                        jumpTo(102);
                    } else {
                        jumpTo(103);
                    }
                    setActionState(51, "player_fixes.h", 4776);
                    // markReached is set only after the second leg arrives. State 51 then calls
                    // jumpTo with the side's id on every update.
                    Game.markReached = true;
                    return;
                }
                break;
            case 51:
                if (team.side == 2) {
                    jumpTo(102);
                    return;
                }
                jumpTo(103);
                return;
            case 53:
                if (tryStep(Game.markX, Game.markY, 888, 0)) {
                    markPending = false;
                    activeTarget = this;
                    // The multiplication runs first, so integer division truncates once: markValue
                    // 250 gives 7750 / 100 = 77. Values above about 69 million overflow int in the
                    // product.
                    markBonus = Game.markValue * 31 / 100;
                    onMarkReached();
                    return;
                }
                break;
            case 56:
                if (team.opponent.leader == null) {
                    return;
                }
                // followMode 0 trails the opponent leader. Otherwise the unit follows another
                // unit's activeTarget or the game target point. Reaching activeTarget == this ends
                // the follow through handleDeath.
                if (followMode == 0) {
                    tryMove(team.opponent.leader.hitX, team.opponent.leader.hitY + team.orient(1332));
                } else if (activeTarget != null && activeTarget != this) {
                    tryMove(activeTarget.hitX, activeTarget.hitY + team.orient(1332));
                } else {
                    tryMove(Game.targetX, Game.targetY);
                }
                if (activeTarget == this) {
                    Game.logEvent("player_fixes.h", 4032);
                    handleDeath();
                    return;
                }
                break;
            case 58:
                if (cooldownEnd < (int) Game.frameTime) {
                    Game.playActId = 22200;
                    Game.running = false;
                    Game.setScreen(14);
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
                    if (Game.moveCount == 30 && (int) Game.frameTime >= cooldownEnd) {
                        energy = 0;
                        if (Game.direction == 0) {
                            queueAction(122, 0);
                            return;
                        }
                        queueAction(123, 0);
                        return;
                    }
                }
                break;
            case 61:
                regenEnergy();
                // There is no return here. If the energy check below also passes, action 38 is
                // forwarded twice in the same update.
                if (combatPhase == 1 && Game.counter >= attackRadiusMax) {
                    team.hasAlert = true;
                    forwardAction(null, 38, "player_fixes.h", 4995);
                }
                // 9728 is 38 << 8, the same margin state 65 uses in combat phase 0.
                if (energy + 9728 >= Game.energyLimit) {
                    forwardAction(null, 38, "player_fixes.h", 5004);
                    return;
                }
                break;
            case 62:
                {
                    int distance = 133;
                    int formationAnim = 118;
                    if (Game.direction == 1) {
                        distance = -133;
                        formationAnim = 119;
                    }
                    // The team's second leader takes the opposite offset and the other animation.
                    if (team.leader2 != -1 && this == cachedUnits[team.leader2]) {
                        distance = -distance;
                        formationAnim = 119;
                        if (Game.direction == 1) {
                            formationAnim = 118;
                        }
                    }
                    int formationUnitIndex = team.activeIndex;
                    if (combatPhase == 1) {
                        if (tryStep(rallyX - distance, rallyY, 222, 39)) {
                            zeroStamina();
                            hitX = rallyX - distance;
                            jumpTo(formationAnim);
                            setActionState(63, "player_fixes.h", 4944);
                            return;
                        }
                        break;
                    }
                    if (tryStep(cachedUnits[formationUnitIndex].hitX + distance, cachedUnits[formationUnitIndex].hitY, 222, 39)) {
                        zeroStamina();
                        hitX = cachedUnits[formationUnitIndex].hitX - distance;
                        jumpTo(formationAnim);
                        setActionState(63, "player_fixes.h", 4955);
                        return;
                    }
                    break;
                }
            case 63:
                // Both leaders must have reached 63 before either moves on, and they are forwarded
                // to 36 together. leader2 and leader3 are checked for -1 before indexing.
                if (combatPhase == 0 && team.leader2 != -1 && cachedUnits[team.leader2].actionState == 63 && team.leader3 != -1 && cachedUnits[team.leader3].actionState == 63) {
                    cachedUnits[team.leader2].forwardAction(null, 36, "player_fixes.h", 4965);
                    cachedUnits[team.leader3].forwardAction(null, 36, "player_fixes.h", 4966);
                    return;
                }
                break;
            case 65:
                {
                    regenEnergy();
                    // The margin is shifted by 8: phase 0 needs 38 << 8 = 9728 of headroom, and
                    // phase 1 needs 60 << 8 = 15360.
                    int energyIncrement = combatPhase == 0 ? 38 : 60;
                    // Unlike state 61, the alert fires only on the update where counter equals
                    // attackRadiusMax exactly.
                    if (combatPhase == 1 && Game.counter == attackRadiusMax) {
                        team.hasAlert = true;
                        forwardAction(null, 38, "player_fixes.h", 5025);
                    }
                    if (energy + (energyIncrement << 8) >= Game.energyLimit) {
                        forwardAction(null, 38, "player_fixes.h", 5032);
                        return;
                    }
                    break;
                }
            case 66:
                regenEnergy();
                return;
            case 67:
                // Outside special stages, combat phase 0 without mode 3 leaves this state inert.
                if (!Game.specialStage && combatPhase == 0 && !Game.hasMode(3)) {
                    return;
                }
                if (team.hasAlert) {
                    Unit carrier;
                    // With no active carrier, this unit takes the role and its energy is zeroed,
                    // so the handoff below runs on this same update.
                    if (team.activeIndex == -1) {
                        carrier = this;
                        energy = 0;
                    } else {
                        carrier = cachedUnits[team.activeIndex];
                    }
                    if (carrier == this && energy <= 0) {
                        Game.pendingEvents = 0;
                        Game.setMapAlert(this, 0, 43);
                        forwardAction(null, 43, "player_fixes.h", 5102);
                        forwardAction(null, 43, "player_fixes.h", 5128);
                        team.activeIndex = -1;
                        if (carrier == activeTarget) {
                            // Side 2 leaves the field past y 150229 and side 6 below 50645. No
                            // other side ever counts as leaving.
                            boolean leavingField = team.side == 2 && hitY > 150229 || team.side == 6 && hitY < 50645;
                            if (leavingField) {
                                team.stop();
                                Game.logEvent("player_fixes.h", 5151);
                                Game.nextScene = 3;
                                Game.transition(false, 26);
                                return;
                            }
                            if (combatPhase == 1) {
                                tryCapture();
                            } else {
                                carrier.team.stop();
                                Player.assign(null, carrier, 1);
                            }
                        }
                        // Control passes to the enemy team after the carrier runs out. During
                        // phase 0 the update stops here after logging.
                        Game.playerTeam = Game.enemyTeam;
                        Game.refreshControlledUnit();
                        if (Player.phase == 0) {
                            Game.logEvent("player_fixes.h", 5197);
                            return;
                        }
                        break;
                    }
                } else if (energy <= 0) {
                    forwardAction(null, 43, "player_fixes.h", 5212);
                    Game.setMapAlert(this, 0, 43);
                    Game.playerTeam = Game.enemyTeam;
                    Game.shiftX = 0;
                    Game.shiftY = 0;
                    team.activeIndex = -1;
                    if (team.opponent.activeIndex == -1) {
                        Game.refreshControlledUnit();
                    }
                    Game.logEvent("player_fixes.h", 5253);
                    return;
                }
                regenEnergy();
                return;
            case 69:
                updateTileColor();
                return;
            case 70:
                updateTileColor();
                return;
            case 71:
                takeDamage(43);
                releaseRouteSlot();
                if (alertLevel <= 0) {
                    // The queued action depends on rank against the opponent, and the second
                    // argument is 1 or 0 at random. The three comparisons cover every case, so one
                    // branch always matches.
                    if (team.rank > team.opponent.rank) {
                        queueAction(Game.getRandom(132, 132), Game.getRandom(0, 1) == 1 ? 1 : 0);
                    } else if (team.rank < team.opponent.rank) {
                        queueAction(Game.getRandom(133, 134), Game.getRandom(0, 1) == 1 ? 1 : 0);
                    } else if (team.rank == team.opponent.rank) {
                        queueAction(Game.getRandom(0, 1) == 1 ? 133 : 134, Game.getRandom(0, 1) == 1 ? 1 : 0);
                    }
                    setActionState(38, "player_fixes.h", 5345);
                    return;
                }
                break;
            case 74:
                takeDamage(86);
                releaseRouteSlot();
                if (alertLevel <= 0) {
                    clearAttackers();
                    // Proceeds only if the state is still 74 after clearAttackers has run.
                    if (activeTarget == this && actionState == 74) {
                        setActionState(47, "player_fixes.h", 5400);
                        Game.setScreen(17);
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
                takeDamage(86);
                releaseRouteSlot();
                if (alertLevel <= 0) {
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
                    setActionState(47, "player_fixes.h", 5383);
                    return;
                }
                break;
            case 83:
                {
                    int formationDistance = 133;
                    int formationAnim = 118;
                    if (team.leader2 != -1 && this == cachedUnits[team.leader2]) {
                        formationDistance = -133;
                        formationAnim = 119;
                    }
                    if (tryStep(rallyX - formationDistance, rallyY, 222, 39)) {
                        zeroStamina();
                        hitX = rallyX - formationDistance;
                        hitY = rallyY;
                        jumpTo(formationAnim);
                        setActionState(82, "player_fixes.h", 4888);
                        return;
                    }
                    break;
                }
            case 85:
                if (activeTarget != null && activeTarget.team == team) {
                    tryStep(activeTarget.hitX, activeTarget.hitY - 4440, 888, 1);
                    return;
                }
                setActionState(3, "player_fixes.h", 4002);
                return;
            case 86:
                if (tryStep(destX, destY, 888, 128)) {
                    destX = hitX;
                    // After each arrival x stays put. The next y is 128320 when within 8880 of the
                    // goal, else 150229.
                    if (Game.distanceToGoal(hitY, team) < 8880) {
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
                if ((int) Game.frameTime > Game.dlMoveTimer) {
                    if (Game.dlDirLeft) {
                        Game.dlIndex--;
                        // The turn is tested one step ahead, so dlIndex touches both bounds. With
                        // min 2, max 4 and a start at 3 going down, it visits 2, 3, 4, 3, 2. The
                        // start must lie within the bounds, since cachedUnits is indexed with it.
                        if (Game.dlIndex - 1 < Game.dlMinIndex) {
                            Game.dlDirLeft = false;
                        }
                    } else {
                        Game.dlIndex++;
                        if (Game.dlIndex + 1 > Game.dlMaxIndex) {
                            Game.dlDirLeft = true;
                        }
                    }
                    Unit next = cachedUnits[Game.dlIndex];
                    anchorUnit = next;
                    focusUnit = next;
                    findResult = next;
                    trackedUnit = next;
                    useAltMove();
                    Game.dlMoveTimer = (int) Game.frameTime + 2000;
                    return;
                }
                break;
            case 88:
                busy = false;
                if (tryStep(destX, destY, 888, 256)) {
                    // The unit runs back and forth across x 1451, between -29629 and 32531 at its
                    // current y. busy is cleared on every update so the busy gate never holds it.
                    if (hitX > 1451) {
                        destX = -29629;
                    } else {
                        destX = 32531;
                    }
                    destY = hitY;
                }
                break;
            case 91:
                return;
            case 92:
                if (tryStep(destX, destY, 532, 41)) {
                    zeroStamina();
                    setAnimationLogged(0, "player_fixes.h", 3942);
                    releaseRouteSlot();
                    queueAction(Game.getRandom(0, 0), 0);
                    setActionState(47, "player_fixes.h", 3945);
                    return;
                }
                break;
            case 93:
                takeDamage(43);
                releaseRouteSlot();
                if (alertLevel <= 0) {
                    return;
                }
                break;
            case 94:
                takeDamage(43);
                if (alertLevel <= 0) {
                    alertLevel = 0;
                    if (this == activeTarget) {
                        chooseAnimation(155, 0);
                    } else {
                        chooseAnimation(148, 0);
                    }
                }
                releaseRouteSlot();
                return;
            case 95:
                if (tryStep(destX, destY, 0, 3)) {
                    return;
                }
                break;
            case 96:
                if (alertLevel > 0) {
                    alertLevel = 0;
                    clearAttackers();
                    return;
                }
                break;
            case 97:
                if (activeTarget == null) {
                    return;
                }
                if (tryStep(activeTarget.hitX, activeTarget.hitY, 532, 3)) {
                    resetTarget();
                    return;
                }
                break;
            case 98:
                if (activeTarget != null && Game.distApprox(this, activeTarget) <= 1642) {
                    resetTarget();
                    return;
                }
                break;
            case 102:
                {
                    if (Player.activeSide == team.side) {
                        setActionState(7, "player_fixes.h", 3908);
                        return;
                    }
                    // Keeps stepping toward 3072 past the enemy team's x, at Player.depth along
                    // its own orientation, until the sides match again.
                    int tx = Game.enemyTeam.hitX + 3072;
                    int ty = Game.enemyTeam.hitY + team.orient(Player.depth);
                    setStamina(Player.pace, true);
                    releaseRouteSlot();
                    tryStep(tx, ty, 0, 527);
                    return;
                }
            default:
                break;
        }
    }
}
