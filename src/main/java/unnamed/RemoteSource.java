/*
 * RemoteSource is the abstract base for request sources whose every operation returns raw response
 * bytes. Subclasses implement the fetch, submit and read methods. The constructor records a name
 * and copies the session from the application's main view when that view exists.
 */
package unnamed;

public abstract class RemoteSource {
    public String session, name;

    public RemoteSource(String pname) {
        name = pname;
        // The session is read once, here. It stays null when there is no main view, and later
        // session changes are not picked up.
        if (App.instance.mainView != null)
            session = App.instance.mainView.getSession();
    }

    /**
     * With zero chunks this returns a new empty array instead of null, so callers can read its
     * length directly.
     */
    public byte[] firstChunk(byte[][] chunks) {
        if (chunks.length > 0)
            return chunks[0];
        return new byte[0];
    }

    public abstract byte[] fetchSource(String s);
    public abstract byte[] submitForm(String s, String s1, String[] as, String s2, String s3);
    public abstract byte[] readStatus();
    public abstract byte[] fetchWithFlag(String s, boolean flag);
    public abstract byte[] readAll();
    public abstract byte[] fetchById(String s);
    public abstract byte[] readHeader();
    public abstract byte[] readCache();
    public abstract byte[] readDefault();
    public abstract byte[] submitIndexed(String s, String s1, int i, String s2, int j);
    public abstract byte[] fetchNamed(String s);
    public abstract byte[] submitMulti(String s, String s1, String s2, String[] as, String s3);
    public abstract byte[] fetchList(String s, String s1, String[] as);
    public abstract byte[] fetchOption(String s, String s1, String s2, boolean flag);
    public abstract byte[] fetchPair(String s, String s1, String s2, String s3);
    public abstract byte[] fetchTagged(String s);
    public abstract byte[] fetchExtra(String s);
    public abstract byte[] fetchFlagged(String s, String s1, String s2, String s3, boolean flag);
    public abstract byte[] fetchArray(String s, String[] as);
    public abstract byte[] fetchArrayAlt(String s, String[] as);
    public abstract byte[] fetchArrayOther(String s, String[] as);
    public abstract byte[] submitAll(String s, String s1, String s2, String s3, String s4);
    public abstract byte[] readTail();
    public abstract byte[] fetchBoolean(boolean flag, boolean flag1, String s);
    public abstract byte[] fetchPairKeys(String s, String s1);
}
