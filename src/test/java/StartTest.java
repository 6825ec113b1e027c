/*
 * Checks that a key on the splash shows the main menu and that its entries, read in order, are the
 * seven offered before any game has started.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {

	@Test
	public void aKeyOnTheSplashOpensTheMainMenuWithItsSevenEntries() {
		Player.start().keyPressed(Player.FIRE);
		Player.waitFor(() -> Player.current() == MenuCanvas.mainMenu, 2000);
		List menu = MenuCanvas.mainMenu;
		String[] entries = new String[menu.size()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = menu.getString(i);
		}
		assertArrayEquals(new String[] { "New game", "Select level", "High scores", "Settings", "Help",
				"About", "Exit" }, entries);
		Player.shows(MenuCanvas.mainMenu);
	}
}
