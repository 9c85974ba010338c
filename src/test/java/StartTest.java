/*
 * Boots the game through Phone and checks the start-up screens: a watcher thread records each new
 * value of BattleCanvas.screenState until it reaches 3, so the test can check that 0 came first
 * and 100 appeared later, then a key press must bring state 20 with a four-entry menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashLoadingAndTitleThenAKeyOpensTheMainMenu() throws Exception {
		final Vector states = new Vector();
		Thread watcher = new Thread() {
			public void run() {
				// Spins without sleeping; if the game never reaches state 3, join never returns
				// and the test hangs.
				while (BattleCanvas.screenState != 3) {
					Integer state = new Integer(BattleCanvas.screenState);
					if (states.isEmpty() || !states.lastElement().equals(state)) {
						states.addElement(state);
					}
				}
			}
		};
		watcher.start();
		Phone.start();
		watcher.join();
		assertEquals(new Integer(0), states.firstElement());
		assertTrue(states.toString(), states.indexOf(new Integer(100)) > 0);
		assertEquals(100, Phone.get("loadProgress"));
		assertNotNull(Phone.get("titleImage"));
		assertNotNull(Phone.get("backgroundImage"));

		Phone.press(Phone.FIVE);
		Phone.waitUntil("the main menu", () -> BattleCanvas.screenState == 20);
		assertEquals(4, Phone.get("menuCount"));
		assertEquals(0, Phone.get("menuCursor"));
	}
}
