import java.util.TimerTask;

/**
 * Provides a timed task to run the game
 */
public class GameTimerTask extends TimerTask {

	public GameCanvas game;
	
	/**
	 * Constructor
	 * @param game
	 */
	public GameTimerTask(GameCanvas game) {
		// Set here because the task cannot run before it is constructed, so update has a start
		// time from the first tick.
		this.game = game;
		// make sure that the state time is initialized
		this.game.stateTime = System.currentTimeMillis();
	}
	
	/**
	 * The main game update loop
	 */
	public void run() {
		// update the game according to the timed task interval
		game.update();
	}
	
}
