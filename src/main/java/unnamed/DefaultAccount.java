/*
 * Implements RecordStore3 without keeping any records. Lookups give null or false, readLong and
 * readTime give the current clock in milliseconds, and verify, writeTime and writeLong report true
 * while storing nothing. The one piece of state is tier: it starts as "premium", getStoreName
 * returns it, and deleteRecord replaces it.
 */
package unnamed;

public final class DefaultAccount implements RecordStore3 {

    private String tier = "premium";

    public final boolean verify(String checksum, String recordId, String checksumAlgorithm, String callback) {
        return true;
    }

    public final boolean commitEntry(String recordId, String checksum) {
        return false;
    }

    public final String store(String checksumAlgorithm, byte[] buffer, String callback) {
        return null;
    }

    public final void deleteRecord(String checksum) {
        // No record is removed here; the argument becomes the next value returned by getStoreName.
        this.tier = checksum;
    }

    public final long readLong(String recordId) {
        return System.currentTimeMillis();
    }

    public final String readString(String checksum) {
        return null;
    }

    public final String getStoreName() {
        return this.tier;
    }

    public final byte[] readBytes(String recordId) {
        return null;
    }

    public final boolean exists(String recordId) {
        return false;
    }

    public final long readTime(String recordId) {
        return System.currentTimeMillis();
    }

    public final boolean isAvailable() {
        return false;
    }

    public final boolean writeTime(String recordId, long checksum) {
        return true;
    }

    public final boolean writeLong(String checksum, long recordId) {
        return true;
    }
}
