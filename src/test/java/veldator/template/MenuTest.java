/*
 * Checks the main menu and its Help, Options and Exit entries by pressing keys on the running
 * MIDlet and reading the menu's focus, screen and open dialog. Screen 0 is the main menu and
 * screen 5 is the Help submenu.
 */
package veldator.template;

import static org.junit.Assert.*;
import static veldator.template.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

	/**
	 * The focus only moves down here: if it is already past index, no DOWN is pressed and FIRE
	 * picks the item in focus.
	 */
	private static void select(int index) throws Exception {
		while (canvas.menu.focusIndex < index) {
			press(DOWN);
		}
		press(FIRE);
	}

	private static void waitForDialog(String title) throws Exception {
		// The dialog's title is a char array, made into a String for the comparison.
		waitFor("the dialog " + title, () -> MainCanvas.scene != null
				&& title.equals(new String(MainCanvas.scene.title)), 3000);
	}

	@Test
	public void mainMenuMovesTheFocusSelectsAndGoesBack() throws Exception {
		menu();
		press(DOWN);
		// Main menu item 1 is entry 5, Help; the right soft key goes back and puts the focus on it
		// again.
		assertEquals(1, canvas.menu.focusIndex);
		assertEquals(5, MainCanvas.currentItems[canvas.menu.focusIndex]);
		press(FIRE);
		waitFor("the help submenu", () -> MainCanvas.screen == 5, 3000);
		press(RIGHT_SOFT);
		waitFor("the main menu again", () -> MainCanvas.screen == 0, 3000);
		assertEquals("the focus is back on Help", 1, canvas.menu.focusIndex);
	}

	@Test
	public void focusStopsAtTheFirstAndTheLastItem() throws Exception {
		menu();
		press(UP);
		assertEquals(0, canvas.menu.focusIndex);
		// Five presses from 0 stop at 3, the last of the main menu's four items.
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(3, canvas.menu.focusIndex);
	}

	@Test
	public void backFromADialogOfASubmenuKeepsTheSubmenuAndItsHistory() throws Exception {
		menu();
		select(1);
		waitFor("the help submenu", () -> MainCanvas.screen == 5, 3000);
		select(2);
		waitForDialog("About");
		press(RIGHT_SOFT);
		waitFor("the dialog closed", () -> MainCanvas.scene == null, 3000);
		assertEquals(5, MainCanvas.screen);
		assertEquals(2, canvas.menu.focusIndex);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> MainCanvas.screen == 0, 3000);
		press(RIGHT_SOFT);
		Thread.sleep(300);
		assertEquals("the main menu has no history to go back to", 0, MainCanvas.screen);
	}

	@Test
	public void helpSubmenuOpensCreditsAboutAndAScrollingHelpText() throws Exception {
		menu();
		select(1);
		waitFor("the help submenu", () -> MainCanvas.screen == 5, 3000);
		// Help items 0 to 2 open dialogs titled Credits, About and About, which show texts 19, 17
		// and 18; only the third is taller than its box and scrolls.
		String[] titles = {"Credits", "About", "About"};
		for (int item = 0; item < 3; item++) {
			select(item);
			waitForDialog(titles[item]);
			DialogScreen dialog = MainCanvas.scene;
			assertEquals(MainCanvas.texts[new int[] {19, 17, 18}[item]], new String(dialog.text));
			if (item == 2) {
				assertTrue("the help text is longer than its box", dialog.scrollable);
				hold(DOWN, 600);
				assertTrue("down scrolls it", dialog.scrollOffset > 0);
				// Up is held twice as long as down so the scroll reaches the top, where it stops
				// at 0.
				hold(UP, 1200);
				assertEquals("up scrolls back to the top", 0, dialog.scrollOffset);
			} else {
				assertFalse(dialog.scrollable);
			}
			// In these dialogs the left soft key does nothing; only the right one closes them,
			// back to the Help submenu.
			press(LEFT_SOFT);
			Thread.sleep(200);
			assertSame("the left soft key does not close it", dialog, MainCanvas.scene);
			press(RIGHT_SOFT);
			waitFor("the dialog closed", () -> MainCanvas.scene == null, 3000);
			assertEquals(5, MainCanvas.screen);
		}
	}

	@Test
	public void optionsOpensItsDialog() throws Exception {
		menu();
		select(2);
		waitForDialog("Options");
		assertEquals(MainCanvas.texts[20], new String(MainCanvas.scene.text));
		press(RIGHT_SOFT);
		waitFor("the dialog closed", () -> MainCanvas.scene == null, 3000);
		assertEquals(0, MainCanvas.screen);
	}

	@Test
	public void exitYesEndsTheLoopAndDestroysTheMidlet() throws Exception {
		menu();
		select(3);
		waitForDialog("Exit");
		// The left soft key answers yes: running turns false and MicroEmulator no longer reports
		// this MIDlet as current.
		press(LEFT_SOFT);
		waitFor("the game loop ended", () -> !MainCanvas.running, 3000);
		waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Mid.instance, 3000);
	}

	@Test
	public void exitNoReturnsToTheMenu() throws Exception {
		menu();
		select(3);
		waitForDialog("Exit");
		press(RIGHT_SOFT);
		waitFor("the dialog closed", () -> MainCanvas.scene == null, 3000);
		assertTrue(MainCanvas.running);
		assertEquals(1, MainCanvas.state);
		assertEquals(0, MainCanvas.screen);
	}
}
