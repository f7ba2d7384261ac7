/*
 * Holds a single string value with a getter and a setter.
 */
package unnamed;

public final class ValueHolder {
    private String str;

    public final void setValue(String key) {
	str = key;
    }

    public final String getValue() {
	return str;
    }
}
