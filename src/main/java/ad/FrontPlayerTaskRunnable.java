/*
 * Runnable posted by onError with postAtFrontOfQueue. It runs one PlayerTask against the player's
 * shared PlaybackSession and turns any throwable into an uncaught-exception error.
 */
package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import task.PlayerTask;

/**
 * Same as PlayerTaskRunnable: the task runs against syncState, and uncaught throwables become a
 * DetailedError passed to the player's onError.
 */
public class FrontPlayerTaskRunnable implements Runnable {
    public final PartialCacheMoviePlayer player;
    public final PlayerTask task;


    public FrontPlayerTaskRunnable(PartialCacheMoviePlayer player, PlayerTask task) {
        this.player = player;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            this.task.execute(this.player.syncState);
        } catch (Throwable th) {
            // This error goes back into onError, which posts one more front-of-queue teardown.
            this.player.onError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, th));
        }

    }
}
