/*
 * Abstract MIDlet base that runs the game on one worker thread and maps MIDlet lifecycle calls
 * onto flags that the loop reads. startApp starts the thread once and later only flags a resume.
 * pauseApp and destroyApp set flags that the loop checks at the top of each pass. Each pass
 * averages the frame time over eight samples, feeds the raw last frame time to the platform timer
 * unless a skip was requested, and calls update and repaint. Subclasses supply drawing, update,
 * input, phase hooks and menu data; the static instance lets other classes reach the display and
 * the screen factory.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {

	// ============================================================
	//   G A M E   M I D L E T   F R A M E   L O O P
	// ============================================================

	public volatile boolean destroyed;

	/** Singleton pointer — every subclass shares the same global instance. */
	private static GameMidlet instance;

	/** Main game-loop thread that drives update/paint cycles. */
	private static Thread worker;

	// -- lifecycle flags --
	private boolean started;
	private boolean initialized;
	private volatile boolean paused;
	private volatile boolean resumed;
	private volatile boolean forced;          // the unconditional flag last passed to destroyApp

	/** When true the upcoming tick does not pass the last frame time to the platform timer. */
	private static boolean skipFrame;

	// -- frame-rate smoothing: rolling average of the last 8 samples --
	private int frameIndex;
	/**
	 * Holds the sum of the eight samples, each capped at 500, so removing a slot subtracts exactly
	 * what was added.
	 */
	private int frameTimeSum;         // accumulated sum, kept in sync with frameTimes
	private int[] frameTimes;
	private long lastTime;

	/**
	 * Each construction replaces the shared instance that getInstance and show use.
	 */
	public GameMidlet() {
		instance = this;
		ResourceLoader.setMidlet(this);
		ResourceLoader.setCanvasEnabled(true);
	}

	public static GameMidlet getInstance() {
		return instance;
	}

	// ----------------------------------------------------------------
	// MAIN RUN LOOP
	//
	// Drives the update and paint pipeline.  Handles pause,
	// resume, and clean shutdown transitions.  Each iteration is
	// wrapped so a single exception never kills the loop.
	// ----------------------------------------------------------------
	public void run() {
		while (true) {
			try {
				try {
					// One-time bootstrap on first pass
					if (initialized == false) {
						frameTimes = new int[8];
						// frameTimes must be allocated first, because resetTiming fills it.
						resetTiming();
						ResourceLoader.initialize();
						onPhase(2);
						initialized = true;
					}

					// Resume handler — re-draw everything after being backgrounded
					if (resumed) {
						// The onPhase values used here are 2 on first start, 1 on resume, 0 on
						// pause and 3 on destroy.
						onPhase(1);
						ResourceLoader.setPhase(1);
						paused = false;
						resumed = false;
						ResourceLoader.repaint();
					}

					// Main tick — skip if paused or during shutdown
					if (paused == false && destroyed == false) {
						// averageFrameTime is called first, so lastFrameTime below returns the
						// sample just recorded.
						int dt = averageFrameTime();

						// The skip lasts one pass only, because the flag is cleared right after.
						if (!skipFrame) {
							ResourceLoader.getTimer().addTime(lastFrameTime());
						}
						skipFrame = false;

						update(dt);
						ResourceLoader.setPhase(2);
						ResourceLoader.repaint();
						ResourceLoader.endFrame();
					}

					Thread.yield();
				} catch (Exception ex) {
					// Swallow per-tick errors — the game should keep running
				}
			} catch (Throwable t) {
				throw t;
			}

			// While running the loop never exits; after destroyed==true
			// the exit path runs and kills the loop.
			if (destroyed == false) {
				continue;
			}
			// With a forced destroy, destroyApp is joining this thread and runs onPhase(3) and the
			// shutdown steps once it has ended, so the loop simply returns.
			if (destroyed && forced == false) {
				ResourceLoader.halt();
				ResourceLoader.shutdown();
				onPhase(3);
				notifyDestroyed();
			}
			return;
		}
	}

	/**
	 * Called when the MIDlet is being torn down.
	 * When force is true we wait for the thread to actually die;
	 * otherwise the loop runs the shutdown itself and exits.
	 */
	public void destroyApp(boolean force) throws MIDletStateChangeException {
		forced = force;
		destroyed = true;

		// Only a forced destroy waits here for the worker thread to end, so no tick runs beside
		// the shutdown; otherwise the loop calls notifyDestroyed itself.
		if (force) {
			try {
				if (GameMidlet.worker != null) {
					GameMidlet.worker.join();
					GameMidlet.worker = null;
				}
			} catch (Exception ex) {
			}
			onPhase(3);
		}
		ResourceLoader.halt();
		ResourceLoader.shutdown();
	}

	/** Suspends the game loop. */
	public void pauseApp() {
		if (paused == false) {
			ResourceLoader.suspend();
			ResourceLoader.halt();
			onPhase(0);
			ResourceLoader.setPhase(0);
			paused = true;
		}
	}

	/**
	 * Re-activates the game loop.  The first call starts the main
	 * thread.  Later calls capture the current timestamp and set the
	 * resume flag, which is handled at the top of the next loop iteration.
	 */
	public void startApp() throws MIDletStateChangeException {
		// Restarting the clock keeps the paused interval from counting as one long frame.
		if (started) {
			lastTime = System.currentTimeMillis();
			resumed = true;
			return;
		}

		// The worker is static, so a second MIDlet instance does not start a second loop thread
		// while it exists.
		if (GameMidlet.worker == null) {
			GameMidlet.worker = new Thread(this);
			GameMidlet.worker.start();
		}
		started = true;
	}

	// ----------------------------------------------------------------
	// ABSTRACT DRAWING HOOK
	// ----------------------------------------------------------------
	public abstract void paint(Graphics g);

	// ----------------------------------------------------------------
	// FRAME UPDATE — CALLED WITH THE AVERAGED FRAME TIME
	// ----------------------------------------------------------------
	public abstract void update(int dt);

	// ----------------------------------------------------------------
	// KEY INPUT DELEGATE
	// ----------------------------------------------------------------
	public abstract void keyEvent(int keyCode, int action);

	// ----------------------------------------------------------------
	// LIFECYCLE PHASE DELEGATE
	// ----------------------------------------------------------------
	public abstract void onPhase(int phase);

	// ----------------------------------------------------------------
	// ABSTRACT MENU TABLE FACTORY
	//
	// Each subclass returns its own menu table.
	// ----------------------------------------------------------------
	public abstract String[][] getMenuTable();

	// ----------------------------------------------------------------
	// LABEL LOOKUP
	//
	// Subclasses return the text for the given option.
	// ----------------------------------------------------------------
	public abstract String getLabel(int option);

	// ----------------------------------------------------------------
	// SPAWN A NEW MENU SCREEN
	//
	// Subclasses may override this to supply their own Screen subclass.
	// ----------------------------------------------------------------
	public Screen createScreen() {
		return new Screen();
	}

	// ----------------------------------------------------------------
	// TIMING AND FRAME-RATE SMOOTHING
	//
	// Maintains a rolling 8-slot sample buffer so brief spikes don't
	// make the render speed judder.  Each sample is clamped to
	// 500 ms before going into the running total.
	// ----------------------------------------------------------------

	public final void resetTiming() {
		lastTime = System.currentTimeMillis();
		frameIndex = 0;
		int i = 0;
		// Seeds every slot with 40 ms so the average starts at 40 rather than ramping up from
		// zero.
		while (i < 8) {
			frameTimes[i] = 40;
			i = i + 1;
		}
		frameTimeSum = 320;   // 8 * 40
	}

	public final int averageFrameTime() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - lastTime);
		lastTime = now;

		// If every slot holds 40 and elapsed is 100, frameTimeSum becomes 320 − 40 + 100 = 380; a
		// 2000 ms stall adds only 500, giving 780.
		frameTimeSum = frameTimeSum - Math.min(frameTimes[frameIndex], 500) + Math.min(elapsed, 500);
		frameTimes[frameIndex] = elapsed;
		// Addition binds tighter than &, so this is (frameIndex + 1) & 7, which wraps 7 to 0.
		frameIndex = frameIndex + 1 & 7;

		// Divides by 8: 380 gives 47 and 780 gives 97.
		return frameTimeSum >> 3;
	}

	/** Raw elapsed time of the most-recent frame. */
	public final int lastFrameTime() {
		// frameIndex already points past the newest sample, so step back one, wrapping from 0 to
		// 7.
		int previous = frameIndex - 1;
		if (previous < 0) {
			previous = 7;
		}
		return frameTimes[previous];
	}

	// ----------------------------------------------------------------
	// DISPLAY CONTROL
	// ----------------------------------------------------------------

	public static void show(Displayable screen) {
		Display.getDisplay(instance).setCurrent(screen);
	}

	/** Passes a URL to platformRequest, then tears down the MIDlet. */
	public static boolean launchUrl(String url) {
		boolean ok = true;
		try {
			instance.platformRequest(url);
			// A non-forced destroy sets destroyed, so the run loop performs the shutdown and
			// notifyDestroyed; if platformRequest or destroyApp throws, the result is false.
			instance.destroyApp(false);
		} catch (Exception ex) {
			ok = false;
		}
		return ok;
	}

	/**
	 * Makes the next tick skip passing the last frame time to the
	 * platform timer.
	 */
	public static void skipNextFrame() {
		// Static, so it can be called without the instance; the next pass in run reads it and
		// clears it.
		skipFrame = true;
	}

}
