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
		act(Canvas.LEFT, 0);
		act(Canvas.LEFT, 0);
		act(Canvas.DOWN, 0);
		act(Canvas.DOWN, 0);
		act(Canvas.FIRE, 1);
		act(Canvas.RIGHT, 1);
		act(Canvas.RIGHT, 6);
		assertEquals(1, Harness.getInt("score"));
		assertEquals(50, Harness.getInt("bestScore"));

		// a new start reads the progress back from the record store; the level saved is the one
		// solved, since advanceLevel saves before it moves on
		Game game = Harness.game();
		synchronized (game) {
			game.start(new PuzzleBoard(game));
		}
		assertEquals(6, Harness.getInt("gameState"));
		assertEquals(0, Harness.getInt("score"));
		assertEquals(50, Harness.getInt("bestScore"));
		assertTrue(((Boolean) Harness.call("isBitSetPending", 0)).booleanValue());
	}
}
