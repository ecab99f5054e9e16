package ad;

/**
 * Runnable that reports completion of the given player to that player's callbacks.
 */
public class PlayerCompletionNotifier implements Runnable {
    public final MoviePlayer2 player;

    public PlayerCompletionNotifier(MoviePlayer2 player) {
        this.player = player;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerComplete(this.player);
    }
}
