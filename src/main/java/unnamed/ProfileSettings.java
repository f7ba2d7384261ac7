/*
 * Reads the phone profile reported by a local platform service over the LocalServiceClient
 * connection, encoding requests and decoding replies in Conv-BEB with DataEncoder and DataDecoder.
 * loadProfiles sends getprofiles and blocks on replyLock until parseProfiles, reached through
 * handleMessage, records the flagged index. It then sends readprofile for that index and waits
 * again for parseProfileSettings, which stores ring volume and vibration and reports them to the
 * StateListener. A change notification starts a ConnectionWorker when no load is running. The last
 * constructed instance is kept as a static singleton.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public final class ProfileSettings extends LocalServiceClient {
    private byte ringVolume = (byte) 0;
    private boolean ringingEnabled = false;
    private boolean vibrationEnabled = false;
    private byte profileIndex = (byte) 0;
    private StateListener listener = null;
    private static ProfileSettings instance;
    private Object replyLock = new Object();
    /**
     * True while loadProfiles runs; it stops a second call from overlapping and keeps change
     * notifications from starting another worker meanwhile.
     */
    private boolean fetching = false;

    public ProfileSettings(StateListener stateListener) {
        this.listener = stateListener;
        // lastStatus doubles as the service name returned by getServiceName.
        this.lastStatus = "profile";
        this.lookupNeeded = false;
        instance = this;
    }

    public static ProfileSettings getInstance() {
        return instance;
    }

    protected final String getServiceName() {
        return this.lastStatus;
    }

    protected final String getVersionRange() {
        return "1.0";
    }

    public final void loadProfiles() {
        if (!isConnected()) {
            return;
        }
        if (!this.fetching) {
            this.fetching = true;
            try {
                // Ask for the profile list and wait up to 5 s until the active profile index is known
                synchronized (this.replyLock) {
                // The request is sent while replyLock is held, so parseProfiles cannot notify
                // before wait has started and released the lock; if no reply comes or the send
                // throws, the wait just runs out after 5 s.
                if (isConnected()) {
                    try {
                        DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
                        dataEncoder.putStart(14, "event");
                        dataEncoder.put(13, "name", "getprofiles");
                        dataEncoder.put(5, "trans_id", nextDiscoveryId());
                        dataEncoder.putEnd(14, "event");
                        byte[] data = dataEncoder.getData();
                        this.connection.send(data, 0, data.length);
                    } catch (Exception e) {
                    }
                }
                    this.replyLock.wait(5000);
                }
                // Only a positive index leads to readprofile; while profileIndex is still at its
                // initial 0, the second request is skipped.
                if (this.profileIndex > (byte) 0) {
                    // Copied first so the request uses one value even if a reply updates the field
                    // meanwhile.
                    byte profile = this.profileIndex;
                    synchronized (this.replyLock) {
                    if (isConnected()) {
                        try {
                            DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
                            dataEncoder.putStart(14, "event");
                            dataEncoder.put(13, "name", "readprofile");
                            dataEncoder.put(5, "trans_id", nextDiscoveryId());
                            dataEncoder.put(2, "profile_index", profile);
                            dataEncoder.putEnd(14, "event");
                            byte[] data = dataEncoder.getData();
                            this.connection.send(data, 0, data.length);
                        } catch (Exception e) {
                        }
                    }
                        this.replyLock.wait(5000);
                    }
                }
            } catch (Exception e2) {
            }
            // Reset even when a wait was interrupted, because the outer catch swallows the
            // exception before this line.
            this.fetching = false;
        }
    }

    /**
     * Sends enabled as the subscribe flag; encoding or send errors are ignored and nothing waits
     * for a reply.
     */
    public final void subscribe(boolean enabled) {
        if (!isConnected()) {
            return;
        }
        try {
            DataEncoder dataEncoder = new DataEncoder("Conv-BEB");
            dataEncoder.putStart(14, "event");
            dataEncoder.put(13, "name", "subscribeforprofilechange");
            dataEncoder.put(5, "trans_id", nextDiscoveryId());
            dataEncoder.put(0, "subscribe", enabled);
            dataEncoder.putEnd(14, "event");
            byte[] data = dataEncoder.getData();
            this.connection.send(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized on this, so replies are decoded one at a time; the event name is matched in
     * lower case.
     */
    protected final synchronized void handleMessage(LocalMessageProtocolMessage localMessageProtocolMessage) {
        try {
            DataDecoder dataDecoder = new DataDecoder("Conv-BEB", localMessageProtocolMessage.getData(), 0, localMessageProtocolMessage.getLength());
            dataDecoder.getStart(14);
            String name = dataDecoder.getString(13);
            String lowerName = name.toLowerCase();
            if (MiscUtil.matchesText(lowerName, "getprofiles")) {
                parseProfiles(dataDecoder);
            } else if (MiscUtil.matchesText(lowerName, "readprofile")) {
                parseProfileSettings(dataDecoder);
            } else if (MiscUtil.matchesText(lowerName, "profchangednotification")) {
                dataDecoder.getEnd(14);
                // A notification that arrives while fetching is true is dropped, not queued.
                if (!this.fetching) {
                    new ConnectionWorker(this).start();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the reply's transaction id and a string, then a list of lists whose entries are an
     * integer index, a string and a boolean; an entry with a true flag sets profileIndex and wakes
     * loadProfiles.
     */
    private void parseProfiles(DataDecoder dataDecoder) {
        try {
            dataDecoder.getInteger(5);
            dataDecoder.getString(10);
            dataDecoder.getStart(15);
            while (dataDecoder.listHasMoreItems()) {
                dataDecoder.getStart(15);
                while (dataDecoder.listHasMoreItems()) {
                    byte index = (byte) ((int) dataDecoder.getInteger(2));
                    dataDecoder.getString(11);
                    if (dataDecoder.getBoolean()) {
                        // If several entries are flagged, the last one is kept, though
                        // loadProfiles may already have woken on the first.
                        this.profileIndex = index;
                        synchronized (this.replyLock) {
                            this.replyLock.notifyAll();
                        }
                    }
                }
                dataDecoder.getEnd(15);
            }
            dataDecoder.getEnd(15);
            dataDecoder.getEnd(14);
        } catch (Exception e) {
        }
    }

    /**
     * Walks a list of named values, reading ringing_tone_volume and vibration_enabled and skipping
     * each other entry by its type, so the decoder stays aligned for the next name.
     */
    private void parseProfileSettings(DataDecoder dataDecoder) {
        try {
            dataDecoder.getInteger(5);
            dataDecoder.getString(10);
            dataDecoder.getStart(15);
            while (dataDecoder.listHasMoreItems()) {
                boolean handled;
                String name = dataDecoder.getName();
                int type = dataDecoder.getType();
                if (MiscUtil.isNullOrEmpty(name)) {
                    handled = false;
                } else {
                    String lowerName = name.toLowerCase();
                    if (!lowerName.equals("vibration_enabled")) {
                        if (lowerName.equals("ringing_tone_volume")) {
                            this.ringVolume = (byte) ((int) dataDecoder.getInteger(2));
                            // Ringing counts as enabled for any non-zero volume: volume 0 gives
                            // false and 3 gives true.
                            this.ringingEnabled = this.ringVolume != (byte) 0;
                            handled = true;
                        } else {
                            handled = false;
                        }
                    } else {
                        this.vibrationEnabled = dataDecoder.getBoolean();
                        handled = true;
                    }
                }
                if (!handled) {
                    LocalServiceClient.skipValue(dataDecoder, type);
                }
            }
            dataDecoder.getEnd(15);
            dataDecoder.getEnd(14);
            // Wakes loadProfiles from its second wait once the settings are stored.
            synchronized (this.replyLock) {
                this.replyLock.notifyAll();
            }
            if (this.listener != null) {
                // Index 7 is reported as true to onChanged and every other index, including 0, as
                // false.
                this.listener.onChanged((byte) 7 == this.profileIndex);
                this.listener.onChangedWithFlag(this.ringingEnabled, this.vibrationEnabled);
            }
        } catch (Exception e) {
        }
    }
}
