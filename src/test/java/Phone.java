import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The game in MicroEmulator's headless device, started as the README's start command does: the
 * MIDlet's own class loader (fresh statics on every start) and the attributes of a JAD. Keys go
 * through DCGlobo.keyEvent between frames of the game's own loop; state is read back by reflection.
 */
class Phone {
	static final int UP = -1, DOWN = -2, FIRE = -5, OK = 1, BACK = 5;
	static final String[] TRIAL = { "Trial-Link: http://localhost/full", "Trial-Seconds: 300", "Trial-Plays: 5" };
	/** What the device was asked to show or do (platformRequest URLs among them). */
	static final List<String> messages = new Vector<String>();
	static {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				messages.add(text);
			}
		});
	}

	final Common emu;
	Object midlet;

	Phone(String... jad) throws Exception {
		File file = new File("target/test-" + System.nanoTime() + ".jad");
		StringBuilder b = new StringBuilder("MIDlet-1: DC Globo, , DCGlobo\nMIDlet-Name: DC Globo\n"
				+ "MIDlet-Vendor: DC Globo Team\nMIDlet-Version: 1.0.0\n");
		for (String line : jad) {
			b.append(line).append('\n');
		}
		FileOutputStream out = new FileOutputStream(file);
		out.write(b.toString().getBytes("UTF-8"));
		out.close();
		file.deleteOnExit();
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emu = (Common) f.get(new Headless());
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false", "--appclassloader", "strict",
				"--propertiesjad", file.getPath(), "DCGlobo"));
		emu.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
				J2SEDevice.class);
	}

	/** Starts the suite (again): the emulator first destroys the MIDlet still running. */
	Phone start() throws Exception {
		emu.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		until("game loop running", () -> game("GameScreen", "instance") != null);
		return this;
	}

	void stop() throws Exception {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		if (access != null) {
			access.destroyApp(true);
		}
	}

	/** The MIDlet has called notifyDestroyed and its loop thread has ended. */
	boolean destroyed() throws Exception {
		return (Boolean) field(midlet, MIDlet.class, "destroyed") && !((Thread) game("GameMidlet", "worker")).isAlive();
	}

	// ---- reading the game ----

	Class<?> cls(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Object field(Object target, Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object field(Object target, String name) throws Exception {
		return field(target, target.getClass(), name);
	}

	/** A static field of a game class. */
	Object game(String cls, String name) throws Exception {
		return field(null, cls(cls), name);
	}

	/** A field of the running GameScreen. */
	/** The command of each item in the open menu. */
	List<Integer> commands() throws Exception {
		List<Integer> commands = new ArrayList<Integer>();
		for (int[] item : (int[][]) gs("itemData")) {
			commands.add(item[1]);
		}
		return commands;
	}

	Object gs(String name) throws Exception {
		Object gs = game("GameScreen", "instance");
		return field(gs, gs.getClass(), name);
	}

	int sys() throws Exception {
		return (Integer) game("DCGlobo", "sys_state");
	}

	/**
	 * -sequenceStep while the sequence runs (its step 0 as Integer.MIN_VALUE, so it is not the main
	 * menu), menuId while a menu is open, 100 + dialogId in a message box.
	 */
	int screen() throws Exception {
		int mode = (Integer) game("GameScreen", "runMode");
		int step = (Integer) gs("sequenceStep");
		return mode == 0 ? (step == 0 ? Integer.MIN_VALUE : -step) : mode == 1 ? (Integer) gs("menuId") : 100 + (Integer) gs("dialogId");
	}

	Object call(Class<?> c, Object target, String name, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				// a method handle: Method.invoke would soon define an accessor class in the MIDlet's
				// class loader, which cannot see the JDK's internal classes
				m.setAccessible(true);
				MethodHandle h = MethodHandles.lookup().unreflect(m);
				List<Object> all = new ArrayList<Object>(Arrays.asList(args));
				if (target != null) {
					all.add(0, target);
				}
				try {
					return h.invokeWithArguments(all);
				} catch (Throwable t) {
					throw t instanceof Exception ? (Exception) t : new RuntimeException(t);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	String text(int id) throws Exception {
		return (String) call(cls("ResourceLoader"), null, "getText", id);
	}

	/** Record 1 of a record store of the running suite, or null. */
	byte[] record(String name) throws Exception {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getRecord(1);
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	// ---- driving it ----

	/** Waits for n passes of the game loop to begin. */
	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			final Object start = field(midlet, "frameIndex");
			until("next frame", () -> !field(midlet, "frameIndex").equals(start));
		}
	}

	void until(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	/** Waits for a state, then for one more whole pass of the loop, so the state is set up. */
	void at(String what, Callable<Boolean> done) throws Exception {
		until(what, done);
		frames(1);
		asleep();
	}

	/** Waits for the loop to sleep between frames: the frame's update has ended. */
	void asleep() throws Exception {
		Thread worker = (Thread) game("GameMidlet", "worker");
		until("the loop to sleep", () -> worker.getState() == Thread.State.TIMED_WAITING);
	}

	/**
	 * A key event, sent while the loop sleeps between frames: GameScreen.update copies, then clears
	 * the key fields, so an event landing between the two would be lost.
	 */
	void event(int key, int action) throws Exception {
		asleep();
		call(cls("DCGlobo"), midlet, "keyEvent", key, action);
	}

	/** Presses and releases a phone key, each held for a whole frame. */
	void key(int key) throws Exception {
		event(key, 0);
		frames(2);
		event(key, 1);
		frames(2);
	}

	/** A soft-key command. */
	void soft(int command) throws Exception {
		event(command, 3);
		frames(2);
	}

	/** Moves the open list's cursor to the item running command, and selects it. */
	void pick(int command) throws Exception {
		int[][] items = (int[][]) gs("itemData");
		int row = 0;
		while (items[row][1] != command) {
			row++;
		}
		choose(row);
	}

	/** Moves the open list's cursor to row, and selects it. */
	void choose(int row) throws Exception {
		while (cursor() != row) {
			key(cursor() < row ? DOWN : UP);
		}
		key(FIRE);
	}

	int cursor() throws Exception {
		return (Integer) game("GameScreen", "cursor");
	}

	/** From a start to the main menu, answering what comes: language list, trial START, sound No, title. */
	Phone toMenu(int language) throws Exception {
		return to(0, language);
	}

	/**
	 * From a start on to the given screen (see screen()), answering the start screens before it;
	 * a screen that has moved on since the wait is read again, never answered.
	 */
	Phone to(int target, int language) throws Exception {
		for (;;) {
			at("a start screen", () -> sys() == 7 || sys() == 2 && (screen() == 5 || screen() == -11
					|| screen() == -21 || screen() == 0));
			int sys = sys(), screen = screen();
			if (sys == 2 && screen == target) {
				return this;
			} else if (sys == 7) {
				soft(OK);
			} else if (sys == 2 && screen == 5) {
				pick(0x11 | language << 16);
			} else if (sys == 2 && screen == -11) {
				soft(BACK);
			} else if (sys == 2 && screen == -21) {
				key(FIRE);
			}
		}
	}

	/** The open list's labels. */
	List<String> items() throws Exception {
		String[][] levels = (String[][]) gs("itemTexts");
		int[][] data = (int[][]) gs("itemData");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < levels.length; i++) {
			items.add(levels[i][data[i][2]]);
		}
		return items;
	}

	/** Whether the screen as the game last drew it (the canvas's kept buffer) shows an RGB colour. */
	boolean shows(int rgb) throws Exception {
		Image buffer = (Image) game("ResourceLoader", "buffer");
		int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
		buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
		return Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xFFFFFF) == rgb);
	}

	/** The label of the soft key the game shows for command id, or null. */
	String softKey(int id) throws Exception {
		Command c = ((Command[]) game("ResourceLoader", "shown"))[id];
		return c == null ? null : c.getLabel();
	}

	/** A Screen (trial, SMS) as "[its texts] [its buttons' command ids]", or null. */
	static String screen(Object screen) throws Exception {
		return screen == null ? null : field(screen, "blocks") + " " + Arrays.toString((int[]) field(screen, "buttons"));
	}

	String trialScreen() throws Exception {
		return screen(field(game("DCGlobo", "trialManager"), "currentScreen"));
	}

	/** Starts a race on the first track with the first balloon, from the main menu. */
	void race() throws Exception {
		pick(30 << 16 | 1); // Play
		at("balloons", () -> screen() == 30);
		choose(0);
		at("tracks", () -> screen() == 19);
		choose(0);
		at("press a key", () -> screen() == -46);
		key(FIRE);
		at("race", () -> screen() == -42);
	}

	/** The Form on show, once the canvas has given way to it. */
	Form form() throws Exception {
		until("a form", () -> Display.getDisplay((MIDlet) midlet).getCurrent() instanceof Form);
		return (Form) Display.getDisplay((MIDlet) midlet).getCurrent();
	}

	/** Fills the form's first text field and fires its command of the given type. */
	void submit(Form form, String text, int type) throws Exception {
		((TextField) form.get(0)).setString(text);
		for (Object c : (Vector<?>) call(Displayable.class, form, "getCommands")) {
			if (((Command) c).getCommandType() == type) {
				((CommandListener) call(Displayable.class, form, "getCommandListener")).commandAction((Command) c, form);
			}
		}
	}

	/** Writes an int into record 1 of a record store, at a byte offset. */
	void record(String name, int at, int value) throws Exception {
		byte[] data = record(name);
		ByteBuffer.wrap(data).putInt(at, value);
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();
	}
}
