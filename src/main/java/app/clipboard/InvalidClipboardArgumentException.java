/*
 * Marks an invalid clipboard argument with a caller-supplied message.
 */
package app.clipboard;

public final class InvalidClipboardArgumentException extends IllegalArgumentException {
    public InvalidClipboardArgumentException(String message) {
        super(message);
    }
}
