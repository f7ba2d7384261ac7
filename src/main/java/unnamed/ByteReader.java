/*
 * Reads forward through a byte array, using a moving position and an exclusive limit. setBuffer
 * installs an array and resets both. readByte, readString and skip advance the position.
 * indexOfByte and matchesAt look ahead without moving it. Look-ahead offsets are relative to the
 * position and are checked by checkOffset against the bytes left before the limit.
 */
package unnamed;

public final class ByteReader {
    public byte[] data;
    public int position;
    /**
     * Exclusive end of the readable region. setBuffer and reset put it at the array length, and
     * setLimit can shrink it.
     */
    private int limit;

    public final void setBuffer(byte[] buffer) {
        this.data = buffer;
        this.position = 0;
        this.limit = buffer.length;
    }

    public final boolean hasRemaining() {
        return remaining() > 0;
    }

    /**
     * Returns 0 when no buffer has been set, so hasRemaining is false in that state instead of
     * throwing.
     */
    public final int remaining() {
        if (this.data == null) {
            return 0;
        }
        return this.limit - this.position;
    }

    /**
     * A new limit is accepted only if it fits the array and is not behind the position; otherwise
     * it is silently ignored. For example, with a length of 10 and a position of 4, setLimit(3)
     * changes nothing. Any value of 0 or less empties the reader by zeroing both position and
     * limit.
     */
    public final void setLimit(int newLimit) {
        if (this.data == null) {
            return;
        }
        if (newLimit > 0 && this.data.length >= newLimit && this.position <= newLimit) {
            this.limit = newLimit;
        }
        if (newLimit <= 0) {
            this.position = 0;
            this.limit = 0;
        }
    }

    /**
     * Restores the full array as the readable region. With no buffer set, reading data.length
     * throws NullPointerException.
     */
    public final void reset() {
        this.position = 0;
        this.limit = this.data.length;
    }

    /**
     * The result is relative to the position. For example, with the position at 5 and the target
     * at absolute index 8, it returns 3. It returns -1 when the target is not found before the
     * limit.
     */
    public final int indexOfByte(byte target, int offset) {
        this.checkOffset(offset);
        for (int i = this.position + offset; i < this.limit; i++) {
            if (this.data[i] == target) {
                return i - this.position;
            }
        }
        return -1;
    }

    public final boolean matchesAt(byte target, int offset) {
        this.checkOffset(offset);
        // checkOffset accepts an offset equal to remaining(), so this bound check is what makes
        // that case return false instead of reading past the limit.
        if (offset < this.remaining() && this.data[this.position + offset] == target) {
            return true;
        }
        return false;
    }

    public final String readString(int length) {
        if (length > this.remaining()) {
            throw new IllegalArgumentException(
                new StringBuffer().append("The length ").append(length)
                    .append(" is bigger then remaining ")
                    .append(this.remaining()).append(" in the buffer.")
                    .toString()
            );
        }
        // new String(byte[], int, int) decodes with the platform default charset.
        String result = new String(this.data, this.position, length);
        this.position += length;
        return result;
    }

    public final void skip(int count) {
        this.checkOffset(count);
        this.position += count;
    }

    /**
     * Offsets up to and including remaining() pass, so skip(remaining()) moves the position
     * exactly to the limit.
     */
    private void checkOffset(int offset) {
        if (this.data == null) {
            throw new IllegalStateException("The buffer is null");
        }
        if (offset < 0 || offset > this.limit - this.position) {
            throw new IllegalArgumentException(
                new StringBuffer().append("The offset ").append(offset)
                    .append(" is out of limits. Buffer index is ")
                    .append(this.position).append(" and length is ")
                    .append(this.limit).toString()
            );
        }
    }

    public final int readByte() {
        if (this.hasRemaining()) {
            // Java bytes are signed, so values come back in the range -128 to 127, not 0 to 255.
            return this.data[this.position++];
        }
        throw new IllegalStateException("No bytes remaining.");
    }
}
