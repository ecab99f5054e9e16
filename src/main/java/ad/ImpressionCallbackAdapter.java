/*
 * Turns an EventState listener callback into AdPlayer.triggerImpression, passing on the event time
 * and ignoring the EventInfo argument.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class ImpressionCallbackAdapter implements EventState.Listener
{
    public final AdPlayer player;
    
    public ImpressionCallbackAdapter(AdPlayer player)
    {
        this.player = player;
    }
    
    @Override
    public void onEvent(long currentTime, EventInfo error)
    {
        player.triggerImpression(currentTime);
    }
}
