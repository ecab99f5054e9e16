package ad;

import report.AdErrorInfo;
import player.tracking.EventState;

public class PlaybackEventForwarder implements EventState.Listener {
    public final AdController controller;

    public PlaybackEventForwarder(AdController controller) {
        this.controller = controller;
    }

    /**
     * Passes every playback event, with its time and any error info, to the controller's play-time
     * beacon.
     */
    @Override
    public void onEvent(long playbackTimeMsec, AdErrorInfo adErrorInfo) {
        AdController.sendPlayTimeBeacon(controller, playbackTimeMsec, adErrorInfo);
    }
}
