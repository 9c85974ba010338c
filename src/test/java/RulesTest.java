/*
 * Calls BattleCanvas's private rule methods by reflection on a units Vector this class owns, with
 * no emulator running: computeDamage for each skill, checkWinCondition and checkLossCondition on
 * condition tables, and checkSpecialTerrain on a one-row map. A Random whose nextInt always gives
 * 3 makes damage repeatable. Units are built with initAt from code, side, col and row, so their
 * stats come from the game's own tables.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
	private Vector units = new Vector();

	private static void set(String name, Object value) throws Exception {
		Field field = BattleCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static int call(String name) throws Exception {
		Method method = BattleCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		// The result is taken as a Number, so byte, short or int returns all compare as int.
		return ((Number) method.invoke(null)).intValue();
	}

	private static void damage(int attacker, int victim, int skill) throws Exception {
		set("selectedSkill", skill);
		Method method = BattleCanvas.class.getDeclaredMethod("computeDamage", int.class, int.class);
		method.setAccessible(true);
		method.invoke(null, attacker, victim);
	}

	private UnitStats add(int code, int side, int col, int row) {
		UnitStats unit = new UnitStats();
		unit.initAt(new byte[] { (byte) code, (byte) side, (byte) col, (byte) row }, 0);
		units.addElement(unit);
		return unit;
	}

	/** A random source in the middle of its range: damage keeps its base, self cost is 11 %. */
	@Before
	public void middleRandom() throws Exception {
		set("rng", new Random() {
			public int nextInt() {
				return 3;
			}
		});
		set("units", units);
	}

	private int hit(int attacker, int victim, int skill) throws Exception {
		UnitStats target = (UnitStats) units.elementAt(victim);
		// hpDelta is zeroed first, so the value returned is this hit's damage alone, made
		// positive.
		target.hpDelta = 0;
		damage(attacker, victim, skill);
		return -target.hpDelta;
	}

	@Test
	public void damageHasASteepAndAFlatSlopeAndSkillFactors() throws Exception {
		UnitStats queen = add(3, 0, 0, 0);
		add(101, 1, 1, 0);
		UnitStats strong = add(53, 1, 2, 0);
		add(101, 0, 3, 0);
		strong.level = 2;
		// attack 71 against defence 72: (-1 + 30) / 2 + 4 = 18.
		assertEquals(18, hit(0, 1, 0));
		// attack 68 against defence 112: below -30, (-44 + 60) / 10 + 1 = 2.
		assertEquals(2, hit(3, 2, 0));
		// Each pair is a skill id and the damage the same attacker deals to the same victim, to
		// compare with 18 for skill 0.
		int[][] factors = { { 1, 9 }, { 2, 12 }, { 3, 18 }, { 4, 9 }, { 5, 12 }, { 6, 18 }, { 7, 27 }, { 8, 36 },
			{ 9, 45 }, { 10, 12 }, { 11, 13 }, { 12, 18 }, { 13, 18 }, { 16, 12 }, { 17, 13 }, { 19, 12 },
			{ 20, 13 }, { 21, 18 } };
		for (int i = 0; i < factors.length; i++) {
			assertEquals("skill " + factors[i][0], factors[i][1], hit(0, 1, factors[i][0]));
		}
		// Cleaving costs 11 % of the attacker's 105 max hp, but never more than the hp it has.
		assertEquals(-11, queen.hpDelta);
		queen.hp = 5;
		hit(0, 1, 9);
		assertEquals(-5, queen.hpDelta);
		// A hit that would exhaust the victim takes exactly its hp and counts as a kill.
		set("killCount", 0);
		((UnitStats) units.elementAt(1)).hp = 10;
		assertEquals(10, hit(0, 1, 0));
		Field kills = BattleCanvas.class.getDeclaredField("killCount");
		kills.setAccessible(true);
		assertEquals(1, kills.get(null));
	}

	@Test
	public void lossConditionsComeFirstAndDayLimitsCountTheDayThatEnds() throws Exception {
		UnitStats queen = add(3, 0, 0, 0);
		UnitStats enemy = add(51, 1, 1, 0);
		set("winConditions", new byte[][] { { 0, 0 } });
		set("loseConditions", new byte[][] { { 0, 0 }, { 1, 0 } });
		// Results read 1 for a win, -1 for a loss and 0 while the battle goes on.
		assertEquals(0, call("checkWinCondition"));
		enemy.hp = 0;
		assertEquals(1, call("checkWinCondition"));
		queen.hp = 0;
		assertEquals(-1, call("checkWinCondition"));
		set("loseConditions", new byte[][] { { 1, 0 } });
		assertEquals(-1, call("checkWinCondition"));
		queen.hp = 50;
		enemy.hp = 50;
		set("winConditions", new byte[][] { { 1, 1 }, { 2, 8 } });
		assertEquals(0, call("checkWinCondition"));
		enemy.hp = 0;
		assertEquals(1, call("checkWinCondition"));

		set("loseConditions", new byte[][] { { 0, 0 }, { 2, 10 } });
		set("dayNumber", 7);
		// With day limit entry {2, 10}, days 7, 8 and 10 are expected to give 0, 2 and -2.
		assertEquals(0, call("checkLossCondition"));
		set("dayNumber", 8);
		assertEquals(2, call("checkLossCondition"));
		set("dayNumber", 10);
		assertEquals(-2, call("checkLossCondition"));
	}

	@Test
	public void aNamedHeroWinsOnTheVillageOrTheBridge() throws Exception {
		UnitStats queen = add(3, 0, 0, 0);
		set("terrainMap", new byte[][] { { 0, 9, 6, 7, 8 } });
		set("winConditions", new byte[][] { { 0, 0 }, { 3, 0 } });
		// Win type 3 is expected on column 1 only and type 4 on columns 2 and 3 only, each
		// returning its own type; entry {0, 0} never fires here.
		assertEquals(0, call("checkSpecialTerrain"));
		queen.col = 1;
		assertEquals(3, call("checkSpecialTerrain"));
		queen.col = 2;
		assertEquals(0, call("checkSpecialTerrain"));
		set("winConditions", new byte[][] { { 4, 0 } });
		assertEquals(4, call("checkSpecialTerrain"));
		queen.col = 3;
		assertEquals(4, call("checkSpecialTerrain"));
		queen.col = 1;
		assertEquals(0, call("checkSpecialTerrain"));
	}
}
