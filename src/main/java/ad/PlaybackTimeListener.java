package ad;

import error.AdErrorInfo;
import player.tracking.EventState;

/**
 * Passes each tracked position to the viewable-impression check; errorInfo is ignored.
 */
public class PlaybackTimeListener
        implements EventState.Listener
{

    public final AdController player;

    public PlaybackTimeListener(AdController player)
    {
        this.player = player;
    }

    @Override
    public void onEvent(long position, AdErrorInfo errorInfo)
    {
        AdController.handleViewableImpression(this.player, position);
    }
}
