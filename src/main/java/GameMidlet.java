import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	public static GameMidlet	instance		= null;

	// Canvases.
	public GameCanvas			game			= null;

	// Canvas timer & tasks.
	public GameTimerTask		loopTask;
	public HighScoreCanvas		highScores;

	public Timer				timer			= null;

	public void startApp() {
		// startApp runs again after every resume from pauseApp, so this guard limits loading and
		// the first menu to the first call.
		if (instance == null) {
			instance = this;

			try {
				// Load the strings, create the high score canvas and initialise sounds.
				TextResources.loadTexts("/local.bin");
				this.highScores = new HighScoreCanvas(this);
				GameCanvas.loadSounds();

				Display.getDisplay(this).setCurrent(new MenuCanvas(this, true));
			} catch (Exception ex) {
				showError(ex.toString() + "\nError initialising.");
			}
		}
	}

	public void destroyApp(boolean ucond) {

	}

	public void pauseApp() {

	}

	/**
	 * Destroys the instance and informs the system that the MIDlet has quit.
	 */
	public static void quit() {
		// Destroy the timer.
		if ((instance.timer != null)) {
			instance.timer.cancel();
			instance.timer = null;
		}

		// instance is cleared only after notifyDestroyed, so destroyApp and the platform call
		// still reach this MIDlet.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void startGame() {
		try {
			if (game == null) {
				game = new GameCanvas(this);
			} else {
				game.startLevel(GameCanvas.startLevel);
			}
			// Create the new updatetask and a timer to run it.
			loopTask = new GameTimerTask(game);
			timer = new Timer();
			// The game loop starts at once and then runs every 65 ms, about 15 ticks per second.
			timer.schedule(loopTask, 0, 65);

			Display.getDisplay(this).setCurrent(game);
		} catch (Exception ex) {
			ex.printStackTrace();
			showError(ex.toString() + "\nError starting game");
		}
	}

	/**
	 * Displays a warning dialog for exceptions.
	 * 
	 * @param text
	 *            Message to display in the alert.
	 */
	public static void showError(String text) {
		Alert alert = new Alert("An exception has occured", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		// Requires instance to be set, as it is from the first startApp until quit().
		Display.getDisplay(instance).setCurrent(alert);

		// Destroy the timer.
		if ((instance.timer != null)) {
			instance.timer.cancel();
			instance.timer = null;
		}

		// Dropping game makes the next startGame build a new GameCanvas instead of restarting the
		// old one.
		instance.game = null;
		instance.loopTask = null;
	}
}
