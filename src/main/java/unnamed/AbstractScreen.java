/*
 * Base for screens that build an LCDUI displayable on demand and serve as both the command
 * listener and a ScreenHost for the screens they open. Subclasses assign `screen` inside
 * buildScreen. getDisplay rebuilds it and restores the saved list selection, and dismiss makes
 * that rebuilt screen current again.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public abstract class AbstractScreen implements ScreenHost, CommandListener {
    public Command actionCommand;
    public Command backCommand;
    public ScreenHost listener;
    public Display display;
    public App host;
    public Displayable screen;
    /**
     * Reapplied by getDisplay only for a List whose size makes it valid; with three items, an
     * index of 5 or -1 is ignored and the list keeps its own selection.
     */
    public int selectedIndex = 0;
    
    public AbstractScreen(App host, ScreenHost listener) {
        try {
            this.host = host;
            // Copied from the static App.display at construction, so it holds whatever App had set
            // by then.
            display = App.display;
            this.listener = listener;
        } catch (Exception exc) { }
    }

    public abstract void buildScreen();

    public abstract void commandAction(Command cmd, Displayable disp);

	public void dismiss() {
		display.setCurrent(getDisplay());
	} 

    public void handleResult(String selected, int result, int selectedIndex, boolean watchListMode) {
    }

    public void openPage(boolean relative, ParsedDocument absolute, int contextHint) {
    }

    /**
     * buildScreen runs on every call, so callers always receive a freshly built displayable rather
     * than a cached one.
     */
    public final Displayable getDisplay() {        
        buildScreen();
        int size;
        if (screen instanceof List) {
            List localListView = (List)screen;
            size = localListView.size();
            if ( (size > 0) && (selectedIndex > -1) &&  (selectedIndex < size) ) {
                localListView.setSelectedIndex(selectedIndex, true);
            }
        } 
        return screen;        
    }

    public boolean isCommandEnabled(Command cmd) {
        return true;
    }
    
    public final void showError() {
        // The alert returns to the listener's screen, and listener.getDisplay rebuilds that parent
        // before showing it.
        App.showAlert(StringTable.getString(19), AlertType.ERROR, listener.getDisplay());
    }
}
