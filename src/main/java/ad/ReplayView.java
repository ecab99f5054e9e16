/*
 * Adds an image button to the overlay view on show and removes it on clear; hide leaves it in
 * place. Its size and offset come from the replay placement, scaled by the ratio of the overlay's
 * layout size to the creative's movie size. A tap asks the controller to replay from the overlay's
 * current player position.
 */
package ad;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import model.Ad;

/**
 * The replay button shown over the movie once it has ended, at the creative's replay placement
 * scaled from the creative's size to the movie's.
 */
public class ReplayView implements AdContainer {
    public final Context context;
    public final VideoOverlayView view;
    public final AdController controller;
    public final Ad.AdConfig.Area placement;
    public ImageView button;

    public ReplayView(Context context, VideoOverlayView view, AdController controller, Ad.AdConfig.Area placement) {
        this.context = context;
        this.view = view;
        this.controller = controller;
        this.placement = placement;
    }

    @Override
    public void show() {
        Ad ad = this.view.adSettings.creative;
        AdLayout.Size size = this.view.adLayout.margins;
        this.button = new ImageView(this.context);
        this.button.setImageResource(android.R.drawable.ic_menu_rotate);
        this.button.setContentDescription("Replay");
        // Integer scaling multiplies before dividing: a 200-wide placement on a 640-wide movie
        // shown 320 wide gives 200*320/640 = 100 px, where dividing first would truncate 320/640
        // to zero.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.placement.width * size.width / ad.movieSize.width, this.placement.height * size.height / ad.movieSize.height);
        params.setMargins(this.placement.x * size.width / ad.movieSize.width, this.placement.y * size.height / ad.movieSize.height, 0, 0);
        this.view.addView(this.button, params);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReplayView.this.controller.replayAd(ReplayView.this.view.getPlayerPosition());
                } catch (Throwable t) {
                    // Anything replayAd throws is logged and swallowed, so an exception never
                    // leaves the click handler.
                    ErrorReporter.logException(t);
                }
            }
        });
    }

    @Override
    public void hide() {
    }

    @Override
    public void clear() {
        AdViewUtils.removeFromParent(this.button);
    }

    /**
     * The replay view has no sound icons.
     */
    @Override
    public FrameLayout getContainer() {
        return null;
    }
}
