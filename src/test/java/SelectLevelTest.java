/*
 * Saves a highest level reached, reads it back through a new splash, then starts the third level
 * from the splash's level list and the second from the game's own list.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class SelectLevelTest {

	@Test
	public void theLevelsReachedAreListedAndTheChosenOneStarts() throws Exception {
		Player.start();
		GameCanvas.maxLevel = 2;
		MenuCanvas.saveLevel();
		// Zeroing maxLevel after the save shows that the value read next comes from the store.
		GameCanvas.maxLevel = 0;
		// the next start reads the highest level reached back
		MenuCanvas splash = new MenuCanvas(GameMidlet.instance, false);
		assertEquals(2, GameCanvas.maxLevel);

		splash.keyPressed(Player.FIRE);
		Player.choose(splash, MenuCanvas.mainMenu, "Select level");
		Player.shows(splash.levelList);
		// With maxLevel 2 the list holds three entries, one past the highest reached.
		assertEquals(3, splash.levelList.size());
		assertEquals("Level 3", splash.levelList.getString(2));
		Player.choose(splash, splash.levelList, "Level 3");
		assertEquals(3, splash.state);
		Player.waitFor(() -> Player.current() instanceof GameCanvas, 10000);
		GameCanvas game = (GameCanvas) Player.current();
		// levelIndex counts from zero, so Level 3 is index 2.
		assertEquals(2, (short) Player.field(game, "levelIndex"));
		Player.waitFor(() -> game.gameState == 1, 10000);

		// during play the level starts at once
		game.keyPressed(Player.SOFT_KEY);
		Player.choose(game, MenuCanvas.mainMenu, "Select level");
		List levels = (List) Player.field(game, "levelList");
		Player.choose(game, levels, "Level 2");
		Player.shows(game);
		// During play the chosen level goes straight to state 5, with no story in state 10 first.
		assertEquals(5, game.gameState);
		assertEquals(30, game.mapCols);
	}
}
