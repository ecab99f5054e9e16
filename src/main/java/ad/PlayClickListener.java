/*
 * Close-button click handler that dismisses the player view's controller, passing any thrown
 * exception to ErrorReporter instead of the click dispatch.
 */
package ad;

import android.view.View;

public class PlayClickListener implements View.OnClickListener {
    private final PlayerView playerView;

    public PlayClickListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onClick(View v) {
        try {
            PlayerView.getController(playerView).dismiss();
        } catch (Throwable th) {
            ErrorReporter.logException(th);
        }

    }
}
