/*
 * Keeps a six-entry high-score table in two parallel arrays, stores it as one record of
 * int-then-UTF pairs, and draws it over a tiled background. The constructor reads that record, or
 * rebuilds the store with zero scores and a default name when it does not hold exactly one record.
 * insertScore shifts lower entries down, puts the new score at its rank and shows a name form.
 * commandAction then fills in the name, rewrites the record and shows the table. paint needs the
 * images that showNotify loads and hideNotify releases.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends FullCanvas implements CommandListener
{

  public final String recordStoreName = "Flintstone HighScore";
  public final int maxEntries = 6;

  public Image titleImage;
  public Image tileImage;

  /**
   * Index 0 holds the best entry and names[i] belongs to scores[i]. insertScore keeps the scores
   * in non-increasing order.
   */
  public int scores[];
  public String names[];
  public int selectedIndex;
  private Command okCommand = new Command(TextResources.getText(8), Command.BACK, 1);

  public Displayable returnScreen = null;
  public TextField nameField;
  public GameMidlet midlet;

  public HighScoreCanvas( GameMidlet midlet )
  {
    this.midlet = midlet;

    // Allocate space for the scores and names
    names = new String[maxEntries];
    scores = new int[maxEntries];

    RecordStore rs = null;

    // Try to open the Record Store
    try {
      rs = RecordStore.openRecordStore(recordStoreName, true);

      // A newly created store has zero records, so it lands in this branch, as does a store
      // holding more than one record.
      if (rs.getNumRecords() != 1) {
         // Format the record store

         rs.closeRecordStore();
         // The store is closed first because a record store that is still open cannot be deleted.
         RecordStore.deleteRecordStore(recordStoreName);

         rs = RecordStore.openRecordStore(recordStoreName, true);

         ByteArrayOutputStream b_out = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(b_out);

         String defaultName = TextResources.getText(16);

         for( int i=0; i<maxEntries; i++ ) {
           scores[i] = 0;
           names[i] = defaultName;

           out.writeInt(scores[i]);
           out.writeUTF(names[i]);
         }

         byte byte_records[] = b_out.toByteArray();
         // The first record added to a fresh store gets id 1, which is the id the read path below
         // asks for.
         rs.addRecord(byte_records, 0, byte_records.length);
         rs.closeRecordStore();
         return;
       }

       // The record store is formated, read the saved data
       ByteArrayInputStream b_in = new ByteArrayInputStream( rs.getRecord(1) );
       DataInputStream in = new DataInputStream(b_in);

       // Reads must follow the write order, an int and then a UTF string for each slot, or the
       // fields misalign.
       for( int i=0; i<maxEntries; i++ ) {
         scores[i] = in.readInt();
         names[i] = in.readUTF();
       }
       rs.closeRecordStore();
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
      ex.printStackTrace();
    }
  }


    public void showNotify()
    {
        try {
          titleImage = Image.createImage("/resources/highscores.png");
          tileImage = Image.createImage("/resources/highscoretile.png");
        } catch( Exception e )
        { e.printStackTrace(); }
    }

    public void hideNotify()
    {
        // Dropping the images lets the collector reclaim them while the table is hidden. paint
        // uses them, so it relies on showNotify having run first.
        titleImage = null;
        tileImage = null;

		Runtime.getRuntime().gc();
    }



    public void commandAction( Command c, Displayable d )
    {
      if( c == okCommand ) {
        RecordStore rs = null;

        try {
          if( nameField.getString().length() > 0 )
            names[selectedIndex] = nameField.getString();
          else
            names[selectedIndex] = " ";

          // Deleting and recreating the store keeps the table as its only record, id 1, which is
          // what the constructor checks for and reads.
          RecordStore.deleteRecordStore(recordStoreName);
          rs = RecordStore.openRecordStore(recordStoreName, true);
          ByteArrayOutputStream b_out = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(b_out);

          for( byte i=0; i<maxEntries; i++ ) {
            out.writeInt(scores[i]);
            out.writeUTF(names[i]);
          }

          byte byte_records[] = b_out.toByteArray();
          rs.addRecord(byte_records, 0, byte_records.length);
          rs.closeRecordStore();
        } catch (Exception ex) {
          System.out.println(ex.toString());
          ex.printStackTrace();
        }

        Display.getDisplay(midlet).setCurrent(this);
      }
    }


    public void paint( Graphics g )
    {
      int y = 0;
      int x = 5;
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());

      // Text rows start below the title. With a 40-pixel title, the 6-pixel gap puts the first row
      // at 46, and each later row is 17 pixels lower.
      y+=titleImage.getHeight();
      
      // columns and rows count the tiles across and down, rounded up. For example, 176 wide
      // gives 11, and 130 high gives 9 (8 plus a partial).
      int columns = getWidth()/16;
      int rows = getHeight()/16;
      if( getWidth()%16 != 0 )
        columns++;
      if( getHeight()%16 != 0 )
        rows++;

      // Draw background grid
      for( int i=0, tileX=0; i<columns; i++, tileX += 16 )
      {
         for( int j=0, tileY=0; j<rows; j++, tileY += 16 )
         {
           g.drawImage( tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
         }
      }

      g.drawImage(titleImage, getWidth()/2, 0, Graphics.TOP | Graphics.HCENTER);

      y += 6;
      g.setColor( 0 );
      g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      for( byte i=0; i<maxEntries; i++ ) {
        g.drawString( (i+1) + ". " + names[i], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("" + scores[i], getWidth()-x, y, Graphics.TOP | Graphics.RIGHT);
        y += 17;
      }
    }


    /*
      Adds a new score and displays the form to
      enter the player name
    */
    public void insertScore( int score, Displayable  returnTo )
    {
      returnScreen = returnTo;
      // Finds the first slot with a strictly lower score, so ties keep the older entry ahead. For
      // example, with 500, 300, 300, 0, 0, 0, a score of 300 lands in slot 3.
      for( byte i=0; i<maxEntries; i++ ) {
        if( score > scores[i] ) {
           // Copies from the bottom up so that nothing is overwritten before it is moved. Slots i
           // to 4 shift down by one, and the old sixth entry is dropped.
           for( byte j=5; j>i; j-- ) {
              scores[j] = scores[j-1];
              names[j] = names[j-1];
           }
           selectedIndex = i;
           scores[i] = score;

           Form nameForm = new Form( TextResources.getText(17) );
           String texts[] = { (""+(i+1)), ""+score };
           nameField = new TextField(TextResources.getFormattedText(18, texts), "", 10, TextField.ANY);
	         nameForm.append(nameField);
           nameForm.addCommand(okCommand);
           nameForm.setCommandListener(this);
           Display.getDisplay(midlet).setCurrent(nameForm);

           // Only the first matching slot is used. If no slot matches, nothing changes and the
           // display stays as it was.
           return;
        }
      }
    }


    /*
    Returns true if the given score qualifies for a high score
    */
    public boolean qualifiesForHighScore( int score )
    {
      // Uses the same strict comparison as insertScore, so this is true exactly when insertScore
      // would place the score.
      for( byte i=0; i<maxEntries; i++ ) {
        if( score > scores[i] ) {
          return true;
        }
      }

      return false;
    }

    public void showFrom( Displayable returnDisp )
    {
      returnScreen = returnDisp;
      Display.getDisplay(midlet).setCurrent(this);
    }

    public void keyPressed( int keyCode )
    {
      Display.getDisplay(midlet).setCurrent(returnScreen);
	}
}
