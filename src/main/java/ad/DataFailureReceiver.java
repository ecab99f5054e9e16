package ad;

import errors.AdErrorInfo;
import player.tracking.EventState;

/**
 * Ignores the error info and sends a deferred impression with the event time.
 */
public class DataFailureReceiver implements EventState.Listener {
    public final AdController playerRef;


    public DataFailureReceiver(AdController playerRef) {
        this.playerRef = playerRef;
    }

    @Override
    public void onEvent(long time, AdErrorInfo errorInfo) {
        AdController.sendImpressionDeferred(this.playerRef, time);
    }
}
