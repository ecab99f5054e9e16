// Stand-in for the measurement SDK (Moat): one video's tracking session. It keeps what it is given
// (the ad's parameters, duration and view, the events in order, the volume) and sends nothing.
package com.moat.analytics.mobile.fiv;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {
    public final String partnerCode;
    public Map adIds;
    public Integer duration;
    public View view;
    public Double volume;
    public boolean stopped;
    public final List<MoatAdEvent> events = new ArrayList<>();

    public ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public Boolean trackVideoAd(Map adIds, Integer duration, View view) {
        this.adIds = adIds;
        this.duration = duration;
        this.view = view;
        return Boolean.TRUE;
    }

    public void dispatchEvent(MoatAdEvent event) {
        if (!stopped) {
            events.add(event);
        }
    }

    public void setPlayerVolume(Double volume) {
        this.volume = volume;
    }

    public void stopTracking() {
        stopped = true;
    }
}
