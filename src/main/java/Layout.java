/**
 * How a label sets out its text: the background colour (-1 for none), the space between lines,
 * the alignment (0 left, 1 right, 2 centred; the anchor point of Label.draw is the same edge) and
 * the widest a line may be before it wraps.
 */
public class Layout {
	public final int background;
	public final int spacing;
	public final int align;
	public final int width;

	public Layout(int background, int spacing, int align, int width) {
		this.background = background;
		this.spacing = spacing;
		this.align = align & 3;
		this.width = width;
	}
}
