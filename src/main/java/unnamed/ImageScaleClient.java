/*
 * Sends scale requests for an image file to a local image-processing service as binary-encoded
 * events and reports outcomes to a StatusListener. Replies arrive asynchronously through
 * handleMessage, which decodes them and forwards status, transaction id and output path,
 * withholding in-progress replies.
 */
package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

// Image scaling client using the local image-processing service
public final class ImageScaleClient extends LocalServiceClient {
	private StatusListener listener;

	public ImageScaleClient(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Accepted service versions, a pattern matching 1.0 through 1.3.
	 */
	protected final String getVersionRange() {
		return "1.[0-3]";
	}

	// Returns ID of scale request
	public final int sendScaleRequest(String img, int hres, int vres, String include, int transaction) {
		// Always requests scaling; include is passed through as the aspect field.
		return sendScale(img, true, hres, vres, 0, include, transaction);
	}

	// Sends a scale event and returns its transaction id
	private int sendScale(String img, boolean scaleOrCrop, int hres, int vres, int aspect, String include, int transaction) {
		try {
			// limits is nested inside event, and each putStart needs a matching putEnd with the
			// same tag before getData.
			DataEncoder encoder = new DataEncoder("Conv-BEB");
			encoder.putStart(14, "event");
			encoder.put(13, "name", "Scale");

			encoder.put(2, "trans_id", transaction);
			encoder.put(11, "filename", img);

			encoder.putStart(15, "limits");
			encoder.put(5, "max_vres", vres);
			encoder.put(5, "max_hres", hres);
			encoder.putEnd(15, "limits");

			encoder.put(10, "aspect", include);
			encoder.put(2, "quality", 70L);

			encoder.putEnd(14, "event");
			byte data[] = encoder.getData();
			connection.send(data, 0, data.length);
		}
		catch(Exception exception) { listener.onStatus(3, transaction, ""); }
		// An encoding or send failure is reported to the listener as status 3, and the caller
		// still receives the transaction id.
		return transaction;
	}

	protected final void handleMessage(LocalMessageProtocolMessage message) {
		String path = "";
		// 0 = complete, 1 = still processing, 3 = error, 4 = unexpected response
		int status = 0;
		int transaction = -1;
		try {
			// A reply that is not Scale becomes status 4 with transaction -1; Complete carries the
			// output filename as path, and any decode failure becomes status 3.
			DataDecoder decoder = new DataDecoder("Conv-BEB", message.getData(), 0, message.getLength());
			decoder.getStart(14);
			String resp = decoder.getString(13);
			if (resp.equals("Scale")) {
				transaction = (int)decoder.getInteger(2);
				String respStatus = decoder.getString(10);
				if (respStatus.equals("Complete")) {
					path = decoder.getString(11);
				}
				else if (respStatus.equals("Processing") || respStatus.equals("Queued")) {
					status = 1;
				}
				else status = 3;
			}
			else status = 4;
		}
		catch(Exception exception) { status = 3; }
		// Send non-processing status
		if (status != 1) {
			listener.onStatus(status, transaction, path);
		}
	}

	protected final String getServiceName() {
		return "localmsg://nokia.image-processing";
	}
}
