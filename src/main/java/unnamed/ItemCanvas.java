package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen containing many items: text, images, progress bars or commands.
 */
public class ItemCanvas extends TitledCanvas implements Runnable, CommandListener {
    /**
     * The default font.
     */
    private final static Font defaultFont = Font.getDefaultFont();
    /**
     * The line height of the default font.
     */
    private final static int lineHeight = defaultFont.getHeight();
    private final static Font commandFont = Font.getDefaultFont();
    private final static int commandFontHeight = commandFont.getHeight();
    private final static int commandBoxHeight = commandFontHeight + 4;
    private final static int commandRowHeight = commandBoxHeight + 4;
    private int itemCount;
    private int totalHeight;
    private Object[] items;
    private int[] itemHeights;
    /**
     * Are we spinning?
     */
    private static boolean spinning;
    private static int spinnerFrame;

    /**
     * The font to draw all the text with. When null, the default font is used.
     */
    public Font font;

    /**
     * Creates an ItemCanvas without a spinner.
     *
     * @see #ItemCanvas(String, boolean)
     */
    public ItemCanvas(final String title) {
        this(title, false);
    }

    /**
     * Creates an ItemCanvas with a title.
     *
     * @param hasSpinner does this canvas have an animated spinner?
     */
    public ItemCanvas(final String title, final boolean hasSpinner) {
        super(title);
        if (hasSpinner) {
            invalidateAll();
        }
        spinning = false;
        itemCount = totalHeight = 0;
        items = new Object[20];
        itemHeights = new int[20];
    }

    /**
     * Creates a new text item. Text items can be formed of strings that may contain new-line characters (the newline
     * character is '\n').
     *
     * @param text The text to show.
     * @return The index of the item created, or -1.
     */
    public final int addText(final String text) {
        return addTextItem(text, false);
    }

    public final int addTextItem(final String text, final boolean showAlone) {
        int index;
        if (showAlone) {
            index = addItem(new String[] { text });
        } else {
            index = addItem(TextUtils.wrapText(text, defaultFont, getContentWidth()));
        }

        return index;
    }

    /**
     * Creates a new Image item.
     *
     * @param img The image.
     * @return The index of the item created, or -1.
     */
    public final int addImage(final Image img) {
        return addItem(img);
    }

    /**
     * Creates a new progress bar item.
     *
     * @param max The progress in percent.
     * @return The index of the item created, or -1.
     */
    public final int addProgress(final Integer max) {
        return addItem(max);
    }

    /**
     * Replaces the value of a progress item.
     *
     * @param index The item to set.
     * @param value The value to set it to.
     */
    public final void setProgress(final int index, final Integer value) {
        setItem(index, value);
    }

    /**
     * Sets whether the canvas is currently spinning.
     *
     * @param on Is it spinning?
     */
    public final void setSpinning(final boolean on) {
        spinnerFrame = 0;

        final boolean wasOn = spinning;
        spinning = on;

        if (!wasOn && on) {
            final Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Stops the spinner (if running).
     */
    public static final void stopSpinner() {
        spinning = false;
    }

    /**
     * Hide the spinner icon if we switched to another screen.
     *
     * @param display The display to check.
     */
    public final static void updateSpinner(final Display display) {
        Displayable d = null;
        if (spinning && ((d = display.getCurrent()) == null || !(d instanceof ItemCanvas))) {
            spinning = false;
        }
    }

    /**
     * Adds an item to the canvas.
     *
     * @param item The item to add: either a String array, Image, Integer, or Command.
     * @return The item's index, or -1.
     */
    public final int addItem(final Object item) {
        int index = -1;

        if (itemCount < 20) {
            index = itemCount;
            items[index] = item;
            itemHeights[index] = measureItem(item);
            totalHeight += itemHeights[index];
            itemCount++;
            repaintNow();
        }
        return index;
    }

    /**
     * Replaces an existing item and updates the total height.
     *
     * @param index The item's index.
     * @param item The item object.
     */
    public final void setItem(final int index, final Object item) {
        if (index < itemCount) {
            items[index] = item;
            final int vOld = itemHeights[index];
            itemHeights[index] = measureItem(item);
            totalHeight += itemHeights[index] - vOld;
            repaintNow();
        }
    }

    /**
     * Measures the height of an item.
     *
     * @param data The item: either a String array, Image, Integer, or Command.
     * @return The item's height.
     */
    public final int measureItem(final Object data) {
        int height = 0;
        if (data == null) {
            height = 9;
        } else {
            if (data instanceof String[]) {
                final String[] texts = (String[]) data;
                int idx;
                for (idx = 0; idx < texts.length; idx++) {
                    final String text = texts[idx];
                    int last = -1;
                    do {
                        height += lineHeight;
                    } while (-1 != (last = text.indexOf('\n', last + 1)));
                }
            } else {
                if (data instanceof Image) {
                    height = ((Image) data).getHeight();
                } else {
                    if (data instanceof Integer) {
                        height = 5;
                    } else {
                        if (data instanceof Command) {
                            height = commandRowHeight;
                        }
                    }
                }
            }
        }
        return height;
    }

    public final void paintContent(final Graphics g, final int width, final int height) {
        final int cx = width / 2;

        if (spinning) {
            g.drawImage(Config.getIcon(Config.getIconId(4352, spinnerFrame, 6)),
                    width - 2, 2, Graphics.TOP | Graphics.RIGHT);
        }

        int top = (height - totalHeight) / 2;

        for (int i = 0; i < itemCount; i++) {
            final Object data = items[i];
            if (data instanceof String[]) {
                if (font != null) {
                    g.setFont(font);
                } else {
                    g.setFont(defaultFont);
                }
                int lineY = top;
                final String[] texts = (String[]) items[i];
                for (int idx = 0; idx < texts.length; idx++) {
                    final String text = texts[idx];
                    boolean done = false;
                    int pos = 0, last;
                    while (!done) {
                        last = text.indexOf('\n', pos);
                        if (last == -1) {
                            last = text.length();
                            done = true;
                        }
                        g.drawString(text.substring(pos, last), cx, lineY, Graphics.HCENTER | Graphics.TOP);
                        pos = last + 1;
                        lineY += lineHeight;
                    }
                }
            } else {
                if (data instanceof Image) {
                    g.drawImage((Image) items[i], cx, top, Graphics.HCENTER | Graphics.TOP);
                } else {
                    if (data instanceof Integer) {
                        final int percent = ((Integer) data).intValue();
                        final int VMAX = width - 10;
                        final int prog = (percent * VMAX / 100);
                        g.drawRect(5, top, VMAX, 5);
                        g.fillRect(5, top, prog, 5);
                    } else {
                        if (data instanceof Command) {
                            final Command c = (Command) items[i];
                            final String text = c.getLabel();
                            final int commandItemWidth = commandFont.stringWidth(text) + 4;
                            final int commandItemLeft = commandItemWidth / 2;
                            if (i == getSelectedIndex()) {
                                g.setColor(0, 0, 240);
                                g.drawRoundRect(cx - commandItemLeft, top + 2, commandItemWidth, commandBoxHeight,
                                        4, 4);
                                g.setColor(0, 0, 0);
                            }
                            g.setFont(commandFont);
                            g.drawString(text, cx, top + 4, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
            }
            top += itemHeights[i];
        }
    }

    public int getSelectedIndex() {
        return -1;
    }

    public void run() {
        while (spinning) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignore) {
            }

            if (++spinnerFrame == 6) {
                spinnerFrame = 0;
            }
            repaintNow();
        }
    }

    /*
     * Compliantly become a command listener, even if it really isn't.
     */
    public void commandAction(final Command c, final Displayable d) {
    }
}
