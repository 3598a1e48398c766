import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCGlobo midlet;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int softKey;
    public int horizontal;
    public int vertical;
    public int keyCode;
    public int keyState;
    public int releasedKey;
    public int lastSoftKey;
    public int lastHorizontal;
    public int lastVertical;
    public int lastKeyCode;
    public boolean keysLocked;
    public static int menuResult;
    public static int menuResultArg;
    public static int menuResultExtra;
    public boolean initialized;
    public int tick;
    public int frameCount;
    public int frameDelay;
    public boolean answerYes;
    public int optionValue = 1;
    public int languageIndex = -1;
    public Image backgroundImage;
    public int screenId;
    public static int stateTime;
    public boolean resumePending;
    public int softKeyLeft;
    public int softKeyRight;
    public int menuId;
    public Image logoImage;
    public String[] labels2;
    public String[] messageLines;
    public int lastInputKey = -1;
    public int horizontalRepeat;
    public int verticalRepeat;
    public byte[] iconData;
    public Image iconImage;
    public String[][] levels;
    public int[][] itemData;
    public int scrollTop;
    public static int cursor;
    public int selectedAction;
    public int highlightLines;
    public int highlightStart;
    public int rowHeight;
    public boolean scrollable;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    public static boolean menuActive;
    public boolean menuDirty;
    public int headerHeight;
    public int titleX;
    public int titleY;
    public int titleHeight;
    public String title;
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int menuType;
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemHeight;
    public int visibleRows;
    public static int backAction;
    public static int selectAction;
    public Image headerImage;
    public int normalFont = 1;
    public int selectedFont = 1;
    public int footerX;
    public int footerY;
    public int footerWidth;
    public int footerHeight;
    public String[] footerLines;
    public int[] boxX;
    public int[] boxWidth;
    public int[] boxY;
    public int[] boxHeight;
    public int titleIcon = 0;
    public static int dialogId;
    public boolean startRequested;
    public int textColor;
    public int maxTime;
    public int targetScore;
    public boolean unlimitedMode;
    public boolean timedMode = true;
    public boolean trainingMode;
    public static int defaultSoftKey;
    public String entryName = " ";
    public String entryValue = " ";
    public int clipX;
    public int clipWidth;
    public int lineHeight;
    public static int returnScreen;
    public int returnMode;
    public boolean busy;
    public byte[] altIconData;
    public Image altIconImage;
    public int level;
    public int selectedMode;
    public int levelProgress;
    public boolean continueGame;
    public int[] counts;
    public int bonusCount;
    public int highlightIndex;
    public int targetPerRound;
    public int roundIndex;
    public int checkpoint;
    public int[] itemScroll;
    public int[] titleScroll;
    public int blinkTimer;
    public int resultIndex;
    public int[] cheatSequence;
    public int cheatPos;
    public boolean cheatUnlocked;
    public boolean awaitingStart;

    // The upper 16 bits of a command carry its argument.
    private void handleCommand(int command) {
        // Arithmetic shift, so a negative command gives a negative argument and is left unmasked;
        // that keeps -10, -11 and -12 matchable below. Example: (19 << 16) | 1 = 1245185 gives
        // argument 19 and command 1.
        int argument = command >> 16;
        if (command >= 0) {
            command &= 0xffff;
        }
        switch (command) {
            // The cursor must be saved before the dialog closes, because the menu is restored
            // right after.
            case -12:
                lastInputKey = cursor;
                closeDialog();
                restoreMenu();
                return;
            case -11:
            case -10:
                closeDialog();
                restoreMenu();
                return;
            case 1:
                // Argument 30 remembers which level to open next: the cursor, or when continuing,
                // the next checkpoint capped at 8.
                if (argument == 30) {
                    if (!continueGame) {
                        lastInputKey = cursor;
                    } else if (checkpoint + 1 < 9) {
                        lastInputKey = checkpoint + 1;
                    } else {
                        lastInputKey = checkpoint;
                    }
                }
                closeDialog();
                if (argument == 19) {
                    // In this path 0 or less means nothing is remembered. The remembered value is
                    // consumed by resetting it to -1.
                    if (lastInputKey <= 0) {
                        if (checkpoint + 1 < 9) {
                            openLevel(argument, checkpoint + 1);
                            return;
                        }
                        openLevel(argument, checkpoint);
                        return;
                    }
                    openLevel(19, lastInputKey);
                    lastInputKey = -1;
                    return;
                }
                playEffect(argument);
                return;
            case 2:
                {
                    closeDialog();
                    int selection = cursor;
                    // The label is taken from the current cursor. Only selections 0 to 2 replace
                    // messageLines; any other value keeps the old lines.
                    labels2 = new String[]{getStrings(106)[cursor]};
                    switch (selection) {
                        case 0:
                            messageLines = getStrings(140);
                            break;
                        case 1:
                            messageLines = getStrings(141);
                            break;
                        case 2:
                            messageLines = getStrings(142);
                            break;
                        default:
                            break;
                    }
                    resetFlags(true);
                    playEffect(4);
                    return;
                }
            case 3:
                closeDialog();
                titleIcon = 17;
                labels2 = getStrings(39);
                messageLines = getStrings(51);
                if (midlet.extrasEnabled) {
                    // insert the extra entry as the second line
                    String[] extended = new String[messageLines.length + 1];
                    // Copies every line one slot to the right and then moves the first line back.
                    // Example: {a, b} becomes {a, extra, b}.
                    System.arraycopy(messageLines, 0, extended, 1, messageLines.length);
                    extended[0] = extended[1];
                    extended[1] = Resources.getText(11);
                    messageLines = extended;
                }
                playEffect(4);
                return;
            case 4:
                showMessage(getStrings(58)[0], getStrings(49), 17, 14);
                setFontIds(17, 14);
                dialogId = 3;
                return;
            case 5:
                showMessage(getStrings(58)[0], getStrings(49), 17, 14);
                setFontIds(17, 14);
                dialogId = 2;
                return;
            case 6:
                answerYes = currentChoice() != 0;
                if (!answerYes) {
                    clearSelection();
                    return;
                }
                if (menuId == 2) {
                    selectItem(0, 0);
                }
                if (menuId == 3) {
                    selectItem(4, 1);
                    return;
                }
                break;
            case 7:
                optionValue = currentChoice();
                selectItem(returnScreen, returnMode);
                return;
            case 8:
                return;
            case 11:
                labels2 = null;
                messageLines = null;
                // Odd levels go to screen 1; even ones, including 0, go to screen 5.
                if (level % 2 != 1) {
                    selectItem(5, 0);
                } else {
                    selectItem(1, 0);
                }
                resetFlags(true);
                setFontIds(softKeyLeft, softKeyRight);
                startRequested = true;
                if (screenId == 42) {
                    resumePending = true;
                    return;
                }
                break;
            case 12:
                labels2 = null;
                messageLines = null;
                resetFlags(true);
                startRequested = true;
                return;
            case 13:
                showMessage(getStrings(58)[0], getStrings(49), 17, 14);
                setFontIds(17, 14);
                dialogId = 7;
                return;
            case 17:
                languageIndex = argument;
                // Language is set first so that the resources and texts reloaded next use it.
                Resources.setLanguage(languageIndex);
                DCGlobo.reloadResources();
                reloadTexts();
                if (menuId == 5) {
                    resetFlags(true);
                    return;
                }
                closeDialog();
                // Dropping the old logo before loading lets it be collected while the new one
                // loads.
                logoImage = null;
                logoImage = Resources.loadImage(65582);
                restoreMenu();
                return;
            case 21:
                showMessage(getStrings(34)[0], getStrings(35), 17, 14);
                dialogId = 8;
                break;
            case 26:
                levelProgress = 0;
                cursor = 0;
                closeDialog();
                // Reuses command 47 with argument 0. Since the cursor is now 0, this starts level
                // 1.
                handleCommand(47);
                return;
            case 27:
                selectedMode = cursor;
                closeDialog();
                // Here only a negative value means nothing is remembered, and continueGame is
                // cleared after the level opens.
                if (lastInputKey < 0) {
                    if (continueGame) {
                        openLevel(19, checkpoint + 1);
                    } else {
                        openLevel(19, checkpoint);
                    }
                } else {
                    openLevel(19, lastInputKey);
                    lastInputKey = -1;
                }
                continueGame = false;
                return;
            case 28:
                return;
            case 29:
                showConfirmPrompt(getStrings(132)[0], getStrings(133), 0, 12);
                return;
            case 30:
                showConfirmPrompt(getStrings(137)[0], getStrings(138), 0, 12);
                return;
            case 31:
                return;
            case 34:
                return;
            case 35:
                // Command 47 then sets level from the same cursor.
                levelProgress = cursor;
                handleCommand(47);
                return;
            case 36:
                return;
            case 37:
                level = cursor + 1;
                levelProgress = 0;
                handleCommand(47);
                return;
            case 38:
                return;
            case 40:
            case 42:
                leaveScreen();
                DCGlobo.setState(5);
                return;
            case 41:
                leaveScreen();
                DCGlobo.setState(3);
                return;
            case 43:
                busy = false;
                leaveScreen();
                DCGlobo.exitToState(4);
                return;
            case 47:
                labels2 = null;
                messageLines = null;
                resetFlags(true);
                // The level is 1-based: cursor 0 opens level 1.
                level = cursor + 1;
                screenId = 40;
                startRequested = true;
                return;
            case 48:
                maxTime = 268435455;
                targetScore = DCGlobo.scoreSteps[DCGlobo.scoreSteps.length - 1] + 10;
                targetScore = 5000;
                unlimitedMode = true;
                trainingMode = true;
                timedMode = false;
                awaitingStart = false;
                return;
            case 49:
                roundIndex = 0;
                // Moves counts[0] into the first zero slot after it, leaving counts[0] at 0, so
                // any later zero slot stays 0. Example: {2, 5, 0, 0} becomes {0, 5, 2, 0}.
                for (int index = 1; index < counts.length; index++) {
                    if (counts[index] == 0) {
                        counts[index] = counts[0];
                        counts[0] = 0;
                    }
                }
                // The divisor is 1 whenever a zero slot took counts[0]. level must be 1 or more to
                // index levelTargets.
                targetPerRound = DCGlobo.levelTargets[level - 1] / (counts[0] + 1);
                bonusCount = counts[0];
                if (bonusCount < 3) {
                    selectItem(2, 1);
                } else {
                    selectItem(3, 1);
                }
                awaitingStart = false;
                return;
            default:
                break;
        }
    }

    private void loadMenuGraphics() {
        // Each set loads once and is kept until it is cleared elsewhere.
        if (iconData == null) {
            iconData = Resources.loadData(65578);
        }
        if (iconImage == null) {
            iconImage = Resources.loadImage(65579);
        }
    }

    private void resetTitle() {
        headerHeight = 0;
        title = null;
        titleHeight = 0;
    }

    /**
     * Lays out the chosen menu type from screen size, header, title and footer, then marks the
     * menu active and dirty. levels and itemData must be set first for types 1 and 2.
     */
    private void setupMenu(int menuType, int selected, int back, int select) {
        highlightLines = 0;
        this.menuType = menuType;
        cursor = selected;
        backAction = back;
        selectAction = select;
        int offset = 0;
        scrollable = false;
        scrollBarY = 0;
        if (headerImage != null) {
            headerHeight = headerImage.getHeight();
        }
        int top = 0 + headerHeight;
        if (title != null) {
            setFont(0);
            titleY = top;
            // Room for the title text, keeping 6 pixels on the right and, with an icon, the icon
            // width plus 3.
            int titleWidth = screenWidth - titleX - 6 - 0;
            if (titleIcon != 0) {
                titleWidth -= frameWidth(iconData, titleIcon) + 3;
            }
            // Title band height is lineHeight + 9, and top moves by the same amount. Example:
            // lineHeight 12 gives 21.
            titleHeight = lineHeight;
            top += titleHeight;
            top += 3;
            titleHeight += 3;
            top += 6;
            titleHeight += 6;
            titleScroll = new int[5];
            // Slot 0 holds the room available and slot 1 the text width.
            titleScroll[0] = titleWidth;
            titleScroll[1] = measureWidth(title);
            updateScroll(titleScroll, false);
        }
        // 3-pixel margin on each side.
        listWidth = screenWidth - 6;
        listX = 3;
        this.listY = top;
        listHeight = screenHeight - this.listY;
        if (footerLines != null) {
            setFont(0);
            // One line height per footer line plus 3 pixels.
            footerHeight = footerLines.length * lineHeight + 3;
            footerWidth = listWidth - 6;
            footerX = listX + 3;
            footerY = this.listY + 3;
        }
        int available = listHeight - footerHeight;
        int listTop = this.listY;
        itemScroll = new int[5];
        switch (this.menuType) {
            case 1:
                setFont(0);
                rowHeight = lineHeight + 3;
                for (int entry = 0; entry < levels.length; entry++) {
                    for (int variant = 0; variant < levels[entry].length; variant++) {
                        measureWidth(levels[entry][variant]);
                    }
                }
                itemWidth = listWidth - 2;
                itemHeight = rowHeight;
                itemX = listX + (listWidth - itemWidth) / 2 - 1;
                visibleRows = available / rowHeight;
                // Rows must leave room for an arrow frame plus 6 pixels of padding above and
                // below. Example: available 200, frame height 10, rowHeight 15 gives (200 - 32) /
                // 15 = 11 rows and listHeight 165 + 12 + 20 = 197.
                visibleRows = (available - (6 + frameHeight(iconData, 1)) * 2) / rowHeight;
                listHeight = visibleRows * rowHeight + 12 + frameHeight(iconData, 1) * 2;
                if (headerHeight != 0) {}
                // Centres the shrunken list in the space left. With the numbers above, the list
                // sits 1 pixel below listTop.
                this.listY = listTop + (available - listHeight) / 2;
                itemY = this.listY + 6 + frameHeight(iconData, 1);
                scrollBarX = itemX + itemWidth + 7;
                scrollBarY = itemY;
                scrollBarHeight = visibleRows * (itemHeight + 3) - 3;
                if (title != null) {
                    // A title not at the top is moved to sit just above the centred list.
                    // Otherwise the list starts right below the title.
                    if (titleY != 0) {
                        titleY = this.listY - titleHeight;
                    } else {
                        this.listY = titleY + titleHeight;
                    }
                }
                if (scrollTop > cursor) {
                    scrollTop = cursor;
                    break;
                }
                if (scrollTop < cursor - visibleRows + 1) {
                    scrollTop = cursor - visibleRows + 1;
                }
                break;
            case 2:
                {
                    blinkTimer = 0;
                    setFont(0);
                    rowHeight = lineHeight;
                    itemWidth = listWidth - 13;
                    itemX = listX + 3;
                    int lineCount = 0;
                    highlightStart = 0;
                    // wrap every entry and flatten the result into single lines
                    for (int entry = 0; entry < levels.length; entry++) {
                        // After this loop each entry becomes its wrapped lines, and the loop below
                        // flattens them so that levels holds one line per row.
                        levels[entry] = wrapText(levels[entry][0], itemWidth);
                        // highlightLines is the line count of entry 3 * highlightIndex, and
                        // highlightStart is the number of lines before it. Both only apply when
                        // menuId is 24.
                        if (menuId == 24 && entry == 3 * highlightIndex) {
                            highlightLines = levels[entry].length;
                        }
                        if (menuId == 24 && entry < 3 * highlightIndex) {
                            highlightStart += levels[entry].length;
                        }
                        lineCount += levels[entry].length;
                    }
                    int[][] lineData = new int[lineCount][];
                    String[][] lines = new String[lineCount][1];
                    int line = 0;
                    for (int entry = 0; entry < levels.length; entry++) {
                        for (int part = 0; part < levels[entry].length; part++) {
                            // All lines of one entry share the same itemData row object, so a
                            // variant index changed through one line applies to every line of that
                            // entry.
                            lineData[line] = itemData[entry];
                            lines[line++][0] = levels[entry][part];
                        }
                    }
                    itemData = lineData;
                    levels = lines;
                    // 6 pixels are kept free. A list that fits is cut to its own length and never
                    // scrolls.
                    visibleRows = (available - 6) / rowHeight;
                    if (visibleRows >= levels.length) {
                        visibleRows = levels.length;
                    } else {
                        scrollable = true;
                    }
                    itemHeight = visibleRows * rowHeight;
                    itemY = listTop + (available - itemHeight) / 2;
                    if (scrollable) {
                        scrollBarX = listX + listWidth - 7;
                        scrollBarY = itemY;
                        scrollBarHeight = itemHeight;
                    }
                    break;
                }
            case 6:
                setFont(0);
                boxX = new int[5];
                boxWidth = new int[5];
                boxY = new int[3];
                boxHeight = new int[3];
                boxWidth[0] = frameWidth(iconData, 25);
                boxWidth[1] = boxWidth[0] + measureWidth(getString(59, 0));
                // Subtraction binds tighter than >>, so this is (screenWidth - total) / 2, which
                // centres the box pair.
                boxX[0] = screenWidth - (boxWidth[0] + boxWidth[1]) >> 1;
                boxX[1] = boxX[0] + boxWidth[0];
                boxHeight[0] = Math.max(frameHeight(iconData, 25), lineHeight);
                boxY[0] = screenHeight - boxHeight[0] >> 1;
                break;
            default:
                setupCustomMenu(this.menuType);
                break;
        }
        // The cursor falls back to 0 whenever it is past the end of the (possibly flattened) list.
        if (levels != null && cursor >= levels.length) {
            cursor = 0;
        }
        menuActive = true;
        menuDirty = true;
    }

    private void closeMenu() {
        // All list data and the header image are dropped before collecting garbage, so their
        // memory can be reclaimed.
        menuActive = false;
        headerImage = null;
        headerHeight = 0;
        clearSelectionState();
        resetTitle();
        menuDirty = false;
        menuType = 0;
        System.gc();
    }

    private boolean updateMenu() {
        // a held key repeats after six frames
        if (this.vertical == 0) {
            verticalRepeat = 0;
        } else if (this.vertical == this.lastVertical && ++verticalRepeat > 6) {
            this.lastVertical = 0;
            verticalRepeat--;
        }
        if (horizontal == 0) {
            horizontalRepeat = 0;
        } else if (horizontal == lastHorizontal && ++horizontalRepeat > 6) {
            lastHorizontal = 0;
            horizontalRepeat--;
        }
        int moveY = this.vertical;
        int lastMoveY = this.lastVertical;
        // These key codes never move the type-2 list vertically, even when they also report a
        // direction.
        if (keyCode == 7 || keyCode == 9 || keyCode == 1 || keyCode == 3) {
            moveY = 0;
            lastMoveY = 0;
        }
        if (menuId == 0) {
            // key sequence that unlocks the hidden entry; -6 marks its end
            if (cheatSequence[cheatPos] == -6) {
                cheatPos = 0;
                cheatUnlocked = true;
                closeDialog();
                playEffect(0);
                // The hidden entry is expected to be the last one in the list.
                cursor = levels.length - 1;
            }
            // Only a fresh press counts. A wrong key restarts from the first element without
            // counting as that element.
            if (keyCode != 0 && lastKeyCode == 0) {
                if (cheatSequence[cheatPos] == keyCode) {
                    cheatPos++;
                } else {
                    cheatPos = 0;
                }
            }
        }
        switch (menuType) {
            case 0:
                menuResult = 0;
                break;
            case 1:
                if (updateList()) {
                    return true;
                }
                menuDirty |= updateScroll(itemScroll, false);
                break;
            case 2:
                if (menuId == 24) {
                    blinkTimer++;
                    menuDirty = true;
                    // Fires once, on exactly the fifteenth frame, because the counter keeps
                    // rising. A resultIndex of -1 suppresses the prompt, and the second line reads
                    // the string one index further on.
                    if (blinkTimer == 15 && resultIndex != -1) {
                        dialogId = 4;
                        String[] lines = new String[2];
                        lines[0] = getStrings(83)[resultIndex];
                        lines[1] = getStrings(93)[resultIndex + 1];
                        showConfirmPrompt(getStrings(136)[0], lines, 0, 27);
                        setFontIds(0, 27);
                    }
                }
                if (softKey > 0 && lastSoftKey == 0) {
                    selectedAction = selectAction;
                    return true;
                }
                if (softKey < 0 && lastSoftKey == 0) {
                    selectedAction = backAction;
                    return true;
                }
                if (moveY < 0 && lastMoveY == 0 && scrollTop > 0) {
                    scrollTop--;
                    menuDirty = true;
                }
                // scrollTop stays between 0 and levels.length - visibleRows, so the last window is
                // always full.
                if (moveY > 0 && lastMoveY == 0 && scrollTop < levels.length - visibleRows) {
                    scrollTop++;
                    menuDirty = true;
                }
                break;
            case 6:
                // Either soft key closes the box; only a positive (right) key answers yes.
                if (softKey != 0 && lastSoftKey == 0) {
                    answerYes = softKey > 0;
                    selectItem(1, 1);
                    closeDialog();
                }
                break;
            default:
                return updateCustomMenu(menuType);
        }
        menuDirty |= updateScroll(titleScroll, false);
        return false;
    }

    private void drawSelectionArrows(int y, int height) {
        if (levels == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (cursor > 0) {
            showClipArea(itemX, y - height, itemWidth, height);
            if (menuId == 5) {
                setOutlineOffset(iconImage, 0, -3, 22, 4, iconData);
            } else {
                setOutlineOffset(iconImage, 0, -3, 1, 4, iconData);
            }
        }
        if (cursor < levels.length - 1) {
            showClipArea(itemX, y + height, itemWidth, height);
            if (menuId == 5) {
                setOutlineOffset(iconImage, 0, 3, 21, 0, iconData);
            } else {
                setOutlineOffset(iconImage, 0, 3, 0, 0, iconData);
            }
        }
        int icon;
        // icons from 32 on come from the second icon set
        if ((icon = itemData[cursor][0] >> 24) != 0) {
            Image image;
            byte[] data;
            // Icon numbers from 32 up are rebased to 0 in the second set.
            if (icon >= 32) {
                icon -= 32;
                image = this.altIconImage;
                data = this.altIconData;
            } else {
                image = iconImage;
                data = iconData;
            }
            showClipArea(itemX, y, itemWidth, height);
            setOutlineOffset(image, 0, 0, icon, 8, data);
        }
        if ((itemData[cursor][0] & 1) == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16733440);
            // Two rings one pixel apart form the outline, then the inner disc is filled over the
            // smaller ring.
            graphics.drawArc(itemX + itemWidth - itemHeight - 1, y + 3 - 1, itemHeight - 6 + 2, itemHeight - 6 + 2, 0, 360);
            graphics.drawArc(itemX + itemWidth - itemHeight, y + 3, itemHeight - 6, itemHeight - 6, 0, 360);
            graphics.setColor(16776960);
            graphics.fillArc(itemX + itemWidth - itemHeight, y + 3, itemHeight - 6, itemHeight - 6, 0, 360);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawMenu() {
        // Nothing is drawn unless something changed. Every path that alters the list must set
        // menuDirty.
        if (!menuDirty) {
            return;
        }
        switch (menuType) {
            case 1:
                if (menuId == 5) {
                    fillRect(16777215, 0, 0, screenWidth, screenHeight);
                    break;
                }
                drawPanelBand(listY, screenHeight - listY, 13374484, 9309196, 9309196);
                break;
            case 6:
                drawGradientBand(0, screenHeight, 13374484, 9309196, 9309196);
                break;
            default:
                break;
        }
        if (headerImage != null) {
            drawImageAt(headerImage, screenWidth - headerImage.getWidth() >> 1, 0);
        }
        if (title != null) {
            drawGradientBand(titleY, titleHeight, 15358464, 15358464, 9309196);
            setFont(0);
            showClipArea(titleX + 3, titleY, screenWidth - titleX - 3, titleHeight);
            // The clip is narrowed by the icon width plus 3, so the title starts after the icon.
            if (titleIcon != 0) {
                setOutlineOffset(iconImage, 0, 0, titleIcon, 8, iconData);
                int iconWidth = frameWidth(iconData, titleIcon) + 3;
                clipX += iconWidth;
                clipWidth -= iconWidth;
            }
            drawText(title, titleScroll[3] + 0, 0, textColor, 28680);
        }
        if (screenId == 5 || screenId == 10) {
            fillRect(16777215, 0, 0, screenWidth, screenHeight);
        }
        switch (menuType) {
            case 1:
                if (menuId == 5) {
                    // The highlight row sits at its offset within the visible window.
                    fillRect(16751616, 0, itemY + (cursor - scrollTop) * rowHeight, screenWidth, itemHeight);
                } else {
                    drawGradientBand(itemY + (cursor - scrollTop) * rowHeight, itemHeight, 16774548, 16774548, 16774548);
                }
                drawSelectionArrows(itemY + (cursor - scrollTop) * rowHeight, rowHeight);
                for (int row = 0; row < visibleRows; row++) {
                    if (scrollTop + row >= 0 && scrollTop + row < levels.length) {
                        int rowOffset = row * rowHeight;
                        int textX = 0;
                        showClipArea(itemX + 16 + 3, itemY + rowOffset, itemWidth, itemHeight);
                        if (cursor == row + scrollTop) {
                            setFont(selectedFont);
                            // Scrolling text restarts on a new vertical press, or when a soft key
                            // changes the variant of a multi-variant item.
                            if (vertical != 0 && lastVertical != vertical || levels[scrollTop + row].length > 1 && softKey != 0 && lastSoftKey != softKey) {
                                itemScroll = new int[5];
                            }
                            itemScroll[0] = screenWidth - clipX;
                            itemScroll[1] = measureWidth(levels[scrollTop + row][itemData[scrollTop + row][2]]);
                            updateScroll(itemScroll, false);
                            textX = itemScroll[3];
                        } else {
                            setFont(normalFont);
                        }
                        if (menuId == 5) {
                            clipX = 0;
                            clipWidth = screenWidth;
                            drawText(levels[scrollTop + row][itemData[scrollTop + row][2]], textX, 0, textColor, 4106);
                        } else {
                            if (menuId == 19) {
                                textX += 5;
                                textX += 0;
                            }
                            drawText(levels[scrollTop + row][itemData[scrollTop + row][2]], textX, 0, textColor, 28680);
                        }
                    }
                }
                if (scrollable) {
                    onLanguage(cursor, levels.length - 1, scrollBarX, scrollBarY, scrollBarHeight, levels.length);
                }
                break;
            case 2:
                {
                    drawPanelBand(listY, listHeight, 13374484, 9309196, 9309196);
                    showClipArea(itemX, itemY, itemWidth, itemHeight);
                    setFont(0);
                    int blinkOn;
                    // Visible for 4 frames, hidden for 4.
                    if (blinkTimer % 8 < 4) {
                        blinkOn = 1;
                    } else {
                        blinkOn = 0;
                    }
                    for (int row = 0; row < visibleRows; row++) {
                        if (menuId == 24) {
                            // the highlighted entry blinks
                            if (row >= highlightStart - scrollTop && row <= highlightLines + (highlightStart - scrollTop)) {
                                if (blinkOn != 0) {
                                    drawText(levels[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                                }
                            } else {
                                drawText(levels[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                            }
                        } else {
                            drawText(levels[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                        }
                    }
                    if (scrollable) {
                        onLanguage(scrollTop, levels.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, levels.length);
                    }
                    break;
                }
            case 6:
                setFont(257);
                showClipArea(boxX[0], boxY[0], boxWidth[0], boxHeight[0]);
                setOutlineOffset(iconImage, 0, 0, 25, 10, iconData);
                showClipArea(boxX[1], boxY[0], boxWidth[1], boxHeight[0]);
                drawText(getString(59, 0), 0, 0, textColor, 10);
                break;
            default:
                drawCustomMenu(menuType);
                break;
        }
        if (footerLines != null) {
            showClipArea(footerX, footerY, footerWidth, footerHeight);
            fillRect(16777215, footerX, footerY + footerHeight - 1, footerWidth, 1);
            drawTextBlock(footerLines, 3, 0, textColor, 8);
        }
        menuDirty = false;
    }

    /**
     * Fills the band, then draws one-pixel lines at its top and bottom edges; height must be at
     * least 1.
     */
    public final void drawGradientBand(int y, int height, int fillColor, int topColor, int bottomColor) {
        fillRect(fillColor, 0, y, screenWidth, height);
        fillRect(topColor, 0, y, screenWidth, 1);
        fillRect(bottomColor, 0, y + height - 1, screenWidth, 1);
    }

    public final void drawPanelBand(int y, int height, int fillColor, int topColor, int bottomColor) {
        fillRect(fillColor, 0, y, screenWidth, height);
        fillRect(topColor, 0, y, screenWidth, 1);
        fillRect(bottomColor, 0, y + height - 1, screenWidth, 1);
    }

    // Mixes two RGB colours; amount runs from 0 to 255.
    private static int blendColor(int from, int to, int amount) {
        if (amount > 255) {
            amount = 255;
        }
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        // Each channel moves by (to - from) * amount / 256, so 255 stops short of the target.
        // Example: red 0 to 255 at amount 255 gives 254, and at 128 gives 127. Negative amounts
        // are not clamped.
        int blendedRed = red + (((to >> 16 & 0xff) - red) * amount >> 8) << 16;
        int blendedRedGreen = blendedRed + (green + (((to >> 8 & 0xff) - green) * amount >> 8) << 8);
        return blendedRedGreen + (blue + (((to & 0xff) - blue) * amount >> 8));
    }

    private boolean updateList() {
        if (vertical > 0 && lastVertical == 0 && cursor < levels.length - 1) {
            cursor++;
            menuDirty = true;
        } else if (vertical < 0 && lastVertical == 0 && cursor > 0) {
            cursor--;
            menuDirty = true;
        }
        // Keeps the cursor inside the window from scrollTop to scrollTop + visibleRows - 1.
        if (scrollTop > cursor) {
            scrollTop = cursor;
        } else if (scrollTop < cursor - visibleRows + 1) {
            scrollTop = cursor - visibleRows + 1;
        }
        // On menu 5, every redraw-worthy change copies the entry under the cursor into fields 5
        // and 1, clearing each field before it is set.
        if (menuDirty && menuId == 5) {
            entryValue = Resources.getEntries()[cursor][1];
            Resources.clearField(5, 0);
            Resources.clearField(1, 0);
            Resources.setField(5, entryName);
            Resources.setField(1, entryValue);
        }
        if (softKey > 0 && lastSoftKey == 0) {
            // cycle through the entry's variants
            if (++itemData[cursor][2] == levels[cursor].length) {
                itemData[cursor][2] = 0;
            }
            selectedAction = itemData[cursor][1];
            menuDirty = true;
            return true;
        }
        if (softKey < 0 && lastSoftKey == 0) {
            selectedAction = backAction;
            return true;
        }
        // 0 in bits 8 to 15 falls back to label 13.
        int rightKey = itemData[cursor][0] >> 8 & 0xff;
        setFontIds(defaultSoftKey, rightKey > 0 ? rightKey : 13);
        return false;
    }

    private void clearSelectionState() {
        scrollTop = 0;
        levels = null;
        itemData = null;
    }

    private void showText(int index, String text) {
        display(index, new String[]{text}, 0, 0);
    }

    /**
     * Each line is passed on its own, with the same index.
     */
    private void drawTextLines(int index, String[] lines) {
        for (int line = 0; line < lines.length; line++) {
            showText(index, lines[line]);
        }
    }

    private void showTextWithOffset(int index, String text, int offset) {
        display(index, new String[]{text}, offset, 0);
    }

    /**
     * Only the first line is shown; lines must not be empty.
     */
    private void showFirstLine(int index, String[] lines, int offset) {
        display(index, new String[]{lines[0]}, offset, 0);
    }
}
