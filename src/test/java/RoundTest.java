import java.util.function.BooleanSupplier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How a round ends, and how the game ends. */
public class RoundTest extends PhoneTestBase {

	/** The menu keys that make the next game last 15 s. */
	private void shortGameKeys() {
		int[] keys = { Phone.LEFT, Phone.LEFT, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.DOWN };
		for (int i = 0; i < keys.length; i++) {
			phone.press(keys[i]);
		}
	}

	/** What tryShoot leaves of each soldier it kills. */
	private void downAll(BattleCanvas b) {
		for (int i = 0; i < b.soldierCount; i++) {
			if (Phone.soldier(i)[9] > 0) {
				Phone.soldier(i)[9] = 0;
				Phone.soldier(i)[11] = 6;
				phone.canvas.kills++;
				b.remaining--;
			}
		}
	}

	@Test
	public void allDownWinsABonusRoundAndNoHealthLosesTheRound() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(2);
		final QcsGameCanvas c = phone.canvas;
		b.playerStats[Phone.MONEY] = 3000;
		phone.buy(0);
		downAll(b);
		assertTrue(Phone.waitUntil(() -> c.state == 75, 2000));
		assertEquals(1, c.wins);
		phone.waitState(300);
		// the bonus round keeps the weapons
		assertEquals(2500, b.playerStats[Phone.MONEY]);
		assertEquals(1, b.playerStats[Phone.WEAPON]);
		assertEquals(30, b.playerStats[Phone.BOUGHT_AMMO]);
		assertEquals(9, b.remaining);
		assertEquals(100, b.playerStats[Phone.HEALTH]);

		phone.meetTheCloser();
		assertTrue(Phone.waitUntil(() -> c.state == 70, 30000));
		assertEquals(0, b.playerStats[Phone.HEALTH]);
		assertEquals(1, c.losses);
		assertEquals(1, c.deaths);
		phone.waitState(300);
		// a new round resets the loadout
		assertEquals(3500, b.playerStats[Phone.MONEY]);
		assertEquals(3, b.playerStats[Phone.WEAPON]);
		assertEquals(0, b.playerStats[Phone.BOUGHT]);
		assertEquals(20, b.playerStats[Phone.AMMO]);
		assertEquals(100, b.playerStats[Phone.HEALTH]);
	}

	/** Moves the round's clock on, as the game loop measures it, until then holds. */
	private void roundTimeUntil(final long ms, BooleanSupplier then) {
		assertTrue(Phone.waitUntil(() -> {
			phone.canvas.phaseTime = ms;
			return then.getAsBoolean();
		}, 2000));
	}

	@Test
	public void chargingTheObjectWinsTheRound() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		// the closing soldier is put down first, so that he cannot end the round while it charges
		phone.press(50);
		phone.meetTheCloser();
		phone.aimAt(150, 158);
		phone.press(Phone.SELECT);
		roundTimeUntil(90500, () -> b.effectTimer > 0);
		phone.walkTo(b.effectX + 10, 8);
		phone.aimAt(170, 173);
		assertTrue(phone.hold(Phone.SELECT, () -> phone.canvas.state == 75, 10000));
		assertEquals(1, phone.canvas.wins);
	}

	@Test
	public void theObjectLeftAloneFailsTheRound() {
		phone = Phone.start();
		final BattleCanvas b = phone.newGame(0);
		roundTimeUntil(90500, () -> b.effectTimer > 0);
		phone.walkTo(b.effectX + 60, 8);
		roundTimeUntil(115500, () -> phone.canvas.state == 80);
		assertEquals(1, phone.canvas.losses);
		// the object is in view: a death and a new round
		assertTrue(Phone.waitUntil(() -> phone.canvas.state == 300, 5000));
		assertEquals(1, phone.canvas.deaths);
		assertEquals(2000, b.playerStats[Phone.MONEY]);
	}

	@Test
	public void cheatKeysShortenTheGameAndGameOverEntersAScoreThatQualifies() throws Exception {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		shortGameKeys();
		phone.newGame(0);
		assertEquals(15000, c.durationMs);
		// 8 kills and a win at difficulty 0: (8 + 2) x 100
		c.kills = 8;
		c.wins = 1;
		phone.waitState(40);
		assertEquals(1000, c.score);
		assertNull(c.gameBoard.playerStats);
		phone.press(Phone.SOFT_LEFT);
		phone.waitState(91);
		assertEquals(1, c.rankMode);
		assertEquals(1000, c.highScores[0]);
		assertEquals(1000, c.highScores[1]);
		assertEquals(900, c.highScores[2]);
		assertEquals(1, c.highlightRow);
		byte[] table = Phone.record("QCS", 2);
		// row 1: "player", then 1000
		assertEquals(6, table[13]);
		assertEquals(1000, ((table[24] & 255) << 8) | (table[25] & 255));
		phone.press(Phone.SOFT_RIGHT);
		assertEquals(60, c.state);

		// a score below all eight rows is shown in row 7, and the stored row 7 stays
		phone.newGame(0);
		c.losses = 3;
		phone.waitState(40);
		phone.press(Phone.SELECT);
		phone.waitState(91);
		assertEquals(0, c.highScores[7]);
		assertEquals(7, c.highlightRow);
		table = Phone.record("QCS", 2);
		assertEquals(400, ((table[7 * 13 + 11] & 255) << 8) | (table[7 * 13 + 12] & 255));
	}

	@Test
	public void aCheatNameGivesTheMoneyCapAndKeepsTheScoreOutOfTheStore() throws Exception {
		phone = Phone.start();
		QcsGameCanvas c = phone.canvas;
		// the name "i$"
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		phone.press(Phone.SOFT_RIGHT, 6);
		phone.press(Phone.RIGHT, 8);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.DOWN, 2);
		phone.press(Phone.LEFT, 2);
		phone.press(Phone.SOFT_LEFT);
		phone.press(Phone.SELECT);
		shortGameKeys();
		phone.press(Phone.LEFT);
		BattleCanvas b = phone.newGame(0);
		assertEquals(16000, b.playerStats[Phone.MONEY]);
		// free in the shop
		phone.buy(1);
		assertEquals(16000, b.playerStats[Phone.MONEY]);
		// more losses than anything: the score floors at 0
		c.losses = 3;
		phone.waitState(40);
		assertEquals(0, c.score);
		phone.press(Phone.SELECT);
		phone.waitState(91);
		assertEquals(0, c.highScores[7]);
		byte[] table = Phone.record("QCS", 2);
		assertEquals(300, ((table[7 * 13 + 11] & 255) << 8) | (table[7 * 13 + 12] & 255));
		phone.press(Phone.SELECT);
		assertEquals(0, c.gameBoard.cheatFlags[0]);
	}
}
