import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The cell rules of fire, ice, plants and wind (propagateStates, applyCellState). */
public class StateRulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		Harness.tickUntilState(6, 100);
	}

	@Test
	public void fireBurnsAPlantAndGoesOutOnIce() throws Exception {
		// fire (5) beside a plant (10); a second fire stands on ice (6)
		Harness.load(Harness.level(3, 2, 0, 0, 0, 5, 5, 10, 6));
		assertTrue(Harness.rules());
		assertEquals(12, Harness.type(1, 1));
		assertEquals(0, Harness.type(2, 0));
	}

	@Test
	public void aBurntPlantAwayFromFireGrowsBack() throws Exception {
		Harness.load(Harness.level(3, 1, 0, 12, 0, 0));
		assertTrue(Harness.rules());
		assertEquals(10, Harness.type(0, 0));
	}

	@Test
	public void iceFreezesTheBlockAboveAndTurnsOverWind() throws Exception {
		// left: a block on ice; right: ice over wind (11) becomes 13, and 13 with no wind is ice again
		Harness.load(Harness.level(2, 3, 0, 2, 0, 6, 6, 7, 11));
		assertTrue(Harness.rules());
		assertEquals(8, Harness.type(0, 0));
		assertEquals(13, Harness.type(1, 1));
		Harness.load(Harness.level(2, 2, 0, 0, 13, 7, 7));
		assertTrue(Harness.rules());
		assertEquals(6, Harness.type(1, 0));
	}

	@Test
	public void fireUnderANewlyLandedBlockFlaresThenGoesOut() throws Exception {
		// fire with nothing above it keeps; once a block sits on it (no 0x200 mark) it turns to 9
		Harness.load(Harness.level(2, 2, 0, 0, 0, 5, 7));
		Harness.call("setCellType", 0, 0, 1);
		assertTrue(Harness.rules());
		assertEquals(9, Harness.type(0, 1));
	}

	@Test
	public void aPlantHoldsTheBlockBesideIt() throws Exception {
		// a block in the air beside a plant that stands on rock: the plant takes hold of it
		Harness.load(Harness.level(2, 2, 0, 1, 10, 0, 7));
		assertTrue(Harness.rules());
		for (int i = 0; i < 40; i++) {
			Harness.game().tick();
		}
		assertTrue(((Boolean) Harness.call("isLinkedPair", 0, 0)).booleanValue());
		assertEquals(1, Harness.type(0, 0));
	}

	@Test
	public void aLitFireGoesOutWhenTheNextBlockLands() throws Exception {
		Harness.load(Harness.level(2, 3, 0, 0, 0, 0, 0, 5, 7));
		Harness.call("setCellType", 0, 1, 1);
		assertTrue(Harness.rules());
		assertEquals(9, Harness.type(0, 2));
		Harness.call("setCellType", 0, 1, 0);
		Harness.rules();
		Harness.call("setCellType", 0, 1, 2);
		assertTrue(Harness.rules());
		assertEquals(0, Harness.type(0, 2));
		for (int i = 0; i < 40; i++) {
			Harness.game().tick();
		}
		assertEquals(0, Harness.type(0, 2));
	}
}
