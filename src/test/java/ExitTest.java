/*
 * Opens the main menu from the splash and checks that its Exit entry clears the midlet's instance.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {

	@Test
	public void exitOnTheSplashMenuQuitsTheMidlet() {
		MenuCanvas splash = Player.start();
		splash.keyPressed(Player.FIRE);
		Player.choose(splash, MenuCanvas.mainMenu, "Exit");
		assertNull(GameMidlet.instance);
	}
}
