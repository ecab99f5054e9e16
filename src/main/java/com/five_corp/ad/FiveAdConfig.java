/*
 * A plain settings holder: only appId is fixed, while formats starts as every format and can be
 * narrowed by the host.
 */
package com.five_corp.ad;

import java.util.EnumSet;
import java.util.Set;

/**
 * Settings the host app gives the SDK: its app id, the formats it shows, and the ad server's
 * address.
 */
public class FiveAdConfig {
    public final String appId;
    public Set<FiveAdFormat> formats = EnumSet.allOf(FiveAdFormat.class);
    /** Base URL of the ad server, for example "http://127.0.0.1:8080". */
    public String serverUrl;

    public FiveAdConfig(String appId) {
        this.appId = appId;
    }
}
