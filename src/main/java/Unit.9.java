/**
 * One instance per unit on the field, with static state shared across all 30 units that initGame
 * creates. The first 15 belong to one team and the last 15 to its partner.
 */
public final class Unit extends Entity {

    public int column;
    public static int spawnCount;
    public static int phaseTimer;
    public static int bestValue;
    public static boolean attackPending;

    public static int nextId = 0;
    public int targetIndex;

    public static Unit leaderUnit = null;
    public static Unit secondaryTarget = null;
    public static Unit anchorUnit = null;

    public static int baseX;
    public static int aimX4;
    public static int aimY4;
    public static int attackPower;
    public static int bankCount;
    public static int bankStride;
    public static int turnCounter;
    public static int roundCounter;

    public static int activeUnits;

    public static int gameMode;
    public static boolean alarmRaised;
    public static byte[] commandBuffer;

    public static int[][] candidateTable;

    public static int[][] candidateCounts;

    public int waitTicks = 0;

    public static Unit nearestEnemy = null;

    public int attackTarget;

    public static int kills;

    public static int enemyCount;

    public static boolean paused;

    public int targetSlot;

    public int homeX;
    public int anchorX;

    public static int mapOffset;

    public static boolean canAttack;

    public static int aimX;
    public static int aimY;
    public static int aimDeltaX;
    public static int currentWeapon;

    public static boolean alerted;

    public static int pendingOrder;

    public static int aiState;

    public byte stance = 0;

    public static Unit[] allUnits = null;

    public static Unit activeTarget = null;

    public static Unit pendingTarget = null;

    public static Unit defaultTarget = null;

    public int transformProfile;

    public int drawY;

    public int drawX;

    public int health2;
    public int maxHealth;
    public int attackPower2;

    public static int selectionIndex = 0;
    public Player team = null;

    public static Animation animations = null;

    public static Animation drawer = null;

    public static Animation bannerSprite = null;

    public static Animation dialogPanel = null;

    public int actionArg;
    public int actionTimer;

    public int animEndTick;
    public int actionStep;
    public int actionPhase;

    public static int turnPhase = 1;

    public static Unit bodyguard = null;

    public static Unit[] cachedUnits = null;

    public static Unit closestAlly = null;

    public static boolean drawDebug;

    public static Unit activeLine = null;
    public static Unit backupLine = null;

    public int homeX3;
    public int velocityX;
    public int velocityY;

    public int maxLoad;

    public int maxHealth2;

    public int aimX3;
    public int aimY3;

    public static Unit candidateA = null;
    public static Unit candidateB = null;

    /**
     * Pins a marker for a unit to whichever screen edge (176 by 204) it lies past, via
     * projectAlongLine with edge index 0 to 3. If the unit is on screen, the marker is drawn above
     * it unless force is set. With force on an on-screen unit, nothing is drawn and
     * markerX/markerY stay 0.
     */
    private static void drawMarker(Unit unit, int slot, int style, boolean force) throws Exception {
        // While paused2 is set, only the local player's marker is drawn.
        if (paused2 && unit != Game.localPlayer) {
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

        } else if (unit.screenX >= 176) {
            int offset = projectAlongLine(1, unit, 176, unit.screenY, markerStyle, force);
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
            drawer.draw(Game.graphics, slot, unit.screenX,
                    screenY - 38 - -2,
                    0, 0, 0);
            markerX = unit.screenX + 7;
            markerY = unit.screenY - 38 - -2;
            markerAnchor = 36;
        }

        if (activeTarget == null) {
            return;
        }

        if (activeTarget.kind == 34 && unit == activeLine) {
            Game.hudPanels[0].draw(Game.graphics,
                    Game.localize(37 + Game.textBase),
                    markerX, markerY, markerAnchor, 2);
        }
    }

    public static final void updateFocus() throws Exception {
        if (Player.stage > 0) {
            drawMarker(Game.localPlayer, 1, 12, false);
        }

        // Stage 0 and stage 5 are the only stages that draw the focus markers below.
        if (Game.localPlayer == null || (Player.stage > 0 && Player.stage != 5)) {
            return;
        }

        if (activeTarget != null && Game.localPlayer.kind != 20 && (Player.turnMode == 0 || Player.turnMode == 3)
                && (Player.menuState == 0 || Player.menuState == 2)) {
            if (Game.localPlayer.team.focus != null) {
                drawMarker(Game.localPlayer.team.focus, 1, 4, false);
            }

            if (activeLine != null && activeLine.team == Game.localPlayer.team) {
                drawMarker(activeLine, 2, 4, false);
                if (Game.pendingScore != -1) {
                    Game.hudPanels[0].draw(Game.graphics, Game.pendingScore + "",
                            activeLine.screenX, activeLine.screenY - 38 - 25, 3, 2);
                }
            }
        }

        if (Game.getLevel() == 2040) {
            return;
        }

        if (activeTarget != Game.localPlayer && closestAlly != Game.localPlayer && Player.turnMode != 3) {
            drawMarker(Game.localPlayer, 2, 4, false);
            return;
        }

        if (activeTarget == Game.localPlayer) {
            drawMarker(Game.localPlayer, 1, 12, false);
        }
    }

    public static boolean paused2 = false;

    public static final void updateRivals() throws Exception {
        if (Game.getLevel() == 2040 ||
                Game.getLevel() == 720 ||
                Game.getLevel() == 2100 ||
                nearestEnemy == null || Game.menuOpen ||
                nearestEnemy.team == Game.localPlayer.team) {
            return;
        }

        drawMarker(nearestEnemy, 1, 12, true);
        drawMarker(leaderUnit, 1, 12, true);
        drawMarker(secondaryTarget, 1, 12, true);
    }

    public static int chargeMeter = 0;
    public static int chargeOverride = -1;

    public static boolean autoPlay = false;
    public static int barMaxWidth;

    /**
     * Advances the charge meter by 2 per call up to a cap of 31. From 0 it takes 16 calls: 0, 2,
     * ..., 30, then 31. canSkip is set once, on the call that reaches the cap.
     */
    public static final void updateCharge() {
        if (activeTarget == null || activeTarget.kind != 20) {
            return;
        }

        if (chargeMeter < 31) {
            chargeMeter += 2;

            if (chargeMeter >= 31) {
                chargeMeter = 31;
                canSkip = true;
            }
        }

        // Example: a meter of 15 gives 15 * 100 / 31 = 48 percent.
        int chargePercent = chargeMeter * 100 / 31;

        // The percentage is clamped to 1..100, so at least 1 percent is always applied. At 100 the
        // stamina set below is barMaxWidth - barMaxWidth = 0.
        if (chargePercent == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }

        if (activeTarget.health2 != 0) {
            activeTarget.setStamina(barMaxWidth -
                    chargePercent * barMaxWidth / 100, true);
            activeTarget.captureScreenPosition();
        }

        // canSkip is consumed here. For the side not controlled locally, firing happens as soon as
        // phaseTimer is at or below the current percentage.
        if (canSkip ||
                (activeTarget.team != Game.localPlayer.team &&
                        phaseTimer <= chargePercent)) {
            canSkip = false;
            activeTarget.selectAction13();

            if (activeTarget.team == Game.localPlayer.team) {
                Game.playSound(240, "shoot.h", 119);
            }
        }
    }

    public static boolean canSkip = false;

    /**
     * Clears only chargeOverride, and only while there is an active target. chargeMeter is left as
     * is.
     */
    public static final void resetCharge() {
        if (activeTarget == null) {
            return;
        }

        int localValue = 0;
        chargeOverride = -1;
    }

    public static int blinkPhase = 0;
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

        int startX = activeTarget.screenX;
        int baseY = activeTarget.screenY + 8;

        autoPlay = false;

        int inRange = 0;

        // This equals worldX + 29629, the same X origin drawMinimap uses. An X span of 0 to 62160
        // maps to xPercent 0 to 70, and a Y span of 0 to 99584 maps to yPercent 0 to 100.
        int dxScaled = activeTarget.worldX - 1451 + 31080;
        int dyScaled = activeTarget.worldY - 50645;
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
                activeTarget.team == Game.localPlayer.team) {
            bannerSprite.draw(Game.graphics, 0, 0,
                    startX, baseY, 0, 0, 0);

            if (inRange != 0) {
                Game.graphics.setClip(0, 0, 176, 204);

                int maxX = Game.distance(17760, 39833);
                int minX = Game.distance(0, 19916);

                if (activeTarget.direction != 2) {
                    maxX = Game.distance(31080, 39833);
                }

                int meterCenter = Game.distance(Math.abs(31080 - dxScaled), dyScaled);

                // Clamping at minX keeps markerPercent at 0 or above. maxX must differ from minX
                // or the division below fails.
                if (meterCenter < minX) {
                    meterCenter = minX;
                }

                int bonusPercent = 0;
                int zeroOffset = 0;
                int baseLeft = startX - 15 + 15;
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

                bannerSprite.draw(Game.graphics, 3, 0,
                        markerX, baseY, 0, 0, 0);

                bannerSprite.draw(Game.graphics, 4, 0,
                        markerX + markerWidth, baseY, 0, 0, 0);

                Game.graphics.setColor(16777215);
                Game.graphics.drawLine(markerX, baseY + 5,
                        markerX + markerWidth + 1, baseY + 5);

                int chargeX = chargeMeter;
                if (chargeOverride != -1) {
                    chargeX = chargeOverride;
                }

                // chargeX is measured from the bar's left edge at startX - 15, so the window
                // offset is shifted by 15 to match.
                if (chargeX >= markerX - startX + 15 &&
                        chargeX <= markerX - startX + 15 + markerWidth + 1) {
                    autoPlay = true;
                }
            }

            // The clip width equals the charge value, so only that many pixels of the fill frame
            // are shown.
            if (chargeOverride == -1) {
                Game.graphics.setClip(startX - 15, baseY - 4,
                        chargeMeter, 42);
            } else {
                Game.graphics.setClip(startX - 15, baseY - 4,
                        chargeOverride, 42);
            }

            bannerSprite.draw(Game.graphics, 1, 0,
                    startX, baseY, 0, 0, 0);

            return;
        }

        // Once the meter is full, frame 2 alternates between phase 0 and 1 on each call.
        if (activeTarget.team == Game.localPlayer.team) {
            bannerSprite.draw(Game.graphics, 2, blinkPhase,
                    startX, baseY, 0, 0, 0);

            blinkPhase ^= 1;
        }
    }

    public final void queueStep(int stepId, String sourceName, int sourceLine) {
        issueMove(stepId);
    }

    public final void issueMove(int move) {
        applyMove(move, false);
    }

    /**
     * When force is true it is passed to pickAction as retreat, which yields action 6 for any unit
     * other than activeTarget. Action 6 mirrors the facing.
     */
    public final void applyMove(int move, boolean force) {
        if (health2 == 0) {
            resetStaminaToMin();
        }

        int action;
        int facing;

        setAnimationLogged(move, "move_fixes.h", 51);

        action = pickAction(false, force);
        facing = direction;
        if (action == 6) {
            facing = Game.mirrorFacing(direction);
        }

        Game.setSprite(action, facing);

        // actionArg values 1..5 and 11..15 restart the animation with actionTimer. All other
        // values go through queueAction.
        if ((actionArg >= 11 && actionArg <= 15)
                || (actionArg >= 1 && actionArg <= 5)) {
            setAnimation(Game.outputX, Game.outputY,
                    actionTimer);

        } else {
            queueAction(Game.outputX, Game.outputY);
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
        // (dest - home) differ in sign, with homeX as home on X and anchorX on Y. This applies on
        // both axes, or on one axis when the other already matches exactly.
        if ((dist = Game.distance(destX - worldX,
                destY - worldY)) < threshold
                || (worldX == destX &&
                worldY == destY)
                || (!Game.sameSign(destX - worldX,
                destX - homeX) &&
                !Game.sameSign(destY - worldY,
                        destY - anchorX))
                || (!Game.sameSign(destX - worldX,
                destX - homeX) &&
                worldY == destY)
                || (!Game.sameSign(destY - worldY,
                destY - anchorX) &&
                worldX == destX)) {
            // Flag 0x4 keeps velocity, stamina and path on arrival.
            if ((flags & 0x4) == 0) {
                velocityY = 0;
                velocityX = 0;
                zeroStamina();
                clearPath();
            }

            return true;
        }

        if (destX != aimX3
                || destY != aimY3) {
            aimX3 = destX;
            aimY3 = destY;
        }

        arrived = false;
        // A unit with health2 of 0, or actionArg 16 or 17, near the target counts as arrived. That
        // means within 6216 on X and 710 on Y.
        if (Game.closeEnough(destX, worldX, 6216)
                && Game.closeEnough(destY, worldY, 710)
                && (health2 == 0
                || actionArg == 16
                || actionArg == 17)) {
            arrived = true;
        }

        retreat = false;
        // Flag 0x20 suppresses the automatic retreat and flag 0x80 forces it.
        if (!arrived
                && (flags & 0x20) == 0
                && team.compareY(worldY - destY) < 0
                && Game.closeEnough(destX, worldX, 1776)
                && health2 <= 430) {
            retreat = true;
        }

        if ((flags & 0x80) != 0) {
            retreat = true;
        }

        if ((flags & 0x10) != 0) {
            speed = 1332;
        }

        // Flags 0x1 and 0x400 skip the normal gain. 0x400 instead caps at maxHealth2 rather than
        // maxLoad.
        if (((flags & 1) == 0)
                && (flags & 0x400) == 0) {
            setStamina(Math.min(maxLoad, health2 + Game.stepScale(maxLoad) / speed), true);
        }

        if ((flags & 0x400) > 0) {
            setStamina(Math.min(maxHealth2, health2 + Game.stepScale(maxLoad) / speed), true);
        }

        // Inside range the value is scaled down linearly unless flag 0x2 is set. Example: dist
        // 1776 with range 3552 caps it at maxLoad / 2.
        if (dist < range
                && (flags & 0x2) == 0) {
            setStamina(Math.min(health2, dist * maxLoad / range), true);
        }

        if ((flags & 0x40) != 0
                && health2 > maxHealth) {
            health2 -= 21;
        }

        setAnimationLogged(Game.directionOf(destX - worldX,
                destY - worldY), "move_fixes.h", 225);

        if (arrived) {
            setStaminaBonus(387);
        }

        if ((flags & 0x200) != 0
                && health2 > 301) {
            health2 -= 21;
        }

        if (retreat
                && health2 > 430) {
            setStaminaBonus(430);
        }

        // Flag 0x100 overrides every adjustment above, because it runs last before recordMove.
        if ((flags & 0x100) != 0) {
            setStamina(maxHealth, true);
        }

        Game.recordMove(worldX,
                worldY, destX, destY, health2);

        // Velocity is read from Game.outputX/outputY after recordMove, so it must follow that
        // call.
        velocityX = Game.outputX;
        velocityY = Game.outputY;

        // Flag 0x8 keeps the unit animating even after it has arrived.
        if (!arrived || (flags & 0x8) != 0) {

            action = pickAction(arrived, retreat);
            facing = direction;

            if (forcedPick != -1) {
                action = forcedPick;
            }

            if (action == 6) {
                facing = Game.mirrorFacing(direction);
            }

            Game.setSprite(action, facing);

            setAnimation(Game.outputX, Game.outputY,
                    actionTimer);

        } else {
            queueAction(team.side == 2 ? 16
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
            if (health2 > maxHealth2 || Game.localPlayer == this && stance == 1) {
                pick = 11;
            }

        } else if (retreat) {
            pick = 6;

        } else if (arrived || health2 <= 301) {
            pick = 1;

        } else if (health2 > 602) {
            pick = 1;
        }

        return pick;
    }

    public static final void drawMinimap() {
        if (Game.viewMode == 0) {
            return;
        }

        Game.graphics.setColor(0);
        Game.graphics.drawRect(0, 0, 60, 97);

        for (int i = 0; i < allUnits.length; i++) {
            Unit unit = allUnits[i];
            // The subtraction binds before the shift, so this is (worldX + 29629) / 1024. Example:
            // worldX 1451 gives 30, the middle of the 60-wide map. The 62160 and 99584 spans used
            // in drawCharge shift to 60 and 97, the size of the frame.
            int mapX = unit.worldX - -29629 >> 10;
            int mapY = unit.worldY - 50645 >> 10;

            if (unit.team.aiLevel == 0) {
                Game.graphics.setColor(16777215);
            } else {
                Game.graphics.setColor(255);
            }

            Game.graphics.fillRect(mapX - 1, mapY - 1, 2, 2);

            if (Game.viewMode == 1 && unit.kind == 2 &&
                    unit.team == Game.localPlayer.team) {
                Game.graphics.setColor(16777215);
                Game.graphics.drawString(Integer.toString(unit.index + 1),
                        unit.screenX, unit.screenY, 0);
            }

            if (cachedUnits[0] == unit) {
                Game.graphics.setColor(52428);
                Game.graphics.drawRect(mapX - 1 - 1, mapY - 1 - 1, 4, 4);
            }

            if (cachedUnits[14] == unit) {
                Game.graphics.setColor(13421568);
                Game.graphics.drawRect(mapX - 1 - 1, mapY - 1 - 1, 4, 4);
            }

            if (unit.kind == 80) {
                if (unit.team.leader == unit) {
                    Game.graphics.setColor(16711935);
                } else {
                    Game.graphics.setColor(16777215);
                }

                Game.graphics.drawRect(mapX - 1 - 1,
                        mapY - 1 - 1, 4, 4);
            }
        }

        int cursorX = Game.cursor.worldX - -29629 >> 10;
        int cursorMapY = Game.cursor.worldY - 50645 >> 10;

        Game.graphics.setColor(16711680);
        Game.graphics.fillRect(cursorX - 1, cursorMapY - 1, 2, 2);

        if (candidateA != null) {
            int candX = candidateA.worldX - -29629 >> 10;
            int candY = candidateA.worldY - 50645 >> 10;

            Game.graphics.setColor(16776960);
            Game.graphics.fillRect(candX - 1, candY - 1, 2, 2);
        }

        if (candidateB != null) {
            int candX = candidateB.worldX - -29629 >> 10;
            int candY = candidateB.worldY - 50645 >> 10;

            Game.graphics.setColor(16776960);
            Game.graphics.fillRect(candX - 1, candY - 1, 2, 2);
        }

        if (activeLine != null) {
            int lineX = activeLine.worldX - -29629 >> 10;
            int lineY = activeLine.worldY - 50645 >> 10;

            Game.graphics.setColor(65280);
            Game.graphics.fillRect(lineX - 1, lineY - 1, 2, 2);
        }

        // Assumes allUnits holds at least 15 entries.
        int centerX = allUnits[14].worldX - -29629 >> 10;
        int centerY = allUnits[14].worldY - 50645 >> 10;

        Game.graphics.setColor(16711935);
        Game.graphics.fillRect(centerX - 1, centerY - 1, 2, 2);

        if (nearestEnemy != null) {
            int enemyX = nearestEnemy.worldX - -29629 >> 10;
            int enemyY = nearestEnemy.worldY - 50645 >> 10;

            Game.graphics.setColor(0);
            Game.graphics.fillRect(enemyX - 1, enemyY - 1, 2, 2);
        }

        if (Game.localPlayer != null) {
            int playerX = Game.localPlayer.worldX - -29629 >> 10;
            int playerY = Game.localPlayer.worldY - 50645 >> 10;

            Game.graphics.setColor(16711680);
            Game.graphics.drawRect(playerX - 1 - 1,
                    playerY - 1 - 1, 4, 4);
        }
    }

    /**
     * Expects drawer, bannerSprite and dialogPanel to be loaded. Each is nulled after release.
     */
    public static final void releaseResources() {
        allUnits = null;

        if (animations != null) {
            animations.release(Animation.sprites[0]);
            animations.release(Animation.sprites[1]);
        }

        drawer.release(0);
        drawer = null;

        bannerSprite.release(0);
        bannerSprite = null;

        dialogPanel.release(0);
        dialogPanel = null;

        cachedUnits = null;

        System.gc();
    }

    public static final void loadSprites() throws Exception {
        // The resource must be loaded before the animations at indices 0 to 3 are created from it.
        Game.loadResource("/5");

        drawer = Game.createAnimation(0, "Player.java", 186);
        bannerSprite = Game.createAnimation(1, "Player.java", 188);
        dialogPanel = Game.createAnimation(2, "Player.java", 194);

        Game.hudAnimation = Game.createAnimation(3, "Player.java", 196);
        Game.hudAnimation.setFrame(1);

        Game.finishInit();
    }

    public static final void unloadSprites() throws Exception {
        animations.loadSprite(Animation.sprites[0], 0, -1, -1);
        animations.loadSprite(Animation.sprites[1], 0, -1, -1);

        if (animations.sheet == null) {
            animations.loadAll();
        }

        animations.prepare();
        animations.finish();
    }

    public static final void initGame() throws Exception {
        // drawDebug guards this method so it runs only once. It is set before any work is done.
        if (drawDebug) {
            return;
        }

        drawDebug = true;

        Entity.stateFlags = new byte[8192];
        allUnits = new Unit[30];
        cachedUnits = new Unit[30];

        initTables();

        int zero = 0;
        Player teamA;
        Player teamB;
        Unit unit;

        (teamA = new Player()).aiLevel = 0;
        teamA.setProfile(Player.homeProfile);
        teamA.side = 2;

        (teamB = new Player()).aiLevel = 15;
        teamB.setProfile(Player.awayProfile);
        teamB.side = 6;

        // Indices 0..14 go to teamA (side 2, aiLevel 0) and 15..29 go to teamB (side 6, aiLevel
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
        teamA.partner = teamB;
        teamB.partner = teamA;

        resetWorld(true);

        for (int index = 0; index < animations.frameTable.length; index++) {
            animations.frameTable[index] = null;
        }

        animations.frameTable = (int[][]) null;

        System.gc();

        // The old frame rows are dropped before candidateTable takes their place.
        animations.frameTable = candidateTable;

        findActiveIndex();
    }

    public static final void resetWorld(boolean force) {
        Entity.cachedPath = null;
        Game.roundOver = false;

        int zero = 0;
        startRound(133632, 67242, force);
    }

    public static final void selectUnit(int team, int slot) {
        // slot is 1-based. Example: a team base of 15 with slot 1 selects allUnits[15].
        activeTarget = allUnits[team + (slot - 1)];
    }

    public static final void resetAll() {
        Player.menuState = 0;
        Player.turnMode = 0;

        Unit unit;

        for (int i = 0; i < allUnits.length; i++) {
            unit = allUnits[i];

            unit.resetState();
        }
    }

    /**
     * Resets round state and places all 30 units. The second team mirrors the first: same X
     * offsets, with Y measured down from bottomY instead of up from topY. Requires
     * Game.localPlayer to be set.
     */
    public static final void startRound(int topY, int bottomY, boolean force) {
        Game.timerRunning = false;
        Player.turnLocked = false;
        pendingOrder = -1;
        paused = false;
        canAttack = false;
        Player.pendingUnit = null;
        Player.pendingIndex = 0;
        alarmRaised = false;
        attackPending = false;
        alerted = false;
        defaultTarget = null;
        Player.turnMode = 0;
        Player.menuState = 0;

        if (activeTarget == null) {
            activeTarget = allUnits[8];
            Game.trackUnit(activeTarget, "Player.java", 400);
        }

        Game.menuOpen = false;
        Game.menuLocked = false;
        Game.dialogOpen = false;

        int spawnIndex = 0;

        if (force) {
            loadOutputs();
        }

        Unit unit;

        for (int i = 0; i < 30; i++) {
            unit = allUnits[i];
            // homeX3 ends up equal to i, so cachedUnits mirrors the order of allUnits.
            unit.homeX3 = spawnIndex++;
            cachedUnits[unit.homeX3] = unit;
            unit.setStaminaBonus(602);
            unit.transformProfile = unit.actionTimer = 0;
            unit.setStateAt(unit.transformProfile, "Player.java", 429);
            unit.setAnimationLogged(unit.team.side, "Player.java", 432);
            unit.clearPath();

            if (i < 15) {
                unit.index = i;
                unit.worldX = Player.spawnOffsets[i << 1];
                unit.worldY = topY + Player.spawnOffsets[(i << 1) + 1];

            } else {
                int offsetIndex = i - 15;

                unit.index = offsetIndex;
                unit.worldX = Player.spawnOffsets[offsetIndex << 1];
                unit.worldY = bottomY - Player.spawnOffsets[(offsetIndex << 1) + 1];
            }

            unit.startAction();
        }

        // The candidates are cleared here and reassigned just below.
        pendingTarget = bodyguard = closestAlly = candidateA = candidateB = null;

        for (int i = 0; i < Entity.stateFlags.length; i++) {
            Entity.stateFlags[i] = 0;
        }

        Player.stage = 0;

        candidateA = allUnits[13];
        candidateB = allUnits[9];
        activeLine = candidateB;
        backupLine = candidateA;

        turnPhase = 1;
        Game.trackUnit(allUnits[9], "Player.java", 490);

        // The home and away profiles swap on every call, and the active target follows the side
        // that now plays home.
        if (Game.localPlayer.team.profile == Player.awayProfile) {
            Game.localPlayer.team.setProfile(Player.homeProfile);
            Game.localPlayer.team.partner.setProfile(Player.awayProfile);

            activeTarget = allUnits[24];
            Game.localPlayer.team.partner.reset();
            Game.localPlayer.team.reset();
            Game.localPlayer.team.partner.activate();
        } else {
            Game.localPlayer.team.setProfile(Player.awayProfile);
            Game.localPlayer.team.partner.setProfile(Player.homeProfile);

            activeTarget = Game.localPlayer;
            Game.localPlayer.team.reset();
            Game.localPlayer.team.partner.reset();
            Game.localPlayer.team.activate();
        }

        Game.refreshView();
        // Must follow the activeTarget choice above.
        currentWeapon = activeTarget.direction;
        resetConquest();
    }

    /**
     * Side 2 is ahead only at a greater Y, and side 6 only at a smaller Y. Equal Y is never ahead.
     * Any other side always counts as ahead.
     */
    public final boolean isAheadOf(Entity other) {
        if (team.side == 2 && worldY <= other.worldY)
            return false;
        if (team.side == 6 && worldY >= other.worldY)
            return false;
        return true;
    }

    public final boolean isOutOfRange() {
        if (!isAheadOf(Game.cursor)) {
            return true;
        } else
            return false;
    }

    public final void clearPath() {
        chooseAnimation(-1, 0);
    }

    public final void jumpTo(int animation) {
        chooseAnimation(animation, 0);
    }

}
