package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Title and message log.
 *
 */
public final class MessageLogList extends TitledCanvas {
	
	/** Messages that appear on the screen. */
	private final Vector messages;

	/** # of messages shifted in messages. */
	private int scrollOffset = 0;

	/** # of lines visible at one time. */
	private int visibleRows = -1;
	
	/** Height. */
	private int lineHeight;
	
	/** Colorize display? */
	private boolean colorize = true;
	
	/** Prefix of my message (used for color change). */
	private String outgoingMarker;
	
	/** Prefix of incoming message (used for color change). */
	private String incomingMarker;

	/** Listener expects command events. */
	private final ContactScreen commandListener;
	
	/** Message log font. */
	public static final Font logFont = TextUtils.getListFont();
	
	/** Width of the message log. */
	public static final int contentWidth = IM.canvasWidth - 5 - 6;

	
	/**
	 * Constructor.
	 * @param commandListener
	 * @param title
	 */
	public MessageLogList( ContactScreen commandListener, String title ) {
		super( title );
		
		messages = new Vector();
		this.commandListener = commandListener;
		colorize = Config.isEnabled( (short) 113 );
		outgoingMarker = StringTable.getString( 105 );
		incomingMarker = StringTable.getString( 103 );
		lineHeight = logFont.getHeight();
	}

	
	/**
	 * Add a message to the list.
	 * 
	 * @param message
	 * @param doScroll
	 */
	public final synchronized void addMessage( String message, boolean doScroll ) {
		if ( message == null ) return;
		
		int size = messages.size();
		
		int maxLogChars = Config.getInt( (short) 19 );
		
		if ( TextUtils.totalLength( messages ) + message.length() > maxLogChars + maxLogChars / 10 ) {
			TextUtils.trimVector( messages, maxLogChars - message.length() );
		}
		if ( doScroll ) {
			scrollOffset = 0;
		} else {
			int trimmed = size - messages.size();
			scrollOffset = ( trimmed > 0 ) ? scrollOffset - trimmed : scrollOffset;
			if ( scrollOffset < 0 ) scrollOffset = 0;		
		}
		messages.addElement( message );
		if ( !doScroll && scrollOffset != 0 ) {
			int newSize = messages.size();
			if ( visibleRows < newSize && scrollOffset < newSize - visibleRows - 1 ) {
				scrollOffset++;
			}
		}
	}

	
	/**
	 * Retrieve some lines of messages.
	 * @param lines
	 * @param fill
	 * @return most recent messages
	 */
	public final String getRecentText( int lines, boolean fill ) {
		final StringBuffer sb = new StringBuffer();
		int toShow = 0;

		if ( messages != null && messages.size() > 0 ) {
			final int size = messages.size();
			toShow = ( size - lines < 0 ) ? size : lines;
			
			if ( toShow < lines ) {
				sb.append( " \n" );
				lines--; // it used up one of the lines!
			}
			
			for ( int i = 0; i < toShow; i++ ) {
				final String txt = (String) messages.elementAt( size - toShow + i );
				sb.append( txt );
				if ( fill ||  i != toShow - 1 ) sb.append( "\n" );
			}
		} else if ( !fill ) return null;

		// Fill in the missing lines
		if ( fill ) {
			for( int i = toShow; i < lines; i++ ) {
				sb.append( " \n" );
			}
		}
		return sb.toString();
	}

	
	/**
	 * Get the numbers and links contained in the visible lines.
	 * 
	 * @return numbers and links found, or null if there are none.
	 */
	public final String[] getVisibleLines() {
		int firstLine;
		int lastLine;
		
		if ( visibleRows >= messages.size() ) {
			firstLine = 0;
			lastLine = messages.size() - 1;
		} else {
			firstLine = messages.size() - 1 - visibleRows - scrollOffset;
			lastLine = messages.size() - 1 - scrollOffset;
		}
		
		final Vector v = new Vector();
		for ( int i = firstLine; i <= lastLine; i++ ) {
			final String msg = (String) messages.elementAt( i );
			extractNumbers( msg, v );
			extractLinks( msg, v );
		}
		
		for ( int i = 0; i < v.size(); i++ ) {
		}
		
		if ( v.size() == 0 ) return null;
		
		final String[] ret = new String[ v.size() ];
		for ( int i = 0; i < v.size(); i++ ) {
			ret[ i ] = (String) v.elementAt( i );
		}
		
		return ret;
	}

	
	/**
	 * Extract numbers from the given string.
	 * @param s string
	 * @param v vector to be filled
	 */
	private final void extractNumbers( String s, Vector v ) {
		if ( Config.isEmpty( s ) ) return;
		
		StringBuffer sb = new StringBuffer();
		
		for ( int i = 0; i < s.length(); i++ ) {
			final char c = s.charAt( i );
			
			if ( ( c >= '0' && c <= '9' ) ||
			     ( c == '+' && sb.length() == 0 ) )
			{
				sb.append( c );
			} else if ( c != ' ' ) {
				// Only test nums with a length of 3 or over
				int len = sb.length();
				if ( len > 2 && !v.contains( sb.toString() ) ) {
					v.addElement( sb.toString() );
				}
				if ( sb.length() > 0 ) sb = new StringBuffer();
			}
		}
		
		// Possibility there was still one stored
		if ( sb.length() > 2 ) {
			String number = sb.toString();
			if ( !v.contains( number ) ) v.addElement( number );
		}
	}

	
	/**
	 * Extract links from the given string.
	 * @param s string
	 * @param v vector to be filled
	 */
	private final void extractLinks( String s, Vector v ) {
		int i = 0;
		final String ls = s.toLowerCase();
		int dummy = 0;

		// Find links starting with "www." or "http://"
		while ( i < s.length() - 5 ) {
			int wwwIndex = ls.indexOf( "w", i );
			int httpIndex = ls.indexOf( "h", i );
			// Only the earlier of both occurrences is examined
			if ( wwwIndex != -1 && httpIndex != -1 ) {
				if ( wwwIndex < httpIndex ) {
					httpIndex = -1;
				} else {
					wwwIndex = -1;
				}
			}

			if ( wwwIndex == -1 && httpIndex == -1 ) break;

			int that = Math.max( wwwIndex, httpIndex );

			String scan = null;
			if ( wwwIndex != -1 && ls.regionMatches( false, that, "www.", 0, 4 ) ) {
				scan = "www.";
			} else if ( httpIndex != -1 && ls.regionMatches( false, that, "http://", 0, 7 ) ) {
				scan = "http://";
			}
			
			if ( scan == null ) {
				i = that + 1;
				continue;
			}

			int next = ls.indexOf( ' ', that );
			if ( next == -1 ) next = ls.length();
			
			// Only add it if something follows the prefix
			if ( next > that + scan.length() ) {
				v.addElement( s.substring( that, next ) );
			}
			
			i = next;
		}
	}

	
	/**
	 * Scroll the currently visible message list when a relevant key has been pressed.
	 * 
	 * @param key code
	 */
	public final void keyPressed( int keyCode ) {
		super.keyPressed( keyCode );
		int action = TextUtils.mapKeyToAction( this, keyCode );
		switch ( action ) {
			case Canvas.UP:
				if ( scrollOffset < messages.size() - visibleRows - 1 )	{
					scrollOffset++;
					repaintNow();
				}
				return;
			
			case Canvas.DOWN:	
				if ( scrollOffset > 0 ) {
					scrollOffset--;
					repaintNow();
				}
				return;
			
			default:
				// otherwise just let somebody else handle the event
				break;
		}
		
		switch ( action ) {
		case 999: // options
		case 998: // back
		case 997: // select
		case Canvas.FIRE:
			// nothing to do here
			break;
	    default:
			commandListener.commandAction( List.SELECT_COMMAND, this );
			break;
		}
	}

	
	/**
	 * Repeated pressing of the keys is handled by the default behavior.
	 */
	public final void keyRepeated( int keyCode )
	{
		keyPressed( keyCode );
	}
	
	
	/**
	 * Paint the list of messages and if necessary update scrollbar.
	 *  
	 * @param g The graphic object to draw with.
	 * @param height Height used for the painting..
	 */
	public final synchronized void paintMessages( Graphics g, int width, int height )
	{
		g.setGrayScale( 0x00000000 );
		g.setFont( logFont );
		if ( visibleRows <= 0 ) {
			visibleRows = height / lineHeight - 1;
		}
		
		if ( !( messages.isEmpty() ) )
		{
			// Use only the last #visibleRows
			// or pull down below the last element fill up the rest of the screen
			final int firstLine;
			final int lastLine;
			
			if ( visibleRows >= messages.size() ) {
				firstLine = 0;
				lastLine = messages.size() - 1;
				scrollOffset = 0;
			} else {
				firstLine = messages.size() - 1 - visibleRows - scrollOffset;
				lastLine = messages.size() - 1 - scrollOffset;
				// Set the arrows of the TitledCanvas as needed
				setArrows( firstLine > 0, lastLine < messages.size() - 1 );
			}
			
			for ( int i = firstLine; i <= lastLine; i++ )
			{
				// Lines without a prefix keep the color of the preceding message
				String message = (String) messages.elementAt( i );
				
				if ( colorize ) {
					boolean nameOn = false;
					if ( message.startsWith( outgoingMarker  ) ) {
						g.setColor( 0, 102, 204 );
						nameOn = true;
					}
					if ( message.startsWith( incomingMarker ) ) {
						g.setColor( 51, 153, 0 ); 
						nameOn = true;
					}
					
					// For the first visible line without a prefix, take the color
					// of the message it belongs to
					if ( i == firstLine && !nameOn )
					{
						for ( int j = firstLine - 1; j >= 0; j-- ) {
							String s = (String) messages.elementAt( j );
							if ( s.startsWith( outgoingMarker  ) ) {
								g.setColor( 0, 102, 204 );
								break;
							} else if ( s.startsWith( incomingMarker ) ) {
								g.setColor( 51, 153, 0 ); 
								break;
							}
							
						}				
					}
				}
				
				g.drawString( message, 3, ( i - firstLine ) * lineHeight,
							  Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	
	
	//
	// TitledCanvas Interface.
	//
	
	/**
	 * Paint the canvas and optionally a scroll bar.
	 */
	public final void paintContent( Graphics g, int width, int height ) {
		paintMessages( g, width, height );
	}

}
