/*
 * Eight ad formats whose ordinals double as their codes.
 */
package com.five_corp.ad;

/**
 * Ad formats. The SDK picks per-format settings by ordinal, so the order of the constants is fixed;
 * get takes the ordinal as the wire code.
 */
public enum FiveAdFormat {
    W320_H180,
    INTERSTITIAL_LANDSCAPE,
    INTERSTITIAL_PORTRAIT,
    IN_FEED,
    VIDEO_REWARD,
    BOUNCE,
    CUSTOM_LAYOUT,
    EXTRA;

    public static FiveAdFormat get(int code) {
        // A code outside 0 to 7 throws ArrayIndexOutOfBoundsException; 5 gives BOUNCE.
        return values()[code];
    }
}
