/*
 * Front-end screen that plays an intro on this canvas and then hands over to a list-based main
 * menu with level selection, high scores, settings, help, about and exit. state selects what paint
 * draws: 0 an intro image, 1 a logo with a line of text, 2 the splash with a blinking prompt, and
 * 3 a shrinking-clip transition that ends by starting the game. SplashTask, scheduled every 50 ms,
 * moves between these states. The constructor loads images, slices the icon sheet, and copies the
 * sound, music, vibration and unlocked-level values from two record stores into GameCanvas
 * statics. The main menu, the forms and the two commands are static and handled by this object's
 * commandAction.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends FullCanvas implements CommandListener {

  public GameMidlet midlet;

  public short screenWidth, screenHeight;

  private boolean cursorVisible = false;
  private long lastBlinkTime;
  public long lastTickTime = 0;
  public boolean running = true;


  public static List mainMenu;
  public List levelList;

  /**
   * Key presses open the main menu only while this is true, which is from state 2 until a level is
   * chosen.
   */
  public boolean menuReady = false;

  public Timer timer;
  public SplashTask animationTask;

  public static Command backCommand = new Command(TextResources.getText(9), Command.BACK, 1);
  public static Command okCommand = new Command(TextResources.getText(8), Command.BACK, 1);

  /**
   * commandAction identifies a choice by comparing the selected string against these. If two texts
   * were equal, the earlier entry would always win.
   */
  public static String menuItems[] = {
    TextResources.getText(1),
    TextResources.getText(2),
    TextResources.getText(3),
    TextResources.getText(4),
    TextResources.getText(5),
    TextResources.getText(6),
    TextResources.getText(7) };

  public Image introImage = null;
  public byte state;

  public Image splashImage;
  public Image anyKeyImage;
  public Image baseLogo;

  public short clipX = 0;
  public short clipY = 0;

  public static Image levelIcon, highScoreIcon,
                      settingsIcon, playIcon;

  public static Form settingsForm, helpForm, aboutForm;
  public static ChoiceGroup settingsChoices;

  /**
   * Copies tile (x, y) from a sheet of width-by-height tiles. The sheet is drawn at a negative
   * offset so the tile lands at the origin of a new image. For x = 3 and width 16, it is drawn at
   * -48, which picks pixels 48 to 63. The mutable buffer is then returned as an immutable copy.
   */
  public Image cropIcon( Image sheet, int x, int y, int width, int height, int startingX, int startingY )
  {
    Image retIcon = Image.createImage(width, height);
    retIcon.getGraphics().drawImage(sheet, -startingX-x*width, -startingY-y*height, Graphics.TOP | Graphics.LEFT );
    return Image.createImage(retIcon);
  }


  public MenuCanvas( GameMidlet midlet, boolean showIntro ) throws Exception
  {
    this.midlet = midlet;
    screenHeight = (short)getHeight();
    screenWidth = (short)getWidth();

    baseLogo = Image.createImage("/resources/base_logo.png");
    splashImage = Image.createImage("/resources/splash.png");
    anyKeyImage = Image.createImage("/resources/anykey.png");

    // introImage is still null at this point, so showIntro leads to state 1. Without the intro,
    // state 2 shows the splash with the menu already reachable.
    if( showIntro ) {
      if( introImage == null )
        state = 1;
      else
        state = 0;
    } else
      state = 2;

    // Cut up the icon sheet
    Image icons = null;
    Image menuIcons[] = null;
    Image optionIcons[] = null;

    icons = Image.createImage("/resources/icons.png");
    menuIcons = new Image[7];
    menuIcons[0] = cropIcon(icons, 0, 0, 16, 16, 0, 0);
    menuIcons[1] = cropIcon(icons, 1, 0, 16, 16, 0, 0);
    menuIcons[2] = cropIcon(icons, 2, 0, 16, 16, 0, 0);
    menuIcons[3] = cropIcon(icons, 3, 0, 16, 16, 0, 0);
    menuIcons[4] = cropIcon(icons, 4, 0, 16, 16, 0, 0);
    menuIcons[5] = cropIcon(icons, 5, 0, 16, 16, 0, 0);
    menuIcons[6] = cropIcon(icons, 6, 0, 16, 16, 0, 0);

    levelIcon = cropIcon(icons, 10, 0, 16, 16, 0, 0);
    highScoreIcon = menuIcons[1];
    settingsIcon = menuIcons[2];
    playIcon = menuIcons[0];

    optionIcons = new Image[3];
    optionIcons[0] = cropIcon(icons, 7, 0, 16, 16, 0, 0);
    optionIcons[1] = cropIcon(icons, 8, 0, 16, 16, 0, 0);
    optionIcons[2] = cropIcon(icons, 9, 0, 16, 16, 0, 0);

    icons = null;
    Runtime.getRuntime().gc();


    // Load options
    try {
        RecordStore rs = RecordStore.openRecordStore( "settings", true );
        byte settings[] = null;
        // A new store gets one default record, so record 1 exists whenever it is read on later
        // runs.
        if( rs.getNumRecords() == 0) {
          settings = new byte[1];

          // By default everything is enabled
          settings[0] = 7; //000000111

            rs.addRecord(settings, 0, 1);
        } else {
          settings = rs.getRecord(1);
        }
        rs.closeRecordStore();

        // Bit 1 is sound, bit 2 music and bit 4 vibration. saveSettings writes the same layout.
        GameCanvas.soundEnabled = (settings[0] & 0x1) == 0x1;
        GameCanvas.musicEnabled = (settings[0] & 0x2) == 0x2;
        GameCanvas.vibrationEnabled = (settings[0] & 0x4) == 0x4;



        rs = RecordStore.openRecordStore( "levels", true );
        if( rs.getNumRecords() == 0) {
          settings = new byte[1];

          // By default only the first level is unlocked
          settings[0] = 0;

          rs.addRecord(settings, 0, 1);
        } else {
          settings = rs.getRecord(1);
        }
        rs.closeRecordStore();

        // The highest unlocked level index, counted from 0. The level list shows entries 0 to this
        // value.
        GameCanvas.maxLevel = settings[0];

    } catch( Exception e ) {
        // Keep the current settings if the record stores can't be read
    }

    settingsForm = new Form( TextResources.getText(4) );
    String options[] = {TextResources.getText(13), TextResources.getText(14), TextResources.getText(15)};
    // Multiple selection, with choices 0 to 2 in the same order as the three flags.
    settingsChoices = new ChoiceGroup("", ChoiceGroup.MULTIPLE, options, optionIcons);
    settingsChoices.setSelectedIndex(0, GameCanvas.soundEnabled);
    settingsChoices.setSelectedIndex(1, GameCanvas.musicEnabled);
    settingsChoices.setSelectedIndex(2, GameCanvas.vibrationEnabled);
	settingsForm.append(settingsChoices);

    settingsForm.addCommand(okCommand);

    settingsForm.setCommandListener(this);

    helpForm = new Form( TextResources.getText(5) );
	helpForm.append( TextResources.getText(11) );
	helpForm.addCommand( backCommand );
	helpForm.setCommandListener(this);

    aboutForm = new Form( TextResources.getText(6)  );
	aboutForm.append( TextResources.getText(12) );
	aboutForm.addCommand( backCommand );
	aboutForm.setCommandListener( this );


    // Create the main menu
    mainMenu = new List( TextResources.getText(0), List.IMPLICIT, menuItems, menuIcons );
    mainMenu.setCommandListener(this);

    timer = new Timer();
    animationTask = new SplashTask( this );
    // The first run comes after 50 ms and then every 50 ms, until SplashTask cancels the timer at
    // the end of state 3.
    timer.schedule(animationTask, 50L, 50L );

    // When the intro is skipped, the menu music starts here. Otherwise SplashTask starts it on
    // leaving state 1.
    if( state == 2 ) {
      menuReady = true;

      GameCanvas.playSound(6, 0);
    }
    repaint();
  }


  /*
    Saves the current settings
  */
  public static void saveSettings()
  {
    // Writes only when some flag changed, since otherwise the stored byte already matches.
    if( settingsChoices.isSelected(0) != GameCanvas.soundEnabled ||
        settingsChoices.isSelected(1) != GameCanvas.musicEnabled ||
        settingsChoices.isSelected(2) != GameCanvas.vibrationEnabled) {
        GameCanvas.soundEnabled = settingsChoices.isSelected(0);
        GameCanvas.musicEnabled = settingsChoices.isSelected(1);
        GameCanvas.vibrationEnabled = settingsChoices.isSelected(2);

        try {
            // Deleting and recreating the store keeps the single byte as record 1, the one the
            // constructor reads.
            RecordStore.deleteRecordStore( "settings" );
            RecordStore rs = RecordStore.openRecordStore( "settings", true );
            byte settings[] = {0};

            if( GameCanvas.soundEnabled )
                settings[0] |= 0x1;
            if( GameCanvas.musicEnabled )
                settings[0] |= 0x2;
            if( GameCanvas.vibrationEnabled )
                settings[0] |= 0x4;

            rs.addRecord(settings, 0, 1);
            rs.closeRecordStore();
        } catch( Exception e ) {
          e.printStackTrace();
        }
    }
  }

  /**
   * Handles the Back and OK commands of the forms and the implicit selections of the main menu and
   * the level list.
   */
  public void commandAction( Command c, Displayable d )
  {
    if( c == backCommand ) {

      Display.getDisplay(midlet).setCurrent(mainMenu);
    } else if( c == okCommand ) {
      // Settings are saved first because the music choice below reads the updated flag.
      saveSettings();
      // The menu music follows the music flag.
      if( !GameCanvas.musicEnabled )
          GameCanvas.stopSound(6);
      else
          GameCanvas.playSound(6, 0);
      Display.getDisplay(midlet).setCurrent(mainMenu);
    } else if( c == List.SELECT_COMMAND ) {
      
      // With no selection, the canvas is shown again without starting a game.
      if( d == levelList ) {
        if( levelList.getSelectedIndex() >= 0 ) {
          // The list index becomes the start level. Setting state 3 and clearing menuReady plays
          // the transition and ignores keys until the game starts.
          GameCanvas.startLevel = (byte)levelList.getSelectedIndex();
          menuReady = false;
          state = 3;
        }
        Display.getDisplay(midlet).setCurrent(this);
      } else {
      
        String selected = mainMenu.getString(mainMenu.getSelectedIndex());

        if( selected.equals(menuItems[0]) )
        {
          GameCanvas.startLevel = 0;
          Display.getDisplay(midlet).setCurrent(this);
          menuReady = false;
          state = 3;
        } else if( selected.equals(menuItems[1]) ) {

          // Levels 0 to maxLevel are listed inclusively. For example, maxLevel 2 gives three
          // entries, labelled with text 22 filled with 1, 2 and 3.
          String levelNames[] = new String[GameCanvas.maxLevel+1];
          Image icons[] = new Image[GameCanvas.maxLevel+1];
          String arg[] = new String[1];
          for( int i=0; i<=GameCanvas.maxLevel; i++ ) {
            icons[i] = highScoreIcon;

            arg[0] = "" + (i+1);
            levelNames[i] = TextResources.getFormattedText(22, arg);
          }

          levelList = new List( TextResources.getText(2) , List.IMPLICIT, levelNames, icons );
          levelList.addCommand(backCommand);
          levelList.setCommandListener(this);

          Display.getDisplay(midlet).setCurrent(levelList);
          return;
        } else if( selected.equals(menuItems[2]) ) {
          midlet.highScores.showFrom( mainMenu );

        } else if( selected.equals(menuItems[3]) ) {
          Display.getDisplay(midlet).setCurrent(settingsForm);
        } else if( selected.equals(menuItems[4]) ) {
          Display.getDisplay(midlet).setCurrent(helpForm);
        } else if( selected.equals(menuItems[5])) {
          Display.getDisplay(midlet).setCurrent(aboutForm);
        } else if( selected.equals(menuItems[6]) ) {
          // Stopping the animation timer first keeps SplashTask from running after the quit.
          timer.cancel();
          GameMidlet.quit();
        } 
      }
    }
  }
  
  
  public static void saveLevel()
  {
    try {
      // Delete and recreate keeps the value as record 1, which the constructor reads. Only one
      // byte is stored, so maxLevel must fit in a byte.
      RecordStore.deleteRecordStore("levels");
      RecordStore rs = RecordStore.openRecordStore("levels", true);
      byte byte_records[] = new byte[1];
      byte_records[0] = GameCanvas.maxLevel;
      rs.addRecord(byte_records, 0, byte_records.length);
      rs.closeRecordStore();
    } catch( Exception ex ) {
      ex.printStackTrace();
    }
  }


  /**
   * Draws the screen for the current state, and SplashTask requests the repaints.
   */
  public void paint( Graphics g )
  {
     switch( state )
     {
       case 0:
       {
         g.setColor(255,255,255);
         g.fillRect(0, 0, screenWidth, screenHeight);

         g.drawImage(introImage, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
       }
       break;
       case 1:
       {
         Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         g.setFont(font);

         g.setColor(255,255,255);
         g.fillRect(0, 0, screenWidth, screenHeight);

         g.setColor(0,0,0);
         // Centres a block made of the logo plus two font heights. For example, a 208-pixel
         // screen, a 60-pixel logo and a 12-pixel font put the logo top at 104 - 42 = 62 and the
         // text at 134.
         int yy = (screenHeight/2-(baseLogo.getHeight()+font.getHeight()*2)/2);
         g.drawImage(baseLogo, screenWidth/2, yy, Graphics.TOP | Graphics.HCENTER);

         yy += baseLogo.getHeight() + font.getHeight();

         g.setFont(font);
         g.drawString(TextResources.getText(24),
                      screenWidth/2, yy, Graphics.TOP | Graphics.HCENTER);
       }
       break;
       case 2:
       {
         g.setColor(0,0,0);
         g.fillRect(0, 0, screenWidth, screenHeight);

         g.drawImage(splashImage, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);

         // The prompt image is drawn only in the visible half of each blink.
         if( cursorVisible )
           g.drawImage(anyKeyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
       }
       break;
       case 3:
       {
         g.setColor(255,255,255);
         g.fillRect(0, 0, screenWidth, screenHeight);

         // The clip shrinks inward from all four edges, and the width and height subtract the
         // inset once for each side. On a 176-pixel-wide screen clipX grows by 5 per tick. The
         // splash shows through a narrowing window until clipX reaches 88, and after that text 21
         // is drawn instead.
         if( clipX < (screenWidth/2) && clipY < (screenHeight/2) ) {
           g.setClip(clipX,clipY,screenWidth-clipX*2, screenHeight-clipY*2);
           g.drawImage(splashImage, 0,0, Graphics.TOP | Graphics.LEFT);
         } else {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setFont(font);
            g.setClip(0,0,screenWidth, screenHeight);
            g.setColor(0,0,0);
            g.drawString( TextResources.getText(21), screenWidth/2,
                          (screenHeight-font.getHeight())/2, Graphics.TOP | Graphics.HCENTER );
         }
       }
       break;
     }
  }


  public void keyPressed( int keyCode )
  {
    // Before menuReady is set, keys are ignored, so the intro cannot be skipped.
    if( menuReady ) {
      Display.getDisplay(midlet).setCurrent( mainMenu );
    }
  }


  public void blinkCursor()
  {
     // Called on every 50 ms tick, but it toggles at most once per 400 ms. lastBlinkTime starts at
     // 0, so the first call toggles at once. serviceRepaints makes the paint happen before this
     // returns.
     if( (System.currentTimeMillis() - lastBlinkTime) >= 400 )
     {
       cursorVisible = !cursorVisible;
       lastBlinkTime = System.currentTimeMillis();
       repaint();
       serviceRepaints();
     }
  }


}
