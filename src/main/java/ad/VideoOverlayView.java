/*
 * A video ad view that adds corner overlays, an icon and a seconds countdown, and a replay view
 * when playback ends. updatePlayback runs on each scheduler tick: it refreshes the countdown and
 * moves the player between playing and paused based on visibility, hidden state and the auto-play
 * setting. notifyCompleted removes the overlays and may show a replay view. notifyResumed and
 * onRelease rebuild the overlays through updateOverlayViews. performAction routes configured
 * actions to hiding, clicks or sound.
 */
package ad;

import ad.cache.ActiveCreative;
import model.Ad.AdConfig;
import infeed.InFeedBus;
import media.LooperPool;
import resource.CacheManager;
import resource.ImageLoader;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoOverlayView
        extends VideoAdView {
    public static final int INITIAL_PROGRESS = 0;
    public ImageView imageView = null;
    public TextView countdownView = null;
    /**
     * Falls back to this view when no player layout is given; it is passed to the replay views
     * built in notifyCompleted.
     */
    public final FrameLayout overlayContainer;
    public final FrameLayout secondaryContainer;
    public final AdController videoPlayer;
    public final AdLayout adLayout;
    /**
     * The ImageLoader given at construction, handed on to AdInFeedView replays.
     */
    public final ImageLoader progressObserver;

    public VideoOverlayView(Context context, LogDelegate logDelegate, EventDispatch superview, CacheManager superviewCacheManager, ActiveCreative adCache, InFeedBus inFeedBus, AdLayout adLayout, FrameLayout playerLayout, FrameLayout adLayout1, AdController videoPlayer, TickScheduler tickScheduler, ImageLoader imageLoader, config.AdConfig creativeSettings, LooperPool playerMode) {
        // The crop combines the margin size, the overlay's left and top and the bounds' width and
        // height.
        super(context, logDelegate, superview, superviewCacheManager, adCache, inFeedBus, videoPlayer, new Crop(adLayout.margins.width, adLayout.margins.height, adLayout.overlayBounds.left, adLayout.overlayBounds.top, adLayout.bounds.width, adLayout.bounds.height), true, 200L, tickScheduler, imageLoader, creativeSettings, playerMode, true);
        this.overlayContainer = playerLayout != null ? playerLayout : this;
        this.secondaryContainer = adLayout1;
        this.videoPlayer = videoPlayer;
        this.adLayout = adLayout;
        this.progressObserver = imageLoader;
    }

    public static AdController getVideoPlayer(VideoOverlayView view) {
        return view.videoPlayer;
    }

    public static void performActionFrom(VideoOverlayView view, AdConfig.ActionType actionType, int currentSecond) {
        view.performAction(actionType, currentSecond);
    }

    @Override
    public void notifyCompleted(int currentSecond) {
        // The overlays are dropped before any replay view is chosen. Nulling the fields lets a
        // later updateOverlayViews create them again.
        AdViewUtils.removeFromParent(imageView);
        AdContainer adView = null;
        imageView = null;
        AdViewUtils.removeFromParent(countdownView);
        countdownView = null;
        AdConfig creativeInfo = this.videoPlayer.getCreativeInfo();
        if (creativeInfo != null) {
            AdConfig.ReplayConfig replay = creativeInfo.replay;
            if (replay != null) {
                AdConfig.ReplayType replayType = replay.type;
                // Replay types REPLAY_WITH_BEACON and REPLAY_WITHOUT_BEACON build no replay view
                // here, and neither do format ordinals above 5.
                if (replayType != AdConfig.ReplayType.REPLAY_WITH_BEACON && replayType != AdConfig.ReplayType.REPLAY_WITHOUT_BEACON) {
                    switch (this.adSettings.format.ordinal()) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            // viewType ordinal 1 builds a ReplayView, 2 an HtmlInterstitialView
                            // and 3 an AdInFeedView. Each needs its own sub-config, and a null one
                            // leaves adView null, so no replay view is shown.
                            switch (replay.viewType.ordinal()) {
                                case 1: {
                                    if (replay.replayPlacement == null) {
                                        break;
                                    }
                                    adView = new ReplayView(this.context, this, this.videoPlayer, replay.replayPlacement);
                                    break;
                                }
                                case 2: {
                                    if (replay.replayHtml == null) {
                                        break;
                                    }
                                    adView = new HtmlInterstitialView(this.context, this.adLoader, this.adSettings, this.adLayout, this, this.overlayContainer, this.secondaryContainer, this.videoPlayer, replay.replayHtml);
                                    break;
                                }
                                case 3: {
                                    if (replay.inFeedPosition == null) {
                                        break;
                                    }
                                    adView = new AdInFeedView(this.context, this.adSettings, this.adLayout, this, this.overlayContainer, this.secondaryContainer, this.videoPlayer, replay.inFeedPosition, this.progressObserver);
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // The new view is stored as the player's layout before being shown. It is hidden first, so
        // show starts from a hidden state.
        if (adView != null) {
            this.videoPlayer.playerLayout = adView;
            adView.hide();
            adView.show();
        }
        // The listener is notified whether or not a replay view was shown.
        this.eventListener.onVolumeChange(currentSecond);
    }

    @Override
    public void notifyResumed(int currentSecond) {
        // The overlays are removed and the fields nulled first, so updateOverlayViews sees them as
        // missing and builds fresh ones.
        AdViewUtils.removeFromParent(imageView);
        this.imageView = null;
        AdViewUtils.removeFromParent(countdownView);
        this.countdownView = null;
        this.updateOverlayViews();
        this.eventListener.onBuffer(currentSecond);
    }

    public final void performAction(AdConfig.ActionType actionType, int currentSecond) {
        // Only action ordinals 1, 2 and 4 do anything; every other ordinal, including 0 and 3,
        // returns silently.
        switch (actionType.ordinal()) {
            case 1: {
                this.toggleHidden();
                break;
            }
            case 2: {
                this.videoPlayer.handleClick(currentSecond);
                break;
            }
            case 4: {
                AdController controller = this.videoPlayer;
                // XOR with true negates the current flag, so each call flips sound on or off.
                controller.setSoundEnabled(controller.soundEnabled.get() ^ true);
                break;
            }
            default: {
                return;
            }
        }
    }

    public final void updateOverlayViews() {
        // one placement counter per corner
        int[] viewCountPerCorner = new int[]{0, 0, 0, 0, 0};
        AdConfig creativeInfo = this.videoPlayer.getCreativeInfo();
        if (creativeInfo == null) {
            return;
        }
        if (creativeInfo.placement == null) {
            return;
        }
        int iconSize = IconResources.scaleToFit(this.adLayout.bounds.width, this.adLayout.bounds.height);
        int marginWidth = this.adLayout.margins.width;
        int marginHeight = this.adLayout.margins.height;
        AdConfig.AdCorner adCorner;
        // The icon is created only when a corner is configured and the current icon is missing or
        // detached, so repeated calls do not stack icons.
        if (creativeInfo.placement.imageCorner != AdConfig.AdCorner.NONE && (this.imageView == null || this.imageView.getParent() == null)) {
            this.imageView = IconResources.createIconView(this.context);
            adCorner = creativeInfo.placement.imageCorner;
            this.addView(imageView, IconResources.createCornerParams(adCorner, iconSize, viewCountPerCorner[adCorner.index]++, marginWidth, marginHeight));
        }
        if (creativeInfo.placement.textCorner != AdConfig.AdCorner.NONE && (this.countdownView == null || this.countdownView.getParent() == null)) {
            int textSize = IconResources.scaleToFit(marginWidth, marginHeight);
            TextView textView = new TextView(this.context);
            // Text size unit 0 is pixels, so a fitted size of 40 gives 36 px text. White text (-1)
            // with a black shadow (-16777216), centered by gravity 17.
            textView.setTextSize(0, textSize * 9 / 10);
            textView.setTextColor(-1);
            textView.setShadowLayer(1.2F, 1.2F, 1.2F, -16777216);
            textView.setGravity(17);
            textView.setIncludeFontPadding(false);
            this.countdownView = textView;
            adCorner = creativeInfo.placement.textCorner;
            this.addView(textView, IconResources.createCornerParams(adCorner, iconSize, viewCountPerCorner[adCorner.index]++, marginWidth, marginHeight));
        }
    }

    @Override
    public void updatePlayback() {
        // Called on the main thread by TickScheduler on each tick for every registered view.
        int currentSecond = this.moviePlayer.getCurrentSecond();
        boolean shouldPlay = true;
        try {
            int remainingMillis = this.playerDuration - currentSecond;
            if (this.countdownView != null) {
                // The text appears only once at most 5000 remains, showing whole thousands rounded
                // up: 4200 gives "5", 999 gives "1", 0 gives "1". Above 5000 the text is blank.
                this.countdownView.setText(remainingMillis <= 5000 ? "" + (remainingMillis / 1000 + 1) : "");
            }
        } catch (IllegalStateException ignored) {
        }
        double minVisibleRatio = this.adSettings.creative.visibilityRatio;
        double ratio = this.getVisibilityRatio();
        // Playback is wanted only if isVisibleEnough accepts the measured ratio against the
        // creative's minimum and the view is neither hidden nor has auto-play disabled.
        if (!AdViewUtils.isVisibleEnough(ratio, minVisibleRatio) || this.hidden || this.autoPlayDisabled) {
            shouldPlay = false;
        }
        // A state that has no branch here, or whose condition does not match, is left unchanged.
        // Only the move from paused to playing calls notifyResumed, which rebuilds the overlays;
        // only the first start after the first frame reports onPlay.
        if (this.state == PlayerState.PLAYING && !shouldPlay) {
            this.state = PlayerState.PAUSED;
            this.moviePlayer.pause();
        } else if (this.state == PlayerState.FIRST_FRAME_RENDERED && shouldPlay) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
            this.eventListener.onPlay();
        } else if (this.state == PlayerState.PAUSED && shouldPlay) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
            this.notifyResumed(this.moviePlayer.getCurrentSecond());
        } else if (this.state == PlayerState.PREPARED_FOR_REPLAY && shouldPlay) {
            this.state = PlayerState.PLAYING;
            this.moviePlayer.start();
        }
        // This callback fires on every tick while the state is PLAYING, not only on a state
        // change.
        if (this.state == PlayerState.PLAYING) {
            this.eventListener.onError(this.moviePlayer.getCurrentSecond());
        }
        // Sent on every tick with the wall-clock time and visibility ratio, whatever the player
        // state.
        this.eventListener.onTimeUpdate(System.currentTimeMillis(), ratio);
    }

    @Override
    public void onRelease() {
        this.updateOverlayViews();
        // A new ClickActionListener for this view replaces whatever the click callback held.
        this.clickCallback.set(new ClickActionListener(VideoOverlayView.this));
    }
}
