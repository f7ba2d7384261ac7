/*
 * Pairs a Notifier with an int index in two public mutable fields.
 */
package unnamed;

public final class SettingRef {

    public Notifier owner;
    public int index;

    public SettingRef(Notifier owner, int index) {
        this.owner = owner;
        this.index = index;
    }
}
