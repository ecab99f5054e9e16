// Stand-in for the outside ad SDK's callback of one background request (AdGeneration).
package com.socdm.d.adgeneration.utils;

public interface AsyncTaskListener {
    void onSuccess(Object result);

    void onError(Exception e);
}
