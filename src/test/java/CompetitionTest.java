/*
 * Boots the game once for every test and then drives the competition helpers directly: pairing
 * schedules, seeding groups into the bracket, standings after one round, saving and reloading, and
 * a whole season won by the player. The tests share GameCanvas statics, so each one calls
 * initTournament or loadRoster before relying on them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CompetitionTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.start();
	}

	/**
	 * Team ids 0..n-1, so a team's id equals its place in the list.
	 */
	private static int[] ids(int n) {
		int[] ids = new int[n];
		for (int i = 0; i < n; i++) {
			ids[i] = i;
		}
		return ids;
	}

	@Test
	public void scheduleMeetsEveryPairOfAGroupOncePerLeg() {
		int n = 6;
		// Six teams give 15 pairings, two entries each, so 30 entries; met is sized n + 1 because
		// the schedule numbers teams from 1.
		int[] schedule = new int[n * (n - 1)];
		GameHelpers.buildSchedule(n, schedule);
		int[][] met = new int[n + 1][n + 1];
		for (int i = 0; i < schedule.length; i += 2) {
			met[schedule[i]][schedule[i + 1]]++;
			met[schedule[i + 1]][schedule[i]]++;
		}
		for (int a = 1; a <= n; a++) {
			for (int b = 1; b <= n; b++) {
				assertEquals(a + "-" + b, a == b ? 0 : 1, met[a][b]);
			}
		}
	}

	/** Gives team i of each group the points that rank it i-th there. */
	private static void rankGroups() {
		for (int i = 0; i < GameCanvas.teamCount; i++) {
			// With groupTeams 4, team 5 (group 1, second place) gets 40 - 4 - 1 = 35. Place costs
			// 4 points each, so it outranks group order, and the group index only separates equal
			// places.
			GameCanvas.points[i] = 40 - i % GameCanvas.groupTeams * 4 - i / GameCanvas.groupTeams;
		}
	}

	@Test
	public void groupStageSeedsTheBracketWithTheQualifiers() {
		// Type 3: six group winners and the two best runners-up.
		GameHelpers.initTournament(3, 0, ids(24), false);
		rankGroups();
		GameHelpers.seedFromStandings();
		boolean[] in = new boolean[24];
		for (int i = 0; i < 8; i++) {
			in[GameCanvas.bracket[i]] = true;
		}
		for (int g = 0; g < 6; g++) {
			assertTrue("winner of group " + g, in[g * 4]);
		}
		// Teams 1 and 5 are the runners-up of groups 0 and 1, with 36 and 35 points, above every
		// other runner-up.
		assertTrue(in[1] && in[5]);
		assertEquals(8, count(in));

		// Type 0: the winners and runners-up of four groups, winner against runner-up.
		GameHelpers.initTournament(0, 0, ids(20), false);
		rankGroups();
		GameHelpers.seedFromStandings();
		for (int p = 0; p < 4; p++) {
			// Each bracket pair 2p, 2p+1 puts a group winner (standing 0) against a runner-up
			// (standing 1).
			assertEquals(0, GameCanvas.standing[GameCanvas.bracket[2 * p]]);
			assertEquals(1, GameCanvas.standing[GameCanvas.bracket[2 * p + 1]]);
		}
	}

	private static int count(boolean[] in) {
		int n = 0;
		for (boolean b : in) {
			n += b ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aRoundPlayedUpdatesTheStandings() {
		GameHelpers.initTournament(5, 0, ids(10), false);
		GameCanvas.playRound(0);
		GameCanvas.updateStandings();
		int played = 0;
		int points = 0;
		for (int i = 0; i < 10; i++) {
			played += GameCanvas.wins[i] + GameCanvas.draws[i] + GameCanvas.losses[i];
			points += GameCanvas.points[i];
		}
		// Ten teams make five matches, and each match counts once for each of its two teams.
		assertEquals(10, played);
		// Four points a win, two each a draw: five matches give twenty.
		assertEquals(20, points);
	}

	@Test
	public void aSavedCompetitionLoadsBackEqual() throws Exception {
		GameHelpers.initTournament(7, 3, ids(14), false);
		GameCanvas.playRound(0);
		GameCanvas.roundIndex = 1;
		GameHelpers.saveRecord();
		// Copies taken before initTournament overwrites the state, so equality afterwards can only
		// come from loadRecord.
		int[] teams = GameCanvas.teams.clone();
		int[] results = GameCanvas.results.clone();
		int[] bracket = GameCanvas.bracket.clone();
		GameHelpers.initTournament(1, 0, ids(6), false);

		assertTrue(GameHelpers.loadRecord(7, ids(14), false));
		assertEquals(3, GameCanvas.userTeam);
		assertEquals(1, GameCanvas.roundIndex);
		assertArrayEquals(teams, GameCanvas.teams);
		assertArrayEquals(results, GameCanvas.results);
		assertArrayEquals(bracket, GameCanvas.bracket);
		assertTrue(GameCanvas.hasSavedSeason(7));
	}

	@Test
	public void winningEveryMatchCarriesThePlayerThroughTheKnockoutsToTheTitle() throws Exception {
		Phone.onGameThread(() -> {
			GameCanvas.screenId = 2;
			GameCanvas.screenChoice = 7;
			GameHelpers.loadRoster(7);
			GameCanvas.homeTeam = GameCanvas.roster[2];
			GameCanvas.roundIndex = 0;
			GameCanvas.shownRound = -1;
			GameHelpers.handleMenuAction(3);
			int rounds = 0;
			// The cap of 40 rounds stops the loop if the season never reports its end.
			while (!GameCanvas.isSeasonOver(GameCanvas.roundIndex) && rounds++ < 40) {
				// When the player has no opponent this round the no-match path runs; otherwise a
				// 10-0 win is recorded.
				if (GameCanvas.opponentIndex == -1) {
					GameCanvas.showNoMatch();
				}
				else {
					GameCanvas.recordUserResult(10, 0);
				}
			}
		});
		assertTrue(GameCanvas.isSeasonOver(GameCanvas.roundIndex));
		assertEquals(GameCanvas.indexOfTeam(GameCanvas.userTeam), GameCanvas.bracket[2 * GameCanvas.bracketSize - 2]);
	}
}
