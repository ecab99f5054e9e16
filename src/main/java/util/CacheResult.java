/*
 * The private constructor always leaves value null and allows only the three factories;
 * failure(code) wraps the code in a DetailedError.
 */
package util;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

/**
 * A Result that carries no value.
 */
public class CacheResult extends Result {
    private CacheResult(boolean success, DetailedError error) {
        super(success, null, error);
    }

    public static CacheResult success() {
        return new CacheResult(true, null);
    }

    public static CacheResult failure(DetailedError error) {
        return new CacheResult(false, error);
    }

    public static CacheResult failure(AdErrorCode code) {
        return failure(new DetailedError(code));
    }
}
