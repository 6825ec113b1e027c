public class Countdown {

	// identifies this countdown
	public int index;
	// the start value passed to the constructor
	public short start;
	// the current value of the counter
	public short count;
	// the value the counter starts from
	public short limit;
	// whether the countdown is running
	public boolean running = true;
	
	/**
	 * Constructor
	 */
	public Countdown(int index, int start, int limit) {
		this.index = index;
		this.start = (short) start;
		this.limit = (short) limit;
		// Counting starts from limit, and start is only stored. The short casts keep only the low
		// 16 bits of larger values.
		count = this.limit;
	}
	
	/**
	 * Called by the game on each time tick
	 */
	public void tick() {
		// if the countdown is not running, end it
		if (!running)
			return;
		// advance the countdown
		count--;
		// stop the countdown after 10 ticks
		if (limit - count >= 10) {
			// Stops after exactly 10 ticks, so limit 30 stops with count at 20.
			running = false;
		}
	}
	
}
