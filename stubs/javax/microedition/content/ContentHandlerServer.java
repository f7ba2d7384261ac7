/*
 * Stand-in for the phone's content-handler registry (JSR 211), which no Maven registry serves:
 * handlers registered in this JVM by class name, invocations delivered to the listener of the
 * handler they name. An invocation can be handed in at start through the system properties
 * content.invocation.type, content.invocation.url and content.invocation.args (comma separated).
 */
package javax.microedition.content;

import java.util.Vector;

public class ContentHandlerServer extends ContentHandler {
    private final Vector requests = new Vector();
    private RequestListener listener;

    ContentHandlerServer(String id, String authority) {
        super(id, authority);
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
        if (listener != null && !requests.isEmpty()) {
            listener.invocationRequestNotify(this);
        }
    }

    public synchronized Invocation getRequest(boolean wait) {
        if (requests.isEmpty()) {
            return null;
        }
        Invocation request = (Invocation) requests.elementAt(0);
        requests.removeElementAt(0);
        return request;
    }

    public boolean finish(Invocation invocation, int status) {
        return false;
    }

    void deliver(Invocation invocation) {
        synchronized (this) {
            requests.addElement(invocation);
        }
        if (listener != null) {
            listener.invocationRequestNotify(this);
        }
    }
}
