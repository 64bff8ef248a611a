import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ControlsTest {

	@Before
	public void humanAgainstCpu() throws Exception {
		Phone.match(5, 6, true);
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
		// The human side kicks off: its controlled unit holds the ball.
		Unit passer = GameCanvas.controlledUnit;
		Phone.waitFor(() -> Unit.activeTarget == passer);
		// Facing across the pitch, the pass goes to the team-mate on that side.
		int left = GloftRR07.gameEngine.getKeyCode(Canvas.LEFT);
		GloftRR07.gameEngine.keyPressed(left);
		Phone.waitFor(() -> passer.direction == 4);
		Phone.key(Canvas.KEY_NUM5);
		GloftRR07.gameEngine.keyReleased(left);
		Phone.waitFor(() -> Unit.activeTarget != null && Unit.activeTarget != passer);
		assertSame(passer.team, Unit.activeTarget.team);
	}

	@Test
	public void aWonContestGivesPossession() throws Exception {
		// An opponent holding the ball is brought down: the ruck is a contest.
		Unit tackled = Unit.allUnits[24];
		Phone.onGameThread(() -> {
			Unit.activeTarget = tackled;
			GameCanvas.ball.posX = tackled.posX;
			GameCanvas.ball.posY = tackled.posY;
			tackled.kind = 1;
		});
		Phone.waitFor(() -> Player.contestState > 0);
		Phone.onGameThread(() -> GameCanvas.contestResult = 1);
		Phone.waitFor(() -> Player.contestState == 0 && GameCanvas.ruckUnit == null);
		assertSame(GameCanvas.controlledUnit.team, Unit.activeTarget.team);
	}

	@Test
	public void fireBesideTheAwayHolderBringsHimDown() throws Exception {
		// An away unit takes the ball just ahead of the controlled unit; the tackle lands whenever
		// it is tried. Fire is pressed once a frame.
		Unit holder = Unit.allUnits[24];
		Phone.onGameThread(() -> {
			Unit unit = GameCanvas.controlledUnit;
			Unit.tackleChance = 100;
			holder.posX = unit.posX;
			holder.posY = unit.posY + (holder.team.side == 2 ? 500 : -500);
			holder.setActionState(23);
			Unit.activeTarget = holder;
			GameCanvas.onPossessionChange();
		});
		for (int i = 0; i < 30 && holder.kind != 1; i++) {
			GloftRR07.gameEngine.keyPressed(Canvas.KEY_NUM5);
			GloftRR07.gameEngine.keyReleased(Canvas.KEY_NUM5);
			Thread.sleep(GameCanvas.FRAME_TIME);
		}
		assertEquals(1, holder.kind);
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
		GloftRR07.gameEngine.hideNotify();
		assertTrue(GloftRR07.paused);
		assertTrue(GameCanvas.menuOpen);
		assertEquals(-1, GloftRR07.playingClip);
		GloftRR07.gameEngine.showNotify();
		assertFalse(GloftRR07.paused);
		assertEquals(1, GloftRR07.playingClip);
		assertEquals(1, GameCanvas.gameState);
		// Back closes the pause menu and play goes on.
		Phone.key(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> !GameCanvas.menuOpen);
	}
}
