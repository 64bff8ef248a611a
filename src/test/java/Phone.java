import javax.microedition.lcdui.Canvas;

/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host and drives it with keys.
 */
final class Phone {

	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static void start() throws Exception {
		if (GloftRR07.gameEngine == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftRR07" });
			waitFor(() -> GameCanvas.gameState == 5 && GameCanvas.stateInitialized);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 30 s of frames for the condition, then until the frame that met it is over. */
	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out in state " + GameCanvas.gameState + ", screen " + GameCanvas.screenId + ", action " + GameCanvas.pendingAction);
			}
			Thread.sleep(10);
		}
		long clock = GameCanvas.clock;
		end = System.currentTimeMillis() + 1000;
		while (GameCanvas.clock < clock + 2 * GameCanvas.FRAME_TIME && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
	}

	/** Presses and releases a key (a MIDP key code), then lets the loop read it. */
	static void key(int keyCode) throws Exception {
		GloftRR07.gameEngine.keyPressed(keyCode);
		Thread.sleep(GameCanvas.FRAME_TIME * 2);
		GloftRR07.gameEngine.keyReleased(keyCode);
		Thread.sleep(GameCanvas.FRAME_TIME * 2);
	}

	/** Presses a direction or fire key by its game action. */
	static void action(int gameAction) throws Exception {
		key(GloftRR07.gameEngine.getKeyCode(gameAction));
	}

	static void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			action(Canvas.DOWN);
		}
	}

	/** Runs change on the game's state between two frames, with the loop held. */
	static void onGameThread(Runnable change) throws Exception {
		GloftRR07.paused = true;
		Thread.sleep(GameCanvas.FRAME_TIME * 2);
		try {
			change.run();
		}
		finally {
			GloftRR07.paused = false;
		}
	}

	/** Starts a ten-minute match between two teams, the home side human or not, up to open play. */
	static void match(int home, int away, boolean homeHuman) throws Exception {
		start();
		onGameThread(() -> {
			try {
				GameCanvas.startMatch(home, away);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
			GameCanvas.homeHuman = homeHuman;
			GameCanvas.awayHuman = false;
			GameCanvas.matchMinutes = 10;
			GameCanvas.changeState(false, 11);
		});
	}

	/** From the main list, opens the item at row. */
	static void openMenuItem(int row) throws Exception {
		waitFor(() -> GameCanvas.screenId == -1);
		down(row);
		key(SOFT_LEFT);
		waitFor(() -> GameCanvas.screenId == row);
	}
}
