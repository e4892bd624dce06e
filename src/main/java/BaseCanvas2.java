/**
 * A screen of the game: an Area of boxes that the Game updates, draws and hands its input to.
 */
public abstract class BaseCanvas2 extends Area {
	/** The size class of the display: 8, 12, 18, 24 or 36. */
	public static int baseSize;
	protected AppController controller;

	public BaseCanvas2(AppController controller) {
		this.controller = controller;
		position[0] = 0;
		position[1] = 0;
	}

	/** Picks the base size from the display width. */
	public void initialize() {
		int w = Game.screenWidth;
		baseSize = w < 176 ? 8 : w < 240 ? 12 : w < 320 ? 18 : w < 480 ? 24 : 36;
	}

	/** A pointer event that the screen did not take: nothing is done with it. */
	public boolean onPointer(int event, int x, int y) {
		return false;
	}

	public abstract void loadStrings();

	public abstract void setup();

	public abstract boolean updateGame();

	public abstract void keyPressed(int key);

	public abstract void setPaused(boolean pause);

	public abstract boolean onBackPressed();
}
