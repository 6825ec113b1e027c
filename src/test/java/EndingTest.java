import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class EndingTest {

	@Test
	public void theTenthLevelCompletedShowsTheEndingAndThenTheHighScoreForm() {
		GameCanvas game = Player.playLevel(10);
		// the first level's way, then down the longer way to the exit in the bottom row
		for (int[] step : LevelEndTest.ROUTE) {
			Player.walk(game, step[0], step[1]);
		}
		Player.walk(game, Player.DOWN, game.mapRows - 1 - 10);
		Player.waitFor(() -> game.gameState == 10, 30000);
		assertNotNull(game.endImage);
		Player.tap(game, Player.FIRE);
		Player.waitFor(() -> Player.current() instanceof Form, 2000);
		assertEquals("New high score", ((Form) Player.current()).getTitle());
		assertEquals(-1, game.gameState);
	}
}
