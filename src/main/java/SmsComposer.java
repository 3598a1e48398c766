/*
 * Runs a send-a-text flow as a state machine that the caller ticks through advance until it
 * returns a nonzero exit code. The static state field picks the phase: 0 shows a confirmation
 * screen, 1 swaps the canvas for a phone-number Form, 2 sends, and 3, 4 and 5 show sent, failed
 * and empty-number screens. advance lazily builds the screens, then on each tick either shows the
 * screen for the current phase or polls the screen already showing. The single listener instance
 * moves state out of phase 1 from the Form's commands. setText must be called before each run,
 * because reset clears the text.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsComposer implements CommandListener, Runnable {

	// ============================================================
	//            S M S   C O M P O S E R   M O D U L E
	//
	//  Modal sub-flow that shows a confirmation menu, prompts for
	//  a phone number via a TextField, and sends a pre-composed
	//  text message through the WMA messaging API.
	//
	//  Usage:
	//    SmsComposer.setText("message body here");
	//    // then drive advance() from the game loop until it returns 1 or 2
	// ============================================================

	// ---- Sub-flow flow-control states ----
	private static final int REJECTED       = -1;   // user cancelled — no message sent
	private static final int MESSAGE_OUT    = 1;    // exit code returned to caller: flow finished normally
	private static final int MESSAGE_REJECT = 2;    // exit code returned to caller: flow aborted / failed

	// ---- Phase counter — drives which step of the composer we are in ----
	private static int state = 0;

	// ---- Menu screens (one per phase) ----
	private static Screen[] screens;
	/**
	 * Compared by identity with screens[state] to tell whether the current phase's screen is
	 * already up; it is null while the phone Form is shown, so state 1 never matches.
	 */
	private static Screen current;

	// ---- Composed message data ----
	private static String phone;
	private static String text;
	private static String confirmText;

	// ---- Input form pieces (built per-prompt, dropped on completion) ----
	private static Form form;
	private static TextField phoneField;
	private static Command sendCommand;
	private static Command cancelCommand;
	/**
	 * Instance whose commandAction changes the static state; a new one is created each time the
	 * Form is built after a reset.
	 */
	private static SmsComposer listener;

	// ---- WMA message connection (held during send) ----
	private static MessageConnection connection;

	// -- public  API --

	/**
	 * Stores the text to be sent.  Call this before kicking off advance().
	 */
	public static void setText(String msg) {
		text = msg;
	}

	/**
	 * Drives the composer state machine one tick.
	 *
	 * Called from the game loop on each frame.  Returns:
	 *   0 — still in progress, keep calling
	 *   1 — message sent and confirmed (MESSAGE_OUT)
	 *   2 — user backed out or sending failed (MESSAGE_REJECT)
	 *
	 * The caller is expected to resume the game loop when the return is nonzero.
	 */
	public static int advance(int elapse) {
		// Stays 0 unless a terminal screen is acknowledged, so most ticks report "in progress".
		int ret = 0;

		// Runs on every tick, so the frame loop skips passing the last frame time to the platform
		// timer whenever the composer is being driven.
		GameMidlet.skipNextFrame();

		// ---------------------------------------------------------
		//  Hard reset path — user hit cancel at the phone prompt
		// ---------------------------------------------------------
		if (state == REJECTED) {
			// Cancel at the Form set state to -1; resetting first means the next advance starts
			// again at phase 0.
			reset();
			return MESSAGE_REJECT;
		}

		//  Lazy-create the six menu/prompt screens on first call.
		if (screens == null) {
			buildScreens();
		}

		// ---------------------------------------------------------
		//  The screen for the current phase is already showing
		// ---------------------------------------------------------
		if (current != null && current == screens[state]) {
			// Phase 2 only reaches this branch after screens[2] was activated on the previous
			// tick, so the send runs one tick after the screen is brought up.
			if (state == 2) {
				//  Phase 2 confirmed — actually send the message.
				try {
					phone = phoneField.getString();
					if (phone != null && !phone.equals("")) {
						ResourceLoader.repaint();

						connection = (MessageConnection) Connector.open("sms://" + phone);
						TextMessage tm = (TextMessage) connection.newMessage("text");
						tm.setAddress("sms://" + phone);
						tm.setPayloadText(text);
						connection.send(tm);

						// Phases 3, 4 and 5 differ from the showing screen, so the next tick
						// activates the matching result screen before any poll.
						state = 3;
					} else {
						//  Empty number — report it, then prompt again.
						state = 5;
					}
				} catch (Exception ex) {
					//  Send failed — drill down to error state.
					state = 4;
				} finally {
					// On the empty-number path no connection was opened, and any exception from
					// close is absorbed by the empty catch.
					try {
						connection.close();
						connection = null;
					} catch (Exception ex) {
					}
				}

			} else {
				//  Still walking the menu.  Read the exit code the screen produced.
				int[] result = current.handleInput(elapse);
				// A null poll result means the screen has no answer yet, so the tick returns 0.
				if (result != null) {
					if (state == 0) {
						// The value 5 matches the no option set on screen 0 in buildScreens; any
						// other answer moves on to the phone prompt.
						if (result[1] == 5) {
							ret = MESSAGE_REJECT;
						} else {
							state = 1;
						}
					}
					if (state == 3) {
						ret = MESSAGE_OUT;
					}
					if (state == 4) {
						ret = MESSAGE_REJECT;
					}
					if (state == 5) {
						// empty number acknowledged — back to the phone prompt
						state = 1;
					}
				}
			}

			//  Tear down if we have a terminal result.
			if (ret != 0) {
				reset();
			}
			return ret;
		}

		// Reached when state is 1 and current is not screens[1], which happens on the tick after
		// screen 0 or screen 5 is answered.
		if (state == 1) {
			//  Show the phone-number prompt once, when leaving the previous screen.
			if (current != null) {
				// Clearing current makes the Form build run once; later ticks in phase 1 do
				// nothing until commandAction changes state.
				current = null;
				ResourceLoader.reset();
				ResourceLoader.setCanvasEnabled(false);

				// A PHONENUMBER field limited to 15 characters, followed by the message body as
				// plain text.
				phoneField = new TextField(ResourceLoader.getText(248), "", 15, TextField.PHONENUMBER);
				form = new Form(ResourceLoader.getText(9));

				form.append(phoneField);
				form.append(text);

				sendCommand = new Command(ResourceLoader.getText(253), Command.SCREEN, 0);
				form.addCommand(sendCommand);
				cancelCommand = new Command(ResourceLoader.getText(25), Command.BACK, 0);
				form.addCommand(cancelCommand);

				if (listener == null) {
					listener = new SmsComposer();
				}
				form.setCommandListener(listener);

				GameMidlet.show(form);
			}
		} else {
			//  Bring up the screen for the current phase.
			current = screens[state];
			current.activate();
		}

		return 0;
	}

	/**
	 * Constructs the six Screen objects that drive the menu tree.
	 *   screen 0 — confirm send            (options 1 and 5)
	 *   screen 1 — no text, stands in while the phone prompt is shown
	 *   screen 2 — shown while the message is sent
	 *   screen 3 — message sent            (option 1)
	 *   screen 4 — sending failed          (option 1)
	 *   screen 5 — no number entered       (option 1)
	 */
	private static void buildScreens() {
		if (confirmText == null) {
			confirmText = ResourceLoader.getText(247);
		}

		screens = new Screen[6];

		// Builds all six screens so they line up with the state values; screen 1 keeps a null
		// label and no soft keys.
		for (int i = 0; i < 6; i = i + 1) {
			String label = null;
			int yes = -1;
			int no = -1;

			switch (i) {
			case 0:
				label = confirmText;
				yes = 1;
				no = 5;
				break;
			case 2:
				label = ResourceLoader.getText(249);
				break;
			case 3:
				label = ResourceLoader.getText(250);
				yes = 1;
				break;
			case 4:
				label = ResourceLoader.getText(252);
				yes = 1;
				break;
			case 5:
				label = ResourceLoader.getText(251);
				yes = 1;
				break;
			}

			screens[i] = GameMidlet.getInstance().createScreen();
			screens[i].setLayout(1, 1, 0);
			screens[i].setTitle(ResourceLoader.getText(9), null, 3);
			screens[i].addText(0, 1, label, null, 0);
			screens[i].layout(ResourceLoader.getScreenWidth(), ResourceLoader.getScreenHeight());

			// Only screens with options get soft keys; screen 2 has none, so it cannot be
			// dismissed by input.
			if (yes != -1) {
				screens[i].addButton(yes, 0);
			}
			if (no != -1) {
				screens[i].addButton(no, 1);
			}
		}
	}

	/** Forwards a key to the screen on show; while the phone Form is up there is none. */
	public static void handleKey(int key, int action) {
		if (current != null) {
			current.keyEvent(key, action);
		}
	}

	/** Paints the active menu screen. */
	public static void paint(Graphics g) {
		if (current != null) {
			current.paint(g, 0, 0);
		}
	}

	/** Forwards pointer events to the active menu screen. */
	public static void pointerPressed(int x, int y) {
		if (current != null) {
			current.pointerPressed(x, y);
		}
	}

	/**
	 * Drops all sub-flow state after completion.
	 * Safe to call multiple times.
	 */
	private static void reset() {
		// Does not clear phone or connection; connection is already nulled in the send's finally
		// block.
		ResourceLoader.reset();

		state = 0;
		screens = null;
		current = null;
		text = null;
		confirmText = null;
		sendCommand = null;
		cancelCommand = null;
		form = null;
		phoneField = null;
		listener = null;
	}

	// -- CommandListener for the phone-number form --

	public final void commandAction(Command c, Displayable d) {
		// Commands are ignored outside phase 1. Any command other than send, including cancel,
		// sets state to -1, which advance turns into MESSAGE_REJECT.
		if (state == 1) {
			if (c == sendCommand) {
				state = 2;
			} else {
				state = REJECTED;
			}
			// Re-enables the canvas that was disabled when the Form was shown.
			ResourceLoader.setCanvasEnabled(true);
		}
	}

	/** Does nothing. */
	public final void run() {
	}
}
