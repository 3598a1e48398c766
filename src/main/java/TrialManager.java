/*
 * Gates play behind a trial: the constructor reads a link, a time limit and a launch limit from
 * properties, and counts launches in the persisted record "pc". The game loop calls update each
 * frame, addTime with elapsed time and handleKey with commands, and these move state between none,
 * expired and paused. The state picks which of three lazily built screens update shows and sends
 * input to. A chosen menu command returns a code to the caller, clears the state and screens so
 * they are rebuilt, and may open the link or close the app.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialManager implements Runnable {
    
    private Screen[] screens;
    private Screen currentScreen;
    /**
     * Also the index into screens (0 intro, 1 expired, 2 paused), so the three constants must
     * match those array slots.
     */
    private int state = ST_NONE;
    private static final int ST_NONE = 0;
    private static final int ST_EXPIRED = 1;
    private static final int ST_PAUSED = 2;
    
    /**
     * Milliseconds summed by addTime while timing is on, compared against timeout.
     */
    private int elapsed;
    /**
     * Time limit in milliseconds; zero turns the timer off.
     */
    private int timeout;
    private boolean timing;
    private int count;
    /**
     * Most launches allowed; zero turns launch counting off, leaving count at zero.
     */
    private int limit;
    private String link;
    private boolean linkEnabled; // false, if link disabled ("nolink")
    /**
     * True only when property 10 exists; otherwise input, drawing, title and update do nothing or
     * return a neutral value.
     */
    private boolean enabled;



    public TrialManager() {
        this.link = ResourceLoader.getProperty(10);
        this.enabled = (this.link != null);
        this.linkEnabled = !"nolink".equals(this.link);
        
        // check elapsed-timeout:
        String tmp;
        
        tmp = ResourceLoader.getProperty(11);
        if (tmp != null) {
            // The property holds seconds, so "300" becomes 300000 ms.
            this.timeout = Integer.parseInt(tmp) * 1000; // msec
        }
        
        tmp = ResourceLoader.getProperty(12);
        // check counter:
        if (tmp != null) {
            this.limit = Integer.parseInt(tmp);
            if (this.limit != 0) {
                // The launch count is kept as one byte and starts from zero when no record exists
                // yet.
                byte[] dat = ResourceLoader.loadRecord("pc");
                if (dat != null) {
                    this.count = dat[0];
                } else {
                    dat = new byte[1];
                }
                // Raised once per construction, so each launch counts once; the byte cast means a
                // count above 127 reads back negative on the next launch.
                this.count++;
                dat[0] = (byte)count;
                ResourceLoader.saveRecord("pc", dat, 1);

                // With limit 3, the fourth launch gives count 4 > 3, so the trial opens on the
                // expired screen.
                if (this.count > this.limit) {
                    state = ST_EXPIRED;
                }
            } // else, there is no counting anyway
        }
    }

    /** KEY-HANDLING **/
    
    public final void handleKey(int key, int action) {
        if (enabled && currentScreen != null) currentScreen.keyEvent(key, action);
    }
    
    public final boolean handleKey(int keyCode) {
        if (!enabled) return false;
        
        // Key 2 restores the state implied by the launch count alone, dropping a paused or
        // time-expired state.
        if (keyCode == 2) {
            // reset:
            ResourceLoader.setActive(false);
            if (this.count > this.limit) {
                this.state = ST_EXPIRED;
            } else {
                this.state = ST_NONE;
            }
            return true;
        }

        // Key 4 stops the timer; update shows the paused screen on its next call.
        if (keyCode == 4) {
            // continue:
            this.timing = false;
            state = ST_PAUSED;
            return true;
        }
        
        return false;
    }
    

    public final int update(int keyCode) {
        // Returns 2 when the trial is off. Otherwise 0 means stay on the trial screens, 3 means
        // exit and 4 means start or resume play.
        if (!enabled) return 2;
        
        int result = 0;
        boolean exit = false;

        if (this.screens == null) {
            // init screens:
            buildScreens();
        }
        
        // A screen switch uses up the call, so a key pressed in that frame never reaches the new
        // screen.
        if (currentScreen == null || currentScreen != screens[state]) {
            // switch to the screen of the current state; input is handled from the next call on
            currentScreen = screens[state];
            currentScreen.activate();
            return 0;
        }
        
        // process menu:
        final int[] ret = currentScreen.handleInput(keyCode);

        if (ret != null) {
            // ret[1] is the command id given to the buttons in buildScreens: 1 start, 24 download,
            // 5 continue, 6 exit.
            if (ret[1] == 1) {
                // START
                timing = true;
                result = 4;
            }
            else if (ret[1] == 24) {
                // DOWNLOAD
                GameMidlet.launchUrl(this.link);
                result = 3;
                exit = true;
            }
            else if (ret[1] == 5) {
                // CONTINUE
                timing = true;
                result = 4;
            }
            else if (ret[1] == 6) {
                // EXIT
                result = 3;
                exit = true;
            }
        } // else nothing selected

        // Any command resets the state and drops the screens, so the next update rebuilds them
        // with current counts.
        if (result != 0) {
            this.state = ST_NONE;
            ResourceLoader.reset();
            currentScreen = null;
            screens = null;
        }
        if (exit) {
            // A failure in destroyApp is ignored, and the caller still gets 3.
            try {
                GameMidlet.getInstance().destroyApp(false);
            } catch (Exception e) { }
        }
        return result;
    }


    public final void paint(Graphics graphics) {
        if (!enabled) return;
        
        if (currentScreen != null) {
            currentScreen.paint(graphics, 0, 0);
        }
    }
    
    public final void onPointer(int x, int y) {
        if (!enabled) return;
        
        if (currentScreen != null) {
            currentScreen.pointerPressed(x, y);
        }
    }


    
    public final String getTitle() {
        if (this.enabled) {
            return ResourceLoader.getText(159);
        }
        return null;
    }

    private void buildScreens() {
        String text;
        String desc = ResourceLoader.getText(154);

        if (limit > 0) {
            // Shows remaining launches as limit - count + 1, counting the current one: with limit
            // 5 this shows 5 on the first launch (count 1) and 1 on the fifth.
            desc += "\\n" + ResourceLoader.format(ResourceLoader.getText(10), new String[] {Integer.toString(this.limit - this.count +1)});
            if (this.count > this.limit) {
                text = ResourceLoader.getText(156);
            } else {
                text = ResourceLoader.getText(155);
            }
        } else {
            text = ResourceLoader.getText(155);
        }
        
        String contReplay;
        String contExit;
        if (this.linkEnabled) {
            // Command 24 is registered only when a link is usable, matching the download buttons
            // added below.
            ResourceLoader.registerCommand(24, 152, null, 0);
            contReplay = text + "\\n" + ResourceLoader.getText(157);
            contExit = ResourceLoader.getText(160);
        } else {
            contReplay = text + "\\n" + ResourceLoader.getText(158);
            contExit = ResourceLoader.getText(158);
        }

        this.screens = new Screen[3];

        this.screens[0] = GameMidlet.getInstance().createScreen();
        this.screens[0].setLayout(1, 2, 0);
        this.screens[0].setTitle(ResourceLoader.getText(153), null, 3);
        this.screens[0].addText(1, 1, desc, 0);
        this.screens[0].addButton(1, 0);
        this.screens[0].layout(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
        
        this.screens[1] = GameMidlet.getInstance().createScreen();
        this.screens[1].setLayout(1, 2, 0);
        this.screens[1].setTitle(ResourceLoader.getText(153), null, 3);
        this.screens[1].addText(1, 1, contReplay, 0);
        if (this.linkEnabled) {
            this.screens[1].addButton(24, 0);
        }
        this.screens[1].addButton(6, 1);
        this.screens[1].layout(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
        
        this.screens[2] = GameMidlet.getInstance().createScreen();
        this.screens[2].setLayout(1, 2, 0);
        this.screens[2].setTitle(ResourceLoader.getText(153), null, 3);
        this.screens[2].addText(1, 1, contExit, 0);
        if (this.linkEnabled) {
            this.screens[2].addButton(24, 0);
        }
        // Once the launches are used up, the paused screen offers exit instead of continue.
        if (this.count > this.limit) {
            this.screens[2].addButton(6, 1);
        } else {
            this.screens[2].addButton(5, 1);
        }
        this.screens[2].layout(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());
    }
    
    
    public final void addTime(final int msec) {
        // Counts only after START or CONTINUE turned timing on, and never when no timeout was set.
        if (!this.timing || this.timeout == 0) return; // no timeout running

        this.elapsed += msec;
        // elapsed is never reset, so time adds up across every timed session in this run.
        if (this.elapsed > this.timeout) {
            this.state = ST_EXPIRED;
            this.timing = false;
            // Tells the midlet the trial ran out, as phase 5.
            GameMidlet.getInstance().onPhase(5);
        }
    }
    
    public final void run() {
    }
}
