package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Replacement for javax.microedition.lcdui.Alert.
 */
public class AlertScreen extends ItemListScreen implements Runnable, CommandListener {
	/**
	 * Replaces Alert so the timeout, option keys and command routing are handled here.
	 */
	private int delay;
	private boolean pending;
	private WvView nextScreen;
	private Display display;
	private Displayable returnTo;
	private Vector items2; //interactive items
	private int selectedIndex;
	private int firstIndex;
	private CommandListener listener;
	private Thread timer;

	/**
	 * Creates a new alert.
	 */
	public AlertScreen(String title, String text, Image image, AlertType type) {
		this(title, text, image, type, false);
	}

	/**
	 * Creates a new alert with an option for html tags.
	 */
	public AlertScreen(String title, String text, Image image, AlertType type, boolean html) {
		super(title);

		if(image != null)
			addImage(image);
		addTextWithOptions(text, html);
		items2 = new Vector();
		selectedIndex = -1;
		firstIndex = -1;
	}

	/**
	 * Shows an alert screen on the display, optionally after the given delay.
	 * The current screen will be restored after the time period elapses.
	 */
	public void show(Display d, Displayable callback, int wait) {
		this.display = d;
		this.returnTo = callback;
		pending = true;
		delay = wait;
		timer = null;

		// With no positive delay no timer runs, and the alert stays until a key dismisses it.
		if(delay > 0)
			(timer = new Thread(this)).start();
	}

	//Stub constructor
	private AlertScreen(String title) {
		super(title);
	}

	/**
	 * Dismisses the alert after the delay.
	 */
	public void run() {
		try {
			// An interrupted sleep still dismisses early.
			Thread.sleep(delay);
		} catch(InterruptedException ie) {
		}

		// Only the timer of the latest show may dismiss.
		if(timer == Thread.currentThread())
			dismiss();
	}

	/**
	 * Alternative keyboard handling.
	 */
	protected void keyPressed(int code) {
		//See if should be dismissed
		if(pending)
			dismiss();
		//See if options are handled
		else if(firstIndex > 0 && items2.size() > 1)
			switch(UiHelper.mapKeyCode(this, code)) {
				case 1 :
				case 2 :
					// Selection is clamped between firstIndex and the last option, so repeated
					// presses stop at either end.
					selectedIndex = Math.max(firstIndex, selectedIndex-1);
					refreshSelection();
					break;

				case 5 :
				case 6 :
					selectedIndex = Math.min(firstIndex + items2.size() - 1, selectedIndex+1);
					refreshSelection();
					break;

				case 8 :
					fireSelected();
					break;
			}
		//Handle normally
		else
			super.keyPressed(code);
	}

	/**
	 * Performs action on selected item.
	 */
	protected void fireSelected() {
		// Options are indexed relative to firstIndex; nothing fires when there are none or the
		// selection precedes the first.
		int index = selectedIndex - firstIndex;

		if(items2.size() > 0 && index >= 0)
			dispatch((Command) items2.elementAt(index));
	}

	/**
	 * Dispatches command to the next handler.
	 */
	private void dispatch(Command c) {
		if(listener != null)
			listener.commandAction(c, this);
	}

	/**
	 * Sets the alert command listener.
	 */
	public void setCommandListener(CommandListener listener) {
		// Registers itself so select and back are intercepted here, and passes other commands to
		// the given listener.
		super.setCommandListener(this);
		this.listener = listener;
	}

	/**
	 * Returns the selected index.
	 */
	protected int clearBackground() {
		return selectedIndex;
	}

	/**
	 * Restores display after the delay.
	 */
	protected synchronized void dismiss() {
		// Synchronized, and guarded by pending, so the timer and a key press restore the display
		// only once; nextScreen is preferred over returnTo.
		if(!pending)
			return;

		if(nextScreen != null)
			nextScreen.close();
		else if(returnTo != null)
			display.setCurrent(returnTo);
		pending = false;
	}

	/**
	 * Handles standard commands seperately.
	 */
	public void commandAction(Command c, Displayable d) {
		if(c == CommandManager.selectCommand)
			fireSelected();
		else if(c == CommandManager.backCommand) {
			// Back triggers the last option, and does nothing when there are none.
			if(items2.size() > 0)
				dispatch((Command) items2.elementAt(items2.size() - 1));
		} else
			dispatch(c);
	}
}
