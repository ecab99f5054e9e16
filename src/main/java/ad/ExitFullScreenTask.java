/*
 * Reattaches the ad view through the player's binding, but only while that ad view exists and the
 * player's reference still points at this same view.
 */
package ad;

/**
 * Runs after the fullscreen dialog is dismissed: puts the player back into the ad's own layout,
 * when the ad has one.
 */
public class ExitFullScreenTask extends RepeatingTask {
    public final AdPlayer adPlayer;
    public final AdViewBase player;

    public ExitFullScreenTask(AdPlayer adPlayer, AdViewBase player) {
        this.adPlayer = adPlayer;
        this.player = player;
    }

    @Override
    public void execute() {
        if (adPlayer.adView != null && adPlayer.playerViewRef.get() == player) {
            adPlayer.binding.attachToContainer(adPlayer.adView);
        }
    }
}
