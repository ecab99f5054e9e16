/*
 * Skip-button click handler that ends playback through the controller's onEnded with the settings'
 * keepScreenOn flag, and reports any exception instead of throwing it.
 */
package ad;

import android.view.View;

public class SkipClickListener implements View.OnClickListener {
    private final PlayerView playerView;

    public SkipClickListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onClick(View v) {
        try {
            PlayerView.getController(playerView).onEnded(PlayerView.getSettings(playerView).keepScreenOn);
        } catch (Throwable th) {
            ErrorReporter.logException(th);
        }

    }
}
