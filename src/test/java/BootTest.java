/*
 * Boots the emulated phone and checks the starting state, that a text string loads, and that the
 * engine canvas is 176 by 220.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BootTest {

	@Test
	public void bootsToTheMainMenuWithItsTextLoaded() throws Exception {
		Phone.start();
		assertEquals(5, GameCanvas.gameState);
		assertEquals(-1, GameCanvas.screenId);
		assertNotNull(GloftRR07.readString(17));
		assertEquals(176, GloftRR07.gameEngine.getWidth());
		assertEquals(220, GloftRR07.gameEngine.getHeight());
	}
}
