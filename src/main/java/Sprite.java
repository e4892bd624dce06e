import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from an image (or one text label), played with a frame delay. A sprite may chain a
 * next sprite, which takes over when this one ends.
 */
public class Sprite {
	private Image[] images = new Image[0];
	/** [x, y, width, height] of each frame on its image. */
	private int[][] regions = new int[0][];
	private Label label;
	private int[] bounds;
	private int frame;
	private int delay = 1;
	private int counter;
	private int direction = 1;
	private int loopMode;
	private int transform;
	private boolean flipped;
	private boolean running = true;
	private boolean ending;
	/** Updates left before a stopped sprite is done with; 0 for none. */
	private int endAfter;
	private int loopsDone;
	/** How many times the frames play before the sprite ends; 0 plays for ever. */
	int loops;
	/** Set by update when the sprite has ended. */
	boolean finished;
	/** Set by update when a stopped sprite's delay has run out: its box goes unless a next sprite takes over. */
	boolean dismissed;
	Sprite next;

	public Sprite() {
	}

	/** An empty sprite. */
	public Sprite(byte empty) {
	}

	/** One frame: the whole image. */
	public Sprite(Image image) {
		if (image != null) {
			addFrame(image);
		}
	}

	public Sprite(Label label) {
		this.label = label;
	}

	/** count frames of width x height from (x, y), side by side. */
	public Sprite(Image image, int x, int y, int width, int height, int count) {
		this(image, x, y, width, height, count, 15, 127);
	}

	/**
	 * count frames of width x height from (x, y): along x when axis is 15, down y when it is 16,
	 * perLine in a row (or column) before the next one starts.
	 */
	public Sprite(Image image, int x, int y, int width, int height, int count, int axis, int perLine) {
		images = new Image[count];
		regions = new int[count][];
		for (int i = 0; i < count; i++) {
			int along = i % perLine;
			int across = i / perLine;
			images[i] = image;
			if (axis == 16) {
				regions[i] = new int[] { x + across * width, y + along * height, width, height };
			} else {
				regions[i] = new int[] { x + along * width, y + across * height, width, height };
			}
		}
	}

	public Sprite copy() {
		Sprite s = new Sprite();
		s.images = images;
		s.regions = regions;
		s.label = label;
		s.bounds = bounds;
		s.frame = frame;
		s.delay = delay;
		s.loopMode = loopMode;
		s.transform = transform;
		s.flipped = flipped;
		s.running = running;
		s.loops = loops;
		return s;
	}

	public void addFrame(Image image) {
		Image[] i2 = new Image[images.length + 1];
		int[][] r2 = new int[regions.length + 1][];
		System.arraycopy(images, 0, i2, 0, images.length);
		System.arraycopy(regions, 0, r2, 0, regions.length);
		i2[images.length] = image;
		r2[regions.length] = new int[] { 0, 0, image.getWidth(), image.getHeight() };
		images = i2;
		regions = r2;
	}

	/** Adds a sprite at the end of the chain. */
	public void append(Sprite sprite) {
		Sprite s = this;
		while (s.next != null) {
			s = s.next;
		}
		s.next = sprite;
	}

	public void append(Image frame) {
		append(new Sprite(frame));
	}

	public void append(Label text) {
		append(new Sprite(text));
	}

	public void setNext(Sprite sprite) {
		next = sprite;
	}

	public int[][] getFrames() {
		return regions;
	}

	/** Frame i as an image of its own. */
	public Image getFrame(int i) {
		int[] r = regions[i];
		return Image.createImage(images[i], r[0], r[1], r[2], r[3], 0);
	}

	public void setFrame(int i) {
		if (regions.length > 0) {
			frame = (i % regions.length + regions.length) % regions.length;
		}
		counter = 0;
	}

	/** Updates per frame; on a stopped sprite, the updates until it is done with. */
	public void setFrameDelay(int ticks) {
		delay = ticks < 1 ? 1 : ticks;
		if (ending) {
			endAfter = delay;
		}
	}

	public void setLoops(int count) {
		loops = count;
	}

	/** Mode 1 plays the frames back and forth. */
	public void setLoopMode(int mode) {
		loopMode = mode;
	}

	/** A MIDP sprite transform (0 none, 1 mirror and turn, 2 mirror, 3 turn). */
	public void setTransform(int transform) {
		this.transform = transform;
	}

	/** Turns the frames upside down, or back. */
	public void flip() {
		flipped = !flipped;
	}

	public void start() {
		running = true;
		ending = false;
		endAfter = 0;
	}

	/** Plays on to the last frame and ends there, or ends after the frame delay set next. */
	public void stop() {
		ending = true;
	}

	public void pause() {
		running = false;
	}

	/** Plays again from the current frame. */
	public void reset() {
		counter = 0;
		loopsDone = 0;
		running = true;
		ending = false;
		endAfter = 0;
		finished = false;
		dismissed = false;
	}

	public boolean isRunning() {
		return running && !ending;
	}

	/** Drops the images. */
	public void release() {
		images = new Image[images.length];
	}

	public void refresh() {
		if (Game.appController != null) {
			Game.appController.repaint();
		}
	}

	public void setBounds(int[] bounds) {
		this.bounds = bounds;
	}

	/** [left, top, width, height] relative to the point the sprite is drawn at. */
	public int[] getBounds() {
		if (bounds != null) {
			return bounds;
		}
		int w = 0, h = 0;
		if (label != null) {
			w = label.getWidth();
			h = label.getHeight();
		} else if (regions.length > 0) {
			w = regions[frame][2];
			h = regions[frame][3];
		}
		return new int[] { -(w / 2), -(h / 2), w, h };
	}

	/** One update: moves to the next frame once the delay has passed. */
	public void update() {
		if (endAfter > 0 && --endAfter == 0) {
			running = false;
			ending = false;
			finished = true;
			dismissed = true;
			return;
		}
		if (!running && !ending) {
			return;
		}
		if (++counter < delay) {
			return;
		}
		counter = 0;
		int last = regions.length - 1;
		boolean atEnd = direction > 0 ? frame >= last : frame <= 0;
		if (!atEnd) {
			frame += direction;
			return;
		}
		if (ending || (loops > 0 && ++loopsDone >= loops)) {
			running = false;
			ending = false;
			finished = true;
		} else if (loopMode == 1 && last > 0) {
			direction = -direction;
			frame += direction;
		} else {
			frame = 0;
		}
	}

	/** Draws the current frame centred on (x, y). */
	public void paint(Graphics g, int x, int y) {
		int[] b = getBounds();
		if (label != null) {
			label.paint(g, x + b[0], y + b[1]);
			return;
		}
		if (regions.length == 0 || images[frame] == null) {
			return;
		}
		int[] r = regions[frame];
		if (r[2] <= 0 || r[3] <= 0) {
			return;
		}
		int w = b[2], h = b[3];
		g.drawRegion(images[frame], r[0], r[1], r[2], r[3], flipped ? transform ^ 1 : transform,
				x + b[0] + (w - r[2]) / 2, y + b[1] + (h - r[3]) / 2, Graphics.TOP | Graphics.LEFT);
	}
}
