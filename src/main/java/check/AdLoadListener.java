/*
 * A callback pair: onResult for an answer, onFailed with an error code otherwise.
 */
package check;

import ad.cache.AdErrorCode;

/**
 * Receives the ad server's answer to an ad check, or why there is none.
 */
public interface AdLoadListener {
    void onResult(AdLoadResult result);

    void onFailed(AdErrorCode code);
}
