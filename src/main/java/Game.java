import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's Canvas: runs the update loop of its screen, paints it and hands it the keys and the
 * pointer. Also the screen size, the fixed-point maths (16 fraction bits), random numbers,
 * rectangles and colours that the screens use.
 */
public class Game extends AppController implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	/** The running game, as its screens see it. */
	public static AppController appController;
	public static Music audio = new Music();

	public static final int fixedOne = 1 << 16;
	public static final int stepSmall = fixedOne / 2;
	public static final int stepMedium = fixedOne;
	public static final int stepLarge = fixedOne * 3 / 2;
	/** The fall acceleration of small particles. */
	public static final int speed = fixedOne / 2;

	private static final Random random = new Random();

	/** The left and right soft keys of most phones and of MicroEmulator. */
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;
	/** The back (clear) key. */
	private static final int BACK = -8;

	private final App midlet;
	BaseCanvas2 screen;
	private Thread loop;
	private int interval = 1000 / 24;
	private int held;
	private boolean paused;

	public Game(App midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		appController = this;
		loadResources();
	}

	/** Sets up the screen and starts the update loop. */
	public void start(BaseCanvas2 screen) {
		this.screen = screen;
		screen.loadStrings();
		screen.initialize();
		screen.setup();
		loop = new Thread(this);
		loop.start();
	}

	public void run() {
		while (loop == Thread.currentThread()) {
			long begin = System.currentTimeMillis();
			tick();
			repaint();
			long wait = interval - (System.currentTimeMillis() - begin);
			try {
				Thread.sleep(wait < 5 ? 5 : wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** One update of the screen and of its boxes. */
	public synchronized void tick() {
		screen.updateGame();
		screen.update();
	}

	/** Updates per second: 24 while the screen is still, 0 for as fast as the loop goes. */
	public void setMode(int mode) {
		interval = mode > 0 ? 1000 / mode : 20;
	}

	protected synchronized void paint(Graphics g) {
		if (screen != null) {
			screen.draw(0, 0, g);
		}
	}

	public int getGameAction(int key) {
		switch (key) {
			case KEY_STAR:
				return KEY_STAR;
			case KEY_POUND:
				return KEY_POUND;
			case SOFT_LEFT:
				return 15;
			case SOFT_RIGHT:
				return 17;
			default:
				try {
					return super.getGameAction(key);
				} catch (IllegalArgumentException e) {
					return 0;
				}
		}
	}

	/** The key that gives the action, the soft keys, '*' and '#' included. */
	public int getKeyCode(int action) {
		switch (action) {
			case KEY_STAR:
				return KEY_STAR;
			case KEY_POUND:
				return KEY_POUND;
			case 15:
				return SOFT_LEFT;
			case 17:
				return SOFT_RIGHT;
			default:
				return super.getKeyCode(action);
		}
	}

	protected synchronized void keyPressed(int key) {
		if (key == BACK) {
			screen.onBackPressed();
			return;
		}
		int action = getGameAction(key);
		if (action > 0 && action < 32) {
			held |= 1 << action;
		}
		screen.keyPressed(key);
	}

	protected synchronized void keyReleased(int key) {
		int action = getGameAction(key);
		if (action > 0 && action < 32) {
			held &= ~(1 << action);
		}
	}

	public boolean isActionPressed(int action) {
		return (held & 1 << action) != 0;
	}

	/**
	 * A touch goes to the screen as 408033, a drag as 408032 and the lift as 408031: the touch
	 * picks a piece up, and while the finger stays down updateGame feeds its last point back as
	 * a drag so the piece is carried on.
	 */
	protected synchronized void pointerPressed(int x, int y) {
		screen.onPointer(408033, x, y);
	}

	protected synchronized void pointerDragged(int x, int y) {
		screen.onPointer(408032, x, y);
	}

	protected synchronized void pointerReleased(int x, int y) {
		screen.onPointer(408031, x, y);
	}

	protected void hideNotify() {
		pause(true);
	}

	protected void showNotify() {
		pause(false);
	}

	/** The host pauses or resumes the game. */
	synchronized void pause(boolean pause) {
		if (screen != null && pause != paused) {
			paused = pause;
			screen.setPaused(pause);
		}
	}

	public void exitGame() {
		loop = null;
		audio.stop();
		midlet.notifyDestroyed();
	}

	public static int toFixed(int n) {
		return n << 16;
	}

	public static int fromFixed(int f) {
		return f >> 16;
	}

	public static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	public static int fixedDiv(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/** A decimal such as "1.25" in fixed point. */
	public static int parseScale(String s) {
		int dot = s.indexOf('.');
		if (dot < 0) {
			return toFixed(Integer.parseInt(s));
		}
		String frac = s.substring(dot + 1);
		int den = 1;
		for (int i = 0; i < frac.length(); i++) {
			den *= 10;
		}
		return toFixed(Integer.parseInt(s.substring(0, dot))) + fixedDiv(toFixed(Integer.parseInt(frac)), toFixed(den));
	}

	/** A random number from 0 to n - 1. */
	public static int randomInt(int n) {
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	public static void seedRandom(long seed) {
		random.setSeed(seed);
	}

	/** Whether two rectangles [x, y, w, h] overlap. */
	public static boolean intersects(int[] a, int[] b) {
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** The smallest rectangle that holds both. */
	public static int[] unionRect(int[] a, int[] b) {
		int x = Math.min(a[0], b[0]);
		int y = Math.min(a[1], b[1]);
		return new int[] { x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y };
	}

	/** The colour moved by the offset, each part kept within 0 to 255. */
	public static int[] shiftColor(int[] rgb, int[] offset) {
		int[] out = new int[3];
		for (int i = 0; i < 3; i++) {
			out[i] = Math.max(0, Math.min(255, rgb[i] + offset[i]));
		}
		return out;
	}

	public static Image createImage(int width, int height) {
		return Image.createImage(width, height);
	}
}
