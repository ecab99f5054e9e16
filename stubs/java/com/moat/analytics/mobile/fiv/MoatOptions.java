// Stand-in for the measurement SDK (Moat): its start-up options.
package com.moat.analytics.mobile.fiv;

public class MoatOptions {
    public boolean autoTrackGMAInterstitials;
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
    public boolean loggingEnabled;
}
