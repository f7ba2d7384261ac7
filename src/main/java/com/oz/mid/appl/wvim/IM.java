/*
 * Runs the MIDlet's lifecycle and start-up flow. startApp does one of three things: it resumes an
 * existing App controller, it jumps straight to a busy screen and opens the stored selection, or
 * it shows a ServiceMenuCanvas whose commands come back through commandAction. Choosing an entry
 * calls openScreen, which shows a spinning ItemCanvas and starts a worker thread on this same
 * Runnable. run() tells its roles apart by comparing the current thread with backlightThread and
 * sleepThread, and the worker creates the controller and sends it startCommand. pauseApp and
 * destroyApp forward pauseCommand and destroyCommand to that controller, which is static and so
 * shared by every thread and call here.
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

import unnamed.App;
import unnamed.CommandSet;
import unnamed.Config;
import unnamed.ItemCanvas;
import unnamed.ServiceMenuCanvas;
import unnamed.StringTable;

public class IM extends MIDlet implements Runnable, CommandListener {

    // INSTANCE DATA
    private ServiceMenuCanvas mainScreen = null;

    private Command menuCommand, 
                    exitCommand;


    // PUBLIC STATIC DATA

    public static MIDlet midlet;

    /**
     * Created in the constructor with empty labels and passed to the controller's commandAction
     * with a null displayable to signal start, pause and destroy.
     */
    public static Command startCommand, 
                          pauseCommand, 
                          destroyCommand;

    /**
     * The default is replaced in startApp by the width of a throwaway full-screen Canvas, so it
     * holds the real width only after first startup.
     */
    public static int canvasWidth = 220;

    /**
     * Selection last handed to openScreen; -1 means none yet, so the first call with any
     * non-negative selection resets CommandSet.
     */
    public static int lastState = -1;

    private static App controller;

    private static ItemCanvas currentScreen;

    private static boolean restartPending = true;

    private Thread backlightThread;

    /**
     * When run() executes on this thread it sleeps 1 ms and then builds an ItemCanvas titled with
     * the current App.state.
     */
    public static Thread sleepThread = null;

    /**
     * Seconds counted since the last backlight flash, advanced in steps of 20 by runBacklightLoop.
     */
    public static int backlightTimer = 0;



    // CONSTRUCTOR 
    public IM() 
    {
        try 
        {
            midlet = this;
            startCommand = new Command("", Command.SCREEN, 1);
            pauseCommand = new Command("", Command.SCREEN, 1); 
            destroyCommand = new Command("", Command.SCREEN, 1); 
        } catch(Exception e) { e.printStackTrace(); }
    }


    /**
     * A null command shows the menu and creates it if needed. The menu command or
     * List.SELECT_COMMAND opens either the about screen or openScreen, the exit command destroys
     * the app, and the back command returns to the menu only once one exists.
     */
    public final void commandAction(Command c, Displayable s) 
    {
        // MAIN MENU CONCERNS:
        if (c==null)    // first time showing menu
        {
                // Both commands are built once and reused; startApp makes the same null checks, so
                // whichever runs first builds them.
                if (menuCommand == null) {
                    menuCommand = new Command(StringTable.getString(65), Command.SCREEN, 1);
                }
                if (exitCommand == null) {          
                    exitCommand = new Command(StringTable.getString(59), Command.EXIT, 2);
                }

                if (mainScreen == null)
                {
                    try {
                        mainScreen = new ServiceMenuCanvas(this, false);
                    } catch(IOException e) { e.printStackTrace(); }
                    mainScreen.setCommandListener(this);

                    // Highlights the entry stored under setting 0, the same value startApp
                    // restores.
                    mainScreen.selected = Config.getInt((short) 0);
                } else {
                    mainScreen.setCommandListener(this);
                }

                Display.getDisplay(this).setCurrent(mainScreen);
                return;
        }
        else if (c==menuCommand || c==List.SELECT_COMMAND) 
        {
                // SHOW ABOUT SCREEN
                if (mainScreen.selected==Config.getInt((short) 31)) {

                    // getAppProperty returns null when the attribute is absent, which would show
                    // as "Version null".
                    String version = getAppProperty("MIDlet-Version");
                    ItemCanvas aboutScreen = new ItemCanvas("Acme IM client", true);
                    CommandSet commands = aboutScreen.attachListener(this);
                    commands.addCommand(CommandSet.backCommand);
                    commands.refresh();                   

                    try {
                        aboutScreen.addImage(Image.createImage("/icons/oz_logo.png"));
                    } catch (IOException ioe) { }  // ignore error

                    aboutScreen.addText("\n");
                    aboutScreen.addText("Version " + version);
                    // The short text is used only when the screen is both under 110 pixels high
                    // and under 130 wide; e.g. 128x100 gets the short lines, while 128x160 or
                    // 176x100 get the long ones.
                    if (aboutScreen.getHeight()<110 && aboutScreen.getWidth()<130) {
                        aboutScreen.addText("");
                        aboutScreen.addText("\u00a9 2003-2005");
                        aboutScreen.addText("Acme Messaging");
                    } else {
                        aboutScreen.addText("");
                        aboutScreen.addText("Copyright \u00a9 2003-2005");
                        aboutScreen.addText("Acme Messaging Ltd");
                    }


                    App.state = 18;

                    // OPEN SCREEN
                    Display.getDisplay(this).setCurrent(aboutScreen);
                } else {
                
                    // Read before App.state changes so openScreen receives the entry highlighted
                    // at the moment of selection.
                    int selected = mainScreen.selected;
                    
                    App.state = 1;
                    
                    openScreen(selected);

                }
            
        }
        else if (c==this.exitCommand) 
        {
                try {
                    destroyApp(false);
                } catch(Exception e) { e.printStackTrace(); }
        
        }
        else if ((c==CommandSet.backCommand) && (mainScreen!=null))
        {
                // GO BACK TO MENU
                Display.getDisplay(this).setCurrent(mainScreen);
        }
    } // .. end of commandAction(..)






    /**
     * Resets CommandSet only when the selection differs from the last one, then shows a busy
     * canvas titled from string 82, or 1025 in mode 4. It then starts a worker thread; since the
     * worker is neither backlightThread nor sleepThread, run() takes its start-controller branch.
     */
    private final void openScreen(int selected) 
    {
            if (lastState!=selected) 
            {
                IM.lastState = selected;
                CommandSet.resetCommands();
            }            
        
            int titleID = 82;
            if (Config.isMode4()) {
                titleID = 1025;
            }



            currentScreen = new ItemCanvas(StringTable.getString(titleID));
            currentScreen.invalidateLayout();

            currentScreen.addImage(Config.getIcon((short) 0x0100));
            currentScreen.setSpinning(true);    // busy
            Display.getDisplay(this).setCurrent(currentScreen);

            // run() starts the controller only while this flag is true, so it is set before the
            // worker starts.
            restartPending = true;
            // worker thread that starts the controller, see run()
            Thread worker = new Thread(this);
            worker.start();

    } // .. end of openScreen(..)



        public final void exit() {
            try {
                destroyApp(false);
            } catch(Exception e) { e.printStackTrace(); }
        } // .. end of exit()




    // MIDLET LIFECYCLE
    public final void startApp() throws MIDletStateChangeException 
    {
        // RESTART support
        if( (controller!=null) && (App.state!=16) ) {
            // Restart path: if a controller survives and App.state is not 16, it is told to start
            // again instead of rebuilding the UI, and the screen references are dropped.
            controller.commandAction(startCommand, null);
            ItemCanvas.stopSpinner();

            mainScreen = null;
            currentScreen = null;
            return;
        }

        // first startup:
        Config.loadSettings();
        // Empty canvas made only to measure the full-screen drawing area.
        Canvas temp = new Canvas() {
            public final void paint(Graphics g) {
            }
        };
        IM.canvasWidth = temp.getWidth();
        int canvasHeight = temp.getHeight();


        // start the periodic backlight thread, if enabled
        startBacklightThread();


        // If stored string 3 is non-empty and flag 11 is off, the menu is skipped: a busy screen
        // appears and the stored selection opens at once. If flag 11 is on, string 3 is cleared
        // and the flow falls through to the menu.
        String user = Config.getString((short) 3);
        if(!Config.isEmpty(user)) 
        {
            if (!Config.isEnabled((short) 11)) 
            {
                currentScreen = new ItemCanvas(StringTable.getString(122), false);
                currentScreen.setSpinning(true);    // busy
                currentScreen.invalidateAll();
                Display.getDisplay(this).setCurrent(currentScreen);

                // CONTINUE
                openScreen(Config.getInt((short) 0));
                return;
            }
            Config.setString((short) 3, null);
        }
        // Reaching this point always leaves flag 11 off before the menu is shown.
        Config.setBool((short) 11, false);

        try {
            mainScreen = new ServiceMenuCanvas(this, true);
        } catch(IOException e) { e.printStackTrace(); }

        if (menuCommand == null) {
            menuCommand = new Command(StringTable.getString(65), Command.SCREEN, 1);
        }
        if (exitCommand == null) {          
            exitCommand = new Command(StringTable.getString(59), Command.EXIT, 2);
        }
        mainScreen.setCommandListener(this);
        mainScreen.selected = Config.getInt((short) 0);

        Display.getDisplay(this).setCurrent(mainScreen);
    } // .. end of startApp()




    // MIDLET LIFECYCLE
    public final void pauseApp() 
    {
      handlePause();
    }
    /**
     * Synchronized on the MIDlet, the same monitor the backlight loop waits on and
     * stopBacklightThread notifies.
     */
    private final synchronized void handlePause() 
    {
      ItemCanvas.stopSpinner();
      if (controller != null) 
      {
          controller.commandAction(pauseCommand, null);
      }
    }


    // MIDLET LIFECYCLE
    public final void destroyApp(boolean destroyForced) throws MIDletStateChangeException 
    {
        // Order matters: the controller is told first, then the backlight loop is stopped, and the
        // static references are cleared only after notifyDestroyed.
        ItemCanvas.stopSpinner();
        if (controller != null) 
        {
            controller.commandAction(destroyCommand, null);
        }
        stopBacklightThread();
        midlet.notifyDestroyed(); 
        App.instance = null;
        controller = null;
    }



    // Runnable: backlight thread, sleep thread or startup worker
    public final void run() 
    {
    try {
        // The same Runnable serves three threads, so the branch is chosen by thread identity; a
        // thread that is neither of the two fields is treated as the startup worker.
        Thread t = Thread.currentThread();
        if (t==backlightThread) {
            runBacklightLoop();

        } else if (t==sleepThread) {
            Thread.sleep(1L);
            new ItemCanvas(Integer.toString(App.state));
            
        } else if (restartPending) { 
            // The controller is created once and reused by later workers.
            if (controller == null) {
                controller = new App();
            }
            controller.commandAction(startCommand, null);
            ItemCanvas.stopSpinner();

            mainScreen = null;
            currentScreen = null;
        }
    } catch(Exception e) {
        // Any exception on these threads is shown as text on the current screen rather than
        // rethrown.
        currentScreen.addText("Startup error: " + e.toString());
        return;
    } 
    } // .. end of run()



    /**
     * Setting 14 is an interval in seconds; zero or negative means no thread is started.
     */
    private final void startBacklightThread() 
    {
        int backlight = Config.getInt((short) 14);
        if (backlight>0) 
        {
            backlightThread = new Thread(this);
            backlightThread.setPriority(Thread.MIN_PRIORITY);
            backlightThread.start();
        }
    }


    /**
     * Clearing the field is the stop signal; notify wakes a pending wait so the loop ends without
     * sleeping out the rest of its 20 seconds.
     */
    public final void stopBacklightThread() 
    {
        if(backlightThread != null) 
        {
            backlightThread = null;
            synchronized(this) {
                notify();
            }
        }
    }




    private final void runBacklightLoop() 
    {
        int backlight = Config.getInt((short) 14);
        while(backlightThread != null) 
        {
            synchronized(this) {
                try {
                    // Waits 20 s per step, releasing the monitor; an early notify wakes it.
                    wait(20*1000);
                } catch(InterruptedException e) { }
            }
            // Rechecked after waking because stopBacklightThread may have cleared the field during
            // the wait.
            if(backlightThread==null) {
                return;
            }
            // The interval is effectively rounded up to a multiple of 20: with setting 14 at 50,
            // the counter goes 20, 40, 60 and flashes at 60.
            backlightTimer += 20;
            if (backlightTimer>=backlight) 
            {
                Display.getDisplay(this).flashBacklight(1);
                backlightTimer = 0;
            }
        }
    } // .. end of runBacklightLoop(..)
} // .. end of IM
