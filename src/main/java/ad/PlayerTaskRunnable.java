/*
 * Adapts a PlayerTask to Runnable so it can run wherever a Runnable is expected. Each run reads
 * the player's syncState at that moment, so a task sees the value current when it runs, not when
 * it was queued.
 */
package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import task.PlayerTask;

/**
 * Runs the task against the player's syncState. Any throwable is turned into a DetailedError for
 * onError, so failures reach the player instead of escaping the thread.
 */
public class PlayerTaskRunnable implements Runnable {
    public final PartialCacheMoviePlayer player;
    public final PlayerTask task;

    public PlayerTaskRunnable(PartialCacheMoviePlayer player, PlayerTask task) {
        this.player = player;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            this.task.execute(this.player.syncState);
        } catch (Throwable th) {
            this.player.onError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, th));
        }

    }
}
