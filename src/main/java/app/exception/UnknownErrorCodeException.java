package app.exception;

import ad.cache.AdErrorCode;

/**
 * Thrown when an enum value does not match a known error code.
 */
public class UnknownErrorCodeException extends DetailedException{
    /**
     * The message carries the code's name and value plus the unmatched index. The cause is always
     * null.
     */
    public UnknownErrorCodeException(final AdErrorCode errorCode, final int index) {
        super(errorCode,
                String.format("DetailedErrorCode name %s: DetailedErrorCode enum value: %d, unknown enum value %d",
                        errorCode.name(), errorCode.value, index), null);
    }
}
