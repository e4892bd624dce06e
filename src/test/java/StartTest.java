/*
 * Starts the game and checks that state 6 comes up with level 0 on a six-column, five-row grid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void theLevelScreenOfLevelOneComesUp() throws Exception {
		Harness.start();
		// This fails unless state 6 is reached within the limit of 100 passed here.
		assertTrue(Harness.tickUntilState(6, 100));
		assertEquals(0, Harness.getInt("currentLevel"));
		assertEquals(6, Harness.getInt("columns"));
		assertEquals(5, Harness.getInt("rows"));
		// the preview is laid out at full size
		assertEquals(Harness.get(Harness.board(), "boardSize"), Harness.get(Harness.board(), "cellSize"));
	}
}
