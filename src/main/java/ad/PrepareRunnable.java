/*
 * Runnable that forwards a prepared event to adView.callbacks.onMoviePlayerPrepare, passing the
 * player itself as sender.
 */
package ad;

public class PrepareRunnable implements Runnable {
    public final CachedMoviePlayer adView;
    public PrepareRunnable(CachedMoviePlayer adView) {
        this.adView = adView;
    }
    @Override
    public void run() {
        adView.callbacks.onMoviePlayerPrepare(adView);
    }
}
