import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race state. Per-car arrays of length 3 use index 0 for the player and 1 and 2 for AI lanes.
 * Per-racer arrays cover every racer in the level; racers without a lane exist only as an X
 * position in curTiles.
 */
public final class GameScreen {
    public static DCGlobo game;
    public static GameScreen instance;
    public Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public int currentKey;
    public int gameState;
    public int nextState;
    public int menuIndex;
    public int menuCount;
    public int keyRepeat;
    public int scrollPos;
    public int scrollMax;
    public boolean started;
    public static int originX;
    public static int originY;
    public boolean paused;
    public boolean[] flags = new boolean[50];
    public int selection;
    public boolean messageShown;
    public boolean soundOn;
    public int cursorX;
    public boolean vibrationOn;
    public int boxY;
    public int cursorZ;
    public int menuOffset;
    public static int camAccel;
    public static int camSpeed;
    public boolean roundOver;
    public int roundActive;
    public int frameIndex;
    public int focusRow;
    public boolean hintShown;
    public int backgroundIndex;
    public int gridRows;
    public int[] entityTypes;
    public String[] textLines = new String[20];
    public int lineCount;
    public int[][] preBuffer = new int[16][2];
    public Image titleImage;
    public int loadStep;
    public byte[] spriteData;
    public Image effectImage;
    public static boolean menuActive;
    public Image[] frames;
    public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
    public int levelIndex;
    public int colorPhase;
    public boolean hideHud = false;
    public int blinkPhase2;
    public int scrollRate;
    public int seasonIndex;
    public int raceLength;
    public int[] carTypes = new int[8];
    public int[] carSlotIndex = new int[3];
    public int[] carLean = new int[3];
    public int[] carOffsetX = new int[3];
    public int[] carOffsetY = new int[3];
    public boolean[] carDone = new boolean[3];
    public int[] carPhase = new int[3];
    public int pickedIndex;
    public int targetIndex;
    public int pickedY;
    public int pickedX;
    public int pickedW;
    public boolean pickedFlag;
    public boolean[] enabledA = new boolean[3];
    public boolean[] boosting = new boolean[3];
    public int[] carSpeedFactor = new int[3];
    public int lengthA;
    public int lengthTarget;
    public int lengthTimer;
    public int[] carBoost = new int[3];
    public int[] carLaneIdx = new int[3];
    public int[] startTiles;
    public int[] curTiles;
    public int[] levelCounts;
    public int rowCount;
    public int[][] laneLinks;
    public int hitCount;
    public int[] carCooldown = new int[3];
    public int[] hitsB = new int[3];
    public static int lastA;
    public static int overlaySprite;
    public int trackSprite = 0;
    public int backdropSprite = 0;
    public int effectSprite = 0;
    public Image skyImage;
    public Image middleImage;
    public Image frontImage;
    public static int hudSprite;
    public static int lastG;
    public static int eventTime;
    public boolean needsFlush;
    public static final int[] timerTab;
    public int lastK;
    public int[] slots = new int[8];
    public int completedCount;
    public boolean locked;
    public int cellWidth = 12;
    public int cellHeight = 12;
    public int columns;
    public int mapRows;
    public int visibleCols;
    public int visibleRows;
    public int viewX;
    public int cameraX;
    public int cameraY;
    public int areaX;
    public int areaY;
    public static final int[][] ratioTable;
    public static final int[] colorTableD;
    public static int[] coordsTable;
    public boolean drawBorder;
    public boolean drawCaret;
    public static int fontSprite;
    public static int iconSprite;
    public static int arrowSprite;
    public static int savedCounter;
    public static int trapCount;
    public static int doorCount;
    public static int nitroLeft;
    public static int respawnState;
    public static int markerSprite;
    public boolean dialogOpen;
    public boolean isCutscene;
    public int lapsDone;
    public boolean practiceMode;
    public static int[][] envelopes;
    public static int[][] envelopeCopies;

    /**
     * Resets all race state and loads resources, calling loadingStep between stages. carSlotIndex
     * must be filled before startTiles[0] reads the player's X.
     */
    private void initRace() {
        clearCaches();
        dialogOpen = false;
        // Takes the low 4 bits of the time in 256 ms units, giving 0 to 15.
        randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
        effectImage = null;
        paused = false;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        selection = -1;
        messageShown = false;
        hintShown = false;
        savedCounter = freeSprite(savedCounter);
        nitroLeft = -1;
        respawnState = -1;
        resetEntities();
        beginLoading(11);
        trapCount = 0;
        doorCount = 0;
        needsFlush = false;
        locked = false;
        targetIndex = -1;
        pickedY = 0;
        pickedX = 0;
        // levelIndex is 1-based, and these four per-racer arrays share the level's racer count.
        curTiles = new int[DCGlobo.racerCounts[levelIndex - 1]];
        startTiles = new int[DCGlobo.racerCounts[levelIndex - 1]];
        levelCounts = new int[DCGlobo.racerCounts[levelIndex - 1]];
        laneLinks = new int[DCGlobo.racerCounts[levelIndex - 1]][2];
        hitCount = 0;
        resetParticles();
        initParticles(64);
        loadingStep(7);
        cellWidth = 48;
        cellHeight = 12;
        // The view height is capped at 13 cells, which is 156 pixels with cellHeight 12.
        setViewport(0, 0, screenWidth, Math.min(screenHeight - 0, cellHeight * 13));
        backgroundIndex = 0;
        if (!drawBorder && !drawCaret && !practiceMode && !isCutscene) {
            backgroundIndex = levelIndex - 1;
            loadTrack(ResourceLoader.loadData(DCGlobo.trackData[seasonIndex][backgroundIndex]));
            // The shift applies after the multiply: (trackLengths * columns) << 14.
            raceLength = DCGlobo.trackLengths[levelIndex - 1] * columns << 14;
        } else {
            cameraX = areaX;
            cameraY = areaY;
            backgroundIndex = practiceMode ? 0 : nextRandom(8);
            columns = -1;
            mapRows = 13;
            visibleCols = 4;
            visibleRows = 13;
            raceLength = -1;
        }
        loadingStep(7);
        for (int i = 0; i < 3; i++) {
            carDone[i] = false;
            carCooldown[i] = 0;
            hitsB[i] = 0;
            carBoost[i] = 0;
            carSlotIndex[i] = spawnEntity(ratioTable[i][0], ratioTable[i][1], 0, 0, 3);
            enabledA[i] = false;
            boosting[i] = false;
            carSpeedFactor[i] = 1024;
        }
        for (int i = 0; i < 3; i++) {
            carOffsetX[i] = 0;
            carOffsetY[i] = 0;
            enabledA[i] = false;
            boosting[i] = false;
            carLean[i] = 64;
        }
        loadingStep(7);
        lastA = loadSprite(65570, 65571, lastA);
        pageWidth(lastA, 0);
        overlaySprite = loadSprite(-1, -1, overlaySprite);
        trackSprite = loadSprite(65572, 65573, trackSprite);
        loadingStep(7);
        hudSprite = loadSprite(65574, 65575, hudSprite);
        loadingStep(7);
        iconSprite = loadSprite(-1, -1, iconSprite);
        arrowSprite = loadSprite(-1, -1, arrowSprite);
        loadingStep(7);
        // Font and marker sprites are static and load only while still 0, so they carry over
        // between races.
        if (fontSprite == 0) {
            fontSprite = loadSprite(-1, -1, fontSprite);
        }
        if (markerSprite == 0) {
            markerSprite = loadSprite(-1, -1, markerSprite);
        }
        loadingStep(7);
        loadingStep(7);
        backdropSprite = loadSprite(65576, 65577, backdropSprite);
        skyImage = ResourceLoader.loadImage(DCGlobo.skyImages[backgroundIndex]);
        ResourceLoader.loadImage(DCGlobo.cloudImages[backgroundIndex]);
        loadingStep(7);
        if (effectSprite == 0) {
            effectSprite = loadSprite(-1, -1, effectSprite);
        }
        middleImage = ResourceLoader.loadImage(DCGlobo.middleImages[backgroundIndex]);
        frontImage = ResourceLoader.loadImage(DCGlobo.frontImages[backgroundIndex]);
        loadingStep(7);
        lengthA = 0;
        lengthTarget = 0;
        lastG = 0;
        eventTime = 0;
        // slots[0] is left as is. Racers 1 to 7 get a Y from 15360 upward, which drawRoad uses for
        // their intro line.
        for (int i = 1; i < 8; i++) {
            slots[i] = 15360 + nextRandom(20480);
        }
        lastK = 0;
        completedCount = -1;
        // carLaneIdx[0] stays 0, which ties lane 0 to racer 0, the player.
        for (int i = 1; i < 3; i++) {
            carLaneIdx[i] = -1;
        }
        for (int i = 1; i < DCGlobo.racerCounts[levelIndex - 1]; i++) {
            for (int j = 0; j < 2; j++) {
                laneLinks[i][j] = -1;
            }
        }
        startTiles[0] = curTiles[0] = getWorldX(carSlotIndex[0]);
        for (int i = 1; i < DCGlobo.racerCounts[levelIndex - 1]; i++) {
            // Virtual racers start 122880 apart: racer 1 at 71680 and racer 2 at 194560.
            startTiles[i] = curTiles[i] = 51200 + 122880 * i - 102400;
        }
        carTypes[0] = colorPhase;
        started = false;
        loadingStep(7);
    }

    /**
     * Runs one race frame. Returns false when the round ends, either on a pending flush or once
     * roundActive is 0.
     */
    private boolean updateCars() {
        if (needsFlush) {
            needsFlush = menuActive;
            roundOver = true;
            return false;
        }
        int autoSteer = 0;
        if (completedCount != -1) {
            gridRows = (curTiles[0] >> 10) / 18;
            // Auto-drive after the finish. While enabledA is set and Y falls below 30720, the car
            // switches to boosting; while boosting and Y exceeds 33792, it switches back. The 3072
            // gap stops it flipping every frame.
            if (enabledA[0]) {
                if (getWorldY(carSlotIndex[0]) < 30720) {
                    boosting[0] = true;
                    enabledA[0] = false;
                }
            } else if (boosting[0]) {
                if (getWorldY(carSlotIndex[0]) > 33792) {
                    boosting[0] = false;
                    enabledA[0] = true;
                }
            } else {
                enabledA[0] = true;
            }
            autoSteer = 1;
        } else if (lastK < 4608) {
            enabledA[0] = false;
            boosting[0] = false;
            autoSteer = 1;
        } else {
            enabledA[0] = false;
            boosting[0] = true;
        }
        if (autoSteer == 0 && currentKey == 2) {
            enabledA[0] = true;
            boosting[0] = false;
            pickedFlag = true;
        }
        // While locked, a fresh key press with no repeat pending ends the lock and sets
        // completedCount to 20480.
        if (locked && currentKey > 0 && keyRepeat == 0) {
            completedCount = 20480;
            locked = false;
            setFontIds(0, 0);
        }
        pickedIndex = 0;
        if (!drawBorder && !drawCaret && !practiceMode && !isCutscene) {
            // Lane 2 opens only when at least four racers, the player included, are not ahead of
            // the player. Otherwise only lane 1 takes AI racers. pickedIndex is the exclusive
            // upper lane bound.
            pickedIndex = DCGlobo.racerCounts[levelIndex - 1] - levelCounts[0] >= 4 ? 3 : 2;
            for (int lane = 0; lane < carLaneIdx.length; lane++) {
                if (carLaneIdx[lane] >= 0) {
                    curTiles[carLaneIdx[lane]] = getWorldX(carSlotIndex[lane]);
                }
            }
            for (int racer = 1; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                int onLane = 0;
                for (int lane = 1; lane < carLaneIdx.length; lane++) {
                    if (carLaneIdx[lane] == racer) {
                        onLane = 1;
                    }
                }
                if (onLane == 0) {
                    // A virtual racer between 51200 behind and 102400 ahead of the player gets the
                    // first free lane. With none free it is moved on by 4096 when ahead of the
                    // player and 256 when behind.
                    if (curTiles[racer] <= curTiles[0] + 102400 && curTiles[racer] >= curTiles[0] - 51200) {
                        int freeFound = 0;
                        int lane;
                        for (lane = 1; lane < pickedIndex; lane++) {
                            if (carLaneIdx[lane] == -1) {
                                freeFound = 1;
                                break;
                            }
                        }
                        if (freeFound != 0) {
                            initEnvelope(lane, racer, curTiles[racer]);
                            continue;
                        }
                        if (curTiles[racer] > curTiles[0]) {
                            curTiles[racer] += 4096;
                            continue;
                        }
                        curTiles[racer] += 256;
                        continue;
                    }
                    // Racers away from the player advance by a fixed step: 1024, 512 when ahead of
                    // the player, and 2048 when behind the player but with fewer than half the
                    // field ahead. For example, with 8 racers and the player leading, a racer with
                    // 1 to 3 ahead uses 2048.
                    int step = 1024;
                    if (curTiles[racer] > curTiles[0]) {
                        step = 512;
                    }
                    if (levelCounts[racer] > levelCounts[0] && levelCounts[racer] < DCGlobo.racerCounts[levelIndex - 1] >> 1) {
                        step = 2048;
                    }
                    curTiles[racer] += step;
                } else if (curTiles[racer] > curTiles[0] + 128000 || curTiles[racer] < curTiles[0] - 128000) {
                    for (int lane = 1; lane < carLaneIdx.length; lane++) {
                        if (carLaneIdx[lane] == racer) {
                            carLaneIdx[lane] = -1;
                        }
                    }
                }
            }
        }
        // AI cars steer toward exit tiles (70) or after nearby cars, depending on the level
        if (lastK > 4608) {
            for (int car = 1; car < 3; car++) {
                if (carLaneIdx[car] > 0) {
                    int slot;
                    // A missing slot stops AI for this car and for every later car this frame.
                    if ((slot = getSlotIndex(carSlotIndex[car])) < 0) {
                        break;
                    }
                    int exitRow = -1;
                    int aheadRow = -1;
                    int behindRow = -1;
                    int px = getWorldX(slot);
                    int py = getWorldY(slot);
                    int spare = 0;
                    int pixelY = toPixels(py);
                    int[] cell = {toPixels(px) / cellWidth, pixelY / cellHeight};
                    int exitFound = 0;
                    int scanned = 0;
                    if (!drawBorder && !drawCaret && !practiceMode && !isCutscene) {
                        // Scan columns 1 to 7 ahead of the car, and rows outward from its own row,
                        // below first then above; the first tile 70 wins. exitRow multiplies by
                        // 12, which matches cellHeight only as set in initRace.
                        for (int dx = 1; dx < 8; dx++) {
                            for (int dy = 0; dy < mapRows; dy++) {
                                if (cell[1] + dy < mapRows) {
                                    int tile = getMapTile(cell[0] + dx, cell[1] + dy, 0);
                                    if (exitFound == 0 && tile == 70) {
                                        exitRow = (cell[1] + dy) * 12;
                                        exitFound = 1;
                                    }
                                    scanned = 1;
                                }
                                if (cell[1] - dy >= 0) {
                                    int tile = getMapTile(cell[0] + dx, cell[1] - dy, 0);
                                    if (exitFound == 0 && tile == 70) {
                                        exitRow = (cell[1] - dy) * 12;
                                        exitFound = 1;
                                    }
                                    scanned = 1;
                                }
                                if (exitFound != 0 && scanned != 0) {
                                    break;
                                }
                            }
                            if (exitFound != 0 && scanned != 0) {
                                break;
                            }
                        }
                    }
                    // Skill grows with the level: +1 from level 3 (+1 more when both AI lanes are
                    // open), +1 from level 6, and +2 from level 8. Level 8 with both lanes gives
                    // 5.
                    int skill = 0;
                    if (levelIndex >= 3) {
                        skill++;
                        if (pickedIndex > 2) {
                            skill++;
                        }
                    }
                    if (levelIndex >= 6) {
                        skill++;
                    }
                    if (levelIndex >= 8) {
                        skill += 2;
                    }
                    for (int other = 0; other < 3; other++) {
                        if (other != car) {
                            int otherX = getWorldX(carSlotIndex[other]);
                            int aheadY;
                            // A car counts as ahead within 12288 in X and 4608 in Y. A car counts
                            // as behind within 49152 back and 13824 in Y. The first car ahead is
                            // kept, but the last car behind wins.
                            if (aheadRow == -1 && otherX - px <= 12288 && otherX > px && Math.abs((aheadY = getWorldY(carSlotIndex[other])) - py) < 4608) {
                                aheadRow = toPixels(aheadY);
                            }
                            int behindY;
                            if (px - otherX <= 12288 << 2 && otherX <= px && Math.abs((behindY = getWorldY(carSlotIndex[other])) - py) < 13824) {
                                behindRow = toPixels(behindY);
                            }
                        }
                    }
                    // At skill 0 the exit row is followed as if it were a car ahead. Skill 1
                    // ignores exits, and any skill below 3 ignores cars behind.
                    if (skill < 1) {
                        aheadRow = exitRow;
                    } else if (skill < 2) {
                        exitRow = -1;
                    }
                    if (skill < 3) {
                        behindRow = -1;
                    }
                    // Only carTypes[0] == 3 passes this test. In that case a car at skill 4 or
                    // higher treats the car behind like one ahead.
                    if (skill >= 4 && behindRow != -1 && (carTypes[0] == 3 || carTypes[0] == 2) && carTypes[0] == 3) {
                        aheadRow = behindRow;
                    }
                    // With 13 rows of 12 pixels the map is 156 pixels high, so a car ahead counts
                    // within 52 pixels and the half line is at 78. A car ahead outranks a car
                    // behind, which outranks the exit.
                    int range = mapRows * cellHeight / 3;
                    if (aheadRow != -1 && Math.abs(aheadRow - pixelY) < range) {
                        if (aheadRow < mapRows * cellHeight >> 1) {
                            boosting[car] = true;
                            enabledA[car] = false;
                        } else {
                            enabledA[car] = true;
                        }
                    } else if (behindRow != -1) {
                        if (behindRow < pixelY) {
                            enabledA[car] = true;
                        }
                        if (behindRow > pixelY) {
                            boosting[car] = true;
                        }
                    } else if (exitRow != -1) {
                        if (exitRow < pixelY) {
                            enabledA[car] = true;
                        }
                        if (exitRow > pixelY) {
                            boosting[car] = true;
                        }
                    }
                }
            }
        }
        if (pickedW > 0) {
            pickedW -= camAccel;
        }
        advanceTimers(camAccel);
        updateSlots(camAccel);
        for (int car = 0; car < 3; car++) {
            // While the cooldown runs, boost is held at 1024 or more. When the cooldown ends,
            // boost drops to 0. For the player, respawnState becomes 1, and in a cutscene past the
            // first lap completedCount is also set to 0.
            if (carCooldown[car] > 0) {
                if (carBoost[car] < 1024) {
                    carBoost[car] = 1024;
                }
                carCooldown[car] -= camAccel;
                if (carCooldown[car] <= 0) {
                    carBoost[car] = 0;
                    if (car == 0) {
                        if (isCutscene && lapsDone > 1) {
                            completedCount = 0;
                        }
                        respawnState = 1;
                        pickedY = 0;
                    }
                }
            }
            if (hitsB[car] > 0) {
                hitsB[car] -= camAccel;
            }
            // On a frame when a timer action fires, the lean update for that car is skipped.
            if (carDone[car]) {
                if (carDone[car]) {
                    carDone[car] = false;
                    // Timed action scheduled by advanceTimers
                    switch (carPhase[car]) {
                        case 0:
                            triggerCarAction(car, true);
                            break;
                        case 1:
                            {
                                // Missile count by the lane racer's type: type 1 gives 6, types 2
                                // and 3 give 3, type 4 gives 2, and any other type gives 1.
                                int count = carTypes[carLaneIdx[car]] == 1 ? 6 : 1;
                                if (carTypes[carLaneIdx[car]] == 2 || carTypes[carLaneIdx[car]] == 3) {
                                    count += 2;
                                }
                                if (carTypes[carLaneIdx[car]] == 4) {
                                    count++;
                                }
                                int px = getWorldX(carSlotIndex[car]);
                                int py = getWorldY(carSlotIndex[car]);
                                int[] targets = new int[count];
                                for (int t = 0; t < count; t++) {
                                    targets[t] = 127;
                                }
                                int found = 0;
                                int nearest = 0;
                                int anyFound = 0;
                                // coordsTable holds 10 ints per entity.
                                int entityCount = coordsTable.length / 10;
                                for (int entity = 0; entity < entityCount; entity++) {
                                    if (getEntityFlags(entity) == 0 && getSlotIndex(entity) != -1 && getEntityType(entity) == 0 && entity != carSlotIndex[car]) {
                                        int owner = 0;
                                        if (getEntityType(entity) == 0) {
                                            for (int k = 0; k < carSlotIndex.length; k++) {
                                                if (carSlotIndex[k] == entity) {
                                                    owner = k;
                                                }
                                            }
                                        }
                                        // A candidate must lead the firing car by more than 3072
                                        // in X, or by 1024 when its owner has boost. It is
                                        // appended only if nearer than the last one added, and
                                        // nothing is added once the list is full.
                                        if (getEntityType(entity) == 8 && getWorldX(entity) > px + 5120
                                                || getEntityType(entity) == 0 && getWorldX(entity) > px + 1024 && carBoost[owner] > 0
                                                || getEntityType(entity) == 0 && getWorldX(entity) > px + 3072) {
                                            int distance = getWorldX(entity) - px;
                                            if (anyFound == 0 || distance < nearest) {
                                                anyFound = 1;
                                                if (found < count) {
                                                    targets[found++] = entity;
                                                    nearest = distance;
                                                }
                                            }
                                        }
                                    }
                                }
                                int spread = carTypes[carLaneIdx[car]] != 1 && carTypes[carLaneIdx[car]] != 4 ? 1 : 2;
                                int next = 0;
                                // With no candidate found, the first missile aims at entity 0.
                                if (targets[0] == 127) {
                                    targets[0] = 0;
                                }
                                for (int t = 0; t < count; t++) {
                                    // Every missile past the last found target aims at targets[0],
                                    // because next is reset each time an unused entry is reached.
                                    if (targets[t] == 127) {
                                        next = 0;
                                    }
                                    int target;
                                    // The link packs the target entity into the low 8 bits and the
                                    // firing car's slot above them, so entity indices must stay
                                    // below 256. The value 127 marks an empty target entry and
                                    // must never be a real target.
                                    int link = (target = targets[next++]) + (carSlotIndex[car] << 8);
                                    int missile;
                                    setParticleTarget(missile = spawnEntity(px, py, 6, spread, 26), link);
                                    // Missiles start from the firing car's envelope copy. Types
                                    // that use spread 2 add nextRandom(4096) on each axis.
                                    envelopes[getSlotIndex(missile)][0] = envelopeCopies[getSlotIndex(missile)][0] = envelopeCopies[getSlotIndex(carSlotIndex[car])][0];
                                    envelopes[getSlotIndex(missile)][1] = envelopeCopies[getSlotIndex(missile)][1] = envelopeCopies[getSlotIndex(carSlotIndex[car])][1];
                                    if (spread == 2) {
                                        envelopes[getSlotIndex(missile)][0] += nextRandom(4096);
                                        envelopes[getSlotIndex(missile)][1] += nextRandom(4096);
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    carDone[car] = false;
                }
            } else if (enabledA[car]) {
                carLean[car] = 16;
            } else if (boosting[car]) {
                carLean[car] = 72;
            } else {
                carLean[car] = 64;
            }
        }
        scrollRate = carSlotIndex[0];
        lengthTimer -= camAccel;
        if (lengthTimer < 0) {
            lengthTimer = 0;
            lengthTarget = 0;
        }
        if (lengthA < lengthTarget) {
            // lengthA eases toward lengthTarget at 10 per time unit going up and 4 going down
            // (10240 >> 10 and 4096 >> 10). The long arithmetic keeps the product from overflowing
            // on large steps.
            lengthA += (int) (10240L * camAccel >> 10);
            if (lengthA > lengthTarget) {
                lengthA = lengthTarget;
            }
        } else if (lengthA > lengthTarget) {
            lengthA -= (int) (4096L * camAccel >> 10);
            if (lengthA < lengthTarget) {
                lengthA = lengthTarget;
            }
        }
        // Intro pan: the camera offset starts at 409600 and closes linearly; for example, lastK
        // 2048 gives 204800. Multiplying before dividing keeps precision, and 409600 * 4095 still
        // fits in an int.
        int introOffset = lastK < 4096 ? 409600 - 409600 * lastK / 4096 : 0;
        if (!drawBorder) {
            // The view is centred a quarter of the screen width ahead of the tracked car.
            centerView(toPixels(getWorldX(scrollRate) + introOffset - lengthA) + (screenWidth >> 2), toPixels(getWorldY(scrollRate)));
        }
        lastG += camAccel;
        if (lastK >= 4096 && getWorldX(carSlotIndex[0]) >= 0) {
            eventTime += camAccel;
            if (eventTime < 0) {
                eventTime = 0;
            }
        }
        trapCount -= camAccel;
        if (trapCount < 0) {
            trapCount = 0;
        }
        doorCount -= camAccel;
        if (doorCount < 0) {
            doorCount = 0;
        }
        nitroLeft -= camAccel;
        if (nitroLeft < 0) {
            nitroLeft = 0;
        }
        hideHud = false;
        if (!hideHud) {
            updateEntities(camAccel);
            stepSlots(camAccel, camSpeed);
        }
        if (enabledA[0] && pickedW <= 0) {
            pickedW = 200;
            for (int puff = 0; puff < 3; puff++) {
                int particle;
                applyForce(particle = spawnParticle(7, envelopes[getSlotIndex(carSlotIndex[0])][0], envelopes[getSlotIndex(carSlotIndex[0])][1], camAccel),
                        new int[]{nextRandom(2048) - nextRandom(2048), 2048 - nextRandom(2048)}, camAccel);
            }
        }
        if (!drawBorder && !drawCaret && completedCount < 0) {
            for (int racer = 0; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                levelCounts[racer] = 0;
            }
            // Place is the count of racers strictly ahead, so tied racers share a place. A change
            // in the player's place restarts trapCount at 2048.
            for (int racer = 0; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                for (int other = 0; other < DCGlobo.racerCounts[levelIndex - 1]; other++) {
                    if (racer != other && curTiles[other] > curTiles[racer]) {
                        levelCounts[racer]++;
                    }
                }
            }
            if (rowCount != levelCounts[0]) {
                trapCount = 2048;
                rowCount = levelCounts[0];
            }
        }
        blinkPhase2++;
        int firstCar = 0;
        if (completedCount != -1) {
            firstCar = 1;
        }
        // Steering flags are cleared every frame and rebuilt on the next one. After the finish the
        // player's flags are kept, because the auto-drive above switches between them with
        // hysteresis and needs last frame's state.
        for (int car = firstCar; car < 3; car++) {
            enabledA[car] = false;
            boosting[car] = false;
        }
        if (roundActive == 0) {
            roundOver = true;
            return false;
        }
        return true;
    }

    private void advanceTimers(int delta) {
        int previous = this.lastK;
        this.lastK += delta;
        for (int car = 0; car < 3; car++) {
            // Each car fires exactly once, on the frame lastK first reaches its timerTab entry,
            // even if one large delta skips past it.
            if (previous < timerTab[car] && this.lastK >= timerTab[car]) {
                carDone[car] = true;
                carPhase[car] = 0;
            }
        }
    }

    private void drawRoad() {
        if (!drawBorder && !drawCaret && !isCutscene && lastK < 4608) {
            for (int racer = 1; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                int worldX;
                // Intro racers start 30720 apart from -153600 and move 40 units per lastK unit
                // (40960 >> 10).
                int x0 = toPixels(worldX = -153600 + 30720 * racer + (int) (40960L * lastK >> 10)) - viewX;
                int y0 = toPixels(slots[racer]);
                int phase = (racer + colorPhase) % 8;
                // colorTableD holds three banks of 8 colours: outer, middle and centre line for
                // each trail.
                int[] colors = {colorTableD[phase + 16], colorTableD[phase + 8], colorTableD[phase]};
                // The trail is 250 pixels at five lines wide, then 10 at three wide, then 10 as a
                // single line.
                int x1 = x0 - 250;
                int y1 = y0;
                graphics.setColor(colors[0]);
                graphics.drawLine(x0, y0 - 2, x1, y1 - 2);
                graphics.drawLine(x0, y0 + 2, x1, y1 + 2);
                graphics.setColor(colors[1]);
                graphics.drawLine(x0, y0 - 1, x1, y1 - 1);
                graphics.drawLine(x0, y0 + 1, x1, y1 + 1);
                graphics.setColor(colors[2]);
                graphics.drawLine(x0, y0, x1, y1);
                int x2;
                int x3 = (x2 = x0 - 250) - 10;
                int y3 = y0;
                graphics.setColor(colors[0]);
                graphics.drawLine(x2, y0 - 1, x3, y3 - 1);
                graphics.drawLine(x2, y0 + 1, x3, y3 + 1);
                graphics.setColor(colors[1]);
                graphics.drawLine(x2, y0, x3, y3);
                int x4;
                int x5 = (x4 = x2 - 10) - 10;
                graphics.setColor(colors[0]);
                graphics.drawLine(x4, y0, x5, y0);
                int spriteCenterX;
                int spriteX = (spriteCenterX = toPixels(worldX) - viewX) - (pageWidth(lastA, 2) >> 1);
                int spriteY = y0 - (pageHeight(lastA, 2) >> 1);
                drawPage(lastA, racer * 5 + 4, spriteX, spriteY);
                drawPage(lastA, 44, spriteX + boxY, spriteY + cursorZ);
                int mx = spriteX + (pageWidth(lastA, 2) >> 1);
                int my = spriteY + (pageHeight(lastA, 2) >> 1);
                graphics.setColor(0);
                for (int k = 0; k < 4; k++) {
                    graphics.drawLine(mx + DCGlobo.x[k] + boxY, my - 4 + cursorZ, mx + DCGlobo.y[k], my + 4);
                }
            }
        }
    }
}
