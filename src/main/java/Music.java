import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The music channel: one track at a time, found by name among the /NAME.mid resources.
 */
public class Music {
	private final Vector names = new Vector();
	private Player player;
	/** The id of the track last opened, or -1. */
	int current = -1;

	/** The id of the named track. */
	public int find(String name) {
		int id = names.indexOf(name);
		if (id < 0) {
			names.addElement(name);
			id = names.size() - 1;
		}
		return id;
	}

	/** Stops the track that plays and opens track id, played loops times (-1 for ever). */
	public void open(int id, int loops) {
		stop();
		current = id;
		try {
			InputStream in = ResourceLoader.openResource("/" + names.elementAt(id) + ".mid");
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			// no sound device or no player for the track: the game goes on without it
			System.out.println("music " + id + ": " + e);
		}
	}

	public void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
		current = -1;
	}

	public void start() {
		try {
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			System.out.println("music: " + e);
		}
	}

	/** How many tracks are open. */
	public int size() {
		return player == null ? 0 : 1;
	}
}
