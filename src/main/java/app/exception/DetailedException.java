/*
 * An exception that carries an AdErrorCode; toString appends the code and, when a cause is
 * present, the cause's text directly after the standard text, with no separators.
 */
package app.exception;

import ad.cache.AdErrorCode;

/**
 * Exception that carries an {@link AdErrorCode}.
 */
public class DetailedException extends Exception {
    public final AdErrorCode errorCode;

    public DetailedException(final AdErrorCode errorCode, final String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return super.toString() + errorCode.toString() + (getCause() == null ? "" : getCause().toString());

    }
}
