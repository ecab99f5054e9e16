/*
 * Click handler for the panel overlay that toggles sound. It calls setSoundEnabled with the
 * negation of the controller's isReady(), so a ready controller gets false. Exceptions go to
 * ErrorReporter instead of reaching the click dispatch.
 */
package ad;

import android.view.View;

public class MuteClickListener implements View.OnClickListener {
    private final PlayerView playerView;

    public MuteClickListener(PlayerView playerView) {
        this.playerView = playerView;
    }

    @Override
    public void onClick(View v) {
        try {
            FullscreenAdController pc = PlayerView.getController(playerView);
            boolean ready = !PlayerView.getController(playerView).isReady();
            pc.adListener.setSoundEnabled(ready);
        } catch (Throwable th) {
            ErrorReporter.logException(th);
        }

    }
}
