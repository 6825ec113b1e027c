import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest {

	@Test
	public void theRulesOfPlay() {
		GameCanvas game = Player.play(Player.newGame());

		// a boulder on a brick rolls off into the open cells beside it, and falls
		Player.walk(game, Player.DOWN, 1);
		Player.walk(game, Player.RIGHT, 2);
		Player.walk(game, Player.DOWN, 2);
		assertEquals(9, game.tileMap[4][4]);
		Player.walk(game, Player.LEFT, 1);
		Player.waitFor(() -> game.boulders.isEmpty(), 3000);
		assertEquals(9, game.tileMap[3][5]);
		assertEquals(1, game.tileMap[4][4]);
		// the checks that stopped it leave the player's cell open to a moving boulder
		assertTrue(game.hasProperty((byte) 1, game.playerPos[0] / 16, game.playerPos[1] / 16));
		// a boulder on dirt stays
		assertEquals(9, game.tileMap[2][1]);

		// every 400000 points shown give a life; what is over is not carried
		synchronized (game) {
			game.addScore(1599);
			assertEquals(2, game.lives);
			game.addScore(2);
			assertEquals(3, game.lives);
			game.addScore(1599);
			assertEquals(3, game.lives);
		}

		// when time runs out the partner comes out of the exit, even with dirt above it
		synchronized (game) {
			game.setTile((byte) 2, 9, 10);
			game.timeLeft = 0;
		}
		Player.waitFor(() -> game.partner != null, 1000);
		Player.walk(game, Player.LEFT, 1);
		assertEquals(19, game.tileMap[9][11]);
	}
}
