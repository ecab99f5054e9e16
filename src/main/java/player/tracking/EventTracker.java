/*
 * Advances a list of EventState records from three inputs: player positions for MOVIE events,
 * timestamps with a visibility fraction for REAL events, and the movie duration. MOVIE_POSITION
 * events fire once the position reaches their threshold. Other events add up elapsed time while
 * playing and fire when the total reaches the threshold, and SUCCESSION totals drop to zero
 * whenever playback stops. resetPending stops MOVIE accumulation, and checkMovieDuration fires
 * every unfired position event.
 */
package player.tracking;

import ad.AdViewUtils;
import event.EventInfo;
import event.EventKind;
import event.EventType;

import java.util.List;

/**
 * 動画イベントの状態を追跡し, 条件を満たしたものを発火させる
 */
public class EventTracker {

    /**
     * 動画イベントの状態
     * コンストラクタで与えられる
     */
    public List<EventState> events;

    /**
     * @param events 動画イベントの状態
     */
    public EventTracker(List<EventState> events) {
        // The list is kept as given, so the caller's own EventState objects are updated.
        this.events = events;
    }

    /**
     * 再生中の movie イベントを停止状態にする. 連続再生のものは累計をリセットする
     */
    public void resetPending() {
        for (EventState state : this.events) {
            if (state.fired) continue;
            EventInfo event = state.event;
            if (event.type != EventType.MOVIE) continue;
            if (!state.playing) continue;
            // Only SUCCESSION totals are cleared; other kinds keep their total and resume adding
            // to it.
            if (event.kind == EventKind.SUCCESSION) {
                state.accumulatedMs = 0;
            }
            // With playing cleared, the next trackMovie call starts a new interval without
            // counting time since the last position.
            state.playing = false;
        }
    }

    /**
     * いま何ミリ秒だけ再生しているのかを閾値と照らし合わせる
     * @param playerCurrentTimeMs 現在の再生位置
     */
    public void trackMovie(long playerCurrentTimeMs) {
        for (EventState state : this.events) {
            if (state.fired) continue;
            EventInfo info = state.event;
            if (info.type != EventType.MOVIE) continue;

            if (info.kind == EventKind.MOVIE_POSITION) {
                // Position events compare the raw player position, not accumulated time, and pass
                // that position to the listener.
                if (playerCurrentTimeMs >= info.thresholdMs) {
                    state.fired = true;
                    state.listener.onEvent(playerCurrentTimeMs, info);
                }
                continue;
            }
            if (state.playing) {
                long lastTimeMs = state.lastTimeMs;
                // Example: last 4000 and now 4500 adds 500 ms. A position that moved backwards
                // adds nothing and only becomes the new base below.
                if (playerCurrentTimeMs >= lastTimeMs) {
                    state.accumulatedMs += playerCurrentTimeMs - lastTimeMs;
                } else {
                    state.playing = true;
                }
            } else {
                // The first update after a stop only records the position; counting starts with
                // the next call.
                state.playing = true;
            }
            // A threshold of 0 fires on the first update even though nothing has accumulated.
            if (state.accumulatedMs >= info.thresholdMs) {
                state.notifyFired(state.accumulatedMs);
            }

            state.lastTimeMs = playerCurrentTimeMs;
        }
    }

    /**
     * 十分に表示されている間の経過時間を累計し, 閾値を超えたら発火させる
     *
     * @param timestampMs 現在時刻 (ミリ秒)
     * @param visibleFraction 可視率
     */
    public void trackRealTime(long timestampMs, double visibleFraction) {

        for (EventState state : this.events) {
            if (state.fired) continue;
            EventInfo info = state.event;
            if (info.type != EventType.REAL) continue;

            // Each event is judged against its own visibilityThreshold.
            if (AdViewUtils.isVisibleEnough(visibleFraction, info.visibilityThreshold)) {

                if (state.playing) {
                    // Example: a previous call at 10000 and this one at 10250 adds 250 ms of wall
                    // time.
                    long actualTimeMs = timestampMs - state.lastTimeMs;
                    state.accumulatedMs += actualTimeMs;
                } else {
                    state.playing = true;
                }

                if (state.accumulatedMs >= state.event.thresholdMs) {
                    state.notifyFired(state.accumulatedMs);
                }
            } else {
                // Dropping below the visibility threshold stops accumulation; SUCCESSION totals
                // restart from zero, while other kinds keep theirs.
                if (state.playing) {
                    if (state.event.kind == EventKind.SUCCESSION) {
                        state.accumulatedMs = 0;
                    }
                    state.playing = false;
                }
            }

            // Updated on every call, visible or not, so time spent invisible is never counted
            // later.
            state.lastTimeMs = timestampMs;
        }
    }

    /**
     * 再生位置イベントを動画の長さで発火させる. 閾値が動画の長さを超えていればログを出す
     */
    public void checkMovieDuration(long durationMs) {
        for (EventState state : this.events) {
            if (state.fired) continue;
            EventInfo info = state.event;
            if (info.type != EventType.MOVIE) continue;

            if (info.kind == EventKind.MOVIE_POSITION) {

                // A threshold beyond the duration is only logged; the event still fires below with
                // the duration as its time.
                if (durationMs < info.thresholdMs) {
                    state.logger.log(String.format(
                        "eventThresholdMs is larger than movie duration. ccid = %s, thresholdMs = %d, (estimated) movie duration = %d",
                        state.contentIdSource.getValue(), state.event.thresholdMs, durationMs
                    ));
                }

                // Non-position MOVIE events are left untouched here.
                state.fired = true;
                state.listener.onEvent(durationMs, state.event);
            }
        }
    }
}
