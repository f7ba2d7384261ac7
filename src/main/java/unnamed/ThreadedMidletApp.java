package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base class for a MIDlet application whose static fields hold the single running app, its MIDlet
 * and its session. Subclasses supply screens, task dispatch and idle hooks, and a low-priority
 * background thread polls for inactivity.
 */
public abstract class ThreadedMidletApp implements Runnable {

	/**
	 * Only blockQuit clears this flag; once it is false, quit returns without doing anything.
	 */
	private boolean running = true;
	public Display display;
	
	public static MIDlet midlet;
	public static ThreadedMidletApp instance;
	/**
	 * Created lazily by startSession and kept afterwards, so a later call resumes this session
	 * instead of replacing it.
	 */
	public static AppSession session;
	
	public Object[] extraData = null;

	// Timer management
    private static Thread run;
    /**
     * Milliseconds, compared against differences of currentTimeMillis; zero turns idle checking
     * off.
     */
    private static long idleLimit;
    /**
     * Set to -1 when the idle period ends, which makes checkIdle skip its checks until resetTimer
     * stores a fresh time.
     */
    private static long lastTick;

    private static boolean idle;

    private static boolean skipUpdates = false;
    /**
     * While true, resetTimer does nothing; checkIdle sets it when the app goes idle.
     */
    private static boolean suspended = false;
    
	public abstract int getScreenMode();
	
	public abstract int getStartState();
	
	public abstract int destroy() throws MIDletStateChangeException;
	
	/**
	 * By default, it is true. Each should decide if it will be false or not.
	 * @return
	 */
	public boolean isPausable() {
		return true;
	}
	
	/**
	 * Starts a new session or resumes an old one, and starts the background thread.
	 * @return true if a new session was created
	 */
	public final synchronized boolean startSession() {
		boolean yes = false;
		
		if(session == null) {
			yes = true;
			session = new AppSession();
		}
		// Runs for new and resumed sessions alike; startThread only creates a thread when none
		// exists, so repeated calls never add threads.
		beginRun();
		
		if(yes) {
			getStartState();
		}
		
		return yes;
	}
	
	/**
	 * The thread starts first so the idle limit is loaded, then the timer is stamped; resetTimer
	 * calls instance.onTimerReset, so instance must already be set.
	 */
	private void beginRun() {
        startThread();
        
        resetTimer();
	}
	
	/**
	 * This is called to notify this app should exit.
	 */
	public final synchronized void quit() {
		if(running == false) return;
		shutdown();
	}
	
	/**
	 * Makes later calls to quit() do nothing.
	 */
	public final synchronized void blockQuit() {
		running = false;
	}
	
	/**
	 * Stops the idle thread first, then destroys the app, activates the session and notifies the
	 * MIDlet; an exception at any step is printed and the remaining steps are skipped.
	 */
	public final void shutdown() {
		try {
        	stopThread();
        	
        	if(instance instanceof MainController) {
        		if(((MainController)instance).mainView != null)
        			((MainController)instance).mainView.beginRun();
        	}
        	
			if(instance != null)
				instance.destroy();
			
			if(session != null)
				session.activate();
			
			if(midlet != null) {
				midlet.notifyDestroyed();
				midlet.notifyDestroyed();
			}
        } catch(MIDletStateChangeException be) {
        	be.printStackTrace();
        } catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void run() {
		try {
			Thread currentThread = Thread.currentThread();
			// A thread left over after stopThread or a restart no longer matches the static field
			// and returns at once; any exception ends the thread silently.
			if (currentThread == run) {
				loop();
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * This method is called whenever a task is being queued.
	 * @param arr
	 * @return
	 */
	public abstract int dispatch(Object[] arr);
	public abstract void tick();
	public abstract void showScreen(Scene s);
	public void showDisplayable(Displayable s) {
		if(display != null) {
			String status = "Setting Current to: " + s;
			display.setCurrent(s);
		}
	}
	
	/**
	 * Each pack method returns an Object array whose element 0 is a Short header code followed by
	 * the payload, e.g. packSignal gives {Short 0, contact}.
	 */
	public static Object[] packSignal(Contact c) {
		Object[] req = new Object[2];
		req[0] = new Short((short) 0);
		req[1] = c;
		return req;
	}
	
	public static Object[] packTask(MenuScreen s) {
		Object[] req = new Object[2];
		req[0] = new Short((short) 16);
		req[1] = s;
		return req;
	}
	
	/**
	 * Seven slots in fixed order; the type and flag are boxed into Short and Boolean because the
	 * array holds only objects.
	 */
	public static Object[] packRecord(short type, String tblName, String rowID, String column, boolean timeSensitive, Object[] extraData, Object[] pairs) {
		Object[] arr = new Object[7];
		arr[0] = new Short(type);
		arr[1] = tblName;
		arr[2] = rowID;
		arr[3] = column;
		arr[4] = new Boolean(timeSensitive);
		arr[5] = extraData;
		arr[6] = pairs;
		
		return arr;
	}
	
	public static Object[] packPing() {
		Object[] arr = new Object[1];
		arr[0] = new Short((short) 2);
		
		return arr;
	}
	
	public static Object[] packBatch(Object[] arr) {
		Object[] arr2 = new Object[2];
		arr2[0] = new Short((short) 11);
		arr2[1] = arr;
		return arr2;
	}
	
	public static Object[] packLink(String tblName, String rowID, boolean doEvent, boolean timeSensitive, Object[] callbackData) {
		Object[] arr = new Object[6];
		arr[0] = new Short((short) 3);
		arr[1] = tblName;
		arr[2] = rowID;
		arr[3] = new Boolean(doEvent);
		arr[4] = new Boolean(timeSensitive);
		arr[5] = callbackData;
		
		return arr;
	}
	
	public static Object[] packQuery(String queryName, String uniqueIdentifier, Object[] callbackData) {
		Object[] arr = new Object[4];
		arr[0] = new Short((short) 13);
		arr[1] = queryName;
		arr[2] = uniqueIdentifier;
		arr[3] = callbackData;
		
		return arr;
	}
	
	public static Object[] packList(Object[] callbackData) {
		Object[] arr = new Object[2];
		arr[0] = new Short((short) 8);
		arr[1] = callbackData;
		
		return arr;
	}
	
	public static Object[] packCall(String methodName, String tag, Object[] callbackData) {
		Object[] arr = new Object[4];
		arr[0] = new Short((short) 9);
		arr[1] = methodName;
		arr[2] = tag;
		arr[3] = callbackData;
		
		return arr;
	}
    
    public abstract Object[] buildRequest(boolean doEvent, String target, String method);

    /**
     * Unlike the other pack methods, this one and packFrame take the header code from the caller.
     */
    public static Object[] packTyped(short header, Object[] body) {
    	Object[] dis = new Object[2];
    	dis[0] = new Short(header);
    	dis[1] = body;
    	return dis;
    }
    
    public static Object[] packClose() {
    	Object[] arr = new Object[1];
    	arr[0] = new Short((short) 5);
    	return arr;
    }
	
    public static Object[] packFrame(short type, Object[] req) {
    	Object[] arr = new Object[2];
    	arr[0] = new Short(type);
    	arr[1] = req;
    	return arr;
    }
    
    /**
     * Header 6, carrying the request array at index 1 and the response array at index 2.
     */
    public static Object[] packPair(Object[] req, Object[] resp) {
    	Object[] arr = new Object[3];
    	arr[0] = new Short((short) 6);
    	arr[1] = req;
    	arr[2] = resp;
    	
    	return arr;
    }
    
    public static Object[] packFlush() {
    	Object[] arr = new Object[1];
    	arr[0] = new Short((short) 7);
    	return arr;
    }

    /**
     * This method is called whenever the idle timer is reset.
     */
    public abstract void onTimerReset();

	/**
	 * Ignored while suspended, so activity during an idle period does not restart the count.
	 */
	public static void resetTimer() {
        if (!suspended) {
            lastTick = System.currentTimeMillis();
            idle = false;

            instance.onTimerReset();
        }
    }

	public static long getLastTick() {
		return lastTick;
	}
	
    public abstract void onIdleChanged(boolean idle);
	
	public abstract long getIdleLimit();
	
	private static void loadIdleLimit() {
		idleLimit = instance.getIdleLimit();
		
		// A negative limit becomes 0, which disables checkIdle because it requires a positive
		// limit.
		if(idleLimit < 0) idleLimit = 0;
		idle = false;
    }

	/**
	 * Starts the background thread that checks for idleness.
	 */
	private void startThread() {
		if (run == null) {
			loadIdleLimit();
			
			run = new Thread(this);
			run.setPriority(Thread.MIN_PRIORITY);
			run.start();
		}
	}

	/**
	 * Stops the background thread and wakes it up so that it can exit.
	 */
	public final void stopThread() {
		// Clearing the field ends the loop condition, and notify wakes the one-second wait so the
		// thread exits without sleeping out the interval.
		if (run != null) {
			run = null;
			 
			synchronized (this) {
		        notify();
			}
		}
	}
	
	/**
	 * The main loop of the background thread: checks for idleness about once a second.
	 */
	public final void loop() {
		while (run != null) {
			checkIdle();

			// wait releases this object's monitor, so synchronized methods such as quit and
			// startSession can run during the pause.
			synchronized (this) {
				try {
					wait(1000);
				} catch (Exception ignored) { }
			}
		}
	}
	
	public static void setSuspended(boolean flag) {
        suspended = flag;
        // Clearing idle here lets the next overrun fire onIdleChanged(true) again.
        if (!suspended) {
            idle = false;
        }
    }

    public final void checkIdle() {
		if(skipUpdates) return;
		
		// Example with a limit of 30000 and lastTick at T: at T+31s the first branch suspends and
		// reports idle; nothing more happens until the elapsed time passes 90000, when the second
		// branch resumes, reports not idle and sets lastTick to -1, stopping checks until the next
		// reset.
		if (idleLimit > 0 && lastTick > 0) {
			long now = System.currentTimeMillis();
			long elapsed = now - lastTick;
			if (elapsed > idleLimit && idle == false) {
				suspended = true;
				onIdleChanged(true);
				idle = true;
			} 
			else if (elapsed > (idleLimit + (60 * 1000)) && idle) {
				suspended = false;
				onIdleChanged(false);
				idle = false;
	            lastTick = -1;
			}
		}
	}

}
