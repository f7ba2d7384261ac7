/*
 * Plain data holder with public code, content, order and text fields and no behavior.
 */
package unnamed;

public final class Part {
    public int code;
    public String content;
    public int order;
    public String text;
}
