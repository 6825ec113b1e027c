import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class PlayMenuTest {

	@Test
	public void aSoftKeyOpensTheMenuWhoseEntriesWorkDuringPlay() {
		GameCanvas game = Player.play(Player.newGame());
		game.keyPressed(Player.SOFT_KEY);
		Player.shows(MenuCanvas.mainMenu);
		int time = game.timeLeft;
		Player.sleep(2500);
		// Back returns to the game, and the time in the menu does not count
		game.commandAction((Command) Player.field(game, "backCommand"), MenuCanvas.mainMenu);
		Player.shows(game);
		Player.sleep(300);
		assertEquals(time, game.timeLeft);

		// the restart entry costs a life
		game.keyPressed(Player.SOFT_KEY);
		Player.choose(game, MenuCanvas.mainMenu, "Restart level");
		Player.waitFor(() -> game.gameState == 3, 3000);
		assertEquals(1, game.lives);
		Player.waitFor(() -> game.gameState == 1, 5000);

		// a new game starts again from the first level, with its story
		game.keyPressed(Player.SOFT_KEY);
		Player.choose(game, MenuCanvas.mainMenu, "New game");
		Player.shows(game);
		assertEquals(10, game.gameState);
		assertEquals(2, game.lives);
		assertEquals(0, (short) Player.field(game, "levelIndex"));

		game.keyPressed(Player.SOFT_KEY);
		Player.choose(game, MenuCanvas.mainMenu, "Exit");
		assertNull(GameMidlet.instance);
	}
}
