/*
 * On each content click, reads the creative's config from the view's player and picks the section
 * for the view's ad format. If playback has reached that section's trigger threshold, it runs the
 * trigger's action through VideoOverlayView with the current second. Nothing happens when the
 * config, the section or the trigger is missing.
 */
package ad;

import model.Ad.AdConfig;

/**
 * On each content click, runs the configured action for the view's format once the player
 * reaches the trigger threshold.
 */
public class ClickActionListener
        implements ContentClickCallback {
    public final VideoOverlayView view;

    public ClickActionListener(VideoOverlayView view) {
        this.view = view;
    }

    @Override
    public void onContentClicked(AdViewBase adView) {
        AdConfig.ActionTrigger trigger;
        // The config is fetched on every click, so a creative swapped on the player is picked up
        // at the next click.
        AdConfig creativeInfo = VideoOverlayView.getVideoPlayer(this.view).getCreativeInfo();
        if (creativeInfo == null) {
            return;
        }
        // The second is read once, before the switch, and the same value is both compared and
        // passed on with the action.
        int currentSecond = this.view.moviePlayer.getCurrentSecond();

        // Ordinals 0–5 select the banner, html, video, native, reward and movie sections, the same
        // mapping as AdLayout.getAssetForFormat. A missing config or any other ordinal returns
        // without acting.
        int format = this.view.adSettings.format.ordinal();
        switch (format) {
            case 0: {
                AdConfig.Section banner = creativeInfo.bannerConfig;
                if (banner == null) {
                    return;
                }
                trigger = banner.trigger;
                break;
            }
            case 1: {
                AdConfig.Section interstitial = creativeInfo.htmlConfig;
                if (interstitial == null) {
                    return;
                }
                trigger = interstitial.trigger;
                break;
            }
            case 2: {
                AdConfig.Section button = creativeInfo.videoConfig;
                if (button == null) {
                    return;
                }
                trigger = button.trigger;
                break;
            }
            case 3: {
                AdConfig.Section overlay = creativeInfo.nativeConfig;
                if (overlay == null) {
                    return;
                }
                trigger = overlay.trigger;
                break;
            }
            case 4: {
                AdConfig.Section endCard = creativeInfo.rewardConfig;
                if (endCard == null) {
                    return;
                }
                trigger = endCard.trigger;
                break;
            }
            case 5: {
                AdConfig.Section close = creativeInfo.movieConfig;
                if (close == null) {
                    return;
                }
                trigger = close.trigger;
                break;
            }
            default: {
                return;
            }
        }
        // There is no once-only guard, so every call at or past the threshold repeats the action.
        // A null trigger never acts.
        if (trigger != null && currentSecond >= trigger.threshold) {
            // For example, with a threshold of 3, clicks at second 3 or later run the action, and
            // a click at second 2 does not.
            VideoOverlayView.performActionFrom(this.view, trigger.action, currentSecond);
        }
    }
}
