// Stand-in for the outside ad SDK's native ad (AdGeneration): it holds the impression tracker
// URLs, and calling them only logs each one; nothing is fetched.
package com.socdm.d.adgeneration.nativead;

import com.socdm.d.adgeneration.utils.LogUtils;

import java.util.List;

public class ADGNativeAd {
    private final List<String> imptrackers;

    public ADGNativeAd(List<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public List<String> getImptrackers() {
        return imptrackers;
    }

    public static void callTrackers(List<String> trackers, boolean impression) {
        for (String tracker : trackers) {
            LogUtils.d("tracker not sent: " + tracker);
        }
    }
}
