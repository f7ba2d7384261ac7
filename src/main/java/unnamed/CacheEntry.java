/*
 * Pairs a resource URL with a changeable tag string that ResponseCache uses to match response
 * parts back to the URL.
 */
package unnamed;

public final class CacheEntry {
    public final String url;
    public String etag;

    public CacheEntry(String url, String etag) {
        this.url = url;
        this.etag = etag;
    }
}
