/*
 * Public rewarded-video ad that leaves loading and showing to a RewardAdLoader built for the
 * activity and slot, whose controller keeps the listener and the state.
 */
package com.five_corp.ad;

import android.app.Activity;

import ad.AdEventDispatcher;
import ad.RewardAdLoader;

/**
 * A rewarded video: loadAdAsync loads an ad for the slot, show plays it fullscreen over the activity,
 * and it can be closed only once the movie has played to its end.
 */
public class FiveAdVideoReward implements FiveAdInterface {
    private final RewardAdLoader loader;

    public FiveAdVideoReward(Activity activity, String slotId) {
        this.loader = new RewardAdLoader(activity, slotId);
    }

    public void setListener(FiveAdListener listener) {
        // The listener is wrapped so that each event reaches it with this object as the ad.
        loader.adController.setListener(new AdEventDispatcher(this, listener));
    }

    public void loadAdAsync() {
        loader.adController.loadAd(true, loader);
    }

    public FiveAdState getState() {
        return loader.adController.getState();
    }

    /**
     * Shows the loaded ad; false when none is loaded.
     */
    public boolean show() {
        return loader.showIfLoaded();
    }
}
