/*
 * Runs the application lifecycle for a single engine subclass held in the static engine field.
 * startEngine creates the session, an optional push transport and background threads. pauseEngine
 * and resumeEngine follow MIDlet pause and resume, and shutdown tears everything down. A
 * low-priority worker thread checks once a second for inactivity using lastActivity and
 * timeoutMillis, and reports changes through onIdleChanged. The static pack methods build Object
 * arrays whose first element is a Short code naming the request kind; these arrays are handed to
 * dispatch.
 */
package com.oz.mobile.libraries.application;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ImMidlet;
import unnamed.MenuScreen;
import unnamed.TimedUpdater;
import unnamed.PushHandler;
import unnamed.Screen;
import unnamed.ScreenCallback;

public abstract class AppContext implements Runnable {
    /**
     * Set to true by resumeEngine and to false by pauseEngine, and starts as true; stopIfRunning
     * and queueResume both test it.
     */
    private boolean paused = true;
    public Display display;
    public static MIDlet midlet;
    public static AppContext engine;
    public static TimedUpdater session;
    private static boolean started = false;
    protected Object[] defaultArgs = null;
    private static Thread workerThread;
    private static Thread watchdogThread;
    /**
     * Idle timeout in milliseconds taken from getTimeout and clamped to zero or more; zero turns
     * idle detection off.
     */
    private static long timeoutMillis;
    /**
     * Time of the last recorded activity; a value of zero or below keeps the worker from checking
     * for idleness, and it is set to -1 after an idle period ends.
     */
    private static long lastActivity;
    /**
     * Set once the idle notification has fired; while it is set, touchActivity records nothing.
     */
    private static boolean idleNotified;
    private static boolean suspendTimer = false;
    private PushHandler transport;
    /**
     * Arguments saved by queueResume; the next resumeEngine uses them once and then clears them.
     */
    private Object[] pendingArgs;

    public final synchronized boolean startEngine() {
        boolean needsWatchdog = false;
        
        // needsWatchdog becomes true on a first start, when the session or the started flag is
        // unset, and it is also the value returned to startApp.
        if (session == null) {
            needsWatchdog = true;
            session = new TimedUpdater();
        }

        if (!started) {
            needsWatchdog = true;
        }

        // A push launch only starts the transport with 3716 and returns true, so no threads start
        // and startApp skips resumeEngine.
        if (MobileClient.launchedByPush) {
            transport = new PushHandler(this);
            transport.start(3716);
            return true;
        }

        if (needsWatchdog) {
            started = true;
            // The watchdog thread only sleeps briefly and then clears its own reference (see run).
            watchdogThread = new Thread(this);
            watchdogThread.setPriority(Thread.MIN_PRIORITY);
            watchdogThread.start();
        }

        // A new worker is created only when the reference is null, which pauseEngine or shutdown
        // cause through cancelWorker.
        if (workerThread == null) {
            timeoutMillis = AppContext.engine.getTimeout();
            // A negative timeout becomes zero, which the worker loop treats as no idle detection.
            if (timeoutMillis < 0L) {
                timeoutMillis = 0L;
            }
            idleNotified = false;
            workerThread = new Thread(this);
            workerThread.setPriority(Thread.MIN_PRIORITY);
            workerThread.start();
        }

        // Starts the idle countdown from now.
        touchActivity();

        if (needsWatchdog) {
            // The result is discarded, and this runs only on a first start.
            getStartupMode();
        }

        return needsWatchdog;
    }

    /**
     * Calls pauseEngine only while paused is true, that is, before any pause or after a resume.
     */
    public final synchronized void stopIfRunning() {
        if (!paused) {
            return;
        }
        pauseEngine();
    }

    /**
     * Acts only while paused is false; the args wait in pendingArgs until resumeEngine, which runs
     * through startApp after resumeRequest.
     */
    public final synchronized void queueResume(Object[] args) {
        if (paused) {
            return;
        }
        pendingArgs = args;
        midlet.resumeRequest();
    }

    public final synchronized void pauseEngine() {
        try {
            // The flag is cleared and the worker stopped before notifyPaused; any exception is
            // swallowed, so a pause never fails outward.
            paused = false;
            cancelWorker();
            AppContext.engine.getTaskCount();
            midlet.notifyPaused();
        } catch (Exception e) {
            // Graceful degradation
        }
    }

    public final synchronized void resumeEngine() {
        // Restarts the session scheduler, then resets idle state before dispatching, so activity
        // counts from the resume.
        session.getScheduler().start();
        resumeIdleTimer();
        // Uses args queued by queueResume when present, otherwise the engine's defaultArgs.
        dispatch(pendingArgs != null ? pendingArgs : AppContext.engine.defaultArgs);
        pendingArgs = null;
        paused = true;
    }

    public static void exitApp() {
        if (session != null) {
            // Calls startScheduler on the session and then destroys the MIDlet, without stopping
            // threads or releasing engine resources as shutdown does.
            session.startScheduler();
        }
        midlet.notifyDestroyed();
    }

    public final void shutdown() {
        try {
            // Clearing the worker reference and notifying ends the worker loop on its next check.
            cancelWorker();
            if (watchdogThread != null) {
                watchdogThread = null;
            }
            if (AppContext.engine instanceof ImMidlet 
                    && ((ImMidlet) AppContext.engine).connection != null) {
                ((ImMidlet) AppContext.engine).connection.shutdown();
            }
            if (AppContext.engine != null) {
                // If releaseResources throws MIDletStateChangeException, the rest of the teardown,
                // including notifyDestroyed, is skipped and only the stack trace is printed.
                AppContext.engine.releaseResources();
            }
            if (session != null) {
                session.startScheduler();
            }
            AppContext.engine = null;
            // With session null, a later startEngine creates a new TimedUpdater.
            session = null;
            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet = null;
            }
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both threads share this Runnable; comparing the current thread with the static references
     * picks the behaviour.
     */
    public void run() {
        try {
            Thread currentThread = Thread.currentThread();
            if (currentThread == workerThread) {
                while (workerThread != null) {
                    // Idle checks run only when the timer is not suspended, a timeout is set and
                    // activity has been recorded.
                    if (!suspendTimer 
                            && (timeoutMillis > 0L && lastActivity > 0L)) {
                        long currentTime = System.currentTimeMillis();
                        long elapsed = currentTime - lastActivity;
                        // Example with timeoutMillis 300000: after more than 300 s without
                        // activity, onIdleChanged(true) fires once; after more than 360 s,
                        // onIdleChanged(false) fires and lastActivity becomes -1, which stops
                        // checks until activity is recorded again.
                        if (elapsed > timeoutMillis && !idleNotified) {
                            onIdleChanged(true);
                            idleNotified = true;
                        } else if (elapsed > (timeoutMillis + 60000L) && idleNotified) {
                            onIdleChanged(false);
                            idleNotified = false;
                            lastActivity = -1L;
                        }
                    }

                    synchronized (AppContext.this) {
                        try {
                            // Waits up to one second; the notify in cancelWorker wakes it early so
                            // it sees the cleared reference.
                            AppContext.this.wait(1000L);
                        } catch (Exception e) {
                            // Graceful degradation
                        }
                    }
                }
            }
            if (currentThread == watchdogThread) {
                // The watchdog sleeps one millisecond, then clears its reference so a later start
                // can create another.
                Thread.sleep(1L);
                watchdogThread = null;
            }
        } catch (Exception e) {
            // Graceful degradation
        }
    }

    public abstract int dispatch(Object[] args);

    public abstract void onError(String key, String message);

    public abstract void showScreen(Screen args);

    /**
     * Tests this instance's display, but the screen is actually set on MobileClient.display
     * through setCurrent.
     */
    public void setCurrentScreen(Displayable args) {
        if (display != null) {
            String string = "Setting Current to: " + args;
            setCurrent(args);
        }
    }

    public boolean canSuspend() {
        return true;
    }

    public String getTitle() {
        return "";
    }

    public abstract boolean hasRecord(String storeName);

    public abstract int onStart();

    public abstract int getStartupMode();

    public abstract int releaseResources() throws MIDletStateChangeException;

    public abstract int getTaskCount();

    /**
     * In every request array, index 0 holds a Short code for the kind; here code 0 carries a
     * ScreenCallback at index 1.
     */
    public static Object[] packScreenRequest(ScreenCallback callback) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 0);
        request[1] = callback;
        return request;
    }

    public static Object[] packCommandRequest(MenuScreen menu) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 16);
        request[1] = menu;
        return request;
    }

    /**
     * Code 1 uses eight slots: the three strings, the encrypt flag boxed at index 4, then the
     * three arrays in order.
     */
    public static Object[] packRequest(short actionId, String payload,
            String contentType, String sessionToken, boolean encryptPayload,
            Object[] streamMarkers, Object[] extra1, Object[] extra2) {
        Object[] request = new Object[8];
        request[0] = new Short((short) 1);
        request[1] = payload;
        request[2] = contentType;
        request[3] = sessionToken;
        request[4] = new Boolean(encryptPayload);
        request[5] = streamMarkers;
        request[6] = extra1;
        request[7] = extra2;
        return request;
    }

    public static Object[] packCloseRequest() {
        Object[] request = new Object[1];
        request[0] = new Short((short) 2);
        return request;
    }

    public static Object[] packBackRequest() {
        Object[] request = new Object[1];
        request[0] = new Short((short) 20);
        return request;
    }

    public static Object[] packExitRequest() {
        Object[] request = new Object[1];
        request[0] = new Short((short) 17);
        return request;
    }

    public static Object[] packNestedRequest(Object[] inner) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 11);
        request[1] = inner;
        return request;
    }

    /**
     * Code 3 holds the title, the message, three boxed flags and then the actions.
     */
    public static Object[] packFormRequest(String title, String message,
            boolean flag1, boolean flag2, boolean flag3, Object[] actions) {
        Object[] request = new Object[7];
        request[0] = new Short((short) 3);
        request[1] = title;
        request[2] = message;
        request[3] = new Boolean(flag1);
        request[4] = new Boolean(flag2);
        request[5] = new Boolean(flag3);
        request[6] = actions;
        return request;
    }

    public static Object[] packAlertRequest(String title, String message,
            Object[] actions) {
        Object[] request = new Object[4];
        request[0] = new Short((short) 13);
        request[1] = title;
        request[2] = message;
        request[3] = actions;
        return request;
    }

    /**
     * Code 15 fills slots 0 to 2 of a four-slot array.
     */
    public static Object[] packLinkRequest(String type, String host) {
        Object[] request = new Object[4];
        request[0] = new Short((short) 15);
        request[1] = type;
        request[2] = host;
        return request;
    }

    public static Object[] packWrapRequest(Object[] inner) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 8);
        request[1] = inner;
        return request;
    }

    public static Object[] packPromptRequest(String title, String message,
            Object[] actions) {
        Object[] request = new Object[4];
        request[0] = new Short((short) 9);
        request[1] = title;
        request[2] = message;
        request[3] = actions;
        return request;
    }

    public abstract Object[] buildQuery(boolean status, String input, String predecessor);

    public static Object[] packTimerRequest(short timerId, Object[] actions) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 12);
        request[1] = actions;
        return request;
    }

    public static Object[] packFlagRequest(boolean value) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 5);
        request[1] = new Boolean(value);
        return request;
    }

    public static Object[] packMenuRequest() {
        Object[] request = new Object[1];
        request[0] = new Short((short) 21);
        return request;
    }

    public static Object[] packRouteRequest(short type, Object[] route) {
        Object[] request = new Object[2];
        request[0] = new Short((short) 14);
        request[1] = route;
        return request;
    }

    /**
     * Code 6 places entries, groups, the boxed flag and the cursor at indexes 1 to 4.
     */
    public static Object[] packSyncRequest(Object[] entries, Object[] groups,
            boolean flag, String cursor) {
        Object[] request = new Object[5];
        request[0] = new Short((short) 6);
        request[1] = entries;
        request[2] = groups;
        request[3] = new Boolean(flag);
        request[4] = cursor;
        return request;
    }

    public static Object[] packSaveRequest() {
        Object[] request = new Object[1];
        request[0] = new Short((short) 7);
        return request;
    }

    public abstract void onKey(char key);

    /**
     * While this is set, the worker skips idle checks; resumeIdleTimer clears it.
     */
    public final void suspendIdleTimer() {
        suspendTimer = true;
    }

    /**
     * idleNotified is cleared before touchActivity, because touchActivity ignores activity while
     * an idle notification is in effect.
     */
    public final void resumeIdleTimer() {
        suspendTimer = false;
        idleNotified = false;
        touchActivity();
    }

    public abstract long getTimeout();

    /**
     * The reference is nulled before notify so that the woken worker sees it and leaves its loop.
     */
    private void cancelWorker() {
        if (workerThread != null) {
            workerThread = null;
            synchronized (AppContext.this) {
                AppContext.this.notify();
            }
        }
    }

    /**
     * Removes the first occurrence of the separator and appends one at the end; for example, "a/b"
     * with '/' gives "ab/", and "ab" gives "ab/".
     */
    public static String ensureTrailing(String s, char separator) {
        int sepIndex = s.indexOf(separator);
        if (sepIndex >= 0) {
            s = s.substring(0, sepIndex) + s.substring(sepIndex + 1);
        }
        return s + separator;
    }

    /**
     * Does nothing when MobileClient.display is null, as it is after a push launch.
     */
    public static void setCurrent(Displayable d) {
        if (MobileClient.display != null) {
            MobileClient.display.setCurrent(d);
        }
    }

    public static void setCurrentItem(Item c) {
        if (MobileClient.display != null) {
            MobileClient.display.setCurrentItem(c);
        }
    }

    /**
     * Returns null when a push launch has blocked display use.
     */
    public static Display getDisplayInstance() {
        return MobileClient.getDisplay();
    }

    /**
     * Records the current time and calls refreshState only when no idle notification is in effect.
     */
    public static void touchActivity() {
        if (!idleNotified) {
            lastActivity = System.currentTimeMillis();
            AppContext.engine.refreshState();
        }
    }

    public abstract void refreshState();

    public static long getLastActivity() {
        return lastActivity;
    }

    public abstract void onIdleChanged(boolean notification);

    public abstract String getName();
}
