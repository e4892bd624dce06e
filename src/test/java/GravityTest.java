import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Pieces fall and rise one row a step, and wrap through open edges (advanceTiles). */
public class GravityTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		Harness.tickUntilState(6, 100);
	}

	private static boolean step() throws Exception {
		return ((Boolean) Harness.call("advanceTiles")).booleanValue();
	}

	@Test
	public void aPieceFallsARowAStepUntilTheFloor() throws Exception {
		Harness.load(Harness.level(3, 3, 0, 0, 1, 0, 0, 0, 0, 2, 0, 0));
		assertTrue(step());
		assertEquals(1, Harness.type(1, 1));
		assertEquals(0, Harness.type(1, 0));
		assertTrue(step());
		assertEquals(1, Harness.type(1, 2));
		assertFalse(step());
		assertEquals(2, Harness.type(0, 2));
	}

	@Test
	public void aPieceLeavingAnOpenBottomWrapsToTheTop() throws Exception {
		// column 0 open at top and bottom: the bottom piece is an exit cell and comes back at row 0
		Harness.load(Harness.level(2, 3, 3, 0, 0, 0, 0, 1, 2));
		assertTrue(((Boolean) Harness.call("isExitCell", 0, 2)).booleanValue());
		assertTrue(step());
		assertEquals(1, Harness.type(0, 0));
		assertEquals(0, Harness.type(0, 2));
	}

	@Test
	public void windLiftsWhatStandsAboveItUnlessRockIsBetween() throws Exception {
		// wind (11) under column 0; in column 1 a rock stands between the piece and the wind
		Harness.load(Harness.level(2, 4, 0, 0, 0, 1, 2, 0, -1, 11, 11));
		assertTrue(((Boolean) Harness.call("isBlockedBelow", 0, 1)).booleanValue());
		assertFalse(((Boolean) Harness.call("isBlockedBelow", 1, 1)).booleanValue());
		assertTrue(step());
		assertEquals(1, Harness.type(0, 0));
		assertEquals(2, Harness.type(1, 1));
	}
}
