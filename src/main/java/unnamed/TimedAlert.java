/*
 * Shows an alert as a full-screen ItemCanvas: an optional image and the message are added as
 * items, and show records the display and the screen to return to. When a delay is given, show
 * starts a timer thread that calls dismiss once the time is up. Mode 3 error alerts get no timer
 * and wait for a key. Commands given to setCommandListener are forwarded to the caller's listener,
 * and the selected entry of the commands vector can be moved and fired from the keypad.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Allows an alert to be displayed in full-screen mode.
 */
public final class TimedAlert extends ItemCanvas implements Runnable, CommandListener {
    private CommandListener listener;
    private Display display;
    private boolean shown;
    private ScreenHost navigator;
    private Displayable nextScreen;
    private int delay;
    private Vector commands;
    private int firstIndex;
    private int selectedIndex;
    private AlertType alertType;
    private Thread timer;

    public TimedAlert(final String title, final String message, final Image image, final AlertType type) {
        this(title, message, image, type, false);
    }

    public TimedAlert(final String title, final String message, final Image image, final AlertType type,
                      final boolean showMessageAlone) {
        super(title);

        if (image != null) {
            addImage(image);
        }

        addTextItem(message, showMessageAlone);

        commands = new Vector();
        selectedIndex = firstIndex = -1;
        alertType = type;
    }

    /**
     * Shows the alert for a specified period of time.
     */
    public final void show(final Display display, final Displayable nextScreen, final int timeMillis) {
        this.display = display;
        this.nextScreen = nextScreen;
        shown = true;
        delay = timeMillis;
        // Replacing timer means a thread started by an earlier show finds it no longer matches and
        // does not dismiss this showing.
        timer = null;
        // There is no timer for a delay of zero or less, or for an error alert in mode 3.
        if (delay > 0 && (!Config.isMode3() || alertType != AlertType.ERROR)) {
            final Thread t = new Thread(this);
            timer = t;
            t.start();
        }
    }

    public final void run() {
        try {
            Thread.sleep(delay);
        } catch (final InterruptedException ignore) {
        }
        // This is synchronized with dismiss so the thread check and the dismissal cannot
        // interleave with a key-driven dismiss.
        synchronized (this) {
            if (timer == Thread.currentThread()) {
                dismiss();
            }
        }
    }

    public final void keyPressed(final int keyCode) {
        // This reads as shown || (mode 3 && error), so while shown any key dismisses before the
        // navigation below is reached.
        if (shown || Config.isMode3() && alertType == AlertType.ERROR) {
            dismiss();
            return;
        }

        // Navigation keeps selectedIndex within firstIndex to firstIndex + size - 1. For example,
        // with firstIndex 1 and three commands, UP stops at 1 and DOWN at 3.
        if (firstIndex > 0 && commands.size() > 1) {
            final int action = TextUtils.mapKeyToAction(this, keyCode);
            switch (action) {
                case UP:
                case LEFT:
                    selectedIndex = Math.max(firstIndex, selectedIndex - 1);
                    repaintNow();
                    break;
                case RIGHT:
                case DOWN:
                    selectedIndex = Math.min(firstIndex + commands.size() - 1, selectedIndex + 1);
                    repaintNow();
                    break;
                case FIRE: {
                    activateSelected();
                    break;
                }
            }
            return;
        }

        super.keyPressed(keyCode);
    }

    public final void activateSelected() {
        // Example: selectedIndex 3 with firstIndex 1 fires element 2; with both at -1 the offset
        // is 0, so the first command fires if there is one.
        final int i = selectedIndex - firstIndex;
        if (commands.size() > 0 && i >= 0) {
            fireCommand((Command) commands.elementAt(i));
        }
    }

    private void fireCommand(final Command c) {
        if (listener != null) {
            listener.commandAction(c, this);
        }
    }

    public final void setCommandListener(final CommandListener l) {
        // The canvas reports to this object, which keeps l and forwards commands to it through
        // fireCommand.
        super.setCommandListener(this);
        listener = l;
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * A navigator takes priority over nextScreen. Clearing shown makes repeated calls, from the
     * timer or from keys, do nothing.
     */
    public final synchronized void dismiss() {
        if (shown) {
            if (navigator != null) {
                navigator.dismiss();
            } else if (nextScreen != null) {
                display.setCurrent(nextScreen);
            }
            shown = false;
        }
    }

    public final void commandAction(final Command c, final Displayable d) {
        // Back fires the selected command; cancel fires the last command in the vector; anything
        // else is passed straight through.
        if (c == CommandSet.backCommand) {
            activateSelected();
        } else if (c == CommandSet.cancelCommand) {
            if (commands.size() > 0) {
                fireCommand((Command) commands.elementAt(commands.size() - 1));
            }
        } else {
            fireCommand(c);
        }
    }
}
