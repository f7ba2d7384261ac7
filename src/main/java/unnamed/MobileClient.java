/*
 * Runs the client's life cycle. startClient creates the shared Scheduler and starts a low-priority
 * main thread and one timer thread; both run run, which keeps the timer thread in a once-a-second
 * idle check. destroyClient, reached from requestPause or pauseApp, stops that loop, closes the
 * ImController session, calls initialize, shuts the scheduler down and tells the MIDlet it is
 * destroyed. Idle tracking lives in static fields shared by every instance: startIdleTimer records
 * activity, and checkIdle reports going idle and, a minute later, coming back. The static builders
 * pack messages as Object arrays whose slot 0 holds a Short type code.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class MobileClient implements Runnable {
    private static Thread mainThread;
    private static boolean started = false;
    /**
     * Cleared by pauseApp; once false, requestPause only logs.
     */
    private boolean active;
    public Display display;
    public static MIDlet midlet;
    public static MobileClient instance;
    public static Scheduler controller;
    public Object[] pendingArgs;
    private static Thread timerThread;
    /**
     * Milliseconds without activity before the client counts as idle, read from currentTime when
     * the timer thread is created; 0 turns idle checks off.
     */
    private static long idleTimeout;
    /**
     * Time of the last startIdleTimer call; set to -1 when checkIdle reports the client back from
     * idle, which halts checks until the next call.
     */
    private static long lastActivity;
    private static boolean idleFlag;
    private static boolean disabled;
    /**
     * Set while idle; startIdleTimer does nothing while it holds.
     */
    private static boolean suspended;

    public MobileClient() {
        this.active = true;
        this.pendingArgs = null;
    }

    public abstract int getMinimumVersion();

    public abstract int getMaximumVersion();

    public abstract int initialize() throws MIDletStateChangeException;

    public boolean allowsRestart() {
        return true;
    }

    public String getName() {
        return "";
    }

    /**
     * Returns true when a new main thread was started: on the first call ever, or after
     * destroyClient cleared the scheduler. The timer thread starts only if none is running, and
     * the idle timer is restarted on every call.
     */
    public final synchronized boolean startClient() {
        boolean start;
        if ((start = controller == null)) {
            MobileClient.controller = new Scheduler();
        }
        if (!started) {
            start = true;
        }
        this.startTimers(start);
        if (start) {
            this.getMaximumVersion();
        }
        return start;
    }

    private void startTimers(boolean flag) {
        if (flag) {
            started = true;
            mainThread = new Thread(this);
            mainThread.setPriority(1);
            mainThread.start();
        }
        this.startTimerThread();
        startIdleTimer();
    }

    /**
     * Tears down only while active; after pauseApp has cleared active, the call just logs.
     */
    public final synchronized void requestPause() {
        Log.log("OZI_AppControllerIntf.bgfg_requestPauseClient()");
        if (!this.active) {
            Log.log("OZI_AppControllerIntf.bgfg_requestResumeClient() - already in Background");
            return;
        }
        this.destroyClient();
    }

    public final synchronized void pauseApp() {
        try {
            Log.log("OZI_AppControllerIntf.internal_pauseApp()");
            this.active = false;
            this.destroyClient();
        } catch (Exception e) {
            Log.logError("Exception in internal_pauseApp(): ", e);
        }
    }

    public static synchronized void resumeApp() {
        Log.log("OZI_AppControllerIntf.internal_resumeApp()");
    }

    /**
     * stopTimer comes first so the idle loop ends before the rest is torn down. A
     * MIDletStateChangeException from initialize skips the remaining steps, leaving controller,
     * instance and midlet set.
     */
    public final void destroyClient() {
        try {
            this.stopTimer();
            if (mainThread != null) {
                mainThread = null;
            }
            if (instance instanceof ImController
                    && ((ImController) instance).session != null) {
                ((ImController) instance).session.close();
            }
            if (instance != null) {
                instance.initialize();
            }
            if (controller != null) {
                controller.shutdown();
            }
            instance = null;
            controller = null;
            if (midlet != null) {
                midlet.notifyDestroyed();
                midlet = null;
            }
        } catch (MIDletStateChangeException e) {
            ((Throwable) e).printStackTrace();
        }
    }

    /**
     * Both threads enter here. The timer thread stays in runTimerLoop until stopTimer clears
     * timerThread, then returns because it is not the main thread. The main thread sleeps 1 ms and
     * clears mainThread. Exceptions are logged, not rethrown.
     */
    public void run() {
        Thread thread;
        try {
            if ((thread = Thread.currentThread()) == timerThread) {
                this.runTimerLoop();
            }
            if (thread != mainThread) {
                return;
            }
            Thread.sleep(1);
            mainThread = null;
        } catch (Exception e) {
            Log.logError("MobileClient.run()", e);
        }
    }

    public abstract int dispatch(Object[] message);

    public abstract void onMessage(String sender, String text);

    public abstract void showScreen(Screen screen);

    /**
     * Does nothing until display is set.
     */
    public void setCurrent(Displayable displayable) {
        if (this.display != null) {
            Log.log(new StringBuffer().append("Setting Current to: ").append(displayable).toString());
            this.display.setCurrent(displayable);
        }
    }

    /**
     * Every builder puts the type code in slot 0 and the arguments after it in parameter order,
     * boxing booleans as Boolean.
     */
    public static Object[] newScreenMessage(PromptListener listener) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short((short) 0);
        arr[1] = listener;
        return arr;
    }

    public static Object[] newFormMessage(ChatScreen2 screen) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short((short) 16);
        arr[1] = screen;
        return arr;
    }

    /**
     * Eight slots: code, three strings, a boxed flag, then three arrays.
     */
    public static Object[] newMessage(short type, String first, String second,
            String third, boolean flag, Object[] data1, Object[] data2,
            Object[] data3) {
        Object[] arr;
        (arr = new Object[8])[0] = new Short(type);
        arr[1] = first;
        arr[2] = second;
        arr[3] = third;
        arr[4] = new Boolean(flag);
        arr[5] = data1;
        arr[6] = data2;
        arr[7] = data3;
        return arr;
    }

    public static Object[] newCode2Message() {
        Object[] arr;
        (arr = new Object[1])[0] = new Short((short) 2);
        return arr;
    }

    public static Object[] newCode20Message() {
        Object[] arr;
        (arr = new Object[1])[0] = new Short((short) 20);
        return arr;
    }

    public static Object[] newCode11Message(Object[] data) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short((short) 11);
        arr[1] = data;
        return arr;
    }

    public static Object[] newLoginMessage(String first, String second, boolean flag1,
            boolean flag2, boolean flag3, Object[] data) {
        Object[] arr;
        (arr = new Object[7])[0] = new Short((short) 3);
        arr[1] = first;
        arr[2] = second;
        arr[3] = new Boolean(flag1);
        arr[4] = new Boolean(flag2);
        arr[5] = new Boolean(flag3);
        arr[6] = data;
        return arr;
    }

    public static Object[] newRequestMessage(String first, String second,
            Object[] data) {
        Object[] arr;
        (arr = new Object[4])[0] = new Short((short) 13);
        arr[1] = first;
        arr[2] = second;
        arr[3] = data;
        return arr;
    }

    public static Object[] newCode8Message(Object[] data) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short((short) 8);
        arr[1] = data;
        return arr;
    }

    public static Object[] newCode9Message(String first, String second, Object[] data) {
        Object[] arr;
        (arr = new Object[4])[0] = new Short((short) 9);
        arr[1] = first;
        arr[2] = second;
        arr[3] = data;
        return arr;
    }

    public abstract Object[] queryAccount(boolean flag, String first, String second);

    public static Object[] newShortMessage(short type, Object[] data) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short(type);
        arr[1] = data;
        return arr;
    }

    public static Object[] newBoolMessage(boolean flag) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short((short) 5);
        arr[1] = new Boolean(flag);
        return arr;
    }

    public static Object[] newShortArrayMessage(short type, Object[] data) {
        Object[] arr;
        (arr = new Object[2])[0] = new Short(type);
        arr[1] = data;
        return arr;
    }

    public static Object[] newSyncMessage(Object[] data1, Object[] data2,
            boolean flag, String text) {
        Object[] arr;
        (arr = new Object[5])[0] = new Short((short) 6);
        arr[1] = data1;
        arr[2] = data2;
        arr[3] = new Boolean(flag);
        arr[4] = text;
        return arr;
    }

    public static Object[] newCode7Message() {
        Object[] arr;
        (arr = new Object[1])[0] = new Short((short) 7);
        return arr;
    }

    public abstract void onStart();

    /**
     * Needs instance set, since it calls instance.onStart. While suspended the activity time is
     * not refreshed, so an idle period runs on until checkIdle ends it.
     */
    public static void startIdleTimer() {
        if (!suspended) {
            lastActivity = System.currentTimeMillis();
            idleFlag = false;
            MobileClient.instance.onStart();
        }
    }

    public static long getLastActivity() {
        return lastActivity;
    }

    public abstract void onIdleChanged(boolean idle);

    public abstract long currentTime();

    /**
     * Called only when the timer thread is created; a negative value from currentTime is clamped
     * to 0, which turns checkIdle off.
     */
    private static void stopIdleTimer() {
        idleTimeout = MobileClient.instance
                .currentTime();
        if (idleTimeout < 0l) {
            idleTimeout = 0l;
        }
        idleFlag = false;
    }

    private void startTimerThread() {
        if (timerThread == null) {
            stopIdleTimer();
            timerThread = new Thread(this);
            timerThread.setPriority(1);
            timerThread.start();
        }
    }

    /**
     * Clearing timerThread ends runTimerLoop's loop, and notify wakes its one-second wait so it
     * exits at once instead of up to a second later.
     */
    public final void stopTimer() {
        if (timerThread != null) {
            timerThread = null;
            synchronized (this) {
                this.notify();
            }
        }
    }

    /**
     * The wait needs the monitor of this, which is why it sits in a synchronized block; stopTimer
     * notifies on the same object.
     */
    public final void runTimerLoop() {
        while (timerThread != null) {
            this.checkIdle();
            synchronized (this) {
                try {
                    this.wait(1000l);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clearing suspension also clears idleFlag, so checkIdle can report idle again once the limit
     * passes.
     */
    public static void setSuspended(boolean value) {
        suspended = value;
        if (!suspended) {
            idleFlag = false;
        }
    }

    /**
     * Example with idleTimeout 300000 and activity at time t: the first check after t+300000 sets
     * suspended and reports idle; the first after t+360000 sees idleFlag, reports active, and sets
     * lastActivity to -1, halting checks until startIdleTimer runs. Checks come once a second, so
     * each report can lag by up to a second.
     */
    public final void checkIdle() {
        if (disabled) {
            return;
        }
        long currentTime;
        long timeSinceActivity;
        if (idleTimeout > 0l && lastActivity > 0l) {
            if (((timeSinceActivity = (currentTime = System.currentTimeMillis())
                    - lastActivity) > idleTimeout) && !idleFlag) {
                suspended = true;
                this.onIdleChanged(true);
                idleFlag = true;
            } else if (timeSinceActivity > idleTimeout + 60000l && idleFlag) {
                suspended = false;
                this.onIdleChanged(false);
                idleFlag = false;
                lastActivity = -1l;
            }
        }
    }

    public abstract void handleChar(char c);

    public abstract String getText();

    /**
     * Moves the first occurrence of separator to the end, or appends one if absent: "a,b,c" with
     * ',' gives "ab,c,", and "abc" gives "abc,". Later occurrences stay in place. A null text
     * throws NullPointerException.
     */
    public static String appendSeparator(String text, char separator) {
        int index;
        String result = text;
        if ((index = text.indexOf(separator)) >= 0) {
            result = new StringBuffer().append(text.substring(0, index)).append(
                    text.substring(index + 1)).toString();
        }
        String withSeparator;
        return withSeparator = new StringBuffer().append(result).append(separator).toString();
    }
}
