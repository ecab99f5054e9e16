package ad;

import ad.cache.ActiveCreative;

import com.five_corp.ad.FiveAdW320H180;

/**
 * Passes the ad and the loaded creative to the static FiveAdW320H180.showAd.
 */
public class AdLoadListener implements AdLoadedListener {
    public final FiveAdW320H180 ad;

    public AdLoadListener(FiveAdW320H180 ad){
        this.ad = ad;
    }

    @Override
    public void onAdLoaded(ActiveCreative creative) {
        FiveAdW320H180.showAd(this.ad, creative);
    }
}
