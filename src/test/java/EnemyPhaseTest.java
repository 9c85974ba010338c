/*
 * Loads a chapter 0 save with six units and wounds several of them. It then ends the player's turn
 * through battle menu item 1 and waits out the enemy phase. Afterwards it expects day 2, the
 * weakest unit hit, every wounded unit back at full hp, unit 5 not moved, and every unit's state
 * reset to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyPhaseTest {
	@Test
	public void enemiesAttackTheWeakestOrHealThenANewDayBegins() throws Exception {
		Phone.start();
		Phone.battle(0, 1, new int[][] { { 3, 0, 1, 4 }, { 5, 0, 3, 5 }, { 101, 1, 5, 5 }, { 104, 1, 9, 8 },
			{ 101, 1, 10, 8 }, { 102, 1, 11, 0 } });
		UnitStats queen = Phone.unit(0);
		UnitStats weakest = Phone.unit(1);
		UnitStats healer = Phone.unit(3);
		UnitStats hurt = Phone.unit(4);
		// Unit 1 is left with the lowest hp, so it is the unit the enemies are expected to strike.
		weakest.hp = 30;
		healer.hp -= 20;
		hurt.hp -= 30;
		queen.state = 1;

		Phone.battleMenu(1);
		Phone.waitUntil("the enemy banner", () -> Phone.battleState() == 21);
		assertEquals("\u654C\u519B\u884C\u52A8", Phone.text());
		Phone.waitUntil("the autosave", () -> ((String[]) Phone.get("saveSlotNames"))[0].startsWith("\u81EA."));
		// The log is cleared after the autosave, so it only holds the texts closed from then until
		// battle state 0.
		Phone.seen.setLength(0);
		Phone.waitForBattleState(0);

		assertEquals(2, Phone.get("dayNumber"));
		assertTrue("hp " + weakest.hp, weakest.hp < 30);
		assertEquals(queen.maxHp(), queen.hp);
		assertEquals(healer.maxHp(), healer.hp);
		assertEquals(hurt.maxHp(), hurt.hp);
		// Unit 5, an enemy placed at col 11 row 0, is expected to stay where it was placed.
		assertEquals(11, Phone.unit(5).col);
		assertEquals(0, Phone.unit(5).row);
		for (int i = 0; i < Phone.units().size(); i++) {
			assertEquals(0, Phone.unit(i).state);
		}
		assertTrue(Phone.seen.toString(), Phone.seen.indexOf("\u7B2C 2 \u65E5\n") >= 0
			&& Phone.seen.indexOf("\u514B\u91CC\u5965\u4F69\u7279\u62C9: \u51B2\u8FC7\u53BB") >= 0);
	}
}
