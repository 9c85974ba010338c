/*
 * Walks the battle menu and then the main menu in one session. After a new game it opens battle
 * menu items 0, 2 (a text page on screen 18), 5 (a message), 1 (end of turn, reaching day 2) and 6
 * (back to the title). It then opens the main menu's third item, a scrolling text page, and
 * finally exits through the second item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
	@Test
	public void theBattleMenuThenTheMainMenusHelpAndExit() throws Exception {
		Phone.start();
		Phone.newGame();
		assertEquals(2, Phone.get("cursorCol"));
		assertEquals(3, Phone.get("cursorRow"));
		Phone.battleMenu(0);
		assertEquals(40, BattleCanvas.screenState);
		// Item 0 moves the battle cursor from col 2 row 3 to col 1 row 4.
		assertEquals(1, Phone.get("cursorCol"));
		assertEquals(4, Phone.get("cursorRow"));

		Phone.battleMenu(2);
		assertEquals(18, BattleCanvas.screenState);
		assertTrue(Phone.text().indexOf("\u654C\u5168\u706D") > 0 && Phone.text().endsWith("\u5168\u519B\u8986\u6CA1"));
		Phone.press(Phone.FIVE);
		Phone.waitUntil("the battle menu", () -> BattleCanvas.screenState == 25);
		// On screen 25 the right soft key goes back to the battle on screen 40.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(40, BattleCanvas.screenState);

		Phone.battleMenu(5);
		assertEquals("\u6E38\u620F\u8BF4\u660E", Phone.get("messageText"));
		Phone.press(Phone.FIVE);
		Phone.waitUntil("the battle menu", () -> BattleCanvas.screenState == 25);
		Phone.press(Phone.RIGHT_SOFT);

		Phone.battleMenu(1);
		Phone.waitUntil("the enemy banner", () -> Phone.battleState() == 21);
		assertEquals("\u654C\u519B\u884C\u52A8", Phone.text());
		Phone.waitForBattleState(0);
		assertEquals(2, Phone.get("dayNumber"));

		Phone.battleMenu(6);
		assertEquals(3, BattleCanvas.screenState);
		assertEquals(false, Phone.get("inBattle"));

		Phone.press(Phone.FIVE);
		Phone.press(Phone.DOWN, 2);
		Phone.press(Phone.FIVE);
		assertEquals(18, BattleCanvas.screenState);
		Phone.press(Phone.DOWN, 2);
		// Each DOWN on the text page moves listScroll by one, and UP moves it back by one.
		assertEquals(2, Phone.get("listScroll"));
		Phone.press(Phone.UP);
		assertEquals(1, Phone.get("listScroll"));
		Phone.press(Phone.FIVE);
		Phone.waitUntil("the main menu", () -> BattleCanvas.screenState == 20);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIVE);
		// Picking the second main-menu item ends the MIDlet: the emulator's launcher becomes
		// current and the game loop exits.
		Phone.waitUntil("the launcher", () -> MIDletBridge.getMIDletContext().isLauncher());
		Phone.waitUntil("the loop to stop", () -> (Boolean) Phone.get("threadExited"));
	}
}
