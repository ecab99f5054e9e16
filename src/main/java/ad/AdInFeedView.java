/*
 * Builds the views for one creative shown in a feed: an optional icon and a click area on the
 * container, plus up to three corner icons on the overlay. show creates and adds these views,
 * clear detaches them, and hide does nothing. Icon and click area positions are given in the
 * creative's movie coordinates and are scaled to the layout's content size. Corner icons are sized
 * as a fraction of the container width.
 */
package ad;

import ad.cache.ActiveCreative;
import model.Ad;
import model.Ad.AdConfig.AdCorner;
import model.Ad.AdConfig.AdBehavior;
import model.Ad.AdConfig.ShowPolicy;
import resource.ImageLoader;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.five_corp.ad.FiveAdFormat;

public class AdInFeedView implements AdContainer {
    public final AdController controller;
    public final Context context;
    public final FrameLayout container;
    public final VideoOverlayView visualizer;
    public final AdLayout layout;
    public final Ad.AdConfig.AdPositions positions;
    /**
     * The creative being shown; its creative field supplies the icon, the movie size and the
     * format data used by show.
     */
    public final ActiveCreative ad;
    /**
     * Views set by show and detached by clear; they stay null until show has run.
     */
    public View topLeftView;
    public View topRightView;
    public View clickArea;
    public ImageView iconView;
    public FrameLayout bottomRightView;
    public final ImageLoader viewFactory;
    public final FrameLayout overlay;

    public AdInFeedView(Context context2, ActiveCreative ad2, AdLayout layout2, VideoOverlayView visualizer2, FrameLayout container2, FrameLayout overlay2, AdController controller2, Ad.AdConfig.AdPositions positions2, ImageLoader imageLoader) {
        this.context = context2;
        this.ad = ad2;
        this.layout = layout2;
        this.visualizer = visualizer2;
        this.container = container2;
        this.overlay = overlay2;
        this.controller = controller2;
        this.positions = positions2;
        this.viewFactory = imageLoader;
    }

    @Override
    public void clear() {
        // Detaches each view that show added; the fields keep their references, and a later show
        // replaces them.
        AdViewUtils.removeFromParent(this.iconView);
        AdViewUtils.removeFromParent(this.clickArea);
        AdViewUtils.removeFromParent(this.topRightView);
        AdViewUtils.removeFromParent(this.topLeftView);
        AdViewUtils.removeFromParent(this.bottomRightView);
    }

    @Override
    public void show() {
        boolean showTopRight;
        boolean showTopLeft;
        boolean showBottomRight;
        Ad ad2 = this.ad.creative;
        // The icon is added only when the creative has an icon and the positions also give an icon
        // rectangle.
        if (!(ad2.icon == null || this.positions.icon == null)) {
            this.iconView = (ImageView) this.viewFactory.load(this.context, ad2.icon);
            // Scaling is position times content size divided by movie size, with integer
            // truncation; example: width 160 in a 640-wide movie with 320-wide content gives 80
            // pixels.
            int width = (this.positions.icon.width.intValue() * this.layout.margins.width) / ad2.movieSize.width;
            int height = (this.positions.icon.height.intValue() * this.layout.margins.height) / ad2.movieSize.height;
            int x = (this.positions.icon.x.intValue() * this.layout.margins.width) / ad2.movieSize.width;
            int y = (this.positions.icon.y.intValue() * this.layout.margins.height) / ad2.movieSize.height;
            android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(width, height);
            // Only the left and top margins are set, so the view is placed by its offset from the
            // container's top-left corner.
            lp.setMargins(x, y, 0, 0);
            this.container.addView(this.iconView, lp);
            this.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        // Unlike the icon, the click area is always created, so positions.clickArea must be
        // present.
        this.clickArea = new View(this.context);
        int width2 = (this.positions.clickArea.width.intValue() * this.layout.margins.width) / ad2.movieSize.width;
        int height2 = (this.positions.clickArea.height.intValue() * this.layout.margins.height) / ad2.movieSize.height;
        int x2 = (this.positions.clickArea.x.intValue() * this.layout.margins.width) / ad2.movieSize.width;
        int y2 = (this.positions.clickArea.y.intValue() * this.layout.margins.height) / ad2.movieSize.height;
        android.widget.FrameLayout.LayoutParams lp2 = new android.widget.FrameLayout.LayoutParams(width2, height2);
        lp2.setMargins(x2, y2, 0, 0);
        this.container.addView(this.clickArea, lp2);
        this.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passes the player's current second to the controller; any throwable is
                    // reported rather than thrown back into the view's click dispatch.
                    AdInFeedView.this.controller.handleClick(AdInFeedView.this.visualizer.moviePlayer.getCurrentSecond());
                } catch (Throwable th) {
                    ErrorReporter.logException(th);
                }
            }
        });
        // The returned config may be null; in that case only interstitial formats get a corner
        // icon, at the top right.
        AdBehavior config = this.layout.getAssetForFormat(this.ad.format, this.controller.getCreativeInfo());
        this.topRightView = IconResources.createTopRightIcon(this.context, this.visualizer, this.controller);
        this.topLeftView = IconResources.createTopLeftIcon(this.context, this.visualizer, this.controller);
        this.bottomRightView = IconResources.createBottomRightIcon(this.context, this.controller);
        // Both interstitial formats always show the top-right icon, whatever its policy says.
        boolean isInterstitial = this.ad.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || this.ad.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;
        if (config != null) {
            // A corner is shown only for the AFTER_VIEW_THROUGH or ALL_TIME policy; any other
            // policy leaves it hidden.
            showTopRight = config.topRightPolicy == ShowPolicy.AFTER_VIEW_THROUGH || config.topRightPolicy == ShowPolicy.ALL_TIME;
        } else {
            showTopRight = false;
        }
        if (config != null) {
            showTopLeft = config.topLeftPolicy == ShowPolicy.AFTER_VIEW_THROUGH || config.topLeftPolicy == ShowPolicy.ALL_TIME;
        } else {
            showTopLeft = false;
        }
        if (config != null) {
            showBottomRight = config.bottomRightPolicy == ShowPolicy.AFTER_VIEW_THROUGH || config.bottomRightPolicy == ShowPolicy.ALL_TIME;
        } else {
            showBottomRight = false;
        }
        if (isInterstitial || showTopRight) {
            AdLayout.Size containerSize = this.layout.containerSize;
            // Size is a fraction of the container width, with a fallback of 0.09375 when there is
            // no config; example: a 640-wide container gives 60 pixels.
            int topRightSize = (int) (((double) containerSize.width) * (config != null ? config.topRightSize : 0.09375d));
            ViewGroup viewGroup = this.overlay;
            View view = this.topRightView;
            AdCorner adCorner = AdCorner.TOP_RIGHT;
            AdLayout.Size size = this.layout.containerSize;
            // Top-right and top-left icons are placed against the full container size.
            viewGroup.addView(view, IconResources.createCornerParams(adCorner, topRightSize, 0, size.width, size.height));
        }
        // showTopLeft is true only when config is non-null, so reading config.topLeftSize here
        // cannot meet a null config.
        if (showTopLeft) {
            double d = (double) this.layout.containerSize.width;
            int topLeftSize = (int) (d * config.topLeftSize);
            ViewGroup viewGroup2 = this.overlay;
            View view2 = this.topLeftView;
            AdCorner adCorner2 = AdCorner.TOP_LEFT;
            AdLayout.Size size2 = this.layout.containerSize;
            viewGroup2.addView(view2, IconResources.createCornerParams(adCorner2, topLeftSize, 0, size2.width, size2.height));
        }
        if (showBottomRight) {
            double d2 = (double) this.layout.containerSize.width;
            int bottomRightSize = (int) (d2 * config.bottomRightSize);
            ViewGroup viewGroup3 = this.overlay;
            FrameLayout frameLayout = this.bottomRightView;
            AdCorner adCorner3 = AdCorner.BOTTOM_RIGHT;
            AdLayout.Rect offset = this.layout.bounds;
            AdLayout.Size contentSize = this.layout.margins;
            // Anchored to the bottom-right of the content area (bounds offset plus content size),
            // not of the container; example: left 10, top 20 and 300x200 content give a corner at
            // 310, 220.
            viewGroup3.addView(frameLayout, IconResources.createCornerParams(adCorner3, bottomRightSize, 0, offset.left + contentSize.width, offset.top + contentSize.height));
        }
    }

    @Override
    public void hide() {
    }

    @Override
    public FrameLayout getContainer() {
        // Returns the bottom-right frame, which is null until show has run.
        return this.bottomRightView;
    }
}
