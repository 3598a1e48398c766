/*
 * The platform layer every class calls: it owns the game's Canvas and its soft-key Commands,
 * reads texts, images and data from the JAR, records from the record store and properties from
 * the JAD, plays sound through the phone's media player and holds the one TrialManager that
 * serves as the platform timer. Texts live in /t/<code>.txt (one "id=text" per line) with the
 * language table /t/lang.txt; every other resource is /r/<id>.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class ResourceLoader {

	private static GameMidlet midlet;
	private static View canvas;
	private static Image buffer;
	private static boolean canvasEnabled;
	private static int phase = 2;
	// set by repaint: only a paint the game loop asks for runs the game's paint, so one the phone
	// makes by itself (say, for a new soft key) cannot run in the middle of an update
	private static boolean paintDue;

	private static Hashtable texts;
	private static String[][] languages;

	// soft keys by command id: the text id and type they were registered with, and the shown one
	private static final int COMMANDS = 32;
	private static final int[] commandText = new int[COMMANDS];
	private static final String[] commandLong = new String[COMMANDS];
	private static final int[] commandType = new int[COMMANDS];
	private static final Command[] shown = new Command[COMMANDS];

	private static Player player;
	private static int volume = 5;
	private static TrialManager timer;
	private static boolean caching;
	private static boolean active;

	// ----------------------------------------------------------------
	// LIFECYCLE
	// ----------------------------------------------------------------

	public static void setMidlet(GameMidlet m) {
		midlet = m;
	}

	public static void initialize() {
		if (canvas == null) {
			canvas = new View();
			canvas.setCommandListener(canvas);
		}
		if (canvasEnabled) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static void setCanvasEnabled(boolean enabled) {
		canvasEnabled = enabled;
		if (enabled && canvas != null) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
	}

	public static void setPhase(int p) {
		phase = p;
	}

	public static void repaint() {
		paintDue = true;
		if (canvas != null) {
			canvas.repaint();
		}
	}

	public static void endFrame() {
		if (canvas != null) {
			canvas.serviceRepaints();
		}
	}

	/** Paints now: the screen drawn before this call is on the display when it returns. */
	public static void flushCache() {
		repaint();
		endFrame();
	}

	public static void suspend() {
		stop();
	}

	public static void halt() {
		stop();
		phase = 0;
	}

	public static void shutdown() {
		stop();
	}

	public static TrialManager getTimer() {
		if (timer == null) {
			timer = new TrialManager();
		}
		return timer;
	}

	public static TrialManager createTrialManager() {
		return getTimer();
	}

	public static void setCaching(boolean on) {
		caching = on;
	}

	public static void setActive(boolean on) {
		active = on;
	}

	public static void initGroup(int group) {
	}

	public static void loadGroup(int group) {
	}

	// ----------------------------------------------------------------
	// SCREEN AND KEYS
	// ----------------------------------------------------------------

	public static int getScreenWidth() {
		return canvas.getWidth();
	}

	public static int getScreenHeight() {
		return canvas.getHeight();
	}

	/** The soft keys are Commands outside the Canvas, so no strip of it is theirs. */
	public static int getBottomHeight() {
		return 0;
	}

	public static int getGameAction(int key) {
		try {
			switch (canvas.getGameAction(key)) {
			case Canvas.UP:
				return 50;
			case Canvas.DOWN:
				return 56;
			case Canvas.LEFT:
				return 52;
			case Canvas.RIGHT:
				return 54;
			case Canvas.FIRE:
				return 53;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	/** Defines soft key id (it is shown by storeString); type 0 is a screen command. */
	public static void registerCommand(int id, int textId, String longLabel, int type) {
		commandText[id] = textId;
		commandLong[id] = longLabel;
		commandType[id] = type == 0 ? Command.SCREEN : type;
	}

	public static void release(int id) {
		clearSlot(id, 0);
		commandText[id] = 0;
		commandLong[id] = null;
		commandType[id] = 0;
	}

	public static void clearSlot(int id, int unused) {
		if (shown[id] != null) {
			if (canvas != null) {
				canvas.removeCommand(shown[id]);
			}
			shown[id] = null;
		}
	}

	/** Shows soft key id with label, or its registered text when label is null; " " keeps it hidden. */
	public static void storeString(int id, String label) {
		clearSlot(id, 0);
		if (label == null) {
			label = getText(commandText[id]);
		}
		if (label.trim().length() == 0 || canvas == null) {
			return;
		}
		shown[id] = new Command(label, commandLong[id], commandType[id] == 0 ? Command.SCREEN : commandType[id], 1);
		canvas.addCommand(shown[id]);
	}

	public static void reset() {
		for (int id = 0; id < COMMANDS; id++) {
			clearSlot(id, 0);
		}
	}

	// ----------------------------------------------------------------
	// TEXTS
	// ----------------------------------------------------------------

	public static String getText(int id) {
		if (texts == null) {
			setLanguage(0);
		}
		String text = (String) texts.get(new Integer(id));
		return text == null ? "" : text;
	}

	public static String format(String pattern, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String key = "{" + i + "}";
			int at = pattern.indexOf(key);
			if (at >= 0) {
				pattern = pattern.substring(0, at) + args[i] + pattern.substring(at + key.length());
			}
		}
		return pattern;
	}

	/** Rows {name, right-key label}, one per language. */
	public static String[][] loadTable() {
		if (languages == null) {
			String[] rows = readLines("/t/lang.txt");
			languages = new String[rows.length][];
			for (int i = 0; i < rows.length; i++) {
				languages[i] = split(rows[i], '|');
			}
		}
		String[][] table = new String[languages.length][];
		for (int i = 0; i < table.length; i++) {
			table[i] = new String[] { languages[i][1], languages[i][2] };
		}
		return table;
	}

	public static void setLanguage(int row) {
		loadTable();
		texts = new Hashtable();
		String[] lines = readLines("/t/" + languages[row][0] + ".txt");
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0 && lines[i].charAt(0) != '#') {
				texts.put(Integer.valueOf(lines[i].substring(0, eq).trim()), lines[i].substring(eq + 1));
			}
		}
	}

	/** The non-blank lines of a UTF-8 resource, "#" comments left out. */
	static String[] readLines(String name) {
		Vector lines = new Vector();
		try {
			String all = new String(read(name), "UTF-8");
			String[] raw = split(all, '\n');
			for (int i = 0; i < raw.length; i++) {
				String line = raw[i].endsWith("\r") ? raw[i].substring(0, raw[i].length() - 1) : raw[i];
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					lines.addElement(line);
				}
			}
		} catch (Exception e) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static String[] split(String s, char c) {
		Vector parts = new Vector();
		int from = 0;
		int at;
		while ((at = s.indexOf(c, from)) >= 0) {
			parts.addElement(s.substring(from, at));
			from = at + 1;
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// ----------------------------------------------------------------
	// RESOURCES, RECORDS, PROPERTIES
	// ----------------------------------------------------------------

	/** The bytes of resource id, a new array on every call, or null. */
	public static byte[] loadResource(int id) {
		if (id < 0) {
			return null;
		}
		return read("/r/" + id);
	}

	public static Image loadImage(int id) {
		byte[] data = loadResource(id);
		if (data == null) {
			return null;
		}
		try {
			return Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] read(String name) {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	/** Record 1 of store name, or null. */
	public static byte[] loadRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** No language is preset by the phone, so the first start asks for one. */
	public static byte[] loadRecord(int id) {
		return null;
	}

	public static void saveRecord(String name, byte[] data, int length) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, length);
				} else {
					store.setRecord(1, data, 0, length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static String getProperty(int n) {
		switch (n) {
		case 10:
			return midlet.getAppProperty("Trial-Link");
		case 11:
			return midlet.getAppProperty("Trial-Seconds");
		case 12:
			return midlet.getAppProperty("Trial-Plays");
		}
		return null;
	}

	// ----------------------------------------------------------------
	// SOUND
	// ----------------------------------------------------------------

	public static void play(int id, int loops) throws Exception {
		stop();
		player = Manager.createPlayer(ResourceLoader.class.getResourceAsStream("/r/" + id), "audio/midi");
		player.realize();
		player.setLoopCount(loops);
		setVolume(volume);
		player.start();
	}

	public static void setVolume(int v) {
		volume = v;
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(v * 20);
			}
		}
	}

	public static void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// ----------------------------------------------------------------
	// THE CANVAS
	// ----------------------------------------------------------------

	private static final class View extends Canvas implements CommandListener {

		protected void paint(Graphics g) {
			if (!canvasEnabled || phase == 0) {
				return;
			}
			if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
				buffer = Image.createImage(getWidth(), getHeight());
			}
			// the game redraws only what changed, so it paints into the kept buffer
			if (paintDue) {
				paintDue = false;
				midlet.paint(buffer.getGraphics());
			}
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		protected void keyPressed(int key) {
			midlet.keyEvent(key, 0);
		}

		protected void keyReleased(int key) {
			midlet.keyEvent(key, 1);
		}

		public void commandAction(Command c, Displayable d) {
			for (int id = 0; id < COMMANDS; id++) {
				if (shown[id] == c) {
					midlet.keyEvent(id, 3);
					return;
				}
			}
		}
	}
}
