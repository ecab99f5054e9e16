// Stand-in for the outside ad SDK's banner listener (AdGeneration): it does no network or ad work.
package com.socdm.d.adgeneration;

public abstract class ADGListener {
    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode);
}
