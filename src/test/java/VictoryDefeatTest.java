/*
 * Plays battles to their end and checks the text gathered in Phone.seen and the game fields after.
 * Phone.battle takes unit rows in the code, side, col, row order that UnitStats.initAt reads; a
 * first win moves to chapter 1 keeping two units, the last win and a defeat both end on the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VictoryDefeatTest {
	/** The hero on the first cell attacks the enemy on the second, which has 1 hp left. */
	private static void finish(int col, int row, int enemyCol, int enemyRow) throws Exception {
		Phone.unit(((byte[][]) Phone.get("unitGrid"))[enemyRow][enemyCol]).hp = 1;
		// The three FIVE presses on the hero's cell follow the select, move and confirm steps seen
		// in TurnTest, with the move onto its own cell; seen is cleared before the attack so only
		// text from then on is checked.
		Phone.cursorTo(col, row);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.FIVE);
		Phone.press(Phone.FIVE);
		Phone.cursorTo(enemyCol, enemyRow);
		Phone.seen.setLength(0);
		Phone.press(Phone.FIVE);
	}

	private static void assertSeen(String text) {
		assertTrue(Phone.seen.toString(), Phone.seen.indexOf(text) >= 0);
	}

	@Test
	public void victoryLeadsToTheNextChapterAndAfterTheLastToTheEnding() throws Exception {
		Phone.start();
		Phone.battle(0, 1, new int[][] { { 3, 0, 1, 4 }, { 5, 0, 4, 4 }, { 51, 1, 5, 4 } });
		finish(4, 4, 5, 4);
		Phone.advance("the next chapter's city", () -> BattleCanvas.screenState == 43);
		assertSeen("\u6CE2\u72C4\u8BFA\u65AF:\u514B\u91CC\u5965\u4F69\u7279\u62C9\uFF0C\u4F60\u662F");
		assertSeen("\u963F\u6CE2\u7F57\u591A\u9C81\u65AF: \u8FFD\u5175\u6253\u9000\u4E86");
		assertSeen("\u6211\u519B\u80DC\u5229\uFF01");
		assertEquals(1, Phone.get("chapter"));
		assertEquals(201, Phone.get("scriptCode"));
		assertEquals(2, Phone.units().size());
		Phone.waitForBattleState(0);
		Phone.battleMenu(6);
		Phone.battle(4, 3, new int[][] { { 2, 0, 7, 5 }, { 54, 1, 8, 5 }, { 53, 1, 13, 8 } });
		finish(7, 5, 8, 5);
		Phone.advance("the title", () -> BattleCanvas.screenState == 3);
		assertSeen("\u5C4B\u5927\u7EF4:\u5B89\u4E1C\u5C3C\uFF0C\u7F57\u9A6C");
		assertSeen("\u514B\u91CC\u5965\u4F69\u7279\u62C9: \u5C4B\u5927\u7EF4\u9000\u5175");
		assertSeen("\u514B\u91CC\u5965\u4F69\u7279\u62C9\u5728\u5C4B\u5927\u7EF4");
		assertEquals(5, Phone.get("chapter"));
		assertEquals(false, Phone.get("inBattle"));
	}

	@Test
	public void defeatShowsTheLastWordsThenTheDefeatEnding() throws Exception {
		Phone.start();
		Phone.battle(0, 1, new int[][] { { 3, 0, 1, 4 }, { 5, 0, 1, 8 }, { 101, 1, 2, 4 } });
		// Unit 0 drops to 1 hp with the code 101 soldier placed beside column 1 row 4, and battle
		// menu entry 1 must then lead to the defeat text.
		Phone.unit(0).hp = 1;
		Phone.battleMenu(1);
		Phone.seen.setLength(0);
		Phone.advance("the title", () -> BattleCanvas.screenState == 3);
		assertSeen("\u514B\u91CC\u5965\u4F69\u7279\u62C9:\u6211\u4E0D\u4F1A\u5C31\u8FD9\u6837\u5931\u8D25\u7684");
		assertSeen("\u6211\u519B\u5931\u8D25...");
		assertSeen("\u57C3\u53CA\u8273\u540E\uFF0C\u514B\u91CC\u5965\u4F69\u7279\u62C9");
		assertEquals(false, Phone.get("inBattle"));
	}
}
