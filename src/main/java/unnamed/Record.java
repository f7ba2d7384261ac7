package unnamed;

import java.util.Vector;

public abstract class Record extends DataRecord {
    public boolean ready;
    public Vector keys;
    public Vector values;
    public String code;
    public String name2;
    private Record() { ready = false; }

    public Record(String n, short id) {
        keys = new Vector(5);
        values = new Vector(5);
    }

    public static Record parse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        if (data[0] == '\u0003') {
            WbxmlRecord rec = new WbxmlRecord(data);
            data = null;
            return rec;
        }
        String hdr = StringUtil.bytesToString(data);
        data = null;
        if (hdr == null || hdr.length() < 3) {
            return null;
        }
        String code = hdr.substring(0, 3).toUpperCase();
        return null;
    }

    public abstract String getLabel();
    public abstract String getCode();

    public final String getStatus() {
        Object o = get("ST");
        if (o instanceof String) return (String) o;
        if (o instanceof Vector) return (String) ((Vector) o).elementAt(0);
        return null;
    }

    public final String getStatusDetail() {
        Object o = get("ST");
        if (o instanceof Vector) {
            Vector v = (Vector) o;
            if (v.size() > 1) return (String) v.elementAt(1);
        }
        return null;
    }

    public final Object get(String key) {
        int idx = keys.indexOf(key);
        if (idx != -1) return values.elementAt(idx);
        return null;
    }

    public final void put(String key, Object value) {
        keys.addElement(key);
        values.addElement(value);
    }

    public final boolean isSupported(boolean allowDI) {
        if (code.equals("PN") || code.equals("NM")) return true;
        if ((allowDI) && (code.equals("DI"))) return true;
        if (code.equals("IU")) return true;
        if (code.equals("GG")) return true;
        if ((code.equals("RI")) || (code.equals("IR"))) return true;
        if (code.equals("PO")) return true;
        if (code.equals("PR")) return true;
        return code.equals("UL");
    }

    public abstract Record copy();
}
