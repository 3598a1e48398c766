import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, by group: the game's own methods run on the live game between frames. */
public class RulesTest {

	Phone p;
	Class<?> G;

	static final String OUTBOX = System.getProperty("sms.outbox");

	@After
	public void stop() throws Exception {
		System.setProperty("sms.outbox", OUTBOX);
		if (p != null) {
			p.stop();
		}
	}

	void menu() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		G = p.cls("GameScreen");
	}

	/** A GameScreen method, on the live instance unless static. */
	Object run(String name, Object... args) throws Exception {
		for (Method m : G.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return p.call(G, Modifier.isStatic(m.getModifiers()) ? null : p.game("GameScreen", "instance"), name, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	Object st(String name) throws Exception {
		return p.game("GameScreen", name);
	}

	void set(String name, Object value) throws Exception {
		Field f = G.getDeclaredField(name);
		f.setAccessible(true);
		f.set(p.game("GameScreen", "instance"), value);
	}

	// ---- (1) slots and the physics step ----

	int spawn(int x, int y, int type, int flags) throws Exception {
		return (Integer) run("spawnSlot", x, y, type, 0, flags);
	}

	@Test
	public void slotsGoFreeFirstThenToTheLastOfLowerThenEqualPriority() throws Exception {
		menu();
		run("resetSlots");
		run("initEntities", 3);
		int[] t = (int[]) st("entityTable");
		boolean[] used = (boolean[]) st("physicsUsed");
		for (int s = 0; s < 3; s++) {
			assertEquals(Arrays.asList(1, -1), Arrays.asList(t[s * 10], t[s * 10 + 8])); // free, no physics entry
		}
		assertEquals(0, spawn(1000, 2000, 0, 3)); // a car: priority 1000
		assertEquals(1, spawn(0, 0, 5, 8)); // priority 10
		assertEquals(2, spawn(0, 0, 3, 16)); // a particle: priority 1
		assertArrayEquals(new int[] { 1000, 2000 }, ((int[][]) st("physicsPos"))[t[8]]);
		assertEquals(((int[]) st("typeMass"))[0], ((int[]) st("physicsMass"))[t[8]]); // its mass
		assertEquals(0, t[25]); // flag 16 goes once a physics entry is had
		int entry = t[28];
		assertEquals(2, spawn(0, 0, 7, 8)); // full: priority 60 takes the last slot below it
		assertEquals(entry, t[28]); // whose physics entry was freed for it
		assertEquals(-1, spawn(0, 0, 2, 16)); // none below or equal to priority 1
		assertEquals(-1, run("spawnParticle", 6, 0, 0, 16)); // so no spark either, and nothing written
		assertEquals(1, spawn(0, 0, 6, 8)); // priority 10 takes its equal
		assertEquals(3, count(used));
		Arrays.fill(used, true); // no physics entry left: the slot keeps index -1 and flag 16
		run("initEntities", 1);
		t = (int[]) st("entityTable");
		assertEquals(0, spawn(0, 0, 3, 16));
		assertEquals(Arrays.asList(-1, 16), Arrays.asList(t[8], t[5]));
		run("resetSlots");
		assertEquals(0, count(used));
	}

	static int count(boolean[] flags) {
		int n = 0;
		for (boolean f : flags) {
			n += f ? 1 : 0;
		}
		return n;
	}

	@Test
	public void physicsStepCarriesTheMoveAndAppliesForceAndAccelerationOnce() throws Exception {
		menu();
		run("resetSlots");
		int e = (Integer) run("allocSlot", new int[] { 1000, 2000 }, new int[] { 0, 0 }, 2048); // mass 2
		int[][] pos = (int[][]) st("physicsPos");
		pos[63][0] = pos[63][1] = 5; // a free entry
		run("stepSlots", 1024, 1024);
		assertArrayEquals(new int[] { 1000, 2000 }, pos[e]); // at rest
		run("applyForce", e, new int[] { 100, -50 }, 1024);
		run("stepSlots", 512, 1024);
		assertArrayEquals(new int[] { 1200, 1900 }, pos[e]); // force x mass
		assertArrayEquals(new int[] { 400, -200 }, ((int[][]) st("physicsVel"))[e]); // speed: move / time
		run("stepSlots", 1024, 1024);
		assertArrayEquals(new int[] { 1400, 1800 }, pos[e]); // the move carries on
		run("addAccel", e, new int[] { 10, 0 });
		run("stepSlots", 1024, 512);
		assertArrayEquals(new int[] { 1610, 1700 }, pos[e]); // + acceleration x mass x drag
		run("stepSlots", 1024, 512);
		assertArrayEquals(new int[] { 1820, 1600 }, pos[e]); // the acceleration was used up
		assertArrayEquals(new int[] { 5, 5 }, pos[63]); // free entries stand still
	}

	// ---- (2) standings and points, (3) unlocking ----

	/** Holds the race in the pause menu; its loop stands still while the game's own methods run. */
	void pause() throws Exception {
		p.soft(Phone.BACK);
		p.at("pause menu", () -> p.screen() == 3);
	}

	@Test
	public void aThirdPlaceScoresAThirdOfTheTrackPointsAndOpensTheRacerItsPointsReach() throws Exception {
		menu();
		set("bonusTotal", 28); // 2 short of the second racer
		p.race();
		pause();
		int limit = (Integer) p.gs("finishX");
		Arrays.fill((int[]) p.gs("prevRacerProgress"), 0);
		Arrays.fill((int[]) p.gs("racerProgress"), limit + 1); // both rivals cross the line, then the player
		int e = ((int[]) st("entityTable"))[((int[]) p.gs("carSlotIndex"))[0] * 10 + 8];
		((int[][]) st("physicsPos"))[e][0] = ((int[][]) st("physicsPrevPos"))[e][0] = limit + 1;
		((int[]) p.gs("racerPlaces"))[0] = 2;
		set("eventTime", 64000); // the race clock, 1/1024 s
		run("updateCar", 0, 128);
		run("advanceFinishSequence", 3072); // the finish line
		set("finishTimer", 20480); // a key after it
		run("advanceFinishSequence", 2048); // the standings
		p.pick(11); // resume
		p.at("next track announced", () -> p.screen() == 31);
		p.soft(Phone.OK);
		p.at("standings", () -> p.screen() == 24);
		String[] names = p.text(92).split("\\\\n");
		List<String> rows = p.items();
		assertEquals(rows.toString(), Arrays.asList("1." + names[1] + ": 10", "2." + names[2] + ": 5", "3." + p.text(57) + ": 3"),
				Arrays.asList(rows.get(0), rows.get(3), rows.get(6)));
		assertEquals("   01:02:51", rows.get(7));
		assertTrue(rows.toString(), rows.contains(p.text(65) + ": 31"));
		assertEquals(31, ByteBuffer.wrap(p.record("globo")).getInt(1));
		assertEquals(1, ((int[]) p.gs("bestRanks"))[0]); // 3 - place index
		assertEquals(64000, ((int[]) p.gs("bestTimes"))[0]);
		p.until("new balloon", () -> p.screen() == 100);
		assertEquals(p.text(136), p.gs("messageTitle"));
		assertEquals(p.text(83).split("\\\\n")[1], ((String[]) p.gs("bodyLines"))[0]);
	}

	@Test
	public void racersOpenAtTheirPointsAndOnlyATopThreeFinishOpensTheNextTrack() throws Exception {
		menu();
		set("bonusTotal", 120); // exactly the third racer's
		set("levelFlags", 9); // tracks 1 and 2 open
		p.pick(30 << 16 | 1); // Play
		p.at("balloons", () -> p.screen() == 30);
		assertEquals(Arrays.asList(27, 27, 27, 30, 30), p.commands());
		assertEquals(2, p.cursor()); // on the last one open
		p.choose(2);
		p.at("tracks", () -> p.screen() == 19);
		assertEquals(Arrays.asList(47, 47, 29, 29, 29, 29, 29, 29, 29), p.commands());
		p.choose(1);
		p.at("press a key", () -> p.screen() == -46);
		p.key(Phone.FIRE);
		p.at("race", () -> p.screen() == -42);
		pause();
		int[] places = (int[]) p.gs("racerPlaces"); // track 2: four racers
		places[0] = 3; // fourth
		set("finishTimer", 0);
		run("advanceFinishSequence", 3072);
		assertEquals(true, p.gs("waitingForKey"));
		assertEquals(9, p.gs("levelFlags"));
		places[0] = 2; // third
		set("finishTimer", 0);
		run("advanceFinishSequence", 3072);
		assertEquals(9 | 16 | 64, p.gs("levelFlags")); // + a top-three mark on track 2, track 3 open
		assertEquals(true, p.gs("nextLevelOpened"));
	}

	// ---- (4) the records ----

	@Test
	public void progressAndSettingsComeBackFromTheirRecords() throws Exception {
		menu();
		set("bonusTotal", 777);
		set("levelFlags", 73);
		int[] times = (int[]) p.gs("bestTimes");
		int[] ranks = (int[]) p.gs("bestRanks");
		boolean[] open = (boolean[]) p.gs("unlocked");
		times[4] = 4321;
		ranks[4] = 2;
		open[5] = true;
		set("volumeLevel", 1);
		run("saveData");
		assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0 }, p.record("basic")); // sound off, volume, language
		p.record("basic", 1, 9 << 24); // a volume past the highest
		p.start().toMenu(0);
		assertEquals(2, p.gs("volumeLevel"));
		assertEquals(777, p.gs("bonusTotal"));
		assertEquals(73, p.gs("levelFlags"));
		assertArrayEquals(times, (int[]) p.gs("bestTimes"));
		assertArrayEquals(ranks, (int[]) p.gs("bestRanks"));
		assertTrue(Arrays.equals(open, (boolean[]) p.gs("unlocked")));
	}

	// ---- (5) texts ----

	List<String> wrap(String text, int width) throws Exception {
		return Arrays.asList((String[]) run("splitLines", text, width));
	}

	@Test(timeout = 120000)
	public void textsSplitAtBackslashNAndWrapAtSpacesWithinTheWidth() throws Exception {
		menu();
		@SuppressWarnings("unchecked")
		Hashtable<Object, Object> texts = (Hashtable<Object, Object>) p.game("ResourceLoader", "texts");
		texts.put(9001, "a\\n\\nb\\n");
		texts.put(9002, "C:\\dir\\");
		assertEquals(Arrays.asList("a", " ", "b", " "), Arrays.asList((String[]) run("splitLines", 9001)));
		assertEquals("b", run("getLine", 9001, 2));
		assertEquals(Arrays.asList("C:\\dir\\"), Arrays.asList((String[]) run("splitLines", 9002)));
		run("selectBitmapFont", 0); // the menus' font, as they select it
		assertEquals(Arrays.asList("ab ab", "ab ab", "ab"), wrap("ab ab ab ab ab", width("ab ab") + 1));
		assertEquals("Total", wrap("Total points : 120", width("Total points") + 1).get(0)); // not before ':'
		int max = width("abcd") + 1;
		List<String> cut = wrap("abcdefghijklmnop", max); // a word too long is cut where it overflows
		assertEquals("abcdefghijklmnop", String.join("", cut));
		for (int i = 0; i < cut.size(); i++) {
			assertTrue(cut.toString(), width(cut.get(i)) < max
					&& (i == cut.size() - 1 || width(cut.get(i) + cut.get(i + 1).charAt(0)) >= max));
		}
		assertEquals(Arrays.asList("W", "W"), wrap("WW", 1)); // a glyph wider than the width stands alone
	}

	int width(String text) throws Exception {
		return (Integer) run("measureWidth", text);
	}

	// ---- (6) soft keys ----

	@SuppressWarnings("unchecked")
	List<Command> commands(Displayable d) throws Exception {
		return new ArrayList<Command>((Vector<Command>) p.call(Displayable.class, d, "getCommands"));
	}

	@Test
	public void softKeysShowTheirLabelsAndThePhonesCommandsReachTheGame() throws Exception {
		menu();
		Class<?> rl = p.cls("ResourceLoader");
		Displayable canvas = (Displayable) p.game("ResourceLoader", "canvas");
		Command[] shown = (Command[]) p.game("ResourceLoader", "shown");
		assertTrue(commands(canvas).containsAll(Arrays.asList(shown[1], shown[5])) && commands(canvas).size() == 2);
		p.call(rl, null, "storeString", 7, null); // its registered label
		Command no = shown[7];
		assertEquals(p.text(17), no.getLabel());
		assertTrue(commands(canvas).contains(no));
		p.call(rl, null, "storeString", 7, " "); // kept hidden
		assertNull(shown[7]);
		assertFalse(commands(canvas).contains(no));
		p.call(rl, null, "storeString", 7, "Later");
		assertEquals(3, commands(canvas).size());
		CommandListener phone = (CommandListener) canvas;
		phone.commandAction(shown[5], canvas); // the left soft key: Exit
		p.at("confirm", () -> p.screen() == 103);
		phone.commandAction(shown[5], canvas); // No
		p.at("main menu", () -> p.screen() == 0);
		p.call(rl, null, "reset");
		assertEquals(0, commands(canvas).size());
	}

	// ---- (7) the trial ----

	@Test
	public void trialClockRunsFromStartAndPastTheLimitEndsOnTheExpiredScreen() throws Exception {
		p = new Phone(Phone.TRIAL).start();
		p.at("language list", () -> p.screen() == 5);
		p.pick(0x11);
		p.at("trial screen", () -> p.sys() == 7 && p.trialScreen() != null);
		Object trial = p.game("DCGlobo", "trialManager");
		Class<?> tm = trial.getClass();
		p.call(tm, trial, "addTime", 400000); // not started yet
		assertEquals(0, Phone.field(trial, "elapsed"));
		p.soft(Phone.OK); // START
		p.toMenu(0);
		p.call(tm, trial, "addTime", 300000 - (Integer) Phone.field(trial, "elapsed"));
		assertEquals(0, Phone.field(trial, "state")); // at the limit, not past it
		p.call(tm, trial, "addTime", 1);
		p.at("expired", () -> p.sys() == 7 && p.trialScreen() != null && p.trialScreen().contains(p.text(155)));
		assertTrue(p.trialScreen(), p.trialScreen().endsWith("[24, 6]"));
		Phone.messages.clear();
		p.event(6, 3); // EXIT
		p.until("notifyDestroyed", p::destroyed);
		assertFalse(Phone.messages.toString(), Phone.messages.toString().contains("http"));
	}

	@Test
	public void trialWithoutALinkOffersOnlyExitPastThePlayLimit() throws Exception {
		p = new Phone("Trial-Link: nolink", "Trial-Seconds: 300", "Trial-Plays: 1").start();
		p.at("language list", () -> p.screen() == 5);
		p.pick(0x11);
		p.at("trial screen", () -> p.sys() == 7 && p.trialScreen() != null);
		p.start();
		p.at("trial screen", () -> p.sys() == 7 && p.trialScreen() != null);
		assertArrayEquals(new byte[] { 2 }, p.record("pc"));
		assertTrue(p.trialScreen(), p.trialScreen().contains(p.text(156)) && p.trialScreen().contains(p.text(158))
				&& p.trialScreen().endsWith("[-1, 6]"));
		Phone.messages.clear();
		p.key(Phone.FIRE); // no START
		assertFalse(p.destroyed());
		assertEquals(7, p.sys());
		p.event(6, 3); // EXIT
		p.until("notifyDestroyed", p::destroyed);
		assertFalse(Phone.messages.toString(), Phone.messages.toString().contains("nolink"));
	}

	// ---- (8) SMS ----

	String sms() throws Exception {
		return Phone.screen(p.game("SmsComposer", "current"));
	}

	@Test
	public void smsNoAtTheQuestionOrCancelAfterAMissingNumberGivesTheGameBack() throws Exception {
		menu();
		File outbox = new File("target/rules-sms-outbox.txt");
		outbox.delete();
		System.setProperty("sms.outbox", outbox.getPath()); // (put back after)
		p.pick(41);
		p.at("question", () -> p.sys() == 3 && sms() != null);
		p.soft(Phone.BACK); // No
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		p.pick(41);
		p.at("question", () -> p.sys() == 3 && sms() != null);
		p.soft(Phone.OK);
		p.submit(p.form(), "", Command.SCREEN);
		p.at("number missing", () -> sms() != null && sms().contains(p.text(251)));
		p.soft(Phone.OK);
		p.submit(p.form(), "5551234", Command.BACK); // Cancel
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		assertSame(p.game("ResourceLoader", "canvas"), Display.getDisplay((MIDlet) p.midlet).getCurrent());
		assertEquals(p.text(16), p.softKey(Phone.BACK)); // the menu's soft keys again
		assertFalse(outbox.exists()); // nothing sent
	}
}
