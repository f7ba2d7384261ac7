package unnamed;

/**
 * Text ids that CanvasView, MessageDispatcher, SessionManager and the controller hand to
 * ChatController.getKeyAt, which reads them from the account's network language map. They lie in
 * the range of the Keys codes (1272 to 1376, code1293 excepted, which Account uses).
 */
public final class TextKeys {
    public static final short ACCOUNT_OPTIONS = 1272;
    public static final short ADD_FAILED = 1273;
    public static final short AUTH_REQUEST = 1274;
    public static final short AVAILABLE = 1276;
    public static final short AWAY = 1277;
    public static final short BLOCKED = 1278;
    public static final short BUSY = 1280;
    public static final short CHAT_NOTICE = 1281;
    public static final short CHAT_OPTIONS = 1282;
    public static final short CONTACT_ADD = 1283;
    public static final short CONTACT_DETAILS = 1284;
    public static final short CONTACT_EXISTS = 1285;
    public static final short CONTACT_MENU = 1286;
    public static final short CONTACT_OPTIONS = 1287;
    public static final short CONTACT_REMOVE = 1288;
    public static final short ERROR_409 = 1289;
    public static final short ERROR_431 = 1291;
    public static final short ERROR_600 = 1292;
    public static final short ERROR_601 = 1294;
    public static final short ERROR_604 = 1295;
    public static final short ERROR_754 = 1296;
    public static final short HIDDEN_CONTACT_NOTICE = 1297;
    public static final short INVALID_LOGIN = 1298;
    public static final short INVISIBLE = 1300;
    public static final short LOCK_ACTION = 1301;
    public static final short LOGGED_IN = 1302;
    public static final short OFFLINE = 1303;
    public static final short ONLINE = 1304;
    public static final short SESSION_EXPIRED = 1312;
    public static final short SIGNED_OFF = 1313;
    public static final short SIGNING_IN = 1314;
    public static final short STATUS_MENU = 1315;
    public static final short STATUS_NOTICE = 1316;
    public static final short STATUS_TEXT = 1317;
    public static final short TIP_HEADER = 1318;
    public static final short UNLOCK_ACTION = 1320;
    public static final short UNLOCK_LABEL = 1322;
    public static final short UPDATING_LIST = 1323;
    public static final short USERNAME = 1326;
    public static final short USER_NOTICE = 1327;
    public static final short VIEW_OPTIONS = 1328;
}
