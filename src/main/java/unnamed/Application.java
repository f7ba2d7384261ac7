/*
 * Abstract base for MIDlet screens. Subclasses render, prepare, destroy and dispatch, while static
 * fields hold the hosting MIDlet, the active screen and a session context. The static helpers
 * build Object[] argument arrays for dispatch. Slot 0 is a Short code choosing the transition, and
 * the later slots carry that transition's data.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base class for midlets to allow for simple state transitions between screens.
 */

public abstract class Application implements Runnable {
	
	public static MIDlet midlet;
	public static Application current;
	public static SessionContext shutdown;
	
	public abstract int getMode();
	
	public abstract int render();
	public abstract int destroy() throws MIDletStateChangeException;
	public abstract int prepare();
	/**
	 * Synchronized on this instance, so a render here cannot overlap a quit on the same object.
	 */
	public final synchronized void refresh() {
		render();
	}
	
	public final synchronized void quit() {
		// Prepares the static current screen, which need not be this instance.
		current.prepare();
		exit();
	}
	
	public static void exit() {
		
		// Needs midlet, current and shutdown set beforehand. Only MIDletStateChangeException is
		// caught, so if destroy throws it, shutdown.close and notifyDestroyed are skipped.
		try {
			// Stop the threads gracefully.
			if (current instanceof App) {
				((App) current).mainView.stop();
			}
			current.destroy();
			shutdown.close();
			
			// Close the screen.
			midlet.notifyDestroyed();
			midlet.notifyDestroyed();
			
		} catch (MIDletStateChangeException e) { e.printStackTrace(); }
	}
	
	public void run() {
		try {
			Thread.currentThread();
		} catch (Exception e) {}
		
		Object app = null;
	}

	
    /**
     * Switches to the screen described by the arguments.
     * @param types session instructions.
     */
	public abstract int dispatch(Object[] types);
	public abstract void onEvent();
	public abstract int count();
	
	/** Creates session arguments. */
	public static Object[] screenArgs(EventHandler handler) {
	    Object[] types = new Object[2]; 
	    // Code 0 with the handler in slot 1.
	    types[0] = new Short((short) 0);
	    types[1] = handler;
	    return types;
	}
	public static Object[] recordArgs(short network, String name, String nick, String password, boolean exists, Object[] success, Object[] exception) {
	    Object[] types = new Object[7]; 
	    // Unlike the other helpers, slot 0 takes the caller's network value. success and exception
	    // are nested argument arrays.
	    types[0] = new Short(network);
	    types[1] = name;
	    types[2] = nick;
	    types[3] = password;
	    types[4] = new Boolean(exists);
	    types[5] = success;
	    types[6] = exception;
	    return types;
	}
	
	public static Object[] backArgs() {
	    Object[] types = new Object[1]; 
	    // Code 2 with no payload.
	    types[0] = new Short((short) 2);
	    return types;
	}
	public static Object[] messageArgs(String title, String item, boolean staticItem, Object[] returnScreen) {
	    Object[] types = new Object[5]; 
	    // Code 3. returnScreen is itself an argument array.
	    types[0] = new Short((short) 3);
	    types[1] = title;
	    types[2] = item;
	    types[3] = new Boolean(staticItem);
	    types[4] = returnScreen;
	    return types;
	}
	public static Object[] resultArgs() {
	    Object[] types = new Object[1]; 
	    // Code 5 with no payload.
	    types[0] = new Short((short) 5);
	    return types;
	}
	
}
