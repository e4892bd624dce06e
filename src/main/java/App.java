import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the Game canvas with the puzzle board screen.
 */
public class App extends MIDlet {
	/** The layer of what is drawn above the board. */
	public static final int overlayDepth = 200;
	private Game game;

	protected void startApp() {
		if (game == null) {
			game = new Game(this);
			Display.getDisplay(this).setCurrent(game);
			game.start(new PuzzleBoard(game));
		} else {
			game.pause(false);
		}
	}

	protected void pauseApp() {
		game.pause(true);
	}

	protected void destroyApp(boolean unconditional) {
		game.exitGame();
	}
}
