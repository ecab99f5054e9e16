/*
 * Seek bar callback for the control panel. A user drag restarts the controller when it has a
 * secondary view, shows the ad if the player is not playing, and seeks to a position scaled from
 * the bar. Every change, from the user or not, then reshows the seek panel through
 * AdViewUtils.showView.
 */
package ad;

import android.widget.SeekBar;
import model.ElementAnimation;

import java.util.Map;

public class SeekListener implements VideoControlBar.SeekCallback {
    private final PlayerView playerView;

    public SeekListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    public void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            if (PlayerView.getController(playerView).hasSecondaryView()) {
                PlayerView.getController(playerView).restart();
            }

            if (!PlayerView.getController(playerView).player.isPlaying()) {
                // The ad view is held by reference in the ad listener and may already be gone, so
                // showAd is called only when it is still there.
                AdViewBase av = (AdViewBase) PlayerView.getController(playerView).adListener.playerViewRef.get();
                if (av != null) {
                    av.showAd();
                }
            }

            // Uses getSkipOffset as the full span and multiplies before dividing to keep integer
            // precision: with offset 30000, bar max 100 and progress 25, it seeks to 7500.
            PlayerView.getController(playerView).seekTo(PlayerView.getController(playerView).player.getSkipOffset() * progress / seekBar.getMax());
        }

        Map m = PlayerView.getViewModes(playerView);
        VideoControlBar seekPanel = PlayerView.getSeekPanel(playerView);
        ElementAnimation cfg = PlayerView.getSettings(playerView).bannerConfig;
        AdViewUtils.showView(m, seekPanel, playerView, cfg);
    }
}
