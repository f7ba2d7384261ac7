/*
 * Stand-in for the phone's Personal Information Management API (JSR-75 PIM): a failed list
 * operation.
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
    public PIMException(String message)
    {
        super(message);
    }
}
