/*
 * Runnable that reports playback completion of a PartialCacheMoviePlayer to that player's own
 * callbacks when it is run.
 */
package ad;

public class PlayerCompletionNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;

    public PlayerCompletionNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerComplete(this.player);
    }
}
