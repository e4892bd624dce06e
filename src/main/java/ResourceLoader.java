import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the resources that ship with the game.
 */
public final class ResourceLoader {

	private ResourceLoader() {
	}

	public static InputStream openResource(String name) throws IOException {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		return in;
	}
}
