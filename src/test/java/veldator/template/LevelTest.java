/*
 * End-to-end checks of level features. Each test starts a level through the menus with play, moves
 * the hero with teleport, and polls the game's static state until the expected change shows or the
 * wait fails. Levels 0 to 5 are used, and each test relies on where its level puts triggers, tiles
 * and actors.
 */
package veldator.template;

import static org.junit.Assert.*;
import static veldator.template.Phone.*;

import org.junit.Test;

public class LevelTest {

	/**
	 * The collision map is stored row by row: column 22, row 11 is entry 11 * mapCols + 22. A zero
	 * entry is passable, which the rock and gate checks rely on.
	 */
	private static byte tile(int col, int row) {
		return GameWorld.tileMap.collision[row * GameWorld.tileMap.mapCols + col];
	}

	@Test
	public void heroSwapsWithTheDeerAndBackWhileTheEnergyLasts() throws Exception {
		play(1);
		assertEquals("the level starts with the deer", 30, hero().type);
		// Key 0 swaps the deer for the hero; activeMode 0 means the hero is out and 1 means the
		// deer.
		press('0');
		waitFor("the hero out", () -> PlayerCharacter.activeMode == 0, 2000);
		assertEquals(1, hero().type);
		int energy = PlayerCharacter.energy;
		// The drain must pass 500 points within three seconds of the swap.
		waitFor("the energy drains while the hero is out", () -> PlayerCharacter.energy < energy - 500, 3000);
		press('0');
		waitFor("the deer back", () -> PlayerCharacter.activeMode == 1, 2000);
		int left = PlayerCharacter.energy;
		waitFor("the energy fills again", () -> PlayerCharacter.energy > left, 3000);
	}

	@Test
	public void classTwentyIsTheHeroOfItsOwnLevel() throws Exception {
		play(3);
		assertEquals(20, hero().type);
		assertEquals(2, PlayerCharacter.activeMode);
		assertTrue(GameWorld.useBuffer);
		int x = hero().getPosX();
		int stamina = hero().getStamina();
		hold(RIGHT, 800);
		assertTrue("she swims", hero().getPosX() > x + 20);
		assertTrue("her breath runs out", hero().getStamina() < stamina);
		waitFor("she drifts to rest", () -> hero().index == 0, 3000);
		int breath = hero().getStamina();
		teleport(260, 110);
		waitFor("a bubble gives breath", () -> hero().getStamina() > breath, 2000);
	}

	@Test
	public void bossShowsItsBarTakesHitsAndItsDefeatPlaysTheCutscene() throws Exception {
		play(5);
		Player boss = (Player) enemy(18);
		assertTrue(boss.active);
		assertSame("the energy bar is the boss's", boss, GameWorld.trigger);
		assertEquals(boss.capacity, boss.fillAmount);
		// Cutting the boss to 60 fill keeps the fight short. Each round puts the hero 12 pixels
		// left of it and refills the hero's health, so the loop ends with the boss beaten, after
		// at most 200 attacks.
		boss.fillAmount = 60;
		for (int i = 0; i < 200 && !boss.done; i++) {
			teleport(boss.getPosX() - 12, 175);
			PlayerCharacter.health = PlayerCharacter.maxHealth;
			press(FIRE);
		}
		assertTrue("the boss is defeated", boss.done);
		waitFor("its cutscene", () -> MainCanvas.scene != null
				&& MainCanvas.texts[92].equals(new String(MainCanvas.scene.text)), 3000);
		watchCutscene();
	}

	@Test
	public void cardShowsTheAreaDialogUntilOkAndCountsInTheAlbum() throws Exception {
		play(0);
		// No card of area 1 is open yet. Reaching x 600 opens card 0 and the area dialog, subState
		// 10, which FIRE leaves open.
		assertEquals(0, MainCanvas.countUnlocked(1));
		teleport(600, 175);
		waitFor("the area dialog", () -> MainCanvas.subState == 10, 2000);
		assertTrue(MainCanvas.isCardUnlocked(1, 0));
		assertEquals(1, MainCanvas.countUnlocked(1));
		assertEquals(1, MainCanvas.currentArea);
		press(FIRE);
		assertEquals("only OK closes it", 10, MainCanvas.subState);
		press(LEFT_SOFT);
		waitFor("play again", () -> MainCanvas.subState == 0, 2000);
		assertTrue(object(19).done);
	}

	@Test
	public void hintShowsItsMessageWhileTheHeroStandsInIt() throws Exception {
		play(0);
		teleport(200, 175);
		waitFor("the hint", () -> MainCanvas.popup != null, 2000);
		assertEquals(MainCanvas.texts[80], new String(MainCanvas.popup.text));
		assertEquals(7, MainCanvas.popup.kind);
		teleport(250, 175);
		waitFor("the hint gone", () -> MainCanvas.popup == null, 2000);
	}

	@Test
	public void triggerPlaysItsCutsceneAndTheRightSoftKeySkipsIt() throws Exception {
		play(0);
		teleport(120, 175);
		waitFor("the cutscene's first line", () -> MainCanvas.scene != null
				&& MainCanvas.texts[90].equals(new String(MainCanvas.scene.text)), 3000);
		// pendingSpawn is 0 while spawn 0's cutscene runs and -1 once it has ended or been
		// skipped; stepping onto the trigger again must leave it at -1.
		assertEquals(0, GameWorld.pendingSpawn);
		press(RIGHT_SOFT);
		waitFor("the cutscene skipped", () -> GameWorld.pendingSpawn == -1 && MainCanvas.scene == null, 3000);
		assertEquals("the hero is where the cutscene leaves it", 100, hero().getPosX());
		teleport(121, 175);
		Thread.sleep(300);
		assertEquals("a trigger plays once", -1, GameWorld.pendingSpawn);
	}

	@Test
	public void aCutsceneWithAKeyframeEveryTickPlaysToItsEnd() throws Exception {
		play(0);
		// Replaces the first cutscene's parts with 20 InputStates. Their maximum runs from 0 to
		// 19, their count steps by 14 from 120 to 386, and all have offset 104. The cutscene must
		// still finish with the hero at x 100.
		InputState[] pan = new InputState[20];
		for (int i = 0; i < pan.length; i++) {
			pan[i] = new InputState();
			pan[i].setMaximum(i);
			pan[i].setCount(120 + i * 14);
			pan[i].setOffset(104);
		}
		MainCanvas.game.spawns[0].items[0].parts = pan;
		teleport(120, 175);
		waitFor("the cutscene", () -> GameWorld.pendingSpawn == 0, 3000);
		watchCutscene();
		assertEquals(100, hero().getPosX());
	}

	@Test
	public void rockCrumblesLeverOpensTheGateAndAZoneWakesTheLockedEnemy() throws Exception {
		play(2);
		assertTrue("the rock is ground", tile(22, 11) != 0);
		teleport(360, 175);
		waitFor("the rock crumbles", () -> tile(22, 11) == 0, 3000);
		assertTrue("the gate is shut", tile(30, 10) != 0);
		teleport(420, 175);
		waitFor("the gate opens", () -> tile(30, 10) == 0, 3000);
		Enemy enemy = enemy(2);
		assertTrue(enemy.locked);
		teleport(680, 175);
		waitFor("the locked enemy wakes", () -> !enemy.locked && enemy.active, 3000);
		ActiveSprite orbit = object(21);
		// Stands 15 pixels below object type 21 and waits up to five seconds for its hit.
		teleport(orbit.getPosX(), orbit.getPosY() + 15);
		waitFor("the orbiting trap hurts", () -> PlayerCharacter.health < PlayerCharacter.maxHealth, 5000);
	}

	@Test
	public void fireRisesUnderTheHeroInItsLevel() throws Exception {
		play(4);
		// cameraMode 2 shows that the fire has started; a fall of more than 5 in cameraY shows the
		// view moving up.
		waitFor("the fire starts", () -> GameWorld.cameraMode == 2, 2000);
		int camera = GameWorld.cameraY;
		waitFor("the view climbs", () -> GameWorld.cameraY < camera - 5, 5000);
	}

	@Test
	public void goalShowsTheStatsAndFiveGoesOnToTheNextLevelAndSaves() throws Exception {
		play(0);
		reachGoal(930);
		playLoaded(1);
		assertEquals(1, MainCanvas.getLevelSlot());
		// The first byte of the "milu" store is the level reached, now 1.
		assertEquals(1, Mid.readRecord("milu").readByte());
	}

	@Test
	public void afterTheLastLevelTheEndingThenTheMenu() throws Exception {
		play(5);
		reachGoal(460);
		waitFor("the ending", () -> MainCanvas.state == 10, 2000);
		press(LEFT_SOFT);
		waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 5000);
	}

	@Test
	public void deathShowsGameOverThenContinueRevivesTheHeroWhereItFell() throws Exception {
		play(0);
		teleport(300, 175);
		// With one health point left at x 300, the next hit kills the hero. Game over is state 5
		// and the continue page is state 9.
		PlayerCharacter.health = 1;
		waitFor("game over", () -> MainCanvas.state == 5, 15000);
		int x = hero().getPosX();
		press(LEFT_SOFT);
		waitFor("the continue page", () -> MainCanvas.state == 9, 2000);
		press(LEFT_SOFT);
		waitFor("play again", () -> MainCanvas.state == 2 && !hero().done, 2000);
		// Continue revives the hero at the spot where it died, with full health.
		assertEquals(x, hero().getPosX());
		assertEquals(PlayerCharacter.maxHealth, PlayerCharacter.health);
	}

	@Test
	public void continueNoGoesBackToTheMenu() throws Exception {
		play(0);
		teleport(300, 175);
		PlayerCharacter.health = 1;
		waitFor("game over", () -> MainCanvas.state == 5, 15000);
		press(LEFT_SOFT);
		waitFor("the continue page", () -> MainCanvas.state == 9, 2000);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 5000);
		// Declining continue drops the level, so MainCanvas.game is null back at the menu.
		assertNull(MainCanvas.game);
	}
}
