/*
 * Chooses New game on the splash menu and follows it through splash state 3, the story, the entry
 * walk and play on level one, below the start door with full time, and the menu's first entry then
 * reads Restart level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameWipesTheSplashTellsTheStoryAndWalksThePlayerIntoLevelOne() {
		MenuCanvas splash = Player.start();
		splash.keyPressed(Player.FIRE);
		Player.choose(splash, MenuCanvas.mainMenu, "New game");
		assertEquals(3, splash.state);
		Player.waitFor(() -> Player.current() instanceof GameCanvas, 10000);
		GameCanvas game = (GameCanvas) Player.current();
		assertEquals(10, game.gameState);
		Player.tap(game, Player.FIRE);
		Player.waitFor(() -> game.gameState == 5, 2000);
		Player.waitFor(() -> game.gameState == 1, 10000);
		assertEquals(200, game.timeLeft);
		// below the start door, which shows again
		assertEquals(16, game.playerPos[0]);
		assertEquals(32, game.playerPos[1]);
		assertEquals(7, game.visualMap[1][1]);
		assertEquals("Restart level", MenuCanvas.mainMenu.getString(0));
	}
}
