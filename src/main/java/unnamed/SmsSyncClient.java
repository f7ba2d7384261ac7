package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSyncClient implements MessageListener, ScreenHost {
	public static boolean suspended = false;

	private App midlet;
	private WorkerThread outboundWorker;
	private WorkerThread requestWorker;
	// Guards requestWorker between enqueueRequest and the request loop's exit.
	private final Object requestLock = new Object();
	private long lastRequestTime = 0L;

	private WorkerThread smsWorker;
	private WorkerThread socketWorker;
	private DataInputStream socketIn;
	private DataOutputStream socketOut;
	private StreamConnection socketConnection;
	private long lastPingTime = 0L;

	private Vector pendingRequests = null;
	private Vector outboundMessages;

	private MessageConnection smsServerConnection;
	private MessageConnection smsClientConnection;
	private boolean smsListening = false;
	private ReceiveLoop smsListenerTask;

	private static int retryDelayMs = 180000;

	private Connection httpConnection = null;
	private OutputStream httpOut = null;
	private InputStream httpIn = null;

	private int loopCount = 0;
	private int loopIterations = 0;
	private int incomingCount = 0;

	private Connection postConnection = null;
	private InputStream postInput = null;
	private OutputStream postOutput = null;
	private String msisdn = null;
	private String callingLineId = null;

	public SmsSyncClient(App midlet) {
		this.midlet = midlet;
		this.pendingRequests = new Vector(1, 1);
		this.outboundMessages = new Vector(2, 2);
	}

	public final void closeAll() {
		this.closeSmsServer();
		this.closeSocket();
		this.closeHttp();
	}

	public final void clearQueues() {
		this.outboundMessages.removeAllElements();
		this.pendingRequests.removeAllElements();
	}

	public final boolean checkAndConnect() {
		if (this.outboundWorker == null) {
			this.outboundWorker = this.startWorker(1);
		}

		if (!(Config.isSubMode1() && (!this.midlet.session.isConnected() || !Config.isSubMode1()))
				&& !this.openSmsServer()) {
			return false;
		} else {
			this.closeSmsClient();
			if (this.midlet.session.isConnected() && Config.isSubMode2()) {
				this.startSocketWorker();
			}

			return true;
		}
	}

	public final void startWorkers() {
		if (this.midlet.session.isConnected()) {
			if (Config.isSubMode1()) {
				this.startSmsWorker();
			} else if (Config.isSubMode2()) {
				this.startSocketWorker();
			}
		}
	}

	public final void pause() {
		suspended = true;
	}

	public final synchronized void wakeWorkers() {
		if (this.outboundWorker != null) {
			this.outboundWorker.notifyWaiters();
		}

		if (this.requestWorker != null) {
			this.requestWorker.notifyWaiters();
		}
	}

	public final void resumeOutbound() {
		if (suspended) {
			boolean needsStart = false;
			if (this.outboundWorker == null) {
				this.outboundWorker = this.startWorker(1);
			}
		}
	}

	private final WorkerThread startWorker(final int workerType) {
		final WorkerThread worker = new WorkerThread(0) {
			public int mode = 0;
			private final SmsSyncClient owner;

			{
				this.owner = SmsSyncClient.this;
				this.mode = workerType;
			}

			public final void run() {
				try {
					if (this.mode == 1) {
						SmsSyncClient.runOutbound(this.owner);
					} else if (this.mode == 2) {
						SmsSyncClient.runRequests(this.owner);
					} else if (this.mode == 3 && Config.isSubMode2()) {
						SmsSyncClient.runSocket(this.owner);
					} else if (this.mode == 4 && Config.isSubMode1()) {
						SmsSyncClient.runSmsCheck(this.owner);
					}
				} catch (Exception e) {
					;
				}

			}

		};
		// The loops wait on their worker's field, so it is set before the thread can run.
		if (workerType == 1) {
			this.outboundWorker = worker;
		} else if (workerType == 2) {
			this.requestWorker = worker;
		}
		Thread thread;
		(thread = new Thread(worker)).setPriority(1);
        thread.start();
		return worker;
	}

	private final void requestLoop() {
		ParsedDocument response = null;

		while (!this.midlet.canExit()) {
			++this.loopIterations;

			iteration: {
				finished: {
					handled: {
						try {
							if (!this.pendingRequests.isEmpty()) {
								Thread
										.sleep((long) Config
												.getInt((short) 26));
								if (!this.midlet.canExit()) {
									ScreenState requestState = null;
									boolean useHttp = true;
									boolean finished = true;

									try {
										requestState = (ScreenState) this.pendingRequests
												.firstElement();
										this.lastRequestTime = System
												.currentTimeMillis();
										byte[] responseBytes = null;
										if (requestState.flags == 0) {
											requestState.flags = 1;
											requestState.timestamp = this.lastRequestTime;
										}

										this.midlet.session
												.trackRequest(requestState);

										try {
											Object reply = null;
											// the first request of a type 5 screen switches the transport mode from 0 to 1
											if (requestState.screen.type == 5
													&& requestState.count == 0) {
												if (Config
														.getInt((short) 105) == 2
														&& Config
																.getInt((short) 30) == 0) {
													Config
															.setInt(
																	(short) 30,
																	1);
													if (!Config
															.isEnabled((short) 108)) {
														App
																.showAlert(
																		StringTable
																				.getString(42),
																		AlertType.INFO,
																		(Displayable) null);
													}
												}
											}

											// transport mode 0 sends over SMS, any other mode over HTTP
											byte[] encoded;
											if (Config
													.getInt((short) 30) == 0) {
												encoded = requestState.screen
														.encode((short) 0);
												this.sendSms(encoded);
											} else {
												encoded = requestState.screen
														.encode((short) Config
																.getInt((short) 120));
												long startedAt = System
														.currentTimeMillis();

												try {
													responseBytes = this
															.sendHttp(encoded);
												} catch (Throwable error) {
													useHttp = false;
													if (requestState.flags == 3) {
														break handled;
													}

													long finishedAt;
													if ((finishedAt = System
															.currentTimeMillis())
															- startedAt < 3000L) {
														Thread.sleep(15000L);
													}

													finished = this
															.handleRequestError(
																	requestState,
																	error);
												}
											}

											if (useHttp && responseBytes != null
													&& responseBytes.length > 0) {
												try {
													response = ParsedDocument
															.parseDocument(responseBytes);
												} catch (OutOfMemoryError e) {
													;
												} catch (Exception e) {
													;
												}
											}
										} catch (Exception e) {
											if (requestState.latch != null) {
												requestState.latch.openPage(
														false, (ParsedDocument) null,
														requestState.screenId);
											}
										}
									} catch (Exception e) {
										if (requestState.latch != null) {
											requestState.latch.openPage(false,
													(ParsedDocument) null,
													requestState.screenId);
										}
									} finally {
										if (finished) {
											this.pendingRequests
													.removeElement(requestState);
										}

									}

									break handled;
								}
							}
						} catch (Throwable e) {
							this.lastRequestTime = 0L;
							if (response != null) {
								if (Config
										.getInt((short) 105) == 1
										&& Config
												.getInt((short) 105) == 1) {
									try {
										this.midlet.session
												.onMessage(response);
									} catch (Throwable deliverError) {
										this.requestWorker = null;
										return;
									}
								} else {
									this.enqueueOutbound(response);
								}

								response = null;
							}
							break finished;
						}

						this.lastRequestTime = 0L;
						if (response != null) {
							if (Config
									.getInt((short) 105) == 1
									&& Config
											.getInt((short) 105) == 1) {
								try {
									this.midlet.session
											.onMessage(response);
								} catch (Throwable e) {
									this.requestWorker = null;
									return;
								}
							} else {
								this.enqueueOutbound(response);
							}

							response = null;
						}
						break iteration;
					}

					this.lastRequestTime = 0L;
					if (response != null) {
						if (Config.getInt((short) 105) == 1
								&& Config.getInt((short) 105) == 1) {
							try {
								this.midlet.session.onMessage(response);
							} catch (Throwable e) {
								this.requestWorker = null;
								return;
							}
						} else {
							this.enqueueOutbound(response);
						}

						response = null;
					}
				}

				response = null;
			}

			if (this.midlet.canExit()) {
				break;
			}

			if (this.pendingRequests.isEmpty() && this.outboundMessages.isEmpty()) {
				this.midlet.session.onTimer();
			}

			synchronized (this.requestWorker) {
				if (this.pendingRequests.isEmpty()) {
					this.requestWorker.waitFor(0);
				}
			}
		}

		synchronized (this.requestLock) {
			this.requestWorker = null;
			if (!this.pendingRequests.isEmpty() && !this.midlet.canExit()) {
				this.startWorker(2);
			}
		}
	}

	private final boolean handleRequestError(ScreenState state, Throwable throwable)
			throws Exception {
		boolean retry = false;
		if (Config.getInt((short) 105) == 2) {
			if (state.count <= Config.getInt((short) 28)) {
				++state.count;
			} else {
				// too many failures: fall back to transport mode 0
				state.count = 1;
				Config.setInt((short) 30, 0);
				if (!Config.isEnabled((short) 108)) {
					App.showAlert(
							StringTable.getString(48),
							AlertType.INFO, (Displayable) null);
				}
			}
		} else {
			if (throwable.toString().indexOf("ConnectionNotFoundException") != -1) {
				throw new Exception(throwable.toString());
			}

			String errorText = throwable.toString();

			try {
				int code;
				if ((code = Integer.parseInt(errorText.substring(errorText.length() - 3))) >= 300
						&& code <= 505 && code != 302) {
					throw new Exception(throwable.toString());
				}
			} catch (NumberFormatException e) {
				;
			}
		}

		return retry;
	}

	public final void sendSms(byte[] encoded) throws IOException {
		synchronized (this) {
			int port = 3590;
			if (Config.isSubMode1()) {
				port = 3716;
			}

			String address = "sms://"
					+ Config.getString((short) 104) + ":"
					+ port;
			this.smsClientConnection = (MessageConnection) Connector.open(address, 2);
		}

		try {
		short maxLengthWithId = (short) (Config.isEnabled((short) 21) ? 128
				: 140);
		String textString;
		int spaceIndex = (textString = Config.fromBytes(encoded))
				.indexOf(' ', 0);
		if (spaceIndex > 0) {
			int off;
			if (encoded.length <= maxLengthWithId) {
				Message message = null;
				for (off = 0; off <= Config.getInt((short) 23); ++off) {
					if (off > 0) {
						try {
							Thread
									.sleep((long) Config
											.getInt((short) 22));
						} catch (InterruptedException e) {
							;
						}
					}

					try {
						if (Config
								.isEnabled((short) 21)) {
							if (message == null) {
								((BinaryMessage) (message = this.smsClientConnection
										.newMessage("binary")))
										.setPayloadData(encoded);
							}

							this.smsClientConnection
									.send((BinaryMessage) message);
						} else {
							if (message == null) {
								((TextMessage) (message = this.smsClientConnection
										.newMessage("text")))
										.setPayloadText(textString);
							}

							this.smsClientConnection
									.send((TextMessage) message);
						}

						off = Config.getInt((short) 23)
								+ 1;
					} catch (Exception e) {
						;
					}
				}
			} else {
				// too long for one message: send lettered parts "<key><part><last> <chunk>"
				short maxLengthWithoutIdSpace = (short) (Config
						.isEnabled((short) 21) ? maxLengthWithId - 12
						: maxLengthWithId - 10);
				String key = textString.substring(0, spaceIndex);
				String value = textString.substring(spaceIndex + 1);
				Vector values = new Vector();

				int charLength;
				while (value.length() > 0) {
					charLength = value.length();
					short subLength;
					if (charLength > maxLengthWithoutIdSpace) {
						subLength = maxLengthWithoutIdSpace;
					} else {
						subLength = (short) charLength;
					}
					// the limit is in encoded bytes, so multi-byte text gets fewer characters
					while (subLength > 1 && value.substring(0, subLength).getBytes(Config.getEncoding()).length > maxLengthWithoutIdSpace) {
						--subLength;
					}

					values.addElement(value.substring(0, subLength));
					if (charLength == subLength) {
						value = "";
					} else {
						value = value.substring(subLength);
					}
				}

				char last = (char) (97 + values.size() - 1);

				for (int offset = 0; offset < values.size(); ++offset) {
					char current = (char) (97 + offset);
					String idOffset = key + current;
					String body = idOffset + last + " " + values.elementAt(offset);
					Message message = null;

					for (int attempt = 0; attempt <= Config.getInt((short) 23); ++attempt) {
						if (attempt > 0) {
							try {
								Thread
										.sleep((long) Config
												.getInt((short) 22));
							} catch (InterruptedException e) {
								;
							}
						}

						try {
							if (Config
									.isEnabled((short) 21)) {
								if (message == null) {
									((BinaryMessage) (message = this.smsClientConnection
											.newMessage("binary")))
											.setPayloadData(body
													.getBytes(Config
															.getEncoding()));
								}

								this.smsClientConnection
										.send((BinaryMessage) message);
							} else {
								if (message == null) {
									((TextMessage) (message = this.smsClientConnection
											.newMessage("text")))
											.setPayloadText(body);
								}

								this.smsClientConnection
										.send((TextMessage) message);
							}

							attempt = Config
									.getInt((short) 23)
									+ 1;
						} catch (IOException e) {
							;
						}
					}
				}
			}
		}
		} finally {
			this.closeSmsClient();
		}
	}

	private final void outboundLoop() {
		long keepAliveAt = System.currentTimeMillis();

		try {
			boolean running = true;

			while (running) {
				++this.loopCount;
				if (!this.outboundMessages.isEmpty()) {
					Object item = this.outboundMessages.firstElement();
					this.outboundMessages.removeElement(item);
					this.midlet.session.onMessage(item);
				}

				if (this.outboundMessages.isEmpty()
						&& this.pendingRequests.isEmpty()) {
					this.midlet.session.onTimer();
				}

				if (!suspended) {
					this.checkTimeouts();
				}

				if (this.midlet.canExit()) {
					running = false;
				} else {
					if (50000L < Runtime.getRuntime()
							.freeMemory()) {
						EntryDirectory.saveAll();
					}

					int delay = Config.getInt((short) 25);
					if (!this.outboundMessages.isEmpty()) {
						delay = Config.getInt((short) 26);
					}

					this.outboundWorker.waitFor(delay);
					if (this.midlet.canExit()) {
						running = false;
					} else if (suspended && !Config.isPendingSetup()
							&& this.outboundMessages.isEmpty()
							&& this.pendingRequests.isEmpty()) {
						running = false;
					}

					if (running && !suspended) {
						keepAliveAt = this.maybeSendKeepAlive(keepAliveAt);
					}
				}
			}
		} catch (Throwable e) {
			;
		}

		this.outboundWorker = null;
	}

	private final void checkTimeouts() {
		boolean timedOut = false;
		Hashtable pendingTable = this.midlet.session
				.pendingRequests;
		Enumeration pending = pendingTable.elements();
		ScreenState screenState = null;
		long specTime = System.currentTimeMillis();
		int timeoutValueInMillis = Config.getInt((short) 20);

		long duration;
		while (pending.hasMoreElements()) {
			if ((screenState = (ScreenState) pending
					.nextElement()) != null
					&& screenState.timestamp != 0L) {
				duration = specTime - screenState.timestamp;
			} else {
				duration = 0L;
			}

			if (duration > timeoutValueInMillis) {
				timedOut = true;
				break;
			}
		}

		if (!timedOut) {
			if (this.lastRequestTime != 0L
					&& specTime - this.lastRequestTime > timeoutValueInMillis
					&& !this.pendingRequests.isEmpty()) {
				if ((screenState = (ScreenState) this.pendingRequests
						.firstElement()) != null
						&& screenState.timestamp != 0L) {
					duration = specTime - screenState.timestamp;
				} else {
					duration = 0L;
				}

				if (duration > timeoutValueInMillis) {
					timedOut = true;
				} else if (screenState.timestamp == 0L) {
					screenState.timestamp = specTime;
				}
			}
		}

		if (timedOut) {
			screenState.flags = 3;
			pendingTable.remove(screenState.screen.value);
			this.pendingRequests.removeElement(screenState);
			if (screenState.latch != null) {
				screenState.latch.openPage(false, (ParsedDocument) null,
						screenState.screenId);
			}

			if (this.lastRequestTime == screenState.timestamp
					&& !this.pendingRequests.isEmpty()) {
				ScreenState next;
				if ((next = (ScreenState) this.pendingRequests
						.firstElement()).flags == 0) {
					next.timestamp = specTime;
				}
			}
		}

		if (this.lastRequestTime != 0L
				&& specTime - this.lastRequestTime > timeoutValueInMillis) {
			this.closePost();
		}

	}

	private final long maybeSendKeepAlive(long activityTimestamp) {
		if (this.midlet.session.isConnected() && !suspended
				&& Config.getInt((short) 105) == 2) {
			if (Config.getInt((short) 30) == 0
					&& activityTimestamp != 0L
					&& System.currentTimeMillis() - activityTimestamp > (long) retryDelayMs) {
				activityTimestamp = System.currentTimeMillis();
				// back off up to 540000 ms; reset when an "AK" reply arrives
				if (retryDelayMs < 540000) {
					retryDelayMs += 180000;
				}

				this.midlet.session
						.sendRequest(RemoteRequest.ofType5(Config
								.getString((short) 27)), this, 0, true);
			}

			return activityTimestamp;
		} else {
			return activityTimestamp;
		}
	}

	private final void enqueueOutbound(Object message) {
		if (message != null) {
			this.outboundMessages.addElement(message);
			if (this.outboundWorker != null) {
				this.outboundWorker.notifyWaiters();
			}

		}
	}

	public final void enqueueRequest(ScreenState state) {
		if (state != null) {
			synchronized (this.requestLock) {
				this.pendingRequests.addElement(state);
				if (this.requestWorker == null) {
					this.requestWorker = this.startWorker(2);
				} else {
					this.requestWorker.notifyWaiters();
				}
			}
		}
	}

	public final boolean hasPendingType(short typeMarker) {
		Enumeration items = this.pendingRequests.elements();

		ScreenState state;
		do {
			if (!items.hasMoreElements()) {
				return false;
			}
		} while ((state = (ScreenState) items.nextElement()).screen.type != typeMarker);

		return true;
	}

	private final byte[] sendHttp(byte[] payload)
			throws Exception {
		String url = Config
				.getString((short) 103);
		return this.postHttp(payload, url);
	}

	private final void closeHttp() {
		try {
			if (this.httpOut != null) {
				this.httpOut.close();
			}

			if (this.httpIn != null) {
				this.httpIn.close();
			}

			if (this.httpConnection != null) {
				this.httpConnection.close();
			}

			this.httpOut = null;
			this.httpIn = null;
			this.httpConnection = null;
		} catch (Exception e) {
			;
		}

	}

	public static final boolean isAvailable() {
		return true;
	}

	private final byte[] postHttp(byte[] encodedRequest, String url)
			throws Exception {
		try {
			byte[] data;
			try {
				this.postConnection = (HttpConnection) Connector
						.open(url, 3, true);
				((HttpConnection) this.postConnection).setRequestMethod("POST");

				Object body = null;
				String contentType;
				int encoding = Config.getInt((short) 120);
				if (encoding == 0) {
					contentType = "application/vnd.wv.csp.sms";
				} else if (encoding == 1) {
					contentType = "application/vnd.wv.csp.xml";
				} else {
					contentType = "application/vnd.wv.csp.wbxml";
				}

				((HttpConnection) this.postConnection)
						.setRequestProperty("User-Agent",
								"Profile/MIDP-1.0 Configuration/CLDC-1.0");
				((HttpConnection) this.postConnection)
						.setRequestProperty("Content-Language", "en-US");
				((HttpConnection) this.postConnection)
						.setRequestProperty(
								"Content-Type",
								contentType + "; charset=\""
										+ Config.getEncoding() + "\"");
				((HttpConnection) this.postConnection)
						.setRequestProperty("Accept", contentType);
				((HttpConnection) this.postConnection)
						.setRequestProperty("Content-Type", contentType);
				if (this.callingLineId == null) {
					this.callingLineId = Config.getAppProperty(
							"x-up-calling-line-id", "");
				}

				if (!Config.isEmpty(this.callingLineId)) {
					((HttpConnection) this.postConnection)
							.setRequestProperty("x-up-calling-line-id", this.callingLineId);
				}

				if (this.msisdn == null) {
					this.msisdn = Config
							.getAppProperty("MSISDN", "");
				}

				if (!Config.isEmpty(this.msisdn)) {
					((HttpConnection) this.postConnection)
							.setRequestProperty("MSISDN", this.msisdn);
				}

				this.postOutput = ((HttpConnection) this.postConnection)
						.openOutputStream();
				this.postOutput.write(encodedRequest);
				this.postInput = ((HttpConnection) this.postConnection)
						.openInputStream();
				int responseCode = ((HttpConnection) this.postConnection)
						.getResponseCode();
				int length = (int) ((HttpConnection) this.postConnection)
						.getLength();
				if (responseCode != 200) {
					throw new Exception("status : " + responseCode);
				}

				if (length < 0) {
					ByteArrayOutputStream output = new ByteArrayOutputStream();

					for (int b; (b = this.postInput.read()) != -1; output
							.write(b)) {
					}

					data = output.toByteArray();
					return data;
				}

				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] chunk = new byte[Math.min(length, 512)];
				int remaining = length;

				int read;
				while (remaining > 0) {
					read = this.postInput.read(chunk, 0,
							Math.min(chunk.length, remaining));
					if (read == -1) {
						throw new IOException("unexpected end of stream");
					}

					received.write(chunk, 0, read);
					remaining -= read;
				}

				data = received.toByteArray();
				return data;
			} catch (Exception e) {
				throw new Exception(e.toString());
			}
		} finally {
			this.closePost();
		}
	}

	private final void closePost() {
		try {
			if (this.postInput != null && this.httpIn == null) {
				this.postInput.close();
			}

			if (this.postOutput != null && this.httpOut == null) {
				this.postOutput.close();
			}

			if (this.postConnection != null && this.httpConnection == null) {
				this.postConnection.close();
			}

			this.postInput = null;
			this.postOutput = null;
			this.postConnection = null;
		} catch (Exception e) {
			;
		}

	}

	public final boolean openSmsServer() {
		boolean defaultRoute = Config.isDefaultRoute();
		if (this.smsServerConnection == null && defaultRoute) {
			try {
				int port = 3590;
				if (Config.isSubMode1()) {
					port = 3716;
				}

				String address = "sms://:" + port;
				this.smsServerConnection = (MessageConnection) Connector.open(address, 1);
				this.smsServerConnection.setMessageListener(this);
			} catch (Exception e) {
				return false;
			}
		}

		this.smsListening = true;
		return true;
	}

	private final void closeSmsServer() {
		if (this.smsServerConnection != null) {
			try {
				this.smsServerConnection.setMessageListener((MessageListener) null);
				this.smsServerConnection.close();
			} catch (Exception e) {
				;
			}

			this.smsServerConnection = null;
			this.closeSmsClient();
		}

		this.smsListening = false;
		if (this.smsListenerTask != null) {
			this.smsListenerTask.stop();
		}

		this.smsListenerTask = null;
	}

	private final void closeSmsClient() {
		try {
			if (this.smsClientConnection != null) {
				this.smsClientConnection.close();
			}
		} catch (Exception e) {
			;
		}

		this.smsClientConnection = null;
	}

	public final void notifyIncomingMessage(
			MessageConnection messageConnection) {
		++this.incomingCount;
		this.receiveSms();
	}

	private final void receiveSms() {
		try {
			Message message = this.smsServerConnection.receive();
			if (this.midlet.session.isConnected()
					|| this.midlet.session.isLoginPending()) {
				this.enqueueOutbound(message);
			}

			this.resumeOutbound();
		} catch (Exception e) {
			;
		}

	}

	public final void startSmsWorker() {
		if (this.smsWorker == null && Config.isSubMode1()) {
			this.smsWorker = this.startWorker(4);
		}

	}

	private final void checkSmsConnection() {
		if (!Config
				.isEmpty(Config.getString((short) 104))
				&& this.midlet.session.isConnected()) {
			this.openSmsServer();
		}

	}

	public final void startSocketWorker() {
		if (this.socketWorker == null && Config.isSubMode2()) {
			this.socketWorker = this.startWorker(3);
		}

	}

	private final void socketLoop() {
		while (!this.midlet.canExit() && this.midlet.session != null
				&& this.midlet.session.isConnected()
				&& !Config.isEnabled((short) 11)) {
			boolean shouldClose = false;

			try {
				if (this.socketIn == null) {
					this.connectSocket();
					shouldClose = this.socketIn == null;
				}

				if (this.socketIn != null) {
					String poll = null;
					if (!Config.isEmpty(poll = this.readSocketLine(
							this.socketIn, 0, 0))) {
						this.lastPingTime = System.currentTimeMillis();
						this.midlet.session.markPollNeeded();
					}

					long idleDuration = 0L;
					if (this.lastPingTime != 0L) {
						idleDuration = System.currentTimeMillis()
								- this.lastPingTime;
					}

					// after 10 minutes without traffic, check the link with a PING
					if (idleDuration > 600000L) {
						this.lastPingTime = System.currentTimeMillis();
						this.socketOut.write(Config
								.toBytes("PING\r\n"));
						this.socketOut.flush();
						poll = this.readSocketLine(this.socketIn, 8000, 4);
						shouldClose = true;
						if (!Config.isEmpty(poll)
								&& (poll.toUpperCase().indexOf("OK") != -1
										|| poll.toUpperCase().indexOf("PING") != -1)) {
							shouldClose = false;
						}
					}
				}

				if (this.midlet.canExit() || this.midlet.session == null
						|| !this.midlet.session.isConnected()) {
					break;
				}
			} catch (IOException e) {
				shouldClose = true;
			}

			try {
				if (shouldClose) {
					this.midlet.session.markPollNeeded();
					this.closeSocket();
					Thread.sleep(30000L);
				} else {
					long parkTime = (long) this.nextPollDelay();
					Thread.sleep(parkTime);
				}
			} catch (InterruptedException e) {
				;
			}
		}

		this.closeSocket();
		this.socketWorker = null;
	}

	private final int nextPollDelay() {
		return this.midlet.getIdleSeconds() > 300L ? 5000 : 500;
	}

	private final String readSocketLine(DataInputStream
			dataInputStream, int timeout, int minLength)
			throws IOException {
		String response = null;
		// with a timeout, poll four times and stop early once minLength characters arrived
		int loopMax = timeout != 0 ? 4 : 1;

		for (int attempt = 0; attempt < loopMax; ++attempt) {
			byte[] buffer = null;
			String chunk = null;
			int bufferSize;
			if ((bufferSize = dataInputStream.available()) > 0) {
				buffer = new byte[bufferSize];
				dataInputStream.read(buffer, 0, bufferSize);
				chunk = new String(buffer, Config.getEncoding());
			}

			if (response == null) {
				response = chunk;
			} else if (chunk != null) {
				response = response + chunk;
			}

			int delay;
			if (loopMax > 1) {
				if (response != null && response.length() >= minLength) {
					return response;
				}

				try {
					delay = timeout / loopMax;
					Thread.sleep((long) delay);
				} catch (InterruptedException e) {
					;
				}
			}
		}

		return response;
	}

	private final synchronized void connectSocket() {
		this.closeSocket();
		boolean success = true;
		StreamConnection streamConnection = null;
		String url = null;
		String host = Config
				.getString((short) 5);
		String port = Config
				.getString((short) 6);
		if (!Config.isEmpty(host)) {
			url = host;
		}

		if (url != null && !Config.isEmpty(port)) {
			url = url + ":" + port;
		}

		if (url != null) {
			String fullUrl = "socket://" + url;

			try {
				streamConnection = (StreamConnection) Connector
						.open(fullUrl, 3);
				this.socketConnection = streamConnection;
				this.socketOut = ((OutputConnection) streamConnection)
						.openDataOutputStream();
				String init = "HELO "
						+ this.midlet.session.getLocalId();
				this.socketOut.write(Config.toBytes(init
						+ "\r\n"));
				this.socketOut.flush();
				this.socketIn = ((InputConnection) streamConnection)
						.openDataInputStream();
				String response;
				if (!Config.isEmpty(response = this
						.readSocketLine(this.socketIn, 8000, 4))
						&& (response.toUpperCase().indexOf("OK") != -1
								|| response.toUpperCase().indexOf("HELO") != -1)) {
					success = false;
					this.lastPingTime = System.currentTimeMillis();
				}
			} catch (IOException e) {
				;
			}
		}

		// "success" stays true when the handshake failed, so the streams are closed
		if (success) {
			this.closeSocket();
		}

	}

	public final synchronized void closeSocket() {
		try {
			if (this.socketIn != null) {
				this.socketIn.close();
				this.socketIn = null;
			}
		} catch (IOException e) {
			;
		}

		try {
			if (this.socketOut != null) {
				this.socketOut.close();
				this.socketOut = null;
			}
		} catch (IOException e) {
			;
		}

		try {
			if (this.socketConnection != null) {
				this.socketConnection.close();
			}
		} catch (IOException e) {
			;
		}
		this.socketConnection = null;
	}

	public final void openPage(boolean success, ParsedDocument topic, int id) {
		if (success && topic != null && topic.getTypeCode().equals("AK")) {
			retryDelayMs = 180000;
			this.midlet.session.openPage(success, topic, 0);
		}

	}

	public final void dismiss() {
	}

	public final Displayable getDisplay() {
		return null;
	}

	public final void handleResult(String item, int externalId, int groupId,
			boolean confirm) {
	}

	public final boolean isCommandEnabled(Command command) {
		return false;
	}

	public static final void runOutbound(SmsSyncClient client) {
		client.outboundLoop();
	}

	public static final void runRequests(SmsSyncClient client) {
		client.requestLoop();
	}

	public static final void runSocket(SmsSyncClient client) {
		client.socketLoop();
	}

	public static final void runSmsCheck(SmsSyncClient client) {
		client.checkSmsConnection();
	}

	public static final boolean isSmsListening(SmsSyncClient client) {
		return client.smsListening;
	}

	public static final void runReceive(SmsSyncClient client) {
		client.receiveSms();
	}
}
