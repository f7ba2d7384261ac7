/*
 * Delegates byte conversion to Request when the first element is one; otherwise returns null.
 */
package unnamed;

public class ByteConverter {

    public static byte[] toByteArray(ByteConverter data[], short index) {
        if (data[0] instanceof Request) return Request.toByteArray((Request[]) data, index);
        else return null;
    }

}
