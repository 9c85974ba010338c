/*
 * Loads a chapter 0 save with several small fights placed apart and runs one skill of each kind
 * through real key presses: gathering, an all-around skill, cleaving, a ranged shot, an area spell
 * on an empty cell and a heal. It sets exp just below a level for two of the users, so those acts
 * also check the level, exp and skill tier that follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
	/** Picks the unit on its cell, keeps it there, takes the command at index and, if given, a target. */
	private static void act(int col, int row, int command, int targetCol, int targetRow) throws Exception {
		Phone.cursorTo(col, row);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.FIVE);
		assertEquals(2, Phone.battleState());
		Phone.press(Phone.DOWN, command);
		Phone.press(Phone.FIVE);
		if (targetCol >= 0) {
			Phone.cursorTo(targetCol, targetRow);
			Phone.press(Phone.FIVE);
		}
		Phone.waitForBattleState(0);
	}

	private static int at(int col, int row) throws Exception {
		return ((byte[][]) Phone.get("unitGrid"))[row][col];
	}

	private static int lost(int unit) throws Exception {
		return Phone.unit(unit).maxHp() - Phone.unit(unit).hp;
	}

	@Test
	public void eachKindOfSkillThenLevelUps() throws Exception {
		Phone.start();
		Phone.battle(0, 1, new int[][] {
			{ 6, 0, 3, 2 }, { 101, 1, 4, 2 }, { 101, 0, 5, 2 }, { 101, 0, 4, 1 }, { 101, 0, 5, 3 },
			{ 2, 0, 9, 6 }, { 101, 1, 9, 5 }, { 101, 1, 8, 7 },
			{ 4, 0, 9, 1 }, { 101, 1, 9, 2 },
			{ 8, 0, 8, 9 }, { 101, 1, 10, 9 },
			{ 1, 0, 1, 6 }, { 101, 1, 3, 7 }, { 101, 1, 2, 8 },
			{ 3, 0, 1, 3 }, { 5, 0, 2, 3 }, { 9, 0, 2, 4 } });

		// Gathering: the hero and three soldiers around the target hit it once each, at half damage
		// (9-11 for the hero, 7-9 for each soldier); a plain attack would take 18-23.
		// An empty cell beside the enemy is refused, as the allies gather around the target.
		Phone.cursorTo(3, 2);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIVE);
		// Cell 3, 3 is empty, so the target pick is refused and battle state stays 3.
		Phone.cursorTo(3, 3);
		Phone.press(Phone.FIVE);
		assertEquals(3, Phone.battleState());
		// The right soft presses back out of the refused pick before act runs the gather again on
		// 4, 2.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		act(3, 2, 1, 4, 2);
		int target = at(4, 2);
		// 30 to 38 is one hero hit of 9-11 plus three soldier hits of 7-9.
		assertTrue("gathered " + lost(target), lost(target) >= 30 && lost(target) <= 38);
		// The skill is expected to cost 1 mp and leave its user done (state 1).
		assertEquals(Phone.unit(at(3, 2)).maxMp() - 1, Phone.unit(at(3, 2)).mp);
		assertEquals(1, Phone.unit(at(3, 2)).state);

		// All around, with no target to choose; the hero goes from level 3 to 4 and its skill
		// from tier 0 to 1, keeping the hp and mp it had lost.
		UnitStats antony = Phone.unit(at(9, 6));
		antony.level = 3;
		// With 95 exp, this one act moves the hero into level 4, and 6 exp is expected to remain.
		antony.exp = 95;
		antony.hp = (short) (antony.maxHp() - 10);
		antony.mp = antony.maxMp();
		act(9, 6, 1, -1, -1);
		assertTrue(lost(at(9, 5)) > 0 && lost(at(8, 7)) > 0);
		assertEquals(4, antony.level);
		assertEquals(6, antony.exp);
		assertEquals(5, antony.skill);
		assertEquals(antony.maxHp() - 10, antony.hp);
		assertEquals(antony.maxMp() - 1, antony.mp);

		// Cleaving costs the attacker 8-12 % of its max hp.
		act(9, 1, 1, 9, 2);
		assertTrue(lost(at(9, 2)) > 0);
		assertTrue("cost " + lost(at(9, 1)), lost(at(9, 1)) >= 8 && lost(at(9, 1)) <= 12);

		// Ranged, two cells off, where no plain attack reaches; level 7 to 8 raises the tier again.
		UnitStats archer = Phone.unit(at(8, 9));
		archer.level = 7;
		archer.exp = 99;
		act(8, 9, 0, 10, 9);
		assertTrue(lost(at(10, 9)) > 0);
		assertEquals(8, archer.level);
		assertEquals(11, archer.skill);

		// A spell on an empty cell hits every enemy in its area.
		act(1, 6, 0, 2, 7);
		assertTrue(lost(at(3, 7)) > 0 && lost(at(2, 8)) > 0);

		// A heal fills the centre up to its max hp and raises the ring.
		UnitStats near = Phone.unit(at(2, 3));
		UnitStats far = Phone.unit(at(2, 4));
		// near loses 5, which the heal fully covers; far loses 40 and is expected to gain some hp
		// without reaching its max.
		near.hp -= 5;
		far.hp -= 40;
		act(1, 3, 0, 2, 3);
		assertEquals(near.maxHp(), near.hp);
		assertTrue(far.hp > far.maxHp() - 40 && far.hp < far.maxHp());
		// The healer is expected to pay 1 mp as well.
		assertEquals(Phone.unit(at(1, 3)).maxMp() - 1, Phone.unit(at(1, 3)).mp);
	}
}
