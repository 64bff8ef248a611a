/*
 * Plays CPU-against-CPU matches between teams 3 and 4 and, between frames, forces full time, a
 * try, a run from halfway and a kick at goal, then checks the score or AI choice that follows.
 * Single-element arrays carry values out of the lambdas run by Phone.onGameThread.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

	@Before
	public void cpuAgainstCpu() throws Exception {
		Phone.match(3, 4, false);
		Phone.waitFor(() -> GameCanvas.gameState == 1);
	}

	private static void endTimeNow() throws Exception {
		// Setting the limit to the current clock makes time run out on the next frames.
		Phone.onGameThread(() -> GameCanvas.timeLimit = (int) GameCanvas.clock);
	}

	@Test
	public void aCpuMatchRunsToFullTimeWithAResult() throws Exception {
		Thread.sleep(5000);
		endTimeNow();
		Phone.waitFor(() -> GameCanvas.gameState == 29);
		assertTrue(GameCanvas.matchOver);
		Phone.waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.screenId == -1);
	}

	@Test
	public void aTryAddsFive() throws Exception {
		Phone.waitFor(() -> Unit.activeTarget != null && GameCanvas.gameState == 1);
		Player[] scorer = new Player[1];
		int[] before = new int[1];
		Phone.onGameThread(() -> {
			Unit holder = Unit.activeTarget;
			scorer[0] = holder.team;
			before[0] = holder.team.matchScore;
			// Puts the holder 1500 inside the line his side attacks; side 2 attacks towards the
			// lower one at 50645.
			holder.posY = holder.team.side == 2 ? 50645 + 1500 : 150229 - 1500;
		});
		Phone.waitFor(() -> scorer[0].matchScore >= before[0] + 5);
		// Equality after the wait checks that the try alone adds exactly five.
		assertEquals(before[0] + 5, scorer[0].matchScore);
	}

	private static int points() {
		return GameCanvas.homeScore() + GameCanvas.awayScore();
	}

	@Test
	public void anAwayHolderSetDownOnHalfwayAfterARuckIsBroughtDownBeforeHeScores() throws Exception {
		// The home side is the controlled one, played here by the computer: it must tackle too. With
		// the tackle chance of the hardest level a run still breaks through now and then: one of five
		// runs must be stopped.
		Phone.onGameThread(() -> Unit.tackleChance = 90);
		Player away = Unit.allUnits[15].team;
		boolean stopped = false;
		for (int run = 0; run < 5 && !stopped; run++) {
			Phone.waitFor(() -> GameCanvas.ruckUnit != null);
			Phone.waitFor(() -> GameCanvas.ruckUnit == null && Unit.activeTarget != null && Unit.activeTarget.kind == 3 && Unit.activeTarget.team == away);
			int before = points();
			Phone.onGameThread(() -> {
				// Y 100437 is halfway, (50645 + 150229) / 2, the value UnitTest checks the
				// line-ups against.
				Unit.activeTarget.posX = 1451;
				Unit.activeTarget.posY = 100437;
			});
			Phone.waitFor(() -> Unit.activeTarget != null && Unit.activeTarget.kind == 1 || points() > before);
			// A run is stopped if both scores are unchanged once the holder's kind has turned 1.
			stopped = points() == before;
		}
		assertTrue(stopped);
	}

	@Test
	public void inASetPieceASupportUnitKeepsAPartnerWhoIsBusy() throws Exception {
		// Unit 6 of a side lines up on unit 11; in state 40 (a scheduled action) that partner stays,
		// any other state gives way to the side's leader.
		Unit[] partner = new Unit[2];
		Phone.onGameThread(() -> {
			Player side = Unit.allUnits[15].team;
			Unit support = Unit.allUnits[side.baseIndex + 6];
			partner[1] = Unit.allUnits[side.baseIndex + 11];
			int ticks = Player.setPieceTicks;
			int kind = partner[1].kind;
			Player.setPieceTicks = 1;
			partner[1].setActionState(40);
			support.joinSupportLine();
			partner[0] = support.partner;
			// Kind and set-piece ticks are restored so the running match is left as it was.
			partner[1].setActionState(kind);
			Player.setPieceTicks = ticks;
		});
		assertSame(partner[1], partner[0]);
	}

	private static int kickAtGoal(int side, int height) throws Exception {
		Phone.onGameThread(() -> {
			GameCanvas.stoppageKind = 4;
			GameCanvas.goalKickChosen = 1;
			Unit.lastEnemy = Unit.allUnits[9];
			GameCanvas.changeState(false, 3);
		});
		// Waiting for kickPoints 3 keeps the kick from firing before the state change has set it
		// up.
		Phone.waitFor(() -> GameCanvas.kickPoints == 3);
		Player team = Unit.allUnits[9].team;
		int before = team.matchScore;
		Phone.onGameThread(() -> GameCanvas.kickAtGoal(side, height, 31));
		Phone.waitFor(() -> GameCanvas.kickPoints == 0);
		return team.matchScore - before;
	}

	@Test
	public void aKickAtGoalScoresBetweenThePostsOnly() throws Exception {
		assertEquals(3, kickAtGoal(0, 66));
		Phone.waitFor(() -> GameCanvas.gameState == 1);
		// Height 65, one below the scoring kick, must give no points; the wait for state 1 lets
		// the first kick finish first.
		assertEquals(0, kickAtGoal(0, 65));
	}
}
