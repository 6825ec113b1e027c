/*
 * Entry point that, on its first start, loads the text table, builds the high-score screen,
 * initializes the engine and shows the menu with its intro. startGame creates the engine once and
 * reuses it afterwards, driving it with a timer task every 65 ms. shutdown and showError both
 * cancel that timer, and showError also drops the engine so the next start builds a new one.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

/**
 * Displays the main menu and launches the engine on a separate thread.
 **/

public class MainMidlet extends javax.microedition.midlet.MIDlet 
{

  /**
   * Set on the first startApp and cleared by shutdown. The static methods reach the running MIDlet
   * through it.
   */
  public static MainMidlet instance = null;
  
  public GameEngine gameEngine = null;
  public HighScoreCanvas highScores;
    
  public RefreshTask gameRefresher;
  public java.util.Timer timer = null;

  public MainMidlet() {
  }

  public void startApp() {
    // Later startApp calls, such as resumes after a pause, skip setup.
    if( instance == null ) {
      try {
        instance = this;
        
        // Load the text resources
        TextResources.loadTexts( "/local.bin" );
        
        // Created after the texts load, because its command label comes from TextResources.
        highScores = new HighScoreCanvas( this );
        
        // Initialise the game engine
        GameEngine.init();
        
        Display.getDisplay( this ).setCurrent( new MenuCanvas( this, true ) );
      } catch( Exception e ) {
        showError( e.toString() + "\nError initialising." );
      }
    }
  }

  public void destroyApp(boolean unconditional) { }

  public void pauseApp() { }
  
  
  /*
    Cleanup and shutdown the midlet
   */
  public static void shutdown()
  {
    if( instance.timer != null ) {
      instance.timer.cancel();
      instance.timer = null;
    }
    
    instance.destroyApp( true );
    instance.notifyDestroyed();
    instance = null;
  }
  
  
  
  
  
  /*
    Starts a new game
   */
  public void startGame()
  {
    try {
      if( gameEngine == null )
        gameEngine = new GameEngine(this);
      else
        gameEngine.startLevel(GameEngine.selectedLevel);
        
      gameRefresher = new RefreshTask(gameEngine);
      timer = new java.util.Timer();
      // Runs the first tick at once and then every 65 ms.
      timer.schedule(gameRefresher, 0, 65L );
      Display.getDisplay(this).setCurrent(gameEngine);
    } catch( Exception e ) {
      e.printStackTrace();
      showError( e.toString() + "\nError starting game" );
    }
  }
  
  
  
  


  public static void showError(String e)
  {
     Alert alert = new Alert("An exception has occured", e,
                       null, AlertType.ERROR );
     alert.setTimeout( Alert.FOREVER );
     Display.getDisplay( instance ).setCurrent( alert );
     
     if( instance.timer != null ) {
       instance.timer.cancel();
       instance.timer = null;
     }
     
     // Dropping the engine makes the next startGame construct a new one instead of restarting a
     // level on the old one.
     instance.gameEngine = null;
     instance.gameRefresher = null;
  }
  
}
