/*
 * Drives the board only through Game's pointerPressed, pointerDragged and pointerReleased. Before
 * each test the game is started, ticked until state 6 and the level screen is opened. play() then
 * loads a single row of six cells with type 1 in column 0 and resets the level state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing with the pointer alone (Game's pointer events reach onPointer). */
public class TouchTest {
	private Game game;

	@Before
	public void start() throws Exception {
		game = Harness.start();
		Harness.tickUntilState(6, 100);
		Harness.call("openLevelScreen");
	}

	private void play() throws Exception {
		Harness.load(Harness.level(6, 1, 0, 1, 0, 0, 0, 0, 2));
		Harness.call("resetLevelState");
	}

	/** The centre of a cell on the screen. */
	private static int[] centre(int col, int row) throws Exception {
		// toScreenPos gives a screen point, and half of tileWidth is added to both of its
		// coordinates. With tileWidth 24, a point of (40, 60) becomes (52, 72).
		int[] p = (int[]) Harness.call("toScreenPos", col, row);
		int half = PuzzleBoard.tileWidth / 2;
		return new int[] { p[0] + half, p[1] + half };
	}

	@Test
	public void aTouchPicksUpAndADragCarriesOneColumn() throws Exception {
		play();
		int[] p = centre(0, 0);
		game.pointerPressed(p[0], p[1]);
		assertEquals(1, Harness.getInt("gameState"));
		int[] q = centre(1, 0);
		game.pointerDragged(q[0], q[1]);
		// After the drag to column 1, ticks run until state 1 is seen again, and only then is the
		// pointer released.
		assertTrue(Harness.tickUntilState(1, 100));
		game.pointerReleased(q[0], q[1]);
		assertEquals(1, Harness.getInt("cursorCol"));
		assertEquals(1, Harness.type(1, 0));
		assertEquals(0, Harness.type(0, 0));
	}

	@Test
	public void theBottomCornersAreTheSoftKeys() throws Exception {
		play();
		// The last pixel row is used: a press near the left edge must give state 11, and a press
		// at the right edge must give state 6.
		int bottom = Game.screenHeight - 1;
		game.pointerPressed(1, bottom);
		assertEquals(11, Harness.getInt("gameState"));
		game.pointerPressed(Game.screenWidth - 1, bottom);
		assertEquals(6, Harness.getInt("gameState"));
	}

	@Test
	public void aTouchOnTheBoardOfTheLevelScreenStartsPlay() throws Exception {
		// Pressing at the horizontal middle, at the height of the leftArrow box, must give state
		// 9.
		game.pointerPressed(Game.screenWidth / 2, ((Box) Harness.get(Harness.board(), "leftArrow")).position[1]);
		assertEquals(9, Harness.getInt("gameState"));
	}
}
