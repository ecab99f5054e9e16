/*
 * Single-method callback that receives an ActiveCreative; InFeedAdAdapter implements it.
 */
package ad;

import ad.cache.ActiveCreative;

public interface AdLoadedListener {
    void onAdLoaded(ActiveCreative creative);
}
