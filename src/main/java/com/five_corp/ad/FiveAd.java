/*
 * Holds the one-time SDK setup behind a private constructor: initialize stores the new SDK in the
 * shared registry, runs its setup and records whether setup succeeded.
 */
package com.five_corp.ad;

import android.content.Context;

import ad.AdSdk;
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
        // A second call, even after a failed setup, returns the stored result instead of retrying.
        if (registry.sdk != null) {
            return registry.sdk.initialized;
        }
        AdSdk sdk = new AdSdk(context, config);
        // Registered before setup runs, so the registry keeps this SDK even when setup fails.
        registry.sdk = sdk;
        CacheResult result = sdk.initialize();
        sdk.initialized = result.success;
        return result.success;
    }
}
