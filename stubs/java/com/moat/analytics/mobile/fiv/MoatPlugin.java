// Stand-in for the measurement SDK (Moat): what a tracker is made from.
package com.moat.analytics.mobile.fiv;

public interface MoatPlugin {
}
