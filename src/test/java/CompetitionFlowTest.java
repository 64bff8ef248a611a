import static org.junit.Assert.*;

import org.junit.Test;

public class CompetitionFlowTest {

	@Test
	public void theTeamUnderTheStartingCursorTakesPart() throws Exception {
		Phone.start();
		while (GameCanvas.screenId != -1) {
			Phone.key(Phone.SOFT_RIGHT);
		}
		// Tournaments, its first competition, and the first flag confirmed without a move.
		Phone.openMenuItem(2);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 3);
		assertNotEquals(-1, GameCanvas.teamIndex);
		assertNotEquals(-1, GameCanvas.opponentIndex);
		while (GameCanvas.screenId != -1) {
			Phone.key(Phone.SOFT_RIGHT);
		}
	}

	@Test
	public void aRoundIsPlayedSavedAndContinued() throws Exception {
		Phone.start();
		Phone.openMenuItem(1);
		Phone.down(1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 3);
		assertEquals(1, GameCanvas.tournamentType);
		assertEquals(0, GameCanvas.roundIndex);
		int team = GameCanvas.userTeam;

		// The player's fixture, played by the computer on both sides.
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 4);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 5);
		Phone.onGameThread(() -> GameCanvas.homeHuman = false);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.gameState == 1);
		Phone.onGameThread(() -> GameCanvas.timeLimit = (int) GameCanvas.clock);
		Phone.waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.pendingAction == 3);

		// Back on the overview: the round is over, its results stored and the season saved.
		assertEquals(1, GameCanvas.roundIndex);
		int played = 0;
		for (int i = 0; i < 6; i++) {
			played += GameCanvas.wins[i] + GameCanvas.draws[i] + GameCanvas.losses[i];
		}
		// Three matches in the round, the player's among them.
		assertEquals(6, played);
		assertTrue(GameCanvas.hasSavedSeason(1));

		// Leave, and continue the saved season from the competition list.
		while (GameCanvas.screenId != -1) {
			Phone.key(Phone.SOFT_RIGHT);
		}
		Phone.onGameThread(() -> GameCanvas.roundIndex = 0);
		Phone.openMenuItem(1);
		Phone.down(1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 0);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 3);
		assertEquals(1, GameCanvas.roundIndex);
		assertEquals(team, GameCanvas.userTeam);
	}
}
