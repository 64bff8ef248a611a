public final class Unit extends Entity
{

    public int column;
    public static int spawnCount;
    public static int phaseTimer;
    public static int turnCount;
    public static boolean attackPending;
    public static int lastEvent;
    public static int eventCount;
    public static Unit markedUnit = null;
    public static Unit lastUnit = null;
    public int waitTicks = 0;
    public int row;
    public static Unit passTarget = null;
    public static Unit lastTouched = null;
    public static Unit previousTarget = null;
    public static byte[] slotFlags = new byte[15];
    public static int phaseCount;
    public static int goalSide;
    public static int aimX;
    public static int aimY;
    public static int delayTicks;
    public static int holdTicks;
    public static boolean holdActive;
    public static int replayFrame;
    public static byte[] replayData;
    public static int[] eventSlots = new int[6];
    public static boolean paused;
    public static boolean restartPending;
    public int lineIndex;
    public boolean selected;
    public int homeX;
    public int homeY;
    public int targetIndex;
    public int idleTicks;
    public static int mapOffset;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static int rolledSkill;
    public int fatigue;
    public static int lastSound;
    public static boolean showMarkers;
    public static boolean showArrows;
    public static boolean showNames;
    public static int awardCount;
    public static boolean autoSwitch;
    public int[] stats = new int[3];
    public static Unit captain;
    public static int activeUnits;
    public static int activeMask;
    public static int deployTickMax;
    public static int deployTickMin;
    public static int aiState;
    public static int combatPhase;
    public byte mood = 0;
    public int bonus = 0;
    public int stamina = 100;
    public boolean busy2 = false;
    public static Unit[] allUnits = null;
    public static Unit activeTarget = null;
    public int health2;
    public int number;
    public Player team = null;
    public static Animation drawer = null;
    public static Animation dialogPanel = null;
    public int actionArg;
    public int markX;
    public int markY;
    public static Unit bodyguard = null;
    public int startX;
    public int startY;
    public static Unit closestAlly = null;
    public static Unit aiTarget = null;

    public static final void updateFocusTarget()
    {
        // With no focus target, the player only moves toward the cursor while an AI target exists.
        // After the round ends, nothing happens.
        if(activeTarget == null && !Game.roundOver)
        {
            if(aiTarget != null)
            {
                Game.playerUnit.tryMove(Game.cursorX, Game.cursorY);
            }
            return;
        } else
        {
            if(activeTarget != null && Game.playerUnit.kind == 4)
            {
                if(Game.playerUnit.busy2)
                {
                    Game.playerUnit.moveTo(activeTarget.posX, activeTarget.posY, 0, 3);
                }
                if(!Game.playerUnit.updateTargetState())
                {
                    // clearSelection may null activeTarget, so it is checked again below.
                    clearSelection();
                }
                if(activeTarget != null && Game.playerUnit.posY <= activeTarget.posY)
                {
                    int i = Game.distanceSq(Game.playerUnit.posX - activeTarget.posX, Game.playerUnit.posY - activeTarget.posY);
                    if(i > 6216)
                    {
                        applyMove(true, false);
                    }
                }
                if(Game.playerUnit.health2 < Game.playerUnit.maxHealth)
                {
                    Game.playerUnit.zeroStamina();
                }
            }
            return;
        }
    }

    public final void calculateRating()
    {
        int fri = (team.side != 6 ? 2 : 4);
        int ind = Game.findNearby(team.partner, 15, posX, posY, 0, fri);
        // ind must be at least 1, or the sorted index read is at position -1.
        int dis = Game.distanceBetween(this, allUnits[team.partner.unitOffset + Game.sortedIndexes[ind - 1]]);
        // The result is not clamped here. A distance of 10360 gives 0, one of 49792 gives 100, and
        // anything shorter than 10360 goes negative.
        phaseTimer = (dis - 10360) * 100 / 39432;
        Game.refreshDisplay();
        team.onUnitEvent(this, 29);
    }

    public final void aimAtGoal()
    {
        facing = team.side;
        if(goalSide == 0)
        {
            aimX = -14089;
            aimY = 134689;
        } else
        {
            aimX = 16991;
            aimY = 134689;
        }
        int dist = Game.distanceSq(aimX - posX, aimY - posY);
        // Only the upper end is capped. A distance of 29076 gives 47, and one below 10360 gives a
        // negative value.
        phaseTimer = (dist - 10360) * 100 / 39432;
        if(phaseTimer > 100)
        {
            phaseTimer = 100;
        }
        Game.refreshDisplay();
        team.onUnitEvent(this, 29);
    }

    public final void aimAtNearEdge()
    {
        int dis;
        dis = getSkillLevel(8);
        if(dis < 10)
        {
            dis = 10;
        }
        // With the skill floored at 10, the reach is at least 4440. A skill of 50 reaches 22200
        // ahead, and the result is capped at 150229.
        aimY = posY + 44400 * dis / 100;
        if(aimY > 150229)
        {
            aimY = 150229;
        }
        // 1451 is the midpoint of -14089 and 16991. Outside the bounds, a unit aims past its own
        // side; between them, it aims at the side opposite its half.
        if(posX > 16991)
        {
            // These targets sit 19980 outside the bounds (16991 + 19980 and -14089 - 19980).
            aimX = 36971;
        } else
        if(posX < -14089)
        {
            aimX = -34069;
        } else
        {
            if(posX < 1451)
            {
                aimX = 36971;
            } else
            {
                aimX = -34069;
            }
        }
        int dist = Game.distanceSq(aimX - posX, aimY - posY);
        phaseTimer = (dist - 10360) * 100 / 39432;
        if(phaseTimer > 100)
        {
            phaseTimer = 100;
        }
        Game.refreshDisplay();
        team.onUnitEvent(this, 29);
    }

    public final void aimAtFarEdge()
    {
        int dis;
        dis = getSkillLevel(8);
        if(dis < 10)
        {
            dis = 10;
        }
        aimY = posY + 44400 * dis / 100;
        if(aimY > 150229)
        {
            aimY = 150229;
        }
        if(posX > 16991)
        {
            // These targets sit 11100 outside the bounds, closer in than the near-edge aim.
            aimX = 28091;
        } else
        if(posX < -14089)
        {
            aimX = -25189;
        } else
        {
            if(posX < 1451)
            {
                aimX = 28091;
            } else
            {
                aimX = -25189;
            }
        }
        int dist = Game.distanceSq(aimX - posX, aimY - posY);
        phaseTimer = (dist - 10360) * 100 / 39432;
        if(phaseTimer > 100)
        {
            phaseTimer = 100;
        }
        Game.refreshDisplay();
        team.onUnitEvent(this, 29);
    }

    public final void checkBounds()
    {
        // This uses the same split as the aim methods: beyond a bound, the step is chosen by that
        // bound; between the bounds, by the 1451 midpoint.
        if(posX > 16991)
        {
            queueStep(5, "player_fixes.h", 8374);
        } else
        if(posX < -14089)
        {
            queueStep(7, "player_fixes.h", 8376);
        } else
        if(posX < 1451)
        {
            queueStep(5, "player_fixes.h", 8378);
        } else
        {
            queueStep(7, "player_fixes.h", 8380);
        }
    }

    public final void updateMovement2()
    {
        if(Player.phase == 0)
        {
            return;
        }
        if(kind == 69)
        {
            posX = Player.localUnit.posX;
            // This unit follows the local unit, with a random y jitter of up to 888.
            posY = Player.localUnit.posY + team.randomOffset(888);
        }
        if(this == Player.localUnit && hasRole(1776))
        {
            if(Player.mirrored)
            {
                team.wins++;
            } else
            if(Player.subStage == 5)
            {
                team.wins++;
            } else
            {
                team.defeats++;
            }
            paused = false;
            moveUnit(true, false, "player_fixes.h", 8407);
            Game.playSoundLogged(240, "player_fixes.h", 8410);
            // Phase 0 stops all further work in this method until the phase is set again.
            Player.phase = 0;
            return;
        }
        if(Player.phase == 2 && this == Player.localUnit)
        {
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    if(rank == 5)
                    {
                        queueAction(89, 0);
                    } else
                    {
                        queueAction(88, 0);
                    }
                } else
                if(rank == 5)
                {
                    queueAction(94, 0);
                } else
                {
                    queueAction(93, 0);
                }
            } else
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    if(rank == 5)
                    {
                        queueAction(86, 0);
                    } else
                    {
                        queueAction(90, 0);
                    }
                }
            } else
            if(actionArg == 80)
            {
                queueAction(136, 0);
            } else
            if(actionArg == 83)
            {
                queueAction(137, 0);
            }
        }
        setAnimation(Player.animA, true);
        setAnimationLogged(Player.animB, "player_fixes.h", 8457);
        captureScreenPosition();
        if(kind == 6)
        {
            // targetIndex selects a pair of (x, y) offsets, so it must be 0 or more.
            // clearFormation sets it to -1.
            int pos = targetIndex << 1;
            int offsets[] = Player.offsetsA;
            if(Player.mirrored)
            {
                offsets = Player.offsetsB;
            }
            posX = Player.localUnit.posX + offsets[pos];
            posY = Player.localUnit.posY + team.randomOffset(offsets[pos + 1]) + team.randomOffset(177);
        }
        if(this != Player.localUnit)
        {
            if(this == bodyguard && team.waveCount < 3)
            {
                setStateLogged(69, "player_fixes.h", 8477);
            }
            if(health2 == 0)
            {
                if(Player.mirrored)
                {
                    if(team.side == 2)
                    {
                        if(rank == 5)
                        {
                            queueAction(89, 0);
                        } else
                        {
                            queueAction(88, 0);
                        }
                    } else
                    if(rank == 5)
                    {
                        queueAction(94, 0);
                    } else
                    {
                        queueAction(93, 0);
                    }
                } else
                if(team.side == 2)
                {
                    queueAction(81, 0);
                } else
                {
                    queueAction(83, 0);
                }
            } else
            if(Player.mirrored)
            {
                if(team.side == 2)
                {
                    queueAction(86, 0);
                } else
                {
                    queueAction(90, 0);
                }
            } else
            if(team.side == 2)
            {
                queueAction(80, 0);
            } else
            {
                queueAction(83, 0);
            }
        }
        // The team AI only runs unmirrored, in phase 1 or above, and with fewer than 3 waves.
        if(Player.mirrored)
        {
            return;
        }
        if(Player.phase < 1 || team.waveCount >= 3)
        {
            return;
        }
        team.updateAi();
    }

    public final boolean rollHit()
    {
        if(rolledSkill == -1)
        {
            return false;
        }
        int i = rolledSkill;
        // The + binds before >>, so j is the average of the two skills. With skills 70 and 50, j
        // is 60.
        int j = getSkillLevel(10) + getSkillLevel(2) >> 1;
        // The bounds scale with the gap between j and the rolled skill. A gap of 0 gives 18 and
        // 45; a gap of 50 gives 27 and 67.
        int k = Game.randomRange(18 + (j - i) * 18 / 100, 45 + (j - i) * 45 / 100);
        int l = Game.randomInt(0, 100);
        if(l < k)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final boolean rollRetreat()
    {
        if(!Game.overtime && (int)Game.clock >= Game.timeLimit - 10000)
        {
            return false;
        }
        if(Game.overtime && (int)Game.clock >= Game.overtimeLimit - 10000)
        {
            return false;
        }
        if(!Game.isNetworkMode())
        {
            return false;
        }
        if(rolledSkill == -1)
        {
            return false;
        }
        int enemyPenalty = (team == Game.playerUnit.team ? 0 : 1);
        int skillSum = getSkillLevel(10);
        // This is the average of the rolled skill and skill 10. With 80 and 60, k is 70.
        int k = rolledSkill + skillSum >> 1;
        int firstChance;
        int secondChance;
        if(enemyPenalty != 0)
        {
            // For k 70, an enemy unit gets bounds 10 and 3, and an own-team unit gets 2 for both.
            firstChance = 15 * k / 100;
            secondChance = 5 * k / 100;
        } else
        {
            firstChance = secondChance = 3 * k / 100;
        }
        int l = Game.randomRange(firstChance, secondChance);
        int m = Game.randomInt(0, 100);
        // The pending roll is consumed only here, and only once the clock, network and -1 checks
        // pass. rollHit never resets it, and the early returns leave it in place.
        rolledSkill = -1;
        if(m < l)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public final void rollSkill()
    {
        rolledSkill = computeRating(8);
    }

    public final boolean rollTargetSwitch()
    {
        if(!Game.overtime && (int)Game.clock >= Game.timeLimit - 10000)
        {
            return false;
        }
        if(Game.overtime && (int)Game.clock >= Game.overtimeLimit - 10000)
        {
            return false;
        }
        if(!Game.isNetworkMode())
        {
            return false;
        }
        if(team == Game.playerUnit.team)
        {
            return false;
        }
        // awardCount must be -1. A success stores the rank, so later calls return false while it
        // holds that value.
        if(awardCount != -1)
        {
            return false;
        }
        // With no local unit, the origin entity is the reference. Side 2 must be at or above it in
        // y; any other side must be at or below it.
        Entity anchor = Player.localUnit != null ? Player.localUnit : Game.originEntity;
        boolean inRange = false;
        if(team.side == 2)
        {
            inRange = posY <= anchor.posY;
        } else
        {
            inRange = posY >= anchor.posY;
        }
        if(!inRange)
        {
            return false;
        }
        // This is 150 minus skill 9, capped at 100, so any skill 9 of 50 or less gives 100. For
        // skill 9 of 80, i is 70 and the bounds are 8 and 3.
        int i = Math.min(100 - getSkillLevel(9) + 50, 100);
        int j = Game.randomRange(12 * i / 100, 5 * i / 100);
        int k = Game.randomInt(0, 100);
        if(k < j)
        {
            setFlag(2);
            awardCount = rank;
            return true;
        } else
        {
            return false;
        }
    }

    public final void sendAttackOrder()
    {
        if(team.side == 2)
        {
            if(this == activeTarget)
            {
                chooseAnimation(155, 0);
            } else
            {
                chooseAnimation(148, 0);
            }
        } else
        if(this == activeTarget)
        {
            chooseAnimation(156, 0);
        } else
        {
            chooseAnimation(152, 0);
        }
    }

    public final void clearFormation()
    {
        team.onUnitOrder(this, 21);
        // Each team owns 15 consecutive entries of allUnits, starting at unitOffset. Own units
        // other than this one and kind 39 get order 22. Every opponent gets order 25, and both
        // have their target index reset to -1.
        for(int i = 0; i < 15; i++)
        {
            if(allUnits[team.unitOffset + i] != this && allUnits[team.unitOffset + i].kind != 39)
            {
                Unit u = allUnits[team.unitOffset + i];
                u.moveOrAttackFrom(this, 22, "player_fixes.h", 8824);
                u.idleTicks = 0;
                u.targetIndex = -1;
            }
            Unit u3 = allUnits[team.partner.unitOffset + i];
            u3.moveOrAttackFrom(this, 25, "player_fixes.h", 8834);
            u3.idleTicks = 0;
            u3.targetIndex = -1;
        }

        if(Game.isNetworkMode())
        {
            Game.playSound(135);
        }
    }

    public static final void resetConquest()
    {
        clearConquest();
    }

    public static final boolean canDeploy()
    {
        return hasRoom(21504);
    }

    public static final boolean hasRoom(int i)
    {
        int depth = 11776 + mapOffset;
        // Rows are tried from 64 downward in steps of Game.rowHeight while above 51, so rowHeight
        // must be positive. With rowHeight 4 the rows tried are 64, 60, 56 and 52.
        for(int a = 64; a > 51; a -= Game.rowHeight)
        {
            // The shift binds after the subtraction, so the marker is the midpoint of 4864 and
            // depth. With mapOffset 0, depth is 11776, (11776 - 4864) >> 1 is 3456, and the marker
            // is 8320.
            Game.fillRow(Game.sourceX, Game.sourceY, depth, Game.boxW, Game.boxH, Game.markerBase + (4864 + (depth - 4864 >> 1)), Game.cursorX, Game.cursorY, 4864, a);
            if(Game.foundScore >= i)
            {
                // On success the found spot overwrites activeUnits/activeMask, which callers then
                // use as the move target. The deploy window is [a - 4 * rowHeight, a).
                activeUnits = Game.foundX;
                activeMask = Game.foundY;
                deployTickMax = a;
                deployTickMin = a - 4 * Game.rowHeight;
                Game.hitX = Game.foundScore - 15360;
                Game.hitY = a / Game.rowHeight;
                Game.hitZ = Game.foundScore;
                return true;
            }
        }

        return false;
    }

    public final int classifyThreat()
    {
        int enemyCount = Game.findNearby(team.partner, 15, Game.cursorX, Game.cursorY, 45, 0);
        int nearbyCount = 0;
        // Counting stops at the first unit at or beyond 17760, so only the leading run of the
        // sorted list is counted.
        for(int i = 0; i < enemyCount; i++)
        {
            Entity enemy = allUnits[Game.sortedIndexes[i]];
            if(Game.distanceSq(Game.cursorX - enemy.posX, Game.cursorY - enemy.posY) >= 17760)
            {
                break;
            }
            nearbyCount++;
        }

        // j is markerBase - 20720 divided by 1036, so j > 60 needs a markerBase of at least 83916.
        int j = (Game.markerBase - 20720) * 100 / 103600;
        if(j > 60)
        {
            if(nearbyCount <= 3)
            {
                int distance = Game.distanceTo2(Game.cursorY, team);
                if(distance < 44400)
                {
                    return 0;
                }
            }
        }
        if(nearbyCount > 3)
        {
            return 1;
        }
        return 2;
    }

    public static final void setAiState(int state)
    {
        // Repeating the current state returns early and keeps the stored activeUnits/activeMask.
        if(aiState == state)
        {
            return;
        }
        aiState = state;
        activeUnits = Game.cursorX;
        activeMask = Game.cursorY;
        if(aiState == 2)
        {
            Player own = Game.playerUnit.team;
            Player opponents = own.partner;
            own.nearCount = Game.findNearby(own, 4, Game.originEntity.posX, Game.originEntity.posY, 0, 0);
            // The fifth argument is a start offset into Game.sortedIndexes. Own results fill slots
            // 0 onward and opponent results fill slots 15 onward, as the loops and leaders below
            // read them.
            opponents.nearCount = Game.findNearby(opponents, 4, Game.originEntity.posX, Game.originEntity.posY, 15, 0);
            for(int i = 0; i < own.nearCount; i++)
            {
                if(allUnits[own.unitOffset + Game.sortedIndexes[i]].idleTicks <= 0)
                {
                    allUnits[own.unitOffset + Game.sortedIndexes[i]].setStateLogged(80, "conquest.h", 147);
                }
            }

            int end = 15 + opponents.nearCount;
            for(int i = 15; i < end; i++)
            {
                if(allUnits[opponents.unitOffset + Game.sortedIndexes[i]].idleTicks <= 0)
                {
                    allUnits[opponents.unitOffset + Game.sortedIndexes[i]].setStateLogged(80, "conquest.h", 155);
                }
            }

            // Leaders are read from the first slot of each block even when the count is 0.
            own.leader = allUnits[own.unitOffset + Game.sortedIndexes[0]];
            opponents.leader = allUnits[opponents.unitOffset + Game.sortedIndexes[15]];
            return;
        }
        Player own = Game.playerUnit.team;
        Player opponents = own.partner;
        markedUnit = null;
        Player attackers;
        if(own.mode == Player.attackingMode)
        {
            attackers = opponents;
        } else
        {
            attackers = own;
        }
        attackers.nearCount = Game.findNearby(attackers, 3, Game.cursorX, Game.cursorY, 0, 0);
        attackers.leader = allUnits[attackers.unitOffset + Game.sortedIndexes[0]];
        for(int i = 0; i < attackers.nearCount; i++)
        {
            Unit u = allUnits[attackers.unitOffset + Game.sortedIndexes[i]];
            if(u.idleTicks <= 0)
            {
                u.setStateLogged(80, "conquest.h", 208);
            }
        }

        int threat = attackers.leader.classifyThreat();
        // canDeploy and the threat-1 check both call hasRoom, which replaces the
        // activeUnits/activeMask set above on success.
        if(threat == 0 && attackers.nearCount == 3 && canDeploy())
        {
            combatPhase = 0;
            attackers.startAttack();
            return;
        }
        if(threat == 1 && hasRoom(21504))
        {
            attackers.selectedIndex = attackers.unitOffset + attackers.leader.rank;
            combatPhase = 1;
            return;
        }
        combatPhase = 2;
    }

    public final void moveOrAttack(boolean flag, int localUnit)
    {
        // In state 2 the arguments are ignored and the unit moves around the origin entity.
        if(aiState == 2)
        {
            moveToArea(Game.originEntity.posX, Game.originEntity.posY, 0, 2664, 3552, -1, 40);
            return;
        }
        // The offset grows with zoom; a zoom of 1024 gives 576.
        int i = 512 + (Game.zoom >> 4);
        if(flag)
        {
            moveTo(activeUnits, activeMask, localUnit, 0);
        } else
        if(posY < Game.cursorY)
        {
            tryMove(Game.cursorX, Game.cursorY - i);
        } else
        {
            tryMove(Game.cursorX, Game.cursorY + i);
        }
    }

    public final void updateAi()
    {
        if(aiState == 0)
        {
            if(kind != 81 || activeTarget == null)
            {
                return;
            }
            if(activeTarget.team == team)
            {
                moveOrAttackFrom(null, 15, "conquest.h", 312);
            } else
            {
                moveOrAttackFrom(null, 16, "conquest.h", 314);
            }
            return;
        }
        if(team.leader == this)
        {
            if(aiState == 1)
            {
                if(combatPhase == 0)
                {
                    // -1 in either pending slot means no capture target is set, so the leader
                    // falls back to phase 1 or 2.
                    if(team.pendingA == -1 || team.pendingB == -1)
                    {
                        if(hasRoom(21504))
                        {
                            combatPhase = 1;
                        } else
                        {
                            combatPhase = 2;
                        }
                    } else
                    if(Game.roundTicks >= deployTickMin && Game.roundTicks < deployTickMax)
                    {
                        if(team.tryCaptureArea())
                        {
                            combatPhase = 3;
                        }
                    } else
                    if(Game.roundTicks >= deployTickMax)
                    {
                        team.selectedIndex = -1;
                        team.pendingA = -1;
                        team.pendingB = -1;
                        if(hasRoom(21504))
                        {
                            combatPhase = 1;
                        } else
                        {
                            combatPhase = 2;
                        }
                    }
                }
                // These blocks are separate ifs, not else-ifs. A phase set above in the same call
                // is handled by the next block on this same tick.
                if(combatPhase == 1)
                {
                    if(Game.roundTicks >= deployTickMin && Game.roundTicks < deployTickMax)
                    {
                        if(moveTo(activeUnits, activeMask, 310, 0))
                        {
                            moveOrAttackFrom(null, 34, "conquest.h", 375);
                            combatPhase = 3;
                        }
                    } else
                    if(Game.roundTicks >= deployTickMax)
                    {
                        combatPhase = 2;
                    }
                }
                if(combatPhase == 2)
                {
                    if(Game.roundTicks >= 64 - 6 * Game.rowHeight)
                    {
                        activeUnits = Game.cursorX;
                        activeMask = Game.cursorY;
                    } else
                    {
                        // hold a zoom-scaled distance in front of or behind the cursor
                        int i = 512 + (Game.zoom >> 4);
                        activeUnits = Game.cursorX;
                        if(posY < Game.cursorY)
                        {
                            activeMask = Game.cursorY - i;
                        } else
                        {
                            activeMask = Game.cursorY + i;
                        }
                    }
                }
                // Only the phase left after the blocks above is acted on. Phase 3 and any other
                // value do nothing here.
                switch(combatPhase)
                {
                default:
                    break;

                case 0: // '\0'
                    tryMove(activeUnits, activeMask);
                    break;

                case 1: // '\001'
                    moveOrAttack(true, 310);
                    break;

                case 2: // '\002'
                    moveTo(activeUnits, activeMask, 0, 18);
                    break;
                }
                return;
            }
            // The leader holds when a flank is found, or when the opposing leader is nearer the
            // origin than this unit.
            if(checkFlank(posY, false) != -1 || Game.distanceBetween(team.partner.leader, Game.originEntity) < Game.distanceBetween(this, Game.originEntity))
            {
                return;
            }
            // These two searches fill slots 30 and 45 of Game.sortedIndexes, which the distance
            // checks below read.
            int flag1 = Game.findNearby(team.partner, 15, posX, posY, 30, 2);
            int flag2 = Game.findNearby(team.partner, 15, posX, posY, 45, 4);
            if(team.side == 2 && flag1 <= 1)
            {
                if(flag1 == 1 && Game.distanceBetween(this, allUnits[team.unitOffset + Game.sortedIndexes[30]]) < 8880)
                {
                    return;
                }
                if(flag2 > 0 && Game.distanceBetween(this, allUnits[team.unitOffset + Game.sortedIndexes[45]]) < 4440)
                {
                    return;
                }
            }
            moveOrAttack(false, 310);
            return;
        }

        if(kind == 80)
        {
            moveOrAttack(false, 310);
            return;
        }
        if(kind == 81)
        {
            Unit target = aiTarget != null ? aiTarget : closestAlly;
            if(target == null)
            {
                return;
            }
            if(target.team == team)
            {
                tryMove(posX, Game.cursorY);
            } else
            {
                tryMove(posX, Game.cursorY + team.randomOffset(4440));
            }
        }
    }

    public static final void clearConquest()
    {
        aiState = 0;
        Player pl = Game.playerUnit.team;
        pl.partner.leader = null;
        pl.leader = null;
        if(activeTarget != null)
        {
            activeTarget.team.setFlagOff(false);
        }
    }

    public final void tryCapture()
    {
        clearConquest();
        Game.findNearby(team.partner, 15, posX, posY, 0, 0);
        int distance = Game.distanceBetween(this, allUnits[Game.sortedIndexes[0]]);
        // Within 4440 the capture happens at once; otherwise a step is queued and attackPending is
        // set.
        if(distance < 4440)
        {
            Player.onCapture(null, this, 2);
        } else
        {
            queueStep(team.side, "conquest.h", 624);
            attackPending = true;
        }
    }

    public static final int projectAlongLine(int i, Entity entity, int j, int k, int l, boolean flag)
    {
        if(entity == null)
        {
            return -1;
        }
        int result = j;
        if(i == 0 || i == 1)
        {
            result = k;
        }
        // k is kept in 0..196; values of 204 and up become 196, and 196..203 pass unchanged.
        if(i == 0 || i == 1)
        {
            if(k < 0)
            {
                k = 0;
            } else
            if(k >= 204)
            {
                k = 196;
            }
        }
        if(activeTarget != null)
        {
            int k1 = entity.mapX - activeTarget.mapX;
            int l1 = entity.mapY - activeTarget.mapY;
            // Zero deltas become 1 so the slope divisions below never divide by zero.
            if(k1 == 0)
            {
                k1 = 1;
            }
            if(l1 == 0)
            {
                l1 = 1;
            }
            // slope in 8.8 fixed point, used to project the target onto the screen edge
            if(i == 0)
            {
                // With a y-delta of 3 and an x-delta of 2, the slope is 384 (1.5). A mapX of 40
                // then moves the result by 60.
                int slope = (l1 << 8) / k1;
                result = k = activeTarget.mapY - ((activeTarget.mapX * slope) >> 8);
            } else
            if(i == 1)
            {
                int slope = (l1 << 8) / k1;
                // The right edge is at x 176 and the bottom edge, below, at y 204.
                result = k = activeTarget.mapY + (((176 - activeTarget.mapX) * slope) >> 8);
            } else
            if(i == 2)
            {
                int slope = (k1 << 8) / l1;
                result = j = activeTarget.mapX - ((activeTarget.mapY * slope) >> 8);
            } else
            if(i == 3)
            {
                int slope = (k1 << 8) / l1;
                result = j = activeTarget.mapX + (((204 - activeTarget.mapY) * slope) >> 8);
            }
        }
        // Without flag a line is drawn and the projected value is returned. With flag an arrow
        // needs activeTarget, else -1 is returned.
        if(!flag)
        {
            if(i == 0)
            {
                drawer.drawLine(Game.graphics, l + 2, j, k, 0, 0, 0);
            } else
            if(i == 1)
            {
                drawer.drawLine(Game.graphics, l + 3, j, k, 0, 0, 0);
            } else
            if(i == 2)
            {
                drawer.drawLine(Game.graphics, l + 1, j, k, 0, 0, 0);
            } else
            if(i == 3)
            {
                drawer.drawLine(Game.graphics, l + 0, j, k, 0, 0, 0);
            }
            return result;
        }
        if(activeTarget == null)
        {
            return -1;
        }
        drawDirectionArrow(i, j, k, Game.distanceBetween(activeTarget, entity));
        return result;
    }

    private static void drawDirectionArrow(int dir, int x, int y, int distance)
    {
        // The distance is clamped to 8880..35520, a span of 26640.
        if(distance > 35520)
        {
            distance = 35520;
        } else
        if(distance < 8880)
        {
            distance = 8880;
        }
        // the arrow grows as the distance shrinks
        int i = (35520 - distance << 8) / 26640;
        // i runs from 0 at 35520 to 256 at 8880. That gives a width j of 4 to 7 and a length k of
        // 5 to 10.
        int j = 4 + (3 * i >> 8);
        int k = 5 + (5 * i >> 8);
        if(dir == 0)
        {
            // k1 is the arrow's base. A base to the right of x points the tip left, and a base to
            // the left points it right.
            drawVerticalArrow(x, y, j, k, x + j);
        } else
        if(dir == 1)
        {
            drawVerticalArrow(x, y, j, k, x - j);
        } else
        if(dir == 2)
        {
            // A base below y points the tip up, and one above points it down.
            drawHorizontalArrow(x, y, j, k, y + j);
        } else
        if(dir == 3)
        {
            drawHorizontalArrow(x, y, j, k, y - j);
        }
    }

    private static void drawVerticalArrow(int x, int y, int j, int k, int k1)
    {
        Game.graphics.setColor(11152644);
        // The tip is at x, and the sides meet at the middle of the base, which spans y..y+k.
        Game.graphics.drawLine(x, y + (k >> 1) + 1, k1, y + 1);
        Game.graphics.setColor(16724736);
        Game.graphics.drawLine(x, y + (k >> 1), k1, y);
        Game.graphics.drawLine(x, y + (k >> 1), k1, y + k);
        Game.graphics.drawLine(k1, y, k1, y + k);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x, y + (k >> 1) + 1, k1, y + k + 1);
    }

    private static void drawHorizontalArrow(int x, int y, int j, int k, int k1)
    {
        Game.graphics.setColor(11152644);
        // The tip is at the middle of x..x+k on row y, and the base is the line at k1.
        Game.graphics.drawLine(x + (k >> 1), y + 1, x, k1 + 1);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x, k1 + 1, x + k, k1 + 1);
        Game.graphics.setColor(16724736);
        Game.graphics.drawLine(x + (k >> 1), y, x, k1);
        Game.graphics.drawLine(x + (k >> 1), y, x + k, k1);
        Game.graphics.drawLine(x, k1, x + k, k1);
    }
}
