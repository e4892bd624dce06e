import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Same-colour neighbours vanish (updateCells, run by propagateStates). */
public class MatchTest {

	@BeforeClass
	public static void start() throws Exception {
		Harness.start();
		Harness.tickUntilState(6, 100);
	}

	@Test
	public void sameColoursTouchingVanishOthersStay() throws Exception {
		Harness.load(Harness.level(4, 2, 0, 0, 3, 0, 0, 2, 3, 1, 2));
		assertTrue(Harness.rules());
		assertEquals(0, Harness.type(1, 0));
		assertEquals(0, Harness.type(1, 1));
		assertEquals(2, Harness.type(0, 1));
		assertEquals(1, Harness.type(2, 1));
		assertEquals(2, Harness.type(3, 1));
		// the vanished blocks' sprites go once their short end has played
		Area gone = (Area) ((Box[][]) Harness.get(Harness.board(), "pieceGrid"))[1][1];
		for (int i = 0; i < 10; i++) {
			Harness.game().tick();
		}
		assertEquals(null, gone.firstChild());
	}

	@Test
	public void coloursApartStay() throws Exception {
		Harness.load(Harness.level(3, 1, 0, 4, 0, 4));
		assertFalse(Harness.rules());
		assertEquals(4, Harness.type(0, 0));
		assertEquals(4, Harness.type(2, 0));
	}

	@Test
	public void aBlockFrozenByIceTakesNoPartInMatching() throws Exception {
		// ice (6) under the left block freezes it (8) in the same pass, so neither block vanishes
		Harness.load(Harness.level(2, 2, 0, 1, 1, 6, 7));
		assertTrue(Harness.rules());
		assertEquals(8, Harness.type(0, 0));
		assertEquals(1, Harness.type(1, 0));
	}
}
