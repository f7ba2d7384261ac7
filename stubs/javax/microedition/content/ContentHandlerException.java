/*
 * Stand-in for the phone's content-handler registry (JSR 211), which no Maven registry serves:
 * handlers registered in this JVM by class name, invocations delivered to the listener of the
 * handler they name. An invocation can be handed in at start through the system properties
 * content.invocation.type, content.invocation.url and content.invocation.args (comma separated).
 */
package javax.microedition.content;

public class ContentHandlerException extends Exception {
    public ContentHandlerException(String reason) {
        super(reason);
    }
}
