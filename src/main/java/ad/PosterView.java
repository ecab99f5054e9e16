/*
 * A PlayerView subclass that only fixes constructor arguments. The poster settings are wrapped
 * together with the ad's creative into Settings, and the argument before renderCallback is always
 * passed as null. Everything else is PlayerView's own behaviour.
 */
package ad;

import android.app.Activity;

import ad.cache.ActiveCreative;
import model.PosterViewSettings;
import resource.ImageLoader;

/**
 * The fullscreen view shown after the movie when the ad names no layout for it: the movie's frame
 * alone, with the poster settings' overlays.
 */
public class PosterView extends PlayerView {
    public PosterView(Activity a, AdViewBase player, ActiveCreative ad, FullscreenAdController controller,
                      PosterViewSettings config, DeviceFacts screenMetrics, AdViewAttacher layoutListener,
                      ElementContainer.ElementClickListener renderCallback,
                      SwipeDismissListener.DismissCallback displayOptions, ImageLoader imageLoader) {
        super(a, player, ad, controller, new Settings(config, ad.creative), screenMetrics, layoutListener, null,
                renderCallback, displayOptions, imageLoader);
    }
}
