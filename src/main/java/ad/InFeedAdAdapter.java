package ad;

import ad.cache.ActiveCreative;
import com.five_corp.ad.FiveAdInFeed;

/**
 * Listener that hands each loaded creative to its FiveAdInFeed.
 */
public class InFeedAdAdapter implements AdLoadedListener {
    public final FiveAdInFeed feed;

    public InFeedAdAdapter(FiveAdInFeed feed) {
        this.feed = feed;
    }

    @Override
    public void onAdLoaded(ActiveCreative creative) {
        // Passes the wrapped feed and the creative to FiveAdInFeed.showAd.
        FiveAdInFeed.showAd(this.feed, creative);
    }
}
