// Stand-in for the outside header-bidding SDK's callback (Amazon APS): it does no network or ad work.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError error);

    void onSuccess(DTBAdResponse response);
}
