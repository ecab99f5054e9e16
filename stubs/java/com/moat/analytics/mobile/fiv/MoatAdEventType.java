// Stand-in for the measurement SDK (Moat): the kinds of playback events.
package com.moat.analytics.mobile.fiv;

public enum MoatAdEventType {
    AD_EVT_COMPLETE,
    AD_EVT_ENTER_FULLSCREEN,
    AD_EVT_EXIT_FULLSCREEN,
    AD_EVT_FIRST_QUARTILE,
    AD_EVT_MID_POINT,
    AD_EVT_PAUSED,
    AD_EVT_PLAYING,
    AD_EVT_SKIPPED,
    AD_EVT_START,
    AD_EVT_STOPPED,
    AD_EVT_THIRD_QUARTILE,
    AD_EVT_VOLUME_CHANGE
}
