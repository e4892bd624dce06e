/**
 * A label with its style, layout, text and padding (top, right, bottom, left; null for none).
 */
public class Context extends Label {

	public Context(Palette style, Layout layout, String text, int[] padding) {
		this.style = style;
		this.layout = layout;
		if (padding != null) {
			this.padding = padding;
		}
		setText(text);
	}
}
