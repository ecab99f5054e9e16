/*
 * Carries an operation's outcome in public final fields that never change after construction. The
 * factories leave error null on success and value null on failure, so callers check success before
 * reading either.
 */
package util;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

/**
 * The outcome of an operation: a value on success, a DetailedError on failure.
 */
public class Result {
    public final boolean success;
    public final Object value;
    public final DetailedError error;

    protected Result(boolean success, Object value, DetailedError error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static Result success(Object value) {
        return new Result(true, value, null);
    }

    public static Result failure(DetailedError error) {
        return new Result(false, null, error);
    }

    /**
     * Wraps the bare code in a DetailedError, so every failure has the same shape.
     */
    public static Result failure(AdErrorCode code) {
        return failure(new DetailedError(code));
    }
}
