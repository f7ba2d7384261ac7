/*
 * Base for parsed messages with a content type and optional headers; parse builds a MarkupDocument
 * from the bytes and the first argument node's data.
 */
package unnamed;

import java.util.Hashtable;

public abstract class MessageSource {
	public String contentType;
	private Hashtable headers = null;

	public static MessageSource parse(byte[] bytes, Node[] args) {
		MarkupDocument document;
		// args[0] must be a DataNode.
		return document = MarkupDocument.parse(bytes, ((DataNode) args[0]).data);
	}

	public static MessageSource empty() {
		return null;
	}

	/**
	 * The header table is created on first use, so getHeader returns null until then.
	 */
	public final void setHeader(String key, String value) {
		if (headers == null)
			headers = new Hashtable();
		headers.put(key, value);
	}

	public final String getHeader(String key) {
		if (headers != null)
			return (String) headers.get(key);
		else
			return null;
	}
}
