import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {

	@Test
	public void levelOneIsPlayedToItsEnd() throws Exception {
		Harness.start();
		assertTrue(Harness.tickUntilState(6, 100));
		Harness.key(Canvas.FIRE, 0);
		Harness.key(Canvas.LEFT, 0);
		Harness.key(Canvas.LEFT, 0);
		Harness.key(Canvas.DOWN, 0);
		Harness.key(Canvas.DOWN, 0);
		Harness.key(Canvas.FIRE, 1);
		Harness.key(Canvas.RIGHT, 1);
		Harness.key(Canvas.RIGHT, 6);
		assertEquals(1, Harness.getInt("currentLevel"));
		assertEquals(50, Harness.getInt("cash"));

		// a new start reads the progress back from the record store; the level saved is the one
		// solved, since advanceLevel saves before it moves on
		Game game = Harness.game();
		synchronized (game) {
			game.start(new PuzzleBoard(game));
		}
		assertEquals(6, Harness.getInt("gameState"));
		assertEquals(0, Harness.getInt("currentLevel"));
		assertEquals(50, Harness.getInt("cash"));
		assertTrue(((Boolean) Harness.call("isSolved", 0)).booleanValue());
	}
}
