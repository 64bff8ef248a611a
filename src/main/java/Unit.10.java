/**
 * A football player on the pitch: drawing, movement, kicking, stamina and the shared
 * list of all players that is kept roughly sorted by horizontal position.
 */
public final class Unit extends Entity {
    public Unit pairedUnit;
    public int counter;
    public static int activeIndex;
    public static int nextAiUpdateTime;
    public static int aiUpdateInterval;
    public static boolean statusFlag;
    public static int lastX;
    public static int lastY;
    public static int lastDirection;
    public static Unit challengedUnit = null;
    public static Unit previousChallengedUnit = null;
    public int actionMode = 0;
    public static int passCount = 0;
    public int role;
    public static Unit markedUnit = null;
    public static Unit lastTouchedUnit = null;
    public static Unit nearestUnit = null;
    public static byte[] homeSlotOrder = new byte[15];
    public static byte[] awaySlotOrder = new byte[15];
    public static int setPieceTeam;
    public static int setPieceType;
    public static int setPieceTimer;
    public static int setPieceTargetX;
    public static int setPieceTargetY;
    public static int stateTimer;
    public static boolean challengeAnyTeam;
    public static int stateStep;
    public static int[][] pathTable;
    public static int[][] offsetTable;
    public static int[] directionCounts = new int[6];
    public static boolean highlightEnabled;
    public int lane;
    public Unit supportUnit;
    public int homeX;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public int skill;
    public boolean forcedRandomSide;
    public static int lastHolderDirection;
    public static boolean ballLoose;
    public static int releaseMode;
    public byte sprintState = 0;
    public int sprintTime = 0;
    public int stamina = 100;
    public boolean sprinting = false;
    public static Unit[] goalkeepers = null;
    public static Unit ballHolder = null;
    public static Unit passTarget = null;
    public static Unit lockedUnit = null;
    public int jumpHeight;
    public int jumpScreenY;
    public int speed;
    public Team team = null;
    public static Sprite bodySprite = null;
    public static Sprite markerSprite = null;
    public static Sprite shadowSprite = null;
    public static Sprite ballSprite = null;
    public int animation;
    public int animationFrame;
    public int animationTimer;
    public int animationFlip;
    public int markerAnimation;
    public int markerFrame;
    public int markerTimer;
    public int markerFlip;
    public static int preferredSide = 1;
    public static Unit attachedUnit = null;
    public static Unit[] allUnits = null;
    public int listIndex;
    public int velocityX;
    public int velocityY;
    public int runSpeed;
    public int walkSpeed;
    public int speedBonus;
    public int flags;
    public static Unit pendingHolder = null;
    public static Unit primaryReceiver = null;
    public static Unit secondaryReceiver = null;
    public static int kickCharge = 0;
    public static int targetX;
    public static int targetY;
    public static Unit leftCandidate = null;
    public static Unit rightCandidate = null;
    public static Unit ballChaser = null;
    public static int cycleCounter;
    public static final int FLIGHT_SCALE = Game.scale(Game.scale(1)) / (Game.scale(5) >> 2);

    public final void playReaction(int requested, int animationMode) {
        int chosen;
        if (requested != -1) {
            chosen = requested;
        } else if (team.attackDirection == 2) {
            // Below the required skill the side is random, and forcedRandomSide stays set, so
            // later skilled calls always pick 69.
            if (skill < Game.requiredSkill) {
                forcedRandomSide = true;
                if (Game.random(0, 1) == 0) {
                    chosen = 70;
                } else if (animation == 70) {
                    chosen = 69;
                } else {
                    chosen = 70;
                }
            } else if (posX > Game.ball.posX && !forcedRandomSide) {
                chosen = 70;
            } else if (!forcedRandomSide) {
                chosen = 69;
            } else {
                chosen = 69;
            }
            // Animations 148 and 152 are never replaced by a reaction.
            if (animation == 148 || animation == 152) {
                chosen = animation;
            }
        } else {
            chosen = animation;
            if (animation != 148 && animation != 152) {
                chosen = 71;
            }
        }
        setAnimation(chosen, animationMode);
        faceDirectionTraced(team.attackDirection, "Player.java", 670);
    }

    public final void draw() throws Exception {
        Game.graphics.setColor(16711680);
        if ((Game.getPhase() == 720 || Game.getPhase() == 2040 || Game.getPhase() == 2100) && ballHolder == this) {
            Game.drawHolderHighlight();
        }
        // The team starting at slot 0 uses palette 0 and the other uses palette 1.
        bodySprite.setPalette(team.firstSlot == 0 ? 0 : 1);
        if (jumpScreenY == -1) {
            bodySprite.draw(Game.graphics, animation, animationFrame, screenX, screenY, animationFlip, 0, 0);
        } else {
            bodySprite.draw(Game.graphics, animation, animationFrame, screenX, jumpScreenY, animationFlip, 0, 0);
        }
        if (state == 14 && team == Game.controlledUnit.team) {
            updateMarkerAnimation();
            if (markerFrame != -1) {
                // The marker sits 36 pixels above the player's feet.
                markerSprite.draw(Game.graphics, markerAnimation, markerFrame, screenX, screenY - 38 - -2, markerFlip, 0, 0);
            }
        }
        Game.graphics.setColor(16711680);
        if (Game.debugMode == 1) {
            Game.graphics.drawString(Integer.toString(number + 1), screenX, screenY, 0);
        }
    }

    /**
     * listIndex must always equal the unit's position in allUnits. The sort passes listIndex, not
     * the loop slot, so both are updated together.
     */
    public static final void swapListSlots(int first, int second) {
        Unit firstUnit = allUnits[first];
        Unit secondUnit = allUnits[second];
        firstUnit.listIndex = second;
        secondUnit.listIndex = first;
        allUnits[first] = secondUnit;
        allUnits[second] = firstUnit;
    }

    public final void updateVelocity() {
        Game.computeVelocity(direction, speed);
        velocityX = Game.outX;
        velocityY = Game.outY;
    }

    public final void faceDirectionTraced(int newDirection, String file, int line) {
        faceDirection(newDirection);
    }

    public final void faceDirection(int direction) {
        // -1 means face the team's attack direction. Velocity is recomputed for the new direction.
        if (direction == -1) {
            direction = team.attackDirection;
        }
        int step = 0;
        this.direction = direction;
        updateVelocity();
    }

    private void move() {
        posX += velocityX;
        posY += velocityY;
        int minY = 39101;
        int maxY = 161773;
        if (!Game.isFieldClamped()) {
            return;
        }
        // The ball holder is never clamped or reset.
        if (this == ballHolder) {
            return;
        }
        // Players pushed past the end lines go back to their home column
        if (posY < minY) {
            posX = homeX;
            posY = minY;
            clearSpeed();
            cancelAction();
            updateVelocity();
            return;
        }
        if (posY > maxY) {
            posX = homeX;
            posY = maxY;
            clearSpeed();
            cancelAction();
            updateVelocity();
        }
    }

    public final int findBlankFrameOffset(int anim, int frame) {
        int index = bodySprite.getAnimationIndex(anim, frame);
        // Shift binds looser than plus and minus, so this is (start + count - 1) * 4: the byte
        // offset of the animation's last frame, at four bytes per frame.
        int offset = bodySprite.animationStarts[index] + bodySprite.getFrameCount(index) - 1 << 2;
        int attributes = bodySprite.frameData[offset + 3] & 0xff;
        int low;
        int code;
        // The code joins the first byte with the top two bits of the fourth byte as bits 8 and 9.
        // The offset is returned only when both parts are zero.
        if ((code = (low = bodySprite.frameData[offset] & 0xff) | (attributes & 0xc0) << 2) < 1) {
            return offset;
        }
        return -1;
    }

    private void updateFrame() {
        updateSpeedAndStamina();
        updateAnimation();
        Game.project(posX, posY);
        // Projected coordinates are in 1/256 units; the shift gives pixels before the camera is
        // subtracted.
        screenX = (Game.outX >> 8) - Game.cameraX;
        screenY = (Game.outY >> 8) - Game.cameraY;
        // -1 marks a player on the ground, and draw falls back to screenY.
        jumpScreenY = -1;
        if (jumpHeight != 0) {
            jumpScreenY = (Game.outY - jumpHeight >> 8) - Game.cameraY;
        }
        // Only positions inside the 176 by 204 screen area trigger onVisible.
        if (screenX >= 0 && screenX < 176 && screenY >= 0 && screenY < 204) {
            onVisible("Player.java", 945);
            return;
        }
    }

    public static final void updateAll() {
        if (ballHolder != null) {
            Game.looseBallTime = 0;
        }
        if (ballHolder != null) {
            if (challengedUnit == ballHolder) {
                challengedUnit = null;
            }
            if (releaseMode == 2) {
                releaseBall();
            }
            ballHolder.team.updateWithHolder(ballHolder);
        } else if (pendingHolder != null) {
            pendingHolder.team.updateWithHolder(pendingHolder);
        } else if (ballChaser != null) {
            ballChaser.team.trackBall(Game.ball);
        } else if (Game.controlledUnit.team.mode == Team.attackingMode) {
            Game.controlledUnit.team.trackBall(Game.ball);
        } else {
            Game.controlledUnit.team.opponent.trackBall(Game.ball);
        }
        // The counter runs 16 down to 1 and never rests at 0.
        if (--cycleCounter == 0) {
            cycleCounter = 16;
        }
        if (attachedUnit != null && attachedUnit.state != 5 && attachedUnit.state != 69 && Team.phase == 0 && attachedUnit != lockedUnit) {
            attachedUnit = null;
        }
        if (ballHolder != null) {
            if (ballHolder.state == 3) {
                passTarget = null;
            }
            if (primaryReceiver != null && primaryReceiver.isRestricted()) {
                primaryReceiver = null;
            }
            if (secondaryReceiver != null && secondaryReceiver.isRestricted()) {
                secondaryReceiver = null;
            }
            ballHolder.team.setMode(Team.attackingMode);
            ballHolder.team.opponent.setMode(Team.defendingMode);
            if (releaseMode > 0 && ballHolder.state == 3) {
                releaseBall();
            }
        }
        if (Game.controlledUnit.team.mode == Team.defendingMode) {
            updateOpponentPhase();
        }
        if (Game.opponentAiEnabled && Team.controlMode == 1 && Game.currentTime >= nextAiUpdateTime) {
            Game.controlledUnit.team.opponent.updateAi();
            // The next AI update is measured from now, so a late frame pushes every later update
            // back.
            nextAiUpdateTime = (int) Game.currentTime + aiUpdateInterval;
        }
        updateProximity();
        activeIndex = findActiveIndex();
        // One bubble-sort pass per team keeps the list ordered by horizontal position
        for (int slot = 0; slot < 14; slot++) {
            Unit current = allUnits[slot];
            Unit next;
            if ((next = allUnits[slot + 1]).posX < current.posX && (current.team.mode != Team.attackingMode || current.team.mode == Team.attackingMode && current.pairedUnit != null && next.pairedUnit != null)) {
                swapListSlots(current.listIndex, next.listIndex);
            }
        }
        int sorted = 0;
        // The second team occupies slots 15 to 29. Each team's pass stays inside its own 15 slots.
        for (int slot = 15; slot < 29; slot++) {
            Unit current = allUnits[slot];
            Unit next;
            if ((next = allUnits[slot + 1]).posX < current.posX && (current.team.mode != Team.attackingMode || current.team.mode == Team.attackingMode && current.pairedUnit != null && next.pairedUnit != null)) {
                swapListSlots(current.listIndex, next.listIndex);
            }
        }
        if (ballHolder != null && ballHolder.direction != lastHolderDirection) {
            ballHolder.team.sendEvent(ballHolder, 23);
            ballHolder.team.opponent.sendEvent(ballHolder, 23);
            lastHolderDirection = ballHolder.direction;
        }
        if (challengedUnit != null && ballHolder != null && (challengedUnit.team != Game.controlledUnit.team || challengeAnyTeam) && challengedUnit.state != 46 && challengedUnit.state != 47 && Game.distance((Entity) challengedUnit, (Entity) ballHolder) <= 399
                && challengedUnit.state != 5 && challengedUnit.state != 71 && challengedUnit.state != 38 && Team.phase == 0 && Team.controlMode == 0) {
            if (challengedUnit.actionMode == 5) {
                challengedUnit.setActionTraced(0, "Player.java", 1147);
            }
            challengedUnit.resolveChallenge();
        }
        if (ballHolder != null && ballHolder.team == Game.controlledUnit.team && Game.controlledUnit.state == 3 && Game.getPhase() == 240) {
            Game.advanceTutorial("Player.java", 1157);
        }
        previousChallengedUnit = challengedUnit;
        passCount = 0;
        if (Game.controlledUnit.team.mode == Team.defendingMode) {
            updateTeam(Game.controlledUnit.team);
        } else {
            updateTeam(Game.controlledUnit.team.opponent);
        }
        for (int slot = 0; slot < 30; slot++) {
            allUnits[slot].updateFrame();
        }
        if (ballHolder != null && Game.getPhase() != 300 && ballHolder.state != 24 && !Game.replayActive) {
            if (Team.passTarget != null) {
                if (Game.distance((Entity) Team.passTarget, (Entity) ballHolder) > Team.passRange) {
                    Team.passTarget = null;
                    leftCandidate = null;
                    rightCandidate = null;
                    ballHolder.resetReceivers();
                }
            } else {
                leftCandidate = null;
                rightCandidate = null;
                ballHolder.resetReceivers();
            }
            int turnRunner = 0;
            if (ballHolder.team.runner != null && ballHolder.team.runner.state == 34) {
                Object placeholder = null;
                turnRunner = 1;
            } else if (ballHolder.direction > 2 && ballHolder.direction < 6) {
                preferredSide = 0;
            } else if (ballHolder.direction != 2 && ballHolder.direction != 6) {
                preferredSide = 1;
            }
            if (preferredSide == 0) {
                primaryReceiver = leftCandidate;
                secondaryReceiver = rightCandidate;
                // If the preferred side has no candidate, the other side becomes primary and
                // preferredSide flips, so next frame starts from that side.
                if (primaryReceiver == null && rightCandidate != null) {
                    primaryReceiver = rightCandidate;
                    secondaryReceiver = leftCandidate;
                    preferredSide = 1;
                    if (turnRunner != 0) {
                        ballHolder.team.runner.faceDirectionTraced(1, "Player.java", 1292);
                    }
                }
            } else {
                primaryReceiver = rightCandidate;
                secondaryReceiver = leftCandidate;
                if (primaryReceiver == null && leftCandidate != null) {
                    primaryReceiver = leftCandidate;
                    secondaryReceiver = rightCandidate;
                    preferredSide = 0;
                    if (turnRunner != 0) {
                        ballHolder.team.runner.faceDirectionTraced(5, "Player.java", 1305);
                    }
                }
            }
        }
        // This copy runs after updateFrame, so the held unit's screen position reflects the
        // attached unit's previous position until the next frame.
        if (ballHolder != null && ballHolder.state == 1 && attachedUnit != null) {
            ballHolder.posX = attachedUnit.posX;
            ballHolder.posY = attachedUnit.posY;
        }
    }

    // Offsets a point by the given distance in one of the eight directions (0 = right, counter-clockwise)
    public static final void offsetPoint(int direction, int originX, int originY, int distance) {
        switch (direction) {
            case 0:
                targetX = originX + distance;
                targetY = originY;
                return;
            case 1:
                // The shifts compute 239 * distance / 256 for x and 79 * distance / 256 for y, so
                // distance 256 moves by (+239, -79). Case 5 is the same offset with both signs
                // flipped.
                targetX = originX + ((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
                targetY = originY + -((distance << 6) + (distance << 4) - distance >> 8);
                return;
            case 2:
                targetX = originX;
                targetY = originY + -distance;
                return;
            case 3:
                // Diagonal case 3 applies the full distance on both axes, unlike cases 1 and 5.
                targetX = originX + -distance;
                targetY = originY + -distance;
                return;
            case 4:
                targetX = originX + -distance;
                targetY = originY;
                return;
            case 5:
                targetX = originX + -((distance << 8) - (distance << 4) - (distance << 1) + distance >> 8);
                targetY = originY + ((distance << 6) + (distance << 4) - distance >> 8);
                return;
            case 6:
                targetX = originX;
                targetY = originY + distance;
                return;
            case 7:
                targetX = originX + distance;
                targetY = originY + distance;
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
        if (ballHolder == null || ballHolder.team == Game.controlledUnit.team) {
            setPieceType = -1;
        }
        int angle = 0;
        switch (setPieceType) {
            case 15:
            case 16:
            case 17:
                // Set-piece types 15 to 17 aim straight at the set-piece target and ignore both
                // direction and spread.
                Game.pointTowards(originX, originY, setPieceTargetX, setPieceTargetY, distance);
                targetX = originX + Game.outX;
                targetY = originY + Game.outY;
                return;
            default:
                switch (direction) {
                    case 0:
                        // Integer halving drops odd spreads by one degree. For direction 2 with
                        // spread 30 the angle is random(75 * 804 / 180, 105 * 804 / 180) =
                        // random(335, 469).
                        angle = Game.random((0 - spread / 2) * 804 / 180, (0 + spread / 2) * 804 / 180);
                        break;
                    case 1:
                        angle = Game.random((45 - spread / 2) * 804 / 180, (45 + spread / 2) * 804 / 180);
                        break;
                    case 2:
                        angle = Game.random((90 - spread / 2) * 804 / 180, (90 + spread / 2) * 804 / 180);
                        break;
                    case 3:
                        angle = Game.random((135 - spread / 2) * 804 / 180, (135 + spread / 2) * 804 / 180);
                        break;
                    case 4:
                        angle = Game.random((180 - spread / 2) * 804 / 180, (180 + spread / 2) * 804 / 180);
                        break;
                    case 5:
                        angle = Game.random((225 - spread / 2) * 804 / 180, (225 + spread / 2) * 804 / 180);
                        break;
                    case 6:
                        angle = Game.random((270 - spread / 2) * 804 / 180, (270 + spread / 2) * 804 / 180);
                        break;
                    case 7:
                        angle = Game.random((315 - spread / 2) * 804 / 180, (315 + spread / 2) * 804 / 180);
                        break;
                    default:
                        break;
                }
                targetX = originX + (Game.cos(angle) * distance >> 8);
                // Screen y grows downwards, so a positive sine is subtracted to move the target
                // up.
                targetY = originY - (Game.sin(angle) * distance >> 8);
                return;
        }
    }

    public final void planShot(int startX, int startY, boolean strongFirst, boolean strongSecond) {
        int step = 0;
        int endY = startY;
        int distance;
        // Keeper distance 4440 gives 10 steps and 13320 gives 20. Shorter distances still give
        // fewer steps: distance 0 gives 20 - 15 = 5.
        int steps = 20 - 10 * (100 - ((distance = Math.abs(startX - goalkeepers[Game.controlledUnit.team.id].posX)) - 4440) * 100 / 8880) / 100;
        int power = 5328;
        // The two strength flags swap roles depending on whether the controlled team is the
        // attacking team.
        if (Game.attackingTeam == Game.controlledUnit.team) {
            if (!strongFirst) {
                power = 1554;
            }
        } else if (!strongSecond) {
            power = 1554;
        }
        // The end point overshoots the keeper by a quarter: distance 8000 ends 10000 away from
        // startX.
        int endX = startX - (distance + (distance >> 2));
        if (Game.shotSide == 1) {
            endX = startX + (distance + (distance >> 2));
        }
        Game.planTrajectory(startX, startY, endX, endY, power, 192, steps, 0, 32);
        int peak = Game.peakHeight;
        int flight;
        Game.flightFrames = (flight = Game.flightTime(FLIGHT_SCALE * 64)) / Game.timeStep;
        Game.interpolateArc(Game.arcStartX, Game.arcStartY, 11776, Game.arcMidX, Game.arcMidY, peak + 11776, Game.arcEndX, Game.arcEndY, 11776, flight - Game.timeStep);
        Unit keeper;
        Game.focusX = (keeper = goalkeepers[Game.controlledUnit.team.id]).posX;
        // Focus y lies halfway between the keeper and the unit returned by getCoveringUnit.
        Game.focusY = keeper.posY - (keeper.posY - keeper.getCoveringUnit().posY >> 1);
        Game.project(Game.focusX, Game.focusY);
        Game.focusScreenX = (Game.outX >> 8) - Game.cameraX;
        Game.focusScreenY = (Game.outY - Game.ballHeight >> 8) - Game.cameraY;
        Game.savedBallHeight = Game.ballHeight;
        Game.crossbarGap = Game.ballHeight - 9728;
        int opponentDistance;
        int opponentSteps = 20 - 10 * (100 - ((opponentDistance = Math.abs(startX - goalkeepers[Game.controlledUnit.team.opponent.id].posX)) - 4440) * 100 / 8880) / 100;
        int opponentPower = 5328;
        if (Game.attackingTeam == Game.controlledUnit.team) {
            if (!strongSecond) {
                opponentPower = 1554;
            }
        } else if (!strongFirst) {
            opponentPower = 1554;
        }
        int opponentEndX = startX - (opponentDistance + (opponentDistance >> 2));
        if (Game.shotSide == 1) {
            opponentEndX = startX + (opponentDistance + (opponentDistance >> 2));
        }
        Game.planTrajectory(startX, startY, opponentEndX, endY, opponentPower, 192, opponentSteps, 0, 32);
        // This is about 80% of the steps plus one, since d * 100 / (1.25 d) is 80. For example, 20
        // steps give 17 frames. A zero opponent distance would divide by zero here.
        Game.flightFrames = opponentSteps * (opponentDistance * 100 / (opponentDistance + (opponentDistance >> 2))) / 100 + 1;
        int flightLength;
        Game.flightLength = flightLength = Game.flightFrames * Game.timeStep;
        int attackerDistance;
        int attackerSteps = 20 - 10 * (100 - ((attackerDistance = Math.abs(startX - goalkeepers[Game.attackingTeam.id].posX)) - 4440) * 100 / 8880) / 100;
        int attackerPower = 5328;
        if (!strongFirst) {
            attackerPower = 1554;
        }
        int attackerEndX = startX - (attackerDistance + (attackerDistance >> 2));
        if (Game.shotSide == 1) {
            attackerEndX = startX + (attackerDistance + (attackerDistance >> 2));
        }
        // This third plan is the last one made before launchBall. The two before it only feed the
        // frame counts and focus values above.
        Game.planTrajectory(startX, startY, attackerEndX, endY, attackerPower, 192, attackerSteps, 0, 32);
        Game.launchBall();
    }

    public final void shootAtGoal() {
        int chargePercent;
        // kickCharge 31 or more is full charge. 0 is raised to 1% so the kick never has zero power
        // or distance.
        if ((chargePercent = kickCharge * 100 / 31) == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }
        // For example, kickCharge 15 gives 48%, so distance 8880 + 21312 = 30192 and steps 20 +
        // 150960 / 49792 = 23.
        int distance = 8880 + 44400 * chargePercent / 100;
        int steps;
        if ((steps = 20 + 5 * distance / 49792) == 0) {
            steps = 1;
        }
        int goalX = 1451;
        if (Game.aimSide > 402) {
            if (Game.aimHeight < 66) {
                int offset = 0;
                // aimHeight from 0 to 65 maps linearly across 1776 units: 33 gives -2811 + 888 =
                // -1923. An aimHeight of 66 or more keeps the default x.
                goalX = -2811 + Game.aimHeight * 1776 / 66;
            }
        } else if (Game.aimHeight < 66) {
            int offset = 0;
            goalX = 3937 + Game.aimHeight * 1776 / 66;
        }
        int goalY;
        if (team.attackDirection == 2) {
            goalY = 50645;
        } else {
            goalY = 150229;
        }
        // The scale is in 8.8 fixed point, so the target lies on the line towards the goal point
        // at the charged distance. That distance can fall short of the goal point or pass beyond
        // it.
        int scale = (distance << 8) / Game.length(goalX - posX, goalY - posY);
        int power = 20720 + 103600 * chargePercent / 100;
        targetX = posX + ((goalX - posX) * scale >> 8);
        targetY = posY + ((goalY - posY) * scale >> 8);
        // power minus a quarter minus an eighth leaves five eighths: full charge gives 124320 -
        // 46620 = 77700.
        Game.kickTo(Game.ball.posX, Game.ball.posY, targetX, targetY, power - ((power >> 2) + (power >> 3)), 192, steps);
        Game.launchBall();
    }

    public final void passBall() {
        kickTowards(false);
    }

    public final void kickTowards(boolean longKick) {
        int extraX = 0;
        int extraY = 0;
        int chargePercent = kickCharge * 100 / 31;
        int spread = 30;
        if (chargePercent == 0) {
            chargePercent = 1;
        } else if (chargePercent >= 100) {
            chargePercent = 100;
        }
        // Kicking back towards the own goal turns the player round and weakens the kick
        if (team.attackDirection == 2 && direction > 4 || team.attackDirection == 6 && direction < 4) {
            faceDirectionTraced(team.attackDirection, "Player.java", 1805);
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
        if (!longKick && (chargePercent == 100 || direction == team.attackDirection)) {
            offsetPointWithSpread(direction, posX, posY, distance, spread);
        } else if (longKick) {
            int longDistance = 8880 + 44400 * chargePercent / 100;
            offsetPointWithSpread(direction, posX, posY, longDistance, spread);
        } else {
            offsetPoint(direction, posX, posY, distance);
            Unit receiver = null;
            int bestGap = 16777215;
            // Only the horizontal gap decides the receiver, searched over this team's 15 slots.
            for (int slot = team.firstSlot; slot < 15 + team.firstSlot; slot++) {
                Unit candidate;
                int gap;
                if ((candidate = allUnits[slot]) != this && (gap = Math.abs(candidate.posX - targetX)) < bestGap) {
                    bestGap = gap;
                    receiver = candidate;
                }
            }
            if (receiver == null) {
                offsetPointWithSpread(direction, posX, posY, distance, spread);
            } else {
                // An unrestricted receiver gets a flat ball at the kicker's own y. Only a
                // restricted one is aimed at its y.
                if (!receiver.isRestricted()) {
                    targetY = posY;
                } else {
                    targetY = receiver.posY;
                }
                // A pass to a found receiver is softer and shorter: power is halved and, for
                // example, 22 steps become 17.
                power >>= 1;
                steps -= steps >> 2;
            }
        }
        Game.kickTo(Game.ball.posX, Game.ball.posY, targetX, targetY, power, 192, steps);
        Game.launchBall();
    }

    public final void clearBall() {
        int extraX = 0;
        int extraY = 0;
        int chargePercent;
        if ((chargePercent = kickCharge * 100 / 31) == 0) {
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
        if (team.attackDirection == 2 && direction > 4 || team.attackDirection == 6 && direction < 4) {
            faceDirectionTraced(team.attackDirection, "Player.java", 1974);
        }
        int offset = 0;
        int goalY;
        if (team.attackDirection == 2) {
            goalY = 50645;
        } else {
            goalY = 150229;
        }
        int scale = (distance << 8) / Game.length(1451 - posX, goalY - posY);
        targetX = posX + ((1451 - posX) * scale >> 8);
        targetY = posY + ((goalY - posY) * scale >> 8);
        // The clearance uses five eighths of the power and three quarters of the steps.
        Game.kickTo(Game.ball.posX, Game.ball.posY, targetX, targetY, power - ((power >> 2) + (power >> 3)), 192, steps - (steps >> 2));
        Game.launchBall();
    }

    public final void startSprint(int trigger) {
        // Sprinting cannot restart during the exhausted pause or the recovery after it, but it can
        // during ordinary recovery.
        if (sprintState != 3 && sprintState != 4) {
            sprintState = 1;
            sprintTime = (int) Game.currentTime;
            sprinting = true;
            return;
        }
    }

    public final void stopSprint(boolean exhausted) {
        sprintTime = (int) Game.currentTime;
        sprintState = 2;
        if (exhausted) {
            // Exhaustion adds a 500 ms pause before recovery begins.
            sprintTime = (int) Game.currentTime + 500;
            sprintState = 4;
        }
        sprinting = false;
    }

    // Sprint states: 0 idle, 1 sprinting, 2 recovering, 3 recovering after exhaustion, 4 exhausted pause
    public final void updateSpeedAndStamina() {
        if (this == Game.controlledUnit && state != 1 && state != 5 && state != 69 && state != 70 && speed > walkSpeed && !sprinting) {
            // The controlled player eases back by 21 per frame until it reaches walk speed, where
            // it is clamped.
            speed -= 21;
            if (speed < walkSpeed) {
                useWalkSpeed();
            }
            refreshMotionTraced(direction, "Player.java", 2067);
        }
        if (sprintState == 0) {
            return;
        }
        if (sprintState == 1) {
            // Drain is integer maths over 2000 ms for a full bar, so a frame of 19 ms or less
            // takes nothing (100 * 19 / 2000 = 0) and a 40 ms frame takes 2.
            stamina -= 100 * (int) Game.deltaTime / 2000;
            if (stamina <= 0) {
                stamina = 0;
                stopSprint(true);
                return;
            }
        } else if (sprintState == 4) {
            if (sprintTime < (int) Game.currentTime) {
                sprintTime = (int) Game.currentTime;
                sprintState = 3;
                return;
            }
        } else if (sprintState == 2 || sprintState == 3) {
            // Recovery is 100 per 5000 ms, also in whole points: frames under 50 ms add nothing,
            // and a 100 ms frame adds 2.
            stamina += 100 * (int) Game.deltaTime / 5000;
            if (stamina >= 100) {
                stamina = 100;
                sprintState = 0;
            }
        }
    }

    public final void setFlag(int bit) {
        flags |= 1 << bit;
    }

    public final void clearFlag(int bit) {
        flags &= ~(1 << bit);
    }

    public final boolean hasFlag(int bit) {
        if ((flags & 1 << bit) > 0) {
            return true;
        }
        return false;
    }

    public final void setSpeed(int speed, boolean exact) {
        if (exact) {
            this.speed = speed;
            return;
        }
        // Non-exact speeds always include speedBonus.
        this.speed = speed + speedBonus;
    }

    public final void setBoostedSpeed(int baseSpeed) {
        setSpeed(baseSpeed, false);
    }

    public final void useWalkSpeed() {
        speed = walkSpeed;
    }

    public final void clearSpeed() {
        speed = 0;
    }

    public final void useRunSpeed() {
        speed = runSpeed;
    }
}
