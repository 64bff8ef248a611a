/*
 * Static helpers for a fixed-point match game on the MIDP profile. They share nearly all state
 * through static fields of GameCanvas, Unit and Player rather than through parameters and
 * return values. In play, updateCamera runs once per frame and picks the view position. It
 * calls stepCamera, which eases the leftover camera offset, and updateBall, which moves
 * the ball proxy along flight arcs and shrinking bounces started by startBallFlight. The draw
 * routines then read the screen coordinates those updates left behind. The front end pairs a key
 * handler with a draw routine per screen, redraws only when needsRepaint is set, and switches
 * screens through handleMenuAction. Tournament routines build round-robin schedules and knockout
 * brackets, and store each tournament type as one byte record through RecordStore.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameHelpers {

    // =========================================================================
    //  Text Wordwrap
    //  Inserts '\n' at the last space before each point where the measured
    //  width reaches maxWidth. mode 1 stores the wrapped text height and
    //  mode 2 the line count in GameCanvas.wrapHeight.
    // =========================================================================
    static final String wrapText(int mode, SpriteSheet font, String text, int maxWidth,
            int lineGap, int lineHeight) {
        // lineStart..lineEnd is the half-open window being measured. lineEnd starts at 1, so the
        // first measurement covers a single character and the window then grows one character per
        // pass.
        int lineStart = 0;
        int lineEnd = 1;
        String result = "";
        // lineCount starts at 1 because the final line is appended after the loop, without a
        // newline, and is never counted inside it.
        int lineCount = 1;

        do {
            // measureText returns nothing; it leaves its result in the static
            // SpriteSheet.textWidth and SpriteSheet.textHeight, which the next line reads back.
            font.measureText(text.substring(lineStart, lineEnd), lineGap);
            if (SpriteSheet.textWidth >= maxWidth) {
                // When the character just past the too-wide window is a space, lineEnd steps back
                // one. Without this, the backward scan would stop on that space at once and keep
                // the whole over-wide window as the line.
                if (text.charAt(lineEnd) == ' ') {
                    lineEnd--;
                }
                // savedEnd keeps the overflow point. If the scan finds no space at or after
                // lineStart (one word wider than maxWidth), the scan runs below lineStart and the
                // window is restored, so the word is broken there. Example with one unit per
                // character, maxWidth 4 and text "ab cd": "ab c" reaches 4, the scan stops at
                // index 2, "ab\n" is emitted and the next line starts at index 3. The result is
                // "ab\ncd" with 2 lines.
                int savedEnd = lineEnd;
                while (lineEnd >= 0 && text.charAt(lineEnd) != ' ') {
                    lineEnd--;
                }
                if (lineEnd < lineStart) {
                    lineEnd = savedEnd;
                }
                // Re-measures the segment actually kept, so textWidth and textHeight describe
                // the emitted line rather than the rejected longer window.
                font.measureText(text.substring(lineStart, lineEnd), lineGap);
                result = new StringBuffer().append(result).append(text.substring(lineStart, lineEnd)).append("\n").toString();
                lineCount++;
                // lineEnd points at the break character. Stepping past it means the space is not
                // copied to either line, and the last increment makes the next window one
                // character long.
                lineEnd++;
                lineStart = lineEnd;
                lineEnd++;
            } else {
                lineEnd++;
            }
        } while (lineEnd < text.length());

        // The remainder after the last break is appended here, because the loop only ever emits
        // text that ended in a break.
        String wrapped = new StringBuffer().append(result).append(text.substring(lineStart, lineEnd)).toString();
        if (mode == 1) {
            // A lineGap of -1 is passed through to measureText unchanged, but in the height sum
            // it counts as no gap at all.
            if (lineGap == -1) {
                lineGap = 0;
            }
            // The height is lines times (textHeight - lineHeight) plus gaps between lines.
            // Example: 3 lines, textHeight 12, lineHeight 2, gap 1 gives 3*10 + 2*1 = 32. Mode 0
            // and any other value leave wrapHeight untouched. textHeight here is whatever the
            // last measureText call left.
            GameCanvas.wrapHeight = lineCount * (SpriteSheet.textHeight - lineHeight) + (lineCount - 1) * lineGap;
        } else if (mode == 2) {
            GameCanvas.wrapHeight = lineCount;
        }
        return wrapped;
    }

    // =========================================================================
    //  Unit Filter Predicate
    //  Returns true if the unit passes every test selected by filterFlags
    //  (target set, not finished, and position tests against xLimit/yLimit).
    // =========================================================================
    public static final boolean matchesFilter(Unit unit, int xLimit, int yLimit,
            int filterFlags, int yGap) {
        // Each set bit adds one rejection test, and the unit passes only if no enabled test
        // rejects it. filterFlags 0 accepts every unit, target or not.
        if ((filterFlags & 0x400) > 0 && unit.partner == null) {
            return false;
        }
        if ((filterFlags & 0x001) > 0 && unit.isFinished()) {
            return false;
        }
        if ((filterFlags & 0x002) > 0 && unit.posY >= yLimit) {
            return false;
        }
        if ((filterFlags & 0x004) > 0 && unit.posY <= yLimit) {
            return false;
        }
        if ((filterFlags & 0x008) > 0) {
            // For bits 0x008 and 0x010 the direction of the x test flips at xLimit 1451. From 1451
            // up, 0x008 keeps posX <= xLimit; below 1451 it keeps posX >= xLimit. Bit 0x010 keeps
            // the strict opposite side in both ranges.
            if (xLimit >= 1451 && unit.posX > xLimit) {
                return false;
            }
            if (xLimit < 1451 && unit.posX < xLimit) {
                return false;
            }
        }
        if ((filterFlags & 0x010) > 0) {
            if (xLimit >= 1451 && unit.posX <= xLimit) {
                return false;
            }
            if (xLimit < 1451 && unit.posX >= xLimit) {
                return false;
            }
        }
        // Bits 0x020 and 0x040 repeat the 0x002 and 0x004 tests against yLimit + yGap. With the
        // six-argument findNearby overload yGap is 0, so they behave the same.
        if ((filterFlags & 0x020) > 0 && unit.posY >= yLimit + yGap) {
            return false;
        }
        if ((filterFlags & 0x040) > 0 && unit.posY <= yLimit + yGap) {
            return false;
        }
        // Keeps units whose posX lies within 3108 of xLimit, both ends included.
        if ((filterFlags & 0x080) > 0 && Math.abs(xLimit - unit.posX) > 3108) {
            return false;
        }
        // 0x200 keeps strictly smaller posX and 0x100 strictly larger posX. Setting both rejects
        // every unit, including one exactly at xLimit.
        if ((filterFlags & 0x200) > 0 && unit.posX >= xLimit) {
            return false;
        }
        if ((filterFlags & 0x100) > 0 && unit.posX <= xLimit) {
            return false;
        }
        return true;
    }

    // =========================================================================
    //  Find Nearby Units
    //  Collects the team's units matching filterFlags into
    //  GameCanvas.sortedIndexes[candidateOffset..] and orders the first maxCount
    //  of them by GameCanvas.isBetterCandidate.
    // =========================================================================
    public static final int findNearby(Player team, int maxCount, int x, int y,
            int candidateOffset, int filterFlags) {
        // Same search with yGap 0.
        return findNearby(team, maxCount, x, y, candidateOffset, filterFlags, 0);
    }

    public static final int findNearby(Player team, int maxCount, int x, int y,
            int candidateOffset, int filterFlags, int yGap) {
        // Scans the 15 unit slots of this team starting at team.base. candidates receives slot
        // offsets relative to base, not absolute unit indices, written from candidateOffset
        // onward.
        int found = 0;
        for (int i = 0; i < 15; i++) {
            if (matchesFilter(Unit.allUnits[team.baseIndex + i], x, y, filterFlags, yGap)) {
                // The offset i runs 0..14, so it fits the byte array.
                GameCanvas.sortedIndexes[candidateOffset + found] = (byte) i;
                found++;
            }
        }
        // Clamps maxCount to the number of matches, so the selection pass never reads unfilled
        // entries. The return value is therefore the smaller of the requested and found counts,
        // possibly 0.
        if (found < maxCount) {
            maxCount = found;
        }
        // Partial selection sort: position i receives the best of entries i..found-1 as judged by
        // isBetterCandidate, given both distances. Only the first maxCount positions end up
        // ordered; entries past them keep whatever order the swaps leave.
        for (int i = 0; i < maxCount; i++) {
            Unit best = Unit.allUnits[team.baseIndex + GameCanvas.sortedIndexes[candidateOffset + i]];
            int bestDist = GameCanvas.distance(best.posX - x, best.posY - y);
            for (int j = i + 1; j < found; j++) {
                Unit cand = Unit.allUnits[team.baseIndex + GameCanvas.sortedIndexes[candidateOffset + j]];
                int candDist = GameCanvas.distance(cand.posX - x, cand.posY - y);
                if (GameCanvas.isBetterCandidate(cand, best, candDist, bestDist, filterFlags, yGap)) {
                    // On a better candidate the two entries are swapped, and the comparison goes
                    // on against the new best with its distance carried along, so it isn't
                    // recomputed.
                    GameCanvas.sortedIndexes[candidateOffset + i] = (byte) cand.index;
                    GameCanvas.sortedIndexes[candidateOffset + j] = (byte) best.index;
                    best = cand;
                    bestDist = candDist;
                }
            }
        }
        return maxCount;
    }

    // =========================================================================
    //  Camera Animation Helpers
    // =========================================================================

    // --- Per-axis step sizes so both axes reach zero together ---
    public static final void updateCameraScale() {
        // Scales are in 1/64 units; 64 means the base step of 768 per frame on that axis.
        int dxScale = 64;
        int dyScale = 64;
        int absDx = Math.abs(GameCanvas.camDx);
        int absDy = Math.abs(GameCanvas.camDy);

        // The longer axis gets its step scaled by the distance ratio, so both axes reach zero in
        // about the same number of frames. Example: camDx 1000, camDy 4000 gives dyScale
        // (4000<<6)/1000 = 256, so camStepX 768 and camStepY 3072; both axes clear in 2 frames.
        if (absDx < absDy) {
            // More vertical - scale up the vertical step
            if (absDx == 0) {
                // When the shorter axis is 0 the longer axis step becomes absDy*768, so it
                // finishes in a single stepCamera call. Equal distances keep both scales at 64.
                dyScale = absDy << 6;
            } else {
                dyScale = (absDy << 6) / absDx;
            }
        } else if (absDx > absDy) {
            // More horizontal - scale up the horizontal step
            if (absDy == 0) {
                dxScale = absDx << 6;
            } else {
                dxScale = (absDx << 6) / absDy;
            }
        }
        // Converts back from 1/64 units: (scale * 768) >> 6, so scale 64 gives exactly 768.
        GameCanvas.camStepX = (dxScale * 768) >> 6;
        GameCanvas.camStepY = (dyScale * 768) >> 6;
        // The z offset always uses the base step, independent of the x/y ratio.
        GameCanvas.camStepZ = 768;
    }

    // --- Step the camera offset one frame towards zero ---
    public static final void stepCamera() {
        // Each axis moves toward zero by its step and is clamped there, so a remaining offset
        // smaller than the step ends exactly at 0 without changing sign.
        if (GameCanvas.camDx < 0) {
            GameCanvas.camDx = Math.min(0, GameCanvas.camDx + GameCanvas.camStepX);
        } else {
            GameCanvas.camDx = Math.max(0, GameCanvas.camDx - GameCanvas.camStepX);
        }
        if (GameCanvas.camDy < 0) {
            GameCanvas.camDy = Math.min(0, GameCanvas.camDy + GameCanvas.camStepY);
        } else {
            GameCanvas.camDy = Math.max(0, GameCanvas.camDy - GameCanvas.camStepY);
        }
        if (GameCanvas.camDz < 0) {
            GameCanvas.camDz = Math.min(0, GameCanvas.camDz + GameCanvas.camStepZ);
        } else {
            GameCanvas.camDz = Math.max(0, GameCanvas.camDz - GameCanvas.camStepZ);
        }
        // Only x and y decide when the move has ended, so camDz may still be nonzero.
        // onCameraStopped is called on every call while both are zero, not just on the frame they
        // reach it.
        if (GameCanvas.camDx == 0 && GameCanvas.camDy == 0) {
            GameCanvas.onCameraStopped();
        }

        // While the camera follows the ball proxy in live play, it projects the proxy's position
        // plus the remaining offset. As the offset shrinks, the view glides onto the proxy.
        if (GameCanvas.cameraTarget == GameCanvas.ball && !GameCanvas.roundOver) {
            GameCanvas.project(
                    GameCanvas.cameraTarget.posX + GameCanvas.camDx,
                    GameCanvas.cameraTarget.posY + GameCanvas.camDy);

            // Height tracking only runs when no unit holds the focus, no enemy is pending and
            // gameState is not 2.
            if (Unit.activeTarget == null && Unit.closestAlly == null && GameCanvas.gameState != 2) {
                // ballHeight is the proxy's height, set from the arc in updateBall. While
                // it is below the remaining camDz, all perspective levels are forced to 16, and
                // shiftY is zeroed once per dip, guarded by snapped.
                if (GameCanvas.ballHeight < GameCanvas.camDz) {
                    GameCanvas.lookIndex = 16;
                    GameCanvas.targetLookIndex = 16;
                    GameCanvas.prevLookIndex = 16;
                    if (!GameCanvas.snapped) {
                        GameCanvas.shiftY = 0;
                        GameCanvas.snapped = true;
                    }
                    // The subtraction binds before << 8, so ballLiftY is the pixel gap between baseY
                    // (raised sprite position) and screenY, in 8.8 fixed point.
                    GameCanvas.ballLiftY = GameCanvas.baseY - GameCanvas.ball.screenY << 8;
                } else if (GameCanvas.ballHeight < 28672) {
                    // Between camDz and 28672 ballLiftY is refreshed and snapped is cleared, so the
                    // next dip below camDz zeroes shiftY again. At 28672 and above, ballLiftY keeps
                    // its last value.
                    GameCanvas.ballLiftY = GameCanvas.baseY - GameCanvas.ball.screenY << 8;
                    GameCanvas.snapped = false;
                }
                // project() left its result in GameCanvas.outX/outY; ballLiftY is added to that projected y,
                // not to the view.
                GameCanvas.outY += GameCanvas.ballLiftY;
            }
        } else {
            // Any other camera target is followed directly, with no offset or height correction.
            GameCanvas.project(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.posY);
        }
    }

    // =========================================================================
    //  Camera Update
    //  Per-frame camera update: the pan phases (1-3), perspective offset
    //  easing, follow tracking and clamping of the view position.
    // =========================================================================
    public static final void updateCamera() {
        // The counter saturates at 2. With the extra increment in the seeding block, seeding runs
        // only on the call where the counter reaches 1 with a target present. If the target is
        // null then, the next call moves the counter to 2 and seeding never happens.
        if (GameCanvas.camSeedTicks < 2) {
            GameCanvas.camSeedTicks++;
        }

        if (GameCanvas.camSeedTicks == 1 && GameCanvas.cameraTarget != null) {
            // First frame - seed the camera at the target
            GameCanvas.project(GameCanvas.cameraTarget.posX, GameCanvas.cameraTarget.posY);
            // 22528 and 28160 are 88<<8 and 110<<8, the same offsets phase 1 subtracts in pixels.
            // The resulting fixed-point corner puts the target 88 by 110 pixels in from the view's
            // top-left.
            GameCanvas.targetSx = GameCanvas.outX - 22528;
            GameCanvas.targetSy = GameCanvas.outY - 28160;
            GameCanvas.prevViewX = GameCanvas.cameraX = GameCanvas.targetSx >> 8;
            GameCanvas.prevViewY = GameCanvas.cameraY = GameCanvas.targetSy >> 8;
            GameCanvas.camSeedTicks++;
        }

        // Phases 1-3 run a scripted pan and return before the normal follow logic. Phase 0, or any
        // value other than 1-3, takes the default branch.
        switch (GameCanvas.panPhase) {
            case 1:
                // Phase 1 moves camPanX/camPanY by a fixed per-frame velocity for 4 calls and shows the
                // projected point with the current perspective offsets.
                GameCanvas.camPanX += GameCanvas.velX;
                GameCanvas.camPanY += GameCanvas.velY;
                GameCanvas.project(GameCanvas.camPanX, GameCanvas.camPanY);
                GameCanvas.cameraX = (GameCanvas.outX + GameCanvas.shiftX >> 8) - 88;
                GameCanvas.cameraY = (GameCanvas.outY + GameCanvas.shiftY >> 8) - 110;
                GameCanvas.panPhaseTicks++;
                // After the 4th call the offsets are cleared and the accumulators are reseeded
                // from the current view in 8.8. Phase 3 therefore glides from where the view
                // stands, not from the pan's path.
                if (GameCanvas.panPhaseTicks == 4) {
                    GameCanvas.shiftY = 0;
                    GameCanvas.shiftX = 0;
                    GameCanvas.camPanX = GameCanvas.cameraX << 8;
                    GameCanvas.camPanY = GameCanvas.cameraY << 8;
                    GameCanvas.panPhase = 2;
                    GameCanvas.panPhaseTicks = 0;
                }
                return;

            case 2:
                // panPhaseTicks was reset to 0 when phase 1 ended. Phase 2 returns on counts 1 and
                // 2, then on count 3 falls through into phase 3 in the same call.
                GameCanvas.panPhaseTicks++;
                if (GameCanvas.panPhaseTicks == 3) {
                    GameCanvas.panPhase = 3;
                } else {
                    return;
                }

            case 3:
                // Phase 3 glides toward the kicker, projected with the y adjustment the kicker's
                // side gives for 0x6f0.
                GameCanvas.project(Player.kicker.posX,
                        Player.kicker.posY + Player.kicker.team.sideOffset(0x6f0));
                int targetX = GameCanvas.outX - 22528;
                int targetY = GameCanvas.outY - 28160;
                // stepToward leaves its per-frame step, toward the target and sized by the 0xf00
                // argument, in GameCanvas.outX/outY. It is copied into velX/velY before those fields are
                // reused.
                GameCanvas.stepToward(GameCanvas.camPanX, GameCanvas.camPanY, targetX, targetY, 0xf00);
                GameCanvas.velX = GameCanvas.outX;
                GameCanvas.velY = GameCanvas.outY;

                // Comparing the sign of the remaining distance before and after the step catches
                // an overshoot and snaps that axis onto the target. The glide therefore ends
                // exactly on target and phase drops to 0.
                int dxBefore = targetX - GameCanvas.camPanX;
                int dyBefore = targetY - GameCanvas.camPanY;
                if (GameCanvas.camPanX != targetX) GameCanvas.camPanX += GameCanvas.velX;
                if (GameCanvas.camPanY != targetY) GameCanvas.camPanY += GameCanvas.velY;
                int dxAfter = targetX - GameCanvas.camPanX;
                int dyAfter = targetY - GameCanvas.camPanY;

                if ((dxBefore > 0 && dxAfter < 0) || (dxBefore < 0 && dxAfter > 0)) {
                    GameCanvas.camPanX = targetX;
                }
                if ((dyBefore > 0 && dyAfter < 0) || (dyBefore < 0 && dyAfter > 0)) {
                    GameCanvas.camPanY = targetY;
                }
                if (GameCanvas.camPanX == targetX && GameCanvas.camPanY == targetY) {
                    GameCanvas.panPhase = 0;
                }
                // The view in pixels is the 8.8 accumulator shifted right by 8.
                GameCanvas.cameraX = GameCanvas.camPanX >> 8;
                GameCanvas.cameraY = GameCanvas.camPanY >> 8;
                return;

            default:
                // Determine camera perspective level
                int perspSetting;
                // With a focus unit, the level is twice the direction from the focus unit to
                // controlledUnit, unless they are the same unit or lock 15 is held; then it is twice
                // the camera target's facing. lookIndex takes it at once, without the timer below.
                if (Unit.activeTarget != null) {
                    if (GameCanvas.controlledUnit != Unit.activeTarget && !GameCanvas.hasMatchFlag(15)) {
                        perspSetting = GameCanvas.directionBetween(Unit.activeTarget, GameCanvas.controlledUnit) << 1;
                    } else {
                        perspSetting = GameCanvas.cameraTarget.direction << 1;
                    }
                    // Levels are kept even because attackLookAhead/openLookAhead are read as (x, y) pairs
                    // at level and level+1.
                    GameCanvas.lookIndex = perspSetting;
                } else {
                    perspSetting = GameCanvas.lookIndex;
                }

                // Override for special states
                if ((Player.restartType > 0 && GameCanvas.controlledUnit.kind != 34)
                        || (Player.contestState > 0)
                        || (Player.setPieceType > 0 && GameCanvas.controlledUnit.kind != 34)
                        || GameCanvas.controlledUnit.kind == 38
                        || GameCanvas.controlledUnit.kind == 36) {
                    // Restarts, contests, set pieces and tracked kinds 38 and 36 force level 16,
                    // which selects table pair 16/17. Kind 34 is exempt from the restart and
                    // set-piece cases.
                    perspSetting = 16;
                } else if (GameCanvas.hasMatchFlag(15) && (GameCanvas.interactUnit.kind == 49
                        || GameCanvas.interactUnit.kind == 50
                        || GameCanvas.interactUnit.kind == 51
                        || GameCanvas.interactUnit.kind == 52)) {
                    // Under lock 15 with an interact unit of kind 49-52 the level is 4, or 12 in
                    // aim mode.
                    perspSetting = 4;
                    if (GameCanvas.aimMode) {
                        perspSetting = 12;
                    }
                }

                // These checks run in order and a later match overrides an earlier one. Their
                // order is the precedence, so the empty-opposition test below wins over all the
                // rest.
                if (!Player.cutscene && Player.setPieceType == 3
                        && GameCanvas.controlledUnit.team.mode == Player.attackingMode) {
                    perspSetting = Player.attackDirection << 1;
                }

                if ((Player.restartType == 2 && Unit.activeTarget != null
                        && Unit.activeTarget == Unit.activeTarget.team.leader)
                        || (Player.setPieceType == 3 && Unit.activeTarget != null
                        && Unit.activeTarget.team.leader.kind == 35)) {
                    // Also sends controlledUnit back to its side's formation slot, on every frame
                    // this condition holds.
                    GameCanvas.controlledUnit.moveToSlot(GameCanvas.controlledUnit.team.formationSlot);
                    perspSetting = 16;
                }

                // Flag 4 keeps units with posY greater than the focus unit's. If the opposing side
                // has none there, the level is 16. This findNearby call also overwrites
                // GameCanvas.sortedIndexes from index 0.
                if (!Player.cutscene && Player.restartType == 0 && Player.setPieceType == 0
                        && Unit.activeTarget != null && Unit.activeTarget.team != GameCanvas.controlledUnit.team
                        && findNearby(Unit.activeTarget.team.opponent, 15, Unit.activeTarget.posX,
                                Unit.activeTarget.posY, 0, 4) == 0) {
                    perspSetting = 16;
                }

                // Without a focus unit, three cases may override the camera before the level
                // logic.
                if (Unit.activeTarget == null) {
                    if (GameCanvas.roundOver) {
                        GameCanvas.targetLookIndex = 16;
                        GameCanvas.lookIndex = 16;
                        GameCanvas.prevLookIndex = 16;
                        perspSetting = 16;
                    } else if (GameCanvas.interactUnit != null) {
                        // With an interact unit, the view is set straight from the proxy's
                        // projection plus offsets, with no easing. This branch does not return, so
                        // level selection below still runs.
                        GameCanvas.project(GameCanvas.ball.posX, GameCanvas.ball.posY);
                        GameCanvas.targetSx = GameCanvas.outX + GameCanvas.shiftX - 22528;
                        GameCanvas.targetSy = GameCanvas.outY + GameCanvas.shiftY - 28160;
                        GameCanvas.prevViewX = GameCanvas.cameraX;
                        GameCanvas.prevViewY = GameCanvas.cameraY;
                        GameCanvas.cameraX = GameCanvas.targetSx;
                        GameCanvas.cameraY = GameCanvas.targetSy;
                    } else if (GameCanvas.lockedX == -1 && GameCanvas.lockedY == -1 && GameCanvas.gameState != 3) {
                        // GameCanvas.outX/outY are reused as scratch here: they hold the proxy's screen x
                        // and the raised sprite y in pixels, not projected world values.
                        GameCanvas.outX = GameCanvas.ball.screenX;
                        GameCanvas.outY = GameCanvas.baseY;

                        // Rally pan: once flightProgress passes 32, the view moves toward the pan
                        // destination in equal steps, so it arrives as the counter reaches 64.
                        if (Unit.lastKicker != null && GameCanvas.flightProgress > 32) {
                            // retreatSteps is the number of calls left before the counter reaches
                            // 64. Example: flightProgress 40, flightRate 4 gives 6 steps, so a 600-unit
                            // gap moves 100 per call.
                            int retreatSteps = (64 - GameCanvas.flightProgress) / GameCanvas.flightRate;
                            GameCanvas.project(GameCanvas.landingX, GameCanvas.landingY);
                            int rallyTargetX = GameCanvas.outX - 22528;
                            int rallyTargetY = GameCanvas.outY - 28160;
                            if (retreatSteps > 0) {
                                int retreatDist = GameCanvas.distance(
                                        GameCanvas.targetSx - rallyTargetX,
                                        GameCanvas.targetSy - rallyTargetY);
                                GameCanvas.stepToward(GameCanvas.targetSx, GameCanvas.targetSy,
                                        rallyTargetX, rallyTargetY, retreatDist / retreatSteps);
                                GameCanvas.targetSx += GameCanvas.outX;
                                GameCanvas.targetSy += GameCanvas.outY;
                            } else {
                                // No steps left: the view target snaps onto the destination.
                                GameCanvas.targetSx = rallyTargetX;
                                GameCanvas.targetSy = rallyTargetY;
                            }
                            // prevViewX/Y is set equal to the view, so the inside-box drift below
                            // starts from zero movement after the pan.
                            GameCanvas.cameraX = GameCanvas.fromFixed(GameCanvas.targetSx);
                            GameCanvas.prevViewX = GameCanvas.cameraX;
                            GameCanvas.cameraY = GameCanvas.fromFixed(GameCanvas.targetSy);
                            GameCanvas.prevViewY = GameCanvas.cameraY;
                            GameCanvas.shiftY = 0;
                            GameCanvas.shiftX = 0;
                            GameCanvas.clampViewAndUpdateBall();
                            return;
                        }

                        // The proxy must stay inside screen x 44..132 and y 55..165. Outside that
                        // box the view shifts by exactly the excess, so the proxy lands on the box
                        // edge.
                        if (GameCanvas.outX < 44 || GameCanvas.outX > 132
                                || GameCanvas.outY < 55 || GameCanvas.outY > 165) {
                            // Outside the allowed screen box - shift the view
                            if (GameCanvas.outX > 132) {
                                GameCanvas.cameraX += GameCanvas.outX - 132;
                            } else if (GameCanvas.outX < 44) {
                                GameCanvas.cameraX += GameCanvas.outX - 44;
                            }
                            // The raised sprite may sit at most 138 pixels above the ground
                            // position. Beyond that, the box test uses screenY - 138 instead of
                            // baseY.
                            int heightDiff = GameCanvas.ball.screenY - GameCanvas.baseY;
                            if (heightDiff > 138) {
                                GameCanvas.outY = GameCanvas.ball.screenY - 138;
                            }
                            if (GameCanvas.outY > 165) {
                                GameCanvas.cameraY += GameCanvas.outY - 165;
                            } else if (GameCanvas.outY < 55) {
                                GameCanvas.cameraY += GameCanvas.outY - 55;
                            }
                            GameCanvas.targetSx = GameCanvas.toFixed(GameCanvas.cameraX);
                            GameCanvas.targetSy = GameCanvas.toFixed(GameCanvas.cameraY);
                            GameCanvas.clampViewAndUpdateBall();
                            return;
                        }

                        // Inside the box - keep the view moving at its last speed
                        GameCanvas.outX = GameCanvas.cameraX;
                        GameCanvas.outY = GameCanvas.cameraY;
                        // The view keeps moving by its last-frame delta; the old view was parked
                        // in GameCanvas.outX/outY so it becomes prevViewX/Y. Example: prev 100, view 104
                        // gives view 108 and prev 104.
                        GameCanvas.cameraX += GameCanvas.cameraX - GameCanvas.prevViewX;
                        GameCanvas.cameraY += GameCanvas.cameraY - GameCanvas.prevViewY;
                        GameCanvas.prevViewX = GameCanvas.outX;
                        GameCanvas.prevViewY = GameCanvas.outY;
                        GameCanvas.shiftY = 0;
                        GameCanvas.shiftX = 0;
                        GameCanvas.targetSx = GameCanvas.toFixed(GameCanvas.cameraX);
                        GameCanvas.targetSy = GameCanvas.toFixed(GameCanvas.cameraY);
                        GameCanvas.clampViewAndUpdateBall();
                        return;
                    }
                }

                // Perspective level change - start the transition timer
                if (perspSetting != GameCanvas.targetLookIndex) {
                    // A new target level restarts the 650-unit timer only if the old timer has
                    // expired or the camera is returning to the level it just left. Otherwise the
                    // running timer is kept, so repeated changes don't postpone the switch
                    // forever.
                    GameCanvas.targetLookIndex = perspSetting;
                    if ((int) GameCanvas.clock >= GameCanvas.lookSwitchTime || GameCanvas.targetLookIndex == GameCanvas.prevLookIndex) {
                        GameCanvas.lookSwitchTime = (int) GameCanvas.clock + 650;
                    }
                }

                // When the timer has run out, lookIndex takes the target and prevLookIndex remembers
                // the level left. This repeats every frame after expiry.
                if ((int) GameCanvas.clock >= GameCanvas.lookSwitchTime) {
                    GameCanvas.prevLookIndex = GameCanvas.lookIndex;
                    GameCanvas.lookIndex = GameCanvas.targetLookIndex;
                }

                int level = GameCanvas.lookIndex;
                int targetShiftX;
                int targetShiftY;

                // lockedPan holds the offset target at (0, 0) for as long as it stays set.
                if (!GameCanvas.lockedPan) {
                    // The attacking side reads the attackLookAhead pair, open play without focus reads
                    // the openLookAhead pair, and a focused defender aims at (0, 0) unless it can
                    // reach the focus unit.
                    if (GameCanvas.controlledUnit.team.mode == Player.attackingMode) {
                        targetShiftX = GameCanvas.attackLookAhead[level];
                        targetShiftY = GameCanvas.attackLookAhead[level + 1];
                    } else if (Unit.activeTarget != null) {
                        // In open play a tracked unit that can reach the focus unit aims the
                        // offset at (-9472, 0x2a00).
                        if (GameCanvas.controlledUnit.canReach(Unit.activeTarget)
                                && Player.setPieceType == 0 && Player.restartType == 0) {
                            targetShiftX = -9472;
                            targetShiftY = 0x2a00;
                        } else {
                            targetShiftX = 0;
                            targetShiftY = 0;
                        }
                    } else {
                        targetShiftX = GameCanvas.openLookAhead[level];
                        targetShiftY = GameCanvas.openLookAhead[level + 1];
                    }
                    // skipMove replaces the target with one of two fixed pairs chosen by
                    // preferredSide and sets lockedPan. From the next frame the target falls back
                    // to (0, 0).
                    if (Unit.skipMove) {
                        if (Unit.preferredSide == 0) {
                            targetShiftX = -9472;
                            targetShiftY = -10752;
                        } else {
                            targetShiftX = 9472;
                            targetShiftY = 0x2a00;
                        }
                        GameCanvas.lockedPan = true;
                    }
                } else {
                    targetShiftY = 0;
                    targetShiftX = 0;
                }

                // Lock 4 keeps the horizontal offset target at 0 whatever the tables say.
                if (GameCanvas.hasMatchFlag(4)) {
                    targetShiftX = 0;
                }

                // Ease offset toward target (0x500 fixed-point steps)
                if (GameCanvas.shiftX < targetShiftX) {
                    // setViewShift receives the stepped pair, and the clamp reads offsetX back.
                    // Each axis moves 0x500 per frame and is clamped at its target. Example:
                    // offsetX 0 toward targetShiftX -9472 takes 8 frames: seven steps reach -8960, and
                    // the eighth is clamped.
                    GameCanvas.setViewShift(GameCanvas.shiftX + 0x500, GameCanvas.shiftY);
                    if (GameCanvas.shiftX > targetShiftX) {
                        GameCanvas.shiftX = targetShiftX;
                    }
                } else if (GameCanvas.shiftX > targetShiftX) {
                    GameCanvas.setViewShift(GameCanvas.shiftX - 0x500, GameCanvas.shiftY);
                    if (GameCanvas.shiftX < targetShiftX) {
                        GameCanvas.shiftX = targetShiftX;
                    }
                }
                if (GameCanvas.shiftY < targetShiftY) {
                    GameCanvas.setViewShift(GameCanvas.shiftX, GameCanvas.shiftY + 0x500);
                    if (GameCanvas.shiftY > targetShiftY) {
                        GameCanvas.shiftY = targetShiftY;
                    }
                } else if (GameCanvas.shiftY > targetShiftY) {
                    GameCanvas.setViewShift(GameCanvas.shiftX, GameCanvas.shiftY - 0x500);
                    if (GameCanvas.shiftY < targetShiftY) {
                        GameCanvas.shiftY = targetShiftY;
                    }
                }

                if (Unit.skipMove && Math.abs(GameCanvas.shiftX - targetShiftX) < 0x2C00) {
                    Math.abs(GameCanvas.shiftY - targetShiftY);
                }

                // The old view is saved before it is recomputed, so the inside-box drift has a
                // last-frame delta to reuse.
                GameCanvas.prevViewX = GameCanvas.cameraX;
                GameCanvas.prevViewY = GameCanvas.cameraY;

                // Follow path only when neither lock coordinate is set. Otherwise the view is
                // pinned to the lock point.
                if (GameCanvas.lockedX == -1 && GameCanvas.lockedY == -1) {
                    // During a contest the camera projects the contest focus point. With a kind
                    // 0x39 interact unit, GameCanvas.clampViewAndUpdateBall is tried first and
                    // stepCamera runs only when it returns false.
                    if (Player.contestState > 0) {
                        GameCanvas.project(Player.focusX, Player.focusY);
                    } else if (GameCanvas.interactUnit != null && GameCanvas.interactUnit.kind == 0x39) {
                        if (!GameCanvas.clampViewAndUpdateBall()) {
                            GameHelpers.stepCamera();
                        }
                    } else {
                        GameHelpers.stepCamera();
                    }
                    GameCanvas.prevTargetSx = GameCanvas.targetSx;
                    GameCanvas.prevTargetSy = GameCanvas.targetSy;
                    // The desired view corner is the projected point plus eased offsets. The
                    // remaining camDz is subtracted from y, so the view stays shifted until
                    // stepCamera clears it.
                    GameCanvas.targetSx = GameCanvas.outX + GameCanvas.shiftX - 22528;
                    GameCanvas.targetSy = GameCanvas.outY - GameCanvas.camDz + GameCanvas.shiftY - 28160;

                    // Limit how far the camera moves in one frame
                    int anchorDist = GameCanvas.distance(GameCanvas.prevTargetSx - GameCanvas.targetSx,
                            GameCanvas.prevTargetSy - GameCanvas.targetSy);
                    // The per-frame move is capped at 18 pixels (18*256 in 8.8). stepToward's step
                    // lands in GameCanvas.outX/outY and is added to the previous target. Example: a
                    // 40-pixel jump moves only 18 this frame.
                    if (anchorDist > 18 * 256) {
                        GameCanvas.stepToward(GameCanvas.prevTargetSx, GameCanvas.prevTargetSy,
                                GameCanvas.targetSx, GameCanvas.targetSy, 18 * 256);
                        GameCanvas.targetSx = GameCanvas.prevTargetSx + GameCanvas.outX;
                        GameCanvas.targetSy = GameCanvas.prevTargetSy + GameCanvas.outY;
                    }

                    // The fixed-point targets are converted to pixel view coordinates before
                    // clamping.
                    GameCanvas.cameraX = GameCanvas.fromFixed(GameCanvas.targetSx);
                    GameCanvas.cameraY = GameCanvas.fromFixed(GameCanvas.targetSy);

                    // Snap to world bounds
                    if (GameCanvas.cameraX <= -2288) {
                        GameCanvas.cameraX = -2287;
                    } else if (GameCanvas.cameraX > -176) {
                        GameCanvas.cameraX = -176;
                    }
                    if (GameCanvas.cameraY >= 596) {
                        GameCanvas.cameraY = 595;
                    } else if (GameCanvas.cameraY < 16) {
                        GameCanvas.cameraY = 16;
                    }

                    // updateFollow runs only on this path, after the view has been clamped.
                    GameCanvas.updateFollow();
                    return;
                } else {
                    // Camera locked to specific point
                    GameCanvas.cameraX = GameCanvas.lockedX;
                    // A lock point bypasses easing, clamping and the follow update.
                    GameCanvas.cameraY = GameCanvas.lockedY;
                    return;
                }
        }
    }

    // =========================================================================
    //  Resource Loader
    //  Performs one step of the level load per call, indexed by
    //  GameCanvas.loadStep. Returns true once all steps are done (the step
    //  counter is then reset to 0).
    // =========================================================================
    public static final boolean loadNextResource() throws Exception {
        // Each call does one step and then returns, so a caller looping until true spreads the
        // load across frames.
        boolean done = false;
        switch (GameCanvas.loadStep) {
            // Step 0 opens the pack from loadList, then replaces loadIndex with
            // loadTable[loadIndex*2]. Later steps use loadTable[loadIndex] as a base id and read
            // resources base..base+5.
            case 0:
                GameCanvas.loadResource(GameCanvas.loadList[GameCanvas.loadIndex]);
                GameCanvas.loadIndex = GameCanvas.loadTable[GameCanvas.loadIndex * 2];
                break;
            case 1:
                // The four raw reads share one call; all four ids come from the same base.
                GameCanvas.tileMap = GameCanvas.readFile(GameCanvas.loadTable[GameCanvas.loadIndex]);
                GameCanvas.tileFlips = GameCanvas.readFile(GameCanvas.loadTable[GameCanvas.loadIndex] + 1);
                GameCanvas.rawC = GameCanvas.readFile(GameCanvas.loadTable[GameCanvas.loadIndex] + 2);
                GameCanvas.rawD = GameCanvas.readFile(GameCanvas.loadTable[GameCanvas.loadIndex] + 3);
                break;
            case 2:
                GameCanvas.tileSheet = GameCanvas.loadSprite(GameCanvas.loadTable[GameCanvas.loadIndex] + 4);
                break;
            case 3:
                GameCanvas.tileImageData = GameCanvas.readFile(GameCanvas.loadTable[GameCanvas.loadIndex] + 5);
                // Resources are released only after the last raw read and before the secondary
                // images are loaded.
                GameCanvas.releaseResources();
                GameCanvas.loadImages();
                break;
            case 4:
                GameCanvas.tileCount = GameCanvas.decodeTiles(GameCanvas.tileSheet);
                break;
            case 5:
                // tileImageData is dropped as soon as the image is built, so its encoded bytes can be
                // collected by the gc call.
                GameCanvas.tileStrip = Image.createImage(GameCanvas.tileImageData, 0, GameCanvas.tileImageData.length);
                GameCanvas.tileImageData = null;
                GameCanvas.setLayerPending(3, true);
                System.gc();
                break;
            case 6:
                // The 192x240 off-screen buffer is the wrap size drawTileLayer works in; bufferGraphics
                // is what it draws through.
                GameCanvas.tileBuffer = Image.createImage(192, 240);
                GameCanvas.bufferGraphics = GameCanvas.tileBuffer.getGraphics();
                break;
            default:
                // The finishing call returns true without incrementing and resets the step, so the
                // next call starts a new load at step 0.
                GameCanvas.loadStep = 0;
                done = true;
                return done;
        }
        // Runs after every loading step, so each call frees memory before returning.
        System.gc();
        GameCanvas.loadStep++;
        return done;
    }

    // =========================================================================
    //  Center View
    //  Hands the current view position, offset, to the background renderer.
    // =========================================================================
    public static final void drawPitchView() throws Exception {
        GameCanvas.renderBackground(GameCanvas.cameraX + 2304, GameCanvas.cameraY - 16);
    }

    // =========================================================================
    //  Draw Tile Layer
    //  Renders a rectangular tile region into the off-screen wrap-around buffer.
    //  startX/startY = top-left tile; endX/endY = bottom-right tile.
    //  flipData: 2-bit flip flags per tile (4 tiles per byte).
    //  Tile type 0xFF = skip (transparent).
    // =========================================================================
    public static final void drawTileLayer(int startX, int startY, int endX, int endY,
            byte[] tileData, byte[] flipData, Image tileImage) {
        // GameCanvas.outX/outY are reused to hold the start tile. The map is row-major, 144 tiles wide.
        GameCanvas.outX = startX;
        GameCanvas.outY = startY;
        int idx = GameCanvas.outY * 144 + GameCanvas.outX;
        // At the end of a row, idx must jump to column startX of the next row: 144 - (endX -
        // startX + 1) = 143 - endX + startX. Example: columns 10..20 draw 11 tiles and skip 133.
        int rowSkip = 143 - endX + startX;
        // Tiles are 16 pixels, and the buffer wraps every 192 by 240 pixels (12 by 15 tiles), so a
        // tile's cell is its pixel position modulo the buffer size. Example: tile column 13 maps
        // to 208 % 192 = 16.
        int destY = (startY << 4) % 240;
        int destX0 = ((startX << 4) % 192);
        int destX = destX0;

        for (int row = startY; row <= endY; row++) {
            destX = destX0;
            for (int col = startX; col <= endX; col++) {
                // Negative idx (rows above the map) and tile 0xFF both leave the buffer cell as it
                // was, but still advance destX with wrap so the columns stay aligned.
                if (idx < 0) {
                    destX += 16;
                    if (destX >= 192) {
                        destX -= 192;
                    }
                } else if ((tileData[idx] & 0xFF) == 0xFF) {
                    destX += 16;
                    if (destX >= 192) {
                        destX -= 192;
                    }
                } else {
                    int transform = 0;
                    int tileIdx = tileData[idx] & 0xFF;
                    // Flip bits pack 4 tiles per byte, first tile in the top two bits, with shift
                    // (3 - (idx & 3)) * 2, since << binds after the subtraction. Example: idx 5
                    // reads byte 1 at shift 4.
                    int flipByte = flipData[idx >> 2] & 0xFF;
                    int flipPair = (flipByte >> (3 - (idx & 3) << 1)) & 3;

                    // Bit 0 gives transform 2 and bit 1 adds 1. In the MIDP Sprite transform
                    // constants, 2 is TRANS_MIRROR, 1 is TRANS_MIRROR_ROT180, and both together
                    // make 3, TRANS_ROT180.
                    if (flipPair != 0) {
                        if ((flipPair & 1) != 0) {
                            transform = 2;
                        }
                        if ((flipPair & 2) != 0) {
                            transform |= 1;
                        }
                    }
                    // The clip is narrowed to this cell and not restored, so bufferGraphics keeps the
                    // clip of the last cell drawn.
                    GameCanvas.bufferGraphics.setClip(destX, destY, 16, 16);
                    // The tile image is a horizontal strip with tile n at x = n*16. Anchor 20 is
                    // TOP|LEFT in MIDP Graphics.
                    GameCanvas.bufferGraphics.drawRegion(tileImage, tileIdx * 16, 0,
                            16, 16, transform, destX, destY, 20);
                    destX += 16;
                    if (destX >= 192) {
                        destX -= 192;
                    }
                }
                idx++;
            }
            // Moves idx from one past the row's last tile to startX on the next row, while destY
            // wraps at 240.
            idx += rowSkip;
            destY += 16;
            if (destY >= 240) {
                destY -= 240;
            }
        }
    }

    // =========================================================================
    //  Start Camera Pan
    //  Sets up the flight from (fromX, fromY) to (toX, toY): start height,
    //  midpoint fraction (out of 256), speed, sprite animation base and the
    //  starting height level. Chooses the sprite animation from the direction.
    // =========================================================================
    public static final void startBallFlight(int fromX, int fromY, int toX, int toY,
            int peakHeight, int fraction, int flightSteps, int animBase, int startHeight) {
        // slope is dy/dx in 8.8, or dy itself when dx is 0.
        int dx = toX - fromX;
        int dy = toY - fromY;
        int slope = (dx == 0) ? dy
                : (dy << 8) / dx;
        int dist = GameCanvas.distance(dx, dy);

        // This holds only when dx and dy are both 0: with dx nonzero and |dx| <= |dy|, the 8.8
        // slope is at least 256 in size. A zero-length pan therefore changes no pan state at all.
        if (Math.abs(dx) <= Math.abs(dy) && slope == 0) {
            return;
        }

        GameCanvas.flightFromX = fromX;
        GameCanvas.flightFromY = fromY;
        GameCanvas.landingX = toX;
        GameCanvas.landingY = toY;
        GameCanvas.flightPeak = peakHeight;
        GameCanvas.flightSteps = flightSteps;
        // flightRate is the amount flightProgress advances per call: toFixed(1)/flightSteps, then
        // quartered. A larger flightSteps gives a smaller step and a longer flight; flightSteps must
        // not be 0.
        GameCanvas.flightRate = GameCanvas.toFixed(1) / GameCanvas.flightSteps;
        GameCanvas.flightRate >>= 2;
        // The counter starts one step in, not at 0.
        GameCanvas.flightProgress = GameCanvas.flightRate;
        GameCanvas.flightDist = dist;
        GameCanvas.ballHeight = startHeight;

        // fraction is out of 256, so 128 puts the midpoint halfway. Example: from 0 to 1000 with
        // fraction 64 puts the midpoint at 250.
        GameCanvas.flightMidX = GameCanvas.flightFromX
                + ((GameCanvas.landingX - GameCanvas.flightFromX) * fraction >> 8);
        GameCanvas.flightMidY = GameCanvas.flightFromY
                + ((GameCanvas.landingY - GameCanvas.flightFromY) * fraction >> 8);

        // For animBase 3 the frame delay comes from the ball sprite. Otherwise it is flightSteps
        // minus 42/64 of it; example: 64 - 42 = 22.
        if (animBase == 3) {
            GameCanvas.ballFrameDelay = GameCanvas.ballSprite.getCellDuration(animBase, 0);
        } else {
            GameCanvas.ballFrameDelay = flightSteps - (42 * flightSteps >> 6);
        }

        GameCanvas.ballFrameTick = 0;
        // The facing from the pan direction selects one of three sprite rows relative to animBase,
        // plus the value passed as ballFlip to drawCell. Facings 4 and 5 share a setting;
        // values outside 0-7 leave the previous sprite.
        GameCanvas.ball.direction = GameCanvas.directionOf(
                GameCanvas.landingX - GameCanvas.flightFromX,
                GameCanvas.landingY - GameCanvas.flightFromY);

        switch (GameCanvas.ball.direction) {
            case 0:
                GameCanvas.ballAnimRow = animBase + 2;
                GameCanvas.ballFlip = 1;
                break;
            case 1:
                GameCanvas.ballAnimRow = animBase + 1;
                GameCanvas.ballFlip = 0;
                break;
            case 2:
                GameCanvas.ballAnimRow = animBase + 2;
                GameCanvas.ballFlip = 0;
                break;
            case 3:
                GameCanvas.ballAnimRow = animBase;
                GameCanvas.ballFlip = 0;
                break;
            case 4:
            case 5:
                GameCanvas.ballAnimRow = animBase + 1;
                GameCanvas.ballFlip = 1;
                break;
            case 6:
                GameCanvas.ballAnimRow = animBase + 2;
                GameCanvas.ballFlip = 2;
                break;
            case 7:
                GameCanvas.ballAnimRow = animBase;
                GameCanvas.ballFlip = 2;
                break;
            default:
                break;
        }

        // ballFrameReset is the last frame of the chosen row. With ballFrameWrap -1 and ballFrameDir -1, the
        // animation counts down from the last frame and wraps back to it when it would reach -1.
        GameCanvas.ballFrameReset = GameCanvas.ballSprite.getCellCount(GameCanvas.ballAnimRow) - 1;
        GameCanvas.ballFrameWrap = -1;
        GameCanvas.ballAnimFrame = GameCanvas.ballFrameReset;
        GameCanvas.ballFrameDir = -1;
    }

    // =========================================================================
    //  Start Camera Pan (Default Parameters)
    //  Calls startBallFlight with animBase 0 and start height 1.
    // =========================================================================
    public static final void startBallFlightDefault(int fromX, int fromY, int toX, int toY,
            int peakHeight, int fraction, int flightSteps) {
        startBallFlight(fromX, fromY, toX, toY, peakHeight, fraction, flightSteps, 0, 1);
    }

    // =========================================================================
    //  Update Ball Position
    //  Either copies the focus unit's position onto the player proxy, or
    //  advances the flight arc and sets up the next bounce when it lands,
    //  then updates screen coordinates and the sprite animation.
    // =========================================================================
    public static final void updateBall() {
        // The proxy's position before this update is kept in ballPrevX/Y.
        GameCanvas.ballPrevX = GameCanvas.ball.posX;
        GameCanvas.ballPrevY = GameCanvas.ball.posY;

        // While not free and a focus unit other than kinds 0x35/0x36 has it, the proxy just copies
        // that unit. The call returns before projection and animation, so screen coordinates keep
        // their previous values.
        if (!GameCanvas.freeBall && Unit.activeTarget != null && Unit.activeTarget.kind != 0x35
                && Unit.activeTarget.kind != 0x36) {
            // Copy focus unit's position & facing onto the player proxy
            GameCanvas.ball.posX = Unit.activeTarget.posX;
            GameCanvas.ball.posY = Unit.activeTarget.posY;
            GameCanvas.ball.direction = Unit.activeTarget.direction;
            return;
        }

        // A free ball skips both flight and landing, and goes straight to projection and
        // animation.
        if (!GameCanvas.freeBall) {
            // Flight branch while the height is positive. interpolateArc receives arcHigh as the
            // start height, flightPeak plus the average of both as the midpoint height, and arcLow
            // as the end height. Later assignments win: extraArcHeight overrides longKick, which overrides
            // closestAlly.
            if (GameCanvas.ballHeight > 0) {
                int arcHigh = 0;
                int arcLow = 0;
                if (Unit.closestAlly != null) {
                    arcLow = 4864;
                    arcHigh = 4864;
                }
                if (GameCanvas.longKick) {
                    arcLow = 11776;
                    arcHigh = 11776;
                }
                if (Unit.extraArcHeight != 0) {
                    arcHigh = 11776 + Unit.extraArcHeight;
                    arcLow = 4864;
                }
                // Camera steps are computed once, the first time the counter reaches 38 while both
                // steps are still zero. updateCameraScale makes them at least 768, so it doesn't
                // repeat.
                if (GameCanvas.ball == GameCanvas.cameraTarget
                        && GameCanvas.camStepX == 0 && GameCanvas.camStepY == 0
                        && GameCanvas.flightProgress >= 38) {
                    updateCameraScale();
                }
                // hitFrame is a one-shot trigger: when the counter reaches it and the opponent has
                // a receiver, that receiver gets event 38 and hitFrame is set back to -1.
                if (GameCanvas.hitFrame != -1 && GameCanvas.hitFrame <= GameCanvas.flightProgress
                        && GameCanvas.controlledUnit.team.opponent.firstSlot != -1) {
                    Unit.allUnits[GameCanvas.controlledUnit.team.opponent.firstSlot].processEvent(null, 38);
                    GameCanvas.hitFrame = -1;
                }
                // Example with extraArcHeight 100: start height 11876, end 4864, midpoint flightPeak + 4864 +
                // 3506.
                GameCanvas.interpolateArc(GameCanvas.flightFromX, GameCanvas.flightFromY,
                        arcHigh, GameCanvas.flightMidX,
                        GameCanvas.flightMidY, GameCanvas.flightPeak + (arcLow + (arcHigh - arcLow >> 1)),
                        GameCanvas.landingX, GameCanvas.landingY,
                        arcLow, GameCanvas.flightProgress);
                // The counter advances after interpolation, so each call uses the value from
                // before its own step.
                GameCanvas.flightProgress += GameCanvas.flightRate;
                GameCanvas.ball.posX = GameCanvas.curveX;
                GameCanvas.ball.posY = GameCanvas.curveY;
                GameCanvas.ballHeight = GameCanvas.curveHeight;
                // Height is clamped at 0, which sends the next call to the landing branch.
                if (GameCanvas.ballHeight < 0) {
                    GameCanvas.ballHeight = 0;
                }
            } else if (GameCanvas.flightPeak > 0) {
                // Landing branch: height reached 0 and the pan started above ground. Camera steps
                // are taken from the remaining offsets before those offsets are zeroed.
                if (GameCanvas.cameraTarget == GameCanvas.ball) {
                    updateCameraScale();
                }
                GameCanvas.camDz = 0;
                GameCanvas.camDy = 0;
                GameCanvas.camDx = 0;
                GameCanvas.roundOver = true;

                // With an attack pending, landing hands control to state 3 and returns, skipping
                // the bounce set-up and this call's projection.
                if (Unit.handOnLanding) {
                    GameCanvas.eventTimer = 0;
                    Player.nextCarrier = Unit.pendingTarget;
                    Unit.pendingTarget = null;
                    GameCanvas.stoppageKind = 1;
                    GameCanvas.changeState(false, 3);
                    return;
                }

                // The pending play is cleared on every landing that isn't an attack.
                Player.pendingPlay = null;
                Player.pendingTimer = 0;

                // Receiver, support and chaser slots of both sides are cleared only for stance 1
                // with subState 0.
                if (Unit.aiState == 1 && Unit.subState == 0) {
                    GameCanvas.controlledUnit.team.firstSlot = -1;
                    GameCanvas.controlledUnit.team.secondSlot = -1;
                    GameCanvas.controlledUnit.team.thirdSlot = -1;
                    GameCanvas.controlledUnit.team.opponent.firstSlot = -1;
                    GameCanvas.controlledUnit.team.opponent.secondSlot = -1;
                    GameCanvas.controlledUnit.team.opponent.thirdSlot = -1;
                }

                if (GameCanvas.longKick) {
                    GameCanvas.endLongKick();
                }

                if (Unit.dragTarget != null && !Unit.keepDrag) {
                    Unit.dragTarget = null;
                }

                // With nothing pending and no set piece, the turn moves to phase 2. Otherwise an
                // interact unit gets the message once, guarded by messageShown.
                if (Unit.pendingTarget == null && GameCanvas.interactUnit == null
                        && Unit.dragTarget == null && !GameCanvas.isSetPiece()) {
                    Unit.setAiState(2);
                } else if (GameCanvas.interactUnit != null && !GameCanvas.messageShown) {
                    showMessage(false);
                }

                // Landing marks the ball as landed and resets the kill count, so later arcs don't
                // use the kill bonus.
                GameCanvas.ballLanded = true;
                Unit.extraArcHeight = 0;

                // Set up the next, shorter bounce
                int prevDx = GameCanvas.bounceDx;
                // Each bounce covers 3/16 of the previous displacement in the same direction:
                // (d>>3) + (d>>4). Example: previous dx 1600 gives 300.
                int prevDy = GameCanvas.bounceDy;
                GameCanvas.bounceFromX = GameCanvas.bounceToX;
                GameCanvas.bounceFromY = GameCanvas.bounceToY;
                GameCanvas.bounceToX = GameCanvas.bounceFromX + (prevDx >> 3) + (prevDx >> 4);
                GameCanvas.bounceToY = GameCanvas.bounceFromY + (prevDy >> 3) + (prevDy >> 4);
                GameCanvas.bounceDx = GameCanvas.bounceToX - GameCanvas.bounceFromX;
                GameCanvas.bounceDy = GameCanvas.bounceToY - GameCanvas.bounceFromY;
                // Height quarters, length loses 3/8 (example: 64 becomes 40) and damping halves.
                // Bouncing ends once height or length reaches 0.
                GameCanvas.bounceHeight >>= 2;
                GameCanvas.bounceLength -= (GameCanvas.bounceLength >> 2) + (GameCanvas.bounceLength >> 3);
                GameCanvas.bounceDamping >>= 1;

                if (GameCanvas.bounceHeight > 0 && GameCanvas.bounceLength > 0) {
                    // Each bounce restarts through startBallFlightDefault, which resets the
                    // animation. ballAnimFrame is saved first and the frame range is reversed
                    // afterwards.
                    int savedFrame = GameCanvas.ballAnimFrame;
                    // When random(0, 1) gives 1, the bounce uses the plain 3/16 target. Otherwise
                    // its shape depends on the current frame.
                    if (GameCanvas.randomRange(0, 1) == 1) {
                        startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                GameCanvas.bounceToX, GameCanvas.bounceToY,
                                GameCanvas.bounceHeight, 128, GameCanvas.bounceLength);
                        // After a fresh startBallFlight, ballFrameWrap is -1, so ballFrameReset becomes 0 and
                        // ballFrameWrap the old last frame. With ballFrameDir flipped to +1, the animation
                        // counts up from the saved frame and wraps to 0 at the last frame. If
                        // startBallFlight returned early, the previous range is swapped instead.
                        GameCanvas.ballAnimFrame = savedFrame;
                        int oldReset = GameCanvas.ballFrameReset;
                        if (GameCanvas.ballFrameWrap == -1) {
                            GameCanvas.ballFrameReset = 0;
                        } else {
                            GameCanvas.ballFrameReset = GameCanvas.ballFrameWrap - 1;
                        }
                        GameCanvas.ballFrameWrap = oldReset;
                        GameCanvas.ballFrameDir = -GameCanvas.ballFrameDir;
                        // ballFrameDelay 1 advances the frame on every call at once.
                        GameCanvas.ballFrameDelay = 1;
                        // bounceDx/Dy are restored to the earlier displacement, so the next
                        // landing scales from prevDx/prevDy again rather than from the shortened bounce.
                        GameCanvas.bounceDx = prevDx;
                        GameCanvas.bounceDy = prevDy;
                        GameCanvas.startBounce();
                    } else {
                        // The frame being shown picks the shape of the next bounce.
                        switch (GameCanvas.ballAnimFrame) {
                            case 1:
                            case 5:
                                int diagDist = GameCanvas.distance(
                                        GameCanvas.bounceFromX - GameCanvas.bounceToX,
                                        GameCanvas.bounceFromY - GameCanvas.bounceToY);
                                // Frames 1/5: a bounce longer than 3885 keeps its direction. A
                                // shorter one reverses, landing 3/8 of the previous displacement
                                // behind, and keeps the previous flight length flightSteps.
                                if (diagDist > 3885) {
                                    startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                            GameCanvas.bounceToX, GameCanvas.bounceToY,
                                            GameCanvas.bounceHeight, 128, GameCanvas.bounceLength);
                                } else {
                                    GameCanvas.bounceToX = GameCanvas.bounceFromX - (prevDx >> 2) - (prevDx >> 3);
                                    GameCanvas.bounceToY = GameCanvas.bounceFromY - (prevDy >> 2) - (prevDy >> 3);
                                    GameCanvas.bounceDx = -GameCanvas.bounceDx;
                                    GameCanvas.bounceDy = -GameCanvas.bounceDy;
                                    startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                            GameCanvas.bounceToX, GameCanvas.bounceToY,
                                            GameCanvas.bounceHeight, 128, GameCanvas.flightSteps);
                                }
                                break;

                            case 2:
                            case 6:
                                // Frames 2/6: only 1/8 of the displacement, but twice the height
                                // and 7/4 of the length (L + L/2 + L/4).
                                GameCanvas.bounceToX = GameCanvas.bounceFromX + (prevDx >> 3);
                                GameCanvas.bounceToY = GameCanvas.bounceFromY + (prevDy >> 3);
                                startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                        GameCanvas.bounceToX, GameCanvas.bounceToY,
                                        GameCanvas.bounceHeight << 1, 128,
                                        GameCanvas.bounceLength + (GameCanvas.bounceLength >> 1) + (GameCanvas.bounceLength >> 2));
                                break;

                            case 3:
                            case 7:
                                // Frames 3/7: half the previous displacement, with the same height
                                // and length.
                                GameCanvas.bounceToX = GameCanvas.bounceFromX + (prevDx >> 1);
                                GameCanvas.bounceToY = GameCanvas.bounceFromY + (prevDy >> 1);
                                startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                        GameCanvas.bounceToX, GameCanvas.bounceToY,
                                        GameCanvas.bounceHeight, 128, GameCanvas.bounceLength);
                                break;

                            default:
                                startBallFlightDefault(GameCanvas.bounceFromX, GameCanvas.bounceFromY,
                                        GameCanvas.bounceToX, GameCanvas.bounceToY,
                                        GameCanvas.bounceHeight, 128, GameCanvas.bounceLength);
                                break;
                        }

                        GameCanvas.ballAnimFrame = savedFrame;
                        int oldReset = GameCanvas.ballFrameReset;
                        // The same range reversal as the other branch, after the frame-dependent
                        // bounce has been started.
                        if (GameCanvas.ballFrameWrap == -1) {
                            GameCanvas.ballFrameReset = 0;
                        } else {
                            GameCanvas.ballFrameReset = GameCanvas.ballFrameWrap - 1;
                        }
                        GameCanvas.ballFrameWrap = oldReset;
                        GameCanvas.ballFrameDir = -GameCanvas.ballFrameDir;
                        GameCanvas.ballFrameDelay = 1;
                        GameCanvas.bounceDx = prevDx;
                        GameCanvas.bounceDy = prevDy;
                        GameCanvas.startBounce();
                    }
                }
            }
        }

        // skipProjection suppresses the screen update for exactly one call and is then cleared.
        if (!GameCanvas.skipProjection) {
            GameCanvas.project(GameCanvas.ball.posX, GameCanvas.ball.posY);
            // Screen coordinates are the projected 8.8 point in pixels minus the view. baseY
            // subtracts the height before shifting, so the sprite is drawn raised by ballHeight
            // while screenY stays on the ground, where drawBall puts the shadow.
            GameCanvas.ball.screenX = (GameCanvas.outX >> 8) - GameCanvas.cameraX;
            GameCanvas.ball.screenY = (GameCanvas.outY >> 8) - GameCanvas.cameraY;
            GameCanvas.baseY = (GameCanvas.outY - GameCanvas.ballHeight >> 8) - GameCanvas.cameraY;
        } else {
            GameCanvas.skipProjection = false;
        }

        // ballFrameDelay counts down to 1, so frame changes speed up until one happens every call.
        if (GameCanvas.ballFrameDelay > 1) {
            GameCanvas.ballFrameDelay--;
        }
        GameCanvas.ballFrameTick++;
        if (GameCanvas.ballFrameTick >= GameCanvas.ballFrameDelay) {
            GameCanvas.ballFrameTick = 0;
            GameCanvas.ballAnimFrame += GameCanvas.ballFrameDir;
            // Reaching ballFrameWrap wraps to ballFrameReset, looping within the range set by startBallFlight
            // or by the bounce reversal.
            if (GameCanvas.ballAnimFrame == GameCanvas.ballFrameWrap) {
                GameCanvas.ballAnimFrame = GameCanvas.ballFrameReset;
            }
        }

        GameCanvas.ball.updateAnimation();
    }

    // =========================================================================
    //  Draw Ball
    //  Draws the landing markers while the ball is high, its shadow while it
    //  is below the height limit, and the ball sprite itself.
    // =========================================================================
    public static final void drawBall() {
        // Markers appear only above height 512 and in open play. r = 512 + height/16, and eight
        // 256-long strokes form the four corners of a square around the proxy's ground position,
        // each passed its corner id 0-7. Example: height 4096 gives r 768, strokes from 768 to
        // 512.
        if (GameCanvas.ballHeight > 512
                && Unit.closestAlly == null
                && !GameCanvas.hasMatchFlag(15)
                && !GameCanvas.isSetPiece()
                && Unit.lastEnemy == null) {
            GameCanvas.graphics.setColor(16759296);
            int r = 512 + (GameCanvas.ballHeight >> 4);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX + r, GameCanvas.ball.posY - r,
                    GameCanvas.ball.posX + (r - 256), GameCanvas.ball.posY - r, 0);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX + r, GameCanvas.ball.posY - r,
                    GameCanvas.ball.posX + r, GameCanvas.ball.posY - (r - 256), 1);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX - r, GameCanvas.ball.posY - r,
                    GameCanvas.ball.posX - (r - 256), GameCanvas.ball.posY - r, 2);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX - r, GameCanvas.ball.posY - r,
                    GameCanvas.ball.posX - r, GameCanvas.ball.posY - (r - 256), 3);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX + r, GameCanvas.ball.posY + r,
                    GameCanvas.ball.posX + (r - 256), GameCanvas.ball.posY + r, 4);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX + r, GameCanvas.ball.posY + r,
                    GameCanvas.ball.posX + r, GameCanvas.ball.posY + (r - 256), 5);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX - r, GameCanvas.ball.posY + r,
                    GameCanvas.ball.posX - (r - 256), GameCanvas.ball.posY + r, 6);
            GameCanvas.drawMarkerLine(GameCanvas.ball.posX - r, GameCanvas.ball.posY + r,
                    GameCanvas.ball.posX - r, GameCanvas.ball.posY + (r - 256), 7);
        }

        // Shadow, smaller once the ball is higher
        if (GameCanvas.ballHeight < 35520) {
            // Shadow row: ballAnimRow + 9 for the first three rows, +6 beyond them. Above height
            // 3552 it uses the row three lower, and from 35520 up no shadow is drawn.
            int shadowRow = GameCanvas.ballAnimRow + 9;
            if (GameCanvas.ballAnimRow > 2) {
                shadowRow = GameCanvas.ballAnimRow + 6;
            }
            if (GameCanvas.ballHeight > 3552) {
                shadowRow -= 3;
            }
            GameCanvas.ballSprite.drawCell(GameCanvas.graphics, shadowRow, 0,
                    GameCanvas.ball.screenX, GameCanvas.ball.screenY, 0, 0, 0);
        }

        // Draw main frame; ensure frame index is in range
        if (GameCanvas.ballAnimFrame >= GameCanvas.ballSprite.getCellCount(GameCanvas.ballAnimRow)) {
            // The frame can exceed a new row's length after the row changed; resetting to 0 here
            // persists into the next update.
            GameCanvas.ballAnimFrame = 0;
        }
        // The sprite is drawn at baseY, the raised position, while the shadow used screenY.
        GameCanvas.ballSprite.drawCell(GameCanvas.graphics, GameCanvas.ballAnimRow, GameCanvas.ballAnimFrame,
                GameCanvas.ball.screenX, GameCanvas.baseY, GameCanvas.ballFlip, 0, 0);

        // The offsets of frame ballAnimFrame are kept in ballFrameX/Y after drawing.
        GameCanvas.ballFrameX = GameCanvas.ballSprite.getFrameWidth(GameCanvas.ballAnimFrame);
        GameCanvas.ballFrameY = GameCanvas.ballSprite.getFrameHeight(GameCanvas.ballAnimFrame);
    }

    // =========================================================================
    //  Process Input Events
    //  Drains the key queue for the in-game menu. GameCanvas.menuPage -1 is
    //  the root menu (items from GameCanvas.menuItems); other values are
    //  sub-pages.
    // =========================================================================
    public static final void processInput() throws Exception {
        // The item count is read once per call. If a key changes the page, later keys in the same
        // batch still wrap with the old count.
        int itemCount = GameCanvas.menuItemCounts[0];
        if (GameCanvas.menuPage != -1) {
            itemCount = GameCanvas.menuItemCounts[GameCanvas.menuPage];
        }

        // Drains every queued key. Each case ends with continue, so several keys can act in one
        // frame.
        while (GameCanvas.nextKeyEvent()) {
            switch (GameCanvas.keyEvent) {
                case 20:
                case 27:
                case 39: {
                    // Confirm selection
                    if (GameCanvas.menuPage == 1) {
                        continue;
                    }
                    // On the root page the cursor is mapped through menuItems to the action id
                    // passed to selectMenuItem.
                    int selIdx = GameCanvas.selection;
                    if (GameCanvas.menuPage == -1) {
                        selIdx = GameCanvas.menuItems[GameCanvas.selection];
                    }
                    if (GameCanvas.menuPage == -1) {
                        GameCanvas.selectMenuItem(selIdx);
                        continue;
                    }
                    if (GameCanvas.menuPage == 1) {
                        GameCanvas.openMenuPage(-1, -1, 0);
                        GameCanvas.needsRepaint = true;
                        continue;
                    }
                    if (GameCanvas.menuPage == 2) {
                        continue;
                    }
                    // Confirmation pages 3, 4 and 6: item 1 returns to the root page, any other
                    // item confirms (quit to title, destroyApp on the MIDlet, or reset the level).
                    if (GameCanvas.menuPage == 3) {
                        if (selIdx == 1) {
                            GameCanvas.openMenuPage(-1, -1, 0);
                            continue;
                        }
                        GameCanvas.quitToTitle(true);
                        continue;
                    }
                    if (GameCanvas.menuPage == 4) {
                        if (selIdx == 1) {
                            GameCanvas.openMenuPage(-1, -1, 0);
                            continue;
                        }
                        GloftRR07.instance.destroyApp(true);
                        continue;
                    }
                    if (GameCanvas.menuPage == 6) {
                        if (selIdx == 1) {
                            GameCanvas.openMenuPage(-1, -1, 0);
                            continue;
                        }
                        GameCanvas.resetLevel();
                    }
                    continue;
                }

                case 21:
                    // Back to the root page or close the menu
                    if (GameCanvas.menuPage != -1) {
                        // Back goes up one level: from a sub-page to the root, and from the root
                        // it closes the menu.
                        GameCanvas.openMenuPage(-1, -1, 0);
                        continue;
                    }
                    GameCanvas.closeMenu();
                    continue;

                // Up is ignored on page 2; elsewhere the cursor wraps from the first item to the
                // last.
                case 24:
                case 32:
                    // Previous item
                    if (GameCanvas.menuPage == 2) {
                        continue;
                    }
                    GameCanvas.selection--;
                    if (GameCanvas.selection < 0) {
                        GameCanvas.selection = itemCount - 1;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                case 26:
                case 33:
                    // Toggle option / previous page
                    if (GameCanvas.menuPage != 2 && GameCanvas.menuPage != 1) {
                        continue;
                    }
                    // Left and right both flip option number selection on page 1. Turning option 0
                    // on plays a sound as feedback.
                    if (GameCanvas.menuPage == 1) {
                        GameCanvas.setOption(0 + GameCanvas.selection, !GameCanvas.isOptionEnabled(0 + GameCanvas.selection));
                        if (GameCanvas.selection == 0 && GameCanvas.isOptionEnabled(0)) {
                            GloftRR07.playSound(0, 9);
                        }
                        GameCanvas.needsRepaint = true;
                        continue;
                    }
                    // On page 2, left moves back one help page but stops at 0 without a page
                    // change.
                    GameCanvas.selection--;
                    if (GameCanvas.selection < 0) {
                        GameCanvas.selection = 0;
                    } else {
                        GameCanvas.changeHelpPage(-1, false);
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                case 28:
                case 36:
                    // Toggle option / next page
                    if (GameCanvas.menuPage != 2 && GameCanvas.menuPage != 1) {
                        continue;
                    }
                    if (GameCanvas.menuPage == 1) {
                        GameCanvas.setOption(0 + GameCanvas.selection, !GameCanvas.isOptionEnabled(0 + GameCanvas.selection));
                        if (GameCanvas.selection == 0 && GameCanvas.isOptionEnabled(0)) {
                            GloftRR07.playSound(0, 9);
                        }
                        GameCanvas.needsRepaint = true;
                        continue;
                    }
                    if (!GameCanvas.changeHelpPage(1, false)) {
                        GameCanvas.selection++;
                    }
                    if (GameCanvas.changeHelpPage(1, true)) {
                        GameCanvas.selection--;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                case 30:
                case 37:
                    // Next item
                    if (GameCanvas.menuPage == 2) {
                        continue;
                    }
                    // Down wraps from the last item to the first, using the count read before the
                    // loop.
                    GameCanvas.selection++;
                    if (GameCanvas.selection > itemCount - 1) {
                        GameCanvas.selection = 0;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                default:
                    continue;
            }
        }
    }

    // =========================================================================
    //  Draw Striped Background
    //  Draws a horizontal line on every other row over the full screen.
    // =========================================================================
    public static final void drawStripedBackground(boolean darkMode) {
        // Horizontal lines on odd rows 1..219 over the 176x220 area, then the title overlay on
        // top.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        GameCanvas.graphics.setColor(0x646464);
        for (int y = 0; y < 110; y++) {
            GameCanvas.graphics.drawLine(0, 2 * y + 1, GameCanvas.SCREEN_W, 2 * y + 1);
        }
        GameCanvas.drawTitleOverlay();
    }

    public static final void drawMenu() throws Exception {
        // Draws only when needsRepaint is set and clears it at the end, so the menu is not
        // repainted every frame.
        if (!GameCanvas.needsRepaint) {
            return;
        }

        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);

        // Top and bottom white bands
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect(0, 0x35, GameCanvas.SCREEN_W, 2);
        GameCanvas.graphics.fillRect(0, 0x96, GameCanvas.SCREEN_W, 2);

        // Dark edge lines
        GameCanvas.graphics.setColor(5513986);
        GameCanvas.graphics.drawLine(0, 0x37, GameCanvas.SCREEN_W, 0x37);
        GameCanvas.graphics.drawLine(0, 149, GameCanvas.SCREEN_W, 149);

        // Background body for menu content
        GameCanvas.graphics.setColor(16297984);
        // The orange body fills y 56..148, between the bands drawn above.
        GameCanvas.graphics.fillRect(0, 0x38, GameCanvas.SCREEN_W, 0x005d);

        if (GameCanvas.menuPage == -1) {
            GameCanvas.drawMainMenu();
        } else {
            // Page title
            GameCanvas.fonts[0x3].drawText(GameCanvas.graphics, GameCanvas.getString(1), 0xad, 0x33, 0x28, 0x2);

            // Page 1 is options and page 2 help; 3, 4 and 6 are confirmation pages with their own
            // string ids. Other pages draw only the title.
            switch (GameCanvas.menuPage) {
                case 1:
                    GameCanvas.drawOptionsMenu();
                    break;

                case 2:
                    GameCanvas.drawHelpMenu();
                    break;

                case 3:
                    GameCanvas.drawConfirmPage(0x10, 0x0a);
                    break;

                case 4:
                    GameCanvas.drawConfirmPage(0x11, 11);
                    break;

                case 6:
                    GameCanvas.drawConfirmPage(0x11, 5);
                    break;

                default:
                    break;
            }
        }

        GameCanvas.needsRepaint = false;
    }

    // =========================================================================
    //  Menu Action Handler
    //  Switches the front-end to the screen for the given action;
    //  a negative action reopens the current screen.
    // =========================================================================
    public static final void handleMenuAction(int action) {
        // A negative action reopens the current screen without running any set-up.
        if (action < 0) {
            GameCanvas.openScreen(GameCanvas.screenId);
            return;
        }
        switch (action) {
            case 0:
                // The cursor defaults to 0 when a saved season exists, otherwise to 1.
                GameCanvas.selection = GameCanvas.hasSave ? 0 : 1;
                GameCanvas.resumeFlag = false;
                switch (GameCanvas.screenId) {
                    case 1:
                        GameCanvas.titleString = GameCanvas.titleStringsA[GameCanvas.screenChoice];
                        break;
                    case 2:
                        // titleStringsB is indexed from screenChoice 5, matching handleMenuInput,
                        // which sets screenChoice = selection + 5 on screen 2.
                        GameCanvas.titleString = GameCanvas.titleStringsB[GameCanvas.screenChoice - 5];
                        break;
                    default:
                        break;
                }
                GameCanvas.backgroundId = -1;
                GameCanvas.detailMode = 1;
                GameCanvas.setSoftKeys(0x11, 0x12);
                return;
            case 1:
                // Team grid set-up: the roster is the chosen competition's list, or all teams on
                // screen 0. Rows are ceil(length/32); example: 73 teams gives 2 full rows plus 9
                // left over, so 3 rows.
                GameCanvas.backgroundId = 0x50;
                if (GameCanvas.screenId != 0) {
                    GameHelpers.loadRoster(GameCanvas.screenChoice);
                } else {
                    GameHelpers.loadRoster(-1);
                }
                GameCanvas.gridRow = 0;
                GameCanvas.gridCol = 0;
                GameCanvas.gridRows = GameCanvas.roster.length / 32;
                GameCanvas.gridIndex = 0;
                if (GameCanvas.roster.length % 32 > 0) {
                    GameCanvas.gridRows++;
                }
                GameCanvas.backgroundId = 0x50;
                GameCanvas.previewTeam = GameCanvas.homeTeam;
                if (GameCanvas.screenId != 0) {
                    // Competition screens take the team under the starting cursor and clear the
                    // away team, so confirm later picks one at random; screen 0 keeps its previous
                    // choice.
                    GameCanvas.homeTeam = GameCanvas.roster[0];
                    GameCanvas.awayTeam = -1;
                }
                GameCanvas.pickingAway = false;
                GameCanvas.menuLabels = GameCanvas.setupLabels;
                GameCanvas.roundIndex = 0;
                GameCanvas.shownRound = -1;
                GameCanvas.detailMode = 1;
                GameCanvas.setSoftKeys(0x11, 0x12);
                return;
            case 2:
                // Head-to-head set-up: both sides human, match state reset, cursor at the top.
                GameCanvas.homeHuman = true;
                GameCanvas.awayHuman = true;
                Unit.resetAll();
                GameCanvas.selection = 0;
                GameCanvas.backgroundId = 0x50;
                GameCanvas.setSoftKeys(0x11, 0x12);
                return;
            case 3:
                // Starts the round timer, then advances the tournament only if this round has not
                // been shown yet (roundIndex != shownRound).
                GloftRR07.playSound(0, 1);
                GameCanvas.timerEnd = (int) GameCanvas.clock + GameCanvas.timerDuration;
                GameCanvas.timerRunning = true;
                GameCanvas.animating = true;
                if (GameCanvas.roundIndex > 0) {
                    GameCanvas.detailMode = 1;
                } else {
                    GameCanvas.detailMode = 0;
                }
                if (GameCanvas.roundIndex == GameCanvas.shownRound) {
                    return;
                }
                // Round 0 builds the tournament; later rounds first simulate the previous round,
                // update the standings and advance it.
                if (GameCanvas.roundIndex == 0) {
                    GameHelpers.initTournament(GameCanvas.screenChoice, GameCanvas.homeTeam, GameCanvas.roster, GameCanvas.screenChoice != 0);
                    GameCanvas.teamIndex = GameCanvas.indexOfTeam(GameCanvas.homeTeam);
                    GameCanvas.shownRound = GameCanvas.roundIndex;
                    GameCanvas.selectedGroup = GameCanvas.findPlayerGroup();
                } else {
                    GameCanvas.playRound(GameCanvas.roundIndex - 1);
                    GameCanvas.updateStandings();
                    GameCanvas.advanceRound(GameCanvas.roundIndex - 1);
                    GameCanvas.shownRound = GameCanvas.roundIndex;
                }

                GameHelpers.loadRound(GameCanvas.roundIndex);
                // On the first knockout round, the bracket is seeded from the standings, so the
                // fixtures are loaded again from the seeded bracket.
                if (GameCanvas.bracketSize != 0 && GameCanvas.roundIndex == GameCanvas.groupRounds()) {
                    GameHelpers.seedFromStandings();
                    GameHelpers.loadRound(GameCanvas.roundIndex);
                }

                GameCanvas.homeFirst = !GameCanvas.isHomeFixture(GameCanvas.roundIndex, GameCanvas.slotOfTeam(GameCanvas.homeTeam));
                GameCanvas.homeFirst = true;
                GameCanvas.findFixture();
                // knockoutRound counts from 1 at the first knockout round and is 0 during the
                // group stage.
                if (GameCanvas.roundIndex >= GameCanvas.groupRounds()) {
                    GameCanvas.knockoutRound = GameCanvas.roundIndex + 1 - GameCanvas.groupRounds();
                } else {
                    GameCanvas.knockoutRound = 0;
                }
                // The season is saved after every round except the first.
                if (GameCanvas.roundIndex > 0) {
                    GameHelpers.saveRecord();
                }

                // opponentIndex -1 means no fixture for the user's team; the team ids are then
                // left as they were.
                if (GameCanvas.opponentIndex != -1) {
                    GameCanvas.homeTeam = GameCanvas.teams[GameCanvas.teamIndex];
                    GameCanvas.awayTeam = GameCanvas.teams[GameCanvas.opponentIndex];
                }
                GameCanvas.standingsScroll = 0;
                GameCanvas.fixturesScroll = 0;
                GameCanvas.standingsPage = 1;
                GameCanvas.fixturesPage = 1;
                GameCanvas.groupCursor = GameCanvas.startGroup;
                GameCanvas.titleOffset = -48;
                if (GameCanvas.screenId == 2) {
                    GameCanvas.titleString = GameCanvas.titleStringsB[GameCanvas.screenChoice - 5];
                } else {
                    GameCanvas.titleString = GameCanvas.titleStringsA[GameCanvas.screenChoice];
                }
                GameCanvas.backgroundId = -1;
                GameCanvas.setSoftKeys(0x11, 0x12);
                return;
            case 4:
                GameCanvas.backgroundId = 0x51;
                // animFrame restarts the figure animation drawn by drawTeamSelect.
                GameCanvas.animFrame = 0;
                GameCanvas.needsRepaint = true;
                GameCanvas.setSoftKeys(0x13, 0x12);
                return;
            case 5:
                GameCanvas.selection = 0;
                GameCanvas.timeIndex = 0;
                GameCanvas.matchMinutes = GameCanvas.timeOptions[GameCanvas.timeIndex];
                GameCanvas.difficulty = 0;
                GameCanvas.ruleToggle = false;
                GameCanvas.extraToggle = true;
                GameCanvas.animating = true;
                GameCanvas.titleOffset = -48;
                GameCanvas.menuLabels = GameCanvas.matchLabels;
                GameCanvas.backgroundId = 0x52;
                // Competition screens 1 and 2 also prepare the current round.
                if (GameCanvas.screenId == 1 || GameCanvas.screenId == 2) {
                    GameCanvas.prepareRound(GameCanvas.roundIndex);
                }
                GameCanvas.setSoftKeys(0x14, 0x12);
                return;
            case 8:
                Unit.resetAll();
                GameCanvas.titleString = 287;
                GameCanvas.setSoftKeys(-1, 0x12);
                return;
            case 9:
                GameCanvas.selection = 1;
                GameCanvas.titleString = 467;
                GameCanvas.backgroundId = -1;
                GameCanvas.setSoftKeys(0x11, 0x12);
                return;
            default:
                return;
        }
    }

    // =========================================================================
    //  Draw Hexagon Outline
    //  Draws a six-axis outline centred at (cx, cy); each axis length is a
    //  team or player rating scaled by radius. Corner points are stored in
    //  GameCanvas.hexX/hexY[slot].
    // =========================================================================
    public static final void drawHexagon(int cx, int cy, int radius, int team,
            boolean useRatings, int slot, int color) {
        // useRatings selects team stats 10-15, otherwise player stats 1-6, each converted by
        // statToRadius. axis0..axis5 are the stat lengths of corners 0..5.
        int axis0 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 10))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 1));
        int axis5 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 13))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 4));
        int axis3 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 11))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 2));
        int axis1 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 12))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 3));
        int axis4 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 14))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 5));
        int axis2 = useRatings ? GameCanvas.statToRadius(GameCanvas.teamRating(team, 15))
                : GameCanvas.statToRadius(GameCanvas.teamSkill(team, 6));

        // Compute the 6 corners of the hexagon
        GameCanvas.hexX[slot][0] = cx;
        // Corners 0 and 3 lie straight above and below at stat*radius. The four side corners scale
        // the same product by hexCos/hexSin in 8.8 (>>8).
        GameCanvas.hexY[slot][0] = cy - axis0 * radius;
        GameCanvas.hexX[slot][1] = cx + (axis1 * radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexY[slot][1] = cy - (axis1 * radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexX[slot][2] = cx + (axis2 * radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexY[slot][2] = cy + (axis2 * radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexX[slot][3] = cx;
        GameCanvas.hexY[slot][3] = cy + axis3 * radius;
        GameCanvas.hexX[slot][4] = cx - (axis4 * radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexY[slot][4] = cy + (axis4 * radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexX[slot][5] = cx - (axis5 * radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexY[slot][5] = cy - (axis5 * radius * GameCanvas.hexSin >> 8);

        GameCanvas.graphics.setColor(color);
        // (v + 1) modulo the corner count joins the last corner back to corner 0. The length of
        // hexX[0] sets how many corners are drawn.
        for (int v = 0; v < GameCanvas.hexX[0].length; v++) {
            GameCanvas.graphics.drawLine(
                    GameCanvas.hexX[slot][v % GameCanvas.hexX[0].length],
                    GameCanvas.hexY[slot][v % GameCanvas.hexX[0].length],
                    GameCanvas.hexX[slot][(v + 1) % GameCanvas.hexX[0].length],
                    GameCanvas.hexY[slot][(v + 1) % GameCanvas.hexX[0].length]);
        }
    }

    public static final void drawRatingChart(byte colorA, int cx, int cy, int radius,
            boolean fill, int font) throws Exception {
        // Fills hexX/hexY slot 0 with a regular hexagon in the same corner order as drawHexagon,
        // replacing any stat shape stored there.
        GameCanvas.hexX[0][3] = cx;
        GameCanvas.hexX[0][0] = cx;
        GameCanvas.hexY[0][0] = cy - radius;
        GameCanvas.hexX[0][1] = cx + (radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexX[0][2] = cx + (radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexY[0][1] = cy - (radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexY[0][5] = cy - (radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexY[0][2] = cy + (radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexY[0][4] = cy + (radius * GameCanvas.hexSin >> 8);
        GameCanvas.hexY[0][3] = cy + radius;
        GameCanvas.hexX[0][4] = cx - (radius * GameCanvas.hexCos >> 8);
        GameCanvas.hexX[0][5] = cx - (radius * GameCanvas.hexCos >> 8);

        // The six labels sit 6 pixels above the top corners and 6 below the bottom ones, nudged 1
        // pixel outward at the sides.
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(89), GameCanvas.hexX[0][0] + 0, GameCanvas.hexY[0][0] - 6, 0x03, 0x2);
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(90), GameCanvas.hexX[0][1] + 1, GameCanvas.hexY[0][1] - 6, 0x06, 0x2);
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(0x5b), GameCanvas.hexX[0][2] + 1, GameCanvas.hexY[0][2] + 6, 0x06, 0x2);
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(0x5c), GameCanvas.hexX[0][3] + 0, GameCanvas.hexY[0][3] + 6, 0x03, 0x2);
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(0x5d), GameCanvas.hexX[0][4] - 1, GameCanvas.hexY[0][4] + 6, 0x0a, 0x2);
        GameCanvas.fonts[font].drawText(GameCanvas.graphics, GameCanvas.getString(0x5e), GameCanvas.hexX[0][5] - 1, GameCanvas.hexY[0][5] - 6, 0x0a, 0x2);

        GameCanvas.graphics.setColor(3824177);
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        // Fan from corner 0: triangles (0,1,2), (0,2,3), (0,3,4) and (0,4,5) fill the whole
        // hexagon.
        for (int v = 1; v < GameCanvas.hexX[0].length - 1; v++) {
            GameCanvas.fillTriangle(GameCanvas.graphics, GameCanvas.hexX[0][0], GameCanvas.hexY[0][0],
                    GameCanvas.hexX[0][v], GameCanvas.hexY[0][v],
                    GameCanvas.hexX[0][v + 1], GameCanvas.hexY[0][v + 1]);
        }

        // The outline radius is rounded down to a multiple of 6; example: radius 40 gives 36.
        drawHexAxes(colorA, cx, cy, (radius / 6) * 6, fill);
        GameCanvas.graphics.setColor(12566975);
    }

    public static final void drawHexAxes(byte colorA, int cx, int cy, int radius, boolean fill) {
        // Local corner arrays, so the shapes stored in hexX/hexY are left alone.
        int[] px = new int[6];
        int[] py = new int[6];

        px[3] = cx;
        px[0] = cx;
        py[0] = cy - radius;
        px[1] = cx + (radius * GameCanvas.hexCos >> 8);
        px[2] = cx + (radius * GameCanvas.hexCos >> 8);
        py[1] = cy - (radius * GameCanvas.hexSin >> 8);
        py[5] = cy - (radius * GameCanvas.hexSin >> 8);
        py[2] = cy + (radius * GameCanvas.hexSin >> 8);
        py[4] = cy + (radius * GameCanvas.hexSin >> 8);
        py[3] = cy + radius;
        px[4] = cx - (radius * GameCanvas.hexCos >> 8);
        px[5] = cx - (radius * GameCanvas.hexCos >> 8);

        GameCanvas.graphics.setColor(12566975);
        // A rectangle of width and height 0 covers a single pixel at the centre.
        GameCanvas.graphics.drawRect(cx, cy, 0, 0);

        // Dots at nine evenly spaced points along each axis
        for (int v = 0; v < px.length; v++) {
            // Start and end points are equal, so each drawLine plots one dot. The dots sit at 9/9,
            // 8/9 … 1/9 of the way to each corner, and s = 0 lands on the corner itself.
            for (int s = 0; s < 9; s++) {
                int x1 = cx + (px[v] - cx) * (9 - s) / 9;
                int y1 = cy + (py[v] - cy) * (9 - s) / 9;
                int x2 = cx + (px[v] - cx) * (9 - s) / 9;
                int y2 = cy + (py[v] - cy) * (9 - s) / 9;
                GameCanvas.graphics.drawLine(x1, y1, x2, y2);
            }
        }
    }

    // =========================================================================
    //  Draw Main Screen
    //  Renders the current front-end screen (GameCanvas.screenId).
    // =========================================================================
    public static final void drawScreen() throws Exception {
        // Returns when neither a full redraw nor animation is pending. When only animating, the
        // background is not cleared and the screens repaint just their animated parts.
        if (!GameCanvas.needsRepaint && !GameCanvas.animating) {
            return;
        }

        if (GameCanvas.needsRepaint) {
            // Clear screen to white background
            GameCanvas.graphics.setColor(0xffffff);
            GameCanvas.graphics.fillRect(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);

            GameCanvas.drawTitle(GameCanvas.titleString, -1);
        }

        switch (GameCanvas.screenId) {
            case 0:
                if (GameCanvas.needsRepaint) {
                    GameCanvas.graphics.setColor(0x404040);
                    GameCanvas.graphics.fillRect(0, 0x54, GameCanvas.SCREEN_W, 0x0d);
                    GameCanvas.bannerSprite.drawFrame(GameCanvas.graphics, 0x01, 0x58, 0x54, 0x00, 0x00, 0x00);
                    GameCanvas.logoSprite.drawFrame(GameCanvas.graphics, 0x00, 0x58, 0x54, 0x00, 0x00, 0x00);
                    // Left and right team panels
                    GameCanvas.drawTeamPanel(GameCanvas.homeTeam, 0, 76, 60, 30, true, false);
                    GameCanvas.drawTeamPanel(GameCanvas.awayTeam, 133, 76, 60, 30, false, false);
                    // Two menu rows, 20px apart
                    int cursorY = 166 + 20 * GameCanvas.selection;
                    GameCanvas.graphics.setColor(550952);
                    GameCanvas.graphics.fillRect(0, 0xa0, GameCanvas.SCREEN_W, 0x0c);
                    GameCanvas.graphics.fillRect(0, 0xb4, GameCanvas.SCREEN_W, 0x0c);
                    GameCanvas.barSprite.drawFrame(GameCanvas.graphics, 0x00, 0x58, 0xa6, 0x00, 0x00, 0x00);
                    GameCanvas.barSprite.drawFrame(GameCanvas.graphics, 0x00, 0x58, 0xba, 0x00, 0x00, 0x00);
                    // Highlight for the selected row
                    GameCanvas.graphics.setColor(1075424);
                    GameCanvas.graphics.fillRect(0, cursorY - 6, GameCanvas.SCREEN_W, 0x0c);
                    GameCanvas.highlightSprite.drawFrame(GameCanvas.graphics, 0x00, 0x58, cursorY, 0x00, 0x00, 0x00);
                    // Row labels
                    GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x1e), 0x58, 0xa6, 3, 2);
                    GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x4f), 0x58, 0xba, 3, 2);
                    GameCanvas.needsRepaint = false;
                }
                return;

            case 1:
                if (GameCanvas.needsRepaint) {
                    // Label rows are 16 pixels apart from y 52. The selected row uses the
                    // highlight sprite and indents its text by 5 pixels.
                    for (int i = 0; i < GameCanvas.menuLabels.length; i++) {
                        if (i != GameCanvas.selection) {
                            GameCanvas.barSprite.drawFrame(GameCanvas.graphics, 0x01, 0x7f, 0x34 + i * 0x10, 0x01, 0x00, 0x00);
                        } else {
                            GameCanvas.highlightSprite.drawFrame(GameCanvas.graphics, 0x01, 0x65, 0x34 + i * 0x10, 0x01, 0x00, 0x00);
                        }
                        GameCanvas.fonts[2].drawText(GameCanvas.graphics,
                                GameCanvas.getString(GameCanvas.menuLabels[i]),
                                0x02 + (i != GameCanvas.selection ? 0x00 : 0x05),
                                0x34 + i * 0x10 + 6,
                                0x06, 0x02);
                    }
                    GameCanvas.needsRepaint = false;
                }
                if (GameCanvas.animating) {
                    // The scroll hint is redrawn every animating frame, even without a full
                    // redraw.
                    GameCanvas.drawScrollHint(0x9a + GameCanvas.selection, 0xa2);
                }
                return;

            case 2:
                if (GameCanvas.needsRepaint) {
                    for (int i = 0; i < GameCanvas.menuLabels.length; i++) {
                        if (i != GameCanvas.selection) {
                            GameCanvas.barSprite.drawFrame(GameCanvas.graphics, 0x01, 0x7f, 0x34 + i * 0x10, 0x01, 0x00, 0x00);
                        } else {
                            GameCanvas.highlightSprite.drawFrame(GameCanvas.graphics, 0x01, 0x65, 0x34 + i * 0x10, 0x01, 0x00, 0x00);
                        }
                        GameCanvas.fonts[2].drawText(GameCanvas.graphics,
                                GameCanvas.getString(GameCanvas.menuLabels[i]),
                                0x02 + (i != GameCanvas.selection ? 0x00 : 0x05),
                                0x34 + i * 0x10 + 6,
                                0x06, 0x02);
                    }
                    GameCanvas.needsRepaint = false;
                }
                if (GameCanvas.animating) {
                    GameCanvas.drawScrollHint(0x9f + GameCanvas.selection, 0xa2);
                }
                return;

            case 3:
                GameCanvas.drawHelpPage();
                return;

            case 4:
                GameCanvas.drawOptionsScreen();
                return;

            case 5:
                GameHelpers.drawCredits();
                return;

            case 6:
                GameCanvas.drawQuitScreen();
                return;

            default:
                return;
        }
    }

    // =========================================================================
    //  Front-End Menu Input
    //  Key handling for the list screens (GameCanvas.screenId).
    // =========================================================================
    public static final int handleMenuInput() throws Exception {
        while (GameCanvas.nextKeyEvent()) {
            switch (GameCanvas.keyEvent) {
                case 0x02:
                case 0x0a: {
                    // The help screen (3) ignores up and down; it pages with left and right
                    // instead.
                    if (GameCanvas.screenId == 0x03) {
                        continue;
                    }
                    // The cursor wraps, then listScroll keeps its 16-pixel row visible: the row's
                    // top is kept at or below 0, and its bottom plus the banner height at or above
                    // 204. Example: selection 9 past the bottom gives listScroll 204 - 212 - 1 =
                    // -9.
                    int maxRow = GameCanvas.menuItemCount() - 1;
                    GameCanvas.selection--;
                    if (GameCanvas.selection < 0) {
                        GameCanvas.selection = maxRow;
                    }
                    if (16 * GameCanvas.selection + GameCanvas.listScroll < 0) {
                        GameCanvas.listScroll = -16 * GameCanvas.selection;
                    } else if (16 * (GameCanvas.selection + 1) + 52 + GameCanvas.listScroll + GameCanvas.bannerSprite.heights[0] > 204) {
                        GameCanvas.listScroll = 204 - (16 * (GameCanvas.selection + 1) + 52) - 1;
                    }
                    GameCanvas.needsRepaint = true;
                    GameCanvas.animating = true;
                    continue;
                }

                case 0x08:
                case 0x0f: {
                    if (GameCanvas.screenId == 0x03) {
                        continue;
                    }
                    int maxRow = GameCanvas.menuItemCount() - 1;
                    // Same wrap and scroll rules as up, with the bottom edge checked first.
                    GameCanvas.selection++;
                    if (GameCanvas.selection > maxRow) {
                        GameCanvas.selection = 0;
                    }
                    if (16 * (GameCanvas.selection + 1) + 52 + GameCanvas.listScroll + GameCanvas.bannerSprite.heights[0] > 204) {
                        GameCanvas.listScroll = 204 - (16 * (GameCanvas.selection + 1) + 52) - 1;
                    } else if (16 * GameCanvas.selection + GameCanvas.listScroll < 0) {
                        GameCanvas.listScroll = -16 * GameCanvas.selection;
                    }
                    GameCanvas.needsRepaint = true;
                    GameCanvas.animating = true;
                    continue;
                }

                case 0x14:
                case 0x1b:
                case 0x27:
                    // Confirm is ignored on the help and options screens.
                    if (GameCanvas.screenId == 0x03 || GameCanvas.screenId == 0x04) {
                        continue;
                    }
                    if (GameCanvas.screenId == 0x06) {
                        // Quit screen: item 0 calls destroyApp on the MIDlet, any other item goes
                        // back.
                        if (GameCanvas.selection == 0x00) {
                            GloftRR07.instance.destroyApp(true);
                        } else {
                            GameCanvas.goBack();
                        }
                    } else if (GameCanvas.screenId != 0x05) {
                        if (GameCanvas.screenId == 0x04) {
                            boolean isToggle = (GameCanvas.menuLabels[(GameCanvas.selection << 1) + 1] == 1);
                            if (!isToggle) {
                                GameCanvas.screenId = 0x03;
                                GameCanvas.openScreen(GameCanvas.screenId);
                            } else {
                                GameCanvas.goBack();
                            }
                            GameCanvas.needsRepaint = true;
                        } else {
                            // Screen 2 lists the competitions numbered from 5 upward.
                            if (GameCanvas.screenId == 0x02) {
                                GameCanvas.screenChoice = GameCanvas.selection + 0x05;
                            } else {
                                GameCanvas.screenChoice = GameCanvas.selection;
                            }
                            if (GameCanvas.screenId == 0x02 || GameCanvas.screenId == 0x01) {
                                // A saved season resumes at the action it was saved at. Without
                                // one, the team grid (action 1) opens with detailMode 1.
                                GameCanvas.hasSave = GameCanvas.hasSavedSeason(GameCanvas.screenChoice);
                                if (GameCanvas.hasSave) {
                                    GameCanvas.pendingAction = GameCanvas.savedScreenAction();
                                    GameHelpers.handleMenuAction(GameCanvas.pendingAction);
                                } else {
                                    GameCanvas.pendingAction = 1;
                                    GameCanvas.detailMode = 1;
                                    GameHelpers.handleMenuAction(GameCanvas.pendingAction);
                                }
                            }
                            if (GameCanvas.screenId != 0x02 && GameCanvas.screenId != 0x01) {
                                GameCanvas.selection = 0;
                            }
                            GameCanvas.titleOffset = 0;
                            GameCanvas.needsRepaint = true;
                            GameCanvas.animating = true;
                        }
                    }

                    // Commits the selection and plays the confirm sound on every screen except 5,
                    // 6 and -1. If the sound started, it waits 500 ms.
                    if (GameCanvas.screenId != 0x05 && GameCanvas.screenId != 0x06 && GameCanvas.screenId != -1) {
                        GameCanvas.commitSelection();
                        if (GloftRR07.playSound(0, 2)) {
                            Thread.sleep(500);
                        }
                    }
                    continue;

                case 0x15:
                    GameCanvas.goBack();
                    continue;

                case 0x1a:
                case 0x21:
                    // Help screen: left and right move through pages, clamped at 0 and at
                    // helpPages.length/2 - 1, since helpPages is read two entries per page.
                    if (GameCanvas.screenId == 0x03) {
                        GameCanvas.selection--;
                        if (GameCanvas.selection < 0) {
                            GameCanvas.selection = 0;
                        }
                        GameCanvas.needsRepaint = true;
                        continue;
                    }
                    if (GameCanvas.screenId == 0x04) {
                        // On the options screen, menuLabels holds (label, type) pairs and type 1
                        // marks a toggle. Only items 0 and 1 flip options 0 and 1, and flipping
                        // option 0 plays the confirm sound.
                        boolean isToggle = (GameCanvas.menuLabels[(GameCanvas.selection << 1) + 1] == 1);
                        if (isToggle) {
                            if (GameCanvas.selection == 0x00) {
                                GameCanvas.setOption(0x00, !GameCanvas.isOptionEnabled(0x00));
                                if (GloftRR07.playSound(0, 2)) {
                                    Thread.sleep(500);
                                }
                            } else if (GameCanvas.selection == 0x01) {
                                GameCanvas.setOption(0x01, !GameCanvas.isOptionEnabled(0x01));
                            }
                        }
                        GameCanvas.needsRepaint = true;
                    }
                    continue;

                case 0x1c:
                case 0x24:
                    if (GameCanvas.screenId == 0x03) {
                        GameCanvas.selection++;
                        if (GameCanvas.selection > (GameCanvas.helpPages.length >> 1) - 1) {
                            GameCanvas.selection = (GameCanvas.helpPages.length >> 1) - 1;
                        }
                        GameCanvas.needsRepaint = true;
                        continue;
                    }
                    if (GameCanvas.screenId == 0x04) {
                        boolean isToggle = (GameCanvas.menuLabels[(GameCanvas.selection << 1) + 1] == 1);
                        if (isToggle) {
                            if (GameCanvas.selection == 0x00) {
                                GameCanvas.setOption(0x00, !GameCanvas.isOptionEnabled(0x00));
                                if (GloftRR07.playSound(0, 2)) {
                                    Thread.sleep(500);
                                }
                            } else if (GameCanvas.selection == 0x01) {
                                GameCanvas.setOption(0x01, !GameCanvas.isOptionEnabled(0x01));
                            }
                        }
                        GameCanvas.needsRepaint = true;
                    }
                    continue;

                default:
                    continue;
            } // end switch(key)
        } // end while
        return 0;
    }

    // =========================================================================
    //  Team Grid Input
    //  Moves the cursor over the 32-column team grid; confirm picks the home
    //  team first, then the away team, then starts the match.
    // =========================================================================
    public static final int handleGridInput() throws Exception {
        while (GameCanvas.nextKeyEvent()) {
            // moved drives each retry loop. While picking away, a move that lands on the home team
            // is repeated, so the away team can never equal the home team.
            boolean moved = false;
            switch (GameCanvas.keyEvent) {
                case 0x02:
                case 0x0a:
                    while (!moved) {
                        // This key moves the column back 8 within 0..31, wrapping; gridIndex is
                        // row*32 + column.
                        GameCanvas.gridCol -= 8;
                        if (GameCanvas.gridCol < 0) {
                            GameCanvas.gridCol += 32;
                        }
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                        moved = true;
                        if (GameCanvas.pickingAway) {
                            // While picking away, a cell holding the home team, or a cell past the
                            // roster end when the home team is the last entry, forces another
                            // step. Near the start the column jumps 16 further so the loop can
                            // leave that cell.
                            if (GameCanvas.gridIndex <= GameCanvas.roster.length - 1
                                    || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1]) {
                                if ((GameCanvas.gridIndex > GameCanvas.roster.length - 1
                                        && GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1])
                                        || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.gridIndex]) {
                                    moved = false;
                                    if (GameCanvas.gridIndex - 8 < 0) {
                                        GameCanvas.gridCol += 16;
                                    }
                                }
                            } else {
                                moved = true;
                            }
                        }
                    }
                    // Past the roster end the column moves back by 24 (-32 + 8) to a filled cell.
                    if (GameCanvas.gridIndex > GameCanvas.roster.length - 1) {
                        GameCanvas.gridCol -= 32;
                        GameCanvas.gridCol += 8;
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                    }
                    GameCanvas.needsRepaint = true;
                    break;

                case 0x04:
                case 0x0b:
                    while (!moved) {
                        // Left steps one cell, rolling to column 31 of the previous row. At the
                        // first cell it stays put, or moves to cell 1 when cell 0 is the home team
                        // during away picking.
                        GameCanvas.gridCol--;
                        if (GameCanvas.gridCol < 0) {
                            GameCanvas.gridRow--;
                            if (GameCanvas.gridRow < 0) {
                                GameCanvas.gridRow = 0;
                                GameCanvas.gridCol = 0;
                                if (GameCanvas.pickingAway && GameCanvas.homeTeam == GameCanvas.roster[0]) {
                                    GameCanvas.gridCol = 1;
                                }
                            } else {
                                GameCanvas.gridCol = 31;
                            }
                        }
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                        // previewTeam steps with the cursor, wrapped by menuLabels.length.
                        GameCanvas.previewTeam = GameCanvas.wrapIndex(--GameCanvas.previewTeam, GameCanvas.menuLabels.length);
                        moved = true;
                        if (GameCanvas.pickingAway && GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.gridIndex]) {
                            moved = false;
                        }
                    }
                    // The team under the cursor becomes the current home or away pick immediately.
                    if (!GameCanvas.pickingAway) {
                        GameCanvas.homeTeam = GameCanvas.roster[GameCanvas.gridIndex];
                    } else {
                        GameCanvas.awayTeam = GameCanvas.roster[GameCanvas.gridIndex];
                    }
                    GameCanvas.needsRepaint = true;
                    break;

                case 0x06:
                case 0x0e:
                    while (!moved) {
                        // Right steps one cell, rolling into the next row. On the last row it
                        // stays on column 31, and a cell past the roster end is clamped to the
                        // last entry below.
                        GameCanvas.gridCol++;
                        if (GameCanvas.gridCol > 31) {
                            GameCanvas.gridRow++;
                            if (GameCanvas.gridRow > GameCanvas.gridRows - 1) {
                                GameCanvas.gridRow = GameCanvas.gridRows - 1;
                                GameCanvas.gridCol--;
                            } else {
                                GameCanvas.gridCol = 0;
                            }
                        }
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                        GameCanvas.previewTeam = GameCanvas.wrapIndex(++GameCanvas.previewTeam, GameCanvas.menuLabels.length);
                        moved = true;
                        if (GameCanvas.pickingAway) {
                            if (GameCanvas.gridIndex <= GameCanvas.roster.length - 1
                                    || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1]) {
                                if ((GameCanvas.gridIndex > GameCanvas.roster.length - 1
                                        && GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1])
                                        || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.gridIndex]) {
                                    moved = false;
                                    if (GameCanvas.gridIndex + 1 > GameCanvas.roster.length - 1) {
                                        GameCanvas.gridCol -= 2;
                                    }
                                }
                            } else {
                                moved = true;
                            }
                        }
                    }
                    if (GameCanvas.gridIndex > GameCanvas.roster.length - 1) {
                        GameCanvas.gridIndex = GameCanvas.roster.length - 1;
                        GameCanvas.gridCol--;
                    }
                    if (!GameCanvas.pickingAway) {
                        GameCanvas.homeTeam = GameCanvas.roster[GameCanvas.gridIndex];
                    } else {
                        GameCanvas.awayTeam = GameCanvas.roster[GameCanvas.gridIndex];
                    }
                    GameCanvas.needsRepaint = true;
                    break;

                case 0x08:
                case 0x0f:
                    while (!moved) {
                        // This key moves the column forward 8, with the same retry rules as the
                        // opposite key.
                        GameCanvas.gridCol += 8;
                        if (GameCanvas.gridCol > 31) {
                            GameCanvas.gridCol -= 32;
                        }
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                        moved = true;
                        if (GameCanvas.pickingAway) {
                            if (GameCanvas.gridIndex <= GameCanvas.roster.length - 1
                                    || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1]) {
                                if ((GameCanvas.gridIndex > GameCanvas.roster.length - 1
                                        && GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.roster.length - 1])
                                        || GameCanvas.homeTeam == GameCanvas.roster[GameCanvas.gridIndex]) {
                                    moved = false;
                                    if (GameCanvas.gridIndex + 8 > GameCanvas.roster.length - 1) {
                                        GameCanvas.gridCol -= 16;
                                    }
                                }
                            } else {
                                moved = true;
                            }
                        }
                    }
                    if (GameCanvas.gridIndex > GameCanvas.roster.length - 1) {
                        GameCanvas.gridCol -= 8;
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                    }
                    GameCanvas.needsRepaint = true;
                    break;

                case 0x14:
                case 0x1b:
                case 0x27:
                    // Confirm: the first press while picking home, with an away team already set,
                    // switches to away picking. When awayTeam is -1, away picking is skipped and a
                    // random team is chosen.
                    GloftRR07.playSound(0, 2);
                    Thread.sleep(500);
                    GloftRR07.playSound(0, 1);
                    GameCanvas.needsRepaint = true;
                    if (!GameCanvas.pickingAway && GameCanvas.awayTeam != -1) {
                        GameCanvas.gridRow = 0;
                        // The away cursor starts at cell 0, or at cell 1 when the home team id is
                        // 0.
                        if (GameCanvas.homeTeam != 0) {
                            GameCanvas.gridCol = 0;
                        } else {
                            GameCanvas.gridCol = 1;
                        }
                        GameCanvas.gridIndex = (GameCanvas.gridRow << 5) + GameCanvas.gridCol;
                        GameCanvas.pickingAway = true;
                        GameCanvas.previewTeam = GameCanvas.awayTeam;
                        break;
                    }
                    int[] buf = new int[5];
                    if (GameCanvas.awayTeam == -1) {
                        GameCanvas.awayTeam = GameCanvas.pickRandomTeam(buf);
                    }
                    // homeFirst decides which team is passed to startMatch first.
                    if (GameCanvas.homeFirst) {
                        GameCanvas.startMatch(GameCanvas.homeTeam, GameCanvas.awayTeam);
                    } else {
                        GameCanvas.startMatch(GameCanvas.awayTeam, GameCanvas.homeTeam);
                    }
                    Thread.sleep(500);
                    handleMenuAction(GameCanvas.nextScreenAction());
                    GameCanvas.selection = 0;
                    // Returns 1 once a match is started, -1 when leaving the grid, and 0
                    // otherwise.
                    return 0x01;

                case 0x15:
                    GameCanvas.needsRepaint = true;
                    // Back while picking away returns to home picking, with the cursor placed from
                    // the home team id.
                    if (GameCanvas.pickingAway) {
                        GameCanvas.pickingAway = false;
                        GameCanvas.gridRow = GameCanvas.homeTeam / 32;
                        GameCanvas.gridCol = GameCanvas.homeTeam % 32;
                        GameCanvas.gridIndex = GameCanvas.homeTeam;
                        GameCanvas.previewTeam = GameCanvas.homeTeam;
                        return 0;
                    }
                    // Without a saved season, back reopens the current screen with no choice. With
                    // one, home resets to 0 and the previous screen action runs.
                    if (!GameCanvas.hasSave) {
                        GameCanvas.screenChoice = -1;
                        GameCanvas.openScreen(GameCanvas.screenId);
                        GameCanvas.needsRepaint = true;
                        return -0x01;
                    }
                    GameCanvas.homeTeam = 0;
                    if (GameCanvas.screenId != 0) {
                        handleMenuAction(GameCanvas.previousScreenAction());
                    }
                    GameCanvas.selection = GameCanvas.hasSave ? 0 : 1;
                    return -0x01;

                default:
                    break;
            } // end switch(key)
        } // end while
        return 0x00;
    }

    // =========================================================================
    //  Build Round-Robin Pairing Schedule
    //  Fills schedule[] with team pairs (1-based) so that each of n teams
    //  meets every other team once: n-1 rounds of n/2 pairs.
    // =========================================================================
    public static final void buildSchedule(int n, int[] schedule) {
        // A null or too-short array is left untouched. n must be even: initTournament passes the
        // group size rounded up to even.
        if (schedule == null || schedule.length < (n - 1) * (n / 2)) {
            return;
        }

        // Circle method: team n is fixed and the others rotate. round cycles 1..n-1, k is the pair
        // position within the current round, and row counts rounds so the loop ends after n-1.
        int round = 1;
        int opponent = 1;
        int k = 1;
        int row = 0;
        int col = 0;

        for (int i = 0; i <= (n - 1) * (n / 2); i++) {
            if (round >= n) {
                round = 1;
            }
            if (k > n / 2) {
                k = 1;
            }
            // The first pair of a round sets team n against the value of round. The remaining
            // pairs pair successive round values with opponent counting down, wrapping from 1 to
            // n-1. For n 4 this gives (1,4)(2,3), (3,4)(1,2), (4,2)(3,1).
            if (k == 1) {
                row++;
                if (row > n - 1) {
                    return;
                }
                if (i == 1) {
                    opponent = n;
                } else {
                    opponent = round;
                }
                // The parity of (i-1)/(n/2) decides which side team n takes. Java truncates
                // -1/(n/2) to 0, so i 0 counts as even.
                if ((i - 1) / (n / 2) % 2 == 0) {
                    schedule[col] = round;
                    schedule[col + 1] = n;
                } else {
                    schedule[col] = n;
                    schedule[col + 1] = round;
                }
                col += 2;
            } else if (k > 1 && k <= n / 2) {
                if (opponent > 1) {
                    opponent--;
                } else {
                    opponent = n - 1;
                }
                schedule[col] = round;
                schedule[col + 1] = opponent;
                col += 2;
            }
            k++;
            round++;
        }
    }

    // =========================================================================
    //  Tournament Configuration Init
    //  Sets the tournament layout (team count, groups, legs, knockout size)
    //  for the given type, allocates the tables and copies in the team ids;
    //  if shuffle is set the ids are shuffled.
    // =========================================================================
    public static final void initTournament(int mode, int userTeam, int[] teamIds, boolean shuffle) {
        GameCanvas.userTeam = userTeam;
        // Each mode sets team count, groups, legs per pairing and knockout size, where 0 means no
        // knockout. Unlisted modes such as 4 keep the previous values.
        switch (mode) {
            case 0:
                GameCanvas.tournamentType = 0;
                GameCanvas.teamCount = 20;
                GameCanvas.groupCount = 4;
                GameCanvas.legs = 1;
                GameCanvas.bracketSize = 8;
                GameCanvas.roundIndex = 0;
                GameCanvas.seasonSetting = 5;
                break;
            case 1:
                GameCanvas.tournamentType = 1;
                GameCanvas.teamCount = 6;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 1;
                GameCanvas.bracketSize = 0;
                break;
            case 2:
                GameCanvas.tournamentType = 2;
                GameCanvas.teamCount = 3;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 3;
                GameCanvas.bracketSize = 0;
                break;
            case 3:
                GameCanvas.tournamentType = 3;
                GameCanvas.teamCount = 24;
                GameCanvas.groupCount = 6;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 8;
                break;
            case 5:
                GameCanvas.tournamentType = 5;
                GameCanvas.teamCount = 10;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 0;
                break;
            case 6:
                GameCanvas.tournamentType = 6;
                GameCanvas.teamCount = 10;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 0;
                break;
            case 7:
                GameCanvas.tournamentType = 7;
                GameCanvas.teamCount = 14;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 1;
                GameCanvas.bracketSize = 4;
                break;
            case 8:
                GameCanvas.tournamentType = 8;
                GameCanvas.teamCount = 14;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 4;
                break;
            case 9:
                GameCanvas.tournamentType = 9;
                GameCanvas.teamCount = 12;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 4;
                break;
            case 10:
                GameCanvas.tournamentType = 10;
                GameCanvas.teamCount = 11;
                GameCanvas.groupCount = 1;
                GameCanvas.legs = 2;
                GameCanvas.bracketSize = 0;
                break;
            default:
                break;
        }

        GameCanvas.roundIndex = 0;
        GameCanvas.difficultyLevel = 0;
        GameCanvas.seasonSetting = 5;
        GameCanvas.teams = new int[GameCanvas.teamCount];

        if (GameCanvas.bracketSize > 0) {
            GameCanvas.bracket = new int[GameCanvas.bracketSize * 2];
        }

        // results holds one packed int per group and knockout match, as counted by matchCount.
        GameCanvas.results = new int[GameCanvas.matchCount(GameCanvas.teamCount, GameCanvas.groupCount, GameCanvas.legs, GameCanvas.bracketSize)];
        GameCanvas.resetBracket();

        GameCanvas.groupTeams = GameCanvas.teamCount / GameCanvas.groupCount;
        GameCanvas.schedule = null;
        // The group size is rounded up to an even m, and schedule holds m*(m-1) ints: m-1 rounds
        // of m/2 pairs, two ints each. Example: 5 teams per group gives m 6 and 30 ints.
        GameCanvas.schedule = new int[(GameCanvas.groupTeams + 1) / 2 * 2 * ((GameCanvas.groupTeams + 1) / 2 * 2 - 1)];
        GameCanvas.points = null;
        GameCanvas.points = new int[GameCanvas.teamCount];
        GameCanvas.wins = null;
        GameCanvas.wins = new int[GameCanvas.teamCount];
        GameCanvas.losses = null;
        GameCanvas.losses = new int[GameCanvas.teamCount];
        GameCanvas.draws = null;
        GameCanvas.draws = new int[GameCanvas.teamCount];
        GameCanvas.pointsFor = null;
        GameCanvas.pointsFor = new int[GameCanvas.teamCount];
        GameCanvas.pointsAgainst = null;
        GameCanvas.pointsAgainst = new int[GameCanvas.teamCount];
        GameCanvas.standing = null;
        GameCanvas.standing = new int[GameCanvas.teamCount];

        GameCanvas.pairHome = null;
        // Pairing arrays take half of the team count, or half of bracketSize when that is larger
        // than the even-rounded team count.
        if ((GameCanvas.teamCount + 1) / 2 * 2 > GameCanvas.bracketSize) {
            GameCanvas.pairHome = new int[GameCanvas.teamCount / 2];
            GameCanvas.pairAway = new int[GameCanvas.teamCount / 2];
        } else {
            GameCanvas.pairHome = new int[GameCanvas.bracketSize / 2];
            GameCanvas.pairAway = new int[GameCanvas.bracketSize / 2];
        }

        GameCanvas.fixtures = null;
        if ((GameCanvas.groupTeams + 1) / 2 * 2 > GameCanvas.bracketSize) {
            GameCanvas.fixtures = new int[(GameCanvas.groupTeams + 1) / 2 * 2];
        } else {
            GameCanvas.fixtures = new int[GameCanvas.bracketSize];
        }

        // The schedule is always built for the even size; an odd group is then adjusted by
        // fixOddGroup.
        GameHelpers.buildSchedule((GameCanvas.groupTeams + 1) / 2 * 2, GameCanvas.schedule);

        if (GameCanvas.groupTeams != (GameCanvas.groupTeams + 1) / 2 * 2) {
            GameCanvas.fixOddGroup();
        }

        // With shuffle, the source list is shuffled first only when it holds more ids than needed,
        // then the chosen ids are shuffled again. Without shuffle, the first teamCount ids are
        // copied in order. teamIds must hold at least teamCount ids.
        if (shuffle) {
            if (teamIds.length > GameCanvas.teams.length) {
                GameCanvas.shuffle(teamIds, 0);
            }
            for (int i = 0; i < GameCanvas.teams.length; i++) {
                GameCanvas.teams[i] = teamIds[i];
            }
            GameCanvas.shuffle(GameCanvas.teams, 0);
        } else {
            for (int i = 0; i < GameCanvas.teams.length; i++) {
                GameCanvas.teams[i] = teamIds[i];
            }
        }
    }

    // Plays the knockout matches of the given round and moves the winners on.
    public static final void playKnockoutRound(int level) {
        // Match i of this level reads bracket pair 2*(roundOffset+i), stores its packed result
        // after the group results, and writes the winner into the next level's area. The first
        // team wins only with a higher score in bits 16-23 than the second's in bits 0-7.
        for (int i = 0; i < GameCanvas.matchesInRound(level); i++) {
            GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level)] = GameCanvas.playMatch(GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level))], GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level)) + 1], true);
            if (((GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level)] >> 16) & 0xFF) > (GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level)] & 0xFF)) {
                // At the level where 2 << (level - groupRounds) equals bracketSize/2, each loser
                // is kept: finalistA for the first semi-final, finalistB for the second.
                if ((2 << (level - GameCanvas.groupRounds())) == GameCanvas.bracketSize / 2) {
                    if (i == 0) {
                        GameCanvas.finalistA = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level)) + 1];
                    } else {
                        GameCanvas.finalistB = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level)) + 1];
                    }
                }
                // Next-level slot: with d = 2 << (level + 1 - groupRounds), the area starts at
                // 2*(bracketSize*(d-2)/d). Example: bracketSize 8 at the first knockout level
                // gives d 4 and offset 8, so winners fill bracket[8..11].
                GameCanvas.bracket[i + 2 * (GameCanvas.bracketSize * ((2 << (level + 1 - GameCanvas.groupRounds())) - 2) / (2 << (level + 1 - GameCanvas.groupRounds())))] = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level))];
            } else {
                GameCanvas.bracket[i + 2 * (GameCanvas.bracketSize * ((2 << (level + 1 - GameCanvas.groupRounds())) - 2) / (2 << (level + 1 - GameCanvas.groupRounds())))] = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level)) + 1];
                if ((2 << (level - GameCanvas.groupRounds())) == GameCanvas.bracketSize / 2) {
                    if (i == 0) {
                        GameCanvas.finalistA = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level))];
                    } else {
                        GameCanvas.finalistB = GameCanvas.bracket[2 * (i + GameCanvas.roundOffset(level))];
                    }
                }
            }
            // At the last level an extra match between the two kept losers is played into the next
            // result slot, and its winner goes into the last bracket entry.
            if ((2 << (level - GameCanvas.groupRounds())) == GameCanvas.bracketSize) {
                GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level) + 1] = GameCanvas.playMatch(GameCanvas.finalistA, GameCanvas.finalistB, true);
                if (((GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level) + 1] >> 16) & 0xFF) > (GameCanvas.results[i + GameCanvas.groupMatchCount() + GameCanvas.roundOffset(level) + 1] & 0xFF)) {
                    GameCanvas.bracket[2 * GameCanvas.bracketSize - 1] = GameCanvas.finalistA;
                } else {
                    GameCanvas.bracket[2 * GameCanvas.bracketSize - 1] = GameCanvas.finalistB;
                }
            }
        }
    }

    // Ranks the teams within each group by points.
    public static final void rankGroups() {
        // standing[t] counts how many group-mates beat t on points, so 0 is first. Ties are
        // charged to the later team. Group k occupies indices k*groupTeams .. k*groupTeams +
        // groupTeams - 1. Example: points 6, 6, 3 give standings 0, 1, 2.
        for (int i = 0; i < GameCanvas.teamCount; i++) {
            GameCanvas.standing[i] = 0;
        }
        for (int i = 0; i < GameCanvas.groupTeams - 1; i++) {
            for (int j = i + 1; j < GameCanvas.groupTeams; j++) {
                for (int k = 0; k < GameCanvas.groupCount; k++) {
                    if (GameCanvas.points[i + k * GameCanvas.groupTeams] < GameCanvas.points[j + k * GameCanvas.groupTeams]) {
                        GameCanvas.standing[i + k * GameCanvas.groupTeams]++;
                    } else {
                        GameCanvas.standing[j + k * GameCanvas.groupTeams]++;
                    }
                }
            }
        }
    }

    // Fills GameCanvas.fixtures with the pairs of the given round.
    public static final void loadRound(int round) {
        // Clears only the group-sized prefix of fixtures; entries beyond it keep older values.
        for (int i = 0; i < GameCanvas.groupTeams / 2 * 2; i++) {
            GameCanvas.fixtures[i] = 0;
        }
        // Knockout rounds copy the round's pairs out of the bracket.
        if (round >= GameCanvas.groupRounds()) {
            for (int i = 0; i < GameCanvas.matchesInRound(round); i++) {
                GameCanvas.fixtures[i * 2] = GameCanvas.bracket[2 * (GameCanvas.roundOffset(round) + i)];
                GameCanvas.fixtures[i * 2 + 1] = GameCanvas.bracket[2 * (GameCanvas.roundOffset(round) + i) + 1];
            }
        } else {
            for (int i = 0; i < GameCanvas.groupTeams / 2 * 2; i++) {
                // The schedule stores 1-based ids, hence the -1. The offset of round times pairs
                // is wrapped modulo twice the group size.
                GameCanvas.fixtures[i] = GameCanvas.schedule[round * (GameCanvas.groupTeams / 2 * 2) % (2 * GameCanvas.pairingsPerGroup(GameCanvas.teamCount, GameCanvas.groupCount)) + i] - 1;
            }
        }
    }

    // Seeds the knockout bracket from the group standings.
    public static final void seedFromStandings() {
        // Every slot starts at -1, which the slot searches below rely on to find free entries.
        for (int i = 0; i < 2 * GameCanvas.bracketSize; i++) {
            GameCanvas.bracket[i] = -1;
        }

        // Standings are recomputed from points before seeding.
        rankGroups();

        switch (GameCanvas.tournamentType) {
            // Type 0: a team ranked 0 in group slot u goes to pair (u%2)*2 + u/2 as the first
            // team, and a team ranked 1 to pair (1 - u%2)*2 + u/2 as the second. Example: slot 0's
            // winner meets slot 1's runner-up in pair 0.
            case 0:
                for (int i = 0; i < GameCanvas.teamCount; i++) {
                    if (GameCanvas.standing[i] == 0) {
                        int slot = GameCanvas.slotOfTeam(GameCanvas.teams[i]);
                        GameCanvas.bracket[(slot % 2 * 2 + slot / 2 * 1) * 2] = i;
                    } else if (GameCanvas.standing[i] == 1) {
                        int slot = GameCanvas.slotOfTeam(GameCanvas.teams[i]);
                        GameCanvas.bracket[((1 - slot % 2) * 2 + slot / 2 * 1) * 2 + 1] = i;
                    }
                }
                break;
            case 3:
                // Type 3: winners take the first free slots below bracketSize - 2. Runners-up
                // compete for the last two slots by points, inserting and pushing lower ones down,
                // so the two best runners-up qualify.
                for (int i = 0; i < GameCanvas.teamCount; i++) {
                    if (GameCanvas.standing[i] == 0) {
                        for (int j = 0; j < GameCanvas.bracketSize - 2; j++) {
                            if (GameCanvas.bracket[j] == -1) {
                                GameCanvas.bracket[j] = i;
                                break;
                            }
                        }
                    }
                    if (GameCanvas.standing[i] == 1) {
                        int j = GameCanvas.bracketSize - 2;
                        while (j < GameCanvas.bracketSize) {
                            if (GameCanvas.bracket[j] == -1 || GameCanvas.points[i] > GameCanvas.points[GameCanvas.bracket[j]]) {
                                for (int k = GameCanvas.bracketSize - 1; k > j; k--) {
                                    GameCanvas.bracket[k] = GameCanvas.bracket[k - 1];
                                }
                                GameCanvas.bracket[j] = i;
                                break;
                            }
                            j++;
                        }
                    }
                }
                GameCanvas.sortByPoints(GameCanvas.bracket, GameCanvas.points, GameCanvas.bracketSize);
                GameCanvas.seedBracket();
                break;
            case 7:
            case 8:
            case 9:
                // Types 7-9: every team with standing below bracketSize qualifies, in team order,
                // before seedBracket.
                int qualified = 0;
                for (int i = 0; i < GameCanvas.teamCount; i++) {
                    if (GameCanvas.standing[i] < GameCanvas.bracketSize) {
                        GameCanvas.bracket[qualified++] = i;
                    }
                }
                GameCanvas.seedBracket();
                break;
            default:
                break;
        }
    }

    public static final void saveRecord() {
        // Layout: 11 header bytes (version 1, then ten settings), one byte per team id, one per
        // bracket slot, and four big-endian bytes per result. loadRecord reads the bytes back
        // signed, so stored values must stay within -128..127 to return unchanged.
        byte[] data = new byte[11 + GameCanvas.teamCount + 2 * GameCanvas.bracketSize + 4 * GameCanvas.matchCount(GameCanvas.teamCount, GameCanvas.groupCount, GameCanvas.legs, GameCanvas.bracketSize)];
        int idx = 0;

        data[idx++] = 1;
        data[idx++] = (byte) GameCanvas.userTeam;
        data[idx++] = (byte) GameCanvas.startGroup;
        data[idx++] = (byte) GameCanvas.teamCount;
        data[idx++] = (byte) GameCanvas.groupCount;
        data[idx++] = (byte) GameCanvas.legs;
        data[idx++] = (byte) GameCanvas.bracketSize;
        data[idx++] = (byte) GameCanvas.roundIndex;
        data[idx++] = (byte) GameCanvas.knockoutRound;
        data[idx++] = (byte) GameCanvas.difficultyLevel;
        data[idx++] = (byte) GameCanvas.seasonSetting;

        for (int i = 0; i < GameCanvas.teamCount; i++) {
            data[idx++] = (byte) GameCanvas.teams[i];
        }
        for (int i = 0; i < 2 * GameCanvas.bracketSize; i++) {
            data[idx++] = (byte) GameCanvas.bracket[i];
        }
        for (int i = 0; i < GameCanvas.matchCount(GameCanvas.teamCount, GameCanvas.groupCount, GameCanvas.legs, GameCanvas.bracketSize); i++) {
            // Each result is split big-endian, most significant byte first.
            data[idx++] = (byte) ((GameCanvas.results[i] & 0xFF000000) >> 24);
            data[idx++] = (byte) ((GameCanvas.results[i] & 0xFF0000) >> 16);
            data[idx++] = (byte) ((GameCanvas.results[i] & 0xFF00) >> 8);
            data[idx++] = (byte) (GameCanvas.results[i] & 0xFF);
        }

        try {
            // One store per tournament type, named "s" plus the type. Record 1 is overwritten when
            // present, otherwise added. A failure is printed, the store closed and the save dropped.
            GameCanvas.recordStore = RecordStore.openRecordStore("s" + GameCanvas.tournamentType, true);
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                GameCanvas.recordStore.setRecord(1, data, 0, data.length);
            } else {
                GameCanvas.recordStore.addRecord(data, 0, data.length);
            }
            GameCanvas.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                GameCanvas.recordStore.closeRecordStore();
            } catch (Exception closeError) {
            }
        }
    }

    public static final boolean loadRecord(int tournamentIdx, int[] teamIds, boolean shuffle) {
        // tournamentType is set even when no record is found.
        GameCanvas.tournamentType = tournamentIdx;
        byte[] data = null;

        try {
            GameCanvas.recordStore = RecordStore.openRecordStore("s" + GameCanvas.tournamentType, true);
            if (GameCanvas.recordStore.getNumRecords() > 0) {
                data = GameCanvas.recordStore.getRecord(1);
            }
            GameCanvas.recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing record or a version other than 1 returns false; nothing else has been changed
        // at that point.
        if (data == null) {
            return false;
        }

        int idx = 0;
        byte version = data[idx++];
        if (version != 1) {
            return false;
        }

        GameCanvas.userTeam = data[idx++];
        // userTeam and startGroup are read before initTournament, which writes userTeam back with
        // the same value.
        GameCanvas.startGroup = data[idx++];

        // Re-init tournament structure
        initTournament(GameCanvas.tournamentType, GameCanvas.userTeam, teamIds, shuffle);

        // initTournament overwrote roundIndex, difficultyLevel and seasonSetting and allocated the
        // tables for the mode's layout, so the stored values are read after it and must match that
        // layout.
        GameCanvas.teamCount = data[idx++];
        GameCanvas.groupCount = data[idx++];
        GameCanvas.legs = data[idx++];
        GameCanvas.bracketSize = data[idx++];
        GameCanvas.roundIndex = data[idx++];
        GameCanvas.knockoutRound = data[idx++];
        GameCanvas.difficultyLevel = data[idx++];
        GameCanvas.seasonSetting = data[idx++];

        for (int i = 0; i < GameCanvas.teamCount; i++) {
            GameCanvas.teams[i] = data[idx++];
        }
        for (int i = 0; i < 2 * GameCanvas.bracketSize; i++) {
            GameCanvas.bracket[i] = data[idx++];
        }
        for (int i = 0; i < GameCanvas.matchCount(GameCanvas.teamCount, GameCanvas.groupCount, GameCanvas.legs, GameCanvas.bracketSize); i++) {
            // Masking with 0xFF undoes sign extension, so each byte contributes 0..255 to the
            // reassembled result.
            GameCanvas.results[i] = (0xFF & data[idx++]) << 24
                    | (0xFF & data[idx++]) << 16
                    | (0xFF & data[idx++]) << 8
                    | 0xFF & data[idx++];
        }

        return true;
    }

    // Key handling for the tournament overview screen.
    public static final int handleSelection() throws Exception {
        // step is the group-cursor direction: up sets -1 and breaks to the scroll code after the
        // switch, down keeps +1.
        int step = 1;
        while (GameCanvas.nextKeyEvent()) {
            switch (GameCanvas.keyEvent) {
                case 0x02:
                case 0x0a:
                    step = -1;
                    break;
                case 0x04:
                case 0x0b:
                    // Left and right cycle the displayed group, wrapping both ways.
                    if (--GameCanvas.selectedGroup < 0) {
                        GameCanvas.selectedGroup = GameCanvas.groupCount - 1;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;
                case 0x06:
                case 0x0e:
                    GameCanvas.selectedGroup = ++GameCanvas.selectedGroup % GameCanvas.groupCount;
                    GameCanvas.needsRepaint = true;
                    continue;
                case 0x08:
                case 0x0f:
                    break;
                case 0x14:
                case 0x1b:
                case 0x27:
                    if (GloftRR07.playSound(0, 2)) {
                        Thread.sleep(500);
                    }
                    // At season end, confirm switches to the end screen through action 8 and
                    // records it as the pending action.
                    GameCanvas.seasonOver = GameCanvas.isSeasonOver(GameCanvas.roundIndex);
                    if (GameCanvas.seasonOver) {
                        handleMenuAction(8);
                        GameCanvas.pendingAction = 8;
                        GameCanvas.needsRepaint = true;
                        return 0;
                    }
                    // With detailMode 1, confirm first switches to detail 0 with all scrolling
                    // reset. Only the next confirm starts the match.
                    if (GameCanvas.detailMode == 1) {
                        GameCanvas.standingsScroll = 0;
                        GameCanvas.fixturesScroll = 0;
                        GameCanvas.standingsPage = 1;
                        GameCanvas.fixturesPage = 1;
                        GameCanvas.detailMode = 0;
                        GameCanvas.needsRepaint = true;
                        return 0;
                    }
                    // With no opponent in this round a notice is shown instead of a match.
                    if (GameCanvas.opponentIndex == -1) {
                        GameCanvas.showNoMatch();
                        return 0;
                    }
                    handleMenuAction(GameCanvas.nextScreenAction());
                    GameCanvas.selection = 0;
                    GameCanvas.needsRepaint = true;
                    // The match starts in homeFirst order, the knockout flag follows the round,
                    // option 6 is set, and 1 is returned.
                    if (GameCanvas.homeFirst) {
                        GameCanvas.startMatch(GameCanvas.homeTeam, GameCanvas.awayTeam);
                    } else {
                        GameCanvas.startMatch(GameCanvas.awayTeam, GameCanvas.homeTeam);
                    }
                    GameCanvas.setKnockout(GameCanvas.roundIndex >= GameCanvas.groupRounds());
                    GameCanvas.setOption(6, true);
                    return 1;
                case 0x15:
                    // After round 0, back goes from detail 0 to detail 1, and from detail 1 it
                    // leaves the competition. At round 0 it returns to the previous screen action,
                    // also stored as pendingAction when resuming.
                    if (GameCanvas.roundIndex != 0) {
                        if (GameCanvas.detailMode == 0) {
                            GameCanvas.detailMode = 1;
                            GameCanvas.needsRepaint = true;
                            return 0;
                        }
                        GameCanvas.screenId = -1;
                        GameCanvas.screenChoice = -1;
                        GameCanvas.pendingAction = 0;
                        GameCanvas.goBack();
                        continue;
                    }
                    if (GameCanvas.resumeFlag) {
                        GameCanvas.pendingAction = GameCanvas.previousScreenAction();
                    }
                    handleMenuAction(GameCanvas.previousScreenAction());
                    GameCanvas.needsRepaint = true;
                    return -1;
                default:
                    continue;
            }
            // Up/down scroll the group cursor
            if (GameCanvas.groupTeams < 4) {
                continue;
            }
            // Only groups of 4 or more scroll. The cursor stays within 1..groupTeams - 3; example:
            // 6 teams gives 1..3.
            GameCanvas.groupCursor += step;
            if (GameCanvas.groupCursor > GameCanvas.groupTeams - 3) {
                GameCanvas.groupCursor = GameCanvas.groupTeams - 3;
            }
            if (GameCanvas.groupCursor < 1) {
                GameCanvas.groupCursor = 1;
            }
            GameCanvas.needsRepaint = true;
        }
        return 0;
    }

    public static final void drawTeamSelect() throws Exception {
        // The kits, figures, badges and flags are drawn on every call, since the figure animation
        // advances each frame; the footer waits for needsRepaint.
        if (GameCanvas.needsRepaint) {
            GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        }
        GameCanvas.kitSprite.setPalette(0);
        GameCanvas.kitSprite.drawFrame(GameCanvas.graphics, 0x01, 0x20, 120, 0x00, 0x00, 0x00);
        GameCanvas.kitSprite.drawFrame(GameCanvas.graphics, 0x01, 0x20, 120, 0x01, 0x00, 0x00);

        GameCanvas.kitSprite.setPalette(1);
        GameCanvas.kitSprite.drawFrame(GameCanvas.graphics, 2, 143, 95, 0x0, 0x00, 0x00);
        GameCanvas.kitSprite.drawFrame(GameCanvas.graphics, 2, 143, 95, 0x1, 0x00, 0x00);

        GameCanvas.graphics.setColor(0x0);
        GameCanvas.graphics.fillRect(0, 126, GameCanvas.SCREEN_W, 2);
        GameCanvas.graphics.setClip(0, 69, GameCanvas.SCREEN_W, 54);

        GameCanvas.graphics.setColor(344576);
        GameCanvas.frameSprite.drawFrame(GameCanvas.graphics, 0x5, 50, 71, 0x0, 0x00, 0x00);
        GameCanvas.graphics.drawRect(35, 70, 30, 51);
        GameCanvas.graphics.drawLine(35, 69, 65, 69);
        GameCanvas.graphics.drawLine(35, 122, 65, 122);

        GameCanvas.graphics.setColor(9711616);
        GameCanvas.frameSprite.drawFrame(GameCanvas.graphics, 0x5, 125, 71, 0x0, 0x00, 0x00);
        GameCanvas.graphics.drawRect(110, 70, 30, 51);
        GameCanvas.graphics.drawLine(110, 69, 140, 69);
        GameCanvas.graphics.drawLine(110, 122, 140, 122);

        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);

        // Draw both players with the team palettes, then restore
        int[][] savedPalettes = Unit.animations.palettes;
        // Team palettes replace the sprite's own table for the two figures and the original is put
        // back afterwards. Palettes 0/1 mark home human or CPU, 2/3 the same for away.
        Unit.animations.palettes = Unit.kitPalettes;

        if (GameCanvas.homeHuman) {
            Unit.animations.setPalette(0);
        } else {
            Unit.animations.setPalette(1);
        }
        Unit.animations.drawCell(GameCanvas.graphics, 4, GameCanvas.animFrame, 50, 112, 0, 0, 0);

        if (GameCanvas.awayHuman) {
            Unit.animations.setPalette(2);
        } else {
            Unit.animations.setPalette(3);
        }
        Unit.animations.drawCell(GameCanvas.graphics, 4, GameCanvas.animFrame, 125, 112, 1, 0, 0);

        Unit.animations.palettes = savedPalettes;
        GameCanvas.animFrame++;
        // The frame counter wraps at the frame count of animation 15, while figures use animation
        // 4.
        GameCanvas.animFrame = GameCanvas.animFrame % Unit.animations.getCellCount(15);

        GameCanvas.drawTeamBadge(GameCanvas.homeTeam, 3, 100, true, 6);
        GameCanvas.drawTeamBadge(GameCanvas.awayTeam, 172, 100, true, 10);

        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getString(0x56), 51, 70, 0x3, 0x02);
        GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getString(0x58), 126, 70, 0x3, 0x02);
        GameCanvas.drawTeamFlag(GameCanvas.homeTeam, 10, 108);
        GameCanvas.drawTeamFlag(GameCanvas.awayTeam, 152, 108);
        if (!GameCanvas.needsRepaint) {
            return;
        }

        GameCanvas.graphics.setColor(1075424);
        GameCanvas.graphics.fillRect(0, 136, GameCanvas.SCREEN_W, 12);

        GameCanvas.highlightSprite.drawFrame(GameCanvas.graphics, 0x0, 88, 142, 0x00, 0x00, 0x00);

        GameCanvas.fonts[1].drawText(GameCanvas.graphics, "/", 88, 142, 0x3, 0x02);

        if (GameCanvas.homeHuman) {
            GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x5f), 45, 142, 0x3, 0x02);
        } else {
            GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x60), 45, 142, 0x3, 0x02);
        }

        if (GameCanvas.awayHuman) {
            GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x5f), 131, 142, 0x3, 0x02);
        } else {
            GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x60), 131, 142, 0x3, 0x02);
        }

        GameCanvas.arrowSprite.drawFrame(GameCanvas.graphics, 26, 5, 142, 0x00, 0x00, 0x00);
        GameCanvas.arrowSprite.drawFrame(GameCanvas.graphics, 26, 171, 142, 0x1, 0x00, 0x00);

        GameCanvas.needsRepaint = false;
    }

    public static final int handleTeamInput() throws Exception {
        while (GameCanvas.nextKeyEvent()) {
            switch (GameCanvas.keyEvent) {
                case 0x04:
                case 0x0b:
                    // Left toggles home between human and CPU, right toggles away. Confirm returns
                    // 1, back returns -1, and anything else 0.
                    GameCanvas.homeHuman = !GameCanvas.homeHuman;
                    GameCanvas.needsRepaint = true;
                    break;
                case 0x06:
                case 0x0e:
                    GameCanvas.awayHuman = !GameCanvas.awayHuman;
                    GameCanvas.needsRepaint = true;
                    break;
                case 0x14:
                case 0x1b:
                case 0x27:
                    if (GloftRR07.playSound(0, 2)) {
                        Thread.sleep(500);
                    }
                    GameCanvas.selection = 0;
                    GameCanvas.needsRepaint = true;
                    handleMenuAction(GameCanvas.nextScreenAction());
                    return 1;
                case 0x15:
                    handleMenuAction(GameCanvas.previousScreenAction());
                    GameCanvas.needsRepaint = true;
                    return -1;
                default:
                    break;
            }
        }
        return 0;
    }

    public static final void drawSettingsList() throws Exception {
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        int fontIdx;
        if (GameCanvas.needsRepaint) {
            // Rows are 40 pixels apart from y 80. The selected row gets the highlight colour,
            // sprite and arrow markers, and its label uses font 2.
            for (int i = 0; i < GameCanvas.menuLabels.length; i++) {
                if (GameCanvas.selection == i) {
                    fontIdx = 2;
                    GameCanvas.graphics.setColor(1603800);
                    GameCanvas.graphics.fillRect(0, 80 + i * 40 - 6, GameCanvas.SCREEN_W, 13);

                    GameCanvas.highlightSprite.drawFrame(GameCanvas.graphics, 0x2, 7, 80 + i * 40, 0x00, 0x00, 0x00);
                    GameCanvas.fonts[1].drawText(GameCanvas.graphics, ">", 169, 80 + i * 40, 0x03, 0x02);
                    GameCanvas.fonts[1].drawText(GameCanvas.graphics, "<", 113, 80 + i * 40, 0x03, 0x02);
                } else {
                    fontIdx = 1;
                    GameCanvas.graphics.setColor(1010989);
                    GameCanvas.graphics.fillRect(0, 80 + i * 40 - 6, GameCanvas.SCREEN_W, 13);

                    GameCanvas.barSprite.drawFrame(GameCanvas.graphics, 0x2, 7, 80 + i * 40, 0x00, 0x00, 0x00);
                }
                GameCanvas.fonts[fontIdx].drawText(GameCanvas.graphics, GameCanvas.getString(GameCanvas.menuLabels[i]), 13, 80 + i * 40, 0x6, 0x02);
            }
            // Values sit at x 140: minutes in row 0, difficulty string 0x66 + difficulty in row 1,
            // and the rule toggle in row 2.
            GameCanvas.fonts[GameCanvas.selection == 0 ? 2 : 1].drawText(GameCanvas.graphics, "" + GameCanvas.matchMinutes + ":00", 140, 80, 0x03, 0x02);

            GameCanvas.fonts[1].drawText(GameCanvas.graphics, GameCanvas.getString(0x66 + GameCanvas.difficulty), 140, 120, 0x03, 0x02);

            GameCanvas.fonts[GameCanvas.selection == 0x2 ? 2 : 1].drawText(GameCanvas.graphics, GameCanvas.getString(GameCanvas.ruleToggle ? 0x19 : 0x1a), 140, 160, 0x03, 0x2);
        }
        if (GameCanvas.animating) {
            GameCanvas.drawScrollHint(76, 185);
        }
        GameCanvas.needsRepaint = false;
    }

    public static final int handleSettingsInput() throws Exception {
        // Left sets dir -1 and right keeps +1; both break to the value change after the switch,
        // while every other key continues or returns first.
        int dir = 1;
        while (GameCanvas.nextKeyEvent()) {
            switch (GameCanvas.keyEvent) {
                case 0x02:
                case 0x0a:
                    GameCanvas.selection--;
                    if (GameCanvas.selection < 0) {
                        GameCanvas.selection = GameCanvas.menuLabels.length - 1;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                case 0x04:
                case 0x0b:
                    dir = -1;
                    break;

                case 0x06:
                case 0x0e:
                    break;

                case 0x08:
                case 0x0f:
                    GameCanvas.selection++;
                    if (GameCanvas.selection > GameCanvas.menuLabels.length - 1) {
                        GameCanvas.selection = 0;
                    }
                    GameCanvas.needsRepaint = true;
                    continue;

                case 0x14:
                case 0x1b:
                case 0x27:
                    if (GloftRR07.playSound(0, 2)) {
                        Thread.sleep(500);
                    }
                    GameCanvas.selection = 0;
                    GameCanvas.needsRepaint = true;
                    handleMenuAction(GameCanvas.nextScreenAction());
                    return 1;

                case 0x15:
                    GameCanvas.detailMode = 1;
                    GameCanvas.backgroundId = -1;
                    handleMenuAction(GameCanvas.previousScreenAction());
                    GameCanvas.needsRepaint = true;
                    return -1;

                default:
                    continue;
            }
            // Left/right change the selected setting
            switch (GameCanvas.selection) {
                case 0x0:
                    // Match time wraps around timeOptions. Difficulty wraps over 5 levels through
                    // wrapIndex and is copied into difficultyLevel for the tournament.
                    GameCanvas.timeIndex += dir;
                    if (GameCanvas.timeIndex < 0) {
                        GameCanvas.timeIndex = GameCanvas.timeOptions.length - 1;
                    }
                    if (GameCanvas.timeIndex > GameCanvas.timeOptions.length - 1) {
                        GameCanvas.timeIndex = 0;
                    }
                    GameCanvas.matchMinutes = GameCanvas.timeOptions[GameCanvas.timeIndex];
                    break;
                case 0x01:
                    GameCanvas.difficulty += dir;
                    GameCanvas.difficulty = GameCanvas.wrapIndex(GameCanvas.difficulty, 5);
                    GameCanvas.difficultyLevel = GameCanvas.difficulty;
                    break;
                case 0x02:
                    GameCanvas.ruleToggle = !GameCanvas.ruleToggle;
                    break;
                case 0x03:
                    GameCanvas.extraToggle = !GameCanvas.extraToggle;
                    break;
                default:
                    break;
            }
            GameCanvas.needsRepaint = true;
        }
        return 0;
    }

    // Scrolling credits; '$' marks a heading line, '&' a spacer line.
    public static final void drawCredits() throws Exception {
        int i;
        // Lines are laid out from creditsScroll downward on each call, so decreasing it scrolls
        // the whole block up.
        int y = GameCanvas.creditsScroll;
        int spacing;
        GameCanvas.graphics.setClip(0, 50, GameCanvas.SCREEN_W, 150);
        // String ids 222..284 are the credit lines.
        for (i = 222; i < 285; i++) {
            int font;
            String str = GameCanvas.getString(i);
            // A leading '$' adds 30 pixels above the line and uses font 2. '&' gives a fixed
            // 15-pixel line in font 0. Both markers are stripped before drawing.
            if (str.charAt(0) == '$') {
                y += 30;
                font = 2;
                GameCanvas.fonts[font].measureText(str, 4);
                spacing = SpriteSheet.textHeight + 6;
                str = str.substring(1, str.length());
            } else if (str.charAt(0) == '&') {
                font = 0;
                spacing = 15;
                str = str.substring(1, str.length());
            } else {
                font = 1;
                GameCanvas.fonts[font].measureText(str, 4);
                spacing = SpriteSheet.textHeight + 4;
            }
            if (i == 0xe1) {
                str = GameCanvas.getString(i) + " " + ((MIDlet) GloftRR07.instance).getAppProperty("MIDlet-Version");
            }
            GameCanvas.fonts[font].drawText(GameCanvas.graphics, str, 88, y, 0x11, 0x02);
            y += spacing;
        }
        GameCanvas.graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
        // Once the last line has scrolled above y 0, the scroll restarts at 200; otherwise the
        // text moves up 3 pixels per frame.
        if (y < 0) {
            GameCanvas.creditsScroll = 200;
            return;
        }
        GameCanvas.creditsScroll -= 3;
    }

    // Fills GameCanvas.roster with all 73 teams (cursor -1) or with the
    // team list of the given competition from GameCanvas.rosterTable.
    public static final void loadRoster(int cursor) {
        // Cursor -1 lists all 73 team ids in order. Competition lists lie back to back in
        // rosterTable as [count, ids…, one more entry], so each skip advances count + 2; example:
        // a first list of 6 ids puts the next at index 8.
        if (cursor == -1) {
            GameCanvas.roster = new int[0x49];
            for (int i = 0; i < 0x49; i++) {
                GameCanvas.roster[i] = i;
            }
            return;
        }
        int idx = 0;
        for (int i = 1; i <= cursor; i++) {
            idx += GameCanvas.rosterTable[idx] + 2;
        }
        GameCanvas.roster = new int[GameCanvas.rosterTable[idx]];
        for (int i = 0; i < GameCanvas.roster.length; i++) {
            GameCanvas.roster[i] = GameCanvas.rosterTable[idx + i + 1];
        }
    }

    public static final void drawBlinkingText() throws Exception {
        // With option 1 off the banner is hidden and stays hidden until it is shown again.
        if (!GameCanvas.isOptionEnabled(0x1)) {
            GameCanvas.bannerVisible = false;
            return;
        }
        if (!GameCanvas.bannerVisible) {
            return;
        }
        boolean draw = false;
        // Fully shown until 1000 clock units before bannerEnd, then drawn on alternating 150-unit
        // slices, and hidden once bannerEnd has passed.
        if ((int) GameCanvas.clock <= GameCanvas.bannerEnd - 1000) {
            draw = true;
        } else if ((int) GameCanvas.clock <= GameCanvas.bannerEnd) {
            if ((((int) GameCanvas.clock - (GameCanvas.bannerEnd + 2000)) / 150) % 2 == 0) {
                draw = true;
            }
        } else if ((int) GameCanvas.clock > GameCanvas.bannerEnd) {
            GameCanvas.bannerVisible = false;
        }
        if (!draw) {
            return;
        }
        if (GameCanvas.bannerString != -1 || GameCanvas.bannerTwoLines) {
            // Strings 0x85 and 0x8a are drawn 30 pixels higher. bannerY is restored after drawing,
            // so the shift doesn't build up across frames.
            if (GameCanvas.bannerString == 0x85 || GameCanvas.bannerString == 0x8a) {
                GameCanvas.bannerY -= 30;
            }
            if (!GameCanvas.bannerTwoLines) {
                GameCanvas.fonts[0x3].drawText(GameCanvas.graphics, GameCanvas.getString(GameCanvas.bannerString), 88, GameCanvas.bannerY, 0x3, 0x2);
            } else {
                GameCanvas.fonts[0x3].drawText(GameCanvas.graphics, GameCanvas.bannerLines[0], 88, GameCanvas.bannerY, 0x3, 0x2);
                GameCanvas.fonts[0x3].drawText(GameCanvas.graphics, GameCanvas.getString(0x84), 88, GameCanvas.bannerY + 20, 0x3, 0x2);
                GameCanvas.fonts[0x3].drawText(GameCanvas.graphics, GameCanvas.bannerLines[1], 88, GameCanvas.bannerY + 40, 0x3, 0x2);
            }
            if (GameCanvas.bannerString == 0x85 || GameCanvas.bannerString == 0x8a) {
                GameCanvas.bannerY += 30;
            }
        }
    }

    public static final void refreshPlayers() {
        Unit unit;
        for (int i = 0; i < Unit.allUnits.length; i++) {
            unit = Unit.allUnits[i];
            // Only units whose think time is already past are rescheduled, to random(50, 100)
            // ticks ahead; the others keep theirs.
            if (unit.nextThink < GameCanvas.now) {
                unit.nextThink = GameCanvas.now + GameCanvas.randomRange(50, 100);
            }
        }
    }

    public static final void drawPowerBar(int x, int y, int splitX) {
        GameCanvas.graphics.setColor(0x0);
        // Two frames around a 76-pixel bar: team colour 0 fills x-38..x-1 and colour 3 fills
        // x..x+37.
        GameCanvas.graphics.drawRect((x - 38) - 2, (y - 2) - 2, 79, 8);
        GameCanvas.graphics.setColor(12830149);
        GameCanvas.graphics.drawRect((x - 38) - 1, (y - 2) - 1, 77, 6);
        GameCanvas.graphics.setColor(Unit.teamColors[0x0]);
        GameCanvas.graphics.fillRect(x - 38, y - 2, 38, 5);

        GameCanvas.graphics.setColor(Unit.teamColors[0x3]);
        GameCanvas.graphics.fillRect(x, y - 2, 38, 5);
        // Moves the split between the colours to splitX within x±16: colour 0 runs from x-16 up to
        // splitX, and colour 3 from splitX up to x+16. Either part is skipped when splitX lies
        // outside that side.
        int edgeX = x - 16;
        if (edgeX > splitX) {
            edgeX = -1;
        }
        if (edgeX != -1) {
            GameCanvas.graphics.setColor(Unit.teamColors[0x0]);
            GameCanvas.graphics.fillRect(edgeX, ((y - 4) + 2), (splitX - edgeX), 5);
        }
        edgeX = x + 16;
        if (edgeX < splitX) {
            edgeX = -1;
        }
        if (edgeX != -1) {
            GameCanvas.graphics.setColor(Unit.teamColors[0x3]);
            GameCanvas.graphics.fillRect(splitX, ((y - 4) + 2), (edgeX - splitX), 5);
        }
    }

    public static final void drawSlider(int cx, int cy) {
        Unit.iconSet.drawFrame(GameCanvas.graphics, 0x3, cx - (Player.sliderWidth >> 1), cy, 0x0, 0x00, 0x00);
        Unit.iconSet.drawFrame(GameCanvas.graphics, 0x3, cx + (Player.sliderWidth >> 1), cy, 0x1, 0x00, 0x00);

        GameCanvas.graphics.setColor(0x0);
        GameCanvas.graphics.drawLine((cx - (Player.sliderWidth >> 1)), (cy - 4) - 2, (cx + (Player.sliderWidth >> 1)), (cy - 4) - 2);
        GameCanvas.graphics.drawLine((cx - (Player.sliderWidth >> 1)), (cy + 4) + 2, (cx + (Player.sliderWidth >> 1)), (cy + 4) + 2);
        GameCanvas.graphics.setColor(12830149);
        GameCanvas.graphics.drawLine((cx - (Player.sliderWidth >> 1)), (cy - 4) - 1, (cx + (Player.sliderWidth >> 1)), (cy - 4) - 1);
        GameCanvas.graphics.drawLine((cx - (Player.sliderWidth >> 1)), (cy + 4) + 1, (cx + (Player.sliderWidth >> 1)), (cy + 4) + 1);
        GameCanvas.graphics.setColor(0xffffff);
        GameCanvas.graphics.fillRect((cx - (Player.sliderWidth >> 1)), (cy - 4), Player.sliderWidth, 9);
        // Highlighted while the contest is undecided and either a hold is recorded or fire is
        // pressed before resolution. One colour shows with no hold and another with a hold; the
        // highlight is 4 pixels wider, minus 1 for odd widths.
        if (GameCanvas.contestResult == 0 && (GameCanvas.dragDistance != 0
                || (GameCanvas.isFirePressed() && !GameCanvas.resolved))) {
            if (GameCanvas.dragDistance == 0) {
                GameCanvas.graphics.setColor(16744319);
            } else {
                GameCanvas.graphics.setColor(12713984);
            }
            GameCanvas.graphics.fillRect((cx - (Player.sliderWidth >> 1)) - 2, cy - 4, Player.sliderWidth + 4 - (Player.sliderWidth & 0x1), 9);
        }
    }

    public static final void drawIndicator(int x, int y, boolean dragging) {
        Unit.iconSet.drawFrame(GameCanvas.graphics, dragging ? 2 : 1, x, y, 0x0, 0x00, 0x00);
    }

    // Moves the slider towards its target and decides the contest once an
    // end is reached.
    public static final void updateSliderDrag(int centerX, int centerY) {
        int cx = centerX;
        int cy = centerY;
        // sliderX is the slider centre in screen x: the bar's left edge cx-40, plus barPos, plus half
        // the slider-plus-6 width. Example: cx 88, barPos 20, sliderWidth 20 gives 48 + 20 + 13 =
        // 81.
        int sliderX = (cx - 40 + GameCanvas.barPos) + ((Player.sliderWidth + 6) >> 1);
        drawPowerBar(cx, cy, sliderX);

        // While not dragging, the slider moves 4 pixels per frame toward barTarget and stops
        // exactly on it.
        if (!GameCanvas.dragging) {
            if (GameCanvas.barPos > GameCanvas.barTarget) {
                GameCanvas.barPos -= 4;
                if (GameCanvas.barPos <= GameCanvas.barTarget) {
                    GameCanvas.barPos = GameCanvas.barTarget;
                    // Stopping at the left end (target 3 or less) loses the contest: result 2,
                    // contest state 5, modes swapped, and the opponent takes possession.
                    if (GameCanvas.barTarget <= 3) {
                        GameCanvas.contestResult = 2;
                        Player.contestState = 5;

                        GameCanvas.controlledUnit.team.setMode(Player.defendingMode);
                        GameCanvas.controlledUnit.team.opponent.setMode(Player.attackingMode);
                        GameCanvas.controlledUnit.team.opponent.activate();
                        GameCanvas.setCue(0xf0);
                    }
                }
            } else if (GameCanvas.barPos < GameCanvas.barTarget) {
                GameCanvas.barPos += 4;
                if (GameCanvas.barPos >= GameCanvas.barTarget) {
                    GameCanvas.barPos = GameCanvas.barTarget;
                    // Stopping at the right end (77 minus the slider-plus-6 width, or more) wins
                    // it for controlledUnit's side: result 1, modes swapped, and possession taken.
                    if (GameCanvas.barTarget >= 77 - (Player.sliderWidth + 6)) {
                        GameCanvas.contestResult = 1;

                        GameCanvas.controlledUnit.team.setMode(Player.attackingMode);
                        GameCanvas.controlledUnit.team.opponent.setMode(Player.defendingMode);

                        GameCanvas.controlledUnit.team.activate();
                        GameCanvas.setCue(0x438);
                    }
                }
            }
        } else if (!GameCanvas.isFirePressed()) {
            GameCanvas.dragging = false;
            GameCanvas.setCue(0x3fc);
        }

        drawSlider(sliderX, cy);
    }

    public static final void drawGameHud() {
        // The HUD sits 60 pixels above unit 1's screen position.
        int cx = Unit.allUnits[1].screenX;
        int cy = Unit.allUnits[1].screenY - 60;
        // swayOffset returns toward 0 by 10 per frame, clamped at 0.
        if (GameCanvas.swayReturning) {
            if (GameCanvas.swayOffset > 0) {
                GameCanvas.swayOffset -= 10;
                if (GameCanvas.swayOffset < 0) {
                    GameCanvas.swayOffset = 0;
                }
            } else if (GameCanvas.swayOffset < 0) {
                GameCanvas.swayOffset += 10;
                if (GameCanvas.swayOffset > 0) {
                    GameCanvas.swayOffset = 0;
                }
            }
        }
        // At zero sway, both sides get event 8 on every call, not just once.
        if (GameCanvas.swayOffset == 0) {
            GameCanvas.controlledUnit.team.sendEvent(null, 8);
            GameCanvas.controlledUnit.team.opponent.sendEvent(null, 8);
            GameCanvas.swayReturning = false;
        }
        // Order matters: the miss check runs on the needle before it moves, then the needle and
        // slider update, and the draws use the new positions.
        checkNeedleMiss(cx, cy);
        if (Player.contestState != 6) {
            updateDrag();
        }
        updateSliderDrag(cx, cy);
        // Needle x: the bar's left edge plus dragPos in pixels.
        int needleX = (cx - 40 + GameCanvas.fromFixed(GameCanvas.dragPos));
        drawDragBar(cx, cy);
        if (GameCanvas.contestResult == 0) {
            drawIndicator(needleX, cy, GameCanvas.dragging);
        }
        // In contest state 6, text 0x34 replaces the needle prompt. Otherwise text 0x35 and an
        // icon show while dragging and not missed. Exceptions from drawing are ignored.
        if (Player.contestState == 6) {
            try {
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, wrapText(0, GameCanvas.fonts[0], GameCanvas.getString(0x34), 80, 2, 0), cx, cy - 12 - 6, 65, 2);
            } catch (Exception e1) {}
        } else if (GameCanvas.dragging && !GameCanvas.missed) {
            GameCanvas.drawIcon(5, cx, cy - 18);
            try {
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, wrapText(0, GameCanvas.fonts[0], GameCanvas.getString(0x35), 80, 2, 0), cx, (cy - 12) - 6 - 17, 65, 2);
            } catch (Exception e1) {}
        }
    }

    // Moves the needle; at either end it reverses and every third pass
    // decides the contest.
    public static final void updateDrag() {
        // Set-piece type 1 freezes the needle completely.
        if (Player.setPieceType > 0 && Player.setPieceType == 1) {
            return;
        }
        // With fire held and the pass neither resolved nor missed, the needle moves dragSpeed in
        // the direction of dragDir; only its sign is used here.
        if (GameCanvas.isFirePressed() && !GameCanvas.resolved && !GameCanvas.missed) {
            if (GameCanvas.dragDir < 0) {
                GameCanvas.dragPos -= GameCanvas.dragSpeed;
            } else {
                GameCanvas.dragPos += GameCanvas.dragSpeed;
            }
        } else {
            // Otherwise it moves dragDir*dest/9 per frame, and dest depends on which side of the
            // slider the needle is. dragDir is ±200; example: dest 30 gives 666 fixed-point units.
            int dest = 0;
            if (GameCanvas.fromFixed(GameCanvas.dragPos) < GameCanvas.barPos) {
                dest = GameCanvas.barPos + ((Player.sliderWidth + 6 - 1) >> 1);
            } else {
                dest = 79 - GameCanvas.barPos - ((Player.sliderWidth + 6) >> 1);
            }
            GameCanvas.dragPos += GameCanvas.dragDir * dest / 9;
            if (GameCanvas.isFirePressed() && !GameCanvas.resolved && !GameCanvas.missed) {
                if (GameCanvas.dragDir < 0) {
                    GameCanvas.dragPos = GameCanvas.toFixed(GameCanvas.barPos + 1 + (Player.sliderWidth + 6) - 3);
                } else {
                    GameCanvas.dragPos = GameCanvas.toFixed(GameCanvas.barPos + 1);
                }
            }
        }
        // At the right end the needle reverses to -200 and resolved, missed and dragDistance are
        // cleared for the next pass.
        if (GameCanvas.fromFixed(GameCanvas.dragPos) >= 79) {
            GameCanvas.dragPos = GameCanvas.toFixed(79);
            GameCanvas.dragDir = -200;
            GameCanvas.resolved = false;
            GameCanvas.missed = false;
            GameCanvas.dragDistance = 0;
            if (Unit.activeTarget != null) {
                if (Unit.activeTarget.team == GameCanvas.controlledUnit.team) {
                    // Counts a pass when the focus unit is on controlledUnit's side. Only the third
                    // counted pass decides, by barPos against 40 minus half the slider-plus-6
                    // width (>= here, > at the left end).
                    if (++GameCanvas.cycleCount == 3) {
                        int threshold = 40 - ((Player.sliderWidth + 6) >> 1);
                        if (GameCanvas.barPos >= threshold) {
                            Player.attackWins();
                        } else {
                            Player.defenceWins();
                        }
                    }
                }
            }
        } else if (GameCanvas.dragPos <= 0) {
            GameCanvas.dragPos = 0;
            GameCanvas.dragDir = 200;
            GameCanvas.resolved = false;
            GameCanvas.missed = false;
            GameCanvas.dragDistance = 0;
            if (Unit.activeTarget != null) {
                if (Unit.activeTarget.team == GameCanvas.controlledUnit.team.opponent) {
                    if (++GameCanvas.cycleCount == 3) {
                        int threshold = 40 - ((Player.sliderWidth + 6) >> 1);
                        if (GameCanvas.barPos > threshold) {
                            Player.attackWins();
                        } else {
                            Player.defenceWins();
                        }
                    }
                }
            }
        }
    }

    // Fills the bar between the drag anchor and the needle while dragging.
    public static final void drawDragBar(int cx, int cy) {
        // While dragging, fills between the anchor and the needle: to the right when moving right,
        // otherwise from the needle to the anchor (+1 to include the anchor pixel).
        int needleX = cx - 40 + GameCanvas.fromFixed(GameCanvas.dragPos);
        if (GameCanvas.dragging) {
            int start;
            int width;
            if (GameCanvas.dragDir > 0) {
                start = ((cx - 40) + GameCanvas.fromFixed(GameCanvas.dragAnchor));
                width = needleX - start;
            } else {
                start = needleX;
                width = ((cx - 40) + GameCanvas.fromFixed(GameCanvas.dragAnchor)) - needleX + 1;
            }
            // The fill is capped at sliderWidth + 5 pixels.
            if (width > Player.sliderWidth + 6 - 1) {
                width = Player.sliderWidth + 6 - 1;
            }

            GameCanvas.graphics.setColor(12713984);
            GameCanvas.graphics.fillRect(start, cy - 4, width, 9);
        }
    }

    // Checks whether the needle passed the target zone and shows the hint texts.
    public static final void checkNeedleMiss(int cx, int cy) {
        // While unresolved, moving left past the slider's left edge (barPos + 2, widened by
        // hitMargin) is a miss. It pulls barTarget down by barPenalty, but not below 3.
        if (!GameCanvas.resolved && GameCanvas.contestResult == 0) {
            if (GameCanvas.dragDir < 0 && GameCanvas.fromFixed(GameCanvas.dragPos) < GameCanvas.barPos + 2 - GameCanvas.hitMargin) {
                GameCanvas.barTarget -= GameCanvas.barPenalty;
                if (GameCanvas.barTarget < 3) {
                    GameCanvas.barTarget = 3;
                }
                if (Player.setPieceType == 0) {
                    // Penalty in open play: sway proportional to dragDistance, e.g. dragDistance 8 gives
                    // 100, plus event 9 to the opponents. In set pieces contestBalance drops by
                    // 64.
                    GameCanvas.swayOffset -= GameCanvas.dragDistance * 1000 / 80;
                    GameCanvas.controlledUnit.team.opponent.sendEvent(null, 9);
                } else {
                    Player.contestBalance -= 64;
                }
                GameCanvas.swayReturning = true;
                GameCanvas.resolved = true;
                GameCanvas.missed = true;
                GameCanvas.dragDistance = 0;
            } else if (GameCanvas.dragDir > 0 && GameCanvas.fromFixed(GameCanvas.dragPos) > GameCanvas.barPos + 2 + (Player.sliderWidth + 6) - 3 + GameCanvas.hitMargin) {
                // Passing the slider's right edge plus hitMargin only marks the pass resolved and
                // missed, with no penalty.
                GameCanvas.resolved = true;
                GameCanvas.missed = true;
            }
        } else {
            // After resolution, hint 0x32 appears once dragDistance reaches the slider span of
            // sliderWidth + 4.
            int spanStart = GameCanvas.barPos + 1;
            int spanEnd = ((GameCanvas.barPos + 1) + (Player.sliderWidth + 6)) - 2;
            int span = (spanEnd - spanStart);
            if (Player.showHint && GameCanvas.dragDistance >= span) {
                try {
                    GameCanvas.fonts[0].drawText(GameCanvas.graphics, wrapText(0, GameCanvas.fonts[0], GameCanvas.getString(0x32), 80, 2, 0), cx, cy - 12 - 6, 65, 2);
                } catch (Exception e1) {}
            }
        }
        // The missed text is drawn every frame while missed is set. Set-piece type 2 also plays
        // effect 0x474 on each of those frames.
        if (GameCanvas.missed) {
            if (Player.setPieceType == 2) {
                GameCanvas.setCue(0x474);
            }
            try {
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, wrapText(0, GameCanvas.fonts[0], GameCanvas.getString(0x33), 80, 2, 0), cx, cy - 12 - 6, 65, 2);
            } catch (Exception e1) {}
        }
    }

    public static final void initStaticImages() throws Exception {
        // Loads and caches kickMeterSprite from pack "/7", which drawKickMeter paints.
        GameCanvas.loadResource("/7");
        GameCanvas.kickMeterSprite = GameCanvas.loadSprite(0);
        GameCanvas.kickMeterSprite.buildImages(0, 0, -1, -1);
        GameCanvas.loadImages();
    }

    public static final void updateKickMeter() {
        // When inactive, the state is parked at 3, so activating the intro starts from the case-3
        // set-up.
        if (!GameCanvas.kickMeterActive) {
            GameCanvas.kickMeterState = 3;
            return;
        }

        switch (GameCanvas.kickMeterState) {
            case 3:
                GameCanvas.kickMeterTarget = -1;
                GameCanvas.kickMeterDir = -1;
                // Aim mode picks a random kick target, moves to state 2 and gives the interact
                // unit action 0x35. Otherwise y is fixed at 200 and the state becomes 0x05dc; no
                // case handles either value, so the set-up runs once.
                if (GameCanvas.aimMode) {
                    GameCanvas.kickTargetX = GameCanvas.randomRange(0x36, 0x7c);
                    GameCanvas.kickTargetY = GameCanvas.randomRange(0xe5, 0x132);
                    GameCanvas.kickMeterState = 2;
                    GameCanvas.interactUnit.setAction(0x35);
                    GameCanvas.setCue(0xf0);
                    break;
                }
                GameCanvas.kickTargetY = 200;
                GameCanvas.kickMeterState = 0x05dc;
                GameCanvas.setCue(0x05dc);
                break;
            default:
                break;
        }
        // Swing the indicator back and forth between 0 and 13
        if (GameCanvas.kickMeterTarget == -1) {
            // The direction flips before the move, so a position starting inside 0..13 never
            // leaves that range.
            if (GameCanvas.kickMeterDir < 0 && GameCanvas.kickMeterPos <= 0) {
                GameCanvas.kickMeterDir = 1;
            } else if (GameCanvas.kickMeterDir > 0 && GameCanvas.kickMeterPos >= 13) {
                GameCanvas.kickMeterDir = -1;
            }
            GameCanvas.kickMeterPos += GameCanvas.kickMeterDir;
        }
    }

    public static final void drawKickMeter() throws Exception {
        if (!GameCanvas.kickMeterActive) {
            return;
        }
        // Nothing is drawn in aim mode, although updateKickMeter still runs its set-up there.
        if (GameCanvas.aimMode) {
            return;
        }

        GameCanvas.kickMeterSprite.drawCell(GameCanvas.graphics, 0x0, 0x00, 130, 170, 0x0, 0x00, 0x00);
        GameCanvas.kickMeterSprite.drawCell(GameCanvas.graphics, 0x1, 0x00, 130, 170, 0x0, 0x00, 0x00);
        // Indicator x = 96 + 5*kickMeterPos, so it spans 96..161 across the swing.
        GameCanvas.kickMeterSprite.drawCell(GameCanvas.graphics, 0x2, 0x00, 96 + GameCanvas.kickMeterPos * 5, 170, 0x0, 0x00, 0x00);
    }

    public static final void showMessage(boolean pendingAttack) {
        // messageShown keeps updateBall's landing branch from showing the message again,
        // and messageTime records when it was shown. Banner 0x89 is used for a pending attack,
        // 0x33 otherwise.
        GameCanvas.messageShown = true;
        GameCanvas.messageTime = (int) GameCanvas.clock;
        if (pendingAttack) {
            GameCanvas.showBanner(0x89);
        } else {
            GameCanvas.showBanner(0x33);
        }
        GameCanvas.setCue(0xf0);
    }

    public static final void stopMusic() {
        GameCanvas.stopSounds();
    }
}
