/*
 * Draws text for the Screen dialogs in one colour. A glyph image of 1x1 means the phone's system
 * font is used; lineGap is added to the font height and charGap to every character's width.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

	private final Font font;
	private final int color;
	private final int lineGap;
	private final int charGap;

	public FontRenderer(Image glyphs, Font font, int color, int lineGap, int charGap) throws IOException {
		this.font = font;
		this.color = color;
		this.lineGap = lineGap;
		this.charGap = charGap;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	public int getHeight() {
		return font.getHeight() + lineGap;
	}

	public int stringWidth(String s) {
		return font.stringWidth(s) + charGap * s.length();
	}
}
