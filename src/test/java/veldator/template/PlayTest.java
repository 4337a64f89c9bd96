/*
 * Plays through a new game, continue and the level select, then the hero's walking, jumping,
 * fighting and level-up. The Phone helpers press the keys and wait on the game's static state.
 */
package veldator.template;

import static org.junit.Assert.*;
import static veldator.template.Phone.*;

import org.junit.Test;

public class PlayTest {

	@Test
	public void newGameShowsTheIntroThenLoadsAndPlaysLevelZero() throws Exception {
		menu();
		press(FIRE);
		waitFor("the intro", () -> MainCanvas.state == 7, 3000);
		// State 7 is the intro; a new game leaves the level slot at -1, so no level counts as
		// reached.
		assertEquals("no progress is saved", -1, MainCanvas.getLevelSlot());
		waitFor("the intro moves on", () -> MainCanvas.cheatStage >= 1, 5000);
		// The right soft key skips the intro once cheatStage shows it has moved on.
		press(RIGHT_SOFT);
		waitFor("level 0 loaded", () -> canvas.gameLoaded, 15000);
		assertTrue("the loading screen waits for 5", MainCanvas.loading);
		assertTrue("the bar is full", MainCanvas.progress >= MainCanvas.progressMax);
		assertEquals(0, MainCanvas.levelIndex);
		playLoaded(0);
		assertEquals(1, hero().type);
	}

	@Test
	public void continueOffersTheLevelSelectAndNewGameClearsTheProgress() throws Exception {
		menu(3);
		press(FIRE);
		waitFor("the continue screen", () -> MainCanvas.screen == 1, 3000);
		// With saved progress, the continue screen offers items 10 and 9. DOWN then FIRE picks 9,
		// which asks yes or no in a dialog of kind 1, and yes sets the saved level back to -1.
		assertArrayEquals(new short[] {10, 9}, MainCanvas.currentItems);
		press(DOWN, FIRE);
		waitFor("the yes/no dialog", () -> MainCanvas.scene != null && MainCanvas.scene.kind == 1, 3000);
		press(LEFT_SOFT);
		waitFor("the intro", () -> MainCanvas.state == 7, 3000);
		assertEquals(-1, Mid.readRecord("milu").readByte());
	}

	@Test
	public void levelSelectStartsOnlyTheLevelsReached() throws Exception {
		menu(2);
		press(FIRE, FIRE);
		waitFor("the level select", () -> MainCanvas.screen == 20, 3000);
		// menu(2) marks level 2 reached, so level 3 stays locked: the focus can move to it, but
		// FIRE neither loads it nor leaves the select screen.
		press(DOWN, DOWN, DOWN, FIRE);
		Thread.sleep(500);
		assertEquals(3, canvas.menu.focusIndex);
		assertEquals("a locked level does not start", 20, MainCanvas.screen);
		assertFalse(MainCanvas.loading);
		press(UP, FIRE);
		playLoaded(2);
	}

	@Test
	public void heroWalksJumpsAndLandsAttacksAndTheCameraFollows() throws Exception {
		play(0);
		int x = hero().getPosX();
		int camera = GameWorld.cameraX;
		hold(RIGHT, 1200);
		// Walking right crosses level 0's cutscene trigger near x 120, so the cutscene is played
		// out first.
		watchCutscene();
		assertTrue("the hero walks", hero().getPosX() > x + 40);
		assertTrue("the camera follows", GameWorld.cameraX > camera);
		press(UP);
		waitFor("the hero in the air", () -> hero().getPosY() < 160, 2000);
		// The ground is at y 175 and the ledge near x 376 is at y 127; index 0 means the hero
		// stands and 16 is the attack.
		waitFor("the hero lands on the ground", () -> hero().getPosY() == 175 && hero().index == 0, 3000);
		teleport(376, 60);
		waitFor("the hero lands on the ledge", () -> hero().getPosY() == 127 && hero().index == 0, 3000);
		press(FIRE);
		waitFor("the hero attacks", () -> hero().index == 16, 1000);
		assertEquals(16, hero().frame);
	}

	@Test
	public void enemyChasesAttacksTakesHitsAndDiesAndItsSoulsGiveExperience() throws Exception {
		play(0);
		Enemy enemy = enemy(2);
		teleport(250, 175);
		waitFor("the enemy chases the hero", () -> enemy.active && enemy.index == 5, 5000);
		waitFor("the enemy hurts the hero", () -> PlayerCharacter.health < PlayerCharacter.maxHealth, 8000);
		int hp = enemy.fillAmount;
		int combo = 0;
		long end = System.currentTimeMillis() + 20000;
		while (!enemy.done && System.currentTimeMillis() < end) {
			press(FIRE);
			// Keeps the highest comboStep seen; each drop in the enemy's fill must come with
			// showDamage set.
			combo = Math.max(combo, hero().comboStep);
			if (enemy.fillAmount < hp) {
				assertTrue("a hit shows the damage", enemy.showDamage);
				hp = enemy.fillAmount;
			}
		}
		assertTrue("the enemy dies", enemy.done);
		assertTrue("attacks chain into a combo", combo > 1);
		assertEquals(1, GameWorld.countDead());
		waitFor("its souls reach the hero", () -> PlayerCharacter.experience > 0, 5000);
		Enemy strong = enemy(3);
		assertEquals("placed into the ground, it stands on it", 175, strong.getPosY());
		teleport(400, 175);
		waitFor("the stronger kind chases too", () -> strong.active && (strong.index == 5 || strong.index == 28), 5000);
	}

	@Test
	public void enoughExperienceLevelsTheHeroUp() throws Exception {
		play(0);
		int maxHealth = PlayerCharacter.maxHealth;
		// One point short of the next level, so the souls of the killed enemy push experience over
		// and the hero reaches level 1 with more maximum health.
		PlayerCharacter.experience = PlayerCharacter.getMaxExperience() - 1;
		Enemy enemy = enemy(2);
		teleport(enemy.getPosX() - 30, 175);
		long end = System.currentTimeMillis() + 20000;
		while (!enemy.done && System.currentTimeMillis() < end) {
			press(FIRE);
		}
		waitFor("the level up", () -> PlayerCharacter.level == 1, 10000);
		assertTrue(PlayerCharacter.maxHealth > maxHealth);
		assertTrue(PlayerCharacter.experience < PlayerCharacter.getMaxExperience());
		assertEquals(1, MainCanvas.getStage());

	}
}
