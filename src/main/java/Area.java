import javax.microedition.lcdui.Graphics;

/**
 * A Box that holds Boxes. Children are placed relative to the area's position and drawn by
 * layer; an area with a frame clips them to it.
 */
public class Area extends Box {
	private Box first;
	private int[] frame;

	public Area() {
	}

	public Area(int x, int y, int width, int height) {
		setBounds(x, y, width, height);
	}

	/** Sets the frame, in the area's own coordinates, that clips the children. */
	public void setBounds(int x, int y, int width, int height) {
		frame = new int[] { x, y, width, height };
	}

	public int[] getFrame() {
		return frame;
	}

	public int[] getBounds() {
		if (frame != null) {
			return new int[] { position[0] + frame[0], position[1] + frame[1], frame[2], frame[3] };
		}
		if (first != null) {
			int[] r = first.getBounds();
			r[0] += position[0];
			r[1] += position[1];
			return r;
		}
		return new int[] { position[0], position[1], 0, 0 };
	}

	public Box firstChild() {
		return first;
	}

	public void add(Box box) {
		if (box.area != null) {
			box.area.removeChild(box);
		}
		box.area = this;
		box.next = null;
		if (first == null) {
			first = box;
		} else {
			Box last = first;
			while (last.next != null) {
				last = last.next;
			}
			last.next = box;
		}
	}

	void removeChild(Box box) {
		if (first == box) {
			first = box.next;
		} else {
			for (Box b = first; b != null; b = b.next) {
				if (b.next == box) {
					b.next = box.next;
					break;
				}
			}
		}
		box.next = null;
		box.area = null;
	}

	/** Hides what the area shows now; the children stay, and what is added next shows. */
	public void resetView() {
		for (Box b = first; b != null; b = b.next) {
			b.hide();
		}
	}

	/** Orders the children by layer again, keeping the order within a layer. */
	public void relayout() {
		Box[] list = children();
		first = null;
		for (int i = 0; i < list.length; i++) {
			list[i].area = null;
			add(list[i]);
		}
	}

	/** Sets the layer and shows the area. */
	public void setDepth(int depth) {
		layer = depth;
		show();
	}

	/** The children in drawing order: by layer, then in the order they were added. */
	private Box[] children() {
		int n = 0;
		for (Box b = first; b != null; b = b.next) {
			n++;
		}
		Box[] list = new Box[n];
		n = 0;
		for (Box b = first; b != null; b = b.next) {
			int i = n++;
			while (i > 0 && list[i - 1].layer > b.layer) {
				list[i] = list[i - 1];
				i--;
			}
			list[i] = b;
		}
		return list;
	}

	void update() {
		if (!hasFlag(ACTIVE)) {
			return;
		}
		super.update();
		Box[] list = children();
		for (int i = 0; i < list.length; i++) {
			if (list[i].area == this) {
				list[i].update();
			}
		}
	}

	public void draw(int dx, int dy, Graphics g) {
		if (!hasFlag(VISIBLE)) {
			return;
		}
		int x = position[0] + dx;
		int y = position[1] + dy;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		if (frame != null) {
			g.clipRect(x + frame[0], y + frame[1], frame[2], frame[3]);
		}
		Box[] list = children();
		for (int i = 0; i < list.length; i++) {
			list[i].draw(x, y, g);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
