/*
 * Adds the player's surface view to the ad view when it is built, and totals how long the movie
 * has played. start and stop bracket each running interval against elapsedRealtime, and every
 * other lifecycle call maps onto start, stop or reset. The methods that touch the counters are
 * synchronized, so calls from player threads do not interleave.
 */
package ad.timer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import ad.VideoAdView;
import ad.data.MovieInfo;
import resource.ImageLoader;
import surface.SurfaceProvider;
import ui.AdContainer;

/**
 * The view side of a movie player: it puts the player's surface into the ad view and keeps the
 * time the movie has played. The players call it from their own threads.
 */
public class PlaybackTimer {
    /**
     * The view that owns the timer.
     */
    public interface Controller {
    }

    public final Handler handler = new Handler(Looper.getMainLooper());
    public long playedMs;
    /**
     * -1 means not running; otherwise it is the elapsedRealtime at which the current interval
     * began.
     */
    public long runningSinceMs = -1;

    public PlaybackTimer(Context context, Controller controller, VideoAdView view, AdContainer container, ImageLoader imageLoader,
                         MovieInfo movieInfo, SurfaceProvider surfaceProvider) {
        view.addAdView(surfaceProvider.view);
    }

    public synchronized void start() {
        // A repeated start keeps the first start time, so no time is lost or counted twice.
        if (runningSinceMs < 0) {
            runningSinceMs = SystemClock.elapsedRealtime();
        }
    }

    public synchronized void stop() {
        if (runningSinceMs >= 0) {
            // Example: a start at 10,000 ms and a stop at 13,500 ms add 3,500 ms.
            playedMs += SystemClock.elapsedRealtime() - runningSinceMs;
            runningSinceMs = -1;
        }
    }

    public void flush() {
        stop();
    }

    public synchronized void reset() {
        // Clears both the total and any running interval.
        playedMs = 0;
        runningSinceMs = -1;
    }

    public void release() {
        reset();
    }

    public void pauseClock() {
        stop();
    }

    public void resumeClock() {
        start();
    }

    public void pauseEvents() {
        stop();
    }

    public void resumeEvents() {
        start();
    }

    public void onPlaybackStarted() {
        start();
    }
}
