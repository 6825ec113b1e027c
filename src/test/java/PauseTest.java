/*
 * Pauses with the star key, checks that timeLeft holds while paused, then resumes and sees it fall
 * by one within a second and a half.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

	@Test
	public void starPausesWithTheMessageAndTheClockStandsStillUntilItResumes() {
		GameCanvas game = Player.play(Player.newGame());
		game.keyPressed(Player.PAUSE);
		assertEquals(2, game.gameState);
		int time = game.timeLeft;
		Player.sleep(2500);
		assertEquals(time, game.timeLeft);
		game.keyPressed(Player.PAUSE);
		assertEquals(1, game.gameState);
		Player.sleep(1500);
		assertEquals(time - 1, game.timeLeft);
	}
}
