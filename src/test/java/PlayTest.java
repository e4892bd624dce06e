import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	private static void act(int action, int waitForState) throws Exception {
		Harness.press(Harness.game().getKeyCode(action));
		assertTrue("state " + waitForState + " after " + action + ", is " + Harness.getInt("gameState"),
				Harness.tickUntilState(waitForState, 400));
	}

	@Test
	public void levelOneIsPlayedToItsEnd() throws Exception {
		Harness.start();
		assertTrue(Harness.tickUntilState(6, 100));
		act(Canvas.FIRE, 0);
		System.out.println("cursor " + Harness.getInt("cursorCol") + "," + Harness.getInt("cursorRow"));
		act(Canvas.LEFT, 0);
		act(Canvas.LEFT, 0);
		act(Canvas.DOWN, 0);
		act(Canvas.DOWN, 0);
		System.out.println("cursor " + Harness.getInt("cursorCol") + "," + Harness.getInt("cursorRow"));
		act(Canvas.FIRE, 1);
		act(Canvas.RIGHT, 1);
		act(Canvas.RIGHT, 6);
		assertEquals(1, Harness.getInt("score"));
		assertEquals(50, Harness.getInt("bestScore"));
	}
}
