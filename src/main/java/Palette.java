import javax.microedition.lcdui.Font;

/**
 * A text style: the font and the colour that labels are drawn in.
 */
public class Palette {
	public final Font font;
	public final int color;

	public Palette(Font font, int color) {
		this.font = font;
		this.color = color;
	}
}
