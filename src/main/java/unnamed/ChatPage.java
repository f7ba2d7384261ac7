package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The chat screen (screen id 1021): the conversation of one contact of one account, rendered by
 * RichTextView. Each message of the conversation (MessageHistory) starts a line with its sender;
 * the pieces TextFormatter cut its text into follow. The screen listens to the account's
 * ConversationManager, so a message that arrives while it shows appears at once. Fire writes a
 * message (141), the menu switches (113), closes (115) and saves (190) the chat.
 */
public final class ChatPage extends RichTextView implements ScrollListener {
    public Account account;
    public MessageHistory conversation;

    public ChatPage() {
        super(1021);
    }

    /** Shows the conversation again after new lines arrived. */
    public final void refresh() {
        refreshContent();
        AppCanvas.refreshCanvas();
    }

    /**
     * The lines of the conversation, the last one in view. The event thread (a line sent) and the
     * network thread (a line received) both rebuild them, one after the other.
     */
    public synchronized void refreshContent() {
        onExit();
        if (this.conversation != null) {
            setTitle(this.conversation.getDisplayName());
            // under the title, the status bar is the contact's: its display image (the stock one until it
            // arrives), presence icon, status and name; the list sets the account's again when it shows
            ContactHeader bar = ContactHeader.getInstance();
            Avatar contact = this.account.getSession(false).findContact(this.conversation.getName());
            bar.setAvatar(contact == null ? null : contact.image);
            // its status text as its list row shows it (caption, else url; none while offline)
            String status = contact == null || contact.isDefaultType() ? null
                    : MiscUtil.isEmptyText(contact.caption) ? contact.url : contact.caption;
            bar.setLeftIcon(contact == null ? null : ChatController.getInstance().getStatusIcon(contact, this.account));
            bar.setStatusText(status);
            bar.setSubtitle(null);
            bar.setNick(null);
            bar.setSubtitleFor(this.conversation.getDisplayName(), this.account);
            setHeaderHeight(this.headerHeight + bar.getRowHeight());
            Vector items = this.conversation.getItems();
            for (int i = 0; i < items.size(); i++) {
                DisplayItem item = (DisplayItem) items.elementAt(i);
                if (item.hint != null && i > 0) {
                    appendBreak(false);
                }
                appendText(item.text, item.suffix, null, item.mode, item.align);
            }
        }
        super.refreshContent();
        focusRenderer();
    }

    /** The title bar, then the status bar (ContactHeader) at its foot. */
    public void paintHeader(Graphics g) {
        super.paintHeader(g);
        ContactHeader bar = ContactHeader.getInstance();
        int shift = this.headerHeight - bar.getRowHeight() - bar.getOffsetY();
        g.translate(0, shift);
        bar.paint(g);
        g.translate(0, -shift);
    }

    /** A message was added to a conversation of the account: the open one is shown again. */
    public void onChange(MessageHistory h, int total, int visible) {
        if (h == this.conversation && ChatController.getInstance().display.getCurrent() == this) {
            this.conversation.setLoading(false);
            refresh();
        }
    }

    /** The chat's menu: switch, close, save. */
    public void resetSelection() {
        menuHandler.reset();
        menuHandler.addCommandById(AppConstants.protocolCode113);
        menuHandler.addCommandById(AppConstants.protocolCode115);
        menuHandler.addCommandById(AppConstants.protocolCode190);
        if (this.account.fileTransfers) {
            // pictures from the phone's files, where the network takes files
            menuHandler.addCommandById(AppConstants.protocolCode104);
        }
    }
}
