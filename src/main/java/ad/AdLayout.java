/*
 * Holds an ad's placement geometry as final values: a container size, the ad bounds, a margin size
 * and overlay bounds. It turns that geometry into FrameLayout margins and picks the behavior of
 * the creative sub-config that matches an ad format. Size and Rect are plain holders of final
 * ints. VideoOverlayView reads margins, overlayBounds and bounds from here to build its crop and
 * its corner views.
 */
package ad;

import model.Ad.AdConfig;

import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

public class AdLayout {
    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static class Rect {
        public final int left;
        public final int top;
        public final int width;
        public final int height;

        public Rect(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }
    }

    public final Size containerSize;
    public final Rect bounds;
    /**
     * Read by buildLayoutParams as the extent to subtract after bounds.left and bounds.top, not as
     * spacing around the view.
     */
    public final Size margins;
    public final Rect overlayBounds;

    public AdLayout (Size containerSize, Rect bounds, Size margins, Rect overlayBounds){
        this.containerSize = containerSize;
        this.bounds = bounds;
        this.margins = margins;
        this.overlayBounds = overlayBounds;
    }

    /**
     * The view gets bounds.width by bounds.height, and the right and bottom margins are whatever
     * is left of the container after the offset and margins. Example: container 1080x1920, bounds
     * left 100, top 300, margins 880x500 gives margins of 100, 300, 100 and 1120.
     */
    public FrameLayout.LayoutParams buildLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bounds.width, bounds.height);
        int marginLeft = bounds.left;
        int marginTop = bounds.top;
        int marginRight = containerSize.width - bounds.left - margins.width;
        int marginBottom = containerSize.height - bounds.top - margins.height;
        params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        return params;
    }

    /**
     * Returns null when creativeInfo is null, when the format's ordinal is outside 0 to 5, or when
     * the matching sub-config is absent.
     */
    public AdConfig.AdBehavior getAssetForFormat(FiveAdFormat format, AdConfig creativeInfo) {
        if (creativeInfo == null) {
            return null;
        }
        // The mapping relies on declaration order: ordinals 0 to 5 select the banner, html, video,
        // native, reward and movie configs in turn, so reordering FiveAdFormat changes the result.
        switch (format.ordinal()) {
            case 0:
                if (creativeInfo.bannerConfig != null) {
                    return creativeInfo.bannerConfig.behavior;
                } else {
                    return null;
                }
            case 1:
                if (creativeInfo.htmlConfig != null) {
                    return creativeInfo.htmlConfig.behavior;
                } else {
                    return null;
                }
            case 2:
                if (creativeInfo.videoConfig != null) {
                    return creativeInfo.videoConfig.behavior;
                } else {
                    return null;
                }
            case 3:
                if (creativeInfo.nativeConfig != null) {
                    return creativeInfo.nativeConfig.behavior;
                } else {
                    return null;
                }
            case 4:
                if (creativeInfo.rewardConfig != null) {
                    return creativeInfo.rewardConfig.behavior;
                } else {
                    return null;
                }
            case 5:
                if (creativeInfo.movieConfig != null) {
                    return creativeInfo.movieConfig.behavior;
                } else {
                    return null;
                }
            default:
                return null;
        }
    }
}
