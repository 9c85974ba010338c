/*
 * Moves the unit with hero id 3 from col 1 row 4 to row 6 and saves in slot 3 while its command
 * list is still open (battle state 2). It then loads that slot and expects the unit back on its
 * start cell, with every other record byte and its defence unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MidMoveSaveTest {
	@Test
	public void aUnitSavedBeforeItsCommandLoadsOnItsStartCellWithItsStats() throws Exception {
		Phone.start();
		Phone.newGame();
		int queen = Phone.indexOf(3);
		Phone.cursorTo(1, 4);
		Phone.press(Phone.FIVE);
		Phone.cursorTo(1, 6);
		Phone.press(Phone.FIVE);
		assertEquals(2, Phone.battleState());
		UnitStats moved = Phone.unit(queen);
		assertEquals(6, moved.row);
		byte[] expected = moved.toBytes();
		// Bytes 16 and 17 of the unit record hold col and row here, so the expected record carries
		// the start cell 1, 4.
		expected[16] = 1;
		expected[17] = 4;
		int defence = moved.defensePower();
		Phone.saveTo(3);

		Phone.battleMenu(4);
		// Three DOWN presses on the load list reach slot 3, because index 0 is the autosave.
		Phone.press(Phone.DOWN, 3);
		Phone.press(Phone.FIVE);
		Phone.waitForBattleState(0);
		UnitStats loaded = Phone.unit(queen);
		assertArrayEquals(expected, loaded.toBytes());
		assertEquals(defence, loaded.defensePower());
		assertEquals(queen, ((byte[][]) Phone.get("unitGrid"))[4][1]);
		// The cell the unit had moved to must be empty again, marked -1.
		assertEquals(-1, ((byte[][]) Phone.get("unitGrid"))[6][1]);
	}
}
