final public class Unit extends Entity
{
	public int unitIndex;
	public static int spawnCount;
	public static int globalCounter;
	public static int globalLimit;
	public static boolean globalFlag;
	public static int kDefensePositionHigh;
	public static int kDefensePositionLow;
	public static int enemyCount;
	public static int activeCount;
	public static Unit savedUnit = null;
	public static Unit pendingUnit = null;
	public int state = 0;
	public static int nextId = 0;
	public int separationDistance;
	public static Unit selectedUnit = null;
	public static Unit previousUnit = null;
	public static Unit anchorUnit = null;
	public static int gambit;
	public static int preferredFlank;
	public static boolean holdRequested;
	public static int tableCount;
	public static int tableIndex;
	public static byte[] tableData;
	public static int[][] tableRows;
	public static int[][] tableExtra;
	public int markX;
	public int markY;
	public int markState;
	public static int statTotal;
	public static int statHome;
	public static int statAway;
	public static boolean aiEnabled;
	public static boolean aiPaused;
	public static boolean aiDebug;
	public static int aiLevel;
	public static boolean aiReady;
	public static Unit[] allUnits = null;
	public static Unit focusUnit = null;
	public int health2;
	public Player team = null;
	public static Formation formationHome = null;
	public static Formation formationAway = null;
	public static Unit[] cachedUnits = null;
	public static Unit guideUnit = null;
	public static Unit backupLine = null;
	public static Unit firstGuide = null;
	public static Unit secondGuide = null;

	/**
	 * Moves toward the home unit or the focus unit, and may engage, queue a step or switch state
	 * on the way. It returns at once when findNearestTarget yields null.
	 */
	public final void approachTarget()
	{
		Unit dest;
		if ( null == ( dest = findNearestTarget() ) )
		{
			return;
		}
		int defenseTargetX = 0;
		int defenseTargetY = 0;
		int separationOffset = 0;
		boolean defensePending = false;
		// A pending or charging command overrides the normal approach. It forces state 0 below and
		// widens the defending test.
		if ( Player.pendingCount > 0 || Player.chargeCount > 0 )
		{
			defensePending = true;
		}
		int separationApproachTargetY = 0;
		int separationApproachTargetX = 0;
		// the two wide roles keep a lateral offset from the target
		if ( ( m_Role + 1 ) == 7 )
		{
			separationApproachTargetX = 4440;
		}
		else
		if ( ( m_Role + 1 ) == 8 )
		{
			separationApproachTargetX = -4440;
		}
		int approachTargetX;
		int approachTargetY;
		approachTargetX = Game.homeUnit.m_X + separationApproachTargetX;
		approachTargetY = m_Y;
		
		// The anchor keeps its own X and moves only in Y.
		if ( anchorUnit == this )
		{
			approachTargetX = m_X;
		}
		int tgtY = Game.homeUnit.m_Y;
		int tgtX = Game.homeUnit.m_X;
		
		if ( focusUnit != null )
		{
			tgtY = focusUnit.m_Y;
			tgtX = focusUnit.m_X;
			dest = focusUnit;
			
			if ( anchorUnit != this )
			{
				approachTargetX = focusUnit.m_X + separationApproachTargetX;
			}
		}
		int distToTargetY = Math.abs( tgtY - this.m_Y );
		// This reset comes before the state checks, so states 7, 8 and 9 are never acted on while
		// a command is pending.
		if ( defensePending == true && state != 0 )
		{
			setState( 0 );
		}
		if ( state == 7 )
		{
			if ( !isBehindLine( 0 )
							&& distToTargetY > 1776 )
			{
				setState( 0 );
				team.assignTask( this, 48 );
			}
			else if ( focusUnit != null )
			{
				engage( focusUnit );
				return;
			}
		}
		if ( state != 8
							&& defensePending == false
							&& focusUnit != null
							&& spawnCount != -1
							&& spawnCount <= 5
							&& ( isBehindLine( 0 )
									|| distToTargetY < 8880 ) )
		{
			engage( focusUnit );
			return;
		}
		int approachDefenseX = 0;
		// Wide roles get half the usual slack: 17760 instead of 35520.
		int defense_slack = 35520;
		if ( m_Role + 1 == 7
						|| m_Role + 1 == 8 )
		{
			defense_slack = 17760;
		}
		int approachAttackerY = dest.getProgress();
		boolean defending = false;
		if ( defensePending == true
							&& distToTargetY <= defense_slack )
		{
			defending = true;
		}
		if ( anchorUnit == this )
		{
			defending = false;
		}
		
		// States 1, 8 and 9 never take this early step. The others take it when close in Y or
		// defending, and only if the target's progress exceeds 8880.
		if ( state != 1 && state != 8 && state != 9
							&& ( distToTargetY < 13320
									|| defending == true )
							&& approachAttackerY > 8880 )
		{
			queueStep( Game.laneFor( team.side ), "ai_defense.h", 413 );
			return;
		}
		// State 9 keeps stepping while within 13320 in Y. Beyond that it drops to 0 and carries on
		// through the rest of this pass.
		if ( state == 9 )
		{
			tryStep( tgtX, tgtY, 0, 18 );
			if ( distToTargetY <= 13320 )
			{
				return;
			}
			setState( 0 );
		}
		if ( state == 8 )
		{
			if ( ( team.side == 2 && m_Y > separationDistance )
							|| ( team.side == 6 && m_Y < separationDistance ) )
			{
				setState( 1 );
			}
			
			// A value of -1 marks an unset separation; it is rolled once as tgtY plus up to 13320.
			// The crossing test above runs before this roll.
			if ( separationDistance == -1 )
			{
				separationDistance = tgtY + team.randomUpTo( 13320 );
			}
			approachTargetX = tgtX;
			// With the default slack of 35520, this adds a random amount of up to 17760.
			approachTargetY = tgtY + team.randomUpTo( defense_slack >> 1 );
			
			setHome( 632 );
			
			if ( focusUnit != null )
			{
				setTarget( focusUnit.health2 + 43, true );
			}
			captureScreenPosition();
		}
		// This runs after state 8 has set its Y, so a far target replaces that Y with a fresh roll
		// over the full slack.
		if ( distToTargetY > defense_slack )
		{
			approachTargetY = tgtY + team.randomUpTo( defense_slack );
		}
		
		if ( state == 1 )
		{
			approachTargetY = this.m_Y;
			if ( null != focusUnit )
			{
				if ( !isInRangeOf( focusUnit ) )
				{
					setState( 0 );
					approachTargetY = tgtY + team.randomUpTo( defense_slack );
				}
			}
		}
		// keep the target out of the flank zone
		if ( checkFlank( approachTargetY, true ) != -1 )
		{
			approachTargetY = 50645;
			if ( team.side == 2 )
			{
				approachTargetY = 150229;
			}
		}
		if ( health2 < 602 )
		{
			setHome( 602 );
			captureScreenPosition();
		}
		int approachTargetXReAlignment = approachTargetX;
		moveToward( approachTargetXReAlignment, approachTargetY );
		return;
	}
	
	/**
	 * Holds a defensive position against a charge target, the focus unit or the nearest target.
	 * The state changes below run in order, and each one sees the state left by the one before.
	 */
	public final void defendTarget()
	{
		Unit approach;
		if ( null == ( approach = findNearestTarget() ) )
		{
			return;
		}
		int targetX = 0;
		int targetY = 0;
		int defenseTargetXOffsetted = 0;
		boolean defensePending = false;
		// The slack is 2664, or 5328 while a command is pending, or 10656 when shadowing the focus
		// unit with none pending.
		int defense_slack = 2664;
		if ( Player.pendingCount > 0 || Player.chargeCount > 0 )
		{
			defensePending = true;
			defense_slack = 5328;
		}
		if ( defensePending == true )
		{
			approach = Player.chargeTarget;
		}
		else if ( focusUnit != null )
		{
			defense_slack = 10656;
			approach = focusUnit;
		}
		if ( defensePending == true
						&& state != 1
						&& state != 4 )
		{
			changeState( 1, "ai_defense.h", 584 );
		}
		if ( approach == focusUnit && state == 5 )
		{
			engage( approach );
			return;
		}
		if ( approach == focusUnit && state != 5 && team.unitCount < 1 )
		{
			// find the outermost eligible units from both ends of the team
			Entity leftAttacker = null,
				rightAttacker = null;
			for ( int loop = 0; loop < 15; ++loop )
			{
				Entity unit = cachedUnits[ team.slotStart + loop ];
				if ( leftAttacker == null
								&& ( unit.m_Role + 1 ) != 15
								&& ( unit.m_Role + 1 ) != 7
								&& ( unit.m_Role + 1 ) != 8
								&& unit != anchorUnit )
				{
					leftAttacker = unit;
				}
				unit = cachedUnits[ team.slotStart + 15 - 1 - loop ];
				if ( rightAttacker == null
								&& ( unit.m_Role + 1 ) != 15
								&& ( unit.m_Role + 1 ) != 7
								&& ( unit.m_Role + 1 ) != 8
								&& unit != anchorUnit )
				{
					rightAttacker = unit;
				}
				if ( leftAttacker != null
								&& rightAttacker != null )
				{
					break;
				}
			}
			// Moves to state 5 only when this unit is the outermost eligible one and the target
			// lies more than 2664 beyond it on that side.
			if ( ( leftAttacker == this || rightAttacker == this )
							&& ( ( approach.m_X < leftAttacker.m_X - 2664 && leftAttacker == this )
									|| ( approach.m_X > rightAttacker.m_X + 2664 && rightAttacker == this ) ) )
			{
				changeState( 5, "ai_defense.h", 652 );
			}
		}
		// separationDistance is rolled only when the unit enters state 6, not on every pass.
		if ( state != 10 && state != 5
						&& state != 6 && team.unitCount > 0 )
		{
			changeState( 6, "ai_defense.h", 673 );
			separationDistance = approach.m_Y + team.randomUpTo( 13320 );
		}
		// The crossing direction depends on the side: side 2 passes above the mark and side 6
		// passes below it.
		if ( state == 6
						&& ( ( team.side == 2 && m_Y > separationDistance )
								|| ( team.side == 6 && m_Y < separationDistance ) ) )
		{
			changeState( 10, "ai_defense.h", 688 );
		}
		int tgtY = approach.m_Y;
		int targetDefenseAttacker = tgtY + team.randomUpTo( defense_slack );
		
		if ( state == 2 && focusUnit != null )
		{
			targetDefenseAttacker = focusUnit.m_Y + team.randomUpTo( 2664 );
		}
		int defenseDistanceY = Math.abs( tgtY - this.m_Y );
		if ( defenseDistanceY < defense_slack
						&& state == 0 )
		{
			changeState( 1, "ai_defense.h", 744 );
		}
		if ( focusUnit != null
						&& ( state == 1
								|| state == 4 )
						&& ( ( isBehindLine( 3552 ) == false
								&& focusUnit.isAttacker() == true )
								|| focusUnit.isDefender() == true ) )
		{
			changeState( 0, "ai_defense.h", 760 );
		}
		if ( focusUnit != null
						&& defensePending == false )
		{
			if ( state != 2 )
			{
				if ( isBehindLine( 0 ) == false )
				{
					targetDefenseAttacker = focusUnit.m_Y + team.randomUpTo( 2664 );
					setLimit( 200, 27, "ai_defense.h", 792 );
					changeState( 0, "ai_defense.h", 794 );
				}
			}
			else
			if ( isBehindLine( 2664 ) && state == 2 )
			{
				changeState( 1, "ai_defense.h", 805 );
			}
		}
		if ( ( state == 1
								|| state == 4
								|| state == 10 )
						&& defensePending == false
						&& isBehindLine( 0 ) == true )
		{
			targetDefenseAttacker = this.m_Y;
		}
		if ( state == 6 )
		{
			targetDefenseAttacker = tgtY + team.randomUpTo( 13320 );
		}
		if ( checkFlank( targetDefenseAttacker, true ) != -1 )
		{
			targetDefenseAttacker = team.side == 2 ? 150229 : 50645;
		}
		// Returns an X slot position, not a distance.
		int delta_distance = chooseSlot( defenseDistanceY, defense_slack, defensePending );
		int distMultiplier = 0;
		if ( Player.chargeCount > 0
						&& Player.commandCode != 0 )
		{
			distMultiplier = 4;
		}
		if ( Player.chargeCount > 0
						&& Player.commandCode != 0 )
		{
			if ( approach( delta_distance, tgtY + team.randomUpTo( defense_slack ), 4 ) == true )
			{
				setTarget( Player.commandCode, true );
				applyMove( Player.commandSide, Player.commandSide != team.side );
				return;
			}
		}
		else
		{
			if ( moveWithFlags( delta_distance, targetDefenseAttacker, distMultiplier ) == true
							&& state != 10 )
			{
				changeState( 1, "ai_defense.h", 866 );
			}
		}
	}
	
	// spreads units evenly between the low and high slot positions
	public final int chooseSlot( int deviation, int defense_slack, boolean defensePending )
	{
		int tgtY;
		final int slot_index = activeCount + enemyCount;
		int slot_low = kDefensePositionLow;
		int slot_high = kDefensePositionHigh;
		int denom = 15 - slot_index - 1;
		// With 14 or more slots counted the divisor would be zero or negative, so it is floored at
		// 1.
		if ( denom <= 0 )
		{
			denom = 1;
		}
		int spacer = slot_high - slot_low;
		spacer /= denom;
		tgtY = slot_low + ( nextId * spacer );
		nextId ++;
		
		int dist = Math.abs( tgtY - this.m_X );
		
		return tgtY;
	}
	
	/**
	 * Picks or clears the anchor unit from the focus unit's position. The anchor is cleared while
	 * a command is pending, or when the focus unit defends or sits inside the central band.
	 */
	public static final void updateFocus2()
	{
		boolean defensePending = Player.pendingCount > 0
						|| Player.chargeCount > 0;
		if ( focusUnit == null )
		{
			return;
		}
		if ( defensePending == true )
		{
			anchorUnit = null;
			return;
		}
		// cachedUnits holds two 15-entry blocks. The stride picks block 15 when the focus unit is
		// on the controlled unit's team, and block 0 otherwise.
		int stride = 15;
		if ( focusUnit.team != Game.controlledUnit.team )
		{
			stride = 0;
		}
		if ( focusUnit.isDefender() == true ||
						( focusUnit.m_Target == focusUnit.team.side
										&& focusUnit.isBetween( -16309, 19211 ) ) )
		{
			anchorUnit = null;
			return;
		}
		// The two bands mirror by side: side 2 uses 19211..32531 here and side 6 uses
		// −29629..−16309. The next branch swaps them.
		if ( focusUnit.m_Target == focusUnit.adjustRange( 0 )
						|| focusUnit.m_Target == focusUnit.adjustRange( 1 )
						|| ( focusUnit.team.side == 2 && focusUnit.isBetween( 19211, 32531 ) )
						|| ( focusUnit.team.side == 6 && focusUnit.isBetween( -29629, -16309 ) ) )
		{
			if ( anchorUnit != null && anchorUnit.isOnSideOf( 0, focusUnit ) )
			{
				anchorUnit = null;
			}
			if ( anchorUnit == null )
			{
				// Only the first two slots of the block are tried here, and only the last two in
				// the next branch. Only roles 11 and 14 qualify.
				for ( int loop = 0; loop < 2; ++loop )
				{
					Unit unit = cachedUnits[ stride + loop ];
					if ( ( unit.m_Role + 1 ) == 11
									|| ( unit.m_Role + 1 ) == 14 )
					{
						anchorUnit = unit;
						return;
					}
				}
			}
		}
		else
		if ( focusUnit.m_Target == focusUnit.adjustRange( 3 )
						|| focusUnit.m_Target == focusUnit.adjustRange( 4 )
						|| ( focusUnit.team.side == 2 && focusUnit.isBetween( -29629, -16309 ) )
						|| ( focusUnit.team.side == 6 && focusUnit.isBetween( 19211, 32531 ) ) )
		{
			if ( anchorUnit != null && anchorUnit.isOnSideOf( 1, focusUnit ) )
			{
				anchorUnit = null;
			}
			if ( anchorUnit == null )
			{
				for ( int loop = 0; loop < 2; ++loop )
				{
					Unit unit = cachedUnits[ stride + 14 - loop ];
					if ( ( unit.m_Role + 1 ) == 11
									|| ( unit.m_Role + 1 ) == 14 )
					{
						anchorUnit = unit;
						return;
					}
				}
			}
		}
		return;
	}
	
	public static final int countMarkedUnits()
	{
		// Returns −1 when there is no focus unit, otherwise a count from 0 to 15.
		if ( focusUnit == null )
		{
			return -1;
		}
		int stride = 15;
		if ( focusUnit.team != Game.controlledUnit.team )
		{
			stride = 0;
		}
		int threat = 0;
		for ( int loop = 0; loop < 15; ++loop )
		{
			Unit unit = cachedUnits[ stride + loop ];
			if ( unit.isBehindLine( 888 ) )
			{
				threat ++;
			}
		}
		return threat;
	}
	
	public final void retreatOrHold()
	{
		if ( focusUnit == null )
		{
			setState( 0 );
			return;
		}
		// Units in roles 15, 8 and 7, and the anchor, use setState with 8, 9 or 0. The others use
		// changeState with 5 or 0.
		boolean tough_guy = m_Role + 1 == 15
						|| m_Role + 1 == 8
						|| m_Role + 1 == 7
						|| anchorUnit == this;
		final int separation = 10656;
		int dist = Game.distanceBetween( (Entity) this, (Entity) focusUnit );
		// When out of range the unit goes to 8 or 5 if at least 10656 away, else 9 or 5. When in
		// range it goes to 0 if far, else 9 or 5.
		if ( isInRangeOf( focusUnit ) == false )
		{
			if ( dist >= separation )
			{
				if ( tough_guy == true )
				{
					setState( 8 );
				}
				else
				{
					changeState( 5, "ai_defense.h", 1206 );
				}
			}
			else
			{
				if ( tough_guy == true )
				{
					setState( 9 );
				}
				else
				{
					changeState( 5, "ai_defense.h", 1220 );
				}
			}
		}
		else
		{
			if ( dist >= separation )
			{
				if ( tough_guy == true )
				{
					setState( 0 );
				}
				else
				{
					changeState( 0, "ai_defense.h", 1238 );
				}
			}
			else
			{
				if ( tough_guy == true )
				{
					setState( 9 );
				}
				else
				{
					changeState( 5, "ai_defense.h", 1252 );
				}
			}
		}
	}
	
	public final void checkRecall()
	{
		if ( Player.pendingCount == 0 )
		{
			return;
		}
		// Acts only while a command is pending and the unit's action is 84.
		if ( m_Action == 84 )
		{
			clearPath();
			health2 = 0;
			captureScreenPosition();
		}
	}
	
	public static int baseX;
	public static int gameMode;
	
	public static byte choiceValues[] = new byte[15];
	public static byte choiceWeights[] = new byte[15];
	public static int activeUnits;
	
	// records a choice and tracks the one with the highest weight
	public static final void addWeightedChoice( int size, int probibility )
	{
		// At most 14 calls may come between clearChoices and setFallbackChoice, because index 14
		// is the fallback slot. Values and weights are stored as bytes.
		choiceValues[baseX] = (byte)size;
		choiceWeights[baseX] = (byte)probibility;
		// The strict test keeps the earliest of equal weights in gameMode.
		if ( probibility > activeUnits )
		{
			activeUnits = probibility;
			gameMode = size;
		}
		baseX ++;
		return;
	}
	
	// the last slot holds the choice used when no weighted one is hit
	public static final void setFallbackChoice( int size )
	{
		choiceValues[choiceValues.length - 1] = (byte)size;
	}
	
	public static final void clearChoices()
	{
		baseX = 0;
		for ( int loop = 0; loop < choiceValues.length; ++loop )
		{
			// −1 marks an unused slot, where pickWeightedChoice stops its scan.
			choiceValues[loop] = -1;
			choiceWeights[loop] = 0;
		}
		// Starting at −1 lets the first added choice of any weight from 0 up become gameMode.
		activeUnits = -1;
		gameMode = 0;
		return;
	}
	
	public static final int pickWeightedChoice()
	{
		int result = Game.randomBetween( 0, 100 );
		int chosen = -1;
		int acc = 0;
		// Weights accumulate in the order they were added. For weights 40 and 25, a roll of 0..39
		// picks the first, 40..64 the second, and anything higher the fallback. Choices past the
		// largest possible roll are never picked.
		for ( int loop = 0; loop < choiceValues.length - 1; ++loop )
		{
			if ( choiceValues[ loop ] == -1 )
			{
				break;
			}
			acc += choiceWeights[ loop ];
			if ( result < acc )
			{
				chosen = choiceValues[ loop ];
				break;
			}
		}
		// If no fallback was set, this is −1 and runStateMachine does nothing.
		if ( chosen == -1 )
		{
			chosen = choiceValues[ choiceValues.length - 1 ];
		}
		return chosen;
	}
	
	public static int bankCount;
	public static int attackPower;
	public static int bankSlot;
	
	/**
	 * Fills three ratios: attackers per defender near the focus unit at range 8, at range 16, and
	 * in a zone ahead whose direction depends on the side. With no focus unit, only bankSlot is
	 * set, to 0x100.
	 */
	public static final void computeStats()
	{
		if ( focusUnit == null )
		{
			bankSlot = 0x100;
			return;
		}
		int defendCount = Game.scanUnits( focusUnit.team, 15, focusUnit.m_X, focusUnit.m_Y, 0, 8 );
		int attackCount = Game.scanUnits( focusUnit.team.opponent, 15, focusUnit.m_X, focusUnit.m_Y, 15, 8 );
		
		// One is taken from the own-team count and the result is floored at 1, so the division
		// never divides by zero. For example, 3 found divides by 2, and 0 or 1 found divides by 1.
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		bankCount = Game.scale( attackCount ) / defendCount;
		
		defendCount = Game.scanUnits( focusUnit.team, 15, focusUnit.m_X, focusUnit.m_Y, 0, 16 );
		attackCount = Game.scanUnits( focusUnit.team.opponent, 15, focusUnit.m_X, focusUnit.m_Y, 15, 16 );
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		attackPower = Game.scale( attackCount ) / defendCount;
		int fid;
		int search_y;
		if ( focusUnit.team.side == 6 )
		{
			fid = 64;
			search_y = focusUnit.m_Y + 13320;
		}
		else
		{
			fid = 32;
			search_y = focusUnit.m_Y - 31080;
		}
		defendCount = Game.scanUnits( focusUnit.team, 15, focusUnit.m_X, search_y, 0, fid );
		attackCount = Game.scanUnits( focusUnit.team.opponent, 15, focusUnit.m_X, search_y, 15, fid );
		defendCount --;
		if ( defendCount <= 0 )
		{
			defendCount = 1;
		}
		bankSlot = Game.scale( attackCount ) / defendCount;
		return;
	}
	
	public final int threatLevelOf()
	{
		if ( focusUnit == null )
		{
			return 0;
		}
		// The flags and the sign of the gap both flip for side 6.
		int flags = 66,
			gap = -7104;
		if ( team.side == 6 )
		{
			flags = 36;
			gap = 7104;
		}
		return Game.scanUnits( focusUnit.team.opponent, 15, focusUnit.m_X, focusUnit.m_Y, 0, flags | 0x80, gap );
	}
	
	// returns the smaller of the two counts and remembers which one it was
	public final int minDistanceToFocus()
	{
		int flags;
		int level;
		if ( team.side == 6 )
		{
			flags = 64;
			level = 119149;
		}
		else
		{
			flags = 32;
			level = 81725;
		}
		int enemy_threat = Game.scanUnits( focusUnit.team.opponent, 15, 1451, level, 0, flags | 0x200 );
		int ally_threat = Game.scanUnits( focusUnit.team.opponent, 15, 1451, level, 0, flags | 0x100 );
		preferredFlank = 1;
		if ( enemy_threat < ally_threat )
		{
			preferredFlank = 0;
			return enemy_threat;
		}
		return ally_threat;
	}
	
	/**
	 * Counts teammates in this team's 15 slots that are ahead of this unit, excluding itself, so
	 * the result is 0 to 14.
	 */
	public final int countAllies()
	{
		int candidates = 0;
		final int start = team.slotStart;
		final int end   = start + 15;
		for ( int loop = start; loop < end; ++loop )
		{
			Unit neighbor = allUnits[ loop ];
			if ( neighbor == this )
			{
				continue;
			}
			if ( neighbor.isAheadOf( (Entity) this ) )
			{
				candidates ++;
			}
		}
		return candidates;
	}
	
	public final void chooseOrder()
	{
		int threat = Game.laneScore( m_Y, team );
		clearChoices();
		// Must run after clearChoices and before the bankCount and attackPower tests that read its
		// results.
		computeStats();
		final int goal = 0x200;
		if ( bankCount <= goal )
		{
			addWeightedChoice( 1, Game.randomWeight( 45, 50 ) );
		}
		final int top = 0x100;
		if ( attackPower < top )
		{
			addWeightedChoice( 11, Game.randomWeight( 15, 30 ) );
		}
		if ( threat < 44400 && minDistanceToFocus() <= 2 )
		{
			final int kCoverFriend = 5,
				kCoveredDistance = 80;
			if ( this.isWithinLimit( kCoverFriend, kCoveredDistance, true ) == true )
			{
				addWeightedChoice( 15, Game.randomWeight( 10, 20 ) );
			}
			else
			{
				addWeightedChoice( 16, Game.randomWeight( 5, 30 ) );
			}
		}
		if ( threat <= 19536 && isWithinLimit( 5, 75, true ) == true )
		{
			addWeightedChoice( 17, Game.randomWeight( 15, 25 ) );
		}
		setFallbackChoice( 1 );
		gambit = pickWeightedChoice();
		runStateMachine();
		return;
	}
	
	// builds the weighted choice list for this unit's role and runs the picked one
	public final void chooseBehavior()
	{
		Game.scanUnits( team.opponent, 15, m_X, m_Y, 0, 0 );
		Unit nearest_attacker = allUnits[ team.opponent.slotStart + Game.roleOffsets[ 0 ] ];
		final int dist = Game.distanceBetween( (Entity) this, (Entity) guideUnit );
		final int threat = Game.laneScore( m_Y, team );
		final int goalDist = Game.rowOf( m_X );
		final int koff = countAllies();
		clearChoices();
		// The branches cover role+1 values 1–5, 6–8, 9–10, 12–13 and 15, and the final else covers
		// 11 and 14. Any other value adds nothing and leaves the fallback at −1.
		if ( ( m_Role + 1 ) >= 1
						&& ( m_Role + 1 ) <= 5 )
		{
			if ( threatLevelOf() == 0 )
			{
				addWeightedChoice( 2, Game.randomWeight( 8, 10 ) );
			}
			if ( guideUnit != null )
			{
				if ( dist <= 3552 )
				{
					addWeightedChoice( 1, Game.randomWeight( 35, 40 ) );
				}
				else
				if ( dist <= 5328 && this.isWithinLimit( 3, 65, false ) == true )
				{
					addWeightedChoice( 1, Game.randomWeight( 20, 20 ) );
				}
			}
			if ( nearest_attacker != null && nearest_attacker.isWithinLimit( 3, 80, true ) == true )
			{
				if ( this.isWithinLimit( 3, 80, true ) == true )
				{
					addWeightedChoice( 3, Game.randomWeight( 3, 8 ) );
				}
				else
				{
					addWeightedChoice( 3, Game.randomWeight( 10, 15 ) );
				}
			}
			if ( nearest_attacker != null && nearest_attacker.isWithinLimit( 3, 75, true ) != true
							&& threat < 44400 )
			{
				addWeightedChoice( 4, Game.randomWeight( 5, 12 ) );
			}
			if ( threatLevelOf() == 0 )
			{
				setFallbackChoice( 0 );
			}
		}
		else
		if ( ( m_Role + 1 ) >= 6
						&& ( m_Role + 1 ) <= 8 )
		{
			if ( threatLevelOf() == 0 )
			{
				addWeightedChoice( 2, Game.randomWeight( 30, 35 ) );
			}
			if ( guideUnit != null )
			{
				if ( dist <= 3552 )
				{
					addWeightedChoice( 1, Game.randomWeight( 35, 40 ) );
				}
				else
				if ( dist <= 5328 && this.isWithinLimit( 3, 65, false ) == true )
				{
					addWeightedChoice( 1, Game.randomWeight( 20, 17 ) );
				}
			}
			if ( nearest_attacker != null && nearest_attacker.isWithinLimit( 3, 80, true ) == true )
			{
				if ( this.isWithinLimit( 3, 80, true ) == true )
				{
					addWeightedChoice( 3, Game.randomWeight( 10, 5 ) );
				}
				else
				{
					addWeightedChoice( 3, Game.randomWeight( 15, 8 ) );
				}
			}
			if ( nearest_attacker != null && nearest_attacker.isWithinLimit( 3, 75, true ) != true
							&& threat < 44400 )
			{
				addWeightedChoice( 4, Game.randomWeight( 10, 30 ) );
			}
			if ( threatLevelOf() == 0 )
			{
				setFallbackChoice( 0 );
			}
		}
		else
		if ( ( m_Role + 1 ) >= 9
						&& ( m_Role + 1 ) <= 10 )
		{
			computeStats();
			if ( threatLevelOf() == 0 )
			{
				addWeightedChoice( 2, Game.randomWeight( 15, 35 ) );
			}
			if ( guideUnit != null
							&& threatLevelOf() == 2
							&& this.isWithinLimit( 3, 75, false ) == true
							&& this.isWithinLimit( 9, 80, false ) == true )
			{
				addWeightedChoice( 12, Game.randomWeight( 5, 8 ) );
			}
			if ( backupLine != null
							&& isWithinLimit( 9, 75, false ) == true
							&& attackPower <= 512 )
			{
				addWeightedChoice( 11, Game.randomWeight( 10, 25 ) );
			}
			if ( threat <= 19536 )
			{
				if ( isWithinLimit( 9, 80, false ) == true )
				{
					addWeightedChoice( 7, Game.randomWeight( 50, 30 ) );
				}
				else
				{
					addWeightedChoice( 7, Game.randomWeight( 20, 10 ) );
				}
			}
			if ( bankSlot < 2 && isWithinLimit( 9, 75, false ) == true )
			{
				addWeightedChoice( 8, Game.randomWeight( 25, 15 ) );
			}
			if ( bankCount < 204
							&& isWithinLimit( 9, 80, false ) == true
							&& isWithinLimit( 8, 85, false ) == true )
			{
				addWeightedChoice( 14, Game.randomWeight( 10, 15 ) );
			}
			if ( nearest_attacker.isWithinLimit( 3, 75, true ) != true
							&& threat > 44400 )
			{
				addWeightedChoice( 4, Game.randomWeight( 10, 20 ) );
			}
			if ( guideUnit != null )
			{
				setFallbackChoice( 1 );
			}
			else
			{
				setFallbackChoice( 4 );
			}
		}
		else
		if ( ( m_Role + 1 ) != 11
						&& ( m_Role + 1 ) != 14 )
		{
			if ( ( m_Role + 1 ) >= 12
							&& ( m_Role + 1 ) <= 13 )
			{
				if ( guideUnit != null )
				{
					if ( threatLevelOf() > 2 )
					{
						addWeightedChoice( 1, Game.randomWeight( 8, 15 ) );
					}
					if ( guideUnit.threatLevelOf() <= 1 )
					{
						addWeightedChoice( 1, Game.randomWeight( 20, 25 ) );
					}
				}
				if ( threat <= 19536 )
				{
					if ( isWithinLimit( 9, 80, false ) == true )
					{
						addWeightedChoice( 7, Game.randomWeight( 40, 15 ) );
					}
					else
					{
						addWeightedChoice( 7, Game.randomWeight( 25, 10 ) );
					}
				}
				if ( threatLevelOf() == 3 )
				{
					addWeightedChoice( 9, Game.randomWeight( 5, 0 ) );
				}
				if ( threatLevelOf() > 3 )
				{
					addWeightedChoice( 8, Game.randomWeight( 15, 15 ) );
				}
				if ( threatLevelOf() == 1 )
				{
					addWeightedChoice( 4, Game.randomWeight( 15, 35 ) );
				}
				if ( threatLevelOf() == 0 )
				{
					setFallbackChoice( 2 );
				}
				else
				{
					setFallbackChoice( 1 );
				}
			}
			else
			if ( ( m_Role + 1 ) == 15 )
			{
				if ( guideUnit != null )
				{
					if ( threatLevelOf() > 2 )
					{
						addWeightedChoice( 1, Game.randomWeight( 8, 15 ) );
					}
					if ( guideUnit.threatLevelOf() <= 1 )
					{
						addWeightedChoice( 1, Game.randomWeight( 25, 30 ) );
					}
				}
				if ( threat <= 19536 )
				{
					if ( isWithinLimit( 9, 80, false ) == true )
					{
						addWeightedChoice( 7, Game.randomWeight( 50, 50 ) );
					}
					else
					{
						addWeightedChoice( 7, Game.randomWeight( 25, 25 ) );
					}
				}
				if ( threatLevelOf() > 2 )
				{
					addWeightedChoice( 8, Game.randomWeight( 20, 25 ) );
				}
				if ( threatLevelOf() == 1 )
				{
					addWeightedChoice( 4, Game.randomWeight( 15, 22 ) );
				}
				if ( threatLevelOf() == 0 )
				{
					setFallbackChoice( 2 );
				}
				else
				{
					setFallbackChoice( 1 );
				}
			}
		}
		else
		{
			if ( guideUnit != null
							&& dist < 4440
							&& guideUnit.threatLevelOf() <= 1 )
			{
				addWeightedChoice( 1, Game.randomWeight( 8, 20 ) );
			}
			if ( backupLine != null )
			{
				if ( goalDist <= 4440 )
				{
					addWeightedChoice( 11, Game.randomWeight( 10, 10 ) );
				}
			}
			if ( threat <= 19536 )
			{
				if ( isWithinLimit( 9, 80, false ) == true )
				{
					addWeightedChoice( 7, Game.randomWeight( 40, 15 ) );
				}
				else
				{
					addWeightedChoice( 7, Game.randomWeight( 25, 10 ) );
				}
			}
			if ( threatLevelOf() == 1
							&& goalDist >= 1776 )
			{
				addWeightedChoice( 9, Game.randomWeight( 10, 15 ) );
			}
			
			if ( threat > 19536
							&& koff <= 2 )
			{
				if ( isWithinLimit( 8, 85, false ) == true )
				{
					addWeightedChoice( 8, Game.randomWeight( 20, 5 ) );
				}
			}
			
			if ( threatLevelOf() == 1
							&& goalDist <= 4440 )
			{
				addWeightedChoice( 4, Game.randomWeight( 25, 40 ) );
			}
			
			if ( threatLevelOf() == 0 )
			{
				setFallbackChoice( 2 );
			}
			else
			{
				setFallbackChoice( 10 );
			}
		}
		gambit = pickWeightedChoice();
		runStateMachine();
		return;
	}
	
	public final boolean switchStateIfChanged( int size )
	{
		// gameMode holds the value of the highest-weight choice added since the last clearChoices.
		if ( gameMode != size )
		{
			gambit = gameMode;
			return true;
		}
		return false;
	}
	
	/**
	 * Values with no case here, such as 4 and the −1 of an unset fallback, do nothing. The loop
	 * repeats only when a case sets repeat.
	 */
	public final void runStateMachine()
	{
		boolean repeat = true;
		while ( repeat )
		{
			repeat = false;
			switch ( gambit )
			{
				case 0:
				{
					headTo( 1451, 154669 );
					break;
				}
				case 1:
				{
					pursue();
					break;
				}
				case 2:
				{
					queueStep( team.side, "ai_attack_fixes.h", 929 );
					break;
				}
				case 3:
				{
					// This only raises the shared flag; nothing moves here.
					holdRequested = true;
					break;
				}
				case 7:
				{
					attack();
					break;
				}
				case 8:
				{
					harass();
					break;
				}
				case 9:
				{
					hide();
					break;
				}
				case 10:
				{
					block();
					break;
				}
				case 11:
				{
					// switch to the other guide before pursuing
					if ( guideUnit == firstGuide )
					{
						guideUnit = secondGuide;
					}
					else
					{
						guideUnit = firstGuide;
					}
					pursue();
					break;
				}
				case 12:
				{
					repeat = switchStateIfChanged( 12 );
					gambit = 0;
					break;
				}
				case 14:
				{
					repeat = switchStateIfChanged( 14 );
					gambit = 0;
					break;
				}
				case 15:
				{
					escort();
					break;
				}
				case 16:
				{
					bombard();
					break;
				}
				case 17:
				{
					retreat();
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	
	public static final void initTables()
	{
		tableCount = 0;
		tableRows = new int[30][];
		// The table holds three bytes per row: 90 for 30 rows.
		tableData = new byte[tableRows.length * 3];
	}
}
