/**
 * A score popup: the value shown at (x, y) in map pixels, rising one pixel a tick for 10 ticks.
 */
public class Countdown {

	// the value shown
	public int value;
	// the x position in map pixels
	public short x;
	// the current y position in map pixels
	public short y;
	// the y position the popup starts from
	public short startY;
	// whether the countdown is running
	public boolean running = true;
	
	/**
	 * Constructor
	 */
	public Countdown(int value, int x, int y) {
		this.value = value;
		this.x = (short) x;
		this.startY = (short) y;
		// The popup rises from startY, and x stays put. The short casts keep only the low 16 bits
		// of larger values.
		this.y = this.startY;
	}
	
	/**
	 * Called by the game on each time tick
	 */
	public void tick() {
		// if the countdown is not running, end it
		if (!running)
			return;
		// advance the countdown
		y--;
		// stop the countdown after 10 ticks
		if (startY - y >= 10) {
			// Stops after exactly 10 ticks, so startY 30 stops with y at 20.
			running = false;
		}
	}
	
}
