/*
 * Stores records as pairs of an int array and a byte array in one flat vector and walks them with
 * a cursor. clearRecords must run before addRecordEntry, since it creates the vector. rewind sets
 * the cursor to -1 so that the first read or moveForward lands on record 0. A separate list maps
 * names to their insertion order.
 */
package unnamed;

import java.util.Vector;

public final class RecordList {
    // Storage: records vector contains [intArray1, byteArray1, intArray2, byteArray2, ...]
    private Vector records;
    
    private static int INT_OFFSET = 0;
    private static int BYTE_OFFSET = 1;
    private static int STRIDE = 2;
    
    private int recordCount = 0;
    private int cursor = 0;
    
    // Record name registry
    private Vector recordNames;

    public final void clearRecords() {
        this.records = new Vector(200, 200); // capacityIncrement = 200
        this.recordCount = 0;
        this.cursor = 0;
    }

    public final void addRecord(String name) {
        if (this.recordNames == null) {
            this.recordNames = new Vector();
        }
        this.recordNames.addElement(name);
    }

    public final int indexOfRecord(String name) {
        if (this.recordNames == null) return -1;
        return this.recordNames.indexOf(name);
    }

    public final void addRecordEntry(int[] intValues, int intCount, byte[] byteData) {
        // Only the first intCount ints are copied, but the byte array is stored as given, so later
        // changes to it show through.
        int[] intsCopy = new int[intCount];
        System.arraycopy(intValues, 0, intsCopy, 0, intCount);
        this.records.addElement(intsCopy);
        this.records.addElement(byteData);
        this.recordCount++;
    }

    public final boolean moveBack() {
        this.cursor--;
        if (this.cursor < 0) {
            this.cursor = 0;
            return false;
        }
        return true;
    }

    public final boolean moveForward() {
        this.cursor++;
        // At the end the cursor stays on the last record; with no records it becomes -1.
        if (this.cursor >= this.recordCount) {
            this.cursor = this.recordCount - 1;
            return false;
        }
        return true;
    }

    public final boolean rewind() {
        if (this.recordCount <= 0) return false;
        this.cursor = -1;
        return true;
    }

    public final byte[] currentBytes() {
        if (this.cursor < 0) this.moveForward();
        // Record n's bytes sit at element 2n+1, so record 2 reads element 5.
        return (byte[])this.records.elementAt(this.cursor * STRIDE + BYTE_OFFSET);
    }

    public final int currentLength() {
        if (this.cursor < 0) this.moveForward();
        return this.currentBytes().length;
    }

    public final int currentValue() {
        int result = 0;
        int len = this.currentLength();
        byte[] data = this.currentBytes();
        for (int i = 0; i < len; ++i) {
            // Big-endian: bytes 0x01 0x02 give 258; with more than four bytes, the first ones are
            // shifted out of the int.
            result = (result << 8) + (data[i] & 0xFF);
        }
        return result;
    }

    public final boolean isCommaRecord() {
        byte[] data = this.currentBytes();
        return data[0] == 44; // ASCII comma
    }

    public final int[] currentInts() {
        if (this.cursor < 0) this.moveForward();
        return (int[])this.records.elementAt(this.cursor * STRIDE);
    }

    public final int currentIntCount() {
        if (this.cursor < 0) this.moveForward();
        return this.currentInts().length;
    }
}
