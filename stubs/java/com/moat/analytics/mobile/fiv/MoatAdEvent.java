// Stand-in for the measurement SDK (Moat): a playback event and the playhead it happened at.
package com.moat.analytics.mobile.fiv;

public class MoatAdEvent {
    public final MoatAdEventType type;
    public final Integer adPlayhead;
    public final Double adVolume;

    public MoatAdEvent(MoatAdEventType type) {
        this(type, null, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer adPlayhead) {
        this(type, adPlayhead, null);
    }

    public MoatAdEvent(MoatAdEventType type, Integer adPlayhead, Double adVolume) {
        this.type = type;
        this.adPlayhead = adPlayhead;
        this.adVolume = adVolume;
    }
}
