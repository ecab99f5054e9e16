package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import task.PlayerTask;

/**
 * Runs the task against the loader's syncState. Any throwable is turned into a DetailedError for
 * onError, so failures reach the loader instead of escaping the thread.
 */
public class CacheLoadTask implements Runnable {
    public final MoviePlayer2 loader;
    public final PlayerTask listener;

    public CacheLoadTask(MoviePlayer2 loader, PlayerTask listener) {
        this.loader = loader;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            this.listener.execute(this.loader.syncState);
        } catch (Throwable th) {
            this.loader.onError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, th));
        }

    }
}
