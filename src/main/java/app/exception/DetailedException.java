package app.exception;

import cache.ErrorCode;

/**
 * Exception that carries an {@link ErrorCode}.
 */
public class DetailedException extends Exception {
    public final ErrorCode errorCode;

    public DetailedException(final ErrorCode errorCode, final String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Appends the error code, then the cause when present, with no separator between the
        // parts.
        return super.toString() + errorCode.toString() + (getCause() == null ? "" : getCause().toString());

    }
}
