/*
 * Draws the one-row header that shows the current chat contact: an optional left icon, a first
 * line of name or status text that may contain emoticon images, an optional second line, an unread
 * marker, an avatar or an animated tip icon, and a bottom divider line. A single shared instance
 * is updated through setters, which store state and mark the cached image dirty. layout() derives
 * the row height and the y offsets from the font, activity-icon and avatar sizes. paint()
 * re-renders into an off-screen Image only when dirty, blits it at offsetY, and then draws the
 * activity icons straight onto the screen. setContact and setLeftIcon must run before layout()
 * does any real work and before the first paint, because they supply the contact, the icons and
 * the background gradient that later code reads.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only one instance exists: the constructor is private and getInstance creates it lazily.
 */
public final class ContactHeader {
    private int backgroundColor;
    private int textColor;
    private int accentColor;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ContactHeader instance = null;
    private Image avatar;
    private int avatarWidth;
    private int avatarHeight;
    private Image unreadIcon;
    /**
     * When true, paintContent draws unreadIcon on the side opposite the left icon.
     */
    private boolean unread;
    private String nick;
    private String subtitle;
    private Font font;
    private int rowHeight;
    private int textWidth;
    /**
     * Right-hand bound for text, set to textWidth - 4 in layout; paintContent subtracts textX from
     * it to get availWidth.
     */
    private int textLimit;
    /**
     * Two activity-icon frames filled by setContact: index 0 from nw_activity2 and index 1 from
     * nw_activity1. layout reads iconWidth and iconHeight from index 0, and paintIcons picks a
     * frame by index.
     */
    private Vector icons;
    /**
     * Index into icons chosen by paintIcons on each call; frameTicks counts the calls between
     * frame changes.
     */
    private int iconFrame;
    private int frameTicks;
    /**
     * While true, paintIcons resets its tick counter on every call, which keeps the icon on frame
     * 0. See paintIcons.
     */
    private boolean animating;
    private int iconWidth;
    private int iconHeight;
    /**
     * Baseline-top y of the first text line, computed in layout; paintContent recomputes it when
     * it draws a second line.
     */
    private int textY;
    /**
     * Top y of the left icon, the unread icon and the activity icon, relative to the row.
     */
    private int iconY;
    /**
     * Main first-line text, set by setSubtitleFor for the current contact only.
     */
    private String text;
    private String statusText;
    private int secondaryColor;
    private int rightX;
    /**
     * Set by most setters and cleared at the end of paintContent; setRefreshed reads it to decide
     * whether to mark dirty.
     */
    private boolean needsLayout;
    private int lineColor;
    private int lineWidth;
    /**
     * Rebuilt on every setLeftIcon call. paintContent draws it unconditionally, so setLeftIcon has
     * to have run at least once before the first paint.
     */
    private GradientBar background;
    private Account contact;
    private Image leftIcon;
    /**
     * Status text for the current contact. When non-null it takes the place of the text-plus-nick
     * line and is drawn in accentColor in single-line mode.
     */
    private String statusLine;
    /**
     * String id found for the last status passed to setStatusFor, or -1 when none matched;
     * refreshName uses it to resolve the localized text again.
     */
    private int lookupIndex;
    /**
     * Vertical screen position at which paint blits the buffer and paintIcons draws its icon and
     * line.
     */
    private int offsetY;
    /**
     * Current frame of the tip-icon strip. It advances once for each paintContent call that shows
     * the tip.
     */
    private int tipFrame;
    /**
     * Filled with width on the first layout that finds it still zero, and never reset afterwards.
     */
    private int clipWidth;
    private int width;

    // Dirty-flag cache of the last paint to avoid recompositing every frame.
    private Image buffer;
    /**
     * Set by setDirty and cleared by paint just before it renders the buffer again.
     */
    private boolean bufferDirty;

    /**
     * Fills in literal defaults first; the color fields are then replaced with values read from
     * resources.
     */
    private ContactHeader() {
        lookupIndex = -1;
        backgroundColor = 0xFFFFFF;
        textColor = 0;
        secondaryColor = 0;
        lineColor = 0;
        lineWidth = 1;
        frameTicks = 0;
        animating = true;
        iconWidth = 0;
        iconHeight = 0;
        unreadIcon = null;
        unread = false;
        avatar = null;
        avatarHeight = 0;
        subtitle = null;
        tipFrame = 0;
        avatarWidth = 0;
        buffer = null;
        bufferDirty = true;
        icons = new Vector(2);
        leftIcon = null;

        backgroundColor = AppContext.resources.getSettingInt(103, 16);
        textColor = AppContext.resources.getSettingInt(106, 16);
        // The secondary text color starts out the same as the main text color.
        secondaryColor = textColor;
        accentColor = AppContext.resources.getSettingInt(15, 16);
        AppContext.resources.getSettingInt(104, 16);
        AppContext.resources.getSettingInt(105, 16);
        needsLayout = true;

        // Ensures the first paint renders the buffer instead of reusing a stale one.
        setDirty(true);
    }

    /**
     * Marks dirty only when the icon reference changes, but always rebuilds the gradient and
     * recomputes iconY. contact must already be set, because its multiUser flag is read.
     */
    public final void setLeftIcon(Image icon) {
        if (leftIcon != icon) {
            setDirty(true);
        }
        leftIcon = icon;
        needsLayout = true;
        background = new GradientBar(
                AppContext.resources.getSettingHex(101),
                AppContext.resources.getSettingHex(102),
                false);
        int leftIconHeight = 0;
        if (leftIcon != null) {
            leftIconHeight = leftIcon.getHeight();
        }

        // Two-line mode leaves room for two stacked icons plus a 1px gap. Example with rowHeight
        // 24 and an icon 10 high: (24-20-1)>>1 = 1. In single-line mode the icon is centred:
        // (24-10)/2 = 7.
        if (contact.multiUser) {
            iconY = (rowHeight - leftIconHeight * 2 - 1) >> 1;
        } else {
            iconY = (rowHeight - leftIconHeight) / 2;
        }
    }

    /**
     * Replaces the activity frames, loads a network avatar if needed, seeds statusLine from the
     * account, runs layout, loads the unread icon and clears the unread flag.
     */
    public final void setContact(Account newContact) {
        contact = newContact;
        icons.removeAllElements();
        icons.addElement(AppContext.resources.getImage(
                ChatController.getInstance().getNetworkImagePath(contact, "/nw_activity2")));
        icons.addElement(AppContext.resources.getImage(
                ChatController.getInstance().getNetworkImagePath(contact, "/nw_activity1")));
        // The default avatar is loaded only when none is held yet, so an avatar already set for an
        // earlier contact stays in place.
        if (contact.showAvatars && avatar == null && contact.multiUser) {
            avatar = AppContext.resources.getImage(
                    ChatController.getInstance().getNetworkImagePath(contact, "/avatar"));
            avatarHeight = avatar.getHeight();
            avatarWidth = avatar.getWidth();
        }

        needsLayout = true;
        // The account's email field doubles as storage for its status: setStatusFor and
        // appendStatus write into it, and this line reads it back.
        statusLine = contact.getEmail();
        layout();
        unreadIcon = AppContext.resources.getImage(
                ChatController.getInstance().getNetworkImagePath(contact, "/status_newim"));
        unread = false;
        setDirty(true);
    }

    public final void setHighlight(boolean highlighted) {
        if (highlighted) {
            AppContext.resources.getSettingInt(12, 10);
        }

        setDirty(true);
    }

    /**
     * Does nothing but mark dirty until setContact has filled icons. The row height is the larger
     * of the font height and the activity-icon height; an avatar can raise it further, and then
     * 4px of padding are added.
     */
    public final void layout() {
        if (!icons.isEmpty()) {
            iconWidth = ((Image) icons.elementAt(0)).getWidth();
            iconHeight = ((Image) icons.elementAt(0)).getHeight();
            // The row width comes from AppConstants2.getCurrentMode().
            width = AppConstants2.getCurrentMode();
            // font is assigned only when the current screen is not a CanvasView; textWidth is
            // assigned only when it is one, as width minus two activity-icon widths.
            if (!(ChatController.getInstance().display
                    .getCurrent() instanceof CanvasView)) {
                font = AppConstants2.plainSmallFont;
            } else {
                textWidth = width - 2 * iconWidth;
            }

            int fontHeight = font.getHeight();
            int iconImageHeight = ((Image) icons.elementAt(0)).getHeight();
            if (fontHeight > iconImageHeight) {
                rowHeight = fontHeight;
            } else {
                rowHeight = iconImageHeight;
            }

            // Example: font 12 and icon 10 give 12; an avatar 20 high raises this to 20, and the
            // two-line minimum 12*2+3 = 27 wins, so the row is 27 before padding.
            if (contact.showAvatars && contact.multiUser) {
                if (avatar != null) {
                    rowHeight = rowHeight > avatarHeight ? rowHeight : avatarHeight;
                    int minH = fontHeight * 2 + 3;
                    if (rowHeight < minH) rowHeight = minH;
                    // The avatar width is added to iconWidth so that textWidth leaves room for
                    // both the activity icon and the avatar.
                    iconWidth += avatarWidth;
                    textWidth = width - iconWidth;
                } else {
                    // Without an avatar the sizes are zeroed, so the avatarWidth-based x offsets
                    // in paintContent and paintIcons collapse onto the edge margin.
                    avatarWidth = 0;
                    avatarHeight = 0;
                }
            }

            rowHeight += 4;
            int leftIconHeight = 0;
            if (leftIcon != null) {
                leftIconHeight = leftIcon.getHeight();
            }

            if (contact.multiUser) {
                iconY = (rowHeight - leftIconHeight * 2 - 1) >> 1;
                // Two-line centring: (31-24-1)>>1 = 3 for rowHeight 31 and font 12.
                textY = (rowHeight - fontHeight * 2 - 1) >> 1;
            } else {
                iconY = (rowHeight - leftIconHeight) / 2;
                textY = (rowHeight - fontHeight) / 2;
            }

            // The gap check counts only one font height, so it pushes textY down toward centring
            // one line. With the numbers above: the top gap is 3 and the bottom gap is 31-15 = 16,
            // so textY becomes 3 + (13>>1) = 9. In single-line mode the gaps are equal, so nothing
            // changes.
            int topGap = textY;
            int bottomGap = rowHeight - (textY + fontHeight);
            if (topGap < bottomGap) {
                textY += (bottomGap - topGap) >> 1;
            }

            textLimit = textWidth - 4;
            if (clipWidth == 0) {
                clipWidth = width;
            }

        }
        setDirty(true);
    }

    public static ContactHeader getInstance() {
        if (instance == null) {
            instance = new ContactHeader();
        }
        return instance;
    }

    /**
     * Stores the new offset and runs the whole layout again, which also marks the buffer dirty.
     */
    public final void setOffsetY(int y) {
        offsetY = y;
        layout();
    }

    public final int getOffsetY() {
        return offsetY;
    }

    public final int getRowHeight() {
        return rowHeight;
    }

    /** Flips the header between its two-line form and the compact one-line form, and lays it out again. */
    public final void toggleCompact() {
        contact.multiUser = !contact.multiUser;
        needsLayout = true;
        layout();
    }

    /**
     * Resolves and stores the status first, then adds suffix both to statusLine (for the current
     * contact only) and to the target account's email. Example: status "away" resolved to "Away"
     * with suffix " (1)" leaves "Away (1)" in both places.
     */
    public final void appendStatus(String status, String suffix, Account target) {
        setStatusFor(status, target);
        if (target == contact) {
            statusLine += suffix;
            needsLayout = true;
        }
        target.setEmail(target.getEmail() + suffix);
        setDirty(true);
    }

    /**
     * The status is first looked up as a string id. A match is replaced by its localized text, and
     * any other status is used as given. The dirty mark is set when the text changes or when the
     * target is not the current contact.
     */
    public final void setStatusFor(String status, Account target) {
        lookupIndex = MiscUtil.lookupStringId(status);
        String resolved;
        if (lookupIndex != -1) {
            resolved = AppContext.resources.getLocalizedText(lookupIndex);
        } else {
            resolved = status;
        }

        if (!TextUtil.equalsNullSafe(resolved, statusLine)
                || contact != target) {
            setDirty(true);
        }

        // Only the current contact's statusLine changes, but any non-null target has its email
        // overwritten with the resolved text.
        if (target == contact) {
            statusLine = resolved;
            needsLayout = true;
        }

        if (target != null) {
            target.setEmail(resolved);
        }
    }

    /**
     * Stores value in text, the first-line string that paintContent draws. It does not touch
     * subtitle, and does so only when target is the current contact.
     */
    public final void setSubtitleFor(String value, Account target) {
        if (!TextUtil.equalsNullSafe(value, text)
                || contact != target) {
            setDirty(true);
        }

        if (contact == target) {
            text = value;
            needsLayout = true;
        }
    }

    /**
     * Marks dirty only when needsLayout goes from false to true.
     */
    public final void setRefreshed(boolean refreshed) {
        if (true != needsLayout) {
            setDirty(true);
        }

        needsLayout = true;
    }

    /**
     * Paints the full row into the buffer's Graphics in this order: white fill, gradient, left
     * icon, unread icon, first-line text composition, optional second line, first-line draw,
     * avatar or tip icon, divider line.
     */
    private void paintContent(Graphics g, int flags) {
        // When suspended nothing is drawn. paint has already cleared bufferDirty, so the newly
        // created buffer stays as it is until the next setDirty.
        if (AppContext.suspended) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, rowHeight);
        g.setColor(backgroundColor);
        background.drawCached(0, 0, width, rowHeight, g);
        g.setFont(AppConstants2.plainSmallFont);
        // Starts with a 2px margin. A left icon widens the inset to 2 + iconWidth + 2, e.g. 20 for
        // a 16px icon. In mirrored mode text is anchored right at width - textX, so the same value
        // serves as the inset from the right edge.
        int textX = 2;
        rightX = width - 2;
        if (leftIcon != null) {
            if (AppContext.mirrored) {
                g.drawImage(leftIcon, rightX, iconY + 1 + 0, Graphics.TOP | Graphics.RIGHT);
                textX = 2 + leftIcon.getWidth();
                textX += 2;
            } else {
                g.drawImage(leftIcon, 2, iconY + 0, Graphics.TOP | Graphics.LEFT);
                textX = 2 + leftIcon.getWidth();
                textX += 2;
            }
        }

        // In two-line mode the unread icon sits just inside the avatar; otherwise it sits past the
        // activity icon. Example with width 176 and iconWidth 16: right-anchored at x = 176-20 =
        // 156.
        if (unread) {
            if (AppContext.mirrored) {
                if (contact.multiUser) {
                    g.drawImage(unreadIcon, avatarWidth + 3, iconY + 0, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(unreadIcon, iconWidth + 4, iconY + 0, Graphics.TOP | Graphics.LEFT);
                }
            } else if (contact.multiUser) {
                g.drawImage(unreadIcon, width - (avatarWidth + 3), iconY + 0, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawImage(unreadIcon, width - (iconWidth + 4), iconY + 0, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Text that isEmptyText rejects is replaced with "" before it can become mainText.
        if (MiscUtil.isEmptyText(text)) {
            text = "";
        }

        g.setColor(secondaryColor);
        g.setFont(font);
        // When useItems is 1, the first line is drawn from items (emoticon-aware pieces) with
        // TextUtil.drawItems; otherwise mainText is drawn as a plain string.
        Vector items = null;
        int useItems = 0;
        String mainText;
        // Two-line mode always starts from text. Single-line mode prefers statusLine and switches
        // to accentColor when it is present.
        if (contact.multiUser) {
            mainText = text;
        } else {
            mainText = statusLine != null ? statusLine : text;
            if (statusLine != null && !contact.multiUser) {
                g.setColor(accentColor);
            }
        }

        // Example: width 176 and iconWidth 16 on a CanvasView give textWidth 144, textLimit 140,
        // and with textX 20 an availWidth of 120.
        int availWidth = textLimit - textX;
        // The nick is joined onto the first line only when a nick exists and there is no
        // statusLine. The mirrored layout puts the nick first.
        if (!MiscUtil.isEmptyText(nick) && statusLine == null) {
            String combined;
            if (AppContext.mirrored) {
                combined = nick + " - " + mainText;
            } else {
                combined = mainText + " - " + nick;
            }

            // For protocols other than aim and icq, plain text is clipped with clipText. The aim
            // and icq branches truncate with a "..." suffix instead.
            if (!contact.isProtocol("aim") && !contact.isProtocol("icq")) {
                // With avatars and emoticon images both on, only mainText is shaped here, at full
                // width; the nick is left for the second-line block further down.
                if (contact.showAvatars && ChatController.emoticonImages) {
                    if (MessengerUtils.containsSpecialChars(mainText)) {
                        useItems = 1;
                        Vector parts = new Vector();
                        MessengerUtils.splitWithEmoticons(mainText, parts, contact);
                        items = TextUtil.wrapItems(parts,
                                ChatController.getInstance().smileyFrames, font, availWidth, false);
                    } else {
                        mainText = MiscUtil.clipText(mainText, font, availWidth);
                    }
                } else {
                    // Otherwise text and nick split the width in half, e.g. 60px each when
                    // availWidth is 120. Each half is wrapped or clipped on its own and the two
                    // are then joined.
                    String separator = " - " + nick;
                    if (AppContext.mirrored) {
                        separator = nick + " - ";
                    }

                    if (MessengerUtils.containsSpecialChars(combined)) {
                        if (AppContext.mirrored) {
                            combined.substring(0, combined.length() - " - ".length());
                        }
                        useItems = 1;
                        Vector parts = new Vector();
                        MessengerUtils.splitWithEmoticons(mainText, parts, contact);
                        if (AppContext.mirrored) {
                            // The mirrored text half gives up the width of " - " and has an
                            // explicit " - " item appended after it.
                            items = TextUtil.wrapItems(parts,
                                    ChatController.getInstance().smileyFrames,
                                    font, availWidth / 2 - font.stringWidth(" - "), false);
                            items.addElement(" - ");
                        } else {
                            items = TextUtil.wrapItems(parts,
                                    ChatController.getInstance().smileyFrames,
                                    font, availWidth / 2, false);
                        }

                        // The nick-side pieces are appended to the same items vector, so a single
                        // drawItems call renders both halves as one line.
                        Vector tailParts = new Vector();
                        MessengerUtils.splitWithEmoticons(separator, tailParts, contact);
                        Vector tailItems = TextUtil.wrapItems(tailParts,
                                ChatController.getInstance().smileyFrames, font, availWidth / 2, false);

                        for (int index = 0; index < tailItems.size(); ++index) {
                            items.addElement(tailItems.elementAt(index));
                        }
                    } else {
                        String clipped = MiscUtil.clipText(mainText, font, availWidth / 2);
                        if (AppContext.mirrored) {
                            mainText = MiscUtil.clipText(separator, font, availWidth / 2) + clipped;
                        } else {
                            mainText = clipped + MiscUtil.clipText(" - " + nick, font, availWidth / 2);
                        }
                    }
                }
            } else if (MessengerUtils.containsSpecialChars(combined)) {
                useItems = 1;
                Vector parts = new Vector();
                MessengerUtils.splitWithEmoticons(combined, parts, contact);
                items = TextUtil.wrapItems(parts,
                        ChatController.getInstance().smileyFrames, font, availWidth, false);
            } else {
                mainText = MiscUtil.truncateWithSuffix(font, combined, availWidth, "...");
            }
        } else if (MessengerUtils.containsSpecialChars(mainText)) {
            useItems = 1;
            Vector parts = new Vector();
            MessengerUtils.splitWithEmoticons(mainText, parts, contact);
            items = TextUtil.wrapItems(parts, ChatController.getInstance().smileyFrames,
                    font, availWidth, false);
        } else if (!contact.isProtocol("aim") && !contact.isProtocol("icq")) {
            mainText = MiscUtil.clipText(mainText, font, availWidth);
        } else {
            mainText = MiscUtil.truncateWithSuffix(font, mainText, availWidth, "...");
        }

        // The second line is drawn only with avatars and emoticon images on. Its content is chosen
        // in priority order: subtitle, then nick, then statusText. In the first two cases a
        // present statusLine takes the second line in accentColor.
        if (contact.showAvatars && ChatController.emoticonImages) {
            String secondLine = "";
            Vector lineItems = null;
            int lineUseItems = 0;
            if (subtitle != null && subtitle.length() > 0) {
                if (statusLine != null) {
                    g.setColor(accentColor);
                    secondLine = MiscUtil.clipText(statusLine, font, availWidth);
                } else if (MessengerUtils.containsSpecialChars(subtitle)) {
                    lineUseItems = 1;
                    Vector parts = new Vector();
                    MessengerUtils.splitWithEmoticons(subtitle, parts, contact);
                    lineItems = TextUtil.wrapItems(parts,
                            ChatController.getInstance().smileyFrames, font, availWidth, false);
                } else {
                    secondLine = MiscUtil.clipText(subtitle, font, availWidth);
                }

                int fontHeight = font.getHeight();
                // This overwrites the layout value of textY, so the first line drawn later moves
                // up too. Example with rowHeight 31 and font 12: textY = (31-24-2)>>1 = 2 and
                // secondY = 2+1+12 = 15.
                textY = (rowHeight - fontHeight * 2 - 2) >> 1;
                int secondY = textY + 1 + fontHeight;
                if (lineUseItems == 1) {
                    if (AppContext.mirrored) {
                        TextUtil.drawItems(g, lineItems,
                                ChatController.getInstance().smileyFrames, width - textX, secondY, 8);
                    } else {
                        TextUtil.drawItems(g, lineItems,
                                ChatController.getInstance().smileyFrames, textX, secondY, 4);
                    }
                } else if (AppContext.mirrored) {
                    g.drawString(secondLine, width - textX, secondY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(secondLine, textX, secondY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (!MiscUtil.isEmptyText(nick)) {
                if (statusLine != null) {
                    g.setColor(accentColor);
                    secondLine = MiscUtil.clipText(statusLine, font, availWidth);
                } else if (MessengerUtils.containsSpecialChars(nick)) {
                    lineUseItems = 1;
                    Vector parts = new Vector();
                    MessengerUtils.splitWithEmoticons(nick, parts, contact);
                    lineItems = TextUtil.wrapItems(parts,
                            ChatController.getInstance().smileyFrames, font, availWidth, false);
                } else {
                    secondLine = MiscUtil.clipText(nick, font, availWidth);
                }

                int fontHeight = font.getHeight();
                textY = (rowHeight - fontHeight * 2 - 2) >> 1;
                int secondY = textY + 1 + fontHeight;
                if (lineUseItems == 1) {
                    if (AppContext.mirrored) {
                        TextUtil.drawItems(g, lineItems,
                                ChatController.getInstance().smileyFrames, width - textX, secondY, 8);
                    } else {
                        TextUtil.drawItems(g, lineItems,
                                ChatController.getInstance().smileyFrames, textX, secondY, 4);
                    }
                } else if (AppContext.mirrored) {
                    g.drawString(secondLine, width - textX, secondY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(secondLine, textX, secondY, Graphics.TOP | Graphics.LEFT);
                }
            } else if (statusText != null && statusText.length() > 0) {
                String firstLine;
                if (statusLine != null) {
                    g.setColor(accentColor);
                    firstLine = MiscUtil.clipText(statusLine, font, availWidth);
                } else {
                    firstLine = mainText;
                }

                int fontHeight = font.getHeight();
                textY = (rowHeight - fontHeight * 2 - 2) >> 1;
                int secondY = textY + 1 + fontHeight;
                if (useItems == 1) {
                    // useItems is reset because items were already drawn here; without the reset
                    // the first-line draw below would render them a second time.
                    useItems = 0;
                    if (AppContext.mirrored) {
                        TextUtil.drawItems(g, items,
                                ChatController.getInstance().smileyFrames, width - textX, secondY, 8);
                    } else {
                        TextUtil.drawItems(g, items,
                                ChatController.getInstance().smileyFrames, textX, secondY, 4);
                    }
                } else if (AppContext.mirrored) {
                    g.drawString(firstLine, width - textX, secondY, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(firstLine, textX, secondY, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(secondaryColor);
                drawWrapped(g, statusText, textX, textY, availWidth);
            }
        }

        // In single-line mode without a statusLine, statusText is put in front of the already
        // shaped mainText, each getting half the width, e.g. "Busy - Alex" split 60/60.
        if (statusText != null && statusText.length() > 0 && !contact.multiUser && statusLine == null) {
            if (!contact.isProtocol("aim") && !contact.isProtocol("icq")) {
                if (MessengerUtils.containsSpecialChars(statusText + " - " + mainText)) {
                    useItems = 1;
                    Vector parts = new Vector();
                    MessengerUtils.splitWithEmoticons(statusText, parts, contact);
                    items = TextUtil.wrapItems(parts,
                            ChatController.getInstance().smileyFrames, font, availWidth / 2, false);
                    Vector tailParts = new Vector();
                    MessengerUtils.splitWithEmoticons(" - " + mainText, tailParts, contact);
                    Vector tailItems = TextUtil.wrapItems(tailParts,
                            ChatController.getInstance().smileyFrames, font, availWidth / 2, false);

                    for (int index = 0; index < tailItems.size(); ++index) {
                        items.addElement(tailItems.elementAt(index));
                    }
                } else {
                    String trimmed = MiscUtil.clipText(statusText, font, availWidth / 2);
                    mainText = trimmed + MiscUtil.clipText(" - " + mainText, font, availWidth / 2);
                }
            } else if (MessengerUtils.containsSpecialChars(statusText + " - " + mainText)) {
                useItems = 1;
                Vector parts = new Vector();
                MessengerUtils.splitWithEmoticons(statusText + " - " + mainText, parts, contact);
                items = TextUtil.wrapItems(parts,
                        ChatController.getInstance().smileyFrames, font, availWidth, false);
            } else {
                mainText = MiscUtil.truncateWithSuffix(font, statusText + " - " + mainText, availWidth, "...");
            }
        }

        // In two-line mode this switches back from accentColor to the secondary color before the
        // first line is drawn.
        if (contact.multiUser && statusLine != null) {
            g.setColor(secondaryColor);
        }

        // In two-line mode with a statusText, the usual first-line draw is skipped; statusText is
        // drawn here only when a subtitle also exists.
        if (statusText != null && statusText.length() > 0 && contact.multiUser) {
            if (contact.multiUser && subtitle != null && subtitle.length() > 0
                    && statusText != null && statusText.length() != 0) {
                g.setColor(secondaryColor);
                drawWrapped(g, statusText, textX, textY, availWidth);
            }
        } else if (useItems == 1) {
            if (AppContext.mirrored) {
                TextUtil.drawItems(g, items,
                        ChatController.getInstance().smileyFrames, width - textX, textY, 8);
            } else {
                TextUtil.drawItems(g, items,
                        ChatController.getInstance().smileyFrames, textX, textY, 4);
            }
        } else if (AppContext.mirrored) {
            g.drawString(mainText, width - textX, textY, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(mainText, textX, textY, Graphics.TOP | Graphics.LEFT);
        }

        // Paints a background strip over the avatar area, then draws either the avatar or, for a
        // pending conversation member, one frame of the tip animation.
        if (contact.showAvatars && avatar != null && contact.multiUser) {
            g.setColor(backgroundColor);
            if (AppContext.mirrored) {
                g.fillRect(0, 0, avatarWidth + 2, rowHeight);
            } else {
                g.fillRect(width - avatarWidth - 2, 0, textWidth, rowHeight);
            }

            // The member is found by the current conversation's name in the contact's session
            // list; with no open conversation, member stays null and the avatar is shown.
            MessageHistory session = ChatController.getInstance().chatManager.getCurrentConversation();
            Avatar member = null;
            if (session != null) {
                ContactList2 list = contact.getSession(false);
                member = list.findContact(session.getName());
            }

            if (member != null && member.pending) {
                Image tipIcon;
                // The tip sheet is a horizontal strip of square frames, so frameCount is width /
                // height, e.g. 4 for a 64x16 image. Each frame is shown by clipping to one cell
                // and shifting the image left by tipFrame cells.
                int frameCount = (tipIcon = AppContext.resources.getImage(
                        "/" + contact.getProtocol() + "/tipicon",
                        false)).getWidth() / tipIcon.getHeight();

                int frameHeight = tipIcon.getHeight();
                int frameWidth = tipIcon.getHeight();
                if (AppContext.mirrored) {
                    g.setClip(2, (rowHeight - frameHeight) / 2 + 0, frameWidth, frameHeight);
                    g.drawImage(tipIcon, 2 - tipFrame * frameWidth,
                            (rowHeight - frameHeight) / 2 + 0, 20);
                } else {
                    g.setClip(width - 2 - frameWidth, (rowHeight - frameHeight) / 2 + 0,
                            frameWidth, frameHeight);
                    g.drawImage(tipIcon, width - 2 - frameWidth - tipFrame * frameWidth,
                            (rowHeight - frameHeight) / 2 + 0, 20);
                }

                // Restores the clip to the full width and to the height from
                // AppConstants2.getLastMode() so that the divider line below is not clipped.
                g.setClip(0, 0, width, AppConstants2.getLastMode());
                // Advances once per buffer repaint, so the tip animates only while something keeps
                // marking the header dirty.
                ++tipFrame;
                if (tipFrame >= frameCount) {
                    tipFrame = 0;
                }
            } else if (AppContext.mirrored) {
                g.drawImage(avatar, 2, (rowHeight - avatarHeight) / 2 + 0, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(avatar, width - 2, (rowHeight - avatarHeight) / 2 + 0, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // The divider color is read per account: the account's row index offsets the setting key,
        // so different rows read different keys.
        int colorKey = ChatController.getInstance().getAccountRow(contact) + 278;
        lineColor = AppContext.resources.getSettingInt(colorKey, 16);
        g.setColor(lineColor);
        g.drawLine(0, 0 + rowHeight - lineWidth, width, 0 + rowHeight - lineWidth);
        // Clearing needsLayout here lets setRefreshed mark dirty again on its next call.
        needsLayout = false;
    }

    /**
     * Draws one string either as emoticon-aware pieces or as text clipped to maxWidth, anchored
     * right at width - x in mirrored mode.
     */
    private void drawWrapped(Graphics g, String value, int x, int y, int maxWidth) {
        int useItems = 0;
        Vector parts = new Vector();
        String clipped = null;
        if (MessengerUtils.containsSpecialChars(value)) {
            useItems = 1;
            MessengerUtils.splitWithEmoticons(value, parts, contact);
            parts = TextUtil.wrapItems(parts, ChatController.getInstance().smileyFrames, font, maxWidth, false);
        } else {
            clipped = MiscUtil.clipText(value, font, maxWidth);
        }

        if (useItems == 1) {
            if (AppContext.mirrored) {
                TextUtil.drawItems(g, parts, ChatController.getInstance().smileyFrames, width - x, y, 8);
            } else {
                TextUtil.drawItems(g, parts, ChatController.getInstance().smileyFrames, x, y, 4);
            }

        } else {
            if (AppContext.mirrored) {
                g.drawString(clipped, width - x, y, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawString(clipped, x, y, Graphics.TOP | Graphics.LEFT);
            }

        }
    }

    // Invalidate the cached render buffer after any state mutation.
    public final void setDirty(boolean flag) {
        this.bufferDirty = true;
    }

    /**
     * The buffer is re-rendered only when it is missing or dirty. The activity icons are drawn
     * straight onto g on every call, so they can animate without a re-render, but only while the
     * current account has pending requests.
     */
    public final void paint(Graphics g) {
        if (buffer == null || bufferDirty) {
            // The flag is cleared before rendering, so a setDirty call made during paintContent
            // still forces the next paint to render again.
            bufferDirty = false;
            // A new image is made for each re-render, so a changed width or rowHeight takes effect
            // right away. Image.createImage throws when either size is zero or less, so layout
            // must have run with icons loaded first.
            buffer = Image.createImage(width, rowHeight);
            paintContent(buffer.getGraphics(), 0);
        }
        g.drawImage(buffer, 0, offsetY, Graphics.TOP | Graphics.LEFT);
        if (ChatController.getInstance().currentAccount.pendingRequests > 0) {
            paintIcons(g);
        }
    }

    public final void startAnimation() {
        animating = true;
    }

    public final void stopAnimation() {
        animating = false;
    }

    public final void resumeAnimation() {
        animating = true;
    }

    public final boolean isAnimating() {
        return animating;
    }

    /**
     * While animating is true, the counter is reset on every call and frame 0 is always shown.
     * Otherwise calls cycle through frames 0, 0, 1, 1: the ticks go 0→1 and 1→2 (frame 0), then
     * 2→3 and 3→4 (frame 1), and the reset at 4 brings it back to 0.
     */
    public final void paintIcons(Graphics g) {
        if (animating) {
            iconFrame = 1;
            frameTicks = 0;
        }

        if (frameTicks++ < 2) {
            iconFrame = 0;
        } else {
            iconFrame = 1;
            if (frameTicks > 3) {
                frameTicks = 0;
            }
        }

        // offsetY is added because this draws on the screen Graphics, not into the buffer.
        // Two-line mode moves the icon one icon height plus 1px down, to the second row.
        int y = iconY + offsetY;
        // Returns without drawing when the chosen frame does not exist, such as before setContact
        // has filled icons.
        if (icons.size() <= iconFrame) {
            return;
        }

        if (icons.elementAt(iconFrame) != null) {
            if (AppContext.mirrored) {
                if (contact.multiUser) {
                    y += 1 + iconHeight;
                    g.drawImage((Image) icons.elementAt(iconFrame), avatarWidth + 3, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage((Image) icons.elementAt(iconFrame), 2, y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (contact.multiUser) {
                y += 1 + iconHeight;
                g.drawImage((Image) icons.elementAt(iconFrame), width - (avatarWidth + 3), y, Graphics.TOP | Graphics.RIGHT);
            } else {
                g.drawImage((Image) icons.elementAt(iconFrame), width - 2, y, Graphics.TOP | Graphics.RIGHT);
            }
        }

        // Draws the divider line again at the screen offset, on top of the icon drawn after the
        // buffer blit.
        g.setColor(lineColor);
        g.drawLine(0, offsetY + rowHeight - lineWidth, width, offsetY + rowHeight - lineWidth);
    }

    public final void setUnread(boolean value) {
        unread = value;
        setDirty(true);
    }

    /**
     * Marks dirty only when the nick actually changes; null and equal strings are compared
     * null-safely.
     */
    public final void setNick(String value) {
        if (!TextUtil.equalsNullSafe(nick, value)) {
            setDirty(true);
        }

        nick = value;
    }

    public final void setSubtitle(String value) {
        if (!TextUtil.equalsNullSafe(value, subtitle)) {
            setDirty(true);
        }

        subtitle = value;
    }

    /**
     * Outside two-line mode, or with no contact, any avatar is dropped. Otherwise the default
     * network avatar is loaded to get the target size; a supplied image is scaled to that size
     * unless compactMode is on, and then replaces the default.
     */
    public final void setAvatar(Image image) {
        if (contact == null || !contact.multiUser) {
            avatar = null;
            return;
        }

        avatar = AppContext.resources.getImage(
                ChatController.getInstance().getNetworkImagePath(contact, "/avatar"));
        avatarHeight = avatar.getHeight();
        avatarWidth = avatar.getWidth();

        if (image != null) {
            if (!ChatController.getInstance().compactMode) {
                image = MiscUtil.scaleImage(image, avatarWidth, avatarHeight);
            }

            avatar = image;
        }

        // The current displayable must be a ChatForm here, since the cast throws
        // ClassCastException otherwise.
        layout();
        ((ChatForm) ChatController.getInstance().display.getCurrent()).enabled = true;
        setDirty(true);
    }

    /**
     * Marks dirty only when the text changes; the new value is stored either way.
     */
    public final void setStatusText(String value) {
        if (!TextUtil.equalsNullSafe(statusText, value)) {
            setDirty(true);
        }

        statusText = value;
    }

    /**
     * Resolves statusLine again from the stored string id, only if the last setStatusFor matched
     * one. The account's email is left as it was.
     */
    public final void refreshName() {
        if (lookupIndex != -1) {
            statusLine = AppContext.resources.getLocalizedText(lookupIndex);
        }

        setDirty(true);
    }
}
