/*
 * Checks level progress. Each test clears the solved and hint bits and opens levels 0 to 9, and
 * solve sets currentLevel and calls advanceLevel. It covers the bit layout, the rule that opens
 * the next ten levels, the choice of next level and what solving level 299 does to the hints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Solved bits, the unlock rule and the choice of the next level (advanceLevel, pickNextUnsolved). */
public class ProgressTest {

	@Before
	public void start() throws Exception {
		Harness.start();
		Harness.tickUntilState(6, 100);
		Harness.set(Harness.board(), "solvedBits", new byte[38]);
		Harness.set(Harness.board(), "hintBits", new byte[38]);
		Harness.set(Harness.board(), "lastUnlocked", Integer.valueOf(9));
	}

	private static void solve(int level) throws Exception {
		Harness.set(Harness.board(), "currentLevel", Integer.valueOf(level));
		Harness.call("advanceLevel");
	}

	private static boolean solved(int level) throws Exception {
		return ((Boolean) Harness.call("isSolved", level)).booleanValue();
	}

	@Test
	public void bitsRunFromTheTopBitOfEachByte() throws Exception {
		solve(10);
		// Level 10 is in byte 10 / 8 = 1 at bit 10 % 8 = 2 from the top, and 0x80 >> 2 is 0x20.
		assertEquals(0x20, ((byte[]) Harness.get(Harness.board(), "solvedBits"))[1]);
		assertTrue(solved(10));
		assertFalse(solved(9));
		assertFalse(solved(11));
	}

	@Test
	public void eightSolvedOfTenOpenTheNextTen() throws Exception {
		// Seven solved levels out of 0 to 9 keep lastUnlocked at 9; the eighth opens 10 to 19, and
		// advanceLevel moves on to level 8.
		for (int i = 0; i < 7; i++) {
			solve(i);
		}
		assertEquals(9, Harness.getInt("lastUnlocked"));
		solve(7);
		assertEquals(19, Harness.getInt("lastUnlocked"));
		assertTrue(((Boolean) Harness.get(Harness.board(), "blockUnlocked")).booleanValue());
		assertEquals(8, Harness.getInt("currentLevel"));
	}

	@Test
	public void afterTheLastOpenLevelTheFirstUnsolvedComesNext() throws Exception {
		solve(0);
		// With 0 and 9 solved and 9 the last open level, the next is the first unsolved one, 1,
		// split into its tens and ones digits.
		solve(9);
		assertEquals(1, Harness.getInt("currentLevel"));
		assertEquals(0, Harness.getInt("tensDigit"));
		assertEquals(1, Harness.getInt("onesDigit"));
	}

	@Test
	public void solvingTheLastLevelEndsTheHints() throws Exception {
		Harness.set(Harness.board(), "lastUnlocked", Integer.valueOf(299));
		byte[] all = new byte[38];
		for (int i = 0; i < 37; i++) {
			all[i] = -1;
		}
		// Bytes 0 to 36 set to -1 cover levels 0 to 295.
		all[37] = (byte) 0xe0; // levels 296 to 298 solved; 299 is solved below
		Harness.set(Harness.board(), "solvedBits", all);
		((byte[]) Harness.get(Harness.board(), "hintBits"))[0] = (byte) 0x80; // a hint on level 0
		solve(299);
		assertTrue(((Boolean) Harness.get(Harness.board(), "allSolved")).booleanValue());
		assertFalse(((Boolean) Harness.get(Harness.board(), "hintsEnabled")).booleanValue());
		assertFalse(((Boolean) Harness.call("isHinted", 0)).booleanValue());
		assertFalse(solved(0));
	}
}
