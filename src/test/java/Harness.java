import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the game as MicroEmulator starts the MIDlet, headless, and reads and drives the board.
 */
public final class Harness {
	private static boolean started;

	private Harness() {
	}

	/** Starts the MIDlet once for this JVM and returns the running game. */
	public static synchronized Game start(String... device) throws Exception {
		if (!started) {
			started = true;
			String[] args = new String[device.length + 5];
			args[0] = "--rms";
			args[1] = "memory";
			System.arraycopy(device, 0, args, 2, device.length);
			args[device.length + 2] = "--appclassloader";
			args[device.length + 3] = "system";
			args[device.length + 4] = "App";
			org.microemu.app.Headless.main(args);
		}
		for (int i = 0; i < 200 && (Game.appController == null || game().screen == null); i++) {
			Thread.sleep(50);
		}
		return game();
	}

	public static Game game() {
		return (Game) Game.appController;
	}

	public static PuzzleBoard board() {
		return (PuzzleBoard) game().screen;
	}

	public static Object get(Object target, String name) throws Exception {
		Field f = field(target.getClass(), name);
		return f.get(f.getModifiers() % 16 >= 8 ? null : target);
	}

	public static int getInt(String name) throws Exception {
		return ((Integer) get(board(), name)).intValue();
	}

	public static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	private static Field field(Class c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static Object call(String name, Object... args) throws Exception {
		for (Method m : PuzzleBoard.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				synchronized (game()) {
					return m.invoke(board(), args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * A level record: the header, then the cells row by row, each a type (-1 a rock); the outer edges get
	 * walls (a box with a floor) unless open says which edges stay open (1 top, 2 bottom, 4 left,
	 * 8 right).
	 */
	public static byte[] level(int columns, int rows, int open, int... types) {
		byte[] b = new byte[columns * rows + 1];
		b[0] = (byte) (columns << 4 | rows);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				int w = (r == 0 ? 1 : 0) | (r == rows - 1 ? 2 : 0) | (c == 0 ? 4 : 0) | (c == columns - 1 ? 8 : 0);
				int t = types[r * columns + c];
				b[1 + r * columns + c] = (byte) (t < 0 ? 12 : t << 4 | (w & ~open));
			}
		}
		return b;
	}

	/** Lays the level out on the board as the start of play does, with nothing run yet. */
	public static void load(byte[] level) throws Exception {
		synchronized (game()) {
			call("releaseAll");
			call("decodeLevel", (Object) level);
			call("buildBoard");
			set(board(), "gameState", Integer.valueOf(0));
		}
	}

	public static int type(int col, int row) throws Exception {
		return ((Integer) call("getCellType", Integer.valueOf(col), Integer.valueOf(row))).intValue();
	}

	/** Presses a key as the device delivers it. */
	public static void press(int key) {
		Game g = game();
		synchronized (g) {
			g.keyPressed(key);
			g.keyReleased(key);
		}
	}

	/** Presses the key of a game action (15 and 17 the soft keys) and updates until the state comes. */
	public static void key(int action, int state) throws Exception {
		press(game().getKeyCode(action));
		if (!tickUntilState(state, 600)) {
			throw new AssertionError("state " + state + " after action " + action + ", is " + getInt("gameState"));
		}
	}

	/** True when the box is on the board and it and every area holding it are visible. */
	public static boolean drawn(Box box) throws Exception {
		for (; box != null; box = box.area) {
			if (box == board()) {
				return true;
			}
			if (!box.hasFlag(Box.VISIBLE)) {
				return false;
			}
		}
		return false;
	}

	/** Runs the cell rules once: propagateStates. */
	public static boolean rules() throws Exception {
		return ((Boolean) call("propagateStates")).booleanValue();
	}

	/** Updates the game until the board is in the state, at most max times. */
	public static boolean tickUntilState(int state, int max) throws Exception {
		for (int i = 0; i < max; i++) {
			if (getInt("gameState") == state) {
				return true;
			}
			game().tick();
		}
		return getInt("gameState") == state;
	}
}
