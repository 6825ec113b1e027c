/*
 * Timer task run every 50 ms that advances a MenuCanvas through its states. States 0 and 1 each
 * last 1500 ms, or 30 runs, and state 2 blinks the prompt. State 3 widens the clip inset until it
 * reaches the screen width, then stops the music, cancels the timer, releases the transition
 * images and starts the game.
 */
import java.util.TimerTask;

public class SplashTask extends TimerTask {

  public MenuCanvas canvas;
  public int elapsed;

  public SplashTask( MenuCanvas canvas )
  {
    this.canvas = canvas;
    elapsed = 0;
  }

  public void run()
  {
    elapsed += 50;

    switch( canvas.state )
    {
      case 0:
         if( elapsed >= 1500 ) {
            canvas.introImage = null;
            canvas.state = 1;
            canvas.repaint();

            // elapsed restarts so that state 1 gets its own full 1500 ms.
            elapsed = 0;
         }
      break;
      case 1:
         if( elapsed >= 1500 ) {
            canvas.baseLogo = null;
            canvas.state = 2;
            canvas.menuReady = true;

            canvas.repaint();

            GameCanvas.playSound(6, 0);
          }
      break;
      case 2:
          canvas.blinkCursor();
      break;
      case 3:
        if( canvas.clipX >= canvas.screenWidth ) {
          GameCanvas.stopSound(6);

          // Cancelling first makes this the last run of the task.
          canvas.timer.cancel();
          canvas.splashImage = null;
          canvas.levelList = null;
          canvas.animationTask = null;
          canvas.timer = null;
          
		  Runtime.getRuntime().gc();

          canvas.midlet.startGame();

        } else {
          // Each run adds one thirtieth of each dimension, so the transition takes about thirty
          // runs.
          canvas.clipX += (canvas.screenWidth/30);
          canvas.clipY += (canvas.screenHeight/30);

          canvas.repaint();
        }
      break;
      default:
      break;
    }
  }

}
