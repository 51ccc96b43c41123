import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A new game from the settings screen, and what the player does in it. */
public class BattleTest extends PhoneTestBase {

	@Test
	public void newGameLoadsTheLevelAndStartsTheFirstRound() {
		phone = Phone.start();
		phone.press(Phone.SELECT);
		phone.press(Phone.SOFT_LEFT);
		BattleCanvas b = phone.canvas.gameBoard;
		phone.waitState(300);
		// the loading bar ends full
		assertEquals(95, phone.canvas.frameCounter);
		for (int i = 0; i < 10; i++) {
			assertNotNull("hud image " + i, b.hudImages[i]);
		}
		assertNotNull(b.spriteFrames[23]);
		assertNotNull(b.digitFont);
		assertNotNull(b.obstacleImages[5]);
		// the scenery piece of /data2 stands in each tile, 120 px down
		int[] pixel = new int[1];
		b.tileImages[9].getRGB(pixel, 0, 1, 35, 125, 1, 1);
		assertEquals(0x466e32, pixel[0] & 0xffffff);
		assertEquals(5, b.targets.length);
		assertEquals(1, b.cover.length);
		assertEquals(0, b.pathIndex);
		assertEquals(10 * 60000, phone.canvas.durationMs);
		assertEquals(1000, b.playerStats[Phone.MONEY]);
		assertEquals(3, b.playerStats[Phone.WEAPON]);
		assertEquals(20, b.playerStats[Phone.AMMO]);
		assertEquals(100, b.playerStats[Phone.HEALTH]);
		assertEquals(9, b.remaining);
	}

	@Test
	public void crosshairStaysInItsRangeAndTheViewScrollsRoundTheRing() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		assertTrue(phone.hold(Phone.UP, () -> b.playerStats[Phone.Y] == 27, 3000));
		phone.hold(Phone.UP, () -> false, 300);
		assertEquals(27, b.playerStats[Phone.Y]);
		assertTrue(phone.hold(Phone.DOWN, () -> b.playerStats[Phone.Y] == 173, 3000));
		phone.hold(Phone.DOWN, () -> false, 300);
		assertEquals(173, b.playerStats[Phone.Y]);

		// left of 0 is the end of the ring, and right of it 0 again; the player stays at the
		// view's centre
		assertTrue(phone.hold(Phone.LEFT, () -> b.scrollX > 440, 2000));
		assertTrue(b.scrollX > 800);
		assertEquals((b.scrollX + 88) % 880, b.playerStats[Phone.X]);
		assertTrue(phone.hold(Phone.RIGHT, () -> b.scrollX < 440, 2000));
		assertEquals((b.scrollX + 88) % 880, b.playerStats[Phone.X]);
	}

	@Test
	public void shotsSpendAmmoAndKillsPay() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		phone.aimAt(27, 30);
		phone.press(Phone.SELECT);
		// a shot into the sky costs a round and hurts no one
		assertEquals(19, b.playerStats[Phone.AMMO]);
		assertEquals(150, Phone.soldier(Phone.CLOSER)[9]);

		phone.meetTheCloser();
		phone.aimAt(160, 173);
		phone.press(Phone.SELECT);
		assertEquals(18, b.playerStats[Phone.AMMO]);
		assertEquals(125, Phone.soldier(Phone.CLOSER)[9]);
		b.playerStats[Phone.MONEY] = 15900;
		for (int i = 0; i < 10 && Phone.soldier(Phone.CLOSER)[9] > 0; i++) {
			// a press in the pistol's cooldown shoots nothing
			assertTrue(Phone.waitUntil(() -> b.playerStats[Phone.COOLDOWN] == 0, 2000));
			phone.press(57);
		}
		assertTrue(Phone.soldier(Phone.CLOSER)[9] <= 0);
		assertEquals(1, phone.canvas.kills);
		assertEquals(8, b.remaining);
		// 300 for the kill, up to the cap
		assertEquals(16000, b.playerStats[Phone.MONEY]);
	}

	@Test
	public void pistolStopsAtATargetWhereBoughtWeaponsGoThroughOnceAShot() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		// the first target stands at x 100..144, y 128..170, inside the first cover range
		phone.walkTo(122, 5);
		phone.aimAt(140, 165);
		int[] s = Phone.soldier(4);
		s[7] = b.playerStats[Phone.X];
		phone.press(Phone.SELECT);
		assertEquals(19, b.playerStats[Phone.AMMO]);
		assertEquals(100, s[9]);

		b.playerStats[Phone.MONEY] = 3000;
		phone.buy(0);
		s[7] = b.playerStats[Phone.X];
		phone.press(Phone.SELECT);
		assertEquals(29, b.playerStats[Phone.BOUGHT_AMMO]);
		assertTrue(s[9] < 100);

		// the second weapon hits once a shot, though fire is held through its recoil
		b.playerStats[Phone.MONEY] = 4000;
		phone.buy(1);
		s[7] = b.playerStats[Phone.X];
		s[9] = 1000;
		// just above the feet: 400 >> 3
		b.playerStats[Phone.Y] = s[8] - 1;
		phone.hold(Phone.SELECT, () -> false, 500);
		assertEquals(9, b.playerStats[Phone.BOUGHT_AMMO]);
		assertEquals(950, s[9]);
	}

	@Test
	public void twoSwitchesPistolKnifeAndBoughtWeaponAndTheKnifeReachesOnlyTheNear() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		phone.press(50);
		assertEquals(6, b.playerStats[Phone.WEAPON]);
		phone.press(50);
		assertEquals(3, b.playerStats[Phone.WEAPON]);

		// the knife misses the closing soldier while he is far off
		phone.press(50);
		phone.aimAt(150, 158);
		phone.press(Phone.SELECT);
		assertEquals(150, Phone.soldier(Phone.CLOSER)[9]);
		phone.meetTheCloser();
		phone.aimAt(150, 158);
		phone.press(Phone.SELECT);
		assertTrue(Phone.soldier(Phone.CLOSER)[9] <= 0);
		assertEquals(1, phone.canvas.kills);

		b.playerStats[Phone.MONEY] = 4000;
		phone.buy(1);
		assertEquals(2, b.playerStats[Phone.WEAPON]);
		phone.press(50);
		assertEquals(3, b.playerStats[Phone.WEAPON]);
		phone.press(50);
		assertEquals(6, b.playerStats[Phone.WEAPON]);
		phone.press(50);
		assertEquals(2, b.playerStats[Phone.WEAPON]);
	}

	@Test
	public void enemiesCloseInAndWearDownHealthAndArmour() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(1);
		int far = Math.abs(phone.delta(b.playerStats[Phone.X], Phone.soldier(Phone.CLOSER)[7]));
		// armour first, 1000 in the shop
		phone.buy(2);
		assertEquals(100, b.playerStats[Phone.ARMOUR]);
		assertEquals(0, b.playerStats[Phone.MONEY]);

		assertTrue(Phone.waitUntil(
				() -> Math.abs(phone.delta(b.playerStats[Phone.X], Phone.soldier(Phone.CLOSER)[7])) < far - 40, 5000));
		// among the other soldiers, whose shots armour takes part in
		phone.walkTo(440, 20);
		assertTrue(Phone.waitUntil(
				() -> b.playerStats[Phone.ARMOUR] < 100 && b.playerStats[Phone.HEALTH] < 100, 30000));
	}

	@Test
	public void shopSellsWhatIsAffordableAndItsTimeIsNotCounted() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		QcsGameCanvas c = phone.canvas;
		phone.press(51);
		assertEquals(85, c.state);
		assertEquals(0, c.selection);
		long elapsed = c.elapsedMs;

		// AK_47 costs 3000: with 1000 nothing changes
		phone.press(Phone.SOFT_LEFT);
		assertEquals(1000, b.playerStats[Phone.MONEY]);
		assertEquals(3, b.playerStats[Phone.WEAPON]);
		assertEquals(0, b.playerStats[Phone.BOUGHT]);
		phone.press(55, 2);
		assertEquals(2, c.selection);
		phone.press(57);
		assertEquals(100, b.playerStats[Phone.ARMOUR]);
		assertEquals(0, b.playerStats[Phone.MONEY]);
		// ammo costs 40
		phone.press(42);
		assertEquals(20, b.playerStats[Phone.AMMO]);

		b.playerStats[Phone.MONEY] = 8000;
		phone.press(Phone.UP, 2);
		assertEquals(0, c.selection);
		phone.press(Phone.SELECT);
		assertEquals(5000, b.playerStats[Phone.MONEY]);
		assertEquals(1, b.playerStats[Phone.WEAPON]);
		assertEquals(30, b.playerStats[Phone.BOUGHT_AMMO]);
		assertEquals(4, c.selection);
		phone.press(35);
		assertEquals(60, b.playerStats[Phone.BOUGHT_AMMO]);
		assertEquals(4940, b.playerStats[Phone.MONEY]);
		phone.press(Phone.LEFT);
		assertEquals(3, c.selection);
		phone.press(Phone.SELECT);
		assertEquals(40, b.playerStats[Phone.AMMO]);
		assertEquals(4900, b.playerStats[Phone.MONEY]);
		phone.press(Phone.RIGHT, 2);
		assertEquals(5, c.selection);
		phone.press(49);
		assertEquals(2, c.selection);
		phone.press(49);
		phone.press(Phone.SOFT_LEFT);
		// the rifle replaces the AK_47
		assertEquals(900, b.playerStats[Phone.MONEY]);
		assertEquals(2, b.playerStats[Phone.BOUGHT]);
		assertEquals(10, b.playerStats[Phone.BOUGHT_AMMO]);
		phone.press(35);
		assertEquals(20, b.playerStats[Phone.BOUGHT_AMMO]);
		assertEquals(820, b.playerStats[Phone.MONEY]);

		Phone.sleep(1500);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(300, c.state);
		Phone.sleep(300);
		assertTrue(c.elapsedMs - elapsed < 1500);
	}

	@Test
	public void pauseStopsTheMusicResumesAndQuitsToTheMenu() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		final QcsGameCanvas c = phone.canvas;
		assertTrue(Phone.waitUntil(() -> c.musicPlayer != null && c.musicPlayer.getState() == 400, 2000));
		phone.press(Phone.SOFT_LEFT);
		assertEquals(666, c.state);
		assertTrue(Phone.waitUntil(() -> c.musicPlayer.getState() != 400, 1000));
		long elapsed = c.elapsedMs;
		Phone.sleep(1500);
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(300, c.state);
		assertTrue(Phone.waitUntil(() -> c.musicPlayer.getState() == 400, 1000));
		assertTrue(c.elapsedMs - elapsed < 1500);

		// another screen over the game pauses it too
		Display display = Display.getDisplay(phone.midlet);
		display.setCurrent(new Form("call"));
		assertTrue(Phone.waitUntil(() -> c.state == 666, 1000));
		display.setCurrent(c);
		Phone.sleep(300);
		assertEquals(666, c.state);

		phone.press(Phone.SOFT_LEFT);
		assertEquals(60, c.state);
		assertNull(b.playerStats);
		assertNull(BattleCanvas.soldiers);
	}

	@Test
	public void shotsQueueSoundsAndTheMusicFollowsTheSoundSetting() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		final QcsGameCanvas c = phone.canvas;
		final int[][] q = c.soundQueue;
		// the pistol's sound plays and holds its cooldown of 3 frames
		assertTrue(phone.hold(Phone.SELECT, () -> q[4][0] == 0 && q[4][2] == 3, 1000));
		// an enemy pistol shot and the player's, pending together: the lower plays
		q[1][1] = 150;
		q[1][0] = 1;
		q[4][1] = 255;
		q[4][0] = 1;
		assertTrue(Phone.waitUntil(() -> q[1][2] == 2, 1000));
		assertEquals(0, q[4][0]);
		assertEquals(0, q[4][2]);
		assertEquals(400, c.musicPlayer.getState());

		// in the shop the music stops
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitUntil(() -> c.musicPlayer.getState() != 400, 1000));
		phone.press(Phone.SOFT_RIGHT);
		assertTrue(Phone.waitUntil(() -> c.musicPlayer.getState() == 400, 1000));

		// sound off: no music in the next game
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SELECT);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		phone.waitState(300);
		phone.press(Phone.SELECT);
		Phone.sleep(500);
		assertTrue(c.musicPlayer.getState() != 400);
		assertEquals(1, q[4][0]);
	}
}
