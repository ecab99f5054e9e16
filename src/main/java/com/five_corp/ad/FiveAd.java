package com.five_corp.ad;

import android.content.Context;

import ad.AdLoader2;
import ad.SdkRegistry;
import util.CacheResult;

/**
 * The SDK's entry point: the host app initialises it once, before it makes any ad.
 */
public final class FiveAd {
    private FiveAd() {
    }

    /**
     * Builds the SDK's components, restores what the last run saved and starts the workers. Later
     * calls return the first call's result without doing it again.
     */
    public static synchronized boolean initialize(Context context, FiveAdConfig config) {
        SdkRegistry registry = SdkRegistry.getInstance();
        if (registry.loader != null) {
            return registry.loader.initialized;
        }
        AdLoader2 loader = new AdLoader2(context, config);
        registry.loader = loader;
        CacheResult result = loader.initialize();
        loader.initialized = result.success;
        return result.success;
    }
}
