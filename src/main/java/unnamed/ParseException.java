package unnamed;

/**
 * Thrown when a JSON text or value is not what the reader or a getter expects.
 */
public final class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
