/*
 * Holds several in-memory tables and saves and loads them as line-oriented "prefix.N.field=value"
 * text. The tables are integer-keyed records matched on three strings, IMSI-to-service-level
 * pairs, uid-to-{name, hash} file entries and uid-to-timestamp pairs. loadDirs and saveDirs
 * round-trip the records and IMSI levels, while loadFiles and saveFiles round-trip timestamps,
 * files and the file counter. Each load replaces its tables wholesale. putImsiLevel wipes the
 * file, counter and timestamp state, so file bookkeeping done before it is lost. Two static
 * helpers pull rows out of XML text through XmlUtil.extractTag.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DownloadStore
{
  /**
   * Record arrays keyed by Integer; slots 1 to 3 are the strings compared by findRecord,
   * removeRecord and addOrUpdateRecord, and slot 4 is a decimal millisecond value parsed by
   * getOldestRecord and saveDirs.
   */
  private Hashtable entries = new Hashtable(5);
  /**
   * Keys of entries in insertion order; removeRecord scans it and saveDirs uses its size as the
   * number of records to write, so it must change together with entries.
   */
  private Vector entryKeys = new Vector(5);
  private Hashtable imsiLevels = new Hashtable(5);
  /**
   * uid to a two-element {name, hash} array.
   */
  private Hashtable files = new Hashtable(50);
  /**
   * Counter handed out by nextFileIndex and persisted as the file_index line.
   */
  private int fileIndex;
  /**
   * uid to Long[2] {update time, failure time}; either slot may be null when only one was ever set
   * or loaded.
   */
  private Hashtable timestamps = new Hashtable(5);

  /**
   * Collects the key and value of each Data tag inside DataSet into a table; a repeated key keeps
   * the later value.
   */
  public static Hashtable loadDataSet(String xmlString)
  {
    Hashtable table = new Hashtable();

    var xmlParser = new Object() {
      public String content;
      public int startIndex = 0;
    };
    XmlUtil.extractTag(xmlString, "DataSet", null, null, xmlParser, 0, true);

    String[] fields = { "key", "value" };
    String[] values = new String[fields.length];

    // Later searches run only over the DataSet content, not the whole input.
    xmlString = xmlParser.content;

    XmlUtil.extractTag(xmlString, "Data", fields, values, xmlParser, 0, true);

    // The scan stops at the first Data whose key comes back empty, and each further call starts
    // from the startIndex left by the previous one.
    while (!Misc.isEmpty(values[0])) {
      table.put(values[0], values[1]);

      XmlUtil.extractTag(xmlString, "Data", fields, values, xmlParser, xmlParser.startIndex, true);
    }

    return table;
  }

  /**
   * Turns each Portal into a row {id, code, display name, external service name, domain, urls}.
   * Code "P" marks type preloaded, with the middle three slots null; code "C" marks type cds. Any
   * other type is skipped.
   */
  public static String[][] loadProviders(String xmlString)
  {
    Vector records = new Vector(10);

    var xmlParser = new Object() {
      public String content;
      public int startIndex = 0;
    };
    XmlUtil.extractTag(xmlString, "ProvidersList", null, null, xmlParser, 0, true);

    String[] fields = { "type", "id", "display-name", "external-service-name", "domain", "urls" };
    String[] values = new String[fields.length];

    xmlString = xmlParser.content;

    XmlUtil.extractTag(xmlString, "Portal", fields, values, xmlParser, 0, true);

    while (!Misc.isEmpty(values[0])) {
      if (values[0].compareTo("preloaded") == 0) {
        records.addElement(new String[] { values[1], "P", null, null, null, values[5] });
      }
      else if (values[0].compareTo("cds") == 0) {
        records.addElement(new String[] { values[1], "C", values[2], values[3], values[4], values[5] });
      }

      XmlUtil.extractTag(xmlString, "Portal", fields, values, xmlParser, xmlParser.startIndex, true);
    }

    // The inner arrays of length 5 are replaced below by the six-element rows from records, in
    // Portal order.
    String[][] providers = new String[records.size()][5];
    Enumeration e = records.elements();
    for (int i = 0; i < providers.length; i++) {
      providers[i] = ((String[])(String[])e.nextElement());
    }

    return providers;
  }

  /**
   * Slot 5 stays null, so records created through addOrUpdateRecord carry no sixth value.
   */
  private static String[] createRecord(String id, String operatorId, String countryId, String clientId, long lastAccessed)
  {
    String[] entry = new String[6];
    entry[0] = id;
    entry[1] = operatorId;
    entry[2] = countryId;
    entry[3] = clientId;
    entry[4] = Long.toString(lastAccessed);

    return entry;
  }

  public final String[] getFile(String uid) {
    return (String[])(String[])files.get(uid);
  }

  public final void putFile(String uid, String name, String hash) {
    String[] value = { name, hash };
    files.put(uid, value);
  }

  public final void removeFile(String uid) {
    files.remove(uid);
  }

  /**
   * Returns the smallest positive key not in entries, reusing gaps left by removeRecord; for keys
   * {1, 2, 4} it returns 3.
   */
  public final int nextKey() {
    Integer key = new Integer(1);
    while (entries.containsKey(key)) {
      key = new Integer(key.intValue() + 1); }
    return key.intValue();
  }

  /**
   * Returns slot 0 of the matching record, or null when none matches.
   */
  public final String findRecordId(String operatorId, String countryId, String clientId) {
    String[] entry = findRecord(operatorId, countryId, clientId);
    if (entry != null) {
      return entry[0];
    }
    return null;
  }

  public final String getImsiLevel(String imsi) {
    return (String)imsiLevels.get(imsi);
  }

  /**
   * Every call, even one repeating the current level, drops all file entries, resets fileIndex to
   * 0 and clears timestamps.
   */
  public final void putImsiLevel(String imsi, String serviceLevel) {
    imsiLevels.put(imsi, serviceLevel);

    files = new Hashtable(50);
    fileIndex = 0;
    timestamps = new Hashtable(5);
  }

  /**
   * Scans in Hashtable order and returns the first match; if several records share the triple,
   * which one comes back depends on hash order.
   */
  private String[] findRecord(String operatorId, String countryId, String clientId) {
    Enumeration e = entries.keys();

    String[] match = null;
    while ((match == null) && (e.hasMoreElements())) {
      Integer key = (Integer)e.nextElement();
      String[] entry = (String[])(String[])entries.get(key);
      if ((entry[1].equals(operatorId)) && (entry[2].equals(countryId)) && (entry[3].equals(clientId)))
      {
        match = entry;
      }
    }

    return match;
  }

  /**
   * Only the first match in insertion order is removed. Returning right after the removal means
   * the enumeration is never advanced over the modified Vector.
   */
  public final boolean removeRecord(String operatorId, String countryId, String clientId)
  {
    Enumeration e = entryKeys.elements();
    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      String[] entry = (String[])(String[])entries.get(key);
      if ((entry[1].equals(operatorId)) && (entry[2].equals(countryId)) && (entry[3].equals(clientId))) {
        entries.remove(key);
        entryKeys.removeElement(key);
        return true;
      }
    }

    return false;
  }

  /**
   * Starts from Long.MAX_VALUE so any stored stamp wins, and ties keep the first record seen; for
   * stamps 500, 200 and 900 the record with 200 is returned. Returns null when there are no
   * records.
   */
  public final String[] getOldestRecord()
  {
    Enumeration e = entries.keys();

    String[] oldestMatch = null;
    long oldest = 9223372036854775807L;
    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      String[] entry = (String[])(String[])entries.get(key);

      if (oldest > Long.parseLong(entry[4])) {
        oldestMatch = entry;
        oldest = Long.parseLong(entry[4]);
      }
    }

    return oldestMatch;
  }

  /**
   * A matching record is updated in place, which entries sees because it holds the same array.
   * Otherwise a new record is stored under nextKey, and the early return keeps the triple from
   * being added twice.
   */
  public final void addOrUpdateRecord(String id, String operatorId, String countryId, String clientId, long lastAccessed)
  {
    Enumeration e = entries.keys();

    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      String[] entry = (String[])(String[])entries.get(key);
      if ((entry[1].equals(operatorId)) && (entry[2].equals(countryId)) && (entry[3].equals(clientId)))
      {
        entry[0] = id;
        entry[4] = Long.toString(lastAccessed);
        return;
      }
    }

    String[] record = createRecord(id, operatorId, countryId, clientId, lastAccessed);
    Integer key = new Integer(nextKey());
    entries.put(key, record);
    entryKeys.addElement(key);
  }

  /**
   * Returns false only for a null stream. Lines are grouped by their N, in any order, into
   * temporary records, and lines matching no prefix are ignored. A non-numeric N or time throws
   * NumberFormatException.
   */
  public final boolean loadFiles(InputStream istream)
  {
    if (istream == null) {
      return false;
    }

    InputStreamReader inputReader = new InputStreamReader(istream);

    Hashtable fileData = new Hashtable(5);
    Vector fileHashes = new Vector(5);
    Hashtable tempData = new Hashtable(10);
    Vector tempIds = new Vector(10);

    for (String line = readLine(inputReader); line != null; line = readLine(inputReader)) {
      if (line.startsWith("download")) {
        // Skips the prefix and one separator; for "download.3.id=abc" nextPos is 9, periodPos 10
        // and index 3, and the field name starts at 11.
        int nextPos = "download".length() + 1;
        int periodPos = line.indexOf('.', nextPos);

        int index = Integer.parseInt(line.substring(nextPos, periodPos));
        Integer idx = new Integer(index);

        String[] record;
        if (tempData.get(idx) == null) {
          record = new String[3];
          tempData.put(idx, record);
          tempIds.addElement(idx);
        }
        else {
          record = (String[])(String[])tempData.get(idx);
        }

        nextPos = periodPos + 1;
        if (line.startsWith("id", nextPos))
          record[0] = line.substring(line.indexOf('=', nextPos + "id".length()) + 1).trim();
        else if (line.startsWith("update_time", nextPos))
          record[1] = line.substring(line.indexOf('=', nextPos + "update_time".length()) + 1).trim();
        else if (line.startsWith("failure_time", nextPos))
          record[2] = line.substring(line.indexOf('=', nextPos + "failure_time".length()) + 1).trim();
      }
      else if (line.startsWith("file_index")) {
        // This branch has to be tested before the plain file prefix below, because file_index
        // lines also start with file and would otherwise be parsed as a file.N line.
        this.fileIndex = Integer.parseInt(line.substring(line.indexOf('=', "file_index".length()) + 1).trim());
      }
      else if (line.startsWith("file")) {
        int nextPos = "file".length() + 1;
        int periodPos = line.indexOf('.', nextPos);

        int index = Integer.parseInt(line.substring(nextPos, periodPos));
        Integer idx = new Integer(index);

        String[] record;
        if (fileData.get(idx) == null) {
          record = new String[3];
          fileData.put(idx, record);
          fileHashes.addElement(idx);
        }
        else {
          record = (String[])(String[])fileData.get(idx);
        }

        nextPos = periodPos + 1;
        if (line.startsWith("id", nextPos))
          record[0] = line.substring(line.indexOf('=', nextPos + "id".length()) + 1).trim();
        else if (line.startsWith("name", nextPos))
          record[1] = line.substring(line.indexOf('=', nextPos + "name".length()) + 1).trim();
        else if (line.startsWith("hash", nextPos))
          record[2] = line.substring(line.indexOf('=', nextPos + "hash".length()) + 1).trim();
      }
    }

    // Timestamps are replaced, not merged, and each group is keyed by its id value; the group
    // number N is discarded.
    timestamps = new Hashtable(tempData.size());

    Enumeration e = tempIds.elements();
    while (e.hasMoreElements()) {
      Integer idx = (Integer)e.nextElement();
      String[] record = (String[])(String[])tempData.get(idx);

      // A missing time line leaves a null slot, which the getters report as 0.
      Long updateTime = record[1] == null ? null : new Long(Long.parseLong(record[1]));
      Long failureTime = record[2] == null ? null : new Long(Long.parseLong(record[2]));
      Long[] times = { updateTime, failureTime };

      timestamps.put(record[0], times);
    }

    // Files are replaced in the same way, keyed by each group's id and holding {name, hash}.
    files = new Hashtable(fileHashes.size());

    e = fileHashes.elements();
    while (e.hasMoreElements()) {
      Integer index = (Integer)e.nextElement();
      String[] record = (String[])(String[])fileData.get(index);
      String[] value = { record[1], record[2] };
      files.put(record[0], value);
    }

    // Close errors are ignored; true means the stream existed, not that any line was recognised.
    try {
      inputReader.close(); } catch (IOException localIOException) {
    }
    return true;
  }

  /**
   * Reads dir.N groups into six-slot records and imsi.N groups into {value, service_level} pairs,
   * then replaces entries, entryKeys and imsiLevels. Returns false only for a null stream.
   */
  public final boolean loadDirs(InputStream istream)
  {
    if (istream == null) {
      return false;
    }

    InputStreamReader inputReader = new InputStreamReader(istream);

    Hashtable tempEntries = new Hashtable(5);
    Vector tempEntryKeys = new Vector(5);
    Hashtable tempImsiData = new Hashtable(5);

    for (String line = readLine(inputReader); line != null; line = readLine(inputReader)) {
      if (line.startsWith("dir")) {
        int nextPos = "dir".length() + 1;
        int periodPos = line.indexOf('.', nextPos);

        int index = Integer.parseInt(line.substring(nextPos, periodPos));
        Integer idx = new Integer(index);

        String[] record;
        if (tempEntries.get(idx) == null) {
          record = new String[6];
          tempEntries.put(idx, record);
          tempEntryKeys.addElement(idx);
        }
        else {
          record = (String[])(String[])tempEntries.get(idx);
        }

        nextPos = periodPos + 1;
        if (line.startsWith("name", nextPos))
          record[0] = line.substring(line.indexOf('=', nextPos + "name".length()) + 1).trim();
        else if (line.startsWith("clientid", nextPos))
          record[1] = line.substring(line.indexOf('=', nextPos + "clientid".length()) + 1).trim();
        else if (line.startsWith("operatorid", nextPos))
          record[2] = line.substring(line.indexOf('=', nextPos + "operatorid".length()) + 1).trim();
        else if (line.startsWith("countryid", nextPos))
          record[3] = line.substring(line.indexOf('=', nextPos + "countryid".length()) + 1).trim();
        else if (line.startsWith("last_accessed", nextPos))
          record[4] = line.substring(line.indexOf('=', nextPos + "last_accessed".length()) + 1).trim();
        else if (line.startsWith("cds_version", nextPos))
          record[5] = line.substring(line.indexOf('=', nextPos + "cds_version".length()) + 1).trim();
      }
      else if (line.startsWith("imsi")) {
        int nextPos = "imsi".length() + 1;
        int periodPos = line.indexOf('.', nextPos);

        int index = Integer.parseInt(line.substring(nextPos, periodPos));
        Integer idx = new Integer(index);

        String[] record;
        if (tempImsiData.get(idx) == null) {
          record = new String[2];
          tempImsiData.put(idx, record);
        }
        else {
          record = (String[])(String[])tempImsiData.get(idx);
        }

        nextPos = periodPos + 1;
        if (line.startsWith("value", nextPos))
          record[0] = line.substring(line.indexOf('=', nextPos + "value".length()) + 1).trim();
        else if (line.startsWith("service_level", nextPos)) {
          record[1] = line.substring(line.indexOf('=', nextPos + "service_level".length()) + 1).trim();
        }
      }
    }

    Enumeration e = tempEntryKeys.elements();

    entries = new Hashtable(tempEntries.size());
    entryKeys = new Vector(tempEntryKeys.size());

    // Records are renumbered from 1 in order of first appearance, so dir.4 followed by dir.9
    // become keys 1 and 2, which keeps the keys dense for saveDirs and nextKey.
    int currentKey = 1;
    while (e.hasMoreElements()) {
      Integer key = (Integer)e.nextElement();
      String[] record = (String[])(String[])tempEntries.get(key);
      Integer idx = new Integer(currentKey);
      entries.put(idx, record);
      entryKeys.addElement(idx);
      currentKey++;
    }

    imsiLevels = new Hashtable(tempImsiData.size());
    // Walks the pairs themselves; each IMSI value becomes the key and a repeated value keeps
    // whichever pair comes last.
    e = tempImsiData.elements();
    while (e.hasMoreElements()) {
      String[] record = (String[])(String[])e.nextElement();
      imsiLevels.put(record[0], record[1]);
    }

    try {
      inputReader.close(); } catch (IOException localIOException) {
    }
    return true;
  }

  /**
   * Returns 0 both for an unknown uid and for a uid with no failure time.
   */
  public final long getFailureTime(String uid) {
    Long[] times = (Long[])(Long[])timestamps.get(uid);

    if ((times != null) && (times[1] != null)) {
      return times[1].longValue();
    }
    return 0L;
  }
  /**
   * An existing pair is changed in place so its update time survives; a new uid gets a pair with a
   * null update time.
   */
  public final void setFailureTime(String uid, long failureTime) {
    if (timestamps.containsKey(uid))
    {
      Long[] times = (Long[])(Long[])timestamps.get(uid);
      times[1] = new Long(failureTime);
    }
    else
    {
      Long[] value = { null, new Long(failureTime) };
      timestamps.put(uid, value);
    }
  }

  /**
   * Returns 0 both for an unknown uid and for a uid with no update time.
   */
  public final long getUpdateTime(String uid) {
    Long[] times = (Long[])(Long[])timestamps.get(uid);

    if ((times != null) && (times[0] != null)) {
      return times[0].longValue();
    }
    return 0L;
  }

  /**
   * Like setFailureTime but for slot 0, keeping any failure time already stored.
   */
  public final void setUpdateTime(String uid, long updateTime) {
    if (timestamps.containsKey(uid))
    {
      Long[] times = (Long[])(Long[])timestamps.get(uid);
      times[0] = new Long(updateTime);
    }
    else
    {
      Long[] value = { new Long(updateTime), null };
      timestamps.put(uid, value);
    }
  }

  /**
   * Writes file_index, then one download.N block per timestamp entry and one file.N block per
   * file, with N counted from 1 in Hashtable order. loadFiles uses N only to group lines, so the
   * renumbering does no harm. Closing the PrintStream also closes ostream.
   */
  public final boolean saveFiles(OutputStream ostream)
  {
    PrintStream streamWriter = new PrintStream(ostream);

    Enumeration e = timestamps.keys();

    // Shared by both loops and reset to 1 before the file blocks.
    int count = 1;
    streamWriter.print("file_index");
    streamWriter.print('=');
    streamWriter.println(this.fileIndex);

    streamWriter.println();

    while (e.hasMoreElements())
    {
      StringBuffer sb = new StringBuffer(30);
      sb.append("download");
      sb.append('.');
      sb.append(Integer.toString(count++));
      sb.append('.');
      String prefix = sb.toString();

      String uid = (String)e.nextElement();
      Long[] values = (Long[])(Long[])timestamps.get(uid);

      streamWriter.print(prefix);
      streamWriter.print("id");
      streamWriter.print('=');
      streamWriter.println(uid);

      // update_date and failure_date are readable Date strings; loadFiles reads only the _time
      // lines.
      if (values[0] != null) {
        streamWriter.print(prefix);
        streamWriter.print("update_time");
        streamWriter.print('=');
        streamWriter.println(values[0].toString());

        streamWriter.print(prefix);
        streamWriter.print("update_date");
        streamWriter.print('=');
        streamWriter.println(new Date(values[0].longValue()).toString());
      }

      if (values[1] != null) {
        streamWriter.print(prefix);
        streamWriter.print("failure_time");
        streamWriter.print('=');
        streamWriter.println(values[1].toString());

        streamWriter.print(prefix);
        streamWriter.print("failure_date");
        streamWriter.print('=');
        streamWriter.println(new Date(values[1].longValue()).toString());
      }

      streamWriter.println();
    }

    count = 1;
    e = files.keys();
    while (e.hasMoreElements()) {
      StringBuffer sb = new StringBuffer(30);
      sb.append("file");
      sb.append('.');
      sb.append(Integer.toString(count++));
      sb.append('.');
      String prefix = sb.toString();

      String uid = (String)e.nextElement();
      String[] values = (String[])(String[])files.get(uid);

      streamWriter.print(prefix);
      streamWriter.print("id");
      streamWriter.print('=');
      streamWriter.println(uid);

      streamWriter.print(prefix);
      streamWriter.print("name");
      streamWriter.print('=');
      streamWriter.println(values[0]);

      streamWriter.print(prefix);
      streamWriter.print("hash");
      streamWriter.print('=');
      streamWriter.println(values[1]);

      streamWriter.println();
    }

    // Any write error recorded by the PrintStream makes the method return false.
    boolean error = streamWriter.checkError();
    streamWriter.flush();
    streamWriter.close();
    if (!error) {
      return true;
    }
    return false;
  }

  public final boolean saveDirs(OutputStream ostream)
  {
    PrintStream streamWriter = new PrintStream(ostream);

    // Walks keys upward from 1, skipping gaps, until every stored record has been written
    int size = entryKeys.size();
    // The dir number written, counting from 1 independently of the keys.
    int count = 1;
    Integer key = new Integer(1);
    // The loop only ends if entries holds at least entryKeys.size() keys from 1 upward, which is
    // why the two structures must be kept in step.
    while (size > 0) {
      if (!entries.containsKey(key)) {
        key = new Integer(key.intValue() + 1);
      }
      else {
        String[] record = (String[])(String[])entries.get(key);

        StringBuffer sb = new StringBuffer(100);
        sb.append("dir");
        sb.append('.');
        sb.append(Integer.toString(count++));
        sb.append('.');
        String prefix = sb.toString();

        streamWriter.print(prefix);
        streamWriter.print("name");
        streamWriter.print('=');
        streamWriter.println(record[0]);

        streamWriter.print(prefix);
        streamWriter.print("clientid");
        streamWriter.print('=');
        streamWriter.println(record[1]);

        streamWriter.print(prefix);
        streamWriter.print("operatorid");
        streamWriter.print('=');
        streamWriter.println(record[2]);

        streamWriter.print(prefix);
        streamWriter.print("countryid");
        streamWriter.print('=');
        streamWriter.println(record[3]);

        streamWriter.print(prefix);
        streamWriter.print("last_accessed");
        streamWriter.print('=');
        streamWriter.println(record[4]);

        streamWriter.print(prefix);
        streamWriter.print("date_translated");
        streamWriter.print('=');
        // Slot 4 must parse as a long here; a missing or non-numeric value throws.
        streamWriter.println(new Date(Long.parseLong(record[4])).toString());

        streamWriter.print(prefix);
        streamWriter.print("cds_version");
        streamWriter.print('=');
        // A fixed value is written whatever slot 5 holds.
        streamWriter.println("1.0");

        streamWriter.println();

        key = new Integer(key.intValue() + 1);

        size--;
      }
    }

    count = 1;
    // IMSI blocks are numbered from 1 again, in Hashtable order.
    Enumeration e = imsiLevels.keys();
    while (e.hasMoreElements()) {
      String imsi = (String)e.nextElement();

      StringBuffer sb = new StringBuffer(30);
      sb.append("imsi");
      sb.append('.');
      sb.append(Integer.toString(count++));
      sb.append('.');
      String prefix = sb.toString();

      streamWriter.print(prefix);
      streamWriter.print("value");
      streamWriter.print('=');
      streamWriter.println(imsi);

      String sl = (String)imsiLevels.get(imsi);

      streamWriter.print(prefix);
      streamWriter.print("service_level");
      streamWriter.print('=');
      streamWriter.println(sl);

      streamWriter.println();
    }

    boolean error = streamWriter.checkError();
    streamWriter.flush();
    streamWriter.close();
    if (!error) {
      return true;
    }
    return false;
  }

  /**
   * Counts entries, not entryKeys.
   */
  public final int recordCount() {
    return entries.size();
  }

  /**
   * Post-increment hands out the current value first, so after putImsiLevel the calls return 0, 1,
   * 2 and so on.
   */
  public final int nextFileIndex() {
    return this.fileIndex++;
  }

  // Reads one LF-terminated line, ignoring CR; returns null at end of stream or on error
  private static String readLine(InputStreamReader streamReader) {
    StringBuffer line = new StringBuffer(50);
    try {
      // A blank line yields an empty string rather than null, so the blank separators written by
      // the save methods do not end the callers' read loops.
      for (int ch = streamReader.read(); ch != -1; ch = streamReader.read()) {
        if (ch == 13)
          continue;
        else if (ch != 10) {
          line.append((char)ch);
        }
        else
          return line.toString();
      }
    }
    catch (IOException ex) {
      return null;
    }
    // A last line with no trailing LF is still returned, while an empty remainder signals end of
    // stream.
    return line.length() > 0 ? line.toString() : null;
  }
}
