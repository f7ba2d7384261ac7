/*
 * Maps small integer codes to cached AvailabilityState objects and translates them to and from
 * wire flags, display names, list indexes, numeric status codes and localized strings. Codes 0, 2,
 * 3 and 4 are the selectable states: valuesFor, fromIndex, getIndex, getDescription and
 * getBaseCode work on them. Codes 5 to 8 come from fromFlags and drive getStatusCode and getLabel.
 * Code 9 means unknown and is returned for any version other than 11. Every instance comes from
 * forCode, so equal codes share one object and equals compares codes alone.
 */
package unnamed;

public final class AvailabilityState {
    protected static final short NA_NA_NA = 9;
    protected static final short OL_AV_AV = 0;
    protected static final short OL_AV_DN = 2;
    protected static final short OL_AV_NA = 3;
    protected static final short OL_NA_NA = 4;

    /**
     * Indexed directly by code, so only codes 0 to 9 can be looked up; any other code makes
     * forCode throw ArrayIndexOutOfBoundsException.
     */
    private static AvailabilityState[] cache = new AvailabilityState[10];
    private int code;

    /**
     * Builds the instance on first request and then returns the same one for every later call with
     * that code.
     */
    public static AvailabilityState forCode(int code) {
        if (AvailabilityState.cache[code] == null) {
            AvailabilityState.cache[code] = new AvailabilityState(code);
        }
        return AvailabilityState.cache[code];
    }

    /**
     * True for every code except 8, including the unknown code 9 and the selectable codes 0 to 4.
     */
    public final boolean isAllowed() {
        return this.code != 8;
    }

    public final boolean isBlocked() {
        return this.code == 8;
    }

    private boolean isUnavailable() {
        return this.code == 4;
    }

    public final boolean isUnknown() {
        return this.code == 9;
    }

    /**
     * Only version 11 is decoded. A blockFlag of "F" gives code 8; "T" with avFlag "AV", "DI" or
     * "NA" gives 5, 6 or 7. Any other combination, including null flags, also gives 8. For
     * example, (11, "DI", "T") yields code 6 and any other version yields 9.
     */
    public static AvailabilityState fromFlags(int version, String avFlag, String blockFlag) {
        if (version == 11) {
            if ("F".equals(blockFlag)) {
                return forCode(8);
            }
            if ("T".equals(blockFlag)) {
                if ("AV".equals(avFlag)) {
                    return forCode(5);
                }
                if ("DI".equals(avFlag)) {
                    return forCode(6);
                }
                if ("NA".equals(avFlag)) {
                    return forCode(7);
                }
            }
            return forCode(8);
        } else {
            return forCode(9);
        }
    }

    /**
     * Empty for other versions and for the unknown state. Only codes 0 and 2 get their own names;
     * code 3 and any other code, such as 5 to 8, fall through to "NOT_AVAILABLE".
     */
    public final String getStateName(int version) {
        if (version != 11 || this.isUnknown()) {
            return "";
        }
        if (this.code == 0) {
            return "AVAILABLE";
        }
        if (this.code == 4) {
            return "NOT_AVAILABLE";
        }
        if (this.code == 2) {
            return "DISCREET";
        }
        if (this.code == 3) {
            return "NOT_AVAILABLE";
        }
        return "NOT_AVAILABLE";
    }

    /**
     * At version 11, returns "F" only for code 4 and "T" for every other known code.
     */
    public final String getFlag(int version) {
        if (version != 11 || this.isUnknown()) {
            return "";
        }
        if (this.isUnavailable()) {
            return "F";
        }
        return "T";
    }

    /**
     * Returns -1 for the unknown code and for the selectable codes below 5. wasDowngraded
     * overrides everything else: it gives 9010 for code 8 and 9013 for codes 5 to 7. Without a
     * downgrade, msgType is read only for code 5 when not offline and always for code 6, so it
     * must be non-null then. Example: code 5, not offline, msgType "MPx" returns 9004.
     */
    public final int getStatusCode(boolean wasDowngraded, boolean isOfflineMessage, String msgType) {
        if (this.code == 9) {
            return -1;
        }
        if (this.code < 5) {
            return -1;
        }
        int statusCode = 9007;
        if (wasDowngraded) {
            if (this.isAllowed()) {
                return 9013;
            }
            return 9010;
        }
        if (this.code == 5) {
            if (isOfflineMessage) {
                statusCode = 9008;
            } else if (msgType.startsWith("MP")) {
                statusCode = 9004;
            } else {
                statusCode = 9003;
            }
        } else if (this.code == 6) {
            if (msgType.startsWith("MP")) {
                statusCode = 9006;
            } else {
                statusCode = 9005;
            }
        } else if (this.code == 7) {
            if (isOfflineMessage) {
                statusCode = 9008;
            } else {
                statusCode = 9011;
            }
        } else if (this.code == 8) {
            if (isOfflineMessage) {
                statusCode = 9009;
            } else {
                statusCode = 9007;
            }
        }
        return statusCode;
    }

    /**
     * Defined only for the selectable codes 0, 2, 3 and 4; every other code returns -1.
     */
    public final int getBaseCode() {
        if (this.code == 0) {
            return 9003;
        }
        if (this.code == 2) {
            return 9005;
        }
        if (this.code == 3) {
            return 9011;
        }
        if (this.code == 4) {
            return 9012;
        }
        return -1;
    }

    /**
     * Labels exist only for the flag-derived codes 5 to 8; every other code returns an empty
     * string.
     */
    public final String getLabel() {
        if (this.code == 9) {
            return "";
        }
        if (this.code == 5) {
            return Strings.getString(1003);
        }
        if (this.code == 7) {
            return Strings.getString(1004);
        }
        if (this.code == 6) {
            return Strings.getString(1010);
        }
        if (this.code == 8) {
            return Strings.getString(1021);
        }
        return "";
    }

    /**
     * The counterpart of getLabel for the selectable codes 0, 2, 3 and 4; every other code returns
     * an empty string.
     */
    public final String getDescription() {
        if (this.code == 0) {
            return Strings.getString(1016);
        }
        if (this.code == 2) {
            return Strings.getString(1018);
        }
        if (this.code == 3) {
            return Strings.getString(1017);
        }
        if (this.code == 4) {
            return Strings.getString(1015);
        }
        return "";
    }

    /**
     * Returns null for any version but 11, so callers must check the result. The array order 0, 3,
     * 2, 4 is not the order used by getIndex, where code 2 is index 1 and code 3 is index 3.
     */
    public static AvailabilityState[] valuesFor(int version) {
        if (version == 11) {
            return new AvailabilityState[]{
				AvailabilityState.forCode(0),
				AvailabilityState.forCode(3),
				AvailabilityState.forCode(2),
				AvailabilityState.forCode(4)
            };
        }
        return null;
    }

    /**
     * The inverse of fromIndex: code 0 is index 0, code 2 is index 1, code 4 is index 2 and code 3
     * is index 3. Every other code returns -1.
     */
    public final short getIndex() {
        if (this.code == 0) {
            return 0;
        }
        if (this.code == 2) {
            return 1;
        }
        if (this.code == 3) {
            return 3;
        }
        if (this.code == 4) {
            return 2;
        }
        return -1;
    }

    /**
     * An unmatched index and any version other than 11 both map to the unknown code 9.
     */
    public static AvailabilityState fromIndex(int version, int index) {
        if (version != 11) {
            return forCode(NA_NA_NA);
        }
        if (index == 0) {
            return forCode(OL_AV_AV);
        }
        if (index == 1) {
            return forCode(OL_AV_DN);
        }
        if (index == 3) {
            return forCode(OL_AV_NA);
        }
        if (index == 2) {
            return forCode(OL_NA_NA);
        }
        return forCode(NA_NA_NA);
    }

    /**
     * Compares only the code. Because forCode caches one object per code, equal states are
     * normally also the same object.
     */
    public final boolean equals(Object obj) {
        if (obj instanceof AvailabilityState && ((AvailabilityState) obj).code == this.code) {
            return true;
        }
        return false;
    }

    /**
     * Private, so forCode and the static factories are the only way to get an instance.
     */
    private AvailabilityState(int code) {
        this.code = code;
    }
}
