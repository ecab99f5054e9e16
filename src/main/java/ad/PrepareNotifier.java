package ad;

/**
 * Posted to the main handler, so onMoviePlayerPrepare runs there and not on the work thread.
 */
public class PrepareNotifier implements Runnable {
    public final MoviePlayer2 player;

    public PrepareNotifier(MoviePlayer2 player2) {
        this.player = player2;
    }

    @Override
    public void run() {
        this.player.callbacks.onMoviePlayerPrepare(this.player);
    }
}
