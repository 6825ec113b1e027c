import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectsTest {

	@Test
	public void aPushedBoulderKillsTheEnemyTheHammerSmashesABoulderAndAHeartGivesALife() {
		GameCanvas game = Player.play(Player.newGame());
		Player.walk(game, Player.DOWN, 1);
		assertEquals(1, game.hammerCount);
		Player.walk(game, Player.RIGHT, 2);
		Player.walk(game, Player.DOWN, 1);
		Enemy enemy = (Enemy) game.enemies.firstElement();
		// a second boulder on the one to be pushed
		synchronized (game) {
			game.setTile((byte) 9, 4, 3);
		}

		// the push: the boulder goes into the shaft and falls on the enemy, and the one that was
		// on it rests on the player
		Player.walk(game, Player.RIGHT, 1);
		Player.waitFor(() -> enemy.state == 2, 3000);
		assertEquals(3750, Player.score(game));
		Player.waitFor(() -> game.boulders.isEmpty(), 3000);
		assertEquals(9, game.tileMap[5][7]);
		assertEquals(9, game.tileMap[4][3]);
		assertEquals(0, game.animState);
		Player.waitFor(() -> game.enemies.isEmpty(), 3000);

		// the hammer smashes the boulder that the player faces
		Player.walk(game, Player.LEFT, 3);
		Player.walk(game, Player.DOWN, 1);
		assertEquals(9, game.tileMap[1][6]);
		Player.tap(game, Player.FIRE);
		Player.waitFor(() -> game.hammerCount == 0, 1000);
		assertEquals(1, game.tileMap[1][6]);

		Player.walk(game, Player.DOWN, 4);
		Player.walk(game, Player.RIGHT, 2);
		assertEquals(3, game.lives);
		assertTrue(game.pickups.isEmpty());
	}
}
