/*
 * Checks that Help and About open their own forms, each titled as its entry, and that Back returns
 * to the menu, both from the splash and from a game's soft-key menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HelpAboutTest {

	static void openAndGoBack(CommandListener menu, String entry, Form form) {
		Player.choose(menu, MenuCanvas.mainMenu, entry);
		Player.shows(form);
		assertEquals(entry, form.getTitle());
		// Back goes to whichever listener opened the form.
		menu.commandAction(MenuCanvas.backCommand, form);
		Player.shows(MenuCanvas.mainMenu);
	}

	@Test
	public void helpAndAboutOpenTheirOwnFormsOnTheSplashMenuAndDuringPlay() {
		MenuCanvas splash = Player.start();
		splash.keyPressed(Player.FIRE);
		openAndGoBack(splash, "Help", MenuCanvas.helpForm);
		openAndGoBack(splash, "About", MenuCanvas.aboutForm);

		GameCanvas game = Player.play(Player.newGame());
		game.keyPressed(Player.SOFT_KEY);
		openAndGoBack(game, "Help", MenuCanvas.helpForm);
		openAndGoBack(game, "About", MenuCanvas.aboutForm);
	}
}
