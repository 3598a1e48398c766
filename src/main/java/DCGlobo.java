/*
 * Runs the application's frame loop as a state machine: update advances whichever state is
 * running, paint draws it, and keyEvent and onPhase turn platform input and lifecycle events into
 * fields on gameScreen. A state change is only recorded by setState or queueSelection. It takes
 * effect at the start of the next update, where applyPendingState runs that state's setup before
 * sys_state switches. Loading (state 0) spreads its work over several frames and then requests
 * battle (state 2), which gameScreen drives. States 3, 4/5 and 7 hand input, logic and drawing to
 * SmsComposer, MenuScreen and trialManager.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCGlobo extends GameMidlet
{
    // State requested by setState(), applied at the start of the next frame
    public static int state = -1;
    
    // State currently running
    public static int sys_state;
    
    // ss[1]: loading progress, ss[6]: state after the trial screen (8 = queue selection ss[7])
    private static int[] ss = new int[9];
    
    /**
     * Set on each exit from state 7 to whether trialManager.update returned 4.
     */
    public boolean softKeyPressed;
    
    /**
     * Created by the constructor and then shared through this static field, so every static method
     * here needs an instance to exist first. keyEvent writes its pending input fields, and
     * gameScreen reads them during its own update.
     */
    public static GameScreen gameScreen;
    
    /**
     * Milliseconds accumulated by updateSplash. It is reset to 0 whenever state 0 or 1 is entered.
     */
    private static int timeCounter;
    
    /**
     * Null until load stage 25 calls loadMenu, so state 7 and handleMenuInput depend on loading
     * having reached that stage.
     */
    public static TrialManager trialManager;
    
    /**
     * Set when MenuScreen.update returns 1. queueSelection reads it once and then clears it.
     */
    private static boolean skipMusicRestart;
    
    /**
     * Bit 0x10 is set by a key press during the splash, and any nonzero value ends the splash on
     * the next check. It is cleared on entering states 0 and 1, on phase 1, and when the splash
     * ends.
     */
    private static int pressedKeys;
    
    /**
     * Twenty values in strictly descending order, from 5590 down to 0.
     */
    public static final int[] defaultScores = {5590, 4850, 3200, 2450, 1910, 1420, 1180, 915, 760, 600, 570,
            490, 310, 240, 195, 70, 45, 35, 5, 0};
    
    /**
     * DELTA_2 through DELTA_22 appear in this class only in the static initializer, where
     * DELTA_TABLES lists them in order.
     */
    public static final int[] DELTA_2 = {1, 0, 1, 0, 0, 2, 2};
    
    public static final int[] DELTA_3 = {1, 0, 2};
    
    public static final int[] DELTA_4 = {1, 0, 2};
    
    public static final int[] DELTA_5 = {0, 1, 2, 1, 3};
    
    public static final int[] DELTA_6 = {2, 0, 1, 2, 4};
    
    public static final int[] DELTA_7 = {1, 0, 1, 0, 1};
    
    public static final int[] DELTA_8 = {1, 0, 1, 0, 1};
    
    public static final int[] DELTA_9 = {1, 0, 1, 0, 1, 2, 4};
    
    public static final int[] DELTA_10 = {1, 2, 0, 1};
    
    public static final int[] DELTA_11 = {1, 2, 0, 1, 2, 1, 2};
    
    public static final int[] DELTA_12 = {0, 1, 0};
    
    public static final int[] DELTA_13 = {0, 1, 0};
    
    public static final int[] DELTA_14 = {0, 1, 2, 1};
    
    public static final int[] DELTA_15 = {0, 1, 0};
    
    public static final int[] DELTA_16 = {0, 1, 2};
    
    public static final int[] DELTA_17 = {1, 0, 2};
    
    public static final int[] DELTA_18 = {0, 1, 2};
    
    public static final int[] DELTA_19 = {1, 0, 2};
    
    public static final int[] DELTA_20 = {2};
    
    public static final int[] DELTA_21 = {1, 0, 2};
    
    public static final int[] DELTA_22 = {1, 0, 1, 2};
    
    public static final int[] flagOffsets = {-12, -5, 3, 12, 22, 40};
    
    public static final int[] basketRopeX = {-3, -1, 1, 3};
    
    public static final int[] balloonRopeX = {-14, -5, 5, 14};
    
    /**
     * layerOffsets below takes the running sums of these four heights, which gives {17, 51, 73,
     * 85}.
     */
    public static final int[] skyHeights = {17, 34, 22, 12};
    
    // Running sums of skyHeights
    public static final int[] layerOffsets = {skyHeights[0], skyHeights[0] + skyHeights[1],
            skyHeights[0] + skyHeights[1] + skyHeights[2], skyHeights[0] + skyHeights[1] + skyHeights[2] + skyHeights[3]};
    
    /**
     * Nine entries, the same length as checkpointCounts, each row of trackData, skyImages and the
     * other nine-entry tables that follow.
     */
    public static final int[] racerCounts = {3, 4, 4, 5, 6, 6, 6, 7, 8};
    
    public static final int[] checkpointCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3};
    
    public static final int[] DELTA_30 = {1, 0, 0, 0, 0, 2, 0, 1, 0};
    
    /**
     * Three identical rows of nine values each.
     */
    public static final int[][] trackData = {{65536, 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544},
            {65536, 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544},
            {65536, 65537, 65538, 65539, 65540, 65541, 65542, 65543, 65544}};
    
    public static final int[] skyImages = {65588, 65587, 65587, 65588, 65587, 65589, 65587, 65588, 65587};
    
    public static final int[] skyImageIds = {65587, 65588, 65589};
    
    public static final int[] cloudImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    
    /**
     * middleImages and frontImages refer to the same array object as cloudImages, not to copies,
     * so writing an element through any one of the three names changes what all three show.
     */
    public static final int[] middleImages = cloudImages;
    
    public static final int[] frontImages = cloudImages;
    
    public static final int[] skyColors = {0x85BCFF, 0xFFB865, 0xC368FF, 0x4862F4};
    
    /**
     * Every value here lies between 0 and 3, which is the index range of the four-entry skyColors.
     */
    public static final int[] skyColorIndex = {1, 3, 3, 0, 3, 1, 2, 1, 3, 0, 0, 0, 3, 0, 3, 3, 0, 0, 3, 1, 2, 1, 2, 0, 0,
            3, 1};
    
    public static final int[] ICON_IDS = {-1, 65580, 65580, 65580, 65584, 65583, 65582, 65585, 65580};
    
    public static final int[] MARKER_IDS = {65581, 65581, 65581, 65581, 65581, -1, -1, 65581, 65581};
    
    public static final int[] frameVariants = {1, 0, 1, 1, 1, 2, 0, 1, 0};
    
    public static final int[] balloonUnlockScores = {0, 30, 120, 420, 960};
    
    public static final int[] levelPoints = {10, 20, 30, 60, 120, 180, 240, 300, 400};
    
    /**
     * Each construction replaces the static gameScreen, and the new GameScreen receives this
     * instance.
     */
    public DCGlobo() {
        gameScreen = new GameScreen(this);
    }
    
    public final Screen createScreen()
    {
        // Returns a new Screen on every call.
        return new Screen();
    }
    
    /**
     * Handling depends on the current state. On the splash screen any press ends the splash. In
     * battle, action 0 sets inputs, action 1 clears them all, and action 3 sets actionKey to 1 for
     * key 1 and to -1 otherwise.
     */
    public final void keyEvent(int key, int action)
    {
        switch (sys_state) {
        case 1:
            // Only action 0 marks a key, but updateSplash runs for every action. Each key event
            // therefore adds the last frame time to timeCounter once more, on top of the per-frame
            // call in update.
            if (action == 0) {
                pressedKeys |= 0x10;
            }
            updateSplash();
            return;
        case 2:
            if (action == 0) {
                // Both switches run for the same press, so one key can set a direction or actionKey
                // and also pendingNumberKey.
                switch (ResourceLoader.getGameAction(key)) {
                // These case values are those of Canvas.KEY_NUM8, KEY_NUM2, KEY_NUM4, KEY_NUM6 and
                // KEY_NUM5. So 8 sets vertical to +1, 2 sets it to -1, 4 and 6 set horizontal to
                // -1 and +1, and 5 sets actionKey to 2.
                case 56:
                    gameScreen.pendingVertical = 1;
                    break;
                case 50:
                    gameScreen.pendingVertical = -1;
                    break;
                case 52:
                    gameScreen.pendingHorizontal = -1;
                    break;
                case 54:
                    gameScreen.pendingHorizontal = 1;
                    break;
                case 53:
                    gameScreen.actionKey = 2;
                    break;
                default:
                    break;
                }
                switch (key) {
                case Canvas.KEY_NUM0:
                    // Digits 1 to 9 keep their own value, while 0 becomes 10, star becomes 11 and
                    // pound becomes 12. The value 0 is then left for "no key", which release
                    // writes back.
                    gameScreen.pendingNumberKey = 10;
                    break;
                case Canvas.KEY_NUM1:
                    gameScreen.pendingNumberKey = 1;
                    break;
                case Canvas.KEY_NUM2:
                    gameScreen.pendingNumberKey = 2;
                    break;
                case Canvas.KEY_NUM3:
                    gameScreen.pendingNumberKey = 3;
                    break;
                case Canvas.KEY_NUM4:
                    gameScreen.pendingNumberKey = 4;
                    break;
                case Canvas.KEY_NUM5:
                    gameScreen.pendingNumberKey = 5;
                    break;
                case Canvas.KEY_NUM6:
                    gameScreen.pendingNumberKey = 6;
                    break;
                case Canvas.KEY_NUM7:
                    gameScreen.pendingNumberKey = 7;
                    break;
                case Canvas.KEY_NUM8:
                    gameScreen.pendingNumberKey = 8;
                    break;
                case Canvas.KEY_NUM9:
                    gameScreen.pendingNumberKey = 9;
                    break;
                case Canvas.KEY_STAR:
                    gameScreen.pendingNumberKey = 11;
                    break;
                case Canvas.KEY_POUND:
                    gameScreen.pendingNumberKey = 12;
                    break;
                }
            }
            // Release clears all four fields whatever key was released, so letting go of one key
            // also cancels another key that is still held.
            if (action == 1) {
                gameScreen.pendingHorizontal = 0;
                gameScreen.pendingVertical = 0;
                gameScreen.actionKey = 0;
                gameScreen.pendingNumberKey = 0;
            }
            if (action == 3) {
                if (key == 1) {
                    gameScreen.actionKey = 1;
                } else {
                    gameScreen.actionKey = -1;
                }
            }
            return;
        case 3:
            // Hands the raw key and action over unchanged. The same holds for the menu and trial
            // states below.
            SmsComposer.handleKey(key, action);
            return;
        case 4:
        case 5:
            MenuScreen.handleKey(key, action);
            return;
        case 7:
            trialManager.handleKey(key, action);
            return;
        }
    }
    
    /**
     * phase 0 pauses a running battle and phase 1 clears all input. phase 5 hides the battle,
     * suspends it if sequenceStep is 42, and opens state 7. When that state finishes, ss[6] == 8 makes it
     * queue selection 0.
     */
    public final void onPhase(int phase)
    {
        // Phase 3 passes neither this test nor the phase 5 test below, so it changes nothing.
        // Phase 5 passes this test but matches neither inner branch.
        if (phase != 3) {
            if (phase == 0) {
                GameScreen.currentSound = -1;
                // A pause is requested only while runMode is 0 and the battle sequence is at step
                // 42. Every other case only silences currentSound.
                if (GameScreen.runMode == 0 && gameScreen.sequenceStep == 42) {
                    gameScreen.pauseRequested = true;
                }
            } else if (phase == 1) {
                pressedKeys = 0;
                gameScreen.pendingHorizontal = 0;
                gameScreen.pendingVertical = 0;
                gameScreen.actionKey = 0;
                gameScreen.pendingNumberKey = 0;
                // syncFlags and the sound reset both apply only while battle is the running state.
                if (sys_state == 2)
                    gameScreen.syncFlags();
                if (sys_state == 2) {
                    GameScreen.currentSound = -1;
                }
            }
        }
        if (phase == 5) {
            // While setupDone stays false, queueSelection skips playMusic, and queueSelection is
            // what runs when state 7 ends with ss[6] == 8.
            gameScreen.setupDone = false;
            if (gameScreen.sequenceStep == 42) {
                GameScreen.stopMusic();
                gameScreen.setTitleMode(true);
            }
            // setState only records the request, so ss[6] and ss[7] are already in place before
            // applyPendingState and state 7 read them on a later frame.
            setState(7);
            ss[6] = 8;
            ss[7] = 0;
        }
    }
    
    /**
     * The pending state is applied before any logic runs, so a request made in one frame switches
     * sys_state at the start of the next. applySelection runs right after, so reaching state 8 is
     * handled in that same frame.
     */
    public final void update(int elapse)
    {
        try {
            if (state != -1) {
                applyPendingState();
            }
            applySelection();
            switch (sys_state) {
            case 0:
                loadStep();
                break;
            case 1:
                updateSplash();
                break;
            case 2:
                gameScreen.update();
                break;
            case 5:
            case 4:
                // Any nonzero result leaves the menu for selection 0. A result of 1 also keeps
                // queueSelection from restarting the music.
                int i = MenuScreen.update(elapse);
                if (i != 0) {
                    if (i == 1) {
                        skipMusicRestart = true;
                    }
                    queueSelection(0);
                }
                break;
            case 7:
                // A nonzero result ends state 7. A result of 3 with ss[6] == 2 goes to selection
                // 0, ss[6] == 8 queues selection ss[7], and any other ss[6] is requested directly
                // as the next state.
                i = trialManager.update(elapse);
                if (i != 0) {
                    softKeyPressed = i == 4;
                    if (i == 3 && ss[6] == 2) {
                        queueSelection(0);
                    } else if (ss[6] == 8) {
                        queueSelection(ss[7]);
                    } else {
                        setState(ss[6]);
                    }
                }
                break;
            case 3:
                if (SmsComposer.advance(elapse) != 0)
                    queueSelection(0);
                break;
            }
            // Frames aim at 100 ms. For example, elapse 30 sleeps 70 ms, and an elapse of 100 or
            // more skips the sleep.
            int sleepTime = 100 - elapse;
            if (sleepTime <= 0) {
                return;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception exc) {
                return;
            }
        } catch (Exception exc) {
            // An exception ends only the current frame, and the next call to update starts over.
            exc.printStackTrace();
        }
    }
    
    /**
     * Only stores the request. If it is called twice before the next update, only the last value
     * is applied.
     */
    public static final void setState(int state)
    {
        DCGlobo.state = state;
    }
    
    private static int pendingSelection;
    
    /**
     * Goes through state 8, so the selection is applied a frame later by applySelection.
     * skipMusicRestart suppresses exactly one restart of the title music and is always cleared
     * afterwards.
     */
    public static final void queueSelection(int selection)
    {
        // Writing state 8 directly makes applyPendingState, which has no case for 8, simply switch
        // sys_state to 8 on the next frame. Trace: queueSelection(0), then next frame sys_state 8,
        // where applySelection requests state 2, then the frame after that battle runs.
        DCGlobo.state = 8;
        pendingSelection = selection;
        if (!skipMusicRestart && gameScreen.setupDone) {
            gameScreen.playMusic(0, -1);
        }
        skipMusicRestart = false;
    }
    
    private static final void applySelection()
    {
        // pendingSelection starts at 0, not -1. It is only read here after queueSelection has set it.
        if (pendingSelection == -1 || sys_state != 8)
            return;
        // Only selection 0 has an action. Any other value is discarded and leaves sys_state at 8,
        // so nothing runs or draws until another state is requested.
        switch (pendingSelection) {
        case 0:
            pendingSelection = -1;
            setState(2);
            GameScreen.syncPending = true;
            // With sys_state at -1, applySelection cannot fire again and update and paint match no
            // case until state 2 is applied on the next frame.
            sys_state = -1;
            // Slots 5 and 1 are cleared before gameScreen's left and right soft-key texts are
            // stored into them.
            ResourceLoader.clearSlot(5, 0);
            ResourceLoader.clearSlot(1, 0);
            ResourceLoader.storeString(5, gameScreen.leftSoftKeyText);
            ResourceLoader.storeString(1, gameScreen.rightSoftKeyText);
            break;
        default:
            pendingSelection = -1;
        }
    }
    
    private static final void applyPendingState()
    {
        // Runs the setup for the state that is about to start. States 2 and 8 need none. Case 0
        // also resets ss[1], so loadStep starts again from its first stage.
        switch (state) {
        case 0:
            ss[1] = 0;
            timeCounter = 0;
            pressedKeys = 0;
            GameMidlet.getInstance()
                    .resetTiming();
            ResourceLoader.flushCache();
            break;
        case 1:
            timeCounter = 0;
            pressedKeys = 0;
            GameMidlet.getInstance()
                    .resetTiming();
            ResourceLoader.flushCache();
            break;
        case 3:
            SmsComposer.setText(ResourceLoader
                    .getText(113));
            break;
        case 4:
        case 5:
            setMoreGamesItems();
            break;
        case 7:
            ResourceLoader.reset();
            ResourceLoader.flushCache();
            break;
        }
        // sys_state switches only after the setup above, and state goes back to -1 so update skips
        // this method until the next request.
        sys_state = state;
        state = -1;
    }
    
    /**
     * The splash ends after 3000 ms in total or at the first key press. Dropping splashImages[0] also
     * makes drawSplash draw nothing from then on.
     */
    private static final void updateSplash()
    {
        // For example, with 100 ms frames and no key press, the splash ends on the thirtieth call.
        timeCounter += GameMidlet.getInstance()
                .lastFrameTime();
        if (timeCounter >= 3000 || pressedKeys != 0) {
            splashImages[0] = null;
            setState(2);
            pressedKeys = 0;
        }
    }
    
    /**
     * Does one stage per update, moving ss[1] through 0, 10, 25, 60, 70 and 100, and ss[1] doubles
     * as the percentage drawn by paint. Stage 0 only advances, so the bar is drawn once before the
     * heavy loading at stage 10.
     */
    private static final void loadStep()
    {
        if (ss[1] == 0) {
            ss[1] = 10;
            return;
        }
        if (ss[1] == 10) {
            ResourceLoader.initGroup(3);
            ResourceLoader.loadGroup(3);
            loadSplashImages();
            initCommands();
            gameScreen.loadBitmapFonts();
            Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            // An IOException skips the rest of this block, including Screen.setFonts, and loading
            // still moves on to 25.
            try {
                smallRenderer = null;
                textRenderer = null;
                titleRenderer = null;
                Image capImg1 = null;
                Image capImg2 = null;
                Image capImg3 = null;
                capImg1 = Image.createImage(1, 1);
                capImg2 = Image.createImage(1, 1);
                capImg3 = Image.createImage(1, 1);
                smallRenderer = new FontRenderer(capImg1,
                        smallFont, 0xffffff, -1, 0);
                textRenderer = new FontRenderer(capImg2,
                        defaultFont, 0xffffff, 0, 0);
                titleRenderer = new FontRenderer(capImg3,
                        defaultFont, 0xffff00, 0, 0);
                Screen.setFonts(titleRenderer, smallRenderer, textRenderer);
            } catch (IOException ioe) {
            }
            ss[1] = 25;
            return;
        }
        if (ss[1] == 25) {
            // loadMenu creates trialManager at this stage, so it exists from progress 60 onward.
            Screen.setFrameImage(ResourceLoader.loadImage(65591));
            loadMenu();
            ss[0] = 1;
            ss[1] = 60;
            return;
        }
        if (ss[1] == 60) {
            ss[1] = 70;
            return;
        }
        if (ss[1] == 70) {
            ss[1] = 100;
            return;
        }
        // The request is applied on the next frame, after which sys_state is no longer 0 and this
        // method stops running.
        if (ss[1] == 100) {
            setState(2);
            return;
        }
    }
    
    /**
     * Fills the canvas and the soft-key strip black, then draws the shared backdrop.
     * gameScreen.graphics is set only for these calls, and afterwards the clip is reduced back to the
     * canvas.
     */
    private static void drawGameFrame(Graphics g)
    {
        int canvasWidth = ResourceLoader.getScreenWidth();
        int canvasHeight = ResourceLoader.getScreenHeight();
        g.setColor(0);
        int softkeyHeight = ResourceLoader.getBottomHeight();
        // The clip is extended by the soft-key height so that the black fill also covers the strip
        // below the canvas.
        g.setClip(0, 0, canvasWidth, canvasHeight + softkeyHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight + softkeyHeight);
        // Set only for the two band calls that follow, which draw through gameScreen.graphics, and
        // cleared right after them.
        gameScreen.graphics = g;
        gameScreen.drawPanelBand(0, GameScreen.screenHeight, 0xcc1414, 0x8e0c0c,
                0x8e0c0c);
        // Font 0 is selected first so that fontHeight, and with it the header height fontHeight +
        // 4, comes from that font.
        gameScreen.selectBitmapFont(0);
        gameScreen.drawHeaderBand(0, gameScreen.fontHeight + 4, 0xea5a00, 0xea5a00,
                0x8e0c0c);
        gameScreen.graphics = null;
        g.setClip(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
    }
    
    public final void paint(Graphics g)
    {
        try {
            switch (sys_state) {
            default:
                break;
            case 0:
                // Loading progress bar
                g.setColor(0xffffff);
                g.fillRect(0, 0, ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
                // The bar is three quarters of the screen width and centered. For example, at
                // width 240 it is 180 wide starting at x = 30, and at ss[1] = 25 the fill is 45
                // pixels.
                int width = ResourceLoader.getScreenWidth() - (ResourceLoader.getScreenWidth() >> 2);
                int startX = (ResourceLoader.getScreenWidth() - width) >> 1;
                int startY = ResourceLoader.getScreenHeight() >> 1;
                int fillWidth = ss[1] * width / 100;
                g.setColor(0);
                // The outline sits 2 pixels outside the 6-pixel-high fill on each side.
                g.drawRect(startX - 2, startY - 2, width + 3, 9);
                g.fillRect(startX, startY, fillWidth, 6);
                break;
            case 1:
                drawSplash(g);
                break;
            case 2:
                gameScreen.render(g);
                break;
            case 7:
                // States 7, 4/5 and 3 all draw the shared frame before their own content. States
                // -1 and 8 draw nothing.
                drawGameFrame(g);
                trialManager.paint(g);
                break;
            case 4:
            case 5:
                drawGameFrame(g);
                MenuScreen.paint(g);
                break;
            case 3:
                drawGameFrame(g);
                SmsComposer.paint(g);
                break;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    
    private static final void drawSplash(Graphics g)
    {
        // Once updateSplash has dropped the image, this draws nothing, not even the white
        // background.
        int canvasWidth = ResourceLoader.getScreenWidth();
        int canvasHeight = ResourceLoader.getScreenHeight();
        if (splashImages[0] != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.drawImage(splashImages[0],
                    canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    public static final void initCommands()
    {
        // Registers eight commands. The last argument is Command.BACK for four of them,
        // Command.CANCEL for one, and 0 for the first three.
        ResourceLoader.registerCommand(1, 12, null,
                0);
        ResourceLoader.registerCommand(0, 13, null,
                0);
        ResourceLoader.registerCommand(2, 14, null,
                0);
        ResourceLoader.registerCommand(5, 15, null,
                Command.BACK);
        ResourceLoader.registerCommand(6, 16, null,
                Command.CANCEL);
        ResourceLoader.registerCommand(7, 17, null,
                Command.BACK);
        ResourceLoader.registerCommand(9, 18, null,
                Command.BACK);
        ResourceLoader.registerCommand(13, 19, null,
                Command.BACK);
    }
    
    private static Image[] splashImages;
    
    private static final void loadSplashImages()
    {
        // A one-element array. updateSplash later sets that element to null, which both ends the
        // splash and stops drawSplash.
        splashImages = new Image[1];
        splashImages[0] = ResourceLoader.loadImage(65590);
    }
    
    private static final void loadMenu()
    {
        // Also called at load stage 25. It builds trialManager, fills the menu items, then flushes
        // the loader cache.
        trialManager = ResourceLoader.createTrialManager();
        setMoreGamesItems();
        ResourceLoader.flushCache();
    }
    
    private static final void setMoreGamesItems()
    {
        // Items are set only when resource 5 loads. Otherwise MenuScreen keeps whatever items it
        // had. This also runs each time state 4 or 5 is entered, which refreshes the texts.
        if (ResourceLoader.loadResource(5) != null) {
            // Two parallel arrays of four texts each. The first set is ids 126 to 128 and 8, and
            // the second is 129 to 131 and 20.
            MenuScreen.setItems(new String[] { ResourceLoader.getText(126), ResourceLoader.getText(127),
                    ResourceLoader.getText(128), ResourceLoader.getText(8) },
                    new String[] { ResourceLoader.getText(129), ResourceLoader.getText(130),
                    ResourceLoader.getText(131), ResourceLoader.getText(20) });
        }
    }
    
    public static void reloadTexts()
    {
        // Same effect as setMoreGamesItems.
        setMoreGamesItems();
    }
    
    public final String[][] getMenuTable()
    {
        // Gets its result straight from ResourceLoader.loadTable.
        return ResourceLoader.loadTable();
    }
    
    public final String getLabel(int option)
    {
        return ResourceLoader.getText(option);
    }
    
    public static void handleMenuInput(int action)
    {
        // A true result opens state 7 with the same ss values that onPhase uses for phase 5, so
        // finishing it queues selection 0. trialManager must already exist, which holds only from
        // load stage 25 onward.
        if (trialManager.handleKey(action)) {
            setState(7);
            ss[6] = 8;
            ss[7] = 0;
        }
    }
    
    static {
        int[] DELTA_33 = {19, 45, 20, 34, 21, 35, 28, 44, 48, 46, 49, 50, 47, 1, 2, 3, 4, 5, 6, 7,
                8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 22, 23, 24, 25, 26, 27, 29, 30, 31, 32, 33, 36, 37,
                38, 39, 40, 41, 42, 43};
        // Lists DELTA_2 through DELTA_22 in order, so index 0 is DELTA_2 and index 20 is DELTA_22.
        int[][] DELTA_TABLES = {DELTA_2, DELTA_3, DELTA_4, DELTA_5, DELTA_6, DELTA_7, DELTA_8, DELTA_9, DELTA_10,
                DELTA_11, DELTA_12, DELTA_13, DELTA_14, DELTA_15, DELTA_16, DELTA_17, DELTA_18, DELTA_19, DELTA_20,
                DELTA_21, DELTA_22};
        int[] DELTA_31 = {75, 98, 95, 72, 156, 55, 169, 61, 185, 27, 190, 90, 206, 169, 265, 80,
                296, 149};
        int[][] OFFSETS = {{0, 1, 0, 0}, {-1, 1, 0, 0}, {1, 0, -1, 0}, {1, -1, 0, 0}, {1, -1, 0, 0},
                {1, -1, 0, 0}, {0, -1, 0, 1}, {0, 0, -1, 1}, {0, 0, -1, 0}};
        int[] DELTA_32 = {5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5, 10, 15, 5,
                10, 15, 5, 10, 15, 5, 10, 15};
        // Three rows of nine, the same shape as trackData and EMPTY_LAYERS.
        int[][] LAYER_IDS = {{65578, -1, -1, 65578, -1, 65579, -1, 65578, -1},
                {65578, 65577, -1, 65578, -1, 65579, -1, 65578, 65577},
                {65578, 65577, 65577, 65578, 65577, 65579, -1, 65578, 65577}};
        int[][] EMPTY_LAYERS = {{-1, -1, -1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1}};
        int[] EMPTY_ICONS = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] EMPTY_MARKERS = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
        int[] DELTA_34 = {2, 0, 0, 1, 1, 1, 2, 1};
        int[] DELTA_35 = {0, 0, 0, 1, 1, 1, 2, 2, 2, 2};
        int[] DELTA_36 = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        int[] DELTA_37 = {25600, 25600, 30720, 30720, 35840, 40960, 40960, 46080, 51200, 56320};
        int[] DELTA_38 = {5120, 10240, 15360, 20480, 20480, 20480, 25600, 25600, 25600, 25600};
        int[] DELTA_39 = {819200, 819200, 46080, 40960, 40960, 35840, 30720, 30720, 25600, 25600};
        int[] DELTA_40 = {25600, 25600, 25600, 25600, 20480, 20480, 20480, 15360, 10240, 5120};
        int[] DELTA_41 = {4096, 8192, 8192, 12288, 16384, 20480, 24576, 28672, 32768, 36864};
        int[] DELTA_42 = {0, 0, 1, 1, 1, 2, 2, 2, 2, 2};
        int[] DELTA_43 = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        int[] DELTA_44 = {25600, 25600, 30720, 30720, 35840, 40960, 40960, 46080, 51200, 56320};
        int[] DELTA_45 = {5120, 10240, 15360, 20480, 20480, 20480, 25600, 25600, 25600, 25600};
        int[] DELTA_46 = {819200, 819200, 46080, 40960, 40960, 35840, 30720, 30720, 25600, 25600};
        int[] DELTA_47 = {25600, 25600, 25600, 25600, 20480, 20480, 20480, 15360, 10240, 5120};
        int[] DELTA_48 = {4096, 8192, 8192, 12288, 16384, 20480, 24576, 28672, 32768, 36864};
        int[] DELTA_49 = {0, 0, 1, 1, 1, 2, 2, 2, 2, 2};
        int[] DELTA_50 = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
        int[] DELTA_51 = {819200, 819200, 98304, 88064, 77824, 67584, 57344, 47104, 36864, 26624};
        int[] DELTA_52 = {5120, 5120, 5120, 5120, 5120, 5120, 5120, 5120, 5120, 5120};
        int[] DELTA_53 = {4096, 8192, 8192, 12288, 16384, 20480, 24576, 28672, 32768, 36864};
        int[] DELTA_54 = {25600, 25600, 30720, 30720, 35840, 35840, 40960, 40960, 46080, 46080};
        int[] DELTA_55 = {5120, 10240, 15360, 20480, 20480, 20480, 25600, 25600, 25600, 25600};
        int[] DELTA_56 = {4096, 8192, 8192, 12288, 16384, 20480, 24576, 28672, 32768, 36864};
        int[] DELTA_57 = {40960, 35840, 30720, 30720, 25600, 20480, 20480, 15360, 15360, 10240};
        int[] DELTA_58 = {5120, 10240, 15360, 20480, 20480, 20480, 25600, 25600, 25600, 25600};
        int[] DELTA_59 = {47104, 47104, 36864, 36864, 26624, 26624, 26624, 26624, 16384, 16384};
        int[] DELTA_60 = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        int[] DELTA_61 = {0, 1, 1, 1, 1, 1, 2, 2, 2, 2};
    }
    
    /**
     * The three renderers are built at load stage 10 and passed to Screen.setFonts in the order
     * title, small, text.
     */
    private static FontRenderer smallRenderer;
    
    /**
     * Uses the same medium system font as titleRenderer and differs only in color, white here and
     * yellow for the title.
     */
    private static FontRenderer textRenderer;
    
    private static FontRenderer titleRenderer;
}
