package unnamed;

/**
 * Interface implemented by classes which store catalog items.
 * @see Contact3
 */
public interface Catalog {
    /**
     * Retrieves the type of entries stored in this catalog.
     * @return one of the constants representing type of item in this catalog.
     */
    byte getType();

    /**
     * Retrieves item of the catalog by given index.
     * @param index the index of item to retrieve.
     * @return the item in the catalog by given index.
     */
    Account getItem(int index);

    /**
     * Adds item to catalog.
     * @param item the item to add.
     */
    void addItem(Account item);

    /**
     * Finds item in the catalog.
     * @param nick nick of item to find.
     * @return item found by given nick.
     */
    Account findItem(String nick);

    /**
     * Puts item into the catalog.
     * @param nick nick of item.
     * @param item the item to put.
     */
    void putItem(String nick, Account item);

    /**
     * Retrieves a value corresponding to a given index and item.
     * @param index the index of the item whose value to retrieve.
     * @param contact the item whose value to retrieve.
     * @return the value corresponding to a given index and item.
     */
    String getKeyAt(int index, Account contact);

    /**
     * Puts a keyname/value pair.
     * @param keyname the key name.
     * @param valueData the value.
     */
    void putValue(String keyname, String valueData);

    /**
     * Removes item corresponding to the given key.
     * @param keyname the name of key.
     */
    void removeKey(String keyname);

    /**
     * Retrieves data corresponding to given key.
     * @param keyname the name of key.
     * @return the data corresponding to given key.
     */
    String getValue(String keyname);

    /**
     * Puts item in catalog.
     * @param item the item to put in catalog.
     * @param nick nick of item to put.
     * @param name the name of item to put.
     */
    void putTriple(String item, String nick, String name);
}
