/*
 * Runnable that reports a pause of the given player to that player's own callbacks.
 */
package ad;

public class PausePlayerTask implements Runnable
{
    public final CachedMoviePlayer player;

    public PausePlayerTask(CachedMoviePlayer player)
    {
        this.player = player;
    }

    @Override
    public void run()
    {
        player.callbacks.onMoviePlayerPause(player);
    }
}
