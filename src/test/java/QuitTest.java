/*
 * Opens menu item 6 and confirms, expecting MicroEmulator to stop reporting this game as its
 * current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

	@Test
	public void quitEndsTheMidlet() throws Exception {
		Phone.start();
		Phone.openMenuItem(6);
		Phone.key(Phone.SOFT_LEFT);
		Phone.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != GloftRR07.instance);
	}
}
