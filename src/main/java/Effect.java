/**
 * One-shot animation that advances a frame every 150 ms and removes itself after the last frame of
 * pickupFrames.
 */
public class Effect {

	public static GameCanvas game;
	
	public int x;
	public int y;
	public byte frame = 0;
	
	/**
	 * Measured from the last frame step rather than the start, so late calls stretch the effect
	 * instead of skipping frames.
	 */
	public long lastFrameTime;
	
	/**
	 * Constructor
	 */
	public Effect(int xx, int yy) {
		// effect coordinates
		x = xx;
		y = yy;
		// set the last animation frame time
		lastFrameTime = System.currentTimeMillis();
	}
	
	public static void setGame(GameCanvas canvas) {
		game = canvas;
	}
	
	/**
	 * Animates this effect and removes it when necessary
	 */
	public void animate() {
		// get the elapsed time since the last animation tick
		long elapsedTime = System.currentTimeMillis() - lastFrameTime;
		// check if it is time to advance to the next animation frame
		if (elapsedTime >= 150) {
			// advance to the next frame
			frame++;
			// check if displayed the last frame of the effect
			// if so, remove this effect
			if (frame >= game.pickupFrames.length) {
				frame = 0;
				// frame goes back to 0 before removal, so it never stays past the end of
				// pickupFrames.
				game.effects.removeElement(this);
			}
			// save the last animation frame time
			lastFrameTime = System.currentTimeMillis();
		}
	}
	
}
