/**
 * A unit on the field. Instance fields hold per-unit state, and the static fields hold match-wide
 * state shared by every unit.
 */
public final class Unit extends Entity
{
    public int extraState;
    public static int globalState;
    public static int tickCounter;
    public static int frameCounter;
    public static boolean initialized;
    public static int pauseTimer;
    public static int lastEvent;
    public static int lastState;
    public static int eventCounter;
    public static Unit nearestEnemy = null;
    public static Unit previousTarget = null;
    public int flags = 0;
    public static int queueLength = 0;
    public int targetIndex;
    public static Unit selectedUnit = null;
    public static Unit lastTouchUnit = null;
    public static int commandArg;
    public static int pendingCommand;
    public static int commandTimer;
    public static int sharedTimer;
    public static int sharedIndex;
    public static int sharedMode;
    public static boolean sharedFlag;
    public int auxCounter;
    public static int spawnX;
    public static int spawnY;
    public static byte[] stateBuffer;
    public static int[][] lookupTable;
    public static int[] orderSlots = new int[6];
    public static boolean replayActive;
    public static boolean paused;
    public int markX;
    public int markY;
    public boolean busy;
    public int targetSlot;
    public int opponentSlot;
    public int level;
    public int idleTicks;
    public int startTick;
    public int aimOffsetX;
    public int aimOffsetY;
    public static int holdDuration;
    public static int roundIndex;
    public static int turnIndex;
    public static int sideIndex;
    public static int phaseTimer;
    public int waitUntil;
    public static boolean suppressFollow;
    public static boolean retreating;
    public int[] stats = new int[3];
    public static Unit lastHolder;
    public static int stepBase;
    public static int stepOffset;
    public static int phase;
    public static int setPieceType;
    public static Unit[] allUnits = null;
    public static Unit activeTarget = null;
    public static Unit passTarget = null;
    public int holdValue;
    public int powerStep;
    public int health2;
    public Player team = null;
    public static AnimationSet animations = null;
    public static AnimationSet effectAnimations = null;
    public static AnimationSet extraAnimations = null;
    public int actionArg;
    public int actionTimer;
    public int nextFrameTime;
    public int facing;
    public int effectAnim;
    public int effectFrame;
    public int effectNextFrameTime;
    public int effectFacing;
    public static Unit bodyguard = null;
    public int velocityX;
    public int velocityY;
    public static int retryFlag = 0;
    public static Unit focusUnit = null;
    public static boolean fastRestart = false;
    public static Unit pendingUnit;
    public static boolean pendingLocked;
    public static int restartTimer;
    public int targetX;
    public int targetY;
    public static Unit followUnit = null;
    public static Unit cameraUnit = null;
    public static Unit chaseUnit = null;

    // Reacts to an event code sent to this unit; other is the unit that raised it.
    public final void processEvent(Unit other, int event)
    {
        switch (event)
        {
            case 0 ->
            {
                // Contact needs a bodyguard, and does nothing without one.
                if (bodyguard == null)
                {
                    return;
                }

                Game.pauseInput();
                boolean swapped = false;
                setStateLogged(1, "player_fixes.h", 1695);
                Player.contactUnit = this;
                int momentum;

                // Normal contact: momentum is the rating gap, seen from the controlled team's
                // side. For example, guard 70 and own 35 give 35, clamped to 20; if the bodyguard
                // is not on the controlled team, the sign flips and the result is -20.
                if (!bodyguard.overlaps(activeTarget) && !retreating)
                {
                    final int guardRating = bodyguard.computeRating(4);
                    final int ownRating = this.computeRating(1);
                    momentum = guardRating - ownRating;

                    if (bodyguard.team != Game.controlled.team)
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

                    this.posX = bodyguard.posX;
                    this.posY = bodyguard.posY;
                    this.velocityX = bodyguard.velocityX;
                    this.velocityY = bodyguard.velocityY;

                    if (!suppressFollow)
                    {
                        queueAction(other.actionArg + 5, other.facing);
                    }
                }
                else
                {
                    momentum = 20;

                    if (bodyguard.team != Game.controlled.team)
                    {
                        momentum = -20;
                    }

                    retreating = false;
                    bodyguard.zeroStamina();
                    bodyguard.captureScreenPosition();
                    this.zeroStamina();
                    this.captureScreenPosition();
                    Game.setTimer(175);
                    // The bodyguard is moved onto this unit's position only after both screen
                    // positions have been captured.
                    bodyguard.posX = this.posX;
                    bodyguard.posY = this.posY;

                    if (bodyguard.team.side == 6)
                    {
                        bodyguard.queueAction(65, 0);
                        queueAction(66, 0);
                    }
                    else
                    {
                        bodyguard.queueAction(64, 0);
                        queueAction(67, 0);
                    }

                    swapped = true;
                }

                Player.momentum = momentum;

                // Momentum only counts while the game is in play. Otherwise it is zeroed after
                // being set.
                if (!Game.isInPlay())
                {
                    Player.momentum = 0;
                }

                this.busy = false;
                this.setStamina(other.health2, true);
                this.captureScreenPosition();

                // A swap uses camera mode 4 and plain contact uses camera mode 3.
                if (swapped)
                {
                    Game.setCameraMode(0, 4);
                }
                else
                {
                    Game.setCameraMode(0, 3);
                }

                // After contact the unit has no target slot and waits 90 idle ticks.
                this.targetSlot = -1;
                this.idleTicks = 90;
            }

            case 1 ->
            {
                Game.resumeInput();

                // Input is resumed even for units at level 6 or above, which otherwise ignore this
                // event.
                if (this.level >= 6)
                {
                    return;
                }

                setEffectAnimation(0, 0, 0);

                // While an order is running, a unit that is not rested gets a 430 stamina bonus
                // and goes to state 14.
                if (Player.orderTimer > 0 && !isRested())
                {
                    setStaminaBonus(430);
                    setStateLogged(14, "player_fixes.h", 1832);
                    return;
                }

                if (needsRecovery())
                {
                    setStateLogged(14, "player_fixes.h", 1840);
                    return;
                }

                setStateLogged(0, "player_fixes.h", 1844);
            }

            case 2 -> resumePlay();

            case 3 ->
            {
                setStateLogged(7, "player_fixes.h", 1857);
                this.team.activeUnit = this;
            }

            case 4 ->
            {
            }

            case 5 ->
            {
                Game.pauseInput();

                // A unit with idle ticks left waits in state 26 instead of deciding. When an order
                // is active, it is stopped in place first.
                if (this.idleTicks > 0)
                {
                    if (Player.orderTimer > 0)
                    {
                        zeroStamina();
                        captureScreenPosition();
                    }

                    setStateLogged(26, "player_fixes.h", 1894);
                    return;
                }

                // In the special mode, the unit decides, then stops and waits 1150 before state
                // 16.
                if (this.team.mode == Player.modeSpecial)
                {
                    decideAction();
                    zeroStamina();
                    captureScreenPosition();
                    delayLogged(1150, 16, "player_fixes.h", 1908);
                    return;
                }

                decideAction();
            }

            case 6 ->
            {
                // A unit in state 6 stops and finishes in state 10. It plays the side's action
                // only when the other team has units, and for the controlled team only above level
                // 1.
                if (this.state == 6)
                {
                    this.setStamina(0, true);
                    this.captureScreenPosition();

                    if ((this.level > 1 || this.team != Game.controlled.team) && this.team.opponent.count > 0)
                    {
                        if (this.team.side == 2)
                        {
                            queueAction(80, 0);
                        }
                        else
                        {
                            queueAction(83, 0);
                        }
                    }

                    setStateLogged(10, "player_fixes.h", 1926);
                    return;
                }

                // Units other than the team's active one, and not in state 5 or 1, head back to
                // their mark.
                if (this != this.team.activeUnit && this.state != 5 && this.state != 1)
                {
                    moveToMark();
                    return;
                }
            }

            case 7 -> setStateLogged(13, "player_fixes.h", 1954);

            case 8 ->
            {
                if (this.state != 15)
                {
                    return;
                }

                zeroStamina();
                captureScreenPosition();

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
            }

            case 9 ->
            {
                if (this.state != 15)
                {
                    return;
                }

                if (this.team.side == 2)
                {
                    queueAction(87, 0);
                }
                else
                {
                    queueAction(92, 0);
                }

                setStateLogged(17, "player_fixes.h", 1977);
            }

            case 10 ->
            {
                // computeOffset returns its result through the shared Game.offsetX and
                // Game.offsetY. They have to be read straight away, before any other call can
                // overwrite them.
                Game.computeOffset(74, this.zone);
                queueAction(Game.offsetX, Game.offsetY);
                setStateLogged(19, "player_fixes.h", 1987);

                if (Game.controlled == this)
                {
                    Game.cueLogged(240, "player_fixes.h", 1989);
                    return;
                }
            }

            case 11 -> stopPlay();

            case 12 ->
            {
                Game.computeOffset(74, this.zone);
                queueAction(Game.offsetX, Game.offsetY);
                setStateLogged(21, "player_fixes.h", 1997);

                if (Game.controlled == this)
                {
                    Game.cueLogged(240, "player_fixes.h", 1999);
                    return;
                }
            }

            case 13 ->
            {
                // A fast restart plays the side's restart action. Otherwise the zone's offset is
                // used.
                if (fastRestart)
                {
                    if (this.team.side == 2)
                    {
                        queueAction(75, 0);
                    }
                    else
                    {
                        queueAction(77, 0);
                    }
                }
                else
                {
                    Game.computeOffset(74, this.zone);
                    queueAction(Game.offsetX, Game.offsetY);
                }

                setStateLogged(22, "player_fixes.h", 2014);
            }

            case 14 ->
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
            }

            case 15 ->
            {
                moveToMark();
                decideAction();
            }

            case 16 ->
            {
                this.targetIndex = -1;
                resetLogged("player_fixes.h", 2090);
                decideAction();
            }

            case 17 ->
            {
                // A pass already in progress blocks a second one from starting.
                if (passTarget != null)
                {
                    return;
                }

                holdDuration = 0;
                passTarget = Game.findPassTarget();

                if (tryPass(false))
                {
                    this.stats[1]++;
                    setStateLogged(24, "player_fixes.h", 2623);
                    return;
                }

                // The pending command is cleared only after a failed pass by a team that is not
                // the controlled one, and only while that command is 1 or 11. passTarget is
                // dropped in every failure path.
                if (pendingCommand != 1 && pendingCommand != 11 || this.team == Game.controlled.team)
                {
                    passTarget = null;
                    break;
                }

                pendingCommand = -1;
                passTarget = null;
            }

            case 18 ->
            {
            }

            case 19 ->
            {
                if (this.state == 6)
                {
                    this.setStamina(0, true);
                    this.captureScreenPosition();

                    if (this.team.side == 2)
                    {
                        queueAction(80, 0);
                    }
                    else
                    {
                        queueAction(83, 0);
                    }

                    setStateLogged(10, "player_fixes.h", 1944);
                    return;
                }

                if (this != this.team.activeUnit && this.state != 5 && this.state != 1)
                {
                    this.targetIndex = -1;
                    resetLogged("player_fixes.h", 1950);
                    return;
                }
            }

            case 20 ->
            {
                this.resetStaminaToMin();
                this.team.activeUnit = this;
                setStateLogged(29, "player_fixes.h", 1672);
                Game.cueLogged(240, "player_fixes.h", 1673);
            }

            case 21 ->
            {
                this.startTick = Game.tick;
                this.aimOffsetX = Game.randomRange(-710, 711);
                this.aimOffsetY = Game.randomRange(-710, 711);
                this.targetX = activeTarget.posX + this.aimOffsetX;
                this.targetY = activeTarget.posY - activeTarget.team.sideOffset(1332) + this.aimOffsetY;
                setStateLogged(39, "player_fixes.h", 2124);
            }

            case 22 ->
            {
                zeroStamina();
                stopMovement();
                setStateLogged(38, "player_fixes.h", 2133);
            }

            case 23 ->
            {
                // The jitter is computed every time, but a target farther than 1642 gets a delay
                // of 0 instead.
                final int delay = Game.jitter(200, 70);

                if (Game.distance(this, activeTarget) > 1642)
                {
                    delayLogged(0, -1, "player_fixes.h", 1663);
                    return;
                }

                delayLogged(delay, -1, "player_fixes.h", 1665);
            }

            case 24 ->
            {
                // The nearest enemy engages only within the same 1642 range, and only while the
                // target is not in state 1.
                if (this == nearestEnemy && activeTarget != null && Game.distance(this, activeTarget) <= 1642 && activeTarget.state != 1)
                {
                    engageTarget();
                    return;
                }

                if (this != bodyguard && this.state != 4)
                {
                    this.targetIndex = -1;
                    resetLogged("player_fixes.h", 1654);
                    return;
                }
            }

            case 25 ->
            {
                zeroStamina();
                setRecovery(Game.randomRange(133, 134));
                setStateLogged(42, "player_fixes.h", 2141);
            }

            case 26 ->
            {
                Game.computeOffset(98, this.zone);
                queueAction(Game.offsetX, Game.offsetY);
                setStateLogged(43, "player_fixes.h", 1629);

                // The target slot is 15 when the unit was in state 3 and 16 otherwise.
                if (this.state == 3)
                {
                    this.targetSlot = 15;
                }
                else
                {
                    this.targetSlot = 16;
                }

                zeroStamina();
            }

            case 27 ->
            {
                this.targetIndex = -1;
                flagLogged(2, "player_fixes.h", 1640);
                resetLogged("player_fixes.h", 1641);
            }

            case 28 ->
            {
                if (this.team.side == 2)
                {
                    queueAction(75, 0);
                }
                else
                {
                    queueAction(77, 0);
                }

                setStateLogged(48, "player_fixes.h", 2049);
                restartTimer = 0;
            }

            case 29 ->
            {
            }

            case 30 ->
            {
                Game.resumeInput();

                if (this.team.side == 2)
                {
                    // Side 2 is placed at anchorY + 50645 and the other side is mirrored at 150229
                    // - anchorY.
                    placeAt(-29629 + Game.anchorX, 50645 + Game.anchorY);
                }
                else
                {
                    placeAt(-29629 + Game.anchorX, 150229 - Game.anchorY);
                }

                // The anchor is overwritten with the placed position, so placeAt must run before
                // these two lines.
                Game.anchorX = this.posX;
                Game.anchorY = this.posY;
                applySideLogged(this.team.side, "player_fixes.h", 2169);

                if (this.team.side == 2)
                {
                    queueAction(101, 0);
                }
                else
                {
                    queueAction(101, 1);
                }

                setStateLogged(52, "player_fixes.h", 2176);
            }

            case 31 ->
            {
                Game.resetSetPiece();

                if (this.team.side == 2)
                {
                    queueAction(104, 0);
                }
                else
                {
                    queueAction(105, 0);
                }

                setStateLogged(54, "player_fixes.h", 2031);
            }

            case 32 ->
            {
                Game.computeOffset(74, this.zone);
                queueAction(Game.offsetX, Game.offsetY);
                setStateLogged(55, "player_fixes.h", 1982);
            }

            case 33 ->
            {
                if (!Game.isInPlay())
                {
                    return;
                }

                // This unit waits until 2000 past the current clock, truncated to int.
                this.waitUntil = (int) Game.clock + 2000;
                queueAction(132, 0);
                setStateLogged(58, "player_fixes.h", 2188);
            }

            case 34 ->
            {
                if (phase == 1)
                {
                    Game.cueLogged(240, "player_fixes.h", 2199);

                    if (Game.referenceUnit.posY > this.posY)
                    {
                        queueAction(139, 0);
                    }
                    else
                    {
                        queueAction(138, 0);
                    }
                }
                else if (Game.orientation == 0)
                {
                    queueAction(125, 0);
                }
                else
                {
                    queueAction(124, 0);
                }

                // Only phase 0 spreads power over the remaining steps. With no steps left, the
                // full powerTotal is used so there is never a division by zero.
                if (phase == 0)
                {
                    if (Game.stepsTotal == Game.stepsDone)
                    {
                        this.powerStep = Game.powerTotal;
                    }
                    else
                    {
                        this.powerStep = Game.powerTotal / (Game.stepsTotal - Game.stepsDone);
                    }
                }
                else
                {
                    this.powerStep = 0;
                }

                setStateLogged(61, "player_fixes.h", 2229);
            }

            case 35 ->
            {
                if (phase == 0)
                {
                    this.setStamina(215, true);
                }
                else
                {
                    this.resetStaminaToMin();
                }

                setStateLogged(62, "player_fixes.h", 2447);
            }

            case 36 ->
            {
                int action;

                if (Game.orientation == 0)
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

                queueAction(action, 0);
                setStateLogged(64, "player_fixes.h", 2465);
            }

            case 37 ->
            {
                if (this.state != 67)
                {
                    if (this.state == 65)
                    {
                        return;
                    }

                    if (Game.orientation == 0)
                    {
                        queueAction(125, 0);
                    }
                    else
                    {
                        queueAction(124, 0);
                    }

                    // The step counter wraps back to 0 once it has passed the total. When it
                    // exactly equals the total, retryFlag 1 leaves one step to go instead of
                    // starting over.
                    if (Game.stepsDone > Game.stepsTotal)
                    {
                        Game.stepsDone = 0;
                    }
                    else if (Game.stepsTotal == Game.stepsDone)
                    {
                        Game.stepsDone = 0;

                        if (retryFlag == 1)
                        {
                            Game.stepsDone = Game.stepsTotal - 1;
                        }
                    }

                    if (phase == 1)
                    {
                        // Power is spread over the remaining steps. For example, with stepBase 10,
                        // stepSpan 4, stepGoal 6 and powerTotal 900, steps = (10 + 4 - 6) / 4 = 2,
                        // so powerStep = 450. A zero span, or a start already on the goal, gives
                        // no power at all, which also keeps the division safe.
                        if (stepBase + Game.stepSpan != Game.stepGoal && Game.stepSpan != 0)
                        {
                            final int steps = (stepBase + Game.stepSpan - Game.stepGoal) / Game.stepSpan;

                            // Integer division can still give 0 steps, for instance a numerator of
                            // 3 with a span of 4. That case is caught here rather than divided by.
                            if (steps == 0)
                            {
                                this.powerStep = 0;
                            }
                            else
                            {
                                this.powerStep = Game.powerTotal / steps;
                            }
                        }
                        else
                        {
                            this.powerStep = 0;
                        }
                    }
                    else if (Game.stepsTotal == Game.stepsDone)
                    {
                        this.powerStep = Game.powerTotal;
                    }
                    else
                    {
                        this.powerStep = Game.powerTotal / (Game.stepsTotal - Game.stepsDone);
                    }

                    setStateLogged(65, "player_fixes.h", 2287);
                    return;
                }
            }

            case 38 ->
            {
                // A direct set piece needs setPieceType 3 and at least one of the second or third
                // slots empty. powerStep then starts at -1332 instead of 0.
                final boolean direct = setPieceType == 3 && (this.team.secondSlot == -1 || this.team.thirdSlot == -1);

                if (direct)
                {
                    this.powerStep = -1332;
                }
                else
                {
                    this.powerStep = 0;
                }

                boolean success;

                // Only a team that is not the controlled one rolls an outcome, and only in phase
                // 0. Otherwise the team's stored result from its last roll is reused.
                if (phase == 0 && this.team != Game.controlled.team)
                {
                    Game.rollOutcome();
                    success = Game.outcome != 3;
                    this.team.lastSucceeded = success;
                }
                else
                {
                    success = this.team.lastSucceeded;
                }

                // successCount counts only phase 0 rolls, so reused results in later phases are
                // not counted twice.
                if (success && phase == 0)
                {
                    this.team.successCount++;
                }

                if (success)
                {
                    retryFlag = 0;
                    activeTarget = this;

                    // A pending unit is dropped on success unless it is locked.
                    if (pendingUnit != null && !pendingLocked)
                    {
                        pendingUnit = null;
                    }

                    // A kind 3 set piece won by a different team clears the last team. Otherwise
                    // an existing last team is handed to this unit's team.
                    if (Game.setPieceKind == 3 && Game.lastTeam != null && Game.lastTeam != this.team)
                    {
                        Game.resetLastTeam();
                    }
                    else if (Game.lastTeam != null)
                    {
                        Game.lastTeam = this.team;
                    }

                    Game.replayPending = false;

                    if (this.team == Game.controlled.team)
                    {
                        Game.selectLogged(this, "player_fixes.h", 2357);

                        // The follow, focus and camera unit is roster slot 8 of the controlled
                        // team. It becomes slot 9 when this unit's slotIndex is 8.
                        if (this.slotIndex != 8)
                        {
                            final Unit keeper = allUnits[Game.controlled.team.rosterBase + 8];
                            focusUnit = keeper;
                            cameraUnit = keeper;
                            followUnit = keeper;
                        }
                        else
                        {
                            final Unit keeper = allUnits[Game.controlled.team.rosterBase + 9];
                            focusUnit = keeper;
                            cameraUnit = keeper;
                            followUnit = keeper;
                        }

                        Game.cueLogged(240, "player_fixes.h", 2365);
                    }

                    if (direct)
                    {
                        queueAction(this.actionArg + 1, 0);
                    }
                    else if (Game.orientation == 0)
                    {
                        queueAction(111, 0);
                    }
                    else
                    {
                        queueAction(110, 0);
                    }
                }
                else if (direct)
                {
                    queueAction(this.actionArg + 2, 0);
                }
                else if (Game.orientation == 0)
                {
                    queueAction(109, 0);
                }
                else
                {
                    queueAction(108, 0);
                }

                setStateLogged(66, "player_fixes.h", 2403);
                // The follow-up event is queued only after state 66 has been set.
                Game.queueEvent(this, 0, 40);
            }

            case 39 ->
            {
                queueAction(117, 0);

                // The second-slot holder's action has a different number with the same facing. It
                // therefore replaces the one queued just above rather than being ignored.
                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    queueAction(116, 0);
                }

                setStateLogged(68, "player_fixes.h", 2440);
            }

            case 40 ->
            {
                queueAction(115, 0);

                if (this.team.secondSlot != -1 && this == allUnits[this.team.secondSlot])
                {
                    queueAction(114, 0);
                }

                setStateLogged(68, "player_fixes.h", 2434);
            }

            case 41 ->
            {
                // The alternate celebration uses its own pair of actions for each side.
                if (Player.altCelebration)
                {
                    if (this.team.side == 2)
                    {
                        queueAction(136, 0);
                    }
                    else
                    {
                        queueAction(137, 0);
                    }
                }
                else if (this.team.side == 2)
                {
                    queueAction(80, 0);
                }
                else
                {
                    queueAction(83, 0);
                }

                setStateLogged(70, "player_fixes.h", 1596);
                Game.setCameraMode(0, 4);
            }

            case 42 ->
            {
                if (this.team.side == 2)
                {
                    queueAction(81, 0);
                }
                else
                {
                    queueAction(83, 0);
                }

                setStateLogged(69, "player_fixes.h", 1616);
            }

            case 43 ->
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
                if (!Game.continuePlay)
                {
                    if (this.team.firstSlot == this.slotIndex)
                    {
                        return;
                    }

                    this.targetIndex = -1;

                    if (this.team.mode == Player.modeAttack)
                    {
                        this.team.reset();
                        return;
                    }

                    this.team.opponent.reset();
                    return;
                }

                stopMovement();
                setStateLogged(47, "player_fixes.h", 2529);
            }

            case 44 -> setStateLogged(71, "player_fixes.h", 2538);

            case 45 -> setStateLogged(74, "player_fixes.h", 2542);

            case 46 ->
            {
                activeTarget = this;
                setStateLogged(3, "player_fixes.h", 1558);
                this.resetStaminaToMin();

                if (this.team == Game.controlled.team)
                {
                    Game.selectLogged(this, "player_fixes.h", 1563);
                    Game.refreshLogged("player_fixes.h", 1564);
                }

                // Zones 3 to 5 always take step 4. Zones 2 and 6 take step 4 only when posX is
                // below 1451. All other zones take step 0.
                if (this.zone > 2 && this.zone < 6)
                {
                    queueStep(4, "player_fixes.h", 1567);
                    return;
                }

                if (this.zone >= 2 && this.zone <= 6)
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
            }

            case 47 ->
            {
                // These two codes change priority only for units other than the one that raised
                // the event.
                if (this != other)
                {
                    setPriority(8);
                    return;
                }
            }

            case 48 ->
            {
                if (this != other)
                {
                    setPriority(0);
                    return;
                }
            }

            case 49 ->
            {
                Game.resumeInput();

                // The two reserved units ignore this event. Other units go to state 75 when
                // attacking and to state 76 otherwise.
                if (this != Player.firstReserved)
                {
                    if (this == Player.secondReserved)
                    {
                        return;
                    }

                    if (this.team.mode == Player.modeAttack)
                    {
                        setStateLogged(75, "player_fixes.h", 1550);
                        return;
                    }

                    setStateLogged(76, "player_fixes.h", 1552);
                    return;
                }
            }

            case 50 ->
            {
                holdDuration = this.holdValue;
                // The pass goes to slot 8 of this unit's own roster, using holdValue as its
                // duration.
                passTarget = allUnits[this.team.rosterBase + 8];

                if (tryPass(true))
                {
                    // A pass that goes through disables shooting and queues event 78.
                    Game.canShoot = false;

                    if (Game.orientation == 1)
                    {
                        queueAction(130, 0);
                    }
                    else
                    {
                        queueAction(131, 0);
                    }

                    this.stats[1]++;
                    setStateLogged(77, "player_fixes.h", 2577);
                    // The event is queued after state 77 is set, with the same ordering as the
                    // set-piece case.
                    Game.queueEvent(this, 1, 78);
                    return;
                }
            }

            case 51 -> setStateLogged(79, "player_fixes.h", 2546);

            case 52 ->
            {
                setStateLogged(3, "player_fixes.h", 1526);
                findNeighbors();
                chooseOrder();
            }

            case 53 ->
            {
                setStateLogged(3, "player_fixes.h", 1533);
                findNeighbors();
                chooseBehavior();
            }

            case 54 ->
            {
                setStateLogged(85, "player_fixes.h", 1520);
                resetStaminaToRest();
            }

            case 55 ->
            {
                setStaminaBonus(301);
                captureScreenPosition();
                setStateLogged(46, "player_fixes.h", 1541);
            }

            case 56 -> setStateLogged(91, "player_fixes.h", 2535);

            case 57 ->
            {
                this.holdValue = 0;
                resetHold();
                setStateLogged(93, "player_fixes.h", 2149);
            }

            case 58 ->
            {
                this.holdValue = 0;
                setStateLogged(71, "player_fixes.h", 2154);
            }

            case 60 ->
            {
                if (this.team.side == 2)
                {
                    queueAction(159, 0);
                }
                else
                {
                    queueAction(160, 0);
                }

                setStateLogged(101, "player_fixes.h", 1515);
            }

            default ->
            {
            }
        }
    }

    public final void queueAction(int actionArg, int facing)
    {
        setAnimation(actionArg, facing, 0);
    }

    /**
     * Re-queuing the action and facing that are already playing does nothing, so the current frame
     * and its timing carry on instead of restarting at frame 0. Any other pair restarts at the
     * given frame and schedules the next frame from Game.now.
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
        this.nextFrameTime = Game.now + animations.frameDuration(this.actionArg, this.actionTimer);
    }

    // Advances the main animation and fires the frame event, mirrored by the facing bits.
    public final void updateAnimation()
    {
        // The end-of-animation event (code 2) is dispatched while actionTimer still equals the
        // frame count. The wrap back to 0 happens only after that dispatch, so handlers see the
        // finished state.
        if (this.nextFrameTime <= Game.now)
        {
            this.actionTimer++;

            if (this.actionTimer >= animations.frameCount(this.actionArg))
            {
                dispatchLogged(this, 2, "player_fixes.h", 2682);
            }

            if (this.actionTimer >= animations.frameCount(this.actionArg))
            {
                this.actionTimer = 0;
            }

            this.nextFrameTime = Game.now + animations.frameDuration(this.actionArg, this.actionTimer);
            // Frame events are raised only for units tied to the current play: the active target,
            // the bodyguard, the team's spotlight unit, or a unit in state 64. eventData holds the
            // X offset at eventIndex + 1 and the Y offset at eventIndex + 2.
            final int eventIndex = frameEventIndex(this.actionArg, this.actionTimer);

            if (eventIndex > -1 && (activeTarget == this || this == bodyguard || this.team.spotlightUnit == this || this.state == 64))
            {
                Game.offsetX = animations.eventData[eventIndex + 1];
                Game.offsetY = animations.eventData[eventIndex + 2];

                // Facing bit 0 mirrors the event offset in X and bit 1 mirrors it in Y. For
                // example, facing 3 with data (40, -12) sends (-40, 12).
                if ((this.facing & 1) > 0)
                {
                    Game.offsetX = -Game.offsetX;
                }

                if ((this.facing & 2) > 0)
                {
                    Game.offsetY = -Game.offsetY;
                }

                // Game.offsetX and Game.offsetY are shared. Event 11 must read them before
                // anything else overwrites them.
                dispatchLogged(null, 11, "player_fixes.h", 2742);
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
        this.effectNextFrameTime = Game.now + effectAnimations.frameDuration(this.effectAnim, this.effectFrame);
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

        if (this.effectNextFrameTime <= Game.now)
        {
            this.effectFrame++;

            // Past the last frame, the effect ends at -1 instead of looping like the main
            // animation.
            if (this.effectFrame >= effectAnimations.frameCount(this.effectAnim))
            {
                this.effectFrame = -1;
                return;
            }

            this.effectNextFrameTime = Game.now + effectAnimations.frameDuration(this.effectAnim, this.effectFrame);
        }
    }

    public final void decideAction()
    {
        // From phase 1 on, losing the active target puts the unit straight into state 81.
        if (phase > 0 && activeTarget == null)
        {
            setStateLogged(81, "player_fixes.h", 2784);
            return;
        }

        if (this.team.mode == Player.modeAttack)
        {
            // With the ball free and this unit chosen to receive it, it steps to the ball unless
            // flag 22 is set.
            if (activeTarget == null && passTarget == this && !Game.hasFlag(22))
            {
                tryStep(Game.ballX, Game.ballY, 0, 2);
                return;
            }

            if (this != activeTarget)
            {
                if (activeTarget != null && (activeTarget.state == 20 || activeTarget.state == 22))
                {
                    queueStep(this.team.side, "player_fixes.h", 2817);
                    return;
                }

                if (this == chaseUnit)
                {
                    approach(Game.ballX, Game.ballY);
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

                // Movement speed is 8, or 12 while an order with stamina is active.
                int speed = 8;

                if (Player.orderTimer > 0 && Player.orderStamina != 0)
                {
                    speed = 12;
                }

                // When moveToward reports true during such an order, the order's stamina and side
                // are applied, and the unit faces that side.
                if (moveToward(this.aimOffsetX, this.aimOffsetY, speed) && Player.orderTimer > 0 && Player.orderStamina != 0)
                {
                    this.setStamina(Player.orderStamina, true);
                    setDirection(Player.orderSide, Player.orderSide != this.team.side);
                    return;
                }
            }
            else if (Game.controlled.team != this.team)
            {
                aiCarryBall();
                return;
            }
        }
        else
        {
            aiDefend();
        }
    }

    /**
     * opponentSlot is an index into the opposing team's roster, counted from its rosterBase.
     */
    public final Unit getMarkedOpponent()
    {
        return allUnits[this.team.opponent.rosterBase + this.opponentSlot];
    }
}
