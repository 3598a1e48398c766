import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

	public static DCGlobo app;
	public Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public int state;
	public int subState;
	public int tick;
	public int selection;
	public int itemCount;
	public boolean canScroll;
	public boolean[] stateFlags = new boolean[50];
	public boolean paused;
	public int focusColumn;
	public int animationTicks;
	public boolean enabled;
	public int level = 1;
	public Image backgroundImage;
	public Image logoImage;
	public int cursorX2;
	public int cursorY2;
	public int cursorZ;
	public int gridRows;
	public int frameIndex;
	public int gridSize;
	public int[] angles;
	public int[] offsetsY;
	public String[] labels = new String[20];
	public int[] labelIds = new int[20];
	public int cursorX;
	public int cursorY;
	public int cursorW;
	public int cursorH;
	public Image titleImage;
	public Image spriteSheet;
	public boolean loaded;
	public int bonusIndex;
	public int bonusTotal;
	public int[] bestTimes;
	public int[] bestRanks;
	public boolean[] unlocked;
	public int hitCount;
	public int livesLeft;
	public int bonusPoints;
	public boolean flagA;
	public boolean cheatUsed;
	public boolean flagC;
	public boolean firstRun = true;
	public boolean flagE;
	public int pendingAction;
	public static final int[] charTable;
	public int redColor = 16711680;
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	public Font font;
	public Image fontSheet;
	public byte[] charMetrics;
	public int fontMode;
	public int fontHeight;
	public int firstChar;
	public int charSpacing;
	public short[] linesPerItem;
	public short[] shapeY = new short[512];
	public static int lastDirection;
	public int combo;
	public int[] itemIds;
	public int maxLevel = 6;
	private static short[] curveA;
	private static short[] cosTable;
	private static short[] atanTable;
	public Image[] digitImages;
	public byte[][] digitPatterns;
	public int[] gridCounts;
	public boolean finished = false;
	public int bonusRound = 0;
	public int bonusHits = 0;
	public int clipAreaWidth = screenWidth;
	public int clipAreaHeight = screenHeight;
	public int levelIndex;
	public int blinkPhase2;
	public int lastCursor;
	public int[] carSlotIndex = new int[3];
	public boolean[] carDone = new boolean[3];
	public boolean[] enabledA = new boolean[3];
	public boolean[] boosting = new boolean[3];
	public int[] delayA = new int[3];
	public int[] carBoost = new int[3];
	public int[] carLaneIdx = new int[3];
	public int[] carCooldown = new int[3];
	public int[] hitsB = new int[3];
	public static int hudPage;
	public Image skyImage;
	public int checkpoint;
	public int cellWidth = 12;
	public int cellHeight = 12;
	public byte[] mapData;
	public int columns;
	public int mapRows;
	public int panelPad;
	public int panelGap;
	public int panelW;
	public int panelH;
	public int viewX;
	public int viewY;
	public int panelLeft;
	public int panelRight;
	public int areaX;
	public int areaY;
	public int areaWidth;
	public int areaHeight;
	public int marginX;
	public int marginY;
	public static final int[] colorTableD;
	public boolean drawBorder;
	public static int[][] envelopes;
	public static int[][] envelopeCopies;

	// style bits: 0x8000 wrap, 0x08/0x04 vertical align, 0x02/0x01 horizontal align,
	// 0x1000 outline, 0x6000 clip to the text box
	private void drawText(String[] lines, int x, int y, int color, int style) {
		if ((style & 0x8000) != 0) {
			lines = splitAllLines(lines, clipWidth);
		}
		if ((style & 0x08) != 0) {
			// For example, clipHeight 60, fontHeight 12 and 3 lines move y down by 12.
			y += (clipHeight - fontHeight * lines.length) / 2;
		} else if ((style & 0x04) != 0) {
			y += clipHeight - fontHeight * lines.length;
		}
		x += clipX;
		y += clipY;
		for (int i = 0; i < lines.length; i++) {
			int ty = y + i * fontHeight;
			int tx = x;
			if ((style & 0x02) != 0) {
				tx += (clipWidth - measureWidth(lines[i])) / 2;
			} else if ((style & 0x01) != 0) {
				tx += clipWidth - measureWidth(lines[i]);
			}
			switch (fontMode) {
				case 0:
					break;
				case 1: // MID_FONT
					if ((style & 0x6000) == 0) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
					} else {
						graphics.setClip(clipX, clipY, clipWidth, clipHeight);
					}
					graphics.setFont(font);
					graphics.setColor(color);
					if ((style & 0x1000) != 0) {
						graphics.setColor(redColor);
						graphics.drawString(lines[i], tx - 1, ty, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx + 1, ty, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx, ty - 1, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx, ty + 1, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx - 1, ty - 1, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx + 1, ty + 1, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx + 1, ty - 1, Graphics.TOP | Graphics.LEFT);
						graphics.drawString(lines[i], tx - 1, ty + 1, Graphics.TOP | Graphics.LEFT);
					}
					graphics.setColor(color);
					graphics.drawString(lines[i], tx, ty, Graphics.TOP | Graphics.LEFT);
					break;
				case 2: // CUSTOM_FONT
					int width = 0;
					for (int j = 0; j < lines[i].length(); j++) {
						try {
							int c = lines[i].charAt(j);
							if (c != ' ' && c != '\u00a0') {
								if (c >= 256) {
									c = mapCharIndex(c);
								}
								// charMetrics holds 6 bytes per glyph. An out-of-range index draws
								// nothing, and the advance read below then throws and is
								// swallowed, so the character adds no width.
								c -= firstChar;
								if (c >= 0 && c < charMetrics.length / 6) {
									if ((style & 0x6000) == 0) {
										drawSpriteWithFlags(fontSheet, tx + width, ty, c, charMetrics,
												0x6000, 0, 0, screenWidth, screenHeight);
									} else {
										drawSpriteWithFlags(fontSheet, tx + width, ty, c, charMetrics,
												0x6000, clipX, clipY, clipWidth, clipHeight);
									}
								}
							} else {
								// spaces advance by the width of 'a'
								c = 'a' - firstChar;
							}
							// The signed advance byte is added as is, while charAdvance takes its
							// absolute value.
							width += charMetrics[c * 6 + 2] + charSpacing;
						} catch (Exception e) {
						}
					}
					break;
			}
		}
	}

	/**
	 * Must follow the same advance rule as drawText's custom-font branch, or centred and
	 * right-aligned text shifts. Spaces count as the width of 'a'.
	 */
	public final int measureWidth(String text) {
		int width = 0;
		switch (fontMode) {
			case 0:
				break;
			case 1: // MID_FONT
				width = font.stringWidth(text);
				break;
			case 2: // CUSTOM_FONT
				for (int i = 0; i < text.length(); i++) {
					try {
						int c = text.charAt(i);
						if (c == ' ' || c == '\u00a0') {
							c = 'a';
						}
						if (c >= 256) {
							c = mapCharIndex(c);
						}
						c -= firstChar;
						width += charMetrics[c * 6 + 2] + charSpacing;
					} catch (Exception e) {
					}
				}
				break;
		}
		return width;
	}

	private static int charAdvance(byte[] metrics, int charIndex) {
		return Math.abs(metrics[charIndex * 6 + 2]);
	}

	private static int charHeight(byte[] metrics, int charIndex) {
		return Math.abs(metrics[charIndex * 6 + 3]);
	}

	private void drawGlyph(Image sheet, int x, int y, int charIndex, int flags, byte[] metrics) {
		drawSpriteWithFlags(sheet, x, y, charIndex, metrics, 0x10 | flags, clipX, clipY, clipWidth, clipHeight);
	}

	private String[] splitAllLines(String[] items, int maxWidth) {
		linesPerItem = new short[items.length];
		// At most 256 wrapped lines in total. linesPerItem[i] holds how many lines item i
		// produced.
		String[] temp = new String[256];
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			String[] parts = splitLines(items[i], maxWidth);
			linesPerItem[i] = (short) parts.length;
			for (int j = 0; j < parts.length; j++) {
				temp[count++] = parts[j];
			}
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = temp[i];
		}
		return result;
	}

	private String[] splitLines(String text, int maxWidth) {
		switch (fontMode) {
			case 1: // MID_FONT
				return wrapWithFont(text, maxWidth, font);
			case 2: // CUSTOM_FONT
				return wrapWithMetrics(text, maxWidth, charMetrics, firstChar, charSpacing);
			default:
				return new String[] { text };
		}
	}

	/**
	 * Characters from 256 up map to 256 plus their position in charTable, so charTable[3] gives
	 * 259. Characters not found map to 0x20.
	 */
	private static int mapCharIndex(int c) {
		for (int i = 0; i < charTable.length; i++) {
			if (charTable[i] == c) {
				return i + 256;
			}
		}
		return 0x20;
	}

	private String[] wrapWithFont(String text, int maxWidth, Font font) {
		int pos = 0;
		int lineStart = 0;
		int width = 0;
		int lastSpace = 0;
		int lineEnd = 0;
		while (lineStart < text.length()) {
			int width2 = 0;
			int scan = lineStart;
			lineEnd = lineStart;
			for (;;) {
				// Width is tested before the next character is added, so the scan passes maxWidth
				// by one character. The line then ends at the last break point.
				if (width2 >= maxWidth) {
					break;
				}
				if (scan == text.length()) {
					lineEnd = scan;
					break;
				}
				char c = text.charAt(scan++);
				width2 += font.charWidth(c);
				// A space directly before ':' is not a break point, so the colon stays on the line
				// with the word before it.
				if (c == ' ' && scan < text.length()
						&& text.charAt(scan) != ':') {
					lineEnd = scan - 1;
				}
			}
			// With no break point, the word is cut before the overflowing character. If that
			// character is the only one scanned, it is kept alone.
			if (lineEnd == lineStart) {
				if (lineStart == scan - 1) {
					lineEnd = scan;
				} else {
					lineEnd = scan - 1;
				}
			}
			if (lineStart < lineEnd) {
				// shapeY is shared scratch holding (start, end) pairs. Its 512 entries allow 256
				// lines per text, and indices are stored as short, so offsets must stay below
				// 32768.
				shapeY[pos++] = (short) lineStart;
				shapeY[pos++] = (short) lineEnd;
			}
			lineStart = lineEnd;
			while (lineStart < text.length() && text.charAt(lineStart) == ' ') {
				lineStart++;
			}
		}
		String[] result = new String[pos / 2];
		for (int i = 0; i < pos;) {
			result[i / 2] = text.substring(shapeY[i++], shapeY[i++]);
		}
		return result;
	}

	private String[] wrapWithMetrics(String text, int maxWidth, byte[] metrics,
			int firstChar, int spacing) {
		int pos = 0;
		int lineStart = 0;
		int width = 0;
		int lastSpace = 0;
		int lineEnd = 0;
		int count = 0;
		while (lineStart < text.length()) {
			width = 0;
			int scan = lineStart;
			lineEnd = lineStart;
			for (;;) {
				if (width >= maxWidth) {
					break;
				}
				if (scan == text.length()) {
					lineEnd = scan;
					break;
				}
				int c = text.charAt(scan++);
				if (c == ' ') {
					if (scan < text.length() && text.charAt(scan) != ':') {
						lineEnd = scan - 1;
					}
					c = 'a';
				}
				if (c >= 256) {
					c = mapCharIndex(c);
				}
				try {
					width += metrics[(c - firstChar) * 6 + 2] + spacing;
				} catch (Exception e) {
					// A glyph that cannot be indexed counts as 4 pixels here. measureWidth skips
					// such a glyph.
					width += 4;
				}
			}
			if (lineEnd == lineStart) {
				lineEnd = scan - 1;
			}
			if (lineStart < lineEnd) {
				shapeY[pos++] = (short) lineStart;
				shapeY[pos++] = (short) lineEnd;
			}
			lineStart = lineEnd;
			while (lineStart < text.length() && text.charAt(lineStart) == ' ') {
				lineStart++;
			}
		}
		String[] result = new String[pos / 2];
		for (int i = 0; i < pos;) {
			result[i / 2] = text.substring(shapeY[i++], shapeY[i++]);
		}
		return result;
	}

	private int maxWidth(String[] lines) {
		int max = 0;
		for (int i = 0; i < lines.length; i++) {
			int w = measureWidth(lines[i]);
			if (max < w) {
				max = w;
			}
		}
		return max;
	}

	public final void selectItem(int channel, int duration) {
		if (enabled) {
			// lastDirection of -1 means nothing is playing; any other sound is stopped first.
			// Media exceptions are swallowed, but lastDirection and combo are still set.
			if (lastDirection >= 0) {
				clearSelection();
			}
			try {
				Media.setVolume(scaleValue(level + 1, 3, 5));
				Media.play(itemIds[channel], duration > 0 ? duration : -1);
			} catch (Exception e) {
			}
			lastDirection = channel;
			combo = duration;
		}
	}

	private static void clearSelection() {
		lastDirection = -1;
		Media.stop();
	}

	private void setItemCount(int state) {
		focusColumn = state;
		animationTicks = 0;
		setScreenMode(maxLevel);
	}

	private void advanceItem() {
		if (animationTicks < focusColumn) {
			animationTicks++;
		}
		setScreenMode(maxLevel);
	}

	private void clearItems() {
		focusColumn = 0;
		setScreenMode(maxLevel);
	}

	private void initState(boolean reset) {
		if (reset) {
			loaded = false;
		}
		loaded = true;
		bestTimes = new int[27];
		bestRanks = new int[27];
		unlocked = new boolean[27];
		for (int i = 0; i < 27; i++) {
			bestTimes[i] = 0x96000;
		}
		bonusIndex = 1;
		bonusTotal = 0;
		livesLeft = 0;
		hitCount = 0;
		bonusPoints = 0;
		flagA = false;
		flagE = false;
		pendingAction = 0;
		cheatUsed = true;
		flagC = true;
		firstRun = true;
		checkpoint = 0;
		canScroll = true;
	}

	/**
	 * A full turn is 256 steps and curveA holds only the first quarter (64 entries). The 0x40 bit
	 * mirrors the index and 128 and above negate it. For example, 200 is 128 + 64 + 8, so it reads
	 * curveA[55] negated. Masking with 0xff also folds negative indices, so -1 acts as 255.
	 */
	private static int sinLookup(int index) {
		int i = index & 0xff;
		int value;
		if ((i & 0x40) == 0) {
			value = curveA[i & 0x3f];
		} else {
			value = curveA[63 - (i & 0x3f)];
		}
		if (i >= 128) {
			value = -value;
		}
		return value;
	}

	private static int cosLookup(int index) {
		int i = index & 0xff;
		int value;
		if ((i & 0x40) == 0) {
			value = cosTable[i & 0x3f];
		} else {
			value = cosTable[63 - (i & 0x3f)];
		}
		// Cosine is negative in the second and third quarters, steps 64 to 191.
		if (i >= 64 && i < 192) {
			value = -value;
		}
		return value;
	}

	/**
	 * Returns an angle in the same 256-steps-per-turn units as the lookups. The ratio |y/x| is
	 * kept in 1/1024 fixed point, and atanTable must ascend over its 64 entries. When x is 0 the
	 * ratio 99999 drives the search to the top of the table. y << 10 overflows once |y| reaches
	 * 2^21.
	 */
	private static int arcTangent(int y, int x) {
		int ratio = 99999;
		if (x != 0) {
			ratio = (y << 10) / x;
		}
		if (ratio < 0) {
			ratio = -ratio;
		}
		int lo = 0;
		int hi = 63;
		int mid = 32;
		while (lo < hi - 1) {
			if (ratio > atanTable[mid]) {
				lo = mid;
			} else if (ratio < atanTable[mid]) {
				hi = mid;
			} else {
				break;
			}
			// Shift binds looser than +, so this is (lo + hi) >> 1.
			mid = lo + hi >> 1;
		}
		if (y >= 0) {
			if (x >= 0) {
				return mid;
			}
			return 128 - mid;
		} else {
			if (x < 0) {
				return 128 + mid;
			}
			// Minus binds tighter than &, so this is (256 - mid) & 0xff, which keeps a mid of 0 at
			// 0 instead of 256.
			return 256 - mid & 0xff;
		}
	}

	private static void addVectors(int[] result, int[] a, int[] b) {
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}

	private static void subtractVectors(int[] result, int[] a, int[] b) {
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}

	/**
	 * Estimates the length as the larger component plus 3/8 of the smaller one, rounded down in
	 * steps of 8. For example, (80, 60) gives 80 + 3*7 = 101, against a true 100.
	 */
	private static int approxLength(int[] v) {
		int x = Math.abs(v[0]);
		int y = Math.abs(v[1]);
		int result;
		if (x > y) {
			int q = y >> 3;
			result = x + (q + q + q);
		} else {
			int q = x >> 3;
			result = y + (q + q + q);
		}
		return result;
	}

	/**
	 * scale is in 1/1024 units, so 1024 leaves v unchanged and 512 turns (300, -200) into (150,
	 * -100). The product is taken in long before the shift.
	 */
	private static void scaleVector(int[] result, int[] v, int scale) {
		long[] temp = {
				(long) v[0] * scale >> 10,
				(long) v[1] * scale >> 10
		};
		result[0] = (int) temp[0];
		result[1] = (int) temp[1];
	}

	/**
	 * The result is in 1/1024 units. A divisor of 0 throws ArithmeticException.
	 */
	private static void divideVector(int[] result, int[] v, int divisor) {
		long[] temp = {
				((long) v[0] << 10) / divisor,
				((long) v[1] << 10) / divisor
		};
		result[0] = (int) temp[0];
		result[1] = (int) temp[1];
	}

	private void allocatePages() {
		digitImages = new Image[32];
		digitPatterns = new byte[32][];
		gridCounts = new int[32];
		finished = true;
	}

	private void setClip(int x, int y, int w, int h) {
		bonusRound = x;
		bonusHits = y;
		clipAreaWidth = w;
		clipAreaHeight = h;
		if (graphics != null) {
			graphics.setClip(x, y, w, h);
		}
	}

	private int pageWidth(int page, int index) {
		return Math.abs(digitPatterns[page][index * 6 + 2]);
	}

	private int pageHeight(int page, int index) {
		return Math.abs(digitPatterns[page][index * 6 + 3]);
	}

	private int releasePage(int page) {
		if (page == 0) {
			return 0;
		}
		gridCounts[page] = 0;
		digitPatterns[page] = null;
		digitImages[page] = null;
		return 0;
	}

	/**
	 * Passing page 0 takes the first slot from 1 with a zero count. If slots 1 to 30 are all used,
	 * the search stops at 31 and that slot is overwritten. On a failed load 0 is returned, and
	 * releasePage never clears slot 0.
	 */
	private int loadPage(int imageId, int patternId, int page) {
		if (!finished) {
			allocatePages();
		}
		if (page == 0) {
			for (page = 1; page < gridCounts.length - 1; page++) {
				if (gridCounts[page] == 0) {
					break;
				}
			}
		} else {
			releasePage(page);
		}
		digitPatterns[page] = Media.loadBytes(patternId);
		if (digitPatterns[page] != null) {
			gridCounts[page] = digitPatterns[page].length / 6;
			digitImages[page] = Media.loadImage(imageId);
		} else {
			gridCounts[page] = 0;
			page = 0;
		}
		return page;
	}

	private void drawPageCentered(int image, int position, int x, int header) {
		drawPage(image, position,
				x - (pageWidth(image, position) >> 1),
				header - (pageHeight(image, position) >> 1));
	}

	/**
	 * Each entry is 6 bytes: x offset, y offset, width, height (sign ignored), then source x and y
	 * stored minus 128. Entries of zero size, or fully outside both the setClip area and the
	 * screen, draw nothing.
	 */
	private void drawPage(int image, int position, int x, int header) {
		if (position >= gridCounts[image]) {
			return;
		}
		byte[] patterns = digitPatterns[image];
		Image sheet = digitImages[image];
		int idx = position * 6;
		int anchor = patterns[idx];
		int flags = patterns[idx + 1];
		int size = patterns[idx + 2];
		int glyphSize = patterns[idx + 3];
		if (size == 0 || glyphSize == 0) {
			return;
		}
		if (size < 0) {
			size = -size;
		}
		if (glyphSize < 0) {
			glyphSize = -glyphSize;
		}
		x += anchor;
		header += flags;
		if (x >= bonusRound + clipAreaWidth || header >= bonusHits + clipAreaHeight
				|| x + size <= bonusRound || header + glyphSize <= bonusHits
				|| x + size < 0 || x >= screenWidth || header + glyphSize < 0
				|| header >= screenHeight) {
			return;
		}
		// A stored byte of -128..127 becomes a source coordinate of 0..255.
		int srcX = patterns[idx + 4] + 128;
		int srcY = patterns[idx + 5] + 128;
		// The clip is narrowed to the frame and the whole sheet is drawn shifted so only that cell
		// shows. The clip is then restored from bonusRound, bonusHits and clipAreaWidth/Height, so
		// any clip not set through setClip is lost.
		graphics.clipRect(x, header, size, glyphSize);
		Media.drawImage(graphics, sheet,
				x - srcX, header - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(bonusRound, bonusHits, clipAreaWidth, clipAreaHeight);
	}

	private void initEnvelope(int carIndex, int queueIndex, int value) {
		carLaneIdx[carIndex] = queueIndex;
		carDone[carIndex] = false;
		carCooldown[carIndex] = 0;
		hitsB[carIndex] = 0;
		carBoost[carIndex] = 0;
		int tableIdx = getSlotIndex(carSlotIndex[carIndex]);
		int r = nextRandom(30720);
		int startValue = 10240 + r;
		envelopes[tableIdx][0] = value;
		envelopeCopies[tableIdx][0] = value;
		envelopes[tableIdx][1] = startValue;
		envelopeCopies[tableIdx][1] = envelopes[tableIdx][1];
		enabledA[carIndex] = false;
		boosting[carIndex] = false;
		delayA[carIndex] = 1024;
	}

	private void setArea(int x, int y, int w, int h) {
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
	}

	/**
	 * The 4-byte header holds the width at byte 0 and the height at byte 2, read unsigned
	 * (0..255). Tile data follows the header.
	 */
	private void loadMap(byte[] data) {
		int w = data[0];
		if (w < 0) {
			w += 256;
		}
		int h = data[2];
		if (h < 0) {
			h += 256;
		}
		mapData = new byte[data.length - 4];
		for (int i = 0; i < mapData.length; i++) {
			mapData[i] = data[i + 4];
		}
		columns = w;
		mapRows = h;
		viewY = 0;
		viewX = 0;
		panelGap = 0;
		panelPad = 0;
		panelLeft = areaWidth;
		panelRight = areaHeight;
		// The +2 covers a partly visible cell at each edge. For example, areaWidth 176 and
		// cellWidth 12 give 16 columns. A 10-column map clamps this to 10, so panelLeft is 120 and
		// marginX is 28.
		panelW = panelLeft / cellWidth + 2;
		panelH = panelRight / cellHeight + 2;
		if (panelW > w) {
			panelW = w;
			panelLeft = w * cellWidth;
		}
		if (panelH > h) {
			panelH = h;
			panelRight = h * cellHeight;
		}
		marginX = (areaWidth - panelLeft) / 2;
		marginY = (areaHeight - panelRight) / 2;
	}

	private void setView(int x, int y) {
		viewX = x;
		viewY = y;
		panelPad = x / cellWidth;
		panelGap = y / cellHeight;
	}

	private void scrollViewTo(int x, int y) {
		// Only y is clamped. x is left free because getMapTile wraps columns by modulo.
		if (y < 0) {
			y = 0;
		} else if (y >= mapRows * cellHeight - panelRight) {
			y = mapRows * cellHeight - panelRight;
		}
		setView(x, y);
	}

	private void centerView(int x, int y) {
		scrollViewTo(x - panelLeft / 2, y - panelRight / 2);
	}

	private int getMapTile(int col, int row, int anchor) {
		if (drawBorder) {
			return -1;
		}
		// levelIndex starts at 1. Columns past the level length return -1, and earlier ones repeat
		// the map. anchor selects a layer of columns * mapRows bytes.
		if (col >= DCGlobo.levelLengths[levelIndex - 1] * columns) {
			return -1;
		}
		col = col % columns;
		if (col < 0 || row < 0 || row >= mapRows) {
			return -1;
		}
		int value = mapData[row * columns + col + anchor * columns * mapRows] & 0xff;
		return value;
	}

	private void drawSky() {
		int worldIdx = levelIndex - 1;
		int colorIdx = DCGlobo.skyColorIndex[worldIdx + 9 * lastCursor];
		int skyColor = DCGlobo.skyColors[colorIdx];
		int viewRange = mapRows * cellHeight - viewY
				+ viewY * 6 / 10 - DCGlobo.layoutMetrics[3] + areaY;
		// The sky is drawn in 8-pixel bands, with t running 0..255 over viewRange. A viewRange of
		// zero or less draws nothing, so the division never sees zero.
		for (int y = 0; y < viewRange; y += 8) {
			int t = y << 8;
			t /= viewRange;
			fillRect(blendColor(0xccddff, skyColor, t), 0, y, screenWidth, 8);
		}
	}

	private void drawClouds() {
		int totalW = skyImage.getWidth();
		int totalH = skyImage.getHeight();
		// Clouds scroll at half the view speed plus blinkPhase2 and are tiled leftward from the
		// right edge.
		int x = blinkPhase2 + (viewX >> 1);
		x %= totalW;
		x = screenWidth - x;
		int y = mapRows * cellHeight - viewY - DCGlobo.layoutMetrics[3] + areaY;
		while (x + totalW >= -totalW) {
			drawImageAt(skyImage, x, y);
			x -= totalW;
		}
	}

	private void drawHud() {
		setClipRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 3; i++) {
			int[] flip = { 1, 0, 2 };
			int blink = i * 2;
			// Shift binds looser than +, so these read (flip[i] + 1) << 5 and viewX >> (2 +
			// flip[i]); each row moves at a different rate.
			int q = (flip[i] + 1 << 5) + Math.abs(viewX >> 2 + flip[i]);
			int sx = (screenWidth >> 1) + (screenWidth >> 2) * (flip[i] - 1);
			int sy = (screenHeight >> 1) + (screenHeight >> 3) * i;
			int cx = sx + (cosLookup(q) * screenWidth >> 12);
			int cy = sy + ((sinLookup(Math.abs(viewX >> 1 + i)) + (i << 4)) * screenHeight >> 15);
			int fx = cx;
			int fy = cy;
			// bk is 0, 2 or 4, and colorTableD is read in rows of 8 at offsets 0, 8 and 16.
			int bk = blink % 8;
			int[] colors = {
					colorTableD[bk + 16],
					colorTableD[bk + 8],
					colorTableD[bk + 0]
			};
			// trail
			int tx = fx - 250;
			int ty = fy;
			graphics.setColor(colors[0]);
			graphics.drawLine(fx, fy - 2, tx, ty - 2);
			graphics.drawLine(fx, fy + 2, tx, ty + 2);
			graphics.setColor(colors[1]);
			graphics.drawLine(fx, fy - 1, tx, ty - 1);
			graphics.drawLine(fx, fy + 1, tx, ty + 1);
			graphics.setColor(colors[2]);
			graphics.drawLine(fx, fy, tx, ty);
			fx = fx - 250;
			tx = fx - 10;
			graphics.setColor(colors[0]);
			graphics.drawLine(fx, fy - 1, tx, ty - 1);
			graphics.drawLine(fx, fy + 1, tx, ty + 1);
			graphics.setColor(colors[1]);
			graphics.drawLine(fx, fy, tx, ty);
			fx = fx - 10;
			tx = fx - 10;
			graphics.setColor(colors[0]);
			graphics.drawLine(fx, fy, tx, ty);
			fx = cx;
			setClipRect(0, 0, screenWidth, screenHeight);
			int sX = fx - (pageWidth(hudPage, 2) >> 1);
			int sY = fy - (pageHeight(hudPage, 2) >> 1);
			drawPage(hudPage, blink * 5 + 4, sX, sY);
			drawPage(hudPage, 44, sX + cursorY2, sY + cursorZ);
			graphics.setColor(0);
			sX = sX + (pageWidth(hudPage, 2) >> 1);
			sY = sY + (pageHeight(hudPage, 2) >> 1);
			for (int j = 0; j < 4; j++) {
				int nx = sX + DCGlobo.topOffsetsX[j];
				graphics.drawLine(nx + cursorY2, sY - 4 + cursorZ, sX + DCGlobo.bottomOffsetsX[j], sY + 4);
			}
		}
	}

}
