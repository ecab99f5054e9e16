package player.tracking;

import ad.cache.ActiveCreative;
import ad.cache.AdRequest;
import event.AdRequestType;
import event.EventInfo;

import java.util.Map;

/**
 * 広告プレイヤーが広告動画の再生に必要な情報をまとめる
 */
public class PlayerConfig {
    public final ActiveCreative source;

    public final AdRequest loader;

    /* configuration */
    public final AdRequestType eventSink;
    public final ScreenMode screenMode;
    public final boolean enabled;
    public final long durationMs;
    public final double speed;

    /**
     * Raw Map, so key and value types are not checked.
     */
    public Map extras;

    /* states */
    public boolean loaded;
    public boolean ready;

    public EventInfo eventInfo;

    /**
     * Only the final configuration fields are set here. extras, loaded, ready and eventInfo start
     * as null or false and stay mutable.
     */
    public PlayerConfig(
            ActiveCreative source,
            AdRequest loader,
            AdRequestType eventSink,
            ScreenMode screenMode,
            boolean enabled,
            long durationMs,
            double speed
    ) {
        this.source = source;
        this.loader = loader;
        this.eventSink = eventSink;
        this.screenMode = screenMode;
        this.enabled = enabled;
        this.durationMs = durationMs;
        this.speed = speed;
    }
}
