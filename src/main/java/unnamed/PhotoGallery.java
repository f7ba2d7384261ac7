/*
 * Browses image files in a folder and checks each one against size and pixel limits read from
 * Settings. It also writes downloaded images and thumbnails into the first predefined folder as a
 * cache. scanFiles builds a list form (state 1) and openImage replaces it with a single-image view
 * (state 0); handleCommand and getCommands branch on that state to decide what select, open, help
 * and next do. The static helpers share imageType, set by detectImageType, saveImageWithFlag or
 * renameWithExtension, and cacheCount, advanced by nextCacheName and used by freeCache as its
 * upper bound. Selected files are handed to the ServiceHandler with a MIME type chosen from the
 * file suffix.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class PhotoGallery implements CommandHandler, ViewHost {

    /**
     * -1 before any list is built, 1 while the file list is shown and 0 while a single image is
     * shown; commands are interpreted according to it.
     */
    private int state = -1;
    private ServiceHandler host;
    private Command selectCommand, openCommand;
    /**
     * Folder listed by scanFiles. A value without the file URL prefix gets the prefix prepended,
     * and "/" lists the file system roots instead.
     */
    private String currentDir;
    /**
     * Path of the image shown in state 0; cleared when help returns to the list.
     */
    private String currentPath = null;
    /**
     * Number of items addImageItem added during the current scan; zero makes scanFiles append the
     * empty-folder message.
     */
    private int loadedCount;
    public ItemListScreen  listForm;
    
    private static String fileUrlPrefix = "file"
    + ":///";
    /**
     * Matched case-sensitively by isImageFile, so a name ending in ".JPG" is not listed.
     */
    public static final String [] imageExtensions = new String [] {".jpg", ".png", ".gif"};
    /**
     * Index 0 is also the folder that every cache file written or probed by the static helpers
     * lives in.
     */
    public static final String [] predefinedFolders = {fileUrlPrefix +
                                                       "C:/predefgallery/predefphotos/",
                                                       fileUrlPrefix + 
                                                       "C:/predefgallery/predefrecordings/"};
    
    /**
     * Localizer ids for the folder names, parallel to predefinedFolders by index.
     */
    private static final int [] folderIndexes = {115, 114};    
    /**
     * Highest number handed out by nextCacheName; freeCache only checks cache names below it.
     */
    public static int cacheCount = 0;
    
    /**
     * Extension of the most recently detected or assumed image type, shared by all static helpers.
     * Callers must set it, for example with detectImageType, before calling saveImageWithFlag with
     * typeDetected true.
     */
    public static String imageType = null;
    
    /**
     * index must be 0 or 1, matching folderIndexes.
     */
    public static String getFolderName(int index) {
        return Localizer.getString(folderIndexes[index]);}
   
    public PhotoGallery(final ServiceHandler handler) {
        this.host = handler;
        currentDir = predefinedFolders[0];
    }
        
    /**
     * Rebuilds the list form and fills it with the images in currentDir that pass
     * isAcceptableImage. If any image was rejected and mayShowMessage is true, an error alert is
     * shown and the method returns without showing the list. When no image was accepted, a message
     * is appended instead. An IOException from opening or listing the folder also ends in an error
     * alert.
     */
    public final void scanFiles(boolean mayShowMessage) {
        buildMenu();

        FileConnection fc = null;
        Enumeration elements = null;        
        try {
            String prefix = "";
            // Paths without a scheme become file URLs, and the same prefix is used to build each
            // entry's path.
            if (!currentDir.startsWith("file")) {
                prefix = fileUrlPrefix;
            }
            if ("/".equals(currentDir)) {
                elements = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open(prefix + currentDir);
                elements = fc.list();
                fc.close();
            }

            boolean nontypical = false;
            loadedCount = 0;
            while (elements.hasMoreElements()) {
                final String file = (String) elements.nextElement();
                if (isImageFile(file)) {
                    // The listed name is escaped with Misc.escapePercent before it is joined to
                    // the folder, forming the URL that isAcceptableImage opens.
                    final String filePath = prefix + currentDir + Misc.escapePercent(file);
                    if (isAcceptableImage(filePath)) {
                        addImageItem(filePath, true);
                    } else {
                        nontypical = true;
                    }
                }
            }
            // The alert text is formatted with a size derived from Settings.totalBytes; the list
            // is not shown on this path.
            if (nontypical && mayShowMessage) {
                Alerts.showAlert(Localizer.getString(84),
                                 Localizer.getFormattedString(152,
                                                              new String[] {(Settings.totalBytes / 1383) + "kB"}),
                                 AlertType.ERROR, -2, this);
                return;
            }
            
            if (loadedCount == 0) {
                listForm.setPressed(true);
                final Item[] items = BaseItem.createItems(listForm, Localizer.getString(85), false, false, -1, false, false);
                if (items != null) {
                    for (int i = 0; i < items.length; ++i) {
                        listForm.appendItem(items[i]);
                    }
                }
            }
            Screen nextForm = listForm;
            MidletApp.app.setCurrent(nextForm);
        } catch (IOException ioe) {
            closeQuietly(null, fc);
            Alerts.showAlert(Localizer.getString(84), ioe.toString(),
                             AlertType.ERROR, -2, this);
            return;} 
}

    private void openImage(final String imagePath) {
        Misc.collectGarbage();
        currentPath = imagePath;
        final HomeScreen home = new HomeScreen();
        listForm = null;
        String title = imagePath;
        final int slash = imagePath.lastIndexOf('/');
        if (slash >= 0) {
            title = title.substring(slash + 1);
        }
        listForm = home.openScreen(this, imagePath, title);
        listForm.registerCommand(selectCommand);
        
        listForm.setDefaultCommand(ItemListScreen.cmdHelp);
        state = 0;
        Screen nextForm = listForm;
        MidletApp.app.setCurrent(nextForm);
    }


    /**
     * Starts a new list form with a heading and sets state 1. The select and open commands are
     * created once, on the first call, and reused by later forms.
     */
    private void buildMenu() {
        listForm = new ItemListScreen(this);
        listForm.setPressed(false);
        listForm.imageId = -1;
        
        listForm.appendItem(BaseItem.create(listForm, Localizer.getString(84)));
        if (selectCommand == null) {
            selectCommand = listForm.createCommand(Localizer.getString(1089), Localizer.getString(1142));
            openCommand = listForm.createCommand(Localizer.getString(121), Localizer.getString(252));
        }
        
        listForm.setDefaultCommand(ItemListScreen.cmdHelp);
        state = 1;
    }


    /**
     * Appends one entry and counts it in loadedCount. The path is kept on the item for getCommands
     * and handleCommand, and with isFolder true the item also gets font size 4.
     */
    private void addImageItem(final String path, final boolean isFolder) {
        final BaseItem item = BaseItem.create(listForm, path, null, false, isFolder, isFolder, isFolder, !isFolder);
        if (isFolder) {
            ((Item) item).fontSize = 4;
        }
        ((Item) item).path = path;
        item.isFolder = isFolder;
        listForm.appendItem(item);
        ++loadedCount;
    }

    private static boolean isImageFile(final String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < imageExtensions.length; ++i) {
            if (name.endsWith(imageExtensions[i])) {
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Closes whichever of the two is non-null and ignores close errors, so error paths can pass
     * partly opened resources.
     */
    private static void closeQuietly(final InputStream s, final FileConnection fc) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
        }
        try {
            if (fc != null) {
                fc.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Accepts a file only if its byte size is at most int setting 22 and its pixel count from
     * readImageSize is at most int setting 23 times int setting 24. For example, limits of 640 and
     * 480 allow 307200 pixels, so an 800 by 600 image (480000 pixels) is rejected. Any IOException
     * counts as a rejection.
     */
    private static boolean isAcceptableImage(final String path) {
        FileConnection fc = null;
        InputStream s = null;
        try {
            fc = (FileConnection) Connector.open(path, Connector.READ);
    
            if(fc.fileSize() > Settings.getInt((short) 22)) {
                fc.close();
                return false;
            } 
             
            s = fc.openInputStream();
            // The whole file is read into memory with a single read call before its type and size
            // are parsed.
            byte [] rawData = new byte[(int)fc.fileSize()];
            int dataRead = s.read(rawData);
            ("dataRead: " + dataRead).toString();
            s.close();
            fc.close();
            
            System.gc();    
            // detectImageType sets the static imageType that readImageSize is given on the next
            // line.
            detectImageType(rawData);
            int [] widthAndHeight = readImageSize(rawData, rawData.length, imageType);
            ("File type : " + imageType).toString();
            ("width & height: " + widthAndHeight[0] + "  & " + widthAndHeight[1] +
                    "//  Misc.MAX_SRC_W & Misc.MAX_SRC_H: " +
                    Settings.getInt((short) 23) + " & " +
                    Settings.getInt((short) 24)).toString();

            if(widthAndHeight[0]*widthAndHeight[1] > 
            Settings.getInt((short) 23)*Settings.getInt((short) 24)) {
                return false;
            }

        } catch (final IOException e) {
            e.printStackTrace();
            closeQuietly(s, fc);
            return false;
        }
        return true;
    }    
    
    /**
     * In state 0, every command first saves Settings. Select passes the focused list item's path
     * (state 1) or the shown image path (state 0) to the host. Next, and help in the list, go to
     * host.open, while help in the image view rescans without the rejection alert. Exceptions from
     * any branch are swallowed.
     */
    public final void handleCommand(final Command command, final Item item, final ItemListScreen screen) {
        try {
            if (this.state == 0) {
                Settings.getInstance().save();
            }
            if (command == selectCommand) {
                String fileName = null;
                try {
                    // A missing or non-BaseItem focus throws here, which leaves fileName null.
                    Item bi = (BaseItem) listForm.focusedItem;
                    if (state == 1) {
                        fileName = bi.path;
                    } else if (state == 0) {
                        fileName = currentPath;
                    }
                } catch (final Exception e) {
                }
                final String mime = mimeTypeFor(fileName);
                host.showDialog(fileName, mime);
                return;
            } 
            if (command == ItemListScreen.cmdNext) {
            host.open(null, -1, -1, false);
                Misc.collectGarbage();
            } else if (command == ItemListScreen.cmdHelp) {
                if (state == 1) {
                    host.open(null, -1, -1, false);
                    Misc.collectGarbage();
                } else if (state == 0) {
                    currentPath = null;
                    scanFiles(false);
                }
            } else if (command == openCommand) {
                // Only image paths are opened; any other focused item does nothing.
                final Item bi = (BaseItem) listForm.focusedItem;
                final String path = bi.path;
                if (isImageFile(path)) {
                    openImage(bi.path);
                }
                return;
            }
        } catch (final Exception e) {
        }
    }

    /**
     * Offers commands only for items whose path ends in an image extension: select and open in the
     * list, and select alone in the image view. In the list, each call also inserts a caption item
     * with the file name at position 1.
     */
    public final Command[] getCommands(final Item item, final ItemListScreen screen) {
        if (item != null) {
            final String path = item.path;
            if (isImageFile(path)) {
                if (state == 1) {
                    String caption = path;
                    int slash = caption.lastIndexOf('/');
                    if (slash >= 0) {
                        caption = caption.substring(slash + 1);
                    }
                    listForm.insertItem(1, BaseItem.create(listForm, caption));
                    if (isImageFile(path)) {
                        return new Command[] {selectCommand, openCommand};
                    }
                } else if (state == 0) {
                    return new Command[] {selectCommand};
                }
            }
        }
        return new Command[0];
    }

    public final void onShow(final Item item) {}

    public final Screen getItem() {
        return listForm;
    }

    /**
     * Shows the current listForm again, which is the list or the image view depending on state.
     */
    public final void reset() {
        Screen nextForm = listForm;
        MidletApp.app.setCurrent(nextForm);
    }
    
    /**
     * Does nothing with the open request.
     */
    public final void open(final String title, final int position, final int size, final boolean showEmbedded) {
    }
    
    /**
     * Returns the file's contents as Base64 text, or null when the file exceeds int setting 22
     * bytes. It reads in a loop because one read may return fewer bytes than asked. A negative
     * count stops early and leaves the rest of the buffer zero. Exceptions are printed and
     * rethrown.
     */
    public static String readFileAsBase64(String imagePath) throws Throwable {
        try {
            final FileConnection fc = (FileConnection) Connector.open(imagePath, Connector.READ);
                
            final InputStream s = fc.openInputStream();
            int fileSize = (int)fc.fileSize();
            if(fileSize > Settings.getInt((short) 22)) { 
                s.close();
                fc.close();
                return null;
            }
            byte [] rawData = new byte[(int)fileSize];
            int offset = 0;
            while (offset < fileSize) {
                int count = s.read(rawData, offset, fileSize - offset);
                if (count < 0) break;
                offset += count;
            }
            s.close();
            fc.close();
                
            System.gc();
            String encodedData = Base64.encode(rawData, 0, rawData.length, 8);
            return encodedData;
        } catch (final Exception e) {
            e.printStackTrace();
            System.out.println(e.toString());
            throw e;
        } catch (final Throwable th) {
            th.printStackTrace();
            System.out.println(th.toString());
            throw th;
        }        
    }
    
    /**
     * Saves with imageType forced to .jpg.
     */
    public static String saveImage(String name, byte [] imageData) {
        return saveImageWithFlag(name, imageData, false);
    }
    
    /**
     * With typeDetected false, imageType is reset to .jpg; otherwise the value left by the last
     * detection is used. On a failed write, cached thumbnails totalling at least the data length
     * are deleted where available and the write is retried once. null means both attempts failed.
     */
    public static String saveImageWithFlag(String name, byte [] imageData, boolean typeDetected) {
        String back = null;
        if (!typeDetected) {
            imageType = ".jpg";
        }
        back = writeCacheFile(name, imageData, imageType);
        if (back == null) {
            freeCache(imageData.length);
            back = writeCacheFile(name, imageData, imageType);
        }
        return back;
    }
    
    
    /**
     * Same retry pattern as saveImageWithFlag, but always with the .imt.jpg extension and without
     * touching imageType.
     */
    public static String saveThumbnail(String name, byte [] imageData) {
        String back = null;
        back = writeCacheFile(name, imageData, ".imt.jpg");
        if (back == null) {
            freeCache(imageData.length);
            back = writeCacheFile(name, imageData, ".imt.jpg");
        }
        return back;
    }    
    
    
    /**
     * Deletes thumbnails from IM_0.imt.jpg upward, below cacheCount, until the freed bytes reach
     * leaveAtLeast. For example, with leaveAtLeast 5000 and thumbnails of 3000 and 2500 bytes at
     * IM_0 and IM_1, both are deleted and it stops at 5500. Only .imt.jpg files are removed.
     */
    private static void freeCache(final long leaveAtLeast) {
        
        final String cacheName = "IM";
        long clearedAmount = 0;
        for (int i = 0; i < cacheCount && clearedAmount < leaveAtLeast; ++i) {
            if (cacheExists(cacheName + "_" + i)) {
                clearedAmount += deleteFile(predefinedFolders[0] + cacheName + "_" + i + ".imt.jpg");
            }
        }
    }
    
    /**
     * Returns the first name from IM_1 to IM_1999 that has no .jpg, .gif or .png file in the cache
     * folder, or an empty string if all are taken. cacheCount is left unchanged.
     */
    public static String newCacheName() {
        final String cacheName = "IM";
        for (int i = 1; i < 2000; ++i) {
            if (!fileExists(cacheName + "_" + Integer.toString(i))) {
                return cacheName + "_" + Integer.toString(i);
            }
        }
        return "";
    }    
    
    /**
     * Pre-increments cacheCount before each probe, so with cacheCount 0 the first name tried is
     * IM_1, and the returned number stays in cacheCount. Only thumbnail files are checked, and an
     * empty string comes back once the counter reaches 200000.
     */
    public static String nextCacheName() {
        final String cacheName = "IM";

        while (++cacheCount < 200000) {
            if (!cacheExists(cacheName + "_" + cacheCount)) {
                return cacheName + "_" + cacheCount;
            }
        }
        return "";
    }    
    
    /**
     * Replaces each of the listed characters with '_', then writes data to the cache folder as
     * name plus extension. An existing file is truncated to zero first so no old content remains
     * past the new data. Returns the full file URL, or null if opening, writing or closing fails;
     * a null name also ends in null through the Throwable handler.
     */
    private static String writeCacheFile(String name, final byte [] data, final String extension) {
        FileConnection fileToWrite = null;
        OutputStream outStream = null;
        String saveName = null;

        try {
            name = name.replace(':', '_');
            name = name.replace('\"', '_');
            name = name.replace('*', '_');
            name = name.replace(',', '_');
            name = name.replace('/', '_');
            name = name.replace('\\', '_');
            name = name.replace(';', '_');
            name = name.replace('<', '_');
            name = name.replace('>', '_');
            name = name.replace('?', '_');
            name = name.replace('|', '_');
            saveName = predefinedFolders[0] + name + extension;

            fileToWrite = (FileConnection) Connector.open(saveName);
            if (fileToWrite.exists()) {
                fileToWrite.truncate(0);
                outStream = fileToWrite.openOutputStream();
                outStream.write(data);
            } else {
                fileToWrite.create();
                outStream = fileToWrite.openOutputStream();
                outStream.write(data);
            }
        } catch (IOException e) {
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException ce) {
            }
            closeQuietly(null, fileToWrite);
            return null;
        }  catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
        
        try {
            if (outStream != null) {
                outStream.close();
            }
            if (fileToWrite != null) {
                fileToWrite.close();
            }
        } catch (final IOException e) {
            return null;
        }

        return saveName;
    }

    /**
     * Returns the size of the deleted file, or 0 when it did not exist or any error occurred;
     * freeCache sums these values.
     */
    public static long deleteFile(String filePath) {
        long freeSpace = 0;
        try {
            FileConnection fc = null;
            fc = (FileConnection) Connector.open(filePath);
            if (fc.exists()) {
                freeSpace = fc.fileSize();
                fc.delete();
            }
            fc.close();
        } catch (IOException e) {
        } catch (Throwable th) {
        }
        return freeSpace;        
    }

    /**
     * Reads the first five bytes, exactly what detectImageType inspects, and renames the file to
     * nameNew plus the detected extension. A missing file sets imageType to an empty string and
     * returns false, and any exception also returns false.
     */
    public static boolean renameWithExtension(String name, String nameNew) {
        try {
        FileConnection fc = (FileConnection) Connector.open(name);
        System.out.println("Opening: " + name);
        System.out.println("canRead: " + fc.canRead() + " canWrite:" +fc.canWrite() );
        if (fc.exists()) {
            InputStream inStream = fc.openInputStream();
            byte [] rawData = new byte[5];
            inStream.read(rawData);
            inStream.close();
            detectImageType(rawData);
            ("imageType=" + imageType).toString();
            fc.rename(nameNew + imageType);
            fc.close();
            return true;
        } else {
            imageType = "";
            fc.close();
            return false;
        }
        } catch (IOException e) {
                return false;
        } catch (Throwable th) {
                return false;
        }
    }
    
    /**
     * True if the name exists in the cache folder with any of the three image extensions.
     */
    public static boolean fileExists(String name) {
        if (existsInFolder(name, ".jpg", 0) ||
            existsInFolder(name, ".gif", 0) ||
            existsInFolder(name, ".png", 0)) {
                return true;
            } else {
            return false;
        }
    }
    
    private static boolean cacheExists(String cacheName) {return existsInFolder(cacheName, ".imt.jpg", 0);}
    
    
    /**
     * Any exception, including one from an out-of-range folderIndex, yields false after closing
     * whatever was opened.
     */
    private static boolean existsInFolder(String name, String extension, int folderIndex) {
        FileConnection fc = null;
        
        try {
            fc = (FileConnection) Connector.open(predefinedFolders[folderIndex] + name + extension);
        final boolean exists = fc.exists();
        fc.close();
        if (exists) {return true;} 
        else {return false;} 
        } catch (IOException e){
        }
        catch (Throwable e){}
        closeQuietly(null, fc);
        return false;              
    }    
    

  /**
   * Defaults to .jpg, then checks the three-byte windows starting at offsets 0, 1 and 2 for the
   * signatures that select .gif or .png, and the first match wins. rawData must hold at least five
   * bytes.
   */
  public static void detectImageType(final byte[] rawData) {
    imageType = ".jpg";
    for(int i=0; i+2<5; i++){
      if (((rawData[i] & 0xff)==0x47) &&
          ((rawData[i+1] & 0xff)==0x49) &&
          ((rawData[i+2] & 0xff)==0x46)){
        imageType=".gif";
        return;
      } else if (((rawData[i] & 0xff)==0x50) &&
                 ((rawData[i+1] & 0xff)==0x4e) &&
                 ((rawData[i+2] & 0xff)==0x47))  {
        imageType=".png";
        return;
      }else{}
    }
  }

  /**
   * Returns two values parsed from the header, or zeros when the needed bytes do not lie within
   * bufSize.
   */
  public static int[] readImageSize(byte [] buf, int bufSize, String type){
    int []size = new int[2];
    size[0]=0; size[1]=0;
    if (type.equals(".jpg")){
      int i=0;
      // looking for C0 marker
      while (i+1 < bufSize) {
        if (((buf[i] & 0xff)==0xff)&&((buf[i+1] & 0xff)==0xc0)){
          break;
        }
        i++;
      }
      // The two 16-bit big-endian values start five bytes after the marker. For example, a marker
      // at offset 100 yields bytes 105-106 and 107-108, and i ends at 109.
      if (i+8 < bufSize){
        i += 5;
        size[0] = (buf[i++]&0xff);
        size[0] <<=8;
        size[0] |= (buf[i++]&0xff);
        size[1] = (buf[i++]&0xff);
        size[1] <<= 8;
        size[1] |= (buf[i++]&0xff);
      }
      // looking for the next C0 marker
      if (i+1 < bufSize){
        while (i+1 < bufSize) {
          if (((buf[i] & 0xff)==0xff)&&((buf[i+1] & 0xff)==0xc0)){
            break;
          } 
          i++;
        }
        if (i+8 < bufSize){
          i += 5;
          size[0] = (buf[i++]&0xff);
          size[0] <<=8;
          size[0] |= (buf[i++]&0xff);
          size[1] = (buf[i++]&0xff);
          size[1] <<= 8;
          size[1] |= (buf[i++]&0xff);
        }
      }
    } else if (type.equals(".png")){
      int i=0;
      // looking for IHDR marker
      while (i+3 < bufSize) {
        if (((buf[i] & 0xff)==0x49) &&
            ((buf[i+1] & 0xff)==0x48) &&
            ((buf[i+2] & 0xff)==0x44) &&
            ((buf[i+3] & 0xff)==0x52))
          break;
        i++;
      }
      // Needs 12 bytes from the tag: 4 for the tag itself and two 32-bit big-endian values after
      // it. For example, a tag at offset 12 gives bytes 16-19 and 20-23.
      if (i+11 < bufSize){
        i += 4;
        size[0] = (buf[i++]&0xff);
        size[0] <<=8;
        size[0] |= (buf[i++]&0xff);
        size[0] <<=8;
        size[0] |= (buf[i++]&0xff);
        size[0] <<=8;
        size[0] |= (buf[i++]&0xff);
        size[1] = (buf[i++]&0xff);
        size[1] <<=8;
        size[1] |= (buf[i++]&0xff);
        size[1] <<=8;
        size[1] |= (buf[i++]&0xff);
        size[1] <<=8;
        size[1] |= (buf[i++]&0xff);

      }
    } else { // .gif
      // Two 16-bit little-endian values at offsets 6-7 and 8-9, low byte first, so bytes 0x40 0x01
      // give 320. At least ten bytes are required.
      int i = 4;
      if ((i+5) < bufSize) {
        size[0] = buf[i+3]&0xff;
        size[0] <<=8;
        size[0] |= (buf[i+2]&0xff);
        size[1] = buf[i+5]&0xff;
        size[1] <<=8;
        size[1] |= (buf[i+4]&0xff);
       }
    }
    return size;
  }    
  
  /**
   * Chooses by suffix only. Anything not ending in lower-case png or gif, including an upper-case
   * PNG or GIF suffix, is reported as image/jpeg.
   */
  private static String mimeTypeFor(String fileName) {
    if (fileName.endsWith("png")) {
        return "image/png";
    } else if (fileName.endsWith("gif")) {
        return "image/gif";        
    } else {
        return "image/jpeg";
    }
}

    /**
     * Never reports the gallery as finished.
     */
    public final boolean isFinished() {
        return false;
    }
}
