/*
 * Switches the emulator's current Displayable from outside to check the game loop. Showing another
 * screen must make the loop exit and freeze frameCounter. Showing the canvas again must make it
 * count frames again. Calling pauseApp and then startApp must keep the same BattleCanvas instance
 * on the screen it had reached (20).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LifecycleTest {
	@Test
	public void hidingStopsTheLoopShowingStartsItAgainAndResumingKeepsTheGame() throws Exception {
		Phone.start();
		// Five on the title leads to screen 20, the screen that must survive each switch.
		Phone.press(Phone.FIVE);
		MIDMain.display.setCurrent(new Form("call"));
		Phone.waitUntil("the loop to stop", () -> (Boolean) Phone.get("threadExited"));
		int frame = (Integer) Phone.get("frameCounter");
		// Half a second with no new frame shows that the loop has stopped and is not just slow.
		Thread.sleep(500);
		assertEquals(frame, Phone.get("frameCounter"));

		MIDMain.display.setCurrent(MIDMain.game);
		Phone.waitUntil("the loop to run", () -> (Integer) Phone.get("frameCounter") > frame + 2);
		assertEquals(20, BattleCanvas.screenState);

		MIDMain.display.setCurrent(new Form("call"));
		Phone.waitUntil("the loop to stop", () -> (Boolean) Phone.get("threadExited"));
		BattleCanvas first = MIDMain.game;
		MIDMain midlet = (MIDMain) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		midlet.startApp();
		// This compares identity: startApp must reuse the existing canvas rather than build a new
		// game.
		assertTrue(MIDMain.game == first);
		int paused = (Integer) Phone.get("frameCounter");
		Phone.waitUntil("the loop to run", () -> (Integer) Phone.get("frameCounter") > paused + 2);
		assertTrue(MIDMain.display.getCurrent() == MIDMain.game);
		assertEquals(20, BattleCanvas.screenState);
	}

	@Test
	public void resumingWhileTheGameIsStillShowingKeepsItsLoopRunning() throws Exception {
		Phone.start();
		MIDletBridge.getMIDletAccess().pauseApp();
		MIDletBridge.getMIDletAccess().startApp();
		// Pausing and resuming while the canvas stays current must leave its loop running;
		// otherwise the key press below would never be consumed and the screen would not reach 20.
		Thread.sleep(500);
		Phone.press(Phone.FIVE);
		assertEquals(20, BattleCanvas.screenState);
	}

	@Test
	public void showGameBringsTheGameBackFromAnotherScreenToItsTitle() throws Exception {
		Phone.start();
		Phone.press(Phone.FIVE);
		Phone.press(Phone.DOWN, 2);
		MIDMain.display.setCurrent(new Form("notice"));
		Phone.waitUntil("the loop to stop", () -> (Boolean) Phone.get("threadExited"));
		// showGame(0) is expected to bring back the title with input latched and the menu cursor
		// reset to 0, although DOWN was pressed twice before leaving.
		MIDMain.showGame(0);
		Phone.waitUntil("the title", () -> BattleCanvas.screenState == 3 && (Boolean) Phone.get("menuInputLatched"));
		Phone.press(Phone.FIVE);
		assertEquals(20, BattleCanvas.screenState);
		assertEquals(0, Phone.get("menuCursor"));
	}
}
