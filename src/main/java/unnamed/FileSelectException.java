/*
 * Checked exception with an optional message; the int code is not kept.
 */
package unnamed;

public final class FileSelectException extends Exception {
    public FileSelectException(int error) {
    }

    public FileSelectException(int error, String msg) {
        super(msg);
    }
}
