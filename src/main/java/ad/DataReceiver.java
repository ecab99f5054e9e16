package ad;

import errors.AdErrorInfo;
import player.tracking.EventState;

/**
 * Forwards the play time and error info to the controller's play-time report.
 */
public class DataReceiver implements EventState.Listener {
    public final AdController playerRef;

    public DataReceiver(AdController playerRef) {
        this.playerRef = playerRef;
    }

    @Override
    public void onEvent(long time, AdErrorInfo errorInfo) {
        AdController.reportPlayTime(this.playerRef, time, errorInfo);
    }
}
