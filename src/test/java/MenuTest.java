/*
 * Drives the game from launch through its main menu with Phone's key presses, then checks the
 * canvas's public fields and, through Phone.get by reflection, private ones such as menuIndex,
 * subState and soundOn. Most tests start on a fresh in-memory phone at the menu, state 60. The two
 * storage tests wipe the file stores and launch twice, so the second launch must read what the
 * first wrote to record store QCS.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start, the main menu and its screens. */
public class MenuTest extends PhoneTestBase {

	@Test
	public void launchPlaysIntroAndSplashThenLoadsTheMenu() {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		// the splash is drawn once in state 100, after the intro has cleared frameCounter
		assertEquals(1, c.frameCounter);
		assertNull(c.cardFront);
		for (int i = 1; i <= 4; i++) {
			assertNotNull("sound " + i, c.sounds[i]);
		}
		// the default stored name, "player"
		assertEquals("player", c.indicesToText(c.inputLength, c.inputSequence));
		assertNotNull(c.gameBoard);
		// The help test sees subState back at 0 when it returns to state 60, so the menu starts in
		// that same sub state.
		assertEquals(0, Phone.get(c, "subState"));
	}

	@Test
	public void mainMenuCyclesItsSixEntries() {
		phone = Phone.start();
		// The six entries, 0 to 5, wrap both ways: LEFT from 0 gives 5, three RIGHTs run 0, 1, 2,
		// three more reach 5, and one more wraps to 0, all without leaving state 60.
		phone.press(Phone.LEFT);
		assertEquals(5, Phone.get(phone.canvas, "menuIndex"));
		phone.press(Phone.RIGHT, 3);
		assertEquals(2, Phone.get(phone.canvas, "menuIndex"));
		phone.press(Phone.RIGHT, 3);
		assertEquals(5, Phone.get(phone.canvas, "menuIndex"));
		phone.press(Phone.RIGHT);
		assertEquals(0, Phone.get(phone.canvas, "menuIndex"));
		assertEquals(60, phone.canvas.state);
	}

	@Test
	public void settingsChangeWithinTheirRangesAndGoBack() {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		phone.press(Phone.SELECT);
		assertEquals(150, c.state);
		phone.press(Phone.UP);
		assertEquals(0, c.selection);
		// Duration starts at 10 minutes, as BattleTest's 10 * 60000 shows, and is clamped: eleven
		// RIGHTs would make 21 but stop at 20, and sixteen LEFTs from 20 would make 4 but stop at
		// 5.
		phone.press(Phone.RIGHT, 11);
		assertEquals(20, c.durationMinutes);
		phone.press(Phone.LEFT, 16);
		assertEquals(5, c.durationMinutes);

		phone.press(Phone.DOWN);
		// Difficulty is clamped to 0..2, so three presses either way only reach an end.
		phone.press(Phone.RIGHT, 3);
		assertEquals(2, c.difficulty);
		phone.press(Phone.LEFT, 3);
		assertEquals(0, c.difficulty);

		phone.press(Phone.DOWN, 2);
		assertEquals(2, c.selection);
		phone.press(Phone.RIGHT);
		assertFalse((Boolean) Phone.get(c, "soundOn"));
		phone.press(Phone.LEFT);
		assertTrue((Boolean) Phone.get(c, "soundOn"));

		phone.press(Phone.SOFT_RIGHT);
		assertEquals(60, c.state);
	}

	@Test
	public void soundSettingIsStoredAndReadByTheNextLaunch() throws Exception {
		Phone.wipeStorage();
		phone = Phone.launchKeepingStorage().waitState(60);
		phone.press(Phone.SELECT);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.RIGHT);
		// Record 5 of QCS takes the setting at once, with no return to the menu: 0 for off here, 1
		// for on below.
		assertEquals(0, Phone.record("QCS", 5)[0]);

		// the second of the two free launches; a third would show the recharge form
		phone.quit();
		phone = Phone.launchKeepingStorage().waitState(60);
		// The second launch has read the stored 0 by the time it reaches the menu.
		assertFalse((Boolean) Phone.get(phone.canvas, "soundOn"));
		phone.press(Phone.SELECT);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.LEFT);
		assertEquals(1, Phone.record("QCS", 5)[0]);
	}

	@Test
	public void enteredNameIsStoredAndReadByTheNextLaunch() throws Exception {
		Phone.wipeStorage();
		phone = Phone.launchKeepingStorage().waitState(60);
		QcsGameCanvas c = phone.canvas;
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		// Menu entry 1 opens name entry, state 95.
		assertEquals(95, c.state);

		// "player" is deleted one character at a time
		phone.press(Phone.SOFT_RIGHT, 6);
		assertEquals(0, c.inputLength);
		// d (3), then down a row to n (13); a name holds at most 8
		phone.press(Phone.RIGHT, 3);
		phone.press(Phone.SOFT_LEFT);
		// DOWN adds 10, one row of the character table: 3 becomes 13.
		phone.press(Phone.DOWN);
		assertEquals(13, c.selection);
		// The d plus seven n's fill the eight places, so the eighth press finds the name full.
		phone.press(Phone.SOFT_LEFT, 8);
		assertEquals("dnnnnnnn", c.indicesToText(c.inputLength, c.inputSequence));
		// a left soft key on a full name moves the cursor to OK, which stores the name
		assertEquals(c.charTable.length, c.selection);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(60, c.state);
		// The record is the length, 8, then each character's table index: d is 3, n is 13.
		byte[] stored = { 8, 3, 13, 13, 13, 13, 13, 13, 13 };
		assertArrayEquals(stored, Phone.record("QCS", 1));

		// an empty name keeps the stored one
		phone.press(Phone.SELECT);
		// Eight deletions empty the name, so SELECT submits an empty one, and the state still
		// returns to 60.
		phone.press(Phone.SOFT_RIGHT, 8);
		phone.press(Phone.SELECT);
		assertEquals(60, c.state);
		assertArrayEquals(stored, Phone.record("QCS", 1));

		phone.quit();
		phone = Phone.launchKeepingStorage().waitState(60);
		assertEquals("dnnnnnnn",
				phone.canvas.indicesToText(phone.canvas.inputLength, phone.canvas.inputSequence));
	}

	@Test
	public void nameEqualToASecretCodeSetsItsCheatFlag() {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		phone.press(Phone.SOFT_RIGHT, 5);
		// "p" is left: one character, no code has that length
		phone.press(Phone.SELECT);
		// cheatFlags holds one byte for each of the three codes, all 0 here.
		assertArrayEquals(new byte[3], c.gameBoard.cheatFlags);

		// "i$" is the first code: i (8), $ (26)
		phone.press(Phone.SELECT);
		phone.press(Phone.SOFT_RIGHT);
		phone.press(Phone.RIGHT, 8);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN, 2);
		// From 8, two DOWNs add 20 and two LEFTs take 2: 8 + 20 - 2 = 26, the $.
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.SOFT_LEFT);
		assertEquals("i$", c.indicesToText(c.inputLength, c.inputSequence));
		phone.press(Phone.SELECT);
		assertEquals(60, c.state);
		assertArrayEquals(new byte[] { 1, 0, 0 }, c.gameBoard.cheatFlags);

		// "ia" has the length of the first code but not its characters
		phone.press(Phone.SELECT);
		phone.press(Phone.SOFT_RIGHT);
		// Deleting the $ puts the selection back at 0, so the next SOFT_LEFT adds a.
		assertEquals(0, c.selection);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SELECT);
		// A name matching no code clears the flag that the earlier name set.
		assertArrayEquals(new byte[3], c.gameBoard.cheatFlags);
	}

	@Test
	public void highScoresShowEachDifficultysTable() {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		phone.press(Phone.RIGHT, 2);
		phone.press(Phone.SELECT);
		phone.waitState(91);
		assertEquals(0, c.rankMode);
		assertEquals(1000, c.highScores[0]);
		assertEquals(100, c.highScores[9]);
		phone.press(Phone.RIGHT);
		phone.waitState(91);
		assertEquals(2000, c.highScores[0]);
		// The table selection wraps: two LEFTs from 1 give 2, whose scores run from 3000 down to
		// 300, and one RIGHT from 2 gives 0.
		phone.press(Phone.LEFT, 2);
		phone.waitState(91);
		assertEquals(2, c.selection);
		assertEquals(3000, c.highScores[0]);
		assertEquals(300, c.highScores[9]);
		phone.press(Phone.RIGHT);
		phone.waitState(91);
		assertEquals(1000, c.highScores[0]);
		phone.press(Phone.SOFT_LEFT);
		assertEquals(60, c.state);
		// Leaving the high scores drops the table, so highScores is null at the menu.
		assertNull(c.highScores);
	}

	@Test
	public void helpTurnsItsFourPages() {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		phone.press(Phone.LEFT, 3);
		phone.press(Phone.SELECT);
		assertEquals(2, Phone.get(c, "subState"));
		assertTrue(Phone.waitUntil(() -> Phone.get(c, "helpImage") != null, 1000));
		// Pages run 0 to 3 and stop at the end, so four DOWNs leave page 3; each page loads its
		// image anew, hence the wait.
		phone.press(Phone.DOWN, 4);
		assertEquals(3, c.selection);
		assertTrue(Phone.waitUntil(() -> Phone.get(c, "helpImage") != null, 1000));
		phone.press(Phone.UP);
		assertEquals(2, c.selection);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.get(c, "subState"));
		assertEquals(60, c.state);
	}

	@Test
	public void aboutShowsAndGoesBack() {
		phone = Phone.start();
		// Two LEFTs wrap to entry 4, about, shown in state 99.
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.SELECT);
		assertEquals(99, phone.canvas.state);
		phone.press(Phone.SELECT);
		assertEquals(60, phone.canvas.state);
	}

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() {
		phone = Phone.start();
		// One LEFT wraps to entry 5, exit, which the left soft key takes.
		phone.press(Phone.LEFT);
		phone.press(Phone.SOFT_LEFT);
		assertTrue(Phone.waitUntil(() -> Phone.get(phone.canvas, "thread") == null, 2000));
		// stopSounds clears the thread before the MIDlet is destroyed
		assertTrue(Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 2000));
		// With the MIDlet gone, the after-hook must not touch this phone.
		phone = null;
	}
}
