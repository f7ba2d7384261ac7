/*
 * Handler of SMS CIR messages on the MIDP push registry.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.MessageConnection;

import com.oz.mobile.libraries.application.AppContext;

/**
 * SMS CIR through the MIDP push registry. The relay's start registers the CIR SMS port so that a
 * message on it can launch the MIDlet, and listens on it while the MIDlet runs; start(port) runs
 * on a push launch and reads the waiting messages. Each message names the network that has news.
 */
public final class PushHandler implements Runnable
{
	private static final String MIDLET_CLASS = "com.oz.mobile.libraries.application.MobileClient";

	private final AppContext engine;
	/** Null on a push launch, when the engine itself is told about each message. */
	private MessageRelay relay;
	private String user;
	private int port;

	public PushHandler(AppContext engine)
	{
		this.engine = engine;
	}

	/**
	 * True when the phone has both the push registry and the messaging API, so that the SMS port
	 * can be left to the push registry instead of the relay's own listener.
	 */
	public final boolean isAvailable()
	{
		try
		{
			Class.forName("javax.microedition.io.PushRegistry");
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable e)
		{
			return false;
		}
	}

	/**
	 * Push launch: reads the messages waiting on the port in the background.
	 */
	public final void start(int port)
	{
		this.port = port;
		startListener();
	}

	/**
	 * Registers the port for push launches unless it already is, then listens on it and passes
	 * every message to the relay for user.
	 */
	public final void start(MessageRelay relay, int bearers, String user, String person, String session, int port)
	{
		this.relay = relay;
		this.user = user;
		this.port = port;
		String url = "sms://:" + port;
		try
		{
			if (PushRegistry.getMIDlet(url) == null)
			{
				PushRegistry.registerConnection(url, MIDLET_CLASS, "*");
			}
		} catch (Exception e)
		{
			// Without the registration the port is still read while the MIDlet runs.
		}
		startListener();
	}

	private void startListener()
	{
		Thread thread = new Thread(this);
		thread.setPriority(1);
		thread.start();
	}

	/**
	 * Reads messages until receiving fails. A phone without SMS fails at open, which ends the
	 * thread quietly.
	 */
	public final void run()
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection) Connector.open("sms://:" + port, Connector.READ);
			while (true)
			{
				String text = MessageRelay.receiveText(connection);
				// receiveText gives null when receiving failed, e.g. on a closed connection.
				if (text == null)
				{
					break;
				}
				if (relay != null)
				{
					relay.handleMessage(text, user);
				} else
				{
					// The text names the network; the engine marks it and alerts once.
					engine.hasRecord(text);
				}
			}
		} catch (Exception e)
		{
		} finally
		{
			if (connection != null)
			{
				try
				{
					connection.close();
				} catch (IOException e)
				{
				}
			}
		}
	}
}
