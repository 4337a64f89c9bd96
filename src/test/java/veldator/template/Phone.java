package veldator.template;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs Mid in MicroEmulator headless and presses the phone's keys on its canvas. */
final class Phone {

	/**
	 * MIDP key codes, matching the mapping in KeyInput.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int KEY_5 = '5';

	interface Condition {
		boolean holds();
	}

	static MainCanvas canvas;

	/** Starts the MIDlet; the previous one, if any, is ended first. */
	static void launch() throws Exception {
		Mid previous = Mid.instance;
		if (previous != null) {
			// Clearing running ends the previous game loop, which lets the MIDlet be destroyed.
			MainCanvas.running = false;
			waitFor("the previous MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != previous, 5000);
			// a phone starts the MIDlet in a new VM; here the classes stay loaded, so the level goes as quitting drops it
			canvas.releaseGame();
		}
		// Cleared so the wait below sees the new MIDlet and not the old one.
		Mid.instance = null;
		// A 176x208 screen. The system class loader makes the game's static fields the ones the
		// tests read.
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "176", "208", Mid.class.getName()});
		waitFor("the canvas is shown", () -> Mid.instance != null
				&& Display.getDisplay(Mid.instance).getCurrent() instanceof MainCanvas, 5000);
		canvas = (MainCanvas) Display.getDisplay(Mid.instance).getCurrent();
	}

	/** Ends the MIDlet and starts it again; the phone keeps its record stores. */
	static void restart() throws Exception {
		// The store manager is kept across the launch and set back, so records written before the
		// restart are read after it.
		RecordStoreManager stores = MIDletBridge.getMicroEmulator().getRecordStoreManager();
		launch();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
		waitFor("the title screen", () -> MainCanvas.state == 3, 15000);
	}

	/** Starts the MIDlet and waits for the title screen. */
	static void title() throws Exception {
		launch();
		waitFor("the title screen", () -> MainCanvas.state == 3, 15000);
	}

	/** The main menu, reached from the title as a player does. */
	static void menu() throws Exception {
		title();
		press(KEY_5);
		waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 3000);
	}

	/** The main menu, with the progress saved up to the given level. */
	static void menu(int reached) throws Exception {
		title();
		MainCanvas.setLevelSlot(reached);
		MainCanvas.saveData();
		press(KEY_5);
		waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 3000);
	}

	/** Plays the given level, chosen in the level select with that level saved as reached. */
	static void play(int level) throws Exception {
		menu(level);
		press(FIRE);
		waitFor("the continue screen", () -> MainCanvas.screen == 1, 3000);
		press(FIRE);
		waitFor("the level select", () -> MainCanvas.screen == 20, 3000);
		for (int i = 0; i < level; i++) {
			press(DOWN);
		}
		// The focus must sit on the level before FIRE, or another level starts.
		waitFor("level " + level + " in focus", () -> canvas.menu.focusIndex == level, 3000);
		press(FIRE);
		playLoaded(level);
	}

	/** Waits for a level to load and starts it with 5, as the loading screen asks. */
	static void playLoaded(int level) throws Exception {
		waitFor("level " + level + " loaded", () -> MainCanvas.levelIndex == level && canvas.gameLoaded, 15000);
		press(KEY_5);
		waitFor("level " + level + " in play", () -> MainCanvas.state == 2 && MainCanvas.subState == 0
				&& !MainCanvas.loading, 3000);
	}

	/** Presses and releases each key in its own game tick. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			// Each key takes about 200 ms: 100 ms held and 100 ms released.
			hold(key, 100);
		}
	}

	static void hold(int key, long millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		// The pause after release lets the game tick see the key up before the next press.
		Thread.sleep(100);
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms and fails the test with what on timeout.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	static PlayerCharacter hero() {
		return Sprite.getActiveSource();
	}

	/** Puts the hero at x, y, as the level's cutscenes move actors. */
	static void teleport(int x, int y) throws Exception {
		PlayerCharacter hero = hero();
		// the game thread moves the hero too: set again until the move holds
		for (int i = 0; i < 5 && Math.abs(hero.getPosX() - x) > 4; i++) {
			hero.setPosX(x);
			hero.setPosY(y);
			Thread.sleep(100);
		}
		Thread.sleep(100);
	}

	/** Lets a cutscene play to its end, answering its dialogs with OK. */
	static void watchCutscene() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (GameWorld.pendingSpawn != -1 || MainCanvas.scene != null) {
			// Fails if the cutscene or its dialogs last more than 15 s.
			Assert.assertTrue("the cutscene ends", System.currentTimeMillis() < end);
			if (MainCanvas.scene != null) {
				// The left soft key answers the dialog with OK.
				press(LEFT_SOFT);
			}
			Thread.sleep(50);
		}
	}

	/** Walks the hero into the level's goal at x, waits for the stats page and presses 5 there. */
	static void reachGoal(int x) throws Exception {
		teleport(x, 175);
		waitFor("the stats page", () -> MainCanvas.state == 6, 6000);
		press(KEY_5);
	}

	static Enemy enemy(int type) {
		// Every actor is cast to Enemy. Gives null when no actor has the type.
		for (int i = 0; i < GameWorld.actors.size(); i++) {
			Enemy enemy = (Enemy) GameWorld.actors.elementAt(i);
			if (enemy.type == type) {
				return enemy;
			}
		}
		return null;
	}

	static ActiveSprite object(int type) {
		// Gives null when nothing in GameWorld.enemies has the type.
		for (int i = 0; i < GameWorld.enemies.size(); i++) {
			ActiveSprite object = (ActiveSprite) GameWorld.enemies.elementAt(i);
			if (object.type == type) {
				return object;
			}
		}
		return null;
	}
}
