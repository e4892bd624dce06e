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

	/** Presses a key as the device delivers it. */
	public static void press(int key) {
		Game g = game();
		synchronized (g) {
			g.keyPressed(key);
			g.keyReleased(key);
		}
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
