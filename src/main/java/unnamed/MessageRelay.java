/*
 * Keeps gateway socket links and SMS ports open for the application and reports traffic arriving
 * on them through AppContext.onError. connect either hands the request to a shared PushHandler or
 * calls dispatch. dispatch builds MessageThread entries of type 10 (socket) or 12 (SMS) and keeps
 * them in the entries vector. keepAliveLoop serves a socket entry with a HELO greeting and a PING
 * every ten idle minutes. pollEntry reads an SMS entry's connection and passes the text through
 * handleMessage. disconnect closes matching entries, signals every entry and drops the vector,
 * which dispatch rebuilds on the next call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class MessageRelay implements MessageListener {

	// Pairs of short and long method names, one pair per bearer bit.
	private static String[] transportNames = { "ST", "STCP", "SS", "SSMS" };	
    
	/**
	 * keepAliveLoop runs only while this monitor reports the entry's text as reachable, and it
	 * stops at once if the field is null.
	 */
	ImSessionManager monitor;
	/**
	 * One timestamp for the whole relay, shared by every socket entry; zero means no traffic yet,
	 * so no ping is due.
	 */
	private long lastActivityTime = 0L;
	private AppContext app;
	private Vector entries;
	private int flags;
	/**
	 * Static, so one handler is shared by all relays; once created it is never replaced.
	 */
	private static PushHandler pushHandler;
	/**
	 * Set by the first dispatch and never cleared.
	 */
	private static boolean initialized = false;
	
	public MessageRelay(AppContext app, ImSessionManager monitor) {
		Object lock = new Object();
		this.app = app;
		this.monitor = monitor;
		this.entries = new Vector();
	}

	/**
	 * Examples: bitmask 3 with false gives "ST,SS"; bitmask 3 with true gives STCP and SSMS, each
	 * wrapped in its own SupportedCIRMethod element.
	 */
	public static String buildMethodList(int bitmask, boolean supportedCirMethod) {
		StringBuffer sb = new StringBuffer();
		int offset = supportedCirMethod ? 1 : 0;
		int bit = 1;
		// The loop runs twice, testing bit 1 and then bit 2, so higher bits such as 8 add nothing.
		for (int i = 0; i < transportNames.length; i += 2) {
			if ((bitmask & bit) != 0) {
				if (supportedCirMethod) {
					sb.append("<SupportedCIRMethod>")
							.append(transportNames[i + offset])
							.append("</SupportedCIRMethod>");
				} else {
					if (sb.length() > 0)
						sb.append(',');
					sb.append(transportNames[i + offset]);
				}
			}
			bit <<= 1;
		}
		return sb.toString();
	}

	/**
	 * A PushHandler is built only when bit 2 or 8 is set and none exists yet; if it reports itself
	 * available it takes over and dispatch is skipped. Every other path calls dispatch.
	 */
	public final synchronized boolean connect(int bearers, String user,
			String person, String session, int number) {
		// With SMS bearers set, the push handler is tried first.
		if ((bearers & 2) != 0 || (bearers & 8) != 0) {
			if (pushHandler == null) {
				boolean available;
				if (available = (pushHandler = new PushHandler(app)).isAvailable()) {
					pushHandler.start(this, bearers, user, person, session, number);
					return true;
				}
				return dispatch(bearers, user, person, session, number);
			}
			if (initialized) {
				return dispatch(bearers, user, person, session, number);
			}
		}
		return dispatch(bearers, user, person, session, number);
	}

	/**
	 * Bit 1 adds a socket entry and bit 2 or 8 opens an SMS port; when both run, the SMS result
	 * overwrites the socket result.
	 */
	public final boolean dispatch(int flags, String token, String selfAddress, String selfName, int port) {
		initialized = true;
		this.flags = flags;
		boolean success = true;
		// disconnect sets the vector to null, so a later dispatch starts from an empty list.
		if (this.entries == null) {
			this.entries = new Vector();
		}
		if (this.flags != 0) {
			// Bearer-specific connection handling.
			if ((this.flags & 1) != 0) {
				success = registerEntry(token, selfAddress, selfName, port);
			} 
			if (((this.flags & 2) != 0) || ((this.flags & 8) != 0)) {
				success = openSmsPort(token, selfAddress, selfName, port);
			}
		}
		return success;
	}

	/**
	 * With bit 1 set, entries that match the recipient, or that have a nonzero sendCount (opening
	 * or reading), are closed. Every entry is signalled either way.
	 */
	public final synchronized void disconnect(int bearers, String recipient, int port) {
		MessageThread mainThread = null;
		if (entries != null) {
			// Walks backwards because closeEntry removes elements, and that would shift later
			// indices.
			for (int i = entries.size() - 1; i >= 0; i--) {
				mainThread = (MessageThread) entries.elementAt(i);
				// if we locate a matching or active entry...
				if (((bearers & 1) != 0)
						&& ((mainThread.recipient.equals(recipient)) || 
								(mainThread.sendCount != 0))) {
					closeEntry(mainThread);
				}
				mainThread.signal();
			}
		}
		entries = null;
	}



	/**
	 * Only target and extra reach the application, as the two arguments of onError.
	 */
	private void deliver(String payload, String target, String extra) {
		this.app.onError(target, extra);
	}

	/**
	 * Registers a socket entry for the given client unless one is already registered.
	 */
	private synchronized boolean registerEntry(String selfAddress,
			String selfName, String gatewayHost, int port402) {
		MessageThread mainThread = null;
		// Only type-10 entries are checked, and a duplicate counts as success.
		for (int i = 0; i < entries.size(); i++) {
			mainThread = (MessageThread) entries.elementAt(i);
			// if already registered for the app...
			if ((mainThread.delay == 10)
					&& (mainThread.recipient.equals(selfAddress))) {
				return true;
			}
		}
		// set up for the app...
		mainThread = createEntry(10, selfAddress, selfName, gatewayHost, port402,
				true);
		// The worker was already started by createEntry, and this method always returns true.
		entries.addElement(mainThread);
		return true;
	}

	/**
	 * Opens the socket connection to the gateway and sends the HELO greeting.
	 */
	private synchronized void openSocket(MessageThread mainThread) {
		// Drops any old streams and takes the entry out of the vector; only a successful open puts
		// it back.
		closeEntry(mainThread);
		boolean failed = true;
		// In socket entries the retries field holds the port and address holds the gateway host,
		// as set by createEntry.
		String port = Integer.toString(mainThread.retries);
		String gateway = null;
		String gatewayHost = mainThread.address;
		if (!ChatTextUtil.isEmpty(gatewayHost)) {
			gateway = gatewayHost;
		}
		if ((gateway != null) && (!ChatTextUtil.isEmpty(port))) {
			gateway = gateway + ":" + port;
		}
		if (gateway != null) {
			String url = "socket://" + gateway;
			StreamConnection c = null;
			try {
				// Mode 3 is Connector.READ_WRITE, needed to send HELO and read the reply.
				c = (StreamConnection) Connector.open(url,
						3);
				mainThread.output = c.openDataOutputStream();
				final String HELO = "HELO " + mainThread.recipient + "\r\n";
				mainThread.output.write(HELO.getBytes());
				mainThread.output.flush();
				mainThread.input = c.openDataInputStream();
				// Waits up to 20 seconds for at least 4 characters; an answer containing OK or
				// HELO, in any case, counts as success.
				String reply = readAvailable(mainThread.input, 20000, 4);
				if (!ChatTextUtil.isEmpty(reply)) {
					reply = reply.toUpperCase();
					if ((reply.indexOf("OK") != -1)
							|| (reply.indexOf("HELO") != -1)) {
						failed = false;
						this.lastActivityTime = System.currentTimeMillis();
					}
				}
			} catch (IOException e) {
				failed = true;
			} finally {
				// Only a failed open is closed here; closing a good one would end its streams on
				// this platform, and closeEntry closes those.
				if (failed && c != null) {
					try {
						c.close();
					} catch (IOException e) {
					}
				}
			}
		}
		if (failed) {
			closeEntry(mainThread);
		} else {
			this.entries.addElement(mainThread);
		}
	}

	final void keepAliveLoop(MessageThread mainThread) {
		// Ends as soon as the monitor no longer reaches the entry's text.
		while ((this.monitor != null) && (this.monitor.isReachable(mainThread.text))) {
			String data = null;
			boolean retry = false;
			try {
				if (mainThread.input == null) {
					mainThread.sendCount = 1;
					openSocket(mainThread);
					// A failed open leaves input null, so the loop takes the 30-second retry path.
					retry = mainThread.input == null;
				}
				if (mainThread.input != null) {
					mainThread.sendCount = 2;
					// A wait of 0 makes readAvailable take one pass with no sleep, so this poll
					// never blocks.
					data = readAvailable(mainThread.input, 0, 0);
					if (!ChatTextUtil.isEmpty(data)) {
						deliver(data, mainThread.recipient, mainThread.text);
						this.lastActivityTime = System.currentTimeMillis();
					}
					long elapsed = 0L;
					if (this.lastActivityTime != 0L) {
						elapsed = System.currentTimeMillis() - this.lastActivityTime;
					}
					// Ping the gateway after ten minutes without traffic.
					if (elapsed > 600000L) {
						this.lastActivityTime = System.currentTimeMillis();
						final String PING = "PING\r\n";
						mainThread.output.write(PING.getBytes());
						mainThread.output.flush();
						retry = true;
						data = readAvailable(mainThread.input, 20000, 4);
						if (!ChatTextUtil.isEmpty(data)) {
							data = data.toUpperCase();
							if ((data.indexOf("OK") != -1)
									|| (data.indexOf("PING") != -1)
									|| (data.indexOf("WVCI") != -1)) {
								retry = false;
							} 
						
						}
					}
				}
				// Checked again so the loop does not sleep once the monitor has gone.
				if (this.monitor == null
						|| (!this.monitor.isReachable(mainThread.text))) {
					break;
				}
			} catch (IOException e) {
				retry = true;
			}
			try {
				if (retry) {
					// Connection lost: notify the application, drop the
					// connection and retry later.
					this.app.onError(mainThread.recipient, mainThread.text);
					closeEntry(mainThread);
					Thread.sleep(30000);
				} else {
					// Polls every 5 seconds when AppContext.getLastActivity() exceeds 300,
					// otherwise every half second.
					Thread.sleep(AppContext.getLastActivity() > 300L ? 5000 : 500);
				}
			} catch (InterruptedException e) {
			}
		}
		// Releases the streams once the loop has ended.
		closeEntry(mainThread);
	}

	/**
	 * Each stream is closed in its own try, so a failure on input still lets output close.
	 */
	private synchronized void closeEntry(MessageThread mainThread) {
		try {
			if (mainThread.input != null) {
				mainThread.input.close();
				mainThread.input = null;
			}
		} catch (IOException e) {
		}
		try {
			if (mainThread.output != null) {
				mainThread.output.close();
				mainThread.output = null;
			}
		} catch (IOException e) {
		}
		// Zero marks the entry idle, so disconnect's sendCount test no longer matches it.
		mainThread.sendCount = 0;
		if (this.entries != null) {
			this.entries.removeElement(mainThread);
		}
	}

	private static String readAvailable(DataInputStream s, int maxWait,
			int minLength) throws IOException {
		String response = null;
		String data = null;
		// Example: maxWait 20000 gives four passes with a 5000 ms sleep after each pass that falls
		// short of minLength, up to 20 seconds in all. It returns null if nothing arrived.
		int retries = maxWait != 0 ? 4 : 1;
		for (int i = 0; i < retries; i++) {
			// Reset each pass so a pass with nothing available adds nothing to earlier bytes.
			data = null;
			int length = 0;
			if ((length = s.available()) > 0) {
				byte[] bytes = new byte[length];
				length = s.read(bytes, 0, length);
				data = new String(bytes, ChatTextUtil.getEncoding());
				bytes = null;
			}
			if (response == null) {
				response = data;
			} else if (data != null) {
				response = response + data;
			}
			if (retries > 1) {
				if ((response != null) && (response.length() >= minLength)) {
					break;
				}
				try {
					Thread.sleep(maxWait / retries);
				} catch (InterruptedException e) {
				}
			}
		}
		return response;
	}


	/**
	 * At most one type-12 entry per port; a repeat call returns true without opening anything.
	 */
	private boolean openSmsPort(String recipient, String profile, String host,
			int port) {
		boolean success = true;
		MessageThread mainThread = null;
		for (int i = 0; i < this.entries.size(); i++) {
			mainThread = (MessageThread) this.entries.elementAt(i);
			if ((mainThread.delay == 12) && (mainThread.retries == port)) {
				return true;
			}
		}
		mainThread = null;
		try {
			String name = "sms://:" + Integer.toString(port);
			// Mode 1 is Connector.READ; an address with no host opens a server connection that
			// receives on the port.
			MessageConnection connection = (MessageConnection) Connector.open(
					name, 1);
			connection.setMessageListener(this);
			// The worker is not started here, so it starts only after the connection below is
			// attached.
			mainThread = createEntry(12, recipient,
					profile, host, port, false);
			mainThread.connection = connection;
			mainThread.startWorker();
			this.entries.addElement(mainThread);
		} catch (Exception e) {
			success = false;
			if ((mainThread != null) && (this.entries != null)) {
				this.entries.removeElement(mainThread);
			}
		}
		return success;
	}

	/**
	 * Counts notifications only; nothing in this class reads it.
	 */
	int messageCount;
	public final void notifyIncomingMessage(MessageConnection messageConnection) {
		messageCount++;
		// A local copy, so a concurrent disconnect that nulls the field cannot break the loop part
		// way.
		Vector list = this.entries;
		for (int i = 0; list != null && i < list.size(); i++) {
			MessageThread mainThread = (MessageThread) list.elementAt(i);
			if (mainThread.delay == 12) {
				// Wake the SMS entry so it reads the new message.
				mainThread.notifyWaiters();
			}
		}
	}

	/**
	 * receive blocks until a message arrives. Text and binary payloads are decoded, and any other
	 * type or any exception gives null.
	 */
	public static String receiveText(MessageConnection connection) {
		String retVal = null;
		try {
			Message message = connection.receive();
			if (message == null) {
				return null;
			}
			if ((message instanceof TextMessage)) {
				retVal = ((TextMessage) message).getPayloadText();
			} else if ((message instanceof BinaryMessage)) {
				BinaryMessage binaryMessage = (BinaryMessage) message;
				byte[] bytes = binaryMessage.getPayloadData();
				retVal = ChatTextUtil.fromBytes(bytes);
			}
		} catch (Exception e) {
		}
		return retVal;
	}

	/**
	 * Decodes like receiveText but always passes the result on.
	 */
	public final void pollEntry(MessageThread messageThread) {
		String message = null;
		try {
			Message data = messageThread.connection.receive();
			if (data == null) {
				return;
			}
			if ((data instanceof TextMessage)) {
				message = ((TextMessage) data).getPayloadText();
			} else if ((data instanceof BinaryMessage)) {
				BinaryMessage binaryMessage = (BinaryMessage) data;
				byte[] bytes = binaryMessage.getPayloadData();
				message = ChatTextUtil.fromBytes(bytes);
			}
		} catch (Exception e) {
		} finally {
			// Runs even after a null message or an exception; handleMessage then ignores the null
			// text.
			handleMessage(message, messageThread.recipient);
		}
	}

	/**
	 * Takes the first network name found in the text as the notice, and uses setting 0 when none
	 * matches. The target is setting 151 looked up for that notice.
	 */
	public final void handleMessage(String msg, String recipient) {
		if (msg != null) {
			String notice = null;
			for (int i = 0; i < NetworkConfig.networkNames.length; i++) {
				if (msg.indexOf(NetworkConfig.networkNames[i]) != -1) {
					notice = NetworkConfig.networkNames[i];
					break;
				}
			}
			if (notice == null) {
				notice = NetworkConfig.getStringSetting((short) 0);
			}
			deliver(msg,
					NetworkConfig.getStringSettingFor((short) 151, notice),
					notice);
		}
	}


	/**
	 * Type 10 marks a socket entry and 12 an SMS entry; host is stored in text and selfAddress in
	 * address.
	 */
	private MessageThread createEntry(int type, String recipient, String host,
			String selfAddress, int port, boolean waitForCompletion) {
		MessageThread mainThread = new MessageThread(this, type);
		mainThread.recipient = recipient;
		mainThread.text = host;
		mainThread.address = selfAddress;
		mainThread.retries = port;
		mainThread.worker = new Thread(mainThread);
		// Priority 1 is Thread.MIN_PRIORITY.
		mainThread.worker.setPriority(1);
		if (waitForCompletion) {
			mainThread.startWorker();
		}
		return mainThread;
	}

}
