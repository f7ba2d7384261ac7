/*
 * Serves as the MIDlet entry point. The constructor detects a push launch, publishes itself and
 * the display to AppContext and DisplayManager, and creates and starts an ImMidlet engine. The
 * lifecycle callbacks then forward to that engine.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DisplayManager;
import unnamed.ImMidlet;

public class MobileClient extends MIDlet {
    private static boolean displayBlocked = false;
    public static boolean launchedByPush = false;
    public static Display display;
    private static MIDlet midlet;

    static {
        new Object();
    }

    public MobileClient() {
        // Any connection with pending input marks a push launch, after which getDisplay returns
        // null.
        String[] connections = PushRegistry.listConnections(true);
        if (connections != null && connections.length > 0) {
            // Launched by a push connection; no display is used.
            launchedByPush = true;
            displayBlocked = true;
        }
        midlet = this;
        display = getDisplay();

        AppContext.midlet = this;
        DisplayManager.setMidlet(this);

        AppContext.engine = new ImMidlet(display, this);
        AppContext.engine.onStart();
    }
    protected void startApp() {
        // resumeEngine runs only when startEngine returns false, which happens on a later start
        // after a pause.
        if (!AppContext.engine.startEngine()) {
            AppContext.engine.resumeEngine();
        }
    }

    protected void pauseApp() {
        AppContext.engine.pauseEngine();
    }

    public void destroyApp(boolean unconditional) {
        AppContext.engine.shutdown();
    }
    public static Display getDisplay() {
        Display d = null;
        if (!displayBlocked) {
            d = Display.getDisplay(midlet);
        }
        return d;
    }
}
