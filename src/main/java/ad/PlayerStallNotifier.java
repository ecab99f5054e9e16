/*
 * Runnable that reports a playback stall of a PartialCacheMoviePlayer to that player's own
 * callbacks when it is run.
 */
package ad;

public class PlayerStallNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;

    public PlayerStallNotifier(PartialCacheMoviePlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerStall(this.player);
    }
}
