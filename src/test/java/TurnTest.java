/*
 * Drives single turns by key presses and reads the game's grids and unit fields after each step.
 * FIVE on a unit, then a cell, then a target walks battleState through 1, 2 and 3 back to 0; the
 * right soft key walks it back one step at a time, undoing a move, and from state 0 opens screen
 * 12. Grids are indexed row first, while cursorTo takes column then row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnTest {
	@Test
	public void pickMoveAttackThenTheUnitIsDone() throws Exception {
		Phone.start();
		Phone.newGame();
		int hero = Phone.indexOf(5);
		Phone.cursorTo(2, 5);
		Phone.press(Phone.FIVE);
		assertEquals(1, Phone.battleState());
		// The selected unit's own cell holds 4, and the later move onto [4][4], a positive cell,
		// succeeds; the exact zero and negative values pin the grid's other markings.
		byte[][] reach = (byte[][]) Phone.get("reachGrid");
		assertEquals(4, reach[5][2]);
		assertTrue(reach[4][1] < 0);
		assertEquals(-100, reach[6][2]);
		assertTrue(reach[4][4] > 0);
		assertTrue(reach[4][5] <= 0);
		assertEquals(0, reach[5][6]);

		Phone.cursorTo(4, 4);
		Phone.press(Phone.FIVE);
		assertEquals(2, Phone.battleState());
		assertEquals(hero, ((byte[][]) Phone.get("unitGrid"))[4][4]);
		assertArrayEquals(new byte[] { 0, 8, 1 }, (byte[]) Phone.get("messageCodes"));
		Phone.press(Phone.FIVE);
		assertEquals(3, Phone.battleState());
		int enemy = ((byte[][]) Phone.get("unitGrid"))[4][5];
		Phone.cursorTo(5, 4);
		Phone.press(Phone.FIVE);
		Phone.waitForBattleState(0);
		// Damage is taken as maxHp minus hp, so this assumes the enemy started at full health; the
		// 13 to 16 span allows for variation in the result.
		int lost = Phone.unit(enemy).maxHp() - Phone.unit(enemy).hp;
		assertTrue("damage " + lost, lost >= 13 && lost <= 16);
		assertEquals(1, Phone.unit(hero).state);
		assertEquals(11, Phone.unit(hero).exp);
		assertEquals(20, Phone.unit(hero).mp);

		Phone.cursorTo(2, 3);
		Phone.press(Phone.FIVE);
		Phone.cursorTo(0, 2);
		Phone.press(Phone.FIVE);
		assertArrayEquals(new byte[] { 1 }, (byte[]) Phone.get("messageCodes"));
		Phone.press(Phone.FIVE);
		assertEquals(1, Phone.unit(Phone.indexOf(1)).state);
		assertEquals(0, Phone.battleState());
	}

	@Test
	public void theRightSoftKeyStepsBackAndOpensTheInfoScreen() throws Exception {
		Phone.start();
		Phone.newGame();
		int queen = Phone.indexOf(3);
		Phone.cursorTo(1, 4);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.battleState());
		Phone.press(Phone.FIVE);
		Phone.cursorTo(3, 4);
		Phone.press(Phone.FIVE);
		assertArrayEquals(new byte[] { 23, 1 }, (byte[]) Phone.get("messageCodes"));
		Phone.press(Phone.FIVE);
		assertEquals(3, Phone.battleState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, Phone.battleState());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, Phone.battleState());
		// Stepping back out of state 1 puts the queen back at column 1 row 4, marks her former
		// cell -1 and gives her own cell 5 in the rebuilt reach grid.
		assertEquals(4, Phone.unit(queen).row);
		assertEquals(1, Phone.unit(queen).col);
		assertEquals(queen, ((byte[][]) Phone.get("unitGrid"))[4][1]);
		assertEquals(-1, ((byte[][]) Phone.get("unitGrid"))[4][3]);
		assertEquals(5, ((byte[][]) Phone.get("reachGrid"))[4][1]);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, Phone.battleState());
		assertEquals(15, Phone.unit(queen).mp);

		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, BattleCanvas.screenState);
		Phone.press(Phone.FIVE);
		assertEquals(40, BattleCanvas.screenState);
		// FIVE leaves screen 12 for 40, and in 40 both the right soft key and FIVE on the cell (5,
		// 4) lead back to 12; battleState is still 0 at the end.
		Phone.cursorTo(3, 3);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(12, BattleCanvas.screenState);
		Phone.press(Phone.FIVE);
		Phone.cursorTo(5, 4);
		Phone.press(Phone.FIVE);
		assertEquals(12, BattleCanvas.screenState);
		Phone.press(Phone.FIVE);
		assertEquals(40, BattleCanvas.screenState);
		assertEquals(0, Phone.battleState());
	}
}
