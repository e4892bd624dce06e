/*
 * Follows Game.audio.current, the track last asked for, through the level screen, play, a pause
 * and a won level, with the board's active flag on and then off. It also checks that a name with
 * no track leaves nothing open while the game still reaches the level screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The music of each screen, with sound on and off, and across a pause. */
public class MusicTest {

	private static int track(String name) {
		return Game.audio.find(name);
	}

	private static void fire(int state) throws Exception {
		Harness.press(Harness.game().getKeyCode(Canvas.FIRE));
		assertTrue(Harness.tickUntilState(state, 400));
	}

	@Test
	public void eachScreenAsksForItsTrackAndPauseStopsIt() throws Exception {
		Harness.start();
		Harness.call("openLevelScreen");
		// -1 in current means no track; pausing stops the play track and resuming asks for it
		// again.
		assertEquals(track("hoodies"), Game.audio.current);
		fire(0);
		assertEquals(track("meteorz"), Game.audio.current);
		Game game = Harness.game();
		game.pause(true);
		assertEquals(-1, Game.audio.current);
		game.pause(false);
		assertEquals(track("meteorz"), Game.audio.current);
		synchronized (game) {
			Harness.call("advanceLevel");
		}
		assertEquals(track("battle"), Game.audio.current);
		assertTrue(Harness.tickUntilState(6, 600));
		assertEquals(track("hoodies"), Game.audio.current);

		// sound off: only the unconditional tracks play
		Harness.set(Harness.board(), "active", Boolean.FALSE);
		// With active false neither screen's track plays, but a won level still asks for battle.
		Harness.call("openLevelScreen");
		assertEquals(-1, Game.audio.current);
		fire(0);
		assertEquals(-1, Game.audio.current);
		synchronized (game) {
			Harness.call("advanceLevel");
		}
		assertEquals(track("battle"), Game.audio.current);
	}

	@Test
	public void aTrackThatCannotOpenDoesNotStopTheGame() throws Exception {
		Harness.start();
		Game.audio.open(track("no such track"), -1);
		assertEquals(0, Game.audio.size());
		assertTrue(Harness.tickUntilState(6, 600));
	}
}
