/*
 * Abstract base for screens that keep the Communicator, the shared Display and an owner view; each
 * subclass builds its Displayable in buildForm and handles its own commands. getView rebuilds the
 * screen on every call and reapplies the remembered list selection, and close shows whatever
 * getView returns.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public abstract class BaseScreen implements WvView, CommandListener
{
    protected Communicator controller;
    protected Display display;
    protected WvView parent;

    protected int selectedIndex = 0;
    protected Displayable screen;

    protected Command primaryCommand;
    protected Command secondaryCommand;

    /**
     * Starts at Integer.MIN_VALUE; showConnectionError raises it to MAX_VALUE - 1 while the alert
     * is being set up and to MAX_VALUE once it has been shown.
     */
    public int suspendLevel = Integer.MIN_VALUE;

    public BaseScreen(Communicator application, WvView owner)
    {
        try
        {
            controller = application;

            display = Communicator.display;
            parent = owner;
        }catch(Exception ie){}
    }

    public abstract void commandAction(Command c, Displayable s);

    public void close()
    {
        display.setCurrent(getView());
    }

    public Displayable getView()
    {
        buildForm();

        if (screen instanceof List)
        {
            List list = (List) screen;
            int sz = list.size();

            // The selection is restored only when selectedIndex lies in 0..size-1; for example, a
            // list of 3 with selectedIndex 5 keeps the list's own selection, and an empty list is
            // left alone.
            if (sz > 0 && selectedIndex > -1 && selectedIndex < sz)
                list.setSelectedIndex(selectedIndex, true);
        }

        return screen;
    }
    public void showMessage(String message, int x, int y, boolean modeless)
    {}

    public boolean handleCommand(Command c)
    {
        return true;
    }

    protected void showConnectionError()
    {
        suspendLevel = Integer.MAX_VALUE - 1;

        // The alert returns to the parent's view, so parent must be non-null here.
        Communicator.showAlert(Strings.getString(19),
                                 AlertType.ERROR, parent.getView());

        suspendLevel = Integer.MAX_VALUE;
    }

    public void handleResult(boolean success, ParsedDocument doc, int transtType)
    {}

    protected abstract void buildForm();
}
