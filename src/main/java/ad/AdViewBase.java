/*
 * Base frame layout for an ad's media view. It holds an inner AdContainer that is sized and
 * shifted to show a cropped region of the ad, and it measures how much of that container is on
 * screen; playback is left to subclasses. The static create method picks a video or image subclass
 * by creative type. Layout runs in two steps: setCropRect stores a new crop and marks the layout
 * dirty, then the next onMeasure calls updateLayout with the measured size. Window focus changes
 * arrive through a listener that is registered only while attached; they update windowFocused and
 * then call the subclass's updatePlayback.
 */
package ad;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.five_corp.ad.CreativeType;

import util.TimeSource;
import util.SnapshotHistory;
import ui.AdContainer;
import ad.cache.ActiveCreative;
import model.MovieSize;
import layout.CropRect;
import resource.CacheManager;
import resource.ImageLoader;
import media.LooperPool;
import infeed.InFeedBus;
import config.AdConfig;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AdViewBase extends FrameLayout {
    static {
        AdViewBase.class.toString();
    }

    public final Context context;
    public final Handler mainHandler;
    public final AdContainer adContainer;
    public final MovieSize adSize;
    /**
     * Read on the click path without taking lock, so a callback can be swapped from any thread;
     * null means clicks are ignored.
     */
    public final AtomicReference<ContentClickCallback> clickCallback = new AtomicReference<ContentClickCallback>();
    /**
     * Guards cropRect, windowFocused, the occlusion list and additions to adContainer; VideoAdView
     * also uses it for its hidden flag.
     */
    public final Object lock = new Object();
    public final AdConfig mediaConfig;
    public final TickScheduler tickScheduler;
    /**
     * Views registered through addOccludingView; getVisibilityRatio never treats them as occluders
     * and does not check siblings beneath a registered parent.
     */
    public final SnapshotHistory occlusion;

    /**
     * Null means the container simply takes the measured size; a non-null value makes updateLayout
     * scale and offset the container so only that region of adSize fills the view.
     */
    public CropRect cropRect = null;
    /**
     * Set by setCropRect and cleared by onMeasure, forcing one updateLayout even when the measure
     * specs are unchanged.
     */
    public boolean layoutDirty = false;
    /**
     * Last measure specs seen by onMeasure, used to skip updateLayout when a measure pass repeats
     * the same constraints.
     */
    public int viewWidthSpec;
    public int viewHeightSpec;
    /**
     * Starts true so a view measured before any focus event counts as focused; while false,
     * getVisibilityRatio returns 0.
     */
    public boolean windowFocused = true;

    public final ViewTreeObserver.OnWindowFocusChangeListener focusListener;
    
    /**
     * Initial crop used by the constructor: width and height size the inner container, offsetX and
     * offsetY shift it through negative margins, and viewWidth and viewHeight size the container
     * inside this view.
     */
    static class Crop {
        public final int width;
        public final int height;
        public final int offsetX;
        public final int offsetY;
        public final int viewWidth;
        public final int viewHeight;
        public Crop(int width, int height, int offsetX, int offsetY, int viewWidth, int viewHeight) {
            this.width = width;
            this.height = height;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
    }

    /**
     * Chooses the concrete view by the ordinal of the creative type, so the mapping follows
     * CreativeType's declaration order. Ordinal 1 builds a VideoAdView with no initial crop,
     * occlusion checks enabled and 200 as its visibility check interval. Ordinal 2 builds a
     * ThumbnailController, and any other ordinal throws with the type's value.
     */
    public static AdViewBase create(Context context, LogDelegate log, EventDispatch eventTracker, CacheManager cacheManager,
                                    ActiveCreative creative, InFeedBus beaconBus, PlayerCallback playerEventListener,
                                    TimeSource timeSource, TickScheduler tickScheduler,
                                    ImageLoader imageLoader, AdConfig mediaConfig, LooperPool looperPool, boolean disableAutoPlay) {
        CreativeType creativeType = creative.creative.creativeType;
        switch (creativeType.ordinal()) {
            case 1:
                VideoAdView view = new VideoAdView(context,
                        log,
                        eventTracker,
                        cacheManager,
                        creative,
                        beaconBus,
                        playerEventListener,
                        null,
                        false,
                        200l,
                        tickScheduler,
                        imageLoader,
                        mediaConfig,
                        looperPool,
                        disableAutoPlay);
                return view;
            case 2:
                ThumbnailController imageAdView = new ThumbnailController(context,
                        creative,
                        playerEventListener,
                        timeSource,
                        tickScheduler,
                        imageLoader,
                        mediaConfig);
                return imageAdView;
            default:
                throw new RuntimeException("Unknown CreativeType: " + creativeType.value);
        }
    }

    /**
     * Builds the inner container and, when ignoreOcclusion is set, a click listener on it; the
     * focus listener is created here but only registered in onAttachedToWindow.
     */
    public AdViewBase(Context context, MovieSize adSize,
                         Crop crop, TickScheduler tickScheduler, AdConfig mediaConfig, boolean ignoreOcclusion) {
        super(context);
        this.context = context;
        this.adSize = adSize;
        // Bound to the main looper whatever thread constructs the view, so anything posted here
        // runs on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.tickScheduler = tickScheduler;
        this.mediaConfig = mediaConfig;
        this.occlusion = new SnapshotHistory();

        // Without a crop the container starts with zero-sized params and is stretched to
        // MATCH_PARENT; updateLayout later replaces its params with the measured size.
        if (crop == null) {
            FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(0, 0);
            adContainer = new AdContainer(context, container);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            addView(adContainer, layoutParams);
        } else {
            // With a crop the container is crop-sized and moved up and left by the offsets; for
            // example offsetX 40 gives leftMargin -40 and, with width 300, rightMargin 260.
            FrameLayout.LayoutParams container = new LayoutParams(crop.width, crop.height);
            container.leftMargin = -crop.offsetX;
            container.topMargin = -crop.offsetY;
            container.rightMargin = crop.width - crop.offsetX;
            container.bottomMargin = crop.height - crop.offsetY;
            adContainer = new AdContainer(context, container);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(crop.viewWidth, crop.viewHeight);
            addView(adContainer, layoutParams);
        }

        focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                onWindowFocusChange(hasFocus);
            }
        };
        // Clicks are wired only on this path; exceptions from the callback are logged instead of
        // escaping into the view's event dispatch.
        if (ignoreOcclusion) {
            adContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ContentClickCallback delegate = clickCallback.get();
                        if (delegate == null) {
                            return;
                        }
                        delegate.onContentClicked(AdViewBase.this);
                    } catch (Throwable t) {
                        ErrorReporter.logException(t);
                    }
                }
            });
        }
    }

    /**
     * Computes one LayoutParams and applies that same instance to every child of the container.
     * With a crop, the container is scaled so the crop region fills width by height, then shifted
     * to the crop's offset. Example: adSize 1280x720, a 640x360 crop at (320,180) and a 320x180
     * view give a 640x360 container with leftMargin -160 and topMargin -90. Multiplying before
     * dividing keeps the integer result from truncating, as 320/640 would give 0.
     */
    public final void updateLayout(int width, int height) {
        FrameLayout.LayoutParams container = new FrameLayout.LayoutParams(0, 0);
        if (cropRect == null) {
            container.width = width;
            container.height = height;
            container.topMargin = 0;
            container.leftMargin = 0;
        } else {
            container.width = width * adSize.width / cropRect.width;
            container.height = height * adSize.height / cropRect.height;
            container.topMargin = -(container.height * cropRect.offsetY / adSize.height);
            container.leftMargin = -(container.width * cropRect.offsetX / adSize.width);
        }

        adContainer.layoutParams = container;
        for (int i = 0; i < adContainer.getChildCount(); i++) {
            View child = adContainer.getChildAt(i);
            child.setLayoutParams(container);
        }
    }

    public void addAdView(View adView) {
        synchronized (lock) {
            adContainer.addView(adView);
        }
    }

    /**
     * Only a real change marks layoutDirty; a crop that is null like the current one, or equal to
     * it field by field, returns early. The new crop takes effect on the next onMeasure, not
     * immediately.
     */
    public void setCropRect(CropRect cropRect) {
        synchronized (lock) {
            if (cropRect == null && this.cropRect == null) {
                return;
            }
            if (cropRect != null &&
                    this.cropRect instanceof CropRect &&
                    cropRect.offsetX == this.cropRect.offsetX &&
                    cropRect.offsetY == this.cropRect.offsetY &&
                    cropRect.width == this.cropRect.width &&
                    cropRect.height == this.cropRect.height) {
                return;
            }
            layoutDirty = true;
            this.cropRect = cropRect;
        }
    }

    /**
     * Checks the recorded list first so the same view is recorded once.
     */
    public void addOccludingView(View view) {
        synchronized (lock) {
            if (!occlusion.getSnapshots().contains(view)) {
                occlusion.record(view);
            }
        }
    }

    /**
     * Returns 0 when the window lacks focus or the view is not visible. With
     * mediaConfig.ignoreOcclusion, only clipping by ancestors counts: visible rect area divided by
     * container area.
     */
    public double getVisibilityRatio() {
        if (!windowFocused) {
            return 0.0;
        }
        if (!AdViewUtils.isViewVisible(context, this)) {
            return 0.0;
        }

        // Measurement starts at the inner container, not this view, so the ratio is relative to
        // the ad's drawn area.
        View iteratedView = adContainer;
        boolean ignoreOcclusion = mediaConfig.ignoreOcclusion;
        List occludedViews = occlusion.getSnapshots();
        // Example for this branch: a 1000x500 container with a 1000x250 visible rect gives 0.5.
        if (ignoreOcclusion) {
            int totalWidth = iteratedView.getWidth();
            int totalHeight = iteratedView.getHeight();
            int totalSurfaceArea = totalWidth * totalHeight;
            Rect vr = new Rect();
            if (iteratedView.getGlobalVisibleRect(vr)) {
                double visibilityRatio = (double)AdViewUtils.getArea(vr) / totalSurfaceArea;
                return visibilityRatio;
            } else {
                return 0.0;
            }
        } else {
            // Walks from the container up through its ancestors. At each level vr shrinks by the
            // siblings drawn above the current view. visibilityRatio is multiplied by each visited
            // view's scaleX*scaleY, so the final denominator is the container's area in scaled
            // pixels.
            double visibilityRatio = 1.0;
            int totalWidth = iteratedView.getWidth();
            int totalHeight = iteratedView.getHeight();
            int totalSurfaceArea = totalWidth * totalHeight;

            Rect vr = new Rect();
            if (iteratedView.getGlobalVisibleRect(vr)) {
                while (iteratedView != null) {
                    ViewParent viewParent = iteratedView.getParent();
                    // Parents that are not ViewGroups, or that were registered through
                    // addOccludingView, contribute only their child's scale; their other children
                    // are not checked as occluders.
                    if (viewParent == null || !(viewParent instanceof ViewGroup) || occludedViews.contains(viewParent)) {
                        visibilityRatio *= iteratedView.getScaleX() * iteratedView.getScaleY();
                        if (viewParent instanceof View) {
                            iteratedView = (View)viewParent;
                            continue;
                        } else {
                            break;
                        }
                    }

                    ViewGroup parent = (ViewGroup)viewParent;
                    // Stays true until iteratedView is reached in the child loop; only siblings
                    // after it at equal elevation count as above it.
                    boolean noOccludingViewAbove = true;
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View occludingView = parent.getChildAt(i);
                        if (occludingView == iteratedView) {
                            // the following views are drawn above iteratedView,
                            // so from here on views of equal elevation are considered as occluding ones.
                            noOccludingViewAbove = false;
                            continue;
                        }
                        if (!occludingView.isShown() || occludingView.getAlpha() <= 0.0) {
                            continue;
                        }
                        // An empty ViewGroup is never treated as an occluder, even if it draws a
                        // background.
                        if (occludingView instanceof ViewGroup &&
                                ((ViewGroup)occludingView).getChildCount() == 0) {
                            continue;
                        }
                        if (AdViewUtils.getElevation(iteratedView) > AdViewUtils.getElevation(occludingView)) {
                            // this occludingView is below the currently iterated View
                            continue;
                        }
                        if ((AdViewUtils.getElevation(iteratedView) == AdViewUtils.getElevation(occludingView)) &&
                                noOccludingViewAbove) {
                            // this occludingView is below the currently iterated View
                            continue;
                        }
                        // registered views are not treated as occluding ones
                        if (occludedViews.contains(occludingView)) {
                            continue;
                        }

                        Rect vOcc = new Rect();
                        if (!occludingView.getGlobalVisibleRect(vOcc)) {
                            continue;
                        }
                        // Rectangles that only touch or don't overlap leave vr unchanged.
                        if (vr.right <= vOcc.left || vr.bottom <= vOcc.top || vOcc.right <= vr.left || vOcc.bottom <= vr.top) {
                            continue;
                        }
                        // vr is replaced by the largest single strip of vr outside the occluder,
                        // not by the union of strips. Example: vr (0,0,100,100) and occluder
                        // (60,0,200,100) leave only the left strip (0,0,60,100). If the occluder
                        // covers vr entirely, no strip qualifies and vr becomes the zero rect
                        // (0,0,0,0).
                        Rect rMax = new Rect(0, 0, 0, 0);
                        if (vr.left < vOcc.left) {
                            rMax = new Rect(vr.left, vr.top, vOcc.left, vr.bottom);
                        }
                        if (vOcc.right < vr.right) {
                            Rect rRight = new Rect(vOcc.right, vr.top, vr.right, vr.bottom);
                            if (AdViewUtils.getArea(rMax) < AdViewUtils.getArea(rRight)) {
                                rMax = rRight;
                            }
                        }
                        if (vOcc.bottom < vr.bottom) {
                            Rect rBottom = new Rect(vr.left, vOcc.bottom, vr.right, vr.bottom);
                            if (AdViewUtils.getArea(rMax) < AdViewUtils.getArea(rBottom)) {
                                rMax = rBottom;
                            }
                        }
                        if (vr.top < vOcc.top) {
                            Rect rTop = new Rect(vr.left, vr.top, vr.right, vOcc.top);
                            if (AdViewUtils.getArea(rMax) < AdViewUtils.getArea(rTop)) {
                                rMax = rTop;
                            }
                        }
                        vr = rMax;
                    }
                    visibilityRatio *= iteratedView.getScaleX() * iteratedView.getScaleY();
                    viewParent = iteratedView.getParent();
                    if (viewParent instanceof View) {
                        iteratedView = (View)viewParent;
                    } else {
                        break;
                    }
                }
                // The denominator is the container area times the accumulated scale; a zero-sized
                // container or zero scale returns 0 instead of dividing. Continuing the strip
                // example with no scaling, 6000 / 10000 gives 0.6.
                visibilityRatio *= totalSurfaceArea;
                if (visibilityRatio <= 0) {
                    return 0.0;
                }
                visibilityRatio = AdViewUtils.getArea(vr) / visibilityRatio;
                return visibilityRatio;
            } else {
                return 0.0;
            }
        }
    }

    /**
     * Playback operations each subclass implements; updatePlayback is invoked from
     * onWindowFocusChange after windowFocused is updated.
     */
    public abstract void onSeek(int progressPct);
    public abstract boolean isCompleted();
    public abstract boolean isStarted();
    public abstract boolean isPlaying();
    public abstract boolean isSoundEnabled();
    public abstract boolean isReplayPending();
    public abstract void setSoundEnabled(boolean isSoundEnabled);
    public abstract int getPlayerPosition();
    public abstract int getPlayerDuration();
    public abstract void replay(boolean queued);
    public abstract int getSkipOffset();
    public abstract void onRelease();
    public abstract void toggleHidden();
    public abstract void showAd();
    public abstract void suspend();
    public abstract void prepareOnShow();
    public abstract void updatePlayback();

    /**
     * Updates the flag under lock but calls updatePlayback outside it, so playback work never runs
     * while holding lock.
     */
    public void onWindowFocusChange(boolean hasWindowFocus) {
        synchronized (lock) {
            windowFocused = hasWindowFocus;
        }
        updatePlayback();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so the tree observer holds the listener only
        // while this view is in a window.
        getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            // updateLayout runs only when the specs differ from the last pass or a crop change set
            // layoutDirty.
            if (viewWidthSpec != widthMeasureSpec || viewHeightSpec != heightMeasureSpec || layoutDirty) {
                viewWidthSpec = widthMeasureSpec;
                viewHeightSpec = heightMeasureSpec;
                layoutDirty = false;
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                updateLayout(width, height);
            }
        } catch (Throwable t) {
            // Failures are logged so super.onMeasure below still runs; a View must set its
            // measured dimension in onMeasure, and the super call does that.
            ErrorReporter.logException(t);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
