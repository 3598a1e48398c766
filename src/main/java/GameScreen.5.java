import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
	public static DCGlobo game;
	public Graphics graphics;
	public boolean drawing;

	public static int screenWidth;
	public static int screenHeight;

	public int currentKey;
	public int currentKeyZ;
	public int focusIndex2;
	public int actionKey;
	public int cameraY;
	public int keyRepeat;
	public int brakeInput;
	public int keyMode;
	public boolean dialogOpen;
	public static int levelWidth;
	public static int playerIndex;
	public boolean paused;
	public boolean[] flags = new boolean[50];
	public int focusColumn;
	public int animationTicks;
	public static boolean levelLoaded;
	public boolean enabled;
	public int level = 1;
	public int chosenIndex = -1;
	public Image backgroundImage;
	public int nextScreen;
	public int cameraX2;
	public int cursorY2;
	public int cursorZ;
	public int boxX;
	public int boxY;
	public static int hudMode;
	public static int halfTile;
	public int introStep;
	public int count;
	public int gridSize;
	public int lastInputKey = -1;

	public int animPhase;
	public byte[] spriteData;
	public Image spriteSheet;

	public String[][] levelTexts;
	public int[][] itemFlags;
	public static int cursor;
	public boolean needsRedraw;
	public int ammo;
	public int contentY;
	public int contentWidth;
	public int contentHeight;
	public int maxEnergy;
	public int armor;
	public int innerWidth;
	public int innerHeight;
	public int gravity;
	public int friction;
	public String[] helpLines;

	public String message;
	public boolean confirmChoice;

	public boolean cancelled;
	public int retries;
	public boolean needsRedraw2;
	public static boolean menuActive;
	public int savedFontIdA;
	public int savedFontIdB;

	public static int exitCode;

	public int ammoMax;
	public int fuel;
	public int fuelMax;

	public int heat;
	public int heatMax;

	public int shield;
	public int prevAction;
	public int nextAction;
	public boolean needsReload;
	public byte[] frameMasks;
	public byte[] frameIndexData;
	public Image[] frames;
	public Image[] buttons;


	public byte[][] paletteFrom = {{-8, -8, -8}};

	public int[] colors = {0x101010};

	public int fillColor;
	public int focusIndex = -1;
	public int backColor = 0x00FFFFFF;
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
	public static int fontIdA;
	public static int fontIdB;
	public static int bottomY;
	public int footerY;
	public String fontLabelA = " ";
	public String emptyText = " ";

	public int[] crcTable;


	public int keyPressCount = 0;
	/**
	 * Bits 8 to 11 of the clock give a starting index of 0..15.
	 */
	public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xF);
	public int[] keys = {440777937, 1385877358, -210086711, 541049956, 838251821};
	public int fadeStep;
	public int fadeTarget;
	public int fadeAlpha;
	public int fadeDelay;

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
	public int levelIndex;
	public int checkpoint;

	public int[] dialogFields;
	public boolean hasNitro;
	public boolean comboComplete;
	public boolean canRepeat;

	private void pushStackLevel(int lvl, String[] texts, int count, int arg)
	{
		// The texts and flags arrays grow together by one entry, and each entry holds {lvl, count,
		// arg}.
		int total = itemFlags != null ? itemFlags.length : 0;


		String[][] newTexts = new String[total + 1][];
		int[][] newFlags = new int[total + 1][];


		int i;
		for (i = 0; i < total; i++)
		{
			newFlags[i] = itemFlags[i];
			newTexts[i] = levelTexts[i];
		}

		newTexts[i] = texts;
		newFlags[i] = new int[]{lvl, count, arg};

		levelTexts = newTexts;
		itemFlags = newFlags;
	}

	private int getStackValue()
	{
		// Returns arg of the entry selected by cursor.
		return itemFlags[cursor][2];
	}

	private void drawBubble(int page, int total, int left, int top, int width, int height)
	{
		// The thumb height is the track length times visible lines over all lines, never below 10.
		// For example, a 100-pixel track showing 5 of 20 lines gives 25.
		int pipH = (width - charHeight(spriteData, 5) * 2) * (height - total) / height;
		if (pipH < 10)
		{
			pipH = 10;
		}

		top += charHeight(spriteData, 5);
		width -= charHeight(spriteData, 5) * 2;

		// The thumb moves through the track minus its own height in proportion to the page. total
		// must be nonzero.
		int pipY = top + scaleValue(page, total, width - pipH);

		charAdvance(spriteData, 5);

		fillRect(0x00FFFFFF, left, top, 4, width);

		fillRect(0x00E60003, left, pipY + 1, 4, pipH - 1);
		fillRect(0x00FF6200, left - 1 + 1, pipY, 4, pipH - 1);
		fillRect(0x00FF8133, left + 1, pipY + 1, 2, pipH - 3);

		setClipRect(0, 0, screenWidth, screenHeight);

		drawGlyph(spriteSheet, left + (3 - charAdvance(spriteData, 5)) / 2, top - charHeight(spriteData, 5) - 2, 5, 0, spriteData);
		drawGlyph(spriteSheet, left + (3 - charAdvance(spriteData, 4)) / 2, top + width + 2, 4, 0, spriteData);
	}

	private void showMessage(String title, String[] lines, int leftLabelId, int rightLabelId)
	{
		resetMessage();

		message = title;
		helpLines = lines;

		// A nonzero label id binds that key to action 4, which closes the window.
		layoutMessage(0, leftLabelId == 0 ? 0 : 4, rightLabelId == 0 ? 0 : 4, leftLabelId, rightLabelId);
	}

	private void showPrompt(String title, String[] lines, int leftLabelId, int rightLabelId)
	{
		resetMessage();

		message = title;
		helpLines = lines;

		layoutMessage(0, leftLabelId == 0 ? 0 : 4, rightLabelId == 0 ? 0 : 4, leftLabelId, rightLabelId);
	}

	private void resetMessage()
	{
		shield = 0;
		message = null;
		helpLines = null;

		heatMax = 0;
	}

	private void resetView()
	{
		resetContentBounds();
	}

	private void resetContentBounds()
	{
		ammo = 0;
		contentY = 0;
		contentWidth = screenWidth;
		contentHeight = screenHeight;
	}

	/**
	 * Lays out the message window for the current title and lines and opens it.
	 * @param unused	Not used.
	 * @param leftAction	Action run when the left key is pressed.
	 * @param rightAction	Action run when the right key is pressed.
	 * @param leftLabelId	Text id of the left label.
	 * @param rightLabelId	Text id of the right label.
	 */
	private void layoutMessage(int unused, int leftAction, int rightAction, int leftLabelId, int rightLabelId)
	{
		gravity = 0;
		prevAction = leftAction;
		nextAction = rightAction;
		// The labels active before the window opens are saved so closeMessage can restore them.
		savedFontIdA = fontIdA;
		savedFontIdB = fontIdB;

		setFontIds(leftLabelId, rightLabelId);

		cancelled = false;
		retries = 0;
		exitCode = 0;

		// The window body starts 8 pixels down, or below the title bar when a title is present.
		int destY = 8;

		if (message != null)
		{
			// Selects the bitmap font first, so fontHeight and measureWidth use its metrics for
			// the title.
			drawSpriteFrame(0);

			heatMax = fontHeight + 3;
			destY += heatMax;
			retries += heatMax - 1;

			dialogFields = new int[5];

			dialogFields[0] = contentWidth;
			dialogFields[1] = measureWidth(message);

			tickOscillator(dialogFields, true);
		}

		maxEnergy = 8;
		armor = destY;

		innerWidth = contentWidth - 8 - 8;
		innerHeight = contentHeight - destY - 8;

		String[] lines;
		if (helpLines == null)
		{
			lines = new String[]{message};
		}
		else
		{
			lines = helpLines;
		}

		drawSpriteFrame(shield);

		fuelMax = innerWidth;

		heat = innerHeight;
		// Lines are wrapped to the inner width minus 9 pixels of margin.
		helpLines = splitAllLines(lines, fuelMax - 6 - 3);

		// friction is the number of lines that fit in the inner height.
		friction = heat / fontHeight;

		// If every line fits, only that many are shown. Otherwise cancelled marks the window as
		// scrollable and the text area loses 9 pixels for the scroll bar.
		if (friction >= helpLines.length)
		{
			friction = helpLines.length;
		}
		else
		{
			heat = innerHeight;

			friction = heat / fontHeight;
			cancelled = true;
			fuelMax -= 9;
		}

		int heightPx = friction * fontHeight + 1;


		ammoMax = maxEnergy;
		// Centres the visible lines vertically. For example, innerHeight 100 with fontHeight 12
		// and 5 lines gives heightPx 61, so text starts 19 pixels below armor.
		fuel = armor + (heat - heightPx) / 2;

		heat = heightPx;

		retries = contentY;
		menuActive = true;
		needsRedraw2 = true;
		// levelWidth is saved in playerIndex while the window is open, and closeMessage puts it
		// back.
		playerIndex = levelWidth;
		levelWidth = 2;
	}

	private void closeMessage()
	{
		needsRedraw2 = false;
		menuActive = false;

		setFontIds(savedFontIdA, savedFontIdB);

		levelLoaded = true;

		setFontIds(savedFontIdA, savedFontIdB);

		levelLoaded = true;

		resetContentBounds();
		resetView();
		levelWidth = playerIndex;
	}

	/**
	 * Handles key input while the message window is open.
	 * @return true once action 4 has closed the window.
	 */
	private boolean updateMessage()
	{
		if (hasNitro && dialogOpen)
		{
			dialogOpen = false;
			confirmChoice = false;
			closeMessage();
			handleAction(6);
			return false;
		}

		// While exitCode is set, any fresh key press (keyRepeat 0) ends the window with that code.
		// It only closes if the pressed side has a label, where a negative key is left and a
		// positive key is right.
		if (exitCode != 0 && currentKey != 0 && keyRepeat == 0)
		{
			confirmChoice = currentKey > 0;

			if (!confirmChoice && fontIdA != 0 || confirmChoice && fontIdB != 0)
			{
				closeMessage();
				handleAction(exitCode);
			}

			return false;
		}

		if (currentKey < 0 && keyRepeat == 0)
		{
			confirmChoice = false;
			handleAction(prevAction);
		}

		if (currentKey > 0 && keyRepeat == 0)
		{
			confirmChoice = true;
			handleAction(nextAction);
		}

		if (currentKeyZ < 0 && brakeInput == 0 && gravity > 0)
		{
			gravity--;
			needsRedraw2 = true;
		}

		// gravity is the first visible line and is kept between 0 and length minus friction, so
		// drawMessage never indexes past helpLines.
		if (currentKeyZ > 0 && brakeInput == 0 && gravity < helpLines.length - friction)
		{
			gravity++;
			needsRedraw2 = true;
		}

		if (needsRedraw2)
		{
			needsRedraw = menuActive;
		}

		needsRedraw2 |= tickOscillator(dialogFields, true);

		// needsReload is set by action 4.
		return needsReload;
	}

	private void drawMessage()
	{
		if (!needsRedraw2)
		{
			return;
		}

		needsRedraw2 = false;

		drawCheckerboard(0, 0, screenWidth, screenHeight);

		drawPanel(contentY + heatMax, contentHeight - heatMax, 0x00CC1414, 0x008E0C0C, 0x008E0C0C);

		drawSpriteFrame(0);

		if (message != null)
		{
			drawHeader(contentY, heatMax, 0x00EA5A00, 0x00EA5A00, 0x008E0C0C);

			setClipRect(ammo, contentY, screenWidth - ammo, heatMax);
			showText(message, dialogFields[3], 0, fillColor, 8 | 4096);
		}

		setClipRect(ammo + ammoMax, contentY + fuel, fuelMax, heat);

		for (int i = 0; i < friction; i++)
		{
			showText(helpLines[gravity + i], 0, i * fontHeight, fillColor, 2);
		}

		if (cancelled)
		{
			// Called only when lines exceed the visible count, so the hidden-line total passed as
			// the scroll range is above zero.
			drawBubble(gravity, helpLines.length - friction, ammo + maxEnergy + fuelMax + 3, contentY + armor, innerHeight, helpLines.length);
		}
	}

	private void handleAction(int action)
	{
		switch (action)
		{

			case 2:
			{
				if (confirmChoice)
				{
					closeDialog();
					resetCursor();
					setFontIds(0, 0);
					introStep = 3;
				}
			}
			break;
			case 3:
			{
				if (confirmChoice)
				{
					closeDialog();
					nextScreen = 30;
				}
			}
			break;

			case 4:
			{
				closeMessage();
				needsReload = true;
				break;
			}
			case 6:
				break;
			case 7:
			{
				int fuel = gridSize;

				if (!comboComplete && !game.demoMode && fuel > 0)
				{
					(new int[1])[0] = fuel;
				}

				saveData();

				if (confirmChoice)
				{

					if (hasNitro)
					{
						resetLevel();
					}

					playEffect(0);
					closeDialog();
					playEffect(30);
					closeDialog();
					checkpoint = levelIndex - 1;
					showStatus(19, checkpoint);
					introStep = 2;
					nextScreen = 25;
				}

			}
			break;
			case 8:
			{
				if (confirmChoice)
				{
					initState(false);
					showPrompt(splitLines(34)[0], splitLines(36), 0, 27);
					saveData();
				}
			}
			break;
		}
	}

	public final void loadImages()
	{
		frameMasks = ResourceLoader.loadResource(0x10030);


		frames = new Image[1];
		frames[0] = createRecoloredImage(ResourceLoader.loadResource(0x1002F), (byte[][]) null, null);

		frameIndexData = ResourceLoader.loadResource(0x10032);


		buttons = new Image[2];
		buttons[0] = createRecoloredImage(ResourceLoader.loadResource(0x10031), (byte[][]) null, null);
		buttons[1] = createRecoloredImage(ResourceLoader.loadResource(0x10031), paletteFrom, colors);
	}

	public final void drawSpriteFrame(int frame)
	{
		// The low byte selects the kind (0 frames, 1 buttons) and the higher bits give the array
		// index. For example, 1 << 8 | 1 is buttons[1], the recoloured one.
		int idx = frame >> 8;

		switch (frame & 0xFF)
		{

			case 0:
			{
				setOverlay(frames[idx], frameMasks, 10, 32, -1);
				break;
			}
			case 1:
				setOverlay(buttons[idx], frameIndexData, 10, 32, 1);
				break;
		}

	}

	private static Font createFont()
	{
		// Monospace face, plain style, small size.
		return Font.getFont(32, 0, 8);
	}

	private void drawCurrentScreen()
	{
		switch (focusIndex)
		{

			case 0:
				fillRect(backColor, 0, 0, screenWidth, screenHeight);
				break;
			case 4:
			{

				int handleWidth = 0;
				int barColor = 0x00FC741C;
				int trackColor = 0x0082827C;

				fillRect(backColor, 0, 0, screenWidth, screenHeight);

				if (backgroundImage != null)
				{
					drawImageCentered(backgroundImage);
				}

				int y;

				if (backgroundImage != null)
				{
					// The bar sits three quarters of the way down the gap below the centred image.
					// For example, screenHeight 208 and image height 100 give 81 + 100 - 2 = 179.
					y = 3 * ((screenHeight - backgroundImage.getHeight()) >> 2);
					y += backgroundImage.getHeight();
				}
				else
				{
					y = screenHeight >> 1;
				}

				y -= 2;

				if (focusColumn != 0)
				{
					// The filled width grows by one tick per draw, reaching the full 86 pixels
					// when animationTicks equals focusColumn.
					int width = scaleValue(animationTicks++, focusColumn, 86);

					int barX = (screenWidth - 86) / 2;
					fillRect(trackColor, barX, y, 86, 3);
					fillRect(barColor, barX, y, width, 3);
					break;
				}
				break;
			}
			case 7:
				paintTimerBar();
				break;

			case 8:
			{
				drawSpriteFrame(1 << 8 | 1);
				fillRect(0x00FFFFFF, 0, 0, screenWidth, screenHeight);

				int cursor = charAdvance(spriteData, 25);
				String[] width = wrapText(getLine(59, 0), screenWidth - cursor - 9);


				int offset = maxWidth(width);

				setClipRect((screenWidth - cursor - 3 - offset) / 2, 0, cursor + 3 + offset, screenHeight);

				drawGlyph(spriteSheet, 0, 0, 25, 8, spriteData);

				// After the glyph is drawn, the clip is narrowed so the wrapped text starts to its
				// right.
				clipX += cursor + 3;
				clipWidth -= cursor + 3;

				drawText(width, 0, 0, fillColor, 10);
			}
			break;
		}

	}

	private void resetScreenMode()
	{
		ResourceLoader.flushCache();
		focusIndex = -1;
	}

	private void setScreenMode(int mode)
	{
		focusIndex = mode;
		resetScreenMode();
	}

	private void loadSaveData()
	{
		byte[] data = accessRecord("basic", null);

		// When a record is missing, defaults are written and the rest is skipped. A read error
		// leaves the fields read so far, and the remaining ones keep their current values.
		if (data == null)
		{
			saveData();
			return;
		}

		try
		{
			DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			enabled = inStream.readByte() != 0;
			level = inStream.readByte();
			// Stored levels above 2 are clamped.
			if (level > 2)
			{
				level = 2;
			}

			chosenIndex = inStream.readInt();

		}
		catch (Exception ignored)
		{
		}
		data = accessRecord("globo", null);

		if (data == null)
		{
			saveData();
			return;
		}

		try
		{
			DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));

			loaded = inStream.readBoolean();

			bonusTotal = inStream.readInt();
			bonusIndex = inStream.readInt();

			// The field order and array lengths must match saveData exactly, and the arrays must
			// already be allocated.
			for (int i = 0; i < bestTimes.length; i++)
			{
				bestTimes[i] = inStream.readInt();
			}

			for (int i = 0; i < bestRanks.length; i++)
			{
				bestRanks[i] = inStream.readInt();
			}

			for (int i = 0; i < unlocked.length; i++)
			{
				unlocked[i] = inStream.readBoolean();
			}

			livesLeft = inStream.readInt();

			hitCount = inStream.readInt();
			bonusPoints = inStream.readInt();

			flagA = inStream.readBoolean();
			flagE = inStream.readBoolean();
			pendingAction = inStream.readInt();
			cheatUsed = inStream.readBoolean();
			flagC = inStream.readBoolean();
			firstRun = inStream.readBoolean();
		}
		catch (Exception e)
		{
		}
	}

	private void saveData()
	{
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(arrayStream);

		try
		{
			outStream.writeByte(enabled ? 1 : 0);

			outStream.writeByte(level);
			outStream.writeInt(chosenIndex);

			accessRecord("basic", arrayStream.toByteArray());
		}
		catch (Exception e)
		{
		}

		boolean flag = !game.demoMode;

		// The "globo" record is written only when canRepeat is set and the game is not in demo
		// mode. The "basic" record is always written.
		if (canRepeat)
		{
			if (flag)
			{
				arrayStream = new ByteArrayOutputStream();
				outStream = new DataOutputStream(arrayStream);

				try
				{
					{
						outStream.writeBoolean(loaded);
						outStream.writeInt(bonusTotal);
						outStream.writeInt(bonusIndex);


						for (int i = 0; i < bestTimes.length; i++)
						{
							outStream.writeInt(bestTimes[i]);
						}

						for (int i = 0; i < bestRanks.length; i++)
						{
							outStream.writeInt(bestRanks[i]);
						}

						for (int i = 0; i < unlocked.length; i++)
						{
							outStream.writeBoolean(unlocked[i]);
						}

						outStream.writeInt(livesLeft);
						outStream.writeInt(hitCount);
						outStream.writeInt(bonusPoints);

						outStream.writeBoolean(flagA);
						outStream.writeBoolean(flagE);
						outStream.writeInt(pendingAction);
						outStream.writeBoolean(cheatUsed);
						outStream.writeBoolean(flagC);
						outStream.writeBoolean(firstRun);

						accessRecord("globo", arrayStream.toByteArray());
					}
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Stores the record when data is given, otherwise loads it.
	 */
	private static byte[] accessRecord(String name, byte[] data)
	{
		// A non-null data argument stores the record and returns null; a null argument loads it.
		if (data != null)
		{
			ResourceLoader.setCaching(true);
			ResourceLoader.store(name, data);
			return null;
		}

		return ResourceLoader.load(name);
	}

	private void setFontIds(int leftId, int rightId)
	{
		// Returns early when nothing changed, to avoid reloading the strings and clearing the
		// slots.
		if (fontIdA == leftId && fontIdB == rightId)
		{
			return;
		}

		fontIdA = leftId;
		fontIdB = rightId;

		ResourceLoader.clearSlot(5, 0);
		ResourceLoader.clearSlot(1, 0);

		// Negative ids keep the previous label text but still store it again.
		if (fontIdA > 0)
		{
			fontLabelA = ResourceLoader.loadString(fontIdA);
		}
		else if (fontIdA == 0)
		{
			fontLabelA = " ";
		}

		if (fontIdB > 0)
		{
			emptyText = ResourceLoader.loadString(fontIdB);
		}
		else if (fontIdB == 0)
		{
			emptyText = " ";
		}

		ResourceLoader.storeString(5, fontLabelA);
		ResourceLoader.storeString(1, emptyText);
	}

	private void drawBottomBar()
	{
		fillRect(footerY, 0, screenHeight, screenWidth, bottomY);
	}

	/**
	 * Loads a text and splits it at each literal "\n" sequence; empty lines become a single space.
	 */
	private static String[] splitLines(int id)
	{
		String data = ResourceLoader.loadString(id);

		int count = 0;
		int[] array = new int[256];

		// The loop stops one short of the end so charAt(i + 1) stays in range. At most 255
		// separators fit in the position array.
		for (int i = 0; i < data.length() - 1; i++)
		{
			if (data.charAt(i) != '\\')
			{
				continue;
			}

			if (data.charAt(i + 1) != 'n')
			{
				continue;
			}

			array[count++] = i;
		}

		// The string length is added as a final end position, so text with no separator still
		// yields one line. For example, "a\nb" (a literal backslash and n) gives "a" and "b".
		array[count++] = data.length();

		String[] empty = null;

		int offset = 0;
		String[] lines = new String[count];

		for (int i = 0; i < count; i++)
		{
			lines[i] = data.substring(offset, array[i]);

			if (lines[i].equals(""))
			{
				lines[i] = " ";
			}

			// Skips the two characters of the separator.
			offset = array[i] + 2;
		}

		return lines;
	}

	private String getLine(int id, int line)
	{
		return splitLines(id)[line];
	}

	/**
	 * Creates an image from PNG data, first replacing palette entries that match fromColors
	 * with toColors and rewriting the checksum of the PLTE chunk.
	 */
	private Image createRecoloredImage(byte[] data, byte[][] fromColors, int[] toColors)
	{
		if (fromColors != null && toColors != null)
		{
			int offset;

			// The PNG must contain a PLTE tag somewhere after byte 32, or this scan runs off the
			// array. Afterwards offset2 points at the chunk type and offset at the first palette
			// byte.
			for (offset = 32; data[offset] != (byte) 'P' || data[offset + 1] != (byte) 'L' || data[offset + 2] != (byte) 'T' || data[offset + 3] != (byte) 'E'; offset++)
			{

			}

			int offset2 = offset;
			offset += 4;

			// These are the two low bytes of the big-endian chunk length that sits just before the
			// type, so only palettes under 64 KB are read correctly.
			int length = (data[offset - 6] & 0xFF) << 8 | data[offset - 5] & 0xFF;

			for (int i = 0; i < length; i += 3)
			{
				boolean valid = false;

				// The first matching source colour wins; later entries are not tried for the same
				// palette slot.
				for (int j = 0; !valid && j < toColors.length; j++)
				{
					// Only the top four bits of each channel are compared, so near colours match
					// too. With fromColors {-8,-8,-8}, each channel masks to 0xF0, so a palette
					// entry 0xF3,0xF5,0xF0 is replaced.
					if ((data[offset + i] & 240) == (fromColors[j][0] & 240) && (data[offset + i + 1] & 240) == (fromColors[j][1] & 240) && (data[offset + i + 2] & 240) == (fromColors[j][2] & 240))
					{

						data[offset + i] = (byte) ((toColors[j] >> 16) & 0xFF);
						data[offset + i + 1] = (byte) ((toColors[j] >> 8) & 0xFF);
						data[offset + i + 2] = (byte) (toColors[j] & 0xFF);

						valid = true;
					}
				}
			}

			offset += length;

			// The chunk CRC covers the four type bytes plus the data, and is written big-endian
			// right after the data. Without this rewrite the recoloured PNG would not match its
			// checksum.
			int crc = crc32(data, offset2, length + 4);
			data[offset] = (byte) ((crc & 0xFF000000) >> 24);
			data[offset + 1] = (byte) ((crc & 0xFF0000) >> 16);
			data[offset + 2] = (byte) ((crc & 0xFF00) >> 8);
			data[offset + 3] = (byte) (crc & 0xFF);
		}

		// When recolouring, the data array has been modified in place, so the caller's buffer now
		// holds the new palette.
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Computes the CRC-32 of a byte range, building the lookup table on first use.
	 */
	private int crc32(byte[] data, int offset, int length)
	{
		// Starting from all ones and inverting the result gives the usual CRC-32 value.
		int crc = -1;

		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int j = i;
				for (int k = 0; k < 8; k++)
				{
					if ((j & 1) == 1)
					{
						// This is the standard reflected CRC-32 polynomial, as used by PNG chunk
						// checksums. The table is built once and kept in crcTable.
						j = (int) (0xEDB88320 ^ (j >>> 1));
					}
					else
					{
						j >>>= 1;
					}
				}

				crcTable[i] = j;
			}
		}

		for (int i = 0; i < length; i++)
		{
			crc = (int) (crcTable[(crc ^ data[offset + i]) & 0xFF] ^ (crc >>> 8));
		}

		return ~crc;
	}

	private static int scaleValue(int a, int b, int c)
	{
		// Multiplying first keeps precision before the truncating divide; b must not be zero. For
		// example, 3, 12, 86 gives 21.
		return a * c / b;
	}

	/**
	 * Returns a pseudo-random value from 0 up to, but not including, range.
	 */
	private int nextRandom(int range)
	{
		// Each call mixes one key into its neighbour and advances randomIndex. The index wraps to
		// 0 after passing 23, so the shift below stays between 0 and 24.
		keys[randomIndex % 5] ^= keys[++randomIndex % 5];
		randomIndex = randomIndex > 23 ? 0 : randomIndex;

		keyPressCount = keys[randomIndex % 5] >> randomIndex & 0xFF;
		// The masked byte is 0..255, so the result is 0..range-1. For example, byte 200 with range
		// 10 gives 2000 >> 8 = 7.
		keyPressCount = keyPressCount * range >> 8;

		return keyPressCount;
	}

	private void tickTimer()
	{
		System.currentTimeMillis();
	}

	/**
	 * Draws a rectangle, with no border, filled.
	 *	@param color	Color of the rectangle.
	 * @param x	X position of the rectangle.
	 * @param y	Y position of the rectangle.
	 * @param width	Width of the rectangle.
	 * @param height	Height of the rectangle.
	 */
	private void fillRect(int color, int x, int y, int width, int height)
	{
		// The clip is left set to this rectangle, so later drawing must set its own clip.
		graphics.setClip(x, y, width, height);
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	private void drawFrame(int color, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.setColor(color);
		// drawRect covers width + 1 pixels, so the size is reduced by one to stay inside the clip.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	/**
	 * Draws a dark grid of one pixel lines, two pixels apart, over the specified rectangle.
	 *	@param x	X position of the grid.
	 * @param y	Y position of the grid.
	 *	@param width	Width of the rectangle to draw.
	 *	@param height	Height of the rectangle to draw.
	 */
	private void drawCheckerboard(int x, int y, int width, int height)
	{
		final int color = 0x000011;

		graphics.setColor(color);
		graphics.setClip(x, y, width, height);

		for (int offset = 0; offset < height; offset += 2)
		{
			graphics.fillRect(x, y + offset, width, 1);
		}

		for (int offset = 0; offset < width; offset += 2)
		{
			graphics.fillRect(x + offset, y, 1, height);
		}
	}

	/**
	 * Draws an image in the center of the screen.
	 *	@param image	The image to draw.
	 */
	private void drawImageCentered(Image image)
	{
		drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
	}

	/**
	 * Draws an image at a specific location.
	 *	@param image	The image to draw.
	 * @param x	X position of the image.
	 * @param y	Y position of the image.
	 */
	private void drawImageAt(Image image, int x, int y)
	{
		drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), x, y);
	}

	/**
	 * Draws a portion of an image at the specified position.
	 * @param image The image to draw.
	 * @param srcX X position of the portion within the image.
	 * @param srcY Y position of the portion within the image.
	 * @param width Width of the portion.
	 * @param height Height of the portion.
	 * @param dstX X position of the location to draw the image.
	 * @param dstY Y position of the location to draw the image.
	 */
	private void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int dstX, int dstY)
	{
		if (dstX + width < 0 || dstY + height < 0 || dstX >= screenWidth || dstY >= screenHeight)
		{
			return;
		}

		// The clip is reset to the screen before intersecting, so a clip left by earlier drawing
		// cannot hide the image.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.clipRect(dstX, dstY, width, height);

		// Anchor 20 is TOP | LEFT. Offsetting by the source position makes that region land at
		// dstX, dstY.
		ResourceLoader.drawImage(graphics, image, dstX - srcX, dstY - srcY, 20);
	}

	/**
	 * Draws one frame of a sprite sheet.
	 * @param image The sprite sheet.
	 * @param x A base X position.
	 * @param y A base Y position.
	 * @param frame The index of the frame to draw.
	 * @param frameData Six bytes per frame: X offset, Y offset, width, height, and the source X and Y within the sheet minus 128.
	 * @param anchorFlags Set bit 4 to place the frame inside the area (1 right, 2 centered horizontally, 4 bottom, 8 centered vertically); set a bit of 0x6000 to clip it to the area.
	 * @param areaX X position of the area.
	 * @param areaY Y position of the area.
	 * @param areaWidth Width of the area.
	 * @param areaHeight Height of the area.
	 */
	private void drawSpriteWithFlags(Image image, int x, int y, int frame, byte[] frameData, int anchorFlags, int areaX, int areaY, int areaWidth, int areaHeight)
	{
		int offset = frame * 6;

		this.fadeStep = x + frameData[offset++];
		this.fadeTarget = y + frameData[offset++];

		this.fadeAlpha = frameData[offset++];

		// A frame with zero width is treated as empty and nothing is drawn.
		if (this.fadeAlpha == 0)
		{
			return;
		}

		this.fadeDelay = frameData[offset++];
		final int origX = 128 + frameData[offset++];
		final int origY = 128 + frameData[offset];

		if ((anchorFlags & 16) != 0)
		{
			this.fadeStep += areaX;
			this.fadeTarget += areaY;

			if ((anchorFlags & 2) != 0)
			{
				this.fadeStep += (areaWidth - this.fadeAlpha) >> 1;
			}
			else if ((anchorFlags & 1) != 0)
			{
				this.fadeStep += areaWidth - this.fadeAlpha;
			}

			if ((anchorFlags & 8) != 0)
			{
				this.fadeTarget += (areaHeight - this.fadeDelay) >> 1;
			}
			else if ((anchorFlags & 4) != 0)
			{
				this.fadeTarget += areaHeight - this.fadeDelay;
			}
		}

		// With clipping requested, frames lying fully outside the area are skipped before any clip
		// is set.
		if ((anchorFlags & 24576) != 0)
		{
			if (this.fadeStep >= areaX + areaWidth || this.fadeTarget >= areaY + areaHeight || this.fadeStep + this.fadeAlpha <= areaX || this.fadeTarget + this.fadeDelay <= areaY)
			{
				return;
			}
		}

		if ((anchorFlags & 24576) == 0)
		{
			graphics.setClip(this.fadeStep, this.fadeTarget, this.fadeAlpha, this.fadeDelay);
		}
		else
		{
			graphics.setClip(areaX, areaY, areaWidth, areaHeight);
			graphics.clipRect(this.fadeStep, this.fadeTarget, this.fadeAlpha, this.fadeDelay);
		}

		ResourceLoader.drawImage(graphics, image, this.fadeStep - origX, this.fadeTarget - origY, 20);


	}

	public final void setClipRect(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		setClip(x, y, width, height);
	}

	private void setFont(Font font)
	{
		this.font = font;
		this.fontHeight = this.font.getHeight();
		this.fontMode = 1;
	}

	private void setOverlay(Image sheet, byte[] metrics, int height, int first, int spacing)
	{
		this.fontSheet = sheet;
		this.charMetrics = metrics;
		this.fontHeight = height;
		this.firstChar = first;
		this.charSpacing = spacing;
		this.fontMode = 2;
	}

	/**
	 * Shows a string of text.
	 * @param str The string to show.
	 * @param x A base X position.
	 * @param y A base Y position.
	 * @param color Color of the text to draw.
	 * @param anchorFlags Flags for determining where the text string is anchored.
	 */
	public final void showText(String str, int x, int y, int color, int anchorFlags)
	{
		drawText(new String[]{str}, x, y, color, anchorFlags);
	}

}
