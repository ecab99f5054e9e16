// Stand-in for the measurement SDK (Moat): makes the tracking sessions.
package com.moat.analytics.mobile.fiv;

public class MoatFactory {
    public static MoatFactory create() {
        return new MoatFactory();
    }

    public ReactiveVideoTracker createCustomTracker(MoatPlugin plugin) {
        return new ReactiveVideoTracker(((ReactiveVideoTrackerPlugin) plugin).partnerCode);
    }
}
