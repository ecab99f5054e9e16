/*
 * Records calls in static fields instead of starting anything. initialize increments
 * initializations, which isInitialized reads, and withInitListener keeps the last listener, so a
 * test can check both. Nothing here resets that state, so a test sets initializations to zero
 * before using it.
 */
package com.facebook.ads;

import android.content.Context;

/** Test double for the Audience Network SDK that AudienceNetworkInitializer finds by reflection. */
public class AudienceNetworkAds {
    public static int initializations;
    public static InitListener listener;

    public static boolean isInitialized(Context context) {
        return initializations > 0;
    }

    public static InitSettingsBuilder buildInitSettings(Context context) {
        return new InitSettingsBuilder();
    }

    public interface InitListener {
        void onInitialized(InitResult result);
    }

    public interface InitResult {
        String getMessage();
    }

    public static class InitSettingsBuilder {
        public InitSettingsBuilder withInitListener(InitListener initListener) {
            listener = initListener;
            return this;
        }

        public void initialize() {
            initializations++;
        }
    }
}
