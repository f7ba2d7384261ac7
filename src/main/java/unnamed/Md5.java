/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters, and separately strips a
 * string down to lowercase ASCII letters and digits. md5 turns each char into one byte and pads
 * the bytes to whole 64-byte blocks, ending with the 0x80 marker and the bit length. It then reads
 * the blocks as little-endian 32-bit words and runs four rounds of sixteen steps on each block,
 * using rotateLeft and the bit functions F, G, H and I. The four running state words are printed
 * by toHex. Both public methods keep all their state in locals, so they can be called in any
 * order.
 */
package unnamed;

public final class Md5
{
  public static String md5(String s)
  {
    // Only the low 8 bits of each char are kept, so a character above U+00FF hashes the same as
    // that character with its high byte dropped. An empty string gives an empty array and still
    // produces one padded block.
    byte[] bytes = new byte[s.length()];
    for (int i = 0; i < s.length(); i++)
      bytes[i] = (byte) (s.charAt(i) & 0xff);
    // Message length in bits, which is written at the end of the padding; the product is computed
    // as an int before it is widened to long.
    long l = bytes.length * 8;
    int j;
    // j becomes the number of padding bytes, chosen so the total is a multiple of 64 with room for
    // the 0x80 byte and the 8-byte length. For example, 3 bytes give 61 (total 64) and 55 give 9
    // (total 64), while 56 and 60 cross into a second block and give 72 and 68 (total 128).
    if ((j = bytes.length % 64) < 56)
      j = 64 - j;
    else
      j = 64 - j + 64;
    byte padded[] = new byte[bytes.length + j];
    int k;
    for (k = 0; k < bytes.length; k++)
      padded[k] = bytes[k];
    // -128 is the byte 0x80, the single 1 bit that marks the end of the message; the bytes after
    // it are already zero because new arrays start zeroed.
    padded[bytes.length] = -128;
    for (k = padded.length + 1; k < padded.length - 8; k++)
      padded[k] = 0;
    // The bit length goes into the last 8 bytes with the least significant byte first, so a 3-byte
    // input ends in 24, 0, 0, 0, 0, 0, 0, 0.
    for (k = 0; k < 8; k++)
    {
      padded[padded.length - 8 + k] =
        (byte) (int) (l & (long) 0xff);
      l >>= 8;
    }
    // These are the MD5 initial state words A to D, with the last three written as signed decimal
    // ints.
    int a = 0x67452301;
    int b = -271733879;
    int c = -1732584194;
    int d = 271733878;
    // Each group of four bytes becomes one word with the first byte lowest; the & 0xff masks stop
    // negative bytes from sign-extending into the upper bits.
    int words[] = new int[padded.length / 4];
    for (j = 0; j < padded.length; j += 4)
      words[j / 4] =
        (padded[j] & 0xff) +
        ((padded[j + 1] & 0xff) << 8) +
        ((padded[j + 2] & 0xff) << 16) +
        ((padded[j + 3] & 0xff) << 24);
    // Runs once per 64-byte block, that is once per 16 words; words[n + j * 16] picks word n of
    // block j.
    for (j = 0; j < words.length / 16; j++)
    {
      // k is reused here to hold the block's starting a, and oldB to oldD hold the other three,
      // because every step below overwrites one of the four variables.
      k = a;
      int oldB = b;
      int oldC = c;
      int oldD = d;
      // Round one has sixteen steps with F, taking words 0 to 15 in order with shifts 7, 12, 17
      // and 22. Each step updates one variable from the current values of all four, so the order
      // of the steps must stay as it is.
      a =
        b +
          rotateLeft(
            a + F(b, c, d) + words[0 + j * 16] + 0xd76aa478,
            7);
      d =
        a +
          rotateLeft(
            d + F(a, b, c) + words[1 + j * 16] + 0xe8c7b756,
            12);
      c =
        d +
          rotateLeft(
            c + F(d, a, b) + words[2 + j * 16] + 0x242070db,
            17);
      b =
        c +
          rotateLeft(
            b + F(c, d, a) + words[3 + j * 16] + 0xc1bdceee,
            22);
      a =
        b +
          rotateLeft(
            a + F(b, c, d) + words[4 + j * 16] + 0xf57c0faf,
            7);
      d =
        a +
          rotateLeft(
            d + F(a, b, c) + words[5 + j * 16] + 0x4787c62a,
            12);
      c =
        d +
          rotateLeft(
            c + F(d, a, b) + words[6 + j * 16] + 0xa8304613,
            17);
      b =
        c +
          rotateLeft(
            b + F(c, d, a) + words[7 + j * 16] + 0xfd469501,
            22);
      a =
        b +
          rotateLeft(
            a + F(b, c, d) + words[8 + j * 16] + 0x698098d8,
            7);
      d =
        a +
          rotateLeft(
            d + F(a, b, c) + words[9 + j * 16] + 0x8b44f7af,
            12);
      c =
        d +
          rotateLeft(
            c + F(d, a, b) + words[10 + j * 16] + 0xffff5bb1,
            17);
      b =
        c +
          rotateLeft(
            b + F(c, d, a) + words[11 + j * 16] + 0x895cd7be,
            22);
      a =
        b +
          rotateLeft(
            a + F(b, c, d) + words[12 + j * 16] + 0x6b901122,
            7);
      d =
        a +
          rotateLeft(
            d + F(a, b, c) + words[13 + j * 16] + 0xfd987193,
            12);
      c =
        d +
          rotateLeft(
            c + F(d, a, b) + words[14 + j * 16] + 0xa679438e,
            17);
      b =
        c +
          rotateLeft(
            b + F(c, d, a) + words[15 + j * 16] + 0x49b40821,
            22);
      // Round two uses G and takes words starting at 1, stepping by 5 mod 16, with shifts 5, 9, 14
      // and 20.
      a =
        b +
          rotateLeft(
            a + G(b, c, d) + words[1 + j * 16] + 0xf61e2562,
            5);
      d =
        a +
          rotateLeft(
            d + G(a, b, c) + words[6 + j * 16] + 0xc040b340,
            9);
      c =
        d +
          rotateLeft(
            c + G(d, a, b) + words[11 + j * 16] + 0x265e5a51,
            14);
      b =
        c +
          rotateLeft(
            b + G(c, d, a) + words[0 + j * 16] + 0xe9b6c7aa,
            20);
      a =
        b +
          rotateLeft(
            a + G(b, c, d) + words[5 + j * 16] + 0xd62f105d,
            5);
      d =
        a +
          rotateLeft(
            d + G(a, b, c) + words[10 + j * 16] + 0x2441453,
            9);
      c =
        d +
          rotateLeft(
            c + G(d, a, b) + words[15 + j * 16] + 0xd8a1e681,
            14);
      b =
        c +
          rotateLeft(
            b + G(c, d, a) + words[4 + j * 16] + 0xe7d3fbc8,
            20);
      a =
        b +
          rotateLeft(
            a + G(b, c, d) + words[9 + j * 16] + 0x21e1cde6,
            5);
      d =
        a +
          rotateLeft(
            d + G(a, b, c) + words[14 + j * 16] + 0xc33707d6,
            9);
      c =
        d +
          rotateLeft(
            c + G(d, a, b) + words[3 + j * 16] + 0xf4d50d87,
            14);
      b =
        c +
          rotateLeft(
            b + G(c, d, a) + words[8 + j * 16] + 0x455a14ed,
            20);
      a =
        b +
          rotateLeft(
            a + G(b, c, d) + words[13 + j * 16] + 0xa9e3e905,
            5);
      d =
        a +
          rotateLeft(
            d + G(a, b, c) + words[2 + j * 16] + 0xfcefa3f8,
            9);
      c =
        d +
          rotateLeft(
            c + G(d, a, b) + words[7 + j * 16] + 0x676f02d9,
            14);
      b =
        c +
          rotateLeft(
            b + G(c, d, a) + words[12 + j * 16] + 0x8d2a4c8a,
            20);
      // Round three uses H and takes words starting at 5, stepping by 3 mod 16, with shifts 4, 11,
      // 16 and 23.
      a =
        b +
          rotateLeft(
            a + H(b, c, d) + words[5 + j * 16] + 0xfffa3942,
            4);
      d =
        a +
          rotateLeft(
            d + H(a, b, c) + words[8 + j * 16] + 0x8771f681,
            11);
      c =
        d +
          rotateLeft(
            c + H(d, a, b) + words[11 + j * 16] + 0x6d9d6122,
            16);
      b =
        c +
          rotateLeft(
            b + H(c, d, a) + words[14 + j * 16] + 0xfde5380c,
            23);
      a =
        b +
          rotateLeft(
            a + H(b, c, d) + words[1 + j * 16] + 0xa4beea44,
            4);
      d =
        a +
          rotateLeft(
            d + H(a, b, c) + words[4 + j * 16] + 0x4bdecfa9,
            11);
      c =
        d +
          rotateLeft(
            c + H(d, a, b) + words[7 + j * 16] + 0xf6bb4b60,
            16);
      b =
        c +
          rotateLeft(
            b + H(c, d, a) + words[10 + j * 16] + 0xbebfbc70,
            23);
      a =
        b +
          rotateLeft(
            a + H(b, c, d) + words[13 + j * 16] + 0x289b7ec6,
            4);
      d =
        a +
          rotateLeft(
            d + H(a, b, c) + words[0 + j * 16] + 0xeaa127fa,
            11);
      c =
        d +
          rotateLeft(
            c + H(d, a, b) + words[3 + j * 16] + 0xd4ef3085,
            16);
      b =
        c +
          rotateLeft(
            b + H(c, d, a) + words[6 + j * 16] + 0x4881d05,
            23);
      a =
        b +
          rotateLeft(
            a + H(b, c, d) + words[9 + j * 16] + 0xd9d4d039,
            4);
      d =
        a +
          rotateLeft(
            d + H(a, b, c) + words[12 + j * 16] + 0xe6db99e5,
            11);
      c =
        d +
          rotateLeft(
            c + H(d, a, b) + words[15 + j * 16] + 0x1fa27cf8,
            16);
      b =
        c +
          rotateLeft(
            b + H(c, d, a) + words[2 + j * 16] + 0xc4ac5665,
            23);
      a =
        b +
          rotateLeft(
            a + I(b, c, d) + words[0 + j * 16] + 0xf4292244,
            6);
      d =
        a +
          rotateLeft(
            d + I(a, b, c) + words[7 + j * 16] + 0x432aff97,
            10);
      c =
        d +
          rotateLeft(
            c + I(d, a, b) + words[14 + j * 16] + 0xab9423a7,
            15);
      b =
        c +
          rotateLeft(
            b + I(c, d, a) + words[5 + j * 16] + 0xfc93a039,
            21);
      a =
        b +
          rotateLeft(
            a + I(b, c, d) + words[12 + j * 16] + 0x655b59c3,
            6);
      d =
        a +
          rotateLeft(
            d + I(a, b, c) + words[3 + j * 16] + 0x8f0ccc92,
            10);
      c =
        d +
          rotateLeft(
            c + I(d, a, b) + words[10 + j * 16] + 0xffeff47d,
            15);
      b =
        c +
          rotateLeft(
            b + I(c, d, a) + words[1 + j * 16] + 0x85845dd1,
            21);
      a =
        b +
          rotateLeft(
            a + I(b, c, d) + words[8 + j * 16] + 0x6fa87e4f,
            6);
      d =
        a +
          rotateLeft(
            d + I(a, b, c) + words[15 + j * 16] + 0xfe2ce6e0,
            10);
      c =
        d +
          rotateLeft(
            c + I(d, a, b) + words[6 + j * 16] + 0xa3014314,
            15);
      b =
        c +
          rotateLeft(
            b + I(c, d, a) + words[13 + j * 16] + 0x4e0811a1,
            21);
      a =
        b +
          rotateLeft(
            a + I(b, c, d) + words[4 + j * 16] + 0xf7537e82,
            6);
      d =
        a +
          rotateLeft(
            d + I(a, b, c) + words[11 + j * 16] + 0xbd3af235,
            10);
      c =
        d +
          rotateLeft(
            c + I(d, a, b) + words[2 + j * 16] + 0x2ad7d2bb,
            15);
      b =
        c +
          rotateLeft(
            b + I(c, d, a) + words[9 + j * 16] + 0xeb86d391,
            21);
      // Adding the saved values back in, with int wrap-around, carries this block's result into
      // the next block.
      a = a + k;
      b = b + oldB;
      c = c + oldC;
      d = d + oldD;
    }
    // Each state word gives 8 hex characters, so the result is always 32 characters long,
    // including for empty input.
    return
      toHex(a) + toHex(b) + toHex(c) + toHex(d);
  }

  /**
   * Rotates the 32 bits of i left by j places; >>> brings the bits shifted out at the top back in
   * at the bottom without sign extension. Callers pass shifts between 4 and 23.
   */
  private static int rotateLeft(int i, int j)
  {
    return (i << j) | (i >>> (32 - j));
  }

  /**
   * Writes the four bytes of i lowest first, each as two lowercase hex digits with the high nibble
   * first, so 0x12345678 becomes 78563412. The arithmetic shift does no harm because only the low
   * byte is read on each pass.
   */
  private static String toHex(int i)
  {
    StringBuffer stringbuffer = new StringBuffer();
    for (int j = 0; j < 4; j++)
    {
      stringbuffer.append(Integer.toString((i >> 4) & 0xf, 16));
      stringbuffer.append(Integer.toString(i & 0xf, 16));
      i >>= 8;
    }
    return stringbuffer.toString();
  }

  /**
   * Works bit by bit: it takes j where i has a 1 and k where i has a 0.
   */
  private static int F(int i, int j, int k)
  {
    return (i & j) | ((~i) & k);
  }

  /**
   * Works bit by bit: it takes i where k has a 1 and j where k has a 0.
   */
  private static int G(int i, int j, int k)
  {
    return (i & k) | (j & (~k));
  }

  /**
   * A result bit is set when an odd number of the three inputs have that bit set.
   */
  private static int H(int i, int j, int k)
  {
    return i ^ j ^ k;
  }

  /**
   * Computes j XOR (i OR NOT k) for each bit.
   */
  private static int I(int i, int j, int k)
  {
    return j ^ (i | (~k));
  }

  /**
   * Keeps only ASCII letters and digits and lowercases the result, so "A-b 1" becomes "ab1"; an
   * empty string, or one with only other characters, gives an empty string.
   */
  public static String normalize(String s)
  {
    StringBuffer stringbuffer = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c;
      if (((c = s.charAt(i)) >= 'a' && c <= 'z') ||
          (c >= 'A' && c <= 'Z') ||
          (c >= '0' && c <= '9'))
        stringbuffer.append(c);
    }
    return stringbuffer.toString().toLowerCase();
  }
}
