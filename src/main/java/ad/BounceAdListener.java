package ad;

import ad.cache.ActiveCreative;
import com.five_corp.ad.FiveAdBounce;

/**
 * Passes each loaded creative to FiveAdBounce.showAd with the stored bounce.
 */
public class BounceAdListener implements AdLoadedListener {
    public final FiveAdBounce bounce;

    public BounceAdListener(FiveAdBounce bounce2) {
        this.bounce = bounce2;
    }

    @Override
    public void onAdLoaded(ActiveCreative creative) {
        FiveAdBounce.showAd(this.bounce, creative);
    }
}
