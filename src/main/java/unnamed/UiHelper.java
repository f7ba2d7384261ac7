/*
 * Builds small MIDP UI pieces: fonts, square-cropped images, a label image under an optional icon,
 * word-wrapped text lines and unique contact names, plus a key-code to action mapper. Wrapping and
 * trimming share four prefix strings that are loaded lazily from Strings. addLine loads all four,
 * while the trim methods load only prefixA and prefixB, so they work without addLine having run
 * first. wrapText splits text with nextWord, measures each candidate line with the given font and
 * passes every finished line to addLine.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper {
   public static final int[] buttonSizes = new int[]{22, 22, 22, 22, 22};
   /**
    * Created once at class load with the same system, plain, medium font that createDefaultFont
    * asks for on each call.
    */
   public static final Font defaultFont = createDefaultFont();
   /**
    * Loaded on first use from Strings. addLine compares only their first characters, while the
    * trim methods match whole prefixes with startsWith.
    */
   private static String prefixA = null;
   private static String prefixB = null;
   private static String prefixC = null;
   private static String prefixD = null;

   /**
    * Returns null for null, and the same image when it is square or taller than wide. Otherwise it
    * returns a new height-by-height image cut from the right edge: a 40x30 image gives an x offset
    * of 40-30=10 and keeps columns 10 to 39.
    */
   public static final Image cropToSquare(Image image) {
      if(image == null) {
         return null;
      } else {
         int width = image.getWidth();
         int height = image.getHeight();
         if(width == height) {
            return image;
         } else {
            return width - height < 0?image:Image.createImage(image, width - height, 0, height, height, 0);
         }
      }
   }

   /**
    * IM.screenWidth is only a starting width, because createIconLabel replaces it with the icon's
    * width whenever icon 768 loads.
    */
   public static final Image createTextImage(String text) {
      Image image = createLabelImage(text, IM.screenWidth);
      return image;
   }

   public static Font createDefaultFont() {
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

   public static Font createBoldFont() {
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

    /**
     * Asks for SIZE_LARGE, while the other font factories here all ask for the plain medium system
     * font.
     */
    public static Font createSmallFont() {
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   }

   public static Font createMediumFont() {
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

   public static Font createLargeFont() {
          return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   }

   public static final Image createLabelImage(String text, int width) {
      Image image = createIconLabel(text, width, true);
      return image;
   }

   /**
    * Draws the icon, if any, at the top-left. Below it fills a band one font height plus 4 pixels
    * tall and centers the text horizontally 2 pixels below the band's top. When the icon loads,
    * its width replaces the given width, so the text is centered within the icon's width. With no
    * icon, the image is just the band.
    */
   public static final Image createIconLabel(String text, int width, boolean withIcon) {
      Image icon = null;
      Font font = createDefaultFont();
      if(withIcon) {
         icon = Config.loadIcon((short)768);
      }

      int iconHeight = 0;
      int labelHeight = font.getHeight() + 4;
      if(icon != null) {
         iconHeight = icon.getHeight();
         width = icon.getWidth();
      }

      Image canvasImage = null;
      // Image.createImage(width, height) throws IllegalArgumentException when either size is zero
      // or negative, so callers must pass a positive width whenever no icon loads.
      canvasImage = Image.createImage(width, iconHeight + labelHeight);
      Graphics graphics = canvasImage.getGraphics();
      if(icon != null) {
         // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the icon's top-left corner sits at (0,
         // 0).
         graphics.drawImage(icon, 0, 0, 20);
      }

      graphics.setColor(14737632);
      graphics.fillRect(0, iconHeight, width, labelHeight);
      graphics.setColor(128);
      int textWidth = font.stringWidth(text);
      graphics.setFont(font);
      // (width - textWidth) / 2 centers the text: a 100-pixel band with 60-pixel text starts at x
      // 20. Text wider than the band gets a negative x, and the image edges cut off its ends.
      graphics.drawString(text, (width - textWidth) / 2, iconHeight + 2, 20);
      // Copies the mutable drawing surface into an immutable image, which can no longer be drawn
      // on.
      Image result = Image.createImage(canvasImage);
      return result;
   }

   /**
    * The first line in the vector and empty lines are always appended unchanged. Any other line
    * whose first character equals the first character of one of the four prefixes gets a leading
    * space.
    */
   public static void addLine(Vector lines, String line) {
      // Both pairs are filled on first use. Each loaded string must be non-empty, or charAt(0)
      // below throws.
      if(prefixA == null) {
         prefixA = Strings.getString(105);
         prefixB = Strings.getString(103);
      }

      if(prefixC == null) {
         prefixC = Strings.getString(106);
         prefixD = Strings.getString(104);
      }

      // A continuation line that starts with a prefix character is indented
      if(lines.size() > 0 && line.length() > 0) {
         char first = line.charAt(0);
         if(first == prefixA.charAt(0) || first == prefixB.charAt(0) || first == prefixC.charAt(0) || first == prefixD.charAt(0)) {
            line = " " + line;
         }
      }

      lines.addElement(line);
   }

   public static void trimArrayToWidth(String[] lines, int maxLength) {
      if(lines != null) {
         if(maxLength < 0) {
            String[] empty = new String[0];
         } else {
            int total = 0;
            boolean exceeded = false;

            int index;
            for(index = lines.length - 1; index >= 0; --index) {
               if(!exceeded) {
                  if(lines[index] == null) {
                     break;
                  }

                  total += lines[index].length();
                  if(total > maxLength) {
                     exceeded = true;
                     break;
                  }
               }
            }

            boolean found = false;
            if(exceeded) {
               index = index + 1;
               if(prefixA == null) {
                  prefixA = Strings.getString(105);
                  prefixB = Strings.getString(103);
               }

               // A break leaves index on the matching line. Running off the end leaves it at
               // lines.length, so the clearing loop below then nulls every entry.
               for(found = false; index < lines.length && !found; ++index) {
                  if(lines[index].startsWith(prefixB) || lines[index].startsWith(prefixA)) {
                     found = true;
                     break;
                  }
               }

               for(index = index - 1; index >= 0; --index) {
                  lines[index] = null;
               }
            }

         }
      }
   }

   /**
    * Works like trimArrayToWidth, but a negative maxLength empties the vector, and leading lines
    * are removed instead of nulled. Removal runs from the highest index down, so the indexes still
    * to be removed don't shift while the loop runs.
    */
   public static void trimVectorToWidth(Vector lines, int maxLength) {
      if(lines != null) {
         if(maxLength < 0) {
            lines.removeAllElements();
         } else {
            int total = 0;
            boolean exceeded = false;

            int index;
            for(index = lines.size() - 1; index >= 0; --index) {
               if(!exceeded) {
                  // Every element must be a non-null String, or the cast or length() throws.
                  total += ((String)lines.elementAt(index)).length();
                  if(total > maxLength) {
                     exceeded = true;
                     break;
                  }
               }
            }

            boolean found = false;
            if(exceeded) {
               if(prefixA == null) {
                  prefixA = Strings.getString(105);
                  prefixB = Strings.getString(103);
               }

               for(index = index + 1; index < lines.size() && !found; ++index) {
                  if(((String)lines.elementAt(index)).startsWith(prefixB) || ((String)lines.elementAt(index)).startsWith(prefixA)) {
                     found = true;
                     break;
                  }
               }

               for(index = index - 1; index >= 0; --index) {
                  lines.removeElementAt(index);
               }
            }

         }
      }
   }

   /**
    * Sums the lengths of all String elements, the same measure the trim methods compare against
    * maxLength. A null vector counts as 0.
    */
   public static int totalLength(Vector lines) {
      if(lines == null) {
         return 0;
      } else {
         int total = 0;

         for(int i = 0; i < lines.size(); ++i) {
            total += ((String)lines.elementAt(i)).length();
         }

         return total;
      }
   }

   /**
    * Keeps the part of Config.getUserPart's result after the first character 47 ('/') and cuts it
    * to 28 characters. It then tries the suffixes _1 through _49 and returns the first candidate
    * that is not yet a key in ContactListScreen.contacts, so a result is at most 31 characters.
    * Example: "alice" gives "alice_1", or "alice_2" if that key exists. If all 49 are taken, the
    * trimmed name comes back without a suffix.
    */
   public static String makeUniqueName(String address) {
      address = Config.getUserPart(address);
      int slash = address.indexOf(47);
      if(slash != -1) {
         address = address.substring(slash + 1);
      }

      if(address.length() > 28) {
         address = address.substring(0, 28);
      }

      for(int i = 1; i < 50; ++i) {
         String candidate = address + "_" + Integer.toString(i);
         if(!ContactListScreen.contacts.containsKey(candidate)) {
            return candidate;
         }
      }

      return address;
   }

   public static int mapKeyCode(Canvas canvas, int keyCode) {
          int action = canvas.getGameAction(keyCode);
          // getGameAction returns 0 when a key has no game action. Only then are the raw codes -7,
          // -6 and -5 mapped to 998, 999 and 997, values that callers compare against.
          if (action == 0) {
              switch (keyCode) {
                  case -7:
                      action = 998;
                      break;
                  case -6:
                      action = 999;
                      break;
                  case -5:
                      action = 997;
                      break;
              }
          }
          if (action == 0) {
              switch (keyCode) {
                  case -7:
                      action = 998;
                      break;
                  case -6:
                      action = 999;
                      break;
              }
          }
          return action;
      }

      /**
       * Packs words greedily into lines no wider than width pixels. Each word is added to the
       * candidate after one space; if the candidate still fits, it becomes the current line and
       * the next word is read. Otherwise the current line is emitted and the same word is tried
       * again on an empty candidate. Returns null, not an empty array, when no line is produced,
       * for example for an empty text.
       */
      public static String[] wrapText(String text, Font font, int width) {
      Vector lines = new Vector();
      String line = null;
      int start = 0;
      StringBuffer word = new StringBuffer();
      int next = nextWord(text, word, start);
      StringBuffer candidate = new StringBuffer();
      String candidateText = null;

      while(word.length() > 0) {
         if(candidate.length() > 0) {
            candidate.append(' ');
         }

         candidate.append(word);
         candidateText = candidate.toString();
         if(font.stringWidth(candidateText) <= width) {
            line = candidateText;
            word.setLength(0);
            next = nextWord(text, word, next);
         } else if(line != null && line.length() > 0) {
            addLine(lines, line.trim());
            line = null;
            candidate.delete(0, candidate.length());
         } else {
            // A single word wider than the line is cut to the longest part that fits
            boolean tooWide = true;
            int length = word.length();

            String part = null;
            while(tooWide) {
               // Shortens the word by one character per pass until the prefix fits. After the
               // fitting part is emitted, the rest is tried again: if only "abc" of "abcdef" fits,
               // "abc" becomes a line and "def" is tried next.
               part = word.toString().substring(0, --length);
               if(font.stringWidth(part) <= width) {
                  tooWide = false;
               }
            }

            addLine(lines, part);
            word.delete(0, length);
            candidate.setLength(0);
         }
      }

      // The last fitting candidate is still pending when the loop ends, so it is flushed here.
      if(candidateText != null && candidateText.length() > 0) {
         addLine(lines, candidateText);
      }

      String[] result = null;
      if(lines.size() > 0) {
         result = new String[lines.size()];
         lines.copyInto(result);
      }

      return result;
   }

   /**
    * Skips any run of spaces at start, appends the text up to the next space to word, and returns
    * the index after that space. It returns -1 once the word reaches the end of text, and -1 as
    * start leaves word empty, which ends wrapText's loop. Example: for "hi  there", start 0
    * appends "hi" and returns 3. Start 3 then skips to 4, appends "there" and returns -1.
    */
   private static int nextWord(String text, StringBuffer word, int start) {
      int space = text.indexOf(' ', start);
      if(start == -1) {
         return -1;
      } else {
         while(space == start) {
            ++start;
            space = text.indexOf(' ', start);
         }

         if(space > -1) {
            word.append(text.substring(start, space));
            return space + 1;
         } else {
            word.append(text.substring(start));
            return -1;
         }
      }
   }
}
