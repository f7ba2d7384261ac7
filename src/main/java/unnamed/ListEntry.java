/*
 * Plain holder pairing an index and a value with the NamedItem it came from.
 */
package unnamed;

final class ListEntry {

    public int index;
    public NamedItem source;
    public Object value;

    public ListEntry(int index, NamedItem source, Object value) {
        this.index = index;
        this.source = source;
        this.value = value;
    }
}
