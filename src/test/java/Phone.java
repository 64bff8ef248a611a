/**
 * Test helper: starts the MIDlet once in MicroEmulator's headless host and drives it with keys.
 */
final class Phone {

	static void start() throws Exception {
		if (GloftRR07.gameEngine == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GloftRR07" });
		}
		waitFor(() -> GameCanvas.gameState == 5);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s of frames for the condition. */
	static void waitFor(Condition c) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key given as a MIDP key code, then lets two frames run. */
	static void key(int keyCode) throws Exception {
		GloftRR07.gameEngine.keyPressed(keyCode);
		GloftRR07.gameEngine.keyReleased(keyCode);
		Thread.sleep(2 * GameCanvas.FRAME_TIME + 20);
	}
}
