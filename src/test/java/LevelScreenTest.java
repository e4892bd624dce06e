/*
 * Each test resets progress to ten open levels, none solved or hinted, no cash and level 0 chosen,
 * then opens the level screen (state 6). It drives the screen with keys through Harness, whose key
 * method fails unless the named state comes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The level screen: choose a level, skip a solved one, buy a hint, the unlock code (keyPressed). */
public class LevelScreenTest {

	@Before
	public void start() throws Exception {
		Harness.start();
		// 38 bytes hold 304 bits, one per level from the top bit of each byte, enough for levels 0
		// to 299.
		Harness.set(Harness.board(), "solvedBits", new byte[38]);
		Harness.set(Harness.board(), "hintBits", new byte[38]);
		Harness.set(Harness.board(), "lastUnlocked", Integer.valueOf(9));
		Harness.set(Harness.board(), "cash", Integer.valueOf(0));
		Harness.set(Harness.board(), "currentLevel", Integer.valueOf(0));
		Harness.set(Harness.board(), "tensDigit", Integer.valueOf(0));
		Harness.set(Harness.board(), "onesDigit", Integer.valueOf(0));
		Harness.call("openLevelScreen");
		assertEquals(6, Harness.getInt("gameState"));
	}

	@Test
	public void leftAndRightStepTheOnesDigitUpAndDownOnlyFromTenLevels() throws Exception {
		// From level 0, RIGHT passes through state 8 back to 6 with level 1 chosen, and both
		// arrows are drawn.
		Harness.key(Canvas.RIGHT, 8);
		assertTrue(Harness.tickUntilState(6, 200));
		assertEquals(1, Harness.getInt("currentLevel"));
		assertTrue(Harness.drawn((Box) Harness.get(Harness.board(), "leftArrow"))
				&& Harness.drawn((Box) Harness.get(Harness.board(), "rightArrow")));
		// Two LEFT presses from 1 go to 0 and then wrap to 9, the last open level.
		Harness.key(Canvas.LEFT, 8);
		assertTrue(Harness.tickUntilState(6, 200));
		Harness.key(Canvas.LEFT, 8);
		assertTrue(Harness.tickUntilState(6, 200));
		assertEquals(9, Harness.getInt("currentLevel"));
		Harness.press(Harness.game().getKeyCode(Canvas.UP));
		assertEquals(6, Harness.getInt("gameState"));
		// With levels to 19 open, DOWN takes the choice from 9 to 19.
		Harness.set(Harness.board(), "lastUnlocked", Integer.valueOf(19));
		Harness.key(Canvas.DOWN, 8);
		assertTrue(Harness.tickUntilState(6, 200));
		assertEquals(19, Harness.getInt("currentLevel"));
	}

	@Test
	public void theRightSoftKeySkipsOnlyASolvedLevel() throws Exception {
		Harness.press(Harness.game().getKeyCode(17));
		assertEquals(0, Harness.getInt("currentLevel"));
		((byte[]) Harness.get(Harness.board(), "solvedBits"))[0] |= (byte) 0x80;
		Box arrows = (Box) Harness.get(Harness.board(), "arrowGroup");
		Box coin = (Box) Harness.get(Harness.board(), "coinBox");
		// Boxes are taken before and right after the skip, so the check covers the coin of both
		// screens.
		Harness.press(Harness.game().getKeyCode(17));
		Box nextCoin = (Box) Harness.get(Harness.board(), "coinBox");
		assertTrue(Harness.tickUntilState(6, 600));
		assertEquals(1, Harness.getInt("currentLevel"));
		// play starts with no arrow or coin of the skipped screen, or of the one after it, drawn
		Box[] boxes = { arrows, coin, nextCoin, (Box) Harness.get(Harness.board(), "arrowGroup"),
				(Box) Harness.get(Harness.board(), "coinBox") };
		Harness.key(Canvas.FIRE, 0);
		for (int i = 0; i < boxes.length; i++) {
			assertFalse(Harness.drawn(boxes[i]));
		}
	}

	@Test
	public void aHintCostsFiveHundredAndIsRefusedWithoutTheCashOrOnASolvedLevel() throws Exception {
		// 499 is one short of the 500 a hint costs, so the left soft key (15) leads to state 14,
		// not 13, and FIRE returns to 6.
		Harness.set(Harness.board(), "cash", Integer.valueOf(499));
		Harness.key(15, 14);
		Harness.key(Canvas.FIRE, 6);
		Harness.set(Harness.board(), "cash", Integer.valueOf(700));
		// With 700, the same key leads to state 13, and the right soft key buys the hint, leaving
		// 200.
		Harness.key(15, 13);
		Harness.key(17, 15);
		assertEquals(200, Harness.getInt("cash"));
		assertTrue(((Boolean) Harness.call("isHinted", 0)).booleanValue());
		Harness.key(Canvas.FIRE, 6);
		Harness.press(Harness.game().getKeyCode(15));
		assertEquals(6, Harness.getInt("gameState"));
		// the cash never goes below 0 when a hint is taken
		Harness.set(Harness.board(), "currentLevel", Integer.valueOf(1));
		Harness.set(Harness.board(), "gameState", Integer.valueOf(13));
		Harness.key(17, 15);
		assertEquals(0, Harness.getInt("cash"));
	}

	@Test
	public void theArrowsAndCoinBehindADialogAreNotDrawnInPlay() throws Exception {
		Box arrows = (Box) Harness.get(Harness.board(), "arrowGroup");
		Box coin = (Box) Harness.get(Harness.board(), "coinBox");
		// The left soft key's dialog hides the arrows and coin, and closing it with the right soft
		// key and starting play must not draw them again.
		Harness.key(15, 14);
		assertFalse(Harness.drawn(arrows) || Harness.drawn(coin));
		Harness.key(17, 6);
		Harness.key(Canvas.FIRE, 0);
		assertFalse(Harness.drawn(arrows) || Harness.drawn(coin));
	}

	@Test
	public void noToTheExitQuestionLeavesOneCoinInItsPlace() throws Exception {
		// The coin's place is kept to check that the coin shown after No sits where the first one
		// was.
		Box coin = (Box) Harness.get(Harness.board(), "coinBox");
		int x = coin.position[0], y = coin.position[1];
		synchronized (Harness.game()) {
			Harness.board().onBackPressed();
		}
		Harness.key(15, 6);
		Box shown = (Box) Harness.get(Harness.board(), "coinBox");
		assertEquals(x, shown.position[0]);
		assertEquals(y, shown.position[1]);
		Harness.key(Canvas.FIRE, 0);
		assertFalse(Harness.drawn(coin) || Harness.drawn(shown));
	}

	@Test
	public void theKeyCodeOpensEveryLevelAndAWrongKeyBreaksIt() throws Exception {
		// The code is star, 7, 8, 9, 9, 5, 3, 3, pound; the first run swaps the fifth key for 1,
		// so nothing opens.
		int[] keys = { Canvas.KEY_STAR, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9, Canvas.KEY_NUM9,
				Canvas.KEY_NUM5, Canvas.KEY_NUM3, Canvas.KEY_NUM3, Canvas.KEY_POUND };
		for (int i = 0; i < keys.length; i++) {
			Harness.press(i == 4 ? Canvas.KEY_NUM1 : keys[i]);
		}
		assertEquals(9, Harness.getInt("lastUnlocked"));
		for (int i = 0; i < keys.length; i++) {
			Harness.press(keys[i]);
		}
		assertEquals(299, Harness.getInt("lastUnlocked"));
		assertFalse("".equals(Harness.get(Harness.board(), "cheatSequence")));
	}
}
