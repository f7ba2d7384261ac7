/*
 * Runs as the MIDlet entry point for a messaging client and routes user commands to a shared
 * ChatController. The constructor wires the shared store, display stack, locale, session and
 * resource cache, and clears stored settings when the app version differs from the stored one.
 * startApp detects multi-SIM support. On its first call it registers listeners and commands and
 * starts the controller, either directly or through run() on a new thread. Later calls only
 * restart the controller. handleCommand sends commands to the controller through either the open
 * message box's result code or the screen's action code.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.AppContext;
import unnamed.AppCanvas;
import unnamed.ChatController;
import unnamed.CommandTarget;
import unnamed.CommandMenu;
import unnamed.Account;
import unnamed.DisplayStack;
import unnamed.DualSimAccountManager;
import unnamed.ImageViewer;
import unnamed.InvocationListener;
import unnamed.LabelCommand;
import unnamed.ChatForm;
import unnamed.MessageBox;
import unnamed.ResourceCache;
import unnamed.SessionManager;

public class Messenger extends MIDlet
        implements
            CommandTarget,
            Runnable {
    public static boolean isMultiSim = false;        private ResourceCache commandRegistry;
    private CommandMenu screenManager;
    private static ChatController mainController;    private static Messenger instance;
    /**
     * started is static, so it separates the first startApp from a resume after pauseApp;
     * mainController is likewise static and shared between those calls.
     */
    public static Account eventHandler = null;    private ImageViewer persistentStore = null;        private static boolean started = false;        private InvocationListener mainScreen;    public static boolean versionChanged = false;
    private static ImageViewer sharedStore = null;    private MessageBox navigator;    private AppContext appSettings;
    public Messenger() {
        // The shared store must exist before skipSplash is set, because its isActive result
        // decides whether the splash and the SIM lookup thread are skipped.
        this.persistentStore = getSharedStore();
        AppContext.skipSplash = this.persistentStore.isActive();        this.appSettings = AppContext.getInstance();
        // instance is assigned here, so getInstance returns null until the constructor has run
        // this far.
        AppContext.config = DisplayStack.create(Display.getDisplay(this));        instance = this;
        AppContext.locale = System.getProperty("microedition.locale");        SessionManager.refreshLayout();        SessionManager.getInstance();
        // checkPending runs on its own thread, concurrently with the rest of this constructor.
        new Thread(new ShutdownTask(this)).start();
        this.appSettings.start(this, getAppProperty("MIDlet-Name"));        this.appSettings.setScreen(this);
        // When MIDlet-Version differs from the stored version, the settings store is cleared and
        // the cache reloaded, and versionChanged stays true for other code to read.
        this.commandRegistry = AppContext.resources;        versionChanged = this.commandRegistry.isVersionChanged(getAppProperty("MIDlet-Version"));
        if (versionChanged) {
            ResourceCache.clearSettingsStore();
            this.commandRegistry.refresh();
        }
    }    public static Messenger getInstance() {
        return instance;
    }
    public final InvocationListener getMainScreen() {
        return this.mainScreen;
    }        public void startApp() {        try {
            // Only Nokia dual-SIM handsets provide this class
            Class.forName("com.nokia.mid.s40.sim.MultiSIMUtils");
            isMultiSim = true;
        } catch (ClassNotFoundException e) {
            isMultiSim = false;
        }
        // A byPassCDS property equal to "true" forces the single-SIM path even when the multi-SIM
        // class exists; the null check comes first, so a missing property leaves the detection
        // result unchanged.
        if ((getAppProperty("byPassCDS") != null) && (getAppProperty("byPassCDS").equals("true")))
            isMultiSim = false;
        if (!started) {
            Messenger target = this;
            AppContext.ready = false;            AppCanvas.getInstance().setListener(target);
            target.navigator = MessageBox.getInstance();
            target.navigator.setListener(target);            target.screenManager = CommandMenu.getInstance();
            target.screenManager.setListener(target);
            // Commands are registered before the controller exists. On multi-SIM without skip,
            // start runs from run() after the SIM id is read, so startApp returns without
            // waiting.
            target.screenManager.setNumbered(true);            registerCommands();            mainController = new ChatController(target);            if ((isMultiSim) && (!AppContext.skipSplash)) {                new Thread(target).start();
            } else
                mainController.start();
            ChatForm.setSoftkeysShown(true);
        } else {
            // On a resume the listeners, commands and controller are reused, and start is simply
            // called again.
            mainController.start();
        }
        // A new InvocationListener is created and registered on every startApp call, including
        // resumes.
        started = true;        this.mainScreen = new InvocationListener(this);
        this.mainScreen.registerListener();
    }
    public void run() {
        // The SIM id must be set before start so the controller sees it. "unassigned" shows the
        // network error after startup.
        ChatController.sImsi = DualSimAccountManager.getSimId();
        DualSimAccountManager.setDirty(true);
        mainController.start();
        if (ChatController.sImsi.equals("unassigned")) {
            mainController.showNetworkError();
        }
    }
    public void pauseApp() {
        // The controller is created only in startApp, so a pause before that point is ignored.
        if (mainController != null)
            mainController.onPause();
    }
    public void destroyApp(boolean unconditional) {
        if (this.persistentStore != null) {
            this.persistentStore.refresh();
        }
        // destroy is called only while the controller reports itself active; the store is
        // refreshed before it either way.
        if ((mainController != null) && (mainController.active)) {
            mainController.destroy();
        }
        notifyDestroyed();
    }        public final void handleCommand(Command command, Object source) {
        int actionCode;
        int status;
        Messenger messenger;
        // While a message box is open, its result code routes the command. 1061 ends with status 1
        // and no controller call; any other code goes to handleBoxAnswer.
        if (MessageBox.isActive()) {            messenger = this;            switch (messenger.navigator.getResultCode()) {
                case 1061 :
                    if (command == ResourceCache.getEntry(AppConstants2.CODE_12)) {
                    }
                    status = 1;
                    break;
                default :
                    status = 2;
            }            int result;
            // Status 2 lets the controller's handleBoxAnswer decide; status 1 is used as the
            // result directly.
            if (status == 2)
                result = mainController.handleBoxAnswer(command, source);
            else {
                result = status;
            }
            // Any nonzero result resets the box's buttons and content. If the chat view is the
            // current displayable, it is also repainted so the closed box no longer shows over it.
            if (result != 0) {
                this.navigator.loadButtons();
                this.navigator.clearContent();
                if ((mainController.chatView != null)
                        && (AppContext.config.getCurrent() == mainController.chatView)) {
                    mainController.chatView.scheduleRepaint();
                    AppCanvas.refreshCanvas();
                }
            }        } else {
            // Chat forms supply their own screen id, and any other source is mapped to an action
            // code by the controller.
            if ((source instanceof ChatForm)) {
                actionCode = ((ChatForm) source).getScreenId();
            } else
                actionCode = mainController.getActionCode(source);
            // The bounds are exclusive, so only codes 1001 to 1998 reach the controller. For
            // example, 1500 is forwarded, while 1000 and 1999 are dropped.
            if ((actionCode > 1000) && (actionCode < 1999)) {
                mainController.handleCommand(command, source);
            }
        }
    }
    public static void registerCommands() {
        // Each entry pairs a code with a label key and two numbers. An exception at any entry
        // skips the remaining registrations and does not reach the caller.
        try {
            ResourceCache.registerEntry(AppConstants2.CODE_22, "Update", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_4, "707", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_9, "693", 1, 2, null);
            ResourceCache.registerEntry(AppConstants2.CODE_10, "681", 2, 2, null);
            ResourceCache.registerEntry(AppConstants2.CODE_11, "699", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_12, "701", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_13, "716", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_14, "700", 2, 2, null);
            ResourceCache.registerEntry(AppConstants2.CODE_17, "679", 2, 2, null);
            new LabelCommand("707", 2, 1);            ResourceCache.registerEntry(AppConstants.protocolCode236, "608", 4, 16, null);
            ResourceCache.registerEntry(AppConstants.protocolCode237, " 607", 4, 16, null);
            ResourceCache.registerEntry(AppConstants.protocolCode101, "676", 4, 16, null);
            ResourceCache.registerEntry(AppConstants.protocolCode112, "689", 2, 2, null);
            ResourceCache.registerEntry(AppConstants2.CODE_5, "625", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_6, "597", 1, 2, null);
            ResourceCache.registerEntry(AppConstants2.CODE_7, "600", 1, 15, null);
            ResourceCache.registerEntry(AppConstants2.CODE_15, "HOME", 2, 1, null);
            new LabelCommand("702", 2, 1);            ResourceCache.registerEntry(AppConstants.protocolCode176, "586", 2, 1, null);
            ResourceCache.registerEntry(AppConstants2.CODE_16, "593", 1, 1, null);
        } catch (Exception e) {
        }
    }    public static final synchronized ImageViewer getSharedStore() {
        // Synchronized lazy creation, so concurrent first callers get the same single instance.
        if (sharedStore != null) {
            return sharedStore;
        }
        sharedStore = new ImageViewer();
        return sharedStore;
    }
}
