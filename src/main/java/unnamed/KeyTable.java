package unnamed;

/**
 * Base of Keys: the text code a network's own name has in its language map.
 */
public class KeyTable {
    /** The network name; ProtocolStack puts it into a wake-up notice of another client version. */
    public static short x = (short)1329;
}
