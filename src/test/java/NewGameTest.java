/*
 * Starts a new game from the title and logs the scriptCode at each new scriptPos while pressing
 * through the chapter 0 script. It then checks the speaker order, the six units on the first
 * battle map, that the player's units start with full hp and mp, and that the map is 12 by 11 on
 * day 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void introThenChapterZeroScriptThenItsBattle() throws Exception {
		Phone.start();
		Phone.press(Phone.FIVE);
		Phone.press(Phone.FIVE);
		assertEquals(16, BattleCanvas.screenState);
		assertTrue(((Vector) Phone.get("listItems")).firstElement().toString().startsWith("\u514B\u91CC\u5965"));
		Phone.press(Phone.RIGHT_SOFT);

		Vector speakers = new Vector();
		Object lastPos = null;
		while (BattleCanvas.screenState != 10) {
			Phone.waitUntil("the city script", () -> BattleCanvas.screenState == 16 || BattleCanvas.screenState == 19
				|| BattleCanvas.screenState == 10);
			if (BattleCanvas.screenState != 10) {
				// A speaker is logged only when scriptPos changes, so several pages of one speech
				// count once.
				if (!Phone.get("scriptPos").equals(lastPos)) {
					speakers.addElement(Phone.get("scriptCode"));
					lastPos = Phone.get("scriptPos");
				}
				// Screen 16 pages with the right soft key, and the other script screen advances
				// with 5.
				Phone.press(BattleCanvas.screenState == 16 ? Phone.RIGHT_SOFT : Phone.FIVE);
			}
		}
		assertEquals("[202, 201, 3, 5, 1]", speakers.toString());

		Phone.waitForBattleState(0);
		// Each row is hero id, col and row; the first three are expected on side 0 and the rest on
		// side 1.
		int[][] placed = { { 3, 1, 4 }, { 1, 2, 3 }, { 5, 2, 5 }, { 100, 6, 2 }, { 100, 6, 6 }, { 100, 5, 4 } };
		byte[][] grid = (byte[][]) Phone.get("unitGrid");
		for (int i = 0; i < placed.length; i++) {
			UnitStats unit = Phone.unit(grid[placed[i][2]][placed[i][1]]);
			assertEquals(placed[i][0], unit.heroId);
			assertEquals(i < 3 ? 0 : 1, unit.side);
			if (unit.side == 0) {
				assertEquals(unit.maxHp(), unit.hp);
				assertEquals(unit.maxMp(), unit.mp);
			}
		}
		assertEquals(12, Phone.get("mapCols"));
		assertEquals(11, Phone.get("mapRows"));
		assertEquals(1, Phone.get("dayNumber"));
	}
}
