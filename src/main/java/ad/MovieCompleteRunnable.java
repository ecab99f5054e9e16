/*
 * When run, reports playback completion to the player's callbacks through onMoviePlayerComplete,
 * passing the player itself.
 */
package ad;

public class MovieCompleteRunnable implements Runnable {
    public final CachedMoviePlayer owner;

    public MovieCompleteRunnable(CachedMoviePlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.callbacks.onMoviePlayerComplete(owner);
    }
}
