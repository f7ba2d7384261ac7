/*
 * Plain record for one selectable entry: id, name, status and timestamp.
 */
package unnamed;

class Item {
    public boolean selected;
    public String id;
    public String name;
    public String status;
    public long timestamp;

    Item(MediaFileSelector owner) {
    }
}
