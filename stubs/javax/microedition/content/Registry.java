/*
 * Stand-in for the phone's content-handler registry (JSR 211), which no Maven registry serves:
 * handlers registered in this JVM by class name, invocations delivered to the listener of the
 * handler they name. An invocation can be handed in at start through the system properties
 * content.invocation.type, content.invocation.url and content.invocation.args (comma separated).
 */
package javax.microedition.content;

import java.util.Hashtable;

public class Registry {
    private static final Hashtable servers = new Hashtable();
    private static final Registry registry = new Registry();
    /** The start invocation goes to the first handler registered (the MIDlet's), once. */
    private static boolean started;

    public static Registry getRegistry(String classname) {
        return registry;
    }

    /** The handler of the MIDlet class; the first call registers it, the very first with the start invocation if one was handed in. */
    public static synchronized ContentHandlerServer getServer(String classname) throws ContentHandlerException {
        ContentHandlerServer server = (ContentHandlerServer) servers.get(classname);
        if (server == null) {
            server = new ContentHandlerServer(System.getProperty("content.handler.id", classname),
                    System.getProperty("content.handler.authority", "local"));
            servers.put(classname, server);
            servers.put(server.getID(), server);
            String type = System.getProperty("content.invocation.type");
            if (type != null && !started) {
                started = true;
                Invocation start = new Invocation(System.getProperty("content.invocation.url", ""), type, server.getID());
                String args = System.getProperty("content.invocation.args");
                if (args != null) {
                    start.setArgs(args.split(",", -1));
                }
                server.deliver(start);
            }
        }
        return server;
    }

    public ContentHandler forID(String id, boolean exact) {
        return id == null ? null : (ContentHandler) servers.get(id);
    }

    public boolean invoke(Invocation invocation) throws ContentHandlerException {
        ContentHandlerServer target = (ContentHandlerServer) servers.get(invocation.getID());
        if (target == null) {
            throw new ContentHandlerException("no handler " + invocation.getID());
        }
        target.deliver(invocation);
        return false;
    }
}
