package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import task.PlayerTask;

/**
 * Same as CacheLoadTask: the task runs against syncState, and uncaught throwables become a
 * DetailedError passed to the loader's onError.
 */
public class CacheLoadRetryTask implements Runnable {
    public final MoviePlayer2 loader;
    public final PlayerTask listener;


    public CacheLoadRetryTask(MoviePlayer2 loader, PlayerTask listener) {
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
