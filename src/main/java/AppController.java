import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What the game is to its screens: images, the record store, the strings, the text style and the
 * arrow sprites.
 */
public abstract class AppController extends Canvas {
	/** Up, left, down and right, cut from /arrows.png. */
	public Sprite[] arrowSprites;
	private final Hashtable strings = new Hashtable();
	private Palette palette;

	/** Reads the strings resource, key=value a line. */
	protected void loadResources() {
		try {
			InputStream in = ResourceLoader.openResource("/strings.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				bytes.write(buf, 0, n);
			}
			in.close();
			String all = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				String line = all.substring(start, end).trim();
				int eq = line.indexOf('=');
				if (eq > 0 && !line.startsWith("#")) {
					strings.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		int size = Game.screenWidth < 240 ? Font.SIZE_SMALL : Game.screenWidth < 480 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
		palette = new Palette(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, size), 0xffffff);
		try {
			Image arrows = loadImage("arrows.png");
			int w = arrows.getWidth() / 4;
			arrowSprites = new Sprite[4];
			for (int i = 0; i < 4; i++) {
				arrowSprites[i] = new Sprite(arrows, w * i, 0, w, arrows.getHeight(), 1);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public abstract void exitGame();

	public Palette getPalette() {
		return palette;
	}

	/** The layout of a dialog: centred text, as wide as the screen less a margin. */
	public Layout getLayout() {
		return new Layout(-1, 3, 2, Game.screenWidth - 4 * BaseCanvas2.baseSize);
	}

	/** The string of the key; the key itself when the strings resource has none. */
	public String getString(String key) {
		return getText(key, key);
	}

	public String getText(String key, String fallback) {
		String s = (String) strings.get(key);
		return s == null ? fallback : s;
	}

	public static Image loadImage(String name) throws IOException {
		return Image.createImage("/" + name);
	}

	/** Writes the data as the one record of the named record store. */
	public static void saveData(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the record that saveData wrote. */
	public static DataInputStream openStream(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
		} finally {
			store.closeRecordStore();
		}
	}
}
