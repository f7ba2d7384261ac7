/*
 * Stand-in for the phone's content-handler registry (JSR 211), which no Maven registry serves:
 * handlers registered in this JVM by class name, invocations delivered to the listener of the
 * handler they name. An invocation can be handed in at start through the system properties
 * content.invocation.type, content.invocation.url and content.invocation.args (comma separated).
 */
package javax.microedition.content;

public class Invocation {
    public static final int OK = 5;
    private String url;
    private String type;
    private String id;
    private String[] args = new String[0];
    private boolean responseRequired = true;

    public Invocation(String url, String type, String id) {
        this.url = url;
        this.type = type;
        this.id = id;
    }

    public String getURL() {
        return url;
    }

    public String getType() {
        return type;
    }

    public String getID() {
        return id;
    }

    public String[] getArgs() {
        return args;
    }

    public void setArgs(String[] args) {
        this.args = args == null ? new String[0] : args;
    }

    public void setResponseRequired(boolean responseRequired) {
        this.responseRequired = responseRequired;
    }
}
