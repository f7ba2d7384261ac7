/*
 * Singleton that sends conditional GET requests for known resources as a single RequestBundle and
 * records the results in ResourceCache. update replaces the known resources, which are indexed by
 * both URL and tag. fetch builds the bundle from the requested URLs that are known, registers a
 * PendingRequest under a numeric counter and hands the request to sender. Replies come back
 * through three callbacks. onResponse stores the body of each 200 part. onEvent forwards events to
 * the caller. onComplete classifies the parts, synchronizes ResourceCache, records a success or
 * failure time, notifies the caller and unregisters the request. isStale reads those times back.
 * init must run before getInstance returns anything but null.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResponseCache implements Callback, ActionListener {
    private static ResponseCache instance = null;
    /**
     * Shares its CacheEntry objects with entriesByTag. Both tables are changed only under the lock
     * on this table.
     */
    private final Hashtable entriesByUrl;
    /**
     * Entries whose tag is null are reachable only through entriesByUrl.
     */
    private final Hashtable entriesByTag;
    /**
     * Keyed by the Integer counter value that is also passed as the request id. It is guarded by
     * its own lock.
     */
    private final Hashtable pendingRequests;
    /**
     * Cycles through 1 to 999 via nextRequestId.
     */
    private int requestCounter = 0;

    public ResponseListener sender;
    private String clientName;
    private final String clientVersion;
    /**
     * Filled by Misc.parseUrl from the server URL into three slots, then passed to every
     * RequestBundle.
     */
    private String[] keyParts;
    private String cacheKey;
    /**
     * Public and set from freshness. It is clamped to the min and max freshness only when isStale
     * reads it.
     */
    public long timeout;
    private long defaultAge;
    private final long minFreshness;
    private final long maxFreshness;

    private ResponseCache(String serverUrl, String clientName, String clientVersion,
            long freshness, long defaultAge, long minFreshness, long maxFreshness) {
        this.entriesByTag = new Hashtable();
        this.entriesByUrl = new Hashtable();
        this.pendingRequests = new Hashtable(5);
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        String[] parts = new String[3];
        Misc.parseUrl(serverUrl, parts);
        this.keyParts = parts;
        this.cacheKey = serverUrl;
        this.timeout = freshness;
        this.defaultAge = defaultAge;
        this.minFreshness = minFreshness;
        this.maxFreshness = maxFreshness;
    }

    public static void init(String serverUrl, String clientName, String clientVersion,
            long freshness, long defaultAge, long minFreshness, long maxFreshness) {
        // Only the first call takes effect; later calls with other settings are ignored.
        if (ResponseCache.instance == null) {
            ResponseCache.instance = new ResponseCache(serverUrl, clientName,
                clientVersion, freshness, defaultAge, minFreshness, maxFreshness);
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static ResponseCache getInstance() {
        return ResponseCache.instance;
    }

    public final void update(ResourceDescriptor[] descriptors) {
        // Clears both tables first, so resources missing from the new descriptors are forgotten.
        this.clearEntries();
        this.storeEntries(descriptors);
    }

    /**
     * readTime holds the last success and readLong the last failure, as written by onComplete
     * under the first argument of fetch. Equal times, as when neither is recorded, take the
     * failure branch. Example: with a min of 60000, a max of 600000, a timeout of 30000 and a
     * newer success, the ttl is 60000, so the URL becomes stale 60 seconds after that success.
     */
    public final boolean isStale(String url) {
        ResourceCache cache;
        long timestamp;
        long ttl;

        // the clamped timeout applies after the latest success, the default age after a failure
        if ((cache = ResourceCache.getInstance()).readTime(url) > cache.readLong(url)) {
            timestamp = cache.readTime(url);
            if (this.timeout < this.minFreshness) {
                ttl = this.minFreshness;
            } else if (this.timeout > this.maxFreshness) {
                ttl = this.maxFreshness;
            } else {
                ttl = this.timeout;
            }
        } else {
            timestamp = cache.readLong(url);
            ttl = this.defaultAge;
        }

        long elapsed;
        if ((elapsed = System.currentTimeMillis() - timestamp) > ttl) {
            return true;
        }
        return false;
    }

    public final void onResponse(Part part, byte[] data, Object requestId) {
        Object stored;
        CacheEntry entry;
        // Ignores replies whose id is no longer registered, for example after expiry or
        // completion.
        if (requestId == null || (stored = this.pendingRequests.get(requestId)) == null) return;

        // Only 200 parts whose tag matches a known entry are stored, under that entry's URL
        // together with the part's payload.
        if (part.statusCode == 200 && data != null
            && (entry = (CacheEntry) this.entriesByTag.get(part.tag)) != null) {
            ResourceCache.getInstance().writeData(entry.url, data, part.payload);
        }
    }

    public final void onEvent(String requestId, int event, MessageSource data, Object context) {
        Object stored;
        PendingRequest pending;
        if (context == null || (stored = this.pendingRequests.get(context)) == null) return;

        if ((pending = (PendingRequest) stored).listener != null) {
            // The caller's token replaces the internal counter, so the listener sees its own
            // context.
            pending.listener.onEvent(requestId, event, data, pending.token);
        }
    }

    public final void onComplete(int statusCode, String statusMessage, MessageSource data,
            Object requestId, Response response) {
        int completed = 0;
        // Parts are examined only for a status of 1 with data present; any other outcome skips
        // straight to recording a failure.
        if (data != null && requestId != null && statusCode == 1) {
            PartMap partMap;
            if ((partMap = (PartMap) data).statusCode == 200) {
                Vector updatedUrls = new Vector();
                Vector notModifiedUrls = new Vector();
                Enumeration keys = partMap.getPartNames();
                // Starts as complete and drops to 0 as soon as any part is missing or has a status
                // other than 200 or 304. Parts with unknown tags still count toward completion but
                // add no URL.
                completed = 1;

                while (keys.hasMoreElements()) {
                    Part part;
                    if ((part = partMap.getPart((String) keys.nextElement())) != null) {
                        if (part.statusCode == 304) {
                            CacheEntry entry;
                            if ((entry = (CacheEntry) this.entriesByTag.get(part.tag)) != null) {
                                notModifiedUrls.addElement(entry.url);
                            }
                        } else if (part.statusCode == 200) {
                            CacheEntry entry;
                            if ((entry = (CacheEntry) this.entriesByTag.get(part.tag)) != null) {
                                updatedUrls.addElement(entry.url);
                            }
                        } else {
                            completed = 0;
                            break;
                        }
                    } else {
                        completed = 0;
                        break;
                    }
                }

                if (completed != 0) {
                    String[] updated = null;
                    if (updatedUrls.size() > 0) {
                        updated = new String[updatedUrls.size()];
                        Enumeration urlEnum = updatedUrls.elements();
                        int idx = 0;
                        while (urlEnum.hasMoreElements()) {
                            updated[idx++] = (String) urlEnum.nextElement();
                        }
                    }

                    String[] unchanged = null;
                    if (notModifiedUrls.size() > 0) {
                        unchanged = new String[notModifiedUrls.size()];
                        Enumeration urlEnum = notModifiedUrls.elements();
                        int idx = 0;
                        while (urlEnum.hasMoreElements()) {
                            unchanged[idx++] = (String) urlEnum.nextElement();
                        }
                    }

                    // Not reached when any part failed, so ResourceCache is synchronized only when
                    // every part succeeded.
                    ResourceCache.getInstance().synchronize(updated, unchanged);
                }
            } else if (partMap.statusCode == 304) {
                // A whole-response 304 treats every item of the first bundle sent as unchanged.
                if (response.items[0] != null
                    && response.items[0] instanceof RequestBundle) {
                    RequestBundle bundle;
                    String[] allUrls = new String[(bundle = (RequestBundle) response.items[0]).size()];
                    Enumeration items = bundle.items();
                    int idx = 0;
                    while (items.hasMoreElements()) {
                        allUrls[idx++] = ((BundleItem) items.nextElement()).url;
                    }
                    ResourceCache.getInstance().synchronize(new String[0], allUrls);
                    completed = 1;
                }
            }
        }

        // Runs on every outcome. The request's id string gets a success or failure time for
        // isStale, the completion listener is called with the caller's token, and the registration
        // is removed.
        synchronized (this.pendingRequests) {
            Object stored;
            if ((stored = this.pendingRequests.get(requestId)) != null) {
                PendingRequest pending = (PendingRequest) stored;
                if (completed != 0) {
                    ResourceCache.getInstance().writeTime(pending.requestId, System.currentTimeMillis());
                } else {
                    ResourceCache.getInstance().writeLong(pending.requestId, System.currentTimeMillis());
                }
                if (pending.errorListener != null) {
                    pending.errorListener.onComplete(statusCode, statusMessage, data, pending.token, response);
                }
            }
            this.pendingRequests.remove(requestId);
        }

        ResourceCache.getInstance().isReady();
    }

    public final boolean fetch(String method, String[] urls, Callback listener, ActionListener completionListener, byte delay, Object token, String region) {
        // Returns false without sending when no sender is set.
        if (this.sender == null) return false;

        boolean hasRegion;
        String statusCode;
        // A non-empty region is used and flagged. Otherwise the ResourceCache status is used, and
        // "premium" when that is null.
        if ((statusCode = (hasRegion = !Misc.isEmpty(region)) ? region : ResourceCache.getInstance().getStatus()) == null) {
            statusCode = "premium";
        }

        RequestBundle bundle = new RequestBundle(this.keyParts, this.clientName, this.clientVersion, statusCode, hasRegion);

        synchronized (this.entriesByUrl) {
            // Requested URLs not added through update are silently skipped. A URL with no cached
            // value sends "1".
            for (int i = 0; i < urls.length; i++) {
                if (this.entriesByUrl.containsKey(urls[i])) {
                    CacheEntry entry = (CacheEntry) this.entriesByUrl.get(urls[i]);
                    String cachedEtag = ResourceCache.getInstance().getString(urls[i]);
                    bundle.addItem(new BundleItem("GET", entry.etag, cachedEtag == null ? "1" : cachedEtag));
                }
            }
        }

        // Advances the counter. The Integer key and the string id carry the same number.
        String requestId = this.nextRequestId();
        Integer counter = new Integer(this.requestCounter);
        Response response = new Response(new RequestBundle[]{bundle}, this, counter, requestId, this);
        response.requestType = 5;
        response.retryCount = delay;
        response.priority = 20000;
        response.attempts = 60000;
        response.statusCode = ResponseListener.defaultStatus;
        response.requestName = this.cacheKey;

        // Expired entries are dropped before the new one is added, under the same lock onComplete
        // uses.
        synchronized (this.pendingRequests) {
            this.evictExpired();
            this.pendingRequests.put(counter, new PendingRequest(method, this.requestCounter, token, completionListener, listener));
        }

        // Called only after registration, so a reply cannot arrive before its PendingRequest is in
        // the table.
        this.sender.send(response, true);
        return true;
    }

    private void clearEntries() {
        synchronized (this.entriesByUrl) {
            this.entriesByTag.clear();
            this.entriesByUrl.clear();
        }
    }

    private void storeEntries(ResourceDescriptor[] descriptors) {
        // A null array leaves the tables as they are, which after update means empty.
        if (descriptors == null) return;

        synchronized (this.entriesByUrl) {
            for (int i = 0; i < descriptors.length; i++) {
                CacheEntry entry = new CacheEntry(descriptors[i].url, descriptors[i].etag);
                if (descriptors[i].etag != null) {
                    this.entriesByTag.put(descriptors[i].etag, entry);
                }
                // A later descriptor with the same URL, or the same tag, replaces the earlier
                // entry.
                this.entriesByUrl.put(descriptors[i].url, entry);
            }
        }
    }

    // drops pending requests older than 45 seconds
    private void evictExpired() {
        synchronized (this.pendingRequests) {
            // Keys are collected first and removed afterwards, so the key enumeration is not
            // walked while the table changes.
            Vector expired = new Vector(this.pendingRequests.size());
            Enumeration keys = this.pendingRequests.keys();

            while (keys.hasMoreElements()) {
                Integer key = (Integer) keys.nextElement();
                if (((PendingRequest) this.pendingRequests.get(key)).timestamp
                    + 45000L > System.currentTimeMillis()) continue;
                expired.addElement(key);
            }

            Enumeration expiredKeys = expired.elements();
            while (expiredKeys.hasMoreElements()) {
                this.pendingRequests.remove(expiredKeys.nextElement());
            }
        }
    }

    private String nextRequestId() {
        // Wraps from 999 back to 1, so the id is never 0 once this has been called. For example,
        // 998 becomes 999, then 1.
        if (this.requestCounter >= 999) {
            this.requestCounter = 1;
        } else {
            this.requestCounter++;
        }
        return Integer.toString(this.requestCounter);
    }
}
