import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {

    public static DCGlobo game;
    public Graphics graphics;

    /* Screen dimensions */
    public static int screenWidth;
    public static int screenHeight;

    public int currentKey;
    public int currentKeyZ;
    public int keyStateW;
    public int lastInputKey;
    public int tempX;
    public int keyRepeat;
    public int keyRepeatW;
    public int brakeInput;
    public int inputRepeat;
    public static int frameCounter;
    public static int stageIndex;
    public static int stateIndex;
    public boolean[] flags = new boolean[50];
    public int menuSelection;
    public boolean gameOver;
    public int focusColumn;
    public int animationTicks;
    public static boolean levelLoaded;
    public boolean exitRequested;
    public int x;
    public boolean enabled;
    public int y;
    public int boxX;
    public int boxY;
    public boolean paused;
    public boolean boostActive;
    public int[] tmpVec;

    public String[] labels = new String[20];

    public int[] labelIds = new int[20];
    public int cursorX;
    public int cursorY;
    public int cursorW;
    public int iconWidth;
    public int[][] positions = new int[16][2];
    public int menuPage;
    public Image splashImage;
    public boolean hasBonus;
    public String[] menuItems;
    public String[] menuTexts;
    public int selectedIndex = -1;
    public int rowCount;
    public int rowOffset;
    public byte[] levelData;
    public String[][] textPages;
    public int scrollRow;
    public int anchorX;
    public int anchorH;
    public boolean active;
    public int scrollBarX;
    public int scrollBarY;
    public int blinkPhase;
    public static boolean firstRun;
    public boolean needsRedraw;
    public String title;
    public int panelX;
    public int itemCount;
    public int panelWidth;
    public int itemHeight;
    public int listX;
    public int listY;
    public int itemWidth;
    public int itemHeight2;
    public int colOffset;
    public static int bonusA;
    public static int bonusB;
    public int borderPad;
    public int textStyle = 0;
    public int savedFontIdA;
    public int savedFontIdB;

    public Image[] frames;
    public int fillColor;
    public int bonusTotal;
    public int clipY;
    public int clipHeight;
    public int fontHeight;
    public byte[] digitFrames;
    public Image digitImage;
    public int colorPhase;
    public int blinkPhase2;

    public int[] entityTypes = new int[8];
    public int[] carSlotIndex = new int[3];
    public int[] carLean = new int[3];
    public int[] carFrame = new int[3];
    public boolean[] carDone = new boolean[3];
    public int[] carPhase = new int[3];
    public int[] carSpin = new int[3];
    public int[] carSpeedTick = new int[3];
    public int crashCount;
    public int pickedY;
    public int bestStreak;
    public boolean pickedFlag;
    public int camSpeed;
    public int camAccel;
    public int[] carBoost = new int[3];
    public int[] carLaneIdx = new int[3];
    public int[] carCooldown = new int[3];
    public static int carSpriteId;
    public static int lapSpriteId;
    public int completedCount;

    public int cameraX;
    public int cameraY;
    public int areaX;
    public int areaY;

    public static final int[] pointsTable;
    public static final int[] bonusTable;
    public static final int[] colorTableC;
    public static final int[] colorTableD;
    public static int[] coordsTable;
    public int cursorIndex;
    public Image buttonImage;
    public byte[] iconData;
    public int animTick;
    public static int nitroLeft;
    public static int ladderCount;
    public int lapsDone;
    public boolean hasNitro;
    public int columnOffset;

    public static boolean[] flagsTable;

    public static int[][] envelopes;
    public static int[][] envelopeCopies;

    public static int[][] gridC;
    public static int[][] gridD;

    public static int[] indexTable;

    private void drawOpponents() {
        setClipArea(0, 0, screenWidth, screenHeight);
        int i;
        for (i = 0; i < 3; i++) {
            int colorIdx;
            // Computed before the lane check but only used for lanes 0 and up. The remainder picks
            // one of 8 colours.
            colorIdx = (carLaneIdx[i] + colorPhase) % 8;
            if (carLaneIdx[i] < 0) {
                continue;
            }
            int slot = carSlotIndex[i];
            int x1 = toPixels(getWorldX(slot)) - cameraX + areaX;
            int y1 = toPixels(getWorldY(slot)) - cameraY + areaY;
            // Index 0 gets no edge arrow. Other cars off the left or right edge are shown as a
            // triangle at that edge.
            if (x1 < 0 && i > 0) {
                graphics.setColor(colorTableC[colorIdx]);
                if (carBoost[i] > 0) {
                    // colorTableD holds three rows of eight colours, cycled by blinkPhase2 while
                    // the car boosts.
                    graphics.setColor(colorTableD[colorIdx + blinkPhase2 % 3 * 8]);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int arrowSize;
                // The arrow shrinks with distance past the edge: 5 at the edge, 3 at 160 px off,
                // never below 2.
                arrowSize = 5 - Math.abs(x1) / 80;
                if (arrowSize < 2) {
                    arrowSize = 2;
                }
                // While the car spins, the arrow is drawn only when blinkPhase2 % 4 is 2 or 3, so
                // it blinks at half duty.
                if (carSpin[i] == 0 || blinkPhase2 % 4 > 1) {
                    graphics.fillTriangle(0, y1, arrowSize << 1, y1 - arrowSize, arrowSize << 1, y1 + arrowSize);
                }
            } else if (x1 > screenWidth && i > 0) {
                graphics.setColor(colorTableC[colorIdx]);
                if (carBoost[i] > 0) {
                    graphics.setColor(colorTableD[colorIdx + blinkPhase2 % 3 * 8]);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int arrowSize;
                arrowSize = 5 - Math.abs(x1 - screenWidth) / 80;
                if (arrowSize < 2) {
                    arrowSize = 2;
                }
                if (carSpin[i] == 0 || blinkPhase2 % 4 > 1) {
                    graphics.fillTriangle(screenWidth, y1, screenWidth - (arrowSize << 1), y1 - arrowSize, screenWidth - (arrowSize << 1), y1 + arrowSize);
                }
            }
            carLean[i] = 2;
            // Speed >> 14 gives the lean step, e.g. 16384 gives 1. The clamp to ±2 keeps carLean
            // within 0..4.
            int lean = getSlotSpeed(slot) >> 14;
            if (lean > 2) {
                lean = 2;
            } else if (lean < (-2)) {
                lean = -2;
            }
            carLean[i] += lean;
            setClipArea(0, 0, screenWidth, screenHeight);
            // colorIdx * 5 + carLean picks one of five lean frames per colour.
            drawFrame(carSpriteId, colorIdx * 5 + carLean[i], x1 - boxX, y1 - boxY);

            int tail = carSlotIndex[i];
            int tailWorldX = getWorldX(tail) - (getSlotSpeed(tail) >> 3);
            // The tail point sits 8192 units (24 px) below the car and behind it by an eighth of
            // its speed.
            int tailWorldY = getWorldY(tail) + 8192;
            int ca = toPixels(tailWorldX) - cameraX + areaX;
            int z = toPixels(tailWorldY) - cameraY + areaY;
            int worldX = getWorldX(carSlotIndex[i]);
            int tailRefX = getWorldX(tail);
            carFrame[i] = 42;
            if (Math.abs(worldX - tailRefX) > 500) {
                int incremento = 1;
                if (Math.abs(worldX - tailRefX) > 1000) {
                    incremento = 2;
                }
                if (worldX < tailRefX) {
                    carFrame[i] -= incremento;
                }
                if (worldX > tailRefX) {
                    carFrame[i] += incremento;
                }
            }
            drawFrame(carSpriteId, carFrame[i], ca - boxX + 0, z - boxY + 0);
            int x2 = toPixels(getWorldX(carSlotIndex[i])) - cameraX;
            int x3 = toPixels(getWorldY(carSlotIndex[i])) - cameraY + areaY;
            if (entityTypes[carLaneIdx[i]] == 3 && carBoost[i] > 0) {
                graphics.setColor(16746496);
            } else if (entityTypes[carLaneIdx[i]] == 2 && carBoost[i] > 0) {
                graphics.setColor(blinkPhase2 % 2 == 0 ? 4243711 : 16777215);
            } else {
                graphics.setColor(0);
            }
            int w;
            for (w = 0; w < 4; w++) {
                graphics.drawLine(ca + DCGlobo.x[w], z - 4, x2 + DCGlobo.y[w], x3 + 4);
            }
            if (i == 0) {
                if (pickedFlag) {
                    drawFrame(lapSpriteId, 36 + blinkPhase2 % 6, x2 - boxX - pageWidth(lapSpriteId, 36), x3 + pageHeight(lapSpriteId, 36));
                    // pickedFlag is consumed on the frame it is drawn, so each set shows for one
                    // frame.
                    pickedFlag = false;
                }
            }
        }
    }

    /* Cria ou reaproveita um slot; ordem de escolha: primeiro slots liberados, depois os de prioridade
     * inferior, na sequencia os da mesma prioridade*/
    private int spawnSlot(int x, int y, int instantValue, int storageSteps, int state) {
        int entry = instantValue;
        int i;
        int i2;
        i = -1;
        i2 = coordsTable.length / 10;
        // Free slots are searched from the front. The two eviction passes below run from the back,
        // so among equal candidates the highest-numbered slot is replaced.
        for (int j = 0; i == -1 && j < i2; j++) {
            if (getSlotState(j) == 1) {
                i = j;
            }
        }
        for (int j = i2 - 1; i == -1 && j >= 0; j--) {
            if (bonusTable[getSlotType(j)] < bonusTable[entry]) {
                i = j;
            }
        }
        for (int j = i2 - 1; i == -1 && j >= 0; j--) {
            if (bonusTable[getSlotType(j)] == bonusTable[entry]) {
                i = j;
            }
        }
        if (i != -1) {
            if (getSlotState(i) != 1) {
                // Evicting a live slot first frees its physics entry, so allocSlot can hand that
                // entry out again.
                releaseSlot(i);
            }
            int j;
            i2 = i * 10;
            for (j = 0; j < 10; j++) {
                // All ten fields start at -1, so a slot that gets no physics entry keeps index -1,
                // which getWorldX, getWorldY and getSlotSpeed read as 0.
                coordsTable[i2 + j] = -1;
            }
            coordsTable[i2 + 9] = 0;
            setSlotState(i, 0);
            setSlotPosX(i, x);
            setSlotPosY(i, y);
            setSlotType(i, instantValue);
            setSlotTimer(i, storageSteps);
            setSlotFlags(i, state);
            setSlotSubtype(i, 0);
            // x is reused, first as the mass from pointsTable for the new type, then as the
            // physics entry index.
            x = pointsTable[getSlotType(i)];
            if ((x = allocSlot(new int[]{getSlotPosX(i), getSlotPosY(i)}, new int[]{0, 0}, x)) != -1) {
                setSlotLane(i, 0);
                setSlotIndex(i, x);
                // Mask -17 clears bit 16 only when a physics entry was obtained. A slot created
                // with flag 16 keeps it if allocation failed.
                setSlotFlags(i, getSlotFlags(i) & -17);
            }
        }
        // Returns -1 when every slot is taken by something of higher priority than the new type.
        return i;
    }

    private void releaseSlot(int entry) {
        setSlotState(entry, 1);
        if ((entry = getSlotIndex(entry)) != -1) {
            // Frees the physics entry for allocSlot. State 1 also makes the slot the first choice
            // in spawnSlot.
            flagsTable[entry] = false;
        }
    }

    private void handleSlotEvent(int n, int i2, int collision) {
        switch (getSlotType(i2)) {
            case 4:
            case 8:
                // The player's touch is ignored once the slot's subtype is 2. For any car, only
                // the first touch counts while carDone is set.
                if (!(n == 0 && getSlotSubtype(i2) == 2) && !carDone[n]) {
                    carDone[n] = true;
                    carPhase[n] = 0;
                    if (n == 0) {
                        setSlotSubtype(i2, 2);
                        setSlotLane(i2, 0);
                    }
                }
                break;
            case 5:
                if (!carDone[n]) {
                    carDone[n] = true;
                    carPhase[n] = 1;
                    releaseSlot(i2);
                }
                break;
            case 6:
                int owner;
                // Skipped for a car whose entity type is 2 while its cooldown runs, and for the
                // car whose slot index is stored in the subtype above bit 8. owner is assigned
                // only when the first test fails.
                if (entityTypes[carLaneIdx[n]] == 2 && carCooldown[n] > 0 || (owner = getSlotSubtype(i2) >> 8) == carSlotIndex[n]) {
                    break;
                }
                spawnSparks(n, collision, i2);
                releaseSlot(i2);
                break;
            case 7:
                if (n == 0 && getSlotSubtype(i2) != 2) {
                    // columnOffset is set to 1024 only when it is -1; any other value is left as
                    // it is.
                    if (hasNitro && columnOffset == -1) {
                        columnOffset = 1024;
                    }
                    boostActive = true;
                    // Subtype 2 marks the item as taken by the player, so it triggers only once.
                    setSlotSubtype(i2, 2);
                    setSlotLane(i2, 0);
                }
                break;
        }

    }

    /* MACROS PARA MANIPULACAO DE SLOTS, VIABILIZANDO TROCA DE VALORES INDIVIDUAIS NO VETOR ESTATICO. */
    private static int getSlotState(int i) {
        // Each slot occupies ten consecutive ints in coordsTable, so i + i * 9 is the slot base i
        // * 10. Field 0 is the state (1 means free), 1 and 2 the position, 3 the type, 4 the
        // timer, 5 the flags, 6 the subtype, 8 the physics entry index and 9 the lane. No accessor
        // here reads field 7.
        return coordsTable[i + i * 9];
    }

    private static void setSlotState(int i, int slotState) {
        coordsTable[i + i * 9] = slotState;
    }


    private static int getSlotPosX(int slotId) {
        return coordsTable[1 + slotId + slotId * 9];
    }

    private static void setSlotPosX(int slotId, int posX) {
        coordsTable[1 + slotId + slotId * 9] = posX;
    }

    private static int getSlotPosY(int slotId) {
        return coordsTable[2 + slotId + slotId * 9];
    }

    private static void setSlotPosY(int slotId, int posY) {
        coordsTable[2 + slotId + slotId * 9] = posY;
    }

    private static int getSlotType(int slotId) {
        return coordsTable[3 + slotId + slotId * 9];
    }

    private static void setSlotType(int i, int type) {
        coordsTable[3 + i + i * 9] = type;
    }

    private static int getSlotTimer(int slotId) {
        return coordsTable[4 + slotId + slotId * 9];
    }

    private static void setSlotTimer(int slotId, int timer) {
        coordsTable[4 + slotId + slotId * 9] = timer;
    }

    private static int getSlotFlags(int slotId) {
        return coordsTable[5 + slotId + slotId * 9];
    }

    private static void setSlotFlags(int slotId, int flags) {
        coordsTable[5 + slotId + slotId * 9] = flags;
    }

    private static int getSlotSubtype(int slotId) {
        return coordsTable[6 + slotId + slotId * 9];
    }

    private static void setSlotSubtype(int slotId, int subtype) {
        coordsTable[6 + slotId + slotId * 9] = subtype;
    }

    private static int getSlotIndex(int slotId) {
        return coordsTable[8 + slotId + slotId * 9];
    }

    private static void setSlotIndex(int slotId, int index) {
        coordsTable[8 + slotId + slotId * 9] = index;
    }

    private static int getSlotLane(int slotId) {
        return coordsTable[9 + slotId + slotId * 9];
    }

    private static void setSlotLane(int slotId, int lane) {
        coordsTable[9 + slotId + slotId * 9] = lane;
    }

    private int getWorldX(int entry) {
        int entry2;
        if ((entry2 = getSlotIndex(entry)) >= 0) {
            return envelopes[entry2][0];
        }
        return 0;
    }

    private int getWorldY(int entry) {
        int entry2;
        if ((entry2 = getSlotIndex(entry)) >= 0) {
            return envelopes[entry2][1];
        }
        return 0;
    }

    private int getSlotSpeed(int x) {
        x = getSlotIndex(x);
        if (x >= 0) {
            return gridC[x][0];
        }
        return 0;
    }

    private int spawnParticle(int subtype, int posX, int storageSteps, int state) {
        // The second and third arguments become the slot position. The type is always 3, the timer
        // 0 and the flags 16, and the given subtype overwrites the cleared one.
        posX = spawnSlot(posX, storageSteps, 3, 0, 16);
        setSlotSubtype(posX, subtype);
        return posX;
    }

    private void spawnSparks(int index, int param, int cell) {
        // Only a car that is not already spinning reacts, so hits during a spin spawn no more
        // particles.
        if (carSpin[index] == 0) {
            int j = 0;
            carSpin[index] = 3072;
            carSpeedTick[index] = 192;
            j = carSlotIndex[index];
            // Pulling the previous position halfway toward the current one halves the velocity the
            // car carries into the next step.
            envelopeCopies[getSlotIndex(j)][0] += (envelopes[getSlotIndex(j)][0] - envelopeCopies[getSlotIndex(j)][0]) / 2;
            envelopeCopies[getSlotIndex(j)][1] += (envelopes[getSlotIndex(j)][1] - envelopeCopies[getSlotIndex(j)][1]) / 2;
            for (int u = 0; u < 10; u++) {
                // Each offset is the difference of two nextRandom(10240) draws, which centres the
                // spread on the car.
                spawnParticle(6, envelopes[getSlotIndex(j)][0] + nextRandom(10240) - nextRandom(10240), envelopes[getSlotIndex(j)][1] + nextRandom(10240) - nextRandom(10240), param);
            }
        }
    }

    private void onCarEvent(int index, boolean critical) {
        // This cooldown is what makes case 6 in handleSlotEvent ignore hits on entity type 2 cars.
        carCooldown[index] = 3500;
        if (index == 0) {
            lapsDone++;
            nitroLeft = 2048;
            if (critical) {
                if (carBoost[index] > 0 && completedCount < 0) {
                    ladderCount++;
                    pickedY++;
                    // The streak jumps from 0 straight to 2, so it never rests at 1.
                    if (pickedY == 1) {
                        pickedY++;
                    }
                    if (bestStreak < pickedY) {
                        bestStreak = pickedY;
                    }
                }
                if (completedCount < 0) {
                    crashCount++;
                }
            }
            camSpeed = 5120;
            camAccel = 2048;
        }

    }

    private void setupScoreList(int screen) {
        drawSpriteFrame(0);
        int n = itemHeight - borderPad, itensVisiveis = itemCount;
        switch (screen) {
            case 7:
                return;

            case 10:
                return;

            case 16:
                iconData = ResourceLoader.loadBytes(65578);
                buttonImage = ResourceLoader.loadImage(65579);
                iconWidth = getFrameWidth(iconData, 27);
                drawSpriteFrame(0);
                textStyle = 18;
                anchorH = fontHeight;
                anchorH += 6;
                itemWidth = panelWidth - 16;
                listX = panelX + 3;
                // Rows that fit are (height - 6) / (fontHeight + 6). Example: height 200 and
                // fontHeight 14 give 194 / 20 = 9 rows, and with 20 labels the scroll bar is
                // enabled. When all labels fit, colOffset is capped at labels.length and no bar is
                // shown.
                colOffset = (n - 6) / anchorH;
                if (colOffset >= labels.length) {
                    colOffset = labels.length;
                } else {
                    active = true;
                }
                itemHeight2 = colOffset * anchorH;
                listY = itensVisiveis + (n - itemHeight2) / 2;
                if (active) {
                    scrollBarX = panelX + panelWidth - 7;
                    scrollBarY = listY;
                    blinkPhase = itemHeight2;
                }
                if (digitImage == null) {
                    digitImage = ResourceLoader.loadImage(65580);
                }
                if (digitFrames == null) {
                    digitFrames = ResourceLoader.loadBytes(65581);
                }
                cursorX = getFrameWidth(digitFrames, 3);
                cursorY = itemWidth - 4 * stringWidth("0") - 7;
                cursorW = cursorX / 2 - getFrameWidth(digitFrames, 2) / 2;
                cursorX += iconWidth + stringWidth(".");
                cursorY += iconWidth / 3;
                cursorW += iconWidth;
                /* Insere a pontuacao atual na posicao que lhe cabe no ranking */
                String[] names = new String[labels.length];
                int[] scores = new int[labels.length];
                cursorIndex = labels.length - 1;
                // Scanning down to 0 leaves cursorIndex at the first row whose score bonusTotal
                // reaches. This only places it correctly if labelIds is in descending order. If no
                // row is reached, it stays at the last row.
                for (int i = labels.length - 2; i >= 0; i--) {
                    if (bonusTotal >= labelIds[i]) {
                        cursorIndex = i;
                    }
                }
                for (int i = 0; i < cursorIndex; i++) {
                    names[i] = labels[i];
                    scores[i] = DCGlobo.defaultScores[i];
                }
                // Rows from cursorIndex on move down one place and the last row drops off. The new
                // row takes the last name, and scores are copied from DCGlobo.defaultScores rather
                // than labelIds.
                names[cursorIndex] = labels[labels.length - 1];
                scores[cursorIndex] = DCGlobo.defaultScores[labels.length - 1];
                for (int i = cursorIndex + 1; i < labels.length; i++) {
                    names[i] = labels[i - 1];
                    scores[i] = DCGlobo.defaultScores[i - 1];
                }
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = names[i];
                    labelIds[i] = scores[i];
                }
                // Starts the view at the new row, or at the last full page when the new row lies
                // within the final colOffset rows.
                if (colOffset + cursorIndex >= labels.length) {
                    scrollRow = labels.length - colOffset;
                    return;
                }
                scrollRow = cursorIndex;
                break;

        }

    }

    private boolean handleKey(int n) {
        switch (n) {
            case 16:
                needsRedraw = true;
                animTick++;
                // Each direction acts only while keyRepeat or brakeInput is 0. The method returns
                // true only after setting anchorX.
                if (currentKey > 0 && keyRepeat == 0) {
                    anchorX = bonusB;
                    return true;
                }

                if (currentKey < 0 && keyRepeat == 0) {
                    if (hasBonus) {
                        anchorX = bonusA;
                        return true;
                    }

                    leaveLevel();
                    playEffect(24);
                    animTick = 104;
                }

                if (currentKeyZ < 0 && brakeInput == 0) {
                    if (scrollRow > 0) {
                        scrollRow--;
                        needsRedraw = true;
                    }

                }

                if (currentKeyZ > 0 && brakeInput == 0) {
                    // scrollRow stays between 0 and labels.length - colOffset, which keeps
                    // scrollRow + i inside labels in paintScoreList.
                    if (scrollRow < labels.length - colOffset) {
                        scrollRow++;
                        needsRedraw = true;
                    }

                }

        }

        return false;
    }

    private void paintScoreList(int screen) {
        drawSpriteFrame(0);
        int itemScroll = itemCount;
        int itensVal = screenHeight - itemCount;
        switch (screen) {
            case 7:
                return;

            case 10:
                return;

            case 16:
                drawPanel(itemScroll, itensVal, 13374484, 9309196, 9309196);
                setClipRect(listX, listY, itemWidth, itemHeight2);
                drawSpriteFrame(0);
                // The new row blinks: it is drawn on 4 of every 8 ticks and shows bonusTotal in
                // place of a stored score.
                boolean flag = animTick % 8 < 4;
                for (int i = 0; i < colOffset; i++) {
                    int i3 = i * anchorH * 1;
                    if (i == cursorIndex - scrollRow) {
                        if (flag) {
                            if (buttonImage != null) {
                                drawGlyph(buttonImage, 0, 0 + i3, 27, 24576, iconData);
                            }
                            // Ranks below 10 get a trailing space.
                            if (scrollRow + i + 1 < 10) {
                                showText((new StringBuffer()).append("").append(scrollRow + i + 1).append(" ").toString(), cursorW - fontHeight / 2 - 0, i3, fillColor, colOffset == 1 ? 2 : 0);
                            } else {
                                showText((new StringBuffer()).append(scrollRow + i + 1).append("").toString(), cursorW - fontHeight / 2 - 0 + 0, i3, fillColor, colOffset == 1 ? 2 : 0);
                            }
                            showText(labels[scrollRow + i], 1 + cursorX, i3, fillColor, colOffset == 1 ? 2 : 0);
                            showText((new StringBuffer()).append("").append(bonusTotal).toString(), -1, i3, fillColor, colOffset == 1 ? 2 : 1);
                        }
                        continue;
                    }
                    if (scrollRow + i + 1 < 10) {
                        showText((new StringBuffer()).append("").append(scrollRow + i + 1).append(" ").toString(), cursorW - fontHeight / 2 - 0, i3, fillColor, colOffset == 1 ? 2 : 0);
                    } else {
                        showText((new StringBuffer()).append(scrollRow + i + 1).append("").toString(), cursorW - fontHeight / 2 - 0 + 0, i3, fillColor, colOffset == 1 ? 2 : 0);
                    }
                    showText(labels[scrollRow + i], 1 + cursorX, i3, fillColor, colOffset == 1 ? 2 : 0);
                    showText((new StringBuffer()).append("").append(labelIds[scrollRow + i]).toString(), -1, i3, fillColor, colOffset == 1 ? 2 : 1);
                }

                if (active) {
                    drawBubble(scrollRow, labels.length - colOffset, scrollBarX, scrollBarY, blinkPhase, labels.length);
                }
                break;
        }
    }

    private void resetLevel() {
        setFontIds(savedFontIdA, savedFontIdB);
        System.gc();
        levelLoaded = true;
        resetContentBounds();
    }

    /* Zera posicoes, velocidades e aceleracoes e deixa todos os slots disponiveis. */
    private static void resetSlots() {
        // 64 matches the physics entry count used by allocSlot and stepSlots. Every mass resets to
        // 1.
        for (int i = 0; i < 64; i++) {
            flagsTable[i] = false;
            for (int j = 0; j < 2; j++) {
                envelopes[i][j] = 0;
                envelopeCopies[i][j] = 0;
                gridC[i][j] = 0;
                gridD[i][j] = 0;
            }

            indexTable[i] = 1;
        }

    }

    /* Retorna um slot disponivel, com a posicao e a velocidade iniciais passadas
    * @param currentEnvelope: posicao inicial
    * @param lastPositionEnvelope: velocidade inicial
    * @param massa: fator aplicado as aceleracoes do slot
    * @return Valor do slot, -1 se nao houver um livre.*/
    private static int allocSlot(int[] currentEnvelope, int[] lastPositionEnvelope, int massa) {
        int i = -1;
        for (int j = 0; j < 64 && i == -1; j++) {
            if (!flagsTable[j]) {
                i = j;
            }
        }

        if (i != -1) {
            flagsTable[i] = true;
            envelopes[i][0] = currentEnvelope[0];
            envelopes[i][1] = currentEnvelope[1];
            envelopeCopies[i][0] = currentEnvelope[0];
            envelopeCopies[i][1] = currentEnvelope[1];
            // The starting velocity only fills gridC. Because envelopeCopies equals the position,
            // the first stepSlots moves the entry by its acceleration alone.
            gridC[i][0] = lastPositionEnvelope[0];
            gridC[i][1] = lastPositionEnvelope[1];
            gridD[i][0] = gridD[i][1] = 0;
            indexTable[i] = massa;
        }
        return i;
    }

    /* Da o passo fisico de todos os slots ativos, a partir da posicao anterior e da aceleracao acumulada.
    * @param time: divisor da velocidade calculada
    * @param drag: escala da aceleracao */
    private static void stepSlots(int time, int drag) {
        for (int i = 0; i < 64; i++) {
            if (flagsTable[i]) {
                int prevX = envelopes[i][0];
                int prevY = envelopes[i][1];
                int tmp[] = new int[]{0, 0};
                scaleVector(tmp, gridD[i], indexTable[i]);
                scaleVector(tmp, tmp, drag);
                addVectors(envelopes[i], envelopes[i], tmp);
                // The carried motion is prevX minus the old previous position, both read before
                // this step changed anything. envelopeCopies may only be overwritten after this
                // line.
                addVectors(envelopes[i], envelopes[i], new int[]{prevX - envelopeCopies[i][0], prevY - envelopeCopies[i][1]});
                envelopeCopies[i][0] = prevX;
                envelopeCopies[i][1] = prevY;
                // gridC is only a derived velocity for getSlotSpeed and computeDrag. The step
                // never reads it, so writing it does not move the entry.
                subtractVectors(gridC[i], envelopes[i], envelopeCopies[i]);
                divideVector(gridC[i], gridC[i], time);
                // The accumulated acceleration is cleared every step, so addAccel has to be called
                // again each frame for a lasting force.
                gridD[i][0] = 0;
                gridD[i][1] = 0;
            }
        }
    }

    /*Calcula o 'drag' do slot: a velocidade negada, escalada por drag / 1024.
    * A conta eh inteira, logo, se a velocidade for pequena, obtem-se 0. */
    private static void computeDrag(int[] dest, int index, int drag) {
        // The product is formed in long before the shift, so a large speed times drag cannot
        // overflow int. Example: speed 3000 and drag 512 give -(1536000 >> 10) = -1500. The shift
        // rounds down, so speed -1 with drag 512 gives +1 rather than 0.
        long result[] = new long[]{-(gridC[index][0] * (long) drag >> 10), -(gridC[index][1] * (long) drag >> 10)};
        dest[0] = (int) result[0];
        dest[1] = (int) result[1];
    }

    /* Aplica uma forca sobre o slot, deslocando a sua posicao anterior.
    * @param index - Slot.
    * @param force - Vetor forca.
    * @param drag - Multiplicador final. */
    private static void applyForce(int index, int[] force, int drag) {
        int[] tmp = new int[]{0, 0};
        scaleVector(tmp, force, indexTable[index]);
        scaleVector(tmp, tmp, drag);
        // Moving the previous position against the force widens the position difference, so the
        // next stepSlots carries the push as a one-off velocity change.
        addVectors(envelopeCopies[index], envelopeCopies[index], new int[]{-tmp[0], -tmp[1]});
    }

    private static void addAccel(int index, int[] accel) {
        addVectors(gridD[index], gridD[index], accel);
    }

    private static int toPixels(int x) {
        long tmp = x >> 2;
        // Converts world units to pixels as x / 4 * 12 / 1024, about 3 pixels per 1024 units; 8192
        // gives 24. The long arithmetic keeps large coordinates from overflowing.
        return (int) ((tmp << 3) + (tmp << 2) >> 10);
    }

    private static String formatTime(int time) {
        // time counts 1/1024 seconds. Example: 64000 is 62 s plus 512, giving "01:02:51".
        int min = (time >> 10) / 60;
        int sec = (time >> 10) % 60;
        int centis = (time - ((min * 60) + sec << 10)) / 10;
        String minS = (new StringBuffer()).append("").append(min).toString();
        String secS = (new StringBuffer()).append("").append(sec).toString();
        String mills = (new StringBuffer()).append("").append(centis).toString();

        if (minS.length() < 2) {
            minS = (new StringBuffer()).append("0").append(minS).toString();
        }

        if (secS.length() < 2) {
            secS = (new StringBuffer()).append("0").append(secS).toString();
        }

        if (mills.length() < 2) {
            mills = (new StringBuffer()).append("0").append(mills).toString();
        }

        return (new StringBuffer()).append(minS).append(":").append(secS).append(":").append(mills).toString();
    }

    private void paintTimerBar() {
        drawPanel(0, screenHeight - 1, 13374484, 9309196, 9309196);
        // animationTicks is clamped to focusColumn. Once it gets there, the text switches to the
        // second message.
        if (animationTicks >= focusColumn) {
            animationTicks = focusColumn;
            drawPanel(0, screenHeight - 1, 13374484, 9309196, 9309196);
        }
        drawSpriteFrame(0);

        int textHeight = fontHeight * 2;
        int currentAreaY = (screenHeight - fontHeight * 2 - 0 - 3 - 0 - textHeight) / 2;
        drawSpriteFrame(0);
        setClipRect(0, fontHeight + currentAreaY, screenWidth, fontHeight * 2);
        if (animationTicks < focusColumn) {
            drawText(splitLines(43), 0, -fontHeight, 0xffffff, 6);
        } else {
            String[] lines;
            lines = splitLines(97);
            lines = splitAllLines(lines, screenWidth - 6);

            drawText(lines, 0, -fontHeight, 0xffffff, 6);
        }

        if (focusColumn != 0) {
            int colorFill = 16774548;
            int colorBg = 9309196;
            int currentX = (screenWidth - 86) / 2;
            int barWidth = 86;
            int barHeight = 3;
            int currentY = (clipY + clipHeight - barHeight - 0);
            // The post-increment advances the bar one tick per paint. When focusColumn is 0, no
            // bar is drawn.
            int right = scaleValue(animationTicks++, focusColumn, barWidth);
            fillRect(colorBg, currentX, currentY, barWidth, barHeight);
            fillRect(colorFill, currentX, currentY, right, barHeight);
            drawRectOutline(colorBg, currentX - 2, currentY - 2, barWidth + 4, barHeight + 4);
        }
    }

    /* Move o deslocamento [3] na direcao [2] entre 0 e -([1] - [0]), pausando 25 ticks ([4]) em cada ponta. */
    private static boolean tickOscillator(int[] osc, boolean reset) {
        // A null oscillator returns false and changes nothing.
        if (osc == null) {
            return false;
        } else if (osc[0] < osc[1]) {
            if (osc[4] > 0) {
                osc[4]--;
                return false;
            } else {
                osc[3] += osc[2];
                // The turn at the top fires only when the offset equals 0 exactly, so the step
                // must be ±1 and start downward from 0. Example: osc[0] = 0 and osc[1] = 40 run
                // from 0 to -41 and back, pausing 25 ticks at each end.
                if (osc[3] == 0) {
                    osc[2] = -1;
                    osc[4] = 25;
                } else if (osc[3] < -(osc[1] - osc[0])) {
                    osc[2] = 1;
                    osc[4] = 25;
                }

                return true;
            }
        } else {
            // When there is no room to move (osc[0] >= osc[1]), the offset is parked at half of
            // osc[0] - osc[1] if reset is true, else at 0. False means nothing moved.
            osc[3] = (reset ? (osc[0] - osc[1]) / 2 : 0);
            return false;
        }
    }

}
