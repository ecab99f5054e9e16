// Stand-in for the outside header-bidding SDK's bid request (Amazon APS): it does no network or
// ad work. It has no bidder, so loadAd() answers onFailure on the main looper, as a request that
// got no bid would.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DTBAdSize size;
    private Runnable pending;

    public void setSizes(DTBAdSize size) {
        this.size = size;
    }

    /** The stand-in answers once and never refreshes. */
    public void setAutoRefresh() {
    }

    public void loadAd(final DTBAdCallback callback) {
        stop();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                callback.onFailure(new AdError("no bid for " + size));
            }
        };
        handler.post(pending);
    }

    public void stop() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
