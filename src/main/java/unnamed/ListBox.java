/*
 * Draws a drop-down choice field: a collapsed box shows the selected entry with an optional arrow
 * image, and when opened, paintItems draws a pop-up list above or below the box, with a scrollbar
 * when not every row fits. invalidate switches between closed and open. On opening it works out
 * the free room above and below, how many rows show and which row comes first. moveUp and moveDown
 * move a highlight that becomes selectedIndex only when invalidate closes the list. setPosition
 * must run before opening, since the room check and the pop-up placement read posX and posY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListBox extends ScreenItem {
    /**
     * Committed choice read by paintContent and the getters; it changes only through
     * setSelectedIndex, setItems (reset to 0) or closing the list.
     */
    private int selectedIndex = 0;
    /**
     * Localized text for each entry, at the same index as its raw value in rawItems.
     */
    private String[] items;
    /**
     * Copies of items shortened with "..." to fit beside the arrow. updateLayout fills them only
     * while an arrow image is set, and paintItems uses them for rows that are not highlighted.
     */
    private String[] displayItems;
    public boolean expanded;
    /**
     * Row under the cursor while the list is open. It starts from selectedIndex and moveUp and
     * moveDown keep it inside the items array.
     */
    private int highlightIndex;
    private String[] rawItems;
    /**
     * Box position given by setPosition. invalidate measures free room from posY and paintItems
     * places the pop-up relative to it.
     */
    private int posY;
    private int posX;
    /**
     * Must be true for the highlighted row to get the highlight colour and the sideways scrolling
     * in paintItems.
     */
    private boolean highlightShown = true;
    /**
     * Shared by every ListBox; while it is null no arrow is drawn and updateLayout builds no
     * shortened texts.
     */
    private static Image arrowImage;
    private boolean[] enabledItems;
    /**
     * Extra height added to the font height for the box and for each pop-up row.
     */
    private static int padding = 4;
    /**
     * Half of the extra height the bordered box gets beyond the font height; paintContent doubles
     * it with margin << 1.
     */
    private static byte margin = (byte) ItemListScreen.MAX_VISIBLE;
    private int textLineHeight;
    /**
     * Right edge of the box, computed in paintContent and used to right-align text when mirrored.
     */
    private int contentLeft;
    /**
     * Count of leading characters cut from the highlighted over-long item; it grows by 3 per paint
     * and wraps to 0.
     */
    private int scrollOffsetX = 0;
    /**
     * The over-long item that is scrolling now, compared by reference so the scroll restarts when
     * the highlight reaches a different item.
     */
    private String lastLongItem;
    /**
     * Index of the first pop-up row drawn; invalidate, moveUp and moveDown keep the highlight
     * between it and firstVisible + visibleCount - 1.
     */
    private int firstVisible = 0;
    private int visibleCount;
    /**
     * Pixels between the box and the header above and the footer below. spaceAbove is set to -1
     * when every row fits below, so the list opens downward.
     */
    private int spaceAbove;
    private int spaceBelow;
    private int rowHeight;
    /**
     * True when the list fits neither above nor below, so visibleCount is limited and rows scroll.
     */
    private boolean scrollable3 = false;
            
    /**
     * Scrollbar geometry, recomputed in each paintItems call that draws a bar.
     */
    private int scrollbarTop = 0;
    private int totalItems = 0;
    private int thumbHeight = 0;
    private int thumbOffset = 0;
    private int listHeight = 0;

    /**
     * Crea una ListBox con un texto de etiqueta opcional (puede ser un ID o texto directo).
     */
    public ListBox(String text) {
        super(7);
        // The argument is first tried as a string id. textKey keeps the result so resolveText can
        // read the label again, while -1 means the text is shown as given.
        this.textKey = MiscUtil.lookupStringId(text);
        if (this.textKey != -1) {
            this.text = AppContext.resources.getLocalizedText(this.textKey);
        } else {
            this.text = text;
        }
        this.font = AppConstants2.plainSmallFont;
    }
 
    /**
     * Height is font height + padding, plus one font height for a label, plus 4 below; for example
     * a 12-pixel font with a label gives 12 + 4 + 12 + 4 = 32. items must already be set, because
     * its length is read here.
     */
    public final void updateLayout() {
        super.height = font.getHeight() + padding;
        
        if (text != null) {
            super.height += font.getHeight();
            textLineHeight = font.getHeight();
        }
        
        boolean isSubItem = super.hasSidebar;
        
        // El ancho es el ancho de la pantalla menos el espaciado menos un offset
        width = ChatForm.screenWidth - ChatForm.itemSpacing - 6;
 
        // Inicialización defensiva
        if (this.displayItems == null || this.displayItems.length != this.items.length) {
            // Reallocated only when the item count changes, so entries from an earlier list of the
            // same length stay until they are overwritten below.
            this.displayItems = new String[this.items.length];
        }
 
        int maxWidth;
        if (arrowImage != null) {
            // Room left of the arrow; any item wider than this is shortened.
            maxWidth = width - arrowImage.getWidth();
           
            
            for (int i = 0; i < this.items.length; i++) {
                String item = this.items[i];
                
                // Ajustar el texto si es más ancho que el contenedor
                if (item != null && this.font.stringWidth(item) > maxWidth) {
                	// Characters are dropped from the end one at a time until the text fits, then
                	// three more go and "..." is appended. An item that fits after losing 2
                	// characters ends up 5 characters shorter plus the ellipsis.
                	String truncatedItem = item;
                    while (this.font.stringWidth(truncatedItem) > maxWidth) {
                    	truncatedItem = truncatedItem.substring(0, truncatedItem.length() - 1);
                    }
                    item = new StringBuffer().append(truncatedItem.substring(0, truncatedItem.length() - 3)).append("...").toString();
                }
                
                this.displayItems[i] = item;
            }
        }
        
        super.height += 4;
    }
 
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
 
    /**
     * Paints the closed box: an optional bold label, a filled and outlined box of height font
     * height + 2 × margin, the selected text clipped to the area beside the arrow, and the arrow
     * in its own outlined area at the right edge, or at the left edge when mirrored.
     */
    public final void paintContent(Graphics graphics, int drawX, int drawY) {
        contentLeft = 0;
        // The box is inset 3 pixels, and contentLeft then holds its right edge for right-aligned
        // drawing.
        drawX += 3;
        
        // Aplicando clipping al componente
        graphics.setClip(drawX, drawY, width, super.height);
       
        contentLeft = drawX + width;
        
        if (text != null) {
            String str1 = text;
            int yPos = drawY + textLineHeight;
            
            int drawStartX;
            if (AppContext.mirrored) {
                drawStartX = contentLeft - 3;
            } else {
                drawStartX = drawX + 3;
            }
            
            drawText(yPos, drawStartX, graphics, str1, AppConstants2.boldSmallFont, 0);
            drawY += textLineHeight;
        }
        
        // When isChecked() holds, the fill and outline use owner colours 10 and 20 and get a
        // second outline one pixel off; otherwise they use colour 5 and black.
        if (isChecked()) {
            graphics.setColor(((ChatForm) owner).colors[10]);
        } else {
            graphics.setColor(((ChatForm) owner).colors[5]);
        }
        
        graphics.fillRect(drawX + 1, drawY + 1, width - 2 - 3, font.getHeight() + (margin << 1) - 2);
        
        if (isChecked()) {
            graphics.setColor(((ChatForm) owner).colors[20]);
        } else {
            graphics.setColor(0);
        }
        
        graphics.drawRect(drawX, drawY, width - 3, font.getHeight() + (margin << 1));
       
        if (isChecked()) {
            graphics.drawRect(drawX + 1, drawY - 1, width - 3, font.getHeight() + (margin << 1) + 2);
        }
        
        graphics.setFont(font);
        
        // Boxes of type 14 draw only the frame and arrow, with no selected text.
        if (super.type != 14) {
            graphics.setColor(((ChatForm) owner).colors[6]);
            
            int textAreaWidth = width;
            
            if (arrowImage != null) {
                textAreaWidth -= arrowImage.getWidth();
            }
            
            graphics.setClip(drawX + 4, drawY + (padding >> 1), textAreaWidth, super.height);
           
            // selectedIndex must be a valid index into items here.
            String selectedText = items[selectedIndex];
            
            if (AppContext.mirrored) {
                // Dibujo espejado
                int xPos = contentLeft - 4 - 3;
                // The bottom of the text sits font height + half the padding below the box top;
                // with a 12-pixel font that is 12 + 2 = 14.
                int yPos = drawY + (font.getHeight() + (padding >> 1));
                graphics.drawString(selectedText, xPos, yPos, Graphics.BOTTOM|Graphics.RIGHT);
            } else {
                // Dibujo normal (LTR)
                int xPos = drawX + 4;
                int yPos = drawY + (font.getHeight() + (padding >> 1));
                graphics.drawString(selectedText, xPos, yPos, Graphics.BOTTOM|Graphics.LEFT);
            }
        }
        
        graphics.setColor(((ChatForm) owner).colors[0]);
       
        int arrowX;
        
        // Posición de la flecha
        if (AppContext.mirrored) {
            arrowX = drawX;
        } else {
            // The arrow area is two arrow widths wide and flush with the right edge; when mirrored
            // it starts at the box's left edge.
            arrowX = arrowImage != null ? drawX + width - 2 * arrowImage.getWidth() : drawX;
        }
       
        // The clip is widened again to the whole box, since the text clip left out the arrow area.
        graphics.setClip(drawX, drawY, width, super.height);
        
        if (arrowImage != null) {
            // Fondo de la flecha
            graphics.fillRect(arrowX, drawY + 1, 2 * arrowImage.getWidth(), font.getHeight() + (margin << 1) - 2);
            
            // Dibuja la imagen de la flecha
            if (AppContext.mirrored) {
                // The image centre falls one arrow width in from the edge, which is the middle of
                // the two-width arrow area, and halfway down font height + padding.
                graphics.drawImage(arrowImage, drawX + arrowImage.getWidth(), drawY + (font.getHeight() + padding) / 2, Graphics.HCENTER|Graphics.VCENTER);
            } else {
                graphics.drawImage(arrowImage, drawX + width - arrowImage.getWidth(), drawY + (font.getHeight() + padding) / 2, Graphics.HCENTER|Graphics.VCENTER);
            }
            
            int rectX;
            
            // Rectángulo de la caja de la flecha
            if (AppContext.mirrored) {
                rectX = drawX;
            } else {
                rectX = drawX + width - 2 * arrowImage.getWidth();
            }
            
            graphics.setColor(0);
            graphics.drawRect(rectX, drawY, 2 * arrowImage.getWidth() - 1, font.getHeight() + (margin << 1));
        }
    }
 
    /**
     * Paints the open list. Rows start just below the box; when there is more room above, they
     * instead end at the box, with startY = posY - rows × rowHeight moved down by the label
     * height. For example posY 200, rowHeight 16 and 5 rows with no scrolling give startY 120.
     * Only rows firstVisible to firstVisible + visibleCount - 1 are drawn.
     */
    final void paintItems(Graphics graphics) {
        int drawX = posX + 3;
        int startY = posY + super.height; // Coordenada Y de inicio
        
        if (spaceAbove > spaceBelow) {
            // Si hay más espacio arriba, ajustar el inicio
            if (scrollable3) {
                startY = posY - visibleCount * rowHeight;
            } else {
                startY = posY - items.length * rowHeight;
            }
            
            if (text != null) {
                startY += textLineHeight;
            }
        }
        
        // Aplicar clipping
        graphics.setClip(drawX, startY, width, items.length * rowHeight + 1);
       
        graphics.setFont(font);
        
        for (int i = firstVisible; i < items.length && i < firstVisible + visibleCount; i++) {
            String labelToDraw = items[i];
            
            if (highlightIndex == i && highlightShown) {
                graphics.setColor(((ChatForm) owner).colors[12]);
                
                if (font.stringWidth(items[i]) > width) {
                    
                    // The highlighted row scrolls an over-long item sideways. The first paint of a
                    // new item shows it from the start and records it. Later paints cut
                    // scrollOffsetX leading characters, moving 3 further each time and returning
                    // to 0 once past the end.
                    if (lastLongItem != items[i]) {
                        // Nuevo elemento largo: iniciar el desplazamiento
                        labelToDraw = lastLongItem = items[i];
                        scrollOffsetX = 0;
                    } else {
                        // Continuar el desplazamiento
                        labelToDraw = items[i].substring(scrollOffsetX, items[i].length());
                        scrollOffsetX += 3; // Incremento de la velocidad
                        
                        if (scrollOffsetX >= items[i].length()) {
                            scrollOffsetX = 0;
                        }
                    }
                }
            } else {
                // Other rows use the shortened text from updateLayout when it exists, else the
                // full item.
                if (displayItems != null && displayItems[i] != null) {
                    labelToDraw = displayItems[i];
                }
                
                graphics.setColor(owner.getColors()[5]); // Color de fondo predeterminado
            }
            
            // Dibuja el fondo
            graphics.fillRect(drawX + 1, startY, width - 2, rowHeight);
            
            // Dibuja el texto del elemento
            graphics.setColor(0x000000); // Negro
            
            if (AppContext.mirrored) {
                // Text is bottom-aligned one pixel above the row's lower edge, 2 pixels in from
                // the side.
                graphics.drawString(labelToDraw, drawX + width - 2, startY + rowHeight - 1, Graphics.BOTTOM|Graphics.RIGHT);
            } else {
                graphics.drawString(labelToDraw, drawX + 2, startY + rowHeight - 1, Graphics.BOTTOM|Graphics.LEFT);
            }
            
            startY += rowHeight;
        }
        
        // Dibuja el borde del componente
        graphics.setColor(0x000000);
        
        // Upward lists are outlined over exactly the visible rows. Downward ones are outlined from
        // y 0 to the last row, and the clip set above keeps only the part over the list visible.
        if (spaceAbove > spaceBelow) {
            graphics.drawRect(drawX, startY - rowHeight * visibleCount, width - 1, rowHeight * visibleCount);
        } else {
            graphics.drawRect(drawX, 0, width - 1, startY);
        }
        
        // Dibuja la barra de desplazamiento si es necesaria
        
        // 1. Actualizar variables de estado de scroll
        this.totalItems = this.items.length;
       
        // A scrollbar is drawn only when some items are hidden.
        if (this.totalItems > this.visibleCount) {
            // Calcular la posición Y de inicio del componente
            int listY = this.posY + this.height;
            
            if (this.spaceAbove > this.spaceBelow) {
                // Ajustar si se expande hacia arriba
            	if (this.scrollable3) {
                    listY = this.posY - this.visibleCount * this.rowHeight;
                } else {
                	listY = this.posY - this.items.length * this.rowHeight;
                }
            	
            	if (this.text != null) {
                    // Same value as textLineHeight, which updateLayout sets to the font height.
                    listY += this.font.getHeight();
                }
            }
            
            // 2. Calcular geometría
            this.listHeight = this.rowHeight * this.visibleCount + 1;
            // Thumb length and offset scale the list height by the share of items shown and
            // skipped. With rowHeight 16 and 4 of 10 shown, listHeight is 65, thumbHeight is 4 ×
            // 65 / 10 = 26, and firstVisible 3 gives thumbOffset 3 × 65 / 10 = 19 (integer
            // division).
            this.scrollbarTop = listY;
            
            // Altura del thumb
            this.thumbHeight = this.visibleCount * this.listHeight / this.totalItems;
            // Desplazamiento del thumb
            this.thumbOffset = this.firstVisible * this.listHeight / this.totalItems;
            
            // 3. Dibujar la scrollbar
            int barX = this.width + 3 - ChatForm.itemSpacing;
            
            // Barra de pista, color del índice 131
            graphics.setColor(AppContext.resources.getSettingHex(131));
            // The track's x is width + 3 - itemSpacing measured from the screen edge, not from
            // posX, and it is itemSpacing - 2 wide, in the colour from setting 131.
            graphics.fillRect(barX, this.scrollbarTop, ChatForm.itemSpacing - 2, this.listHeight - 1);
            
            // Barra de desplazamiento (Thumb)
            graphics.setColor(0x000000);
            graphics.fillRect(barX, this.thumbOffset + this.scrollbarTop, ChatForm.itemSpacing - 2, this.thumbHeight);
        }

    }
 
    /**
     * Switches the list between open and closed. Closing makes the highlighted row the selection,
     * clears the owner's hovered flag and panel, then runs the base invalidate. Opening starts the
     * highlight at the selection, decides the direction and row count, and registers this box as
     * the owner's panel.
     */
    public final void invalidate() {
        if (expanded) {
            selectedIndex = highlightIndex;
            expanded = false;
            ((ChatForm) owner).hovered = false;
            owner.panel = null;
            super.invalidate();
        } else {
            expanded = true;
            firstVisible = 0;
            scrollable3 = false;
            
            highlightIndex = selectedIndex;
            
            this.spaceAbove = this.posY - ((ChatForm) this.owner).headerHeight;
            this.spaceBelow = ChatForm.screenHeight - this.posY - this.height - ChatForm.footerHeight;
            
            this.rowHeight = this.font.getHeight() + padding;
            
            // If every row fits below, spaceAbove = -1 makes each later above-versus-below test
            // pick downward.
            if (this.spaceBelow >= this.items.length * this.rowHeight) {
                this.spaceAbove = -1;
            }
            
            this.visibleCount = this.items.length;
            // Example: screen 320, header 20, footer 20, posY 100, height 32, rowHeight 16, 15
            // items (240 pixels). Then spaceAbove is 80 and spaceBelow 168; neither fits, so
            // visibleCount = 168 / 16 = 10 and the list opens downward. If every row fits above
            // but not below, scrollable3 stays false and the full list opens upward.
            if (this.spaceAbove < this.items.length * this.rowHeight && this.spaceBelow < this.items.length * this.rowHeight) {
                this.scrollable3 = true;
                this.visibleCount = this.spaceBelow / this.rowHeight;
            }
            
            if (this.spaceAbove > this.spaceBelow && this.scrollable3) {
                this.visibleCount = this.spaceAbove / this.rowHeight;
            }
            
            // Scrolls so the highlight is the last row shown; in the example, selection 12 gives
            // firstVisible = 12 - 10 + 1 = 3.
            if (this.scrollable3 && this.firstVisible + this.visibleCount <= this.highlightIndex) {
                this.firstVisible = this.highlightIndex - this.visibleCount + 1;
            }
            
            ((ChatForm) owner).hovered = true;
            owner.panel = this;
        }
    }
 
    /**
     * Does nothing while closed or on the last row; the window moves down one row when the
     * highlight passes its bottom.
     */
    public final void moveDown() {
        if (expanded && highlightIndex < items.length - 1) {
            highlightIndex++;
            if (firstVisible + visibleCount <= highlightIndex) {
                firstVisible++;
            }
        }
    }
 
    /**
     * Mirror of moveDown: does nothing on row 0, and the window moves up when the highlight passes
     * its top.
     */
    public final void moveUp() {
        if (expanded && highlightIndex > 0) {
            highlightIndex--;
            if (firstVisible > highlightIndex) {
                firstVisible--;
            }
        }
    }
 
    /**
     * Keeps the caller's array itself, so later changes to it affect setItems and resolveText. It
     * must be set before setItems for the flags to apply there, and must have at least as many
     * entries as there are items.
     */
    public final void setEnabledItems(boolean[] enabled) {
        enabledItems = new boolean[enabled.length]; // Creación de array
        enabledItems = enabled;
    }

 
    /**
     * Keeps each raw value and builds its shown text. With enabledItems set, only entries flagged
     * true are looked up as string ids and the rest stay raw; without flags every entry is looked
     * up. Values that are not ids are shown as given. The selection is reset to the first entry.
     */
    public final void setItems(String[] rawItemValues) {
        rawItems = new String[rawItemValues.length];
        items = new String[rawItemValues.length];
        
        for (int i = 0; i < rawItemValues.length; i++) {
            rawItems[i] = rawItemValues[i];
            
            // Lógica de localización de ítems
            int localizedId = -1;
            if (enabledItems != null) {
                if (enabledItems[i]) {
                    localizedId = MiscUtil.lookupStringId(rawItemValues[i]);
                }
                
                if (localizedId != -1) {
                    items[i] = AppContext.resources.getLocalizedText(localizedId);
                } else {
                    items[i] = rawItemValues[i];
                }
            } else {
                localizedId = MiscUtil.lookupStringId(rawItemValues[i]);
                
                // Si no se encuentra ID, usar el texto directo
                if (MiscUtil.lookupStringId(rawItemValues[i]) == -1) {
                    items[i] = rawItemValues[i];
                } else {
                    items[i] = AppContext.resources.getLocalizedText(localizedId);
                }
            }
        }
        selectedIndex = 0;
    }
 
    /**
     * Shared by all instances; it must be set before updateLayout for items to be shortened to fit
     * beside it.
     */
    public static void setArrowImage(Image img) {
        arrowImage = img;
    }
 
    /**
     * Returns the raw value of the selection, not the localized text, or null when there are no
     * items or the index is past the end.
     */
    public final String getSelectedValue() {
        if (rawItems != null && selectedIndex < rawItems.length) {
            return rawItems[selectedIndex];
        }
        return null;
    }
 
    /**
     * Returns the localized text of the selection, with the same null cases as getSelectedValue.
     */
    public final String getSelectedText() {
        int index = this.selectedIndex;
        
        if (items != null && index < this.items.length) {
            return this.items[index];
        }
        return null;
    }
 
    public final int getSelectedIndex() {
        return selectedIndex;
    }
 
    /**
     * No range check is made, and paintContent reads items[newIndex], so the index must be in
     * range. The dirty flag is set as well.
     */
    public final void setSelectedIndex(int newIndex) {
        selectedIndex = newIndex;
        dirty = true;
    }
 
    /**
     * Reads the label and every item text from the resources again, applying the enabledItems
     * flags as setItems does. The shortened copies in displayItems change only on the next
     * updateLayout.
     */
    protected final void resolveText() {
        super.resolveText();
        
        // Actualizar el texto de la etiqueta si la clave de localización es válida
        if (textKey != -1) {
            text = AppContext.resources.getLocalizedText(textKey);
        }
        
        if (rawItems != null) {
            for (int i = 0; i < rawItems.length; i++) {
                int localizedId = -1;
                
                if (enabledItems == null || enabledItems[i]) {
                    localizedId = MiscUtil.lookupStringId(rawItems[i]);
                }
                
                if (localizedId != -1) {
                    items[i] = AppContext.resources.getLocalizedText(localizedId);
                } else {
                    items[i] = rawItems[i];
                }
            }
        }
    }
}
