/*
 * Generic tree node holding a type, an optional name, a value and ordered children; getChild finds
 * a child by position and findChild by name.
 */
package unnamed;

import java.util.Vector;

public final class PropertyNode
{
    public int type;
    public String name;
    public Vector children;
    public Object value;

    /**
     * Every constructor creates an empty children Vector, so addChild works right away.
     */
    public PropertyNode()
    {
        children = null;
        value = null;
        name = null;
        children = new Vector();
        value = null;
    }

    public PropertyNode(int _type, Object _value)
    {
        children = null;
        value = null;
        type = _type;
        children = new Vector();
        value = _value;
    }

    public PropertyNode(int _type)
    {
        children = null;
        value = null;
        type = _type;
        children = new Vector();
    }

    public final void addChild(Object obj)
    {
        children.addElement(obj);
    }

    /**
     * Returns null when the index is past the end; a negative index makes Vector.elementAt throw,
     * and a child that isn't a PropertyNode fails the cast.
     */
    public final Object getChild(int childIndex)
    {
        PropertyNode child = null;
        if(childIndex < children.size())
            child = (PropertyNode)children.elementAt(childIndex);
        return child;
    }

    /**
     * Returns the first direct child whose name equals childName, or null; childName must not be
     * null, and null children are skipped.
     */
    public final Object findChild(String childName)
    {
        PropertyNode child = null;
        boolean found = false;
        for(int index = 0; !found && index < children.size(); index++)
        {
            PropertyNode candidate;
            if((candidate = (PropertyNode)children.elementAt(index)) != null && childName.equals(candidate.name))
            {
                child = candidate;
                found = true;
            }
        }

        return child;
    }
}
