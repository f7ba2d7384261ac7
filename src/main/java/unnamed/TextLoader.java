package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the language maps ("/lang_en.map", "/lang_aim.map", ...): UTF-8 lines "id=text". The map
 * last read is kept until reset. An id the map lacks reads as the id in brackets.
 */
public final class TextLoader {
    private static String loadedPath;
    private static Hashtable texts;

    private TextLoader() {
    }

    public static synchronized String load(int id, String path) {
        if (texts == null || path == null || !path.equals(loadedPath)) {
            texts = read(path);
            loadedPath = path;
        }
        String text = (String) texts.get(new Integer(id));
        return text != null ? text : "[" + id + "]";
    }

    /** Forgets the map read last, so the next load reads its map again. */
    public static synchronized void reset() {
        texts = null;
        loadedPath = null;
    }

    /** Drops the map while the start runs, to keep memory free; it is read again when needed. */
    public static synchronized void refresh() {
        reset();
    }

    private static Hashtable read(String path) {
        Hashtable table = new Hashtable();
        InputStream in = null;
        try {
            if (path == null || (in = TextLoader.class.getResourceAsStream(path)) == null) {
                return table;
            }
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            String all = new String(bytes.toByteArray(), "UTF-8");
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end);
                int eq = line.indexOf('=');
                int id;
                if (eq > 0 && (id = MiscUtil.lookupStringId(line.substring(0, eq))) != -1) {
                    String text = line.substring(eq + 1);
                    if (text.endsWith("\r")) {
                        text = text.substring(0, text.length() - 1);
                    }
                    table.put(new Integer(id), text);
                }
                start = end + 1;
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        return table;
    }
}
