/*
 * Static helpers shared across the app: file and record-store I/O through FileConnection and RMS,
 * Triple DES text encryption, image scaling and placeholders, text fitting, path checks, a
 * length-based quicksort and call-time tracking. Many text methods simply forward to TextUtil.
 * Call tracking keeps static state: isInCall must be polled to notice when a call starts and ends,
 * and resetSession zeroes the totals and stamps a new session start.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final public class MiscUtil
{
	/**
	 * During a call, callStartTime holds the start stamp; when the call ends it is overwritten
	 * with that call's length.
	 */
	private static boolean inCall = false;
	private static long callTimeTotal = 0, callStartTime = 0, sessionStart;
	/**
	 * Lowercase suffixes, matched by isImageFile against the lowercased URL.
	 */
	private static String[] imageExtensions = { ".jpg", ".jpeg", ".png" };
	private MiscUtil()
	{
	}

	/**
	 * Kilobytes with one decimal: 2560 gives 2 and 512/102 = 5, so "2.5"; the tenth is capped at 9
	 * because 1023/102 is 10. Zero or negative sizes return "0".
	 */
	public static String formatSize(int size)
	{
		if (size > 0)
		{
			String prev = (size / 1024) + "";
			String next = Math.min(size % 1024 / 102, 9) + "";
			return (prev + "." + next);
		}
		return "0";
	}

	/**
	 * Wraps by one period only: with byteSize 5, -1 becomes 4 and 5 becomes 0, but -6 becomes -1
	 * because only a single correction is applied.
	 */
	public static byte wrapByte(final byte pos, final byte byteSize)
	{
		byte wrapPos = pos;
		if (pos < 0)
		{
			wrapPos += byteSize;
		}
		else if (pos > byteSize - 1)
		{
			wrapPos -= byteSize;
		}
		return wrapPos;
	}

	/**
	 * Same single-step wrap as wrapByte, for int values.
	 */
	public static final int wrapIndex(int pos, final int byteSize)
	{
		int wrapPos = pos;
		if (pos < 0)
		{
			wrapPos += byteSize;
		}
		else if (pos > byteSize - 1)
		{
			wrapPos -= byteSize;
		}
		return wrapPos;
	}

	public static final boolean isEmptyText(final String val)
	{
		return isNullOrEmpty(val);
	}

	/**
	 * converts image to scaled image
	 * 
	 * @param img
	 *        - source image
	 * @param newWidth
	 *        - target width
	 * @param newHeight
	 *        - target height
	 * @return - returns scaled image
	 */
	public static final Image scaleImage(Image img, int newWidth, int newHeight)
	{
		int oWidth = img.getWidth();
		int nWidth = img.getWidth();
		int oHeight = img.getHeight();
		int nHeight = newHeight;
		// nWidth is the source width, so the full source grid is read once as ARGB with oWidth as
		// the row stride.
		int[] aSrc = new int[nWidth * oHeight];
		img.getRGB(aSrc, 0, oWidth, 0, 0, nWidth, oHeight);
		int[] aDst = new int[newWidth * nHeight];
		int i, j;
		// Nearest-neighbour sampling: destination row i reads source row i*oHeight/nHeight and
		// column j reads source column j*nWidth/newWidth, so scaling 100 pixels wide to 50 makes
		// column 10 sample source column 20.
		for (i = 0; i < nHeight; i++)
		{
			int iOff = i * newWidth;
			// The division happens before multiplying by the stride, so integer truncation selects
			// a whole source row.
			int iSrc = i * oHeight / nHeight * oWidth;
			for (j = 0; j < newWidth; j++)
			{
				aDst[iOff + j] = aSrc[iSrc + j * nWidth / newWidth];
			}
		}
		// Alpha is processed, so transparent pixels stay transparent.
		Image scaledImage = Image.createRGBImage(aDst, newWidth, nHeight, true);
		return scaledImage;
	}

	public static final Vector splitByDelimiter(final String data, final String delimiter)
	{
		return TextUtil.splitByString(data, delimiter);
	}

	public static final Vector wrapText(final String val, Font font, final int maxLine)
	{
		return TextUtil.wrapText(val, font, maxLine, maxLine, -1);
	}

	public static final String fitText(final String val, Font f, final int fitWidth, final boolean optimal)
	{
		return TextUtil.truncateText(val, f, fitWidth, false);
	}

	public static final String clipText(final String val, Font f, final int maxLen)
	{
		return TextUtil.truncateWithEllipsis(val, f, maxLen);
	}

	public static Vector splitByChar(final String content, final char withChar)
	{
		return TextUtil.splitByChar(content, withChar);
	}

	public static final String encodeText(final String text)
	{
		return TextUtil.replaceSpecialChars(text);
	}

	public static final boolean matchesText(String txt1, String txt2)
	{
		return TextUtil.equalsIgnoreCase(txt1, txt2);
	}

	/**
	 * True for names such as ".hidden" or "name."; null or empty gives false.
	 */
	public static boolean startsOrEndsWithDot(String dirname)
	{
		if (isNullOrEmpty(dirname)) return false;
		if (dirname.charAt(0) == '.' || dirname.charAt(dirname.length() - 1) == '.') return true;
		return false;
	}

	/**
	 * True for any two adjacent dots anywhere, such as "a/../b" or "x..y".
	 */
	public static boolean hasParentRef(String str)
	{
		if (isNullOrEmpty(str)) return false;
		for (int i = 0; i < str.length() - 1; i++)
		{
			if (str.charAt(i) == '.' && str.charAt(i + 1) == '.') return true;
		}
		return false;
	}

	/**
	 * @param width
	 *        - ignored
	 * @param height
	 *        - ignored
	 * @return - returns an 8x8 translucent black image
	 */
	public static Image createPlaceholderImage(final int width, final int height)
	{
		// Returns an 8x8 image whatever arguments are passed.
		return createSolidImage(8, 8, 0x9F000000);
	}

	private static Image createSolidImage(int width, int height, int color)
	{
		// Returns null if image creation throws.
		Image image = null;
		try
		{
			int[] argb = new int[width * height];
			for (int i = 0; i < argb.length; i++)
			{
				argb[i] = 0x9F000000;
			}
			image = Image.createRGBImage(argb, width, height, true);
		}
		catch (Exception e)
		{
		}
		return image;
	}

	/**
	 * Polls a system property for network state. A change to "incall" records the start time, and
	 * the first other non-null value after a call adds that call's length to callTimeTotal. A null
	 * property changes nothing, so inCall keeps its previous value.
	 */
	public static boolean isInCall()
	{
		String nokiaCall = System.getProperty("com.nokia.mid.impl.isa.network_state");
		if (nokiaCall != null && nokiaCall.equals("incall"))
		{
			if (!inCall)
			{
				inCall = true;
				callStartTime = System.currentTimeMillis();
			}
		}
		else if (nokiaCall != null && !nokiaCall.equals("incall") && inCall)
		{
			inCall = false;
			// Example: a start of 10000 and an end of 25000 add 15000 ms to the total.
			callStartTime = System.currentTimeMillis() - callStartTime;
			callTimeTotal += callStartTime;
		}
		return inCall;
	}

	public static long getCallTimeTotal()
	{
		return callTimeTotal;
	}

	public static long getSessionStart()
	{
		return sessionStart;
	}

	public static void resetSession()
	{
		sessionStart = System.currentTimeMillis();
		callTimeTotal = 0;
		callStartTime = 0;
	}

	/**
	 * Encrypts the platform-default bytes of plain and returns them as hex through Config.toHex;
	 * decrypt reverses this with the same key.
	 */
	public static String encrypt(String key, String plain)
	{
		return Config.toHex(cipherBytes(key.getBytes(), plain.getBytes(), true));
	}

	public static String decrypt(String key, String hex)
	{
		return TextUtil.bytesToString(cipherBytes(key.getBytes(), Config.fromHex(hex), false));
	}

	/**
	 * The key is zero-padded or truncated to 24 bytes for DESede: a 16-byte key gets 8 zero bytes
	 * appended, and a 30-byte key keeps its first 24. A null key or null input is returned
	 * unchanged.
	 */
	private static byte[] cipherBytes(byte[] keyByte, byte[] input, boolean mode)
	{
		final int TDES_KEY_LEN = 24;
		final int TDES_BLOCK_LEN = 16;
		final int TDES_INPUT_BLOCK_LEN = 1;
		if (input == null || keyByte == null) return input;

		byte[] paddedKey = new byte[TDES_KEY_LEN];
		System.arraycopy(keyByte, 0, paddedKey, 0, Math.min(TDES_KEY_LEN, keyByte.length));
		keyByte = paddedKey;

		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			System.currentTimeMillis();
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(keyByte, 0, keyByte.length, "DESede");

			int readByte;
			// lengthWritten counts the bytes not yet fed in, so the last byte goes through
			// doFinal, which adds padding on encrypt and strips it on decrypt.
			long lengthWritten = input.length;
			byte[] inputBytes = new byte[TDES_INPUT_BLOCK_LEN];
			byte[] cipherBytes = new byte[TDES_BLOCK_LEN];

			cipher.init((mode ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE), keySpec);

			// Input is fed one byte per call, and each call emits at most 16 bytes, which fits the
			// buffer. Empty input never reaches doFinal, so it yields an empty array with no
			// padding block.
			while ((readByte = bais.read(inputBytes)) >= 0)
			{
				int byteCipher = 0;
				if (lengthWritten > inputBytes.length)
				{
					byteCipher = cipher.update(inputBytes, 0, readByte, cipherBytes, 0);
				}
				else
				{
					byteCipher = cipher.doFinal(inputBytes, 0, readByte, cipherBytes, 0);
				}

				baos.write(cipherBytes, 0, byteCipher);
				lengthWritten -= readByte;
			}
			baos.flush();
		}
		catch (Exception e)
		{
			// Any cipher error, such as a bad key or a corrupted ciphertext, is rethrown as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e.toString());
		}
		finally
		{
			try
			{
				bais.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				baos.close();
			}
			catch (IOException e)
			{
			}
		}
		return baos.toByteArray();
	}

	/**
	 * Parses hex text into bytes through Config.fromHex.
	 */
	public static byte[] encodeToBytes(String str)
	{
		return Config.fromHex(str);
	}

	/**
	 * Any MIME type containing "drm" rules the file out; otherwise the lowercased URL must end in
	 * .jpg, .jpeg or .png. A null URL gives false.
	 */
	public static boolean isImageFile(final String url, String mime)
	{
		if (url == null)
		{
			return false;
		}
		else
		{
			boolean flag = false;
			if (!isNullOrEmpty(mime))
			{
				boolean drm = mime.indexOf("drm") == -1 ? false : true;
				if (drm)
				{
					return false;
				}
			}
			for (int i = 0; i < imageExtensions.length; i++)
			{
				flag = url.toLowerCase().endsWith(imageExtensions[i]);
				if (flag)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return - 1 if data is null, 4 if fileName is null, 3 on success, 0 on failure
	 */
	public static byte saveFile(byte[] data, String fileName, boolean isBackup)
	{
		if (data == null)
		{
			return 1;
		}
		if (fileName == null)
		{
			return 4;
		}
		// Appending to an empty buffer leaves the name unchanged.
		fileName = new StringBuffer().append("").append(fileName).toString();
		FileConnection fc = null;
		OutputStream outputStream = null;

		try
		{
			// fileName must be a file URL that Connector accepts; an existing file is deleted and
			// recreated so the write fully replaces its contents.
			fc = (FileConnection) Connector.open(fileName);

			if (fc.exists())
			{
				fc.delete();
			}
			fc.exists();
			fc.create();

			outputStream = fc.openOutputStream();
			outputStream.write(data);
			outputStream.flush();
			// The finally block still closes the stream and the connection, and a failure while
			// closing turns this 3 into 0.
			return 3;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (outputStream != null)
				{
					outputStream.close();
				}
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (Exception e)
			{
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Reads the whole file into an array sized from fileSize and throws if the file is absent or
	 * any I/O step fails.
	 */
	public static byte[] readFile(String filename) throws Exception
	{
		byte[] data = null;
		FileConnection fc = null;
		InputStream inputStream = null;
		try
		{
			fc = (FileConnection) Connector.open(filename, Connector.READ);

			if (!fc.exists())
			{
				fc.close();
				throw new Exception("file not exist");
			}
			inputStream = fc.openInputStream();
			int fileSize = (int) fc.fileSize();
			data = new byte[fileSize];
			int offset = 0;
			// read may return fewer bytes than asked for, so it loops until the array is full; an
			// early end of stream leaves trailing zeros.
			while (offset < fileSize)
			{
				int count = inputStream.read(data, offset, fileSize - offset);
				if (count < 0) break;
				offset += count;
			}
			inputStream.close();
			fc.close();
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e)
				{
				}
			}
			if (fc != null)
			{
				try
				{
					fc.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return data;
	}

	/**
	 * Creates the directory only when it is absent; returns false only if opening, mkdir or close
	 * throws.
	 */
	public static boolean createDirectory(String dirName)
	{
		try
		{
			FileConnection dirFC = (FileConnection) Connector.open(dirName);
			try
			{
				if (!dirFC.exists())
				{
					dirFC.mkdir();
				}
			}
			finally
			{
				dirFC.close();
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/**
	 * An IOException while opening or deleting is ignored, and a missing file is a no-op.
	 */
	public static void deleteFile(String fileName)
	{
		FileConnection fc = null;
		try
		{
			fc = (FileConnection) Connector.open(fileName);
			if (fc.exists())
			{
				fc.delete();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (fc != null)
				{
					fc.close();
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Keeps the end of the string visible. The tail grows leftward until it is at least a quarter
	 * of width wide, suffix is put in front of it, and then the longest leading part whose width
	 * stays strictly under the remaining width is added. With 10-pixel characters, a 20-character
	 * string, width 100 and a 30-pixel suffix: the tail is 3 characters, 40 pixels remain, and 3
	 * leading characters are kept.
	 */
	public static String truncateWithSuffix(Font font, String str, int width, String suffix)
	{
		int originalWidth = font.stringWidth(str);

		if (originalWidth <= width)
		{ return str; }

		if (str.length() == 0) return "";

		int cnt = str.length() - 1;
		int marginWidth = width / 4;
		String partialWord = str.substring(cnt);
		while (cnt > 0 && font.stringWidth(partialWord) < marginWidth)
		{
			partialWord = str.substring(--cnt);
		}

		String tail = suffix + partialWord;
		width -= font.stringWidth(tail);

		int i = 1;

		while (i <= str.length())
		{
			int fw = font.stringWidth(str.substring(0, i));
			if (fw >= width) break;
			i++;
		}

		str = str.substring(0, i - 1) + tail;
		return str;
	}

	/**
	 * Checks whether a String is null or its length is 0.
	 * 
	 * @param val
	 * @return - true if the String is null or empty
	 */
	public static final boolean isNullOrEmpty(final String val)
	{
		if ((val == null) || (val.length() == 0))
		{ return true; }
		return false;
	}

	/**
	 * A text that stands for no text: empty, "NA", or a bare replacement token such as "%U".
	 */
	public static boolean isPlaceholder(String val)
	{
		// The empty check runs first, so charAt(0) only sees non-empty text; "%" or "%U" counts as
		// a placeholder, "%UX" does not.
		return isNullOrEmpty(val) || val.equals("NA") || (val.charAt(0) == '%' && val.length() <= 2);
	}

	public static int lookupStringId(String val)
	{
		return TextUtil.parseIntSafe(val);
	}

	public static String[][] pairStrings(String[] keys, String[] values)
	{
		return TextUtil.toPairs(keys, values);
	}

	public static String replaceWithTable(String val, String[][] table, boolean ignoreCase)
	{
		return TextUtil.applyReplacements(val, table, ignoreCase);
	}

	public static String replaceWithTableDefault(String val, String[][] table)
	{
		return TextUtil.applyReplacements(val, table, true);
	}

	/**
	 * Text for which TextUtil.parseIntSafe gives an id other than -1 is replaced by the localized
	 * string; anything else is returned as is.
	 */
	public static String resolveLocalized(final String val)
	{
		int id = TextUtil.parseIntSafe(val);
		return (id != -1) ? AppContext.resources.getLocalizedText(id) : val;
	}

	/**
	 * When listRecordStores returns null because no stores exist, this reports true without
	 * deleting anything; otherwise a missing name or any other failure gives false.
	 */
	public static boolean deleteRecordStore(String name)
	{
		String[] stores = RecordStore.listRecordStores();
		if (stores != null)
		{
			try
			{
				RecordStore.deleteRecordStore(name);
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * In-place quicksort by toString length over the inclusive range start..end, with the middle
	 * element as pivot; asc false puts the longest strings first. end must be a valid index such
	 * as size()-1.
	 */
	public static void sortByLength(Vector strings, int start, int end, boolean asc)
	{
		int i = start;
		int j = end;
		int v = strings.elementAt(start + ((end - start) >> 1)).toString().length();

		while (i <= j)
		{
			if (asc)
			{
				while (strings.elementAt(i).toString().length() < v)
					i++;
				while (strings.elementAt(j).toString().length() > v)
					j--;
			}
			else
			{
				while (strings.elementAt(i).toString().length() > v)
					i++;
				while (strings.elementAt(j).toString().length() < v)
					j--;
			}

			// Pairs on the wrong side of the pivot length are swapped, and both cursors move past
			// them so the loop makes progress.
			if (i <= j)
			{
				Object tmp = strings.elementAt(i);
				strings.setElementAt(strings.elementAt(j), i);
				strings.setElementAt(tmp, j);
				i++;
				j--;
			}
		}

		if (start < j) sortByLength(strings, start, j, asc);
		if (i < end) sortByLength(strings, i, end, asc);
	}
}
