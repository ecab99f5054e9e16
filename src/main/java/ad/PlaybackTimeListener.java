/*
 * Forwards each event position from an EventState to AdPlayer's static viewable-impression
 * handler. The error info is ignored.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class PlaybackTimeListener
        implements EventState.Listener
{

    public final AdPlayer player;

    public PlaybackTimeListener(AdPlayer player)
    {
        this.player = player;
    }

    @Override
    public void onEvent(long position, EventInfo errorInfo)
    {
        AdPlayer.onViewableImpression(this.player, position);
    }
}
