/*
 * Follows a launch through the splash logos to the title screen and into the main menu.
 */
package veldator.template;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheSplashToTheTitleAndFiveOpensTheMenu() throws Exception {
		Phone.launch();
		Phone.waitFor("the first logo", () -> MainCanvas.stage == 1, 3000);
		for (int logo = 0; logo < 3; logo++) {
			assertNotNull("the logos are loaded", MainCanvas.images[logo]);
		}
		// Stages 2 to 4 each come after a logo has been shown for two seconds; the check accepts
		// any wait over 1.5 seconds.
		for (int logo = 2; logo <= 4; logo++) {
			long shown = System.currentTimeMillis();
			int next = logo;
			Phone.waitFor("splash stage " + logo, () -> MainCanvas.stage >= next, 5000);
			assertTrue("each logo stays two seconds", System.currentTimeMillis() - shown > 1500);
		}
		// State 3 is the title, with its background, font and prompt text loaded.
		Phone.waitFor("the title screen", () -> MainCanvas.state == 3, 5000);
		assertNotNull(MainCanvas.background);
		assertNotNull(MainCanvas.font);
		assertEquals("Press 5", MainCanvas.texts[28]);
		Phone.press('5');
		Phone.waitFor("the main menu", () -> MainCanvas.state == 1 && MainCanvas.screen == 0, 3000);
		assertEquals(0, Phone.canvas.menu.focusIndex);
	}
}
