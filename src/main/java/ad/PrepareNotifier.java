/*
 * When run, reports the player as prepared to the player's own callbacks.
 */
package ad;

public class PrepareNotifier implements Runnable {
    public final PartialCacheMoviePlayer player;

    public PrepareNotifier(PartialCacheMoviePlayer player2) {
        this.player = player2;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerPrepare(this.player);
    }
}
