/*
 * The class is a MIDlet entry point. On start it loads configuration, measures the screen with a
 * throwaway Canvas and may start an inactivity monitor thread. It then either reopens the saved
 * selection at once or shows a selection canvas. Choosing an entry shows an animated waiting
 * screen and spawns a worker thread. That thread's run() creates the OZCommunicator controller and
 * passes it the shared start command. Pause and destroy pass the pause and destroy commands to the
 * same controller. Static fields such as controller, currentForm, appState and startPending are
 * shared between the UI callbacks and these threads.
 */
package com.oz.mid.appl.wvim;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CommandManager;
import unnamed.Config;
import unnamed.IMSelectCanvas;
import unnamed.ItemListScreen;
import unnamed.OZCommunicator;
import unnamed.Strings;

public class IM extends MIDlet implements Runnable, CommandListener {

    /**
     * These are default dimensions, used only until startApp replaces them with the size reported
     * by a Canvas.
     */
    public static int screenWidth = 220;
    public static int screenHeight = 138;

    // Main components
    private IMSelectCanvas mainList = null;

    // Command objects
    private Command helpCommand;
    private Command exitCommand;

    // Application State
    public static int appState = -1;

    /**
     * The constructor creates these three commands with empty labels. They are passed to the
     * controller's commandAction to signal start, pause and destroy.
     */
    public static Command startCommand;
    public static Command pauseCommand;
    public static Command destroyCommand;

    public static MIDlet midlet;

    private static OZCommunicator controller;
    private static ItemListScreen currentForm;
    /**
     * openSelected sets this flag before spawning a worker thread, and run() creates and starts
     * the controller only while it is true.
     */
    private static boolean startPending = true;
    private Thread monitorThread;

    public static Thread debugThread = null;
    public static ItemListScreen debugForm = null;

    // Monitor thread fields
    public static int idleSeconds = 0;
    private static boolean exitRequested = false;
    private static boolean autoStart = true;

    public IM() {
        try {
            IM.midlet = this;
            
            // create application level commands
            startCommand = new Command("", Command.SCREEN, 1);
            pauseCommand = new Command("", Command.SCREEN, 1);
            destroyCommand = new Command("", Command.SCREEN, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }


    /***  Command Object Actions  ********************************/

    public final void commandAction(Command c, Displayable d){
        // A null command is the signal to show the main menu. The commands and the selection
        // canvas are created on first use, and the canvas gets back the index saved in config slot
        // 0.
        if (c == null) { // MAIN MENU
            if (helpCommand == null)
                helpCommand = new Command(Strings.get(65), Command.SCREEN, 1);
            if (exitCommand == null)
                exitCommand = new Command(Strings.get(59), Command.EXIT, 2);
            if (mainList == null) {
                try { 
                    mainList = new IMSelectCanvas(this, false);
                }
                catch (java.io.IOException e) {
                    e.printStackTrace();
                }
                mainList.setCommandListener(this);
                mainList.selectedIndex = Config.readInt((short) 0);
            }
            else
                mainList.setCommandListener(this);
            Display.getDisplay(this).setCurrent(mainList);
        }
        else if (c == helpCommand || c == List.SELECT_COMMAND) {
            // Selecting index 3 builds the about screen from scratch each time, taking the version
            // from the MIDlet-Version application property.
            if (mainList.selectedIndex == 3) { // ABOUT
                String v = this.getAppProperty("MIDlet-Version");
                String vl = "Version " + v;
                ItemListScreen al = new ItemListScreen("OZ IM client", true);
                CommandManager cmd = al.addItem(this);
                cmd.addCommand(CommandManager.backCommand);
                cmd.updateCommands();
                try {
                    al.addImage(Image.createImage("/icons/oz_logo.png"));
                } catch (IOException ie) {
                }
                al.addText("\n");
                al.addText(vl);
                if (al.getHeight() < 110 && al.getWidth() < 130) {
                    al.addText("");
                    al.addText("\u00a9 2003-2005");
                    al.addText("OZ Communications");
                }
                else {
                    al.addText("");
                    al.addText("Copyright \u00a9 2003-2005");
                    al.addText("OZ Communications Inc");
                }
                OZCommunicator.state = 18;
                Display.getDisplay(this).setCurrent(al);
            }
            else {
                // Every other index opens a session through openSelected.
                int i = mainList.selectedIndex;
                OZCommunicator.state = 1;
                openSelected(i);
            }
        }
        else if (c == exitCommand) {
            try {
                destroyApp(false);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (c == CommandManager.backCommand) {
            if (this.mainList != null) {
                Display.getDisplay(this).setCurrent(this.mainList);
            }
        }
    }

    /**
     * When the chosen id differs from appState, it is recorded and CommandManager is
     * reinitialized. Reselecting the same entry keeps the existing command state.
     */
    private void openSelected(int id) {
        if (appState != id) {
            appState = id;
            CommandManager.reinitialize();
        }
        int i = 82;
        // The title string is entry 82, or entry 1025 when Config reports mode 4.
        if (Config.isMode4()) {
            i = 1025;
        }
        currentForm = new ItemListScreen(Strings.get(i));
        currentForm.layoutItems();
        currentForm.addImage(Config.loadIcon((short) 256));
        currentForm.setAnimating(true);
        Display.getDisplay(this).setCurrent(currentForm);
        startPending = true;
        // This thread is neither monitorThread nor debugThread, so run() takes the startup path.
        new Thread(this).start();
    }

    public final void quit() {
        try {
            destroyApp(false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void startApp() throws MIDletStateChangeException {
        // A full initialisation runs when there is no controller yet or when OZCommunicator.state
        // is 16. Otherwise the existing controller is resumed further down.
        if (controller == null || OZCommunicator.state == 16) {
            Config.loadConfig();
            
            // Read screen size
            Canvas tempCanvas = new Canvas(){
                public void paint(Graphics g){
                }
            };
            
            IM.screenWidth = tempCanvas.getWidth();
            IM.screenHeight = tempCanvas.getHeight();
            
            // start monitoring inactivity if requested
            startMonitor();

            // If config slot 3 holds a non-empty string and flag 11 is false, the menu is skipped
            // and the saved index is opened directly. If flag 11 is set, slot 3 is cleared and
            // startup falls through to the menu.
            String sn = Config.readString((short) 3);
            if (!Config.isEmpty(sn)) {
                if (Config.readFlag((short) 11)) {} else {
                    currentForm = new ItemListScreen(Strings.get(122), false);
                    currentForm.setAnimating(true);
                    currentForm.prepare();
                    Display.getDisplay(this).setCurrent(currentForm);
                    openSelected(Config.readInt((short) 0));
                    return;
                }
                Config.writeString((short) 3, null);
            }
            // Flag 11 is reset on every path that shows the menu.
            Config.writeFlag((short) 11, false);

            // The main list - manual selection menu
            try {
                mainList = new IMSelectCanvas(this, true);
            }
            catch (java.io.IOException e) {
                e.printStackTrace();
            }

            if (helpCommand == null)
                helpCommand = new Command(Strings.get(65), Command.SCREEN, 1);
            if (exitCommand == null)
                exitCommand = new Command(Strings.get(59), Command.EXIT, 2);
            mainList.setCommandListener(this);
            mainList.selectedIndex = Config.readInt((short) 0);
            Display.getDisplay(this).setCurrent(mainList);
        }
        else {
            // On resume the existing controller gets the start command again, and the UI
            // references are dropped so that their screens can be released.
            controller.commandAction(startCommand, null);
            // clean-up timers etc.
            ItemListScreen.stopAnimating();
            mainList = null;
            currentForm = null;
        }
    }

    protected void pauseApp() {
        pauseSession();
    }

    private synchronized void pauseSession(){
        ItemListScreen.stopAnimating();
        if (controller != null){
            controller.commandAction(pauseCommand, null);
        }
    }

    /**
     * The order is: stop animation, let the controller shut down, stop the monitor, then
     * notifyDestroyed. The static references are cleared last so that a later startApp finds
     * controller null and reinitialises.
     */
    protected void destroyApp (boolean force) throws MIDletStateChangeException {
        // stop other threads
        ItemListScreen.stopAnimating();
        if (controller != null){
            controller.commandAction(destroyCommand, null);
        }
        stopMonitor();
        IM.midlet.notifyDestroyed();
        OZCommunicator.instance = null;
        controller = null;
    }

    /**
     * One run() serves three threads, and the branch is chosen by comparing the current thread
     * with monitorThread and debugThread.
     */
    public void run(){
        try {
        Thread th = Thread.currentThread();
        if (th == monitorThread) {
            runIdleMonitor();
            return;
        }
        else if (th == debugThread) {
            Thread.sleep(1);
            debugForm = new ItemListScreen(Integer.toString(OZCommunicator.state));
            return;
        }
        if (startPending) {
            if (controller == null)
                controller = new OZCommunicator();
            controller.commandAction(startCommand, null);
            // clean-up timers etc.
            ItemListScreen.stopAnimating();
            mainList = null;
            currentForm = null;
        }
        } catch (Exception e) {
            // Any startup exception is shown as text on the waiting screen.
            currentForm.addText("Startup error: " + e.toString());
        }
    }

    private void startMonitor() {
        // The monitor runs only when config slot 14 holds a positive timeout in seconds.
        if (Config.readInt((short) 14) > 0) {
            monitorThread = new Thread(this);
            monitorThread.setPriority(Thread.MIN_PRIORITY);
            monitorThread.start();
        }
    }

    public void stopMonitor() {
        if(monitorThread != null) {
            // Clearing monitorThread is the stop signal. The notify wakes the waiting loop so that
            // it exits at once instead of after up to 20 seconds.
            monitorThread = null;
            synchronized(this) {
                notify();
            }
        }
    }

    /**
     * The loop waits up to 20 seconds per pass and adds 20 to idleSeconds. Once the total reaches
     * the timeout it flashes the backlight and resets the count. With a timeout of 60, the flash
     * comes on the third wake (20, 40, 60).
     */
    private void runIdleMonitor() {
        int timeout = Config.readInt((short) 14);
        while (monitorThread != null) {
            synchronized(this) {
                try {
                    wait(20000); // wake up every 20 sec
                } catch (InterruptedException ie) {
                }
            }
            if (monitorThread == null) {
                break;
            }
            // The counter always grows by a fixed 20 per pass, whether the wait ran its full time
            // or returned early.
            int ctr = (idleSeconds += 20);
            if (ctr >= timeout) {
                Display.getDisplay(this).flashBacklight(1);
                idleSeconds = 0;
            }
        }
    }

}
