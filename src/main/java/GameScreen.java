import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {


    public static DCGlobo game;
    public static GameScreen instance;
    public Graphics graphics;
    public boolean drawing;
    public static int screenWidth;
    public static int screenHeight;
    public int currentKey;
    public int currentKeyY;
    public int currentKeyZ;
    public int focusIndex2;
    public int actionKey;
    public int cameraX;
    public int cameraY;
    public int keyStateW;
    public int keyRepeat;
    public int lapCount;
    public int brakeInput;
    public int keyMode;
    public boolean dialogOpen;
    public static int levelWidth;
    public static int levelHeight;
    public static int playerIndex;
    public boolean canScroll;
    public boolean paused;
    public boolean[] flags = new boolean[50];
    public int focusRow;
    public boolean paused2;
    public boolean gameOver;
    public int focusColumn;
    public int animationTicks;
    public static boolean levelLoaded;
    public boolean enabled;
    public int level = 1;
    public int chosenIndex = -1;
    public Image backgroundImage;
    public Image overlayImage;
    public int nextScreen;
    public int cameraX2;
    public boolean exitRequested;
    public int cursorY2;
    public int cursorZ;
    public int boxX;
    public int boxY;
    public static int hudMode;
    public static int halfTile;
    public boolean dirty;
    public int introStep;
    public int count;
    public int gridRows;
    public boolean boostActive;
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
    public int entityCount = 0;
    public int[][] cells = new int[16][2];
    public int boardRows;
    public int boardCols;
    public Image titleImage;
    public boolean hasBonus;
    public String[] labels2;
    public String[] bodyTexts;
    public int lastInputKey = -1;
    public int rowPixels;
    public int animPhase;
    public int spriteFrame;
    public byte[] spriteData;
    public Image spriteSheet;
    public String[][] levelTexts;
    public int[][] itemFlags;
    public int scrollRow;
    public static int cursor;
    public int anchorX;
    public int anchorY;
    public int anchorW;
    public int anchorH;
    public boolean active;
    public int scrollBarX;
    public int scrollBarY;
    public int blinkPhase;
    public static boolean layoutValid;
    public boolean needsRedraw;
    public int cursorRow;
    public int cursorCol;
    public int cursorRowMax;
    public int cursorColMax;
    public String title;
    public int itemIndex;
    public int itemCount;
    public int contentWidth2;
    public int itemHeight;
    public int itemSpacing;
    public int listX;
    public int listY;
    public int itemWidth;
    public int itemHeight2;
    public int colOffset;
    public static int bonusA;
    public static int bonusB;
    public Image effectImage;
    public int fadeIn = 1;
    public int fadeOut = 1;
    public int descX;
    public int descY;
    public int descWidth;
    public int borderPad;
    public String[] descLines;
    public int[] columnX;
    public int[] columnWidth;
    public int[] rowY;
    public int[] costs;
    public int iconSlot = 0;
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
    public int[] colors = {1052688};

    public int fillColor;
    public int focusIndex = -1;
    public int backColor = 0xFFFFFF;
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
     * Bits 8–11 of the clock, giving 0–15. The shift binds before the mask.
     */
    public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xf);
    public int[] keys = {440777937, 1385877358, -210086711, 541049956, 838251821};
    public int fadeStep;
    public int fadeTarget;
    public int fadeAlpha;
    public int fadeDelay;
    public static final int[] charTable = {
            0x2122, 0x0153, 0x393, 0x394, 0x398, 0x39b, 0x39e, 0x3a0, 0x3a3, 0x3a6, 0x3a8, 0x3a9, 0x386,
            0x388, 0x389, 0x38a, 0x38c, 0x38e, 0x38f, 0x3ab, 0x3b1, 0x3b2, 0x3b3, 0x3b4, 0x3b5, 0x3b6,
            0x3b7, 0x3b8, 0x3b9, 0x3ba, 0x3bb, 0x3be, 0x3bf, 0x3c0, 0x3c1, 0x3c2, 0x3c3, 0x3c4, 0x3c5, 0x3c6,
            0x3c7, 0x3c8, 0x3c9, 0x3ac, 0x3ad, 0x3ae, 0x3af, 0x3cc, 0x3cd, 0x3ce, 0x3cb, 0x390, 0x3b0,
            0x391, 0x392, 0x395, 0x396, 0x397, 0x399, 0x39a, 0x39c, 0x39d, 0x39f, 0x3a1, 0x3a4, 0x3a5,
            0x3a7, 0x3aa, 0x3bd, 0x3ca, 0x3bc};
    public int redColor = 0xFF0000;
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
    public static int lastDirection = -1;
    public int combo;
    public int[] itemIds;
    public boolean isMusicPlaying;
    public int maxLevel = 6;
    public byte[] altSpriteData;
    public Image altSpriteSheet;
    private static short[] curveA;
    private static short[] cosTable;
    private static short[] atanTable;
    public Image[] digitImages;
    public byte[][] digitPatterns;
    public int[] gridCounts;
    public boolean finished = false;
    public int bonusRound = 0;
    public int bonusHits = 0;
    /**
     * These take screenWidth and screenHeight as they are when the object is built, before
     * initGame sets them on a first run, and do not follow later changes.
     */
    public int bonusHits2 = screenWidth;
    public int clipAreaHeight = screenHeight;
    public int levelIndex;
    public int colorPhase;
    public boolean hideHud = false;
    public int blinkPhase2;
    public int scrollRate;
    public int lastCursor;
    public int cameraLimit;
    public boolean editing;
    public int[] lanePositions = new int[8];
    public int[] laneEnds = new int[3];
    public int[] laneStarts = new int[3];

    public int[] carLean = new int[3];
    public int[] carFrame = new int[3];
    public boolean[] carDone = new boolean[3];
    public int[] carPhase = new int[3];
    public int[] carSpin = new int[3];
    public int[] carSpeedTick = new int[3];
    public int pickedIndex;
    public int crashCount;
    public int pickedY;
    public int bestStreak;
    public int pickedW;
    public boolean pickedFlag;
    public boolean[] enabledA = new boolean[3];
    public boolean[] boosting = new boolean[3];
    public int[] delayA = new int[3];
    public int lengthA;
    public int camSpeed;
    public int camAccel;
    public int[] speedA = new int[3];
    public int[] speedB = new int[3];
    public int[] carLaneIdx = new int[3];
    public int[] offsetsA;
    public int[] curTiles;
    public int[] levelCounts;
    public int rowCount;
    public int colCount;
    public int[][] eventLog;
    public int eventCount;
    public int matrixCol;
    public int matrixWeight;
    public int[] carCooldown = new int[3];
    public int[] hitsB = new int[3];
    public static int lastA = 0;
    public static int lastB = 0;
    public static int lastC = 0;
    public int currentSprite = 0;
    public int lastE = 0;
    public int lastF = 0;
    public int lastG = 0;
    public Image skyImage;
    public Image tempImageB;
    public Image tempImageC;
    public static int lapSpriteId = 0;
    public static int lastI = 0;
    public static int eventTime;
    public boolean needsFlush;
    public static final int[] rgbTable = {0x80, 0x80, 0x80};
    public int lastK;
    public int[] slots = new int[8];
    public int completedCount;
    public boolean locked;
    public int checkpoint;
    public int animStep = 1;
    public int cellWidth = 12;
    public int cellHeight = 12;
    public byte[] mapData;
    public int columns;
    public int mapRows;
    public int panelW;
    public int panelH;
    public int panelPad;
    public int panelGap;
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
    public boolean noSprites;
    public static final int[] pointsTable = {0x66, 0xcc, 0x400, 0x2800, 0x2800, 0x2800, 0x2800, 0x2800, 0x2800};
    public static final int[] spriteIndexTable = {0x2800, 0x2800, 0x2800, 0x200, 0x200, 0x200, 0x200, 0x200, 0x200};
    public static final int[] bonusTable = {0x3e8, 0x64, 0x1, 0x1, 0x32, 0xa, 0xa, 0x3c, 0x32};
    public static final int[][] ratioTable = {{-0x32000, 0x7800}, {-0x32000, 0x3c00}, {-0x32000, 0xb400}};
    public static final int[] colorTable = {16774656, 16774656, 16777215, 255, 8947712, 16711680, 16711935, 255, 49407, 16776960};
    public static final int[] colorTableC = {0x100, 0x200, 0xc00, 0xc00, 0xc00, 0xc00, 0x600, 0x200, 0x200, 0x100};
    public static final int[] colorTableD = {5753943, 16748431, 13013319, 7703504, 16512000, 14035241, 16422221, 13722820};
    public static final int[] paletteColors = {16777215, 16777215, 16777215, 9175813, 16512000, 16776696, 16777215, 16777215, 5753943,
            16748431, 9616382, 12256263, 13421568, 16765022, 16422221, 13745358, 2451236, 3961788, 486133, 14681353,
            10458112, 15155462, 11748892, 13722820};
    public static int[] coordsTable;
    public static boolean firstFrame = true;
    public static int maxTileRow;
    public int menuSelection = 0;
    public boolean drawBorder;
    public boolean drawCaret;
    public boolean[] enabledFlags;
    public int cursorIndex;
    public Image buttonImage;
    public byte[] iconData;
    public int[] optionRect;
    public int[] headerRect;
    public int[] dialogFields;
    public int animTick;
    public int activeSlot;
    public static int coinCount = 0;
    public static int lifeCount = 0;
    public static int keyCount = 0;
    public static int gemCount = 0;
    public static int bombCount = 0;
    public static int trapCount = 0;
    public static int doorCount = 0;
    public static int nitroLeft = 0;
    public static int ladderCount = 0;
    public static int portalCount = 0;
    public boolean leftPressed;
    public boolean isCutscene;
    public int lapsDone;
    public boolean hasNitro;
    public int columnOffset;
    public int[] keyCombo;
    public int comboIndex;
    public boolean comboComplete;
    public boolean canRepeat;
    public static boolean[] flagsTable = new boolean[64];
    public static int[][] envelopes = new int[64][2];
    public static int[][] envelopeCopies = new int[64][2];
    public static int[][] gridC = new int[64][2];
    public static int[][] gridD = new int[64][2];
    public static int[] indexTable = new int[64];

    static {
        // Unused local tables.
        int[] pattern = {0, 0, 1, 1, 2, 3, 4, 4, 5, 5, 5, 4, 4, 3, 2, 1, 1, 0};
        int[] offsetPairs = {0, 0, 0, -6, 0, 6, -6, -6, 6, -6, 0, -12, 0, 12, 0, -18, 0, -21};
        int[] colorTableB = {16711680, 16711680, 2236962, 136, 4473856, 8912896, 16711935, 16777215, 4231359, 16777215};
        int[] tableC = {2, 1, 5, 4, 6, 0, 3, 7, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 11, 11, 11, 11, 11, 10, 10, 10, 10, 10, 10,
                10, 10, 10, 10, 12, 12, 12, 12, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11};
    }

    /**
     * game and instance are static, so the last screen built replaces any earlier one for every
     * static user.
     */
    public GameScreen(DCGlobo app) {
        boolean[] flagsInit = {false, false, false};
        this.enabledFlags = new boolean[]{false, false, false};
        this.activeSlot = -1;
        this.leftPressed = false;
        int[] slotInit = {-2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2, -2};
        this.keyCombo = new int[7];
        this.comboIndex = 0;
        this.comboComplete = false;
        this.canRepeat = true;
        game = app;
        instance = this;
    }

    /**
     * Called once per tick. The first call only runs setup and returns, so input and state
     * handling start on the second tick.
     */
    public final void update() {
        if (!this.drawing) {
            this.drawing = true;
            initGame();
            loadSaveData();
            return;
        }
        // Once exit is requested, progress is saved on every later tick before the quit flag is
        // raised again; the state machine no longer runs.
        if (this.exitRequested) {
            saveProgress();
            GameCanvas.getInstance().quitRequested = true;
            return;
        }
        // Shifts input one frame back: keyRepeat, lapCount, brakeInput and keyMode keep last
        // frame's values, and the current fields take this frame's. The states test "currentKey >
        // 0 && keyRepeat == 0" to act only on a fresh press, not on a held key.
        this.keyRepeat = this.currentKey;
        this.lapCount = this.currentKeyY;
        this.brakeInput = this.currentKeyZ;
        this.keyMode = this.focusIndex2;
        this.currentKey = this.actionKey;
        this.currentKeyY = this.cameraX;
        this.currentKeyZ = this.cameraY;
        this.focusIndex2 = this.keyStateW;
        // Every actionKey value except 2 is used for one frame only; a 2 stays until something
        // else overwrites it.
        if (this.actionKey != 2) {
            this.actionKey = 0;
        }
        runState();
    }

    /**
     * The Graphics is kept only for this call and cleared at the end, so no drawing helper can use
     * it outside render.
     */
    public final void render(Graphics graphics) {
        this.graphics = graphics;
        // levelLoaded is used up here, so syncFlags runs once per load, not once per frame.
        if (levelLoaded) {
            levelLoaded = false;
            syncFlags();
        }
        // A negative focusIndex (the initial -1) selects the full frame; any index of 0 or more
        // draws only the current screen.
        if (this.focusIndex < 0) {
            drawFrame();
        } else {
            drawCurrentScreen();
        }
        this.graphics = null;
    }

    private void loadResources() {
        ResourceLoader.reset();
        ResourceLoader.release(5);
        ResourceLoader.release(1);
        ResourceLoader.open(1, 12, null, 0);
        ResourceLoader.open(5, 15, null, 2);
        clearSelection();
    }

    /**
     * screenWidth and screenHeight must be set before loadLevelData, which uses them for its clip
     * rectangle. That clip therefore still covers the full display, bottom bar included.
     */
    private void initGame() {
        this.canScroll = true;
        screenWidth = ResourceLoader.getScreenWidth();
        screenHeight = ResourceLoader.getScreenHeight();
        loadLevelData();
        bottomY = ResourceLoader.getBottomHeight();
        // From here on screenHeight is the area above the bottom bar, not the physical display
        // height.
        screenHeight -= bottomY;
        this.footerY = backColor;
        this.nextScreen = 0;
    }

    /**
     * levelWidth selects the top-level mode: 0 runs the screen sequence, 1 ticks and handles
     * commands, 2 ticks and finishes the round. Any other value does nothing.
     */
    private void runState() {
        switch (levelWidth) {
            case 0:
                runSequence();
                return;
            case 1:
                GameCanvas.tick();
                if (updateInput()) {
                    handleCommand(this.anchorX);
                    return;
                }
                break;
            case 2:
                GameCanvas.tick();
                finishRound();
                break;
            default:
                break;
        }
    }

    /**
     * Copies the static layout and menu flags into this instance. On screen 42 with no result step
     * pending, the frame is also marked for a pending pass.
     */
    public final void syncFlags() {
        this.needsRedraw = layoutValid;
        this.needsRedraw2 = menuActive;
        if (this.nextScreen == 42 && this.introStep == 0) {
            this.dirty = true;
        }
    }

    private void loadLevelData() {
        setItemCount(8);
        loadImages();
        ResourceLoader.loadImage(-1);
        ResourceLoader.loadImage(-1);
        ResourceLoader.loadImage(-1);
        syncAudio();
        this.altSpriteSheet = ResourceLoader.loadImage(65580);
        this.altSpriteData = ResourceLoader.loadBytes(65581);
        ResourceLoader.loadImage(-1);
        syncAudio();
        lastA = loadPage(65570, 65571, lastA);
        // rank is used as an index into DCGlobo.skyImageIds, so it must stay within that array's
        // length.
        int rank = nextRandom(3);
        // Images are loaded only when null, so one kept from an earlier pass is reused rather than
        // loaded again.
        if (this.titleImage == null) {
            this.titleImage = ResourceLoader.loadImage(65582);
        }
        if (this.skyImage == null) {
            this.skyImage = ResourceLoader.loadImage(DCGlobo.skyImageIds[rank]);
        }
        syncAudio();
        initState(true);
        loadSaveData();
        if (this.titleImage == null) {
            this.titleImage = ResourceLoader.loadImage(65582);
        }
        syncAudio();
        setClipRect(0, 0, screenWidth, screenHeight);
        bottomY += this.fontHeight + 1;
        setFont(createFont());
        syncAudio();
        setActive(true);
        syncAudio();
        // One resource holds three tables of 64 big-endian 16-bit values at byte offsets 0, 128
        // and 256, so it needs at least 384 bytes.
        byte[] curveBytes = ResourceLoader.loadBytes(65545);
        curveA = new short[64];
        cosTable = new short[64];
        atanTable = new short[64];
        for (int idx = 0; idx < 64; idx++) {
            // Bytes 0x01,0x02 give 0x0102 = 258. The short cast turns values of 0x8000 and above
            // negative.
            curveA[idx] = (short) ((curveBytes[idx * 2] & 0xff) << 8 | curveBytes[idx * 2 + 1] & 0xff);
            cosTable[idx] = (short) ((curveBytes[128 + idx * 2] & 0xff) << 8 | curveBytes[idx * 2 + 129] & 0xff);
            atanTable[idx] = (short) ((curveBytes[idx * 2 + 256] & 0xff) << 8 | curveBytes[idx * 2 + 257] & 0xff);
        }
        refreshCache();
        this.cursorY2 = -10;
        this.cursorZ = 16;
        this.boxX = 10;
        this.boxY = 10;
        hudMode = 128;
        // 128 * 128 >> 10 = 16384 / 1024 = 16.
        halfTile = hudMode * hudMode >> 10;
        this.itemIds = new int[]{65546, 65547, 65548, 65549, 65550, 65551};
    }

    /**
     * State machine on nextScreen. cameraX2 holds the screen to return to after the language
     * screens (5–6) and the prompt screens (10–11). Cases that break fall to the shared tail,
     * which advances one screen and switches the music track.
     */
    private void runSequence() {
        switch (this.nextScreen) {
            case 0:
                setActive(false);
                // With one language, the tail moves on once more (nextScreen 2, cameraX2 2). With
                // more than one, screen 6 later returns to 1, whose break reaches the same tail.
                this.cameraX2 = ++this.nextScreen;
                if (ResourceLoader.getLanguages().length > 1) {
                    this.nextScreen = 5;
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                this.cameraX2 = ++this.nextScreen;
                this.nextScreen = 10;
                return;
            case 3:
                loadResources();
                DCGlobo.startTrack(1);
                this.nextScreen = 20;
                return;
            // Moves on to 6 whatever the outcome. A non-negative chosenIndex applies that
            // language, reloads the texts and drops the title image so it is loaded again in the
            // new language.
            case 5:
                if (this.chosenIndex < 0) {
                    if (ResourceLoader.loadRecord(7) == null) {
                        playEffect(5);
                        this.footerY =
                                0;
                    }
                } else {
                    ResourceLoader.setLanguage(this.chosenIndex);
                    DCGlobo.reloadTexts();
                    this.titleImage = null;
                    setActive(false);
                }
                this.nextScreen++;
                return;
            case 6:
                setScreenMode(0);
                setFontIds(0, 0);
                resetScreenMode();
                saveProgress();
                this.nextScreen = this.cameraX2;
                return;
            case 10:
                this.footerY =
                        0;
                setScreenMode(0);
                this.nextScreen++;
                return;
            case 11:
                setScreenMode(8);
                setFontIds(17, 14);
                if (this.currentKey != 0) {
                    setFontIds(0, 0);
                    resetScreenMode();
                    // A positive key means yes and a negative one means no. Any non-zero key ends
                    // the prompt.
                    this.enabled = this.currentKey > 0;
                    setScreenMode(0);
                    flushPending();
                    this.nextScreen = this.cameraX2;
                    return;
                }
                return;
            case 20: {
                this.levelIndex = 1;
                this.lastK = 1000;
                if (lastA == 0) {
                    lastA = loadPage(65570, 65571, lastA);
                }
                int rank = nextRandom(3);
                if (this.titleImage == null) {
                    this.titleImage = ResourceLoader.loadImage(65582);
                }
                if (this.skyImage == null) {
                    this.skyImage = ResourceLoader.loadImage(DCGlobo.skyImageIds[rank]);
                }
                selectItem(0, 0);
                this.nextScreen++;
                return;
            }
            case 21:
                this.maxLevel = 7;
                this.footerY = 0;
                this.backgroundImage = null;
                if (this.gameOver) {
                    setFontIds(0, 12);
                } else {
                    setFontIds(0, 19);
                }
                // Only a fresh press goes on: to 25 normally, or to 40 after a game over, which
                // also clears gameOver.
                if (this.currentKey > 0 && this.keyRepeat == 0) {
                    if (!this.gameOver) {
                        this.nextScreen = 25;
                        return;
                    }
                    this.nextScreen = 40;
                    this.gameOver = false;
                    playEffect(24);
                    return;
                }
                return;
            case 25:
                this.titleImage = null;
                this.fadeIn = 0;
                this.fadeOut = 0;
                playEffect(0);
                if (lastDirection != 0) {
                    selectItem(0, 0);
                    return;
                }
                return;
            case 26:
                clearSelection();
                toggleFlag(true);
                flushPending();
                this.nextScreen = 40;
                loadResources();
                DCGlobo.switchTrack(3);
                return;
            case 30:
                this.exitRequested = true;
                return;
            // Falls through into 41 on purpose, so the flag toggle and flush run before the keys
            // are reset.
            case 40:
                toggleFlag(true);
                flushPending();
                this.nextScreen++;
            case 41:
                resetKeys();
                this.nextScreen = 46;
                return;
            case 42:
                // Cancel is a fresh press of key -1, or an open dialog closing. Either one clears
                // dialogOpen.
                if (this.currentKey == -1 && this.keyRepeat == 0 || this.dialogOpen) {
                    this.dialogOpen = false;
                    if (this.completedCount < 0) {
                        this.gridRows = fontIdB;
                        this.count = fontIdA;
                        clearSelection();
                        setActive(false);
                        playEffect(3);
                    }
                }
                // With no result step, the screen waits until canAdvance allows it to leave.
                if (this.introStep == 0 && !canAdvance()) {
                    return;
                }
                setFontIds(0, 0);
                clearSelection();
                // Default exit. Step 2 below replaces it with 25.
                this.nextScreen = 41;
                switch (this.introStep) {
                    case 1: {
                        int idx = 0;
                        int lvl;
                        // Three slots per level. For example, levelIndex 2 and lastCursor 1 give
                        // slot 4.
                        int slot = (lvl = this.levelIndex - 1) * 3 + this.lastCursor;
                        // A stored time of 0 means no record yet. Otherwise only a lower time
                        // replaces the stored one.
                        if (this.bestTimes[slot] == 0 || this.eventLog[this.matrixCol][1] < this.bestTimes[slot]) {
                            this.bestTimes[slot] = this.eventLog[this.matrixCol][1];
                        }
                        int rank;
                        // A rank is 3 - colCount, and only a higher rank than the stored one is
                        // kept.
                        if ((rank = 3 - this.colCount) > this.bestRanks[slot]) {
                            this.bestRanks[slot] = rank;
                        }
                        int before = this.bonusTotal;
                        this.bonusTotal += this.matrixWeight;
                        this.activeSlot = -1;
                        // activeSlot ends as the highest index whose threshold this round crossed
                        // (before < t <= total), or -1 if none. For example, going from 90 to 130
                        // crosses a threshold of 100.
                        for (int ti = 0; ti < DCGlobo.bonusThresholds.length; ti++) {
                            if (DCGlobo.bonusThresholds[ti] > before &&
                                    DCGlobo.bonusThresholds[ti] <= this.bonusTotal) {
                                this.activeSlot = ti;
                            }
                        }
                        releaseMemory();
                        setActive(true);
                        if (this.paused) {
                            playEffect(31);
                        } else {
                            playEffect(24);
                        }
                        // Three bits per level; only the lowest bit of the group is read. For lvl
                        // 2 the shift is 6. The shift binds before & 1.
                        int bit = this.bonusIndex >> 3 * lvl & 1;
                        // With the bit clear and lvl below 8, checkpoint becomes levelIndex;
                        // otherwise it stays levelIndex - 1.
                        if (lvl < 8 && bit == 0) {
                            lvl++;
                        }
                        this.checkpoint = lvl;
                        this.introStep = 0;
                        this.dirty = false;
                        break;
                    }
                    case 2:
                        releaseMemory();
                        setItemCount(2);
                        syncAudio();
                        setActive(true);
                        syncAudio();
                        this.nextScreen = 25;
                        refreshCache();
                        break;
                    default:
                        break;
                }
                saveProgress();
                // Step 2 keeps introStep at 2 through the move to screen 25. All other steps end
                // at 0.
                if (this.introStep != 2) {
                    this.introStep = 0;
                }
                return;
            case 46:
                setFontIds(0, 12);
                setScreenMode(7);
                if (this.keyRepeat == 0 && this.currentKey > 0) {
                    this.nextScreen = 42;
                    clearSelection();
                    // levelIndex % 2 is -1 for odd negative values, so those take the even branch.
                    if (this.levelIndex % 2 != 1) {
                        selectItem(5, 0);
                    } else {
                        selectItem(1, 0);
                    }
                    if (!this.hasNitro) {
                        setFontIds(18, 0);
                    }
                    this.introStep = 0;
                    return;
                }
                return;
            default:
                return;
        }
        this.cameraX2 = ++this.nextScreen;
        loadResources();
        DCGlobo.switchTrack(2);
    }

    /**
     * Full frame. Screen 21 adds the scrolling title scene; every frame then adds the overlay,
     * pending work, message, menu and bottom bar.
     */
    private void drawFrame() {
        if (this.nextScreen == 21) {
            this.mapRows = 13;
            this.columns = 32;
            drawSky();
            drawClouds();
            drawHud();
            if (!this.noSprites) {
                int width = this.skyImage.getWidth();
                int height = this.skyImage.getHeight();
                int rowTop = this.mapRows * this.cellHeight - this.viewY - DCGlobo.skyOffsets[0] + this.areaY;
                // viewX grows by 8 per frame, so the sky shifts 32 pixels per frame. For example,
                // width 100, viewX 10 and blinkPhase2 0 give startX 40.
                int startX = (this.blinkPhase2 + (this.viewX << 2)) % width;
                // Tiles run leftwards from the right edge until one lies a full width past the
                // left edge, so no gap shows at either side.
                for (int x = screenWidth - startX;
                     x + width >= -width; x -= width) {
                    drawImageClipped(this.skyImage, 0, height - DCGlobo.skyOffsets[0], width, DCGlobo.skyHeights[0], x, rowTop);
                }
            }
            if (!this.gameOver) {
                // The subtraction binds before the shift, so the image is centred horizontally.
                drawImageAt(this.titleImage, screenWidth - this.titleImage.getWidth() >> 1, 0);
            } else {
                setClipRect(0, 0, screenWidth, screenHeight);
                showText(splitLines(getStrings(110)[0], screenWidth), 0, 12, 0xFF0000, 2);
            }
            this.viewX += 8;
            if (!this.gameOver) {
                // The glyph's y moves down one pixel per frame and jumps back every screenHeight /
                // 24 frames. With a height of 240 it cycles over 10 pixels.
                setClipRect(3, screenHeight - charHeight(this.altSpriteData, 9) - screenHeight / 24 + this.animStep % (screenHeight / 24), charAdvance(this.altSpriteData, 9), charHeight(this.altSpriteData, 9));
                drawGlyph(this.altSpriteSheet, 0, 0, 9, 6, this.altSpriteData);
                this.animStep++;
            }
        }
        // The overlay is drawn for one frame only, then dropped.
        if (this.overlayImage != null) {
            drawImageAt(this.overlayImage, screenWidth - this.overlayImage.getWidth() >> 1, 0);
            this.overlayImage = null;
        }
        if (levelWidth == 1 && this.nextScreen == 42 && this.needsRedraw && levelLoaded) {
            this.dirty = true;
        }
        // Pending work waits while leftPressed is set; dirty stays true until a frame without it.
        if (this.dirty && !this.leftPressed) {
            this.dirty = false;
            processPending();
        }
        if (this.effectImage != null && this.needsRedraw) {
            drawSky();
        }
        drawMessage();
        paintMenu();
        drawBottomBar();
    }

    /**
     * Each releasePage result is stored back into its handle, so the cleared value replaces the
     * old one. The collector runs only after the image references are dropped.
     */
    public final void releaseMemory() {
        this.needsFlush = false;
        lastB = releasePage(lastB);
        lastC = releasePage(lastC);
        this.currentSprite = releasePage(this.currentSprite);
        lapSpriteId = releasePage(lapSpriteId);
        lifeCount = releasePage(lifeCount);
        keyCount = releasePage(keyCount);
        portalCount = releasePage(portalCount);
        this.lastE = releasePage(this.lastE);
        this.lastF = releasePage(this.lastF);
        this.skyImage = null;
        this.tempImageB = null;
        this.tempImageC = null;
        clearEntities();
        System.gc();
    }
}
