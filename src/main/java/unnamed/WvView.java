package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Interface implemented by the client's views.
 */
public interface WvView {

    /**
     * Close the view.
     */
    void close();

    /**
     * Return the view's top-level displayable object.
     * @return displayable
     */
    Displayable getView();

    /**
     * Process command action from view layout.
     * @param c command object
     * @return true if the command was handled
     */
    boolean handleCommand(Command c);

    /**
     * Receive new data or status from request processing.
     * 
     * @param foreground foreground flag
     * @param response parsed response
     * @param event event code
     */
    void handleResult(boolean foreground, ParsedDocument response, int event);

    /**
     * Show a message.
     * @param msg message text
     * @param event event code
     * @param how display mode or timeout
     * @param foreground foreground flag
     */
    void showMessage(String msg, int event, int how, boolean foreground);
}
