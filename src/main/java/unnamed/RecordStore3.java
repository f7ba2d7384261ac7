/*
 * Declares a contract, with no implementation here, for a named store whose entries are addressed
 * by string keys and hold bytes, strings, longs or times, plus suite verification and availability
 * checks.
 */
package unnamed;

public interface RecordStore3 {
	boolean verify(String suiteName, String suiteVendor, String suiteVersion, String suiteToken);

	String store(String key, byte[] data, String contentHint);

	byte[] readBytes(String path);

	String readString(String key);

	boolean exists(String key);

	boolean commitEntry(String sourceKey, String targetKey);

	long readLong(String key);

	boolean writeLong(String key, long value);

	long readTime(String key);

	boolean writeTime(String key, long value);

	boolean isAvailable();

	String getStoreName();

	void deleteRecord(String source);
}
