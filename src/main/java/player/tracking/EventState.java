/*
 * Mutable record for one tracked event. It holds the event definition, logger, listener and the
 * key logged as ccid, plus the playback counters that EventTracker updates. EventTracker skips the
 * state once fired is set, and notifyFired sets it before calling the listener.
 */
package player.tracking;

import ad.LogDelegate;
import event.EventInfo;
import model.AdKey;

/**
 * イベントの進行状況
 */
public class EventState {
    public interface Listener {
        /**
         * timeMsの時点で イベント が発生した
         */
        void onEvent(long timeMs, EventInfo info);
    }

    /** コンストラクタに渡される. 追跡対象のイベント */
    public final EventInfo event;
    /** ログの出力先 */
    public final LogDelegate logger;
    /** 発生時に通知を受けるリスナ */
    public final Listener listener;

    /** ログに出す ccid の取得元 */
    public final AdKey contentIdSource;

    /**
     * Player position or timestamp from the previous tracking call; the next call measures elapsed
     * time from it.
     */
    public long lastTimeMs;

 /**
  * 連続再生/累計再生 で, 現時点までに再生された milliseconds
  * */
    public long accumulatedMs = 0;

    /**
     * 再生状態か
     *  */
    public boolean playing = false;

    /**
     * Once true, every EventTracker method skips this state, so the event reaches the listener at
     * most once.
     */
    public boolean fired = false;

    /**
     * Starting not playing with zero totals means the first tracking call only starts playback and
     * adds no time.
     */
    public EventState(LogDelegate logger, EventInfo event, Listener listener, AdKey contentIdSource) {
        this.logger = logger;
        this.event = event;
        this.listener = listener;
        this.contentIdSource = contentIdSource;
        this.lastTimeMs = 0;
        this.accumulatedMs = 0;
        this.playing = false;
        this.fired = false;
    }

    /**
     * イベントを発火してリスナに通知する
     */
    public final void notifyFired(long timeMs) {
        // fired is already set while the listener runs, so anything it triggers sees the event as
        // done.
        fired = true;
        listener.onEvent(timeMs, event);
    }


}
