import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HighScoreTest {

	@Test
	public void aQualifyingGameEndAsksForTheNameAndTheTableKeepsIt() {
		GameCanvas game = Player.play(Player.newGame());
		// the enemy, for a score
		Player.walk(game, Player.DOWN, 1);
		Player.walk(game, Player.RIGHT, 2);
		Player.walk(game, Player.DOWN, 1);
		Player.walk(game, Player.RIGHT, 1);
		Player.waitFor(() -> Player.score(game) == 3750, 3000);
		// three restarts of the level, a life each
		for (int lives = 1; lives >= -1; lives--) {
			game.keyPressed(Player.SOFT_KEY);
			Player.choose(game, MenuCanvas.mainMenu, "Restart level");
			Player.shows(game);
			Player.waitFor(() -> game.gameState == 3, 3000);
			assertEquals(lives, game.lives);
			Player.waitFor(() -> game.gameState != 3, 3000);
		}
		Player.waitFor(() -> Player.current() instanceof Form, 2000);
		assertEquals("New high score", ((Form) Player.current()).getTitle());

		HighScoreCanvas table = GameMidlet.instance.highScores;
		Command ok = (Command) Player.field(table, "okCommand");
		table.nameField.setString("ANN");
		table.commandAction(ok, Player.current());
		Player.shows(table);
		assertEquals("ANN", table.names[0]);
		assertEquals(3750, table.scores[0]);
		table.keyPressed(Player.FIRE);
		Player.shows(game);

		// a tie goes below the entry it ties with, and an empty name is kept as a space
		table.insertScore(3750, MenuCanvas.mainMenu);
		table.nameField.setString("");
		table.commandAction(ok, Player.current());
		assertEquals(" ", table.names[1]);
		assertEquals(3750, table.scores[1]);
		assertFalse(table.qualifiesForHighScore(0));

		// the next start reads the table back
		HighScoreCanvas next = new HighScoreCanvas(GameMidlet.instance);
		assertEquals("ANN", next.names[0]);
		assertEquals(3750, next.scores[1]);
		assertEquals("Nobody", next.names[2]);

		// the table from the menu, and a key back
		Player.choose(game, MenuCanvas.mainMenu, "High scores");
		Player.shows(table);
		table.keyPressed(Player.FIRE);
		Player.shows(MenuCanvas.mainMenu);
	}
}
