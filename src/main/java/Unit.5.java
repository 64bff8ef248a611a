public final class Unit extends Entity {
    public int column;
    public static int spawnCount;
    public static int jumpCount;
    public static int enemyCount;
    public static Unit nearestEnemy = null;
    public static Unit hoveredUnit = null;
    public int waitTicks = 0;
    public static Unit leaderUnit = null;
    public static Unit secondaryTarget = null;
    public static byte[] choiceWeights = new byte[15];
    public static int aimX4;
    public static int aimY4;
    public static int bankCount;
    public static int activeUnits;
    public static boolean alarmRaised;
    public int attackCooldown;
    public static byte[] commandBuffer;
    public static int[][] candidateTable;
    public static int[][] candidateCounts;
    public static int[] slotIndexes = new int[6];
    public static boolean paused, canAttack;
    public int reserve;
    public int hitPoints;
    public int targetSlot;
    public int anchorY;
    public int damage;
    public int idleTicks;
    public int accuracy;
    public static int aimY;
    public static int aimDeltaX;
    public static int currentWeapon;
    public static boolean alerted;
    public static boolean flagAo;
    public static boolean flagAp;
    public static int pendingOrder;
    public static boolean retreating;
    public int[] buffTimers = new int[3];
    public byte stance = 0;
    public int stateTime = 0;
    public int health = 100;
    public boolean busy2 = false;
    public static Unit[] allUnits = null;
    /** Current combat target. */
    public static Unit activeTarget = null;
    public static Unit defaultTarget = null;
    public int health2;
    public static int selectionIndex = 0;
    public Player team = null;
    public static Animation dialogPanel = null;
    public static Unit bodyguard = null;
    public static Unit[] cachedUnits = null;
    public int homeX3;
    /** Direction vector toward the current target, set in prepareTargetAction(). */
    public int velocityX;
    public int velocityY;

    /**
     * Picks the animation group and mirror flag for the unit's current formation
     * and queues it.
     */
    public final void queueShapeAction() {
        final int groupId;
        final int mirror;
        switch (formation) {
            // Formations 0 to 3 use groups 41 down to 38. Formations 4 to 6 reuse 39 to 41
            // mirrored, so opposite formations share one group.
            case 0 -> { groupId = 41; mirror = 0; }
            case 1 -> { groupId = 40; mirror = 0; }
            case 2 -> { groupId = 39; mirror = 0; }
            case 3 -> { groupId = 38; mirror = 0; }
            case 4 -> { groupId = 39; mirror = 1; }
            case 5 -> { groupId = 40; mirror = 1; }
            case 6 -> { groupId = 41; mirror = 1; }
            default -> { groupId = 42; mirror = 0; }
        }
        queueAction(groupId, mirror);
    }

    /**
     * Points the unit at the current target and queues the matching attack
     * animation, which depends on whether the target can be reached.
     */
    public final void prepareTargetAction() {
        Game.computeVelocity(posX, posY, activeTarget.posX, activeTarget.posY, health2);
        velocityX = Game.resultX;
        velocityY = Game.resultY;
        setAnimationLogged(Game.directionBetween(this, activeTarget), "player_fixes.h", 2915);
        final int groupId;
        final int mirror;
        switch (formation) {
            // An unreachable target uses the group 21 higher than the reachable one.
            case 0 -> { groupId = canReach(activeTarget) ? 31 : 52; mirror = 0; }
            case 1 -> { groupId = canReach(activeTarget) ? 30 : 51; mirror = 0; }
            case 2 -> { groupId = canReach(activeTarget) ? 29 : 50; mirror = 0; }
            case 3 -> { groupId = canReach(activeTarget) ? 28 : 49; mirror = 0; }
            case 4 -> { groupId = canReach(activeTarget) ? 29 : 50; mirror = 1; }
            case 5 -> { groupId = canReach(activeTarget) ? 30 : 51; mirror = 1; }
            case 6 -> { groupId = canReach(activeTarget) ? 31 : 52; mirror = 1; }
            default -> { groupId = canReach(activeTarget) ? 32 : 53; mirror = 0; }
        }
        // The flags are cleared on every call and set again only for an unreachable target. flagAo
        // applies only to formations 0, 6 and 7.
        flagAo = false;
        flagAp = false;
        if (!canReach(activeTarget)) {
            flagAp = true;
            if (formation == 0 || formation == 6 || formation == 7) flagAo = true;
        }
        queueAction(groupId, mirror);
    }

    public final void tryAttack() {
        // States 5 and 41 skip the attack decision entirely.
        if (actionState != 5 && actionState != 41) {
            if (actionState == 90) {
                return;
            }
            retreating = false;
            if (activeTarget == null) {
                return;
            }
            if (defaultTarget != null && defaultTarget == activeTarget) {
                return;
            }
            // Returning while this unit is already bodyguard stops it from deciding twice in a
            // row.
            if (bodyguard == this) {
                return;
            }
            bodyguard = this;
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
        int score = facingScore(other);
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
            updateCombat();
            return;
        }
        // Units on the human unit's team skip target ranking entirely.
        if (team == Game.humanUnit.team) {
            updateCombat();
            return;
        }
        if (activeTarget != null) {
            final int dist = Game.distanceBetween(activeTarget, this);
            // The current nearest unit acts on distance directly, unless the target is in state 1
            // or a lock is held.
            if (this == nearestEnemy && activeTarget.actionState != 1 && Player.lockCount == 0 && Player.isLocked == 0) {
                handleDistance(dist);
                return;
            }
            if (nearestEnemy == null) {
                nearestEnemy = activeTarget.findNearestTarget();
                // Pick the two neighbouring units of the nearest one, staying inside the list at its ends.
                if (nearestEnemy.homeX3 == 0 || nearestEnemy.homeX3 == 15) {
                    leaderUnit = cachedUnits[nearestEnemy.homeX3 + 1];
                    secondaryTarget = cachedUnits[nearestEnemy.homeX3 + 2];
                } else if (nearestEnemy.homeX3 == 14 || nearestEnemy.homeX3 == cachedUnits.length - 1) {
                    leaderUnit = cachedUnits[nearestEnemy.homeX3 - 1];
                    secondaryTarget = cachedUnits[nearestEnemy.homeX3 - 2];
                } else {
                    leaderUnit = cachedUnits[nearestEnemy.homeX3 - 1];
                    secondaryTarget = cachedUnits[nearestEnemy.homeX3 + 1];
                }
                if (Player.isLocked == 0 && Player.lockCount == 0) {
                    engage(activeTarget);
                }
            }
            // Ranking needs both a nearest unit and a target.
            if (nearestEnemy == null || activeTarget == null) {
                return;
            }
            int nearestDist = Game.distanceBetween(nearestEnemy, activeTarget);
            int leaderDist = Game.distanceBetween(activeTarget, leaderUnit);
            int secondaryDist = Game.distanceBetween(activeTarget, secondaryTarget);
            // Neighbours are re-ranked by their distance to the target, without listing this unit
            // twice.
            if (dist < leaderDist && leaderUnit != this) {
                secondaryTarget = leaderUnit;
                leaderUnit = this;
            } else if (dist < secondaryDist && secondaryTarget != this && leaderUnit != this) {
                secondaryTarget = this;
            }
            // This is the same close-range rule as handleDistance: within 399 and unlocked, this
            // unit takes over and acts at once.
            if (dist <= 399 && Player.isLocked == 0 && Player.lockCount == 0) {
                nearestEnemy = this;
                idleTicks = 0;
                damage = -1;
                if (waitTicks == 5) {
                    setStateAt(0, "player_fixes.h", 3412);
                }
                forwardAction(null, 24, "player_fixes.h", 3413);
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
                secondaryTarget = leaderUnit;
                leaderUnit = nearestEnemy;
                nearestEnemy = this;
            }
            if (Player.lockCount == 0 && Player.isLocked == 0 && this == nearestEnemy && activeTarget.actionState == 3) {
                handleDistance(dist);
                return;
            }
        }
        if (this == hoveredUnit && this != nearestEnemy) {
            retreatOrHold();
        }
        updateCombat();
    }

    private void handleDistance(int distance) {
        if (distance <= 399) {
            nearestEnemy = this;
            idleTicks = 0;
            damage = -1;
            if (waitTicks == 5) {
                setStateAt(0, "player_fixes.h", 3532);
            }
            forwardAction(null, 24, "player_fixes.h", 3533);
            return;
        }
        // From 400 to 1642 the action is forwarded after a random delay. Farther targets are
        // engaged instead.
        if (distance <= 1642) {
            idleTicks = 0;
            damage = -1;
            forwardAction(Game.randomRange(150, 50), 24, "player_fixes.h", 3552);
            return;
        }
        engage(activeTarget);
    }

    public final boolean isCounterPair(Unit other) {
        // The check is symmetric: only formations 2 and 6 pair, in either order.
        if (formation == 2 && other.formation == 6 || formation == 6 && other.formation == 2) {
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
        if (Game.rollPercent(25)) {
            return;
        }
        // Lock and turn counters are cleared before deciding, so both outcomes start from an
        // unlocked state.
        Player.turnCount = 0;
        Player.lockCount = 0;
        Player ourTeam = this.team;
        this.team.stats.pointCount = 0;
        ourTeam.pointCount = 0;
        Game.resetFrame = 0;
        Player.isLocked = 0;
        flagAo = false;
        final int distance = Game.distanceBetween(this, activeTarget);
        final int distanceRatio;
        final int ammoRatio;
        if (distance <= 399) {
            distanceRatio = ammoRatio = 100;
        } else {
            // Closeness falls one point per 16.42 distance and adds 35, capped at 100. For
            // example, a distance of 1642 gives 35 and 821 gives 85; 575 or less hits the cap, and
            // beyond 2216 the value goes negative.
            distanceRatio = Math.min(100, 100 - distance * 100 / 1642 + 35);
            ammoRatio = computeRating(4);
        }
        // The charge flag is set when a roll of 0 to 100 lands at or under the average of
        // closeness and rating. Line 321 then also sets it whenever the coin flip comes up false.
        int maha = Game.randomInt(0, 100) <= ((distanceRatio + ammoRatio) >> 1) ? 1 : 0;
        if (!Game.coinFlip()) maha = 1;
        // A charge needs all of these: a non-human unit or a set flag, neither buff 6 nor 8, a
        // counter pair or alarm or force, the unit inside its limit line, and lower health2 than
        // the target unless alarm or force overrides.
        if (!retreating && (this != Game.humanUnit || maha != 0)
            && !(Game.hasBuff(6) || Game.hasBuff(8))
            && (isCounterPair(activeTarget) || alarmRaised || force) && !isBeyondLimit()
            && (health2 < activeTarget.health2 || alarmRaised || force)) {
            team.pendingOrder++;
            buffTimers[2]++;
            Player.startCharge(this, activeTarget);
            return;
        }
        prepareTargetAction();
        setStateLogged(5, "player_fixes.h", 3711);
        // The strike radius is 1065 for the human unit and 399 for others, widened to 1287 when
        // the target cannot be reached.
        int closeRadius = this == Game.humanUnit ? 1065 : 399;
        if (!canReach(activeTarget)) {
            closeRadius = 1287;
        }
        // With a roll of 1 to 100, selectionIndex works as a percent chance: 0 never passes and
        // 100 or more always passes.
        if ((Game.randomInt(1, 100) <= selectionIndex) && (this != Game.humanUnit || maha != 0)
            && (distance <= closeRadius) && (activeTarget != null)
            && (activeTarget.actionState != 1)) {
            if (Game.heavyCount == 3 && Game.isFull()) {
                return;
            }
            if (!canReach(activeTarget)) {
                if ((formation == 2 && activeTarget.formation == 6)
                    || (formation == 6 && activeTarget.formation == 2)) {
                    Game.attackMode = 1;
                    Game.attackerKind = 1;
                    Game.attackerX = activeTarget.velocityX;
                    Game.attackerY = activeTarget.velocityY;
                    Game.targetX = activeTarget.posX;
                    Game.targetY = activeTarget.posY;
                    Game.playSound(136);
                }
            } else {
                Game.attackMode = 4;
            }
            if (posX < -25189 || posX > 28091) {
                if (canReach(activeTarget)) {
                    setAnimationLogged(this.team.side, "player_fixes.h", 3767);
                } else {
                    setAnimationLogged(this.team.stats.side, "player_fixes.h", 3769);
                }
                captureScreenPosition();
            }
            targetSlot = -1;
            // An idle count of 90 makes chooseNextTarget and updateAttackState return at once
            // until it runs down. The failed path below uses only 6.
            idleTicks = 90;
            activeTarget.forwardAction(this, 0, "player_fixes.h", 3779);
            Game.showMessage(240, "player_fixes.h", 3781);
            Player.lockCount = 1;
            team.pendingOrder++;
            buffTimers[2]++;
            return;
        }
        targetSlot = -1;
        bodyguard = null;
        idleTicks = 6;
        if (this.team == Game.humanUnit.team) {
            Game.showMessage(240, "player_fixes.h", 3803);
        }
    }

    public final void updateAttackState() {
        if (idleTicks > 0) return;
        if (this == team.leader && this == activeTarget) return;
        setStateLogged(3, "player_fixes.h", 3825);
        if (activeTarget != this) {
            if (unitType < 8 || unitType == 14) setStateLogged(28, "player_fixes.h", 3830);
            if (unitType == 5 || unitType == 6) setStateLogged(27, "player_fixes.h", 3833);
        }
        // Side 2 is excluded above formation 4, and side 6 below it.
        if (activeTarget == this && activeTarget == Game.humanUnit && !alerted
            && (team.side != 2 || formation <= 4) && (team.side != 6 || formation >= 4)) {
            // Formations 0 and 4 map to facings 1 and 3 on side 2, and to 7 and 5 otherwise. Other
            // formations face their own number.
            if (formation == 0) {
                if (team.side == 2) {
                    setFacingLogged(1, "player_fixes.h", 3848);
                    return;
                }
                setFacingLogged(7, "player_fixes.h", 3850);
                return;
            }
            if (formation == 4) {
                if (team.side == 2) {
                    setFacingLogged(3, "player_fixes.h", 3855);
                    return;
                }
                setFacingLogged(5, "player_fixes.h", 3857);
                return;
            }
            setFacingLogged(formation, "player_fixes.h", 3862);
            return;
        }
        alerted = false;
        setFacingLogged(team.side, "player_fixes.h", 3841);
    }

}
