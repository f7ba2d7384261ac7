/*
 * Holds a document decoded from a received byte buffer as parallel lists of keys and values. It
 * picks a concrete parser from the first three characters of the text. Subclasses fill the lists
 * through putValue and set typeCodeValue, which getTypeCode and isSupportedType read.
 */
package unnamed;

import java.util.Vector;

/**
 * Base of a parsed document: a list of keys and values plus a type code; parseDocument picks the
 * subclass from the first characters of the text. Its label is the reply's transaction id.
 */
public abstract class ParsedDocument extends NamedItem
{
    protected String typeCode;
    protected String typeCodeValue;
    protected String altName;
    protected String tag;
    protected boolean dirty = false;
    /**
     * Zero means ready, as isReady reports.
     */
    protected short status = 0;

    protected String name;
    protected String secondaryText;
    /**
     * Parallel to values: the value for the key at index i is the value at index i.
     */
    protected Vector keys;
    protected Vector values;

    private ParsedDocument() { }

    protected ParsedDocument(String theName, short theStatus)
    {
	name = theName;
	status = theStatus;
	keys = new Vector(5);
	values = new Vector(5);
    }

    public static ParsedDocument parseDocument(byte[] buf)
    {
	String data = null;

	// A leading byte of 3 is first tried as WBXML; any decoding failure leaves data null, so plain
	// text decoding below takes over.
	if (buf[0] == 3)
	{
	    try
	    {
		data = new WbxmlCodec(buf, Config.getEncoding()).getXml();
	    }
	    catch (Exception exc)
	    {
		// empty result
	    }
	}

	if (data == null)
	{
	    data = Config.fromBytes(buf);
	}

	// The buffer must be non-empty and the text at least three characters long, or these lines
	// throw; an unknown prefix returns null.
	String magic = data.substring(0, 3).toUpperCase();

	if (magic.equals("WV1"))
	{
	    return new TokenParser(data);
	}
	else if (magic.equals("<?X"))
	{
	    return new TransactionParser(data);
	}

	return null;
    }

    public boolean isReady()
    {
	return status == 0;
    }

    public String getTypeCode()
    {
	return typeCodeValue;
    }

    public abstract String getTitle();
    public abstract String getSummary();

    public String getFirstString()
    {
	// The ST value is either a single String or a Vector of them; an empty Vector throws here.
	Object o = getValue("ST");

	if (o instanceof String)
	{
	    return (String) o;
	}

	if (o instanceof Vector)
	{
	    Vector strings = (Vector) o;

	    return (String) strings.elementAt(0);
	}

	return null;
    }

    public String getSecondString()
    {
	if (getValue("ST") instanceof Vector)
	{
	    Vector strings = (Vector) getValue("ST");

	    // Only a Vector can hold a second string, so a single String yields null.
	    return (String) ((strings.size() > 1) ? strings.elementAt(1) : null);
	}

	return null;
    }

    public Object getValue(String key)
    {
	// With duplicate keys only the first value added is found, since putValue never replaces.
	int index = keys.indexOf(key);

	if (index != -1)
	{
	    return values.elementAt(index);
	}

	return null;
    }

    protected void putValue(String key, Object value)
    {
	keys.addElement(key);
	values.addElement(value);
    }

    public boolean isSupportedType(boolean extendedDi)
    {
	// Throws if no type code was set; DI counts only when extendedDi is true.
	return typeCodeValue.equals("PN") ||
	       typeCodeValue.equals("NM") ||
	       (extendedDi && typeCodeValue.equals("DI")) ||
	       typeCodeValue.equals("IU") ||
	       typeCodeValue.equals("GG") ||
	       typeCodeValue.equals("RI") ||
	       typeCodeValue.equals("IR") ||
	       typeCodeValue.equals("PO") ||
	       typeCodeValue.equals("PR") ||
	       typeCodeValue.equals("UL");
    }

    public abstract void prepare();
    public abstract ParsedDocument getNextItem();

    public boolean isProtected()
    {
	return false;
    }

    public int getDefaultIndex()
    {
	return -1;
    }

    public int getPosition()
    {
	return -1;
    }

    public boolean isDirty()
    {
	return dirty;
    }

    public void linkTo(ParsedDocument doc, boolean sibling)
    {
    }
}
