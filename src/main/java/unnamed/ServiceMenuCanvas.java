package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 *  Canvas for displaying the login screen for IM accounts.
 * 
 */

public final class ServiceMenuCanvas extends javax.microedition.lcdui.Canvas {
	
	/**
	 * Reference to the midlet.
	 */
	private static IM midlet;
	
	/**
	 * Background image used for login screen.
	 */
	private Image background;
	
	/**
	 * Index of selected IM network.
	 */
	public int selected = -1;
	private int savedSelected = -1;
	
    private String keyBuffer = "";
	
	
	//
	// Format specifications for the background image.
	//
	
	private final int totalWidth;
	private final int itemCount;
	private final int itemWidth;
	private final int startX;
	private final int startY;
	
	private static int margin 			= 3;
	private static int topOffset		= 63;
	private static int gap 				= 2;
	private static int rowOffset		= 4;
	private static int maxItemWidth 	= 39;
	
	
	private static int titleY 			= 46;
	private static int hintY			= 111;
	
	private static int arrowX 			= 33;
	private static int arrowSpacing 	= 53;
	private static int arrowY 			= 132;
	private static int arrowWidth 		= 8;
	
	/* Highlight color for selected option. */
	private static int highlightRed		= 255;
	private static int highlightGreen	= 255;
	private static int highlightBlue	= 255;

	/* Color of selection frame. */
	private static int frameRed 		= 0;
	private static int frameGreen		= 0;
	private static int frameBlue		= 0;
	
	//
	// Menu items.
	//
	
	/* Localized menu items. */
	private String subtitle, leftLabel, bottomLabel, rightLabel, titleText;

	static {
		/* This list is the default set of items shown. */
		String[] labels = { 
			"AOL INSTANT MESSENGER", "YAHOO! MESSENGER", "ICQ", "MSN MESSENGER", "FUTURE IM" 
		};
	}
	

	//
	// Constructor.
	//
	
	public ServiceMenuCanvas( IM midlet, boolean isColorDevice ) throws IOException {
		ServiceMenuCanvas.midlet = midlet;
		setFullScreenMode( true );

		background = Config.getIcon( (short) 4096 );
		itemCount = Config.getInt( (short) 31 );
		
		//
		// Internal format specifications (depend on #itemCount).
		//
		
		if( itemCount < 4 ) {
			itemWidth = maxItemWidth;
			startY = topOffset;
		} else {
			// calculate the #itemWidth
			itemWidth = ( background.getWidth() - ( margin * 2 + gap * ( itemCount - 1 ) ) ) / itemCount;
			// center the canvas vertically
			int top = ( maxItemWidth - itemWidth ) / 2;
			startY = topOffset + top;
		}
		
		// center the canvas horizontally
		int canvasWidth = itemCount * itemWidth + gap * (itemCount - 1);
		totalWidth = margin * 2 + canvasWidth; 
		
		if ( itemCount < 3 ) {
			startX = ( background.getWidth() - canvasWidth ) / 2;
		} else {
			startX = margin;
		}
	}
	

	//
	//  Rendering.
	//
	
	/**
	 *  Paint the service selection screen.
	 */
	public final void paint( Graphics g ) {
		g.setColor( 0, 0, 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		
		int xOffset = ( getWidth() - background.getWidth() ) / 2;
		int yOffset = ( getHeight() - background.getHeight() ) / 2;
		g.translate( xOffset, yOffset );
		g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		int imageHeight = background.getHeight();
		int imageWidth = background.getWidth();
		int centerX = imageWidth / 2;
		
		// set title
		g.setColor( highlightRed, highlightGreen, highlightBlue );
		Font smallBoldFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
		g.setFont( smallBoldFont );
		
		if ( selected == itemCount ) {
			selected = savedSelected;
		}

		// load localized menu items
		if ( titleText == null ) {
			titleText = StringTable.getString( 137 );
			subtitle = StringTable.getString( 135 );
			leftLabel = StringTable.getString( 136 );
			bottomLabel = StringTable.getString( 65 );
			rightLabel = StringTable.getString( 59 );
		}
		
		g.drawString( titleText, centerX, titleY / 3, Graphics.HCENTER | Graphics.TOP );
		if ( itemCount > 1 ) g.drawString( subtitle, centerX, titleY, Graphics.HCENTER | Graphics.TOP );
		
		// set labels
		g.setFont( TextUtils.getSmallFont() );
		g.drawString( leftLabel, 2, imageHeight, Graphics.LEFT | Graphics.BOTTOM );
		g.drawString( rightLabel, imageWidth - 2, imageHeight, Graphics.RIGHT | Graphics.BOTTOM );
	  	g.setFont( TextUtils.getLargeFont() );
		g.drawString( bottomLabel, centerX, imageHeight + 1, Graphics.HCENTER | Graphics.BOTTOM );
		
		// adjust the position to get the area where the selected image should be drawn
		int currentX;
		int currentY;
		if ( itemCount >= 5 && this.getWidth() <= 170 && totalWidth >= this.getWidth() + 4 ) {
			// entries from the 4th on are placed in a second, shifted row
			if ( selected < 3 ) {
				currentX = startX + selected * ( gap + itemWidth );
				currentY = startY;
			} else {
				int center = ( itemWidth + gap ) / 2;
				currentX = startX + center + ( selected - 3 ) * ( gap + itemWidth );
				currentY = startY + rowOffset + itemWidth;
			}
		} else {
			currentX = startX + selected * ( gap + itemWidth );
			currentY = startY;
		}
		
		// otherwise only the arrows are rendered
		if ( selected < itemCount ) {
			// update service hint
			g.setFont( smallBoldFont );
			Config.switchNetwork( selected );
			g.drawString( StringTable.getString( 1067 ), centerX, hintY, Graphics.HCENTER | Graphics.TOP );

			// draw selected frame
			g.setColor( frameRed, frameGreen, frameBlue );
			drawSelectionFrame( g, currentX, currentY, itemWidth, itemWidth );
		} else {
			// draw arrows
			g.setColor( frameRed, frameGreen, frameBlue );
			g.drawLine( arrowX, arrowY, arrowX + arrowWidth, arrowY );
			g.drawLine( arrowX + arrowSpacing, arrowY, arrowX + arrowSpacing + arrowWidth, arrowY );
		}
		
		if ( IM.sleepThread == null ) {
			IM.sleepThread = new Thread( midlet );
			IM.sleepThread.setPriority( Thread.MIN_PRIORITY );
			IM.sleepThread.start();
		}
	} // paint


	/**
	 *  Render a selection frame. Calls <code>g.drawRect()</code> with
	 *  the correct size and with the given width.
	 * @param g The graphics object to be played on.
	 * @param x The x-coordinate of the border.
	 * @param y The y-coordinate of the border.
	 * @param width The width of the border.
	 * @param height The height of the border.
	 */
	public final void drawSelectionFrame( Graphics g, int x, int y, int width, int height ) {
		for ( int i = 0; i < 2; i++ ) {
			// this draws a 2 pt wide border
			g.drawRect( x - i, y - i, width + i * 2, height + i * 2 );
		}
	}


	//
	// Input.
	//

	/**
	 * Move the selection through the services or trigger the soft key actions.
	 */
	public final void keyPressed( int keyCode ) {
		handleKeyChar((char) keyCode);
		
		switch ( TextUtils.mapKeyToAction( this, keyCode ) ) {
		case Canvas.UP:
		case Canvas.LEFT:
			selected = ( --selected >= 0 ) ? selected : ( itemCount - 1 );
			break;
		
		case Canvas.DOWN:
		case Canvas.RIGHT:
			selected = ( ++selected < itemCount ) ? selected : 0;
			break;
			
		case Canvas.FIRE:
		case 997: // select key
			midlet.commandAction( List.SELECT_COMMAND, null );
			break;

		case 998: // back key
			midlet.exit();
			break;
			
		case 999: // options key
			savedSelected = selected;
			selected = itemCount;
			midlet.commandAction( List.SELECT_COMMAND, null );
			break;
			
		default:
			// nothing to do here
			break;
		}
		repaint();
	}
	
	/*
	 * Debugging: the key sequence 7, 393939, 1 deletes all record stores.
	 */
	private final void handleKeyChar(char c) {
		
		switch (c) {
		case '7': // press 7 to begin
			keyBuffer = "";
			break;
		case '3':
		case '9': // append 'signature'
			keyBuffer = keyBuffer + c;
			break;
		case '1':
			if (keyBuffer.equals("393939")){
		        int status = 0;
				
		        status += deleteRecordStore("CFG");
		        status += deleteRecordStore("HST");
		        status += deleteRecordStore("CHT");
		        status += deleteRecordStore("GRP");
		        status += deleteRecordStore("CNT");
		        
		        Display dsp = Display.getDisplay(midlet);
		        Alert dlg = new Alert("RMS Cleaned (" + status + ")");
		        dsp.setCurrent(dlg, this);
			}
			break;
		}
	}

	
	/**
	 *  Delete the record store with the given name.
	 *  @return 0 on success, 10 if the deletion failed
	 */
	public final int deleteRecordStore(String name) {
		int returnValue = 0;
		try {
			RecordStore.deleteRecordStore(name);
		} catch ( RecordStoreException rse ) {
			returnValue += 10;
		}
		return returnValue;
	} 
	
	
} // class ServiceMenuCanvas
