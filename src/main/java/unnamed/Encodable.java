/*
 * Encodes the array only when its first element is an Operation, copying it into an Operation[]
 * for Operation.encode; otherwise it returns null.
 */
package unnamed;

public class Encodable
{
    public static byte[] encode(Encodable[] ops, short flags)
    {
        if (ops[0] instanceof Operation)
        {
            Operation[] array = new Operation[ops.length];
            System.arraycopy(ops, 0, array, 0, ops.length);
            return Operation.encode(array, flags);
        }
        return null;
    }
}
