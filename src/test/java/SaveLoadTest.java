/*
 * Covers the save slots end to end. Loading the empty slot 4 shows an error page and returns to
 * the load list. A new game is played until a unit has moved and been wounded, saved in slot 1,
 * turned over to day 2 (the enemy phase makes an autosave) and saved in slot 2. Each slot and the
 * autosave are then loaded from the title and compared, record by record, with the snapshot taken
 * when it was written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class SaveLoadTest {
	private static final String NAME = "\u9003\u79BB\u4E9A\u5386\u5C71\u5927";

	/** Every unit as its saved record, which holds place, hp, mp, level and exp. */
	private static Vector snapshot() throws Exception {
		Vector records = new Vector();
		for (int i = 0; i < Phone.units().size(); i++) {
			// Dead enemies are left out but player units are kept at any hp, so saved and loaded
			// lists hold the same units in the same order.
			if (Phone.unit(i).hp > 0 || Phone.unit(i).side == 0) {
				records.addElement(Phone.unit(i).toBytes());
			}
		}
		return records;
	}

	private static void assertBattleIs(int day, Vector records) throws Exception {
		assertEquals(0, Phone.get("chapter"));
		assertEquals(day, Phone.get("dayNumber"));
		Vector loaded = snapshot();
		assertEquals(records.size(), loaded.size());
		for (int i = 0; i < records.size(); i++) {
			assertArrayEquals((byte[]) records.elementAt(i), (byte[]) loaded.elementAt(i));
		}
		byte[][] grid = (byte[][]) Phone.get("unitGrid");
		for (int i = 0; i < Phone.units().size(); i++) {
			if (Phone.unit(i).hp > 0) {
				// Every living unit must sit on its own index in unitGrid.
				assertEquals(i, grid[Phone.unit(i).row][Phone.unit(i).col]);
			}
		}
	}

	@Test
	public void savesInTwoSlotsAndTheAutosaveLoadBackFromTheMainMenu() throws Exception {
		Phone.start();
		Phone.loadFromTitle(4);
		// Slot 4 was never written, so loading it is expected to show an error page before the
		// load list returns.
		Phone.waitUntil("the error page", () -> BattleCanvas.screenState == 18);
		assertEquals("\u8BB0\u5F55\u4E0D\u5B58\u5728\uFF0C\u6216\u8BB0\u5F55\u6570\u636E\u9519\u8BEF\uFF01", Phone.text());
		Phone.waitUntil("the load list again", () -> BattleCanvas.screenState == 31);
		// Two right soft presses back out to the title, where newGame starts.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);

		Phone.newGame();
		int servant = Phone.indexOf(1);
		Phone.cursorTo(2, 3);
		Phone.press(Phone.FIVE);
		Phone.cursorTo(3, 2);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIVE);
		assertEquals(1, Phone.unit(servant).state);
		// exp and hp are changed by hand so the reload has values that differ from a fresh unit.
		Phone.unit(servant).exp = 60;
		Phone.unit(servant).hp -= 7;
		Vector dayOne = snapshot();
		Phone.saveTo(1);
		assertEquals(40, BattleCanvas.screenState);

		Phone.battleMenu(1);
		Phone.waitUntil("the enemy banner", () -> Phone.battleState() == 21);
		// The snapshot at the enemy banner is what the autosave is expected to hold.
		Vector enemyPhase = snapshot();
		Phone.waitForBattleState(0);
		assertEquals(2, Phone.get("dayNumber"));
		Vector dayTwo = snapshot();
		Phone.saveTo(2);

		String[] names = (String[]) Phone.get("saveSlotNames");
		// A slot name is its prefix, the scenario name, an asterisk and the day.
		assertEquals("\u81EA." + NAME + "*\u7B2C1\u65E5", names[0]);
		assertEquals("1." + NAME + "*\u7B2C1\u65E5", names[1]);
		assertEquals("2." + NAME + "*\u7B2C2\u65E5", names[2]);
		Phone.battleMenu(6);
		assertEquals(3, BattleCanvas.screenState);
		// Clearing saveSlotNames forces loadFromTitle to read the names back from the record
		// store.
		Phone.set("saveSlotNames", null);

		Phone.loadFromTitle(1);
		assertEquals("2." + NAME + "*\u7B2C2\u65E5", ((String[]) Phone.get("saveSlotNames"))[2]);
		Phone.waitForBattleState(0);
		assertBattleIs(1, dayOne);
		Phone.battleMenu(1);
		Phone.waitUntil("day two's event", () -> Phone.battleState() == 47 && (Integer) Phone.get("dayNumber") == 2
			|| Phone.battleState() == 0);
		// Whichever of the two states comes first, scriptIndex must be 1, so day two's event runs
		// again after loading day 1.
		assertEquals(1, Phone.get("scriptIndex"));
		Phone.waitForBattleState(0);
		Phone.battleMenu(6);
		Phone.loadFromTitle(2);
		Phone.waitForBattleState(0);
		assertBattleIs(2, dayTwo);
		Phone.battleMenu(6);
		Phone.loadFromTitle(0);
		// The autosave was made during the enemy phase, so loading it lands on screen 40 with the
		// enemyPhase units.
		Phone.waitUntil("the enemy phase", () -> BattleCanvas.screenState == 40);
		assertBattleIs(1, enemyPhase);
	}
}
