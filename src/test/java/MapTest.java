import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MapTest {

	@Test
	public void zeroShowsTheWholeLevelWhichTheKeysScrollAndZeroReturnsToPlay() {
		// the second level: 30 columns, wider than the screen at 6 pixels a cell
		GameCanvas game = Player.playLevel(2);
		assertEquals(30, game.mapCols);

		game.keyPressed(Player.MAP);
		Player.waitFor(() -> game.gameState == 9, 1000);
		assertEquals(0, (int) Player.field(game, "mapOffX"));
		int right = game.getKeyCode(Player.RIGHT);
		game.keyPressed(right);
		Player.sleep(300);
		game.keyReleased(right);
		// scrolled to the right edge: 180 pixels of map on 176
		assertEquals(-4, (int) Player.field(game, "mapOffX"));
		game.keyPressed(Player.MAP);
		Player.waitFor(() -> game.gameState == 1, 1000);
	}
}
