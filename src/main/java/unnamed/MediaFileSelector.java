/*
 * Asks a local message service to let the user pick pictures and passes each result to a listener.
 * sendFileSelect encodes a FileSelect event with a new transaction id, all memory, the picture
 * media type and the multiple-selection flag, then sends it over the inherited connection.
 * handleMessage decodes the reply: it ignores other events and disconnects when the result is not
 * OK. Otherwise readEntries reads each entry into an Item, hands its status, name, id and
 * timestamp to the listener, and then disconnects. All exceptions are swallowed, so a failure
 * produces no callback.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

public final class MediaFileSelector extends LocalServiceClient {
   private boolean multipleSelection = false;
   private Item currentEntry = null;
   private EventListener listener = null;
   private int sourceId = 0;
   private Vector entries = null;

    protected final String getVersionRange() {
        return "1.[0-3]";
    }

    public MediaFileSelector(boolean multiple, EventListener listener, int id) {
        this.listener = listener;
        this.multipleSelection = multiple;
        this.currentEntry = null;
        this.sourceId = id;
    }

    protected final void handleMessage(LocalMessageProtocolMessage msg) {
        try {
            // The decode calls must follow the reply's exact order: event start, name, transaction
            // id, result, then the entry list. A mismatch throws, and the exception is ignored
            // below.
            DataDecoder decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
            decoder.getStart(14);
            String eventName;
            if (!(eventName = decoder.getString(13)).equals("FileSelect")) {
                return;
            }

            decoder.getInteger(2);
            String result;
            if (!(result = decoder.getString(10)).equals("OK")) {
                result.equals("MediaCardUnavailable");
                // A failed result ends the session without calling the listener.
                this.disconnect(true);
                return;
            }

            decoder.getStart(16);
            this.readEntries(decoder);
        } catch (Exception e) {
        }

    }

    public final void sendFileSelect() {
        try {
            DataEncoder encoder;
            (encoder = new DataEncoder("Conv-BEB")).putStart(14, "event");
            encoder.put(13, "name", "FileSelect");
            encoder.put(2, "trans_id", LocalServiceClient.nextDiscoveryId());
            encoder.put(10, "memory", "ALL");
            encoder.put(10, "media_type", "Picture");
            encoder.put(0, "multiple_selection", this.multipleSelection);
            encoder.put(11, "starting_url", "");
            encoder.putEnd(14, "event");
            byte[] data;
            // Send errors are ignored and nothing is retried.
            super.connection.send(data = encoder.getData(), 0, data.length);
        } catch (Exception e) {
        }

    }

    private void readEntries(DataDecoder decoder) {
        this.entries = new Vector();
        boolean finished = false;

        try {
            while(!finished) {
                try {
                    // Running out of entries shows up as an IOException here; that ends the loop
                    // and closes the list.
                    decoder.getStart(14);
                } catch (IOException e) {
                    // no further entry: close the list
                    finished = true;
                    decoder.getEnd(16);
                }

                if (!finished) {
                    this.currentEntry = new Item(this);
                    // The fields must be read in this order: id, name, status, selected flag,
                    // timestamp.
                    this.currentEntry.id = decoder.getString(10);
                    this.currentEntry.name = decoder.getString(11);
                    this.currentEntry.status = decoder.getString(11);
                    this.currentEntry.selected = decoder.getBoolean();
                    this.currentEntry.timestamp = decoder.getInteger(6);
                    decoder.getEnd(14);
                    this.entries.addElement(this.currentEntry);
                }
            }

            // The listener runs only after the whole list has parsed; an exception part-way
            // through means no entries are delivered.
            if (this.entries != null) {
                for(int i = 0; i < this.entries.size(); ++i) {
                    Item entry = (Item)this.entries.elementAt(i);
                    // The listener gets the status before the name; the selected flag is read but
                    // not passed on.
                    this.listener.onEvent(this.sourceId, entry.status, entry.name, entry.id, entry.timestamp);
                }
            }
        } catch (Exception e) {
        }

        // Disconnects whether parsing succeeded or not.
        this.disconnect(true);
    }

    protected final String getServiceName() {
        return "localmsg://nokia.file-ui";
    }
}
