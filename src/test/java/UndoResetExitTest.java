import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Undo in play, resetting a level and leaving the game, each after its question. */
public class UndoResetExitTest {

	@Before
	public void start() throws Exception {
		Harness.start();
		Harness.tickUntilState(6, 100);
		// in play on a floor of six cells: a 1 on the left, a 2 on the right, the cursor on the 1
		Harness.load(Harness.level(6, 1, 0, 1, 0, 0, 0, 0, 2));
		Harness.set(Harness.board(), "undoHistory", new int[20][][]);
		Harness.set(Harness.board(), "cursorCol", Integer.valueOf(0));
		Harness.set(Harness.board(), "cursorRow", Integer.valueOf(0));
		Harness.call("resetLevelState");
	}

	private static String undoLabel() throws Exception {
		return (String) Harness.get(Harness.get(Harness.board(), "rightLabel"), "text");
	}

	@Test
	public void undoStepsBackOneCarryAtATime() throws Exception {
		Harness.key(Canvas.FIRE, 1);
		Harness.key(Canvas.RIGHT, 1);
		Harness.key(Canvas.RIGHT, 1);
		Harness.key(Canvas.FIRE, 0);
		assertEquals(1, Harness.type(2, 0));
		assertEquals("undo", undoLabel());
		Harness.key(17, 0);
		assertEquals(1, Harness.type(1, 0));
		assertEquals(0, Harness.type(2, 0));
		Harness.key(17, 0);
		assertEquals(1, Harness.type(0, 0));
		assertEquals(0, Harness.type(1, 0));
		assertEquals("", undoLabel());
		// with no history left, undo changes nothing
		Harness.key(17, 0);
		assertEquals(1, Harness.type(0, 0));
	}

	@Test
	public void resetAsksFirstNoGoesBackYesShowsTheLevelScreen() throws Exception {
		Harness.key(Canvas.FIRE, 1);
		Harness.key(15, 11);
		Harness.key(15, 1);
		// "no" draws the carried block and the cursor again
		assertTrue(Harness.drawn((Box) Harness.get(Harness.board(), "heldPiece"))
				&& Harness.drawn((Box) Harness.get(Harness.board(), "cursorBox")));
		Harness.key(Canvas.FIRE, 0);
		assertEquals(1, Harness.type(0, 0));
		Harness.key(15, 11);
		Harness.key(17, 6);
	}

	@Test
	public void exitAsksFirstAndNoGoesBack() throws Exception {
		Game game = Harness.game();
		synchronized (game) {
			Harness.board().onBackPressed();
		}
		assertEquals(12, Harness.getInt("gameState"));
		assertFalse(Harness.board().hasFlag(1024));
		Harness.key(15, 0);
		assertTrue(Harness.board().hasFlag(1024));
	}
}
