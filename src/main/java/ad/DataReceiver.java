/*
 * Event listener that passes each event's time and info on to AdController.sendPlayTimeBeacon, for
 * the controller it was built with.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class DataReceiver implements EventState.Listener {
    public final AdController playerRef;

    public DataReceiver(AdController playerRef) {
        this.playerRef = playerRef;
    }

    @Override
    public void onEvent(long time, EventInfo errorInfo) {
        AdController.sendPlayTimeBeacon(this.playerRef, time, errorInfo);
    }
}
