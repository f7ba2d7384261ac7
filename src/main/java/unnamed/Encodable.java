package unnamed;

public class Encodable
{
    /**
     * ops must be non-empty. Only arrays starting with an Operation are encoded; otherwise null is
     * returned.
     */
    public static byte[] encode(Encodable[] ops, short flags)
    {
        if (ops[0] instanceof Operation)
        {
            return Operation.encode((Operation[])ops, flags);
        }
        return null;
    }
}
