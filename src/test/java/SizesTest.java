/*
 * For each of five display sizes, the parameterized runner builds one instance, lays the board out
 * again at that size and checks the resulting BaseCanvas2.baseSize. It then checks that state 6 at
 * level 0 follows, plays a key sequence that leaves block type 1 at (1, 4), and draws a full frame
 * at that size.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collection;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/** Every base size the layout sets out starts, and a piece is picked up and dropped. */
@RunWith(Parameterized.class)
public class SizesTest {
	private final int width;
	private final int height;
	private final int baseSize;

	public SizesTest(int width, int height, int baseSize) {
		this.width = width;
		this.height = height;
		this.baseSize = baseSize;
	}

	@Parameters
	public static Collection<Object[]> sizes() {
		// Each row is width, height and the expected baseSize; for example, a 176 by 220 display
		// must give 12.
		return Arrays.asList(new Object[][] { { 128, 128, 8 }, { 176, 220, 12 }, { 240, 320, 18 },
				{ 360, 640, 24 }, { 480, 640, 36 } });
	}

	@Test
	public void startsAndPlays() throws Exception {
		Game game = Harness.start();
		synchronized (game) {
			// a display of this size, and a screen laid out afresh for it
			Game.screenWidth = width;
			Game.screenHeight = height;
			Harness.set(Harness.board(), "initialized", Boolean.FALSE);
			Harness.set(Harness.board(), "backBuffer", null);
			Harness.set(Harness.board(), "graphics", null);
			Harness.set(Harness.board(), "loadedTheme", Integer.valueOf(-1));
			game.start(new PuzzleBoard(game));
		}
		assertEquals(baseSize, BaseCanvas2.baseSize);
		assertEquals(6, Harness.getInt("gameState"));
		assertEquals(0, Harness.getInt("currentLevel"));
		// FIRE, two LEFT and two DOWN presses, then FIRE with a second argument of 1 and FIRE with
		// 0, must leave type 1 at column 1, row 4.
		Harness.key(Canvas.FIRE, 0);
		Harness.key(Canvas.LEFT, 0);
		Harness.key(Canvas.LEFT, 0);
		Harness.key(Canvas.DOWN, 0);
		Harness.key(Canvas.DOWN, 0);
		Harness.key(Canvas.FIRE, 1);
		Harness.key(Canvas.FIRE, 0);
		assertEquals(1, Harness.type(1, 4));
		// Drawing into an image the size of the display makes the test fail if drawing throws at
		// that size.
		Harness.board().draw(0, 0, Image.createImage(width, height).getGraphics());
	}
}
