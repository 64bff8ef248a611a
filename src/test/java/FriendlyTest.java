/*
 * Walks the friendly set-up through its menu screens with soft keys and right presses, checking
 * the chosen teams and that the match starts with 30 units.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class FriendlyTest {

	@Test
	public void friendlySetUpReachesTheMatchWithTheChosenTeams() throws Exception {
		Phone.start();
		Phone.openMenuItem(0);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 1);
		Phone.action(Canvas.RIGHT);
		// The wait holds the next soft-left back until the right press has moved the home choice
		// to team 1.
		Phone.waitFor(() -> GameCanvas.homeTeam == 1);
		Phone.key(Phone.SOFT_LEFT);
		Phone.action(Canvas.RIGHT);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 4);
		assertEquals(1, GameCanvas.matchHome);
		assertEquals(2, GameCanvas.matchAway);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.pendingAction == 5);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.gameState == 2 || GameCanvas.gameState == 1);
		assertEquals(30, Unit.allUnits.length);
	}
}
