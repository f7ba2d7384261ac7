package unnamed;

public class Node {

	// only Serializer arrays can be written; anything else yields null
	public static byte[] serialize(Node[] data, short format) {
		if (data[0] instanceof Serializer) {
			return Serializer.encode((Serializer[])(Serializer[])data, format);
		}
		return null;
	}

}
