/*
 * Runs the whole MIDlet in an emulator and follows a player through it, one test per journey. Each
 * test builds a Phone from JAD property lines, starts it, and steers it with key presses, soft
 * keys, command events and menu picks. Before each check it waits on a condition over the game's
 * state: the system and screen numbers, the list items, soft key labels, private fields read by
 * name, and record store contents. Expected strings are looked up by text id wherever the language
 * may differ. The @After method stops the phone each test started, even when an assertion fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test per job of ../shared/JOBS.md, each a player's path through the running game. */
public class JobsTest {

	/**
	 * Assigned at the start of each test.
	 */
	Phone p;

	@After
	public void stop() throws Exception {
		// Null when a test throws before p is assigned.
		if (p != null) {
			p.stop();
		}
	}

	@Test
	public void j01StartLoadsThenRunsTheStartSequence() throws Exception {
		p = new Phone(Phone.TRIAL).start();
		List<Integer> stages = new ArrayList<Integer>();
		// Records each new stage value in the order seen while the system number is 0, polling
		// every 5 ms; consecutive repeats are folded, so polls 0, 0, 10, 25, 25, 100 give [0, 10,
		// 25, 100].
		while (p.sys() == 0) {
			int stage = ((int[]) p.game("DCGlobo", "ss"))[1];
			if (stages.isEmpty() || stages.get(stages.size() - 1) != stage) {
				stages.add(stage);
			}
			Thread.sleep(5);
		}
		List<Integer> all = Arrays.asList(0, 10, 25, 60, 70, 100); // the bar's stages, one a frame
		// Passes only when every stage is a known one, more than one was seen and the last is 100;
		// the loop below then requires strictly increasing order in that list, so no stage repeats
		// or goes back.
		assertTrue(stages.toString(), all.containsAll(stages) && stages.size() > 1 && stages.get(stages.size() - 1) == 100);
		for (int i = 1; i < stages.size(); i++) {
			assertTrue(stages.toString(), all.indexOf(stages.get(i - 1)) < all.indexOf(stages.get(i)));
		}
		p.until("language list", () -> p.screen() == 5);
		assertEquals(Arrays.asList("English", "Português (Brasil)"), p.items());
	}

	@Test
	public void j02TrialCountsPlaysTimesOutAndOffersTheFullVersion() throws Exception {
		// Three seconds and one play, so the first race runs out of time and the second start is
		// over the play limit.
		p = new Phone("Trial-Link: http://localhost/full", "Trial-Seconds: 3", "Trial-Plays: 1").start();
		p.at("language list", () -> p.screen() == 5);
		p.pick(0x11);
		p.at("trial screen", () -> p.sys() == 7);
		// The pc record counts starts: 1 here, 2 after the restart below.
		assertArrayEquals(new byte[] { 1 }, p.record("pc"));
		// Text 10 with {0} replaced by the play count, as ResourceLoader.format fills it.
		assertTrue(p.trialScreen(), p.trialScreen().contains(p.text(10).replace("{0}", "1")));
		p.soft(Phone.OK); // START
		p.toMenu(0);
		p.pick(43); // Full version
		p.at("buy or continue", () -> p.sys() == 7);
		assertTrue(p.trialScreen(), p.trialScreen().endsWith("[24, 5]"));
		p.soft(Phone.BACK); // continue
		p.at("main menu", () -> p.sys() == 2 && p.screen() == 0);
		p.pick(30 << 16 | 1); // Play: menus stop the clock, the screens before the race do not
		p.at("balloons", () -> p.screen() == 30);
		p.choose(0);
		p.at("tracks", () -> p.screen() == 19);
		p.choose(0);
		// Waits until the 3-second limit ends the race and the trial screen returns.
		p.until("trial time over", () -> p.sys() == 7 && p.trialScreen() != null);
		assertTrue(p.trialScreen(), p.trialScreen().contains(p.text(155)) && p.trialScreen().endsWith("[24, 6]"));
		// Starts again with the same record store, so pc becomes 2, past the play limit of 1.
		p.start(); // the next start is past the play limit
		p.at("trial screen", () -> p.sys() == 7 && p.trialScreen() != null);
		assertArrayEquals(new byte[] { 2 }, p.record("pc"));
		assertTrue(p.trialScreen(), p.trialScreen().contains(p.text(156)) && p.trialScreen().endsWith("[24, 6]"));
		// Cleared so the check below can only match a link handed on after DOWNLOAD.
		Phone.messages.clear();
		// Action 3 is the value ResourceLoader's canvas passes for a soft-key command, with 24 as
		// the command id.
		p.event(24, 3); // DOWNLOAD (the game ends, so no more frames to wait for)
		p.until("link handed to the phone", () -> Phone.messages.toString().contains("http://localhost/full"));
		p.until("notifyDestroyed", p::destroyed);
	}

	@Test
	public void j03LanguageChosenFirstAndChangedInOptions() throws Exception {
		// With 1 passed to toMenu, the texts come out in Portuguese, as the "Jogar" checks show.
		p = new Phone(Phone.TRIAL).start().toMenu(1);
		assertEquals("Jogar", p.text(76));
		assertEquals("Jogar", p.items().get(1));
		// After the first two bytes, the basic record holds an int equal to 1, the language row
		// chosen at start.
		DataInputStream basic = new DataInputStream(new ByteArrayInputStream(p.record("basic")));
		basic.skipBytes(2);
		assertEquals(1, basic.readInt());
		p.pick(2 << 16 | 1); // Options
		p.at("options", () -> p.screen() == 2);
		p.pick(6 << 16 | 1); // Language
		p.at("language list", () -> p.screen() == 6);
		p.pick(0x11); // English
		p.at("options again", () -> p.screen() == 2);
		// Picking English reloads the texts at once: text 76 and the options list both switch.
		assertEquals("Play", p.text(76));
		assertTrue(p.items().contains("Language"));
	}

	@Test
	public void j04SoundAskedFirstThenSetInOptions() throws Exception {
		// Screen -11 asks about sound, with Yes on the OK key and No on the BACK key.
		p = new Phone(Phone.TRIAL).start().to(-11, 0);
		assertEquals("Yes", p.softKey(Phone.OK));
		assertEquals("No", p.softKey(Phone.BACK));
		p.soft(Phone.OK);
		p.at("title", () -> p.screen() == -21);
		assertEquals(true, p.gs("soundEnabled"));
		assertEquals(0, p.game("GameScreen", "currentSound")); // the title music
		p.toMenu(0);
		p.pick(2 << 16 | 1); // Options
		p.at("options", () -> p.screen() == 2);
		p.pick(7); // Volume: Medium -> High
		assertEquals(2, p.gs("volumeLevel"));
		// ResourceLoader keeps volume 5, which setVolume scales by 20 to level 100 on the player's
		// VolumeControl.
		assertEquals(5, p.game("ResourceLoader", "volume"));
		p.pick(6); // Sound: on -> off
		assertEquals(false, p.gs("soundEnabled"));
		assertEquals(-1, p.game("GameScreen", "currentSound")); // music stopped
		// (no audio device here: the phone's player itself cannot be heard or checked)
	}

	@Test
	public void j05TitleMainMenuHelpAbout() throws Exception {
		// Three frames later the title is still up, so it does not advance on its own.
		p = new Phone(Phone.TRIAL).start().to(-21, 0);
		p.frames(3);
		assertEquals(-21, p.screen()); // waits for a key
		p.toMenu(0);
		List<String> menu = new ArrayList<String>();
		// Built from text ids, so the check holds in either language.
		for (int id : new int[] { 159, 76, 78, 52, 8, 9, 38, 39 }) {
			menu.add(p.text(id));
		}
		assertEquals(menu, p.items());
		assertEquals(p.text(16), p.softKey(Phone.BACK)); // Exit
		assertEquals(p.text(13), p.softKey(Phone.OK)); // Select
		p.pick(1 << 16 | 1); // Help
		p.at("help topics", () -> p.screen() == 1);
		// The regex "\\\\n" splits on a backslash followed by n, the same two-character separator
		// Screen.layout uses.
		assertEquals(Arrays.asList(p.text(106).split("\\\\n")), p.items());
		p.choose(1);
		p.at("help page", () -> p.screen() == 4);
		// The page's first wrapped line is the start of text 141.
		assertTrue(p.text(141).startsWith(p.items().get(0))); // (no shipped page outgrows this screen)
		p.soft(Phone.BACK);
		p.at("help topics", () -> p.screen() == 1);
		p.soft(Phone.BACK);
		p.at("main menu", () -> p.screen() == 0);
		p.pick(3); // About
		p.at("about page", () -> p.screen() == 4);
		assertEquals("Balloon Race", p.items().get(0));
	}

	@Test
	public void j06RaceToTheFinish() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		p.pick(30 << 16 | 1); // Play
		p.at("balloons", () -> p.screen() == 30);
		assertEquals(Arrays.asList(27, 30, 30, 30, 30), p.commands()); // the others need points
		p.choose(0);
		p.at("tracks", () -> p.screen() == 19);
		assertEquals(Arrays.asList(47, 29, 29, 29, 29, 29, 29, 29, 29), p.commands()); // only the first is open
		p.choose(0);
		p.at("press a key", () -> p.screen() == -46);
		p.key(Phone.FIRE);
		p.at("race", () -> p.screen() == -42);
		// Action 0 is a key press and 1 its release, as ResourceLoader's canvas passes them.
		p.event(Phone.FIRE, 0); // boost all the way
		p.until("finish", () -> (Boolean) p.gs("waitingForKey"));
		p.event(Phone.FIRE, 1);
		p.frames(2);
		p.key(Phone.FIRE); // past the finish
		p.at("next track announced", () -> p.screen() == 31);
		p.soft(Phone.OK);
		p.at("standings", () -> p.screen() == 24);
		int points = (Integer) p.gs("bonusTotal");
		assertTrue(points > 0);
		assertTrue(p.items().toString(), p.items().contains(p.text(65) + ": " + points));
		// Matches the player's standings row, such as "[1.name: points," or " 2.name: points,"
		// with text 57 as the name.
		assertTrue(p.items().toString().matches(".*[\\[ ]\\d\\." + p.text(57) + ": " + points + ",.*")); // the player's row
		assertEquals(9, (Integer) p.gs("levelFlags") & 9); // the second track is open
		assertTrue(((int[]) p.gs("bestTimes"))[0] < 0x96000);
		assertTrue(((int[]) p.gs("bestRanks"))[0] > 0);
		// ByteBuffer reads big-endian, so the globo record holds the points as 4 bytes from offset
		// 1.
		assertEquals(points, ByteBuffer.wrap(p.record("globo")).getInt(1));
	}

	@Test
	public void j07PauseByKeyOrInterruption() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		p.race();
		// A pause followed by a start brings the game back on the pause menu.
		MIDletBridge.getMIDletAccess().pauseApp(); // a call comes in
		MIDletBridge.getMIDletAccess().startApp();
		p.at("pause menu", () -> p.screen() == 3);
		assertEquals(Arrays.asList(p.text(29), p.text(30).split("\\\\n")[0], p.text(38), p.text(40), p.text(41)),
				p.items());
		p.pick(11); // Resume
		p.at("race", () -> p.screen() == -42);
		p.soft(Phone.BACK); // Pause
		p.at("pause menu", () -> p.screen() == 3);
		assertTrue(p.shows(0xFFF594)); // the list's highlighted row
		p.pick(13); // Quit race
		p.at("confirm", () -> p.screen() == 107);
		assertFalse(p.shows(0xFFF594)); // the window is painted over the list, not under it
		p.soft(Phone.OK);
		p.at("track list", () -> p.screen() == 19);
	}

	@Test
	public void j08RecordsRankThePlayersPoints() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		p.record("globo", 1, 2000); // points: between the 4th (2450) and 5th (1910) score
		// A new start reads the record written just above.
		p.start().toMenu(0);
		p.pick(33 << 16 | 1); // Records
		p.at("records", () -> p.screen() == 33);
		String[] names = p.text(108).split("\\\\n");
		List<String> rows = Arrays.asList((String[]) p.gs("recordNames"));
		assertEquals(20, rows.size());
		// The player's row sits at index 4, between names[3] and names[4], and is labelled
		// names[19]; playerScoreRow agrees.
		assertEquals(Arrays.asList(names[3], names[19], names[4]), rows.subList(3, 6));
		assertEquals(4, p.gs("playerScoreRow"));
		int top = (Integer) p.gs("scrollTop");
		p.key(Phone.UP);
		// UP moves the view one row up from where it opened, so it did not open at the top.
		assertEquals(top - 1, p.gs("scrollTop"));
	}

	@Test
	public void j09SettingsAndProgressSurviveARestart() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(1);
		p.pick(2 << 16 | 1); // Options
		p.at("options", () -> p.screen() == 2);
		p.pick(7); // Volume: Medium -> High
		p.soft(Phone.BACK);
		p.at("main menu", () -> p.screen() == 0);
		p.soft(Phone.BACK); // Exit, which saves
		p.at("confirm", () -> p.screen() == 103);
		p.event(Phone.OK, 3);
		p.until("notifyDestroyed", p::destroyed);
		p.record("globo", 1, 2000); // points
		// Language, volume and points all come back from the record stores.
		p.start().toMenu(1);
		assertEquals("Jogar", p.text(76));
		assertEquals(2, p.gs("volumeLevel"));
		assertEquals(2000, p.gs("bonusTotal"));
		p.pick(2 << 16 | 1); // Options
		p.at("options", () -> p.screen() == 2);
		p.pick(21); // Reset progress
		p.at("confirm", () -> p.screen() == 108);
		p.soft(Phone.OK);
		// Resetting progress writes 0 back into the points at offset 1 of globo.
		p.until("progress cleared", () -> ByteBuffer.wrap(p.record("globo")).getInt(1) == 0);
		assertEquals(0, p.gs("bonusTotal"));
	}

	@Test
	public void j10ExitAsksThenEndsTheMidlet() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		p.soft(Phone.BACK); // Exit
		p.at("confirm", () -> p.screen() == 103);
		// On this confirm the BACK key means No and returns to the menu.
		p.soft(Phone.BACK); // No
		p.at("main menu", () -> p.screen() == 0);
		p.soft(Phone.BACK);
		p.at("confirm", () -> p.screen() == 103);
		p.event(Phone.OK, 3); // Yes
		p.until("notifyDestroyed", p::destroyed);
	}

	@Test
	public void j11TellAFriendBySms() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		// The send writes to the file this property names; deleting it first leaves only this
		// test's messages in it.
		File outbox = new File(System.getProperty("sms.outbox"));
		outbox.delete();
		p.pick(41);
		p.at("confirm", () -> p.sys() == 3 && sms() != null);
		assertTrue(sms(), sms().contains(p.text(247)));
		p.soft(Phone.OK);
		p.submit(p.form(), "", Command.SCREEN); // Send, no number
		p.at("number missing", () -> sms() != null && sms().contains(p.text(251)));
		p.soft(Phone.OK);
		p.submit(p.form(), "5551234", Command.SCREEN);
		p.at("sent", () -> sms() != null && sms().contains(p.text(250)));
		assertEquals("sms://5551234\t" + p.text(113) + "\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
		p.soft(Phone.OK);
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		p.pick(41);
		p.at("confirm", () -> p.sys() == 3 && sms() != null);
		p.soft(Phone.OK);
		// An outbox path inside a directory that does not exist makes the write fail and shows
		// text 252; finally restores the path even when the wait fails.
		System.setProperty("sms.outbox", "/no/such/dir/outbox.txt");
		try {
			p.submit(p.form(), "5551234", Command.SCREEN);
			p.at("failed", () -> sms() != null && sms().contains(p.text(252)));
		} finally {
			System.setProperty("sms.outbox", outbox.getPath());
		}
		p.soft(Phone.OK);
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		p.pick(41);
		p.at("confirm", () -> p.sys() == 3 && sms() != null);
		p.soft(Phone.OK);
		p.submit(p.form(), "5551234", Command.BACK); // Cancel
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		// Only the first successful send added a line; the empty number, the failed write and the
		// cancel added none.
		assertEquals(1, Files.readAllLines(outbox.toPath()).size());
	}

	String sms() throws Exception {
		// The text of SmsComposer's current screen, null while none is shown.
		return Phone.screen(p.game("SmsComposer", "current"));
	}

	@Test
	public void j12MoreGamesListHandsOnTheLink() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		p.pick(40);
		p.at("more games", () -> p.sys() == 5);
		assertEquals(Arrays.asList(p.text(126), p.text(127), p.text(128), p.text(8)),
				Arrays.asList((String[]) p.game("MenuScreen", "names")));
		// Text 15 is the label MenuScreen.update puts on its back key.
		assertEquals(p.text(15), p.softKey(Phone.BACK));
		p.soft(Phone.BACK);
		p.at("back in the game", () -> p.sys() == 2 && p.screen() == 0);
		p.pick(40);
		p.at("more games", () -> p.sys() == 5);
		// DOWN moves the cursor from 0 to 1, so FIRE hands on links[1], the second line of data
		// resource 5.
		p.key(Phone.DOWN);
		Phone.messages.clear();
		p.event(Phone.FIRE, 0);
		p.until("link handed to the phone",
				() -> Phone.messages.toString().contains("http://localhost/games/cloud-hopper"));
		// After handing on the link the MIDlet ends.
		p.until("notifyDestroyed", p::destroyed);
	}

	@Test
	public void j13CheatsUnlockAllAndWinRace() throws Exception {
		p = new Phone(Phone.TRIAL).start().toMenu(0);
		// This key sequence on the main menu adds the cheats item, text 121.
		for (char key : "468247".toCharArray()) {
			p.key(key);
		}
		p.at("cheats item", () -> p.items().contains(p.text(121)));
		p.pick(34 << 16 | 1);
		p.at("cheats", () -> p.screen() == 34);
		p.pick(48); // Unlock All
		p.soft(Phone.BACK);
		p.at("main menu", () -> p.screen() == 0);
		p.pick(30 << 16 | 1); // Play
		p.at("balloons", () -> p.screen() == 30);
		// Every balloon and track now shows the command the open ones had in the race test.
		assertEquals(Arrays.asList(27, 27, 27, 27, 27), p.commands());
		p.choose(0);
		p.at("tracks", () -> p.screen() == 19);
		assertEquals(Arrays.asList(47, 47, 47, 47, 47, 47, 47, 47, 47), p.commands());
		p.choose(0);
		p.at("press a key", () -> p.screen() == -46);
		p.key(Phone.FIRE);
		p.at("race", () -> p.screen() == -42);
		p.soft(Phone.BACK); // Pause
		p.at("pause menu", () -> p.screen() == 3);
		p.pick(35 << 16 | 1); // CHEATS
		p.at("cheats", () -> p.screen() == 35);
		p.pick(49); // Win Race
		p.soft(Phone.BACK);
		p.at("pause menu", () -> p.screen() == 3);
		p.pick(11); // Resume
		p.until("finish", () -> (Boolean) p.gs("waitingForKey"));
		assertEquals(0, p.gs("finalPlace")); // first place
		p.key(Phone.FIRE);
		p.at("results", () -> p.screen() == 31 || p.screen() == 24);
		assertEquals(0, ByteBuffer.wrap(p.record("globo")).getInt(1)); // nothing saved
	}
}
