/*
 * Static helpers for a MIDP client: loading, caching, slicing, scaling and drawing PNG icons and
 * file images; converting text to and from bytes; marking up message text with private-use marker
 * chars and turning that markup into layout items; and small string, hex, triple-DES, file and URL
 * utilities. Icons resolve through iconPath into one of two Hashtable caches, keyed by resource
 * path plus strip frame. replaceEmoticons and flushTextBuffer write a marked-up stream that
 * readEmoticonToken and layoutText read back. Emoticon matching finds nothing until initEmoticons
 * has filled the emoticon tables. The text encoding is picked lazily on first use.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Misc
{
    /**
     * Folder names for icon indexes 1000 and up, picked by index - 1000 (1000 is "icons", 1016 is
     * "file_browser"); iconPath puts them under a locale folder.
     */
    public static final String[] iconFolders = new String[]{"icons", "splash", "incoming", "decobar", "decobar_chat", "watermark", "emoticons", "anim", "ao", "ac", "pbo_branded", "im_sel", "peel", "peelf", "tab_chat", "avatar", "file_browser", "softnote"};
    /**
     * File names for icon indexes below 1000, used directly as the index with no locale folder;
     * index 6 is "broken_img", the fallback used by getDefaultImage.
     */
    public static final String[] iconFiles = new String[] {"im_back", "wait", "sysmsg", "cb_on", "cb_off", "error", "broken_img", "about", "aboutop", "softkey_bg", "aboutnologo", "btn", "mobile_IM_medium", "radio_off", "radio_on", "saved_check", "loading", "add_account", "account_icon", "input_mode_arrow", "operator_bg", "arrow_right", "arrow_right_sel", "arrow_left", "arrow_left_sel"};
    /**
     * Holds icons with index below 1000, so clearImageCache(true) keeps them while dropping
     * iconCache.
     */
    private static final Hashtable imageCache = new Hashtable();
    private static final Hashtable iconCache = new Hashtable();
    /**
     * Monitor shared by putTextById, putAltTextById and buildIconBasePath only; the image caches
     * do not use it.
     */
    private static Object lock = new Object();
    /**
     * Caps on the source area that scaleImage reads; drawFileImage halves both when downsampling
     * throws, and they stay halved for later calls.
     */
    public static int screenWidth = 640;
    public static int screenHeight = 480;
    /**
     * Chars that end an e-mail address; findEmailRange searches forward for the nearest one after
     * the address start.
     */
    private static final String[] closeDelimiters = {
        "}", "]", ">", "\"", " ", ". ", "'", ",", ";", "(", ")"
    };
    /**
     * Chars before an e-mail address; the nearest one before '@' plus its length gives the address
     * start, so "mailto:" is left outside the span.
     */
    private static final String[] openDelimiters = {
        "{", "[", "<", "\"", " ", "mailto:", "'", ",", ";", "(", ")", ":"
    };
    /**
     * Starts of a URL; "<URLSTART>" begins a tagged form that findUrlRange closes at "<URLEND>".
     */
    private static final String[] urlPrefixes = {
        "http://", "https://", "www.", "<URLSTART>"
    };
    /**
     * Ends of an untagged URL; ". " and ", " keep a trailing period or comma out of the link while
     * dots inside it stay.
     */
    private static final String[] urlDelimiters = {
        "}", "]", "<", ">", "\"", " ", ". ", "'", ", ", "; ", "(", ")"
    };
    /**
     * Charset name used by encodeString and decodeString; null until initEncoding runs.
     */
    private static String encoding;
    /**
     * Keyed by the decimal string of the id, e.g. id 12 is stored under "12".
     */
    private static Hashtable textById = new Hashtable();
    private static Hashtable altTextById = new Hashtable();
    /**
     * Number of emoticon labels from initEmoticons, which can differ from the number of short
     * codes.
     */
    public static int emoticonCount;
    public static String emoticonShortCodes[] = null;
    /**
     * Category number for each entry of emoticonShortCodes at the same position;
     * appendEmoticonCode writes this number, not the array position.
     */
    public static short emoticonIndexes[] = null;
    public static String emoticonLabels[] = null;
    /**
     * Longest short code length; replaceEmoticons passes it to findEmoticonAt as the search
     * window.
     */
    private static int maxEmoticonLength;
    private static int minEmoticonLength;
    /**
     * Set of the first chars of all short codes, so findEmoticonAt can skip a position with one
     * lookup.
     */
    private static Hashtable emoticonStartChars = new Hashtable();
    /**
     * Lowercase digits, so urlEncode writes escapes such as "%c3".
     */
    private static final char hexDigits[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', 
        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    public  Misc()
    {
    }
    
    public static Image getIcon(int index){
        // A null folder means iconPath uses the locale folder from Settings for indexes 1000 and
        // up.
        return getIcon(index, null);
    }
    
    public static Image getIcon(int index, String folder){
        // Always passes cache true, so ResourceCache is asked first.
        Image ret = loadIcon(index, folder, true);
        return ret;
    }
    
    public static Image loadIcon(int index, String folder, boolean cache){
        // Indexes 7000 and up pick one frame of a strip image instead of a whole icon. For example
        // 8101 loads icon 1016 cut into 3 frames and takes frame 1; 9003 loads icon 1000 cut into
        // 15 frames and takes frame 3. Below 7000, num stays 0 and the index is passed through
        // unchanged.
        int idx = 0;
        int icon = index;
        int num = 0;
        // indexes above 7000 select one frame of a horizontal strip image
        if (index >= 9000) {
            num = 15;
            idx = index - 9000;
            icon = 1000;
        } else if (index >= 8100) {
            num = 3;
            idx = index - 8100;
            icon = 1016;
        } else if (index >= 8000) {
            num = 3;
            idx = index - 8000;
            icon = 1011;
        } else if (index >= 7500) {
            num = 3;
            idx = index - 7500;
            icon = 1012;
        } else if (index >= 7000) {
            num = 3;
            idx = index - 7000;
            icon = 1013;
        } 
        
        return loadSlicedIcon(icon, folder, num, idx, cache);
    }

    private static Image loadSlicedIcon(int index, String folder, int slice, int idx, boolean cache){
        // Reuses a decoded image when possible: the Hashtable cache is checked first whatever the
        // cache flag is, and a newly loaded image is always stored in it. A sliced frame's key is
        // the path plus the frame number, e.g. ".../file_browser.png1", so each frame of a strip
        // is cached apart. On IOException it returns null and stores nothing, so the next call
        // tries again.
        Hashtable t = !isExtendedIcon(index) ? imageCache : iconCache;
        String p = iconPath(index, folder);
        String key = p;
        if(slice != 0){
            key += Integer.toString(idx);
        }

        Image image = (Image)t.get(key);
        if(image == null){
            try{
                image = null;
                // With cache true, ResourceCache is tried and Image.createImage is used only when
                // it returns null; with cache false the resource is always read directly.
                if (cache && (image = ResourceCache.getInstance().getImage(p)) == null || !cache)
                    image = Image.createImage(p);

                if(slice != 0){
                    // Frames are of equal width by integer division: a 90-pixel strip in 3 frames
                    // gives 30, so frame 1 is cropped from x 30 to 59.
                    int sliceWidth = image.getWidth() / slice;
                    image = cropImage(image, idx * sliceWidth, 0, sliceWidth, image.getHeight());
                }
                t.put(key, image);
            } catch(IOException e){
                image = null;
            }
        }
        return image;
    }

    public static String iconPath(int index, String folder){
        // Builds "/<app>/icons/[<locale>/]<name>.png". With no app or an empty app name, "im" is
        // used: index 3 gives "/im/icons/cb_on.png", and index 1006 with folder "en" gives
        // "/im/icons/en/emoticons.png". Indexes out of range of either name array throw
        // ArrayIndexOutOfBoundsException.
        String locale = null;
        String icon = null;
        if(isExtendedIcon(index)){
            if(folder == null)
                locale = Settings.getLocaleFolder((short)0);
            else
                locale = folder;
            icon = iconFolders[index - 1000];
        } else{
            icon = (String)iconFiles[index];
        }
        
        String appName = null;
        if(MidletApp.app != null)
            appName = MidletApp.app.getAppName();
        if(isEmpty(appName))
            appName = "im";

        StringBuffer buffer = new StringBuffer();
        if(appName != null){
            buffer.append('/');
            buffer.append(appName);
        }
        buffer.append("/icons/");
        if(locale != null){
            buffer.append(locale);
            buffer.append('/');
        }
        buffer.append(icon);
        buffer.append(".png");
        return buffer.toString();
    }

    private static boolean isExtendedIcon(int index){
        return index >= 1000 ? true : false;
    }

    public synchronized static void clearImageCache(boolean iconsOnly){
        // iconsOnly true clears just the cache of indexes 1000 and up; false clears both.
        if(!iconsOnly && imageCache != null)
            imageCache.clear();
        if(iconCache != null)
            iconCache.clear();
    }

    public synchronized static void collectGarbage(){
        System.gc();
    }

    public synchronized static Image loadImageFile(String p){
        // Synchronized on the class, so at most one load runs at a time, together with
        // clearImageCache and collectGarbage. Any Throwable, including OutOfMemoryError while
        // decoding, gives null, so callers must check.
        Image image = null;

        try{
            byte data[] = readFileBytes(p);
            // Frees memory between reading the whole file into data and decoding it.
            System.gc();
            image = Image.createImage(data, 0, data.length);
        } catch(Exception e){
            image = null;
        } catch(Throwable t){
            image = null;
        }
        return image;
    }
    
    private static Image getDefaultImage(){
        return getIcon(6);
    }
    
    private static Image cropImage(Image image, int x, int y, int width, int height)
    {
        int pixels[] = new int[width * height];
        image.getRGB(pixels, 0, width, x, y, width, height);
        Image cropImage = Image.createRGBImage(pixels, width, height, true);
        return cropImage;
    }
    
    public static void putTextById(String text, int id){
        // Writes only when the text differs from the stored one. A null text makes Hashtable.put
        // throw NullPointerException.
        synchronized(lock){
            Hashtable t = textById;
            String current = (String)t.get(Integer.toString(id));
            if(current == null || !current.equals(text)){
                t.put(Integer.toString(id), text);
            }
        }
    }

    public static void putAltTextById(String text, int id){
        // Overwrites the entry even when it is unchanged.
        synchronized(lock){
            Hashtable t = altTextById;
            t.put(Integer.toString(id), text);
        }
    }


    public static String buildIconBasePath(String appName, String folder){
        // Joins as "/<app>/icons/<folder>/", e.g. ("im", "en") gives "/im/icons/en/"; a null
        // argument is appended by StringBuffer as "null".
        String path;
        synchronized(lock){
            String appDir = appName;
            String folderDir = folder;
            StringBuffer buffer = new StringBuffer();
            buffer.append("/");
            buffer.append(appDir);
            buffer.append("/icons/");
            buffer.append(folderDir);
            buffer.append("/");
            path = buffer.toString();
        }
        return path;
    }

    public static void drawIcon(int index, String locale, Graphics g, int numImages, int curImage, int align, int width, int height){
        // A positive width scales the icon to width by height with scaleImage; otherwise it is
        // drawn at its own size. numImages and curImage pick a frame of a strip.
        Image icon = getIcon(index, locale);
        if(width > 0){
            icon = scaleImage(icon, width, height);
        }
        drawImage(icon, g, numImages, curImage, align);
    }

    public static void drawFileImage(String p, Graphics g, int numImages, int curImage, int align, int maxWidth, int maxHeight){
        // Loading is tried twice with a collection in between, then falls back to the broken_img
        // icon, so drawing goes ahead even when the file is unreadable.
        System.gc();
        Image image = null;
        image = loadImageFile(p);
        if(image == null){
            collectGarbage();
            image = loadImageFile(p);
            if(image == null){
                image = getDefaultImage();
            }
        }
        // Downsampling runs only when maxWidth is positive and the image is larger in either
        // direction; each target side is capped at the image's own size.
        if(image != null && maxWidth > 0 && (maxWidth < image.getWidth() || maxHeight < image.getHeight())){
            try{
                image = downsampleImage(image, Math.min(maxWidth, image.getWidth()), Math.min(maxHeight, image.getHeight()));
            } catch(Throwable throwable){
                throwable.printStackTrace();
                // On any failure here, such as running out of memory, the global screen caps are
                // halved and a black maxWidth by maxHeight block is drawn in place of the picture.
                screenHeight /= 2;
                screenWidth /= 2;
                image = createSolidImage(0, maxWidth, maxHeight);
            }
        }
        if(image != null){
            drawImage(image, g, numImages, curImage, align);
        }
        System.gc();
    }

    private static Image createSolidImage(int rgb, int width, int height){
        // Fills a mutable image, then Image.createImage(Image) makes an immutable copy of it.
        Image solidImage = Image.createImage(width, height);
        Graphics g = solidImage.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, width, height);
        solidImage = Image.createImage(solidImage);
        return solidImage;
    }


    
    public static void drawImage(Image image, Graphics g, int numImages, int curImage, int align)
    {
        drawImageAligned(image, g, numImages, curImage, align);
    }

    
    private static void drawImageAligned(Image image, Graphics g, int numImages, int curImage, int align)
    {
        if(image != null) {
            // numImages must be at least 1, since it divides the width.
            int sliceWidth = image.getWidth() / numImages;
            int x = 0;
            // 1 and 8 are the values of Graphics.HCENTER and Graphics.RIGHT; any other align draws
            // at x 0.
            if(align == 1)
                x = (g.getClipWidth() - sliceWidth) / 2;
            else
            if(align == 8)
                x = g.getClipWidth() - sliceWidth;
            // For a strip, the clip is narrowed to one frame at x and the whole strip is shifted
            // left by curImage frames, so only that frame shows. With 90 pixels, 3 frames and
            // curImage 2, the frame is 30 wide and the strip is drawn at x - 60. The old clip is
            // restored afterwards.
            if(numImages > 1) {
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                int offset = curImage * sliceWidth;
                // clipRect intersects with the current clip, so the frame never draws outside what
                // the caller allowed.
                g.clipRect(x, 0, sliceWidth, image.getHeight());
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(image, x - offset, 0, 20);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            } else {
                g.drawImage(image, x, 0, 20);
            }
        }
    }

    
    private static Image scaleImage(Image image, int width, int height)
    {
        Image scaled = null;
        int imageWidth = Math.min(image.getWidth(), screenWidth);
        int imageHeight = Math.min(image.getHeight(), screenHeight);
        int sourceRgbData[] = new int[imageWidth * imageHeight];
        image.getRGB(sourceRgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
        int destRgbData[] = new int[width * height];
        for(int y = 0; y < height; y++)
        {
            int destOffset = y * width;
            // The source row is floored before it is multiplied by the row width. For a 200x100
            // source scaled to 50x25, destination (10, 5) reads source column 10*200/50 = 40 and
            // row 5*100/25 = 20.
            int srcOffset = y * imageHeight / height * imageWidth;
            for(int x = 0; x < width; x++)
            {
                int srcX = x * imageWidth / width;
                destRgbData[destOffset + x] = sourceRgbData[srcOffset + srcX];
            }

        }

        scaled = Image.createRGBImage(destRgbData, width, height, true);
        return scaled;
    }

    
    private static Image downsampleImage(Image image, int windowWidth, int windowHeight)
    {
        if(windowWidth != 0 && windowHeight != 0)
        {
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            int jumpSize = imageWidth % windowWidth <= 0 ? imageWidth / windowWidth : imageWidth / windowWidth + 1;
            int jumpY = imageHeight % windowHeight <= 0 ? imageHeight / windowHeight : imageHeight / windowHeight + 1;
            int destRgbData[] = new int[windowWidth * windowHeight];
            if(imageWidth * imageHeight > 10000)
            {
                // large images are read in horizontal chunks to limit memory use
                int maxPixelsProcessed = 0x2710;
                // 0x2710 is 10000 pixels, so a 400-pixel-wide image is read in chunks of 25 rows
                // and the buffer never holds more than 10000 ints.
                int chunkHeight = maxPixelsProcessed / imageWidth;
                int row = 0;
                int totalPixels = imageWidth * imageHeight;
                int srcRgbData[] = new int[imageWidth * chunkHeight];
                for(int processedPixels = 0; processedPixels < totalPixels && row < imageHeight; row += chunkHeight)
                {
                    // The last chunk is shortened to the rows left, and a smaller buffer is
                    // allocated so getRGB reads only existing rows.
                    if(chunkHeight + row > imageHeight)
                    {
                        chunkHeight = imageHeight - row;
                        srcRgbData = new int[imageWidth * chunkHeight];
                    }
                    image.getRGB(srcRgbData, 0, imageWidth, 0, row, imageWidth, chunkHeight);
                    int currentRow = row;
                    // Sampling starts again at the first row of every chunk; the destination row
                    // comes from the absolute row (row + chunkY) divided by jumpY.
                    for(int chunkY = 0; chunkY < chunkHeight; chunkY += jumpY)
                    {
                        int destRow = (currentRow + chunkY) / jumpY;
                        // Source rows past the window's last row are ignored.
                        if(destRow >= windowHeight)
                            break;
                        int destOffset = destRow * windowWidth;
                        int srcOffset = chunkY * imageWidth;
                        for(int chunkX = 0; chunkX * jumpSize < imageWidth; chunkX++)
                        {
                            int srcX = chunkX * jumpSize;
                            destRgbData[destOffset + chunkX] = srcRgbData[srcOffset + srcX];
                        }

                    }

                    // The loop ends when all pixels are counted or row passes the image height,
                    // whichever comes first.
                    processedPixels += srcRgbData.length;
                }

            } else
            {
                // Images of at most 10000 pixels, e.g. 100x100, are read in one call.
                int srcRgbData[] = new int[imageWidth * imageHeight];
                image.getRGB(srcRgbData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                for(int y = 0; y < imageHeight; y++)
                {
                    int destRow = y / jumpY;
                    if(destRow >= windowHeight)
                        break;
                    int destOffset = destRow * windowWidth;
                    int srcOffset = y * imageWidth;
                    for(int x = 0; x * jumpSize < imageWidth; x++)
                    {
                        int srcX = x * jumpSize;
                        destRgbData[destOffset + x] = srcRgbData[srcOffset + srcX];
                    }

                }

            }
            Image result = Image.createRGBImage(destRgbData, windowWidth, windowHeight, true);
            return result;
        } else
        {
            return null;
        }
    }


    
    public static final String getEncoding()
    {
        if(encoding == null)
            initEncoding();
        return encoding;
    }

    
    public static byte[] encodeString(String s)
    {
        if(encoding == null)
            initEncoding();
        try
        {
            return s.getBytes(encoding);
        }
        catch(UnsupportedEncodingException e)
        {
        }
        return new byte[0];
    }

    
    public static String decodeString(byte bytes[])
    {
        if(encoding == null)
            initEncoding();
        try
        {
            return new String(bytes, encoding);
        }
        catch(Exception e)
        {
            try
            {
                return new String(bytes);
            }
            catch(Exception e2)
            {
                return "";
            }
        }
    }

    
    // Bytes containing values below 10 are returned as hex, others are decoded as text
    public static String bytesToString(byte rawBytes[])
    {
        // Any byte below 10 makes the result hex, and this includes every negative byte (0x80 and
        // up): {0x41, 0x42} gives "AB", while {0x41, 0x05} gives "4105". A null array gives "".
        if(rawBytes == null)
            return "";
        boolean isHexString = false;
        for(int i = 0; i < rawBytes.length; i++)
        {
            if(rawBytes[i] >= 10)
                continue;
            isHexString = true;
            break;
        }

        if(isHexString)
            return bytesToHex(rawBytes);
        else
            return decodeString(rawBytes);
    }

    private static void initEncoding(){
        // Checks UTF-8 support by encoding an empty string; if it is missing, the encoding falls
        // back to the microedition.encoding system property.
        try{
            "".getBytes("UTF-8");
            encoding = "UTF-8";
        }catch(UnsupportedEncodingException e){
            encoding = System.getProperty("microedition.encoding");
        }
    }

    // Reads one token from start: an emoticon code, a marked span, or plain text up to the next marker
    public static int readEmoticonToken(char text[], int start, int end, StringBuffer buffer, char type[], short code[])
    {
        // Fills buffer, type[0] and code[0] and returns the index just after the token; start must
        // be below end. type[0] stays '\0' for plain text and code[0] stays -1 unless an emoticon
        // code is read.
        buffer.setLength(0);
        type[0] = '\0';
        code[0] = -1;
        int pos = start;
        int first = text[pos++];
        boolean isSpan = false;
        if(isPrivateUseChar((char)first))
        {
            if((first & 0x100) == 256)
            {
                first &= 0xfffffeff;
                type[0] = (char)first;
                short emoticonCode = (short)(text[pos++] - 57600);
                code[0] = emoticonCode;
                return pos;
            }
            type[0] = (char)first;
            isSpan = true;
        } else
        {
            // A plain first char is stepped back so the loop below copies it.
            pos--;
        }
        for(; pos < end; pos++)
        {
            char c = text[pos];
            if(isPrivateUseChar(c) && c != '\uE008')
            {
                if(pos > start)
                    return pos;
            } else
            if(isSpan && c == '\uE008')
            {
                // The closing marker is consumed but not copied into buffer.
                return pos + 1;
            }
            buffer.append(c);
        }

        return pos;
    }

    public static StringBuffer replaceEmoticons(char text[], boolean detectEmails){
        // Turns raw text into marked-up text: each matched emoticon short code becomes a two-char
        // code, and the plain text between codes goes through flushTextBuffer to mark links and
        // line breaks. Matching uses the longest code at each position, so with ":)" and ":))"
        // defined, ":))" matches the second one.
        int length = text.length;
        StringBuffer result = new StringBuffer(length);
        StringBuffer pending = new StringBuffer();
        String s = new String(text);
        for(int i = 0; i < length; i++){
            char c = text[i];
            // Control chars other than '\n' go into the output as spaces, but matching still reads
            // the original string s.
            if(c < ' ' && !isNewline(c, true))
                c = ' ';
            int emoticonIndex;
            // The window is cut to the chars left, so findEmoticonAt never reads past the text.
            if((emoticonIndex = findEmoticonAt(s, i, Math.min(maxEmoticonLength, length - i))) >= 0){
                // Text seen before the emoticon is marked up first, so output order follows input
                // order.
                if(pending.length() > 0){
                    flushTextBuffer(result, pending, detectEmails);
                    pending.setLength(0);
                }
                // Writes the code's category number from emoticonIndexes, which
                // emoticonTextForCode later maps back to a short code.
                appendEmoticonCode(result, '\uE004', emoticonIndexes[emoticonIndex]);
                // Skips the rest of the matched code; the loop's own increment moves past its last
                // char.
                i += emoticonShortCodes[emoticonIndex].length() - 1;
            } else {
                boolean flushBuffer = false;
                // Only '\n' starts a new batch, so each newline is at the front of pending when it
                // is flushed.
                if(c != ' ' && isNewline(c, true)){
                    flushBuffer = true;
                }
                if(flushBuffer){
                    flushTextBuffer(result, pending, detectEmails);
                    pending.setLength(0);
                }
                pending.append(c);
            }
        }

        // Flushes text after the last emoticon; with an empty pending this writes nothing.
        flushTextBuffer(result, pending, detectEmails);
        return result;
    }

    // Copies the text, wrapping e-mail addresses, URLs, phone numbers and line breaks in marker characters
    private static void flushTextBuffer(StringBuffer result, StringBuffer pending, boolean detectEmails){
        while(pending.length() > 0){
            String text = pending.toString();
            // newline is -1 when pending has no line break; it also serves as the first search
            // limit.
            int newline = pending.toString().indexOf('\n');
            int emailRange[] = findEmailRange(text, newline);
            int range[] = null;
            int limit = newline;
            int spanType = 57345;
            if(detectEmails && emailRange[0] > -1){
                // A newline after the start of the match is put off to a later pass, since it
                // stays in pending after the match is deleted.
                if(newline > -1 && newline > emailRange[0])
                    newline = -1;
                range = emailRange;
            }
            if(range != null && range[0] > -1)
                limit = Math.min(range[0], limit);
            int urlRange[];
            if((urlRange = findUrlRange(text, limit))[0] > -1){
                // A URL replaces the e-mail match when it starts earlier or when no e-mail was
                // found.
                if(range != null && range[0] > -1 && range[0] > urlRange[0] || range == null){
                    range = urlRange;
                    spanType = 57346;
                }
                if(newline > -1 && newline > urlRange[0])
                    newline = -1;
                if(range[0] < limit || limit == -1)
                    limit = range[0];
            }
            int phoneRange[];
            if((phoneRange = findPhoneRange(text, limit))[0] > -1){
                // A phone number wins the same way, when it starts before the current match.
                if(range != null && range[0] > -1 && range[0] > phoneRange[0] || range == null){
                    range = phoneRange;
                    spanType = 57349;
                }
                if(newline > -1 && newline > phoneRange[0])
                    newline = -1;
            }
            // A link is written only when no newline comes before it; otherwise the newline is
            // handled first.
            if(range != null && range[0] > -1 && newline == -1){
                appendEmoticonSpan(result, (char)spanType, pending, range);
            } else{
                if(newline == -1){
                    result.append(pending.toString());
                    return;
                }
                range = new int[]{newline, newline + 1};
                appendEmoticonSpan(result, '\uE009', pending, range);
            }
            // Removes the text just written, up to the end of the match.
            pending.delete(0, range[1]);
        }
    }


    
    private static boolean isPrivateUseChar(char c)
    {
        if(c >= '\uE000' && c < '\uF8FF')
            return true;
        else
            return false;
    }

    
    public static void initEmoticons(){
        // Fills the emoticon tables from three Localizer strings: 1046 holds the short codes,
        // separated by spaces; 1047 holds the category start positions; 1048 holds the labels, one
        // per line. Any Exception while building them leaves all tables empty with no error; any
        // other Throwable empties them and is thrown again.
        String emoticonsString = Localizer.getString(1046);
        String emoticonsPostions = Localizer.getString(1047);
        String emoticonsDescriptionString = Localizer.getString(1048);
        emoticonShortCodes = splitString(emoticonsString, ' ', false);
        emoticonIndexes = new short[emoticonShortCodes.length];
        emoticonLabels = splitString(emoticonsDescriptionString, '\n', false);
        try{
            int i;
            for(i = 0; i < emoticonShortCodes.length; i++){
                // In the codes string, \" stands for a quote and ".." stands for a space, because
                // a space separates codes.
                if(emoticonShortCodes[i].indexOf("\\\"") != -1)
                    emoticonShortCodes[i] = replaceAll(emoticonShortCodes[i], "\\\"", "\"");

                if(emoticonShortCodes[i].indexOf("..") != -1)
                    emoticonShortCodes[i] = replaceAll(emoticonShortCodes[i], "..", " ");

                // Two spaces in a row make an empty code, whose charAt throws, and the whole table
                // is then cleared.
                Character character = new Character(emoticonShortCodes[i].charAt(0));

                emoticonStartChars.put(character, character);
            }
            String emoticonPostionsArray[] = splitString(emoticonsPostions, ' ', false);
            // The count comes from the labels, not from the codes.
            emoticonCount = emoticonLabels.length;
            minEmoticonLength = 255;
            maxEmoticonLength = 0;
            short category = -1;
            int startOffset = 0;
            for(i = 0; i < emoticonShortCodes.length; i++){
                // Entry k of the positions list is the code index where category k + 1 starts.
                // With positions "3 5 99" and 8 codes, codes 0-2 get category 0, 3-4 get 1 and 5-7
                // get 2. The list needs an entry for the last category too, or the check below
                // throws and the tables are cleared.
                if(i == startOffset){
                    category++;
                    if(category >= emoticonPostionsArray.length)
                        throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append("Misc.initEmoticons: Invalid position in emoticonsPostions: ").append(category).append(" must be < ").append(emoticonPostionsArray.length).toString());
                    startOffset = Integer.parseInt(emoticonPostionsArray[category]);
                }
                if(i < emoticonIndexes.length){
                    emoticonIndexes[i] = category;

                    if(i < emoticonShortCodes.length){
                        int emoticonLength = emoticonShortCodes[i].length();
                        maxEmoticonLength = Math.max(maxEmoticonLength, emoticonLength);
                        minEmoticonLength = Math.min(minEmoticonLength, emoticonLength);
                    } else{
                        throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append("Misc.initEmoticons: Invalid i in sEmoticonShortCodeArr: ").append(category).append(" must be < ").append(emoticonShortCodes.length).toString());
                    }
                } else{
                    throw new ArrayIndexOutOfBoundsException((new StringBuffer()).append("Misc.initEmoticons: Invalid i in sEmoticonIndexArr: ").append(category).append(" must be < ").append(emoticonIndexes.length).toString());
                }
            }

            sortedIndices(emoticonShortCodes, false);
        } catch(Exception exception){
            emoticonShortCodes = new String[0];
            emoticonIndexes = new short[0];
            emoticonLabels = new String[0];
            emoticonStartChars.clear();
            emoticonCount = 0;
        } catch(Throwable error){
            emoticonShortCodes = new String[0];
            emoticonIndexes = new short[0];
            emoticonLabels = new String[0];
            emoticonStartChars.clear();
            emoticonCount = 0;
            throw error;
        }
    }

    
    // Returns the index of the longest emoticon short code starting at pos, or -1
    private static int findEmoticonAt(String s, int pos, int maxLength)
    {
        // Returns the position in emoticonShortCodes of the longest code that matches at pos,
        // within maxLength chars; on a tie in length the earlier code wins. Any exception, such as
        // pos past the end, gives -1.
        int longest = 0;
        int best = 0;
        best = -1;
        try {
            if (isEmpty(s)) {
                return -1;
            }
            Character first = (Character) new Character(s.charAt(pos));
            // Until initEmoticons fills emoticonStartChars, every call returns -1 here.
            if (!emoticonStartChars.containsKey(first)) {
                return -1;
            }
            int size = emoticonShortCodes.length;
            for (int k = 0; k < size; k++) {
                if (emoticonShortCodes[k].length() <= maxLength
                        && emoticonShortCodes[k].charAt(0) == first.charValue()) {
                    if (emoticonShortCodes[k].compareTo(s.substring(pos, pos
                            + emoticonShortCodes[k].length())) == 0) {
                        if(emoticonShortCodes[k].length() > longest){
                            longest = emoticonShortCodes[k].length();
                            best = k;
                        }
                    }
                }
            }
            if (best < 0) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        
        return best;
    }


    
    private static int[] findEmailRange(String s, int limit)
    {
        int range[] = {
            -1, s.length()
        };
        int at = s.indexOf('@');
        if(limit == -1 || at < limit)
            if(s.length() > 3 && at != -1)
            {
                int start = findDelimiter(at, s, true, false, openDelimiters);
                if(start > 0)
                    range[0] = start;
                else
                    range[0] = 0;
                int end = findDelimiter(range[0], s, false, true, closeDelimiters);
                if(end > 0)
                    range[1] = end;
                int dot = s.indexOf('.', at);
                // A '.' must follow '@' within the span, so "bob@host" is not taken as an address.
                if(dot == -1 || dot > range[1])
                    range[0] = -1;
            }
        return range;
    }

    
    private static int[] findUrlRange(String s, int limit)
    {
        int range[] = {
            -1, s.length()
        };
        range[0] = findDelimiter(limit, s, false, true, urlPrefixes);
        if(range[0] <= -1)
            return range;
        boolean tagged = false;
        // The tagged form "<URLSTART>...<URLSEP>...<URLEND>" spans through the end of "<URLEND>"
        // and ignores the ordinary delimiters.
        if("<URLSTART>".equals(s.substring(range[0], range[0] + "<URLSTART>".length())))
        {
            int separator = s.indexOf("<URLSEP>", range[0]);
            if(separator > -1)
            {
                int end = s.indexOf("<URLEND>", separator);
                if(end > -1)
                {
                    range[1] = end + "<URLEND>".length();
                    tagged = true;
                }
            }
        }
        if(!tagged && (range[0] < limit || limit == -1))
        {
            int end = findDelimiter(range[0], s, false, true, urlDelimiters);
            if(end > -1)
                range[1] = end;
        }
        return range;
    }

    
    // forward: first delimiter after from; otherwise the last delimiter before from
    private static int findDelimiter(int from, String s, boolean includeLength, boolean forward, String delimiters[])
    {
        int extra = 0;
        int found = 0;
        int best = -1;
        if(forward)
        {
            for(int k = 0; k < delimiters.length; k++)
                if((found = s.indexOf(delimiters[k], from + 1)) != -1 && found < best)
                {
                    best = found;
                    if(includeLength)
                        extra = delimiters[k].length();
                } else
                if(found != -1 && best == -1)
                {
                    best = found;
                    if(includeLength)
                        extra = delimiters[k].length();
                }

        } else
        {
            for(int k = 0; k < delimiters.length; k++)
            {
                // Each indexOf starts after the best position found so far, so best ends as the
                // last match below from across all delimiters.
                while(found != -1 && found < from)
                {
                    if((found = s.indexOf(delimiters[k], best + 1)) > best && found < from)
                    {
                        best = found;
                        if(includeLength)
                            extra = delimiters[k].length();
                    }
                }

                // Reset so the next delimiter's loop runs.
                found = 0;
            }

        }
        return best + extra;
    }

    
    private static int[] findPhoneRange(String s, int limit)
    {
        // Takes the first run that looks like a phone number. The scan allows up to 11 digits,
        // uppercase letters (at most 5, as in word numbers), and up to 4 separators from ".-()+"
        // or a space, not counting '+'. A match needs at least 7 chars and 7 digits. "call +1
        // 555-1234 now" starts at the '+' (5), stops at 'n', is trimmed to the last digit at 15
        // and gives {5, 16}.
        int length = s.length();
        int range[] = {
            -1, s.length()
        };
        int start = indexOfDigit(s, 0);
        if(start > limit && limit != -1)
            return range;
        while(start != -1 && start < s.length())
        {
            int digitStart = start;
            // A separator just before the first digit, such as '+' or '(', is taken into the
            // number.
            if(start > 0)
            {
                start--;
                int separator = (".-()+".indexOf(s.charAt(start)));
                if(separator == -1)
                    start++;
            }
            int digitsEnd = skipDigits(s, digitStart);
            // Digit runs longer than 16 chars are skipped, and the search goes on after them.
            if(digitsEnd - start > 16)
            {
                start = digitsEnd != length ? digitsEnd + 1 : -1;
                continue;
            }
            int digits = 0;
            int letters = 0;
            int separatorsInRow = 0;
            int pos = start;
            int lastDigit = start;
            int separators = 0;
            boolean inParens = false;
            for(; pos < length && digits < 11 && separators < 4; pos++)
            {
                char c = s.charAt(pos);
                if(Character.isDigit(c))
                {
                    digits++;
                    separatorsInRow = 0;
                    lastDigit = pos;
                    continue;
                }
                if("ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(c) != -1 && ".-()+".indexOf(c) == -1 && c != ' ')
                {
                    if(letters > 4)
                    {
                        pos = lastDigit;
                        break;
                    }
                    letters++;
                    separatorsInRow = 0;
                    continue;
                }
                if(".-()+".indexOf(c) != -1 || c == ' ')
                {
                    separatorsInRow++;
                    if(c != '+')
                        separators++;
                    // A following '(' is taken along with this separator, and parenthesis mode
                    // starts.
                    if(pos + 1 < s.length() && s.charAt(pos + 1) == '(')
                    {
                        pos++;
                        inParens = true;
                    }
                    if(c == '(')
                        inParens = true;
                    // A ')' followed by a separator also takes that separator, so ") " counts as
                    // one step.
                    if(c == ')' && inParens && pos + 1 < s.length() && (".-()+".indexOf(s.charAt(pos + 1)) != -1 || s.charAt(pos + 1) == ' '))
                    {
                        pos++;
                        inParens = false;
                    }
                    // Two separators in a row end the number before the second one.
                    if(separatorsInRow > 1)
                    {
                        pos--;
                        break;
                    }
                    continue;
                }
                break;
            }

            if(pos == length)
                pos--;
            // Unless exactly 4 or 7 letters were seen, the end is cut back to the last digit, so
            // trailing letters and separators are left out.
            if(letters != 4 && letters != 7)
                pos = lastDigit;
            if(pos - start + 1 >= 7 && digits >= 7)
            {
                range[0] = start;
                range[1] = pos + 1;
                return range;
            }
            // Tries again from the first digit after where this scan stopped.
            start = indexOfDigit(s, pos + 1);
        }

        return range;
    }

    
    private static int skipDigits(String s, int from)
    {
        // Returns the first index at or after from that is not an ASCII digit, or the length.
        int length = s.length();
        int k = from;
        while(k < length) {
            char c = s.charAt(k);
            if((c >= '0' ? c <= '9' : false))
                k++;
            else
                break;
        }
        return k;
    }


    
    private static int indexOfDigit(String s, int from)
    {
        // Earliest index of any ASCII digit at or after from, or -1; other Unicode digits are not
        // found.
        int first = -1;
        for(char c = '0'; c <= '9'; c++)
        {
            int k = s.indexOf(c, from);
            if(k != -1)
                if(first == -1)
                    first = k;
                else
                    first = Math.min(first, k);
        }

        return first;
    }

    
    private static void appendEmoticonSpan(StringBuffer result, char marker, StringBuffer text, int range[])
    {
        if(range[0] > 0)
            result.append(text.toString().substring(0, range[0]));
        result.append(marker);
        result.append(text.toString().substring(range[0], range[1]));
        result.append('\uE008');
    }

    
    public static void appendEmoticonCode(StringBuffer result, char marker, short code)
    {
        result.append((char)(marker | 0x100));
        result.append((char)(57600 + code));
    }

    
    public static String emoticonTextForCode(int code)
    {
        // Reverses a category number into the first short code with that category in table order,
        // or "" if none.
        int k = code;
        for(int j = 0; j < emoticonIndexes.length; j++){
            if(emoticonIndexes[j] == k)
                return emoticonShortCodes[j];
        }

        return "";
    }

    
    public static String[] prependAndSort(String items[], String first)
    {
        // Sorts items ignoring case and puts first at the front. Entries equal to first are
        // dropped, so it appears only once: {"b", "A", "c"} with "c" gives {"c", "A", "b"}. A null
        // or empty first just sorts.
        int order[] = sortedIndices(items, true);
        String result[] = null;
        Vector vector;
        vector = new Vector(order.length);
        if(!isEmpty(first))
            vector.addElement(first);
        for(int i = 0; i < order.length; i++)
            if(isEmpty(first) || !items[order[i]].equals(first))
                vector.addElement(items[order[i]]);

        result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }

    
    // Bubble sort of the indexes of items
    public static int[] sortedIndices(String items[], boolean ignoreCase)
    {
        // Returns positions into items in sorted order and leaves items itself unchanged. Swaps
        // happen only on a strict greater-than, so equal items keep their order, and a pass with
        // no swaps ends the sort early.
        int order[] = new int[items.length];
        for(int i = 0; i < order.length; i++)
            order[i] = i;
        for(int j = 0; j < order.length - 1; j++)
        {
            boolean swapped = false;
            for(int k = 0; k < (order.length - 1) - j; k++)
            {
                if(ignoreCase && items[order[k]].toLowerCase().compareTo(items[order[k + 1]].toLowerCase()) > 0
                        || !ignoreCase && items[order[k]].compareTo(items[order[k + 1]]) > 0)
                {
                    int tmp = order[k];
                    order[k] = order[k + 1];
                    order[k + 1] = tmp;
                    swapped = true;
                }
            }

            if(!swapped)
                break;
        }

        return order;
    }

    
    private static boolean isNewline(char c, boolean enabled)
    {
        if(enabled && c == '\n')
            return true;
        else
            return false;
    }

    public static void appendField(StringBuffer buffer, String s, boolean last)
    {
        // A null buffer does nothing; a null s is written as empty; ';' follows every field except
        // the last.
        if(buffer != null)
        {
            s = s == null ? "" : s;
            buffer.append(s);
            if(!last)
                buffer.append(';');
        }
    }

    public static int parseIntOr(String s, int defaultValue){
        int value;
        try
        {
            // Any failure, including a null s, gives defaultValue.
            value = Integer.parseInt(s);
        }
        catch(Exception e)
        {
            value = defaultValue;
        }
        return value;
    }

    public static final boolean isEmpty(String s)
    {
        if(s == null || s.length() == 0)
            return true;
        else
            return false;
    }


    
    public static String substringBefore(String s, char c){
        // Text before the first c, or all of s when c is absent.
        for(int j = 0; j < s.length(); j++){
            if(s.charAt(j) == c)
                return s.substring(0, j);
        }
        return s;
    }

    
    private static String bytesToHex(byte[] bytes){
        StringBuffer s = new StringBuffer();
        for(int i = 0; i < bytes.length; i++){
            int j = bytes[i];
            // Masking undoes sign extension, so -1 becomes "ff"; values below 16 get a leading
            // zero, e.g. 10 becomes "0a".
            j &= 0xff;
            if(j < 16){
                s.append('0');
            }
            s.append(Integer.toString(j, 16));
        }
        return s.toString();
    }

    
    private static byte[] hexToBytes(String s){
        int i = s.length();
        // An odd last char is ignored; a non-hex pair throws NumberFormatException.
        byte bytes[] = new byte[i / 2];
        for(int j = 0; j < bytes.length; j++){
            String sub = s.substring(j * 2, j * 2 + 2);
            int integer = Integer.parseInt(sub, 16);
            byte integerToByte = (byte)integer;
            bytes[j] = integerToByte;
        }
        return bytes;
    }

    
    public static String truncate(String field, int maxLength){
        // A null field fails instanceof and gives ""; otherwise at most maxLength chars are kept.
        if(field instanceof String){
          String value = (String)field;
          if(value.length() > maxLength)
              return value.substring(0, maxLength);
          else
              return value;
        } else{
            return "";
        }
    }

    
    // Triple-DES encrypts text with key and returns the result as hex
    public static String encrypt(String key, String text){
        // The text is encoded with getEncoding and zero-padded to whole 8-byte blocks, so a 5-byte
        // text gives 8 bytes and 16 lowercase hex chars.
        byte data[] = encodeString(text);
        byte keyBytes[] = encodeString(key);
        byte encrypted[] = desProcess(data, keyBytes, true);
        String out = bytesToHex(encrypted);
        return out;
    }

    // Triple-DES decrypts hex text with key
    public static String decrypt(String key, String hex){
        // The key must be the same string given to encrypt; the padding zeros are stripped in
        // desProcess before the bytes are decoded.
        byte data[] = hexToBytes(hex);
        byte keyBytes[] = encodeString(key);
        byte out[] = desProcess(data, keyBytes, false);
        String str = decodeString(out);
        return str;
    }

    private static byte[] desProcess(byte data[], byte key[], boolean encrypt){
        // Empty data still gets one block. Data is zero-padded to a multiple of 8 and the key is
        // zero-padded or cut to 24 bytes, giving three 8-byte parts at offsets 0, 8 and 16. Each
        // block is rewritten in place in the padded copy.
        int blocks = (data.length + 7) / 8;
        if(blocks == 0){
            blocks++;
        }
        data = copyBytesTo(data, blocks * 8);
        key = copyBytesTo(key, 24);
        DesCipher cipher = new DesCipher();
        for(int k = 0; k < blocks; k++){
            int block = k * 8;
            boolean encryptStep = true;
            int keyOffset = 0;
            int keyStep = 8;
            // Decrypting walks the key parts in reverse, 16, 8 and 0, starting with a decrypt
            // step, which undoes the encrypt, decrypt, encrypt order.
            if(!encrypt){
                encryptStep = false;
                keyOffset = 16;
                keyStep = -8;
            }
            // encrypt-decrypt-encrypt over the three 8-byte subkeys, reversed when decrypting
            for(int round = 0; round < 3; round++){
                cipher.setKey(key, keyOffset);
                if(encryptStep){
                    cipher.encryptBlock(data, block, data, block);
                } else{
                    cipher.decryptBlock(data, block, data, block);
                }
                encryptStep = !encryptStep;
                keyOffset += keyStep;
            }
        }
        if(!encrypt){
            // All trailing zero bytes are removed, both the padding and any zeros that really
            // ended the plaintext.
            int last;
            for(last = data.length - 1; last >= 0 && data[last] == 0; last--){
            }
            data = copyBytesTo(data, last + 1);
        }
        return data;
    }


    
    
    private static byte[] copyBytesTo(byte source[], int length){
        // Cuts or zero-pads source to exactly length bytes.
        byte copy[] = new byte[length];
        System.arraycopy(source, 0, copy, 0, Math.min(length, source.length));
        return copy;
    }

    
    public static final String getAppPropertyOr(String key, String defaultValue)
    {
        String value;
        // An empty property counts as missing; MidletApp.midlet must be set.
        if(!isEmpty(value = MidletApp.midlet.getAppProperty(key)))
            return value;
        else
            return defaultValue;
    }

    
    public static final String[] splitString(String s, char separator, boolean keepSeparator)
    {
        // Null or empty input gives null, not an empty array. A trailing separator adds no empty
        // last part, but leading or doubled separators give empty parts: "a b " gives {"a", "b"},
        // "a  b" gives {"a", "", "b"}, and with keepSeparator "a b " gives {"a ", "b "}.
        if(isEmpty(s))
            return null;
        int count = 0;
        int j = 0;
        for(; -1 != (j = s.indexOf(separator, j)); count++)
            j++;

        // The count is one more than the separators unless s ends with one.
        if(s.charAt(s.length() - 1) != separator)
            count++;
        String parts[] = new String[count];
        int index = 0;
        int start = 0;
        int end;
        if(keepSeparator)
            while(-1 != (end = s.indexOf(separator, start)))
            {
                parts[index] = s.substring(start, end + 1);
                index++;
                start = end + 1;
            }
        else
            while(-1 != (end = s.indexOf(separator, start)))
            {
                parts[index] = s.substring(start, end);
                index++;
                start = end + 1;
            }
        if(index < count)
            parts[count - 1] = s.substring(start);
        return parts;
    }

    public static final String[] splitSemicolon(String s)
    {
        return splitString(s, ';', false);
    }


    // Splits a URL into scheme with "://", host and path
    public static void parseUrl(String s, String parts[])
    {
        int i = s.indexOf("://");
        String host = null;
        String path = "/";
        if(i != -1)
        {
            int j = s.indexOf('/', i + 3);
            if(j != -1)
            {
                path = s.substring(j);
                host = s.substring(i + 3, j);
            } else
            {
                host = s.substring(i + 3);
            }
            parts[0] = s.substring(0, i + 3);
            parts[1] = host;
            parts[2] = path;
        }
    }

    
    public static String replaceAll(String s, String target, String replacement)
    {
        // Replaces non-overlapping matches from left to right, e.g. "a..b" with ".." to " " gives
        // "a b"; when target is absent, s itself is returned.
        int start = 0;
        int i = 0;
        if((i = s.indexOf(target, start)) == -1)
            return s;
        String result = "";
        do
        {
            result = (new StringBuffer()).append(result).append(s.substring(start, i)).append(replacement).toString();
            start = i + target.length();
        } while((i = s.indexOf(target, start)) >= 0);
        if(start < s.length())
            result = (new StringBuffer()).append(result).append(s.substring(start)).toString();
        return result;
    }

    
    public static String removeSpaces(String s)
    {
        String empty = "";
        int length = 0;
        // Removes only ' ' chars; null gives "".
        if(s == null || (length = s.length()) == 0)
            return empty;
        StringBuffer buffer = new StringBuffer(length);
        for(int j = 0; j < length; j++)
            if(s.charAt(j) != ' ')
                buffer.append(s.charAt(j));

        return buffer.toString();
    }

    
    public static String joinKeys(Hashtable t)
    {
        // Writes each key followed by ';' in Hashtable order; keys must be Strings or the cast
        // throws.
        StringBuffer buffer = new StringBuffer();
        for(Enumeration enumeration = t.keys(); enumeration.hasMoreElements();)
        {
            buffer.append((String)enumeration.nextElement());
            buffer.append(';');
        }

        return buffer.toString();
    }

    
    public static void parseKeys(String s, Hashtable t)
    {
        // Puts each ';'-terminated piece as a key with an empty value; text after the last ';' is
        // ignored.
        int i = 0;
        int j = 0;
        for(; -1 != (j = s.indexOf(';', i));)
        {
            t.put(s.substring(i, j), "");
            i = j + 1;
        }

    }

    
    public static String serializeMap(Hashtable t)
    {
        // Writes "key;value;" for each entry using their string forms, so a key or value that
        // contains ';' splits differently when read back by parseMap.
        if(t == null)
            return "";
        StringBuffer buffer = new StringBuffer();
        for(Enumeration enumeration = t.keys(); enumeration.hasMoreElements();)
        {
            Object key;
            buffer.append(key = enumeration.nextElement());
            buffer.append(';');
            buffer.append(t.get(key));
            buffer.append(';');
        }

        return buffer.toString();
    }


    
    public static void parseMap(String s, Hashtable t)
    {
        // Reads "key;value;" pairs and stops at the first pair with no closing ';'.
        if(s == null || t == null)
            return;
        int i = 0;
        int j = 0;
        for(; -1 != (j = s.indexOf(';', i));)
        {
            String key = s.substring(i, j);
            i = j + 1;
            j = s.indexOf(';', i);
            if(j == -1)
                return;
            String value = s.substring(i, j);
            i = j + 1;
            t.put(key, value);
        }

    }


    public static Item[] buildTextChunks(ItemListScreen itemlistscreen, char text[], boolean selectable, boolean breakAfterLast, boolean unused, Font font, int textStyle, int linkStyle)
    {
        // Lays out text at the screen's text area width.
        return layoutText(itemlistscreen, text, selectable, breakAfterLast, font, itemlistscreen.getTextAreaWidth(), textStyle, linkStyle);
    }

    public static Item[] layoutText(ItemListScreen itemlistscreen, char text[], boolean selectable, boolean breakAfterLast, Font font, int width, int textStyle, int linkStyle)
    {
        int pos = 0;
        Vector vector = new Vector();
        int length = text.length;
        StringBuffer buffer = new StringBuffer();
        char type[] = new char[1];
        short code[] = new short[1];
        int style = width;
        boolean isLink = false;
        while(pos < length)
        {
            pos = readEmoticonToken(text, pos, length, buffer, type, code);
            char marker = type[0];
            if(marker == '\uE001' || marker == '\uE005' || marker == '\uE002')
            {
                style = linkStyle;
                isLink = true;
            } else
            {
                style = textStyle;
            }
            // A line-break token sets breakAfter on the last item, or adds a single space item
            // when nothing has been laid out yet.
            if(marker == '\uE009')
            {
                if(vector.size() > 0)
                {
                    Item last = (Item)vector.elementAt(vector.size() - 1);
                    last.breakAfter = true;
                } else
                {
                    vector.addElement(ItemFactory.createTextItem(itemlistscreen, " ", false, true, style, false, false));
                }
            } else
            {
                if(!isLink)
                {
                    String words[] = splitString(buffer.toString(), ' ', true);
                    if(words != null)
                    {
                        for(int j = 0; j < words.length; j++)
                            if(!isEmpty(words[j]))
                            {
                                ItemFactory.addTextItems(itemlistscreen, vector, font, words[j], words[j], selectable, style, false, false, false, 0, isLink, width, marker, false);
                            }

                    }
                } else
                {
                    String span = buffer.toString();
                    ItemFactory.addTextItems(itemlistscreen, vector, font, span, span, selectable, style, false, false, false, 0, isLink, width, marker, false);
                }
            }
            isLink = false;
        }
        Item items[] = new Item[vector.size()];
        for(int i = 0; i < vector.size(); i++)
            items[i] = (Item)vector.elementAt(i);

        // The caller decides whether the last item ends its line, overriding any break set by a
        // trailing newline.
        if(items.length >= 1)
            items[items.length - 1].breakAfter = breakAfterLast;
        return items;
    }


    
    public static Font getSmallPlainFont(){
        // MIDP Font constants: face 0 is SYSTEM and 64 is PROPORTIONAL, style 0 is PLAIN and 1 is
        // BOLD, size 8 is SMALL and 0 is MEDIUM.
        return Font.getFont(0, 0, 8);
    }

    public static Font getSmallPlainFontB(){

        return Font.getFont(0, 0, 8);
    }
    
    public static Font getMediumPlainFont(){

        return Font.getFont(0, 0, 0);
    }

    public static Font getSmallPlainFontC()
    {

        return Font.getFont(0, 0, 8);
    }

    public static Font getSmallPlainFontD()
    {

        return Font.getFont(0, 0, 8);
    }

    public static Font getSmallBoldFont()
    {

        return Font.getFont(0, 1, 8);
    }

    public static Font getSmallBoldFontB()
    {

        return Font.getFont(0, 1, 8);
    }

    public static Font getSmallBoldFontC()
    {

        return Font.getFont(0, 1, 8);
    }
    public static Font getSmallBoldFontD()
    {

        return Font.getFont(0, 1, 8);
    }

    public static Font getSmallProportionalFont()
    {

        return Font.getFont(64, 0, 8);
    }

    public static Font getMediumProportionalFont()
    {

        return Font.getFont(64, 0, 0);
    }

    public static Font getSmallProportionalFontB()
    {

        return Font.getFont(64, 0, 8);
    }


    public static String formatFileSize(long size)
    {
        // Picks bytes, the next unit or the one after that (Localizer strings 198, 199 and 200),
        // dividing by 1024 at most twice. Then it shows about three significant digits: 1536 gives
        // scaled 1500 and divisor 1000, so the text is "1.50 "; 10240 gives "10.0 "; 512 stays
        // "512 ".
        int unit = 0;
        long scaled;
        for(scaled = size; scaled >= 1024L && unit < 2; unit++)
            scaled /= 1024L;

        scaled = size;
        long divisor = 1L;
        for(int j = 0; j < unit; j++)
        {
            // Multiplying by 1000/1024 at each step keeps the decimal digits inside scaled, so
            // Long.toString(scaled) holds the integer part followed by the fraction.
            scaled = (scaled * 1000L) / 1024L;
            divisor *= 1000L;
        }

        StringBuffer buffer;
        (buffer = new StringBuffer()).append(scaled / divisor);
        if(buffer.length() < 3 && unit > 0)
        {
            int integerDigits = buffer.length();
            int fractionDigits = 3 - buffer.length();
            buffer.append(".");
            buffer.append(Long.toString(scaled).substring(integerDigits, integerDigits + fractionDigits));
        }
        buffer.append(" ");
        if(unit == 0)
            buffer.append(Localizer.getString(198));
        else
        if(unit == 1)
            buffer.append(Localizer.getString(199));
        else
            buffer.append(Localizer.getString(200));
        return buffer.toString();
    }

    public static byte[] readFileBytes(String fileName)
        throws IOException, Exception
    {
        // Opens with mode 1 (Connector.READ); a missing file throws Exception("file not exist").
        // The size is read from fileSize, and reading stops early only at end of stream, so a
        // short file leaves zeros at the end.
        FileConnection connection = null;
        InputStream stream = null;
        byte data[] = null;
        try
        {
            connection = (FileConnection)Connector.open(fileName, 1);
            if(!connection.exists())
            {
                connection.close();
                throw new Exception("file not exist");
            }
            stream = connection.openInputStream();
            int size = (int)connection.fileSize();
            data = new byte[size];
            int offset = 0;
            while (offset < size)
            {
                int count = stream.read(data, offset, size - offset);
                if (count < 0) break;
                offset += count;
            }
            stream.close();
            connection.close();
        }
        catch(Exception exception)
        {
            throw exception;
        }
        finally
        {
            // Closing again after the normal close is harmless, because errors from close are
            // ignored.
            if(stream != null)
                try
                {
                    stream.close();
                }
                catch(Exception e) { }
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(Exception e) { }
        }
        return data;
    }

    public static void writeFileBytes(String fileName, byte data[], boolean overwrite)
        throws IOException, Exception
    {
        // Throws Exception("file exists") when the file exists and overwrite is false; otherwise
        // creates it if needed.
        FileConnection connection = null;
        OutputStream outputStream = null;
        try
        {
            connection = (FileConnection)Connector.open(fileName);
            if(!connection.exists())
            {
                connection.create();
                connection.close();
            } else
            if(!overwrite)
            {
                connection.close();
                throw new Exception("file exists");
            }
            connection.close();
            // Reopens with mode 2 (Connector.WRITE) and truncates to 0, so shorter new data leaves
            // no old bytes at the end.
            connection = (FileConnection)Connector.open(fileName, 2);
            connection.truncate(0);
            outputStream = connection.openOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
        }
        catch(Exception exception)
        {
            throw exception;
        }
        finally
        {
            if(outputStream != null)
                try
                {
                    outputStream.close();
                }
                catch(Exception e) { }
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(Exception e) { }
        }
    }


    public static void deleteFile(String fileName){
        // A missing file does nothing and IOException is ignored; other exceptions reach the
        // caller.
        FileConnection connection = null;
        try
        {
            connection = (FileConnection)Connector.open(fileName);
            if(connection.exists())
                connection.delete();
        }
        catch(IOException e) { }
        finally{
            if(connection != null){
                try{
                    connection.close();
                }
                catch(Exception e) { }
            }
        }
    }

    public static boolean createDirectory(String dirName) {
        // Returns true when the directory already existed or was created, and false on any
        // exception; dirName is a file connection URL.
        boolean ret = false;
        FileConnection connection = null;
        try {
            connection = (FileConnection) Connector.open(dirName);
            if (!connection.exists()) {
                connection.mkdir();
            }
            connection.close();
            ret = true;
        } catch (Exception e) {
        } finally {
            if (connection != null)
                try {
                    connection.close();
                } catch (Exception e) {
                }
        }
        return ret;
    }

    public static boolean fileExists(String fileName){
        // Any exception, such as a bad URL, counts as not existing.
        FileConnection connection = null;
        boolean ret = false;
        try{
            connection = (FileConnection)Connector.open(fileName);
            if(connection.exists())
                ret = true;
        } catch(Exception exception){
        } finally{
            if(connection != null)
                try{
                    connection.close();
                } catch(Exception e){
                }
        }
        return ret;
    }

    // Deletes the files in the directory, creating the directory if it is missing
    public static void deleteDirectoryContents(String dirName){
        // Listed names are appended straight to dirName, so dirName must end with '/'. Each '%' in
        // a name is written as "%25" before being added to the URL. Every error is ignored.
        FileConnection connection = null;
        try{
            if(createDirectory(dirName)){
                connection = (FileConnection)Connector.open(dirName, 1);
                Enumeration enumeration = connection.list();
                while(enumeration.hasMoreElements()){
                    String fileName = (String)enumeration.nextElement();
                    fileName = (new StringBuffer()).append(dirName).append(escapePercent(fileName)).toString();
                    deleteFile(fileName);
                }
            }
        } catch(Exception exception){
        } finally{
            if(connection != null)
                try
                {
                    connection.close();
                }
                catch(IOException e) { }
        }
    }

    public static String urlDecode(String s){
        // Decodes "%XX" into a byte and every other char into its low 8 bits, then reads the bytes
        // as UTF-8: "a%20b" gives "a b". A bad escape is dropped along with the chars it used:
        // "a%2Gb" gives "ab".
        char values[] = s.toCharArray();
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(values.length);
        for(int i = 0; i < values.length; i++){
            if(values[i] == '%'){
                try{
                    char high = values[++i];
                    char low = values[++i];
                    int value = (Integer.parseInt((new StringBuffer()).append("").append(high).toString(), 16) << 4) + Integer.parseInt((new StringBuffer()).append("").append(low).toString(), 16);
                    bytestream.write(value);
                }
                catch(RuntimeException e)
                {
                }
            } else{
                bytestream.write(values[i]);
            }
        }
        return newString(bytestream.toByteArray(), "UTF-8");
    }

    public static final String urlEncode(String s){
        StringBuffer buffer = new StringBuffer();
        // Keeps only A-Z, a-z, 0-9, '_', '-', '*' and '.', and escapes every other UTF-8 byte, so
        // a space becomes "%20" and "é" becomes "%c3%a9". Masking after the shift handles negative
        // bytes.
        byte bytes[] = getBytesWithEncoding(s, "UTF-8");
        for(int i = 0; i < bytes.length; i++){
            byte b = bytes[i];
            if((b >= 65 && b <= 90) || ((b >= 97 && b <= 122) || ((b >= 48 && b <= 57) || (b == 95 || (b == 45 || (b == 42 || b == 46))))))
            {
                buffer.append((char)b);
            } else{
                buffer.append('%');
                buffer.append(hexDigits[b >> 4 & 0xf]);
                buffer.append(hexDigits[b & 0xf]);
            }
        }
        return buffer.toString();
    }
    public static String escapePercent(String s){
        int i;
        // Doubles every '%' into "%25", e.g. "50%" gives "50%25"; text with no '%' is returned as
        // is.
        int j = 0;
        if((i = s.indexOf('%')) == -1)
            return s;
        StringBuffer buffer = new StringBuffer(s.length() + 16);
        do{
            buffer.append(s.substring(j, i));
            buffer.append("%25");
            j = i + 1;
        }while((i = s.indexOf('%', j)) != -1);
        buffer.append(s.substring(j, s.length()));
        return buffer.toString();
    }

    public static String unescapePercent(String s){
        // Reverses escapePercent: "50%25" gives "50%". Any '%' that does not start "%25", such as
        // in "5%1", throws IllegalArgumentException.
        int i;
        int j = 0;
        if((i = s.indexOf('%')) == -1){
            return s;
        }
        StringBuffer buffer = new StringBuffer(s.length() + 16);
        while(s.length() >= i + 3 && "%25".equals(s.substring(i, i + 3))){
            buffer.append(s.substring(j, i));
            buffer.append("%");
            j = i + 3;
            if((i = s.indexOf('%', j)) == -1){
                buffer.append(s.substring(j, s.length()));
                return buffer.toString();
            }
        }
        throw new IllegalArgumentException("Parameter to unescapePercentSign contains unescaped '%' char.");
    }

    // Decodes RFC 2047 encoded words (=?charset?Q|B?text?=)
    public static String decodeMimeHeader(String s){
        // Input that does not both start with "=?" and end with "?=" is returned unchanged. Each
        // encoded word is decoded and the results are joined, so text between words is dropped and
        // a word of unknown type is skipped. Malformed input gives "". "=?UTF-8?Q?a_b?=" gives "a
        // b".
        if(isEmpty(s) || !s.startsWith("=?") || !s.endsWith("?="))
            return s;
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        do{
            int charsetStart = i + "=?".length();
            int charsetEnd;
            if((charsetEnd = s.indexOf("?", charsetStart)) == -1)
                return "";
            String charset = s.substring(charsetStart, charsetEnd);
            int typeStart = charsetEnd + "?".length();
            if(typeStart == -1)
                return "";
            int typeEnd;
            if((typeEnd = s.indexOf("?", typeStart)) == -1)
                return "";
            String type = s.substring(typeStart, typeEnd);
            int textStart = typeEnd + "?".length();
            if(textStart == -1)
                return "";
            int textEnd;
            if((textEnd = s.indexOf("?=", textStart)) == -1)
                return "";
            String text = s.substring(textStart, textEnd);
            if(type.equals("Q") || type.equals("q")){
                buffer.append(decodeQuotedPrintable(text, charset));
            }else if(type.equals("B") || type.equals("b")){
                buffer.append(newString(Base64.decode(text), charset));
            }
            i = textEnd + "?=".length();
        }while((i = s.indexOf("=?", i)) != -1);
        return buffer.toString();
    }

    private static String decodeQuotedPrintable(String s, String charset){
        // Decodes the Q form: "=XX" gives a byte and '_' gives a space. A bad escape is dropped,
        // and the bytes are read in charset, or in the platform default when charset is not
        // supported.
        char values[] = s.toCharArray();
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream(values.length);
        for(int i = 0; i < values.length; i++){
            if(values[i] == '='){
                try{
                    char high = values[++i];
                    char low = values[++i];
                    int value = (Integer.parseInt((new StringBuffer()).append("").append(high).toString(), 16) << 4) + Integer.parseInt((new StringBuffer()).append("").append(low).toString(), 16);
                    bytestream.write(value);
                } catch(RuntimeException e){
                }
            } else{
                if(values[i] == '_')
                    bytestream.write(32);
                else
                    bytestream.write(values[i]);
            }
        }
        return newString(bytestream.toByteArray(), charset);
    }

    public static Vector copyVector(Vector vector){
        // Makes a shallow copy while holding the vector's monitor, so Vector's synchronized
        // methods on other threads wait until the copy is done; null gives null.
        if(vector == null)
            return null;
        Vector copy = null;
        synchronized(vector){
            copy = new Vector(vector.size());
            for(int i = 0; i < vector.size(); i++)
                copy.addElement(vector.elementAt(i));
        }
        return copy;
    }

    private static String newString(byte bytes[], String charset)
    {
        String ret = null;
        try{
            ret = new String(bytes, charset);
        }catch(UnsupportedEncodingException e){
            ret = new String(bytes);
        }
        return ret;
    }

    public static byte[] getBytesWithEncoding(String s, String charset){
        // Falls back to the platform default charset when charset is not supported.
        byte bytes[] = null;
        try{
            bytes = s.getBytes(charset);
        }
        catch(UnsupportedEncodingException e){
            bytes = s.getBytes();
        }
        return bytes;
    }

}
