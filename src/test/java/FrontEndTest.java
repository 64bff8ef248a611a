/*
 * Drives the front-end screens from the main list: options toggling, help paging, credits
 * scrolling and the random away-team pick.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class FrontEndTest {

	/**
	 * The MIDlet is started once and shared, so each test backs out with soft-right until the main
	 * list (screen -1) shows, whatever screen the previous test left.
	 */
	@Before
	public void atTheMainMenu() throws Exception {
		Phone.start();
		while (GameCanvas.screenId != -1) {
			Phone.key(Phone.SOFT_RIGHT);
		}
	}

	@Test
	public void optionsToggleSoundAndBack() throws Exception {
		Phone.openMenuItem(4);
		boolean sound = GameCanvas.isOptionEnabled(0);
		Phone.action(Canvas.RIGHT);
		// Waiting on a change from the captured value works whichever way sound was set before.
		Phone.waitFor(() -> GameCanvas.isOptionEnabled(0) != sound);
		Phone.action(Canvas.RIGHT);
		Phone.waitFor(() -> GameCanvas.isOptionEnabled(0) == sound);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> GameCanvas.screenId == -1);
	}

	@Test
	public void helpPagesTurn() throws Exception {
		Phone.openMenuItem(3);
		int page = GameCanvas.selection;
		Phone.action(Canvas.RIGHT);
		Phone.waitFor(() -> GameCanvas.selection == page + 1);
		Phone.action(Canvas.LEFT);
		Phone.waitFor(() -> GameCanvas.selection == page);
	}

	@Test
	public void creditsOpenAndScroll() throws Exception {
		Phone.openMenuItem(5);
		int y = GameCanvas.creditsScroll;
		// Nothing is pressed: the credits scroll moves on by itself.
		Phone.waitFor(() -> GameCanvas.creditsScroll < y);
		assertNotNull(GloftRR07.readString(222));
	}

	@Test
	public void aRandomAwayTeamIsNeverTheHomeTeam() throws Exception {
		GameHelpers.loadRoster(-1);
		int[] scratch = new int[GameCanvas.roster.length];
		for (int home = 0; home < 5; home++) {
			GameCanvas.homeTeam = home;
			for (int i = 0; i < 200; i++) {
				assertNotEquals(home, GameCanvas.pickRandomTeam(scratch));
			}
		}
	}
}
