// Stand-in for the measurement SDK (Moat), which no registry serves: the SDK reaches it by
// reflection. Starting it only records that it was started; it measures and sends nothing.
package com.moat.analytics.mobile.fiv;

import android.app.Application;

public class MoatAnalytics {
    private static final MoatAnalytics instance = new MoatAnalytics();

    public MoatOptions options;

    public static MoatAnalytics getInstance() {
        return instance;
    }

    public void start(MoatOptions options, Application application) {
        this.options = options;
    }
}
