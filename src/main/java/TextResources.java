/*
 * Loads every interface string from a resource holding an int count followed by that many UTF
 * strings, and serves them by id. Ids at or past the end yield "No text: " plus the id.
 * getFormattedText fills each "%U" placeholder in turn with the next parameter.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public class TextResources {

	public static TextResources instance = null;
	public static String[] texts;

	public TextResources()
	{
		instance = this;
	}

	public static int loadTexts(String resourceFile) throws Exception
	{
	   InputStream is = null;
	   DataInputStream dis = null;

	   // The instance only supplies a Class for getResourceAsStream.
	   new TextResources();

     texts = null;
	    is = instance.getClass().getResourceAsStream(resourceFile);
	    dis = new DataInputStream( is );
    	texts = new String[ dis.readInt() ];
        for(int i=0; i<texts.length; i++) {
		   texts[i] =  dis.readUTF();
		}
	  dis.close();
	  return texts.length;
	}


	public static String getText( int id )
	{
		if( id < texts.length)
			return texts[id];
		else
			return "No text: "+id;
	}


	public static String getFormattedText( int id, String params[] )
	{
		String retStr = getText(id);

		// Both paths do the same work, because each call replaces the first remaining %U, so
		// parameters fill placeholders left to right. For example, "Rank %U: %U" with "2" and
		// "450" gives "Rank 2: 450".
		if( params.length == 1 ) {
			retStr = replacePlaceholder(retStr, "%U", params[0]);
		} else {
			for( int i=0; i<params.length; i++ )
				retStr = replacePlaceholder(retStr, "%U", params[i]);
		}

		return retStr;
	}


	public static String replacePlaceholder(String sourcestr, String target, String replacement)
	{
		String retString = "";

 		int index = sourcestr.indexOf(target);

 		if( index >= 0 )
 			retString = sourcestr.substring(0,index) + replacement +
 	 				    sourcestr.substring(index+target.length());
 	 	else
 	 		retString = sourcestr;

 	 	return retString;
	}

}
