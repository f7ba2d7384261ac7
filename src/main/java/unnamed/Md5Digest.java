/*
 * Computes an MD5 hex digest of a string using plain int arithmetic rather than a library digest
 * class. md5Hex truncates each character to a byte, pads the bytes and appends the bit length,
 * packs them into little-endian 32-bit words, then runs each 64-byte block through four rounds of
 * sixteen steps that update four registers. The steps use rotateLeft and the bit-mixing helpers
 * choose and majorityVote, and wordToHex turns the final registers into text. All working state is
 * local to each call, so concurrent calls share only the constant initial values.
 */
package unnamed;

/* MD5 (RFC 1321) digest of a string, returned as lowercase hex.
 * Each character is truncated to its low byte before hashing.
 */

public final class Md5Digest
{
    /* Initial values of the four MD buffer words */
    private static final int a0 = 0x67452301;
    /**
     * As hex literals b0 and c0 exceed Integer.MAX_VALUE, so Java reads them as negative ints;
     * only their 32-bit pattern matters, because all later arithmetic wraps modulo 2^32.
     */
    private static final int b0 = 0xefcdab89;
    private static final int c0 = 0x98badcfe;
    private static final int d0 = 0x10325476;

    /**
     * A null argument throws NullPointerException at s.length(); any other input, including the
     * empty string, yields exactly 32 lowercase hex characters.
     */
    public static final String md5Hex(String s)
    {
        byte[] spa = new byte[s.length()];

        for(int i=0; i<s.length(); i++) {
            // Only the low 8 bits of each char survive the cast, so characters above 255 hash the
            // same as the byte they truncate to.
            spa[i]=(byte)s.charAt(i);
        }

        // Message length in bits, written into the last 8 bytes of the padded buffer; a 3-byte
        // message gives 24.
        long mlen=spa.length*8;
        int diff;
        int default_len;

        /*
         * Pad so that the message plus the 8-byte length is a multiple of 64 bytes
         */
        if((spa.length%64) < 56) {
            // A remainder below 56 leaves room in the current 64-byte block for the 0x80 marker
            // byte and the 8 length bytes.
            diff=spa.length%64;
            // For 3 bytes: diff is 3, default_len is 61, so fin is 64 bytes, one block; an empty
            // string gets 64 bytes of padding, also one block.
            default_len=64-diff;
        }
        else {
            diff=spa.length%64;
            // A remainder of 56 to 63 cannot fit the marker and the length, so a whole extra block
            // is added; for 60 bytes, default_len is 68 and fin is 128 bytes.
            default_len=64-diff+64;
        }

        // fin.length is always a multiple of 64, and new Java arrays start zeroed, so every byte
        // between the marker and the length field is already 0.
        byte[] fin = new byte[default_len+spa.length];

        for(int i=0; i<spa.length; i++) {
            fin[i]=spa[i];
        }

        //Step 1 (Append padding bits)

        fin[spa.length]=(byte)Integer.parseInt("10000000",2);

        for( int i=fin.length+1; i<fin.length-8; i++ ) {
            fin[i]=(byte)0x00;
        }

        // Step 2 (Append the message length in bits, little-endian)

        for(int i=0; i<8; i++) {
            // Writes the low byte first, making the length little-endian; for 24 bits
            // fin[length-8] gets 24 and the following seven bytes get 0.
            fin[fin.length-8+i]=(byte) (mlen & 255);
            mlen=mlen>>8;
        }

        // Step 3 (Initialize MD Buffer)

        int A,a,B,b,C,c,D,d;

        // A to D carry the chaining state from one 64-byte block to the next, starting from the
        // fixed initial words.
        A = a0;
        B = b0;

        C = c0;
        D = d0;

        // One int per 4 bytes; since fin.length is a multiple of 64, res.length is a multiple of
        // 16.
        int []res=new int[fin.length/4];

        for(int j=0; j<fin.length; j=j+4) {

     // Each & 0x00ff stops a negative byte from sign-extending before the shift; bytes 0x01, 0x02,
     // 0x03, 0x80 become the word 0x80030201.
     res[j/4]=(fin[j]&0x00ff) + ((fin[j+1] & 0x00ff) << 8) +
         ((fin[j+2] & 0x00ff) << 16) +
         ((fin[j+3]& 0x00ff) << 24);

        }

        // Each iteration consumes one 64-byte block as sixteen words m0 to m15.
        for(int j = 0; j < res.length/16; j++) {

     int m0,m1,m2,m3,m4,m5,m6,m7,m8,m9,m10,m11,m12,m13,m14,m15;

     m0 = res[j*16+0];
     m1 = res[j*16+1];
     m2 = res[j*16+2];
     m3 = res[j*16+3];
     m4 = res[j*16+4];
     m5 = res[j*16+5];
     m6 = res[j*16+6];
     m7 = res[j*16+7];
     m8 = res[j*16+8];
     m9 = res[j*16+9];
     m10= res[j*16+10];
     m11= res[j*16+11];
     m12= res[j*16+12];
     m13= res[j*16+13];
     m14= res[j*16+14];
     m15= res[j*16+15];


     // Working copies, so the block's starting state can be added back after the 64 steps.
     a=A;
     b=B;
     c=C;
     d=D;

     /* First 16 Steps */

            int value1 = choose(b,c,d);

            // Every step has the same shape: the function result plus one message word plus a
            // per-step constant fixed by the MD5 standard is added to one register, which is
            // rotated and then has its left neighbour added.
            value1 += m0;
            value1 += 0xd76aa478;

     a += value1;
     a = rotateLeft(a,7);
     a += b;

            // The registers change roles each step in the order a, d, c, b, so each function call
            // takes the just-updated register first.
            int value2 = choose(a,b,c);

            value2 += m1;
            value2 += 0xe8c7b756;

     d += value2;
     d = rotateLeft(d,12);
     d += a;

            int value3 = choose(d,a,b);

            value3 += m2;
            value3 += 0x242070db;

     c += value3;
     c = rotateLeft(c,17);
     c += d;

            int value4 = choose(c,d,a);

            value4 += m3;
            value4 += 0xc1bdceee;

     b += value4;
     b = rotateLeft(b,22);
     b += c;

            int value5 = choose(b,c,d);

            value5 += m4;
            value5 += 0xf57c0faf;

     a += value5;
     a = rotateLeft(a,7);
     a += b;


            int value6 = choose(a,b,c);

            value6 += m5;
            value6 += 0x4787c62a;

     d += value6;
     d = rotateLeft(d,12);
     d += a;

            int value7 = choose(d,a,b);

            value7 += m6;
            value7 += 0xa8304613;

     c += value7;
     c = rotateLeft(c,17);
     c += d;


            int value8 = choose(c,d,a);

            value8 += m7;
            value8 += 0xfd469501;

     b += value8;
     b = rotateLeft(b,22);
     b += c;

            int value9 = choose(b,c,d);

            value9 += m8;
            value9 += 0x698098d8;

     a += value9;
     a = rotateLeft(a,7);
     a += b;


            int value10 = choose(a,b,c);

            value10 += m9;
            value10 += 0x8b44f7af;

     d += value10;
     d = rotateLeft(d,12);
     d += a;

            int value11 = choose(d,a,b);

            value11 += m10;
            value11 += 0xffff5bb1;

     c += value11;
     c = rotateLeft(c,17);
     c += d;

            int value12 = choose(c,d,a);
            value12 += m11;
            value12 += 0x895cd7be;

     b += value12;
     b = rotateLeft(b,22);
     b += c;

            int value13 = choose(b,c,d);
            value13 += m12;
            value13 += 0x6b901122;

     a += value13;
     a = rotateLeft(a,7);
     a += b;


            int value14 = choose(a,b,c);
            value14 += m13;
            value14 += 0xfd987193;

     d += value14;
     d = rotateLeft(d,12);
     d += a;

            int value15 = choose(d,a,b);
            value15 += m14;
            value15 += 0xa679438e;

     c += value15;
     c = rotateLeft(c,17);
     c += d;


            int value16 = choose(c,d,a);
            value16 += m15;
            value16 += 0x49b40821;

     b += value16;
     b = rotateLeft(b,22);
     b += c;

     /* Next 16 Steps */

            int value17 = majorityVote(b,c,d);
            // The second round uses majorityVote, rotations 5, 9, 14, 20, and message words in the
            // order (1 + 5i) mod 16: 1, 6, 11, 0, 5 and so on.
            value17 += m1;
            value17 += 0xf61e2562;

     a += value17;
     a = rotateLeft(a,5);
     a +=b;


            int value18 = majorityVote(a,b,c);
            value18 += m6;
            value18 += 0xc040b340;

     d += value18;
     d = rotateLeft(d,9);
     d += a;


            int value19 = majorityVote(d,a,b);
            value19 += m11;
            value19 += 0x265e5a51;

     c += value19;
     c = rotateLeft(c,14);
     c += d;


            int value20 = majorityVote(c,d,a);
            value20 += m0;
            value20 += 0xe9b6c7aa;

     b += value20;
     b = rotateLeft(b,20);
     b += c;


            int value21 = majorityVote(b,c,d);
            value21 += m5;
            value21 += 0xd62f105d;

     a += value21;
     a = rotateLeft(a,5);
     a += b;


            int value22 = majorityVote(a,b,c);
            value22 += m10;
            value22 += 0x02441453;

     d += value22;
     d = rotateLeft(d,9);
     d += a;


            int value23 = majorityVote(d,a,b);
            value23 += m15;
            value23 += 0xd8a1e681;

     c += value23;
     c = rotateLeft(c,14);
     c += d;


            int value24 = majorityVote(c,d,a);
            value24 += m4;
            value24 += 0xe7d3fbc8;

     b += value24;
     b = rotateLeft(b,20);
     b += c;


            int value25 = majorityVote(b,c,d);
            value25 += m9;
            value25 += 0x21e1cde6;

     a += value25;
     a = rotateLeft(a,5);
     a += b;


            int value26 = majorityVote(a,b,c);
            value26 += m14;
            value26 += 0xc33707d6;

     d += value26;
     d = rotateLeft(d,9);
     d += a;


            int value27 = majorityVote(d,a,b);
            value27 += m3;
            value27 += 0xf4d50d87;

     c += value27;
     c = rotateLeft(c,14);
     c += d;


            int value28 = majorityVote(c,d,a);
            value28 += m8;
            value28 += 0x455a14ed;

     b += value28;
     b = rotateLeft(b,20);
     b += c;


            int value29 = majorityVote(b,c,d);
            value29 += m13;
            value29 += 0xa9e3e905;

     a += value29;
     a = rotateLeft(a,5);
     a += b;


            int value30 = majorityVote(a,b,c);
            value30 += m2;
            value30 += 0xfcefa3f8;

     d += value30;
     d = rotateLeft(d,9);
     d += a;


            int value31 = majorityVote(d,a,b);
            value31 += m7;
            value31 += 0x676f02d9;

     c += value31;
     c = rotateLeft(c,14);
     c += d;

            int value32 = majorityVote(c,d,a);
            value32 += m12;
            value32 += 0x8d2a4c8a;

     b += value32;
     b = rotateLeft(b,20);
     b += c;


     /* Next 16 Steps */

            int value33 = b ^ c ^ d;
            // The third round mixes with plain XOR of the three registers, uses rotations 4, 11,
            // 16, 23, and takes message words in the order (5 + 3i) mod 16: 5, 8, 11, 14, 1 and so
            // on.
            value33 += m5;
            value33 += 0xfffa3942;

     a += value33;
     a = rotateLeft(a,4);
     a += b;


            int value34 = a ^ b ^ c;
            value34 += m8;
            value34 += 0x8771f681;

     d += value34;
     d = rotateLeft(d,11);
     d += a;


            int value35 = d ^ a ^ b;
            value35 += m11;
            value35 += 0x6d9d6122;

     c += value35;
     c = rotateLeft(c,16);
     c += d;


            int value36 = c ^ d ^ a;
            value36 += m14;
            value36 += 0xfde5380c;

     b += value36;
     b = rotateLeft(b,23);
     b += c;


            int value37 = b ^ c ^ d;
            value37 += m1;
            value37 += 0xa4beea44;

     a += value37;
     a = rotateLeft(a,4);
     a += b;


            int value38 = a ^ b ^ c;
            value38 += m4;
            value38 += 0x4bdecfa9;

     d += value38;
     d = rotateLeft(d,11);
     d += a;


            int value39 = d ^ a ^ b;
            value39 += m7;
            value39 += 0xf6bb4b60;

     c += value39;
     c = rotateLeft(c,16);
     c += d;


            int value40 = c ^ d ^ a;
            value40 += m10;
            value40 += 0xbebfbc70;

     b += value40;
     b = rotateLeft(b,23);
     b += c;


            int value41 = b ^ c ^ d;
            value41 += m13;
            value41 += 0x289b7ec6;

     a += value41;
     a = rotateLeft(a,4);
     a += b;


            int value42 = a ^ b ^ c;
            value42 += m0;
            value42 += 0xeaa127fa;

     d += value42;
     d = rotateLeft(d,11);
     d += a;


            int value43 = d ^ a ^ b;
            value43 += m3;
            value43 += 0xd4ef3085;

     c += value43;
     c = rotateLeft(c,16);
     c += d;


            int value44 = c ^ d ^ a;
            value44 += m6;
            value44 += 0x04881d05;

     b += value44;
     b = rotateLeft(b,23);
     b += c;


            int value45 = b ^ c ^ d;
            value45 += m9;
            value45 += 0xd9d4d039;

     a += value45;
     a = rotateLeft(a,4);
     a += b;

            int value46 = a ^ b ^ c;
            value46 += m12;
            value46 += 0xe6db99e5;

     d += value46;
     d = rotateLeft(d,11);
     d += a;

            int value47 = d ^ a ^ b;
            value47 += m15;
            value47 += 0x1fa27cf8;

     c += value47;
     c = rotateLeft(c,16);
     c += d;

            int value48 = c ^ d ^ a;
            value48 += m2;
            value48 += 0xc4ac5665;

     b += value48;
     b = rotateLeft(b,23);
     b += c;


     /* Next 16 Steps */

            int value49 = c ^ (b | (~d));
            // The fourth round uses y ^ (x | ~z) on the rotated registers, rotations 6, 10, 15,
            // 21, and message words in the order 7i mod 16: 0, 7, 14, 5, 12 and so on.
            value49 += m0;
            value49 += 0xf4292244;

     a += value49;
     a = rotateLeft(a,6);
     a += b;

            int value50 = b ^ (a | (~c));
            value50 += m7;
            value50 += 0x432aff97;

     d += value50;
     d = rotateLeft(d,10);
     d += a;

            int value51 = a ^ (d | (~b));
            value51 += m14;
            value51 += 0xab9423a7;

     c += value51;
     c = rotateLeft(c,15);
     c += d;

            int value52 = d ^ (c | (~a));
            value52 += m5;
            value52 += 0xfc93a039;

     b += value52;
     b = rotateLeft(b,21);
     b += c;

            int value53 = c ^ (b | (~d));
            value53 += m12;
            value53 += 0x655b59c3;

     a += value53;
     a = rotateLeft(a,6);
     a += b;

            int value54 = b ^ (a | (~c));
            value54 += m3;
            value54 += 0x8f0ccc92;

     d += value54;
     d = rotateLeft(d,10);
     d += a;

            int value55 = a ^ (d | (~b));
            value55 += m10;
            value55 += 0xffeff47d;

     c += value55;
     c = rotateLeft(c,15);
     c += d;

            int value56 = d ^ (c | (~a));
            value56 += m1;
            value56 += 0x85845dd1;

     b += value56;
     b = rotateLeft(b,21);
     b += c;

            int value57 = c ^ (b | (~d));
            value57 += m8;
            value57 += 0x6fa87e4f;

     a += value57;
     a = rotateLeft(a,6);
     a += b;

            int value58 = b ^ (a | (~c));
            value58 += m15;
            value58 += 0xfe2ce6e0;

     d += value58;
     d = rotateLeft(d,10);
     d += a;

            int value59 = a ^ (d | (~b));
            value59 += m6;
            value59 += 0xa3014314;

     c += value59;
     c = rotateLeft(c,15);
     c += d;

            int value60 = d ^ (c | (~a));
            value60 += m13;
            value60 += 0x4e0811a1;

     b += value60;
     b = rotateLeft(b,21);
     b += c;

            int value61 = c ^ (b | (~d));
            value61 += m4;
            value61 += 0xf7537e82;

     a += value61;
     a = rotateLeft(a,6);
     a += b;

            int value62 = b ^ (a | (~c));
            value62 += m11;
            value62 += 0xbd3af235;

     d += value62;
     d = rotateLeft(d,10);
     d += a;

            int value63 = a ^ (d | (~b));
            value63 += m2;
            value63 += 0x2ad7d2bb;

     c += value63;
     c = rotateLeft(c,15);
     c += d;

            int value64 = d ^ (c | (~a));
            value64 += m9;

            value64 += 0xeb86d391;

     b += value64;
     b = rotateLeft(b,21);
     b += c;


     // Adding the block result to the previous state wraps modulo 2^32 through int overflow, which
     // is the intended arithmetic.
     A += a;
     B += b;
     C += c;
     D += d;

        }

        /* The computed values of A,B,C,D are concatenated to produce a final output of 128 bit long hash value or digest
     * The result obtained below involves output done in little-endian
    */

        return new StringBuffer().append(wordToHex(A)).append(wordToHex(B)).append(wordToHex(C)).append(wordToHex(D)).toString();
    }

    // RotateLeft function

    private static final int rotateLeft(int x, int n)
    {
        // The unsigned shift >>> fills with zeros, so the bits shifted out on the left reappear on
        // the right; rotateLeft(0x80000001, 1) is 0x00000003. Every caller passes n between 4 and
        // 23.
        return (x<<n) | (x>>>(32-n));
    }

    /**
     * Emits the low byte first, high nibble before low nibble, so 0x01234567 becomes "67452301";
     * each byte always gives two characters, leading zeros included.
     */
    private static final String wordToHex(int i) {

     StringBuffer buf = new StringBuffer();

     for (int j = 0; j < 4; j++)  {

        // Only the low byte is read on each pass, so the sign bits that >> copies in from the left
        // never reach the output.
        buf.append(Integer.toString((i >> 4) & 0x0f, 16));
        buf.append(Integer.toString(i & 0x0f, 16));
        i >>= 8;
     }

     return buf.toString();
    }

    // Function for choosing the values given the value of b,c,d

    private final static int choose(int x, int y, int z) {

     // Each result bit is taken from y where x has a 1 and from z where x has a 0.
     return (x & y) | ((~x) & z);
    }

    // Second-round function: (x & z) | (y & ~z)

    private final static int majorityVote(int x,int y,int z) {

     // Each result bit is taken from x where z has a 1 and from y where z has a 0.
     return (x & z) | (y & (~z));
    }
}
