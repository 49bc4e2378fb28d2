/*
 * Checked exception carrying an HTTP status code, or 0 when no usable answer arrived.
 */
package app.overseer.util;

public final class ServerException extends Exception {
    public final int statusCode;

    public ServerException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
