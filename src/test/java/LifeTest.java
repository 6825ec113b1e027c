import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LifeTest {

	/** Digs under the boulder beside the start door and stays below it. */
	static void standUnderTheBoulder(GameCanvas game) {
		Player.walk(game, Player.RIGHT, 1);
		Player.walk(game, Player.DOWN, 1);
		Player.waitFor(() -> game.animState == 1, 2000);
	}

	@Test
	public void aFallingBoulderCostsALifeAndAfterTheLastTheGameIsOver() {
		GameCanvas game = Player.play(Player.newGame());
		standUnderTheBoulder(game);
		Player.waitFor(() -> game.gameState == 3, 3000);
		assertEquals(1, game.lives);
		Player.waitFor(() -> game.gameState == 1, 5000);
		// the level starts again as it was
		assertEquals(16, game.playerPos[0]);
		assertEquals(32, game.playerPos[1]);
		assertEquals(9, game.tileMap[2][1]);

		standUnderTheBoulder(game);
		Player.waitFor(() -> game.gameState == 3, 3000);
		Player.waitFor(() -> game.gameState == 1, 5000);
		assertEquals(0, game.lives);
		standUnderTheBoulder(game);
		// no score to record: over at once
		Player.waitFor(() -> game.gameState == -1, 3000);
		assertEquals(-1, game.lives);
		assertEquals("New game", MenuCanvas.mainMenu.getString(0));
	}
}
