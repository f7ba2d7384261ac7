package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Receiver of the commands the canvas, the menu, message boxes and screens send: the MIDlet and
 * the controller.
 */
public interface CommandTarget {
    void handleCommand(Command command, Object source);
}
