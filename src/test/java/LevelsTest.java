/*
 * Checks the shipped level data. It reads each of the five level files with its hint file, loads
 * every level and hint through the board, and checks board size and cell types. Then it plays one
 * level per element band from the level screen until the next level is chosen. Records are sized
 * from their header, so a wrong header shows as a short read or bytes left over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The level and hint files: all 300 records load, and one level of each element band is played. */
public class LevelsTest {
	/**
	 * Each name spans 60 levels; the files are /name.dat and /Hintsname.dat.
	 */
	private static final String[] FILES = { "1_60", "61_120", "121_180", "181_240", "241_300" };

	/** The 60 records of a data file, each with its header byte first. */
	private static byte[][] records(String file) throws Exception {
		DataInputStream in = new DataInputStream(LevelsTest.class.getResourceAsStream("/" + file + ".dat"));
		byte[][] records = new byte[60][];
		for (int i = 0; i < 60; i++) {
			byte header = in.readByte();
			// The high nibble is columns and the low nibble rows: 0x53 is 5 by 3, so 15 cells and
			// the header make 16 bytes.
			records[i] = new byte[(header >> 4) * (header & 15) + 1];
			records[i][0] = header;
			in.readFully(records[i], 1, records[i].length - 1);
		}
		// read gives -1 only at end of stream, so a byte left after the 60th record fails the
		// test.
		assertEquals("bytes after record 60 of " + file, -1, in.read());
		return records;
	}

	/** The board has the size and every cell a type the rules handle (14 and 15 are passing states). */
	private static void assertBoard(String what, int columns, int rows) throws Exception {
		assertEquals(what, columns, Harness.getInt("columns"));
		assertEquals(what, rows, Harness.getInt("rows"));
		int[][] cells = (int[][]) Harness.get(Harness.board(), "cellFlags");
		for (int c = 0; c < columns; c++) {
			for (int r = 0; r < rows; r++) {
				// Bits 4 to 7 of a cell's flags hold its type.
				int type = cells[c][r] >> 4 & 15;
				assertTrue(what + " cell " + c + "," + r + " type " + type, type <= 13);
			}
		}
	}

	@Test
	public void everyLevelLoadsToItsSizeWithItsHintOfTheSameSize() throws Exception {
		Harness.start();
		assertTrue(Harness.tickUntilState(6, 100));
		for (int f = 0; f < FILES.length; f++) {
			byte[][] levels = records(FILES[f]);
			byte[][] hints = records("Hints" + FILES[f]);
			for (int i = 0; i < 60; i++) {
				int n = f * 60 + i, columns = levels[i][0] >> 4, rows = levels[i][0] & 15;
				// The size is checked on the raw header before loading: 2 to 6 columns by 2 to 5
				// rows.
				assertTrue("level " + n + " fits a 128x128 screen", columns >= 2 && columns <= 6 && rows >= 2 && rows <= 5);
				// The whole header byte is compared, so the hint must match both dimensions.
				assertEquals("hint size of level " + n, levels[i][0], hints[i][0]);
				Harness.call("loadLevel", Integer.valueOf(n));
				assertBoard("level " + n, columns, rows);
				Harness.call("loadHints", Integer.valueOf(n));
				assertBoard("hint of level " + n, columns, rows);
			}
		}
		// Reloads the chosen level so the board does not stay on the last hint loaded.
		Harness.call("loadLevel", Integer.valueOf(Harness.getInt("currentLevel")));
	}

	/** Presses a key, then lets the game run until it waits for the player again. */
	private static void press(int action) throws Exception {
		Harness.press(Harness.game().getKeyCode(action));
		for (int i = 0; i < 2000; i++) {
			int state = Harness.getInt("gameState");
			// These are the states where the game waits for input; after 2000 updates the helper
			// returns anyway, leaving the asserts to catch a key that never settles.
			if (state == 0 || state == 1 || state == 6 || state == 10 || state == 16) {
				return;
			}
			Harness.game().tick();
		}
	}

	private static void play(int level, String keys) throws Exception {
		Harness.set(Harness.board(), "selectedLevel", Integer.valueOf(level));
		Harness.call("returnToMenu");
		assertTrue(Harness.tickUntilState(6, 2000));
		assertEquals(level, Harness.getInt("currentLevel"));
		press(Canvas.FIRE);
		assertEquals("level " + level + " starts idle", 0, Harness.getInt("gameState"));
		for (int i = 0; i < keys.length(); i++) {
			// L, R, U and D map to the arrow keys and F to FIRE; any other letter gives index -1
			// and throws.
			press("LRUDF".indexOf(keys.charAt(i)) == 4 ? Canvas.FIRE
					: new int[] { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN }["LRUD".indexOf(keys.charAt(i))]);
		}
		assertTrue("level " + level + " ends on the level screen", Harness.tickUntilState(6, 3000));
		// A solved level moves the choice on to the level after it.
		assertEquals("the level after " + level, level + 1, Harness.getInt("currentLevel"));
	}

	@Test
	public void aLevelOfEachElementIsPlayedToItsEnd() throws Exception {
		Harness.start();
		assertTrue(Harness.tickUntilState(6, 100));
		Harness.set(Harness.board(), "lastUnlocked", Integer.valueOf(299)); // every level open
		// Each key string is expected to solve its level from the idle start.
		play(6, "LDDFRR"); // teleports
		play(10, "RFLLL"); // fire
		play(15, "LDDFLL"); // ice
		play(20, "UUFLDDFL"); // plants
		play(25, "RDFLLL"); // wind
	}
}
