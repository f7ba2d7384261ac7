/*
 * Stand-in for the phone's content-handler registry (JSR 211), which no Maven registry serves:
 * handlers registered in this JVM by class name, invocations delivered to the listener of the
 * handler they name. An invocation can be handed in at start through the system properties
 * content.invocation.type, content.invocation.url and content.invocation.args (comma separated).
 */
package javax.microedition.content;

public class ContentHandler {
    private final String id;
    private final String authority;

    ContentHandler(String id, String authority) {
        this.id = id;
        this.authority = authority;
    }

    public String getID() {
        return id;
    }

    public String getAuthority() {
        return authority;
    }
}
