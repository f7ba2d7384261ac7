/*
 * Mutable record for one media invitation; ConnectionHandler fills and reads its fields directly,
 * persists them, and moves state between numeric values.
 */
package unnamed;

public final class Invitation
{
    // path of the media file
    public String filePath;
    public String fileName;
    // content type of the media
    public String sessionId;
    // invite ID
    public String mediaId;
    // time the transfer was started (in millis)
    public long timestamp;
    // request key returned by the service
    public String remoteId;
    // list item showing this invitation
    public ListItem listener;
    /**
     * Either 0 or 1; ConnectionHandler creates entries with 0 and switches to 1 for stored
     * previews and completed transfers.
     */
    public int direction;
    public short state;
    
    Invitation(ConnectionHandler connHdlr, String _mediaId, int sendOrRecv, short _state)
    {
        mediaId = _mediaId;
        state = _state;
        direction = sendOrRecv;
    }

    /**
     * Same as the four-argument form, then sets sessionId.
     */
    Invitation(ConnectionHandler connHdlr, String _mediaId, int sendOrRecv, short _state, String _sessionId)
    {
    	this(connHdlr, _mediaId, sendOrRecv, _state);
        sessionId = _sessionId;
    }
}
