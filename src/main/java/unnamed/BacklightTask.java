/*
 * Delivers incoming messages into a record-backed chat log and dims the backlight after
 * inactivity. processRequest wraps the text into lines and appends them to chatStore under the
 * address. It then updates the '+'-separated listed-address string in config entry 12, refreshes
 * the open chat or list screen, and triggers vibration, lights and sound as config flags allow.
 * Turning the lights on starts a shared static Timer. Its task, on a tick that finds more than 15
 * idle seconds, switches the lights off and cancels both itself and the timer. openStore must run
 * before the chatStore accessors, which use the store without a null check.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public final class BacklightTask extends TimerTask {
    /**
     * The one shared countdown; null means none is running, so the next message creates a new
     * timer.
     */
    private static Timer timer = null; 
    public static RecordKeyValueStore chatStore;

    /**
     * Ticks every 15 seconds and does nothing while idle time is 15 seconds or less. Errors from
     * the Nokia call are swallowed so the cancel steps still run.
     */
    public final void run() {
        if ((App.instance.getIdleSeconds() > 15L)) {
            try {
                DeviceControl.setLights(0, 0);
            } catch (Throwable t) { }
            cancel();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
    }

    public static final void openStore() {
        // Size parameters come from config entries 17 and 18.
        chatStore = new RecordKeyValueStore("CHT", 
                Config.getInt((short) 17), 
                Config.getInt((short) 18), 
                true);
    }    
    
    public static final void closeStore() {
        if (chatStore != null) {
            chatStore.closeStore();
        }
    }
	
	public static final String[] getEntries() {
		return chatStore.getKeys();
	}

	/**
	 * Strips at most one ':' and then at most one '?', in that order: ":?abc" becomes "abc", but
	 * "?:abc" becomes ":abc".
	 */
	public static final String stripPrefix(String source) {
        if (source.startsWith(":")) {
            source = source.substring(1, source.length());
        }
        if (source.startsWith("?")) {
            source = source.substring(1, source.length());
        }
		return source;
	}
	
	public static final String getDisplayName(String address) {
        address = stripPrefix(address);
        return EntryDirectory.displayTitle(address);
	}  
	
	/**
	 * The order of the tests decides the result: "?a/b" yields 5120 because the '?' test comes
	 * before the path test, and a ':' prefix wins over everything.
	 */
	public static final short classifyKind(String text) {
		short result;
        if (hasColonPrefix(text)) {
			result = 243;
        } else if (hasQuestionPrefix(text)) {
			result = 5120;
        } else if (isBlocked(text)) {
			result = 241;
        } else if (isPath(text)) {
			result = 243;
		} else {
		    result = 242;
		}
		return result;
	}
		
	public static final boolean isPath(String text) {
		if (text.indexOf('/') >= 0) {
			return true;
		}
		return false;
	}
	public static final boolean hasColonPrefix(String text) {
        return text.startsWith(":");
    }
		
	public static final boolean hasQuestionPrefix(String text) {
        return text.startsWith("?");
    }
	
	public static final String[] fetchLines(String source) {
		return chatStore.getValues(source);
	}
	
	public static final void addEntry(String source, String data) {
		chatStore.put(source, data);
	}
	
	public static final void removeEntry(String address) {
		chatStore.remove(address);
	}

    /**
     * Kind 2 replaces the entry under "?"+address with the plain address as its value, lists that
     * prefixed key and continues with it. Every other kind logs the text as a chat line.
     */
    public static final boolean processRequest(String address, String text, String displayName, short kind) {
		boolean isCurrentPage = false;
		boolean refocus = false;
		switch (kind) {
			case 2: {
				String publicAddress = "?" + address;
				removeEntry(publicAddress);
				chatStore.put(publicAddress, address);
				setListed(publicAddress, true);
				refocus = true;
				address = publicAddress;
				break;
			}
			default: {
				String title = null;
				String logMsg;
				// A null name produces a prefix from the string table, which includes the title
				// unless flag 113 is on. An empty name logs the bare text, and any other name
				// gives "name:text".
				if (displayName == null) {
					title = EntryDirectory.displayTitle(address);
					String messageStart =  (Config.isEnabled((short) 113)) ? StringTable.getString(103) : 
						StringTable.getString(104) + EntryDirectory.displayTitle(address) + ": ";
					logMsg = messageStart + text;
					
				} else if (displayName.equals("")) {
					logMsg = text;
				} else {
					title = displayName;
					logMsg = displayName + ":" + text;
                }
				// Wrapped to the chat log's font and width so each stored line fits one row of the
				// log.
				String[] msgLines = TextUtils.wrapText(logMsg, MessageLogList.logFont, MessageLogList.contentWidth);
				for (int i = 0; i < msgLines.length; i++) {
					addEntry(address, msgLines[i]);
				}
				// The assignment records whether the open chat screen shows this address. Listing
				// happens only when it does not and the address is not already in the list.
				if (!(isCurrentPage = (App.chatScreen != null && App.chatScreen.address.equals(address)))
						&& !isBlocked(address)) {
					setListed(address, true);
				}
				// The open chat gets the lines directly, and the switch ends before showMessage is
				// called.
				if (isCurrentPage) {
					for (int i = 0; i < msgLines.length; i++) {
						App.chatScreen.setTitleAndItem(address, msgLines[i]);
					}
					break;
				}
				// refocus set here later causes a repaint when the current display is a
				// TitledCanvas.
				if (!App.showMessage(address, title)) {
					refocus = true;
				}
				break;
			}
		}
		// Skipped for the open chat, which was already updated line by line.
		if (!isCurrentPage) {
			if (App.instance.screen != null) {
                App.instance.screen.reloadEntry(address);
            }
			Displayable d;
			if (refocus && (d = App.display.getCurrent()) instanceof TitledCanvas) {
				((TitledCanvas)d).requestRepaint();
			}
		}
		// Vibrates for 1500 ms when flag 129 is on; device errors are ignored.
		if (App.display != null && Config.isEnabled((short) 129)) {
	        try {
	            DeviceControl.startVibra(80, 1500L);
	        } catch (Throwable t) {}
		}
        // Lights go to full on every message, but a timer is created only when none exists, so the
        // first dim check comes 15 seconds after the first message of a burst.
        try {
            DeviceControl.setLights(0, 100);
			if (timer == null) {
				timer = new Timer();
            	timer.scheduleAtFixedRate(new BacklightTask(), 15000L, 15000L);
			}
        } catch (Throwable t) {}
		if (Config.isEnabled((short) 130)) {
			// The alert gets true only for kind 1.
			Config.playAlert(kind == 1);
		}

		// Every path returns true.
		return true;
	}

	/**
	 * Clears config entry 12 before deleting the store, even when no store was opened.
	 */
	public static final synchronized void resetStore() {
        Config.setString((short) 12, null);
        if (chatStore != null) {
        	chatStore.deleteStore();
        }
    }

    /**
     * An empty config string yields false. Otherwise this does a '+'-separated field lookup, and a
     * null address yields true because by then the string is known to be non-empty.
     */
    public static final boolean isBlocked(String address) {
        boolean result;
        String bl;
        if (Config.isEmpty(bl = Config.getString((short) 12))) {
            return false;
        }
        if (address != null) {
            result = (Config.indexOfField(new StringBuffer(bl), address, '+') > -1);
        } else {
            result = !Config.isEmpty(bl);
        }
        return result;
    }

    /**
     * Adds the address when listed is true and it is absent, and removes it when listed is false
     * and it is present. The result is true only if the string changed. With "a+b", setListed("c",
     * true) appends c and returns true, while setListed("a", true) returns false. The buffer can
     * only be null when the string is empty, which the remove branch excludes.
     */
    public static final boolean setListed(String address, boolean listed) {
        boolean result = false;
        String bl = Config.getString((short) 12);
        StringBuffer buffer = null;
        boolean contains = false; 
        if (!Config.isEmpty(bl)) {
            contains = ((Config.indexOfField(buffer = new StringBuffer(bl), address, '+')) >= 0);
        }
        if (listed && !contains) {
            if (buffer == null) {
                buffer = new StringBuffer();
            }
            Config.appendField(buffer, address, false, '+');
            Config.setString((short) 12, buffer.toString());
            result = true;
        } else if (!listed && contains) {
            Config.removeField(buffer, address, '+');
            Config.setString((short) 12, buffer.toString());
            result = true;
        }
        if (buffer != null) {
            buffer.length();
        }
        int count = 0;
        return result;
    }

    /**
     * Copies every chat line of source into the given store under destination. It refuses when
     * destination already exists and alerts on failure or success.
     */
    public static final void addAndReport(String source, String destination, Displayable screen, RecordKeyValueStore address) {
		if (address.contains(destination)) {
			App.showAlert(StringTable.getString(13), AlertType.ERROR, screen);
			return;
		}
        boolean result;
        if (!(result = address.putValues(destination, fetchLines(source)))) {
			App.showAlert(StringTable.getString(14), AlertType.ERROR, screen);
			return;
        }
        App.showAlert(StringTable.getString(68), AlertType.CONFIRMATION, screen);
    }
    
    /**
     * With hiddenTitle true and a non-success address it returns the session's error message. With
     * hiddenTitle false it returns string 18, and otherwise it returns null.
     */
    public static final String describeEntry(boolean hiddenTitle, String address, ParsedDocument source) {
		String result = null;
        if (hiddenTitle && !Config.isSuccessCode(address)) {
			result = App.instance.session.getErrorMessage(address, source.getSecondString(), (short) 999);
        } else if (!hiddenTitle) {
            result = StringTable.getString(18);
        }
        return result;
    }

    /**
     * Instances are created only inside this class, by processRequest, to schedule run.
     */
    private BacklightTask() {
    }
}
