import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static DCGlobo       game;             // Main game object
    public Graphics     graphics;
    public static int           screenWidth;
    public static int           screenHeight;

    public int          currentKey;
    public int          lapCount;
    public int          keyMode;
    public int          cursorXTrg;
    public int          cursorW;
    public int          cursorH;

    public static int           levelWidth;
    public static int           levelHeight;
    public static int           playerIndex;

    public boolean      canScroll;
    public boolean      paused;
    public boolean[]    flags = new boolean[50];
    public int          resultType;
    public boolean      paused2;
    public boolean      gameOver;
    public int          selectedIndex;
    public boolean      enabled;
    public int          level = 1;
    public int          chosenIndex = -1;
    public Image        backgroundImage;

    public int          nextScreen;

    public int          cursorZ;
    public int          boxX;
    public int          boxY;

    public static int           hudMode;
    public static int           halfTile;

    public int          introStep;
    public boolean      boostActive;

    public int[]        angles;
    public int[]        offsetsY;

    public String[]     labels = new String[20];
    public int[]        labelIds = new int[20];

    public int          cursorX;
    public int          cursorY;
    public int          entityCount = 0;
    public int[][]      cells = new int[16][2];   // Screen history: screen id and cursor

    public int          boardRows;   // Current screen id
    public int          boardCols;   // Previous screen id

    public Image        titleImage;
    public boolean      hasBonus;
    public String[]     labels2;
    public String[]     bodyTexts;
    public int          spriteFrame;
    public Image        panelImage;

    public static int           cursor;
    public int          cursorRow;
    public String       title;            // Form title

    public int          fadeIn = 1;
    public int          iconSlot = 0;
    public boolean      gameFinished;
    public Image[]      images;

    public int          bonusIndex;
    public int          bonusTotal;
    public int[]        bestRanks;
    public boolean[]    unlocked;

    public String       fontLabelA = " ";
    public String       emptyText = " ";

    public static int           lastDirection;

    public boolean      isMusicPlaying;
    public int          levelIndex;
    public int          colorPhase;
    public int          blinkPhase2;
    public int          lastCursor;
    public int          cameraLimit;
    public boolean      editing;

    public int[]        carBoost = new int[3];
    public int[]        curTiles;
    public int[]        levelCounts;
    public int[][]      eventLog;
    public int          eventCount;
    public int[]        carCooldown = new int[3];

    public int          flagSpriteId = 0;

    public Image        skyImage;
    public Image        tempImageB;           // Another parallax layer
    public Image        tempImageC;

    public static int           lapSpriteId;

    public int          raceTime;
    public int          completedCount;
    public boolean      locked;

    public int          cellHeight = 12;
    public int          columns;
    public int          mapRows;
    public int          viewX;
    public int          viewY;
    public int          areaY;
    public boolean      noSprites;   // Don't show sprites

    public static final int[] colorTableC;

    public boolean      demoMode;
    public boolean      trialMode;
    public boolean[]    enabledFlags;
    public Image        buttonImage;
    public byte[]       iconData;
    public int          activeSlot;

    public static int           nitroLeft;
    public static int           ladderCount;

    public boolean      isCutscene;
    public boolean      hasNitro;

    public int[]        keyCombo;             // Cheat key combo
    public boolean      comboComplete;
    public boolean      canRepeat;

    private void advanceProgress(int baseIncrease) {
        // -1 means the race is still running; the HUD in drawStage is drawn only while
        // completedCount is -1.
        if (completedCount > -1) {

            int temp = completedCount;
            this.completedCount += baseIncrease;
            // Each threshold compares the old and new value, so it fires once per crossing even
            // when baseIncrease jumps well past it.
            if (temp < 3072 && completedCount >= 3072) {

                setFontIds(0, 27);
                locked = true;
                // Finished in the top three
                if (levelCounts[0] <= 2) {
                    if (boostActive) {
                        // unlocked holds three slots per level, one for each lastCursor value. The
                        // level list reads only slot 0 of each level.
                        unlocked[(levelIndex - 1) * 3 + lastCursor] = true;
                        paused = true;
                    }

                    // First time the next level opens
                    if (((bonusIndex >> (levelIndex * 3)) & 1) == 0) {
                        // levelIndex counts from 1, so from level 9 on there is nothing further to
                        // open and the run ends instead.
                        if (levelIndex < 9) {
                            paused = true;
                            paused2 = true;
                        } else {
                            cursor--;
                            gameOver = true;
                        }
                    }

                    int temp2 = 0;
                    // bonusIndex keeps three bits per level: the lowest marks the level as open,
                    // the next two record a top-three finish with lastCursor 0 or 1. For example,
                    // levelIndex 2 with lastCursor 1 gives 1 << 3 << 2 = 32.
                    int t = (1 << ((levelIndex - 1) * 3)) << (lastCursor + 1);
                    temp2 = bonusIndex & t;

                    if (lastCursor == 0 && temp2 == 0) {
                        enabledFlags[1] = true;
                    }

                    if (lastCursor == 1 && temp2 == 0) {
                        enabledFlags[2] = true;
                    }

                    bonusIndex = bonusIndex | t;

                    // Unlock the next level
                    t = 1 << (levelIndex * 3);
                    bonusIndex = bonusIndex | t;
                }

            }
            if (temp < 7168 && completedCount >= 7168) {
                locked = true;
                // Resetting below 3072 lets the first threshold be crossed again later.
                completedCount = 2048;
            }

            if (temp < 22528 && completedCount >= 22528) {

                // Fill in the final standings; racers not placed yet get random time gaps
                for (int i = 0; i < DCGlobo.racerCounts[levelIndex - 1]; ++i) {
                    // Racers still short of cameraLimit take the standings row given by their
                    // current place in levelCounts.
                    if (curTiles[i] < cameraLimit) eventLog[levelCounts[i]][0] = i;
                }

                for (int i = 0; i < DCGlobo.racerCounts[levelIndex - 1]; ++i) {
                    // Empty rows take the lowest racer index not already listed. Each filled row
                    // after the first is timed 2048 plus a random gap later than the row above it.
                    if (eventLog[i][0] == -1) {
                        for (int j = 0; j < DCGlobo.racerCounts[levelIndex - 1]; ++j) {
                            boolean z = true;
                            for (int k = 0; k < DCGlobo.racerCounts[levelIndex - 1]; ++k) if (eventLog[k][0] == j) z = false;
                            if (z) {
                                eventLog[i][0] = j;
                                if (i > 0) {
                                    eventLog[i][1] = eventLog[i - 1][1] + 2048 + nextRandom(20480);
                                }
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < eventLog.length; i++) {
                    if (eventLog[i][1] == -1) {
                        // Row 0 must already have a time, or this reads eventLog[-1].
                        eventLog[i][1] = eventLog[i - 1][1] + 2048 + nextRandom(20480);
                    }
                    // Counts every row, so the results screen shows a time for each racer instead
                    // of the placeholder.
                    ++eventCount;
                }

                introStep = 1;
            }

        }
    }

    private void drawSpinner(int centerX2, int centerY2, int spread, int offset) {
        // Eight sprites spaced 32 apart on a 256-step circle, with offset rotating the whole ring.
        for (int i = offset; i < (256 + offset); i += 32) {
            int ir = i % 256;
            int x = (spread * cosLookup(ir)) * screenWidth >> 15;
            // Shifting by 14 instead of 15 doubles the vertical radius compared with the
            // horizontal one.
            int y = (spread * sinLookup(ir)) * screenWidth >> 14;

            // Sprite frame depends on the angle
            int t = centerX2 - screenWidth;
            // t is the centre's distance from three quarters of the screen width, the same
            // perspective reference used for the checkpoint sign.
            t += (screenWidth >> 2);
            int num = 2;
            int dx = ((t) * x) >> 7;
            // Frame 20 is used near angles 0 and 256, frame 19 on the slopes, and frame 18 between
            // 81 and 176.
            if (ir > 48) num = 1;
            if (ir > 80) num = 0;
            if (ir > 176) num = 1;
            if (ir > 208) num = 2;
            drawPageCentered(lapSpriteId, 18 + num, centerX2 + x + dx, centerY2 + y);
        }
    }

    private void drawStage() {

        int x;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillRect(0xA0CFFF, 0, 0, screenWidth, screenHeight);

        int skyWidth  = skyImage.getWidth();
        int skyHeight = skyImage.getHeight();

        drawSky();

        int offY = (mapRows * cellHeight - viewY - DCGlobo.layerOffsets[3] + areaY);

        // Parallax layers
        if (tempImageB != null) {
            // Far layers scroll slower than the view: B at viewX/32 and C at viewX/16. Tiles run
            // from the right edge leftwards until one tile width past the left edge.
            x = (viewX >> 5) % tempImageB.getWidth();
            for (int i = screenWidth - x; i + tempImageB.getWidth() >= -tempImageB.getWidth(); i -= tempImageB.getWidth()) {
                drawImageAt(tempImageB, i, offY - tempImageB.getHeight());
            }
        }

        if (tempImageC != null) {
            x = (viewX >> 4) % tempImageC.getWidth();
            for (int i = screenWidth - x; i + tempImageC.getWidth() >= -tempImageC.getWidth(); i -= tempImageC.getWidth()) {
                drawImageAt(tempImageC, i, offY - tempImageC.getHeight());
            }
        }

        drawClouds();

        // First checkpoint sign that is visible on screen
        int flagX = -10000;
        int flagI = 0;
        if (!hasNitro && !demoMode && !isCutscene) {
            for (int i = 0; i < (DCGlobo.checkpointCounts[levelIndex - 1] + 1) && flagX == -10000; i++) {
                // The checkpoint's world position is taken at half scale and then doubled after
                // subtracting half of viewX.
                flagX = (getWorldX((columns >> 1) * i * 16384));
                flagX -= (viewX >> 1);
                flagX <<= 1;
                if (flagX < -50 || flagX > screenWidth + 20) {
                    flagX = -10000;
                } else {
                    flagI = i;
                }
            }
        }

        if (flagX != -10000) {
            int tempw;
            tempw = (flagX - screenWidth);
            tempw += (screenWidth >> 2);
            setClipRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 6; ++i) {
                // Slices shift in proportion to how far the sign sits from three quarters of the
                // screen width, which gives a perspective lean.
                int dx = (tempw * DCGlobo.flagOffsets[i]) >> 6;
                int dy1 = (mapRows * cellHeight - viewY - DCGlobo.layerOffsets[3] + areaY + (viewY * 4 / 10));
                int dy2 = dy1 + DCGlobo.flagOffsets[i];
                // Each checkpoint has six sprite frames, drawn back to front. Checkpoint 3 adds
                // extra frames from 24 on every other slice.
                drawPage(flagSpriteId, flagI * 6 + (5 - i), flagX + dx, dy2);
                if (flagI == 3 && i % 2 == 1) {
                    drawPage(flagSpriteId, 24 + (5 - i) / 2, flagX + dx + (pageWidth(flagSpriteId, 5 - i) >> 1) - 1, dy2 - pageHeight(flagSpriteId, 5 - i));
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawEntities();
        drawOpponents();

        // Speed streaks
        if (carBoost[0] > 256) {
            final int numStars = screenWidth / 5;

            // Streak state is created once, on the first boosted frame, and kept afterwards.
            if (angles == null) {
                angles = new int[5];
                offsetsY = new int[5];
                for (int i = 0; i < 5; ++i) {
                    angles[i] += nextRandom(2566);
                    // Shifts 2, 10 and 18 darken the blue, green and red channels by a multiple of
                    // 4 each.
                    offsetsY[i] = 0xDFCFFF - (nextRandom(8) << 2) - (nextRandom(8) << 10) - (nextRandom(8) << 18);
                }
            }
            for (int i = 0; i < 5; ++i) {
                int j0 = screenHeight - 5;
                int j2 = (i + angles[i]) * 23;
                int j3 = (i + angles[i]) * 117;
                int x1 = screenWidth + numStars + j3;
                int j4 = x1 - (viewX << 2);

                int j5 = 0;
                // Streaks travel across screenWidth plus two streak lengths. When one wraps into
                // the leftmost band, it gets a new angle and colour.
                if ((j5 = j4 % (screenWidth + 2 * numStars)) < numStars) {
                    angles[i] += nextRandom(2566);
                    offsetsY[i] = 0xF0DFFF - (nextRandom(12) << 2) - (nextRandom(12) << 10) - (nextRandom(12) << 18);
                }

                int j1 = ((cosLookup(j2) * j0 >> 10) % j0 + 5);
                graphics.setColor(offsetsY[i]);
                graphics.fillRect(j5 - numStars, j1, numStars, 1);
            }
        }

        if (!noSprites) {
            offY = (mapRows * cellHeight - viewY - DCGlobo.layerOffsets[0] + areaY);
            int trX = (blinkPhase2 + (viewX << 2)) % skyWidth;
            x = screenWidth - trX;
            while ((x + skyWidth >= -skyWidth)) {
                drawImageClipped(skyImage, 0, (skyHeight - DCGlobo.layerOffsets[0]), skyWidth, DCGlobo.layerHeights[0],
                        x, offY);
                x -= skyWidth;
            }
        }

        // Race HUD: position, nitro bar and progress track
        if (raceTime >= 2048 && completedCount == -1) {
            setClipRect(0, 0, screenWidth, screenHeight);

            // Shows place over field size. For example, levelCounts[0] 0 with 6 racers gives
            // "1/6".
            final String text = "" + (levelCounts[0] + 1) + "/" + DCGlobo.racerCounts[levelIndex - 1];
            showText(text, 3, 3, 0xff0000, 0);
            int barWidth = screenWidth >> 2;
            fillRect(0x303030, screenWidth - barWidth - 3, 3, barWidth, 12);
            int colorBar = 0xff8000;
            if (nitroLeft > 0 && ladderCount > 1) {
                colorBar = 0xfff000;
            }
            // The bar is full when carCooldown[0] reaches 3500. With width 240, the bar is 60 px
            // and a value of 1750 fills 30 px.
            fillRect(colorBar, screenWidth - barWidth - 3, 3, barWidth * carCooldown[0] / 3500, 12);

            int trackWidth = screenWidth - (screenWidth >> 2);
            // Shift binds after the subtraction, so the track is centred. With width 240,
            // trackWidth is 180 and trackX is 30.
            int trackX = screenWidth - trackWidth >> 1;
            fillRect(0xffffff, trackX, 20, trackWidth, 1);
            for (int x1 = 0; x1 < (DCGlobo.checkpointCounts[levelIndex - 1] + 1); ++x1) {
                // The product with trackWidth is done in long so that large checkpoint positions
                // do not overflow. cameraLimit must not be zero.
                long pos = x1 * columns << 14;
                fillRect(0xff0000, trackX + (int) (pos * trackWidth / cameraLimit), 16, 1, 8);
            }

            // Drawn from last to first so racer 0, the player, ends up on top. Only the player
            // gets a black outline.
            for (int i = DCGlobo.racerCounts[levelIndex - 1] - 1; i >= 0; i--) {
                int tempColor = colorTableC[(i + colorPhase) % DCGlobo.racerCounts[levelIndex - 1]];
                int drawX = curTiles[i] * trackWidth / cameraLimit;
                if (drawX < 0) {
                    drawX = 0;
                } else if (drawX > trackWidth) {
                    drawX = trackWidth;
                }

                fillRect(i == 0 ? 0 : 0xFFFFFF, trackX + drawX - 2, 18, 5, 5);
                fillRect(tempColor, trackX + drawX - 1, 19, 3, 3);
            }
            // Returning here skips the black top and bottom bars drawn below, which are used
            // outside the running race.
            return;
        }

        int h2 = screenHeight >> 2;
        fillRect(0, 0, 0, screenWidth, h2);
        fillRect(0, 0, (screenHeight - h2), screenWidth, h2);

        if (completedCount > 3072) {
            drawSpriteFrame(0);
            setClipRect(0, 0, screenWidth, screenHeight);
            showText("" + (levelCounts[0] + 1), 0, 0, 0xffffff, 4106);
        }
    }

    public final void setTitleMode(boolean enable) {
        if (enable) {
            // The title image is loaded only once and then reused.
            if (titleImage == null) {
                titleImage = ResourceLoader.loadImage(65582);
            }
            spriteFrame = titleImage.getHeight() + 3;
        }

        releaseResources();
        resetHeader();
    }

    private void collectMemory() {
        System.gc();

        titleImage = null;
        disposeMenu();

        // The second pass can reclaim the title image and menu data released just above.
        System.gc();
    }

    private void playEffect(int effectId) {
        openScreen(effectId, 0);
    }

    private void openScreen(int screenId, int startRow) {
        // boardCols takes the previous screen id and boardRows the new one, as the field comments
        // say.
        this.boardCols = this.boardRows;
        this.boardRows = screenId;
        // levelHeight keeps the previous levelWidth so saveHistory can copy it back.
        levelHeight = levelWidth;
        levelWidth = 1;
        resetView();
        clearMenuData();

        switch (screenId) {
            case 0: {
                isMusicPlaying = true;

                if (lastDirection != 0) {
                    selectItem(0, 0);
                }
                hasBonus = true;
                buttonImage = null;
                iconData = null;
                titleImage = null;

                cursorRow = 0;
                title = getTexts(77)[0];
                clearMenuData();
                iconSlot = 11;

                String message;
                // A pending message becomes the first item of the menu.
                if ((message = DCGlobo.inputHandler.getPendingMessage()) != null) {
                    addItem(234881024, new String[] {message}, 43);
                }

                addItem(201326592, getTexts(76), 1966081);
                addItem(301989888, getTexts(78), 2162689);
                addItem(251658240, getTexts(52), 131073);
                if (ResourceLoader.loadData(5) != null) {
                    addItem(318767104, getTexts(8), 40);
                }
                if (ResourceLoader.loadData(6) != null) {
                    addItem(268435456, getTexts(9), 41);
                }
                addItem(218103808, getTexts(38), 65537);
                addItem(285212672, getTexts(39), 3);

                // The cheat sequence is rewritten every time this screen opens. keyCombo must hold
                // at least seven entries.
                keyCombo[0] = 4;
                keyCombo[1] = 6;
                keyCombo[2] = 8;
                keyCombo[3] = 2;
                keyCombo[4] = 4;
                keyCombo[5] = 7;
                keyCombo[6] = -6;

                if (comboComplete) {
                    addItem(0, getTexts(121), 2228225);
                }

                initLayout(1, startRow, 4, -5);
                setFontIds(16, 13);
                return;
            }
            case 1: {
                if (lastDirection != 0 && nextScreen != 42) {
                    selectItem(0, 0);
                }
                cursorRow = 0;
                iconSlot = 13;
                title = getTexts(38)[0];
                for (int i = 0; i < getTexts(106).length; ++i) {
                    addTextItem(218103808, getTexts(106)[i], 2);
                }

                initLayout(1, startRow, -11, -5);
                setFontIds(15, 13);
                return;
            }

            case 2: {
                iconSlot = 15;
                title = getTexts(52)[0];

                addOptionItem(0, getTexts(30), 6, enabled ? 1 : 0);

                addOptionItem(0, new String[] {
                        getTexts(31)[0] + " " + getTexts(31)[1],
                        getTexts(31)[0] + " " + getTexts(31)[2],
                        getTexts(31)[0] + " " + getTexts(31)[3]
                }, 7, level);
                addItem(0, getLine(32, 0), 393217);
                addItem(0, getTexts(34), 21);
                break;
            }
            case 3: {
                cursorRow = 0;
                titleImage = null;
                title = getTexts(139)[0];
                clearMenuData();
                if (comboComplete && !demoMode && !trialMode) addTextItem(0, "CHEATS", 2293761);

                addItem(0, getTexts(29), 11);
                addOptionItem(0, getTexts(30), 6, enabled ? 1 : 0);
                addItem(0, getTexts(38), 65537);

                if (!hasNitro) addItem(0, getTexts(40), 5);
                addItem(0, getTexts(41), 13);

                initLayout(1, startRow, -5, -5);
                setFontIds(0, 13);
                return;
            }
            case 4: {
                if (lastDirection != 0 && nextScreen != 42) {
                    selectItem(0, 0);
                }
                title = labels2[0];
                addLines(0, getTexts(44));
                initLayout(2, startRow, -5, -5);
                loadHelp();
                clearMenuData();
                title = labels2[0];
                addLines(0, bodyTexts);
                if (nextScreen == 44) {
                    initLayout(2, startRow, -5, 12);
                    setFontIds(0, 27);
                    return;
                }
                initLayout(2, startRow, -10, -5);
                setFontIds(15, 0);
                return;
            }
            // Falls through so screen 6 shares the table list with screen 5 and only adds a title.
            case 6:
                title = getTexts(32)[0];

            case 5: {
                String[][] text = ResourceLoader.loadTable();

                for (int i2 = 0; i2 < text.length; ++i2) {
                    // The row index goes into the upper 16 bits of the item value. Row 2 gives
                    // 0x20011.
                    addItem(0, new String[] {text[i2][0]}, 0x11 | (i2 << 16));
                }

                if (screenId == 5) fadeIn = 257;
                initLayout(1, startRow, screenId == 6 ? -10 : -5, -5);
                if (screenId == 5) {
                    fontLabelA = " ";
                    // startRow must be a valid row of the loaded table.
                    emptyText = text[startRow][1];
                }
                setFontIds(screenId == 6 ? 15 : -1, -1);
                return;
            }
            case 17:
                return;
            case 19: {
                canRepeat = true;

                drawBorder();
                if (lastDirection != 0) {
                    selectItem(0, 0);
                }

                cursorRow = 0;
                title = getTexts(94)[0];
                clearMenuData();

                int initialOption = -1;

                for (int i2 = 0; i2 < getTexts(80).length; ++i2) {
                    int format = 47;
                    // The shift binds after the addition, so the top byte is 32 plus the best
                    // rank. A rank of 1 gives 0x21000000, and a locked level uses 36 in that byte.
                    int color = 32 + bestRanks[3 * i2] << 24;

                    int dif = (bonusIndex >> (i2 * 3)) & 7;
                    if (dif == 0) {
                        // Level still locked
                        color = 0x24000000;
                        format = 29;
                    } else {
                        // Ends as the number of open levels minus one, or -1 if none are open. The
                        // cursor is clamped to 0 afterwards.
                        ++initialOption;
                    }

                    if (unlocked[3 * i2]) {
                        addItem(color | 1, new String[] {getTexts(80)[i2]}, format);
                    } else {
                        addItem(color, new String[] {getTexts(80)[i2]}, format);
                    }
                }
                // The jump to the last open level happens once, and then canScroll is cleared.
                if (canScroll) {
                    canScroll = false;
                    startRow = initialOption;
                }

                iconSlot = 19;
                initLayout(1, startRow, 1966081, -5);
                if (cursor <= 0) cursor = 0;
                setFontIds(15, 13);
                return;
            }
            case 24: {
                if (lastDirection != 0) {
                    selectItem(0, 0);
                }
                // At the end of the run, results are skipped: memory is freed and screen 20 is
                // queued.
                if (gameOver) {
                    collectMemory();
                    gameFinished = true;
                    nextScreen = 20;
                    levelWidth = 0;
                    return;
                }

                iconSlot = 11;
                title = getTexts(107)[0];
                clearMenuData();

                if (boardCols != 33) {
                    setFontIds(0, 26);
                }
                setFontIds(117, 27);
                int count = DCGlobo.racerCounts[levelIndex - 1];
                for (int i1 = 0; i1 < count; i1++) {
                    String time = formatTime(eventLog[i1][1]);

                    String nickname;
                    // Racer 0 is the player and gets the player's own name. Others are looked up
                    // by racer index.
                    if (eventLog[i1][0] == 0) {
                        nickname = getTexts(57)[0];
                    } else {
                        nickname = getTexts(92)[eventLog[i1][0]];
                    }

                    // Points are divided by place using integer division. For example, 100 points
                    // in third place gives 33.
                    addLine(0, (i1 + 1) + "." + nickname + ": " + (DCGlobo.levelPoints[levelIndex - 1] / (i1 + 1)));
                    // Rows past eventCount have no finish time yet.
                    if (i1 >= eventCount) {
                        addLine(0, "   --:--:--");
                    } else {
                        addLine(0, "   " + time);
                    }

                    addLine(0, " ");
                }

                addLine(0, getTexts(65)[0] + ": " + bonusTotal);

                // New record
                if (activeSlot != -1) {
                    editing = true;
                    initLayout(2, 0, 2162689, 1966081);
                } else {
                    initLayout(2, 0, 2162689, 1245185);
                }

                hasBonus = false;
                return;
            }
            case 28:
                return;
            case 29:
                return;
            case 30: {
                if (lastDirection != 0) {
                    selectItem(0, 0);
                }
                cursorRow = 0;
                title = getTexts(82)[0];
                clearMenuData();

                for (int i2 = 0; i2 < getTexts(83).length; ++i2) {
                    int h = 27;
                    int h2;
                    if (bonusTotal >= DCGlobo.bonusThresholds[i2]) {
                        h2 = 0;
                    } else {
                        h2 = 0x24000000;
                        h = 30;
                    }
                    addItem(h2, new String[] {getTexts(83)[i2]}, h);
                }
                int dif = 0;
                for (int i = 0; i < DCGlobo.bonusThresholds.length; ++i) {
                    // Keeps the last index whose threshold bonusTotal meets, or 0 when none is
                    // met.
                    if (bonusTotal >= DCGlobo.bonusThresholds[i]) dif = i;
                }

                initLayout(1, dif, 1, -5);

                if (cursor <= 0) cursor = 0;
                setFontIds(15, 13);
                return;
            }
            case 31: {
                if (lastDirection != 0) {
                    selectItem(0, 0);
                }
                iconSlot = 11;
                title = getTexts(110)[0];
                clearMenuData();
                setFontIds(0, 27);
                if (resultType == 0) {
                    addLines(0, wrapLines(getTexts(-2), screenWidth));
                }
                if (resultType == 1) {
                    addLines(0, wrapLines(getTexts(-2), screenWidth));
                }
                if (paused2) {
                    // getTexts(80) counts from 0 while levelIndex counts from 1, so this names the
                    // level that was just opened.
                    addLines(0, wrapText("- " + getTexts(80)[levelIndex] + " " + getTexts(81)[0], screenWidth));
                }

                if (boostActive) {
                    addLines(0, wrapText(getTexts(79)[0], screenWidth));
                }

                initLayout(2, startRow, -5, 1572865);
                return;
            }
            case 32:
                return;
            case 33: {
                if (lastDirection != 0) {
                    selectItem(0, 0);
                }
                title = getTexts(78)[0];
                clearMenuData();

                for (int i = 0; i < getTexts(108).length; ++i) {
                    labels[i] = getTexts(108)[i];
                    labelIds[i] = DCGlobo.optionIds[i];
                }

                setFontIds(15, 0);
                initLayout(16, startRow, -10, -5);
                return;
            }
            case 34:
            case 35:
                clearMenuData();
                title = "CHEATS";
                if (screenId == 34) {
                    addTextItem(0, "Unlock All", 0x30);
                    // Both cheat screens end at the shared layout after the switch.
                    break;
                }
                addTextItem(0, "Win Race", 0x31);
                break;
            default:
                return;
        }
        initLayout(1, startRow, -10, -5);
        setFontIds(15, 13);
    }

    private void pushScreen() {
        saveHistory(false);
    }

    private void saveHistory(boolean resume) {
        // With resume set, nothing is recorded and only the screen state is restored.
        if (!resume) {
            // cells is a 16-slot ring of screen id and cursor, and entityCount points at the next
            // free slot.
            cells[entityCount][0] = boardRows;
            cells[entityCount][1] = cursor;

            if (++entityCount >= cells.length) {
                entityCount -= cells.length;
            }
        }

        setFontIds(0, 0);
        restoreScreen();
        // Restores the levelWidth that openScreen saved into levelHeight.
        levelWidth = levelHeight;
    }

    private void popScreen() {
        // Steps back two slots, wrapping below zero; for example, 1 becomes 15. Slots never
        // written hold screen 0 at cursor 0.
        entityCount -= 2;
        entityCount = entityCount < 0 ? cells.length + entityCount : entityCount;
        openScreen(cells[entityCount][0], cells[entityCount][1]);
    }
}
