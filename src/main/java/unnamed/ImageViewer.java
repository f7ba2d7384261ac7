package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ImageViewer implements ProductInfoListener, StatusListener {
  /**
   * Read back by getSelection; the shown code only ever assigns 0 to it.
   */
  private int errorCode = 0;
  /**
   * Guards pendingLoads, which init, onStatus and reset all touch.
   */
  private Object lock = new Object();
  /**
   * Null until the first init, and null again after reset.
   */
  private Vector pendingLoads = null;
  private ImageScaleClient loader = null;
  private static String[] lockModes = { "Unlocked", "LockToX",
      "LockToY", "FullImage", "LockToPartialView" };
  private String name;
  private String value;
  private String code;

  public ImageViewer() {
    ProductInfoClient prod = new ProductInfoClient(this);
    if (prod.isAvailable()) {
      prod.requestProductInfo();
    }
  }

  /**
   * Returns true only when VIEW_CHAT held records, and deletes the store in that case, so an
   * immediate second call returns false.
   */
  public final boolean isActive() {
    boolean hasData = false;
    if (hasStoredRecords()) {
      hasData = true;
      deleteStore();
    }
    return hasData;
  }

  private static void deleteStore() {
    try {
      RecordStore.deleteRecordStore("VIEW_CHAT");
    } catch(Exception ex) {
    }
  }

  /**
   * Opens the store without creating it, so a missing store raises an exception and yields false;
   * finally closes it whatever happens.
   */
  private static boolean hasStoredRecords() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("VIEW_CHAT",
          false);
      return rs.getNumRecords() > 0;
    } catch(Exception ex) {
      return false;
    } finally {
      try { if (rs != null) { rs.closeRecordStore(); } } catch(Exception ex) {}
    }
  }

  /**
   * Does nothing when no client exists; otherwise disconnects the client and drops every pending
   * request.
   */
  public final void reset() {
    if (this.loader != null) {
      this.loader.disconnect(true);
      this.loader = null;
      synchronized(this.lock) {
        this.pendingLoads.removeAllElements();
        this.pendingLoads = null;
      }
    }
  }

  public final void init(String path, int width, int height, int mode, Notifier notif) {
    if (this.loader == null) {
      this.loader = new ImageScaleClient(this);
      this.loader.isAvailable();
    }

    if (this.pendingLoads == null) {
      this.pendingLoads = new Vector();
    }

    // The id from nextDiscoveryId travels with the request, and onStatus uses it to find this ref
    // again.
    SettingRef ctrl = new SettingRef(notif, LocalServiceClient.nextDiscoveryId());
    String cleaned = path;
    String prefix = "file:///";
    if (path.startsWith(prefix)) {
      cleaned = path.substring(prefix.length(), path.length());
    }

    synchronized(this.lock) {
      if (this.pendingLoads != null) {
        this.pendingLoads.addElement(ctrl);
      }
    }

    // Index 3 selects "FullImage".
    this.loader.sendScaleRequest(cleaned, width, height, lockModes[3], ctrl.index);
  }

  public final void onStatus(int status, int id, String path) {
    SettingRef found = null;
    synchronized(this.lock) {
      for (int i = 0; this.pendingLoads != null && i < this.pendingLoads.size(); i++) {
        SettingRef ref = (SettingRef) this.pendingLoads.elementAt(i);
        if (ref != null && ref.index == id) {
          found = ref;
          this.pendingLoads.removeElementAt(i);
          break;
        }
      }
    }

    // Only status 0 notifies the owner; any other status just drops the matched ref.
    if (found != null && status == 0) {
      found.owner.onNotify("file:///" + path);
    }

    // Tears the client down once the last outstanding request has been answered.
    if (this.pendingLoads != null && this.pendingLoads.size() == 0) {
      reset();
    }
  }

  public final int getSelection() {
    return this.errorCode;
  }

  public final void setSelection(int value) {
    this.errorCode = 0;
  }

  public final String getTitle() {
    if (this.name != null) {
      return this.name;
    }
    return "";
  }

  public final String getSubtitle() {
    if (this.value != null) {
      return this.value;
    }
    return "";
  }

  public final void onResult(String name, String value, String code, String ns) {
    this.name = name;
    this.value = value;
    this.code = code;
    // Removes the first '-' and then the first '_', each only when it is not at index 0: "AB-12_x"
    // becomes "AB12x", while "-AB" stays as it is.
    int sep = this.code.indexOf('-');

    if (sep > 0) {
      String prefix = this.code.substring(0, sep);
      String suffix = this.code.substring(sep + 1);

      this.code = prefix + suffix;
    }

    sep = this.code.indexOf('_');
    if (sep > 0) {
      String prefix = this.code.substring(0, sep);
      String suffix = this.code.substring(sep + 1);

      this.code = prefix + suffix;
    }
  }

  public final void refresh() {
    deleteStore();
  }
}
