import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ControlsTest {

	@Before
	public void humanAgainstCpu() throws Exception {
		Phone.start();
		Phone.onGameThread(() -> {
			try {
				GameCanvas.startMatch(5, 6);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			GameCanvas.homeHuman = true;
			GameCanvas.awayHuman = false;
			GameCanvas.matchMinutes = 10;
			GameCanvas.changeState(false, 11);
		});
		Phone.waitFor(() -> GameCanvas.gameState == 1);
	}

	/** Opens the pause menu and confirms its row. */
	private static void pauseMenuRow(int row) throws Exception {
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> GameCanvas.menuOpen);
		Phone.down(row);
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.SOFT_LEFT);
	}

	@Test
	public void aPassFromTheControlledUnitReachesATeamMate() throws Exception {
		Unit passer = GameCanvas.controlledUnit;
		Phone.onGameThread(() -> {
			Unit.activeTarget = passer;
			GameCanvas.ball.posX = passer.posX;
			GameCanvas.ball.posY = passer.posY;
		});
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitFor(() -> Unit.activeTarget != null && Unit.activeTarget != passer);
		assertSame(passer.team, Unit.activeTarget.team);
	}

	@Test
	public void restartFromThePauseMenuStartsTheMatchAgain() throws Exception {
		pauseMenuRow(3);
		Phone.waitFor(() -> GameCanvas.gameState == 11 || GameCanvas.gameState == 2);
		assertFalse(GameCanvas.menuOpen);
		Phone.waitFor(() -> GameCanvas.gameState == 1);
		assertEquals(0, GameCanvas.homeScore() + GameCanvas.awayScore());
	}

	@Test
	public void quitToTitleReachesTheMainMenu() throws Exception {
		pauseMenuRow(4);
		Phone.waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.screenId == -1);
	}

	@Test
	public void pauseThenResumeRestoresTheStateAndTheMusic() throws Exception {
		GloftRR07.mode = 0;
		GloftRR07.playSound(0, 1);
		assertEquals(1, GloftRR07.playingClip);
		GloftRR07.instance.pauseApp();
		assertTrue(GloftRR07.paused);
		assertTrue(GameCanvas.menuOpen);
		assertEquals(-1, GloftRR07.playingClip);
		GloftRR07.instance.startApp();
		assertFalse(GloftRR07.paused);
		assertEquals(1, GloftRR07.playingClip);
		assertEquals(1, GameCanvas.gameState);
	}
}
