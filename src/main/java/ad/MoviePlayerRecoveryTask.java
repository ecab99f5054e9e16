/*
 * Runnable that, when run, reports its player as recoverable through that player's own callbacks
 * object.
 */
package ad;

public class MoviePlayerRecoveryTask implements Runnable {
    
    public final PartialCacheMoviePlayer owner;
    
    public MoviePlayerRecoveryTask(PartialCacheMoviePlayer player) {
        this.owner = player;
    }
    
    @Override
    public void run() {
        this.owner.callbacks.onMoviePlayerRecoverable(this.owner);
    }
}
