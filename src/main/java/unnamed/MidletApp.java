package unnamed;

import com.oz.mobile.libraries.application.MobileClient;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// ============================================================
//  MidletApp
// ============================================================
public abstract class MidletApp implements Runnable {

    public static MIDlet midlet;
    public static MidletApp app;
    public static TaskRunner session;
    public Display display;
    public BrandingHandler bridge;

    private static Thread pollThread;
    private static boolean started = false;
    private boolean running;

    public Object[] args;

    // Idle-timeout support
    private static Thread idleThread;
    private static long idleLimitMs;
    private static long lastActivityTime;
    private static boolean idleExpired;
    private static boolean idlePaused = false;
    private static boolean idleBlocked = false;

    // -------------------------------------------------------
    //  Lifecycle
    // -------------------------------------------------------

    public MidletApp() {
        bridge = new BrandingHandler(this);
        running = true;
        args = null;
    }

    public abstract int getMinVersion();

    public abstract int getMaxVersion();

    public abstract int dispatch(Object[] params);

    public abstract void setProperty(String key, String value);

    public abstract void showScreen(Screen screen);

    public abstract void onShow();

    public abstract void onIdle(boolean expired);

    public abstract long getIdleLimit();

    public abstract String getTitle();

    public abstract void onKey(char code);

    public abstract Object[] buildRequestCommand(boolean incremental,
                                                 String url, String bundleId,
                                                 String catalog);

    public abstract int getRequestCode() throws MIDletStateChangeException;

    public boolean isIdleEnabled() {
        return true;
    }

    public String getAppName() {
        return "";
    }

    public final synchronized boolean start2() {
        boolean firstStart = false;

        Settings.init();

        if (session == null) {
            firstStart = true;
            session = new TaskRunner();
            ResponseCache.getInstance().sender = session.scheduler;
        }

        if (!started) {
            firstStart = true;
        }

        startPolling(firstStart);

        if (firstStart) {
            getMaxVersion();
        }

        return firstStart;
    }

    private void startPolling(boolean start) {
        if (start) {
            started = true;
            pollThread = new Thread(this);
            pollThread.setPriority(Thread.MIN_PRIORITY);
            pollThread.start();
        }
        ensureIdleThread();
        recordActivity();
    }

    public final synchronized void resume() {
        if (!running) {
            return;
        }
        destroy();
    }

    public final synchronized void terminate() {
        try {
            running = false;
            destroy();
        } catch (Exception e) {
        }
    }

    public final void destroy() {
        try {
            stopPolling();

            if (pollThread != null) {
                pollThread = null;
            }

            if (app instanceof MainMidlet) {
                MainMidlet m = (MainMidlet) app;
                if (m.closer != null) {
                    m.closer.close();
                }
            }

            if (app != null) {
                app.getRequestCode();
            }

            if (session != null) {
                session.wakeUp();
            }

            app = null;
            session = null;

            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet = null;
            }
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    // -------------------------------------------------------
    //  Threading (Runnable)
    // -------------------------------------------------------

    public void run() {
        Thread currentThread;

        try {
            currentThread = Thread.currentThread();

            if (currentThread == idleThread) {
                pollLoop();
            }

            if (currentThread != pollThread) {
                return;
            }

            Thread.sleep(1L);
            pollThread = null;
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------
    //  Navigation helpers
    // -------------------------------------------------------

    public void setCurrent(Displayable displayable) {
        if (display != null) {
            new StringBuffer().append("Setting Current to: ").append(displayable).toString();
            setCurrentDisplay(displayable);
        }
    }

    // -------------------------------------------------------
    //  Command builders
    // -------------------------------------------------------

    public static Object[] buildCallbackCommand(ResultCallback cb) {
        return new Object[]{new Short((short) 0), cb};
    }

    public static Object[] buildFormCommand(ItemListScreen form) {
        return new Object[]{new Short((short) 16), form};
    }

    public static Object[] buildMultiCommand(short id, String selector,
                                             String cfg, String arg3,
                                             boolean flag,
                                             Object[] cmd1, Object[] cmd2,
                                             Object[] cmd3) {
        return new Object[]{new Short(id), selector, cfg, arg3, new Boolean(flag), cmd1, cmd2, cmd3};
    }

    public static Object[] buildQueryCommand() {
        return new Object[]{new Short((short) 2)};
    }

    public static Object[] buildCancelCommand() {
        return new Object[]{new Short((short) 20)};
    }

    public static Object[] buildStopCommand() {
        return new Object[]{new Short((short) 17)};
    }

    public static Object[] buildArgsCommand(Object[] args) {
        return new Object[]{new Short((short) 11), args};
    }

    public static Object[] buildDialogCommand(String text, String action,
                                              boolean modal, boolean locked,
                                              boolean ok, Object[] backCmd) {
        return new Object[]{new Short((short) 3), text, action, new Boolean(modal), new Boolean(locked), new Boolean(ok), backCmd};
    }

    public static Object[] buildWrapCommand(Object[] flags) {
        return new Object[]{new Short((short) 8), flags};
    }

    public static Object[] buildTripleCommand(String a, String b, String c,
                                              Object[] list) {
        return new Object[]{new Short((short) 9), a, b, c, list};
    }

    public static Object[] buildBoolCommand(boolean flag) {
        return new Object[]{new Short((short) 5), new Boolean(flag)};
    }

    public static Object[] buildShortCommand(short id, Object[] next) {
        return new Object[]{new Short(id), next};
    }

    public static Object[] buildFullCommand(Object[] nextCtrl,
                                            Object[] config,
                                            boolean flag, String name,
                                            boolean flag2) {
        return new Object[]{new Short((short) 6), nextCtrl, config, new Boolean(flag), name, new Boolean(flag2)};
    }

    public static Object[] buildResetCommand() {
        return new Object[]{new Short((short) 7)};
    }

    public void platformRequest(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // -------------------------------------------------------
    //  Idle / activity tracking
    // -------------------------------------------------------

    public static void recordActivity() {
        if (!idleExpired) {
            lastActivityTime = System.currentTimeMillis();
            app.onShow();
        }
    }

    public static long getLastActivity() {
        return lastActivityTime;
    }

    private static void initIdleTimeout() {
        idleLimitMs = app.getIdleLimit();
        if (idleLimitMs < 0L) {
            idleLimitMs = 0L;
        }
        idleExpired = false;
    }

    private void ensureIdleThread() {
        if (idleThread == null) {
            initIdleTimeout();
            idleThread = new Thread(this);
            idleThread.setPriority(Thread.MIN_PRIORITY);
            idleThread.start();
        }
    }

    public final void stopPolling() {
        if (idleThread != null) {
            idleThread = null;
            synchronized (this) {
                notify();
                return;
            }
        }
    }

    public final void pollLoop() {
        while (idleThread != null) {
            checkIdle();
            isIdleEnabled();
            synchronized (this) {
                try {
                    wait(5000L);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void resetIdle() {
        idlePaused = false;
        recordActivity();
    }

    public final void pauseIdle() {
        idlePaused = true;
    }

    public static void setSuspended(boolean suspended) {
        idleBlocked = suspended;
        if (!idleBlocked) {
            idleExpired = false;
        }
    }

    public final void checkIdle() {
        if (idlePaused) {
            return;
        }
        if (idleLimitMs <= 0L || lastActivityTime <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        long elapsed = now - lastActivityTime;
        if (elapsed > idleLimitMs && !idleExpired) {
            idleBlocked = true;
            onIdle(true);
            idleExpired = true;
            return;
        }
        if (elapsed > idleLimitMs + 60000L && idleExpired) {
            idleBlocked = false;
            onIdle(false);
            idleExpired = false;
            lastActivityTime = -1L;
        }
    }

    // -------------------------------------------------------
    //  Utility
    // -------------------------------------------------------

    public static String moveCharToEnd(String src, char ch) {
        int idx = src.indexOf(ch);
        if (idx >= 0) {
            src = new StringBuffer().append(src.substring(0, idx)).append(src.substring(idx + 1)).toString();
        }
        return new StringBuffer().append(src).append(ch).toString();
    }

    public static void setCurrentDisplay(Displayable d) {
        if (MobileClient.display != null) {
            MobileClient.display.setCurrent(d);
        }
    }

    public static Display getDisplay() {
        return MobileClient.getDisplay();
    }
}
