/*
 * Forwards texts from the client to one MainWindow listener and opens rooms through the
 * application engine. Every post method does nothing while no listener is set, so texts sent
 * before setListener or after clear are dropped.
 */
package unnamed;

import java.util.Vector;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Helper class for message dispatching within
 * the client to send messages to the UI layer.
 */
public final class MessageRouter
{
    private MainWindow listener;

    public final void setListener(MainWindow mgr)
    {
        this.listener = mgr;
    }

    /**
     * Clears any previous references.
     */
    public final void clear()
    {
        // dispose of screen listener
        listener = null;

        // clean up
        DisplayManager.shutdown();
        ConversationScreen.clearCurrent();
        ChatTextUtil.clearImageCaches(false);

        System.gc();
    }

    public final void postText(String text)
    {
        if (listener != null)
        {
            listener.addEntry(text);
        }
    }

    public final void postStatus(String text)
    {
        if (listener != null)
        {
            listener.loadGroup(text);
        }
    }

    public final void postError(String text)
    {
        if (listener != null) listener.enqueue(text);
    }

    public final void openRoom(String id, String name)
    {
        // The listener's list is rebuilt even when a session is already open and nothing gets
        // dispatched.
        flushPending();

        if (ImMidlet.instance.hasSession()) return;

        try
        {
            // open the given room, or the home screen if none is given
            if (!ChatTextUtil.isEmpty(id))
            {
                // A non-empty id opens that room with a close request packed into the form
                // request; any failure while dispatching is swallowed.
                AppContext.engine.dispatch(AppContext.packFormRequest(id, name, false, false, false, AppContext.packCloseRequest()));
            } else
            {
                AppContext.engine.dispatch(AppContext.packCloseRequest());
            }
        } catch (Throwable t)
        {
        }
    }

    public final void flushPending()
    {
        if (listener != null)
        {
            listener.rebuildList();
        }
    }

    public final void postTitle(String text)
    {
        if (listener != null)
        {
            listener.removeEntry(text);
        }
    }

    public final void postAll(Vector services)
    {
        if (listener == null) return;

        MainWindow screen = listener;

        int size = services.size();
        for (int i = 0; i < size; i++)
        {
            // Items are matched by each element's toString value, so the Vector may hold any
            // objects whose strings equal item names.
            screen.removeItem(services.elementAt(i).toString());
        }
    }
}
