// Stand-in for the outside ad SDK's Gunosy Ads mediation (AdGeneration): it requests nothing; it
// reads a response body into a native ad and holds the listener that hears the outcome.
package com.socdm.adgeneration.mediation;

import com.socdm.d.adgeneration.nativead.ADGNativeAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GunosyAdsMediation {
    public interface Listener {
        void onReceiveAd(ADGNativeAd ad);

        void onFailedToReceiveAd();
    }

    Listener listener;
    boolean callNativeAdTrackers;

    static ADGNativeAd createNativeAd(GunosyAdsMediation mediation, String body) throws JSONException {
        JSONArray trackers = new JSONObject(body).optJSONArray("imptrackers");
        List<String> imptrackers = new ArrayList<>();
        for (int i = 0; trackers != null && i < trackers.length(); i++) {
            imptrackers.add(trackers.getString(i));
        }
        return new ADGNativeAd(imptrackers);
    }
}
