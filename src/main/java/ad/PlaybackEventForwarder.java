/*
 * Forwards each playback tracking event to the given AdPlayer by passing it, the playback time in
 * milliseconds and the event info to AdPlayer's static onPlayTimeBeacon.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class PlaybackEventForwarder implements EventState.Listener {
    public final AdPlayer controller;

    public PlaybackEventForwarder(AdPlayer controller) {
        this.controller = controller;
    }

    @Override
    public void onEvent(long playbackTimeMsec, EventInfo adErrorInfo) {
        AdPlayer.onPlayTimeBeacon(controller, playbackTimeMsec, adErrorInfo);
    }
}
