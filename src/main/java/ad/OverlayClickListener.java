/*
 * Background click handler for the whole player view; it delegates to PlayerView.handleClick and
 * reports any exception instead of throwing it.
 */
package ad;

import android.view.View;

public class OverlayClickListener implements View.OnClickListener {
    private final PlayerView playerView;

    public OverlayClickListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onClick(View v) {
        try {
            this.playerView.handleClick();
        } catch (Throwable th) {
            ErrorReporter.logException(th);
        }

    }
}
