package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The ImageCarousel class is a carousel UI component for navigating between items in a list.
 */
public final class ImageCarousel extends Item {
  
  /**
   * Controls digital image source objects.
   */
  private Image[] images = null;
  
  /**
   * Controls image captions for displayed images.
   */
  private String[] captions = null;
  
  /**
   * Image descriptions.
   */
  private String[] descriptions = null;

  private String[] entryIds = null;
  private boolean[] flagged = null;
  private int[] imageKinds = null;
  
  /**
   * Number of images contained in the carousel (constant).
   */
  private int count;
  
  /**
   * Custom carousel header text. 
   */
  private String headerText;
  
  /**
   * Title text drawn when no header image is available. 
   */
  private String emptyText;
  
  /**
   * Color scheme for image areas that have focus.
   */
  private int highlightColor;
  
  /**
   * Displays color scheme for unfocused display items. 
   */
  private int backColor;
  
  /**
   * Image bounding box width.
   */
  private int borderWidth;
  
  /**
   * The index of the current image [0, N). Set to -1 when the list is empty.
   */
  public int selectedIndex = -1;
  
  /**
   * Default image size setup for the carousel (aesthetic parameter).
   */
  public int itemWidth, itemHeight;
  
  public int offsetX, lastIndex, slotWidth, startX, slotSpacing;
  
  /**
   * Font for carousel text. 
   */
  private Font font;
  
  /**
   * Header graphics for the carousel.
   */
  private Image headerImage;
  
  /**
   * Interaction mode: 0 while selecting an image, 1 while the description has focus.
   */
  public int mode = 0;
  
  /**
   * Constructs an object of ImageCarousel type. 
   * 
   * @param home
   *  Screen that owns this carousel.
   * 
   * @param mfont
   *  Font the carousel should use to paint text.
   */
  public ImageCarousel(ItemListScreen home, Font mfont, int dColor, int aColor, int mWidth) {

    owner = home;
    focusable = true;

    font = mfont;
    highlightColor = dColor;
    backColor = aColor;
    borderWidth = mWidth;
    
    entryIds = Settings.getEntryIds();
    
    count = entryIds.length;

    images = new Image[count];
    captions = new String[count];
    descriptions = new String[count];
    flagged = new boolean[count];
    imageKinds = new int[count];
    
    if (Settings.getEntryIds().length > 0) {

      selectedIndex = Settings.indexOfEntry(Settings.getSettingString((short) 0), entryIds);
      
      if (selectedIndex == -1) {
        selectedIndex = 0;
        Settings.setSettingString((short) 0, entryIds[selectedIndex]);
      }
      
      for (int i = 0; i < count; i++) {
        int id = Settings.getEntryNumber(entryIds[i]);
        if (Settings.isAnimatedEntry(Settings.entryPaths[id])) {
          images[i] = Misc.getIcon(8001, Settings.entryPaths[id]);
        }
        else {
          images[i] = Misc.getIcon(8000, Settings.entryPaths[id]);
        }
        if (Settings.isFlaggedEntry(Settings.entryPaths[id])) {
          flagged[i] = true;
        }
        imageKinds[i] = 8001;
        Localizer.applyProfile(Settings.entryPaths[id], "im", (id + 1), id);
        captions[i] = Localizer.getString(1098);
        descriptions[i] = Localizer.getString(1171);
      }
          
      Localizer.applyProfile(Settings.getSettingString((short) 0), "im", Settings.getSettingInt((short) 106) + 1, Settings.getSettingInt((short) 106)); 

    }
    
    headerText = Localizer.getString(104); // image carousel header text
    emptyText = Localizer.getString(102); // title text used without a header image
    
    if (Settings.getEntryIds().length == 0) { // no applicable entries found
      headerText = ""; // no header text for cleared state
      this.itemWidth = 1; // initialize the model to clear the image area of any icons
      this.itemHeight = 1;
    }
    else {
      this.itemWidth = images[0].getWidth(); // image width (pixels)
      this.itemHeight = images[0].getHeight(); // image height (pixels)
    }
    
    headerImage = Misc.getIcon(8);
    
    visible = true;
    
    //
    // Setup definitions
    // 

    setMinWidth(250);
    
  }

  public final void updateItem(String path) {
    
    if (Settings.getEntryIds().length == 0) return;

    int kind = 8000;
    
    if (Settings.isAnimatedEntry(path)) {
      kind = 8001;
    }
    
    int id = Settings.indexOfEntry(path, entryIds);

    flagged[id] = Settings.isFlaggedEntry(path);
    images[id] = Misc.getIcon(kind, path);
  
  }
  
  /** 
   * Paint method of the ImageCarousel class. Draws images and their captions or whatever is the current resource set.
   */
  public final void paint(Graphics g, boolean isHighlighted, boolean isPressed) {

    g.setColor(backColor);
    g.setFont(font);
    int fontHeight = font.getHeight();
    
    int w = g.getClipWidth();
    int h = owner.getPaddedHeight();
    int halfWidth = w / 2;
    
    // Paint the header text
    
    if (headerImage != null) {
      g.drawImage(headerImage, w / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }
    else {
      int y = h / 8;
      g.drawString(emptyText, halfWidth, y, Graphics.HCENTER | Graphics.TOP);
      int x = w / 10;
      int u = h / 2 - itemHeight / 2;
      int htemp = (u - fontHeight * 5 / 4 - y) / 2; // Vertical offset.
      g.fillRect(x, y + htemp, w - x * 2, 2);
    }
    
    // General setup

    int imageHeight = h / 2 - itemHeight / 2;
    int descriptionHeight = imageHeight + itemHeight + fontHeight * 4 / 5; 
    int halfFontHeight = imageHeight - fontHeight * 5 / 4;
    lastIndex = count - 1;

    offsetX = g.getClipWidth() - (count * itemWidth);
    slotWidth = offsetX / (lastIndex + 3);
    startX = 3 * slotWidth / 2;
    startX += (offsetX - (lastIndex + 3) * slotWidth) / 2;
    slotSpacing = slotWidth;
    
    // Draw header

    g.drawString(headerText, halfWidth, halfFontHeight, Graphics.BOTTOM | Graphics.HCENTER);   
    
    // Paint the carousel
    
    Font sysFont = g.getFont();
    font = Misc.getSmallProportionalFont();
    g.setFont(font);
    
    if (count == 0) { // empty resource list - means there are no resources
      g.drawString(Localizer.getString(220), 
          halfWidth, g.getClipHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }
    
    for (int i = 0; i < count; i++) {

      int startPoint = startX + i * (itemWidth + slotSpacing);

      g.drawImage(images[i], startPoint, imageHeight,
          Graphics.LEFT | Graphics.TOP);

      if (selectedIndex == i) { // active image
        
        g.drawString(captions[i], halfWidth, descriptionHeight,
            Graphics.HCENTER | Graphics.TOP);
        
        // Draw selection frame (from among several frames)
        
        if (mode == 0) {
          g.setColor(highlightColor);
          if (isHighlighted) {
            drawFrame(g, startPoint, imageHeight, itemWidth, itemHeight,
                borderWidth);
          }
        }

      }

    }
    
    // Render image descriptions if applicable
    
    if (count > 0 && Settings.isEnabled((short) 200, Settings.entryPaths[getSelectedId()])) {
      
      String description = descriptions[selectedIndex];
      Font smallb = Misc.getSmallProportionalFontB();
      Font boldDescFont = Font.getFont(smallb.getFace(),
          smallb.getStyle() | Font.STYLE_UNDERLINED, smallb.getSize());
      g.setFont(boldDescFont);

      int descriptionColor = ItemListScreen.colorUnused;
      
      int descriptionWidth = boldDescFont.stringWidth(description);
      int descriptionFontHeight = boldDescFont.getHeight();
      int descriptionStart = (w - descriptionWidth) / 2;
      int descriptionPadding = h * 3 / 4;

      if (isHighlighted && mode == 1) {
        g.setColor(ItemListScreen.colorLight);
        g.fillRect(descriptionStart, descriptionPadding, descriptionWidth, descriptionFontHeight);
        descriptionColor = ItemListScreen.colorWhite;
      }

      g.setColor(descriptionColor);
      g.drawString(description, descriptionStart, descriptionPadding, Graphics.TOP | Graphics.LEFT);  
      
    }
    
    //
    // Reset
    //
    
    font = sysFont;
    g.setFont(font);
    
  }
 
  private static void drawFrame(Graphics g, int x, int y, int width, int height, int thickness) {
    for (int n = 1; n <= thickness; n++) {
      g.drawRect(x - n, y - n, width + 2 * n - 1, height + 2 * n - 1);
    }
  }
  
  public final void toggleFlagged(boolean animate) {
    for (int i = 0; i < count; i++) {
      if (flagged[i]) {
        if (imageKinds[i] == 8001) {
          imageKinds[i] = 8002;
          images[i] = Misc.getIcon(8002, entryIds[i]);
        }
        else {
          imageKinds[i] = 8001;
          images[i] = Misc.getIcon(8001, entryIds[i]);
        }
        owner.refreshItems();
      }
    }
  }

  public final int getMinScroll() {
    return -1;
  }

  public final int getMaxScroll() {
    return -1;
  }
  
  public final int getItemHeight() {
    return itemHeight;
  }

  public final int getContentHeight() {
    return itemHeight;
  }
  
  /**
   * Handles user input events from the keypad for this item.
   * 
   * @return <code>true</code> if the command was handled successfully
   */
  public final boolean handleKey(int keyCode) {
    
    if (Settings.getEntryIds().length == 0) return false;
    
    if (mode == 1) {
      switch (keyCode) {
        case -1: {
          mode = 0;
          break;
        }
        default: {
          return false;
        }
      }
    }
    else if (mode == 0) {
      switch (keyCode) {
        case -4: { // next image
          selectedIndex += 1;
          selectedIndex = selectedIndex >= count ? 0 : selectedIndex;
          break;
        }
        case -3: { // previous image
          selectedIndex -= 1;
          selectedIndex = selectedIndex >= 0 ? selectedIndex : count - 1;
          break;
        }
        case -2: { // focus the description
          if (Settings.isEnabled((short) 200, Settings.entryPaths[getSelectedId()])) {
            mode = 1;
          }
          break;
        }
        default: {
          return false;
        }
      }
    }
    owner.refreshItems();
    return true;
    
  }
  
  /**
   * Retrieves the icon ID for the current entry or directory.
   * 
   * @return item ID
   */
  public final int getSelectedId() {
    int entryNumber = -1;
    if (Settings.getEntryIds().length == 0) return entryNumber;
    entryNumber = Settings.getEntryNumber(entryIds[selectedIndex]);
    return entryNumber;
  }
  
}
