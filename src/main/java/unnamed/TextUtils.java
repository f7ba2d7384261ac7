package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility to manipulate text.
 */
public final class TextUtils {
	
	
	//
	// Constants.
	//
	
	/** Prefix of outgoing chat message (right aligned). Loaded on demand. */
	private static String prefixOne;

	/** Prefix of incoming chat message (left aligned). Loaded on demand. */
	private static String prefixTwo;

	/** Prefix of outgoing, system generated messages (right aligned). Loaded on demand. */
	private static String prefixThree;

	/** Prefix of incoming, system generated messages (left aligned). Loaded on demand. */
	private static String prefixFour;

	
	//
	// Static.
	//

	static {
		/* Font sizes available. */
		int[] fontSizes = { 22, 22, 22, 22, 22 };
		
		getBaseFont();
	}

	
	/**
	 * Return the right-hand square region of the given image.
	 * Images that are already square or higher than wide are returned unchanged.
	 * @param source
	 * @return image
	 */
	public static final Image trimToSquare(Image source)
	{
		if (source == null) return null;
		int h = source.getHeight();
		int w = source.getWidth();
		
		// Only need to worry about images that are not already square
		if (h == w) return source;
		
		// We are only concerned with handling when width > height
		if ((w - h) < 0) return source;

		return Image.createImage(source, (w - h), 0, h, h, 0);
	}
	
	
	/**
	 * Create a label image using the screen width and the background image.
	 */
	public static final Image createLabelImage( String label ) {
		return createLabelImageWidth( label, IM.canvasWidth );
	}


	/**
	 * Get font to be used for normal text.
	 * @return font to be used for normal text
	 */
	public final static Font getBaseFont()
	{
		return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	}

	
	/**
	 * Get small font.
	 * @return small font
	 */
	public final static Font getSmallFont()
	{
		return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	}
	
	
	/**
	 * Get large font.
	 * @return large font
	 */
	public final static Font getLargeFont()
	{
		return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
	}
	
	
	/**
	 * Get plain system font.
	 * @return plain font
	 */
	public final static Font getPlainFont()
	{
		return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	}
	
	
	/**
	 * Get font to be used for all lists.
	 * @return font to be used for all lists
	 */
	public final static Font getListFont()
	{
		return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	}
	
	
	/**
	 * Create an image including the header label below the background image.
	 *
	 */
	public final static Image createLabelImageWidth( String headerText, int width ) {
		return createLabelImageWithBackground( headerText, width, true );
	}

	
	/**
	 * Create an image including the header label below the background image.
	 * 
	 * @param headerText
	 * @param width
	 * @param drawBackground
	 * @return image with label
	 */
	public final static Image createLabelImageWithBackground( String headerText,
																int width,
																boolean drawBackground ) {
		Font f = TextUtils.getBaseFont();

		Image background = null;

		if ( drawBackground ) {
			background = Config.getIcon( (short) 768 );
		}
		
		final int boxHeight = 4 + f.getHeight();
		final int imageWidth = background != null ? background.getWidth() : width;
		final int height = background != null ? background.getHeight() : 0;
		
		// Layout buffer & draw into it
		Image labelImage = Image.createImage( imageWidth, height + boxHeight );
		Graphics g = labelImage.getGraphics();
		
		// If available at this point, draw the background image first 
		if ( background != null ) {
			g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		}

		g.setColor( 0xE0E0E0 );
		g.fillRect( 0, height, imageWidth, boxHeight );
		
		// Draw label
		g.setColor( 0x00000080 );
		int textWidth = f.stringWidth( headerText );
		g.setFont( f );
		g.drawString( headerText, ( imageWidth - textWidth ) / 2, height + 2,
				Graphics.TOP | Graphics.LEFT );
		
		// and finally return an immutable copy
		return Image.createImage( labelImage );
	}

	
	/**
	 * Add a line to the given vector. Make sure it is right justified if
	 * it is an outgoing message.
	 * @param lines
	 * @param line
	 */
	public final static void addLine( Vector lines, String line )
	{
		// load strings as necessary
		if ( prefixOne == null ) {
			prefixOne = StringTable.getString( 105 );
			prefixTwo = StringTable.getString( 103 );
		}
		if ( prefixThree == null ) {
			prefixThree = StringTable.getString( 106 );
			prefixFour = StringTable.getString( 104 );
		}
		
		if ( lines.size() > 0 && line.length() > 0 ) 
		{
			char ch = line.charAt( 0 );
			if ( ch == prefixOne.charAt( 0 ) || ch == prefixTwo.charAt( 0 ) ||
				 ch == prefixThree.charAt( 0 ) || ch == prefixFour.charAt( 0 ) )
			{
				// A continuation line must not look like a message start,
				// so we put a single blank at the beginning
				line = " " + line;
			}
		}
		lines.addElement( line );
	}

	
	/**
	 * Discard some of the old lines in order to free memory.
	 * @param oldLines
	 * @param maxTotalChars
	 */
	public final static void trimStringArray( String[] oldLines, int maxTotalChars )
	{
		if ( oldLines == null ) return;
		if ( maxTotalChars < 0 ) return;

		// Calculate total length of the string array
		boolean foundSplitPosition = false;

		int length = 0;
		int i;
		
		for ( i = oldLines.length - 1; i >= 0; i-- )
		{
			String line = oldLines[ i ];
			if ( line == null ) break;
			length +=  line.length();
			if ( length > maxTotalChars ) 
			{
				foundSplitPosition = true;
				break;
			}
		}

		if ( foundSplitPosition )
		{
			i++;
			if ( prefixOne == null ) {
				prefixOne = StringTable.getString( 105 );
				prefixTwo = StringTable.getString( 103 );
			}
			// Find the next message start position
			while ( i < oldLines.length && !oldLines[ i ].startsWith( prefixTwo ) 
					&& ( !oldLines[ i ].startsWith( prefixOne ) ) ) 
			{
				i++;
			}
			i--;
			// Delete from the beginning until the next message start position
			for ( ; i >= 0; i-- ) {
				oldLines[ i ] = null;
			}
		}
	}

	
	/**
	 * Trim a vector by counting the number of characters in its elements.
	 * When maxTotalChars is exceeded, the oldest lines are removed up to the
	 * next message start.
	 * @param oldLines
	 * @param maxTotalChars
	 */
	public final static void trimVector( Vector oldLines, int maxTotalChars ) {
		if ( oldLines == null ) return;
		
		if ( maxTotalChars < 0 ) {
			oldLines.removeAllElements();
			return;
		}
		
		// Calculate total length of the string array
		boolean foundSplitPosition = false;
		int i;
		int length = 0;
		
		for ( i = oldLines.size() - 1; i >= 0; i-- ) {
			String line = ( String ) oldLines.elementAt( i );
			length += line.length();
			if ( length > maxTotalChars ) {
				foundSplitPosition = true;
				break;
			}
		}
	
		if ( foundSplitPosition ) {
			if ( prefixOne == null ) {
				prefixOne = StringTable.getString( 105 );
				prefixTwo = StringTable.getString( 103 );
			}
			i++;
			// Find the next message start position
			while ( i < oldLines.size() && !( (String) oldLines.elementAt( i )).startsWith( prefixTwo ) 
					&& ( !((String) oldLines.elementAt( i )).startsWith( prefixOne ) ) )
			{
				i++;
			}
			i--;
			// Delete from the beginning until the next message start position
			for ( ; i >= 0; i-- ) {
				oldLines.removeElementAt( i );
			}
		}
	}

	
	/**
	 * Summarize all characters contained in the vector.
	 * 
	 * @param oldLines
	 * @return total number of chars
	 */
	public final static int totalLength( Vector oldLines )
	{
		if ( oldLines == null ) {
			return 0;
		}
		int size = oldLines.size();
		int length = 0;
		
		for ( int i = 0; i < size; i++ ) {
			length += ((String) oldLines.elementAt(i)).length();
		}
		
		return length;
	}

	
	/**
	 * Derive a unique name of the buddy from a string.
	 * @param buddyName
	 */
	public final static String makeUniqueName( String buddyName ) {
		buddyName = Config.stripDomain( buddyName );
		
		int slash = buddyName.indexOf( '/' );
		
		if ( slash != -1 ) {
			buddyName = buddyName.substring( slash+1 );
		}		
		
		if ( buddyName.length() > 28 ) {
			buddyName = buddyName.substring( 0, 28 );
		}
		
		for ( int i = 1; i < 50; i++ ){
			final String test = buddyName + '_' + Integer.toString( i ); 
			if ( !NickListScreen.nickBook.contains( test ) ) {
				return test;
			}
		}
		return buddyName;
	}

	
	/**
	 * Map soft key events to game actions.
	 * 
	 * @param key
	 * 
	 * @return game action; 0 if none was identified
	 */
	public final static int mapKeyToAction( Canvas canvas, int key )
	{
		// Standard behavior
		int action = canvas.getGameAction( key );
		
		//
		// Potentially remap some keys.
		//
		
		if ( action == 0 ) 
		{
			switch ( key ) {
			case -5:
				action = 997; // select
				break;
			case -6:
				action = 999; // options
				break;
			case -7:
				action = 998; // back
				break;
			default:
				// nothing to do here
				break;
			}
		}
		
		if ( action == 0 ) 
		{
			switch ( key ) {
			case -6:
				action = 999;
				break;
			case -7:
				action = 998;
				break;
			default:
				// nothing to do here
				break;
			}
		}		
		return action;
	}

	
	private final static int appendNextWord( String anywhere, StringBuffer currentLine, int startPos )
	{
		int sei = anywhere.indexOf( ' ', startPos );
		
		if ( startPos == -1 ) return -1;
		
		// Ignore multiple spaces
		while( sei == startPos ) {
			startPos++;
			sei = anywhere.indexOf( ' ', startPos );
		}
		if ( sei > -1 ) {
			currentLine.append( anywhere.substring( startPos, sei ) );
			return sei + 1;
		} else {
			currentLine.append( anywhere.substring( startPos ) );
			return -1;
		}
	}

	
	/**
	 * Splits the provided string into lines.
	 * @param text the text to split.
	 * @param font the font
	 * @param maxWidth the maximum pixel width of the lines
	 * @return array of string, each entry representing one line to draw.
	 */
	public final static String[] wrapText( String text, Font font, int maxWidth ) {
		
		Vector lineVector = new Vector();
		
		String lastLine = null;
		int currentLength = 0;

		final StringBuffer nextWord = new StringBuffer();
		int startPos = appendNextWord( text, nextWord, 0 );
		
		final StringBuffer currentLine = new StringBuffer();
		String thisLine = null;

		while ( nextWord.length() > 0 ) {

			// add a " " between words
			if ( currentLine.length() > 0 ) {
				currentLine.append( ' ' );
			}
			currentLine.append( nextWord );
			thisLine = currentLine.toString();
			
			if ( font.stringWidth( thisLine ) <= maxWidth ) {
				// the word fits, continue with the next one
				lastLine = thisLine;
				nextWord.setLength( 0 );
				startPos = appendNextWord( text, nextWord, startPos );
				continue;
			}
			
			if ( lastLine != null && lastLine.length() > 0 ) {
				// remove tailing whitespaces
				addLine( lineVector, lastLine.trim() );
				lastLine = null;
				currentLine.delete( 0, currentLine.length() );
				continue;
			}
			
			// This means we can only print the first few letters
			boolean sufficientSpace = true;
			int length = nextWord.length();
			String thisBit = null;
			
			while ( sufficientSpace ) {
				thisBit = nextWord.toString().substring( 0, --length );
				if ( font.stringWidth( thisBit ) <= maxWidth ) {
					sufficientSpace = false;
				}
			}
			addLine( lineVector, thisBit );
			nextWord.delete( 0, length );
			currentLine.setLength( 0 );
		}
		
		if ( thisLine != null && thisLine.length() > 0 ) {
			addLine( lineVector, thisLine );
		}
		
		String[] finalYippie = null;
		if ( lineVector.size() > 0 ) {
			finalYippie = new String[ lineVector.size() ];
			lineVector.copyInto( finalYippie );
		}
		
		return finalYippie;
	}

}
