import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of text: lines broken at "\n" and wrapped to the layout's width, inside a padding.
 */
public class Label {
	/** true: as wide as the text; false: as wide as the layout. */
	public boolean autoWidth = true;
	protected Palette style;
	protected Layout layout;
	protected String text = "";
	/** top, right, bottom, left */
	protected int[] padding = new int[4];
	private int[] color;
	private String[] lines = new String[0];

	public Label() {
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		lines = null;
	}

	public void setColor(int[] rgb) {
		color = rgb;
	}

	private String[] lines() {
		if (lines == null) {
			Vector out = new Vector();
			int max = layout == null ? Integer.MAX_VALUE : layout.width - padding[1] - padding[3];
			int start = 0;
			while (start <= text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				String line = text.substring(start, end).trim();
				while (style != null && style.font.stringWidth(line) > max && line.indexOf(' ') > 0) {
					int cut = line.lastIndexOf(' ');
					while (cut > 0 && style.font.stringWidth(line.substring(0, cut)) > max) {
						cut = line.lastIndexOf(' ', cut - 1);
					}
					if (cut <= 0) {
						break;
					}
					out.addElement(line.substring(0, cut));
					line = line.substring(cut + 1).trim();
				}
				out.addElement(line);
				start = end + 1;
			}
			lines = new String[out.size()];
			out.copyInto(lines);
		}
		return lines;
	}

	private int lineHeight() {
		return style.font.getHeight() + (layout == null ? 0 : layout.spacing);
	}

	public int getWidth() {
		if (!autoWidth && layout != null) {
			return layout.width;
		}
		int w = 0;
		String[] l = lines();
		for (int i = 0; i < l.length; i++) {
			w = Math.max(w, style == null ? 0 : style.font.stringWidth(l[i]));
		}
		return w + padding[1] + padding[3];
	}

	public int getHeight() {
		return (style == null ? 0 : lines().length * lineHeight()) + padding[0] + padding[2];
	}

	/** Draws the label with (x, y) at the top of the edge its layout aligns to. */
	public void draw(Graphics g, int x, int y) {
		int align = layout == null ? 0 : layout.align;
		if (align == 1) {
			x -= getWidth();
		} else if (align == 2) {
			x -= getWidth() / 2;
		}
		paint(g, x, y);
	}

	/** Draws the label with its top left corner at (left, top). */
	void paint(Graphics g, int left, int top) {
		if (style == null) {
			return;
		}
		int w = getWidth();
		if (layout != null && layout.background >= 0) {
			g.setColor(layout.background);
			g.fillRect(left, top, w, getHeight());
		}
		if (color != null) {
			g.setColor(color[0], color[1], color[2]);
		} else {
			g.setColor(style.color);
		}
		g.setFont(style.font);
		String[] l = lines();
		int y = top + padding[0];
		int inner = w - padding[1] - padding[3];
		for (int i = 0; i < l.length; i++) {
			int lw = style.font.stringWidth(l[i]);
			int x = left + padding[3];
			if (layout != null && layout.align == 1) {
				x += inner - lw;
			} else if (layout == null || layout.align != 0) {
				x += (inner - lw) / 2;
			}
			g.drawString(l[i], x, y, Graphics.TOP | Graphics.LEFT);
			y += lineHeight();
		}
	}
}
