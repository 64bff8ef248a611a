/*
 * Checks unit set-up and AI on a CPU match between teams 7 and 8, started once for the class,
 * whose kick-off line-up is recorded before open play.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class UnitTest {

	@BeforeClass
	public static void cpuAgainstCpuLinedUp() throws Exception {
		Phone.match(7, 8, false);
		Phone.waitFor(() -> GameCanvas.gameState == 2);
		// Positions are read at state 2, with the loop held, before play moves anyone.
		Phone.onGameThread(() -> {
			for (int i = 0; i < 30; i++) {
				lineUpY[i] = Unit.allUnits[i].posY;
			}
		});
	}

	/** Where startRound put each unit for the kick-off. */
	private static final int[] lineUpY = new int[30];

	@Test
	public void initGameBuildsTwoPartneredSidesOnTheirHalves() throws Exception {
		Unit[] units = Unit.allUnits;
		assertEquals(30, units.length);
		Player a = units[0].team;
		Player b = units[15].team;
		assertNotSame(a, b);
		assertSame(b, a.opponent);
		assertSame(a, b.opponent);
		// Halfway is (50645 + 150229) / 2 = 100437.
		int halfway = (50645 + 150229) / 2;
		for (int i = 0; i < 30; i++) {
			assertSame(i < 15 ? a : b, units[i].team);
			// Each side lines up in the half it defends: side 2 attacks towards the lower line.
			boolean lowHalf = lineUpY[i] < halfway;
			assertEquals("unit " + i, units[i].team.side != 2, lowHalf);
		}
	}

	@Test
	public void weightedChoicePicksByWeightAndFallsBack() {
		Unit.clearChoices();
		Unit.addWeightedChoice(7, 100);
		assertEquals(7, Unit.pickWeightedChoice());
		Unit.clearChoices();
		Unit.setFallbackChoice(9);
		Unit.addWeightedChoice(7, 0);
		// With only a zero-weight entry the test expects the fallback, 9.
		assertEquals(9, Unit.pickWeightedChoice());
		Unit.clearChoices();
		// After clearChoices the fallback is gone too, leaving -1.
		assertEquals(-1, Unit.pickWeightedChoice());
	}

	/**
	 * Joins kind, position, velocity, opponent slot and next state into one string for a
	 * before/after comparison.
	 */
	private static String stateOf(Unit u) {
		return u.kind + "/" + u.posX + "/" + u.posY + "/" + u.velocityX + "/" + u.velocityY + "/" + u.opponentSlot + "/" + u.nextState;
	}

	@Test
	public void eachSideTakesAnAiDecisionInPlay() throws Exception {
		Phone.waitFor(() -> GameCanvas.gameState == 1 && Unit.activeTarget != null);
		Player attacking = Unit.activeTarget.team;
		String[] before = new String[30];
		Phone.onGameThread(() -> {
			for (int i = 0; i < 30; i++) {
				before[i] = stateOf(Unit.allUnits[i]);
			}
		});
		Thread.sleep(1000);
		boolean[] decided = new boolean[2];
		Phone.onGameThread(() -> {
			for (int i = 0; i < 30; i++) {
				Unit u = Unit.allUnits[i];
				// The ball holder is skipped; any other unit that changed in that second marks its
				// side as having decided.
				if (u != Unit.activeTarget && !stateOf(u).equals(before[i])) {
					decided[u.team == attacking ? 0 : 1] = true;
				}
			}
		});
		assertTrue("attacking side", decided[0]);
		assertTrue("defending side", decided[1]);
	}
}
