/*
 * Computes the MD5 digest of a string as 32 lowercase hex chars, and also filters a string down to
 * lowercase ASCII letters and digits. md5Hex turns the chars into bytes, pads them to whole
 * 64-byte blocks with the bit length at the end, and packs them into little-endian 32-bit words.
 * It then runs four 16-step rounds per block using the four auxiliary functions and rotateLeft.
 * Finally it prints the state words a to d through toHexLittleEndian.
 */
package unnamed;

public final class Md5Util {

    // MD5 over the low byte of each char, returned as lowercase hex
    public static String md5Hex(String message) {
        // Only the low 8 bits of each char are kept, so chars above 0xFF share a digest with their
        // low byte. For chars up to 0xFF the result equals MD5 over the ISO-8859-1 bytes.
        byte[] bytes = new byte[message.length()];
        for (int i = 0; i < message.length(); i++) {
            bytes[i] = (byte) (message.charAt(i) & 0xFF);
        }
        long origBits = bytes.length * 8;
        int padLength;
        // padLength leaves room for the 0x80 marker and the 8-byte length within whole 64-byte
        // blocks. For example, 10 bytes pad by 54 to 64, while 60 bytes pad by 68 to 128. An empty
        // string pads by 64, giving one block.
        if (bytes.length % 64 < 56) {
            padLength = 64 - (bytes.length % 64);
        } else {
            padLength = 64 - (bytes.length % 64) + 64;
        }
        byte[] buffer = new byte[bytes.length + padLength];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = bytes[i];
        }
        buffer[bytes.length] = (byte) 0x80;
        for (int i = bytes.length + 1; i < buffer.length - 8; i++) {
            buffer[i] = 0;
        }
        // Writes the bit count little-endian, low byte first, into the last 8 bytes.
        for (int i = 0; i < 8; i++) {
            buffer[buffer.length - 8 + i] = (byte) origBits;
            origBits >>= 8;
        }
        // These are the standard MD5 starting values for the four state words.
        int a = 0x67452301;
        int b = 0xEFCDAB89;
        int c = 0x98BADCFE;
        int d = 0x10325476;
        // X holds the words of every block, and block x uses X[x*16] through X[x*16+15].
        int[] X = new int[buffer.length / 4];
        for (int i = 0, offset = 0; offset < buffer.length; i++, offset += 4) {
            // Masking each byte with 0xFF stops sign extension. Adding the parts equals OR-ing
            // them because their bit fields don't overlap.
            X[i] = (buffer[offset] & 0xFF) + ((buffer[offset + 1] & 0xFF) << 8)
                    + ((buffer[offset + 2] & 0xFF) << 16) + ((buffer[offset + 3] & 0xFF) << 24);
        }
        for (int x = 0; x < X.length / 16; x++) {
            // h0..h3 keep the block's starting state for the add at the end of the block. The
            // first steps pass h1..h3 where b..d are still equal to them.
            int h0 = a, h1 = b, h2 = c, h3 = d;
            // Round 1 uses funcF with shifts 7, 12, 17, 22 and takes words 0 to 15 in order. The
            // constants are signed int forms of the standard 32-bit values, because many exceed
            // Integer.MAX_VALUE.
            a = h1 + rotateLeft((a + funcF(h1, h2, h3) + X[0 + x * 16] - 680876936), 7);
            d = a + rotateLeft((d + funcF(a, h1, h2) + X[1 + x * 16] - 389564586), 12);
            c = d + rotateLeft((c + funcF(d, a, h1) + X[2 + x * 16] + 606105819), 17);
            b = c + rotateLeft((b + funcF(c, d, a) + X[3 + x * 16] - 1044525330), 22);
            a = b + rotateLeft((a + funcF(b, c, d) + X[4 + x * 16] - 176418897), 7);
            d = a + rotateLeft((d + funcF(a, b, c) + X[5 + x * 16] + 1200080426), 12);
            c = d + rotateLeft((c + funcF(d, a, b) + X[6 + x * 16] - 1473231341), 17);
            b = c + rotateLeft((b + funcF(c, d, a) + X[7 + x * 16] - 45705983), 22);
            a = b + rotateLeft((a + funcF(b, c, d) + X[8 + x * 16] + 1770035416), 7);
            d = a + rotateLeft((d + funcF(a, b, c) + X[9 + x * 16] - 1958414417), 12);
            c = d + rotateLeft((c + funcF(d, a, b) + X[10 + x * 16] - 42063), 17);
            b = c + rotateLeft((b + funcF(c, d, a) + X[11 + x * 16] - 1990404162), 22);
            a = b + rotateLeft((a + funcF(b, c, d) + X[12 + x * 16] + 1804603682), 7);
            d = a + rotateLeft((d + funcF(a, b, c) + X[13 + x * 16] - 40341101), 12);
            c = d + rotateLeft((c + funcF(d, a, b) + X[14 + x * 16] - 1502002290), 17);
            b = c + rotateLeft((b + funcF(c, d, a) + X[15 + x * 16] + 1236535329), 22);
            // Round 2 uses funcG with shifts 5, 9, 14, 20 and takes word (1 + 5k) mod 16 at step
            // k.
            a = b + rotateLeft((a + funcG(b, c, d) + X[1 + x * 16] - 165796510), 5);
            d = a + rotateLeft((d + funcG(a, b, c) + X[6 + x * 16] - 1069501632), 9);
            c = d + rotateLeft((c + funcG(d, a, b) + X[11 + x * 16] + 643717713), 14);
            b = c + rotateLeft((b + funcG(c, d, a) + X[0 + x * 16] - 373897302), 20);
            a = b + rotateLeft((a + funcG(b, c, d) + X[5 + x * 16] - 701558691), 5);
            d = a + rotateLeft((d + funcG(a, b, c) + X[10 + x * 16] + 38016083), 9);
            c = d + rotateLeft((c + funcG(d, a, b) + X[15 + x * 16] - 660478335), 14);
            b = c + rotateLeft((b + funcG(c, d, a) + X[4 + x * 16] - 405537848), 20);
            a = b + rotateLeft((a + funcG(b, c, d) + X[9 + x * 16] + 568446438), 5);
            d = a + rotateLeft((d + funcG(a, b, c) + X[14 + x * 16] - 1019803690), 9);
            c = d + rotateLeft((c + funcG(d, a, b) + X[3 + x * 16] - 187363961), 14);
            b = c + rotateLeft((b + funcG(c, d, a) + X[8 + x * 16] + 1163531501), 20);
            a = b + rotateLeft((a + funcG(b, c, d) + X[13 + x * 16] - 1444681467), 5);
            d = a + rotateLeft((d + funcG(a, b, c) + X[2 + x * 16] - 51403784), 9);
            c = d + rotateLeft((c + funcG(d, a, b) + X[7 + x * 16] + 1735328473), 14);
            b = c + rotateLeft((b + funcG(c, d, a) + X[12 + x * 16] - 1926607734), 20);
            // Round 3 uses funcH with shifts 4, 11, 16, 23 and takes word (5 + 3k) mod 16 at step
            // k.
            a = b + rotateLeft((a + funcH(b, c, d) + X[5 + x * 16] - 378558), 4);
            d = a + rotateLeft((d + funcH(a, b, c) + X[8 + x * 16] - 2022574463), 11);
            c = d + rotateLeft((c + funcH(d, a, b) + X[11 + x * 16] + 1839030562), 16);
            b = c + rotateLeft((b + funcH(c, d, a) + X[14 + x * 16] - 35309556), 23);
            a = b + rotateLeft((a + funcH(b, c, d) + X[1 + x * 16] - 1530992060), 4);
            d = a + rotateLeft((d + funcH(a, b, c) + X[4 + x * 16] + 1272893353), 11);
            c = d + rotateLeft((c + funcH(d, a, b) + X[7 + x * 16] - 155497632), 16);
            b = c + rotateLeft((b + funcH(c, d, a) + X[10 + x * 16] - 1094730640), 23);
            a = b + rotateLeft((a + funcH(b, c, d) + X[13 + x * 16] + 681279174), 4);
            d = a + rotateLeft((d + funcH(a, b, c) + X[0 + x * 16] - 358537222), 11);
            c = d + rotateLeft((c + funcH(d, a, b) + X[3 + x * 16] - 722521979), 16);
            b = c + rotateLeft((b + funcH(c, d, a) + X[6 + x * 16] + 76029189), 23);
            a = b + rotateLeft((a + funcH(b, c, d) + X[9 + x * 16] - 640364487), 4);
            d = a + rotateLeft((d + funcH(a, b, c) + X[12 + x * 16] - 421815835), 11);
            c = d + rotateLeft((c + funcH(d, a, b) + X[15 + x * 16] + 530742520), 16);
            b = c + rotateLeft((b + funcH(c, d, a) + X[2 + x * 16] - 995338651), 23);
            // Round 4 uses funcI with shifts 6, 10, 15, 21 and takes word 7k mod 16 at step k.
            a = b + rotateLeft((a + funcI(b, c, d) + X[0 + x * 16] - 198630844), 6);
            d = a + rotateLeft((d + funcI(a, b, c) + X[7 + x * 16] + 1126891415), 10);
            c = d + rotateLeft((c + funcI(d, a, b) + X[14 + x * 16] - 1416354905), 15);
            b = c + rotateLeft((b + funcI(c, d, a) + X[5 + x * 16] - 57434055), 21);
            a = b + rotateLeft((a + funcI(b, c, d) + X[12 + x * 16] + 1700485571), 6);
            d = a + rotateLeft((d + funcI(a, b, c) + X[3 + x * 16] - 1894986606), 10);
            c = d + rotateLeft((c + funcI(d, a, b) + X[10 + x * 16] - 1051523), 15);
            b = c + rotateLeft((b + funcI(c, d, a) + X[1 + x * 16] - 2054922799), 21);
            a = b + rotateLeft((a + funcI(b, c, d) + X[8 + x * 16] + 1873313359), 6);
            d = a + rotateLeft((d + funcI(a, b, c) + X[15 + x * 16] - 30611744), 10);
            c = d + rotateLeft((c + funcI(d, a, b) + X[6 + x * 16] - 1560198380), 15);
            b = c + rotateLeft((b + funcI(c, d, a) + X[13 + x * 16] + 1309151649), 21);
            a = b + rotateLeft((a + funcI(b, c, d) + X[4 + x * 16] - 145523070), 6);
            d = a + rotateLeft((d + funcI(a, b, c) + X[11 + x * 16] - 1120210379), 10);
            c = d + rotateLeft((c + funcI(d, a, b) + X[2 + x * 16] + 718787259), 15);
            b = c + rotateLeft((b + funcI(c, d, a) + X[9 + x * 16] - 343485551), 21);
            // int addition wraps modulo 2^32, which is the arithmetic MD5 needs.
            a = a + h0;
            b = b + h1;
            c = c + h2;
            d = d + h3;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(toHexLittleEndian(a));
        sb.append(toHexLittleEndian(b));
        sb.append(toHexLittleEndian(c));
        sb.append(toHexLittleEndian(d));
        return sb.toString();
    }

    private static int rotateLeft(int value, int shift) {
        // The unsigned shift fills with zeros, so the bits carried around are not mixed with
        // copies of the sign bit.
        return (value << shift) | (value >>> (32 - shift));
    }

    /**
     * Emits the four bytes lowest first, each as its high nibble then its low nibble, always 8
     * chars. For example, 0x12345678 gives "78563412".
     */
    private static String toHexLittleEndian(int value) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            result.append(Integer.toString((value >> 4) & 0x0F, 16));
            result.append(Integer.toString(value & 0x0F, 16));
            value >>= 8;
        }
        return result.toString();
    }

    private static int funcF(int x, int y, int z) {
        // Takes bits of y where x is set and bits of z elsewhere.
        return (x & y) | (~x & z);
    }

    private static int funcG(int x, int y, int z) {
        // Takes bits of x where z is set and bits of y elsewhere.
        return (x & z) | (y & ~z);
    }

    private static int funcH(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int funcI(int x, int y, int z) {
        return y ^ (x | ~z);
    }

    /**
     * Keeps only ASCII letters and digits, dropping punctuation, spaces and non-ASCII letters,
     * then lowercases the result. For example, "Ab-1 c" gives "ab1c".
     */
    public static String keepAlnumLower(String input) {
        StringBuffer sb = new StringBuffer(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c;
            if (((c = input.charAt(i)) >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            }
        }
        return sb.toString().toLowerCase();
    }

}
