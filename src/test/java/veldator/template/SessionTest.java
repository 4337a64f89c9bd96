/*
 * Tests the menus opened during play, pausing when the canvas is hidden, the card album, saving
 * across a restart, and the cheat menu. subState 0 is play and 1 an open panel; screen 10 is the
 * pause menu and screen 15 the status panel.
 */
package veldator.template;

import static org.junit.Assert.*;
import static veldator.template.Phone.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SessionTest {

	@Test
	public void pauseMenuResumesOpensHelpAndQuitsToTheMenu() throws Exception {
		play(0);
		press(LEFT_SOFT);
		waitFor("the pause menu", () -> MainCanvas.subState == 1 && MainCanvas.screen == 10, 2000);
		// Pause items are 21, 5 (Help) and 22. After Help the focus is back on item 1, so one DOWN
		// reaches 22, whose yes/no dialog quits to the main menu on the left soft key.
		assertArrayEquals(new short[] {21, 5, 22}, MainCanvas.currentItems);
		int x = hero().getPosX();
		hold(RIGHT, 500);
		assertEquals("the game waits", x, hero().getPosX());
		press(FIRE);
		waitFor("play again", () -> MainCanvas.subState == 0, 2000);
		press(LEFT_SOFT, DOWN, FIRE);
		waitFor("the help submenu", () -> MainCanvas.screen == 5, 2000);
		press(RIGHT_SOFT);
		waitFor("back to the pause menu", () -> MainCanvas.screen == 10, 2000);
		press(DOWN, FIRE);
		waitFor("the quit dialog", () -> MainCanvas.scene != null && MainCanvas.scene.kind == 1, 2000);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 5000);
	}

	@Test
	public void hidingTheCanvasPausesTheGame() throws Exception {
		play(0);
		// Putting a Form in the canvas's place, as an incoming call does, must open the pause
		// menu; FIRE on its first item resumes play.
		Display.getDisplay(Mid.instance).setCurrent(new Form("call"));
		waitFor("the pause menu", () -> MainCanvas.subState == 1 && MainCanvas.screen == 10, 2000);
		Display.getDisplay(Mid.instance).setCurrent(canvas);
		press(FIRE);
		waitFor("play again", () -> MainCanvas.subState == 0, 2000);
	}

	@Test
	public void statusPanelOpensTheAlbumWhereOnlyACompleteSetCanBeChosen() throws Exception {
		play(0);
		press(RIGHT_SOFT);
		waitFor("the status panel", () -> MainCanvas.subState == 1 && MainCanvas.screen == 15, 2000);
		// Opens every card of set 1 so that set is complete. In the album, whose items are 45, 46
		// and 47, the second item (set 1) sets difficulty 1 and coins to 1; the third, an
		// incomplete set, changes nothing.
		for (int card = 0; card < MainCanvas.cardCounts[1]; card++) {
			MainCanvas.unlockCard(1, card);
		}
		press(FIRE);
		waitFor("the card album", () -> MainCanvas.screen == 17, 2000);
		assertArrayEquals(new short[] {45, 46, 47}, MainCanvas.currentItems);
		press(DOWN, FIRE);
		assertEquals("the complete set is chosen", 1, PlayerCharacter.difficulty);
		assertEquals(1, MainCanvas.getCoins());
		press(DOWN, FIRE);
		assertEquals("an incomplete set is not", 1, PlayerCharacter.difficulty);
		press(RIGHT_SOFT);
		waitFor("the status panel again", () -> MainCanvas.screen == 15, 2000);
		press(RIGHT_SOFT);
		waitFor("play again", () -> MainCanvas.subState == 0, 2000);
	}

	@Test
	public void progressIsSavedAndContinueReadsItBackAfterARestart() throws Exception {
		play(0);
		teleport(600, 175);
		waitFor("the area dialog", () -> MainCanvas.subState == 10, 2000);
		press(LEFT_SOFT);
		reachGoal(930);
		playLoaded(1);
		// restart keeps the emulator's record stores, so the level slot and the opened card are
		// read back. FIRE, DOWN, FIRE then goes through continue and the level select to level 1.
		restart();
		press(KEY_5);
		waitFor("the main menu", () -> MainCanvas.state == 1, 3000);
		press(FIRE);
		waitFor("continue", () -> MainCanvas.screen == 1, 3000);
		assertEquals(1, MainCanvas.getLevelSlot());
		assertTrue(MainCanvas.isCardUnlocked(1, 0));
		assertFalse(MainCanvas.isCardUnlocked(1, 1));
		press(FIRE, DOWN, FIRE);
		playLoaded(1);
	}

	@Test
	public void cheatMenuOpensFromItsSequenceAndTogglesItsCheats() throws Exception {
		play(0);
		// 9 7 1 0 3 opens the cheat menu, subState 3. Keys 0 to 2 toggle its three cheats, 6
		// levels the hero up, 5 clears the toggles and # closes the menu. The same sequence
		// followed by 3 loads level 1.
		press('9', '7', '1', '0', '3');
		waitFor("the cheat menu", () -> MainCanvas.subState == 3, 2000);
		press('0', '1', '2');
		assertArrayEquals(new boolean[] {true, true, true}, MainCanvas.cheatToggles);
		assertTrue("all weapons opens every card", MainCanvas.isCardUnlocked(2, 5));
		press('6');
		assertEquals(1, PlayerCharacter.level);
		press('5');
		assertArrayEquals(new boolean[] {false, false, false}, MainCanvas.cheatToggles);
		press('#');
		waitFor("play again", () -> MainCanvas.subState == 0, 2000);
		press('9', '7', '1', '0', '3', '3');
		playLoaded(1);
	}
}
