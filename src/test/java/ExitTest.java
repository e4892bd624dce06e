/*
 * Drives the MIDlet to the level screen (state 6), asks to exit with the back press (state 12),
 * and checks that the right soft key (17) ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Yes to the exit question ends the MIDlet. */
public class ExitTest {

	@Test
	public void yesEndsTheMidlet() throws Exception {
		Harness.start();
		assertTrue(Harness.tickUntilState(6, 100));
		Game game = Harness.game();
		synchronized (game) {
			Harness.board().onBackPressed();
		}
		assertEquals(12, Harness.getInt("gameState"));
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		// The context is present before this press and gone once the press has ended the MIDlet.
		Harness.press(game.getKeyCode(17));
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
