package ad;

/**
 * Runs the owner's recoverable callback with the owner itself as argument.
 */
public class MoviePlayerRecoveryTask implements Runnable {
    
    public final MoviePlayer2 owner;
    
    public MoviePlayerRecoveryTask(MoviePlayer2 player) {
        this.owner = player;
    }
    
    @Override
    public void run() {
        this.owner.callbacks.onMoviePlayerRecoverable(this.owner);
    }
}
