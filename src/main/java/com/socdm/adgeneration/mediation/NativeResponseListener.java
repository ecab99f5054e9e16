/*
 * Receives the result of a native ad request for a GunosyAdsMediation and reports success or
 * failure to its listener.
 */
package com.socdm.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import com.socdm.d.adgeneration.utils.AsyncTaskListener;
import com.socdm.d.adgeneration.utils.LogUtils;

import org.json.JSONException;

class NativeResponseListener implements AsyncTaskListener {
    final GunosyAdsMediation mediation;

    /**
     * A null or empty result, or JSON that createNativeAd cannot parse, calls onFailedToReceiveAd.
     * On success the listener receives the ad first, and only then, when callNativeAdTrackers is
     * set, are its impression trackers called.
     */
    public void handleResponse(String result) {
        if (result == null || result.equals("")) {
            LogUtils.d("result is null");
        } else {
            ADGNativeAd nativeAd;
            try {
                nativeAd = GunosyAdsMediation.createNativeAd(mediation, result);
            }
            catch (JSONException e) {
                LogUtils.d(e.getMessage());
                e.printStackTrace();
                mediation.listener.onFailedToReceiveAd();
                return;
            }
            mediation.listener.onReceiveAd(nativeAd);
            if (mediation.callNativeAdTrackers) {
                ADGNativeAd.callTrackers(nativeAd.getImptrackers(), true);
            }
            return;
        }
        mediation.listener.onFailedToReceiveAd();
    }

    NativeResponseListener(GunosyAdsMediation gunosyAdsMediation) {
        mediation = gunosyAdsMediation;
    }

    @Override
    public void onError(Exception e) {
        LogUtils.d(e.getMessage());
        mediation.listener.onFailedToReceiveAd();
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a String, or this cast throws ClassCastException.
        handleResponse((String) result);
    }
}
