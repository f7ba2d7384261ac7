package unnamed;

/**
 * The text behind StringTable. The suite ships no language resource, so a text is shown as its
 * number in brackets, e.g. "[17]", followed by its parameters.
 */
final class Texts
{
    private Texts()
    {
    }

    static String format(int code, String[] params)
    {
        StringBuffer text = new StringBuffer("[").append(code).append(']');
        for (int i = 0; params != null && i < params.length; i++)
        {
            text.append(' ').append(params[i]);
        }
        return text.toString();
    }
}
