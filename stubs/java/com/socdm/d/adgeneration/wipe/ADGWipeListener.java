// Stand-in for the outside ad SDK's wipe listener (AdGeneration): it does no network or ad work.
package com.socdm.d.adgeneration.wipe;

public interface ADGWipeListener {
    void onReceiveAd();

    void onCloseWipe();
}
