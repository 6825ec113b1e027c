import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts GameMidlet in MicroEmulator headless, once per test JVM, and works its screens as a
 * player does: keys on the canvases, entries chosen on the lists.
 */
public class Player {

	// Game actions, pressed with the keys the device gives them (its arrow keys: MicroEmulator
	// gives the number keys no game action, so releasing one does not stop a walk).
	public static final int UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT,
			DOWN = Canvas.DOWN, FIRE = Canvas.FIRE;
	// Key codes of the phone's keypad.
	public static final int MAP = '0', PAUSE = '*', SOFT_KEY = -6;

	public static MenuCanvas splash;

	/** Starts the MIDlet and waits for the splash with its prompt. */
	public static MenuCanvas start() {
		if (splash == null) {
			Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms",
					"memory", "--appclassloader", "system", "GameMidlet" }));
			host.setDaemon(true);
			host.start();
			// The texts first (MenuCanvas reads them as its class loads), then the menu, so that the
			// test asks for the Display only after the MIDlet has: asking first races with it.
			waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.highScores != null, 20000);
			waitFor(() -> MenuCanvas.mainMenu != null, 20000);
			waitFor(() -> current() instanceof MenuCanvas
					&& ((MenuCanvas) current()).menuReady, 20000);
			splash = (MenuCanvas) current();
		}
		return splash;
	}

	/** Starts the MIDlet, opens the main menu and starts a game from its entry. */
	public static GameCanvas newGame() {
		start().keyPressed(FIRE);
		choose(splash, MenuCanvas.mainMenu, TextResources.getText(1));
		waitFor(() -> current() instanceof GameCanvas, 10000);
		return (GameCanvas) current();
	}

	/**
	 * Starts the MIDlet as if the levels before the given one had been reached, starts that level
	 * from the level list, and waits for play.
	 */
	public static GameCanvas playLevel(int level) {
		start().keyPressed(FIRE);
		GameCanvas.maxLevel = (byte) (level - 1);
		choose(splash, MenuCanvas.mainMenu, TextResources.getText(2));
		choose(splash, splash.levelList, "Level " + level);
		waitFor(() -> current() instanceof GameCanvas, 10000);
		return play((GameCanvas) current());
	}

	/** Skips the opening story and waits for play to begin after the entry walk. */
	public static GameCanvas play(GameCanvas game) {
		waitFor(() -> game.gameState == 10 || game.gameState == 5, 5000);
		tap(game, FIRE);
		waitFor(() -> game.gameState == 1, 10000);
		return game;
	}

	/** The score the panel shows. */
	public static int score(GameCanvas game) {
		return (Integer) field(game, "score");
	}

	/** A private field of the program's own state. */
	public static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static Displayable current() {
		return Display.getDisplay(GameMidlet.instance).getCurrent();
	}

	/** Waits for the screen to be shown: the display changes screens on its own thread. */
	public static void shows(Displayable screen) {
		waitFor(() -> current() == screen, 2000);
	}

	/** Selects the entry with the given text and sends the list's select command. */
	public static void choose(CommandListener listener, List list, String entry) {
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				listener.commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry);
	}

	/**
	 * Holds a direction key until the player has walked the given number of cells, and releases it
	 * between the two game ticks at which he stands on the last one.
	 */
	public static void walk(GameCanvas game, int action, int cells) {
		int key = game.getKeyCode(action);
		int dx = action == LEFT ? -16 : action == RIGHT ? 16 : 0, dy = action == UP ? -16 : action == DOWN ? 16 : 0;
		int x = game.playerPos[0] + dx * cells, y = game.playerPos[1] + dy * cells;
		game.keyPressed(key);
		waitFor(() -> {
			synchronized (game) {
				boolean there = game.playerPos[0] == x && game.playerPos[1] == y;
				if (there) {
					game.keyReleased(key);
				}
				return there || game.animState != 0;
			}
		}, cells * 1500 + 1000);
		waitFor(() -> game.moveDir == -1 || game.animState != 0 || game.gameState != 1, 2000);
	}

	/** Presses the key of a game action on the game canvas, and releases it after a tick. */
	public static void tap(GameCanvas game, int action) {
		int key = game.getKeyCode(action);
		game.keyPressed(key);
		sleep(100);
		game.keyReleased(key);
	}

	public static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				Displayable d = GameMidlet.instance == null ? null : current();
				fail("timed out on " + d + (d instanceof GameCanvas ? " state " + ((GameCanvas) d).gameState
						+ " at " + ((GameCanvas) d).playerPos[0] / 16 + "," + ((GameCanvas) d).playerPos[1] / 16
						+ " anim " + ((GameCanvas) d).animState + " lives " + ((GameCanvas) d).lives : ""));
			}
			sleep(5);
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
