/*
 * Starts a level whose loading fails and checks that an Alert with the failure message appears and
 * that the midlet's timer and game are both cleared.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ErrorTest {

	@Test
	public void aLevelThatFailsToLoadShowsTheErrorAndStopsTheGame() throws Exception {
		GameCanvas game = Player.play(Player.newGame());
		// The tests touch the game's state from their own thread only inside the game's monitor.
		synchronized (game) {
			game.startLevel(10);
		}
		Player.waitFor(() -> Player.current() instanceof Alert, 2000);
		Alert alert = (Alert) Player.current();
		assertTrue(alert.getString().startsWith("Failed to load level"));
		assertNull(GameMidlet.instance.timer);
		assertNull(GameMidlet.instance.game);
	}
}
