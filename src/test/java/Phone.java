/*
 * Runs the MIDlet in the headless emulator for the tests. start launches it and waits for the
 * title. press hands keyPressed and keyReleased straight to the canvas and waits for the loop to
 * consume them, and the higher helpers chain presses into menu walks, cursor moves, saves and
 * loads. Game state is read and written by reflection on BattleCanvas's static fields by name, so
 * renaming a field breaks these helpers. Every wait polls every 5 ms and fails an assertion at its
 * timeout instead of hanging.
 */
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in the headless emulator, presses its keys and reads the game's state.
 */
public class Phone {
	/**
	 * Key codes as passed to keyPressed: the soft keys are negative and the digit keys are their
	 * character codes ('5' is 53, '2' is 50).
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIVE = 53;
	static final int UP = 50;
	static final int LEFT = 52;
	static final int RIGHT = 54;
	static final int DOWN = 56;

	static void start() throws Exception {
		final BattleCanvas last = MIDMain.game;
		if (last != null) {
			// The game of an earlier test in this JVM stops first, as if the phone had closed it.
			last.hideNotify();
			waitUntil("the last game to stop", () -> (Boolean) get("threadExited"));
		}
		// The MIDlet is loaded by the system class loader, so its classes are the same
		// BattleCanvas and MIDMain that the tests reach by reflection; the screen is 128 by 128.
		Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "128", "128", "MIDMain" });
		// MIDMain.game != last makes the wait skip the previous test's canvas; the title screen,
		// prevScreenState and the latch must all agree before any key is sent.
		waitUntil("the title", () -> MIDMain.game != last && BattleCanvas.screenState == 3 && (Integer) get("prevScreenState") == 3
			&& (Boolean) get("menuInputLatched"));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitUntil(String what, Condition condition) throws Exception {
		// The limit is twenty seconds; on failure the message reports the screen and battle state
		// at that moment.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			assertTrue("waiting for " + what + " in screen " + BattleCanvas.screenState + ", battle " + get("battleState"),
				System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Presses and releases a key, then waits for the game to take it, or to leave the screen whose latch it cleared. */
	static void press(int key) throws Exception {
		// Latch and screen are read before the key, so a latch this key clears can be told apart
		// from one that was already clear.
		boolean latched = (Boolean) get("menuInputLatched");
		int screen = BattleCanvas.screenState;
		MIDMain.game.keyPressed(key);
		MIDMain.game.keyReleased(key);
		long end = System.currentTimeMillis() + 1000;
		// The key counts as taken once pendingKey and keyDirectionPending are back at 0 and, if
		// the latch was set, it is set again or the screen has changed; after one second the loop
		// stops waiting without failing.
		while (((Integer) get("pendingKey") != 0 || (Integer) get("keyDirectionPending") != 0
			|| latched && !(Boolean) get("menuInputLatched") && BattleCanvas.screenState == screen)
			&& System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Thread.sleep(260);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** The text of every page, speech and banner that advance closed, a line each. */
	static StringBuffer seen = new StringBuffer();

	/**
	 * Waits until done holds, closing pages, banners and speeches on the way with 5, and
	 * scrolling text with the right soft key.
	 */
	static void advance(String what, final Condition done) throws Exception {
		waitUntil(what, () -> {
			if (done.holds()) {
				return true;
			}
			int screen = BattleCanvas.screenState;
			// Only screens 16, 18 and 19, and screen 40 in battle states 21 and 47, are closed by
			// a key; on any other screen the condition is only polled.
			if (screen == 16 || screen == 18 || screen == 19 || screen == 40 && (battleState() == 21 || battleState() == 47)) {
				// Screen 19 is not copied into seen.
				if (screen != 19 && get("listItems") != null) {
					seen.append(text()).append('\n');
				}
				int state = battleState();
				Object lines = get("listItems");
				Object scroll = get("listScroll");
				// Unlike press, only keyPressed is sent here.
				MIDMain.game.keyPressed(screen == 16 ? RIGHT_SOFT : FIVE);
				// Waits for the game to take the key, so that a second press cannot close the next text unseen.
				long end = System.currentTimeMillis() + 2000;
				// listItems is compared by identity, so a new page counts as progress even if it
				// has the same lines.
				while (((Integer) get("pendingKey") != 0 || BattleCanvas.screenState == screen && battleState() == state
					&& get("listItems") == lines && get("listScroll").equals(scroll)) && System.currentTimeMillis() < end) {
					Thread.sleep(5);
				}
			}
			return false;
		});
	}

	static void waitForBattleState(final int state) throws Exception {
		// The state counts only on battle screen 40.
		advance("battle state " + state, () -> BattleCanvas.screenState == 40 && battleState() == state);
	}

	/** From the title: a new game, its intro and city script skipped, up to the first order of chapter 0. */
	static void newGame() throws Exception {
		press(FIVE);
		press(FIVE);
		waitForBattleState(0);
	}

	/**
	 * From the title, loads a battle of the chapter on the given day, set up as a save in slot 5 that
	 * holds these units (code, side, col, row), as a scenario file lists them.
	 */
	static void battle(int chapter, int day, int[][] placed) throws Exception {
		// The scenario file's byte 3 gives the name length in UTF-16 chars, the name starts at
		// byte 4, and the two bytes after the name are copied into record bytes 4 and 5.
		DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/res/s" + chapter + ".bin"));
		byte[] head = new byte[200];
		in.readFully(head);
		int nameBytes = head[3] * 2;
		// The record holds: bytes 0 and 1 left at 0, chapter, day, the two copied bytes, the name
		// length in bytes, the name, the unit count, then 20 bytes per unit.
		byte[] record = new byte[8 + nameBytes + placed.length * 20];
		record[2] = (byte) chapter;
		record[3] = (byte) day;
		record[4] = head[4 + nameBytes];
		record[5] = head[5 + nameBytes];
		record[6] = (byte) nameBytes;
		System.arraycopy(head, 4, record, 7, nameBytes);
		record[7 + nameBytes] = (byte) placed.length;
		for (int i = 0; i < placed.length; i++) {
			UnitStats unit = new UnitStats();
			// initAt reads code, side, col and row from the array, and toBytes gives the 20-byte
			// form copied into the record.
			unit.initAt(new byte[] { (byte) placed[i][0], (byte) placed[i][1], (byte) placed[i][2], (byte) placed[i][3] }, 0);
			System.arraycopy(unit.toBytes(), 0, record, 8 + nameBytes + i * 20, 20);
		}
		RecordStore store = RecordStore.openRecordStore("save", true);
		// setRecord only replaces an existing record, so record 6 must already be in the "save"
		// store; loadFromTitle(5) then loads it.
		store.setRecord(6, record, 0, record.length);
		store.closeRecordStore();
		loadFromTitle(5);
		waitForBattleState(0);
	}

	/** From the title, through the main menu's 载入游戏. */
	static void loadFromTitle(int slot) throws Exception {
		press(FIVE);
		press(DOWN);
		press(FIVE);
		// Screen 31 is the load list.
		assertTrue(BattleCanvas.screenState == 31);
		// Counting starts at index 0, the autosave.
		press(DOWN, slot);
		press(FIVE);
	}

	/** Picks an item of the battle menu (left soft key). */
	static void battleMenu(int item) throws Exception {
		press(LEFT_SOFT);
		press(DOWN, item);
		press(FIVE);
	}

	/** Saves in slot 1-5 through the battle menu. */
	static void saveTo(int slot) throws Exception {
		battleMenu(3);
		// Slot 1 needs no DOWN press, so the save list starts at slot 1.
		press(DOWN, slot - 1);
		press(FIVE);
	}

	/** Moves the battle cursor to a cell with 2, 4, 6 and 8. */
	static void cursorTo(int col, int row) throws Exception {
		// Columns are matched first and then rows, one press per cell.
		while ((Integer) get("cursorCol") != col) {
			press((Integer) get("cursorCol") < col ? RIGHT : LEFT);
		}
		while ((Integer) get("cursorRow") != row) {
			press((Integer) get("cursorRow") < row ? DOWN : UP);
		}
	}

	/** The lines of the page or speech on screen, joined. */
	static String text() throws Exception {
		Vector lines = (Vector) get("listItems");
		String text = "";
		for (int i = 0; i < lines.size(); i++) {
			// Lines are joined with no separator.
			text += lines.elementAt(i);
		}
		return text;
	}

	static int battleState() throws Exception {
		return (Integer) get("battleState");
	}

	static Object get(String name) throws Exception {
		// The receiver is null because every field read here is static.
		return field(name).get(null);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field field = BattleCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	static Vector units() throws Exception {
		return (Vector) get("units");
	}

	static UnitStats unit(int index) throws Exception {
		return (UnitStats) units().elementAt(index);
	}

	/** The index in the unit list of the unit with this hero id. */
	static int indexOf(int heroId) throws Exception {
		for (int i = 0; i < units().size(); i++) {
			// Units with hp 0 are skipped, so a fallen unit with the same hero id is never
			// returned.
			if (unit(i).heroId == heroId && unit(i).hp > 0) {
				return i;
			}
		}
		return -1;
	}
}
