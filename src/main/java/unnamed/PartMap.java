package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// ============================================================
//  PartMap
// ============================================================
public final class PartMap extends DownloadResult {

    private Hashtable partsByName = new Hashtable();

    public final void addPart(Part part) {
        partsByName.put(part.uri, part);
    }

    public final Part getPart(String uri) {
        return (Part) partsByName.get(uri);
    }

    public final Enumeration getPartNames() {
        Vector v = new Vector(partsByName.size());
        Enumeration keys = partsByName.keys();
        while (keys.hasMoreElements()) {
            v.addElement(keys.nextElement());
        }
        return v.elements();
    }
}
