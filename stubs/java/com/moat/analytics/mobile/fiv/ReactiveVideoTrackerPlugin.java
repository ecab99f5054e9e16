// Stand-in for the measurement SDK (Moat): the plugin for a video the app's own player plays.
package com.moat.analytics.mobile.fiv;

public class ReactiveVideoTrackerPlugin implements MoatPlugin {
    public final String partnerCode;

    public ReactiveVideoTrackerPlugin(String partnerCode) {
        this.partnerCode = partnerCode;
    }
}
