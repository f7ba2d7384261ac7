/*
 * Describes one protocol message by a numeric code plus loosely typed argument arrays, and turns
 * batches of them into bytes. The constructor stores the arguments and fixes a message id, taken
 * from the first field for codes 0 and 0x16 or otherwise drawn from a persistent counter.
 * encodeAll picks a RequestEncoder for the protocol number, calls the builder method that matches
 * each message's code with arguments read from fixed positions in the arrays, and passes the
 * per-message byte arrays to the encoder's firstPayload. Each code therefore needs its own shape
 * of fields, intFields, flagFields, objectFields and extras.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class MessageEncoder extends PacketEncoder {

    private short code;
    private String messageId;
    private String payload;
    private String[] fields;
    private int[] intFields;
    private boolean[] flagFields;
    private Object[] objectFields;
    private Vector extras;

    private MessageEncoder() {
    }

    public MessageEncoder(short code, String[] fields, int[] intFields, boolean[] flagFields,
                          Object[] objectFields, String payload) {
        this(code, fields, intFields, flagFields, objectFields, payload, null);
    }

    public MessageEncoder(short code, String[] fields, int[] intFields, boolean[] flagFields,
                          Object[] objectFields, String payload, Vector extras) {
        this.code = code;
        this.fields = fields;
        this.intFields = intFields;
        this.flagFields = flagFields;
        this.objectFields = objectFields;
        this.payload = payload;
        this.extras = extras;
        boolean hasId;
        // Only codes 0 and 0x16 (22) may carry their own id in fields[0]; every other code gets a
        // generated one.
        if (this.code != 0 && this.code != 0x16) {
            hasId = false;
        } else {
            hasId = true;
        }
        // For those two codes an empty first field, or no fields at all, also falls back to
        // generateId.
        if (hasId && fields != null && fields.length > 0 && fields[0].length() > 0) {
            messageId = fields[0];
        } else {
            messageId = generateId();
        }
    }

    public final short getCode() {
        return code;
    }

    public final String getMessageId() {
        return messageId;
    }

    public final String[] getFields() {
        return fields;
    }

    public final String getPayload() {
        return payload;
    }

    /**
     * Returns null for a null or empty array, and for any protocol other than 0, 1 or 2, because
     * encoder then stays null or is set to null.
     */
    public static byte[] encodeAll(MessageEncoder[] messages, short protocol) {
        if (messages == null || messages.length == 0) {
            return null;
        }

        byte[][] results = new byte[messages.length][];
        RequestEncoder encoder = null;

        // Walks the messages from last to first and builds a new encoder for each one, so the
        // encoder used in the final firstPayload call is the one built for messages[0].
        for (int i = messages.length - 1; i >= 0; i--) {
            MessageEncoder msg = messages[i];
            if (protocol == 0) {
                encoder = new WvRequestBuilder(msg.messageId, msg.payload);
            }
            if (protocol == 1) {
                encoder = new WvRequestBuilder2(msg.messageId, msg.payload);
            }
            if (protocol == 2) {
                encoder = new ProtocolMessageBuilder(msg.messageId, msg.payload);
            }
            if (protocol == 5) {
                encoder = null;
            }

            if (encoder == null) {
                return null;
            }

            // Arguments are read by fixed position; for code 9 the builder gets fields[0],
            // fields[1], intFields[0], fields[2], intFields[1] in that order. Codes with no case,
            // such as 23 to 27, leave results[i] null.
            switch (msg.code) {
                case 0:
                    results[i] = encoder.encodeKey(msg.fields[0]);
                    break;

                case 1:
                    results[i] = encoder.buildSubmitRequest(msg.fields[0], msg.fields[1],
                            msg.fields[2], (String[]) msg.objectFields[0], msg.fields[3],
                            msg.fields[4], msg.extras);
                    break;

                case 2:
                    results[i] = encoder.buildToggleRequest(msg.flagFields[0]);
                    break;

                case 3:
                    results[i] = encoder.buildFlagRequest(msg.fields[0], msg.flagFields[0]);
                    break;

                case 4:
                    results[i] = encoder.buildDeleteRequest();
                    break;

                case 5:
                    results[i] = encoder.buildFetchRequest(msg.fields[0]);
                    break;

                case 6:
                    results[i] = encoder.buildReplaceRequest(msg.fields[0]);
                    break;

                case 7:
                    results[i] = encoder.buildSyncRequest();
                    break;

                case 8:
                    results[i] = encoder.buildBatchRequest(msg.extras);
                    break;

                case 9:
                    results[i] = encoder.buildRangeRequest(msg.fields[0], msg.fields[1],
                            msg.intFields[0], msg.fields[2], msg.intFields[1]);
                    break;

                case 10:
                    results[i] = encoder.buildLookupRequest(msg.fields[0]);
                    break;

                case 11:
                    results[i] = encoder.buildRegisterRequest(msg.fields[0], msg.fields[1],
                            msg.fields[2], (String[]) msg.objectFields[0], msg.fields[3]);
                    break;

                case 12:
                    results[i] = encoder.buildPostRequest(msg.fields[0], msg.fields[1],
                            msg.fields[2], msg.flagFields[0]);
                    break;

                case 13:
                    results[i] = encoder.buildAddRequest2(msg.fields[0], msg.fields[1],
                            msg.fields[2], msg.fields[3], msg.extras);
                    break;

                case 14:
                    results[i] = encoder.buildInfoRequest(msg.fields[0]);
                    break;

                case 15:
                    results[i] = encoder.buildCreateRequest(msg.fields[0], msg.fields[1],
                            msg.fields[2], msg.fields[3], msg.flagFields[1], msg.flagFields[2],
                            msg.flagFields[3]);
                    break;

                case 16:
                    results[i] = encoder
                            .buildMergeRequest(msg.fields[0], (String[]) msg.objectFields[0]);
                    break;

                case 17:
                    results[i] = encoder.buildBatchRequest2(msg.fields[0],
                            (String[]) msg.objectFields[0]);
                    break;

                case 18:
                    results[i] = encoder.buildMergeRequest(msg.fields[0],
                            (String[]) msg.objectFields[0], msg.extras);
                    break;

                case 19:
                    results[i] = encoder.buildRegisterRequest2(msg.fields[0], msg.fields[1],
                            msg.fields[2], msg.fields[3], msg.fields[4]);
                    break;

                case 20:
                    results[i] = encoder.buildStatusRequest();
                    break;

                case 21:
                    results[i] = encoder.buildOptionRequest(msg.flagFields[0], msg.flagFields[1],
                            msg.fields[0]);
                    break;

                case 22:
                    results[i] = encoder.buildPairRequest(msg.fields[0], msg.fields[1]);
                    break;

                case 28:
                    results[i] = encoder.buildQueryRequest(msg.fields[0]);
                    break;

                case 29:
                    results[i] = encoder.buildSendRequest(msg.fields[0], msg.fields[1],
                            (String[]) msg.objectFields[0]);
                    break;

                // Code 32 contributes an empty array rather than null.
                case 32:
                    results[i] = new byte[0];
            }
        }
        // The whole results array goes to one call; the encoder decides what comes back.
        return encoder.firstPayload(results);
    }

    /**
     * Static and synchronized, so reading, updating and storing setting 150 happen as one step
     * across all instances. A stored value of 1 to 998 is incremented, 999 or more wraps to 1, and
     * zero or less seeds a fresh value from Random.
     */
    private static synchronized String generateId() {
        int counter = NetworkConfig.getIntSetting((short) 150);
        if (counter <= 0) {
            Random random = new Random();
            counter = random.nextInt();
            // Large random values are cut to their last three decimal digits, then values over 500
            // are lowered by 500: 123456789 gives 789, then 289; -4567 gives 567, then 67.
            if (counter >= 1000 || counter <= -1000) {
                String counterStr = Integer.toString(counter);
                counterStr = counterStr.substring(counterStr.length() - 3);
                counter = Integer.parseInt(counterStr);
                if (counter > 500) {
                    counter -= 500;
                }
            }
        } else if (counter >= 999) {
            counter = 1;
        } else {
            counter++;
        }
        // Stored before returning, so the next call continues from this id.
        NetworkConfig.setIntSetting((short) 150, counter);
        return Integer.toString(counter);
    }
}
