/*
 * Callbacks by which an ad tells the host app about loading, errors, clicks and playback, each
 * handed the ad it concerns; ErrorCode names the failure passed to onFiveAdError.
 */
package com.five_corp.ad;

/**
 * Receives an ad's events on the main thread.
 */
public interface FiveAdListener {
    enum ErrorCode {
        NETWORK_ERROR(1),
        NO_AD(2),
        BAD_APP_ID(3),
        STORAGE_ERROR(4),
        INTERNAL_ERROR(5),
        INVALID_STATE(6),
        BAD_SLOT_ID(7),
        SUPPRESSED(8);

        /**
         * The int each error is reported as; toInt returns it, e.g. NO_AD gives 2.
         */
        public final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }
    }

    void onFiveAdLoad(FiveAdInterface ad);

    void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode);

    void onFiveAdClick(FiveAdInterface ad);

    void onFiveAdImpressionImage(FiveAdInterface ad);

    void onFiveAdViewThrough(FiveAdInterface ad);

    void onFiveAdReplay(FiveAdInterface ad);

    void onFiveAdClose(FiveAdInterface ad);

    void onFiveAdStart(FiveAdInterface ad);

    void onFiveAdPause(FiveAdInterface ad);

    void onFiveAdResume(FiveAdInterface ad);

    void onFiveAdStall(FiveAdInterface ad);

    void onFiveAdRecover(FiveAdInterface ad);
}
