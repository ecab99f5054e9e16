/*
 * Event listener that asks the AdController it was built with to send an impression, stamped with
 * each event's time; the event info is not used.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class DataFailureReceiver implements EventState.Listener {
    public final AdController playerRef;


    public DataFailureReceiver(AdController playerRef) {
        this.playerRef = playerRef;
    }

    @Override
    public void onEvent(long time, EventInfo errorInfo) {
        AdController.sendImpressionOf(this.playerRef, time);
    }
}
