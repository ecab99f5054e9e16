package ad;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Helpers for the ad's icons and overlays.
 */
public abstract class IconResources {
    /**
     * Stops the view's animation before it is shown or removed again.
     */
    public static void reset(View view) {
        view.clearAnimation();
    }

    public static Animation fadeInAnimation(long durationMs) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(durationMs);
        return animation;
    }
}
