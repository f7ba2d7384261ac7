/*
 * Collects conditional GET entries into one POST request bundle and produces both its body and its
 * headers. addItem appends entries, toBytes writes each entry's method, URL and If-None-Match
 * value as UTF-8 with a blank line between entries, and buildPostHeader writes the POST request
 * line and headers using urlParts[2] as path and urlParts[1] as host. configureConnection sets the
 * same method and headers on an HttpConnection instead, without Host or Content-Length.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestBundle extends Node {
    private String[]     urlParts;
    /**
     * Indexed by URL; a second entry with the same URL replaces the map entry, while items keeps
     * both.
     */
    private Hashtable itemsByUrl;
    private Vector  items;
    private String  clientId;
    private String  homeNetworkId;
    private String  serviceName;
    public boolean cacheable;

    public RequestBundle(String[] urlParts, String clientId, String homeNetworkId, String serviceName, boolean cacheable) {
        this.urlParts = urlParts;
        itemsByUrl = new Hashtable(30);
        items = new Vector(30);
        this.clientId = clientId;
        this.homeNetworkId = homeNetworkId;
        this.serviceName = serviceName;
        this.cacheable = cacheable;
    }

    /**
     * Writes one "Name: value" header line ending in CRLF.
     */
    private static void appendHeader(StringBuffer sb, String name, String value) {
        sb.append(name);
        sb.append(':');
        sb.append(' ');
        sb.append(value);
        sb.append("\r\n");
    }

    /**
     * Writes one entry as a request line followed by its If-None-Match header.
     */
    private static void appendBundleItem(StringBuffer sb, BundleEntry item) {
        sb.append(item.method);
        sb.append(' ');
        sb.append(item.url);
        sb.append("\r\n");
        sb.append("If-None-Match: ");
        sb.append(item.etag);
        sb.append("\r\n");
    }

    public final void addItem(BundleEntry item) {
        itemsByUrl.put(item.url, item);
        items.addElement(item);
    }

    public final Enumeration items() {
        return items.elements();
    }

    public final int size() {
        return items.size();
    }

    /**
     * Two entries GET /a (etag x) and GET /b (etag y) give "GET /a\r\nIf-None-Match: x\r\n\r\nGET
     * /b\r\nIf-None-Match: y\r\n"; no entries give an empty array.
     */
    public final byte[] toBytes() {
        StringBuffer sb = new StringBuffer();
        Enumeration e = items();
        Object obj = null;

        if (e.hasMoreElements()) {
            appendBundleItem(sb, (BundleEntry) e.nextElement());
        }
        while (e.hasMoreElements()) {
            BundleEntry item = (BundleEntry) e.nextElement();
            sb.append("\r\n");
            appendBundleItem(sb, item);
        }
        return Misc.getBytesWithEncoding(sb.toString(), "UTF-8");
    }

    /**
     * length becomes the Content-Length value, so it should be the byte length of the body from
     * toBytes. The blank line at the end closes the header block.
     */
    public final byte[] buildPostHeader(int length) {
        StringBuffer sb = new StringBuffer();
        sb.append("POST");
        sb.append(' ');
        sb.append(this.urlParts[2]);
        sb.append(' ');
        sb.append("HTTP/1.1");
        sb.append("\r\n");
        appendHeader(sb, "Host", this.urlParts[1]);
        appendHeader(sb, "Content-Type", "application/x-oz-requestbundle; version=1.0; charset=\"utf-8\"");
        appendHeader(sb, "Accept-Language", "en-us");
        appendHeader(sb, "X-Oz-ClientId", this.clientId);
        appendHeader(sb, "X-Oz-HomeNetworkId", this.homeNetworkId);
        appendHeader(sb, "X-Nokia-Service", this.serviceName);
        appendHeader(sb, "Content-Length", Integer.toString(length));
        sb.append("\r\n");
        return Misc.getBytesWithEncoding(sb.toString(), "UTF-8");
    }

    public final void configureConnection(HttpConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept-Language", "en-us");
        connection.setRequestProperty("Content-Type", "application/x-oz-requestbundle; version=1.0; charset=\"utf-8\"");
        connection.setRequestProperty("X-Oz-ClientId", this.clientId);
        connection.setRequestProperty("X-Oz-HomeNetworkId", this.homeNetworkId);
        connection.setRequestProperty("X-Nokia-Service", this.serviceName);
    }
}
