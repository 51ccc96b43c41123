import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts QcsMIDlet headless in MicroEmulator, as the phone starts it, and works the game's keys
 * the way a player does: a press, a short hold, a release.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;
	/** the player's stats, as BattleCanvas keeps them */
	static final int MONEY = 0, BOUGHT = 1, WEAPON = 2, ARMOUR = 3, COOLDOWN = 4, X = 5, Y = 6,
			HEALTH = 7, AMMO = 8, BOUGHT_AMMO = 9;
	/** the knife-wielding soldier of group 0, who closes in */
	static final int CLOSER = 8;

	final QcsMIDlet midlet;
	final QcsGameCanvas canvas;

	private Phone(QcsMIDlet midlet) {
		this.midlet = midlet;
		this.canvas = (QcsGameCanvas) get(midlet, "canvas");
	}

	/** A new phone with empty storage, at the main menu. */
	static Phone start() {
		return launch("memory").waitState(60);
	}

	/** A launch whose record stores stay in files for the next launch; not yet at the menu. */
	static Phone launchKeepingStorage() {
		return launch("file");
	}

	/** Where launchKeepingStorage keeps the record stores. */
	static File stores() {
		return new File(System.getProperty("user.home"), ".microemulator");
	}

	/** Empties the stores that launchKeepingStorage keeps. */
	static void wipeStorage() {
		delete(stores());
	}

	/** A record as the running game stored it. */
	static byte[] record(String store, int id) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	private static Phone launch(String rms) {
		// Each launch is a new VM on the phone, so the recharge manager starts anew.
		set(RechargeManager.class, null, "instance", null);
		Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "QcsMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		assertTrue("QcsMIDlet started", midlet instanceof QcsMIDlet);
		return new Phone((QcsMIDlet) midlet);
	}

	Phone waitState(final int state) {
		assertTrue("state " + state + ", not " + canvas.state,
				waitUntil(() -> canvas.state == state, 20000));
		return this;
	}

	/** One press: the key stays down until the game's handleKey has run for it. */
	void press(int key) {
		assertTrue("input delay over", waitUntil(() -> (Integer) get(canvas, "inputDelay") == 0, 10000));
		canvas.keyPressed(key);
		handled(key);
		canvas.keyReleased(key);
	}

	/** Waits for the game thread to take the last press: it clears pendingInput after handleKey. */
	private void handled(int key) {
		assertTrue("key " + key + " handled", waitUntil(() -> !(Boolean) get(canvas, "pendingInput"), 10000));
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Holds the key down until the condition holds, at most ms. */
	boolean hold(int key, BooleanSupplier until, long ms) {
		canvas.keyPressed(key);
		boolean met = waitUntil(until, ms);
		canvas.keyReleased(key);
		handled(key);
		return met;
	}

	/** From the menu: settings, then the left soft key starts the game. */
	BattleCanvas newGame(int difficulty) {
		press(SELECT);
		press(DOWN);
		press(RIGHT, difficulty);
		press(SOFT_LEFT);
		waitState(300);
		return canvas.gameBoard;
	}

	/** Buys one of the first three items in the shop and goes back to the battle. */
	void buy(int item) {
		press(SOFT_RIGHT);
		press(DOWN, item);
		press(SELECT);
		press(SOFT_RIGHT);
	}

	static int[] soldier(int i) {
		return BattleCanvas.soldiers[i];
	}

	int delta(int from, int to) {
		try {
			Method m = BattleCanvas.class.getDeclaredMethod("wrapDelta", int.class, int.class);
			m.setAccessible(true);
			return (Integer) m.invoke(canvas.gameBoard, from, to);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Walks the player along the ring until he stands within near px of x. */
	void walkTo(final int x, final int near) {
		final BattleCanvas b = canvas.gameBoard;
		steer(() -> {
			int d = delta(b.playerStats[X], x);
			return Math.abs(d) < near ? 0 : d;
		}, RIGHT, LEFT, 10000);
	}

	void aimAt(final int low, final int high) {
		final BattleCanvas b = canvas.gameBoard;
		steer(() -> {
			int y = b.playerStats[Y];
			return y < low ? low - y : y > high ? high - y : 0;
		}, DOWN, UP, 3000);
	}

	/**
	 * Holds the key that moves towards the goal until off, the way still to go, is 0. A frame
	 * that runs late is followed at once by the next, and two steps may pass the goal before the
	 * test looks; then the player comes to rest and steers back, a few times at most.
	 */
	private void steer(final IntSupplier off, int forward, int back, long ms) {
		for (int i = 0; i < 5 && off.getAsInt() != 0; i++) {
			assertTrue(waitUntil(() -> (Integer) get(canvas.gameBoard, "acceleration") == 0, 2000));
			hold(off.getAsInt() > 0 ? forward : back, () -> off.getAsInt() == 0, ms);
		}
		assertEquals(0, off.getAsInt());
	}

	/** Waits for the closing soldier to stand by the player, walking towards him. */
	void meetTheCloser() {
		final BattleCanvas b = canvas.gameBoard;
		walkTo(soldier(CLOSER)[7], 60);
		assertTrue(waitUntil(() -> Math.abs(delta(b.playerStats[X], soldier(CLOSER)[7])) < 10, 10000));
	}

	/**
	 * Ends the game loop, as the exit entry does, so that the next launch runs alone. A game still
	 * in its intro, behind the recharge form, has no exit yet and is left.
	 */
	void quit() {
		if (canvas.gameBoard != null) {
			set(QcsGameCanvas.class, canvas, "exitRequested", Boolean.TRUE);
			sleep(300);
		}
	}

	static boolean waitUntil(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(10);
		}
		return true;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(Object owner, String name) {
		try {
			return field(owner.getClass(), name).get(owner);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Class type, Object owner, String name, Object value) {
		try {
			field(type, name).set(owner, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (int i = 0; i < children.length; i++) {
				delete(children[i]);
			}
		}
		file.delete();
	}
}
