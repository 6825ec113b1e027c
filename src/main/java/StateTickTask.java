import java.util.TimerTask;

/**
 * State ticker for the menu interface.
 */
public class StateTickTask extends TimerTask {

	public MenuCanvas	menu;
	public int			elapsed;

	public StateTickTask(MenuCanvas menu) {
		this.menu = menu;
		elapsed = 0;
	}

	public void run() {
		// Assumes the 50 ms period that MenuCanvas schedules.
		elapsed += 50;

		switch (menu.state) {
			case 0:// Display title image.
				// 1500 ms equals 30 ticks.
				if (elapsed >= 1500) {
					menu.introImage = null;
					menu.state = 1;
					menu.repaint();
					elapsed = 0;
				}
				break;
			case 1:// Display logo.
				// elapsed is not reset here, and states 2 and 3 never read it.
				if (elapsed >= 1500) {
					menu.baseLogo = null;
					menu.state = 2;
					menu.menuReady = true;
					menu.repaint();
					// Start the menu music.
					GameCanvas.playSound(6, 0);
				}
				break;
			case 2:// Blink for keypress.
				menu.blinkCursor();
				break;

			case 3:
				// Fade into the next screen.
				if (menu.clipX >= menu.screenWidth) {// Fade to new state.
					// Stop music and start the game.
					GameCanvas.stopSound(6);
					menu.timer.cancel();
					menu.splashImage = null;
					menu.levelList = null;
					menu.animationTask = null;
					menu.timer = null;
					System.gc();
					// startGame runs on this timer thread.
					menu.midlet.startGame();
				} else {
					// Scale down.
					menu.clipX += (menu.screenWidth / 30);
					menu.clipY += (menu.screenHeight / 30);
					menu.repaint();
				}
				break;
		}
	}
}
