package unnamed;

/**
 * The chat screen (screen id 1021): the conversation of one contact of one account, rendered by
 * RichTextView.
 */
public final class ChatPage extends RichTextView {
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
}
