/*
 * Checks how UnitStats builds a unit from a spawn record and derives its stats: own and enemy
 * heroes keep their code as heroId, codes of 100 and up give heroId 100 with the excess as aiType
 * (104 gives 4), raising level raises every derived stat, and toBytes output read back through
 * loadRecord rebuilds the same unit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnitStatsTest {
	private static UnitStats unit(int code, int side, int col, int row) {
		UnitStats unit = new UnitStats();
		// The record is read from offset 1, so the leading 9 sits before the four fields code,
		// side, col and row.
		unit.initAt(new byte[] { 9, (byte) code, (byte) side, (byte) col, (byte) row }, 1);
		return unit;
	}

	@Test
	public void anOwnHeroStartsFromItsTemplateRowWithItsSkill() {
		UnitStats hero = unit(3, 0, 5, 2);
		assertEquals(3, hero.heroId);
		assertEquals(0, hero.side);
		assertEquals(5, hero.col);
		assertEquals(2, hero.row);
		assertEquals(1, hero.level);
		assertEquals(22, hero.skill);
		assertEquals(105, hero.hp);
		assertEquals(105, hero.maxHp());
		assertEquals(15, hero.mp);
		assertEquals(5, hero.moveRange);
		assertEquals(8, hero.attackRange);
		assertEquals(71, hero.attackPower());
		assertEquals(99, hero.defensePower());
	}

	@Test
	public void anEnemyHeroUsesTheRowsFromTenUpAndHasNoSkill() {
		UnitStats enemy = unit(53, 1, 7, 4);
		assertEquals(53, enemy.heroId);
		assertEquals(1, enemy.side);
		assertEquals(0, enemy.skill);
		assertEquals(125, enemy.hp);
		assertEquals(10, enemy.mp);
		assertEquals(6, enemy.moveRange);
		assertEquals(103, enemy.defensePower());
	}

	@Test
	public void soldierCodesGiveHeroIdOneHundredAndTheirKind() {
		UnitStats healer = unit(104, 1, 0, 0);
		assertEquals(100, healer.heroId);
		assertEquals(4, healer.aiType);
		assertEquals(105, healer.hp);
		assertEquals(20, healer.mp);
		assertEquals(5, healer.moveRange);
		assertEquals(75, healer.attackPower());
		assertEquals(95, healer.defensePower());
		UnitStats soldier = unit(101, 0, 0, 0);
		assertEquals(1, soldier.aiType);
		assertEquals(80, soldier.hp);
		assertEquals(0, soldier.mp);
		assertEquals(4, soldier.moveRange);
	}

	@Test
	public void everyStatGrowsWithLevel() {
		UnitStats hero = unit(3, 0, 0, 0);
		hero.level = 3;
		// From level 1 to 3, maxHp goes 105 to 124, maxMp 15 to 17, attack 71 to 83 and defense 99
		// to 117, while hp stays 105 until restoreHp copies the new maximum in.
		assertEquals(124, hero.maxHp());
		assertEquals(17, hero.maxMp());
		assertEquals(83, hero.attackPower());
		assertEquals(117, hero.defensePower());
		assertEquals(105, hero.hp);
		hero.restoreHp();
		hero.restoreMp();
		assertEquals(124, hero.hp);
		assertEquals(17, hero.mp);
	}

	@Test
	public void aRecordLoadsBackAsTheSameUnit() {
		UnitStats hero = unit(3, 0, 5, 2);
		hero.level = 3;
		hero.hp = 50;
		hero.mp = 4;
		hero.exp = 77;
		hero.state = 1;
		hero.col = 9;
		hero.row = 11;
		UnitStats enemy = unit(53, 1, 7, 4);
		UnitStats[] units = { hero, enemy };
		for (int i = 0; i < units.length; i++) {
			// The 20 bytes of toBytes go at offset 3 of a 23-byte array, so loadRecord must honour
			// its offset; the checks then compare side, hp, moveRange and the level-derived stats,
			// not only the bytes.
			byte[] record = new byte[23];
			System.arraycopy(units[i].toBytes(), 0, record, 3, 20);
			UnitStats loaded = new UnitStats();
			loaded.loadRecord(record, 3);
			assertArrayEquals(units[i].toBytes(), loaded.toBytes());
			assertEquals(units[i].side, loaded.side);
			assertEquals(units[i].hp, loaded.hp);
			assertEquals(units[i].moveRange, loaded.moveRange);
			assertEquals(units[i].maxHp(), loaded.maxHp());
			assertEquals(units[i].attackPower(), loaded.attackPower());
			assertEquals(units[i].defensePower(), loaded.defensePower());
		}
	}
}
