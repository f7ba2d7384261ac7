import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Writes Messenger's /config.dat from a text source of "id=value" lines ('#' starts a comment):
 * java src/main/config/ConfigDat.java src/main/config/config.txt src/main/resources/config.dat
 * Layout (ResourceCache.readConfigString): int 0 (bytes to skip), short T = 2 * 500, one short per
 * setting id 0..499 (offset of its string after the table), then the strings (writeUTF). An id
 * the source leaves out points at an empty string.
 */
public class ConfigDat {
    public static void main(String[] args) throws IOException {
        String[] values = new String[500];
        for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                values[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1);
            }
        }
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream text = new DataOutputStream(strings);
        Map<String, Integer> offsets = new HashMap<>();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(0);
        out.writeShort(2 * values.length);
        for (String value : values) {
            String v = value == null ? "" : value;
            if (!offsets.containsKey(v)) {
                offsets.put(v, text.size());
                text.writeUTF(v);
            }
            out.writeShort(offsets.get(v));
        }
        out.write(strings.toByteArray());
        Files.write(Paths.get(args[1]), file.toByteArray());
    }
}
