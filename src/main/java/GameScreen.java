/*
 * Runs the whole game screen of a MIDP racing game. update performs one logic tick and render
 * paints one frame. runMode (0 screen sequence, 1 menu, 2 message window) picks which of
 * runSequence, updateMenu with handleCommand, or updateMessage handles input. runSequence walks
 * numbered steps from startup loading through the language and sound prompts, title scene and main
 * menu to race setup (initRace), the running race (updateRace) and its end, while openScreen and
 * leaveScreen move between menu screens through a small history ring. Entities take ten ints per
 * slot in entityTable and move through a shared 64-entry position-Verlet store that stepSlots
 * advances. Settings and progress persist in the basic and globo records through saveData and
 * loadSaveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {


    /**
     * Owning application object, assigned in the constructor. handleCommand reads its
     * softKeyPressed flag to decide whether command 3's text page gets an extra line.
     */
    public static DCGlobo game;
    /**
     * The most recently constructed screen, set in the constructor.
     */
    public static GameScreen instance;
    /**
     * Set by render for the length of one paint and set to null afterwards, so every drawing
     * helper must run inside render. Only setClip checks it for null.
     */
    public Graphics graphics;
    /**
     * False until the first update. That call only runs initGame and loadSaveData and returns
     * without reading any input.
     */
    public boolean setupDone;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * This tick's action key, copied from actionKey by update. Negative values act as back or left
     * and positive values as select or right. A value of 2 makes the player climb during a race.
     */
    public int currentKey;
    /**
     * This tick's direction inputs. The states compare them with lastHorizontal and lastVertical
     * so they act on fresh presses only.
     */
    public int horizontal;
    public int vertical;
    /**
     * This tick's number key. The main menu checks it against keyCombo, and keys 1, 3, 7 and 9
     * stop vertical list moves.
     */
    public int numberKey;
    /**
     * Latest action key. Each tick it is copied into currentKey and then cleared, except that a
     * value of 2 stays, so a held climb keeps reading as pressed.
     */
    public int actionKey;
    /**
     * Latest direction and number inputs, copied into horizontal, vertical and numberKey by
     * update. update does not clear them.
     */
    public int pendingHorizontal;
    public int pendingVertical;
    public int pendingNumberKey;
    /**
     * Previous tick's currentKey. A test of currentKey nonzero with lastKey 0 marks a fresh press
     * rather than a held key.
     */
    public int lastKey;
    public int lastHorizontal;
    public int lastVertical;
    public int lastNumberKey;
    /**
     * Read by the running race (step 42) to open the pause screen and by updateMessage to close a
     * window in the hasNitro mode. Each reader clears it.
     */
    public boolean pauseRequested;
    /**
     * Top-level dispatch used by runState: 0 runs the screen sequence, 1 the open menu, 2 the
     * message window.
     */
    public static int runMode;
    /**
     * runMode saved by openScreen and copied back by leaveScreen, so closing a menu returns to
     * whatever was running before it.
     */
    public static int modeBeforeMenu;
    /**
     * runMode saved by layoutMessage and copied back by closeMessage.
     */
    public static int modeBeforeMessage;
    /**
     * When set, the next level list (screen 19) starts on the last open level, and the flag is
     * cleared there. resetProgress and initGame set it.
     */
    public boolean jumpToLastOpenLevel;
    /**
     * Set at the finish when a level opened or the special item was taken. It makes the race end
     * show result screen 31 instead of the standings screen 24.
     */
    public boolean hasNewUnlock;
    /**
     * Fifty flags, all cleared at the start of each race.
     */
    public boolean[] flags = new boolean[50];
    /**
     * Reset to -1 by initRace. Screen 31 adds an extra text when it is 0 or 1.
     */
    public int resultType;
    /**
     * Set when a top-three finish opened the next level for the first time. Screen 31 then names
     * that level.
     */
    public boolean nextLevelOpened;
    /**
     * Set when the last level is cleared. The title scene then shows a text instead of the title
     * image, and step 21 clears the flag when it opens screen 24.
     */
    public boolean allLevelsCleared;
    /**
     * Step count of the current loading bar and the steps taken. startLoadingBar sets both, and
     * paintLoadingScreen clamps the progress.
     */
    public int loadingTotal;
    public int loadingProgress;
    /**
     * Set when a message closes or a level is reset. render consumes it and calls syncFlags once.
     */
    public static boolean syncPending;
    /**
     * Music plays only while this is true. Prompt screen 11, command 6 and layout type 6 set it,
     * and the basic record saves it.
     */
    public boolean soundEnabled;
    /**
     * Volume setting from 0 to 2, taken from the volume item's variant by command 7.
     */
    public int volumeLevel = 1;
    /**
     * Chosen language, or -1 before any choice. The basic record saves it, and step 5 applies it.
     */
    public int languageIndex = -1;
    /**
     * Image drawn centred by screen mode 4. Step 21 clears it.
     */
    public Image backgroundImage;
    /**
     * Drawn centred at the top by the next drawFrame and then cleared, so it shows for one frame
     * only.
     */
    public Image overlayImage;
    /**
     * Current state of runSequence. Step 21 is the title scene, 25 the main menu and 42 the
     * running race.
     */
    public int sequenceStep;
    /**
     * Step that runSequence goes back to after the language screens (5 and 6) and the prompt
     * screens (10 and 11).
     */
    public int returnStep;
    /**
     * Set by step 30. The next update saves both records and marks the midlet destroyed.
     */
    public boolean exitRequested;
    /**
     * Offset of frame 44 and of the rope starts from a racer sprite in the intro and title scenes,
     * set in loadStartupData.
     */
    public int tailOffsetX;
    public int tailOffsetY;
    /**
     * Subtracted from a car's screen position to place its sprites in drawCars.
     */
    public int spriteAnchorX;
    public int spriteAnchorY;
    /**
     * Fixed tick length of 128, set in loadStartupData and used for every timer step.
     * frameTimeSquared is 128 * 128 >> 10 = 16, which stepSlots receives as its acceleration
     * scale.
     */
    public static int frameTime;
    public static int frameTimeSquared;
    /**
     * Requests a stage redraw. drawFrame clears it when it draws the stage, unless holdStageDraw
     * is set.
     */
    public boolean dirty;
    /**
     * Race outcome read by step 42: 0 while racing, 1 once advanceFinishSequence has filled the
     * standings, 2 to return to the menu, and 3 (dialog action 2) to restart the race through step
     * 41.
     */
    public int raceEndAction;
    /**
     * Soft key ids saved when the pause screen opens from the race. Command 11 restores them on
     * resume.
     */
    public int savedRaceLeftSoftKeyId;
    public int savedRaceRightSoftKeyId;
    /**
     * Set when the player touches a type 7 entity. At a top-three finish it marks the level's
     * unlocked slot, and it adds a line to screen 31.
     */
    public boolean specialItemTaken;
    /**
     * Index into DCGlobo's background image tables. On a track it is the level number minus one;
     * in the other modes it is 0 or random.
     */
    public int backgroundIndex;
    /**
     * Set during the finish from the player's progress. Dialog action 7 reads it.
     */
    public int gridSize;
    /**
     * Phase and colour of each of the five speed streaks. They are built on first use in drawStage
     * and kept for later races.
     */
    public int[] streakAngles;
    public int[] streakColors;
    /**
     * Twenty rows of the records table shown on screen 33. setupScoreList inserts the player's row
     * into them.
     */
    public String[] recordNames = new String[20];
    public int[] recordScores = new int[20];
    /**
     * Horizontal positions of the name, score and rank columns of the records table, computed in
     * setupScoreList. recordIconWidth is the width of glyph 27 in iconData.
     */
    public int recordNameX;
    public int recordScoreX;
    public int recordRankX;
    public int recordIconWidth;
    /**
     * Next free slot of screenHistory.
     */
    public int historyIndex = 0;
    /**
     * Pairs of screen id and cursor, written by leaveScreen and read back by popScreen.
     */
    public int[][] screenHistory = new int[16][2];
    /**
     * Id of the open screen and of the screen before it, both updated by openScreen.
     */
    public int menuId;
    public int previousMenuId;
    /**
     * Loaded on demand from resource 65582. Several steps set it to null so it is loaded again
     * later.
     */
    public Image titleImage;
    /**
     * True when the records list was reached from the main menu. Back then returns through
     * backAction instead of opening the standings screen 24.
     */
    public boolean fromMainMenu;
    /**
     * Title and body lines for text page screen 4. Commands 2 and 3 set them before opening it,
     * and commands 11, 12 and 47 clear them.
     */
    public String[] pageTitleLines;
    public String[] messageLines;
    /**
     * Level list row to restore when screen 19 reopens, or -1 for none. It is reset to -1 after
     * use.
     */
    public int rememberedLevelRow = -1;
    /**
     * Ticks a direction has been held. updateMenu uses it to start repeating the move.
     */
    public int horizontalRepeat;
    public int verticalRepeat;
    /**
     * Title image height plus 3, set when setTitleMode enables the title.
     */
    public int titleAreaHeight;
    /**
     * Glyph records (six bytes each) and sheet of the list icons, loaded once by loadMenuGraphics.
     */
    public byte[] iconMetrics;
    public Image iconImage;
    /**
     * Parallel item arrays built by addMenuItem. itemTexts holds each entry's text variants and
     * itemData its {flags, command, variant}. Flag bits 24 and up pick an icon, bits 8 to 15 a
     * right soft key text id, and bit 0 draws a marker.
     */
    public String[][] itemTexts;
    public int[][] itemData;
    /**
     * First visible row of the list or text page.
     */
    public int scrollTop;
    /**
     * Selected row of the open list, kept static. Commands read it to know which row was chosen.
     */
    public static int cursor;
    /**
     * Command chosen by the menu this tick. runState passes it to handleCommand when updateMenu
     * returns true.
     */
    public int selectedAction;
    /**
     * On screen 24, the line count of the blinking entry and how many wrapped lines come before
     * it.
     */
    public int highlightLines;
    public int highlightStart;
    /**
     * Pixel height of one list row: font height plus 3 for type 1 lists, font height for text
     * pages, and font height plus 6 for the records table.
     */
    public int rowHeight;
    /**
     * Set when there are more rows than visibleRows. It enables the scroll bar at scrollBarX and
     * scrollBarY, scrollBarHeight tall.
     */
    public boolean scrollable;
    public int scrollBarX;
    public int scrollBarY;
    public int scrollBarHeight;
    /**
     * Static copy of whether a menu is laid out. syncFlags copies it into menuDirty so the menu
     * redraws after a message closes.
     */
    public static boolean layoutValid;
    /**
     * The menu needs repainting. drawMenu draws only when this is set and clears it afterwards.
     */
    public boolean menuDirty;
    /**
     * Height of the header image above the title, or 0.
     */
    public int headerHeight;
    /**
     * Title band position, height and text. A null title hides the band.
     */
    public int titleX;
    public int titleY;
    public int titleHeight;
    public String title;
    /**
     * List area below the title, derived by setupMenu from the screen height and the space the
     * header and title use.
     */
    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    /**
     * Layout kind: 0 none, 1 selectable list, 2 scrolling text page, 6 icon beside a text. Other
     * values go to setupScoreList.
     */
    public int menuType;
    /**
     * Bounds of one row for type 1, or of the whole text area for type 2.
     */
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemHeight;
    /**
     * Number of rows that fit on screen.
     */
    public int visibleRows;
    /**
     * Commands run by back and select. Like item commands, they may carry an argument in the upper
     * 16 bits.
     */
    public static int backAction;
    public static int selectAction;
    /**
     * Optional image drawn above the title. closeMenu clears it.
     */
    public Image headerImage;
    /**
     * Font ids for unselected and selected list rows, decoded by selectBitmapFont. Screen 25 sets
     * both to 0.
     */
    public int itemFontId = 1;
    public int selectedItemFontId = 1;
    /**
     * Optional footer lines drawn below the list with a one-pixel line under them.
     */
    public int footerX;
    public int footerY;
    public int footerWidth;
    public int footerHeight;
    public String[] footerLines;
    /**
     * Column positions and widths, and row positions and heights, for layout type 6, which shows
     * glyph 25 beside text 59.
     */
    public int[] columnX;
    public int[] boxWidth;
    public int[] rowY;
    public int[] boxHeight;
    /**
     * Glyph index in iconMetrics drawn at the left of the title, or 0 for none. setupMenu narrows
     * the title by its width.
     */
    public int iconSlot = 0;
    /**
     * Area of the message window. resetContentBounds sets it to the whole screen above the bottom
     * strip.
     */
    public int contentX;
    public int contentY;
    public int contentWidth;
    public int contentHeight;
    /**
     * Text area inside the message window: 8-pixel margins, with the title bar above.
     */
    public int innerX;
    public int innerY;
    public int innerWidth;
    public int innerHeight;
    /**
     * First visible message line and how many lines fit.
     */
    public int messageScrollTop;
    public int messageVisibleRows;

    /**
     * Message lines set by showMessage or showPrompt. layoutMessage replaces them with their
     * wrapped lines.
     */
    public String[] bodyLines;
    public String messageTitle;
    /**
     * Which side answered the dialog: true for a positive (right) key, false for a negative (left)
     * one.
     */
    public boolean confirmChoice;
    /**
     * Set when the message has more lines than fit, which narrows the text by 9 pixels for the
     * scroll bar.
     */
    public boolean messageScrollable;
    public int retries;
    /**
     * The message needs repainting. drawMessage clears it.
     */
    public boolean messageDirty;

    /**
     * Static copy of whether a message window is open. syncFlags and updateRace read it.
     */
    public static boolean messageOpen;
    /**
     * Soft key ids in use when the message opened. closeMessage puts them back.
     */
    public int savedLeftSoftKeyId;
    public int savedRightSoftKeyId;
    /**
     * Dialog code that handleAction runs when a fresh key closes the window. 0 means the window
     * uses leftKeyAction and rightKeyAction instead.
     */
    public static int dialogId;
    /**
     * Position and size of the visible message text, relative to contentX and contentY.
     */
    public int messageTextX;
    public int messageTextY;
    public int messageTextWidth;
    public int messageTextHeight;
    /**
     * Height of the message title bar, 0 without a title.
     */
    public int titleBarHeight;
    /**
     * Font id used for the message body.
     */
    public int messageFontId;
    /**
     * Actions that handleAction runs for a fresh left or right key while dialogId is 0.
     * showMessage passes 4, which closes the window, for a side with a label and 0 otherwise.
     */
    public int leftKeyAction;
    public int rightKeyAction;

    /**
     * Set by action 4 and by commands that start a race or resume it. updateMessage returns it.
     */
    public boolean startRequested;
    /**
     * Glyph metrics (six bytes per glyph) and image sheets of the two bitmap fonts.
     * altFontSheets[1] is a recoloured copy of the second font's sheet.
     */
    public byte[] mainFontMetrics;
    public byte[] altFontMetrics;
    public Image[] mainFontSheets;
    public Image[] altFontSheets;
    /**
     * Palette colour to match and its replacement, used when building altFontSheets[1]. Channels
     * are compared on their upper four bits only.
     */
    public byte[][] recolorFrom = {{-8, -8, -8}};
    public int[] recolorTo = {1052688};

    /**
     * Colour passed to every text call in the menus and messages.
     */
    public int textColor;
    /**
     * -1 draws the full frame. A value of 0 or more picks a single screen in drawCurrentScreen.
     * paintScreenNow leaves it at -1.
     */
    public int screenMode = -1;
    /**
     * Background for screen modes 0 and 4, and the first colour of the bottom strip.
     */
    public int backColor = 0xFFFFFF;
    /**
     * Saved with progress. resetProgress leaves it true.
     */
    public boolean loaded;
    /**
     * resetProgress starts it at 1, which opens the first level only.
     */
    public int levelFlags;
    /**
     * Points summed over races. Screen 30 unlocks a choice once this reaches its entry in
     * DCGlobo.balloonUnlockScores.
     */
    public int bonusTotal;
    /**
     * Three slots per level for nine levels (27 in all). resetProgress allocates them, and the
     * globo record fills them.
     */
    public int[] bestTimes;
    public int[] bestRanks;
    public boolean[] unlocked;
    /**
     * Saved and loaded with the globo record. resetProgress zeroes them.
     */
    public int hitCount;
    public int livesLeft;
    public int bonusPoints;
    /**
     * Saved and loaded with the globo record. resetProgress and the cheat command 48 set them.
     */
    public boolean flagA;
    public boolean cheatUsed;
    public boolean flagC;
    public boolean firstRun = true;
    public boolean flagE;
    /**
     * Saved and loaded with the globo record, and zeroed by resetProgress.
     */
    public int pendingAction;
    /**
     * Text ids of the soft keys. 0 shows a blank label, a negative id keeps the current text, and
     * setSoftKeys does nothing when neither id changes.
     */
    public static int leftSoftKeyId;
    public static int rightSoftKeyId;
    /**
     * Height of the strip below screenHeight. initGame sets it from the loader after
     * loadStartupData and subtracts it from screenHeight.
     */
    public static int bottomBarHeight;
    /**
     * Fill colour of that strip. Several steps set it to 0.
     */
    public int bottomBarColor;
    public String leftSoftKeyText = " ";
    public String rightSoftKeyText = " ";
    /**
     * CRC-32 lookup table, built on first use by crc32.
     */
    public int[] crcTable;
    /**
     * State of nextRandom: five words XORed in rotation. randomIndex is seeded from the clock here
     * and again in initRace.
     */
    public int randomValue = 0;
    public int randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xf);
    public int[] randomState = {440777937, 1385877358, -210086711, 541049956, 838251821};
    /**
     * Position and size of the last sprite frame handled by drawSpriteWithFlags.
     */
    public int frameX;
    public int frameY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Characters at or above 256 are looked up here. A match at index i becomes glyph 256 + i, so
     * the bitmap glyph records continue past 256 in this order.
     */
    public static final int[] charTable = {
            0x2122, 0x0153, 0x393, 0x394, 0x398, 0x39b, 0x39e, 0x3a0, 0x3a3, 0x3a6, 0x3a8, 0x3a9, 0x386,
            0x388, 0x389, 0x38a, 0x38c, 0x38e, 0x38f, 0x3ab, 0x3b1, 0x3b2, 0x3b3, 0x3b4, 0x3b5, 0x3b6,
            0x3b7, 0x3b8, 0x3b9, 0x3ba, 0x3bb, 0x3be, 0x3bf, 0x3c0, 0x3c1, 0x3c2, 0x3c3, 0x3c4, 0x3c5, 0x3c6,
            0x3c7, 0x3c8, 0x3c9, 0x3ac, 0x3ad, 0x3ae, 0x3af, 0x3cc, 0x3cd, 0x3ce, 0x3cb, 0x390, 0x3b0,
            0x391, 0x392, 0x395, 0x396, 0x397, 0x399, 0x39a, 0x39c, 0x39d, 0x39f, 0x3a1, 0x3a4, 0x3a5,
            0x3a7, 0x3aa, 0x3bd, 0x3ca, 0x3bc};
    /**
     * Outline colour used by drawText style bit 0x1000 with the system font.
     */
    public int redColor = 0xFF0000;
    /**
     * Current text box. drawText aligns and offsets text inside it, and drawMenu and
     * drawCurrentScreen narrow it by hand after drawing an icon.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    /**
     * System font used when fontMode is 1.
     */
    public Font font;
    /**
     * Active bitmap font sheet and metrics used when fontMode is 2.
     */
    public Image fontSheet;
    public byte[] charMetrics;
    /**
     * 0 draws no text, 1 uses the system font, 2 the bitmap font.
     */
    public int fontMode;
    public int fontHeight;
    /**
     * Character code of glyph 0, 32 for both bitmap fonts.
     */
    public int firstChar;
    /**
     * Pixels added after each glyph's width.
     */
    public int charSpacing;
    /**
     * Number of wrapped lines per input item from the last splitAllLines.
     */
    public short[] linesPerItem;
    public short[] lineBounds = new short[512];
    /**
     * Track playing, or -1. It is static so the static stopMusic can clear it.
     */
    public static int currentSound = -1;
    /**
     * Loop count of the current track. Command 7 replays the track with it after a volume change.
     */
    public int soundLoops;
    /**
     * Sound resource ids indexed by track number, filled in loadStartupData.
     */
    public int[] soundIds;
    public boolean isMusicPlaying;
    /**
     * Screen mode painted by the loading bar helpers: 6 at start and 7 from step 21 on.
     */
    public int loadingScreenMode = 6;
    /**
     * Second glyph set. It supplies the bobbing title glyph, list icons from 32 upward and the
     * records table.
     */
    public byte[] altSpriteData;
    public Image altSpriteSheet;
    /**
     * Quarter-wave lookup tables of 64 shorts each, read in loadStartupData.
     */
    private static short[] sinTable;
    private static short[] cosTable;
    private static short[] atanTable;
    /**
     * Up to 32 sprite pages, each an image with six-byte frame records. Index 0 means no page.
     */
    public Image[] pageImages;
    public byte[][] pageFrames;
    public int[] pageFrameCounts;
    public boolean pagesAllocated = false;
    /**
     * Last clip set through setClip. drawPage restores the Graphics clip to it after each frame.
     * These initialisers read screenWidth and screenHeight when the object is built.
     */
    public int clipAreaX = 0;
    public int clipAreaY = 0;
    public int clipAreaWidth = screenWidth;
    public int clipAreaHeight = screenHeight;
    /**
     * Level number, starting at 1. Per-level tables are indexed with levelIndex - 1.
     */
    public int levelIndex;
    /**
     * Colour offset for every racer, taken from the cursor on screen 30. racerTypes[0] copies it
     * at race start.
     */
    public int playerColor;
    public boolean skipEntityUpdate = false;
    /**
     * Counts race ticks and title frames. It drives blinking and cloud and sky scrolling.
     */
    public int frameCounter;
    /**
     * Entity slot the camera follows, set to the player's car each tick.
     */
    public int cameraTargetSlot;
    /**
     * Race variant chosen by commands. With levelIndex it picks one of three slots per level and
     * the row of the track data table.
     */
    public int raceMode;
    /**
     * World x of the finish line, equal to checkpointCounts × columns × 16384. It is -1 in modes
     * without a track.
     */
    public int finishX;
    /**
     * Set when the standings showed an unlock prompt. The next level list then opens on the
     * following level.
     */
    public boolean continueGame;
    /**
     * Type of each racer by racer index; entry 0 is set from playerColor. Types 1 to 4 change
     * missile counts, collisions and thrust.
     */
    public int[] racerTypes = new int[8];
    /**
     * Entity slot of each of the three on-screen cars. Lane 0 is the player.
     */
    public int[] carSlotIndex = new int[3];
    /**
     * Heading angle, 256 steps per turn: 64 is level flight, 16 climbing and 72 descending.
     * updateCar thrusts vertically by the sine of the heading minus 64.
     */
    public int[] headings = new int[3];

    /**
     * Sprite frame offset 0 to 4 taken from horizontal speed, set in drawCars.
     */
    public int[] carLean = new int[3];
    /**
     * Frame of the lower sprite that drawCars draws under each car.
     */
    public int[] carFrame = new int[3];
    /**
     * A timed action waiting for the car: type 0 starts a boost and type 1 fires missiles.
     * updateRace runs it once and clears it.
     */
    public boolean[] carActionPending = new boolean[3];
    public int[] carActionType = new int[3];
    /**
     * Spin time left after a hit, 3072 when set. While it is nonzero, spawnSparks does not restart
     * the spin and the car's edge arrow blinks.
     */
    public int[] carSpin = new int[3];
    /**
     * Set to 192 when a spin starts, then counted down by updateCar.
     */
    public int[] carSpeedTick = new int[3];
    /**
     * Exclusive upper bound of the lanes that accept AI racers, 2 or 3.
     */
    public int laneLimit;
    /**
     * Critical boosts counted during the race, starting from -1.
     */
    public int criticalBoostCount;
    /**
     * Current and best chain of boosts taken while already boosting.
     */
    public int boostStreak;
    public int bestStreak;
    /**
     * Delay between bursts of exhaust puffs while the player climbs. It is set to 200 after each
     * burst.
     */
    public int puffTimer;
    /**
     * Set by a climb press so that drawCars shows the climb effect on the next paint.
     */
    public boolean climbPressed;
    public boolean[] climbing = new boolean[3];
    public boolean[] descending = new boolean[3];
    /**
     * Thrust factor around 1024. Hits cut it to 256, the floor cuts it to 512, and updateCar moves
     * it back by 64 per call.
     */
    public int[] carPower = new int[3];
    /**
     * Horizontal camera lead, eased toward cameraOffsetTarget. The target returns to 0 when
     * cameraOffsetTime runs out.
     */
    public int cameraOffset;
    public int cameraOffsetTarget;
    public int cameraOffsetTime;
    /**
     * Extra thrust while boosting, held at 1024 or more while carBoostTime runs.
     */
    public int[] carBoost = new int[3];
    /**
     * Speed bias for each AI car from its place, eased toward a target in updateCar.
     */
    public int[] carPlaceBias = new int[3];
    /**
     * Racer index shown on each lane, or -1 for an empty lane. Lane 0 always holds racer 0.
     */
    public int[] carRacer = new int[3];
    /**
     * World x of each racer last tick and now. Racers without a lane advance by fixed steps in
     * updateRace.
     */
    public int[] prevRacerProgress;
    public int[] racerProgress;
    /**
     * Number of racers strictly ahead of each racer.
     */
    public int[] racerPlaces;
    /**
     * Player's place on the previous tick, used to restart placeChangeTimer.
     */
    public int prevPlace;
    /**
     * Player's place at the finish. A place under 3 plays the win track.
     */
    public int finalPlace;
    /**
     * Standings rows of {racer, time}, filled as racers cross finishX and completed at the end of
     * the finish sequence.
     */
    public int[][] finishOrder;
    public int finishCount;
    /**
     * Row of finishOrder that holds the player.
     */
    public int playerFinishRow;
    /**
     * Points for this race: the level's points divided by the place plus one.
     */
    public int racePoints;
    /**
     * Boost and stall countdowns per lane. A positive stall time zeroes the car's thrust.
     */
    public int[] carBoostTime = new int[3];
    public int[] carStallTime = new int[3];
    /**
     * Page ids returned by loadPage; 0 means not loaded.
     */
    public static int carSpriteId = 0;
    public static int lastB = 0;
    public static int lastC = 0;
    public int entitySpriteId = 0;
    public int flagSpriteId = 0;
    public int effectSprite = 0;
    public int lastG = 0;
    public Image skyImage;
    public Image middleLayerImage;
    public Image frontLayerImage;
    public static int objectSpriteId = 0;
    /**
     * totalElapsed counts every race tick. eventTime counts only once the intro pan is over and
     * the player's x is at least 0, and it stamps finish times.
     */
    public static int totalElapsed = 0;
    public static int eventTime;
    /**
     * While set, updateRace only requests a redraw and copies messageOpen into it.
     */
    public boolean needsFlush;
    public static final int[] carEventTimes = {0x80, 0x80, 0x80};
    /**
     * Ticks since the race started, advanced by advanceTimers. The intro pan runs below 4096, and
     * player input and AI steering begin at 4608.
     */
    public int raceElapsed;
    public int[] introRacerY = new int[8];
    /**
     * -1 while racing. From 0 it counts the finish sequence in advanceFinishSequence.
     */
    public int finishTimer;
    /**
     * The finish waits for a key, which sets finishTimer to 20480.
     */
    public boolean waitingForKey;
    /**
     * Level list row to open after a race, set in step 42 and by dialog action 7.
     */
    public int lastLevelRow;
    /**
     * Frame counter for the bobbing glyph on the title scene.
     */
    public int animStep = 1;
    /**
     * Tile size in pixels: 48 by 12 during a race.
     */
    public int cellWidth = 12;
    public int cellHeight = 12;
    /**
     * Map tiles after the four-byte header, stored as layers of columns × mapRows bytes.
     */
    public byte[] mapData;
    public int columns;
    public int mapRows;
    /**
     * Visible columns and rows, including partly visible edges.
     */
    public int viewCols;
    public int viewRows;
    /**
     * Top-left tile of the view, set by setView.
     */
    public int firstViewCol;
    public int firstViewRow;
    /**
     * View origin in pixels. The title scene also advances viewX by 8 per frame to scroll.
     */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /**
     * Screen rectangle of the play area.
     */
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    /**
     * Offsets that centre a map smaller than the area.
     */
    public int marginX;
    public int marginY;
    /**
     * Hides the foreground strip drawn from skyImage.
     */
    public boolean hideSkyStrip;
    /**
     * Mass per entity type, given to allocSlot. stepSlots and applyForce scale by it.
     */
    public static final int[] typeMass = {0x66, 0xcc, 0x400, 0x2800, 0x2800, 0x2800, 0x2800, 0x2800, 0x2800};
    /**
     * Drag factor per type for computeDrag, where 1024 cancels the whole velocity.
     */
    public static final int[] typeDrag = {0x2800, 0x2800, 0x2800, 0x200, 0x200, 0x200, 0x200, 0x200, 0x200};
    /**
     * Priority per type. spawnSlot takes free slots first, then slots of a lower priority, then
     * slots of equal priority.
     */
    public static final int[] typePriority = {0x3e8, 0x64, 0x1, 0x1, 0x32, 0xa, 0xa, 0x3c, 0x32};
    /**
     * Start {x, y} of the three cars, in world units.
     */
    public static final int[][] carStartPos = {{-0x32000, 0x7800}, {-0x32000, 0x3c00}, {-0x32000, 0xb400}};
    /**
     * Dot colour for particle subtypes that have no sprite of their own.
     */
    public static final int[] particleColors = {16774656, 16774656, 16777215, 255, 8947712, 16711680, 16711935, 255, 49407, 16776960};
    /**
     * Age at which a particle of each subtype is removed.
     */
    public static final int[] particleLifetimes = {0x100, 0x200, 0xc00, 0xc00, 0xc00, 0xc00, 0x600, 0x200, 0x200, 0x100};
    /**
     * Colour per racer, shifted by playerColor.
     */
    public static final int[] racerColors = {5753943, 16748431, 13013319, 7703504, 16512000, 14035241, 16422221, 13722820};
    /**
     * Three banks of eight colours for the trails and boost arrows.
     */
    public static final int[] trailColors = {16777215, 16777215, 16777215, 9175813, 16512000, 16776696, 16777215, 16777215, 5753943,
            16748431, 9616382, 12256263, 13421568, 16765022, 16422221, 13745358, 2451236, 3961788, 486133, 14681353,
            10458112, 15155462, 11748892, 13722820};
    /**
     * Ten ints per entity slot. It is null between races.
     */
    public static int[] entityTable;
    /**
     * True until the first updateEntities of a race, which scans map columns 0 to 5 for entities.
     */
    public static boolean firstFrame = true;
    /**
     * First map column not yet scanned for entities.
     */
    public static int nextScanColumn;
    public int menuSelection = 0;
    /**
     * Special mode flags tested together with hasNitro and isCutscene. When any of them is set,
     * initRace loads no track map and sets finishX to -1. clearRaceModes clears all four.
     */
    public boolean drawBorder;
    public boolean drawCaret;
    /**
     * Marks a first top-three finish in race mode 0 (index 1) or mode 1 (index 2).
     */
    public boolean[] newTopThree;
    /**
     * Row of the player's score in the records table.
     */
    public int playerScoreRow;
    /**
     * Icon sheet and metrics for the records table, loaded in setupScoreList.
     */
    public Image iconSheet;
    public byte[] iconData;
    /**
     * Scroll state for text wider than its box: {visible width, text width, step, offset, pause}.
     * tickOscillator advances it.
     */
    public int[] itemScroll;
    public int[] titleScroll;
    public int[] messageScroll;
    /**
     * Tick counter for blinking rows and for the one-time unlock prompt on screen 24.
     */
    public int blinkTimer;
    /**
     * Index of the highest unlock threshold the last race crossed, or -1.
     */
    public int crossedThreshold;
    /**
     * Page ids and counters kept in static fields. releaseMemory frees most of the pages between
     * races.
     */
    public static int fontSprite = 0;
    public static int lifeCount = 0;
    public static int keyCount = 0;
    public static int savedCounter = 0;
    /**
     * Countdown reduced on every entity update and clamped at 0.
     */
    public static int bombCount = 0;
    /**
     * Countdowns set on a place change (2048), a checkpoint crossing (3072) and a boost (2048).
     * updateRace lowers them toward 0.
     */
    public static int placeChangeTimer = 0;
    public static int checkpointTimer = 0;
    public static int boostFlashTimer = 0;
    /**
     * Boost chain counter: -1 at race start, 1 after the player's boost ends, and raised by
     * chained critical boosts.
     */
    public static int boostChain = 0;
    public static int markerSprite = 0;
    /**
     * While set, drawFrame leaves the stage undrawn and dirty still pending.
     */
    public boolean holdStageDraw;
    public boolean isCutscene;
    /**
     * Number of boosts the player has started.
     */
    public int playerBoostCount;
    public boolean hasNitro;
    /**
     * Set to 1024 when the special item is taken in the hasNitro mode while it is -1.
     */
    public int columnOffset;
    /**
     * Number keys of the main menu's hidden combination, seven entries ending in -6.
     */
    public int[] keyCombo;
    public int cheatPos;
    public boolean comboComplete;
    /**
     * Allows writing the globo record. The cheat commands 48 and 49 clear it, and opening screen
     * 19 sets it again.
     */
    public boolean saveAllowed;
    /**
     * Physics store of 64 entries shared by all entities: in-use flag, position, previous
     * position, derived velocity, accumulated acceleration and mass.
     */
    public static boolean[] physicsUsed = new boolean[64];
    public static int[][] physicsPos = new int[64][2];
    public static int[][] physicsPrevPos = new int[64][2];
    public static int[][] physicsVel = new int[64][2];
    public static int[][] physicsAccel = new int[64][2];
    public static int[] physicsMass = new int[64];
    /**
     * Set when screen 24 opens after all levels are cleared.
     */
    public boolean      gameFinished;

    /**
     * Only stores references and sets a few fields. All loading waits for the first update.
     */
    public GameScreen(DCGlobo app) {
        this.newTopThree = new boolean[]{false, false, false};
        this.crossedThreshold = -1;
        this.holdStageDraw = false;
        this.keyCombo = new int[7];
        this.cheatPos = 0;
        this.comboComplete = false;
        this.saveAllowed = true;
        game = app;
        instance = this;
    }

    /**
     * One logic tick. The first call sets up and returns. Once exitRequested is set, it saves,
     * marks the midlet destroyed and stops.
     */
    public final void update() {
        if (!this.setupDone) {
            this.setupDone = true;
            initGame();
            loadSaveData();
            return;
        }
        if (this.exitRequested) {
            saveData();
            GameMidlet.getInstance().destroyed = true;
            return;
        }
        // Shifts input one frame back: lastKey, lastHorizontal, lastVertical and lastNumberKey keep last
        // frame's values, and the current fields take this frame's. The states test "currentKey >
        // 0 && lastKey == 0" to act only on a fresh press, not on a held key.
        this.lastKey = this.currentKey;
        this.lastHorizontal = this.horizontal;
        this.lastVertical = this.vertical;
        this.lastNumberKey = this.numberKey;
        this.currentKey = this.actionKey;
        this.horizontal = this.pendingHorizontal;
        this.vertical = this.pendingVertical;
        this.numberKey = this.pendingNumberKey;
        // A value of 2 stays in actionKey, so currentKey keeps reading 2 on later ticks until
        // actionKey changes.
        if (this.actionKey != 2) {
            this.actionKey = 0;
        }
        runState();
    }

    /**
     * Paints one frame with the given Graphics. Helpers read this.graphics, which is valid only
     * until this call ends.
     */
    public final void render(Graphics graphics) {
        this.graphics = graphics;
        // syncPending is used up here, so syncFlags runs once per load, not once per frame.
        if (syncPending) {
            syncPending = false;
            syncFlags();
        }
        // A negative screenMode (the initial -1) selects the full frame; any index of 0 or more
        // draws only the current screen.
        if (this.screenMode < 0) {
            drawFrame();
        } else {
            drawCurrentScreen();
        }
        this.graphics = null;
    }

    /**
     * Resets the loader's command slots, releases slots 5 and 1, registers a command in each (the
     * second as Command.BACK) and stops the music.
     */
    private void resetSoftKeys() {
        ResourceLoader.reset();
        ResourceLoader.release(5);
        ResourceLoader.release(1);
        ResourceLoader.registerCommand(1, 12, null, 0);
        ResourceLoader.registerCommand(5, 15, null, Command.BACK);
        stopMusic();
    }

    /**
     * screenWidth and screenHeight must be set before loadStartupData, which uses them for its clip
     * rectangle. That clip therefore still covers the full display, bottom bar included.
     */
    private void initGame() {
        this.jumpToLastOpenLevel = true;
        screenWidth = ResourceLoader.getScreenWidth();
        screenHeight = ResourceLoader.getScreenHeight();
        loadStartupData();
        // This replaces the value that loadStartupData adjusted.
        bottomBarHeight = ResourceLoader.getBottomHeight();
        // From here on screenHeight excludes the bottom strip, so every later layout stops above
        // it.
        screenHeight -= bottomBarHeight;
        this.bottomBarColor = backColor;
        this.sequenceStep = 0;
    }

    /**
     * runMode selects the top-level mode: 0 runs the screen sequence, 1 ticks and handles
     * commands, 2 ticks and finishes the round. Any other value does nothing.
     */
    private void runState() {
        switch (runMode) {
            case 0:
                runSequence();
                return;
            case 1:
                // skipNextFrame is called on menu and message ticks, but not on screen sequence
                // ticks.
                GameMidlet.skipNextFrame();
                // updateMenu returns true once a key has placed a command in selectedAction.
                if (updateMenu()) {
                    handleCommand(this.selectedAction);
                    return;
                }
                break;
            case 2:
                GameMidlet.skipNextFrame();
                updateMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Restores the dirty flags from the static layoutValid and messageOpen after a message closes,
     * and forces a stage redraw while the race runs with no end action.
     */
    public final void syncFlags() {
        this.menuDirty = layoutValid;
        this.messageDirty = messageOpen;
        if (this.sequenceStep == 42 && this.raceEndAction == 0) {
            this.dirty = true;
        }
    }

    /**
     * Loads fonts, images, sprite pages, saved data and trig tables at startup, stepping the
     * eight-step loading bar between groups.
     */
    private void loadStartupData() {
        startLoadingBar(8);
        loadBitmapFonts();
        // The results of these loadImage calls are not kept.
        ResourceLoader.loadImage(-1);
        ResourceLoader.loadImage(-1);
        ResourceLoader.loadImage(-1);
        advanceLoadingBar();
        this.altSpriteSheet = ResourceLoader.loadImage(65580);
        this.altSpriteData = ResourceLoader.loadResource(65581);
        ResourceLoader.loadImage(-1);
        advanceLoadingBar();
        carSpriteId = loadPage(65570, 65571, carSpriteId);
        // skyIndex is used as an index into DCGlobo.skyImageIds, so it must stay within that array's
        // length.
        int skyIndex = nextRandom(3);
        if (this.titleImage == null) {
            this.titleImage = ResourceLoader.loadImage(65582);
        }
        if (this.skyImage == null) {
            this.skyImage = ResourceLoader.loadImage(DCGlobo.skyImageIds[skyIndex]);
        }
        advanceLoadingBar();
        // Defaults are set before loadSaveData, so fields a short or unreadable globo record does
        // not reach keep these values. If the basic record is missing, loadSaveData writes both
        // records from them and reads nothing.
        resetProgress(true);
        loadSaveData();
        if (this.titleImage == null) {
            this.titleImage = ResourceLoader.loadImage(65582);
        }
        advanceLoadingBar();
        setClipRect(0, 0, screenWidth, screenHeight);
        bottomBarHeight += this.fontHeight + 1;
        // setFont selects the system font and sets fontHeight. Menus later switch to the bitmap
        // fonts with selectBitmapFont.
        setFont(createFont());
        advanceLoadingBar();
        setTitleMode(true);
        advanceLoadingBar();
        // The resource holds three runs of 64 big-endian shorts (128 bytes each) for sine, cosine
        // and arctangent, 384 bytes in all.
        byte[] curveBytes = ResourceLoader.loadResource(65545);
        sinTable = new short[64];
        cosTable = new short[64];
        atanTable = new short[64];
        for (int idx = 0; idx < 64; idx++) {
            sinTable[idx] = (short) ((curveBytes[idx * 2] & 0xff) << 8 | curveBytes[idx * 2 + 1] & 0xff);
            cosTable[idx] = (short) ((curveBytes[128 + idx * 2] & 0xff) << 8 | curveBytes[idx * 2 + 129] & 0xff);
            atanTable[idx] = (short) ((curveBytes[idx * 2 + 256] & 0xff) << 8 | curveBytes[idx * 2 + 257] & 0xff);
        }
        loadMenuGraphics();
        this.tailOffsetX = -10;
        this.tailOffsetY = 16;
        this.spriteAnchorX = 10;
        this.spriteAnchorY = 10;
        frameTime = 128;
        frameTimeSquared = frameTime * frameTime >> 10;
        this.soundIds = new int[]{65546, 65547, 65548, 65549, 65550, 65551};
    }

    /**
     * State machine on sequenceStep. returnStep holds the screen to return to after the language
     * screens (5–6) and the prompt screens (10–11). Cases that break fall to the shared tail,
     * which advances one screen and switches the music track.
     */
    private void runSequence() {
        switch (this.sequenceStep) {
            case 0:
                // setTitleMode(false) releases resources and clears the title text.
                setTitleMode(false);
                // With one language, the tail moves on once more (sequenceStep 2, returnStep 2). With
                // more than one, screen 6 later returns to 1, whose break reaches the same tail.
                this.returnStep = ++this.sequenceStep;
                if (ResourceLoader.loadTable().length > 1) {
                    this.sequenceStep = 5;
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                // Prompt screens 10 and 11 run next and then return to step 3.
                this.returnStep = ++this.sequenceStep;
                this.sequenceStep = 10;
                return;
            case 3:
                // Step 3 hands input to DCGlobo with code 1 and goes to step 20, which prepares
                // the title scene.
                resetSoftKeys();
                DCGlobo.handleMenuInput(1);
                this.sequenceStep = 20;
                return;
            // Moves on to 6 whatever the outcome. A non-negative languageIndex applies that
            // language, reloads the texts and drops the title image so it is loaded again in the
            // new language.
            case 5:
                if (this.languageIndex < 0) {
                    // While the language list is open, runMode is 1, so step 6 runs only after
                    // command 17 closes the list.
                    if (ResourceLoader.loadRecord(7) == null) {
                        openScreenAtTop(5);
                        this.bottomBarColor =
                                0;
                    }
                } else {
                    ResourceLoader.setLanguage(this.languageIndex);
                    DCGlobo.reloadTexts();
                    this.titleImage = null;
                    setTitleMode(false);
                }
                this.sequenceStep++;
                return;
            case 6:
                // Step 6 clears the screen, blanks the soft keys, saves the language choice and
                // returns to returnStep.
                paintScreenNow(0);
                setSoftKeys(0, 0);
                resetScreenMode();
                saveData();
                this.sequenceStep = this.returnStep;
                return;
            case 10:
                this.bottomBarColor =
                        0;
                paintScreenNow(0);
                this.sequenceStep++;
                return;
            case 11:
                paintScreenNow(8);
                setSoftKeys(17, 14);
                // Any key, fresh or held, answers the sound prompt.
                if (this.currentKey != 0) {
                    setSoftKeys(0, 0);
                    resetScreenMode();
                    this.soundEnabled = this.currentKey > 0;
                    paintScreenNow(0);
                    tickTimer();
                    this.sequenceStep = this.returnStep;
                    return;
                }
                return;
            case 20: {
                // Step 20 prepares the title scene: level 1, the car page, the title and sky
                // images, then the title music.
                this.levelIndex = 1;
                this.raceElapsed = 1000;
                if (carSpriteId == 0) {
                    carSpriteId = loadPage(65570, 65571, carSpriteId);
                }
                int rank = nextRandom(3);
                if (this.titleImage == null) {
                    this.titleImage = ResourceLoader.loadImage(65582);
                }
                if (this.skyImage == null) {
                    this.skyImage = ResourceLoader.loadImage(DCGlobo.skyImageIds[rank]);
                }
                playMusic(0, 0);
                this.sequenceStep++;
                return;
            }
            case 21:
                // Step 21 is the title scene that drawFrame paints. From now on the loading bar
                // uses screen mode 7.
                this.loadingScreenMode = 7;
                this.bottomBarColor = 0;
                this.backgroundImage = null;
                if (this.allLevelsCleared) {
                    setSoftKeys(0, 12);
                } else {
                    setSoftKeys(0, 19);
                }
                // Only a fresh press goes on: to 25 normally, or to 40 after a game over, which
                // also clears allLevelsCleared.
                if (this.currentKey > 0 && this.lastKey == 0) {
                    if (!this.allLevelsCleared) {
                        this.sequenceStep = 25;
                        return;
                    }
                    this.sequenceStep = 40;
                    this.allLevelsCleared = false;
                    openScreenAtTop(24);
                    return;
                }
                return;
            case 25:
                // Step 25 opens the main menu, which sets runMode to 1. The step therefore runs
                // again only when a command returns to runMode 0 without changing sequenceStep.
                this.titleImage = null;
                this.itemFontId = 0;
                this.selectedItemFontId = 0;
                openScreenAtTop(0);
                if (currentSound != 0) {
                    playMusic(0, 0);
                    return;
                }
                return;
            case 26:
                // Step 26 stops the music, leaves the menu and hands input to DCGlobo with code 3
                // before moving to step 40.
                stopMusic();
                leaveScreen(true);
                tickTimer();
                this.sequenceStep = 40;
                resetSoftKeys();
                DCGlobo.handleMenuInput(3);
                return;
            case 30:
                this.exitRequested = true;
                return;
            case 40:
                // Step 40 has no break and falls into 41, so the race is built on the same tick.
                leaveScreen(true);
                tickTimer();
                this.sequenceStep++;
            case 41:
                // After initRace, step 46 shows the intro screen until a key starts the race.
                initRace();
                this.sequenceStep = 46;
                return;
            case 42:
                // Cancel is a fresh press of key -1, or an open dialog closing. Either one clears
                // pauseRequested.
                if (this.currentKey == -1 && this.lastKey == 0 || this.pauseRequested) {
                    this.pauseRequested = false;
                    if (this.finishTimer < 0) {
                        this.savedRaceRightSoftKeyId = rightSoftKeyId;
                        this.savedRaceLeftSoftKeyId = leftSoftKeyId;
                        stopMusic();
                        setTitleMode(false);
                        openScreenAtTop(3);
                    }
                }
                // While raceEndAction is 0, updateRace runs and returns true only once the race
                // sets an end action. A nonzero action set elsewhere (for example 3) skips it.
                if (this.raceEndAction == 0 && !updateRace()) {
                    return;
                }
                // From here the race is over. Step 41 rebuilds it on the next tick unless an end
                // action below moves sequenceStep elsewhere.
                setSoftKeys(0, 0);
                stopMusic();
                this.sequenceStep = 41;
                switch (this.raceEndAction) {
                    case 1: {
                        int lvl;
                        // Three slots per level. For example, levelIndex 2 and raceMode 1 give
                        // slot 4.
                        int slot = (lvl = this.levelIndex - 1) * 3 + this.raceMode;
                        // A stored 0 counts as no time yet. resetProgress fills every slot with
                        // 0x96000, so a new time has to beat that.
                        if (this.bestTimes[slot] == 0 || this.finishOrder[this.playerFinishRow][1] < this.bestTimes[slot]) {
                            this.bestTimes[slot] = this.finishOrder[this.playerFinishRow][1];
                        }
                        int rank;
                        // A rank is 3 - finalPlace, and only a higher rank than the stored one is
                        // kept.
                        if ((rank = 3 - this.finalPlace) > this.bestRanks[slot]) {
                            this.bestRanks[slot] = rank;
                        }
                        int before = this.bonusTotal;
                        this.bonusTotal += this.racePoints;
                        this.crossedThreshold = -1;
                        // crossedThreshold ends as the highest index whose threshold this round crossed
                        // (before < t <= total), or -1 if none. For example, going from 90 to 130
                        // crosses a threshold of 100.
                        for (int ti = 0; ti < DCGlobo.balloonUnlockScores.length; ti++) {
                            if (DCGlobo.balloonUnlockScores[ti] > before &&
                                    DCGlobo.balloonUnlockScores[ti] <= this.bonusTotal) {
                                this.crossedThreshold = ti;
                            }
                        }
                        // Race pages and images are freed before the result screens load.
                        releaseMemory();
                        setTitleMode(true);
                        if (this.hasNewUnlock) {
                            openScreenAtTop(31);
                        } else {
                            openScreenAtTop(24);
                        }
                        // lastLevelRow becomes this level's row. It moves on by one when the open
                        // bit at 3 * lvl is clear and lvl is under 8.
                        int bit = this.levelFlags >> 3 * lvl & 1;
                        if (lvl < 8 && bit == 0) {
                            lvl++;
                        }
                        this.lastLevelRow = lvl;
                        this.raceEndAction = 0;
                        this.dirty = false;
                        break;
                    }
                    case 2:
                        // Action 2 returns to the main menu at step 25 after a two-step loading
                        // bar.
                        releaseMemory();
                        startLoadingBar(2);
                        advanceLoadingBar();
                        setTitleMode(true);
                        advanceLoadingBar();
                        this.sequenceStep = 25;
                        loadMenuGraphics();
                        break;
                    default:
                        break;
                }
                // Every end action saves.
                saveData();
                // Step 2 keeps raceEndAction at 2 through the move to screen 25. All other steps end
                // at 0.
                if (this.raceEndAction != 2) {
                    this.raceEndAction = 0;
                }
                return;
            case 46:
                // Intro screen: a fresh key starts the race at step 42 and plays one of two
                // tracks, chosen by whether the level is odd or even.
                setSoftKeys(0, 12);
                paintScreenNow(7);
                if (this.lastKey == 0 && this.currentKey > 0) {
                    this.sequenceStep = 42;
                    stopMusic();
                    if (this.levelIndex % 2 != 1) {
                        playMusic(5, 0);
                    } else {
                        playMusic(1, 0);
                    }
                    if (!this.hasNitro) {
                        setSoftKeys(18, 0);
                    }
                    this.raceEndAction = 0;
                    return;
                }
                return;
            default:
                return;
        }
        // Shared tail for the steps that break: it records the next step as returnStep and hands
        // input to DCGlobo with code 2.
        this.returnStep = ++this.sequenceStep;
        resetSoftKeys();
        DCGlobo.handleMenuInput(2);
    }

    /**
     * Paints the full frame. The title scene comes first on step 21, then any one-shot overlay,
     * the race stage when dirty, and finally the menu, message and bottom strip, so later layers
     * cover earlier ones.
     */
    private void drawFrame() {
        if (this.sequenceStep == 21) {
            // The title scene places its layers as if on a 32 by 13 tile map.
            this.mapRows = 13;
            this.columns = 32;
            drawSky();
            drawClouds();
            drawTitleBalloons();
            if (!this.hideSkyStrip) {
                int width = this.skyImage.getWidth();
                int height = this.skyImage.getHeight();
                int rowTop = this.mapRows * this.cellHeight - this.viewY - DCGlobo.layerOffsets[0] + this.areaY;
                // viewX grows by 8 per frame, so the sky shifts 32 pixels per frame. For example,
                // width 100, viewX 10 and frameCounter 0 give startX 40.
                int startX = (this.frameCounter + (this.viewX << 2)) % width;
                for (int x = screenWidth - startX;
                     x + width >= -width; x -= width) {
                    // Only the part of skyImage below layerOffsets[0] is drawn, skyHeights[0]
                    // tall, tiled leftward from the right edge.
                    drawImageClipped(this.skyImage, 0, height - DCGlobo.layerOffsets[0], width, DCGlobo.skyHeights[0], x, rowTop);
                }
            }
            if (!this.allLevelsCleared) {
                drawImageAt(this.titleImage, screenWidth - this.titleImage.getWidth() >> 1, 0);
            } else {
                setClipRect(0, 0, screenWidth, screenHeight);
                // Text 110 is loaded and its first line wrapped to the screen width.
                drawText(splitLines(splitLines(110)[0], screenWidth), 0, 12, 0xFF0000, 2);
            }
            this.viewX += 8;
            if (!this.allLevelsCleared) {
                // The clip box for glyph 9 bobs vertically: its y repeats every screenHeight / 24
                // values of animStep.
                setClipRect(3, screenHeight - charHeight(this.altSpriteData, 9) - screenHeight / 24 + this.animStep % (screenHeight / 24), charAdvance(this.altSpriteData, 9), charHeight(this.altSpriteData, 9));
                drawGlyph(this.altSpriteSheet, 0, 0, 9, 6, this.altSpriteData);
                this.animStep++;
            }
        }
        if (this.overlayImage != null) {
            drawImageAt(this.overlayImage, screenWidth - this.overlayImage.getWidth() >> 1, 0);
            this.overlayImage = null;
        }
        // In the race, with a menu open and a sync pending, the stage is redrawn under the menu.
        if (runMode == 1 && this.sequenceStep == 42 && this.menuDirty && syncPending) {
            this.dirty = true;
        }
        // Pending work waits while holdStageDraw is set; dirty stays true until a frame without it.
        if (this.dirty && !this.holdStageDraw) {
            this.dirty = false;
            drawStage();
        }
        if (this.headerImage != null && this.menuDirty) {
            drawSky();
        }
        drawMenu();
        drawMessage();
        drawBottomBar();
    }

    /**
     * Frees the race sprite pages, background images and entity table. releasePage returns 0, so
     * each id field is cleared. carSpriteId, fontSprite, savedCounter and the font and menu
     * resources are kept.
     */
    public final void releaseMemory() {
        this.needsFlush = false;
        lastB = releasePage(lastB);
        lastC = releasePage(lastC);
        this.entitySpriteId = releasePage(this.entitySpriteId);
        objectSpriteId = releasePage(objectSpriteId);
        lifeCount = releasePage(lifeCount);
        keyCount = releasePage(keyCount);
        markerSprite = releasePage(markerSprite);
        this.flagSpriteId = releasePage(this.flagSpriteId);
        this.effectSprite = releasePage(this.effectSprite);
        this.skyImage = null;
        this.middleLayerImage = null;
        this.frontLayerImage = null;
        clearEntities();
        System.gc();
    }

    /**
     * Resets all race state and loads resources, calling loadingStep between stages. carSlotIndex
     * must be filled before prevRacerProgress[0] reads the player's X.
     */
    private void initRace() {
        releaseMemory();
        holdStageDraw = false;
        // The random sequence restarts from a clock-based index for each race.
        randomIndex = (int) (System.currentTimeMillis() >> 8 & 0xfL);
        headerImage = null;
        hasNewUnlock = false;
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        resultType = -1;
        nextLevelOpened = false;
        specialItemTaken = false;
        savedCounter = releasePage(savedCounter);
        boostFlashTimer = -1;
        boostChain = -1;
        clearEntities();
        startLoadingBar(11);
        placeChangeTimer = 0;
        checkpointTimer = 0;
        needsFlush = false;
        waitingForKey = false;
        criticalBoostCount = -1;
        boostStreak = 0;
        bestStreak = 0;
        // The per-racer arrays are sized by the level's racer count, so every loop over racers
        // must use DCGlobo.racerCounts[levelIndex - 1] as its bound.
        racerProgress = new int[DCGlobo.racerCounts[levelIndex - 1]];
        prevRacerProgress = new int[DCGlobo.racerCounts[levelIndex - 1]];
        racerPlaces = new int[DCGlobo.racerCounts[levelIndex - 1]];
        finishOrder = new int[DCGlobo.racerCounts[levelIndex - 1]][2];
        finishCount = 0;
        // All 64 physics entries are freed before the entity table is rebuilt, so entity slots and
        // physics entries start empty together.
        resetSlots();
        initEntities(64);
        advanceLoadingBar();
        cellWidth = 48;
        cellHeight = 12;
        // The play area is at most 13 tile rows of 12 pixels, which is 156 pixels.
        setArea(0, 0, screenWidth, Math.min(screenHeight - 0, cellHeight * 13));
        backgroundIndex = 0;
        if (!drawBorder && !drawCaret && !hasNitro && !isCutscene) {
            backgroundIndex = levelIndex - 1;
            loadMap(ResourceLoader.loadResource(DCGlobo.trackData[raceMode][backgroundIndex]));
            // For example, 3 checkpoints and 20 columns give 60 << 14 = 983040.
            finishX = DCGlobo.checkpointCounts[levelIndex - 1] * columns << 14;
        } else {
            // Modes without a track use a fixed 4 by 13 view, no columns, and finishX -1.
            viewWidth = areaX;
            viewHeight = areaY;
            backgroundIndex = hasNitro ? 0 : nextRandom(8);
            columns = -1;
            mapRows = 13;
            viewCols = 4;
            viewRows = 13;
            finishX = -1;
        }
        advanceLoadingBar();
        for (int i = 0; i < 3; i++) {
            carActionPending[i] = false;
            carBoostTime[i] = 0;
            carStallTime[i] = 0;
            carBoost[i] = 0;
            // Each car is a type 0 entity with flags 3. Flag bit 2 is set, so updateEntities never
            // releases a car for falling behind.
            carSlotIndex[i] = spawnSlot(carStartPos[i][0], carStartPos[i][1], 0, 0, 3);
            climbing[i] = false;
            descending[i] = false;
            carPower[i] = 1024;
        }
        for (int i = 0; i < 3; i++) {
            carLean[i] = 0;
            carFrame[i] = 0;
            climbing[i] = false;
            descending[i] = false;
            // Both loops reset the steering flags, and the headings start level at 64.
            headings[i] = 64;
        }
        advanceLoadingBar();
        // loadPage reuses the id passed in when it is nonzero, so each reload keeps the same page
        // slot.
        carSpriteId = loadPage(65570, 65571, carSpriteId);
        pageFrameWidth(carSpriteId, 0);
        lastB = loadPage(-1, -1, lastB);
        entitySpriteId = loadPage(65572, 65573, entitySpriteId);
        advanceLoadingBar();
        objectSpriteId = loadPage(65574, 65575, objectSpriteId);
        advanceLoadingBar();
        lifeCount = loadPage(-1, -1, lifeCount);
        keyCount = loadPage(-1, -1, keyCount);
        advanceLoadingBar();
        if (fontSprite == 0) {
            fontSprite = loadPage(-1, -1, fontSprite);
        }
        if (markerSprite == 0) {
            markerSprite = loadPage(-1, -1, markerSprite);
        }
        advanceLoadingBar();
        advanceLoadingBar();
        flagSpriteId = loadPage(65576, 65577, flagSpriteId);
        // Sky, middle and front images are chosen by backgroundIndex from DCGlobo's tables.
        skyImage = ResourceLoader.loadImage(DCGlobo.skyImages[backgroundIndex]);
        // This image is loaded but not kept.
        ResourceLoader.loadImage(DCGlobo.cloudImages[backgroundIndex]);
        advanceLoadingBar();
        if (effectSprite == 0) {
            effectSprite = loadPage(-1, -1, effectSprite);
        }
        middleLayerImage = ResourceLoader.loadImage(DCGlobo.middleImages[backgroundIndex]);
        frontLayerImage = ResourceLoader.loadImage(DCGlobo.frontImages[backgroundIndex]);
        advanceLoadingBar();
        cameraOffset = 0;
        cameraOffsetTarget = 0;
        // The race clocks restart.
        totalElapsed = 0;
        eventTime = 0;
        // introRacerY[0] is left as is. Racers 1 to 7 get a Y from 15360 upward, which drawIntroRacers uses for
        // their intro line.
        for (int i = 1; i < 8; i++) {
            introRacerY[i] = 15360 + nextRandom(20480);
        }
        raceElapsed = 0;
        finishTimer = -1;
        // carRacer[0] stays 0, which ties lane 0 to racer 0, the player.
        for (int i = 1; i < 3; i++) {
            carRacer[i] = -1;
        }
        // Rows 1 and up get -1 markers, and advanceFinishSequence fills any row still marked when
        // the race ends. Row 0 starts as {0, 0}.
        for (int i = 1; i < DCGlobo.racerCounts[levelIndex - 1]; i++) {
            for (int j = 0; j < 2; j++) {
                finishOrder[i][j] = -1;
            }
        }
        prevRacerProgress[0] = racerProgress[0] = getWorldX(carSlotIndex[0]);
        for (int i = 1; i < DCGlobo.racerCounts[levelIndex - 1]; i++) {
            // AI racers start 122880 apart, racer 1 at 71680. For example, racer 2 starts at
            // 194560.
            prevRacerProgress[i] = racerProgress[i] = 51200 + 122880 * i - 102400;
        }
        racerTypes[0] = playerColor;
        pauseRequested = false;
        advanceLoadingBar();
    }

    /**
     * One race tick: player and AI steering, lane assignment, timers and pending actions, camera,
     * physics, puffs and places. It returns true only when raceEndAction is nonzero, which tells
     * step 42 to end the race.
     */
    private boolean updateRace() {
        if (needsFlush) {
            needsFlush = messageOpen;
            dirty = true;
            return false;
        }
        int autoSteer = 0;
        if (finishTimer != -1) {
            gridSize = (racerProgress[0] >> 10) / 18;
            // Auto-drive after the finish. While climbing is set and Y falls below 30720, the car
            // switches to descending; while descending and Y exceeds 33792, it switches back. The 3072
            // gap stops it flipping every frame.
            if (climbing[0]) {
                if (getWorldY(carSlotIndex[0]) < 30720) {
                    descending[0] = true;
                    climbing[0] = false;
                }
            } else if (descending[0]) {
                if (getWorldY(carSlotIndex[0]) > 33792) {
                    descending[0] = false;
                    climbing[0] = true;
                }
            } else {
                climbing[0] = true;
            }
            autoSteer = 1;
        } else if (raceElapsed < 4608) {
            climbing[0] = false;
            descending[0] = false;
            autoSteer = 1;
        } else {
            // After the intro the car descends unless the climb key (2) is down.
            climbing[0] = false;
            descending[0] = true;
        }
        if (autoSteer == 0 && currentKey == 2) {
            climbing[0] = true;
            descending[0] = false;
            climbPressed = true;
        }
        // While waitingForKey, a fresh key press with no repeat pending ends the wait and sets
        // finishTimer to 20480.
        if (waitingForKey && currentKey > 0 && lastKey == 0) {
            finishTimer = 20480;
            waitingForKey = false;
            setSoftKeys(0, 0);
        }
        // laneLimit stays 0 in the special modes, so no AI racer takes a lane and the skill bonus
        // for lane 2 never applies.
        laneLimit = 0;
        if (!drawBorder && !drawCaret && !hasNitro && !isCutscene) {
            // Lane 2 opens only when at least four racers, the player included, are not ahead of
            // the player. Otherwise only lane 1 takes AI racers. laneLimit is the exclusive
            // upper lane bound.
            laneLimit = DCGlobo.racerCounts[levelIndex - 1] - racerPlaces[0] >= 4 ? 3 : 2;
            // Racers on a lane take their car's real world x as their progress.
            for (int lane = 0; lane < carRacer.length; lane++) {
                if (carRacer[lane] >= 0) {
                    racerProgress[carRacer[lane]] = getWorldX(carSlotIndex[lane]);
                }
            }
            // Racers without a lane advance by fixed steps. Those inside the window from 51200
            // behind to 102400 ahead of the player take a free lane when one exists below
            // laneLimit.
            for (int racer = 1; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                int onLane = 0;
                for (int lane = 1; lane < carRacer.length; lane++) {
                    if (carRacer[lane] == racer) {
                        onLane = 1;
                    }
                }
                if (onLane == 0) {
                    if (racerProgress[racer] <= racerProgress[0] + 102400 && racerProgress[racer] >= racerProgress[0] - 51200) {
                        int freeFound = 0;
                        int lane;
                        for (lane = 1; lane < laneLimit; lane++) {
                            if (carRacer[lane] == -1) {
                                freeFound = 1;
                                break;
                            }
                        }
                        if (freeFound != 0) {
                            assignRacerToLane(lane, racer, racerProgress[racer]);
                            continue;
                        }
                        // With no free lane, a racer ahead of the player in the window moves on by
                        // 4096 and any other by 256.
                        if (racerProgress[racer] > racerProgress[0]) {
                            racerProgress[racer] += 4096;
                            continue;
                        }
                        racerProgress[racer] += 256;
                        continue;
                    }
                    // Outside the window the step is 1024, or 512 when ahead of the player. It is
                    // 2048 when the racer trails the player's place yet sits in the front half of
                    // the field.
                    int step = 1024;
                    if (racerProgress[racer] > racerProgress[0]) {
                        step = 512;
                    }
                    if (racerPlaces[racer] > racerPlaces[0] && racerPlaces[racer] < DCGlobo.racerCounts[levelIndex - 1] >> 1) {
                        step = 2048;
                    }
                    racerProgress[racer] += step;
                } else if (racerProgress[racer] > racerProgress[0] + 128000 || racerProgress[racer] < racerProgress[0] - 128000) {
                    for (int lane = 1; lane < carRacer.length; lane++) {
                        if (carRacer[lane] == racer) {
                            carRacer[lane] = -1;
                        }
                    }
                }
            }
        }
        // AI cars steer toward exit tiles (70) or after nearby cars, depending on the level
        if (raceElapsed > 4608) {
            for (int car = 1; car < 3; car++) {
                if (carRacer[car] > 0) {
                    int slot;
                    if ((slot = getSlotIndex(carSlotIndex[car])) < 0) {
                        break;
                    }
                    // The three rows are pixel y values of possible targets, or -1 for none.
                    int exitRow = -1;
                    int aheadRow = -1;
                    int behindRow = -1;
                    int carX = getWorldX(carSlotIndex[car]);
                    int carY = getWorldY(carSlotIndex[car]);
                    int pixelY = toPixels(carY);
                    // cell is the car's tile column and row.
                    int[] cell = {toPixels(carX) / cellWidth, pixelY / cellHeight};
                    int exitFound = 0;
                    int scanned = 0;
                    if (!drawBorder && !drawCaret && !hasNitro && !isCutscene) {
                        // Scans columns 1 to 7 ahead. In each column it checks the car's row, then
                        // rows further out above and below, and stops at the first tile 70.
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
                    // skill grows with the level: 1 from level 3 (2 when laneLimit is 3), one more
                    // from level 6 and two more from level 8, so it reaches at most 5.
                    int skill = 0;
                    if (levelIndex >= 3) {
                        skill++;
                        if (laneLimit > 2) {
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
                            // aheadRow is the first other car up to 12288 ahead and within 4608
                            // vertically. behindRow is the last other car up to 49152 behind and
                            // within 13824.
                            if (aheadRow == -1 && otherX - carX <= 12288 && otherX > carX && Math.abs((aheadY = getWorldY(carSlotIndex[other])) - carY) < 4608) {
                                aheadRow = toPixels(aheadY);
                            }
                            int behindY;
                            if (carX - otherX <= 12288 << 2 && otherX <= carX && Math.abs((behindY = getWorldY(carSlotIndex[other])) - carY) < 13824) {
                                behindRow = toPixels(behindY);
                            }
                        }
                    }
                    // Skill 0 steers only toward the exit row (through aheadRow), skill 1 only
                    // around cars ahead, skill 2 adds exits, and skill 3 and up also follows cars
                    // behind.
                    if (skill < 1) {
                        aheadRow = exitRow;
                    } else if (skill < 2) {
                        exitRow = -1;
                    }
                    if (skill < 3) {
                        behindRow = -1;
                    }
                    if (skill >= 4 && behindRow != -1 && (racerTypes[0] == 3 || racerTypes[0] == 2) && racerTypes[0] == 3) {
                        aheadRow = behindRow;
                    }
                    // range is a third of the map height. A car ahead within it makes the AI move
                    // away from that car: descending when it is in the upper half of the map,
                    // climbing otherwise.
                    int range = mapRows * cellHeight / 3;
                    if (aheadRow != -1 && Math.abs(aheadRow - pixelY) < range) {
                        if (aheadRow < mapRows * cellHeight >> 1) {
                            descending[car] = true;
                            climbing[car] = false;
                        } else {
                            climbing[car] = true;
                        }
                    } else if (behindRow != -1) {
                        if (behindRow < pixelY) {
                            climbing[car] = true;
                        }
                        if (behindRow > pixelY) {
                            descending[car] = true;
                        }
                    } else if (exitRow != -1) {
                        if (exitRow < pixelY) {
                            climbing[car] = true;
                        }
                        if (exitRow > pixelY) {
                            descending[car] = true;
                        }
                    }
                }
            }
        }
        if (puffTimer > 0) {
            puffTimer -= frameTime;
        }
        // advanceTimers may queue each car's start boost, and advanceFinishSequence may set
        // raceEndAction.
        advanceTimers(frameTime);
        advanceFinishSequence(frameTime);
        for (int car = 0; car < 3; car++) {
            // While the cooldown runs, boost is held at 1024 or more. When the cooldown ends,
            // boost drops to 0. For the player, boostChain becomes 1, and in a cutscene after more
            // than one boost finishTimer is also set to 0.
            if (carBoostTime[car] > 0) {
                if (carBoost[car] < 1024) {
                    carBoost[car] = 1024;
                }
                carBoostTime[car] -= frameTime;
                if (carBoostTime[car] <= 0) {
                    carBoost[car] = 0;
                    if (car == 0) {
                        if (isCutscene && playerBoostCount > 1) {
                            finishTimer = 0;
                        }
                        boostChain = 1;
                        boostStreak = 0;
                    }
                }
            }
            if (carStallTime[car] > 0) {
                carStallTime[car] -= frameTime;
            }
            if (carActionPending[car]) {
                if (carActionPending[car]) {
                    carActionPending[car] = false;
                    // Timed action scheduled by advanceTimers
                    switch (carActionType[car]) {
                        case 0:
                            startBoost(car, true);
                            break;
                        case 1:
                            {
                                // Missile count by the car's racer type: 6 for type 1, 3 for types
                                // 2 and 3, 2 for type 4, and 1 otherwise.
                                int count = racerTypes[carRacer[car]] == 1 ? 6 : 1;
                                if (racerTypes[carRacer[car]] == 2 || racerTypes[carRacer[car]] == 3) {
                                    count += 2;
                                }
                                if (racerTypes[carRacer[car]] == 4) {
                                    count++;
                                }
                                int carX = getWorldX(carSlotIndex[car]);
                                int carY = getWorldY(carSlotIndex[car]);
                                int[] targets = new int[count];
                                // 127 marks an unused target entry.
                                for (int t = 0; t < count; t++) {
                                    targets[t] = 127;
                                }
                                int found = 0;
                                int nearest = 0;
                                int anyFound = 0;
                                // entityTable holds 10 ints per entity.
                                int entityCount = entityTable.length / 10;
                                for (int entity = 0; entity < entityCount; entity++) {
                                    // Targets are live type 0 entities other than this car that
                                    // lie ahead: more than 3072 ahead, or more than 1024 when
                                    // their lane is boosting.
                                    if (getSlotState(entity) == 0 && getSlotIndex(entity) != -1 && getSlotType(entity) == 0 && entity != carSlotIndex[car]) {
                                        int owner = 0;
                                        if (getSlotType(entity) == 0) {
                                            for (int k = 0; k < carSlotIndex.length; k++) {
                                                if (carSlotIndex[k] == entity) {
                                                    owner = k;
                                                }
                                            }
                                        }
                                        if (getSlotType(entity) == 8 && getWorldX(entity) > carX + 5120
                                                || getSlotType(entity) == 0 && getWorldX(entity) > carX + 1024 && carBoost[owner] > 0
                                                || getSlotType(entity) == 0 && getWorldX(entity) > carX + 3072) {
                                            int distance = getWorldX(entity) - carX;
                                            // A candidate is kept only when it is the first or
                                            // nearer than the last kept one, so targets fill with
                                            // successively nearer entities.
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
                                // spread 2 (racer types 1 and 4) jitters each missile's start by
                                // up to 4096 on both axes. It also becomes the missile's guidance
                                // mode.
                                int spread = racerTypes[carRacer[car]] != 1 && racerTypes[carRacer[car]] != 4 ? 1 : 2;
                                int next = 0;
                                // With no target found, the first missile aims at entity slot 0.
                                if (targets[0] == 127) {
                                    targets[0] = 0;
                                }
                                // When entry t is unused, aiming wraps back to targets[0].
                                for (int t = 0; t < count; t++) {
                                    if (targets[t] == 127) {
                                        next = 0;
                                    }
                                    int target;
                                    // link packs the target entity in the low byte and the firing
                                    // car's slot from bit 8. Guidance reads the target with & 0xff
                                    // and handleSlotEvent reads the owner with >> 8.
                                    int link = (target = targets[next++]) + (carSlotIndex[car] << 8);
                                    int missile;
                                    // Missiles are type 6 entities with flags 26, which include
                                    // bit 8, so cars can touch them.
                                    if ((missile = spawnSlot(carX, carY, 6, spread, 26)) != -1) {
                                        setSlotSubtype(missile, link);
                                        // Position and previous position both start at the car's
                                        // previous position, so the missile starts at rest there.
                                        physicsPos[getSlotIndex(missile)][0] = physicsPrevPos[getSlotIndex(missile)][0] = physicsPrevPos[getSlotIndex(carSlotIndex[car])][0];
                                        physicsPos[getSlotIndex(missile)][1] = physicsPrevPos[getSlotIndex(missile)][1] = physicsPrevPos[getSlotIndex(carSlotIndex[car])][1];
                                        if (spread == 2) {
                                            physicsPos[getSlotIndex(missile)][0] += nextRandom(4096);
                                            physicsPos[getSlotIndex(missile)][1] += nextRandom(4096);
                                        }
                                    }
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    carActionPending[car] = false;
                }
            } else if (climbing[car]) {
                // Without a pending action, this tick's steering flags choose the heading.
                headings[car] = 16;
            } else if (descending[car]) {
                headings[car] = 72;
            } else {
                headings[car] = 64;
            }
        }
        cameraTargetSlot = carSlotIndex[0];
        cameraOffsetTime -= frameTime;
        if (cameraOffsetTime < 0) {
            cameraOffsetTime = 0;
            cameraOffsetTarget = 0;
        }
        if (cameraOffset < cameraOffsetTarget) {
            // cameraOffset eases toward cameraOffsetTarget at 10 per time unit going up and 4 going down
            // (10240 >> 10 and 4096 >> 10). The long arithmetic keeps the product from overflowing
            // on large steps.
            cameraOffset += (int) (10240L * frameTime >> 10);
            if (cameraOffset > cameraOffsetTarget) {
                cameraOffset = cameraOffsetTarget;
            }
        } else if (cameraOffset > cameraOffsetTarget) {
            cameraOffset -= (int) (4096L * frameTime >> 10);
            if (cameraOffset < cameraOffsetTarget) {
                cameraOffset = cameraOffsetTarget;
            }
        }
        // Intro pan: the camera offset starts at 409600 and closes linearly; for example, raceElapsed
        // 2048 gives 204800. Multiplying before dividing keeps precision, and 409600 * 4095 still
        // fits in an int.
        int introOffset = raceElapsed < 4096 ? 409600 - 409600 * raceElapsed / 4096 : 0;
        if (!drawBorder) {
            // The view is centred a quarter screen to the right of the car, so the car sits left
            // of centre. drawBorder leaves the view alone.
            centerView(toPixels(getWorldX(cameraTargetSlot) + introOffset - cameraOffset) + (screenWidth >> 2), toPixels(getWorldY(cameraTargetSlot)));
        }
        totalElapsed += frameTime;
        if (raceElapsed >= 4096 && getWorldX(carSlotIndex[0]) >= 0) {
            eventTime += frameTime;
            if (eventTime < 0) {
                eventTime = 0;
            }
        }
        placeChangeTimer -= frameTime;
        if (placeChangeTimer < 0) {
            placeChangeTimer = 0;
        }
        checkpointTimer -= frameTime;
        if (checkpointTimer < 0) {
            checkpointTimer = 0;
        }
        boostFlashTimer -= frameTime;
        if (boostFlashTimer < 0) {
            boostFlashTimer = 0;
        }
        skipEntityUpdate = false;
        if (!skipEntityUpdate) {
            updateEntities(frameTime);
            stepSlots(frameTime, frameTimeSquared);
        }
        // While the player climbs, three puffs spawn every 200 ticks, pushed downward with a
        // random sideways spread.
        if (climbing[0] && puffTimer <= 0) {
            puffTimer = 200;
            for (int puff = 0; puff < 3; puff++) {
                int particle;
                if ((particle = spawnParticle(7, physicsPos[getSlotIndex(carSlotIndex[0])][0], physicsPos[getSlotIndex(carSlotIndex[0])][1], frameTime)) != -1) {
                    applyForce(particle, new int[]{nextRandom(2048) - nextRandom(2048), 2048 - nextRandom(2048)}, frameTime);
                }
            }
        }
        if (!drawBorder && !drawCaret && finishTimer < 0) {
            for (int racer = 0; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                racerPlaces[racer] = 0;
            }
            // Place is the count of racers strictly ahead, so tied racers share a place. A change
            // in the player's place restarts placeChangeTimer at 2048.
            for (int racer = 0; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                for (int other = 0; other < DCGlobo.racerCounts[levelIndex - 1]; other++) {
                    if (racer != other && racerProgress[other] > racerProgress[racer]) {
                        racerPlaces[racer]++;
                    }
                }
            }
            if (prevPlace != racerPlaces[0]) {
                placeChangeTimer = 2048;
                prevPlace = racerPlaces[0];
            }
        }
        frameCounter++;
        int firstCar = 0;
        if (finishTimer != -1) {
            firstCar = 1;
        }
        // The steering flags are cleared each tick, so they only hold while set again. After the
        // finish, lane 0 keeps its flags for the auto-drive hysteresis.
        for (int car = firstCar; car < 3; car++) {
            climbing[car] = false;
            descending[car] = false;
        }
        // While racing, every tick requests a stage redraw.
        if (raceEndAction == 0) {
            dirty = true;
            return false;
        }
        return true;
    }

    /**
     * Advances raceElapsed and queues each car's boost action at its time in carEventTimes.
     */
    private void advanceTimers(int delta) {
        int previous = this.raceElapsed;
        this.raceElapsed += delta;
        for (int car = 0; car < 3; car++) {
            // Each car fires exactly once, on the frame raceElapsed first reaches its carEventTimes entry,
            // even if one large delta skips past it.
            if (previous < carEventTimes[car] && this.raceElapsed >= carEventTimes[car]) {
                carActionPending[car] = true;
                carActionType[car] = 0;
            }
        }
    }

    /**
     * During the intro (before 4608) draws each AI racer flying in from the left with a 270-pixel
     * tapered trail, its sprite, frame 44 below it and four ropes.
     */
    private void drawIntroRacers() {
        if (!drawBorder && !drawCaret && !isCutscene && raceElapsed < 4608) {
            for (int racer = 1; racer < DCGlobo.racerCounts[levelIndex - 1]; racer++) {
                int worldX;
                // Intro racers start 30720 apart from -153600 and move 40 units per raceElapsed unit
                // (40960 >> 10).
                int x0 = toPixels(worldX = -153600 + 30720 * racer + (int) (40960L * raceElapsed >> 10)) - viewX;
                int y0 = toPixels(introRacerY[racer]);
                // phase picks the racer's entry in each colour bank, shifted by playerColor.
                int phase = (racer + playerColor) % 8;
                // trailColors holds three banks of 8 colours: outer, middle and centre line for
                // each trail.
                int[] colors = {trailColors[phase + 16], trailColors[phase + 8], trailColors[phase]};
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
                int spriteX = (spriteCenterX = toPixels(worldX) - viewX) - (pageFrameWidth(carSpriteId, 2) >> 1);
                int spriteY = y0 - (pageFrameHeight(carSpriteId, 2) >> 1);
                // Each racer colour owns five consecutive frames in the car page. Frame 44 is
                // drawn at tailOffsetX and tailOffsetY from it.
                drawPage(carSpriteId, racer * 5 + 4, spriteX, spriteY);
                drawPage(carSpriteId, 44, spriteX + tailOffsetX, spriteY + tailOffsetY);
                int mx = spriteX + (pageFrameWidth(carSpriteId, 2) >> 1);
                int my = spriteY + (pageFrameHeight(carSpriteId, 2) >> 1);
                graphics.setColor(0);
                for (int k = 0; k < 4; k++) {
                    graphics.drawLine(mx + DCGlobo.basketRopeX[k] + tailOffsetX, my - 4 + tailOffsetY, mx + DCGlobo.balloonRopeX[k], my + 4);
                }
            }
        }
    }

    /**
     * Runs the finish sequence. At 3072 it shows the key prompt and records unlocks for a
     * top-three finish. At 7168 it waits again and rewinds to 2048. At 22528 it completes the
     * standings and sets raceEndAction 1.
     */
    private void advanceFinishSequence(int ticks) {
        // -1 means the race is still running; the HUD in drawStage is drawn only while
        // finishTimer is -1.
        if (finishTimer > -1) {

            int previousTimer = finishTimer;
            this.finishTimer += ticks;
            // Each threshold compares the old and new value, so it fires once per crossing even
            // when ticks jumps well past it.
            if (previousTimer < 3072 && finishTimer >= 3072) {

                setSoftKeys(0, 27);
                waitingForKey = true;
                // Finished in the top three
                if (racerPlaces[0] <= 2) {
                    if (specialItemTaken) {
                        // unlocked holds three slots per level, one for each raceMode value. The
                        // level list reads only slot 0 of each level.
                        unlocked[(levelIndex - 1) * 3 + raceMode] = true;
                        hasNewUnlock = true;
                    }

                    // First time the next level opens
                    if (((levelFlags >> (levelIndex * 3)) & 1) == 0) {
                        // Level 9 is the last. Clearing it sets allLevelsCleared instead of
                        // opening another level.
                        if (levelIndex < 9) {
                            hasNewUnlock = true;
                            nextLevelOpened = true;
                        } else {
                            cursor--;
                            allLevelsCleared = true;
                        }
                    }

                    int priorFinishBit = 0;
                    // levelFlags keeps three bits per level: the lowest marks the level as open,
                    // the next two record a top-three finish with raceMode 0 or 1. For example,
                    // levelIndex 2 with raceMode 1 gives 1 << 3 << 2 = 32.
                    int flagMask = (1 << ((levelIndex - 1) * 3)) << (raceMode + 1);
                    priorFinishBit = levelFlags & flagMask;

                    if (raceMode == 0 && priorFinishBit == 0) {
                        newTopThree[1] = true;
                    }

                    if (raceMode == 1 && priorFinishBit == 0) {
                        newTopThree[2] = true;
                    }

                    levelFlags = levelFlags | flagMask;

                    // Unlock the next level
                    flagMask = 1 << (levelIndex * 3);
                    levelFlags = levelFlags | flagMask;
                }

            }
            // The timer falls back below 3072, so the 3072 step runs again later. The loop ends
            // when a key sets finishTimer to 20480, after which 22528 is crossed.
            if (previousTimer < 7168 && finishTimer >= 7168) {
                waitingForKey = true;
                finishTimer = 2048;
            }

            if (previousTimer < 22528 && finishTimer >= 22528) {

                // Fill in the final standings; racers not placed yet get random time gaps
                for (int i = 0; i < DCGlobo.racerCounts[levelIndex - 1]; ++i) {
                    // Racers still short of finishX take the standings row given by their
                    // current place in racerPlaces.
                    if (racerProgress[i] < finishX) finishOrder[racerPlaces[i]][0] = i;
                }

                // Rows still marked -1 take the lowest racer index not listed yet. Their time
                // follows the row above by 2048 plus a random amount below 20480.
                for (int i = 0; i < DCGlobo.racerCounts[levelIndex - 1]; ++i) {
                    if (finishOrder[i][0] == -1) {
                        for (int j = 0; j < DCGlobo.racerCounts[levelIndex - 1]; ++j) {
                            boolean notListed = true;
                            for (int k = 0; k < DCGlobo.racerCounts[levelIndex - 1]; ++k) if (finishOrder[k][0] == j) notListed = false;
                            if (notListed) {
                                finishOrder[i][0] = j;
                                if (i > 0) {
                                    finishOrder[i][1] = finishOrder[i - 1][1] + 2048 + nextRandom(20480);
                                }
                                break;
                            }
                        }
                    }
                }

                for (int i = 0; i < finishOrder.length; i++) {
                    if (finishOrder[i][1] == -1) {
                        // Row 0 must already have a time, or this reads finishOrder[-1].
                        finishOrder[i][1] = finishOrder[i - 1][1] + 2048 + nextRandom(20480);
                    }
                    ++finishCount;
                }

                raceEndAction = 1;
            }

        }
    }

    /**
     * Draws eight sprites one eighth of a turn apart, starting at offset, on an ellipse twice as
     * tall as it is wide. x gets a perspective shift, and the frame (18 to 20) depends on the
     * angle.
     */
    private void drawSpinner(int centerX, int centerY, int radius, int offset) {
        for (int i = offset; i < (256 + offset); i += 32) {
            int angle = i % 256;
            int x = (radius * cosLookup(angle)) * screenWidth >> 15;
            int y = (radius * sinLookup(angle)) * screenWidth >> 14;

            // Sprite frame depends on the angle
            int perspectiveOffset = centerX - screenWidth;
            // perspectiveOffset is the centre's distance from three quarters of the screen width, the same
            // perspective reference used for the checkpoint sign.
            perspectiveOffset += (screenWidth >> 2);
            int frameOffset = 2;
            int dx = ((perspectiveOffset) * x) >> 7;
            // Frame 2 up to angle 48, 1 up to 80, 0 up to 176, 1 up to 208, then 2 again.
            if (angle > 48) frameOffset = 1;
            if (angle > 80) frameOffset = 0;
            if (angle > 176) frameOffset = 1;
            if (angle > 208) frameOffset = 2;
            drawPageCentered(objectSpriteId, 18 + frameOffset, centerX + x + dx, centerY + y);
        }
    }

    /**
     * Paints the race: sky gradient, two parallax layers, clouds, the visible checkpoint sign,
     * entities and cars, speed streaks and the foreground strip. It ends with the HUD while
     * racing, or letterbox bars after the finish.
     */
    private void drawStage() {

        int x;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        fillRect(0xA0CFFF, 0, 0, screenWidth, screenHeight);

        int skyWidth  = skyImage.getWidth();
        int skyHeight = skyImage.getHeight();

        drawSky();

        // offY is the ground line of the layers. Each layer is drawn with its bottom on it.
        int offY = (mapRows * cellHeight - viewY - DCGlobo.layerOffsets[3] + areaY);

        // Parallax layers
        if (middleLayerImage != null) {
            // The middle layer scrolls at 1/32 of viewX and the front layer at 1/16, each tiled
            // leftward from the right edge.
            x = (viewX >> 5) % middleLayerImage.getWidth();
            for (int i = screenWidth - x; i + middleLayerImage.getWidth() >= -middleLayerImage.getWidth(); i -= middleLayerImage.getWidth()) {
                drawImageAt(middleLayerImage, i, offY - middleLayerImage.getHeight());
            }
        }

        if (frontLayerImage != null) {
            x = (viewX >> 4) % frontLayerImage.getWidth();
            for (int i = screenWidth - x; i + frontLayerImage.getWidth() >= -frontLayerImage.getWidth(); i -= frontLayerImage.getWidth()) {
                drawImageAt(frontLayerImage, i, offY - frontLayerImage.getHeight());
            }
        }

        drawClouds();

        // First checkpoint sign that is visible on screen
        int flagX = -10000;
        int checkpointIndex = 0;
        if (!hasNitro && !drawBorder && !isCutscene) {
            for (int i = 0; i < (DCGlobo.checkpointCounts[levelIndex - 1] + 1) && flagX == -10000; i++) {
                // Sign i sits at i × (columns / 2) × 16384 world units. Its screen x is (pixels
                // minus viewX / 2) doubled, so signs move at their own rate.
                flagX = (toPixels((columns >> 1) * i * 16384));
                flagX -= (viewX >> 1);
                flagX <<= 1;
                if (flagX < -50 || flagX > screenWidth + 20) {
                    flagX = -10000;
                } else {
                    checkpointIndex = i;
                }
            }
        }

        if (flagX != -10000) {
            int leanOffset;
            leanOffset = (flagX - screenWidth);
            leanOffset += (screenWidth >> 2);
            setClipRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < 6; ++i) {
                // Six slices are drawn, frames checkpointIndex * 6 + 5 - i. Each is shifted
                // sideways by flagOffsets[i] times the distance from three quarters of the screen.
                int dx = (leanOffset * DCGlobo.flagOffsets[i]) >> 6;
                int sliceY = mapRows * cellHeight - viewY - DCGlobo.layerOffsets[3] + areaY + (viewY * 4 / 10)
                        + DCGlobo.flagOffsets[i];
                drawPage(flagSpriteId, checkpointIndex * 6 + (5 - i), flagX + dx, sliceY);
                // Checkpoint 3 gets extra frames 24 to 26 on the odd slices.
                if (checkpointIndex == 3 && i % 2 == 1) {
                    drawPage(flagSpriteId, 24 + (5 - i) / 2, flagX + dx + (pageFrameWidth(flagSpriteId, 5 - i) >> 1) - 1, sliceY - pageFrameHeight(flagSpriteId, 5 - i));
                }
            }
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintEntities();

        // Speed streaks
        if (carBoost[0] > 256) {
            final int streakLength = screenWidth / 5;

            // Built once, on the first boosted frame, and kept for later races.
            if (streakAngles == null) {
                streakAngles = new int[5];
                streakColors = new int[5];
                for (int i = 0; i < 5; ++i) {
                    streakAngles[i] += nextRandom(2566);
                    // Each byte of the base colour is lowered by a random multiple of 4 below 32.
                    streakColors[i] = 0xDFCFFF - (nextRandom(8) << 2) - (nextRandom(8) << 10) - (nextRandom(8) << 18);
                }
            }
            for (int i = 0; i < 5; ++i) {
                int streakRange = screenHeight - 5;
                int waveAngle = (i + streakAngles[i]) * 23;
                int streakTravel = screenWidth + streakLength + (i + streakAngles[i]) * 117 - (viewX << 2);

                int streakEndX = 0;
                // A streak that has wrapped to the left end gets a new phase and colour.
                if ((streakEndX = streakTravel % (screenWidth + 2 * streakLength)) < streakLength) {
                    streakAngles[i] += nextRandom(2566);
                    streakColors[i] = 0xF0DFFF - (nextRandom(12) << 2) - (nextRandom(12) << 10) - (nextRandom(12) << 18);
                }

                // streakY comes from the cosine of the phase, scaled to the height less 5, plus 5.
                int streakY = ((cosLookup(waveAngle) * streakRange >> 10) % streakRange + 5);
                graphics.setColor(streakColors[i]);
                graphics.fillRect(streakEndX - streakLength, streakY, streakLength, 1);
            }
        }

        if (!hideSkyStrip) {
            offY = (mapRows * cellHeight - viewY - DCGlobo.layerOffsets[0] + areaY);
            x = screenWidth - (frameCounter + (viewX << 2)) % skyWidth;
            while ((x + skyWidth >= -skyWidth)) {
                drawImageClipped(skyImage, 0, (skyHeight - DCGlobo.layerOffsets[0]), skyWidth, DCGlobo.skyHeights[0],
                        x, offY);
                x -= skyWidth;
            }
        }

        // Race HUD: position, nitro bar and progress track
        if (raceElapsed >= 2048 && finishTimer == -1) {
            setClipRect(0, 0, screenWidth, screenHeight);

            // Shows place over field size. For example, racerPlaces[0] 0 with 6 racers gives
            // "1/6".
            showText("" + (racerPlaces[0] + 1) + "/" + DCGlobo.racerCounts[levelIndex - 1], 3, 3, 0xff0000, 0);
            int barWidth = screenWidth >> 2;
            // The boost bar is a quarter of the screen wide at the top right. Its fill switches
            // colour while boostFlashTimer runs with a chain above 1.
            fillRect(0x303030, screenWidth - barWidth - 3, 3, barWidth, 12);
            int colorBar = 0xff8000;
            if (boostFlashTimer > 0 && boostChain > 1) {
                colorBar = 0xfff000;
            }
            // The bar is full when carBoostTime[0] reaches 3500. With width 240, the bar is 60 px
            // and a value of 1750 fills 30 px.
            fillRect(colorBar, screenWidth - barWidth - 3, 3, barWidth * carBoostTime[0] / 3500, 12);

            // Progress track three quarters of the screen wide and centred, with a mark at each
            // checkpoint.
            int trackWidth = screenWidth - (screenWidth >> 2);
            int trackX = screenWidth - trackWidth >> 1;
            fillRect(0xffffff, trackX, 20, trackWidth, 1);
            for (int checkpoint = 0; checkpoint < (DCGlobo.checkpointCounts[levelIndex - 1] + 1); ++checkpoint) {
                // The product with trackWidth is done in long so that large checkpoint positions
                // do not overflow. finishX must not be zero.
                long pos = checkpoint * columns << 14;
                fillRect(0xff0000, trackX + (int) (pos * trackWidth / finishX), 16, 1, 8);
            }

            // Racers are drawn from last to first, so racer 0, the player, with its distinct
            // border colour, ends on top.
            for (int i = DCGlobo.racerCounts[levelIndex - 1] - 1; i >= 0; i--) {
                int racerColor = racerColors[(i + playerColor) % DCGlobo.racerCounts[levelIndex - 1]];
                int drawX = racerProgress[i] * trackWidth / finishX;
                if (drawX < 0) {
                    drawX = 0;
                } else if (drawX > trackWidth) {
                    drawX = trackWidth;
                }

                fillRect(i == 0 ? 0 : 0xFFFFFF, trackX + drawX - 2, 18, 5, 5);
                fillRect(racerColor, trackX + drawX - 1, 19, 3, 3);
            }
            return;
        }

        // After the finish, bars a quarter of the screen tall cover the top and bottom.
        int barHeight = screenHeight >> 2;
        fillRect(0, 0, 0, screenWidth, barHeight);
        fillRect(0, 0, (screenHeight - barHeight), screenWidth, barHeight);

        // From 3072 into the finish the player's place is shown large. Style 4106 includes 0x08
        // and 0x02, which centre it in the clip.
        if (finishTimer > 3072) {
            selectBitmapFont(0);
            setClipRect(0, 0, screenWidth, screenHeight);
            showText("" + (racerPlaces[0] + 1), 0, 0, 0xffffff, 4106);
        }
    }

    /**
     * With enable, loads the title image if needed and reserves its height plus 3. Either way it
     * releases resources and clears the title text.
     */
    public final void setTitleMode(boolean enable) {
        if (enable) {
            if (titleImage == null) {
                titleImage = ResourceLoader.loadImage(65582);
            }
            titleAreaHeight = titleImage.getHeight() + 3;
        }

        releaseResources();
        resetTitle();
    }

    /**
     * Drops the title image and closes the menu between two garbage collections.
     */
    private void collectMemory() {
        System.gc();

        titleImage = null;
        closeMenu();

        System.gc();
    }

    private void openScreenAtTop(int screenId) {
        openScreen(screenId, 0);
    }

    /**
     * Switches to menu mode and builds the item list for screenId, then lays it out with
     * setupMenu. Cases that break share the tail: a type 1 list with back -10 and select -5.
     */
    private void openScreen(int screenId, int startRow) {
        // previousMenuId takes the previous screen id and menuId the new one.
        this.previousMenuId = this.menuId;
        this.menuId = screenId;
        // modeBeforeMenu keeps the previous runMode so leaveScreen can copy it back.
        modeBeforeMenu = runMode;
        runMode = 1;
        resetView();
        clearMenuItems();

        switch (screenId) {
            case 0: {
                isMusicPlaying = true;

                if (currentSound != 0) {
                    playMusic(0, 0);
                }
                fromMainMenu = true;
                iconSheet = null;
                iconData = null;
                titleImage = null;

                headerHeight = 0;
                title = splitLines(77)[0];
                clearMenuItems();
                iconSlot = 11;

                String message;
                // When the trial manager returns a title, an item running command 43 goes at the
                // top.
                if ((message = DCGlobo.trialManager.getTitle()) != null) {
                    addFirstLineItem(234881024, new String[] {message}, 43);
                }

                // Item commands carry a screen in the upper 16 bits. For example, 1966081 >> 16 is
                // 30 and & 0xffff is 1, so command 1 opens screen 30, and 2162689 opens screen 33.
                addFirstLineItem(201326592, splitLines(76), 1966081);
                addFirstLineItem(301989888, splitLines(78), 2162689);
                addFirstLineItem(251658240, splitLines(52), 131073);
                // Items for commands 40 and 41 appear only when resources 5 and 6 exist.
                if (ResourceLoader.loadResource(5) != null) {
                    addFirstLineItem(318767104, splitLines(8), 40);
                }
                if (ResourceLoader.loadResource(6) != null) {
                    addFirstLineItem(268435456, splitLines(9), 41);
                }
                addFirstLineItem(218103808, splitLines(38), 65537);
                addFirstLineItem(285212672, splitLines(39), 3);

                // The combination is written again each time the main menu opens.
                keyCombo[0] = 4;
                keyCombo[1] = 6;
                keyCombo[2] = 8;
                keyCombo[3] = 2;
                keyCombo[4] = 4;
                keyCombo[5] = 7;
                keyCombo[6] = -6;

                // After the combination has been entered, an extra item opens screen 34 (2228225).
                if (comboComplete) {
                    addFirstLineItem(0, splitLines(121), 2228225);
                }

                // Back runs command 4, the exit confirmation. Its dialog 3 moves to step 30 on
                // yes.
                setupMenu(1, startRow, 4, -5);
                setSoftKeys(16, 13);
                return;
            }
            case 1: {
                if (currentSound != 0 && sequenceStep != 42) {
                    playMusic(0, 0);
                }
                headerHeight = 0;
                iconSlot = 13;
                title = splitLines(38)[0];
                // One item per line of text 106, each running command 2, which opens that line's
                // text page.
                for (int i = 0; i < splitLines(106).length; ++i) {
                    addCommandItem(218103808, splitLines(106)[i], 2);
                }

                // Back -11 returns to the previous screen.
                setupMenu(1, startRow, -11, -5);
                setSoftKeys(15, 13);
                return;
            }

            case 2: {
                iconSlot = 15;
                title = splitLines(52)[0];

                // The variant index is the sound state, 1 when on. Command 6 reads it back.
                addMenuItem(0, splitLines(30), 6, soundEnabled ? 1 : 0);

                // Three volume variants, selected by volumeLevel. Command 7 stores the chosen one.
                addMenuItem(0, new String[] {
                        splitLines(31)[0] + " " + splitLines(31)[1],
                        splitLines(31)[0] + " " + splitLines(31)[2],
                        splitLines(31)[0] + " " + splitLines(31)[3]
                }, 7, volumeLevel);
                // 393217 opens screen 6, the language list.
                addCommandItem(0, getLine(32, 0), 393217);
                // Command 21 asks before resetting progress (dialog 8).
                addFirstLineItem(0, splitLines(34), 21);
                break;
            }
            // Screen 3 is opened from the running race when it is paused.
            case 3: {
                headerHeight = 0;
                titleImage = null;
                title = splitLines(139)[0];
                clearMenuItems();
                // The cheat item appears only after the combination and outside two of the special
                // modes.
                if (comboComplete && !drawBorder && !drawCaret) addCommandItem(0, "CHEATS", 2293761);

                // Command 11 resumes the race, 5 asks to restart (dialog 2) and 13 asks to quit
                // (dialog 7). 65537 opens screen 1.
                addFirstLineItem(0, splitLines(29), 11);
                addMenuItem(0, splitLines(30), 6, soundEnabled ? 1 : 0);
                addFirstLineItem(0, splitLines(38), 65537);

                if (!hasNitro) addFirstLineItem(0, splitLines(40), 5);
                addFirstLineItem(0, splitLines(41), 13);

                setupMenu(1, startRow, -5, -5);
                setSoftKeys(0, 13);
                return;
            }
            case 4: {
                if (currentSound != 0 && sequenceStep != 42) {
                    playMusic(0, 0);
                }
                // The first layout, of text 44, is cleared and rebuilt from messageLines. Only the
                // second layout remains.
                title = pageTitleLines[0];
                addTextItems(0, splitLines(44));
                setupMenu(2, startRow, -5, -5);
                loadHelp();
                clearMenuItems();
                title = pageTitleLines[0];
                addTextItems(0, messageLines);
                // While sequenceStep is 44 the page selects with command 12 and shows different
                // soft keys.
                if (sequenceStep == 44) {
                    setupMenu(2, startRow, -5, 12);
                    setSoftKeys(0, 27);
                    return;
                }
                setupMenu(2, startRow, -10, -5);
                setSoftKeys(15, 0);
                return;
            }
            // Screen 6 sets a title and falls into screen 5's language list.
            case 6:
                title = splitLines(32)[0];

            case 5: {
                String[][] text = ResourceLoader.loadTable();

                for (int row = 0; row < text.length; ++row) {
                    // Each row runs command 17 with its row as the argument, 0x11 | row << 16.
                    addFirstLineItem(0, new String[] {text[row][0]}, 0x11 | (row << 16));
                }

                // Font 257 is altFontSheets[1], the recoloured sheet.
                if (screenId == 5) itemFontId = 257;
                setupMenu(1, startRow, screenId == 6 ? -10 : -5, -5);
                if (screenId == 5) {
                    leftSoftKeyText = " ";
                    // On the startup list the right soft key shows the selected language's second
                    // table column.
                    rightSoftKeyText = text[startRow][1];
                }
                setSoftKeys(screenId == 6 ? 15 : -1, -1);
                return;
            }
            case 17:
                return;
            case 19: {
                saveAllowed = true;

                // The level list clears the special modes before a normal race.
                clearRaceModes();
                if (currentSound != 0) {
                    playMusic(0, 0);
                }

                headerHeight = 0;
                title = splitLines(94)[0];
                clearMenuItems();

                int initialOption = -1;

                for (int row = 0; row < splitLines(80).length; ++row) {
                    int levelCommand = 47;
                    // The rank icon is 32 + best rank in bits 24 and up, so these icons come from
                    // the second glyph set.
                    int rankFlags = 32 + bestRanks[3 * row] << 24;

                    // A level with none of its three bits set is locked: it shows icon 36 (0x24)
                    // and runs command 29, which shows a prompt.
                    if (((levelFlags >> (row * 3)) & 7) == 0) {
                        // Level still locked
                        rankFlags = 0x24000000;
                        levelCommand = 29;
                    } else {
                        // initialOption ends as the number of open levels minus one. That is the
                        // last open row when levels open in order.
                        ++initialOption;
                    }

                    // Bit 0 draws the marker when the level's special item has been taken.
                    if (unlocked[3 * row]) {
                        addFirstLineItem(rankFlags | 1, new String[] {splitLines(80)[row]}, levelCommand);
                    } else {
                        addFirstLineItem(rankFlags, new String[] {splitLines(80)[row]}, levelCommand);
                    }
                }
                // The jump to the last open level happens once, and then jumpToLastOpenLevel is cleared.
                if (jumpToLastOpenLevel) {
                    jumpToLastOpenLevel = false;
                    startRow = initialOption;
                }

                iconSlot = 19;
                // Back (1966081) runs command 1 with argument 30, which returns to screen 30.
                setupMenu(1, startRow, 1966081, -5);
                if (cursor <= 0) cursor = 0;
                setSoftKeys(15, 13);
                return;
            }
            case 24: {
                if (currentSound != 0) {
                    playMusic(0, 0);
                }
                // After the last level the standings are skipped, and the title sequence restarts
                // at step 20.
                if (allLevelsCleared) {
                    collectMemory();
                    gameFinished = true;
                    sequenceStep = 20;
                    runMode = 0;
                    return;
                }

                iconSlot = 11;
                title = splitLines(107)[0];
                clearMenuItems();

                if (previousMenuId != 33) {
                    setSoftKeys(0, 26);
                }
                setSoftKeys(117, 27);
                int count = DCGlobo.racerCounts[levelIndex - 1];
                for (int place = 0; place < count; place++) {
                    String time = formatTime(finishOrder[place][1]);

                    String nickname;
                    if (finishOrder[place][0] == 0) {
                        nickname = splitLines(57)[0];
                    } else {
                        // AI racer names come from text 92, by racer index.
                        nickname = splitLines(92)[finishOrder[place][0]];
                    }

                    // Each racer adds three items (points line, time, blank), which matches
                    // setupMenu's highlight index of 3 * playerFinishRow.
                    addTextItem(0, (place + 1) + "." + nickname + ": " + (DCGlobo.levelPoints[levelIndex - 1] / (place + 1)));
                    // Rows past finishCount have no finish time yet.
                    if (place >= finishCount) {
                        addTextItem(0, "   --:--:--");
                    } else {
                        addTextItem(0, "   " + time);
                    }

                    addTextItem(0, " ");
                }

                addTextItem(0, splitLines(65)[0] + ": " + bonusTotal);

                // New record
                if (crossedThreshold != -1) {
                    // Back opens records screen 33. Select opens screen 30 after a threshold
                    // crossing, otherwise the level list (1245185 is screen 19).
                    continueGame = true;
                    setupMenu(2, 0, 2162689, 1966081);
                } else {
                    setupMenu(2, 0, 2162689, 1245185);
                }

                fromMainMenu = false;
                return;
            }
            case 28:
                return;
            case 29:
                return;
            case 30: {
                if (currentSound != 0) {
                    playMusic(0, 0);
                }
                headerHeight = 0;
                title = splitLines(82)[0];
                clearMenuItems();

                for (int row = 0; row < splitLines(83).length; ++row) {
                    int balloonCommand = 27;
                    int lockFlags;
                    // A choice unlocks once bonusTotal reaches its threshold. Locked ones show
                    // icon 36 and run command 30.
                    if (bonusTotal >= DCGlobo.balloonUnlockScores[row]) {
                        lockFlags = 0;
                    } else {
                        lockFlags = 0x24000000;
                        balloonCommand = 30;
                    }
                    addFirstLineItem(lockFlags, new String[] {splitLines(83)[row]}, balloonCommand);
                }
                int highestUnlocked = 0;
                for (int i = 0; i < DCGlobo.balloonUnlockScores.length; ++i) {
                    if (bonusTotal >= DCGlobo.balloonUnlockScores[i]) highestUnlocked = i;
                }

                // The cursor starts on the highest unlocked choice.
                setupMenu(1, highestUnlocked, 1, -5);

                if (cursor <= 0) cursor = 0;
                setSoftKeys(15, 13);
                return;
            }
            case 31: {
                if (currentSound != 0) {
                    playMusic(0, 0);
                }
                iconSlot = 11;
                title = splitLines(110)[0];
                clearMenuItems();
                setSoftKeys(0, 27);
                if (resultType == 0) {
                    addTextItems(0, splitAllLines(splitLines(-2), screenWidth));
                }
                if (resultType == 1) {
                    addTextItems(0, splitAllLines(splitLines(-2), screenWidth));
                }
                if (nextLevelOpened) {
                    addTextItems(0, splitLines("- " + splitLines(80)[levelIndex] + " " + splitLines(81)[0], screenWidth));
                }

                if (specialItemTaken) {
                    addTextItems(0, splitLines(splitLines(79)[0], screenWidth));
                }

                // Select (1572865) opens the standings screen 24.
                setupMenu(2, startRow, -5, 1572865);
                return;
            }
            case 32:
                return;
            case 33: {
                if (currentSound != 0) {
                    playMusic(0, 0);
                }
                title = splitLines(78)[0];
                clearMenuItems();

                // Resets the records to the names of text 108 and DCGlobo.defaultScores. List type
                // 16 then inserts the player's row.
                for (int i = 0; i < splitLines(108).length; ++i) {
                    recordNames[i] = splitLines(108)[i];
                    recordScores[i] = DCGlobo.defaultScores[i];
                }

                setSoftKeys(15, 0);
                setupMenu(16, startRow, -10, -5);
                return;
            }
            // Cheat screens: 34 unlocks everything (0x30 is command 48) and 35 wins the race (0x31
            // is command 49).
            case 34:
            case 35:
                clearMenuItems();
                title = "CHEATS";
                if (screenId == 34) {
                    addCommandItem(0, "Unlock All", 0x30);
                    break;
                }
                addCommandItem(0, "Win Race", 0x31);
                break;
            default:
                return;
        }
        setupMenu(1, startRow, -10, -5);
        setSoftKeys(15, 13);
    }

    /**
     * Records the current screen and cursor in history and leaves the menu.
     */
    private void pushScreen() {
        leaveScreen(false);
    }

    private void leaveScreen(boolean skipHistory) {
        // With skipHistory set, nothing is recorded and only the screen state is restored.
        if (!skipHistory) {
            // screenHistory is a 16-slot ring of screen id and cursor, and historyIndex points at the next
            // free slot.
            screenHistory[historyIndex][0] = menuId;
            screenHistory[historyIndex][1] = cursor;

            if (++historyIndex >= screenHistory.length) {
                historyIndex -= screenHistory.length;
            }
        }

        setSoftKeys(0, 0);
        closeMenu();
        // Restores the runMode that openScreen saved into modeBeforeMenu.
        runMode = modeBeforeMenu;
    }

    /**
     * Steps back two history slots, past the entry the last pushScreen wrote, and reopens the
     * screen recorded before it at its saved cursor.
     */
    private void popScreen() {
        historyIndex -= 2;
        historyIndex = historyIndex < 0 ? screenHistory.length + historyIndex : historyIndex;
        openScreen(screenHistory[historyIndex][0], screenHistory[historyIndex][1]);
    }

    // The upper 16 bits of a command carry its argument.
    private void handleCommand(int command) {
        int argument = command >> 16;
        // Negative commands keep their full value, so -10, -11 and -12 match directly.
        if (command >= 0) {
            command &= 0xffff;
        }
        switch (command) {
            case -12:
                // -12 also remembers the level list row before going back.
                rememberedLevelRow = cursor;
                pushScreen();
                popScreen();
                return;
            case -11:
            // -10 and -11 go back one screen.
            case -10:
                pushScreen();
                popScreen();
                return;
            case 1:
                // Opening screen 30 remembers which level row to restore: the current cursor, or
                // with continueGame the level after the last one raced, capped at row 8.
                if (argument == 30) {
                    if (!continueGame) {
                        rememberedLevelRow = cursor;
                    } else if (lastLevelRow + 1 < 9) {
                        rememberedLevelRow = lastLevelRow + 1;
                    } else {
                        rememberedLevelRow = lastLevelRow;
                    }
                }
                pushScreen();
                // Opening the level list with no remembered row starts after the last raced level,
                // capped at row 8.
                if (argument == 19) {
                    if (rememberedLevelRow <= 0) {
                        if (lastLevelRow + 1 < 9) {
                            openScreen(argument, lastLevelRow + 1);
                            return;
                        }
                        openScreen(argument, lastLevelRow);
                        return;
                    }
                    openScreen(19, rememberedLevelRow);
                    rememberedLevelRow = -1;
                    return;
                }
                openScreenAtTop(argument);
                return;
            case 2:
                {
                    pushScreen();
                    int selection = cursor;
                    // The page title is the selected line of text 106, and body texts 140 to 142
                    // belong to rows 0 to 2.
                    pageTitleLines = new String[]{splitLines(106)[cursor]};
                    switch (selection) {
                        case 0:
                            messageLines = splitLines(140);
                            break;
                        case 1:
                            messageLines = splitLines(141);
                            break;
                        case 2:
                            messageLines = splitLines(142);
                            break;
                        default:
                            break;
                    }
                    leaveScreen(true);
                    openScreenAtTop(4);
                    return;
                }
            case 3:
                pushScreen();
                iconSlot = 17;
                pageTitleLines = splitLines(39);
                messageLines = splitLines(51);
                if (game.softKeyPressed) {
                    // insert the extra entry as the second line
                    String[] extended = new String[messageLines.length + 1];
                    System.arraycopy(messageLines, 0, extended, 1, messageLines.length);
                    extended[0] = extended[1];
                    extended[1] = ResourceLoader.getText(11);
                    messageLines = extended;
                }
                openScreenAtTop(4);
                return;
            case 4:
                // Commands 4, 5 and 13 open a yes/no window. dialogId, set after showMessage
                // clears it, chooses what handleAction does with the answer.
                showMessage(splitLines(58)[0], splitLines(49), 17, 14);
                setSoftKeys(17, 14);
                dialogId = 3;
                return;
            case 5:
                showMessage(splitLines(58)[0], splitLines(49), 17, 14);
                setSoftKeys(17, 14);
                dialogId = 2;
                return;
            case 6:
                // Variant 0 turns the sound off and stops the music.
                soundEnabled = getSelectedVariant() != 0;
                if (!soundEnabled) {
                    stopMusic();
                    return;
                }
                if (menuId == 2) {
                    playMusic(0, 0);
                }
                // On the pause screen, track 4 plays with one loop.
                if (menuId == 3) {
                    playMusic(4, 1);
                    return;
                }
                break;
            case 7:
                // Replaying the current track applies the new volume.
                volumeLevel = getSelectedVariant();
                playMusic(currentSound, soundLoops);
                return;
            case 8:
                return;
            case 11:
                pageTitleLines = null;
                messageLines = null;
                // Resuming restarts the race music, chosen by whether the level is odd or even as
                // in step 46.
                if (levelIndex % 2 != 1) {
                    playMusic(5, 0);
                } else {
                    playMusic(1, 0);
                }
                leaveScreen(true);
                // These are the soft keys saved when the pause screen opened.
                setSoftKeys(savedRaceLeftSoftKeyId, savedRaceRightSoftKeyId);
                startRequested = true;
                if (sequenceStep == 42) {
                    dirty = true;
                    return;
                }
                break;
            case 12:
                pageTitleLines = null;
                messageLines = null;
                leaveScreen(true);
                startRequested = true;
                return;
            case 13:
                showMessage(splitLines(58)[0], splitLines(49), 17, 14);
                setSoftKeys(17, 14);
                dialogId = 7;
                return;
            case 17:
                // Applies the language chosen on a list. At startup (screen 5) the list just
                // closes. Otherwise the title image reloads in the new language and the screen
                // that opened the list reopens.
                languageIndex = argument;
                ResourceLoader.setLanguage(languageIndex);
                DCGlobo.reloadTexts();
                reloadTexts();
                if (menuId == 5) {
                    leaveScreen(true);
                    return;
                }
                pushScreen();
                titleImage = null;
                titleImage = ResourceLoader.loadImage(65582);
                popScreen();
                return;
            case 21:
                // Asks before resetting progress. Dialog 8's yes calls resetProgress.
                showMessage(splitLines(34)[0], splitLines(35), 17, 14);
                dialogId = 8;
                break;
            case 26:
                // Command 26 starts race mode 0 on the first level through command 47.
                raceMode = 0;
                cursor = 0;
                pushScreen();
                handleCommand(47);
                return;
            case 27:
                // The colour list row becomes the player's colour, then the level list opens.
                playerColor = cursor;
                pushScreen();
                if (rememberedLevelRow < 0) {
                    if (continueGame && lastLevelRow + 1 < 9) {
                        openScreen(19, lastLevelRow + 1);
                    } else {
                        openScreen(19, lastLevelRow);
                    }
                } else {
                    openScreen(19, rememberedLevelRow);
                    rememberedLevelRow = -1;
                }
                continueGame = false;
                return;
            case 28:
                return;
            case 29:
                showPrompt(splitLines(132)[0], splitLines(133), 0, 12);
                return;
            case 30:
                showPrompt(splitLines(137)[0], splitLines(138), 0, 12);
                return;
            case 31:
                return;
            case 34:
                return;
            case 35:
                // Command 35 takes raceMode from the cursor and starts the race.
                raceMode = cursor;
                handleCommand(47);
                return;
            case 36:
                return;
            case 37:
                levelIndex = cursor + 1;
                raceMode = 0;
                handleCommand(47);
                return;
            case 38:
                return;
            case 40:
            case 42:
                // Commands 40 to 43 free menu memory and hand control to DCGlobo.
                collectMemory();
                DCGlobo.setState(5);
                return;
            case 41:
                collectMemory();
                DCGlobo.setState(3);
                return;
            case 43:
                isMusicPlaying = false;
                collectMemory();
                DCGlobo.handleMenuInput(4);
                return;
            case 47:
                // Starts a race on level cursor + 1. Step 40 builds it on the next sequence tick.
                pageTitleLines = null;
                messageLines = null;
                leaveScreen(true);
                levelIndex = cursor + 1;
                sequenceStep = 40;
                startRequested = true;
                return;
            case 48:
                // Cheat: sets the low 28 bits of levelFlags and leaves bonusTotal at 5000.
                // saveAllowed is cleared, so the globo record is not written until screen 19 opens
                // again.
                levelFlags = 268435455;
                bonusTotal = DCGlobo.balloonUnlockScores[DCGlobo.balloonUnlockScores.length - 1] + 10;
                bonusTotal = 5000;
                flagA = true;
                flagE = true;
                firstRun = false;
                saveAllowed = false;
                return;
            case 49:
                // Cheat: starts the finish sequence at once and scores the player as first.
                finishTimer = 0;
                // Moves racerPlaces[0] into the first zero slot after it, leaving racerPlaces[0] at 0, so
                // any later zero slot stays 0. Example: {2, 5, 0, 0} becomes {0, 5, 2, 0}.
                for (int index = 1; index < racerPlaces.length; index++) {
                    if (racerPlaces[index] == 0) {
                        racerPlaces[index] = racerPlaces[0];
                        racerPlaces[0] = 0;
                    }
                }
                // The divisor is 1 whenever a zero slot took racerPlaces[0]. levelIndex must be 1 or
                // more to index DCGlobo.levelPoints.
                racePoints = DCGlobo.levelPoints[levelIndex - 1] / (racerPlaces[0] + 1);
                finalPlace = racerPlaces[0];
                if (finalPlace < 3) {
                    playMusic(2, 1);
                } else {
                    playMusic(3, 1);
                }
                saveAllowed = false;
                return;
            default:
                break;
        }
    }

    /**
     * Loads the list icon metrics and sheet once.
     */
    private void loadMenuGraphics() {
        if (iconMetrics == null) {
            iconMetrics = ResourceLoader.loadResource(65578);
        }
        if (iconImage == null) {
            iconImage = ResourceLoader.loadImage(65579);
        }
    }

    private void resetTitle() {
        headerHeight = 0;
        title = null;
        titleHeight = 0;
    }

    /**
     * Lays out the chosen menu type from screen size, header, title and footer, then marks the
     * menu active and dirty. itemTexts and itemData must be set first for types 1 and 2.
     */
    private void setupMenu(int menuType, int selected, int back, int select) {
        highlightLines = 0;
        this.menuType = menuType;
        cursor = selected;
        backAction = back;
        selectAction = select;
        scrollable = false;
        scrollBarY = 0;
        if (headerImage != null) {
            headerHeight = headerImage.getHeight();
        }
        // top moves down the screen as the header, title and padding are stacked.
        int top = 0 + headerHeight;
        if (title != null) {
            selectBitmapFont(0);
            titleY = top;
            int titleWidth = screenWidth - titleX - 6 - 0;
            if (iconSlot != 0) {
                // The title loses the icon's width plus 3.
                titleWidth -= charAdvance(iconMetrics, iconSlot) + 3;
            }
            titleHeight = fontHeight;
            top += titleHeight;
            top += 3;
            titleHeight += 3;
            top += 6;
            titleHeight += 6;
            // A title wider than titleWidth scrolls through titleScroll; see tickOscillator.
            titleScroll = new int[5];
            titleScroll[0] = titleWidth;
            titleScroll[1] = measureWidth(title);
            tickOscillator(titleScroll, false);
        }
        listWidth = screenWidth - 6;
        listX = 3;
        this.listY = top;
        listHeight = screenHeight - this.listY;
        if (footerLines != null) {
            selectBitmapFont(0);
            footerHeight = footerLines.length * fontHeight + 3;
            footerWidth = listWidth - 6;
            footerX = listX + 3;
            footerY = this.listY + 3;
        }
        int available = listHeight - footerHeight;
        int listTop = this.listY;
        itemScroll = new int[5];
        switch (this.menuType) {
            case 1:
                selectBitmapFont(0);
                rowHeight = fontHeight + 3;
                for (int entry = 0; entry < itemTexts.length; entry++) {
                    for (int variant = 0; variant < itemTexts[entry].length; variant++) {
                        measureWidth(itemTexts[entry][variant]);
                    }
                }
                itemWidth = listWidth - 2;
                itemHeight = rowHeight;
                itemX = listX + (listWidth - itemWidth) / 2 - 1;
                visibleRows = available / rowHeight;
                // Room stays above and below the rows for the two arrow glyphs: glyph 1's height
                // plus 6 on each side.
                visibleRows = (available - (6 + charHeight(iconMetrics, 1)) * 2) / rowHeight;
                listHeight = visibleRows * rowHeight + 12 + charHeight(iconMetrics, 1) * 2;
                if (headerHeight != 0) {}
                // The list block is centred in the space below the title.
                this.listY = listTop + (available - listHeight) / 2;
                itemY = this.listY + 6 + charHeight(iconMetrics, 1);
                scrollBarX = itemX + itemWidth + 7;
                scrollBarY = itemY;
                scrollBarHeight = visibleRows * (itemHeight + 3) - 3;
                if (title != null) {
                    // A title below the top moves down to sit just above the centred list. A title
                    // at the top keeps the list just under it.
                    if (titleY != 0) {
                        titleY = this.listY - titleHeight;
                    } else {
                        this.listY = titleY + titleHeight;
                    }
                }
                // scrollTop is clamped so the cursor row stays visible.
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
                    selectBitmapFont(0);
                    rowHeight = fontHeight;
                    itemWidth = listWidth - 13;
                    itemX = listX + 3;
                    int lineCount = 0;
                    highlightStart = 0;
                    // wrap every entry and flatten the result into single lines
                    for (int entry = 0; entry < itemTexts.length; entry++) {
                        // After this loop each entry becomes its wrapped lines, and the loop below
                        // flattens them so that itemTexts holds one line per row.
                        itemTexts[entry] = splitLines(itemTexts[entry][0], itemWidth);
                        // highlightLines is the line count of entry 3 * playerFinishRow, and
                        // highlightStart is the number of lines before it. Both only apply when
                        // menuId is 24.
                        if (menuId == 24 && entry == 3 * playerFinishRow) {
                            highlightLines = itemTexts[entry].length;
                        }
                        if (menuId == 24 && entry < 3 * playerFinishRow) {
                            highlightStart += itemTexts[entry].length;
                        }
                        lineCount += itemTexts[entry].length;
                    }
                    int[][] lineData = new int[lineCount][];
                    String[][] lines = new String[lineCount][1];
                    int line = 0;
                    for (int entry = 0; entry < itemTexts.length; entry++) {
                        for (int part = 0; part < itemTexts[entry].length; part++) {
                            // Every wrapped line shares its entry's item data array, so a command
                            // or variant on any line belongs to the whole entry.
                            lineData[line] = itemData[entry];
                            lines[line++][0] = itemTexts[entry][part];
                        }
                    }
                    itemData = lineData;
                    itemTexts = lines;
                    // 6 pixels are kept as padding. A short page shows all its lines and does not
                    // scroll.
                    visibleRows = (available - 6) / rowHeight;
                    if (visibleRows >= itemTexts.length) {
                        visibleRows = itemTexts.length;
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
                selectBitmapFont(0);
                columnX = new int[5];
                boxWidth = new int[5];
                rowY = new int[3];
                boxHeight = new int[3];
                // Type 6 places glyph 25 beside text 59, centred on the screen.
                boxWidth[0] = charAdvance(iconMetrics, 25);
                boxWidth[1] = boxWidth[0] + measureWidth(getLine(59, 0));
                columnX[0] = screenWidth - (boxWidth[0] + boxWidth[1]) >> 1;
                columnX[1] = columnX[0] + boxWidth[0];
                boxHeight[0] = Math.max(charHeight(iconMetrics, 25), fontHeight);
                rowY[0] = screenHeight - boxHeight[0] >> 1;
                break;
            default:
                setupScoreList(this.menuType);
                break;
        }
        // A cursor past the last item falls back to row 0.
        if (itemTexts != null && cursor >= itemTexts.length) {
            cursor = 0;
        }
        layoutValid = true;
        menuDirty = true;
    }

    /**
     * Clears the layout, items and title. drawMenu then draws nothing until setupMenu runs again.
     */
    private void closeMenu() {
        layoutValid = false;
        headerImage = null;
        headerHeight = 0;
        clearMenuItems();
        resetTitle();
        menuDirty = false;
        menuType = 0;
        System.gc();
    }

    /**
     * One menu tick: key repeat, the main menu's key combination, then the handling for the list,
     * page or other type. It returns true when selectedAction is ready for handleCommand.
     */
    private boolean updateMenu() {
        // a held key repeats after six frames
        if (this.vertical == 0) {
            verticalRepeat = 0;
        } else if (this.vertical == this.lastVertical && ++verticalRepeat > 6) {
            // Clearing lastVertical makes the held key look fresh, and the decrement keeps the
            // counter at 6, so after six held ticks the move repeats every tick.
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
        // Diagonal number keys do not move the list.
        if (numberKey == 7 || numberKey == 9 || numberKey == 1 || numberKey == 3) {
            moveY = 0;
            lastMoveY = 0;
        }
        if (menuId == 0) {
            // key sequence that unlocks the hidden entry; -6 marks its end
            if (keyCombo[cheatPos] == -6) {
                cheatPos = 0;
                comboComplete = true;
                pushScreen();
                openScreenAtTop(0);
                // The hidden item was added last, so the cursor lands on it.
                cursor = itemTexts.length - 1;
            }
            if (numberKey != 0 && lastNumberKey == 0) {
                if (keyCombo[cheatPos] == numberKey) {
                    cheatPos++;
                } else {
                    cheatPos = 0;
                }
            }
        }
        switch (menuType) {
            case 0:
                runMode = 0;
                break;
            case 1:
                if (updateList()) {
                    return true;
                }
                // The selected row's oscillator scrolls a long text, and the menu redraws while it
                // moves.
                menuDirty |= tickOscillator(itemScroll, false);
                break;
            case 2:
                if (menuId == 24) {
                    blinkTimer++;
                    menuDirty = true;
                    // Fires once, on exactly the fifteenth frame, because the counter keeps
                    // rising. A crossedThreshold of -1 suppresses the prompt, and the second line reads
                    // the string one index further on.
                    if (blinkTimer == 15 && crossedThreshold != -1) {
                        dialogId = 4;
                        String[] lines = new String[2];
                        lines[0] = splitLines(83)[crossedThreshold];
                        lines[1] = splitLines(93)[crossedThreshold + 1];
                        showPrompt(splitLines(136)[0], lines, 0, 27);
                        setSoftKeys(0, 27);
                    }
                }
                if (currentKey > 0 && lastKey == 0) {
                    selectedAction = selectAction;
                    return true;
                }
                if (currentKey < 0 && lastKey == 0) {
                    selectedAction = backAction;
                    return true;
                }
                if (moveY < 0 && lastMoveY == 0 && scrollTop > 0) {
                    scrollTop--;
                    menuDirty = true;
                }
                // scrollTop stays between 0 and itemTexts.length - visibleRows, so the last window is
                // always full.
                if (moveY > 0 && lastMoveY == 0 && scrollTop < itemTexts.length - visibleRows) {
                    scrollTop++;
                    menuDirty = true;
                }
                break;
            case 6:
                // Type 6 waits for any key. Its sign sets the sound, then track 1 plays and the
                // screen is left.
                if (currentKey != 0 && lastKey == 0) {
                    soundEnabled = currentKey > 0;
                    playMusic(1, 1);
                    pushScreen();
                }
                break;
            default:
                return updateScoreList(menuType);
        }
        // A moving title also redraws the menu.
        menuDirty |= tickOscillator(titleScroll, false);
        return false;
    }

    /**
     * Draws arrows above and below the selected row when more rows exist that way (glyphs 22 and
     * 21 on the language list, 1 and 0 elsewhere). Then it draws the row's icon, and the marker
     * when flag bit 0 is set.
     */
    private void drawSelectionArrows(int y, int height) {
        if (itemTexts == null) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (cursor > 0) {
            setClipRect(itemX, y - height, itemWidth, height);
            if (menuId == 5) {
                drawGlyph(iconImage, 0, -3, 22, 4, iconMetrics);
            } else {
                drawGlyph(iconImage, 0, -3, 1, 4, iconMetrics);
            }
        }
        if (cursor < itemTexts.length - 1) {
            setClipRect(itemX, y + height, itemWidth, height);
            if (menuId == 5) {
                drawGlyph(iconImage, 0, 3, 21, 0, iconMetrics);
            } else {
                drawGlyph(iconImage, 0, 3, 0, 0, iconMetrics);
            }
        }
        int icon;
        // icons from 32 on come from the second icon set
        if ((icon = itemData[cursor][0] >> 24) != 0) {
            Image image;
            byte[] metrics;
            if (icon >= 32) {
                icon -= 32;
                image = this.altSpriteSheet;
                metrics = this.altSpriteData;
            } else {
                image = iconImage;
                metrics = iconMetrics;
            }
            setClipRect(itemX, y, itemWidth, height);
            drawGlyph(image, 0, 0, icon, 8, metrics);
        }
        if ((itemData[cursor][0] & 1) == 1) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16733440);
            // Two outlines one pixel apart, with a filled disc, at the row's right end.
            graphics.drawArc(itemX + itemWidth - itemHeight - 1, y + 3 - 1, itemHeight - 6 + 2, itemHeight - 6 + 2, 0, 360);
            graphics.drawArc(itemX + itemWidth - itemHeight, y + 3, itemHeight - 6, itemHeight - 6, 0, 360);
            graphics.setColor(16776960);
            graphics.fillArc(itemX + itemWidth - itemHeight, y + 3, itemHeight - 6, itemHeight - 6, 0, 360);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Paints the menu in order: background band, header image, title band with icon and scrolling
     * title, the rows of the current type, then the footer.
     */
    private void drawMenu() {
        if (!menuDirty) {
            return;
        }
        switch (menuType) {
            case 1:
                if (menuId == 5) {
                    // The language list has a plain background and a full-width highlight.
                    fillRect(16777215, 0, 0, screenWidth, screenHeight);
                    break;
                }
                drawPanelBand(listY, screenHeight - listY, 13374484, 9309196, 9309196);
                break;
            case 6:
                drawHeaderBand(0, screenHeight, 13374484, 9309196, 9309196);
                break;
            default:
                break;
        }
        if (headerImage != null) {
            drawImageAt(headerImage, screenWidth - headerImage.getWidth() >> 1, 0);
        }
        if (title != null) {
            drawHeaderBand(titleY, titleHeight, 15358464, 15358464, 9309196);
            selectBitmapFont(0);
            setClipRect(titleX + 3, titleY, screenWidth - titleX - 3, titleHeight);
            if (iconSlot != 0) {
                drawGlyph(iconImage, 0, 0, iconSlot, 8, iconMetrics);
                int iconWidth = charAdvance(iconMetrics, iconSlot) + 3;
                clipX += iconWidth;
                clipWidth -= iconWidth;
            }
            showText(title, titleScroll[3] + 0, 0, textColor, 28680);
        }
        // Steps 5 and 10 paint over the bands and title drawn so far.
        if (sequenceStep == 5 || sequenceStep == 10) {
            fillRect(16777215, 0, 0, screenWidth, screenHeight);
        }
        switch (menuType) {
            case 1:
                if (menuId == 5) {
                    fillRect(16751616, 0, itemY + (cursor - scrollTop) * rowHeight, screenWidth, itemHeight);
                } else {
                    drawHeaderBand(itemY + (cursor - scrollTop) * rowHeight, itemHeight, 16774548, 16774548, 16774548);
                }
                drawSelectionArrows(itemY + (cursor - scrollTop) * rowHeight, rowHeight);
                for (int row = 0; row < visibleRows; row++) {
                    if (scrollTop + row >= 0 && scrollTop + row < itemTexts.length) {
                        int rowOffset = row * rowHeight;
                        int textX = 0;
                        // Row text starts 19 pixels in (16 + 3), after the icon column.
                        setClipRect(itemX + 16 + 3, itemY + rowOffset, itemWidth, itemHeight);
                        if (cursor == row + scrollTop) {
                            selectBitmapFont(selectedItemFontId);
                            // A new vertical move, or a fresh key on an item with several
                            // variants, restarts the selected row's scroll.
                            if (vertical != 0 && lastVertical != vertical || itemTexts[scrollTop + row].length > 1 && currentKey != 0 && lastKey != currentKey) {
                                itemScroll = new int[5];
                            }
                            // The visible width runs from the clip's left edge to the screen edge.
                            itemScroll[0] = screenWidth - clipX;
                            // itemData[...][2] picks the text of the current variant.
                            itemScroll[1] = measureWidth(itemTexts[scrollTop + row][itemData[scrollTop + row][2]]);
                            tickOscillator(itemScroll, false);
                            textX = itemScroll[3];
                        } else {
                            selectBitmapFont(itemFontId);
                        }
                        if (menuId == 5) {
                            clipX = 0;
                            clipWidth = screenWidth;
                            showText(itemTexts[scrollTop + row][itemData[scrollTop + row][2]], textX, 0, textColor, 4106);
                        } else {
                            if (menuId == 19) {
                                textX += 5;
                                textX += 0;
                            }
                            showText(itemTexts[scrollTop + row][itemData[scrollTop + row][2]], textX, 0, textColor, 28680);
                        }
                    }
                }
                if (scrollable) {
                    drawScrollBar(cursor, itemTexts.length - 1, scrollBarX, scrollBarY, scrollBarHeight, itemTexts.length);
                }
                break;
            case 2:
                {
                    drawPanelBand(listY, listHeight, 13374484, 9309196, 9309196);
                    setClipRect(itemX, itemY, itemWidth, itemHeight);
                    selectBitmapFont(0);
                    int blinkOn;
                    // blinkOn is true for 4 of every 8 ticks.
                    if (blinkTimer % 8 < 4) {
                        blinkOn = 1;
                    } else {
                        blinkOn = 0;
                    }
                    for (int row = 0; row < visibleRows; row++) {
                        if (menuId == 24) {
                            // the highlighted entry blinks
                            if (row >= highlightStart - scrollTop && row < highlightLines + (highlightStart - scrollTop)) {
                                if (blinkOn != 0) {
                                    // When only one row is visible, it is centred horizontally
                                    // (style 2).
                                    showText(itemTexts[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                                }
                            } else {
                                showText(itemTexts[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                            }
                        } else {
                            showText(itemTexts[scrollTop + row][itemData[scrollTop + row][2]], 1, row * rowHeight, textColor, visibleRows == 1 ? 2 : 0);
                        }
                    }
                    if (scrollable) {
                        drawScrollBar(scrollTop, itemTexts.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, itemTexts.length);
                    }
                    break;
                }
            case 6:
                selectBitmapFont(257);
                setClipRect(columnX[0], rowY[0], boxWidth[0], boxHeight[0]);
                drawGlyph(iconImage, 0, 0, 25, 10, iconMetrics);
                setClipRect(columnX[1], rowY[0], boxWidth[1], boxHeight[0]);
                showText(getLine(59, 0), 0, 0, textColor, 10);
                break;
            default:
                paintScoreList(menuType);
                break;
        }
        if (footerLines != null) {
            setClipRect(footerX, footerY, footerWidth, footerHeight);
            // A one-pixel line under the footer.
            fillRect(16777215, footerX, footerY + footerHeight - 1, footerWidth, 1);
            drawText(footerLines, 3, 0, textColor, 8);
        }
        menuDirty = false;
    }

    /**
     * Fills a full-width band and draws a one-pixel line at its top and bottom.
     */
    public final void drawHeaderBand(int y, int height, int fillColor, int topColor, int bottomColor) {
        fillRect(fillColor, 0, y, screenWidth, height);
        fillRect(topColor, 0, y, screenWidth, 1);
        fillRect(bottomColor, 0, y + height - 1, screenWidth, 1);
    }

    /**
     * Draws the same way as drawHeaderBand.
     */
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
        // Each channel moves from from toward to by amount / 256. For example, red 0 to 255 with
        // amount 128 gives 127, and amount 255 gives 254.
        int blendedRed = red + (((to >> 16 & 0xff) - red) * amount >> 8) << 16;
        int blendedRedGreen = blendedRed + (green + (((to >> 8 & 0xff) - green) * amount >> 8) << 8);
        return blendedRedGreen + (blue + (((to & 0xff) - blue) * amount >> 8));
    }

    /**
     * Moves the cursor on fresh up or down presses and keeps it visible. Select cycles the item's
     * variant and returns its command, and back returns backAction. Otherwise it sets the right
     * soft key from the item's flags.
     */
    private boolean updateList() {
        if (vertical > 0 && lastVertical == 0 && cursor < itemTexts.length - 1) {
            cursor++;
            menuDirty = true;
        } else if (vertical < 0 && lastVertical == 0 && cursor > 0) {
            cursor--;
            menuDirty = true;
        }
        if (scrollTop > cursor) {
            scrollTop = cursor;
        } else if (scrollTop < cursor - visibleRows + 1) {
            scrollTop = cursor - visibleRows + 1;
        }
        // On the language list the right soft key shows the highlighted language's text straight
        // away.
        if (menuDirty && menuId == 5) {
            rightSoftKeyText = ResourceLoader.loadTable()[cursor][1];
            ResourceLoader.clearSlot(5, 0);
            ResourceLoader.clearSlot(1, 0);
            ResourceLoader.storeString(5, leftSoftKeyText);
            ResourceLoader.storeString(1, rightSoftKeyText);
        }
        if (currentKey > 0 && lastKey == 0) {
            // cycle through the entry's variants
            if (++itemData[cursor][2] == itemTexts[cursor].length) {
                itemData[cursor][2] = 0;
            }
            selectedAction = itemData[cursor][1];
            menuDirty = true;
            return true;
        }
        if (currentKey < 0 && lastKey == 0) {
            selectedAction = backAction;
            return true;
        }
        int rightKey = itemData[cursor][0] >> 8 & 0xff;
        // 13 is the default right soft key text id.
        setSoftKeys(leftSoftKeyId, rightKey > 0 ? rightKey : 13);
        return false;
    }

    /**
     * Empties the list, so the next addMenuItem starts a new one.
     */
    private void clearMenuItems() {
        scrollTop = 0;
        itemTexts = null;
        itemData = null;
    }

    /**
     * Item with a single text and command 0.
     */
    private void addTextItem(int itemFlags, String text) {
        addMenuItem(itemFlags, new String[]{text}, 0, 0);
    }

    /**
     * Each line is passed on its own, with the same itemFlags.
     */
    private void addTextItems(int itemFlags, String[] lines) {
        for (int line = 0; line < lines.length; line++) {
            addTextItem(itemFlags, lines[line]);
        }
    }

    /**
     * Item with a single text and a command.
     */
    private void addCommandItem(int itemFlags, String text, int command) {
        addMenuItem(itemFlags, new String[]{text}, command, 0);
    }

    /**
     * Keeps only the first of the given lines.
     */
    private void addFirstLineItem(int itemFlags, String[] lines, int command) {
        addMenuItem(itemFlags, new String[]{lines[0]}, command, 0);
    }

	private void addMenuItem(int itemFlags, String[] variants, int command, int variant)
	{
		// The texts and item data arrays grow together by one entry, and each entry holds {itemFlags,
		// command, variant}.
		int total = itemData != null ? itemData.length : 0;


		String[][] newTexts = new String[total + 1][];
		int[][] newItemData = new int[total + 1][];


		int i;
		for (i = 0; i < total; i++)
		{
			newItemData[i] = itemData[i];
			newTexts[i] = itemTexts[i];
		}

		newTexts[i] = variants;
		newItemData[i] = new int[]{itemFlags, command, variant};

		itemTexts = newTexts;
		itemData = newItemData;
	}

	/**
	 * Variant index of the selected item.
	 */
	private int getSelectedVariant()
	{
		return itemData[cursor][2];
	}

	/**
	 * Draws a track between an up and a down arrow glyph (5 and 4), with a thumb sized by the
	 * visible fraction and at least 10 pixels tall.
	 */
	private void drawScrollBar(int position, int maxPosition, int x, int y, int trackLength, int itemCount)
	{
		// For example, a 100-pixel track after the arrows, 20 items and maxPosition 15 give a
		// thumb of 100 * 5 / 20 = 25 pixels.
		int thumbHeight = (trackLength - charHeight(iconMetrics, 5) * 2) * (itemCount - maxPosition) / itemCount;
		if (thumbHeight < 10)
		{
			thumbHeight = 10;
		}

		y += charHeight(iconMetrics, 5);
		trackLength -= charHeight(iconMetrics, 5) * 2;

		// The thumb moves through the track minus its own height in proportion to the position.
		// maxPosition must be nonzero.
		int thumbY = y + scaleValue(position, maxPosition, trackLength - thumbHeight);

		charAdvance(iconMetrics, 5);

		fillRect(0x00FFFFFF, x, y, 4, trackLength);

		fillRect(0x00E60003, x, thumbY + 1, 4, thumbHeight - 1);
		fillRect(0x00FF6200, x - 1 + 1, thumbY, 4, thumbHeight - 1);
		fillRect(0x00FF8133, x + 1, thumbY + 1, 2, thumbHeight - 3);

		setClipRect(0, 0, screenWidth, screenHeight);

		drawGlyph(iconImage, x + (3 - charAdvance(iconMetrics, 5)) / 2, y - charHeight(iconMetrics, 5) - 2, 5, 0, iconMetrics);
		drawGlyph(iconImage, x + (3 - charAdvance(iconMetrics, 4)) / 2, y + trackLength + 2, 4, 0, iconMetrics);
	}

	/**
	 * Opens a message window with a title and lines. Each side with a label gets action 4, which
	 * closes the window.
	 */
	private void showMessage(String title, String[] lines, int leftLabelId, int rightLabelId)
	{
		resetMessage();

		messageTitle = title;
		bodyLines = lines;

		layoutMessage(0, leftLabelId == 0 ? 0 : 4, rightLabelId == 0 ? 0 : 4, leftLabelId, rightLabelId);
	}

	/**
	 * Same steps as showMessage.
	 */
	private void showPrompt(String title, String[] lines, int leftLabelId, int rightLabelId)
	{
		resetMessage();

		messageTitle = title;
		bodyLines = lines;

		layoutMessage(0, leftLabelId == 0 ? 0 : 4, rightLabelId == 0 ? 0 : 4, leftLabelId, rightLabelId);
	}

	/**
	 * Clears the message text, title bar and startRequested before a new layout.
	 */
	private void resetMessage()
	{
		messageFontId = 0;
		messageTitle = null;
		bodyLines = null;
		startRequested = false;

		titleBarHeight = 0;
	}

	/**
	 * Only resets the content bounds.
	 */
	private void resetView()
	{
		resetContentBounds();
	}

	/**
	 * The message window covers the whole screen above the bottom strip.
	 */
	private void resetContentBounds()
	{
		contentX = 0;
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
		messageScrollTop = 0;
		leftKeyAction = leftAction;
		rightKeyAction = rightAction;
		// The soft keys in use are saved for closeMessage before the new labels are set.
		savedLeftSoftKeyId = leftSoftKeyId;
		savedRightSoftKeyId = rightSoftKeyId;

		setSoftKeys(leftLabelId, rightLabelId);

		messageScrollable = false;
		retries = 0;
		// dialogId is cleared here, so callers set it after showMessage returns.
		dialogId = 0;

		int bodyY = 8;

		if (messageTitle != null)
		{
			selectBitmapFont(0);

			titleBarHeight = fontHeight + 3;
			bodyY += titleBarHeight;
			retries += titleBarHeight - 1;

			messageScroll = new int[5];

			messageScroll[0] = contentWidth;
			messageScroll[1] = measureWidth(messageTitle);

			// With reset true, a title narrower than the window is centred instead of scrolled.
			tickOscillator(messageScroll, true);
		}

		innerX = 8;
		innerY = bodyY;

		innerWidth = contentWidth - 8 - 8;
		innerHeight = contentHeight - bodyY - 8;

		String[] lines;
		if (bodyLines == null)
		{
			lines = new String[]{messageTitle};
		}
		else
		{
			lines = bodyLines;
		}

		selectBitmapFont(messageFontId);

		messageTextWidth = innerWidth;

		messageTextHeight = innerHeight;
		// Lines wrap 9 pixels narrower than the text area.
		bodyLines = splitAllLines(lines, messageTextWidth - 6 - 3);

		// messageVisibleRows is the number of lines that fit in the inner height.
		messageVisibleRows = messageTextHeight / fontHeight;

		// If every line fits, only that many are shown. Otherwise messageScrollable marks the window as
		// scrollable and the text area loses 9 pixels for the scroll bar.
		if (messageVisibleRows >= bodyLines.length)
		{
			messageVisibleRows = bodyLines.length;
		}
		else
		{
			messageTextHeight = innerHeight;

			messageVisibleRows = messageTextHeight / fontHeight;
			messageScrollable = true;
			messageTextWidth -= 9;
		}

		int heightPx = messageVisibleRows * fontHeight + 1;


		messageTextX = innerX;
		// Centres the visible lines vertically. For example, innerHeight 100 with fontHeight 12
		// and 5 lines gives heightPx 61, so text starts 19 pixels below innerY.
		messageTextY = innerY + (messageTextHeight - heightPx) / 2;

		messageTextHeight = heightPx;

		retries = contentY;
		messageOpen = true;
		messageDirty = true;
		// runMode is saved in modeBeforeMessage while the window is open, and closeMessage puts it
		// back.
		modeBeforeMessage = runMode;
		runMode = 2;
	}

	/**
	 * Restores the soft keys, requests a sync so the menu and stage redraw, resets the bounds and
	 * returns to the saved runMode.
	 */
	private void closeMessage()
	{
		messageDirty = false;
		messageOpen = false;

		setSoftKeys(savedLeftSoftKeyId, savedRightSoftKeyId);

		syncPending = true;

		setSoftKeys(savedLeftSoftKeyId, savedRightSoftKeyId);

		syncPending = true;

		resetContentBounds();
		resetView();
		runMode = modeBeforeMessage;
	}

	/**
	 * Handles key input while the message window is open.
	 * @return true once action 4 has closed the window.
	 */
	private boolean updateMessage()
	{
		// In the hasNitro mode a pause request closes the window at once.
		if (hasNitro && pauseRequested)
		{
			pauseRequested = false;
			confirmChoice = false;
			closeMessage();
			handleAction(6);
			return false;
		}

		// While dialogId is set, any fresh key press (lastKey 0) ends the window with that code.
		// It only closes if the pressed side has a label, where a negative key is left and a
		// positive key is right.
		if (dialogId != 0 && currentKey != 0 && lastKey == 0)
		{
			confirmChoice = currentKey > 0;

			if (!confirmChoice && leftSoftKeyId != 0 || confirmChoice && rightSoftKeyId != 0)
			{
				closeMessage();
				handleAction(dialogId);
			}

			return false;
		}

		// Without dialogId, fresh keys run leftKeyAction or rightKeyAction. For a side with a
		// label that action is 4, which closes the window.
		if (currentKey < 0 && lastKey == 0)
		{
			confirmChoice = false;
			handleAction(leftKeyAction);
		}

		if (currentKey > 0 && lastKey == 0)
		{
			confirmChoice = true;
			handleAction(rightKeyAction);
		}

		if (vertical < 0 && lastVertical == 0 && messageScrollTop > 0)
		{
			messageScrollTop--;
			messageDirty = true;
		}

		// messageScrollTop is the first visible line and is kept between 0 and length minus messageVisibleRows, so
		// drawMessage never indexes past bodyLines.
		if (vertical > 0 && lastVertical == 0 && messageScrollTop < bodyLines.length - messageVisibleRows)
		{
			messageScrollTop++;
			messageDirty = true;
		}

		if (messageDirty)
		{
			// A message redraw also repaints the menu under it while the window is open.
			menuDirty = messageOpen;
		}

		messageDirty |= tickOscillator(messageScroll, true);

		// startRequested is set by action 4.
		return startRequested;
	}

	/**
	 * Paints the window over a dimming grid: body band, title band with scrolling title, the
	 * visible lines and the scroll bar.
	 */
	private void drawMessage()
	{
		if (!messageDirty)
		{
			return;
		}

		messageDirty = false;

		drawCheckerboard(0, 0, screenWidth, screenHeight);

		drawPanelBand(contentY + titleBarHeight, contentHeight - titleBarHeight, 0x00CC1414, 0x008E0C0C, 0x008E0C0C);

		selectBitmapFont(0);

		if (messageTitle != null)
		{
			drawHeaderBand(contentY, titleBarHeight, 0x00EA5A00, 0x00EA5A00, 0x008E0C0C);

			setClipRect(contentX, contentY, screenWidth - contentX, titleBarHeight);
			// Style 8 | 4096 centres the title vertically and asks for an outline.
			showText(messageTitle, messageScroll[3], 0, textColor, 8 | 4096);
		}

		setClipRect(contentX + messageTextX, contentY + messageTextY, messageTextWidth, messageTextHeight);

		for (int i = 0; i < messageVisibleRows; i++)
		{
			showText(bodyLines[messageScrollTop + i], 0, i * fontHeight, textColor, 2);
		}

		if (messageScrollable)
		{
			drawScrollBar(messageScrollTop, bodyLines.length - messageVisibleRows, contentX + innerX + messageTextWidth + 3, contentY + innerY, innerHeight, bodyLines.length);
		}
	}

	/**
	 * Carries out a dialog result, with confirmChoice as the answer: 2 restarts the race, 3 exits,
	 * 4 closes the window, 7 leaves the race for the menus, and 8 resets progress.
	 */
	private void handleAction(int action)
	{
		switch (action)
		{

			case 2:
			{
				if (confirmChoice)
				{
					pushScreen();
					resetCursor();
					setSoftKeys(0, 0);
					raceEndAction = 3;
				}
			}
			break;
			case 3:
			{
				if (confirmChoice)
				{
					pushScreen();
					// Step 30 sets exitRequested.
					sequenceStep = 30;
				}
			}
			break;

			case 4:
			{
				closeMessage();
				startRequested = true;
				break;
			}
			case 6:
				break;
			case 7:
			{
				int fuel = gridSize;

				if (!comboComplete && !drawBorder && fuel > 0)
				{
					(new int[1])[0] = fuel;
				}

				// The records are saved whatever the answer.
				saveData();

				if (confirmChoice)
				{

					if (hasNitro)
					{
						resetLevel();
					}

					// Builds the history main menu, screen 30, level list, so back keys walk back
					// through them. raceEndAction 2 then makes step 42 free the race and go to
					// step 25.
					openScreenAtTop(0);
					pushScreen();
					openScreenAtTop(30);
					pushScreen();
					lastLevelRow = levelIndex - 1;
					openScreen(19, lastLevelRow);
					raceEndAction = 2;
					sequenceStep = 25;
				}

			}
			break;
			case 8:
			{
				if (confirmChoice)
				{
					// resetProgress(false) keeps the settings and rebuilds the progress defaults.
					// A prompt confirms, and the result is saved.
					resetProgress(false);
					showPrompt(splitLines(34)[0], splitLines(36), 0, 27);
					saveData();
				}
			}
			break;
		}
	}

	/**
	 * Builds the two bitmap fonts. The second also gets a recoloured copy as sheet 1.
	 */
	public final void loadBitmapFonts()
	{
		mainFontMetrics = ResourceLoader.loadResource(0x10030);


		mainFontSheets = new Image[1];
		mainFontSheets[0] = createRecoloredImage(ResourceLoader.loadResource(0x1002F), (byte[][]) null, null);

		altFontMetrics = ResourceLoader.loadResource(0x10032);


		altFontSheets = new Image[2];
		altFontSheets[0] = createRecoloredImage(ResourceLoader.loadResource(0x10031), (byte[][]) null, null);
		// createRecoloredImage writes into the array it receives.
		altFontSheets[1] = createRecoloredImage(ResourceLoader.loadResource(0x10031), recolorFrom, recolorTo);
	}

	public final void selectBitmapFont(int fontId)
	{
		// The low byte selects the kind (0 mainFontSheets, 1 altFontSheets) and the higher bits
		// give the array index. For example, 1 << 8 | 1 is altFontSheets[1], the recoloured one.
		int idx = fontId >> 8;

		switch (fontId & 0xFF)
		{

			case 0:
			{
				// Both fonts are 10 pixels tall and start at character 32. The main font sets
				// glyphs one pixel tighter (-1) and the second one pixel wider (1).
				setBitmapFont(mainFontSheets[idx], mainFontMetrics, 10, 32, -1);
				break;
			}
			case 1:
				setBitmapFont(altFontSheets[idx], altFontMetrics, 10, 32, 1);
				break;
		}

	}

	/**
	 * Small plain monospace system font.
	 */
	private static Font createFont()
	{
		return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Paints a single screen chosen by screenMode: 0 background, 4 centred image with a loading
	 * bar, 7 loading screen, 8 glyph 25 beside text 59.
	 */
	private void drawCurrentScreen()
	{
		switch (screenMode)
		{

			case 0:
				fillRect(backColor, 0, 0, screenWidth, screenHeight);
				break;
			case 4:
			{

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
					// The bar sits a quarter of the leftover height below the bottom of the
					// centred image.
					y = 3 * ((screenHeight - backgroundImage.getHeight()) >> 2);
					y += backgroundImage.getHeight();
				}
				else
				{
					y = screenHeight >> 1;
				}

				y -= 2;

				if (loadingTotal != 0)
				{
					// The filled width grows by one tick per draw, reaching the full 86 pixels
					// when loadingProgress equals loadingTotal.
					int width = scaleValue(loadingProgress++, loadingTotal, 86);

					int barX = (screenWidth - 86) / 2;
					fillRect(trackColor, barX, y, 86, 3);
					fillRect(barColor, barX, y, width, 3);
					break;
				}
				break;
			}
			case 7:
				paintLoadingScreen();
				break;

			case 8:
			{
				selectBitmapFont(1 << 8 | 1);
				fillRect(0x00FFFFFF, 0, 0, screenWidth, screenHeight);

				int iconWidth = charAdvance(iconMetrics, 25);
				String[] width = splitLines(getLine(59, 0), screenWidth - iconWidth - 9);


				int textWidth = maxWidth(width);

				// The icon and the wrapped text are centred together as one block.
				setClipRect((screenWidth - iconWidth - 3 - textWidth) / 2, 0, iconWidth + 3 + textWidth, screenHeight);

				drawGlyph(iconImage, 0, 0, 25, 8, iconMetrics);

				clipX += iconWidth + 3;
				clipWidth -= iconWidth + 3;

				drawText(width, 0, 0, textColor, 10);
			}
			break;
		}

	}

	/**
	 * Flushes the loader cache and returns to full-frame drawing.
	 */
	private void resetScreenMode()
	{
		ResourceLoader.flushCache();
		screenMode = -1;
	}

	/**
	 * Sets screenMode, then resetScreenMode sets it back to -1 before returning.
	 */
	private void paintScreenNow(int screen)
	{
		screenMode = screen;
		resetScreenMode();
	}

	/**
	 * Reads the basic record (sound, volume, language), then the globo record (progress), in the
	 * order saveData writes them. A missing record makes saveData write the current values, and
	 * the rest is skipped. A short or bad record leaves the remaining fields unchanged.
	 */
	private void loadSaveData()
	{
		byte[] data = accessRecord("basic", null);

		if (data == null)
		{
			saveData();
			return;
		}

		try
		{
			DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
			soundEnabled = inStream.readByte() != 0;
			volumeLevel = inStream.readByte();
			// A stored volumeLevel above 2 is clamped.
			if (volumeLevel > 2)
			{
				volumeLevel = 2;
			}

			languageIndex = inStream.readInt();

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
			levelFlags = inStream.readInt();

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

	/**
	 * Writes the basic record and, when allowed, the globo record. The field order must match
	 * loadSaveData, and write errors are ignored.
	 */
	private void saveData()
	{
		ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
		DataOutputStream outStream = new DataOutputStream(arrayStream);

		try
		{
			outStream.writeByte(soundEnabled ? 1 : 0);

			outStream.writeByte(volumeLevel);
			outStream.writeInt(languageIndex);

			accessRecord("basic", arrayStream.toByteArray());
		}
		catch (Exception e)
		{
		}

		boolean saveProgress = !drawBorder;

		// The "globo" record is written only when saveAllowed is set and the game is not in demo
		// mode. The "basic" record is always written.
		if (saveAllowed)
		{
			if (saveProgress)
			{
				arrayStream = new ByteArrayOutputStream();
				outStream = new DataOutputStream(arrayStream);

				try
				{
					{
						outStream.writeBoolean(loaded);
						outStream.writeInt(bonusTotal);
						outStream.writeInt(levelFlags);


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
		if (data != null)
		{
			// Caching is switched on before each save.
			ResourceLoader.setCaching(true);
			ResourceLoader.saveRecord(name, data, data.length);
			return null;
		}

		return ResourceLoader.loadRecord(name);
	}

	/**
	 * Changes the soft key labels. A positive id loads its text, 0 blanks it, and a negative id
	 * keeps the current text, which lets screen 5 show its own label. The labels go to loader
	 * slots 5 (left) and 1 (right).
	 */
	private void setSoftKeys(int leftTextId, int rightTextId)
	{
		if (leftSoftKeyId == leftTextId && rightSoftKeyId == rightTextId)
		{
			return;
		}

		leftSoftKeyId = leftTextId;
		rightSoftKeyId = rightTextId;

		ResourceLoader.clearSlot(5, 0);
		ResourceLoader.clearSlot(1, 0);

		if (leftSoftKeyId > 0)
		{
			leftSoftKeyText = ResourceLoader.getText(leftSoftKeyId);
		}
		else if (leftSoftKeyId == 0)
		{
			leftSoftKeyText = " ";
		}

		if (rightSoftKeyId > 0)
		{
			rightSoftKeyText = ResourceLoader.getText(rightSoftKeyId);
		}
		else if (rightSoftKeyId == 0)
		{
			rightSoftKeyText = " ";
		}

		ResourceLoader.storeString(5, leftSoftKeyText);
		ResourceLoader.storeString(1, rightSoftKeyText);
	}

	/**
	 * Fills the strip below screenHeight.
	 */
	private void drawBottomBar()
	{
		fillRect(bottomBarColor, 0, screenHeight, screenWidth, bottomBarHeight);
	}

	/**
	 * Loads a text and splits it at each literal "\n" sequence; empty lines become a single space.
	 */
	private static String[] splitLines(int id)
	{
		String rawText = ResourceLoader.getText(id);

		int count = 0;
		// At most 255 line breaks fit, since the final end also takes a slot.
		int[] lineEnds = new int[256];

		for (int i = 0; i < rawText.length() - 1; i++)
		{
			if (rawText.charAt(i) != '\\')
			{
				continue;
			}

			if (rawText.charAt(i + 1) != 'n')
			{
				continue;
			}

			lineEnds[count++] = i;
		}

		lineEnds[count++] = rawText.length();


		int lineStart = 0;
		String[] lines = new String[count];

		for (int i = 0; i < count; i++)
		{
			lines[i] = rawText.substring(lineStart, lineEnds[i]);

			if (lines[i].equals(""))
			{
				lines[i] = " ";
			}

			// Adding 2 skips the backslash and the n.
			lineStart = lineEnds[i] + 2;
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
			// array. Afterwards chunkTypeOffset points at the chunk type and offset at the first palette
			// byte.
			for (offset = 32; data[offset] != (byte) 'P' || data[offset + 1] != (byte) 'L' || data[offset + 2] != (byte) 'T' || data[offset + 3] != (byte) 'E'; offset++)
			{

			}

			int chunkTypeOffset = offset;
			offset += 4;

			// The chunk length is read from the two low bytes of its four-byte big-endian length
			// field, just before the type.
			int length = (data[offset - 6] & 0xFF) << 8 | data[offset - 5] & 0xFF;

			// Palette entries are three bytes each. An entry is compared with fromColors on the
			// upper 4 bits of each channel and replaced by the first match.
			for (int i = 0; i < length; i += 3)
			{
				boolean matched = false;

				for (int j = 0; !matched && j < toColors.length; j++)
				{
					if ((data[offset + i] & 240) == (fromColors[j][0] & 240) && (data[offset + i + 1] & 240) == (fromColors[j][1] & 240) && (data[offset + i + 2] & 240) == (fromColors[j][2] & 240))
					{

						data[offset + i] = (byte) ((toColors[j] >> 16) & 0xFF);
						data[offset + i + 1] = (byte) ((toColors[j] >> 8) & 0xFF);
						data[offset + i + 2] = (byte) (toColors[j] & 0xFF);

						matched = true;
					}
				}
			}

			offset += length;

			// The PNG CRC covers the chunk type and data, so it is taken over length + 4 bytes
			// from the type and stored big-endian after the data.
			int crc = crc32(data, chunkTypeOffset, length + 4);
			data[offset] = (byte) ((crc & 0xFF000000) >> 24);
			data[offset + 1] = (byte) ((crc & 0xFF0000) >> 16);
			data[offset + 2] = (byte) ((crc & 0xFF00) >> 8);
			data[offset + 3] = (byte) (crc & 0xFF);
		}

		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Computes the CRC-32 of a byte range, building the lookup table on first use.
	 */
	private int crc32(byte[] data, int offset, int length)
	{
		int crc = -1;

		if (crcTable == null)
		{
			crcTable = new int[256];
			for (int i = 0; i < 256; i++)
			{
				int entry = i;
				for (int k = 0; k < 8; k++)
				{
					if ((entry & 1) == 1)
					{
						// The reflected CRC-32 polynomial. Starting at -1 and inverting at the end
						// gives the usual CRC-32 value.
						entry = 0xEDB88320 ^ (entry >>> 1);
					}
					else
					{
						entry >>>= 1;
					}
				}

				crcTable[i] = entry;
			}
		}

		for (int i = 0; i < length; i++)
		{
			crc = crcTable[(crc ^ data[offset + i]) & 0xFF] ^ (crc >>> 8);
		}

		return ~crc;
	}

	/**
	 * The product value * range is computed in int, so it must fit in 32 bits.
	 */
	private static int scaleValue(int value, int total, int range)
	{
		// Multiplying first keeps precision before the truncating divide; total must not be zero. For
		// example, 3, 12, 86 gives 21.
		return value * range / total;
	}

	/**
	 * Returns a pseudo-random value from 0 up to, but not including, range.
	 */
	private int nextRandom(int range)
	{
		// XORs the next word into the current one, then advances the index. The index restarts at
		// 0 once it passes 23.
		randomState[randomIndex % 5] ^= randomState[++randomIndex % 5];
		randomIndex = randomIndex > 23 ? 0 : randomIndex;

		// Takes 8 bits of a word, shifted by the index, and scales them to range: byte * range >>
		// 8. For example, a byte of 128 with range 3 gives 1. The result is always below range.
		randomValue = randomState[randomIndex % 5] >> randomIndex & 0xFF;
		randomValue = randomValue * range >> 8;

		return randomValue;
	}

	/**
	 * Reads the clock and discards the value.
	 */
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

	/**
	 * Draws a one-pixel outline inside width by height, clipped to it.
	 */
	private void drawRectOutline(int color, int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
		graphics.setColor(color);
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
		graphics.setColor(0x000011);
		graphics.setClip(x, y, width, height);

		// Lines cover every even row and every even column, so only pixels at odd x and odd y keep
		// what was under them.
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
		// Regions wholly off screen are skipped.
		if (dstX + width < 0 || dstY + height < 0 || dstX >= screenWidth || dstY >= screenHeight)
		{
			return;
		}

		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.clipRect(dstX, dstY, width, height);

		// Offsetting by the source position makes that region land at dstX, dstY.
		ResourceLoader.drawImage(graphics, image, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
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

		this.frameX = x + frameData[offset++];
		this.frameY = y + frameData[offset++];

		this.frameWidth = frameData[offset++];

		// A zero width marks an empty frame.
		if (this.frameWidth == 0)
		{
			return;
		}

		this.frameHeight = frameData[offset++];
		// Sheet offsets are stored minus 128 in signed bytes, so they reach from 0 to 255 pixels.
		final int sheetX = 128 + frameData[offset++];
		final int sheetY = 128 + frameData[offset];

		if ((anchorFlags & 16) != 0)
		{
			this.frameX += areaX;
			this.frameY += areaY;

			if ((anchorFlags & 2) != 0)
			{
				this.frameX += (areaWidth - this.frameWidth) >> 1;
			}
			else if ((anchorFlags & 1) != 0)
			{
				this.frameX += areaWidth - this.frameWidth;
			}

			if ((anchorFlags & 8) != 0)
			{
				this.frameY += (areaHeight - this.frameHeight) >> 1;
			}
			else if ((anchorFlags & 4) != 0)
			{
				this.frameY += areaHeight - this.frameHeight;
			}
		}

		// With a clip bit set, a frame wholly outside the area is skipped.
		if ((anchorFlags & 24576) != 0)
		{
			if (this.frameX >= areaX + areaWidth || this.frameY >= areaY + areaHeight || this.frameX + this.frameWidth <= areaX || this.frameY + this.frameHeight <= areaY)
			{
				return;
			}
		}

		if ((anchorFlags & 24576) == 0)
		{
			graphics.setClip(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
		}
		else
		{
			graphics.setClip(areaX, areaY, areaWidth, areaHeight);
			graphics.clipRect(this.frameX, this.frameY, this.frameWidth, this.frameHeight);
		}

		ResourceLoader.drawImage(graphics, image, this.frameX - sheetX, this.frameY - sheetY, Graphics.TOP | Graphics.LEFT);


	}

	/**
	 * Sets the text box for drawText as well as the Graphics clip.
	 */
	public final void setClipRect(int x, int y, int width, int height)
	{
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		setClip(x, y, width, height);
	}

	/**
	 * Switches text to the system font.
	 */
	private void setFont(Font font)
	{
		this.font = font;
		this.fontHeight = this.font.getHeight();
		this.fontMode = 1;
	}

	/**
	 * Switches text to a bitmap font sheet with six-byte glyph records.
	 */
	private void setBitmapFont(Image sheet, byte[] metrics, int height, int first, int spacing)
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

	// style bits: 0x8000 wrap, 0x08/0x04 vertical align, 0x02/0x01 horizontal align,
	// 0x1000 outline, 0x6000 clip to the text box
	private void drawText(String[] lines, int x, int y, int color, int style) {
		if ((style & 0x8000) != 0) {
			// Wrapping replaces the lines before alignment is worked out.
			lines = splitAllLines(lines, clipWidth);
		}
		if ((style & 0x08) != 0) {
			y += (clipHeight - fontHeight * lines.length) / 2;
		} else if ((style & 0x04) != 0) {
			y += clipHeight - fontHeight * lines.length;
		}
		// x and y are relative to the clip box.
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
					// The outline draws the line at the eight neighbouring offsets in redColor,
					// then once in color on top. Bitmap text ignores this bit.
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
								// Characters above 255 go through charTable, whose glyphs follow
								// glyph 255.
								if (c >= 256) {
									c = mapCharIndex(c);
								}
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
							// An index outside the metrics throws and is caught, so that character
							// adds no width.
							width += charMetrics[c * 6 + 2] + charSpacing;
						} catch (Exception e) {
						}
					}
					break;
			}
		}
	}

	/**
	 * Width of the text in the active font, using the same advances as drawText. Spaces count as
	 * 'a'.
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

	/**
	 * Absolute glyph width, taken from byte 2 of its six-byte record.
	 */
	private static int charAdvance(byte[] metrics, int charIndex) {
		return Math.abs(metrics[charIndex * 6 + 2]);
	}

	/**
	 * Absolute glyph height, taken from byte 3.
	 */
	private static int charHeight(byte[] metrics, int charIndex) {
		return Math.abs(metrics[charIndex * 6 + 3]);
	}

	/**
	 * Draws a glyph placed inside the current clip box by flags. Bit 4 is always added.
	 */
	private void drawGlyph(Image sheet, int x, int y, int charIndex, int flags, byte[] metrics) {
		drawSpriteWithFlags(sheet, x, y, charIndex, metrics, 0x10 | flags, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Wraps each item and joins the results, at most 256 lines in all.
	 */
	private String[] splitAllLines(String[] items, int maxWidth) {
		linesPerItem = new short[items.length];
		String[] allLines = new String[256];
		int count = 0;
		for (int i = 0; i < items.length; i++) {
			String[] parts = splitLines(items[i], maxWidth);
			linesPerItem[i] = (short) parts.length;
			for (int j = 0; j < parts.length; j++) {
				allLines[count++] = parts[j];
			}
		}
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = allLines[i];
		}
		return result;
	}

	/**
	 * Wraps with the active font. With no font, the text stays as one line.
	 */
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
	 * Characters missing from charTable become 0x20, the space.
	 */
	private static int mapCharIndex(int c) {
		for (int i = 0; i < charTable.length; i++) {
			if (charTable[i] == c) {
				return i + 256;
			}
		}
		return 0x20;
	}

	/**
	 * Greedy wrapping: it scans until the width reaches maxWidth and breaks at the last space not
	 * followed by ':'. A line with no such space breaks before the character that overflowed, or
	 * after it when that is the only character.
	 */
	private String[] wrapWithFont(String text, int maxWidth, Font font) {
		int pos = 0;
		int lineStart = 0;
		int width = 0;
		int lineEnd = 0;
		while (lineStart < text.length()) {
			int lineWidth = 0;
			int scan = lineStart;
			lineEnd = lineStart;
			for (;;) {
				if (lineWidth >= maxWidth) {
					break;
				}
				if (scan == text.length()) {
					lineEnd = scan;
					break;
				}
				char c = text.charAt(scan++);
				lineWidth += font.charWidth(c);
				// A space before ':' is not a break point, so a colon stays with the word before
				// it.
				if (c == ' ' && scan < text.length()
						&& text.charAt(scan) != ':') {
					lineEnd = scan - 1;
				}
			}
			if (lineEnd == lineStart) {
				if (lineStart == scan - 1) {
					lineEnd = scan;
				} else {
					lineEnd = scan - 1;
				}
			}
			if (lineStart < lineEnd) {
				// lineBounds is shared scratch holding (start, end) pairs. Its 512 entries allow 256
				// lines per text, and indices are stored as short, so offsets must stay below
				// 32768.
				lineBounds[pos++] = (short) lineStart;
				lineBounds[pos++] = (short) lineEnd;
			}
			lineStart = lineEnd;
			// Spaces at a break are skipped and start no line.
			while (lineStart < text.length() && text.charAt(lineStart) == ' ') {
				lineStart++;
			}
		}
		String[] result = new String[pos / 2];
		for (int i = 0; i < pos;) {
			result[i / 2] = text.substring(lineBounds[i++], lineBounds[i++]);
		}
		return result;
	}

	/**
	 * Same wrapping as wrapWithFont, using bitmap glyph advances. Spaces count as 'a', and
	 * characters without metrics count 4.
	 */
	private String[] wrapWithMetrics(String text, int maxWidth, byte[] metrics,
			int firstChar, int spacing) {
		int pos = 0;
		int lineStart = 0;
		int width = 0;
		int lineEnd = 0;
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
					width += 4;
				}
			}
			if (lineEnd == lineStart) {
				if (lineStart == scan - 1) {
					lineEnd = scan;
				} else {
					lineEnd = scan - 1;
				}
			}
			if (lineStart < lineEnd) {
				lineBounds[pos++] = (short) lineStart;
				lineBounds[pos++] = (short) lineEnd;
			}
			lineStart = lineEnd;
			while (lineStart < text.length() && text.charAt(lineStart) == ' ') {
				lineStart++;
			}
		}
		String[] result = new String[pos / 2];
		for (int i = 0; i < pos;) {
			result[i / 2] = text.substring(lineBounds[i++], lineBounds[i++]);
		}
		return result;
	}

	/**
	 * Widest line in the active font.
	 */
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

	/**
	 * Starts a track at the current volume when sound is enabled. With sound off it does nothing,
	 * and currentSound is left unchanged.
	 */
	public final void playMusic(int track, int loopCount) {
		if (soundEnabled) {
			// currentSound of -1 means nothing is playing; any other sound is stopped first.
			// Media exceptions are swallowed, but currentSound and soundLoops are still set.
			if (currentSound >= 0) {
				stopMusic();
			}
			try {
				// volumeLevel 0, 1 or 2 gives a loader volume of 1, 3 or 5.
				ResourceLoader.setVolume(scaleValue(volumeLevel + 1, 3, 5));
				// A loopCount of 0 or less passes -1.
				ResourceLoader.play(soundIds[track], loopCount > 0 ? loopCount : -1);
			} catch (Exception e) {
			}
			currentSound = track;
			soundLoops = loopCount;
		}
	}

	/**
	 * Marks that no track is playing and stops playback.
	 */
	public static void stopMusic() {
		currentSound = -1;
		ResourceLoader.stop();
	}

	/**
	 * Starts a bar of steps steps and paints the loading screen mode.
	 */
	private void startLoadingBar(int steps) {
		loadingTotal = steps;
		loadingProgress = 0;
		paintScreenNow(loadingScreenMode);
	}

	/**
	 * Steps the bar, never past loadingTotal.
	 */
	private void advanceLoadingBar() {
		if (loadingProgress < loadingTotal) {
			loadingProgress++;
		}
		paintScreenNow(loadingScreenMode);
	}

	/**
	 * Hides the bar by setting loadingTotal to 0.
	 */
	private void clearLoadingBar() {
		loadingTotal = 0;
		paintScreenNow(loadingScreenMode);
	}

	/**
	 * Sets all saved progress to defaults: best ranks 0, default best times, nothing unlocked and
	 * only level 1 open. The argument only affects loaded, which ends true either way.
	 */
	private void resetProgress(boolean reset) {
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
		levelFlags = 1;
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
		lastLevelRow = 0;
		jumpToLastOpenLevel = true;
	}

	/**
	 * A full turn is 256 steps and sinTable holds only the first quarter (64 entries). The 0x40 bit
	 * mirrors the index and 128 and above negate it. For example, 200 is 128 + 64 + 8, so it reads
	 * sinTable[55] negated. Masking with 0xff also folds negative indices, so -1 acts as 255.
	 */
	private static int sinLookup(int index) {
		int angle = index & 0xff;
		int value;
		if ((angle & 0x40) == 0) {
			value = sinTable[angle & 0x3f];
		} else {
			value = sinTable[63 - (angle & 0x3f)];
		}
		if (angle >= 128) {
			value = -value;
		}
		return value;
	}

	/**
	 * Folds the index the same way as sinLookup, using cosTable. The value is negated from 64 to
	 * 191.
	 */
	private static int cosLookup(int index) {
		int angle = index & 0xff;
		int value;
		if ((angle & 0x40) == 0) {
			value = cosTable[angle & 0x3f];
		} else {
			value = cosTable[63 - (angle & 0x3f)];
		}
		if (angle >= 64 && angle < 192) {
			value = -value;
		}
		return value;
	}

	/**
	 * Binary search in atanTable for |y / x| scaled by 1024, giving 0 to 63 in the first quadrant,
	 * then mirrored by the signs into a full 256-step turn. x 0 uses the ratio 99999. atanTable
	 * must rise with the index for the search to work.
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
	 * Approximates the length as the larger component plus 3/8 of the smaller. For example, (40,
	 * 30) gives 40 + 3 * 3 = 49.
	 */
	private static int approxLength(int[] v) {
		int x = Math.abs(v[0]);
		int y = Math.abs(v[1]);
		int result;
		if (x > y) {
			int eighth = y >> 3;
			result = x + (eighth + eighth + eighth);
		} else {
			int eighth = x >> 3;
			result = y + (eighth + eighth + eighth);
		}
		return result;
	}

	/**
	 * Multiplies by scale / 1024 in long arithmetic. The shift rounds toward negative infinity.
	 */
	private static void scaleVector(int[] result, int[] v, int scale) {
		long[] scaled = {
				(long) v[0] * scale >> 10,
				(long) v[1] * scale >> 10
		};
		result[0] = (int) scaled[0];
		result[1] = (int) scaled[1];
	}

	/**
	 * Divides by divisor after scaling by 1024. divisor must not be 0. For example, 256 divided by
	 * 128 gives 2048.
	 */
	private static void divideVector(int[] result, int[] v, int divisor) {
		long[] quotient = {
				((long) v[0] << 10) / divisor,
				((long) v[1] << 10) / divisor
		};
		result[0] = (int) quotient[0];
		result[1] = (int) quotient[1];
	}

	/**
	 * Creates 32 empty page slots on first use.
	 */
	private void allocatePages() {
		pageImages = new Image[32];
		pageFrames = new byte[32][];
		pageFrameCounts = new int[32];
		pagesAllocated = true;
	}

	/**
	 * Remembers the clip for drawPage and applies it while painting.
	 */
	private void setClip(int x, int y, int w, int h) {
		clipAreaX = x;
		clipAreaY = y;
		clipAreaWidth = w;
		clipAreaHeight = h;
		if (graphics != null) {
			graphics.setClip(x, y, w, h);
		}
	}

	/**
	 * Absolute width of one frame record of a page. pageFrameHeight reads the height the same way.
	 */
	private int pageFrameWidth(int page, int frame) {
		return Math.abs(pageFrames[page][frame * 6 + 2]);
	}

	private int pageFrameHeight(int page, int frame) {
		return Math.abs(pageFrames[page][frame * 6 + 3]);
	}

	/**
	 * Frees a page and returns 0, so callers write the result back into the id field.
	 */
	private int releasePage(int page) {
		if (page == 0) {
			return 0;
		}
		pageFrameCounts[page] = 0;
		pageFrames[page] = null;
		pageImages[page] = null;
		return 0;
	}

	/**
	 * Loads the frame records and image of a sprite page. A page of 0 takes the first free slot
	 * from 1 to 30, or 31 when all are taken; a nonzero page is freed and reused. It returns the
	 * page, or 0 when the frame resource is missing.
	 */
	private int loadPage(int imageId, int patternId, int page) {
		if (!pagesAllocated) {
			allocatePages();
		}
		if (page == 0) {
			for (page = 1; page < pageFrameCounts.length - 1; page++) {
				if (pageFrameCounts[page] == 0) {
					break;
				}
			}
		} else {
			releasePage(page);
		}
		pageFrames[page] = ResourceLoader.loadResource(patternId);
		if (pageFrames[page] != null) {
			pageFrameCounts[page] = pageFrames[page].length / 6;
			pageImages[page] = ResourceLoader.loadImage(imageId);
		} else {
			pageFrameCounts[page] = 0;
			page = 0;
		}
		return page;
	}

	/**
	 * Centres the frame on the given point.
	 */
	private void drawPageCentered(int page, int frame, int centerX, int centerY) {
		drawPage(page, frame,
				centerX - (pageFrameWidth(page, frame) >> 1),
				centerY - (pageFrameHeight(page, frame) >> 1));
	}

	/**
	 * Draws one frame of a page at x, y plus the frame's offsets. It skips frame numbers past the
	 * page, empty frames and frames outside the clip or the screen.
	 */
	private void drawPage(int page, int frame, int x, int y) {
		if (frame >= pageFrameCounts[page]) {
			return;
		}
		byte[] patterns = pageFrames[page];
		Image sheet = pageImages[page];
		int idx = frame * 6;
		int offsetX = patterns[idx];
		int offsetY = patterns[idx + 1];
		int width = patterns[idx + 2];
		int height = patterns[idx + 3];
		if (width == 0 || height == 0) {
			return;
		}
		if (width < 0) {
			width = -width;
		}
		if (height < 0) {
			height = -height;
		}
		x += offsetX;
		y += offsetY;
		if (x >= clipAreaX + clipAreaWidth || y >= clipAreaY + clipAreaHeight
				|| x + width <= clipAreaX || y + height <= clipAreaY
				|| x + width < 0 || x >= screenWidth || y + height < 0
				|| y >= screenHeight) {
			return;
		}
		int srcX = patterns[idx + 4] + 128;
		int srcY = patterns[idx + 5] + 128;
		// The clip is narrowed to the frame and the whole sheet is drawn shifted so only that cell
		// shows. The clip is then restored from clipAreaX, clipAreaY and clipAreaWidth/Height, so
		// any clip not set through setClip is lost.
		graphics.clipRect(x, y, width, height);
		ResourceLoader.drawImage(graphics, sheet,
				x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(clipAreaX, clipAreaY, clipAreaWidth, clipAreaHeight);
	}

	/**
	 * Puts an AI racer on a lane. Its car takes the racer's progress as x and a random height from
	 * 10240 up, and its timers, steering and power reset. The previous position equals the
	 * position, so the car starts at rest.
	 */
	private void assignRacerToLane(int lane, int racer, int worldX) {
		carRacer[lane] = racer;
		carActionPending[lane] = false;
		carBoostTime[lane] = 0;
		carStallTime[lane] = 0;
		carBoost[lane] = 0;
		int tableIdx = getSlotIndex(carSlotIndex[lane]);
		int startY = 10240 + nextRandom(30720);
		physicsPos[tableIdx][0] = worldX;
		physicsPrevPos[tableIdx][0] = worldX;
		physicsPos[tableIdx][1] = startY;
		physicsPrevPos[tableIdx][1] = physicsPos[tableIdx][1];
		climbing[lane] = false;
		descending[lane] = false;
		carPower[lane] = 1024;
	}

	private void setArea(int x, int y, int w, int h) {
		areaX = x;
		areaY = y;
		areaWidth = w;
		areaHeight = h;
	}

	/**
	 * Reads a map whose width is byte 0 and height byte 2 (both unsigned), with tiles from byte 4.
	 * It resets the view and fits the view size to the area.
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
		firstViewRow = 0;
		firstViewCol = 0;
		viewWidth = areaWidth;
		viewHeight = areaHeight;
		// The +2 covers a partly visible cell at each edge. For example, areaWidth 176 and
		// cellWidth 12 give 16 columns. A 10-column map clamps this to 10, so viewWidth is 120 and
		// marginX is 28.
		viewCols = viewWidth / cellWidth + 2;
		viewRows = viewHeight / cellHeight + 2;
		if (viewCols > w) {
			viewCols = w;
			viewWidth = w * cellWidth;
		}
		if (viewRows > h) {
			viewRows = h;
			viewHeight = h * cellHeight;
		}
		marginX = (areaWidth - viewWidth) / 2;
		marginY = (areaHeight - viewHeight) / 2;
	}

	/**
	 * Sets the view origin and its first tile.
	 */
	private void setView(int x, int y) {
		viewX = x;
		viewY = y;
		firstViewCol = x / cellWidth;
		firstViewRow = y / cellHeight;
	}

	/**
	 * Clamps y to the map height. x is not clamped, so the race view follows the car along the
	 * repeating map.
	 */
	private void scrollViewTo(int x, int y) {
		if (y < 0) {
			y = 0;
		} else if (y >= mapRows * cellHeight - viewHeight) {
			y = mapRows * cellHeight - viewHeight;
		}
		setView(x, y);
	}

	/**
	 * Places the view so the given pixel is at its centre.
	 */
	private void centerView(int x, int y) {
		scrollViewTo(x - viewWidth / 2, y - viewHeight / 2);
	}

	private int getMapTile(int col, int row, int layer) {
		if (drawBorder) {
			return -1;
		}
		// levelIndex starts at 1. Columns past the level length return -1, and earlier ones repeat
		// the map. layer selects a layer of columns * mapRows bytes.
		if (col >= DCGlobo.checkpointCounts[levelIndex - 1] * columns) {
			return -1;
		}
		col = col % columns;
		if (col < 0 || row < 0 || row >= mapRows) {
			return -1;
		}
		return mapData[row * columns + col + layer * columns * mapRows] & 0xff;
	}

	/**
	 * Vertical gradient in 8-pixel bands, from a fixed colour at the top to the level's sky colour
	 * at viewRange. viewRange shrinks as the view moves down. The colour table has nine entries
	 * per race mode.
	 */
	private void drawSky() {
		int worldIdx = levelIndex - 1;
		int colorIdx = DCGlobo.skyColorIndex[worldIdx + 9 * raceMode];
		int skyColor = DCGlobo.skyColors[colorIdx];
		int viewRange = mapRows * cellHeight - viewY
				+ viewY * 6 / 10 - DCGlobo.layerOffsets[3] + areaY;
		for (int y = 0; y < viewRange; y += 8) {
			int t = y << 8;
			t /= viewRange;
			fillRect(blendColor(0xccddff, skyColor, t), 0, y, screenWidth, 8);
		}
	}

	private void drawClouds() {
		int totalW = skyImage.getWidth();
		int totalH = skyImage.getHeight();
		// Clouds scroll at half the view speed plus frameCounter and are tiled leftward from the
		// right edge.
		int x = frameCounter + (viewX >> 1);
		x %= totalW;
		x = screenWidth - x;
		int y = mapRows * cellHeight - viewY - DCGlobo.layerOffsets[3] + areaY;
		while (x + totalW >= -totalW) {
			drawImageAt(skyImage, x, y);
			x -= totalW;
		}
	}

	/**
	 * Draws three racers drifting on the title scene. Each gets the trail, sprite, frame 44 and
	 * ropes of drawIntroRacers, and moves on cosine and sine paths driven by viewX.
	 */
	private void drawTitleBalloons() {
		setClipRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 3; i++) {
			int[] columnOrder = { 1, 0, 2 };
			int colorIdx = i * 2;
			// Shift binds looser than +, so these read (columnOrder[i] + 1) << 5 and viewX >> (2 +
			// columnOrder[i]); each row moves at a different rate.
			int angle = (columnOrder[i] + 1 << 5) + Math.abs(viewX >> 2 + columnOrder[i]);
			// Racer 0 is centred, racer 1 a quarter screen left and racer 2 a quarter screen
			// right, each row an eighth of the height lower.
			int sx = (screenWidth >> 1) + (screenWidth >> 2) * (columnOrder[i] - 1);
			int sy = (screenHeight >> 1) + (screenHeight >> 3) * i;
			int cx = sx + (cosLookup(angle) * screenWidth >> 12);
			int cy = sy + ((sinLookup(Math.abs(viewX >> 1 + i)) + (i << 4)) * screenHeight >> 15);
			int fx = cx;
			int fy = cy;
			// trailIdx is 0, 2 or 4, and trailColors is read in rows of 8 at offsets 0, 8 and 16.
			int trailIdx = colorIdx % 8;
			int[] colors = {
					trailColors[trailIdx + 16],
					trailColors[trailIdx + 8],
					trailColors[trailIdx + 0]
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
			int spriteX = fx - (pageFrameWidth(carSpriteId, 2) >> 1);
			int spriteY = fy - (pageFrameHeight(carSpriteId, 2) >> 1);
			drawPage(carSpriteId, colorIdx * 5 + 4, spriteX, spriteY);
			drawPage(carSpriteId, 44, spriteX + tailOffsetX, spriteY + tailOffsetY);
			graphics.setColor(0);
			spriteX = spriteX + (pageFrameWidth(carSpriteId, 2) >> 1);
			spriteY = spriteY + (pageFrameHeight(carSpriteId, 2) >> 1);
			for (int j = 0; j < 4; j++) {
				graphics.drawLine(spriteX + DCGlobo.basketRopeX[j] + tailOffsetX, spriteY - 4 + tailOffsetY, spriteX + DCGlobo.balloonRopeX[j], spriteY + 4);
			}
		}
	}

    /**
     * Builds an entity table of count slots, all free (state 1) with no physics entry, and
     * schedules the first map scan.
     */
    private void initEntities(int count) {
        clearEntities();
        entityTable = new int[count * 10];
        for (int index = 0; index < count; index++) {
            setSlotState(index, 1);
            setSlotIndex(index, -1);
        }
        firstFrame = true;
    }

    /**
     * Drops the table. Entity code must not run again until initEntities.
     */
    private static void clearEntities() {
        entityTable = null;
    }

    /**
     * Per-tick entity work. It scans newly reached map columns for entities and releases those far
     * behind, then resolves car collisions and updates the cars. Finally it applies missile
     * guidance, type rules and drag, and ages every live entity.
     */
    private void updateEntities(int ticks) {
        int count = entityTable.length / 10;
        if (firstFrame) {
            nextScanColumn = 6;
            spawnTileEntities(0, 0, nextScanColumn, mapRows, ticks);
        } else {
            // Front and back are the leading and trailing occupied lanes by world x.
            int frontSlot = -1;
            int backSlot = -1;
            int frontX = -1;
            int backX = -1;
            for (int c = 0; c < 3; c++) {
                if (carRacer[c] != -1) {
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
                // Entities without flag bit 2 that lie more than 28672 behind the last car are
                // released.
                if (getSlotState(c) == 0 && (getSlotFlags(c) & 2) == 0 && getWorldX(c) < backX - 28672) {
                    releaseSlot(c);
                }
            }
            int aheadColumn;
            // This parses as (frontX + 102400) >> 14, giving the tile column 6.25 columns ahead of
            // the leader. For example, frontX 200000 gives 302400 >> 14 = 18, so columns
            // nextScanColumn to 17 are scanned once and never again.
            if ((aheadColumn = frontX + 102400 >> 14) > nextScanColumn) {
                spawnTileEntities(nextScanColumn, 0, aheadColumn, mapRows, ticks);
                nextScanColumn = aheadColumn;
            }
        }
        firstFrame = false;
        resolveCollisions(ticks);
        for (int ent = 0; ent < count; ent++) {
            int slot;
            if (getSlotState(ent) == 0 && (slot = getSlotIndex(ent)) != -1) {
                int acted = 0;
                switch (getSlotGuidance(ent)) {
                    case 1: {
                        acted = 1;
                        // The target is the low byte of the subtype set when the missile fired.
                        int targetEnt = getSlotSubtype(ent) & 0xff;
                        long push;
                        // Guidance 1 pushes forward by 20480 and vertically by 5120 toward the
                        // target's height. Once older than 5120 it pushes downward, and after
                        // 15360 the missile is released.
                        if (getSlotAge(ent) > 5120) {
                            push = 5120L;
                        } else if (getWorldY(targetEnt) > getWorldY(ent)) {
                            push = 5120L;
                        } else {
                            push = -5120L;
                        }
                        if (getSlotAge(ent) > 15360) {
                            releaseSlot(ent);
                        }
                        addAccel(slot, new int[]{20480, (int) push});
                        final int sx = toPixels(getWorldX(ent)) - viewX + areaX;
                        int sy;
                        // A trail particle spawns only while the missile is near the screen.
                        if ((sy = toPixels(getWorldY(ent)) - viewY + areaY) > 0 && sy < screenHeight && sx > -25 && sx < screenWidth + 25) {
                            spawnParticle(1, getWorldX(ent), getWorldY(ent), ticks);
                        }
                        break;
                    }
                    case 2: {
                        acted = 1;
                        int targetEnt = getSlotSubtype(ent) & 0xff;
                        long push;
                        // Guidance 2 pushes harder vertically (12800), and switches to 5120
                        // downward from age 3072.
                        if (getSlotAge(ent) > 3072) {
                            push = 5120L;
                        } else if (getWorldY(targetEnt) > getWorldY(ent)) {
                            push = 12800L;
                        } else {
                            push = -12800L;
                        }
                        if (getSlotAge(ent) > 15360) {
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
                        // Type 3 entities are released once their age exceeds the
                        // per-subtype limit in particleLifetimes.
                        if (getSlotAge(ent) > particleLifetimes[getSlotSubtype(ent)]) {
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
                // Entities handled by a guidance or type rule also get drag from typeDrag.
                if (acted != 0) {
                    int[] accel;
                    computeDrag(accel = new int[2], slot, typeDrag[getSlotType(ent)]);
                    addAccel(slot, accel);
                }
                // Field 9 is the age, advanced for every live entity with a physics entry.
                entityTable[ent * 10 + 9] += ticks;
            }
        }
        bombCount -= ticks;
        if (bombCount < 0) {
            bombCount = 0;
        }
    }

    /**
     * Spawns entities for the map tiles in the rectangle: 70 gives type 4, 71 type 5, and 74 to 76
     * type 7, all with flags 8 so cars can touch them. Each is placed 2048 world units (6 pixels)
     * into its tile on both axes.
     */
    private void spawnTileEntities(int fromCol, int fromRow, int toCol, int toRow, int ticks) {
        for (int ty = fromRow; ty < toRow; ty++) {
            for (int tx = fromCol; tx < toCol; tx++) {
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
                        // Tiles 74, 75 and 76 spawn only in map repeats 0, 1 and 2 respectively,
                        // and not once the level's slot is unlocked.
                        if (unlocked[(levelIndex - 1) * 3 + raceMode] || tx / columns != getMapTile(tx, ty, 0) - 74) {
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
     * Checks each pair of occupied lanes for contact within 8192 world units, then updates each
     * occupied car.
     */
    private void resolveCollisions(int ticks) {
        for (int first = 0; first < 3; first++) {
            for (int second = first + 1; second < 3; second++) {
                if (carRacer[first] >= 0 && carRacer[second] >= 0) {
                    final long dx = getWorldX(carSlotIndex[first]) - getWorldX(carSlotIndex[second]);
                    final long dy = getWorldY(carSlotIndex[first]) - getWorldY(carSlotIndex[second]);
                    final long distSq = dx * dx + dy * dy;
                    final int raceModeFlag = (raceMode == 1) ? 1 : 0;
                    if (distSq < 67108864L) {
                        // A boosting type 3 racer hits through: it boosts again outside race mode
                        // 1 and knocks the other car into a spin.
                        if (racerTypes[carRacer[first]] == 3 && carBoost[first] > 0) {
                            if (!drawBorder && raceModeFlag == 0) {
                                startBoost(first, false);
                            }
                            spawnSparks(second, ticks, -1);
                        } else if ((racerTypes[carRacer[first]] == 2 && carBoostTime[first] > 0) || (racerTypes[carRacer[second]] == 2 && carBoostTime[second] > 0)) {
                            if (racerTypes[carRacer[first]] == 2 && carBoostTime[first] > 0) {
                                carBoostTime[first] += ticks;
                            } else if (!drawBorder && racerTypes[carRacer[second]] == 2 && carBoostTime[second] > 0) {
                                carBoostTime[second] += ticks;
                            }
                        } else {
                            // Cars already spinning extend their spin. When neither spins, they
                            // are pushed apart along the line between them with a force of 307200
                            // over a unit length.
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
                                // len is 0 when both cars share a spot. Using 1 then keeps the
                                // division defined.
                                if ((len = approxLength(new int[]{(int) normal[0], (int) normal[1]})) == 0) {
                                    len = 1;
                                }
                                normal[0] *= 307200L;
                                normal[1] *= 307200L;
                                normal[0] /= len;
                                normal[1] /= len;
                                applyForce(getSlotIndex(carSlotIndex[second]), new int[]{(int) -normal[0], (int) -normal[1]}, ticks);
                                applyForce(getSlotIndex(carSlotIndex[first]), new int[]{(int) normal[0], (int) normal[1]}, ticks);
                                // A hit caps carPower at 256. When car 0 is involved, the camera is
                                // also kicked.
                                if (carPower[first] > 256) {
                                    carPower[first] = 256;
                                    if (first == 0) {
                                        cameraOffsetTarget = -2048;
                                        cameraOffsetTime = 2048;
                                    }
                                }
                                if (carPower[second] > 256) {
                                    carPower[second] = 256;
                                    if (second == 0) {
                                        cameraOffsetTarget = -2048;
                                        cameraOffsetTime = 2048;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (carRacer[first] >= 0) {
                updateCar(first, ticks);
            }
        }
    }

    /**
     * Runs one car's tick: finish detection on a track, thrust, AI place bias, bounces off the top
     * and bottom limits, exhaust particles, entity touches, drag, power recovery, and timers.
     */
    private void updateCar(int car, int ticks) {
        int carEntity;
        final int physicsEntry = getSlotIndex(carEntity = carSlotIndex[car]);
        if (!drawBorder && !drawCaret && !hasNitro && !isCutscene) {
            // Records each entry t whose value crossed finishX since the last call, then
            // stores the current value. Each crossing is logged once. finishOrder must have room for
            // every entry logged.
            for (int t = 1; t < DCGlobo.racerCounts[levelIndex - 1]; t++) {
                if (prevRacerProgress[t] <= finishX && racerProgress[t] > finishX) {
                    finishOrder[finishCount][0] = t;
                    finishOrder[finishCount][1] = eventTime;
                    finishCount++;
                }
                prevRacerProgress[t] = racerProgress[t];
            }
            // finishTimer of -1 marks this block as not yet run. Setting it to 0 makes it run
            // only once.
            if (finishTimer == -1 && getWorldX(carSlotIndex[0]) > finishX) {
                setSoftKeys(0, 0);
                finishOrder[finishCount][0] = 0;
                finishOrder[finishCount][1] = eventTime;
                playerFinishRow = finishCount;
                finishCount++;
                finishTimer = 0;
                setSoftKeys(0, 0);
                // The +1 keeps the divisor non-zero when racerPlaces[0] is 0. For example, a score
                // of 1000 with 3 gives 250.
                racePoints = DCGlobo.levelPoints[levelIndex - 1] / (racerPlaces[0] + 1);
                finalPlace = racerPlaces[0];
                if (finalPlace < 3) {
                    playMusic(2, 1);
                } else {
                    playMusic(3, 1);
                }
            }
        }
        // scale is 133120 * 1.25 = 166400. force is scale times the summed power terms, shifted
        // down by 10 when applied.
        final int scale = 133120 + (133120 >> 2);
        int thrust = sinLookup(headings[car] - 64) * 327680 >> 10;
        int force;
        if (car == 0) {
            if (carBoost[car] > 0) {
                // The player's boost replaces the base 256 while boosting, while AI cars add half
                // their boost. Type 4 racers add 1024.
                force = scale * (carPower[car] + carBoost[car] + carPlaceBias[car] + ((racerTypes[carRacer[car]] == 4) ? 1024 : 0));
            } else {
                force = scale * (carPower[car] + 256 + carPlaceBias[car] + ((racerTypes[carRacer[car]] == 4) ? 1024 : 0));
            }
        } else {
            force = scale * (carPower[car] + (carBoost[car] >> 1) + carPlaceBias[car] + ((racerTypes[carRacer[car]] == 4) ? 1024 : 0));
        }
        int targetBias = 0;
        // AI bias: cars ahead of the player in place get -(4 << place). Cars behind the player but
        // still in a place under laneLimit get 128 << place, and all others -512.
        if (!drawBorder && car != 0) {
            if (racerPlaces[carRacer[car]] < racerPlaces[0]) {
                targetBias = -(1 << 2 + racerPlaces[carRacer[car]]);
            } else if (racerPlaces[carRacer[car]] < laneLimit) {
                targetBias = 1 << 7 + racerPlaces[carRacer[car]];
            } else {
                targetBias = -512;
            }
        }
        // Moves carPlaceBias toward targetBias by at most 16 per call without overshooting.
        if (carPlaceBias[car] > targetBias) {
            carPlaceBias[car] -= 16;
            if (carPlaceBias[car] < targetBias) {
                carPlaceBias[car] = targetBias;
            }
        } else if (carPlaceBias[car] < targetBias) {
            carPlaceBias[car] += 16;
            if (carPlaceBias[car] > targetBias) {
                carPlaceBias[car] = targetBias;
            }
        }
        if (carStallTime[car] > 0) {
            force = 0;
            thrust = 0;
        }
        addAccel(getSlotIndex(carEntity), new int[]{force >> 10, thrust << 1});
        // The car bounces off the top at 7680 and the bottom at 40960: its vertical velocity flips
        // and the position is rebuilt from the limit. Touching the bottom cuts the player's power
        // to 512 and kicks the camera back.
        if (getWorldY(carEntity) <= 7680) {
            physicsVel[physicsEntry][1] = -physicsVel[physicsEntry][1];
            physicsPrevPos[physicsEntry][1] = 7680;
            physicsPos[physicsEntry][1] = 7680 + (physicsVel[physicsEntry][1] * ticks >> 10);
        } else if (getWorldY(carEntity) >= 40960) {
            physicsVel[physicsEntry][1] = -physicsVel[physicsEntry][1];
            physicsPrevPos[physicsEntry][1] = 40960;
            physicsPos[physicsEntry][1] = 40960 + (physicsVel[physicsEntry][1] * ticks >> 10);
            if (car == 0) {
                carPower[car] = 512;
                cameraOffsetTarget = -6144;
                cameraOffsetTime = 2048;
            }
        }
        int flyingLow;
        // At y 34816 or below it, car 0 throws particles from y 52224. There are 2 particles while
        // carBoostTime is active, otherwise 1. The upward spread is (2 + shots / 2) << 10, which
        // gives 2048 or 3072.
        if (car == 0 && (flyingLow = (getWorldY(carEntity) >= 34816 ? 1 : 0)) != 0) {
            int shots = 1;
            if (carBoostTime[0] > 0) {
                shots = 2;
            }
            for (int shot = 0; shot < shots; ++shot) {
                int particle;
                if ((particle = spawnParticle(8, physicsPos[getSlotIndex(carSlotIndex[0])][0] - 768 + nextRandom(1024), 52224, frameTime)) != -1) {
                    applyForce(particle, new int[]{nextRandom(1024) - nextRandom(3072), -nextRandom(2 + (shots >> 1) << 10)}, frameTime);
                }
            }
        }
        final int entities = entityTable.length / 10;
        // Entities with flag bit 8 fire handleSlotEvent when within 6144 units of the car's centre
        // or of a point 2048 left and 6144 below it. An entity near both points fires twice.
        for (int e = 0; e < entities; ++e) {
            if (getSlotState(e) == 0 && getSlotIndex(e) != -1) {
                if ((getSlotFlags(e) & 8) != 0x0) {
                    long dx = getWorldX(carEntity) - getWorldX(e);
                    long dy = getWorldY(carEntity) - getWorldY(e);
                    if (dx * dx + dy * dy < 37748736L) {
                        handleSlotEvent(car, e, ticks);
                    }
                    dx = getWorldX(carEntity) - getWorldX(e) - 2048;
                    dy = getWorldY(carEntity) - getWorldY(e) + 6144;
                    if (dx * dx + dy * dy < 37748736L) {
                        handleSlotEvent(car, e, ticks);
                    }
                }
            }
        }
        int[] accel;
        computeDrag(accel = new int[2], physicsEntry, typeDrag[getSlotType(carEntity)]);
        // Drag on y is quadrupled when the car is neither climbing nor descending.
        if (!climbing[car] && !descending[car]) {
            accel[1] <<= 2;
        }
        addAccel(physicsEntry, accel);
        // carPower relaxes toward 1024 by 64 per call, not per tick.
        if (carPower[car] > 1024) {
            carPower[car] -= 64;
            if (carPower[car] < 1024) {
                carPower[car] = 1024;
            }
        } else if (carPower[car] < 1024) {
            carPower[car] += 64;
            if (carPower[car] > 1024) {
                carPower[car] = 1024;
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
            final int posX = physicsPos[carSlotIdx][0];
            final int prevPosX = physicsPrevPos[carSlotIdx][0];
            // cellSize is columns column-widths. For example, columns 4 gives 65536. When the two
            // x values fall in different cells, checkpointTimer is set. columns must not be 0.
            final int cellSize = columns << 14;
            if (posX / cellSize != prevPosX / cellSize) {
                checkpointTimer = 3072;
            }
        }
    }

    /**
     * Draws the cars, then every live entity by type: score popups, particles, pickups with their
     * distance markers, missiles and special items.
     */
    private void paintEntities() {
        final int count = entityTable.length / 10;
        int e = 0;
        drawCars();
        for (; e < count; ++e) {
            if (getSlotState(e) != 0 || getSlotIndex(e) == -1) {
                continue;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            final int sx = toPixels(getWorldX(e)) - viewX + areaX;
            final int sy = toPixels(getWorldY(e)) - viewY + areaY;
            switch (getSlotType(e)) {
                case 2: {
                    // Score popups: subtypes 2 and 3 show +4 and +20, centred in a 100-pixel box
                    // on the entity.
                    setClipRect(sx - 50, sy - 50, 100, 100);
                    selectBitmapFont(0);
                    switch (getSlotSubtype(e)) {
                        case 2: {
                            showText("+4", 0, 0, textColor, 10);
                            break;
                        }
                        case 3: {
                            showText("+20", 0, 0, textColor, 10);
                            break;
                        }
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    break;
                }
                case 3: {
                    switch (getSlotSubtype(e)) {
                        case 1: {
                            int particleFrame;
                            // Subtype 1 steps through frames 8 to 11 over its lifetime.
                            if ((particleFrame = getSlotAge(e) * 3 / particleLifetimes[getSlotSubtype(e)]) > 3) {
                                particleFrame = 3;
                            }
                            particleFrame += 8;
                            drawPage(entitySpriteId, particleFrame, sx - 8, sy - 8);
                            break;
                        }
                        case 7: {
                            int particleFrame;
                            if ((particleFrame = getSlotAge(e) * 4 / particleLifetimes[getSlotSubtype(e)]) >= 4) {
                                releaseSlot(e);
                            } else {
                                particleFrame %= 5;
                                drawPageCentered(entitySpriteId, 8 + particleFrame, sx - 8, sy + 10);
                            }
                            break;
                        }
                        case 6: {
                            // Sparks (subtype 6) pick a random frame from 13 to 15 on each paint.
                            drawPage(entitySpriteId, 13 + nextRandom(3), sx - 8, sy - 8);
                            break;
                        }
                        case 8: {
                            int particleFrame;
                            if ((particleFrame = getSlotAge(e) * 8 / particleLifetimes[getSlotSubtype(e)]) > 8) {
                                particleFrame = 8;
                            }
                            // Subtype 8 uses nine frames per background variant from frame 45,
                            // clipped above world y 48128.
                            particleFrame = 45 + DCGlobo.frameVariants[backgroundIndex] * 9 + particleFrame;
                            final int limitY = toPixels(48128) - viewY + areaY;
                            setClipRect(0, 0, screenWidth, limitY);
                            drawPageCentered(objectSpriteId, particleFrame, sx - 12, sy - 12);
                            break;
                        }
                        default: {
                            graphics.setColor(particleColors[getSlotSubtype(e)]);
                            graphics.fillRect(sx - 1, sy - 1, 3, 3);
                            break;
                        }
                    }
                    break;
                }
                case 4:
                case 8: {
                    final int isAlt = (getSlotType(e) != 4) ? 1 : 0;
                    final int frame = (getSlotAge(e) >> 6) % 6;
                    if (getSlotSubtype(e) == 2) {
                        // For subtype 2, only a bar is drawn, and only while the age is
                        // under 1000 on type 4.
                        if (getSlotAge(e) < 1000 && isAlt == 0) {
                            drawSpinner(sx, sy, 3 + (getSlotAge(e) >> 6), getSlotAge(e) >> 5);
                        }
                        break;
                    }
                    final int width = pageFrameWidth(objectSpriteId, 1);
                    // An entity past the right edge shows a marker at the edge while it is within
                    // 92160 of the player. The frame comes from the distance band.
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
                            drawPageCentered(objectSpriteId, variant + ((isAlt != 0) ? 27 : 0), screenWidth + offX - width, sy);
                            break;
                        }
                        break;
                    } else {
                        drawPageCentered(objectSpriteId, frame + ((isAlt != 0) ? 27 : 0), sx, sy);
                        if (isAlt != 0) {
                            break;
                        }
                        drawSpinner(sx, sy, 3, getSlotAge(e) >> 4);
                        break;
                    }
                }
                case 5: {
                    final int frame = (getSlotAge(e) >> 6) % 6;
                    final int width = pageFrameWidth(objectSpriteId, 1);
                    if (sx > screenWidth - (width >> 1)) {
                        final int dist = Math.abs(getWorldX(e) - getWorldX(carSlotIndex[0]));
                        final int offX = toPixels(dist) >> 4;
                        if (dist < 92160) {
                            if (dist > 71680) {
                                drawPageCentered(objectSpriteId, 9 + frame, screenWidth - 18 + offX, sy - 12);
                                break;
                            } else if (dist > 56320) {
                                drawPageCentered(objectSpriteId, 16, screenWidth + offX - width, sy);
                                break;
                            } else if (dist > 35840) {
                                drawPageCentered(objectSpriteId, 15, screenWidth + offX - width, sy);
                                break;
                            } else {
                                drawPageCentered(objectSpriteId, 9, screenWidth + offX - width, sy);
                                break;
                            }
                        } else {
                            break;
                        }
                    } else {
                        drawPageCentered(objectSpriteId, 9 + frame, sx, sy);
                        break;
                    }
                }
                case 6: {
                    final int physicsEntry = getSlotIndex(e);
                    final int atan = arcTangent(physicsVel[physicsEntry][1], physicsVel[physicsEntry][0]);
                    // The velocity angle is offset by 80 steps and turned into one of eight sprite
                    // directions.
                    int dir = (atan + 80) / 32;
                    if (dir > 7) {
                        dir -= 8;
                    }
                    if (sx < -(pageFrameWidth(entitySpriteId, 2) >> 1)) {
                        if ((getSlotSubtype(e) & 0xFF) != 0x0) {
                            break;
                        }
                        // Off the left edge, a triangle blinks between black and white with
                        // frameCounter. It shrinks by 1 per 80 pixels of distance, down to 2. For
                        // example, sx -200 gives size 5.
                        graphics.setColor(16777215 * (frameCounter % 2));
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int size;
                        if ((size = 7 - Math.abs(sx) / 80) < 2) {
                            size = 2;
                        }
                        graphics.fillTriangle(0, sy, size << 1, sy - size, size << 1, sy + size);
                        break;
                    } else {
                        drawPageCentered(entitySpriteId, dir, sx, sy);
                        break;
                    }
                }
                case 7: {
                    if (getSlotSubtype(e) == 2) {
                        int start;
                        // Steps of 43 give 6 spokes per turn of 256. Each spoke has 5 layers, and
                        // layer 0 stays at the centre. The radius grows with the square of the
                        // age.
                        for (int angle = start = getSlotAge(e) >> 3; angle < start + 256; angle += 43) {
                            for (int layer = 0; layer < 5; ++layer) {
                                final int idx = (angle + layer * 8) % 256;
                                int frame = 0;
                                final int dx = ((getSlotAge(e) * layer * getSlotAge(e) >> 9) * cosLookup(idx) >> 14) * screenWidth >> 8;
                                final int dy = ((getSlotAge(e) * layer * getSlotAge(e) >> 9) * sinLookup(idx) >> 14) * screenWidth >> 8;
                                if (layer > 3) {
                                    frame = 2;
                                } else if (layer > 1) {
                                    frame = 1;
                                }
                                drawPageCentered(objectSpriteId, 18 + frame, sx + dx, sy + dy);
                            }
                        }
                        break;
                    }
                    drawPageCentered(objectSpriteId, 22 + (getSlotAge(e) >> 6) % 4, sx, sy);
                    break;
                }
            }
        }
    }

    /**
     * Draws each occupied lane's car: an edge arrow for AI cars off screen, the car sprite, the
     * sprite below it and four ropes, plus the climb effect for the player.
     */
    private void drawCars() {
        setClipRect(0, 0, screenWidth, screenHeight);
        int i;
        for (i = 0; i < 3; i++) {
            int colorIdx;
            // colorIdx combines the racer with playerColor, so the player's choice shifts every
            // racer's colour.
            colorIdx = (carRacer[i] + playerColor) % 8;
            if (carRacer[i] < 0) {
                continue;
            }
            int slot = carSlotIndex[i];
            int x1 = toPixels(getWorldX(slot)) - viewX + areaX;
            int y1 = toPixels(getWorldY(slot)) - viewY + areaY;
            // AI cars off screen get an edge arrow in their colour that shrinks with distance: 5
            // minus 1 per 80 pixels, but never below 2.
            if (x1 < 0 && i > 0) {
                graphics.setColor(racerColors[colorIdx]);
                if (carBoost[i] > 0) {
                    // trailColors holds three rows of eight colours, cycled by frameCounter while
                    // the car boosts.
                    graphics.setColor(trailColors[colorIdx + frameCounter % 3 * 8]);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int arrowSize;
                arrowSize = 5 - Math.abs(x1) / 80;
                if (arrowSize < 2) {
                    arrowSize = 2;
                }
                // While the car spins, the arrow is drawn only when frameCounter % 4 is 2 or 3, so
                // it blinks at half duty.
                if (carSpin[i] == 0 || frameCounter % 4 > 1) {
                    graphics.fillTriangle(0, y1, arrowSize << 1, y1 - arrowSize, arrowSize << 1, y1 + arrowSize);
                }
            } else if (x1 > screenWidth && i > 0) {
                graphics.setColor(racerColors[colorIdx]);
                if (carBoost[i] > 0) {
                    graphics.setColor(trailColors[colorIdx + frameCounter % 3 * 8]);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                int arrowSize;
                arrowSize = 5 - Math.abs(x1 - screenWidth) / 80;
                if (arrowSize < 2) {
                    arrowSize = 2;
                }
                if (carSpin[i] == 0 || frameCounter % 4 > 1) {
                    graphics.fillTriangle(screenWidth, y1, screenWidth - (arrowSize << 1), y1 - arrowSize, screenWidth - (arrowSize << 1), y1 + arrowSize);
                }
            }
            carLean[i] = 2;
            // The lean frame comes from horizontal speed >> 14, clamped to ±2 around the middle
            // frame 2.
            int lean = getSlotSpeed(slot) >> 14;
            if (lean > 2) {
                lean = 2;
            } else if (lean < (-2)) {
                lean = -2;
            }
            carLean[i] += lean;
            setClipRect(0, 0, screenWidth, screenHeight);
            drawPage(carSpriteId, colorIdx * 5 + carLean[i], x1 - spriteAnchorX, y1 - spriteAnchorY);

            int tail = carSlotIndex[i];
            int tailWorldX = getWorldX(tail) - (getSlotSpeed(tail) >> 3);
            int tailWorldY = getWorldY(tail) + 8192;
            int tailX = toPixels(tailWorldX) - viewX + areaX;
            int tailY = toPixels(tailWorldY) - viewY + areaY;
            int worldX = getWorldX(carSlotIndex[i]);
            int tailRefX = getWorldX(tail);
            carFrame[i] = 42;
            if (Math.abs(worldX - tailRefX) > 500) {
                int frameStep = 1;
                if (Math.abs(worldX - tailRefX) > 1000) {
                    frameStep = 2;
                }
                if (worldX < tailRefX) {
                    carFrame[i] -= frameStep;
                }
                if (worldX > tailRefX) {
                    carFrame[i] += frameStep;
                }
            }
            drawPage(carSpriteId, carFrame[i], tailX - spriteAnchorX + 0, tailY - spriteAnchorY + 0);
            int balloonX = toPixels(getWorldX(carSlotIndex[i])) - viewX + areaX;
            int balloonY = toPixels(getWorldY(carSlotIndex[i])) - viewY + areaY;
            // The rope colour marks a boosting type 3 racer, or flashes for a boosting type 2.
            if (racerTypes[carRacer[i]] == 3 && carBoost[i] > 0) {
                graphics.setColor(16746496);
            } else if (racerTypes[carRacer[i]] == 2 && carBoost[i] > 0) {
                graphics.setColor(frameCounter % 2 == 0 ? 4243711 : 16777215);
            } else {
                graphics.setColor(0);
            }
            int rope;
            for (rope = 0; rope < 4; rope++) {
                graphics.drawLine(tailX + DCGlobo.basketRopeX[rope], tailY - 4, balloonX + DCGlobo.balloonRopeX[rope], balloonY + 4);
            }
            if (i == 0) {
                if (climbPressed) {
                    drawPage(objectSpriteId, 36 + frameCounter % 6, balloonX - spriteAnchorX - pageFrameWidth(objectSpriteId, 36), balloonY + pageFrameHeight(objectSpriteId, 36));
                    // climbPressed is consumed on the frame it is drawn, so each set shows for one
                    // frame.
                    climbPressed = false;
                }
            }
        }
    }

    /* Cria ou reaproveita um slot; ordem de escolha: primeiro slots liberados, depois os de prioridade
     * inferior, na sequencia os da mesma prioridade*/
    private int spawnSlot(int x, int y, int slotType, int guidance, int slotFlags) {
        // Returns the slot, or -1 when none could be taken. A slot may still lack a physics entry
        // when all 64 are in use.
        int newType = slotType;
        int slot;
        int i2;
        slot = -1;
        i2 = entityTable.length / 10;
        for (int j = 0; slot == -1 && j < i2; j++) {
            if (getSlotState(j) == 1) {
                slot = j;
            }
        }
        for (int j = i2 - 1; slot == -1 && j >= 0; j--) {
            if (typePriority[getSlotType(j)] < typePriority[newType]) {
                slot = j;
            }
        }
        for (int j = i2 - 1; slot == -1 && j >= 0; j--) {
            if (typePriority[getSlotType(j)] == typePriority[newType]) {
                slot = j;
            }
        }
        if (slot != -1) {
            // A reused live slot is released first, which frees its physics entry.
            if (getSlotState(slot) != 1) {
                releaseSlot(slot);
            }
            int j;
            i2 = slot * 10;
            for (j = 0; j < 10; j++) {
                // All ten fields are set to -1, and then the age to 0, before the slot is filled.
                entityTable[i2 + j] = -1;
            }
            entityTable[i2 + 9] = 0;
            setSlotState(slot, 0);
            setSlotPosX(slot, x);
            setSlotPosY(slot, y);
            setSlotType(slot, slotType);
            setSlotGuidance(slot, guidance);
            setSlotFlags(slot, slotFlags);
            setSlotSubtype(slot, 0);
            // x is reused, first as the mass from typeMass for the new type, then as the
            // physics entry index.
            x = typeMass[getSlotType(slot)];
            if ((x = allocSlot(new int[]{getSlotPosX(slot), getSlotPosY(slot)}, new int[]{0, 0}, x)) != -1) {
                setSlotAge(slot, 0);
                setSlotIndex(slot, x);
                // Bit 16 of the flags is cleared once a physics entry is attached, so
                // spawnParticle's flags of 16 drop to 0 on success.
                setSlotFlags(slot, getSlotFlags(slot) & -17);
            }
        }
        return slot;
    }

    /**
     * Frees the slot and its physics entry. The old entry index stays in the slot until the slot
     * is reused.
     */
    private void releaseSlot(int entry) {
        setSlotState(entry, 1);
        if ((entry = getSlotIndex(entry)) != -1) {
            physicsUsed[entry] = false;
        }
    }

    /**
     * Reacts to a car touching an entity, by type. Types 4 and 8 queue a boost, 5 queues missiles
     * and removes the pickup, and 6 spins the car unless it fired the missile or is a boosting
     * type 2. Type 7 marks the special item for the player.
     */
    private void handleSlotEvent(int car, int slot, int ticks) {
        switch (getSlotType(slot)) {
            case 4:
            case 8:
                // The player's touch is ignored once the slot's subtype is 2. For any car, only
                // the first touch counts while carActionPending is set.
                if (!(car == 0 && getSlotSubtype(slot) == 2) && !carActionPending[car]) {
                    carActionPending[car] = true;
                    carActionType[car] = 0;
                    if (car == 0) {
                        setSlotSubtype(slot, 2);
                        setSlotAge(slot, 0);
                    }
                }
                break;
            case 5:
                if (!carActionPending[car]) {
                    carActionPending[car] = true;
                    carActionType[car] = 1;
                    releaseSlot(slot);
                }
                break;
            case 6:
                int owner;
                if (racerTypes[carRacer[car]] == 2 && carBoostTime[car] > 0 || (owner = getSlotSubtype(slot) >> 8) == carSlotIndex[car]) {
                    break;
                }
                spawnSparks(car, ticks, slot);
                releaseSlot(slot);
                break;
            case 7:
                if (car == 0 && getSlotSubtype(slot) != 2) {
                    if (hasNitro && columnOffset == -1) {
                        columnOffset = 1024;
                    }
                    specialItemTaken = true;
                    setSlotSubtype(slot, 2);
                    setSlotAge(slot, 0);
                }
                break;
        }

    }

    /* MACROS PARA MANIPULACAO DE SLOTS, VIABILIZANDO TROCA DE VALORES INDIVIDUAIS NO VETOR ESTATICO. */
    private static int getSlotState(int i) {
        // Each slot occupies ten consecutive ints in entityTable, so i + i * 9 is the slot base i
        // * 10. Field 0 is the state (1 means free), 1 and 2 the position, 3 the type, 4 the
        // guidance, 5 the flags, 6 the subtype, 8 the physics entry index and 9 the age. No accessor
        // here reads field 7.
        return entityTable[i + i * 9];
    }

    private static void setSlotState(int i, int slotState) {
        entityTable[i + i * 9] = slotState;
    }


    private static int getSlotPosX(int slotId) {
        return entityTable[1 + slotId + slotId * 9];
    }

    private static void setSlotPosX(int slotId, int posX) {
        entityTable[1 + slotId + slotId * 9] = posX;
    }

    private static int getSlotPosY(int slotId) {
        return entityTable[2 + slotId + slotId * 9];
    }

    private static void setSlotPosY(int slotId, int posY) {
        entityTable[2 + slotId + slotId * 9] = posY;
    }

    private static int getSlotType(int slotId) {
        return entityTable[3 + slotId + slotId * 9];
    }

    private static void setSlotType(int i, int type) {
        entityTable[3 + i + i * 9] = type;
    }

    private static int getSlotGuidance(int slotId) {
        return entityTable[4 + slotId + slotId * 9];
    }

    private static void setSlotGuidance(int slotId, int guidance) {
        entityTable[4 + slotId + slotId * 9] = guidance;
    }

    private static int getSlotFlags(int slotId) {
        return entityTable[5 + slotId + slotId * 9];
    }

    private static void setSlotFlags(int slotId, int flags) {
        entityTable[5 + slotId + slotId * 9] = flags;
    }

    private static int getSlotSubtype(int slotId) {
        return entityTable[6 + slotId + slotId * 9];
    }

    private static void setSlotSubtype(int slotId, int subtype) {
        entityTable[6 + slotId + slotId * 9] = subtype;
    }

    private static int getSlotIndex(int slotId) {
        return entityTable[8 + slotId + slotId * 9];
    }

    private static void setSlotIndex(int slotId, int index) {
        entityTable[8 + slotId + slotId * 9] = index;
    }

    private static int getSlotAge(int slotId) {
        return entityTable[9 + slotId + slotId * 9];
    }

    private static void setSlotAge(int slotId, int age) {
        entityTable[9 + slotId + slotId * 9] = age;
    }

    /**
     * Reads the position through the slot's physics entry. A slot without an entry reports 0.
     */
    private int getWorldX(int slotId) {
        int entry;
        if ((entry = getSlotIndex(slotId)) >= 0) {
            return physicsPos[entry][0];
        }
        return 0;
    }

    private int getWorldY(int slotId) {
        int entry;
        if ((entry = getSlotIndex(slotId)) >= 0) {
            return physicsPos[entry][1];
        }
        return 0;
    }

    /**
     * Horizontal velocity of the slot, taken from the velocity stepSlots derives.
     */
    private int getSlotSpeed(int x) {
        x = getSlotIndex(x);
        if (x >= 0) {
            return physicsVel[x][0];
        }
        return 0;
    }

    private int spawnParticle(int subtype, int x, int y, int ticks) {
        // The second and third arguments become the slot position. The type is always 3, the guidance
        // 0 and the flags 16, and the given subtype overwrites the cleared one.
        x = spawnSlot(x, y, 3, 0, 16);
        if (x != -1) {
            setSlotSubtype(x, subtype);
        }
        return x;
    }

    /**
     * If the car is not spinning, starts a 3072 spin and halves its motion by moving the previous
     * position halfway to the current one. It then scatters ten spark particles around the car.
     */
    private void spawnSparks(int car, int ticks, int slot) {
        if (carSpin[car] == 0) {
            int carEntity = 0;
            carSpin[car] = 3072;
            carSpeedTick[car] = 192;
            carEntity = carSlotIndex[car];
            physicsPrevPos[getSlotIndex(carEntity)][0] += (physicsPos[getSlotIndex(carEntity)][0] - physicsPrevPos[getSlotIndex(carEntity)][0]) / 2;
            physicsPrevPos[getSlotIndex(carEntity)][1] += (physicsPos[getSlotIndex(carEntity)][1] - physicsPrevPos[getSlotIndex(carEntity)][1]) / 2;
            for (int u = 0; u < 10; u++) {
                spawnParticle(6, physicsPos[getSlotIndex(carEntity)][0] + nextRandom(10240) - nextRandom(10240), physicsPos[getSlotIndex(carEntity)][1] + nextRandom(10240) - nextRandom(10240), ticks);
            }
        }
    }

    /**
     * Starts a 3500-tick boost. For the player it counts the boost, flashes the bar and pushes the
     * camera ahead. A critical boost during the race raises the chains, and the first chained
     * boost counts as 2.
     */
    private void startBoost(int car, boolean critical) {
        carBoostTime[car] = 3500;
        if (car == 0) {
            playerBoostCount++;
            boostFlashTimer = 2048;
            if (critical) {
                if (carBoost[car] > 0 && finishTimer < 0) {
                    boostChain++;
                    boostStreak++;
                    if (boostStreak == 1) {
                        boostStreak++;
                    }
                    if (bestStreak < boostStreak) {
                        bestStreak = boostStreak;
                    }
                }
                if (finishTimer < 0) {
                    criticalBoostCount++;
                }
            }
            cameraOffsetTarget = 5120;
            cameraOffsetTime = 2048;
        }

    }

    private void setupScoreList(int listType) {
        selectBitmapFont(0);
        int usableHeight = listHeight - footerHeight, listTop = listY;
        switch (listType) {
            case 7:
                return;

            case 10:
                return;

            case 16:
                iconData = ResourceLoader.loadResource(65578);
                iconSheet = ResourceLoader.loadImage(65579);
                recordIconWidth = charAdvance(iconData, 27);
                selectBitmapFont(0);
                iconSlot = 18;
                rowHeight = fontHeight;
                rowHeight += 6;
                itemWidth = listWidth - 16;
                itemX = listX + 3;
                // Rows that fit are (height - 6) / (fontHeight + 6). Example: height 200 and
                // fontHeight 14 give 194 / 20 = 9 rows, and with 20 names the scroll bar is
                // enabled. When all names fit, visibleRows is capped at recordNames.length and no bar is
                // shown.
                visibleRows = (usableHeight - 6) / rowHeight;
                if (visibleRows >= recordNames.length) {
                    visibleRows = recordNames.length;
                } else {
                    scrollable = true;
                }
                itemHeight = visibleRows * rowHeight;
                itemY = listTop + (usableHeight - itemHeight) / 2;
                if (scrollable) {
                    scrollBarX = listX + listWidth - 7;
                    scrollBarY = itemY;
                    scrollBarHeight = itemHeight;
                }
                if (altSpriteSheet == null) {
                    altSpriteSheet = ResourceLoader.loadImage(65580);
                }
                if (altSpriteData == null) {
                    altSpriteData = ResourceLoader.loadResource(65581);
                }
                recordNameX = charAdvance(altSpriteData, 3);
                // The score column leaves room for four digits.
                recordScoreX = itemWidth - 4 * measureWidth("0") - 7;
                recordRankX = recordNameX / 2 - charAdvance(altSpriteData, 2) / 2;
                recordNameX += recordIconWidth + measureWidth(".");
                recordScoreX += recordIconWidth / 3;
                recordRankX += recordIconWidth;
                /* Insere a pontuacao atual na posicao que lhe cabe no ranking */
                String[] names = new String[recordNames.length];
                int[] scores = new int[recordNames.length];
                playerScoreRow = recordNames.length - 1;
                // Scanning down to 0 leaves playerScoreRow at the first row whose score bonusTotal
                // reaches. This only places it correctly if recordScores is in descending order. If no
                // row is reached, it stays at the last row.
                for (int i = recordNames.length - 2; i >= 0; i--) {
                    if (bonusTotal >= recordScores[i]) {
                        playerScoreRow = i;
                    }
                }
                for (int i = 0; i < playerScoreRow; i++) {
                    names[i] = recordNames[i];
                    scores[i] = DCGlobo.defaultScores[i];
                }
                // Rows from playerScoreRow on move down one place and the last row drops off. The new
                // row takes the last name, and scores are copied from DCGlobo.defaultScores rather
                // than recordScores.
                names[playerScoreRow] = recordNames[recordNames.length - 1];
                scores[playerScoreRow] = DCGlobo.defaultScores[recordNames.length - 1];
                for (int i = playerScoreRow + 1; i < recordNames.length; i++) {
                    names[i] = recordNames[i - 1];
                    scores[i] = DCGlobo.defaultScores[i - 1];
                }
                for (int i = 0; i < recordNames.length; i++) {
                    recordNames[i] = names[i];
                    recordScores[i] = scores[i];
                }
                // Starts the view at the new row, or at the last full page when the new row lies
                // within the final visibleRows rows.
                if (visibleRows + playerScoreRow >= recordNames.length) {
                    scrollTop = recordNames.length - visibleRows;
                    return;
                }
                scrollTop = playerScoreRow;
                break;

        }

    }

    private boolean updateScoreList(int listType) {
        switch (listType) {
            case 16:
                menuDirty = true;
                blinkTimer++;
                // Each key acts only on a fresh press (lastKey or lastVertical 0). The method returns
                // true only after setting selectedAction.
                if (currentKey > 0 && lastKey == 0) {
                    selectedAction = selectAction;
                    return true;
                }

                if (currentKey < 0 && lastKey == 0) {
                    if (fromMainMenu) {
                        selectedAction = backAction;
                        return true;
                    }

                    pushScreen();
                    openScreenAtTop(24);
                    blinkTimer = 104;
                }

                if (vertical < 0 && lastVertical == 0) {
                    if (scrollTop > 0) {
                        scrollTop--;
                        menuDirty = true;
                    }

                }

                if (vertical > 0 && lastVertical == 0) {
                    // scrollTop stays between 0 and recordNames.length - visibleRows, which keeps
                    // scrollTop + i inside recordNames in paintScoreList.
                    if (scrollTop < recordNames.length - visibleRows) {
                        scrollTop++;
                        menuDirty = true;
                    }

                }

        }

        return false;
    }

    /**
     * Draws the visible records rows with rank, name and score. The player's row blinks with an
     * icon and shows bonusTotal.
     */
    private void paintScoreList(int listType) {
        selectBitmapFont(0);
        int bandY = listY;
        int bandHeight = screenHeight - listY;
        switch (listType) {
            case 7:
                return;

            case 10:
                return;

            case 16:
                drawPanelBand(bandY, bandHeight, 13374484, 9309196, 9309196);
                setClipRect(itemX, itemY, itemWidth, itemHeight);
                selectBitmapFont(0);
                boolean blinkOn = blinkTimer % 8 < 4;
                for (int i = 0; i < visibleRows; i++) {
                    int lineY = i * rowHeight * 1;
                    if (i == playerScoreRow - scrollTop) {
                        if (blinkOn) {
                            if (iconSheet != null) {
                                drawGlyph(iconSheet, 0, 0 + lineY, 27, 24576, iconData);
                            }
                            // Ranks under 10 get a trailing space.
                            if (scrollTop + i + 1 < 10) {
                                showText((new StringBuffer()).append("").append(scrollTop + i + 1).append(" ").toString(), recordRankX - fontHeight / 2 - 0, lineY, textColor, visibleRows == 1 ? 2 : 0);
                            } else {
                                showText((new StringBuffer()).append(scrollTop + i + 1).append("").toString(), recordRankX - fontHeight / 2 - 0 + 0, lineY, textColor, visibleRows == 1 ? 2 : 0);
                            }
                            showText(recordNames[scrollTop + i], 1 + recordNameX, lineY, textColor, visibleRows == 1 ? 2 : 0);
                            showText((new StringBuffer()).append("").append(bonusTotal).toString(), -1, lineY, textColor, visibleRows == 1 ? 2 : 1);
                        }
                        continue;
                    }
                    if (scrollTop + i + 1 < 10) {
                        showText((new StringBuffer()).append("").append(scrollTop + i + 1).append(" ").toString(), recordRankX - fontHeight / 2 - 0, lineY, textColor, visibleRows == 1 ? 2 : 0);
                    } else {
                        showText((new StringBuffer()).append(scrollTop + i + 1).append("").toString(), recordRankX - fontHeight / 2 - 0 + 0, lineY, textColor, visibleRows == 1 ? 2 : 0);
                    }
                    showText(recordNames[scrollTop + i], 1 + recordNameX, lineY, textColor, visibleRows == 1 ? 2 : 0);
                    showText((new StringBuffer()).append("").append(recordScores[scrollTop + i]).toString(), -1, lineY, textColor, visibleRows == 1 ? 2 : 1);
                }

                if (scrollable) {
                    drawScrollBar(scrollTop, recordNames.length - visibleRows, scrollBarX, scrollBarY, scrollBarHeight, recordNames.length);
                }
                break;
        }
    }

    /**
     * Restores the saved soft keys, requests a sync and resets the message bounds.
     */
    private void resetLevel() {
        setSoftKeys(savedLeftSoftKeyId, savedRightSoftKeyId);
        System.gc();
        syncPending = true;
        resetContentBounds();
    }

    /* Zera posicoes, velocidades e aceleracoes e deixa todos os slots disponiveis. */
    private static void resetSlots() {
        for (int i = 0; i < 64; i++) {
            physicsUsed[i] = false;
            for (int j = 0; j < 2; j++) {
                physicsPos[i][j] = 0;
                physicsPrevPos[i][j] = 0;
                physicsVel[i][j] = 0;
                physicsAccel[i][j] = 0;
            }

            physicsMass[i] = 1;
        }

    }

    /* Retorna um slot disponivel, com a posicao e a velocidade iniciais passadas
    * @param position: posicao inicial
    * @param velocity: velocidade inicial
    * @param mass: fator aplicado as aceleracoes do slot
    * @return Valor do slot, -1 se nao houver um livre.*/
    private static int allocSlot(int[] position, int[] velocity, int mass) {
        int i = -1;
        for (int j = 0; j < 64 && i == -1; j++) {
            if (!physicsUsed[j]) {
                i = j;
            }
        }

        if (i != -1) {
            physicsUsed[i] = true;
            physicsPos[i][0] = position[0];
            physicsPos[i][1] = position[1];
            physicsPrevPos[i][0] = position[0];
            physicsPrevPos[i][1] = position[1];
            // The starting velocity only fills physicsVel. Because physicsPrevPos equals the position,
            // the first stepSlots moves the entry by its acceleration alone.
            physicsVel[i][0] = velocity[0];
            physicsVel[i][1] = velocity[1];
            physicsAccel[i][0] = physicsAccel[i][1] = 0;
            physicsMass[i] = mass;
        }
        return i;
    }

    /* Da o passo fisico de todos os slots ativos, a partir da posicao anterior e da aceleracao acumulada.
    * @param ticks: divisor da velocidade calculada
    * @param accelScale: escala da aceleracao */
    private static void stepSlots(int ticks, int accelScale) {
        for (int i = 0; i < 64; i++) {
            if (physicsUsed[i]) {
                int prevX = physicsPos[i][0];
                int prevY = physicsPos[i][1];
                int scaledAccel[] = new int[]{0, 0};
                scaleVector(scaledAccel, physicsAccel[i], physicsMass[i]);
                scaleVector(scaledAccel, scaledAccel, accelScale);
                addVectors(physicsPos[i], physicsPos[i], scaledAccel);
                // The carried motion is prevX minus the old previous position, both read before
                // this step changed anything. physicsPrevPos may only be overwritten after this
                // line.
                addVectors(physicsPos[i], physicsPos[i], new int[]{prevX - physicsPrevPos[i][0], prevY - physicsPrevPos[i][1]});
                physicsPrevPos[i][0] = prevX;
                physicsPrevPos[i][1] = prevY;
                // physicsVel is only a derived velocity for getSlotSpeed and computeDrag. The step
                // never reads it, so writing it does not move the entry.
                subtractVectors(physicsVel[i], physicsPos[i], physicsPrevPos[i]);
                divideVector(physicsVel[i], physicsVel[i], ticks);
                physicsAccel[i][0] = 0;
                physicsAccel[i][1] = 0;
            }
        }
    }

    /*Calcula o 'drag' do slot: a velocidade negada, escalada por drag / 1024.
    * A conta eh inteira, logo, se a velocidade for pequena, obtem-se 0. */
    private static void computeDrag(int[] dest, int index, int drag) {
        long result[] = new long[]{-(physicsVel[index][0] * (long) drag >> 10), -(physicsVel[index][1] * (long) drag >> 10)};
        dest[0] = (int) result[0];
        dest[1] = (int) result[1];
    }

    /* Aplica uma forca sobre o slot, deslocando a sua posicao anterior.
    * @param index - Slot.
    * @param force - Vetor forca.
    * @param ticks - Multiplicador final. */
    private static void applyForce(int index, int[] force, int ticks) {
        int[] scaledForce = new int[]{0, 0};
        scaleVector(scaledForce, force, physicsMass[index]);
        scaleVector(scaledForce, scaledForce, ticks);
        // Moving the previous position back by the force adds it to the next step's carried
        // motion, so it acts as an impulse.
        addVectors(physicsPrevPos[index], physicsPrevPos[index], new int[]{-scaledForce[0], -scaledForce[1]});
    }

    /**
     * Adds to the accumulated acceleration, which stepSlots applies and then clears.
     */
    private static void addAccel(int index, int[] accel) {
        addVectors(physicsAccel[index], physicsAccel[index], accel);
    }

    /**
     * Converts world units to pixels as x / 4 * 12 / 1024, so 1024 units are 3 pixels and a
     * 48-pixel tile is 16384 units.
     */
    private static int toPixels(int x) {
        long quarter = x >> 2;
        return (int) ((quarter << 3) + (quarter << 2) >> 10);
    }

    /**
     * Formats a time in 1024ths of a second as minutes, seconds and the leftover units divided by
     * 10 (0 to 102), each padded to two digits. For example, 66560 gives 01:05:00.
     */
    private static String formatTime(int time) {
        int min = (time >> 10) / 60;
        int sec = (time >> 10) % 60;
        int centis = (time - ((min * 60) + sec << 10)) / 10;
        String minS = (new StringBuffer()).append("").append(min).toString();
        String secS = (new StringBuffer()).append("").append(sec).toString();
        String centisS = (new StringBuffer()).append("").append(centis).toString();

        if (minS.length() < 2) {
            minS = (new StringBuffer()).append("0").append(minS).toString();
        }

        if (secS.length() < 2) {
            secS = (new StringBuffer()).append("0").append(secS).toString();
        }

        if (centisS.length() < 2) {
            centisS = (new StringBuffer()).append("0").append(centisS).toString();
        }

        return (new StringBuffer()).append(minS).append(":").append(secS).append(":").append(centisS).toString();
    }

    /**
     * Loading screen: background band, text 43 while loading or text 97 when done, and the
     * progress bar.
     */
    private void paintLoadingScreen() {
        drawPanelBand(0, screenHeight - 1, 13374484, 9309196, 9309196);
        // loadingProgress is clamped to loadingTotal. Once it gets there, the text switches to the
        // second message.
        if (loadingProgress >= loadingTotal) {
            loadingProgress = loadingTotal;
            drawPanelBand(0, screenHeight - 1, 13374484, 9309196, 9309196);
        }
        selectBitmapFont(0);

        int textHeight = fontHeight * 2;
        int currentAreaY = (screenHeight - fontHeight * 2 - 0 - 3 - 0 - textHeight) / 2;
        selectBitmapFont(0);
        setClipRect(0, fontHeight + currentAreaY, screenWidth, fontHeight * 2);
        if (loadingProgress < loadingTotal) {
            drawText(splitLines(43), 0, -fontHeight, 0xffffff, 6);
        } else {
            String[] lines;
            lines = splitLines(97);
            lines = splitAllLines(lines, screenWidth - 6);

            drawText(lines, 0, -fontHeight, 0xffffff, 6);
        }

        if (loadingTotal != 0) {
            int colorFill = 16774548;
            int colorBg = 9309196;
            int barX = (screenWidth - 86) / 2;
            int barWidth = 86;
            int barHeight = 3;
            int barY = (clipY + clipHeight - barHeight - 0);
            // The post-increment advances the bar one tick per paint. When loadingTotal is 0, no
            // bar is drawn.
            int fillWidth = scaleValue(loadingProgress++, loadingTotal, barWidth);
            fillRect(colorBg, barX, barY, barWidth, barHeight);
            fillRect(colorFill, barX, barY, fillWidth, barHeight);
            drawRectOutline(colorBg, barX - 2, barY - 2, barWidth + 4, barHeight + 4);
        }
    }

    /* Move o deslocamento [3] na direcao [2] entre 0 e -([1] - [0]), pausando 25 ticks ([4]) em cada ponta. */
    private static boolean tickOscillator(int[] osc, boolean reset) {
        if (osc == null) {
            return false;
        } else if (osc[0] < osc[1]) {
            if (osc[4] > 0) {
                osc[4]--;
                return false;
            } else {
                osc[3] += osc[2];
                // Reaching 0 or passing the far end reverses the direction and starts a 25-tick
                // pause. A fresh array has step 0, so the first call only starts the pause. The
                // return value is true whenever the offset moved.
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
            // Text that fits its box does not move. The offset is 0, or centred when reset is set.
            osc[3] = (reset ? (osc[0] - osc[1]) / 2 : 0);
            return false;
        }
    }

    private void resetCursor() {
        cursor = 0;
    }

    private void releaseResources() {
    }

    private void loadHelp() {
    }

    private void clearRaceModes() {
        drawBorder = drawCaret = hasNitro = isCutscene = false;
    }

    private void reloadTexts() {
    }
}
