/*
 * Runs a grid-based action puzzle on a full-screen Nokia canvas. The constructor loads sprite
 * strips, the tile property table and panel images, registers itself as command listener for the
 * menu screens, and starts a level. Each call to update() dispatches on gameState to one per-state
 * method (play, entry curtain, level-end tally, story scroll, map overview, timed waits), and
 * paint() dispatches on the same state to the matching painter. The level lives in three parallel
 * grids: tileMap for rules, baseMap for what a cleared cell reverts to, and visualMap for drawing.
 * The player walks between 16-pixel cells in 2-pixel steps while the camera offsets follow, and
 * update and commandAction share one lock.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameCanvas extends FullCanvas implements CommandListener {
   /**
    * Flag rows indexed [tile type][property]. Rows come from tiles.prop except the two built-in
    * types 26 and 27, and hasProperty is the only reader in this class.
    */
   public boolean[][] tileProperties;
   /**
    * What hasProperty answers for any cell outside the map: property 0 set, the rest clear.
    */
   public boolean[] defaultProperties = {true, false, false, false,
      false, false};
   /**
    * Flags for tile 26, which setTile writes into tileMap where the player stands or is stepping.
    * Only properties 0 and 1 are set, so a cell under the marker never reports property 5.
    */
   public static final boolean[] playerProperties = {true, true, false,
      false, false, false};
   /**
    * Flags for tile 27, with every property clear.
    */
   public static final boolean[] noProperties = {false, false, false,
      false, false, false};
   public static boolean busy;
   /**
    * Checked by playSound: soundEnabled gates every sound except 6 and 9, and musicEnabled gates
    * those two.
    */
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static boolean vibrationEnabled;
   /**
    * Highest unlocked level index. nextLevel raises it to at most 9 and saves it, and the level
    * list offers maxLevel + 1 entries.
    */
   public static byte maxLevel;
   /**
    * Level the constructor passes to startLevel.
    */
   public static byte startLevel = 0;
   private Command backCommand;
   private List levelList;
   /**
    * Overview frame for each tile type, with 28 entries covering types 0 to 27; paintPan indexes
    * smallTileFrames through it.
    */
   public static final byte[] tileToFrame;
   public short viewWidth;
   public short viewHeight;
   /**
    * Play area above the HUD panel. loadMap sets it to full width and to the view height minus
    * panelHeight, with its origin at 0,0.
    */
   public short areaWidth;
   public short areaHeight;
   public short areaX;
   public short areaY;
   /**
    * Half the play-area size: the point past which setCamera, startPan and the pan methods begin
    * scrolling.
    */
   public short halfAreaWidth;
   public short halfAreaHeight;
   /**
    * HUD panel position and size. loadMap puts the panel directly under the play area, and the
    * size comes from panel.png.
    */
   public short panelX;
   public short panelY;
   public short panelWidth;
   public short panelHeight;
   /**
    * Half a tile, added to the player's top-left pixel so the camera centres on the middle of the
    * player's cell.
    */
   public short tileOffsetX;
   public short tileOffsetY;
   /**
    * Map size in cells, read as ints in loadMap and narrowed to byte.
    */
   public byte mapCols;
   public byte mapRows;
   public Random random;
   private Font font;
   /**
    * Frame set drawn for the player. loadMap points it at fredFrames on even levels and at
    * barneyFrames on odd ones.
    */
   public PixelImage[] playerFrames;
   public PixelImage[] fredFrames;
   public PixelImage[] barneyFrames;
   public PixelImage[] partnerFrames;
   public PixelImage[] wilmaFrames;
   public PixelImage[] bettyFrames;
   public PixelImage[] enemyFrames;
   public PixelImage[] tileFrames;
   public PixelImage[] smallTileFrames;
   public PixelImage[] spareFrames;
   public PixelImage[] pickupFrames;
   public PixelImage[] digitFrames;
   public PixelImage[] hammerFrames;
   public PixelImage[] heartFrames;
   public PixelImage boulderSprite;
   public Image gameOverImage;
   public Image readyImage;
   public Image endImage;
   public Image panelImage;
   public Image storyImage;
   public Image skipImage;
   public Graphics screenGraphics;
   private GameMidlet midlet;
   /**
    * Three grids of mapCols by mapRows tile types indexed [col][row]. tileMap holds the rule state
    * including player marker 26, baseMap the tile a cell becomes when setTile gets 1, and
    * visualMap the last drawable type (below 26), which drawMap shows.
    */
   public byte[][] tileMap;
   public byte[][] baseMap;
   public byte[][] visualMap;
   /**
    * Current mode: 1 play, 2 paused, 3 waiting after a lost life, 4 ready screen, 5 entry walk, 6
    * level-end tally, 7 wait before ready, 8 end picture, 9 map overview, 10 story, -1 stopped.
    * update and paint both switch on it.
    */
   public byte gameState;
   /**
    * Zero-based level number. Map resources are named by it, and nextLevel moves it past 9 to
    * reach the ending.
    */
   private short levelIndex;
   /**
    * Hammers held. loadMap resets it to 0, a FIRE smash spends one, and the level-end tally
    * converts the rest into points.
    */
   public int hammerCount;
   /**
    * Targets collected and targets on the map; the exit opens when targetsCleared reaches
    * targetTotal.
    */
   private int targetsCleared;
   private int targetTotal;
   /**
    * score is the shown score. scoreRemainder counts toward the next extra life and restarts at
    * 400000.
    */
   private int score;
   private int scoreRemainder;
   /**
    * Seconds left on the level clock. Once it reaches 0 during play, the partner enemy comes out
    * of the exit.
    */
   public int timeLeft;
   /**
    * Remaining extra lives. It goes negative on the last loss, which paintMessage shows as game
    * over and paintHud shows as 0.
    */
   public byte lives;
   /**
    * exitTile is kept in pixels and startTile in cells.
    */
   private short[] exitTile = new short[2];
   private short[] startTile = new short[2];
   /**
    * Start time of the current timed state, and the reference point for the level clock in
    * updateGame.
    */
   public long stateTime;
   /**
    * Game clock, advanced by 50 per play tick and reset per map; loadMap hands it to surviving
    * pickups.
    */
   public long elapsedTime;
   /**
    * Latest game action held, or -1 for none. keyPressed sets it and keyReleased clears it; the
    * story and overview code also clear or set it to consume a press.
    */
   private int pressedKey;
   /**
    * Set while the exit accepts the player.
    */
   private boolean exitOpen;
   /**
    * Makes the next paint clear the whole screen to white first.
    */
   private boolean firstPaint;
   /**
    * Enemy of type 1 spawned at the exit when time runs out; it is null until then in each loaded
    * map.
    */
   public Enemy partner;
   public Vector enemies;
   public Vector boulders;
   public Vector effects;
   /**
    * Score popups, each a Countdown that is removed once it stops running.
    */
   public Vector popups;
   public Vector pickups;
   private byte hitTimer;
   private long deathStart;
   private Display display;
   /**
    * Wrapped intro text. storyLineIndex is the first line drawn and storyScroll is that line's
    * pixel offset.
    */
   private String[] storyLines;
   private int storyScroll;
   private int storyLineIndex;
   private long storyTime;
   /**
    * Blinking skip hint, flipped every 400 ms in updateStory.
    */
   private boolean hintVisible;
   /**
    * When blinkOn is false, paintPan skips the map and redraws only the cursor cell; blinkToggle
    * chooses whether that cell is painted yellow.
    */
   private boolean blinkOn;
   private boolean blinkToggle;
   /**
    * Overview map size and offsets at 6 pixels per cell, plus the player's cursor position inside
    * it.
    */
   private short mapPixelW;
   private short mapPixelH;
   private int mapOffX;
   private int mapOffY;
   private short cursorOffX;
   private short cursorOffY;
   /**
    * Set when HUD numbers change. paintGame redraws the panel only while it is set, and paintHud
    * clears it.
    */
   public boolean dirty;
   /**
    * White curtain geometry. curtainLeft is the side strip width, curtainTop the top and bottom
    * strip height, curtainBottom the side strip height, and curtainRight the progress counter that
    * ends the closing animation.
    */
   public int curtainLeft;
   public int curtainTop;
   public int curtainRight;
   public int curtainBottom;
   /**
    * While set, paint draws only endImage.
    */
   private boolean endStoryShown;
   /**
    * Makes the next paint draw the message overlay once, after which the flag is cleared.
    */
   private boolean overlayDirty;
   /**
    * Sound clips indexed by resource number 0 to 9, filled by loadSounds.
    */
   public static Sound[] sounds;
   /**
    * Frame index sequences into the 14-frame player strip. updatePlayer swaps between them and
    * steps through each every 200 ms.
    */
   public static final byte[] walkUpFrames;
   public static final byte[] walkDownFrames;
   public static final byte[] walkLeftFrames;
   public static final byte[] walkRightFrames;
   public static final byte[] idleUpFrames;
   public static final byte[] idleDownFrames;
   public static final byte[] idleLeftFrames;
   public static final byte[] idleRightFrames;
   public static final byte[] dyingFrames;
   /**
    * Current frame sequence and the position within it.
    */
   public byte[] animFrames;
   /**
    * Player's top-left corner in map pixels; both coordinates are multiples of 16 except while a
    * step is in progress.
    */
   public int[] playerPos = new int[2];
   /**
    * Pixels per movement tick. 16 must divide evenly by it, because updatePlayer only finishes a
    * step when the position lands on a multiple of 16. With 2, one cell takes 8 ticks.
    */
   public byte moveStep;
   public byte animIndex;
   /**
    * Direction of the step in progress, using game action numbers 1 up, 2 left, 5 right and 6
    * down, or -1 when the player is aligned to a cell.
    */
   public byte moveDir;
   /**
    * Last direction the player moved or turned to; the hammer uses it to pick its cell.
    */
   public byte facing;
   /**
    * 0 while alive, 1 while the death animation runs.
    */
   public byte animState;
   public long deathStartTime;
   public long animTime;
   public Image mapImage;
   /**
    * Whole map size in pixels and where its top-left corner sits on screen; mapRightEdge and
    * mapBottomEdge are offset plus size.
    */
   public int mapPixelWidth;
   public int mapPixelHeight;
   public int mapOffsetX;
   public int mapOffsetY;
   public int mapRightEdge;
   public int mapBottomEdge;
   /**
    * Camera focus point in map pixels, moved by the pan methods together with the player.
    */
   public int camX;
   public int camY;

   /**
    * Loads all graphics and tile data, then starts the first level. Pickup, Conveyor, Effect and
    * Enemy receive their game reference before startLevel runs, because loadMap creates Enemy and
    * Pickup objects.
    */
   public GameCanvas(GameMidlet midlet) throws Exception {
      this.backCommand = new Command(TextResources.getText(9), Command.BACK, 1);
      this.hammerCount = 0;
      this.scoreRemainder = 0;
      this.score = 0;
      this.timeLeft = 200;
      this.elapsedTime = 0L;
      this.firstPaint = false;
      this.hitTimer = 0;
      this.storyScroll = 0;
      this.storyLineIndex = 0;
      this.blinkOn = true;
      this.blinkToggle = true;
      this.dirty = false;
      this.endStoryShown = false;
      this.overlayDirty = false;
      this.moveStep = 2;
      System.gc();
      this.midlet = midlet;
      this.display = Display.getDisplay(this.midlet);
      Pickup.game = this;
      this.enemies = new Vector();
      this.boulders = new Vector();
      this.effects = new Vector();
      this.popups = new Vector();
      this.pickups = new Vector();
      this.random = new Random();
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.viewWidth = (short)this.getWidth();
      this.viewHeight = (short)this.getHeight();
      // The menu screens report their commands to commandAction from here on.
      MenuCanvas.mainMenu.setCommandListener(this);
      MenuCanvas.settingsForm.setCommandListener(this);
      MenuCanvas.helpForm.setCommandListener(this);
      MenuCanvas.aboutForm.setCommandListener(this);
      PixelImage image = new PixelImage("/resources/numbers.png");
      int digitCount = 10;
      this.digitFrames = new PixelImage[digitCount];

      // Ten frames indexed by digit value; drawNumberText moves 5 pixels right after each one.
      for(byte index = 0; index < digitCount; ++index) {
         this.digitFrames[index] = new PixelImage(image, index, 0, 5, 7, 0, 0);
      }

      image = null;
      InputStream inputStream = this.getClass().getResourceAsStream("/resources/tiles.prop");
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      // The file stores the tile count without the built-in types, so two are added. With 26 tiles
      // in the file this gives rows 0 to 27, matching the 26 and 27 cases below and the 28-entry
      // tileToFrame.
      short tileCount = (short)(dataInputStream.readShort() + 2);
      short propertyCount = dataInputStream.readShort();
      this.tileProperties = new boolean[tileCount][propertyCount];

      // the two extra tile types (26 and 27) get fixed property sets
      for(byte tile = 0; tile < tileCount; ++tile) {
         if (tile == 26) {
            // Rows 26 and 27 refer to the shared static arrays, so writing into them would change
            // playerProperties or noProperties for every instance. These arrays and
            // defaultProperties hold six entries, so property indices passed to hasProperty must
            // stay below six.
            this.tileProperties[tile] = playerProperties;
         } else if (tile != 27) {
            // One byte per flag in tile-major order, where nonzero means set; rows 26 and 27
            // consume no bytes.
            for(byte property = 0; property < propertyCount; ++property) {
               this.tileProperties[tile][property] = dataInputStream.readByte() != 0;
            }
         } else {
            this.tileProperties[tile] = noProperties;
         }
      }

      dataInputStream.close();
      image = new PixelImage("/resources/smalltiles.png");
      this.smallTileFrames = new PixelImage[15];

      for(byte index = 0; index < 15; ++index) {
         this.smallTileFrames[index] = new PixelImage(image, index, 0, 6, 6, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/tiles.png");
      // Only tiles defined in the file have images. setTile keeps 26 and 27 out of visualMap, so
      // drawMap never asks for them.
      this.tileFrames = new PixelImage[tileCount - 2];

      for(byte index = 0; index < tileCount - 2; ++index) {
         this.tileFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/enemy0.png");
      this.enemyFrames = new PixelImage[11];

      for(byte index = 0; index < 11; ++index) {
         this.enemyFrames[index] = new PixelImage(image, index, 0, 16, 15, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/fred.png");
      this.fredFrames = new PixelImage[14];

      for(byte index = 0; index < 14; ++index) {
         this.fredFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/barney.png");
      this.barneyFrames = new PixelImage[14];

      for(byte index = 0; index < 14; ++index) {
         this.barneyFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/wilma.png");
      this.wilmaFrames = new PixelImage[14];

      for(byte index = 0; index < 10; ++index) {
         this.wilmaFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/betty.png");
      this.bettyFrames = new PixelImage[14];

      for(byte index = 0; index < 10; ++index) {
         this.bettyFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/pickupfx.png");
      this.pickupFrames = new PixelImage[3];

      for(byte index = 0; index < 3; ++index) {
         this.pickupFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/hammer.png");
      this.hammerFrames = new PixelImage[4];

      for(byte index = 0; index < 4; ++index) {
         this.hammerFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      image = new PixelImage("/resources/heart.png");
      this.heartFrames = new PixelImage[3];

      for(byte index = 0; index < 3; ++index) {
         this.heartFrames[index] = new PixelImage(image, index, 0, 16, 16, 0, 0);
      }

      image = null;
      this.boulderSprite = new PixelImage("/resources/boulder.png");
      System.gc();
      this.readyImage = Image.createImage("/resources/ready.png");
      this.gameOverImage = Image.createImage("/resources/gameover.png");
      this.panelImage = Image.createImage("/resources/panel.png");
      this.skipImage = Image.createImage("/resources/skip.png");
      // 8 is half of a 16-pixel tile.
      this.tileOffsetX = 8;
      this.tileOffsetY = 8;
      // The panel size decides how much height the play area gets in loadMap.
      this.panelHeight = (short)this.panelImage.getHeight();
      this.panelWidth = (short)this.panelImage.getWidth();
      System.gc();
      Conveyor.setGame(this);
      Effect.setGame(this);
      Enemy.setGame(this);
      this.firstPaint = true;
      this.startLevel(startLevel);
   }

   // digits are drawn from the bitmap font, everything else with the system font
   public void drawNumberText(Graphics g, String text, int x, int y) {
      g.setFont(this.font);
      g.setColor(0xFFFFFF);
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         byte ch = (byte)text.charAt(index);
         if (ch >= '0' && ch <= '9') {
            // Digits use the 5-pixel bitmap glyphs. The cast to byte expects ASCII text.
            this.digitFrames[ch - '0'].draw(g, x, y);
            x += 5;
         } else {
            // Other characters are drawn one at a time in the system font, and the pen moves by
            // that glyph's width, so digits and text can mix on one line.
            String glyph = new String(new byte[]{ch});
            g.drawString(glyph, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.font.stringWidth(glyph);
         }
      }

   }

   /**
    * Adds the points and shows them as a popup at map pixel x,y, scaled by the same factor
    * addScore uses: 10 points show as 2500.
    */
   public void addScorePopup(int points, int x, int y) {
      this.addScore(points);
      this.popups.addElement(new Countdown(points * 250, x, y));
   }

   /**
    * Each point is worth 250 on screen. scoreRemainder earns a life at 400000 and restarts from 0,
    * dropping any excess. At 10 points per target, a life takes 160 targets.
    */
   public void addScore(int points) {
      points *= 250;
      this.score += points;
      this.scoreRemainder += points;
      if (this.scoreRemainder >= 400000) {
         ++this.lives;
         this.scoreRemainder = 0;
      }

      this.dirty = true;
   }

   // cells outside the map use the default properties
   public boolean hasProperty(byte property, int col, int row) {
      // Tile values index tileProperties directly, so tileMap may only hold types below tileCount.
      return col < 0 || row < 0 || col >= this.mapCols || row >= this.mapRows ? this.defaultProperties[property] : this.tileProperties[this.tileMap[col][row]][property];
   }

   /**
    * When the canvas is shown again, for example after a menu, the HUD is redrawn on the next
    * frame.
    */
   public void showNotify() {
      this.dirty = true;
   }

   /**
    * Begins a new game at the given level with 2 extra lives, zero score and a full timer. Level 0
    * plays the intro story first and enterLevel runs when it ends; other levels start at once. The
    * back command on the main menu lets the player return to this game.
    */
   public void startLevel(int level) throws Exception {
      MenuCanvas.mainMenu.addCommand(this.backCommand);
      this.endStoryShown = false;
      this.endImage = null;
      this.lives = 2;
      this.score = 0;
      this.timeLeft = 200;
      // The level is cut to byte range before it is stored.
      this.levelIndex = (short)((byte)level);
      if (this.levelIndex == 0) {
         this.showStory();
      } else {
         this.enterLevel();
      }

      this.stateTime = System.currentTimeMillis();
   }

   /**
    * Synchronized like update, so a menu action never runs in the middle of a game tick.
    */
   public synchronized void commandAction(Command command, Displayable displayable) {
      try {
         // Returning from the main menu also restarts stateTime, so menu time is not taken off
         // timeLeft, and a paused game resumes.
         if (command == this.backCommand) {
            if (this.gameState == 2) {
               this.gameState = 1;
            }

            this.stateTime = System.currentTimeMillis();
            Display.getDisplay(this.midlet).setCurrent(this);
         } else if (command == MenuCanvas.backCommand) {
            // Back from a form or the level list returns to the main menu; OK on the settings form
            // saves the settings first.
            Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
         } else if (command == MenuCanvas.okCommand) {
            MenuCanvas.saveSettings();
            Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
         } else if (command == List.SELECT_COMMAND) {
            if (displayable == this.levelList) {
               // An empty selection leaves the current game as it is but still switches to the
               // canvas.
               if (this.levelList.getSelectedIndex() >= 0) {
                  this.startLevel(this.levelList.getSelectedIndex());
               }

               Display.getDisplay(this.midlet).setCurrent(this);
            } else {
               String selected = MenuCanvas.mainMenu.getString(MenuCanvas.mainMenu.getSelectedIndex());
               // Text 10 is the entry showContinueItem inserts at index 0. Every other entry is
               // compared with MenuCanvas.menuItems.
               if (!selected.equals(TextResources.getText(10))) {
                  if (selected.equals(MenuCanvas.menuItems[0])) {
                     // New game from level 0; firstPaint clears the screen before the story draws.
                     this.startLevel(0);
                     this.firstPaint = true;
                     Display.getDisplay(this.midlet).setCurrent(this);
                     return;
                  }

                  if (selected.equals(MenuCanvas.menuItems[1])) {
                     // Levels 0 to maxLevel are listed and labelled from 1 through text 22;
                     // choosing entry n starts level n.
                     String[] labels = new String[maxLevel + 1];
                     Image[] icons = new Image[maxLevel + 1];

                     for(int level = 0; level < maxLevel + 1; ++level) {
                        icons[level] = MenuCanvas.levelIcon;
                        labels[level] = TextResources.getFormattedText(22, new String[]{level + 1 + ""});
                     }

                     this.levelList = new List(TextResources.getText(2), List.IMPLICIT, labels, icons);
                     this.levelList.addCommand(MenuCanvas.backCommand);
                     this.levelList.setCommandListener(this);
                     Display.getDisplay(this.midlet).setCurrent(this.levelList);
                     return;
                  }

                  if (selected.equals(MenuCanvas.menuItems[2])) {
                     this.midlet.highScores.showFrom(MenuCanvas.mainMenu);
                  } else if (selected.equals(MenuCanvas.menuItems[3])) {
                     Display.getDisplay(this.midlet).setCurrent(MenuCanvas.settingsForm);
                  } else if (selected.equals(MenuCanvas.menuItems[4])) {
                     Display.getDisplay(this.midlet).setCurrent(MenuCanvas.helpForm);
                  } else if (selected.equals(MenuCanvas.menuItems[5])) {
                     Display.getDisplay(this.midlet).setCurrent(MenuCanvas.aboutForm);
                  } else if (selected.equals(MenuCanvas.menuItems[6])) {
                     GameMidlet.quit();
                  }

                  return;
               }

               this.gameState = 1;
               this.startDying();
               Display.getDisplay(this.midlet).setCurrent(this);
            }
         }

      } catch (Exception ex) {
      }
   }

   /**
    * Loads the current level and starts the entry animation. curtainLeft and curtainTop start at
    * half the view, so the white strips cover the whole screen until updateEntry opens them.
    */
   public void enterLevel() {
      this.curtainLeft = this.viewWidth / 2;
      this.curtainTop = this.viewHeight / 2;
      this.curtainRight = 0;
      this.curtainBottom = 0;

      try {
         this.loadMap(this.levelIndex, false);
         // The player starts one row above the start tile and walks down into place in updateEntry.
         // This replaces the placement made inside loadMap. The start tile shows as 8 until
         // updateEntry restores 7.
         this.placePlayer(this.startTile[0] * 16, (this.startTile[1] - 1) * 16);
         this.setTile((byte)8, this.startTile[0], this.startTile[1]);
         // State 5 runs updateEntry until the player stands below the door.
         this.gameState = 5;
      } catch (Exception ex) {
         // A load failure is reported through GameMidlet.showError and leaves gameState unchanged.
         GameMidlet.showError("Failed to load level\n" + ex.toString());
         ex.printStackTrace();
      }

   }

   /**
    * Reads a level resource named by its number: two ints for columns and rows, one byte per cell,
    * an int n followed by 4n ignored bytes, then an int object count with a byte type and two
    * short pixel positions per object. Read errors propagate to the caller.
    */
   public void loadMap(short level, boolean retry) throws Exception {
      System.gc();
      this.partner = null;
      this.timeLeft = 200;
      this.hammerCount = 0;
      this.elapsedTime = 0L;
      InputStream inputStream = this.getClass().getResourceAsStream("/resources/" + level + ".map");
      DataInputStream dataInputStream = new DataInputStream(inputStream);
      // Read as ints but kept as bytes.
      this.mapCols = (byte)dataInputStream.readInt();
      this.mapRows = (byte)dataInputStream.readInt();
      this.tileMap = new byte[this.mapCols][this.mapRows];
      this.baseMap = new byte[this.mapCols][this.mapRows];
      this.visualMap = new byte[this.mapCols][this.mapRows];
      this.targetsCleared = 0;
      this.pressedKey = -1;
      // Moving objects from the previous attempt are discarded; pickups are handled separately so
      // a retry can keep some of them.
      this.boulders.removeAllElements();
      this.enemies.removeAllElements();
      this.effects.removeAllElements();
      this.popups.removeAllElements();
      if (retry) {
         // on a retry the hammers are dropped and the remaining pickups kept
         int index = 0;
         int count = this.pickups.size();

         while(index < count) {
            Pickup pickup = (Pickup)this.pickups.elementAt(index);
            if (pickup.type == 1) {
               this.pickups.removeElementAt(index);
               --count;
            } else {
               // elapsedTime was just reset to 0, so each kept pickup's animation restarts with
               // the new clock.
               pickup.animTime = this.elapsedTime;
               ++index;
            }
         }
      } else {
         this.pickups.removeAllElements();
      }

      this.targetTotal = 0;

      // Column-major order: the file lists each column top to bottom before the next column.
      for(byte col = 0; col < this.mapCols; ++col) {
         for(byte row = 0; row < this.mapRows; ++row) {
            this.tileMap[col][row] = dataInputStream.readByte();
            this.visualMap[col][row] = this.tileMap[col][row];
            // If several cells hold 7, the last one read becomes the start.
            if (this.tileMap[col][row] == 7) {
               this.startTile[0] = (short)col;
               this.startTile[1] = (short)row;
            }

            // The exit position is kept in pixels, so later code divides it by 16 to get the
            // cell. Cells with property 5 count toward targetTotal; the exit tile does not.
            if (this.tileMap[col][row] == 18) {
               this.exitTile[0] = (short)(col * 16);
               this.exitTile[1] = (short)(row * 16);
            } else if (this.hasProperty((byte)5, col, row)) {
               ++this.targetTotal;
            }

            // Tiles with property 1 are their own base; every other tile reverts to tile 1. A
            // later setTile(1) on this cell restores this value.
            if (this.hasProperty((byte)1, col, row)) {
               this.baseMap[col][row] = this.tileMap[col][row];
            } else {
               this.baseMap[col][row] = 1;
            }
         }
      }

      // The block of 4-byte entries is skipped without being read.
      dataInputStream.skip(dataInputStream.readInt() * 4);
      int objectCount = dataInputStream.readInt();

      for(byte index = 0; index < objectCount; ++index) {
         byte objectType = dataInputStream.readByte();
         short x = dataInputStream.readShort();
         short y = dataInputStream.readShort();
         switch(objectType) {
         case 0:
            // Type 0 objects become ordinary enemies. Types other than 0, 1 and 2 are read and
            // ignored.
            this.enemies.addElement(new Enemy(x, y, (byte)0));
            break;
         case 1:
            this.pickups.addElement(new Pickup(x, y, (byte)1, this.hammerFrames));
            break;
         case 2:
            // Hearts are placed only on the first load; a retry keeps whatever hearts are still in
            // pickups from before.
            if (!retry) {
               this.pickups.addElement(new Pickup(x, y, (byte)2, this.heartFrames));
            }
            break;
         default:
            break;
         }
      }

      dataInputStream.close();

      // Even levels use fredFrames for the player and odd levels barneyFrames; the partner set is
      // chosen the same way.
      if (level % 2 == 0) {
         this.playerFrames = this.fredFrames;
         this.partnerFrames = this.wilmaFrames;
      } else {
         this.playerFrames = this.barneyFrames;
         this.partnerFrames = this.bettyFrames;
      }

      // The play area is recomputed on each load from the view and panel sizes.
      this.areaWidth = this.viewWidth;
      this.areaHeight = (short)(this.viewHeight - this.panelHeight);
      this.areaX = 0;
      this.areaY = 0;
      this.halfAreaWidth = (short)(this.areaWidth / 2);
      this.halfAreaHeight = (short)(this.areaHeight / 2);
      this.panelX = this.areaX;
      this.panelY = (short)(this.areaY + this.areaHeight);
      this.placePlayer(this.startTile[0] * 16, (this.startTile[1] + 1) * 16);
      System.gc();
      this.setMapPixelSize(this.tileMap, this.playerPos[0] + this.tileOffsetX, this.playerPos[1] + this.tileOffsetY);
      System.gc();
      this.dirty = true;
   }

   /**
    * One game tick. It does nothing while another screen is shown, so menus and forms freeze play.
    * States 1, 5, 6, 8, 9 and 10 have their own methods, while 3, 4 and 7 only wait and then move
    * on.
    */
   public synchronized void update() {
      if (this.display.getCurrent() == this) {
         switch(this.gameState) {
         case 1:
            this.updateGame();
            break;
         case 3:
            // After a lost life the overlay stays for 1.5 s before the level reloads.
            if (System.currentTimeMillis() - this.stateTime >= 1500L) {
               this.retryLevel();
            }
            break;
         case 4:
            // The ready picture shows for 1 s. Restarting stateTime here makes the level clock
            // count from this moment.
            if (System.currentTimeMillis() - this.stateTime >= 1000L) {
               this.gameState = 1;
               this.stateTime = System.currentTimeMillis();
            }
            break;
         case 5:
            this.updateEntry();
            break;
         case 6:
            this.updateLevelEnd();
            break;
         case 7:
            // After the entry walk, 1.5 s pass before the continue entry appears and the ready
            // state begins.
            if (System.currentTimeMillis() - this.stateTime >= 1500L) {
               this.showContinueItem();
            }
            break;
         case 8:
            this.updateEndStory();
            break;
         case 9:
            this.updatePan();
            break;
         case 10:
            this.updateStory();
            break;
         default:
            break;
         }

      }
   }

   /**
    * Picks the story screen's picture from levelIndex: the intro with scrolling text at level 0,
    * the ending past level 9, and a win picture chosen by parity in between. The map image
    * references are dropped first. The game then stays in state 10 until updateStory sees FIRE.
    */
   public void showStory() throws Exception {
      this.mapImage = null;
      this.screenGraphics = null;
      if (this.levelIndex == 0) {
         this.storyImage = Image.createImage("/resources/storystart.png");
         this.storyLines = wrapText(TextResources.getText(23), this.viewWidth, this.font);
         // Text starts at the bottom of the text area, which begins 64 pixels down below the
         // picture, and scrolls up from there.
         this.storyScroll = this.viewHeight - 64;
         this.storyLineIndex = 0;
      } else if (this.levelIndex > 9) {
         this.storyImage = Image.createImage("/resources/storyend.png");
         // endStoryShown makes paint draw only this picture from now on.
         this.endImage = this.storyImage;
         this.endStoryShown = true;
      } else if (this.levelIndex % 2 == 1) {
         this.storyImage = Image.createImage("/resources/flintstonewin.png");
      } else {
         this.storyImage = Image.createImage("/resources/barneywin.png");
      }

      this.pressedKey = -1;
      this.storyTime = System.currentTimeMillis();
      this.hintVisible = true;
      this.gameState = 10;
   }

   /**
    * Blinks the skip hint, scrolls the text up one pixel per call and handles FIRE.
    */
   public void updateStory() {
      if (System.currentTimeMillis() - this.storyTime >= 400L) {
         this.hintVisible = !this.hintVisible;
         this.storyTime = System.currentTimeMillis();
      }

      // FIRE (8) leaves the story. Past level 9 the score goes to the high-score list and the game
      // stops with state -1, and the back command is removed because there is nothing to resume;
      // otherwise the level starts.
      if (this.pressedKey == 8) {
         this.storyImage = null;
         this.storyLines = null;
         if (this.levelIndex > 9) {
            this.midlet.highScores.insertScore(this.score, MenuCanvas.mainMenu);
            MenuCanvas.mainMenu.removeCommand(this.backCommand);
            this.gameState = -1;
         } else {
            this.enterLevel();
         }
      } else {
         if (this.storyLines != null) {
            if (this.storyLineIndex < this.storyLines.length) {
               --this.storyScroll;
               // Once the top line has moved up a full line pitch (font height plus 3), the next
               // line becomes the top and the offset resets. With a 12-pixel font that is 15 calls
               // per line, after viewHeight - 64 calls for the first line to reach the top.
               if (this.storyScroll <= -(this.font.getHeight() + 3)) {
                  this.storyScroll = 0;
                  ++this.storyLineIndex;
               }
            } else {
               // After the last line scrolls out, the story ends on the next call as if FIRE were
               // pressed. Pictures without text wait for the key.
               this.pressedKey = 8;
            }
         }

         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Fills the screen black and draws the picture, then the text clipped below y 64: at most 7
    * lines from storyLineIndex, each font height plus 3 apart and shifted by storyScroll. The skip
    * hint is drawn last when it is blinked on.
    */
   public void paintStory(Graphics g) {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.setColor(0x000000);
      g.fillRect(0, 0, this.viewWidth, this.viewHeight);
      g.drawImage(this.storyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.storyLines != null) {
         g.setClip(0, 64, this.viewWidth, this.viewHeight - 64);
         g.setFont(this.font);
         g.setColor(0xFFFFFF);
         int lastLine = this.storyLineIndex + 7;
         if (lastLine >= this.storyLines.length) {
            lastLine = this.storyLines.length;
         }

         int lineY = 64;

         for(int line = this.storyLineIndex; line < lastLine; ++line) {
            g.drawString(this.storyLines[line], 2, lineY + this.storyScroll, Graphics.TOP | Graphics.LEFT);
            lineY += this.font.getHeight() + 3;
         }
      }

      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      if (this.hintVisible) {
         g.drawImage(this.skipImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Splits text into trimmed lines no wider than maxWidth. For each line it keeps taking the next
    * break from nextBreak, stopping early at a newline, until the text becomes too wide, then
    * falls back to the previous break. In a font where "one two" fits but "one two three" does
    * not, breaks at 4, 8 and 13 give "one", "one two", then too wide, so the line is "one two" and
    * the next line starts at 8. The text must not be empty, since nextBreak reads its first
    * character.
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      Vector lines = new Vector();
      int lineStart = 0;
      int length = text.length();
      String line = null;

      do {
         int end = lineStart;
         int newline = text.indexOf('\n', end);

         do {
            int previousEnd = end;
            String previousLine = line;
            end = nextBreak(text, end);
            if (newline > -1 && newline < end) {
               end = newline;
            }

            line = text.substring(lineStart, end).trim();
            if (font.stringWidth(line) > maxWidth) {
               // previousEnd still at lineStart means even the first word does not fit.
               if (previousEnd == lineStart) {
                  // a single word is too wide: cut it where it still fits
                  for(int cut = line.length() - 1; cut > 0; --cut) {
                     String part = line.substring(0, cut);
                     if (font.stringWidth(part) <= maxWidth) {
                        end = previousEnd + cut;
                        line = part;
                        break;
                     }
                  }
                  // If not even one character fits, the whole word stays on its own line at full
                  // width.
                  break;
               }

               // Back up to the last break that fit; the word that overflowed starts the next
               // line.
               end = previousEnd;
               line = previousLine;
               break;
            }

            // A newline ends the line and is skipped, so the next line starts after it.
            if (end == newline) {
               ++end;
               break;
            }
         } while(end < length);

         lines.addElement(line);
         lineStart = end;
      } while(lineStart < length);

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   /**
    * Returns the index just past the next place a line may end. A wide character is a break unit
    * of its own. Otherwise the run ends one past the next space or at the end of the text, but
    * stops before any wide character inside it so that a line can end there.
    */
   private static int nextBreak(String text, int start) {
      if (isWideChar(text.charAt(start))) {
         return start + 1;
      } else {
         int space;
         // indexOf returns 0 only when start is 0 and the text begins with a space, so that
         // leading space is stepped over.
         while ((space = text.indexOf(' ', start)) == 0) {
            ++start;
         }

         int end = space;
         if (end == -1) {
            end = text.length();
         } else {
            ++end;
         }

         for(int index = start + 1; index < end; ++index) {
            if (isWideChar(text.charAt(index))) {
               return index;
            }
         }

         return end;
      }
   }

   // CJK and full-width characters can be broken after any character
   private static boolean isWideChar(int ch) {
      // Hangul syllables, from 0xAC00 on, fall outside and wrap at spaces.
      return ch >= '\u2e80' && ch < '\uac00' || ch >= '\uf900' && ch < '\ufb00' || ch >= '\uff00' && ch < '\uffe0';
   }

   /**
    * Enters the overview (state 9), which draws every cell at 6 pixels and places the map with the
    * same centring and clamping as setCamera. With 30 columns (180 pixels) in a 128-wide area and
    * the player in column 20, the cursor is at 120, at or past 180 - 64 = 116, so the right edge
    * is aligned: mapOffX = 128 - 180 = -52.
    */
   public void startPan() {
      this.mapPixelW = (short)(6 * this.mapCols);
      this.mapPixelH = (short)(6 * this.mapRows);
      this.cursorOffX = (short)(this.playerPos[0] / 16 * 6);
      this.cursorOffY = (short)(this.playerPos[1] / 16 * 6);
      if (this.mapPixelW <= this.areaWidth) {
         this.mapOffX = (this.areaWidth - this.mapPixelW) / 2;
      } else if (this.cursorOffX <= this.halfAreaWidth) {
         this.mapOffX = 0;
      } else if (this.cursorOffX >= this.mapPixelW - this.halfAreaWidth) {
         this.mapOffX = this.areaWidth - this.mapPixelW;
      } else {
         this.mapOffX = this.halfAreaWidth - this.cursorOffX;
      }

      if (this.mapPixelH <= this.areaHeight) {
         this.mapOffY = (this.areaHeight - this.mapPixelH) / 2;
      } else if (this.cursorOffY <= this.halfAreaHeight) {
         this.mapOffY = 0;
      } else if (this.cursorOffY >= this.mapPixelH - this.halfAreaHeight) {
         this.mapOffY = this.areaHeight - this.mapPixelH;
      } else {
         this.mapOffY = this.halfAreaHeight - this.cursorOffY;
      }

      this.gameState = 9;
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * GAME_A (9) returns to play and consumes the key. A held direction key shifts the overview by
    * one 6-pixel cell per call, clamped so no map edge moves inside the area; a map that fits the
    * area never moves. Each shift restarts the blink timer.
    */
   public void updatePan() {
      if (this.pressedKey == 9) {
         this.gameState = 1;
         this.dirty = true;
         this.pressedKey = -1;
      } else {
         switch(this.pressedKey) {
         case 1:
            if (this.mapOffY < 0) {
               this.mapOffY += 6;
               if (this.mapOffY > 0) {
                  this.mapOffY = 0;
               }

               this.repaint();
               this.serviceRepaints();
               this.stateTime = System.currentTimeMillis();
            }
            break;
         case 2:
            if (this.mapOffX < 0) {
               this.mapOffX += 6;
               if (this.mapOffX > 0) {
                  this.mapOffX = 0;
               }

               this.repaint();
               this.serviceRepaints();
               this.stateTime = System.currentTimeMillis();
            }
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            if (this.mapOffX + this.mapPixelW > this.areaWidth) {
               this.mapOffX -= 6;
               if (this.mapOffX < this.areaWidth - this.mapPixelW) {
                  this.mapOffX = this.areaWidth - this.mapPixelW;
               }

               this.repaint();
               this.serviceRepaints();
               this.stateTime = System.currentTimeMillis();
            }
            break;
         case 6:
            if (this.mapOffY + this.mapPixelH > this.areaHeight) {
               this.mapOffY -= 6;
               if (this.mapOffY < this.areaHeight - this.mapPixelH) {
                  this.mapOffY = this.areaHeight - this.mapPixelH;
               }

               this.repaint();
               this.serviceRepaints();
               this.stateTime = System.currentTimeMillis();
            }
         }

         // blink the player marker without redrawing the whole map
         if (System.currentTimeMillis() - this.stateTime >= 500L) {
            this.blinkOn = false;
            this.blinkToggle = !this.blinkToggle;
            this.repaint();
            this.serviceRepaints();
            // blinkOn is restored after the forced paint, so any later repaint draws the full map
            // again.
            this.blinkOn = true;
            this.stateTime = System.currentTimeMillis();
         }

      }
   }

   /**
    * With blinkOn set, the map is drawn cell by cell through tileToFrame and framed with a border.
    * The cursor cell is redrawn on every call as tile 1's small frame, then filled yellow when
    * blinkToggle is set.
    */
   public void paintPan(Graphics g) {
      if (this.blinkOn) {
         int drawX = this.mapOffX;
         g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);

         for(int col = 0; col < this.mapCols; ++col) {
            int drawY = this.mapOffY;

            for(int row = 0; row < this.mapRows; ++row) {
               this.smallTileFrames[tileToFrame[this.tileMap[col][row]]].draw(g, drawX, drawY);
               drawY += 6;
            }

            drawX += 6;
         }

         g.setColor(0x000000);
         g.drawRect(this.mapOffX, this.mapOffY, this.mapPixelW - 1, this.mapPixelH - 1);
      }

      int cursorX = this.mapOffX + this.cursorOffX;
      int cursorY = this.mapOffY + this.cursorOffY;
      this.smallTileFrames[tileToFrame[1]].draw(g, cursorX, cursorY);
      if (this.blinkToggle) {
         g.setColor(0xFFFF00);
         g.fillRect(cursorX, cursorY, 6, 6);
      }

   }

   /**
    * Draws the panel and four numbers on it: targets cleared out of the total, score, lives (shown
    * as 0 once negative) and time left. Clearing dirty makes paintGame skip the panel until
    * something changes.
    */
   private void paintHud(Graphics g) {
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawImage(this.panelImage, 0, this.panelY, Graphics.TOP | Graphics.LEFT);
      g.setColor(0x000000);
      this.drawNumberText(g, this.targetsCleared + "/" + this.targetTotal, this.panelX + 25, this.panelY + 2);
      this.drawNumberText(g, this.score + "", this.panelX + 38, this.panelY + 10);
      int value = this.lives;
      if (value < 0) {
         value = 0;
      }

      this.drawNumberText(g, value + "", this.panelX + 109, this.panelY + 2);
      this.drawNumberText(g, this.timeLeft + "", this.panelX + 68, this.panelY + 2);
      this.dirty = false;
   }

   /**
    * One play tick in fixed order: boulders move and may kill the player, effects animate, the
    * player moves, enemies move and may kill the player or be crushed, pickups and popups update,
    * then the clock, the exit and the repaint. The exit check comes last so it sees this tick's
    * position.
    */
   public void updateGame() {
      this.elapsedTime += 50L;
      // GAME_A switches to the map overview instead of running the tick.
      if (this.pressedKey == 9) {
         this.gameState = 9;
         this.startPan();
         this.pressedKey = -1;
      } else {
         for(byte index = 0; index < this.boulders.size(); ++index) {
            Conveyor boulder = (Conveyor)this.boulders.elementAt(index);
            boulder.advance();
            // startDying ignores repeats, so several hits in one tick start a single death.
            if (boulder.collidesWithPlayer()) {
               this.startDying();
            }
         }

         for(byte index = 0; index < this.effects.size(); ++index) {
            ((Effect)this.effects.elementAt(index)).animate();
         }

         this.updatePlayer(this.pressedKey);

         for(byte index = 0; index < this.enemies.size(); ++index) {
            Enemy enemy = (Enemy)this.enemies.elementAt(index);
            enemy.update(this.playerPos[0], this.playerPos[1]);
            if (enemy.touchesPlayer()) {
               this.startDying();
            }

            Conveyor boulder = enemy.findBlockAt();
            if (boulder != null) {
               boulder.killCount++;
               enemy.kill();
               if (enemy != this.partner) {
                  // Each kill by the same boulder raises its killCount first, so points grow 15,
                  // 30, 45. Killing the partner gives none.
                  this.addScorePopup(boulder.killCount * 15, enemy.pos[0], enemy.pos[1]);
               }

               this.dirty = true;
            }
         }

         byte pickupIndex = 0;
         int pickupCount = this.pickups.size();

         // Removing an element shifts the rest down, so the index advances only when the current
         // element stays; no element is skipped.
         while(pickupIndex < pickupCount) {
            Pickup pickup = (Pickup)this.pickups.elementAt(pickupIndex);
            pickup.update();
            if (!pickup.active) {
               this.pickups.removeElement(pickup);
               --pickupCount;
            } else {
               ++pickupIndex;
            }
         }

         byte popupIndex = 0;
         int popupCount = this.popups.size();

         while(popupIndex < popupCount) {
            Countdown popup = (Countdown)this.popups.elementAt(popupIndex);
            popup.tick();
            if (!popup.running) {
               this.popups.removeElement(popup);
               --popupCount;
            } else {
               ++popupIndex;
            }
         }

         // The player's update can call loseLife and leave state 1. The clock, the exit and the
         // repaint then wait until play resumes.
         if (this.gameState == 1) {
            if (this.timeLeft > 0) {
               // Whole seconds since stateTime are taken off timeLeft, and the leftover
               // milliseconds are carried by moving stateTime back. After 2350 ms, timeLeft drops
               // by 2 and stateTime becomes now minus 350.
               int elapsed = (int)(System.currentTimeMillis() - this.stateTime);
               int seconds = elapsed / 1000;
               if (seconds > 0) {
                  this.stateTime = System.currentTimeMillis() - (long)(elapsed % 1000);
                  this.timeLeft -= seconds;
                  this.dirty = true;
               }
            }

            if (this.partner != null) {
               // While the partner exists, the exit tile goes back to 18 and exitOpen clears
               // if targets remain and the partner is no lower than the second-to-last row. With 12
               // rows that means y is at most 160.
               if (this.exitOpen && this.targetsCleared < this.targetTotal && this.partner.pos[1] <= (this.mapRows - 2) * 16) {
                  this.exitOpen = false;
                  this.setTile((byte)18, this.exitTile[0] / 16, this.exitTile[1] / 16);
               }
            } else if (this.timeLeft <= 0) {
               // The partner stays non-null until the next map load, so this runs at most once per
               // load.
               this.exitOpen = true;
               this.setTile((byte)19, this.exitTile[0] / 16, this.exitTile[1] / 16);
               // The partner is added to enemies, so it moves, draws and can kill the player like
               // any other enemy.
               this.enemies.addElement(this.partner = new Enemy(this.exitTile[0], this.exitTile[1], (byte)1));
            }

            // The repaint covers the play area plus the panel.
            this.repaint(this.areaX, this.areaY, this.areaWidth, this.areaHeight + this.panelHeight);
            this.serviceRepaints();
            // The level ends only while exitOpen is set and the player stands exactly on the
            // exit tile's pixel position.
            if (this.exitOpen && this.playerPos[0] == this.exitTile[0] && this.playerPos[1] == this.exitTile[1]) {
               this.completeLevel();
            }

         }
      }
   }

   /**
    * Draws one play frame back to front, all in map pixels shifted by the camera offsets: tiles,
    * enemies, the player, boulders with their tile under the boulder sprite, pickup effects,
    * pickups and score popups. Held hammers are drawn last as icons in the screen's top-left
    * corner. The panel is drawn only when dirty is set.
    */
   public void paintGame(Graphics g) {
      g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight);
      this.drawMap(g, 0, 0);
      int enemyCount = this.enemies.size();

      for(int index = 0; index < enemyCount; ++index) {
         ((Enemy)this.enemies.elementAt(index)).draw(g);
      }

      this.drawPlayer(g);
      int boulderCount = this.boulders.size();

      for(int index = 0; index < boulderCount; ++index) {
         Conveyor boulder = (Conveyor)this.boulders.elementAt(index);
         this.tileFrames[boulder.tileType].draw(g, boulder.x + this.mapOffsetX, boulder.y + this.mapOffsetY);
         this.boulderSprite.draw(g, boulder.x + this.mapOffsetX, boulder.y + this.mapOffsetY);
      }

      int effectCount = this.effects.size();

      for(int index = 0; index < effectCount; ++index) {
         Effect effect = (Effect)this.effects.elementAt(index);
         this.pickupFrames[effect.frame].draw(g, effect.x + this.mapOffsetX, effect.y + this.mapOffsetY);
      }

      int pickupCount = this.pickups.size();

      for(int index = 0; index < pickupCount; ++index) {
         ((Pickup)this.pickups.elementAt(index)).draw(g, this.mapOffsetX, this.mapOffsetY);
      }

      int popupCount = this.popups.size();

      for(int index = 0; index < popupCount; ++index) {
         Countdown popup = (Countdown)this.popups.elementAt(index);
         this.drawNumberText(g, popup.value + "", this.mapOffsetX + popup.x, this.mapOffsetY + popup.y);
      }

      int iconX = 0;

      for(int index = 0; index < this.hammerCount; ++index) {
         this.hammerFrames[0].draw(g, iconX, 0);
         iconX += 16;
      }

      g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight + this.panelHeight);
      if (this.dirty) {
         this.paintHud(g);
      }

   }

   // opens the curtain while the player walks out of the start door
   public void updateEntry() {
      // Left and top edges shrink by 2 while the extents grow by 4, so each horizontal pair
      // finishes after viewWidth / 4 calls: 32 calls on a 128-wide screen.
      this.curtainLeft -= 2;
      if (this.curtainLeft < 0) {
         this.curtainLeft = 0;
      }

      this.curtainTop -= 2;
      if (this.curtainTop < 0) {
         this.curtainTop = 0;
      }

      this.curtainRight += 4;
      if (this.curtainRight > this.viewWidth) {
         this.curtainRight = this.viewWidth;
      }

      this.curtainBottom += 4;
      if (this.curtainBottom > this.viewHeight) {
         this.curtainBottom = this.viewHeight;
      }

      // The player starts walking only once the side strips are gone. movePlayerTo does nothing
      // outside state 1, so finishing a cell step here changes no tiles and scores nothing.
      if (this.curtainLeft <= 0) {
         this.updatePlayer(6);
      }

      // Once the player stands one cell below the start tile, the door tile 7 is restored and
      // state 7 waits before play begins.
      if (this.playerPos[1] >= (this.startTile[1] + 1) * 16) {
         this.playerPos[1] = (this.startTile[1] + 1) * 16;
         this.animFrames = idleDownFrames;
         this.animIndex = 0;
         this.setTile((byte)7, this.startTile[0], this.startTile[1]);
         this.repaint();
         this.serviceRepaints();
         this.gameState = 7;
         this.stateTime = System.currentTimeMillis();
      } else {
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Opens the curtain fully for the level-end tally and advances levelIndex. For levels up to 9,
    * reaching a new level raises and saves maxLevel; state 6 then runs updateLevelEnd.
    */
   public void nextLevel() {
      this.curtainLeft = 0;
      this.curtainTop = 0;
      this.curtainRight = this.viewWidth;
      this.curtainBottom = this.viewHeight;
      ++this.levelIndex;
      if (this.levelIndex <= 9 && this.levelIndex > maxLevel) {
         maxLevel = (byte)this.levelIndex;
         MenuCanvas.saveLevel();
      }

      this.gameState = 6;
   }

   // counts leftover hammers and time into the score, then closes the curtain
   public void updateLevelEnd() {
      // The player first walks down until its top edge passes the bottom of the visible area;
      // areaHeight - mapOffsetY is that edge in map pixels. Then one item is tallied per call: a
      // hammer for 30 points, or up to 4 seconds of time at 1 point each. For example, 10 seconds
      // left are taken as 4, 4 and 2 over three calls, adding 2500 to the shown score. When both
      // are used up and all effects and popups are gone, the curtain closes.
      if (this.playerPos[1] >= this.areaHeight - this.mapOffsetY) {
         if (this.hammerCount > 0) {
            --this.hammerCount;
            this.effects.addElement(new Effect(0, 0));
            this.addScorePopup(30, 0, 16);
         } else if (this.timeLeft > 0) {
            if (this.timeLeft >= 4) {
               this.timeLeft -= 4;
               this.addScore(4);
            } else {
               this.addScore(this.timeLeft);
               this.timeLeft = 0;
            }
         } else if (this.effects.size() == 0 && this.popups.size() == 0) {
            // The curtain closes at the rates it opened with, so curtainRight reaches 0 after
            // viewWidth / 4 calls; then the story for the new levelIndex is shown.
            if (this.curtainRight <= 0) {
               try {
                  this.showStory();
               } catch (Exception ex) {
               }

               return;
            }

            this.curtainLeft += 2;
            if (this.curtainLeft > this.viewWidth / 2) {
               this.curtainLeft = this.viewWidth / 2;
            }

            this.curtainTop += 2;
            if (this.curtainTop > this.viewHeight / 2) {
               this.curtainTop = this.viewHeight / 2;
            }

            this.curtainRight -= 4;
            if (this.curtainRight < 0) {
               this.curtainRight = 0;
            }

            this.curtainBottom -= 4;
            if (this.curtainBottom < 0) {
               this.curtainBottom = 0;
            }
         }
      } else {
         this.updatePlayer(6);
      }

      // updateGame does not run in this state, so effects and popups are advanced here.
      for(int index = 0; index < this.effects.size(); ++index) {
         ((Effect)this.effects.elementAt(index)).animate();
      }

      int popupIndex = 0;
      int popupCount = this.popups.size();

      while(popupIndex < popupCount) {
         Countdown popup = (Countdown)this.popups.elementAt(popupIndex);
         popup.tick();
         if (!popup.running) {
            this.popups.removeElement(popup);
            --popupCount;
         } else {
            ++popupIndex;
         }
      }

      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Draws the play frame with the HUD forced on, adds a centred level label box during the entry
    * walk, and lays the white curtain on top. On a 128 by 160 screen with curtainLeft 64 and
    * curtainTop 80 the strips cover everything; with both at 0 nothing is covered.
    */
   public void paintTransition(Graphics g) {
      this.dirty = true;
      this.paintGame(g);
      if (this.gameState == 5) {
         g.setFont(this.font);
         g.setColor(0);
         String label = TextResources.getFormattedText(22, new String[]{this.levelIndex + 1 + ""});
         int boxWidth = this.font.stringWidth(label) + 6;
         int boxHeight = this.font.getHeight() + 6;
         int boxX = (this.viewWidth - boxWidth) / 2;
         int boxY = (this.areaHeight - boxHeight) / 2;
         g.setColor(0xFFFFFF);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(0);
         g.drawRect(boxX, boxY, boxWidth, boxHeight);
         g.drawString(label, boxX + 4, boxY + 4, Graphics.TOP | Graphics.LEFT);
      }

      g.setColor(0xFFFFFF);
      g.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.fillRect(0, 0, this.viewWidth, this.curtainTop);
      g.fillRect(0, this.curtainTop, this.curtainLeft, this.curtainBottom);
      g.fillRect(this.viewWidth - this.curtainLeft, this.curtainTop, this.curtainLeft, this.curtainBottom);
      g.fillRect(0, this.viewHeight - this.curtainTop, this.viewWidth, this.curtainTop);
   }

   /**
    * Shows the ending picture 2 s after stateTime and starts music 9, then waits for any key
    * before submitting the score.
    */
   public void updateEndStory() {
      if (this.endStoryShown) {
         if (this.pressedKey != -1) {
            this.midlet.highScores.insertScore(this.score, this);
            this.gameState = -1;
         }
      } else if (System.currentTimeMillis() - this.stateTime >= 2000L) {
         try {
            playSound(9, 1);
            this.mapImage = null;
            this.screenGraphics = null;
            this.endImage = Image.createImage("/resources/storyend.png");
            this.endStoryShown = true;
            this.pressedKey = -1;
            this.repaint();
            this.serviceRepaints();
            this.stateTime = System.currentTimeMillis();
         } catch (Exception ex) {
            ex.printStackTrace();
         }
      }

   }

   /**
    * Draws the play frame plus one overlay: the game-over picture once lives are negative,
    * otherwise the pause text in state 2 or the ready picture in state 4. Text lines go in a white
    * box sized to the widest line and clamped to the screen.
    */
   public void paintMessage(Graphics g) {
      this.paintGame(g);
      int lineCount = 0;
      String[] lines = null;
      if (this.lives < 0) {
         g.drawImage(this.gameOverImage, this.viewWidth / 2, this.areaY + this.halfAreaHeight, Graphics.VCENTER | Graphics.HCENTER);
      } else {
         switch(this.gameState) {
         case 2:
            lineCount = 1;
            lines = new String[1];
            lines[0] = TextResources.getText(19);
            break;
         case 4:
            g.drawImage(this.readyImage, this.viewWidth / 2, this.areaY + this.halfAreaHeight, Graphics.VCENTER | Graphics.HCENTER);
            break;
         default:
            break;
         }
      }

      if (lineCount > 0) {
         short maxWidth = 0;
         short boxHeight = 0;

         for(int line = 0; line < lineCount; ++line) {
            short lineWidth = (short)this.font.stringWidth(lines[line]);
            if (lineWidth > maxWidth) {
               maxWidth = lineWidth;
            }

            boxHeight += this.font.getHeight() + 2;
         }

         short boxWidth = (short)(maxWidth + 4);
         if (boxWidth >= this.viewWidth) {
            boxWidth = (short)(this.viewWidth - 1);
         }

         if (boxHeight >= this.viewHeight) {
            boxHeight = (short)(this.viewHeight - 1);
         }

         short boxX = boxWidth >= this.viewWidth ? (short)0 : (short)((this.viewWidth - boxWidth) / 2);
         short boxY = boxHeight >= this.viewHeight ? (short)0 : (short)((this.viewHeight - boxHeight) / 2);
         g.setClip(0, 0, this.viewWidth, this.viewHeight);
         g.setColor(255, 255, 255);
         g.fillRect(boxX, boxY, boxWidth, boxHeight);
         g.setColor(0, 0, 0);

         for(int line = 0; line < lineCount; ++line) {
            g.drawString(lines[line], this.viewWidth / 2, boxY + 2 + this.font.getHeight() * line, Graphics.TOP | Graphics.HCENTER);
         }

         g.drawRect(boxX, boxY, boxWidth, boxHeight);
         g.setClip(this.areaX, this.areaY, this.areaWidth, this.areaHeight + this.panelHeight);
      }

   }

   /**
    * The first paint clears the screen to white. After that the ending picture takes precedence,
    * then a pending overlay, then the painter for states 1, 5, 6, 9 and 10. Other states draw
    * nothing new, so the overlay for states 2, 3 and 4 is painted once for each time overlayDirty
    * is set.
    */
   public void paint(Graphics graphics) {
      if (this.firstPaint) {
         graphics.setColor(0xFFFFFF);
         graphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
         this.firstPaint = false;
         this.overlayDirty = false;
      }

      graphics.setFont(this.font);
      if (this.endStoryShown) {
         graphics.drawImage(this.endImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      } else if (this.overlayDirty) {
         this.paintMessage(graphics);
         this.overlayDirty = false;
      } else {
         switch(this.gameState) {
         case 1:
            this.paintGame(graphics);
            break;
         case 5:
         case 6:
            this.paintTransition(graphics);
            break;
         case 9:
            this.paintPan(graphics);
            break;
         case 10:
            this.paintStory(graphics);
         }

      }
   }

   /**
    * Key codes -6 and -7 open the main menu, and star toggles pause. Number keys 0, 2, 4, 5, 6 and
    * 8 are mapped directly to GAME_A, UP, LEFT, FIRE, RIGHT and DOWN; any other key goes through
    * getGameAction. Only the latest key is remembered.
    */
   public void keyPressed(int keyCode) {
      switch(keyCode) {
      case -7:
      case -6:
         Display.getDisplay(this.midlet).setCurrent(MenuCanvas.mainMenu);
         break;
      case KEY_STAR:
         if (this.gameState == 2) {
            this.gameState = 1;
            this.stateTime = System.currentTimeMillis();
         } else {
            this.pause();
         }
         break;
      case KEY_NUM0:
         this.pressedKey = GAME_A;
         break;
      case KEY_NUM2:
         this.pressedKey = UP;
         break;
      case KEY_NUM4:
         this.pressedKey = LEFT;
         break;
      case KEY_NUM5:
         this.pressedKey = FIRE;
         break;
      case KEY_NUM6:
         this.pressedKey = RIGHT;
         break;
      case KEY_NUM8:
         this.pressedKey = DOWN;
         break;
      default:
         this.pressedKey = this.getGameAction(keyCode);
      }


   }

   public void keyReleased(int keyCode) {
      // A release clears pressedKey only when that key's action matches the held one, so letting
      // go of an older key does not cancel a newer one.
      if (this.getGameAction(keyCode) == this.pressedKey) {
         this.pressedKey = -1;
      }

   }

   /**
    * Only play and the ready screen can pause. State 2 freezes the game because update has no case
    * for it.
    */
   public void pause() {
      if (this.gameState == 4 || this.gameState == 1) {
         this.gameState = 2;
         this.overlayDirty = true;
         this.repaint();
         this.stateTime = System.currentTimeMillis();
      }

   }

   /**
    * Moves to state 3 and uses up a life. While lives remain, or the score can still enter the
    * high-score list, the overlay shows and update calls retryLevel after 1.5 s. Otherwise the
    * game ends at once, removing the back command and the menu entry at index 0.
    */
   public void loseLife() {
      this.gameState = 3;
      --this.lives;
      if (this.lives >= 0 || this.midlet.highScores.qualifiesForHighScore(this.score)) {
         this.overlayDirty = true;
         this.repaint();
      } else {
         MenuCanvas.mainMenu.removeCommand(this.backCommand);
         MenuCanvas.mainMenu.delete(0);
         this.overlayDirty = true;
         this.repaint();
         this.gameState = -1;
      }

      this.stateTime = System.currentTimeMillis();
   }

   /**
    * Reloads the level with retry set, which keeps the score and the uncollected hearts, and shows
    * the ready overlay. With no lives left it removes the resume options from the menu and sends
    * the score to the high-score list.
    */
   public void retryLevel() {
      if (this.lives >= 0 && this.gameState != 8) {
         try {
            this.loadMap(this.levelIndex, true);
            this.gameState = 4;
            this.overlayDirty = true;
            this.repaint();
            this.stateTime = System.currentTimeMillis();
         } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(ex.toString());
         }
      } else {
         MenuCanvas.mainMenu.removeCommand(this.backCommand);
         MenuCanvas.mainMenu.delete(0);
         this.midlet.highScores.insertScore(this.score, this);
         this.gameState = -1;
      }

   }

   /**
    * Plays sound 5, removes the menu entry at index 0 (the one showContinueItem put there), and
    * starts the level-end sequence.
    */
   public void completeLevel() {
      playSound(5, 1);
      MenuCanvas.mainMenu.delete(0);
      this.nextLevel();
   }

   public void showContinueItem() {
      // The check stops a second continue entry from being inserted when this runs again.
      if (!MenuCanvas.mainMenu.getString(0).equals(TextResources.getText(10))) {
         MenuCanvas.mainMenu.insert(0, TextResources.getText(10), MenuCanvas.playIcon);
      }

      this.gameState = 4;
      this.overlayDirty = true;
      this.repaint();
      this.serviceRepaints();
      this.stateTime = System.currentTimeMillis();
   }

   // tile 1 restores the cell's underlying tile; types from 26 on are not drawn
   public void setTile(byte tile, int col, int row) {
      // Cells outside the map are ignored.
      if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
         if (tile == 1) {
            tile = this.baseMap[col][row];
         }

         // Types 26 and 27 change only tileMap, so drawMap keeps showing the tile that was visible
         // before the marker was placed.
         if (tile < 26) {
            this.visualMap[col][row] = tile;
         }

         this.tileMap[col][row] = tile;
      }

   }

   /**
    * Commits a finished one-cell step from the first cell to the second, only during play. The
    * entered cell is reset to its base in every branch, and a target (property 5) is also counted,
    * scored and given a pickup effect. The cell left reverts to its base if it has property 0, the
    * one updatePlayer checks before stepping in. The new cell then gets player marker 26, and
    * markAround checks the cells next to the one just vacated.
    */
   public void movePlayerTo(int fromCol, int fromRow, int toCol, int toRow) {
      if (this.gameState == 1) {
         if (this.hasProperty((byte)2, toCol, toRow)) {
            this.setTile((byte)1, toCol, toRow);
         } else if (this.hasProperty((byte)5, toCol, toRow)) {
            this.setTile((byte)1, toCol, toRow);
            // Clearing the last target turns the exit tile into 19 and sets exitOpen. Each
            // target is worth 10 points (2500 shown).
            ++this.targetsCleared;
            this.effects.addElement(new Effect(toCol * 16, toRow * 16));
            if (this.targetsCleared >= this.targetTotal) {
               this.setTile((byte)19, this.exitTile[0] / 16, this.exitTile[1] / 16);
               this.hitTimer = 0;
               this.deathStart = System.currentTimeMillis();
               this.exitOpen = true;
               playSound(2, 1);
            } else {
               playSound(0, 1);
            }

            this.addScorePopup(10, toCol * 16, toRow * 16);
            this.dirty = true;
         } else {
            this.setTile((byte)1, toCol, toRow);
         }

         if (this.hasProperty((byte)0, fromCol, fromRow)) {
            this.setTile((byte)1, fromCol, fromRow);
         }

         this.setTile((byte)26, toCol, toRow);
         this.markAround(fromCol, fromRow);
      }
   }

   /**
    * Passes Conveyor.tryPlace the cell above col,row and the cells to its left and right, level
    * and one row up, each with a direction toward the vacated column: 6 (down) from above, 5
    * (right) from the left and 2 (left) from the right.
    */
   public void markAround(int col, int row) {
      Conveyor.tryPlace(col, row - 1, 6);
      Conveyor.tryPlace(col - 1, row - 1, 5);
      Conveyor.tryPlace(col - 1, row, 5);
      Conveyor.tryPlace(col + 1, row - 1, 2);
      Conveyor.tryPlace(col + 1, row, 2);
   }

   public static void noop(int value) {
   }

   /**
    * Reads each clip resource fully into memory, byte by byte, and builds a Sound of type 1 from
    * it. A clip that fails to load leaves its slot null and the loop moves on.
    */
   public static void loadSounds() {
      try {
         sounds = new Sound[10];

         for(int index = 0; index < 10; ++index) {
            try {
               InputStream inputStream = GameMidlet.instance.getClass().getResourceAsStream("/resources/" + index + ".sound");
               ByteArrayOutputStream buffer = new ByteArrayOutputStream();

               int value;
               while((value = inputStream.read()) != -1) {
                  buffer.write(value);
               }

               sounds[index] = new Sound(buffer.toByteArray(), 1);
               buffer.close();
               inputStream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // sounds 6 and 9 are music and only start when not already playing
   public static void playSound(int sound, int loops) {
      try {
         if (sound == 6 || sound == 9) {
            if (musicEnabled && sounds[sound].getState() == Sound.SOUND_STOPPED) {
               sounds[sound].play(loops);
            }
         } else if (soundEnabled) {
            sounds[sound].play(loops);
         }
      } catch (Exception e) {
      }

   }

   public static void stopSound(int sound) {
      sounds[sound].stop();
   }

   static {
      tileToFrame = new byte[]{1, 0, 2, 2, 0, 2, 2, 6, 6, 3, 7, 9, 8, 13, 14, 10, 12, 11, 5, 5, 4, 4, 4, 4, 4, 4, 0, 0};
      walkUpFrames = new byte[]{10, 11};
      walkDownFrames = new byte[]{7, 8};
      walkLeftFrames = new byte[]{1, 2};
      walkRightFrames = new byte[]{4, 5};
      idleUpFrames = new byte[]{9};
      idleDownFrames = new byte[]{6};
      idleLeftFrames = new byte[]{0};
      idleRightFrames = new byte[]{3};
      dyingFrames = new byte[]{12, 13};
   }

   /**
    * Puts the player at a pixel position with no step in progress, idle and facing down, and
    * centres the camera on the middle of that cell.
    */
   public void placePlayer(int x, int y) {
      this.playerPos[0] = x;
      this.playerPos[1] = y;
      this.animState = 0;
      this.animIndex = 0;
      this.moveDir = -1;
      this.facing = 6;
      this.animFrames = idleDownFrames;
      this.setCamera(x + this.tileOffsetX, y + this.tileOffsetY);
   }

   /**
    * Advances the player one tick for the given key. A step starts by moving 2 pixels off the
    * grid, and later calls continue in moveDir until the position is a multiple of 16. The call
    * after that commits the cell through movePlayerTo and may start another step at once. Moving
    * right from x 32, calls reach 34, 36 and so on up to 48, then the next call commits the move
    * from column 2 to column 3. The frame set is chosen along the way and animated at the end.
    */
   public void updatePlayer(int key) {
      byte[] frames = this.animFrames;
      switch(this.animState) {
      case 0:
         // finish a step in progress before accepting a new direction
         boolean stepDone = true;
         switch(this.moveDir) {
         case 1:
            if (this.playerPos[1] % 16 != 0) {
               this.playerPos[1] -= this.moveStep;
               this.panUp(this.moveStep);
               frames = walkUpFrames;
               stepDone = false;
            } else {
               int col = this.playerPos[0] / 16;
               int row = this.playerPos[1] / 16;
               this.movePlayerTo(col, row + 1, col, row);
               this.moveDir = -1;
               // The idle frame is used only when no key is held; a held key picks new frames
               // below.
               if (key == -1) {
                  frames = idleUpFrames;
               }
            }
            break;
         case 2:
            if (this.playerPos[0] % 16 != 0) {
               this.playerPos[0] -= this.moveStep;
               this.panLeft(this.moveStep);
               frames = walkLeftFrames;
               stepDone = false;
            } else {
               int col = this.playerPos[0] / 16;
               int row = this.playerPos[1] / 16;
               this.movePlayerTo(col + 1, row, col, row);
               this.moveDir = -1;
               if (key == -1) {
                  frames = idleLeftFrames;
               }
            }
            break;
         case 3:
         case 4:
         default:
            break;
         case 5:
            if (this.playerPos[0] % 16 != 0) {
               this.playerPos[0] += this.moveStep;
               this.panRight(this.moveStep);
               frames = walkRightFrames;
               stepDone = false;
            } else {
               int col = this.playerPos[0] / 16;
               int row = this.playerPos[1] / 16;
               this.movePlayerTo(col - 1, row, col, row);
               this.moveDir = -1;
               if (key == -1) {
                  frames = idleRightFrames;
               }
            }
            break;
         case 6:
            if (this.playerPos[1] % 16 != 0) {
               this.playerPos[1] += this.moveStep;
               this.panDown(this.moveStep);
               frames = walkDownFrames;
               stepDone = false;
            } else {
               int col = this.playerPos[0] / 16;
               int row = this.playerPos[1] / 16;
               this.movePlayerTo(col, row - 1, col, row);
               this.moveDir = -1;
               if (key == -1) {
                  frames = idleDownFrames;
               }
            }
         }

         if (stepDone) {
            int col = this.playerPos[0] / 16;
            int row = this.playerPos[1] / 16;
            switch(key) {
            case 1:
               --row;
               if (this.hasProperty((byte)0, col, row)) {
                  this.playerPos[1] -= this.moveStep;
                  // The entered cell gets the player marker now, except a target, which keeps its
                  // tile so movePlayerTo still sees property 5 and counts it; marker 26 lacks that
                  // property.
                  if (!this.hasProperty((byte)5, col, row)) {
                     this.setTile((byte)26, col, row);
                  }

                  this.panUp(this.moveStep);
                  this.moveDir = 1;
                  this.facing = 1;
                  frames = walkUpFrames;
               } else if (this.moveDir != 1) {
                  frames = idleUpFrames;
                  this.facing = 1;
               }
               break;
            case 2:
               --col;
               if (this.hasProperty((byte)0, col, row)) {
                  this.moveDir = 2;
                  this.facing = 2;
                  this.playerPos[0] -= this.moveStep;
                  if (!this.hasProperty((byte)5, col, row)) {
                     this.setTile((byte)26, col, row);
                  }

                  this.panLeft(this.moveStep);
                  frames = walkLeftFrames;
               } else if (this.hasProperty((byte)1, col - 1, row) && this.hasProperty((byte)3, col, row)) {
                  // push the boulder one cell to the left
                  this.moveDir = 2;
                  this.facing = 2;
                  // Pushing needs property 3 in the cell in front and property 1 in the cell
                  // beyond. The new Conveyor is not stored in this method, and the cell the push
                  // starts from becomes the player marker.
                  new Conveyor(col, row, 2);
                  this.playerPos[0] -= this.moveStep;
                  this.setTile((byte)26, col, row);
                  this.panLeft(this.moveStep);
                  frames = walkLeftFrames;
               } else if (this.moveDir != 2) {
                  frames = idleLeftFrames;
                  this.facing = 2;
               }
               break;
            case 5:
               ++col;
               if (this.hasProperty((byte)0, col, row)) {
                  this.moveDir = 5;
                  this.facing = 5;
                  this.playerPos[0] += this.moveStep;
                  if (!this.hasProperty((byte)5, col, row)) {
                     this.setTile((byte)26, col, row);
                  }

                  this.panRight(this.moveStep);
                  frames = walkRightFrames;
               } else if (this.hasProperty((byte)1, col + 1, row) && this.hasProperty((byte)3, col, row)) {
                  // push the boulder one cell to the right
                  this.moveDir = 5;
                  this.facing = 5;
                  new Conveyor(col, row, 5);
                  this.playerPos[0] += this.moveStep;
                  this.setTile((byte)26, col, row);
                  this.panRight(this.moveStep);
                  frames = walkRightFrames;
               } else if (this.moveDir != 5) {
                  frames = idleRightFrames;
                  this.facing = 5;
               }
               break;
            case 6:
               ++row;
               if (this.hasProperty((byte)0, col, row)) {
                  this.playerPos[1] += this.moveStep;
                  if (!this.hasProperty((byte)5, col, row)) {
                     this.setTile((byte)26, col, row);
                  }

                  this.panDown(this.moveStep);
                  this.moveDir = 6;
                  this.facing = 6;
                  frames = walkDownFrames;
               } else if (this.moveDir != 6) {
                  frames = idleDownFrames;
                  this.facing = 6;
               }
               break;
            case 8:
               // a hammer smashes the boulder in front of the player
               if (this.hammerCount > 0) {
                  // The hammer acts on the neighbour the player faces. It is used up only if that
                  // cell has property 3; the cell is then cleared to its base and the cells around
                  // it are rechecked with markAround.
                  switch(this.facing) {
                  case 1:
                     if (this.hasProperty((byte)3, col, row - 1)) {
                        this.setTile((byte)1, col, row - 1);
                        this.effects.addElement(new Effect(this.playerPos[0], this.playerPos[1] - 16));
                        this.markAround(col, row - 1);
                        --this.hammerCount;
                     }
                     break;
                  case 2:
                     if (this.hasProperty((byte)3, col - 1, row)) {
                        this.setTile((byte)1, col - 1, row);
                        this.effects.addElement(new Effect(this.playerPos[0] - 16, this.playerPos[1]));
                        this.markAround(col - 1, row);
                        --this.hammerCount;
                     }
                     break;
                  case 3:
                  case 4:
                  default:
                     break;
                  case 5:
                     if (this.hasProperty((byte)3, col + 1, row)) {
                        this.setTile((byte)1, col + 1, row);
                        this.effects.addElement(new Effect(this.playerPos[0] + 16, this.playerPos[1]));
                        this.markAround(col + 1, row);
                        --this.hammerCount;
                     }
                     break;
                  case 6:
                     if (this.hasProperty((byte)3, col, row + 1)) {
                        this.setTile((byte)1, col, row + 1);
                        this.effects.addElement(new Effect(this.playerPos[0], this.playerPos[1] + 16));
                        this.markAround(col, row + 1);
                        --this.hammerCount;
                     }
                  }
               }
               break;
            default:
               break;
            }
         }
         break;
      case 1:
         // Keys are ignored during the death animation. 2 s after startDying the life is lost, and
         // the method returns before touching the animation.
         if (System.currentTimeMillis() - this.deathStartTime >= 2000L) {
            this.loseLife();
            return;
         }

         frames = dyingFrames;
         break;
      default:
         break;
      }

      // A new frame set restarts at its first frame; an unchanged set advances one frame every 200
      // ms and wraps around.
      if (frames != this.animFrames) {
         this.animIndex = 0;
         this.animFrames = frames;
      } else if (System.currentTimeMillis() - this.animTime >= 200L) {
         ++this.animIndex;
         if (this.animIndex >= this.animFrames.length) {
            this.animIndex = 0;
         }

         this.animTime = System.currentTimeMillis();
      }

   }

   public void drawPlayer(Graphics g) {
      this.playerFrames[this.animFrames[this.animIndex]].draw(g, this.playerPos[0] + this.mapOffsetX, this.playerPos[1] + this.mapOffsetY);
   }

   /**
    * Starts the 2-second death animation once. Further calls while dying change nothing, so
    * repeated hits do not push the timer back.
    */
   public void startDying() {
      if (this.animState != 1) {
         this.animFrames = dyingFrames;
         this.animState = 1;
         this.deathStartTime = System.currentTimeMillis();
         this.animTime = this.deathStartTime;
         playSound(3, 1);
         noop(100);
      }

   }

   public void setMapPixelSize(byte[][] map, int x, int y) {
      // 16 pixels per cell, taken from the grid size; the map needs at least one column.
      this.mapPixelWidth = 16 * map.length;
      this.mapPixelHeight = 16 * map[0].length;
   }

   // centers the view on the given point, clamped to the map edges
   public void setCamera(int x, int y) {
      // With a 128-wide area (half 64) and a 320-pixel map, camX 200 gives mapOffsetX = 64 - 200 =
      // -136, putting that point mid-screen. camX 300 is past 320 - 64 = 256, so the map's right
      // edge is pinned: 128 - 320 = -192. A map no wider than the area is centred instead.
      this.camX = x;
      this.camY = y;
      if (this.mapPixelWidth <= this.areaWidth) {
         this.mapOffsetX = (this.areaWidth - this.mapPixelWidth) / 2;
      } else if (this.camX <= this.halfAreaWidth) {
         this.mapOffsetX = 0;
      } else if (this.camX >= this.mapPixelWidth - this.halfAreaWidth) {
         this.mapOffsetX = this.areaWidth - this.mapPixelWidth;
      } else {
         this.mapOffsetX = this.halfAreaWidth - this.camX;
      }

      if (this.mapPixelHeight <= this.areaHeight) {
         this.mapOffsetY = (this.areaHeight - this.mapPixelHeight) / 2;
      } else if (this.camY <= this.halfAreaHeight) {
         this.mapOffsetY = 0;
      } else if (this.camY >= this.mapPixelHeight - this.halfAreaHeight) {
         this.mapOffsetY = this.areaHeight - this.mapPixelHeight;
      } else {
         this.mapOffsetY = this.halfAreaHeight - this.camY;
      }

      this.mapRightEdge = this.mapOffsetX + this.mapPixelWidth;
      this.mapBottomEdge = this.mapOffsetY + this.mapPixelHeight;
   }

   /**
    * Incremental form of setCamera for a step to the left. The map shifts only while its left edge
    * is off screen and the camera is more than half an area from the map's right edge, and the
    * offset never rises above 0. Callers pass the distance the player moved so camX stays in step
    * with the player.
    */
   public void panLeft(int amount) {
      this.camX -= amount;
      if (this.mapOffsetX < 0 && this.mapPixelWidth - this.camX > this.halfAreaWidth) {
         this.mapOffsetX += amount;
         if (this.mapOffsetX > 0) {
            this.mapOffsetX = 0;
         }

         this.mapRightEdge = this.mapOffsetX + this.mapPixelWidth;
      }
   }

   /**
    * Mirror of panLeft: the map shifts only while its right edge lies past the area and the camera
    * is beyond the first half-area, clamped so the right edge stops at the area's edge.
    */
   public void panRight(int amount) {
      this.camX += amount;
      if (this.mapRightEdge > this.areaWidth && this.camX > this.halfAreaWidth) {
         this.mapOffsetX -= amount;
         if (this.mapOffsetX < this.areaWidth - this.mapPixelWidth) {
            this.mapOffsetX = this.areaWidth - this.mapPixelWidth;
         }

         this.mapRightEdge = this.mapOffsetX + this.mapPixelWidth;
      }
   }

   /**
    * Vertical twin of panLeft, using mapOffsetY and mapBottomEdge.
    */
   public void panUp(int amount) {
      this.camY -= amount;
      if (this.mapOffsetY < 0 && this.mapPixelHeight - this.camY > this.halfAreaHeight) {
         this.mapOffsetY += amount;
         if (this.mapOffsetY > 0) {
            this.mapOffsetY = 0;
         }

         this.mapBottomEdge = this.mapOffsetY + this.mapPixelHeight;
      }
   }

   /**
    * Vertical twin of panRight, using mapOffsetY and mapBottomEdge.
    */
   public void panDown(int amount) {
      this.camY += amount;
      if (this.mapBottomEdge > this.areaHeight && this.camY > this.halfAreaHeight) {
         this.mapOffsetY -= amount;
         if (this.mapOffsetY < this.areaHeight - this.mapPixelHeight) {
            this.mapOffsetY = this.areaHeight - this.mapPixelHeight;
         }

         this.mapBottomEdge = this.mapOffsetY + this.mapPixelHeight;
      }
   }

   // draws only the tiles inside the visible area
   public void drawMap(Graphics g, int x, int y) {
      // With mapOffsetX at -136, firstCol is 8 and drawX is -136 % 16 = -8. In a 128-wide area
      // lastCol is 16, so columns 8 to 16 cover screen x -8 to 136, and the extra column fills the
      // partial tile at the right edge. A centred map has a positive offset, so firstCol clamps to
      // 0 and drawing starts at the offset.
      byte firstCol = (byte)(-this.mapOffsetX / 16);
      byte firstRow = (byte)(-this.mapOffsetY / 16);
      if (firstCol < 0) {
         firstCol = 0;
      }

      if (firstRow < 0) {
         firstRow = 0;
      }

      byte lastCol = (byte)(firstCol + this.areaWidth / 16);
      byte lastRow = (byte)(firstRow + this.areaHeight / 16);
      if (lastCol >= this.mapCols) {
         lastCol = (byte)(this.mapCols - 1);
      }

      if (lastRow >= this.mapRows) {
         lastRow = (byte)(this.mapRows - 1);
      }

      int drawX;
      if (this.mapOffsetX < 0) {
         drawX = this.mapOffsetX % 16 + this.areaX;
      } else {
         drawX = this.mapOffsetX + this.areaX;
      }

      int startY;
      if (this.mapOffsetY < 0) {
         startY = this.mapOffsetY % 16 + this.areaY;
      } else {
         startY = this.mapOffsetY + this.areaY;
      }

      for(int col = firstCol; col <= lastCol; ++col) {
         int drawY = startY;

         for(int row = firstRow; row <= lastRow; ++row) {
            // visualMap is drawn rather than tileMap, so the player marker and type 27 never reach
            // tileFrames.
            this.tileFrames[this.visualMap[col][row]].draw(g, drawX, drawY);
            drawY += 16;
         }

         drawX += 16;
      }

   }
}
