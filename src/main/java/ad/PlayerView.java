/*
 * Full-screen ad container that lays out a video element area, an optional poster image and
 * overlay controls (close, skip, a two-state panel, a seek bar) from one Settings snapshot.
 * initViews wires the ElementContainer and adds the poster and the video area. onMeasure then
 * picks the portrait or landscape frame, sizes the video area to its aspect ratio and rebuilds the
 * overlays; setupOverlays also runs on screen-size changes. Each overlay is recorded in viewModes
 * with its ViewMode, whose ordinal decides whether addViewWithMode attaches it at once or leaves
 * it for handleClick's tap toggle. Playback progress reaches updateSeekProgress, which refreshes
 * the seek bar and swaps the panel's views.
 */
package ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import ad.cache.ActiveCreative;
import controls.ControlView;
import layout.MovieElement;
import model.Ad;
import model.AdFieldValue;
import model.ElementAnimation;
import model.CloseButtonConfig;
import model.ControlOptions;
import model.MovieTapAction;
import model.BackgroundTapAction;
import model.LayoutSizes;
import model.MovieSize;
import model.OrientationMode;
import model.PanelConfig;
import model.Position;
import model.FullscreenViewSettings;
import model.LayoutViewSettings;
import model.PosterViewSettings;
import model.PrimaryLayoutViewSettings;
import model.SkipButtonConfig;
import model.ViewMode;
import render.FrameSize;
import render.MediaSource;
import render.RenderElement;
import render.RenderEvent;
import render.RenderEventType;
import resource.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayerView extends FrameLayout implements DimensionListener, LayoutHost {

    public final Activity activity;
    public final AdViewBase player;
    public final FullscreenAdController controller;
    public final DeviceFacts screenMetrics;
    /**
     * Maps each overlay view passed to addViewWithMode to its ViewMode; setupOverlays and
     * clearOverlays detach these keys, and handleClick reads the modes to toggle tap-only views.
     */
    public final Map viewModes = new HashMap();
    public final SwipeDismissListener.DismissCallback displayOptions;
    public final Settings settings;
    public final ImageLoader imageLoader;
    /**
     * Panel content for a ready controller (primary) and a not-ready one (secondary);
     * swapBottomView attaches one to overlayContainer and detaches the other.
     */
    public View primaryView;
    public View secondaryView;
    /**
     * Stays null until setupOverlays finds a seekConfig, so updateSeekProgress and SeekListener
     * must tolerate null.
     */
    public VideoControlBar seekPanel = null;
    /**
     * Created only when panelConfig is set; while it is null, swapBottomView does nothing.
     */
    public FrameLayout overlayContainer = null;
    /**
     * One MATCH_PARENT params instance, shared by both panel views when they are added to
     * overlayContainer.
     */
    public final FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    public final ActiveCreative playerHolder;
    public final AdViewAttacher layoutListener;
    public HtmlInterstitialView.HtmlEventListener trackInfo;
    public ElementContainer.ElementClickListener renderCallback;
    public final ElementContainer videoView;
    public ImageView posterView;

    static {
        PlayerView.class.toString();
    }

    /**
     * Stores the collaborators and creates the ElementContainer plus a placeholder poster
     * ImageView; nothing is attached to the layout until initViews runs.
     */
    public PlayerView(Activity a, AdViewBase lav, ActiveCreative ad, FullscreenAdController controller,
                      Settings settings, DeviceFacts screenMetrics, AdViewAttacher layoutListener,
                      HtmlInterstitialView.HtmlEventListener trackInfo, ElementContainer.ElementClickListener renderCallback,
                      SwipeDismissListener.DismissCallback displayOptions, ImageLoader imageLoader) {
        super(a);

        this.activity = a;
        this.player = lav;
        this.playerHolder = ad;
        this.controller = controller;
        this.settings = settings;
        this.screenMetrics = screenMetrics;
        this.layoutListener = layoutListener;
        this.trackInfo = trackInfo;
        this.renderCallback = renderCallback;
        // Reads the SDK from the SdkRegistry singleton, so the registry must already hold an sdk
        // when the view is built.
        this.videoView = new ElementContainer(a, SdkRegistry.getInstance().sdk);
        this.posterView = new ImageView(a);
        this.displayOptions = displayOptions;
        this.imageLoader = imageLoader;
    }

    /**
     * Static accessors that the click and seek listener classes use to reach this view's
     * controller, settings, view modes and seek panel.
     */
    public static FullscreenAdController getController(PlayerView playerView) {
        return playerView.controller;
    }

    public static Settings getSettings(PlayerView playerView) {
        return playerView.settings;
    }

    public static Map getViewModes(PlayerView playerView) {
        return playerView.viewModes;
    }

    public static VideoControlBar getSeekPanel(PlayerView playerView) {
        return playerView.seekPanel;
    }

    @Override
    public void onDimensionsChanged(int width, int height) {
        this.videoView.onDimensionsChanged(width, height);
    }

    // Returns an ActivityInfo screen orientation value for the configured mode and current rotation.
    public int computeOrientation() {
        int rotation = ((WindowManager) this.activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int ordinal = this.settings.orientationMode.ordinal();
        // Ordinal 0 follows the display: rotation 0 gives 1 (portrait), 1 gives 0 (landscape), 2
        // gives 9 (reverse portrait), 3 gives 8 (reverse landscape), and anything else falls back
        // to 1.
        switch (ordinal) {
            case 0:
                if (rotation == 0) {
                    return 1;
                }
                if (rotation == 1) {
                    return 0;
                }
                if (rotation == 2) {
                    return 9;
                }
                if (rotation == 3) {
                    return 8;
                }
                return 1;
            // Ordinal 1 locks to landscape, using reverse landscape only while the display is at
            // rotation 3.
            case 1:
                return rotation == 3 ? 8 : 0;
            // Ordinal 2 locks to portrait, using reverse portrait only at rotation 2; any other
            // mode returns -1, leaving the orientation unspecified.
            case 2:
                return rotation == 2 ? 9 : 1;
            default:
                return -1;
        }
    }

    /**
     * Receives the current playback position. It moves the bar unless the user is dragging it,
     * updates the time label and control icons, then re-evaluates which panel view is showing.
     */
    public void updateSeekProgress(int curPosition) {
        if (this.seekPanel != null) {
            if (!this.seekPanel.seeking) {
                ProgressBar pb = this.seekPanel.seekBar;
                // Scales the position into the bar's range: position 7500 of duration 30000 on a
                // bar with max 1000 gives 7500*1000/30000 = 250. Duration must be non-zero here.
                pb.setProgress(curPosition * pb.getMax() / this.seekPanel.duration);
            }

            this.seekPanel.currentTimeView.setText(this.seekPanel.formatTime(curPosition));

            for (ControlView control : (List<ControlView>) this.seekPanel.controls) {
                // Only controls for which getIcon returns a bitmap are updated, and the cast
                // expects each such control's view to be an ImageView.
                Bitmap icon = this.seekPanel.getIcon(control.viewId);
                if (icon != null) {
                    ((ImageView) control.view).setImageBitmap(icon);
                }
            }
        }

        // Runs even when there is no seek panel, so the panel's primary or secondary view tracks
        // controller readiness on every progress tick.
        this.swapBottomView();
    }

    public void addViewWithMode(View v, FrameLayout.LayoutParams lp, ViewMode mode) {
        // The mode is recorded before any attach, so a view that is not attached here is still
        // tracked for handleClick and for later detaching.
        this.viewModes.put(v, mode);
        v.setLayoutParams(lp);
        switch (mode.ordinal()) {
            case 0:
                this.addView(v);
                break;
            // Ordinal 1 attaches the view only when the banner animation is enabled, and passes
            // its duration to fadeOut when one is set; otherwise, like any other ordinal, the view
            // stays detached but recorded.
            case 1:
                if (this.settings.bannerConfig != null && this.settings.bannerConfig.enable) {
                    this.addView(v);
                    if (this.settings.bannerConfig.duration != null) {
                        AdViewUtils.fadeOut(v, this.settings.bannerConfig.duration);
                    }
                }
                break;
        }

    }

    public void addPositionedView(View v, LayoutSizes sizes, Position position, ViewMode mode) {
        Orientation orientation = ((DeviceInfo) this.screenMetrics).getOrientation();
        int screenWidth = ((DeviceInfo) this.screenMetrics).getScreenWidth();
        ((DeviceInfo) this.screenMetrics).getScreenHeight();
        // Layout params come from the current orientation, the size table and the screen width;
        // gravity is then set from the requested position.
        FrameLayout.LayoutParams lp = AdViewUtils.createLayoutParams(orientation, sizes, screenWidth);
        AdViewUtils.setGravityFromPosition(lp, position);
        this.addViewWithMode(v, lp, mode);
    }

    public void handleClick() {
        // A null tap action makes background taps do nothing; ordinal 0 and unlisted ordinals also
        // fall through with no effect.
        BackgroundTapAction layoutMode = this.settings.layoutMode;
        if (layoutMode == null) {
            return;
        }
        switch (layoutMode.ordinal()) {
            // Ordinal 1 restarts playback; ordinal 2 ends it and passes the keepScreenOn flag on
            // to the controller.
            case 1:
                this.controller.restart();
                break;
            case 2:
                this.controller.onEnded(this.settings.keepScreenOn);
                break;
            // Toggles the views with mode ON_TAP. If any of them is attached, all of them fade;
            // otherwise every recorded view goes through AdViewUtils.showView.
            case 3:
                Map modes = this.viewModes;
                ElementAnimation bc = this.settings.bannerConfig;
                // If a tap-only view is showing, hide all tap-only views; otherwise show them.
                for (Map.Entry entry : (Set<Map.Entry>) modes.entrySet()) {
                    View key = (View) entry.getKey();
                    if (entry.getValue() != ViewMode.ON_TAP || key.getParent() == null) {
                        continue;
                    }
                    for (Map.Entry other : (Set<Map.Entry>) modes.entrySet()) {
                        View otherKey = (View) other.getKey();
                        if (other.getValue() == ViewMode.ON_TAP) {
                            AdViewUtils.fadeOut(otherKey, 0);
                        }
                    }
                    // Returns after the first attached tap view is found, so the fade runs once
                    // per tap instead of once per attached view.
                    return;
                }
                for (View view : (Set<View>) modes.keySet()) {
                    AdViewUtils.showView(modes, view, this, bc);
                }
                break;
        }
    }

    public void onScreenSizeChanged(int width, int height) {
        // The overlays are rebuilt because their layout params depend on the orientation and
        // screen width read from screenMetrics.
        this.setupOverlays();
    }

    public void clearVideoViews() {
        this.videoView.removeAllViews();
    }

    public void initViews() {
        // Taps on empty parts of the element container are routed back to this view.
        this.videoView.emptyClickListener = this;
        // The swipe-dismiss callback is passed only when autoRotate is true; autoRotate must be
        // non-null, or the unboxing throws.
        this.videoView.setup(this.player, this.playerHolder, this.trackInfo, this.renderCallback, this.settings.autoRotate.booleanValue() ? this.displayOptions : null);
        this.layoutListener.attachToContainer(this.videoView);
        AdFieldValue image;
        // Chooses landscape art only when the view is wider than tall; before the first layout
        // both sizes are 0, so the portrait image is picked.
        if (this.getWidth() > this.getHeight()) {
            image = this.settings.landscapeImage;
        } else {
            image = this.settings.portraitImage;
        }

        if (image != null) {
            // The loaded ImageView replaces the constructor's placeholder and is added before
            // videoView, so the video area draws on top of it.
            this.posterView = this.imageLoader.load(this.activity, image);
            this.addView(this.posterView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            this.posterView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // The video area starts at 0x0; onMeasure later gives it its aspect-fitted size.
        this.addView(this.videoView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        this.setupOverlays();
    }

    public void clearOverlays() {
        AdViewUtils.detachAll(this.viewModes.keySet());
    }

    /**
     * Rebuilds every overlay from settings. It detaches all recorded views, reinstalls the
     * background click handler, then creates fresh close, skip, panel and seek views, each only if
     * its config is present.
     */
    public void setupOverlays() {
        AdViewUtils.detachAll(this.viewModes.keySet());
        this.setOnClickListener(new OverlayClickListener(this));
        View closeButton;
        if (this.settings.closeButtonConfig != null) {
            closeButton = AdViewUtils.createViewForElement(this.activity, this.imageLoader, this.settings.closeButtonConfig.element);
            // createViewForElement may return null, in which case that button is simply left out.
            if (closeButton != null) {
                closeButton.setOnClickListener(new PlayClickListener(this));
                this.addPositionedView(closeButton, this.settings.closeButtonConfig.sizes, this.settings.closeButtonConfig.position, this.settings.closeButtonConfig.mode);
            }
        }

        if (this.settings.skipButtonConfig != null) {
            closeButton = AdViewUtils.createViewForElement(this.activity, this.imageLoader, this.settings.skipButtonConfig.element);
            if (closeButton != null) {
                closeButton.setOnClickListener(new SkipClickListener(this));
                this.addPositionedView(closeButton, this.settings.skipButtonConfig.sizes, this.settings.skipButtonConfig.position, this.settings.skipButtonConfig.mode);
            }
        }

        if (this.settings.panelConfig != null) {
            this.primaryView = AdViewUtils.createViewForElement(this.activity, this.imageLoader, this.settings.panelConfig.primaryElement);
            this.secondaryView = AdViewUtils.createViewForElement(this.activity, this.imageLoader, this.settings.panelConfig.secondaryElement);
            this.overlayContainer = new FrameLayout(this.activity);
            // Fills the new container with the view that matches current readiness before it is
            // positioned and attached.
            this.swapBottomView();
            this.overlayContainer.setOnClickListener(new MuteClickListener(this));
            this.addPositionedView(this.overlayContainer, this.settings.panelConfig.sizes, this.settings.panelConfig.position, this.settings.panelConfig.mode);
        }

        if (this.settings.seekConfig != null) {
            this.seekPanel = new VideoControlBar(this.activity, this.controller, this.screenMetrics, this.settings.seekConfig, new SeekListener(this));
            // The seek panel supplies its own size table and is always anchored bottom-center,
            // whatever position the config might hold.
            this.addPositionedView(this.seekPanel, this.seekPanel.sizes, Position.BOTTOM_CENTER, this.settings.seekConfig.mode);
        }

    }

    /**
     * The last measure specs that were processed; a repeat pass with the same specs skips the
     * frame choice and the overlay rebuild.
     */
    public int lastWidthSpec;
    public int lastHeightSpec;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            if (this.lastWidthSpec != widthMeasureSpec || this.lastHeightSpec != heightMeasureSpec) {
                this.lastWidthSpec = widthMeasureSpec;
                this.lastHeightSpec = heightMeasureSpec;
                int width = View.MeasureSpec.getSize(widthMeasureSpec);
                int height = View.MeasureSpec.getSize(heightMeasureSpec);
                // Chooses the landscape frame when wider than tall; Settings already falls back to
                // the portrait frame when no landscape one exists.
                FrameSize target = width > height ? this.settings.landscapeTrack : this.settings.portraitTrack;
                if (this.videoView.content != target) {
                    this.videoView.setContent(target);
                }

                FrameSize frameSize = this.videoView.content;
                FrameLayout.LayoutParams params;
                if (frameSize == null) {
                    params = new FrameLayout.LayoutParams(0, 0);
                } else {
                    // Fit the frame's aspect ratio inside the measured area.
                    int scaledWidth = width * frameSize.height;
                    int scaledHeight = height * frameSize.width;
                    // Compares width/height with the frame's ratio by cross-multiplying: a
                    // 1080x1920 area with a 1920x1080 frame gives 1166400 < 3686400, so the view
                    // spans 1080 wide by 1166400/1920 = 607 high; otherwise it spans the full
                    // height.
                    if (scaledWidth < scaledHeight) {
                        params = new FrameLayout.LayoutParams(width, scaledWidth / frameSize.width, Gravity.CENTER);
                    } else {
                        params = new FrameLayout.LayoutParams(scaledHeight / frameSize.height, height, Gravity.CENTER);
                    }
                }

                this.videoView.setLayoutParams(params);
                // The overlays are rebuilt because their size and position depend on the new
                // dimensions.
                this.setupOverlays();
            }
        } catch (Throwable th) {
            ErrorReporter.logException(th);
        }

        // Runs even if the block above threw, so the measurement pass still completes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void swapBottomView() {
        // Without a panel container or panelConfig there is nothing to swap; repeat calls leave an
        // already-attached view in place.
        if (this.overlayContainer != null && this.settings.panelConfig != null) {
            if (this.controller.isReady()) {
                AdViewUtils.removeFromParent(this.secondaryView);
                if (this.primaryView != null && this.primaryView.getParent() == null) {
                    this.overlayContainer.addView(this.primaryView, this.fullScreenParams);
                }
                return;
            }

            AdViewUtils.removeFromParent(this.primaryView);
            if (this.secondaryView == null || this.secondaryView.getParent() != null) {
                return;
            }

            this.overlayContainer.addView(this.secondaryView, this.fullScreenParams);
        }
    }

    /**
     * Snapshot of one ad's layout options, built from any of four settings sources; when no
     * landscape track or image is given, the portrait one is reused.
     */
    static class Settings {
        public final OrientationMode orientationMode;
        public final Boolean autoRotate;
        public final Boolean keepScreenOn;
        public final BackgroundTapAction layoutMode;
        public final ElementAnimation bannerConfig;
        public final CloseButtonConfig closeButtonConfig;
        public final SkipButtonConfig skipButtonConfig;
        public final PanelConfig panelConfig;
        public final ControlOptions seekConfig;
        public final FrameSize portraitTrack;
        public final FrameSize landscapeTrack;
        public final AdFieldValue portraitImage;
        public final AdFieldValue landscapeImage;

        public Settings(PrimaryLayoutViewSettings source) {
            this.orientationMode = source.orientationMode;
            this.autoRotate = source.autoRotate;
            this.keepScreenOn = source.keepScreenOn;
            this.layoutMode = source.layoutMode;
            this.bannerConfig = source.bannerConfig;
            this.closeButtonConfig = source.closeButtonConfig;
            this.skipButtonConfig = source.skipButtonConfig;
            this.panelConfig = source.panelConfig;
            this.seekConfig = source.seekConfig;
            this.portraitTrack = source.portraitTrack;
            this.landscapeTrack = source.landscapeTrack != null ? source.landscapeTrack : this.portraitTrack;
            this.portraitImage = source.portraitImage;
            this.landscapeImage = source.landscapeImage != null ? source.landscapeImage : this.portraitImage;
        }

        /**
         * The fullscreen and poster forms have no panel and no poster images; they use a single
         * generated frame for both orientations.
         */
        public Settings(FullscreenViewSettings s, Ad ad) {
            this.orientationMode = s.orientationMode;
            this.autoRotate = s.autoRotate;
            this.keepScreenOn = s.keepScreenOn;
            MovieTapAction elementSet = s.elementSet;
            this.layoutMode = s.layoutMode;
            this.bannerConfig = s.bannerConfig;
            this.closeButtonConfig = s.closeButtonConfig;
            this.skipButtonConfig = s.skipButtonConfig;
            this.panelConfig = null;
            this.seekConfig = s.seekConfig;
            this.portraitTrack = this.buildTrack(elementSet, ad);
            this.landscapeTrack = this.portraitTrack;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        public Settings(PosterViewSettings s, Ad ad) {
            this.orientationMode = s.orientationMode;
            this.autoRotate = s.autoRotate;
            this.keepScreenOn = s.keepScreenOn;
            MovieTapAction elementSet = s.elementSet;
            this.layoutMode = s.layoutMode;
            this.bannerConfig = s.bannerConfig;
            this.closeButtonConfig = s.closeButtonConfig;
            this.skipButtonConfig = s.skipButtonConfig;
            this.panelConfig = null;
            this.seekConfig = s.seekConfig;
            this.portraitTrack = this.buildTrack(elementSet, ad);
            this.landscapeTrack = this.portraitTrack;
            this.portraitImage = null;
            this.landscapeImage = null;
        }

        public Settings(LayoutViewSettings source) {
            this.orientationMode = source.orientationMode;
            this.autoRotate = source.autoRotate;
            this.keepScreenOn = source.keepScreenOn;
            this.layoutMode = source.layoutMode;
            this.bannerConfig = source.bannerConfig;
            this.closeButtonConfig = source.closeButtonConfig;
            this.skipButtonConfig = source.skipButtonConfig;
            this.panelConfig = null;
            this.seekConfig = source.seekConfig;
            this.portraitTrack = source.portraitTrack;
            this.landscapeTrack = source.landscapeTrack != null ? source.landscapeTrack : this.portraitTrack;
            this.portraitImage = source.portraitImage;
            this.landscapeImage = source.landscapeImage != null ? source.landscapeImage : this.portraitImage;
        }

        // Builds a full-size frame with a single media element and an optional tap event.
        public final FrameSize buildTrack(MovieTapAction simple, Ad ad) {
            MovieSize size = ad.movieSize;
            int width = size.width;
            int height = size.height;
            List events = new ArrayList();
            // NONE and DISPLAY_ELEMENTS add no event; ordinal 1 adds PAUSE_RESUME, ordinal 2 adds
            // REDIRECT, and any other ordinal adds an event with a null type, each covering the
            // full movie size.
            if (simple != MovieTapAction.NONE && simple != MovieTapAction.DISPLAY_ELEMENTS) {
                int ordinal = simple.ordinal();
                RenderEventType eventType = ordinal != 1 ? (ordinal != 2 ? null : RenderEventType.REDIRECT) : RenderEventType.PAUSE_RESUME;
                events.add(new RenderEvent(eventType, 0, 0, 1, width, height, null, null));
            }

            List elements = new ArrayList();
            // The only element is a MovieElement built with a null argument, placed at the origin
            // and sized to the ad's movie dimensions.
            MediaSource source = MediaSource.of(new MovieElement(null));
            elements.add(new RenderElement(source, 0, 0, 1, width, height, null));
            return new FrameSize(width, height, elements, events);
        }
    }
}
