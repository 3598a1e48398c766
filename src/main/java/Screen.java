/*
 * A dialog page drawn over the game's backdrop: a title, text blocks word-wrapped to the page and
 * scrolled with up/down, and up to two buttons shown as soft keys (position 0 positive, 1
 * negative). A button press is read once through handleInput as {position, commandId}.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one page, while the fonts and frame image are shared statics, so setFonts has
 * to run before any page calls layout or paint, which read the fonts without a null check.
 */
public class Screen {

	private static FontRenderer titleFont;
	private static FontRenderer smallFont;
	private static FontRenderer textFont;
	private static Image frameImage;

	private String title;
	private Image titleIcon;
	private int titleAnchor;
	private final Vector blocks = new Vector();
	/**
	 * Command id per position, -1 for none; every use checks for >= 0, and addButton with a
	 * position other than 0 or 1 throws ArrayIndexOutOfBoundsException.
	 */
	private final int[] buttons = { -1, -1 };
	private int layoutColumns;
	private int layoutRows;
	private int layoutFlags;

	private int width;
	private int height;
	/**
	 * Empty until layout runs, so before that paint draws no text lines and up/down cannot scroll.
	 */
	private String[] lines = new String[0];
	/**
	 * Index of the first line drawn; keyEvent keeps it between 0 and lines.length - 1.
	 */
	private int scroll;
	/**
	 * The one unread button press; a second press before handleInput replaces the first.
	 */
	private int[] pending;

	public static void setFonts(FontRenderer title, FontRenderer small, FontRenderer text) {
		titleFont = title;
		smallFont = small;
		textFont = text;
	}

	public static void setFrameImage(Image image) {
		frameImage = image;
	}

	public void setLayout(int columns, int rows, int flags) {
		layoutColumns = columns;
		layoutRows = rows;
		layoutFlags = flags;
	}

	public void setTitle(String text, Image icon, int anchor) {
		title = text;
		titleIcon = icon;
		titleAnchor = anchor;
	}

	public void addText(int column, int row, String text, int style) {
		addText(column, row, text, null, style);
	}

	public void addText(int column, int row, String text, Image icon, int style) {
		if (text != null) {
			blocks.addElement(text);
		}
	}

	public void addButton(int commandId, int pos) {
		buttons[pos] = commandId;
	}

	/** Wraps every text block, split on the two characters \n, to the page width. */
	public void layout(int w, int h) {
		width = w;
		height = h;
		Vector out = new Vector();
		for (int b = 0; b < blocks.size(); b++) {
			String text = (String) blocks.elementAt(b);
			int from = 0;
			// The <= still adds one empty line for an empty block or one ending in the separator:
			// for "ab" followed by backslash-n (4 characters), the first pass wraps "ab" and sets
			// from to 4, and the second pass wraps the empty rest.
			while (from <= text.length()) {
				int end = text.indexOf("\\n", from);
				if (end < 0) {
					end = text.length();
				}
				// 8 pixels narrower than the page, leaving a margin around the centred lines.
				wrap(text.substring(from, end), w - 8, out);
				from = end + 2;
			}
		}
		lines = new String[out.size()];
		out.copyInto(lines);
	}

	private static void wrap(String line, int w, Vector out) {
		// The cut shrinks one character at a time until the prefix fits, then moves back to the
		// last space at or before it: if "hello wor" fits but "hello worl" does not, cut is 9, the
		// space at 5 gives "hello", and "world" remains.
		while (textFont.stringWidth(line) > w) {
			int cut = line.length();
			while (cut > 1 && textFont.stringWidth(line.substring(0, cut)) > w) {
				cut--;
			}
			int space = line.lastIndexOf(' ', cut);
			// A space at index 0 is not taken, so the cut never yields an empty line. Cut stays at
			// least 1, so a character wider than w still comes out one per line and the loop ends.
			if (space > 0) {
				cut = space;
			}
			out.addElement(line.substring(0, cut));
			line = line.substring(cut).trim();
		}
		out.addElement(line);
	}

	/**
	 * Leftover press and scroll are cleared, every soft key is removed, then each set button shows
	 * its registered text, since storeString gets a null label.
	 */
	public void activate() {
		pending = null;
		scroll = 0;
		ResourceLoader.reset();
		for (int pos = 0; pos < 2; pos++) {
			if (buttons[pos] >= 0) {
				ResourceLoader.storeString(buttons[pos], null);
			}
		}
	}

	public int[] handleInput(int elapse) {
		int[] result = pending;
		pending = null;
		return result;
	}

	public void keyEvent(int key, int action) {
		// Action 3 is a soft-key command and key is its command id, the values ResourceLoader's
		// canvas passes.
		if (action == 3) {
			for (int pos = 0; pos < 2; pos++) {
				if (buttons[pos] == key) {
					pending = new int[] { pos, key };
				}
			}
		} else if (action == 0) {
			int gameAction = ResourceLoader.getGameAction(key);
			// FIRE counts as the positive button.
			if (gameAction == 53 && buttons[0] >= 0) {
				pending = new int[] { 0, buttons[0] };
			} else if (gameAction == 50 && scroll > 0) {
				scroll--;
			} else if (gameAction == 56 && scroll < lines.length - 1) {
				scroll++;
			}
		}
	}

	public void paint(Graphics g, int x, int y) {
		int top = y + titleFont.getHeight() + 8;
		if (frameImage != null) {
			g.drawImage(frameImage, x, top - 4, Graphics.TOP | Graphics.LEFT);
			g.drawImage(frameImage, x + width, top - 4, Graphics.TOP | Graphics.RIGHT);
		}
		if (title != null) {
			titleFont.drawString(g, title, x + (width >> 1), y + 2, Graphics.TOP | Graphics.HCENTER);
		}
		// The bottom strip, the small font's height plus 2, stays free of text; a line is drawn
		// only when all of its height fits above it.
		int bottom = y + height - smallFont.getHeight() - 2;
		for (int i = scroll; i < lines.length && top + textFont.getHeight() <= bottom; i++) {
			textFont.drawString(g, lines[i], x + (width >> 1), top, Graphics.TOP | Graphics.HCENTER);
			top += textFont.getHeight();
		}
	}

	public void pointerPressed(int x, int y) {
		for (int pos = 0; pos < 2; pos++) {
			boolean left = x < (width >> 1);
			// The left half of the strip maps to position 1 and the right half to position 0; x
			// and y are taken relative to the page.
			if (buttons[pos] >= 0 && y > height - smallFont.getHeight() - 4 && left == (pos == 1)) {
				pending = new int[] { pos, buttons[pos] };
			}
		}
	}
}
