/*
 * Runnable that reports a pause by calling onMoviePlayerPause on the player's callbacks, passing
 * the player itself.
 */
package ad;

public class MoviePlayerPauseTask implements Runnable {
    public final PartialCacheMoviePlayer player;

    public MoviePlayerPauseTask(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerPause(this.player);
    }
}
