/*
 * Abstract base whose only state is a public label string.
 */
package unnamed;

public abstract class NamedItem
{
    public String label;
}
