/*
 * Walks the first level's route, taking every target, then steps onto the exit and checks the
 * bonus, the saved level reached and the start of the second level; EndingTest walks the same
 * route.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelEndTest {

	/** The way through the first level: every target, the hammer and the heart, then the exit. */
	static final int[][] ROUTE = { { Player.DOWN, 1 }, { Player.RIGHT, 3 }, { Player.UP, 1 },
			{ Player.RIGHT, 5 }, { Player.UP, 1 }, { Player.DOWN, 8 }, { Player.LEFT, 8 },
			{ Player.UP, 1 }, { Player.DOWN, 2 }, { Player.RIGHT, 8 } };

	@Test
	public void collectingEveryTargetOpensTheExitAndWalkingOutGivesTheBonusAndTheNextLevel()
			throws Exception {
		GameCanvas game = Player.play(Player.newGame());
		for (int i = 0; i < ROUTE.length; i++) {
			Player.walk(game, ROUTE[i][0], ROUTE[i][1]);
			// Index 4 ends the fifth leg, the step that takes the first target.
			if (i == 4) {
				// the first target: 2500 and its popup
				assertEquals(2500, Player.score(game));
				assertEquals(2500, ((Countdown) game.popups.lastElement()).value);
			}
		}
		assertEquals(10000, Player.score(game));
		assertEquals(18, game.tileMap[9][11] - 1);
		Player.walk(game, Player.DOWN, 1);
		int score, time;
		// Reading the state, score and time under the game's lock keeps them from the same tick,
		// before the tally changes them.
		synchronized (game) {
			assertEquals(6, game.gameState);
			score = Player.score(game);
			time = game.timeLeft;
		}
		Player.waitFor(() -> game.gameState == 10, 30000);
		// The tally adds 7500 plus 250 for each unit of time left and leaves time at zero: with
		// 100 left that is 7500 + 25000 = 32500 more.
		assertEquals(score + 7500 + time * 250, Player.score(game));
		assertEquals(0, game.hammerCount);
		assertEquals(0, game.timeLeft);
		assertEquals(1, GameCanvas.maxLevel);
		// The level reached is also stored as the first byte of record 1 in the "levels" store.
		RecordStore levels = RecordStore.openRecordStore("levels", false);
		assertEquals(1, levels.getRecord(1)[0]);
		levels.closeRecordStore();
		Player.tap(game, Player.FIRE);
		Player.waitFor(() -> game.gameState == 1, 10000);
		// Thirty columns marks the second level, as in MapTest.
		assertEquals(30, game.mapCols);
	}
}
