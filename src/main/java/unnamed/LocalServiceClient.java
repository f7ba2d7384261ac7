package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.codec.DataType;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

import javax.microedition.io.Connector;

public abstract class LocalServiceClient {
	protected LocalMessageProtocolConnection connection;
	private Object lock = new Object();
	private ReceiverThread receiver;
	private static int itemId;
	public boolean lookupNeeded = true;
	protected boolean connected = false;
	protected String protocolVersion = null;
	protected String lastStatus = null;

	// Protocol defines.
	protected static final String PROTOCOL_NAME = "Conv-BEB";
	protected static final String HANDSHAKE_SUCCESS_STATUS = "OK";

	protected abstract String getServiceName();

	protected abstract void handleMessage(LocalMessageProtocolMessage msg);

	protected abstract String getVersionRange();

	// int result
	// 2 = protocol version read
	// 3 = error message or exception
	// 4 = not a Common event
	protected final int parseResponse(LocalMessageProtocolMessage msg) {
		int process = 2;

		try {

			DataDecoder decoder = new DataDecoder(PROTOCOL_NAME, msg.getData(),
					0, msg.getLength());
			decoder.getStart(14);
			String protocolName = decoder.getString(13);

			if (protocolName.equals("Common")) {
				String protocolMessage = decoder.getName();
				if (protocolMessage.equals("message")) {
					decoder.getStart(14);
					String messageName = decoder
							.getString(13);
					if (messageName.equals("ProtocolVersion")) {
						protocolVersion = decoder.getString(10);
					} else if (messageName.equals("Error")) {
						process = 3;
						decoder.getString(10);
					}
					decoder.getEnd(14);
				}
			} else {
				process = 4;
			}
		} catch (Exception e) {
			process = 3;
		}
		return process;
	}

	protected LocalServiceClient() {

	}

	public final boolean isAvailable() {
		try {
			String serviceName;

			if (!lookupNeeded) {
				serviceName = "localmsg://nokia.sa.service-registry";
			} else {
				serviceName = getServiceName();
				if (!serviceName.startsWith("localmsg://")) {
					serviceName = "localmsg://" + serviceName;
				}
			}
			connection = (LocalMessageProtocolConnection) Connector
					.open(serviceName);
			synchronized (lock) {
				receiver = new ReceiverThread(this, connection, this);
				lock.wait();
			}
		} catch (Exception e) {
		}
		return connected;
	}

	public final void disconnect(boolean p_doStop) {
		if (connection != null) {
			try {
				connection.close();
				connection = null;
			} catch (Exception e) {
			}
		}

		if (receiver != null && p_doStop) {
			receiver.stop();
			receiver = null;
		}
		connected = false;
	}

	public final boolean isConnected() {
		return connected;
	}

	protected final void sendDiscovery() {
		try {
			DataEncoder encoder = new DataEncoder(PROTOCOL_NAME);
			encoder.putStart(14, "event");
			encoder.put(13, "name", "Discovery");
			encoder.put(2, "discovery_id", nextDiscoveryId());
			encoder.put(0, "notify_support", false);
			encoder.putStart(15, "service_filter");
			encoder.put(10, "service", getServiceName());
			encoder.putEnd(15, "service_filter");
			encoder.putEnd(14, "event");
			byte[] packetData = encoder.getData();
			connection.send(packetData, 0, packetData.length);
		} catch (Exception e) {
		}
	}

	protected final void handleEvent(LocalMessageProtocolMessage msg) {
		try {
			DataDecoder decoder = new DataDecoder(PROTOCOL_NAME, msg.getData(), 0,
					msg.getLength());
			decoder.getStart(14);
			String eventName = decoder.getString(13);
			eventName = eventName.toLowerCase();

			decoder.getInteger(2);
			decoder.getString(10);

			boolean eof = false;

			// Start of list
			decoder.getStart(16);

			// Read list items until the decoder has no more
			while (!eof) {

				try {
					decoder.getStart(14);

					decoder.getString(10);
					this.lastStatus = decoder.getString(12);

					decoder.getString(10);
					decoder.getString(11);

					decoder.getString(10);
					decoder.getByteArray();

					// End of one item in the list
					decoder.getEnd(14);

					lookupNeeded = true;

				} catch (IOException e) {
					eof = true;
				}
			}

			decoder.getEnd(16);
			decoder.getEnd(14);
		} catch (Exception e) {
		}
	}

	public static int nextDiscoveryId() {
		return itemId++;
	}

	static void sendVersion(LocalServiceClient client,
			String versionRange) {
		DataEncoder encoder = new DataEncoder(PROTOCOL_NAME);
		encoder.putStart(14, "event");
		encoder.put(13, "name", "Common");
		encoder.putStart(14, "message");
		encoder.put(13, "name", "ProtocolVersion");
		encoder.put(10, "version", versionRange);
		encoder.putEnd(14, "message");
		encoder.putEnd(14, "event");
		byte[] packetData = encoder.getData();
		client.connection.send(packetData, 0, packetData.length);
	}

	static Object getLock(LocalServiceClient client) {
		return client.lock;
	}

	/**
	 * Skips one value of the given type
	 * 
	 * @param p_decoder
	 *            The data decoder created beforehand
	 */
	public static void skipValue(DataDecoder p_decoder, int p_type) throws IOException {
		if (DataType.getTypeGroup(p_type) == 3) {
			p_decoder.getString(p_type);
		} else if (DataType.getTypeGroup(p_type) == 1) {
			p_decoder.getInteger(p_type);
		} else if (DataType.getTypeGroup(p_type) == 2) {
			p_decoder.getFloat(p_type);
		} else if (p_type == 0) {
			p_decoder.getBoolean();
		} else if (DataType.getTypeGroup(p_type) == 4) {
			p_decoder.getStart(p_type);
			if (p_type == 16) {
				boolean eof = false;

				int count = 0;
				p_type = p_decoder.getType();

				while (eof == false && count < 30) {
					try {

						skipValue(p_decoder, p_type);

						count++;
					} catch (IOException tE) {
						eof = true;
						p_decoder.getEnd(16);
					}
				}
			} else {
				p_decoder.getEnd(p_type);
			}
		} else {
			throw new IOException();
		}
	}

}
