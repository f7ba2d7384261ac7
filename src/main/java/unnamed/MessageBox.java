/*
 * Implements a single shared modal message box that shows wrapped text or a centred image over the
 * current screen, with up to two soft-key commands, an optional header image and caption, an
 * optional looping animation strip and an optional one-shot sound. Each public show method first
 * asks canShow, then display clears old state and chooses soft keys by mode, layout sizes and
 * places the box and fills the TextLayout, and startTimer plays the pending sound and starts a
 * thread that ticks every 300 ms. When the tick budget runs out, or a key is pressed, the
 * registered CommandTarget gets a LabelCommand together with this box. paint redraws everything
 * from the shared fields under drawLock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable supplies the timer loop, and the ImageLoader and Callback methods near the end are the
 * hooks the title view and text layout call back into.
 */
public final class MessageBox implements ImageLoader, Callback, Runnable {
    /**
     * Set by startTimer and cleared by paint after the screen underneath has been drawn once in
     * overlay mode, so that screen is not repainted every frame.
     */
    public boolean needsRedraw;
    /**
     * Once dismiss sets this it is never cleared, so every later clearContent turns overlay on
     * again.
     */
    private boolean dismissRequested;

    private static MessageBox instance = null;
    /**
     * Also serves as a cancel token: run keeps going only while the running thread is still the
     * one stored here, so setting it to null (reset does) makes the old thread exit without
     * firing.
     */
    private Thread timerThread;
    /**
     * Static and read by isActive, so other screens can ask whether a box is up without holding
     * the instance.
     */
    private static boolean showing = false;
    private Object payload;
    /**
     * A value of 1007, or anything below -1000, makes canShow refuse new boxes and button changes
     * while this box is showing.
     */
    private int resultCode = 0;
    private long durationMillis = 0L;
    /**
     * Counts 300 ms ticks, not milliseconds; run adds one per tick and compares the total with
     * maxTicks.
     */
    private long elapsedMillis = 0L;
    private long maxTicks = 0L;
    private Image image;
    private String pendingText;
    /**
     * When true, paint draws the underlying ChatForm behind the box; when false it fills the whole
     * screen with colors[0].
     */
    private boolean overlay = false;
    private LabelCommand extraKey;
    private LabelCommand leftKey;
    private LabelCommand rightKey;
    /**
     * The key codes, with -1 meaning none, let restoreButtons fetch the commands again from
     * ResourceCache.
     */
    private short leftKeyCode = -1;
    private short rightKeyCode = -1;
    private short extraKeyCode = -1;
    private int textStartY = 0;
    private int boxX = 0;
    private int boxY = 0;
    private int boxWidth = 0;
    private int boxHeight = 0;
    private Font font = AppConstants2.boldSmallFont;
    /**
     * Indexes used here: 0 is the full-screen fill, 1 is the colour set before an image is drawn,
     * and 2 and 3 are the box gradient and the border.
     */
    private int[] colors;
    /**
     * 0 shows one left key, 1 shows two keys, 2 and 3 draw the image or full background instead of
     * the box, 3 also hides the soft-key labels, 4 shows the animation and ignores all keys, and 5
     * shows the animation with only a right key.
     */
    private int mode = 0;
    private ScrollBar scroller;
    private boolean scrollable = false;
    private int lineHeight = 0;
    /**
     * Static, but the constructor overwrites it from a setting; it sets how far from the box the
     * scroll bar is drawn.
     */
    private static int scrollMargin = 1;
    private int contentHeight = 0;
    private int textHeight = 0;
    private int viewHeight = 0;
    private int reservedM = 0;
    private int lineCount = 0;
    private String text;
    private int scrollPos = 0;
    private int bottomPadding = 0;
    private CommandTarget listener;
    private GradientBar background;
    private int reservedQ = 0;
    private int padding = 0;
    private Image animationStrip;
    private int animFrame = 0;
    private int textResourceId = -1;
    private String[][] replacements;
    private String[][] cachedTable;
    private ListRenderer titleView;
    private TextLayout textArea;
    private Hashtable buttonsById = new Hashtable();
    private TextStyle textStyle = new TextStyle();
    private int minHeight = 0;
    private int maxHeight = 0;
    private boolean timedOut = false;
    /**
     * Makes paint run one frame at a time when it is called from more than one thread.
     */
    private Object drawLock = new Object();
    private Image headerImage;
    private int headerY = 0;
    private int reservedX = 0;
    /**
     * DisplayItems whose texts buildText joins into the box body; display adds at most one, after
     * clearContent has emptied the vector.
     */
    private Vector segments = new Vector();
    private int innerWidth = 0;
    /**
     * Used only once: playSound reads it and sets it back to null.
     */
    private String sound;
    private int soundVolume;

    private MessageBox() {
        // The box is 90% of the screen width and centred; for example, a 240 px screen gives
        // boxWidth 216 and boxX 12.
        boxWidth = ChatForm.screenWidth * 9 / 10;
        boxX = (ChatForm.screenWidth - boxWidth) / 2;
        loadButtons();
        // colors and background stay null here when skipSplash is set, and restoreButtons builds
        // them later.
        if (!AppContext.skipSplash) {
            initColors();
        }
        scrollMargin = AppContext.resources.getSettingInt(133, 10);
        // These settings are percentages of the screen height; for example, 10 on a 320 px screen
        // gives 32 px.
        padding = AppContext.resources.getSettingInt(148, 10);
        padding = ChatForm.screenHeight * padding / 100;
        minHeight = AppContext.resources.getSettingInt(226, 10);
        minHeight = ChatForm.screenHeight * minHeight / 100;
        maxHeight = AppContext.resources.getSettingInt(225, 10);
        maxHeight = ChatForm.screenHeight * maxHeight / 100;
        if (titleView == null) {
            titleView = new ListRenderer(this);
        }
        if (textArea == null) {
            textArea = new TextLayout(boxWidth, padding, this, 2);
            textArea.font = AppConstants2.plainSmallFont;
            textArea.boldFont = AppConstants2.boldSmallFont;
        } else {
            textArea.clear();
        }
        titleView.setList(textArea);
        textStyle.ascent = 0;
        textStyle.descent = 0;
        textStyle.normalFont = AppConstants2.boldSmallFont;
        scroller = new ScrollBar();
        scroller.enableMarkers(true);
        scroller.setHighlighted(false);
    }

    private void initColors() {
        // Builds eight entries, most of them from hex settings, though this class reads only the
        // first four.
        colors = new int[]{AppContext.resources.getSettingHex(35), AppContext.resources.getSettingHex(36),
                AppContext.resources.getSettingHex(37), AppContext.resources.getSettingHex(38),
                AppContext.resources.getSettingHex(39), 0, 16777215, AppContext.resources.getSettingHex(34)};
        background = new GradientBar(16777215, 13421772, false);
        // The gradient is created with fixed colours and then given the box colours from the
        // settings.
        background.setColors(colors[2], colors[3]);
    }

    public static MessageBox getInstance() {
        if (instance == null) {
            instance = new MessageBox();
        }
        return instance;
    }

    public final void showTextWithImage(String text, long durationMillis, int resultCode, int mode, String fallback, Image image) {
        if (!canShow()) {
            return;
        }
        // Always passes an effectively endless duration, result code 200 and mode 0. display calls
        // reset, which clears headerImage and text, so both must be assigned after this call.
        display(null, text, 2147483647L, 200, 0, null);
        this.headerImage = image;
        // fallback is first looked up as a string id; if one is found, the localized text becomes
        // the caption under the header image, otherwise fallback is used as written.
        this.textResourceId = MiscUtil.lookupStringId(fallback);
        if (this.textResourceId != -1) {
            this.text = AppContext.resources.getLocalizedText(this.textResourceId);
        } else {
            this.text = fallback;
        }
        layout(buildText());
        startTimer();
        showing = true;
    }

    public final void showImage(Image image, long durationMillis, int resultCode) {
        if (!canShow()) {
            return;
        }
        // Mode 3 with an image skips layout, so paint draws the image centred on the screen, with
        // no soft keys and a near-endless duration.
        display(image, null, 2147483647L, 200, 3, null);
        startTimer();
    }

    public final void showText(String text, long durationMillis, int resultCode) {
        if (!canShow()) {
            return;
        }
        display(null, text, durationMillis, resultCode, 0, null);
        layout(buildText());
        startTimer();
    }

    public final void showTextTyped(String text, long durationMillis, int resultCode, int mode) {
        if (!canShow()) {
            return;
        }
        display(null, text, durationMillis, resultCode, mode, null);
        layout(buildText());
        startTimer();
    }

    public final void showTextWithPayload(String text, long durationMillis, int resultCode, int mode, Object payload) {
        if (!canShow()) {
            return;
        }
        display(null, text, durationMillis, resultCode, mode, payload);
        layout(buildText());
        startTimer();
    }

    private boolean canShow() {
        // For example, with a box showing result code -1001, every new show is ignored; with 200
        // showing, the new box replaces it.
        if (showing && (resultCode == 1007 || resultCode < -1000)) {
            return false;
        }
        return true;
    }

    private void display(Image image, String text, long durationMillis, int resultCode, int mode, Object payload) {
        // Empties segments, the text area and state from the previous box before the new text
        // segment is added.
        clearContent();

        if (text != null) {
            DisplayItem item;
            (item = new DisplayItem(0, textStyle)).text = text;
            item.mode = 1;
            item.align = 0;
            segments.addElement(item);
        }
        // mode is assigned before reset because reset keeps an already loaded animation strip only
        // when the current mode is 4.
        this.mode = mode;
        CommandMenu.getInstance().reset();

        reset();

        if ((mode == 4 || mode == 5) && animationStrip == null) {
            animationStrip = AppContext.resources.getImage("/banim", false);
        }
        this.image = image;
        this.payload = payload;
        this.resultCode = resultCode;
        this.durationMillis = durationMillis;

        this.textArea.clear();
        if (this.mode == 0) {
            this.rightKey = null;
            this.leftKey = ResourceCache.getEntry(AppConstants2.CODE_12);
            this.rightKeyCode = -1;
            this.leftKeyCode = AppConstants2.CODE_12;
        } else if (this.mode == 1) {
            // Mode 1 keeps keys that setButtons or setButtonKeys put in place earlier, and falls
            // back to the default pair only where a key is null.
            if (this.leftKey == null) {
                this.leftKey = ResourceCache.getEntry(AppConstants2.CODE_13);
                this.leftKeyCode = AppConstants2.CODE_13;
            }
            if (this.rightKey == null) {
                this.rightKey = ResourceCache.getEntry(AppConstants2.CODE_14);
                this.rightKeyCode = AppConstants2.CODE_14;
            }
        } else if (this.mode == 5) {
            this.rightKey = ResourceCache.getEntry(AppConstants2.CODE_10);
            this.leftKey = null;
            this.rightKeyCode = AppConstants2.CODE_10;
            this.leftKeyCode = -1;
        } else if (this.mode == 3 || this.mode == 4) {
            this.leftKey = null;
            this.rightKey = null;
            this.leftKeyCode = -1;
            this.rightKeyCode = -1;
        }
        // The labels of the chosen commands are resolved only after the switch above, so the box
        // shows the current keys.
        refreshButtons();
    }

    private void startTimer() {
        playSound();
        Object current;
        // If some other displayable is in front, the canvas is pushed so the box can be drawn on
        // it, with a full-screen fill instead of an overlay.
        if ((current = DisplayStack.getInstance().getCurrent()) != null && !(current instanceof ChatForm) && !(current instanceof AppCanvas)) {
            DisplayStack.getInstance().pushScreen(DisplayStack.getInstance().getCanvas());
            overlay = false;
            ChatForm.setPatternEnabled(false);
        }
        needsRedraw = true;
        // Tick budget, for example 4000 ms / 300 = 13 ticks (about 3.9 s). Integer.MAX_VALUE ms
        // gives 7158278 ticks, about 24.8 days.
        // The timer thread ticks every 300 ms
        maxTicks = durationMillis / 300L;
        elapsedMillis = 0L;
        showing = true;
        // A new thread starts only when none is stored; because display resets timerThread to
        // null, each show gets a fresh thread and any older one stops silently.
        if (timerThread == null) {
            timerThread = new Thread(this);
            timerThread.start();
        }
        AppCanvas.refreshCanvas();
    }

    public final void run() {
        try {
            do {
                // The counter is raised before each sleep, so a budget of 13 ends after 13 sleeps;
                // a budget of 0 still sleeps once, because the loop is do-while.
                elapsedMillis += 1L;
                Thread.sleep(300L);
            } while (Thread.currentThread() == timerThread && elapsedMillis < maxTicks);
        } catch (Exception ignore) {}
        if (Thread.currentThread() == timerThread) {
            // The timeout goes to the listener as the CODE_12 command, the same command mode 0
            // puts on the left key.
            listener.handleCommand(ResourceCache.getEntry(AppConstants2.CODE_12), this);
        }
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final Object getPayload() {
        return payload;
    }

    public static boolean isActive() {
        return showing;
    }

    public final void onKey(int keyCode) {
        if (mode == 4) {
            return;
        }
        // The game action is looked up before the key checks but is used only by the switch below.
        int gameAction = DisplayStack.getInstance().getCanvas().getGameAction(keyCode);
        if (ChatForm.isOpenKey(keyCode)) {
            return;
        }
        // The close key always runs the right command, if there is one, in every mode except 4.
        if (ChatForm.isCloseKey(keyCode)) {
            activateRightButton();
            return;
        }
        if (ChatForm.isFireKey(keyCode)) {
            // Fire runs the left command in modes 0 and 1, does nothing in mode 5 and runs the
            // right command in modes 2 and 3.
            if (mode != 0 && mode != 1) {
                if (mode != 1 && mode != 5) {
                    activateRightButton();
                }
                return;
            }
            if (leftKey != null && listener != null) {
                listener.handleCommand(leftKey, this);
            }
            return;
        }
        switch (gameAction) {
            // Game action 1 (UP) and 6 (DOWN) move focus in the text area; DOWN has no effect in
            // modes 3 and 4.
            case 1: {
                if (textArea != null) {
                    textArea.moveFocusUp();
                }
                return;
            }
            case 6:
                if (mode != 4 && mode != 3) {
                    if (textArea != null) {
                        textArea.moveFocusDown();
                    }
                    break;
                }
                break;
            default:
                break;
        }
    }

    private void reset() {
        // image is cleared under the instance lock, the lock paintBackground holds while it draws
        // the image.
        synchronized (this) {
            image = null;
        }
        timerThread = null;
        showing = false;
        payload = null;
        contentHeight = 0;
        resultCode = 0;
        elapsedMillis = 0L;
        maxTicks = 0L;
        text = null;
        headerImage = null;
        textResourceId = -1;
        cachedTable = null;
        replacements = null;
        // Soft-key commands and segments are left untouched here, and the animation strip survives
        // only for mode 4.
        if (mode != 4) {
            animationStrip = null;
        }
    }

    public final void clearContent() {
        segments.removeAllElements();
        timedOut = false;
        textArea.clear();
        // After dismiss has been called once, each box from then on is drawn as an overlay.
        overlay = dismissRequested;
        ChatForm.setPatternEnabled(dismissRequested);
        reset();
        showing = false;
        CommandMenu.fullRedraw = true;
        AppCanvas.refreshCanvas();
    }

    public final void loadButtons() {
        extraKey = ResourceCache.getEntry(AppConstants2.CODE_12);
        leftKey = ResourceCache.getEntry(AppConstants2.CODE_13);
        rightKey = ResourceCache.getEntry(AppConstants2.CODE_14);
        leftKeyCode = AppConstants2.CODE_13;
        rightKeyCode = AppConstants2.CODE_14;
        extraKeyCode = AppConstants2.CODE_12;
    }

    public final void paint(Graphics graphics, ChatForm screen) {
        synchronized (drawLock) {
            ChatForm.softkeyHighlighted = false;

            if (overlay) {
                // In overlay mode the screen underneath is painted once per startTimer; later
                // frames draw only the box over it.
                if (needsRedraw && screen != null) {
                    screen.paintContent(graphics);
                    ChatForm.fillBackgroundPolygon(graphics);
                    needsRedraw = false;
                }
            } else {
                if (colors != null) {
                    graphics.setColor(colors[0]);
                }
                graphics.fillRect(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
            }

            // The clip reaches 20 px below the screen height, wider than the screen clip set again
            // after the box.
            graphics.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight + 20);

            // Mode 2, or any box that holds an image, skips the text box and draws the image or
            // background instead.
            if (mode != 2 && image == null) {
                Image animStrip;
                graphics.setClip(boxX, boxY, boxWidth, boxHeight);
                graphics.setColor(colors[2]);
                background.drawCached(boxX, boxY, boxWidth, boxHeight, graphics);
                String content = buildText();
                if (!MiscUtil.isEmptyText(content) || replacements != null) {
                    titleView.paint(graphics);
                }
                if ((mode == 4 || mode == 5) && animationStrip != null) {
                    int y = titleView.getY() + textArea.getContentHeight() + 6;
                    animStrip = animationStrip;
                    // A square as tall as the strip is clipped, centred on half of
                    // AppConstants2.getCurrentMode(), just below the text content.
                    graphics.setClip(AppConstants2.getCurrentMode() - animStrip.getHeight() >> 1, y, animStrip.getHeight(), animStrip.getHeight());
                    // The strip is shifted left by one frame width per animFrame; for example,
                    // with a 24 px tall strip, frame 2 is drawn 48 px to the left of the window.
                    graphics.drawImage(animStrip, (AppConstants2.getCurrentMode() - animStrip.getHeight() >> 1) - animFrame * animStrip.getHeight(), y, 20);
                    graphics.setClip(0, 0, AppConstants2.getCurrentMode(), AppConstants2.getLastMode());
                    // Animation frames count (Width / Height) before looping
                    animFrame = ++animFrame > animStrip.getWidth() / animStrip.getHeight() - 1 ? 0 : animFrame;
                }
                int scrollOffset = textArea.getScrollOffset();
                textHeight = scrollOffset;
                graphics.setColor(colors[3]);
                graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
                graphics.drawRect(boxX + 1, boxY + 1, boxWidth - 3, boxHeight - 3);

                viewHeight = textArea.viewHeight;
                innerWidth = boxWidth;
                // The box counts as scrollable when its content is taller than the view or the
                // text area has already scrolled, and only when there is content.
                if (!(contentHeight <= viewHeight && textHeight <= 0) && contentHeight > 0) {
                    scrollable = true;
                } else {
                    scrollable = false;
                }
                if (contentHeight > viewHeight && contentHeight > 0) {
                    int textH;
                    int scrollY = (textH = textHeight) < 0 ? textHeight : textH;
                    // Mirrored layouts put the scroll bar just right of boxX; otherwise it sits at
                    // boxWidth plus twice scrollMargin.
                    if (AppContext.mirrored) {
                        innerWidth = boxX + scrollMargin;
                    } else {
                        innerWidth = boxWidth + (scrollMargin << 1);
                    }
                    if (scroller != null) {
                        scroller.paint(graphics, viewHeight, contentHeight, scrollY, innerWidth, titleView.getY(), null);
                    }
                    graphics.setClip(0, 0, boxWidth, boxHeight);
                }
            } else {
                paintBackground(graphics);
            }

            graphics.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
            if (headerImage != null) {
                graphics.drawImage(headerImage, ChatForm.screenWidth >> 1, headerY, 17);
            }
            // The caption is wrapped to the box width minus both side margins and drawn centred
            // (HCENTER|TOP), one font height per line, under the header image.
            if (!MiscUtil.isEmptyText(text)) {
                graphics.setFont(AppConstants2.boldSmallFont);
                graphics.setColor(0);
                int sideMargin = (ChatForm.screenWidth - boxWidth) / 2;
                int wrapWidth = boxWidth - sideMargin * 2;
                Vector lines = MiscUtil.wrapText(text, font, wrapWidth);
                for (int line = 0; line < lines.size(); line++) {
                    graphics.drawString((String) lines.elementAt(line), ChatForm.screenWidth >> 1,
                            headerY + headerImage.getHeight() + line * font.getHeight(), 17);
                }
            }
            // The soft-key bars are skipped in modes 2 and 3, and when no screen is passed in.
            if (mode != 2 && mode != 3 && screen != null) {
                ChatForm.paintSoftkeyBars(graphics);
            }
            // Mode 3 draws no soft-key labels at all; an empty label is drawn for a missing right
            // command.
            if (mode != 3) {
                LabelCommand leftKey;
                // Mirrored, the left soft key runs the right button, so the labels swap.
                if ((leftKey = AppContext.mirrored ? this.rightKey : this.leftKey) != null) {
                    String label = "";
                    if (leftKey != null) {
                        label = leftKey.getLabel();
                    }
                    int left = ChatForm.leftColumnX;
                    int span = ChatForm.columnSpan;
                    ChatForm.drawSoftkeyLabel(graphics, left, ChatForm.leftCommandY, span, ChatForm.centerCommandY, label, 1);
                }
                LabelCommand rightKey = AppContext.mirrored ? this.leftKey : this.rightKey;
                String label = "";
                if (rightKey != null) {
                    label = rightKey.getLabel();
                }
                ChatForm.drawSoftkeyLabel(graphics, ChatForm.rightMargin, ChatForm.rightTextY, ChatForm.rightTextX, ChatForm.centerTextX, label, 8);
            }
        }
    }

    /**
     * Synchronized on the instance, the same lock reset takes to clear image, so image is not
     * cleared while it is drawn.
     */
    private synchronized void paintBackground(Graphics graphics) {
        if (image != null) {
            graphics.setColor(colors[1]);
            // Anchor 3 (HCENTER|VCENTER) centres the image on the screen.
            graphics.drawImage(image, ChatForm.screenWidth / 2, ChatForm.screenHeight / 2, 3);
            return;
        }
        // Without an image, the gradient fills the whole area given by
        // AppConstants2.getCurrentMode() and getLastMode().
        background.drawCached(0, 0, AppConstants2.getCurrentMode(), AppConstants2.getLastMode(), graphics);
    }

    /**
     * Works from the current segments, header text, header image and mode, and leaves boxY,
     * boxHeight, textStartY, headerY and contentHeight set for paint; the text is rebuilt inside
     * rather than taken from the argument.
     */
    private void layout(Object builtText) {
        int offset = 0;

        if (background != null) {
            background.invalidate();
        }
        bottomPadding = ChatForm.footerHeight;
        scrollable = false;
        lineHeight = AppConstants2.boldSmallFont.getHeight() + 3;
        int sideMargin = (ChatForm.screenWidth - boxWidth) / 2;
        // The height limits are read again from the settings each time, since they are percentages
        // of the current screen height.
        minHeight = AppContext.resources.getSettingInt(226, 10);
        minHeight = ChatForm.screenHeight * minHeight / 100;
        maxHeight = AppContext.resources.getSettingInt(225, 10);
        maxHeight = ChatForm.screenHeight * maxHeight / 100;
        String content = buildText();
        if (replacements != null) {
            content = MiscUtil.replaceWithTableDefault(content, replacements);
        }
        lineCount = MiscUtil.wrapText(content, font, boxWidth - sideMargin * 2).size();
        scrollPos = 0;
        // Each wrapped line takes one font height plus 3 px, and three more font heights are
        // added; for example, 2 lines at fontHeight 14 give 28 + 6 + 42 = 76.
        boxHeight = lineCount * ChatForm.fontHeight + lineCount * 3 + ChatForm.fontHeight * 3;
        int neededHeight = boxHeight;

        if ((mode == 4 || mode == 5) && animationStrip != null) {
            boxHeight += animationStrip.getHeight();
        }

        if (boxHeight > maxHeight && !scrollable) {
            scrollable = true;
        }
        // The height is clamped into the range from minHeight to maxHeight, and a box taller than
        // maxHeight is marked scrollable.
        if (boxHeight > maxHeight) {
            boxHeight = maxHeight;
        } else if (boxHeight < minHeight) {
            boxHeight = minHeight;
        }

        int topPad = ChatForm.fontHeight;
        if (headerImage != null && ChatForm.fontHeight < 0) {
            topPad = 0;
        }
        int topOffset = topPad;
        topPad = topPad + 6;
        int topLimit = topPad;
        ChatForm screen = AppCanvas.getCurrentScreen();
        int menuHeight = 0;
        if (screen != null && screen.menuModel != null) {
            menuHeight = screen.menuModel.getTotalHeight();
        }
        if (screen != null && screen.menuModel == null) {
            menuHeight += screen.headerHeight;
        }

        // The test uses the height before clamping and before the animation strip is added, and
        // compares it with the space between the top limit (font height + 6) and the footer minus
        // the menu or header.
        if (neededHeight > ChatForm.screenHeight - bottomPadding - topLimit - menuHeight) {
            // A box that does not fit is pinned to the top of the free space and fills it; a 4000
            // ms timeout is then stretched to 12000 ms, or 40 ticks.
            boxHeight = ChatForm.screenHeight - bottomPadding - topLimit - 6 - menuHeight;
            boxY = topLimit + menuHeight;
            scrollable = true;
            if (durationMillis == 4000L) {
                durationMillis = 12000L;
                maxTicks = durationMillis / 300L;
            }
            textStartY = boxY + ChatForm.fontHeight + 3;
        } else {
            // A box that fits sits 6 px above the footer, and is moved to y 5 if that would place
            // it above y 20.
            boxY = ChatForm.screenHeight - bottomPadding - boxHeight - 6;
            if (boxY < 20) {
                boxY = 5;
            }
            textStartY = boxY + boxHeight / 2 - lineCount * ChatForm.fontHeight / 2 - 3 * lineCount / 2 + ChatForm.fontHeight;
        }
        textStartY = textStartY;

        int headerImgH = 0;
        int textPixelH = 0;

        if (headerImage != null) {
            headerImgH = headerImage.getHeight();
        }

        if (text != null) {
            Vector headerLines;
            textPixelH = (headerLines = MiscUtil.wrapText(text, font, boxWidth - sideMargin * 2)).size() * ChatForm.fontHeight;
        }

        int rows;
        int contentH;
        // Counts how many bold lines fit below the header image and caption, keeping one row
        // spare; for example, a 76 px box with a 12 px font fits 76 / 15 - 1 = 4 rows, so 2 lines
        // give contentH 24.
        if ((rows = (boxHeight - headerImgH - textPixelH) / (AppConstants2.boldSmallFont.getHeight() + 3) - 1) > lineCount) {
            contentH = lineCount * AppConstants2.boldSmallFont.getHeight();
        } else {
            contentH = rows * AppConstants2.boldSmallFont.getHeight();
        }
        if ((mode == 4 || mode == 5) && animationStrip != null) {
            contentH += animationStrip.getHeight();
        }
        int rawOffset;
        int yOffset;
        // The free height is split evenly above and below the content, using its absolute value;
        // in the example, (76 - 24) / 2 = 26.
        if ((rawOffset = (boxHeight - headerImgH - textPixelH - contentH) / 2) < 0) {
            yOffset = -rawOffset;
        } else {
            yOffset = rawOffset;
        }
        textArea.clear();
        // The text area is reflowed to the inner width and to the height left after the header
        // parts and both offsets, and the title view is placed at the top of that area.
        textArea.reflow(boxWidth - sideMargin * 2, boxHeight - headerImgH - textPixelH - yOffset * 2, false);
        titleView.setPosition(boxX + sideMargin, boxY + yOffset + headerImgH + textPixelH);
        if (headerImage != null || text != null) {
            headerY = boxY + yOffset;
        }

        String joined = "";
        for (int seg = 0; seg < segments.size(); seg++) {
            DisplayItem item;
            // Items of kind 0 are joined into one body text, and other kinds are added to the text
            // area as headings with their own plain-font style.
            if ((item = (DisplayItem) segments.elementAt(seg)).kind == 0) {
                StringBuffer sb = new StringBuffer();
                sb.append(joined);
                sb.append(MiscUtil.resolveLocalized(item.text));
                joined = sb.toString();
            } else {
                TextStyle style;
                (style = new TextStyle()).normalFont = AppConstants2.plainSmallFont;
                style.ascent = 156;
                style.descent = 0;
                style.lineSpacing = 9483476;
                textArea.addHeading(item.prefix, MiscUtil.resolveLocalized(item.text), style, item.align);
            }
        }
        if (replacements != null) {
            joined = MiscUtil.replaceWithTableDefault(joined, replacements);
        }
        textArea.addText(joined, null, textStyle, 1, (byte) 0);
        // paint compares this stored height with the view height to choose whether to draw the
        // scroll bar.
        contentHeight = textArea.getContentHeight();
    }

    private void refreshButtons() {
        if (rightKey != null) {
            rightKey.resolveLabel();
        }
        if (leftKey != null) {
            leftKey.resolveLabel();
        }
        if (extraKey != null) {
            extraKey.resolveLabel();
        }
    }

    private void activateRightButton() {
        if (rightKey != null && listener != null) {
            listener.handleCommand(rightKey, this);
        }
    }

    /**
     * Only the key codes are cleared here, not the extra command, so restoreButtons will then
     * fetch only the extra command again.
     */
    public final void clearButtons() {
        leftKey = null;
        rightKey = null;
        leftKeyCode = -1;
        rightKeyCode = -1;
        extraKeyCode = -1;
    }

    public final void setListener(CommandTarget listener) {
        this.listener = listener;
    }

    public final void setButtons(LabelCommand left, LabelCommand right) {
        applyButtons(left, right);
    }

    /**
     * Storing the codes lets restoreButtons fetch these commands again later.
     */
    public final void setButtonKeys(short leftCode, short rightCode) {
        leftKeyCode = leftCode;
        rightKeyCode = rightCode;
        applyButtons(ResourceCache.getEntry(leftCode), ResourceCache.getEntry(rightCode));
    }

    private void applyButtons(LabelCommand left, LabelCommand right) {
        // Button changes are blocked by the same rule that blocks new boxes.
        if (!canShow()) {
            return;
        }
        leftKey = left;
        rightKey = right;
        refreshButtons();
    }

    /**
     * The argument is not read; the call only turns overlay on, for this box and for every later
     * one.
     */
    public final void dismiss(boolean wasTimedOut) {
        dismissRequested = true;
        overlay = true;
        ChatForm.setPatternEnabled(true);
    }

    private synchronized void refresh() {
        pendingText = buildText();
        // Lays the box out again only when there is body text or a replacement table, then stores
        // the new content height.
        if (!MiscUtil.isEmptyText(pendingText) || replacements != null) {
            layout(pendingText);
            contentHeight = textArea.getContentHeight();
        }
    }

    /**
     * Rebuilds the body, reloads the caption from its string id, lays out again when a caption id
     * is set and resolves the soft-key labels again.
     */
    public final void restore() {
        refresh();
        if (textResourceId != -1) {
            text = AppContext.resources.getLocalizedText(textResourceId);
        }
        if (textResourceId != -1) {
            if (!MiscUtil.isEmptyText(pendingText)) {
                layout(pendingText);
            } else {
                layout("");
            }
        }
        refreshButtons();
    }

    public final void setReplacements(String[][] replacements) {
        if (!canShow()) {
            return;
        }
        // A null table is ignored, which keeps any earlier table; a new table is applied at once
        // through refresh.
        if (replacements != null) {
            this.replacements = replacements;
            refresh();
        }
    }

    private String buildText() {
        StringBuffer sb = new StringBuffer();
        String joined = "";
        if (segments != null) {
            for (int i = 0; i < segments.size(); i++) {
                DisplayItem item;
                int textId;
                // Each segment text is tried as a string id: a match adds the localized text,
                // otherwise the text is added as written; no segments give an empty string.
                if ((textId = MiscUtil.lookupStringId((item = (DisplayItem) segments.elementAt(i)).text)) != -1) {
                    sb.append(AppContext.resources.getLocalizedText(textId));
                    joined = sb.toString();
                } else {
                    sb.append(item.text);
                    joined = sb.toString();
                }
            }
        }
        return joined;
    }

    public final boolean accept(DisplayItem item) {
        LabelCommand command;
        // Fires the command stored under the item's prefix, unless it is the current left or extra
        // command, and returns true only when a command ran.
        if ((command = (LabelCommand) buttonsById.get(item.prefix)) != null && command != leftKey && command != extraKey) {
            listener.handleCommand(command, this);
            return true;
        }
        return false;
    }

    public final void handleChange(DisplayItem changed, DisplayItem clickTarget) {}

    public final Image loadImage(String name) {
        return null;
    }

    public final void restoreButtons() {
        // Also builds colors and background, which the constructor skips when
        // AppContext.skipSplash is set.
        initColors();
        if (leftKeyCode != -1) {
            leftKey = ResourceCache.getEntry(leftKeyCode);
        }
        if (rightKeyCode != -1) {
            rightKey = ResourceCache.getEntry(rightKeyCode);
        }
        if (extraKeyCode != -1) {
            extraKey = ResourceCache.getEntry(extraKeyCode);
        }
    }

    /** The sound played when the next box opens, at volume 0..100 (alerts of incoming requests). */
    public final void setSound(String resource, int volume) {
        sound = resource;
        soundVolume = volume;
    }

    /** Plays the pending sound once, unless the settings or the phone's profile turned sounds off. */
    private void playSound() {
        String resource = sound;
        // The field is cleared before any check, so a sound is attempted once at most, even when
        // audio is off or loading fails.
        sound = null;
        if (resource == null || !ChatController.audioEnabled) {
            return;
        }
        try {
            byte[] data = AppContext.resources.loadResourceBytes(resource);
            if (data == null || data.length == 0) {
                return;
            }
            // The MIME type comes from ResourceCache.mediaType, with MIDI as the default for any
            // other value.
            String type = "audio/midi";
            if ("mp3".equals(ResourceCache.mediaType)) {
                type = "audio/mpeg";
            } else if ("wav".equals(ResourceCache.mediaType)) {
                type = "audio/x-wav";
            } else if ("amr".equals(ResourceCache.mediaType)) {
                type = "audio/amr";
            }
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
            // The player is realized before its volume control is requested, as MMAPI does not
            // hand out controls from an unrealized player.
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(soundVolume);
            }
            // Closes the player when playback ends or fails, releasing it without any other code
            // keeping a reference.
            player.addPlayerListener(new PlayerListener() {
                public void playerUpdate(Player p, String event, Object eventData) {
                    if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
                        p.close();
                    }
                }
            });
            player.start();
        } catch (Exception e) {
        }
    }
}
