import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static DCGlobo game;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int focusIndex2;
    public int actionKey;
    public int cameraX;
    public int cameraY;
    public int keyStateW;
    public int keyRepeat;
    public int lapCount;
    public int brakeInput;
    public int keyMode;
    public static int originX;
    public static int originY;
    public boolean[] flags = new boolean[50];
    public int focusRow;
    public boolean gameOver;
    public Image backgroundImage;
    public boolean exitRequested;
    public static int hudMode;
    public static int halfTile;
    public boolean dirty;
    public boolean boostActive;
    public int frameIndex;
    public int[] angles;
    public int[] offsetsY;
    public int[] labelIds = new int[20];
    public int entityCount = 0;
    public int[][] cells = new int[16][2];
    public int boardRows;
    public int boardCols;
    public boolean hasBonus;
    public String[] labels2;
    public String[] bodyTexts;
    public byte[] spriteData;
    public Image spriteSheet;
    public int fillColor;
    public boolean[] unlocked;
    public int levelIndex;
    public int blinkPhase2;
    public int lastCursor;
    public int cameraLimit;
    public int[] entityTypes = new int[8];
    public int[] carSlotIndex = new int[3];
    public int[] headings = new int[3];
    public int[] carSpin = new int[3];
    public int[] carSpeedTick = new int[3];
    public int pickedIndex;
    public boolean[] enabledA = new boolean[3];
    public boolean[] boosting = new boolean[3];
    public int[] delayA = new int[3];
    public int camSpeed;
    public int camAccel;
    public int[] carBoost = new int[3];
    public int[] speedB = new int[3];
    public int[] carLaneIdx = new int[3];
    public int[] offsetsA;
    public int[] curTiles;
    public int[] levelCounts;
    public int colCount;
    public int[][] eventLog;
    public int eventCount;
    public int matrixCol;
    public int matrixWeight;
    public int[] carCooldown = new int[3];
    public int[] hitsB = new int[3];
    public int currentSprite = 0;
    public static int lapSpriteId;
    public static int eventTime;
    public int completedCount;
    public int columns;
    public int mapRows;
    public int viewX;
    public int viewY;
    public int areaX;
    public int areaY;
    public static final int[] spriteIndexTable;
    public static final int[] colorTable;
    public static final int[] colorTableB;
    public static int[] coordsTable;
    public static boolean firstFrame;
    public static int maxTileRow;
    public boolean drawBorder;
    public boolean drawCaret;
    public static int bombCount;
    public static int doorCount;
    public boolean isCutscene;
    public boolean hasNitro;
    public static int[][] envelopes;
    public static int[][] envelopeCopies;
    public static int[][] gridC;

    /**
     * Resets the entity table to count slots of 10 ints each, every slot in state 1 with slot
     * index -1, and sets firstFrame so the next update scans the map from tile column 0.
     */
    private void initEntities(int count) {
        clearEntities();
        coordsTable = new int[count * 10];
        for (int index = 0; index < count; index++) {
            setSlotState(index, 1);
            setSlotIndex(index, -1);
        }
        firstFrame = true;
    }

    private static void clearEntities() {
        coordsTable = null;
    }

    /**
     * Advances every live entity by ticks. Live means state 0 and a slot index other than -1. Map
     * tiles are turned into entities lazily, only as the leading car nears them.
     */
    private void updateEntities(int ticks) {
        int count = coordsTable.length / 10;
        int spare = 0;
        // On the first frame, tile columns 0 to 5 are scanned over all map rows. Later frames only
        // scan the newly reached columns.
        if (firstFrame) {
            maxTileRow = 6;
            drawTileSprites(0, 0, maxTileRow, mapRows, ticks);
        } else {
            int frontSlot = -1;
            int backSlot = -1;
            int frontX = -1;
            int backX = -1;
            for (int c = 0; c < 3; c++) {
                if (carLaneIdx[c] != -1) {
                    // Among cars with a lane other than -1, this finds the largest and smallest
                    // world x. If no car qualifies, backX stays -1.
                    if (frontSlot == -1 || getWorldX(carSlotIndex[c]) > frontX) {
                        frontSlot = carSlotIndex[c];
                        frontX = getWorldX(carSlotIndex[c]);
                    }
                    if (backSlot == -1 || getWorldX(carSlotIndex[c]) < backX) {
                        backSlot = carSlotIndex[c];
                        backX = getWorldX(carSlotIndex[c]);
                    }
                }
            }
            for (int c = 0; c < count; c++) {
                // Releases idle entities that are more than 28672 units (1.75 tile columns of
                // 16384) behind the rearmost car, unless flag bit 2 is set.
                if (getSlotState(c) == 0 && (getSlotFlags(c) & 2) == 0 && getWorldX(c) < backX - 28672) {
                    releaseSlot(c);
                }
            }
            int newTile;
            // This parses as (frontX + 102400) >> 14, giving the tile column 6.25 columns ahead of
            // the leader. For example, frontX 200000 gives 302400 >> 14 = 18, so columns
            // maxTileRow to 17 are scanned once and never again.
            if ((newTile = frontX + 102400 >> 14) > maxTileRow) {
                drawTileSprites(maxTileRow, 0, newTile, mapRows, ticks);
                maxTileRow = newTile;
            }
        }
        firstFrame = false;
        // Car collisions and car updates run before the entity loop below, so that loop sees this
        // frame's car positions.
        resolveCollisions(ticks);
        for (int ent = 0; ent < count; ent++) {
            int slot;
            if (getSlotState(ent) == 0 && (slot = getSlotIndex(ent)) != -1) {
                int acted = 0;
                switch (getSlotTimer(ent)) {
                    case 1: {
                        acted = 1;
                        // The low 8 bits of the subtype are used as an entity index, and the push
                        // is steered toward that entity's y.
                        int kind = getSlotSubtype(ent) & 0xff;
                        long push;
                        if (getSlotLane(ent) > 5120) {
                            push = 5120L;
                        } else if (getWorldY(kind) > getWorldY(ent)) {
                            push = 5120L;
                        } else {
                            push = -5120L;
                        }
                        if (getSlotLane(ent) > 15360) {
                            releaseSlot(ent);
                        }
                        addAccel(slot, new int[]{20480, (int) push});
                        final int sx = toPixels(getWorldX(ent)) - viewX + areaX;
                        int sy;
                        // A particle is spawned only while the entity is on screen, with a 25
                        // pixel margin left and right.
                        if ((sy = toPixels(getWorldY(ent)) - viewY + areaY) > 0 && sy < screenHeight && sx > -25 && sx < screenWidth + 25) {
                            spawnParticle(1, getWorldX(ent), getWorldY(ent), ticks);
                        }
                        break;
                    }
                    case 2: {
                        acted = 1;
                        int kind = getSlotSubtype(ent) & 0xff;
                        long push;
                        if (getSlotLane(ent) > 3072) {
                            push = 5120L;
                        } else if (getWorldY(kind) > getWorldY(ent)) {
                            push = 12800L;
                        } else {
                            push = -12800L;
                        }
                        if (getSlotLane(ent) > 15360) {
                            releaseSlot(ent);
                        }
                        addAccel(slot, new int[]{25600, (int) push});
                        final int sx = toPixels(getWorldX(ent)) - viewX + areaX;
                        int sy;
                        if ((sy = toPixels(getWorldY(ent)) - viewY + areaY) > 0 && sy < screenHeight && sx > -25 && sx < screenWidth + 25) {
                            spawnParticle(1, getWorldX(ent), getWorldY(ent), ticks);
                        }
                        break;
                    }
                    default:
                        break;
                }
                switch (getSlotType(ent)) {
                    case 3: {
                        acted = 1;
                        // Type 3 entities are released once their lane value exceeds the
                        // per-subtype limit in colorTableB.
                        if (getSlotLane(ent) > colorTableB[getSlotSubtype(ent)]) {
                            releaseSlot(ent);
                        }
                        break;
                    }
                    case 4: {
                        acted = 1;
                        break;
                    }
                    case 5: {
                        acted = 1;
                        break;
                    }
                    default:
                        break;
                }
                if (acted != 0) {
                    int[] accel;
                    computeDrag(accel = new int[2], slot, spriteIndexTable[getSlotType(ent)]);
                    addAccel(slot, accel);
                }
                // Field 9 of the slot accumulates elapsed ticks for every live entity.
                coordsTable[ent * 10 + 9] += ticks;
            }
        }
        // Counts down by elapsed ticks and is clamped at 0.
        bombCount -= ticks;
        if (bombCount < 0) {
            bombCount = 0;
        }
    }

    private void drawTileSprites(int fromX, int fromY, int toX, int toY, int ticks) {
        for (int ty = fromY; ty < toY; ty++) {
            for (int tx = fromX; tx < toX; tx++) {
                // Precedence makes this ((tx << 4) + 2) << 10. For example, tx 3 gives 50 * 1024 =
                // 51200. py works the same way with rows of 4, so ty 1 gives 6144.
                final int px = (tx << 4) + 2 << 10;
                final int py = (ty << 2) + 2 << 10;
                switch (getMapTile(tx, ty, 0)) {
                    case 70: {
                        spawnSlot(px, py, 4, 0, 8);
                        break;
                    }
                    case 71: {
                        spawnSlot(px, py, 5, 0, 8);
                        break;
                    }
                    case 74:
                    case 75:
                    case 76: {
                        // Tiles 74, 75 and 76 spawn only in column groups 0, 1 and 2 of width
                        // columns, and only while the unlocked entry for this level and cursor is
                        // false. For example, with columns 10, tile 75 at tx 12 gives 12 / 10 = 1,
                        // so it spawns.
                        if (unlocked[(levelIndex - 1) * 3 + lastCursor] || tx / columns != getMapTile(tx, ty, 0) - 74) {
                            break;
                        }
                        spawnSlot(px, py, 7, 0, 8);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Tests each unordered car pair once. Car first is updated only after all of its pairs with
     * higher-index cars are resolved, so car 0 moves before cars 1 and 2 are compared.
     */
    private void resolveCollisions(int ticks) {
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 3; second++) {
                if (carLaneIdx[first] >= 0 && carLaneIdx[second] >= 0) {
                    final long dx = getWorldX(carSlotIndex[first]) - getWorldX(carSlotIndex[second]);
                    final long dy = getWorldY(carSlotIndex[first]) - getWorldY(carSlotIndex[second]);
                    final long distSq = dx * dx + dy * dy;
                    final int cursorFlag = (lastCursor == 1) ? 1 : 0;
                    // 67108864 is 8192 squared, so the pair counts as touching within 8192 world
                    // units.
                    if (distSq < 67108864L) {
                        // Only the lower-index car of the pair is tested for the type 3 boost
                        // case.
                        if (entityTypes[carLaneIdx[first]] == 3 && carBoost[first] > 0) {
                            if (!drawBorder && cursorFlag == 0) {
                                onCarEvent(first, false);
                            }
                            spawnSparks(second, ticks, -1);
                        } else if ((entityTypes[carLaneIdx[first]] == 2 && carCooldown[first] > 0) || (entityTypes[carLaneIdx[second]] == 2 && carCooldown[second] > 0)) {
                            if (entityTypes[carLaneIdx[first]] == 2 && carCooldown[first] > 0) {
                                carCooldown[first] += ticks;
                            } else if (!drawBorder && entityTypes[carLaneIdx[second]] == 2 && carCooldown[second] > 0) {
                                carCooldown[second] += ticks;
                            }
                        } else {
                            if (carSpin[first] > 0) {
                                carSpin[first] += ticks;
                            }
                            if (carSpin[second] > 0) {
                                carSpin[second] += ticks;
                            }
                            if (carSpin[first] <= 0 && carSpin[second] <= 0) {
                                final long[] normal;
                                (normal = new long[2])[0] = dx;
                                normal[1] = dy;
                                int len;
                                // A zero length means the cars coincide. It is forced to 1 to
                                // avoid dividing by zero.
                                if ((len = approxLength(new int[]{(int) normal[0], (int) normal[1]})) == 0) {
                                    len = 1;
                                }
                                // Scales the separation vector to a length of about 307200. dx is
                                // first minus second, so the first car is pushed away from the
                                // second and the second the opposite way.
                                normal[0] *= 307200L;
                                normal[1] *= 307200L;
                                normal[0] /= len;
                                normal[1] /= len;
                                applyForce(getSlotIndex(carSlotIndex[second]), new int[]{(int) -normal[0], (int) -normal[1]}, ticks);
                                applyForce(getSlotIndex(carSlotIndex[first]), new int[]{(int) normal[0], (int) normal[1]}, ticks);
                                // A hit caps delayA at 256. When car 0 is involved, the camera is
                                // also kicked.
                                if (delayA[first] > 256) {
                                    delayA[first] = 256;
                                    if (first == 0) {
                                        camSpeed = -2048;
                                        camAccel = 2048;
                                    }
                                }
                                if (delayA[second] > 256) {
                                    delayA[second] = 256;
                                    if (second == 0) {
                                        camSpeed = -2048;
                                        camAccel = 2048;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (carLaneIdx[first] >= 0) {
                updateShip(first, ticks);
            }
        }
    }

    private void updateShip(int car, int ticks) {
        int carEntity;
        final int slot = getSlotIndex(carEntity = carSlotIndex[car]);
        if (!drawBorder && !drawCaret && !hasNitro && !isCutscene) {
            // Records each entry t whose value crossed cameraLimit since the last call, then
            // stores the current value. Each crossing is logged once. eventLog must have room for
            // every entry logged.
            for (int t = 1; t < DCGlobo.levelEntryCounts[levelIndex - 1]; t++) {
                if (offsetsA[t] <= cameraLimit && curTiles[t] > cameraLimit) {
                    eventLog[eventCount][0] = t;
                    eventLog[eventCount][1] = eventTime;
                    eventCount++;
                }
                offsetsA[t] = curTiles[t];
            }
            // completedCount of -1 marks this block as not yet run. Setting it to 0 makes it run
            // only once.
            if (completedCount == -1 && getWorldX(carSlotIndex[0]) > cameraLimit) {
                setFontIds(0, 0);
                eventLog[eventCount][0] = 0;
                eventLog[eventCount][1] = eventTime;
                matrixCol = eventCount;
                eventCount++;
                completedCount = 0;
                setFontIds(0, 0);
                // The +1 keeps the divisor non-zero when levelCounts[0] is 0. For example, a score
                // of 1000 with 3 gives 250.
                matrixWeight = DCGlobo.levelScores[levelIndex - 1] / (levelCounts[0] + 1);
                colCount = levelCounts[0];
                if (colCount < 3) {
                    selectItem(2, 1);
                } else {
                    selectItem(3, 1);
                }
            }
        }
        // 133120 + 33280 = 166400. Multiplied by the bracketed sum, this stays within int only
        // while the sum is below about 12905. The usual 1024 + 256 + 1024 = 2304 gives 383385600.
        final int scale = 133120 + (133120 >> 2);
        int thrust = sinLookup(headings[car] - 64) * 327680 >> 10;
        int force;
        if (car == 0) {
            if (carBoost[car] > 0) {
                force = scale * (delayA[car] + carBoost[car] + speedB[car] + ((entityTypes[carLaneIdx[car]] == 4) ? 1024 : 0));
            } else {
                force = scale * (delayA[car] + 256 + speedB[car] + ((entityTypes[carLaneIdx[car]] == 4) ? 1024 : 0));
            }
        } else {
            force = scale * (delayA[car] + (carBoost[car] >> 1) + speedB[car] + ((entityTypes[carLaneIdx[car]] == 4) ? 1024 : 0));
        }
        int targetZ = 0;
        if (!drawBorder && car != 0) {
            if (levelCounts[carLaneIdx[car]] < levelCounts[0]) {
                // Precedence makes these 1 << (2 + n) and 1 << (7 + n). For example, n = 1 gives a
                // target of -8 or 256.
                targetZ = -(1 << 2 + levelCounts[carLaneIdx[car]]);
            } else if (levelCounts[carLaneIdx[car]] < pickedIndex) {
                targetZ = 1 << 7 + levelCounts[carLaneIdx[car]];
            } else {
                targetZ = -512;
            }
        }
        // Moves speedB toward targetZ by at most 16 per call without overshooting.
        if (speedB[car] > targetZ) {
            speedB[car] -= 16;
            if (speedB[car] < targetZ) {
                speedB[car] = targetZ;
            }
        } else if (speedB[car] < targetZ) {
            speedB[car] += 16;
            if (speedB[car] > targetZ) {
                speedB[car] = targetZ;
            }
        }
        if (hitsB[car] > 0) {
            force = 0;
            thrust = 0;
        }
        addAccel(getSlotIndex(carEntity), new int[]{force >> 10, thrust << 1});
        // Vertical limits are 7680 and 40960. At either limit the y velocity is reversed and y is
        // placed one step of the new velocity inside. For example, velocity 2048 over 50 ticks
        // moves 2048 * 50 >> 10 = 100 units.
        if (getWorldY(carEntity) <= 7680) {
            int n = 0;
            gridC[slot][1] = -gridC[slot][1];
            envelopeCopies[slot][1] = 7680;
            final long n2 = 7680 + (gridC[slot][1] * ticks >> 10);
            n = (int) n2;
            envelopes[slot][1] = n;
        } else if (getWorldY(carEntity) >= 40960) {
            gridC[slot][1] = -gridC[slot][1];
            envelopeCopies[slot][1] = 40960;
            final long n3 = 40960 + (gridC[slot][1] * ticks >> 10);
            int n = (int) n3;
            envelopes[slot][1] = n;
            if (car == 0) {
                delayA[car] = 512;
                camSpeed = -6144;
                camAccel = 2048;
            }
        }
        int inFlight;
        // At y 34816 or below it, car 0 throws particles from y 52224. There are 2 particles while
        // carCooldown is active, otherwise 1. The upward spread is (2 + shots / 2) << 10, which
        // gives 2048 or 3072.
        if (car == 0 && (inFlight = (getWorldY(carEntity) >= 34816 ? 1 : 0)) != 0) {
            int shots = 1;
            if (carCooldown[0] > 0) {
                shots = 2;
            }
            for (int shot = 0; shot < shots; ++shot) {
                int particle;
                applyForce(particle = spawnParticle(8, envelopes[getSlotIndex(carSlotIndex[0])][0] - 768 + nextRandom(1024), 52224, hudMode), new int[]{nextRandom(1024) - nextRandom(3072), -nextRandom(2 + (shots >> 1) << 10)}, hudMode);
            }
        }
        final int entities = coordsTable.length / 10;
        for (int e = 0; e < entities; ++e) {
            if (getSlotState(e) == 0 && getSlotIndex(e) != -1) {
                final long hit = 0L;
                if ((getSlotFlags(e) & 8) != 0x0) {
                    long dx = getWorldX(carEntity) - getWorldX(e);
                    long dy = getWorldY(carEntity) - getWorldY(e);
                    final long distA = dx * dx + dy * dy;
                    // 37748736 is 6144 squared. The second circle is offset by 2048 in x and -6144
                    // in y. An entity inside both circles gets handleSlotEvent twice in one call.
                    if (distA < 37748736L) {
                        handleSlotEvent(car, e, ticks);
                    }
                    dx = getWorldX(carEntity) - getWorldX(e) - 2048;
                    dy = getWorldY(carEntity) - getWorldY(e) + 6144;
                    final long distB = dx * dx + dy * dy;
                    if (distB < 37748736L) {
                        handleSlotEvent(car, e, ticks);
                    }
                }
            }
        }
        int[] accel;
        computeDrag(accel = new int[2], slot, spriteIndexTable[getSlotType(carEntity)]);
        // Drag on y is quadrupled when the car is neither enabled nor boosting.
        if (!enabledA[car] && !boosting[car]) {
            accel[1] <<= 2;
        }
        addAccel(slot, accel);
        // delayA relaxes toward 1024 by 64 per call, not per tick.
        if (delayA[car] > 1024) {
            delayA[car] -= 64;
            if (delayA[car] < 1024) {
                delayA[car] = 1024;
            }
        } else if (delayA[car] < 1024) {
            delayA[car] += 64;
            if (delayA[car] > 1024) {
                delayA[car] = 1024;
            }
        }
        carSpin[car] -= ticks;
        if (carSpin[car] < 0) {
            carSpin[car] = 0;
        }
        carSpeedTick[car] -= ticks;
        if (carSpeedTick[car] < 0) {
            carSpeedTick[car] = 0;
        }
        if (car == 0) {
            final int carSlotIdx = getSlotIndex(carSlotIndex[car]);
            final int envX = envelopes[carSlotIdx][0];
            final int envCopyX = envelopeCopies[carSlotIdx][0];
            // cellSize is columns column-widths. For example, columns 4 gives 65536. When the two
            // x values fall in different cells, doorCount is set. columns must not be 0.
            final int cellSize = columns << 14;
            if (envX / cellSize != envCopyX / cellSize) {
                doorCount = 3072;
            }
        }
    }

    private void paintEntities() {
        final int count = coordsTable.length / 10;
        int e = 0;
        drawOpponents();
        for (; e < count; ++e) {
            if (getSlotState(e) != 0 || getSlotIndex(e) == -1) {
                continue;
            }
            // The clip is reset for every entity because several branches below narrow it.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            final int sx = toPixels(getWorldX(e)) - viewX + areaX;
            final int sy = toPixels(getWorldY(e)) - viewY + areaY;
            switch (getSlotType(e)) {
                case 2: {
                    setClipRect(sx - 50, sy - 50, 100, 100);
                    drawSpriteFrame(0);
                    switch (getSlotSubtype(e)) {
                        case 2: {
                            showText("+4", 0, 0, fillColor, 10);
                            break;
                        }
                        case 3: {
                            showText("+20", 0, 0, fillColor, 10);
                            break;
                        }
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                case 3: {
                    switch (getSlotSubtype(e)) {
                        case 1: {
                            int frame2;
                            // Progress against the subtype limit picks frames 8 to 11. For
                            // example, half the limit gives 1 and frame 9.
                            if ((frame2 = getSlotLane(e) * 3 / colorTableB[getSlotSubtype(e)]) > 3) {
                                frame2 = 3;
                            }
                            frame2 += 8;
                            drawPage(currentSprite, frame2, sx - 8, sy - 8);
                            break;
                        }
                        case 7: {
                            int frame2;
                            if ((frame2 = getSlotLane(e) * 4 / colorTableB[getSlotSubtype(e)]) >= 4) {
                                releaseSlot(e);
                            } else {
                                frame2 %= 5;
                                drawPageCentered(currentSprite, 8 + frame2, sx - 8, sy + 10);
                            }
                            break;
                        }
                        case 6: {
                            final int frame2 = 13 + nextRandom(3);
                            drawPage(currentSprite, frame2, sx - 8, sy - 8);
                            break;
                        }
                        case 8: {
                            int frame2;
                            // Frames 45 + variant * 9 + 0..8. Drawing is clipped above world y
                            // 48128.
                            if ((frame2 = getSlotLane(e) * 8 / colorTableB[getSlotSubtype(e)]) > 8) {
                                frame2 = 8;
                            }
                            frame2 = 45 + DCGlobo.frameVariants[frameIndex] * 9 + frame2;
                            final int limitY = toPixels(48128) - viewY + areaY;
                            setClipRect(0, 0, screenWidth, limitY);
                            drawPageCentered(lapSpriteId, frame2, sx - 12, sy - 12);
                            break;
                        }
                        default: {
                            final int frame2 = 0;
                            final int color = colorTable[getSlotSubtype(e)];
                            graphics.setColor(color);
                            graphics.fillRect(sx - 1, sy - 1, 3, 3);
                            break;
                        }
                    }
                    break;
                }
                case 4:
                case 8: {
                    final int isAlt = (getSlotType(e) != 4) ? 1 : 0;
                    final int frame = (getSlotLane(e) >> 6) % 6;
                    if (getSlotSubtype(e) == 2) {
                        // For subtype 2, only a bar is drawn, and only while the lane value is
                        // under 1000 on type 4.
                        if (getSlotLane(e) < 1000 && isAlt == 0) {
                            drawBar(sx, sy, 3 + (getSlotLane(e) >> 6), getSlotLane(e) >> 5);
                        }
                        break;
                    }
                    final int width = pageWidth(lapSpriteId, 1);
                    // Past the right edge, a distance-based edge marker is drawn instead. Beyond
                    // 92160 world units, nothing is drawn.
                    if (sx > screenWidth - (width >> 1)) {
                        final int dist = Math.abs(getWorldX(e) - getWorldX(carSlotIndex[0]));
                        final int offX = toPixels(dist) >> 4;
                        int variant = 0;
                        if (dist < 92160) {
                            if (dist > 71680) {
                                variant = 8;
                            } else if (dist > 56320) {
                                variant = 7;
                            } else if (dist > 35840) {
                                variant = 6;
                            }
                            drawPageCentered(lapSpriteId, variant + ((isAlt != 0) ? 27 : 0), screenWidth + offX - width, sy);
                            break;
                        }
                        break;
                    } else {
                        drawPageCentered(lapSpriteId, frame + ((isAlt != 0) ? 27 : 0), sx, sy);
                        if (isAlt != 0) {
                            break;
                        }
                        drawBar(sx, sy, 3, getSlotLane(e) >> 4);
                        break;
                    }
                }
                case 5: {
                    final int frame = (getSlotLane(e) >> 6) % 6;
                    final int width = pageWidth(lapSpriteId, 1);
                    if (sx > screenWidth - (width >> 1)) {
                        final int dist = Math.abs(getWorldX(e) - getWorldX(carSlotIndex[0]));
                        final int offX = toPixels(dist) >> 4;
                        if (dist < 92160) {
                            if (dist > 71680) {
                                drawPageCentered(lapSpriteId, 9 + frame, screenWidth - 18 + dist, sy - 12);
                                break;
                            } else if (dist > 56320) {
                                drawPageCentered(lapSpriteId, 16, screenWidth + offX - width, sy);
                                break;
                            } else if (dist > 35840) {
                                drawPageCentered(lapSpriteId, 15, screenWidth + offX - width, sy);
                                break;
                            } else {
                                drawPageCentered(lapSpriteId, 9, screenWidth + offX - width, sy);
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        drawPageCentered(lapSpriteId, 9 + frame, sx, sy);
                        break;
                    }
                }
                case 6: {
                    final int slot = getSlotIndex(e);
                    final int atan = arcTangent(gridC[slot][1], gridC[slot][0]);
                    // If atan runs 0 to 255, this gives 2 to 10, and wrapping above 7 yields eight
                    // directions 0 to 7. For example, atan 0 gives direction 2.
                    int dir = (atan + 80) / 32;
                    if (dir > 7) {
                        dir -= 8;
                    }
                    if (sx < -(pageWidth(currentSprite, 2) >> 1)) {
                        if ((getSlotSubtype(e) & 0xFF) != 0x0) {
                            break;
                        }
                        // Off the left edge, a triangle blinks between black and white with
                        // blinkPhase2. It shrinks by 1 per 80 pixels of distance, down to 2. For
                        // example, sx -200 gives size 5.
                        graphics.setColor(16777215 * (blinkPhase2 % 2));
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        final int c = 0;
                        int size;
                        if ((size = 7 - Math.abs(sx) / 80) < 2) {
                            size = 2;
                        }
                        graphics.fillTriangle(0, sy, size << 1, sy - size, size << 1, sy + size);
                        break;
                    } else {
                        drawPageCentered(currentSprite, dir, sx, sy);
                        break;
                    }
                }
                case 7: {
                    if (getSlotSubtype(e) == 2) {
                        int start;
                        // Steps of 43 give 6 spokes per turn of 256. Each spoke has 5 layers, and
                        // layer 0 stays at the centre. The radius grows with the square of the
                        // lane value.
                        for (int angle = start = getSlotLane(e) >> 3; angle < start + 256; angle += 43) {
                            for (int layer = 0; layer < 5; ++layer) {
                                final int idx = (angle + layer * 8) % 256;
                                int frame = 0;
                                final int dx = ((getSlotLane(e) * layer * getSlotLane(e) >> 9) * cosLookup(idx) >> 14) * screenWidth >> 8;
                                final int dy = ((getSlotLane(e) * layer * getSlotLane(e) >> 9) * sinLookup(idx) >> 14) * screenWidth >> 8;
                                if (layer > 3) {
                                    frame = 2;
                                } else if (layer > 1) {
                                    frame = 1;
                                }
                                drawPageCentered(lapSpriteId, 18 + frame, sx + dx, sy + dy);
                            }
                        }
                        break;
                    }
                    final int frame = (getSlotLane(e) >> 6) % 4;
                    drawPageCentered(lapSpriteId, 22 + frame, sx, sy);
                    break;
                }
            }
        }
    }
}
