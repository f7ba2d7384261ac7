package unnamed;

/**
 * Perform MD5 hash calculation based on the RFC 1321, <br>
 * The MD5 Message-Digest Algorithm
 */
public final class HashUtil {
	
	/**
	 * 01. Append Padding Bits <br>
	 * 02. Append Length <br>
	 * 03. Initialize MD Buffer <br>
	 * 04. Process Message in 16-Word Blocks <br>
	 */
	public static String md5(String msg) {
		
		/**
		 * <b>01. Append Padding Bits</b> <br>
		 * Only the low 8 bits of each char are hashed.
		 */
		byte[] paddedbuf = null;
		long bitlen = 0L;
		{
			// take the low byte of every char
			byte[] inputbuf = new byte[msg.length()];
			for (int i = 0; i < msg.length(); i++) {
				inputbuf[i] = (byte) (msg.charAt(i) & 0xff);
			}
			bitlen = inputbuf.length * 8;

			// calculate pad length
			int padremain = inputbuf.length % 64;
			int padpos = (padremain < 56) ? (64 - padremain) : (64 - padremain + 64);
			paddedbuf = new byte[inputbuf.length + padpos];
			for (int i = 0; i < inputbuf.length; i++) {
				paddedbuf[i] = inputbuf[i];
			}
			
			// 1000 0000
			paddedbuf[inputbuf.length] = (byte) (1 << 7);
			for (int i = (inputbuf.length + 1); i < (paddedbuf.length - 8); i++) {
				paddedbuf[i] = 0;
			}
		}

		/**
		 * <b>02. Append Length</b> <br>
		 * 64bit to indicate the length of bits in the original message.
		 */
		{
			// append the bit length, low-order byte first
			long tlen = bitlen;
			for (int i = 0; i < 8; i++) {
				paddedbuf[(paddedbuf.length - 8) + i] = (byte) (tlen & 0xFF);
				tlen >>= 8;
			}
		}

		/**
		 * <b>03. Initialize MD Buffer</b> <br>
		 * Bytes of each word, low-order byte first: <br>
		 * <pre>
		 * A   01 23 45 67
		 * B   89 AB CD EF
		 * C   FE DC BA 98
		 * D   76 54 32 10
		 * </pre>
		 */
		int A = 0x67452301; // 0110 0111 0100 0101 0010 0011 0000 0001
		int B = 0xefcdab89; // 1110 1111 1100 1101 1010 1011 1000 1001
		int C = 0x98badcfe; // 1001 1000 1011 1010 1101 1100 1111 1110
		int D = 0x10325476; // 0001 0000 0011 0010 0101 0100 0111 0110

		// Converts the paddedbuf to little-endian 32-bit words, 16 per 512-bit block
		int[] X = null;
		{
			X = new int[paddedbuf.length / 4];

			for (int i = 0; i < paddedbuf.length; i += 4) {
				X[i / 4] = (paddedbuf[i] & 0xFF) + 
					((paddedbuf[i + 1] & 0xFF) << 8) + 
					((paddedbuf[i + 2] & 0xFF) << 16) +
					((paddedbuf[i + 3] & 0xFF) << 24);
			}
		}

		/**
		 * <b>04. Process Message in 16-Word Blocks</b> <br>
		 * Overall process; 4 rounds of process, each round loops 16 times.
		 */
		for (int i = 0; i < (X.length / 16); i++) {
			int AA = A;
			int BB = B;
			int CC = C;
			int DD = D;

			// round 1
			A = func1(A, B, C, D, X[0 + i * 16], 7, 0xd76aa478);
			D = func1(D, A, B, C, X[1 + i * 16], 12, 0xe8c7b756);
			C = func1(C, D, A, B, X[2 + i * 16], 17, 0x242070db);
			B = func1(B, C, D, A, X[3 + i * 16], 22, 0xc1bdceee);
			A = func1(A, B, C, D, X[4 + i * 16], 7, 0xf57c0faf);
			D = func1(D, A, B, C, X[5 + i * 16], 12, 0x4787c62a);
			C = func1(C, D, A, B, X[6 + i * 16], 17, 0xa8304613);
			B = func1(B, C, D, A, X[7 + i * 16], 22, 0xfd469501);
			A = func1(A, B, C, D, X[8 + i * 16], 7, 0x698098d8);
			D = func1(D, A, B, C, X[9 + i * 16], 12, 0x8b44f7af);
			C = func1(C, D, A, B, X[10 + i * 16], 17, 0xffff5bb1);
			B = func1(B, C, D, A, X[11 + i * 16], 22, 0x895cd7be);
			A = func1(A, B, C, D, X[12 + i * 16], 7, 0x6b901122);
			D = func1(D, A, B, C, X[13 + i * 16], 12, 0xfd987193);
			C = func1(C, D, A, B, X[14 + i * 16], 17, 0xa679438e);
			B = func1(B, C, D, A, X[15 + i * 16], 22, 0x49b40821);

			// round 2
			A = func2(A, B, C, D, X[1 + i * 16], 5, 0xf61e2562);
			D = func2(D, A, B, C, X[6 + i * 16], 9, 0xc040b340);
			C = func2(C, D, A, B, X[11 + i * 16], 14, 0x265e5a51);
			B = func2(B, C, D, A, X[0 + i * 16], 20, 0xe9b6c7aa);
			A = func2(A, B, C, D, X[5 + i * 16], 5, 0xd62f105d);
			D = func2(D, A, B, C, X[10 + i * 16], 9, 0x02441453);
			C = func2(C, D, A, B, X[15 + i * 16], 14, 0xd8a1e681);
			B = func2(B, C, D, A, X[4 + i * 16], 20, 0xe7d3fbc8);
			A = func2(A, B, C, D, X[9 + i * 16], 5, 0x21e1cde6);
			D = func2(D, A, B, C, X[14 + i * 16], 9, 0xc33707d6);
			C = func2(C, D, A, B, X[3 + i * 16], 14, 0xf4d50d87);
			B = func2(B, C, D, A, X[8 + i * 16], 20, 0x455a14ed);
			A = func2(A, B, C, D, X[13 + i * 16], 5, 0xa9e3e905);
			D = func2(D, A, B, C, X[2 + i * 16], 9, 0xfcefa3f8);
			C = func2(C, D, A, B, X[7 + i * 16], 14, 0x676f02d9);
			B = func2(B, C, D, A, X[12 + i * 16], 20, 0x8d2a4c8a);

			// round 3
			A = func3(A, B, C, D, X[5 + i * 16], 4, 0xfffa3942);
			D = func3(D, A, B, C, X[8 + i * 16], 11, 0x8771f681);
			C = func3(C, D, A, B, X[11 + i * 16], 16, 0x6d9d6122);
			B = func3(B, C, D, A, X[14 + i * 16], 23, 0xfde5380c);
			A = func3(A, B, C, D, X[1 + i * 16], 4, 0xa4beea44);
			D = func3(D, A, B, C, X[4 + i * 16], 11, 0x4bdecfa9);
			C = func3(C, D, A, B, X[7 + i * 16], 16, 0xf6bb4b60);
			B = func3(B, C, D, A, X[10 + i * 16], 23, 0xbebfbc70);
			A = func3(A, B, C, D, X[13 + i * 16], 4, 0x289b7ec6);
			D = func3(D, A, B, C, X[0 + i * 16], 11, 0xeaa127fa);
			C = func3(C, D, A, B, X[3 + i * 16], 16, 0xd4ef3085);
			B = func3(B, C, D, A, X[6 + i * 16], 23, 0x04881d05);
			A = func3(A, B, C, D, X[9 + i * 16], 4, 0xd9d4d039);
			D = func3(D, A, B, C, X[12 + i * 16], 11, 0xe6db99e5);
			C = func3(C, D, A, B, X[15 + i * 16], 16, 0x1fa27cf8);
			B = func3(B, C, D, A, X[2 + i * 16], 23, 0xc4ac5665);

			// round 4
			A = func4(A, B, C, D, X[0 + i * 16], 6, 0xf4292244);
			D = func4(D, A, B, C, X[7 + i * 16], 10, 0x432aff97);
			C = func4(C, D, A, B, X[14 + i * 16], 15, 0xab9423a7);
			B = func4(B, C, D, A, X[5 + i * 16], 21, 0xfc93a039);
			A = func4(A, B, C, D, X[12 + i * 16], 6, 0x655b59c3);
			D = func4(D, A, B, C, X[3 + i * 16], 10, 0x8f0ccc92);
			C = func4(C, D, A, B, X[10 + i * 16], 15, 0xffeff47d);
			B = func4(B, C, D, A, X[1 + i * 16], 21, 0x85845dd1);
			A = func4(A, B, C, D, X[8 + i * 16], 6, 0x6fa87e4f);
			D = func4(D, A, B, C, X[15 + i * 16], 10, 0xfe2ce6e0);
			C = func4(C, D, A, B, X[6 + i * 16], 15, 0xa3014314);
			B = func4(B, C, D, A, X[13 + i * 16], 21, 0x4e0811a1);
			A = func4(A, B, C, D, X[4 + i * 16], 6, 0xf7537e82);
			D = func4(D, A, B, C, X[11 + i * 16], 10, 0xbd3af235);
			C = func4(C, D, A, B, X[2 + i * 16], 15, 0x2ad7d2bb);
			B = func4(B, C, D, A, X[9 + i * 16], 21, 0xeb86d391);

			A += AA;
			B += BB;
			C += CC;
			D += DD;
		}
    
		StringBuffer res = new StringBuffer();
		res.append(toHex(A));
		res.append(toHex(B));
		res.append(toHex(C));
		res.append(toHex(D));
		
		return res.toString();
	}
	
	private static int rotateLeft(int temp, int rotate) {
		return ((temp << rotate) | (temp >>> (32 - rotate)));
	}
	
	/**
	 * Writes the four bytes of the integer, low-order byte first, <br>
	 * each as two hex digits (higher 4 bits first).
	 */
	private static String toHex(int num) {
		StringBuffer res = new StringBuffer();
		for (int i = 0; i < 4; i++) {
			res.append(Integer.toString((num >> 4) & 0xf, 16));
			res.append(Integer.toString(num & 0xf, 16));
			num >>= 8;
		}
		return res.toString();
	}

	private static int choose(int B, int C, int D) {
		return (B & C) | (~B & D);
	}
  
	private static int chooseAlt(int B, int C, int D) {
		return (B & D) | (C & ~D);
	}

	private static int parity(int B, int C, int D) {
		return B ^ C ^ D;
	}

	private static int mix(int B, int C, int D) {
		return C ^ (B | ~D);
	}

	private static int func1(int A, int B, int C, int D, int data, int bitnum, int magicnum) {
		return B + rotateLeft((A + choose(B, C, D) + data + magicnum), bitnum);
	}
  
	private static int func2(int A, int B, int C, int D, int data, int bitnum, int magicnum) {
		return B + rotateLeft((A + chooseAlt(B, C, D) + data + magicnum), bitnum);
	}
  
	private static int func3(int A, int B, int C, int D, int data, int bitnum, int magicnum) {
		return B + rotateLeft((A + parity(B, C, D) + data + magicnum), bitnum);
	}
  
	private static int func4(int A, int B, int C, int D, int data, int bitnum, int magicnum) {
		return B + rotateLeft((A + mix(B, C, D) + data + magicnum), bitnum);
	}

	/**
	 * Normalize the string <br>
	 * They are NOT trimmed, all the non number/alphabet characters are removed <br>
	 * and lower case is used.
	 */
	public static String normalize(String param) {
		StringBuffer outParam = new StringBuffer(param.length());
		char c;
		for (int i = 0; i < param.length(); i++) {
			c = param.charAt(i);
			if ((c >= 'a' && c <= 'z') ||
				(c >= 'A' && c <= 'Z') ||
				(c >= '0' && c <= '9')) {
				outParam.append(c);
			}
		}
		return outParam.toString().toLowerCase();
	}
	
}
