/*
 * Delivers the outcome of an ad request: either the chosen creative or an AdErrorCode.
 */
package ad;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;

/**
 * Receives the creative AdLoader chose for a request, or why there is none.
 */
public interface AdCallback {
    void onSuccess(ActiveCreative creative);

    void onError(AdErrorCode code);
}
