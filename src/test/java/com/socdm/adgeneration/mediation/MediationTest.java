/*
 * Checks GunosyAdsMediation's response path and AudienceNetworkInitializer. A listener records
 * what the mediation reports: an ad's impression trackers, or "failed". NativeResponseListener
 * must turn a JSON reply into an ADGNativeAd and treat empty, null or unparsable replies and
 * errors as failures. initAudienceNetwork must start AudienceNetworkAds only once and register a
 * listener.
 */
package com.socdm.adgeneration.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.facebook.ads.AudienceNetworkAds;
import com.socdm.d.adgeneration.nativead.ADGNativeAd;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediationTest {
    private final List<Object> heard = new ArrayList<>();
    private final GunosyAdsMediation mediation = new GunosyAdsMediation();

    {
        mediation.listener = new GunosyAdsMediation.Listener() {
            @Override
            public void onReceiveAd(ADGNativeAd ad) {
                heard.add(ad.getImptrackers());
            }

            @Override
            public void onFailedToReceiveAd() {
                heard.add("failed");
            }
        };
    }

    @Test
    public void responseBecomesNativeAdForListener() {
        mediation.callNativeAdTrackers = true;
        new NativeResponseListener(mediation).onSuccess("{\"imptrackers\":[\"http://localhost/imp\"]}");
        // Exactly one ad was heard, and its tracker list holds the single URL from the JSON.
        assertEquals(Arrays.asList(Arrays.asList("http://localhost/imp")), heard);
    }

    @Test
    public void emptyOrBrokenResponseOrErrorIsAFailure() {
        NativeResponseListener listener = new NativeResponseListener(mediation);
        listener.onSuccess("");
        listener.onSuccess(null);
        listener.onSuccess("not json");
        listener.onError(new Exception("timeout"));
        assertEquals(Arrays.asList("failed", "failed", "failed", "failed"), heard);
    }

    @Test
    public void audienceNetworkIsInitializedOnceWithListener() throws Exception {
        // Resetting the static count means only this test's calls are counted; the second call
        // must then see isInitialized true and skip.
        AudienceNetworkAds.initializations = 0;
        AudienceNetworkInitializer.initAudienceNetwork(RuntimeEnvironment.getApplication(), false);
        AudienceNetworkInitializer.initAudienceNetwork(RuntimeEnvironment.getApplication(), false);
        assertEquals(1, AudienceNetworkAds.initializations);
        assertNotNull(AudienceNetworkAds.listener);
    }
}
