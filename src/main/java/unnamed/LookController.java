package unnamed;

/**
 * Text ids of the contact presence labels Avatar.getLabel hands to ChatController.getKeyAt, one
 * per contact type; like TextKeys they lie in the range of the Keys codes and are read from the
 * account's network language map.
 */
public final class LookController {
    public static final short LABEL_0 = 1331;
    public static final short LABEL_1 = 1332;
    public static final short LABEL_2 = 1333;
    public static final short LABEL_3 = 1334;
    public static final short LABEL_4 = 1335;
    public static final short LABEL_5 = 1336;
    public static final short LABEL_6 = 1337;
    public static final short LABEL_9 = 1338;
}
