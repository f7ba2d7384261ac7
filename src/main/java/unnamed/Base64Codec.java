/*
 * Converts byte arrays to and from Base64 text using the 64-character alphabet in BASE64_ALPHABET,
 * with '=' padding. encode and decode wrap the array in an in-memory stream, pick a starting
 * output size from the input length, and hand off to encodeStream or decodeStream, which work
 * through 3-byte or 4-character groups. Decoding gets each 6-bit value from readDecodedByte, which
 * looks characters up in DECODE_TABLE. The static initializer builds that table from
 * BASE64_ALPHABET, so the alphabet must be initialized before the table is filled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Base64Codec {

    public static final byte[] encode(byte theBytes[]) {
        ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(theBytes);
        int capacity = theBytes.length;
        final int remainder;
        // Rounds the length up to a whole number of 3-byte groups, each of which becomes 4
        // characters: 10 bytes round up to 12 and give a starting capacity of 16.
        if ((remainder = capacity % 3) != 0) {
            capacity += 3 - remainder;
        }
        ByteArrayOutputStream aByteArrayOutputStream =
                new ByteArrayOutputStream(capacity = (capacity << 2) / 3);
        // Byte array streams do not throw IOException on these calls, so this catch only satisfies
        // the checked signature of encodeStream.
        try { // not possible
            Base64Codec.encodeStream(aByteArrayInputStream, aByteArrayOutputStream, false);
        } catch (IOException ex) {
        }
        return aByteArrayOutputStream.toByteArray();
    }

    /** encodes from the input stream into the output stream, padding with '=' */
    private static void encodeStream(InputStream inputStream, OutputStream outputStream,
            final boolean doUrlCode)
            throws IOException {
        // Set after a padded short group so that the loop stops there.
        boolean endflag = false;
        int[] readBufIn = new int[3];
        // iterate over 3-byte input
        while ((!endflag) && (readBufIn[0] = inputStream.read()) != -1) {
            readBufIn[1] = inputStream.read();
            readBufIn[2] = inputStream.read();
            if (readBufIn[1] != -1) {
                if (readBufIn[2] != -1) {
                    // Full group: the 24 bits are split into four 6-bit alphabet indices.
                    outputStream.write(BASE64_ALPHABET[(readBufIn[0] >> 2)]);
                    outputStream.write(BASE64_ALPHABET[(((readBufIn[0] << 4) & 0x30)
                            | (readBufIn[1] >> 4))]);
                    outputStream.write(BASE64_ALPHABET[(((readBufIn[1] << 2) & 0x3c)
                            | (readBufIn[2] >> 6))]);
                    outputStream.write(BASE64_ALPHABET[(readBufIn[2] & 0x3f)]);
                } else {
                    // Two bytes: 16 bits give three characters, the last with its low two bits
                    // zero, then one '='.
                    outputStream.write(BASE64_ALPHABET[(readBufIn[0] >> 2)]);
                    outputStream.write(BASE64_ALPHABET[(((readBufIn[0] << 4) & 0x30)
                            | (readBufIn[1] >> 4))]);
                    outputStream.write(BASE64_ALPHABET[((readBufIn[1] << 2) & 0x3c)]);
                    outputStream.write('=');

                    endflag = true;
                }
            } else {
                // One byte gives two characters and two '='. For 'M' (0x4D) the indices are
                // 0x4D>>2=19 ('T') and (0x4D<<4)&0x30=16 ('Q'), so the output is "TQ==".
                outputStream.write(BASE64_ALPHABET[(readBufIn[0] >> 2)]);
                outputStream.write(BASE64_ALPHABET[((readBufIn[0] << 4) & 0x30)]);
                outputStream.write('=');
                outputStream.write('=');

                endflag = true;
            }
        }
    }

    public static final byte[] decode(byte theBytes[], final int aLen) {
        // Only the first aLen bytes are decoded, but the starting capacity is taken from the whole
        // array: 10 bytes round up to 12 and give 9. The buffer grows as needed either way.
        ByteArrayInputStream aByteArrayInputStream = new ByteArrayInputStream(theBytes, 0, aLen);
        int capacity = theBytes.length;
        final int remainder;
        if ((remainder = capacity % 4) != 0) {
            capacity += 4 - remainder;
        }
        ByteArrayOutputStream aByteArrayOutputStream =
                new ByteArrayOutputStream(capacity = (capacity * 3) / 4);
        try { // not possible
            Base64Codec.decodeStream(aByteArrayInputStream, aByteArrayOutputStream, false);
        } catch (IOException ex) {
        }
        return aByteArrayOutputStream.toByteArray();
    }

    /**
     * Fetches the next decoded 6-bit value, skipping whitespace, padding and undecodable
     * characters.
     *
     * @param isStrict if set, undecodable characters and data after padding throw an exception
     * @return next decoded value or -1 at end of input
     */
    private static final int readDecodedByte(InputStream inputStream, final boolean isStrict,
            final boolean isWR)
            throws IOException {
        // Once '=' has been seen, later alphabet characters count as residue. Only strict mode
        // acts on this.
        boolean afterPadding = false;
        int character;
        byte value;
        do {
            if ((character = inputStream.read()) == -1) {
                return -1;
            }
            // read returns 0..255, so the index always falls inside the 256-entry table.
            value = DECODE_TABLE[character];
            if (isStrict && (value == -1 || (afterPadding && (value >= 0)))) {
                throw new IOException("unexpectedchar ");
            } else if (value == -3) // mark up following data as residue
            {
                afterPadding = true;
            }
        } while (value < 0);// skip whitespace, padding and undecodable characters
        return value;
    }

    private static void decodeStream(InputStream inputStream,
            OutputStream outputStream,
            final boolean urlSafe)
            throws IOException {
        int[] readBufIn = new int[4];
        // The loop needs two values before it writes a byte, so a single trailing value with no
        // partner is dropped.
        boolean endflag = false;
        // iterate over 4-byte input
        while ((!endflag) && ((readBufIn[0] = readDecodedByte(inputStream, false, false)) != -1)
                && ((readBufIn[1] =
                        readDecodedByte(inputStream, false, false)) != -1)) {
            readBufIn[2] = readDecodedByte(inputStream, false, false);
            readBufIn[3] = readDecodedByte(inputStream, false, false);
            // write keeps only the low 8 bits, so the high bits left by the shift fall away. For
            // "TQ==", T=19 and Q=16 give (19<<2)|(16>>4)=77, the byte 'M'.
            outputStream.write(((readBufIn[0] << 2) | (readBufIn[1] >> 4)));
            // readDecodedByte has already skipped the padding characters, so reaching the end of
            // input is what marks a group holding one or two bytes.
            if (readBufIn[2] != -1) {
                outputStream.write(((readBufIn[1] << 4) | (readBufIn[2] >> 2)));
                if (readBufIn[3] != -1) {
                    outputStream.write(((readBufIn[2] << 6) | readBufIn[3]));
                } else {
                    endflag = true;
                }
            } else {
                endflag = true;
            }
        }
    }

    /**
     * The array index is the 6-bit value. This field is declared before DECODE_TABLE and the
     * static block, so it is filled before the block reads it.
     */
    private static byte BASE64_ALPHABET[] = new byte[]{
        (byte) 'A',
        (byte) 'B',
        (byte) 'C',
        (byte) 'D',
        (byte) 'E',
        (byte) 'F',
        (byte) 'G',
        (byte) 'H',
        (byte) 'I',
        (byte) 'J',
        (byte) 'K',
        (byte) 'L',
        (byte) 'M',
        (byte) 'N',
        (byte) 'O',
        (byte) 'P',
        (byte) 'Q',
        (byte) 'R',
        (byte) 'S',
        (byte) 'T',
        (byte) 'U',
        (byte) 'V',
        (byte) 'W',
        (byte) 'X',
        (byte) 'Y',
        (byte) 'Z',
        (byte) 'a',
        (byte) 'b',
        (byte) 'c',
        (byte) 'd',
        (byte) 'e',
        (byte) 'f',
        (byte) 'g',
        (byte) 'h',
        (byte) 'i',
        (byte) 'j',
        (byte) 'k',
        (byte) 'l',
        (byte) 'm',
        (byte) 'n',
        (byte) 'o',
        (byte) 'p',
        (byte) 'q',
        (byte) 'r',
        (byte) 's',
        (byte) 't',
        (byte) 'u',
        (byte) 'v',
        (byte) 'w',
        (byte) 'x',
        (byte) 'y',
        (byte) 'z',
        (byte) '0',
        (byte) '1',
        (byte) '2',
        (byte) '3',
        (byte) '4',
        (byte) '5',
        (byte) '6',
        (byte) '7',
        (byte) '8',
        (byte) '9',
        (byte) '+',
        (byte) '/'
    };

    /**
     * Maps characters to 6-bit values: -1 undecodable, -2 whitespace, -3 padding
     */
    private static byte DECODE_TABLE[] = new byte[256];

    static {
        int i = 0;
        while (i < DECODE_TABLE.length) {
            // Every character starts as undecodable; the alphabet and the special characters then
            // overwrite their own slots.
            DECODE_TABLE[i++] = -1;
        }

        for (byte c = 0; c < BASE64_ALPHABET.length; ++c) {
            // All alphabet characters are ASCII, so the byte index is never negative. Each
            // character maps back to its position, e.g. 'A' to 0 and '/' to 63.
            DECODE_TABLE[BASE64_ALPHABET[c]] = c;
        }

        DECODE_TABLE[(byte) ' '] = -2;
        DECODE_TABLE[(byte) '\n'] = -2;
        DECODE_TABLE[(byte) '\r'] = -2;
        DECODE_TABLE[(byte) '\t'] = -2;
        DECODE_TABLE[(byte) '\f'] = -2;
        DECODE_TABLE[(byte) '='] = -3;
    }
}
