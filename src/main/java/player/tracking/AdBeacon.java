/*
 * Carries one beacon's inputs: the creative and the request it concerns, playback figures fixed
 * once at construction, and public mutable fields for extras and progress. Nothing here
 * synchronises those mutable fields.
 */
package player.tracking;

import ad.cache.ActiveCreative;
import ad.cache.AdRequest;
import event.AdRequestType;
import event.EventInfo;

import java.util.Map;

/**
 * 広告リクエストの種類ごとに送るビーコンの情報をまとめる
 */
public class AdBeacon {
    public final ActiveCreative source;

    public final AdRequest request;

    /* configuration */
    public final AdRequestType requestType;
    public final ScreenMode screenMode;
    public final boolean soundEnabled;
    public final long positionMs;
    public final double maxVisibleRatio;

    /**
     * Raw Map, so key and value types are not checked.
     */
    public Map extras;

    /* states */
    public boolean loaded;
    /**
     * ready, like loaded, is a plain non-volatile field, so a write from another thread needs
     * outside synchronisation to be seen.
     */
    public boolean ready;

    public EventInfo eventInfo;

    /**
     * Only the final configuration fields are set here. extras, loaded, ready and eventInfo start
     * as null or false and stay mutable.
     */
    public AdBeacon(
            ActiveCreative source,
            AdRequest request,
            AdRequestType requestType,
            ScreenMode screenMode,
            boolean soundEnabled,
            long positionMs,
            double maxVisibleRatio
    ) {
        this.source = source;
        this.request = request;
        this.requestType = requestType;
        this.screenMode = screenMode;
        this.soundEnabled = soundEnabled;
        this.positionMs = positionMs;
        this.maxVisibleRatio = maxVisibleRatio;
    }
}
