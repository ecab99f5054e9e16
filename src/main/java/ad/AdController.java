/*
 * Runs one ad slot from load to close. It loads a creative through the loader and moves a
 * lock-guarded state from NOT_LOADED to LOADING to LOADED, then on to CLOSED or ERROR. It attaches
 * the player view and its corner overlays, and turns player callbacks into reporting traffic. Most
 * callbacks first check the creative held in adHolder, then enqueue an AdBeacon on beaconSender,
 * fire matching URLs through sendBeacons, may forward an event to the viewability tracker, and
 * post a notifier to the listener's main handler. Every failure passes through onCommand, which
 * sets ERROR, reports only the first error and schedules releaseAd on the main thread.
 */
package ad;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import beacon.BeaconEntry;
import beacon.BeaconRequest;
import beacon.BeaconType;
import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.DetailedError;
import ad.cache.IntentContext;
import event.AdRequestType;
import event.EventInfo;
import model.Ad;
import model.ExpireMode;
import model.ShowMode;
import app.moat.MoatSdkStatus;
import app.moat.MoatTracker;
import ads.moat.MoatException;
import player.tracking.EventState;
import player.tracking.EventTracker;
import player.tracking.AdBeacon;
import player.tracking.ScreenMode;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Receives the player's playback events as a PlayerCallback. The lifecycle state and the three
 * corner views are guarded by lock. References that other threads swap, such as the view,
 * creative, listener and sound flag, sit in atomics. The static methods that take the controller
 * as their first argument give other classes access to its fields and steps.
 */
public class AdController implements PlayerCallback {
    public final boolean hostHandlesClicks;
    public final FrameLayout container;
    public final Context context;
    /**
     * Stays null until bindAd builds it. onPause, onProgressReport, onTimeUpdate and
     * onVolumeChange call it directly, so they expect a creative to have been bound first.
     */
    public EventTracker progressTracker = null;
    public final LogDelegate logDelegate;
    /**
     * Holds the saved user sound config and the started flag, and can pin or remove ad keys after
     * an impression or view-through.
     */
    public final AdCacheManager adStore;
    public final String slotId;
    public final AdRequest requestInfo;
    /**
     * Queues ad beacons, plain URL beacons and error beacons. Its requestAds is called after a
     * load starts, after impressions and after view-through so the cache is asked for more ads.
     */
    public final AdRequestController beaconSender;
    public final RequestBuilderProvider requestBuilder;
    public final AdLoader adLoader;
    public static final String TAG = "a.b.a.nb";
    /**
     * Bound to the main looper. It moves tracker calls, tracker setup and releaseAd onto the UI
     * thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the player view set by attachView. releaseAd swaps it to null, so only one caller ends
     * up releasing the player.
     */
    public final AtomicReference<VideoOverlayView> adView = new AtomicReference<>(null);
    /**
     * Receives host notifications. It may be null, in which case events are still beaconed but no
     * notifier is posted.
     */
    public final AtomicReference<AdEventDispatcher> listenerRef = new AtomicReference<>(null);
    /**
     * Holds the last requested sound state and starts as true. It is copied into every AdBeacon
     * and error beacon, and attachView applies it to a newly attached view.
     */
    public final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Set by bindAd when a load succeeds. Callbacks that find it null report a
     * LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_* error instead of acting.
     */
    public final AtomicReference<ActiveCreative> adHolder = new AtomicReference<>(null);
    /**
     * Holds the layout saved by attachView. restartAd reuses it to put back the overlays removed
     * at view-through.
     */
    public final AtomicReference<AdLayout> viewHolder = new AtomicReference<>(null);
    /**
     * Guards state and the topLeftView, topRightView and bottomRightLayout fields. onCommand is
     * sometimes called while this lock is already held, which works because Java monitors are
     * reentrant.
     */
    public final Object lock = new Object();
    /**
     * Filled in onAdLoaded with the creative's beacon entries. sendBeacons filters this list by
     * type.
     */
    public final List<BeaconEntry> beacons = new ArrayList<>();
    // Beacon types whose URLs may be sent more than once.
    public final Set<BeaconType> beaconEvents = new HashSet<>(Arrays.asList(BeaconType.CLICK_BEACON, BeaconType.REWIND, BeaconType.PAUSE, BeaconType.RESUME));
    /**
     * Holds, for each non-repeatable beacon type, the URLs already enqueued. sendBeacons uses it
     * so that each such URL is sent only once.
     */
    public final EnumMap<BeaconType, Set<String>> firedBeacons = new EnumMap<>(BeaconType.class);
    /**
     * Set on the first view-through, so the VIEW_THROUGH beacon and the VT_100 URLs go out once
     * even when the ad replays.
     */
    public boolean viewThroughSent = false;
    /**
     * Holds the highest progress time seen by onTimeUpdate and is sent with every AdBeacon. For
     * example, reports of 3.0, then 7.5, then 2.0 after a replay leave it at 7.5.
     */
    public double maxProgress = 0.0d;
    /**
     * Read and written only inside synchronized(lock) blocks in this class.
     */
    public FiveAdState state = FiveAdState.NOT_LOADED;
    /**
     * Created by setupTracking. While it is null, isTrackingActive is false and sendTrackingEvent
     * returns at once.
     */
    public MoatTracker.MoatVideoTrackerWrapper tracker = null;
    /**
     * Each quartile flag is set the first time onError passes its threshold and is never cleared,
     * so each quartile event goes out at most once for this controller, replays included.
     */
    public boolean firstQuartileSent = false;
    public boolean midPointSent = false;
    public boolean thirdQuartileSent = false;
    /**
     * Null means the corner view is not on screen. addOverlays only creates a view while its field
     * is null, and removeOverlayViews sets the field back to null.
     */
    public View topLeftView = null;
    public View topRightView = null;
    public FrameLayout bottomRightLayout = null;
    /**
     * When this is non-null, its container receives the sound icons in setSoundEnabled instead of
     * bottomRightLayout. restartAd clears it.
     */
    public AdContainer playerLayout = null;

    /**
     * Copies its collaborators from the SDK object and builds the request key from the app id, the
     * slot id and the format, with the final flag false.
     */
    public AdController(Context context, String str, FiveAdFormat fiveAdFormat, FrameLayout frameLayout, AdSdk sdk) {
        this.context = context;
        this.logDelegate = sdk.logDelegate;
        this.slotId = str;
        this.container = frameLayout;
        this.adStore = sdk.adCacheManager;
        this.adLoader = sdk.adLoader;
        this.requestBuilder = sdk.adRequestFactory;
        this.beaconSender = sdk.loadScheduler;
        this.hostHandlesClicks = sdk.hostHandlesClicks;
        this.requestInfo = AdRequest.create(sdk.config.appId, str, fiveAdFormat, false);
    }

    public static Context getContextOf(AdController controller) {
        return controller.context;
    }

    /**
     * Stores the creative, then builds progressTracker from one EventState per spec, in this
     * order: impression, viewable impression, then each play-time spec. Each EventState gets a
     * receiver object bound to this controller and the creative key.
     */
    public static void bindAd(AdController controller, ActiveCreative creative) {
        controller.adHolder.set(creative);
        List<EventState> list = new ArrayList<>();
        list.add(new EventState(controller.logDelegate, creative.creative.impression.spec, new DataFailureReceiver(controller), creative.creative.key));
        list.add(new EventState(controller.logDelegate, creative.creative.viewableImpression.spec, new TickListener(controller), creative.creative.key));
        List<EventState> playTimeTrackers = new ArrayList<>();
        for (EventInfo spec : creative.creative.getPlayTimeSpecs()) {
            playTimeTrackers.add(new EventState(controller.logDelegate, spec, new DataReceiver(controller), creative.creative.key));
        }
        list.addAll(playTimeTrackers);
        controller.progressTracker = new EventTracker(list);
    }

    public static Handler getMainHandlerOf(AdController controller) {
        return controller.mainHandler;
    }

    public static void releaseAdOf(AdController controller) {
        controller.releaseAd();
    }

    public static RequestBuilderProvider getRequestBuilderOf(AdController controller) {
        return controller.requestBuilder;
    }

    public static boolean hostHandlesClicksOf(AdController controller) {
        return controller.hostHandlesClicks;
    }

    public static MoatTracker.MoatVideoTrackerWrapper getTrackerOf(AdController controller) {
        return controller.tracker;
    }

    /**
     * Enqueues a VIMP beacon carrying the viewable-impression spec, fires the VIEWABLE_IMPRESSION
     * URLs, then asks the scheduler for more ads.
     */
    public static void sendViewableImpression(AdController controller, int progressTime) {
        ActiveCreative creative = controller.adHolder.get();
        if (creative == null) {
            controller.onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), progressTime);
        } else {
            AdBeacon event = controller.createAdEvent(AdRequestType.VIMP, progressTime);
            event.eventInfo = creative.creative.viewableImpression.spec;
            controller.beaconSender.enqueueAdBeacon(event);
            controller.sendBeacons(BeaconType.VIEWABLE_IMPRESSION);
            controller.beaconSender.requestAds();
        }
    }

    public static void sendImpressionOf(AdController controller, long impressionTime) {
        controller.sendImpression(impressionTime);
    }

    /**
     * getPlayTimeRequest may return null. In that case only the spec's URLs are enqueued, and they
     * go straight to the scheduler without the once-only check in sendBeacons.
     */
    public static void sendPlayTimeBeacon(AdController controller, long progressTime, EventInfo spec) {
        ActiveCreative creative = controller.adHolder.get();
        if (creative == null) {
            controller.onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) progressTime);
        } else {
            BeaconRequest request = creative.creative.getPlayTimeRequest(spec);
            if (request != null) {
                AdBeacon event = controller.createAdEvent(request.requestType, progressTime);
                event.eventInfo = spec;
                controller.beaconSender.enqueueAdBeacon(event);
            }
            for (BeaconEntry entry : creative.creative.getPlayTimeBeacons(spec)) {
                controller.beaconSender.enqueueVastBeacon(entry.url);
            }
        }
    }

    public static void startActivity(AdController controller, Intent intent) {
        controller.context.startActivity(intent);
    }

    public static void setupTrackingOf(AdController controller, ActiveCreative creative) {
        controller.setupTracking(creative);
    }

    public static void onAdLoadedStatic(AdController controller, ActiveCreative creative, boolean isAutoplay) {
        controller.onAdLoaded(creative, isAutoplay);
    }

    public static void dispatchIntentOf(AdController controller, String str, Intent intent, AdEventDispatcher adEventDispatcher) {
        controller.dispatchIntent(str, intent, adEventDispatcher);
    }

    public static void enqueueAdBeaconOf(AdController controller, AdBeacon event) {
        controller.beaconSender.enqueueAdBeacon(event);
    }

    public static void sendTrackingEventOf(AdController controller, MoatTracker.MoatAdEventType moatAdEventType, Integer num) {
        controller.sendTrackingEvent(moatAdEventType, num);
    }

    /**
     * Hands the intent and this controller's context to the registry under the given key, then
     * reports a click to the dispatcher.
     */
    public final void dispatchIntent(String str, Intent intent, AdEventDispatcher adEventDispatcher) {
        SdkRegistry.getInstance().sendIntent(str, new IntentContext(intent, this.context));
        adEventDispatcher.dispatchClick();
    }

    /**
     * Returns at once while no tracker exists. On the main thread it dispatches immediately and
     * ignores a MoatException. From any other thread it posts itself to the main handler, where
     * the second call takes the direct branch. The event carries a progress time only when num is
     * non-null.
     */
    public final void sendTrackingEvent(final MoatTracker.MoatAdEventType moatAdEventType, final Integer num) {
        if (this.tracker == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                this.tracker.dispatchEvent(num != null ? new MoatTracker.MoatAdEventWrapper(moatAdEventType, num) : new MoatTracker.MoatAdEventWrapper(moatAdEventType));
                return;
            } catch (MoatException unused) {
                return;
            }
        }
        this.mainHandler.post(new RepeatingTask() {
            @Override
            public final void execute() {
                sendTrackingEventOf(AdController.this, moatAdEventType, num);
            }
        });
    }

    /**
     * The icon target is the player layout's container when one exists, otherwise
     * bottomRightLayout. When both are null, the icon refresh in applySound is skipped.
     */
    public void setSoundEnabled(boolean soundEnabled) {
        AdContainer adContainer = this.playerLayout;
        applySound(soundEnabled, adContainer != null ? adContainer.getContainer() : this.bottomRightLayout);
    }

    /**
     * Stores the flag first so later beacons and attachView see it. It touches the player only
     * when the view's flag differs, rebuilds the sound icons in the given container, and passes a
     * full or zero volume to the tracker on the main thread.
     */
    public final void applySound(boolean soundEnabled, FrameLayout iconContainer) {
        VideoOverlayView videoOverlayView = this.adView.get();
        this.soundEnabled.set(soundEnabled);
        if (videoOverlayView != null && videoOverlayView.soundEnabled != soundEnabled) {
            videoOverlayView.soundEnabled = soundEnabled;
            videoOverlayView.moviePlayer.setSoundEnabled(soundEnabled);
        }
        if (iconContainer != null) {
            IconResources.addIcons(this.context, iconContainer, this);
        }
        if (isTrackingActive()) {
            final Double volume = soundEnabled ? MoatTracker.MoatAdEventWrapper.FULL_VOLUME : MoatTracker.MoatAdEventWrapper.ZERO_VOLUME;
            MoatTracker.runOnMainThread("sound toggle to: " + volume, new MoatTracker.MoatRunnable() {
                @Override
                public final void handleError(Throwable th) {
                    ErrorReporter.logException(th);
                }

                @Override
                public final void run() throws MoatException {
                    getTrackerOf(AdController.this).setPlayerVolume(volume);
                }
            });
        }
    }

    /**
     * prepareLoad decides whether loading goes ahead. Autoplay loads go through adLoader.loadAd
     * with the scheduler and the start time; other loads use fetchAd. A load error goes to
     * onCommand with progress 0.
     */
    public void loadAd(final boolean isAutoplay, final AdLoadedListener listener) {
        final long currentTimeMillis = System.currentTimeMillis();
        final AdCallback loadCallback = new AdCallback() {
            @Override
            public void onSuccess(ActiveCreative creative) {
                // bindAd runs before onAdLoadedStatic. Otherwise createAdEvent would find no
                // creative and sendBeacons would return without sending the LOADED URLs.
                bindAd(AdController.this, creative);
                listener.onAdLoaded(creative);
                onAdLoadedStatic(AdController.this, creative, isAutoplay);
            }

            @Override
            public void onError(AdErrorCode error) {
                onCommand(new DetailedError(error), 0);
            }
        };
        if (!prepareLoad()) {
            return;
        }
        if (isAutoplay) {
            this.adLoader.loadAd(this.beaconSender, this.requestInfo, currentTimeMillis, loadCallback);
        } else {
            this.adLoader.fetchAd(this.requestInfo, loadCallback);
        }
    }

    public void updateSoundSetting(boolean soundEnabled, FrameLayout buttonLayout) {
        // The saved sound mode is updated under the lock, and a fresh AudioSettings is used when none
        // is stored yet.
        synchronized (this.lock) {
            AudioSettings ifPresent = (AudioSettings) this.adStore.userConfig.get();
            if (ifPresent == null) {
                ifPresent = new AudioSettings();
            }
            ifPresent.soundMode = soundEnabled ? Ad.SoundMode.ENABLED : Ad.SoundMode.DISABLED;
            this.adStore.saveUserConfig(ifPresent);
        }
        applySound(soundEnabled, buttonLayout);
    }

    /**
     * The started flag is cleared with getAndSet, so only the first load to see it set triggers
     * requestAds. Loading is allowed only from NOT_LOADED. A second call reports INVALID_STATE,
     * which also moves state to ERROR. The registry's global sound setting is then applied.
     */
    public final boolean prepareLoad() {
        if (this.adStore.started.getAndSet(false)) {
            this.beaconSender.requestAds();
        }
        synchronized (this.lock) {
            if (this.state != FiveAdState.NOT_LOADED) {
                onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return false;
            }
            this.state = FiveAdState.LOADING;
        }
        setSoundEnabled(SdkRegistry.getInstance().isSoundEnabled());
        return true;
    }

    /**
     * Releases the player only if a view was still held. It always detaches the container from its
     * parent.
     */
    public final void releaseAd() {
        VideoOverlayView andSet = this.adView.getAndSet(null);
        if (andSet != null) {
            andSet.moviePlayer.release();
        }
        AdViewUtils.removeFromParent(this.container);
    }

    /**
     * Returns null when no creative is bound, otherwise the creative's config for this slot as
     * found by Ad.findAdConfig.
     */
    public Ad.AdConfig getCreativeInfo() {
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            return null;
        }
        return Ad.findAdConfig(ifPresent.creative, this.slotId);
    }

    public String getAdUrl() {
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            return null;
        }
        return ifPresent.creative.adUrl;
    }

    public CreativeType getCreativeType() {
        ActiveCreative currentAd = getCurrentAd();
        if (currentAd != null) {
            return currentAd.creative.creativeType;
        }
        return CreativeType.NOT_LOADED;
    }

    /**
     * Fires the click URLs right away. The REDIRECT beacon is marked not ready and handed to a
     * ClickThroughOpener on a new thread, together with the dispatcher and the creative, instead
     * of being enqueued here.
     */
    public void handleClick(int progressTime) {
        if (this.adHolder.get() == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), progressTime);
            return;
        }
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), progressTime);
            return;
        }
        AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        AdBeacon createAdEvent = createAdEvent(AdRequestType.REDIRECT, progressTime);
        createAdEvent.ready = false;
        sendBeacons(BeaconType.CLICK_BEACON);
        new Thread(new ClickThroughOpener(this, createAdEvent, this.slotId, adEventDispatcher, ifPresent, true)).start();
    }

    public ActiveCreative getCurrentAd() {
        return this.adHolder.get();
    }

    /**
     * Closing is allowed only from LOADED or ERROR. From any other state it reports INVALID_STATE,
     * which itself sets ERROR. For example, closeAd during LOADING moves state to ERROR, and a
     * second closeAd then moves it to CLOSED.
     */
    public void closeAd(int progressTime) {
        synchronized (this.lock) {
            FiveAdState fiveAdState = this.state;
            if (fiveAdState == FiveAdState.LOADED || fiveAdState == FiveAdState.ERROR) {
                this.state = FiveAdState.CLOSED;
            } else {
                onCommand(new DetailedError(AdErrorCode.INVALID_STATE), progressTime);
                return;
            }
        }
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), progressTime);
            return;
        }
        // Queues the close beacon and URLs and the stopped event first, so they still carry the
        // live creative. Then the view is released.
        this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.CLOSE, progressTime));
        sendBeacons(BeaconType.CLOSE);
        sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_STOPPED, Integer.valueOf(progressTime));
        releaseAd();
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new CloseEventRunnable(adEventDispatcher));
        }
        if (isTrackingActive()) {
            // Stops the tracker on the main thread. Failures are only logged.
            MoatTracker.runOnMainThread("stop tracking", new MoatTracker.MoatRunnable() {
                @Override
                public final void handleError(Throwable th) {
                    ErrorReporter.logException(th);
                }

                @Override
                public final void run() throws MoatException {
                    getTrackerOf(AdController.this).stopTracking();
                }
            });
        }
        // The creative is deactivated last, after every beacon for this close has been queued.
        ifPresent.deactivate();
    }

    /**
     * Reads the state under the lock so the value written on another thread is visible.
     */
    public FiveAdState getAdState() {
        FiveAdState fiveAdState;
        synchronized (this.lock) {
            fiveAdState = this.state;
        }
        return fiveAdState;
    }

    /**
     * A replay is a restart that also sends the REPLAY beacon and the REWIND URLs.
     */
    public void replayAd(int progressTime) {
        restartAd(progressTime, true);
    }

    public boolean isTrackingActive() {
        return this.tracker != null;
    }

    /**
     * Does nothing unless both a creative and a view are present. Each corner view is removed and
     * its field set to null under the lock, so addOverlays can create it again after a restart.
     */
    public final void removeOverlayViews() {
        ActiveCreative ifPresent = this.adHolder.get();
        VideoOverlayView videoOverlayView = this.adView.get();
        if (ifPresent == null || videoOverlayView == null) {
            return;
        }
        synchronized (this.lock) {
            View topLeftIcon = this.topLeftView;
            if (topLeftIcon != null) {
                this.container.removeView(topLeftIcon);
                this.topLeftView = null;
            }
        }
        synchronized (this.lock) {
            View topRightIcon = this.topRightView;
            if (topRightIcon != null) {
                this.container.removeView(topRightIcon);
                this.topRightView = null;
            }
        }
        synchronized (this.lock) {
            FrameLayout bottomRightIcon = this.bottomRightLayout;
            if (bottomRightIcon != null) {
                this.container.removeView(bottomRightIcon);
                this.bottomRightLayout = null;
            }
        }
    }

    /**
     * Returns the input unchanged when it has no "{{". Otherwise it replaces the campaign,
     * creative, app and slot placeholders; for example "s={{SLOT_ID}}" with slot "x1" becomes
     * "s=x1". It expects a bound creative whenever a placeholder may be present.
     */
    public final String resolveMacros(String macroInput) {
        if (!macroInput.contains("{{")) {
            return macroInput;
        }
        ActiveCreative ifPresent = this.adHolder.get();
        return macroInput.replace("{{CAMPAIGN_ID}}", ifPresent.creative.key.adId).replace("{{CREATIVE_ID}}", Integer.toString(ifPresent.creative.key.creativeId)).replace("{{APP_ID}}", SdkRegistry.getInstance().sdk.config.appId).replace("{{SLOT_ID}}", this.slotId);
    }

    @Override
    public void onBuffer(int progressTime) {
        if (this.adHolder.get() == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), progressTime);
            return;
        }
        this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.RESUME, progressTime));
        sendBeacons(BeaconType.RESUME);
        sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_PLAYING, Integer.valueOf(progressTime));
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new ResumeRunnable(adEventDispatcher));
        }
    }

    @Override
    public void onCommand(DetailedError error, int progressTime) {
        FiveAdState fiveAdState;
        synchronized (this.lock) {
            fiveAdState = this.state;
            this.state = FiveAdState.ERROR;
        }
        ActiveCreative ifPresent = this.adHolder.get();
        if (fiveAdState != FiveAdState.ERROR) {
            this.beaconSender.enqueueErrorBeacon(this.requestInfo, error, ifPresent, this.soundEnabled.get(), progressTime);
            sendBeacons(BeaconType.ERROR);
        }
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            FiveAdListener.ErrorCode code = AdErrorCode.toErrorCode(error.code);
            adEventDispatcher.mainHandler.post(new ErrorNotifier(adEventDispatcher, code));
        }
        // The release is posted to the main handler because it removes views, which Android
        // requires on the UI thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                releaseAdOf(AdController.this);
            }
        });
    }

    @Override
    public void onVolumeChange(int progressTime) {
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), progressTime);
            return;
        }
        this.progressTracker.checkMovieDuration(progressTime);
        if (!this.viewThroughSent) {
            this.viewThroughSent = true;
            this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.VIEW_THROUGH, progressTime));
            sendBeacons(BeaconType.VT_100);
        }
        removeOverlayViews();
        Ad ad = ifPresent.creative;
        ShowMode showMode = ad.showMode;
        // A null, NONE or VIEW_THROUGH show mode pins the creative's key at this point. START is
        // pinned at impression time instead.
        if (showMode == null || showMode == ShowMode.NONE || showMode == ShowMode.VIEW_THROUGH) {
            this.adStore.pinKey(ad.key);
            this.beaconSender.requestAds();
        }
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new AdEventDispatcher.ViewThroughRunnable(adEventDispatcher));
        }
        Ad.AdConfig findConfig = getCreativeInfo();
        // Falls back to NONE when the slot has no config or no replay entry, so nothing is
        // restarted.
        Ad.AdConfig.ReplayType viewThroughMode = (findConfig == null || findConfig.replay == null) ? Ad.AdConfig.ReplayType.NONE : findConfig.replay.type;
        // The branches depend on the ordinal of ReplayType: 0 does nothing, 1 replays with
        // REPLAY and REWIND beacons, and 2 restarts without them. Reordering that enum changes
        // this behaviour.
        int ordinal = viewThroughMode.ordinal();
        if (ordinal != 0) {
            if (ordinal == 1) {
                replayAd(progressTime);
            } else if (ordinal == 2) {
                restartAd(progressTime, false);
            }
        }
        sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_COMPLETE, null);
    }

    @Override
    public void onProgressReport(int progressTime) {
        this.progressTracker.resetPending();
        if (getCurrentAd() == null) {
            return;
        }
        this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.STALLED, progressTime));
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new StallNotifier(adEventDispatcher));
        }
    }

    @Override
    public void onQualityChange(int progressTime) {
        if (getCurrentAd() == null) {
            return;
        }
        this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.RECOVERED, progressTime));
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new RecoverNotifier(adEventDispatcher));
        }
    }

    @Override
    public void onTimeUpdate(long timestamp, double progressTime) {
        this.maxProgress = Math.max(this.maxProgress, progressTime);
        this.progressTracker.trackRealTime(timestamp, progressTime);
    }

    @Override
    public void onError(int progressTime) {
        if (this.adHolder.get() == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), progressTime);
            return;
        }
        this.progressTracker.trackMovie(progressTime);
        if (isTrackingActive()) {
            ActiveCreative ifPresent = this.adHolder.get();
            if (ifPresent == null) {
                onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), progressTime);
                return;
            }
            Ad ad = ifPresent.creative;
            if (progressTime > ad.duration.intValue() / 4 && !this.firstQuartileSent) {
                this.firstQuartileSent = true;
                sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_FIRST_QUARTILE, Integer.valueOf(progressTime));
            }
            if (progressTime > (ad.duration.intValue() * 2) / 4 && !this.midPointSent) {
                this.midPointSent = true;
                sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_MID_POINT, Integer.valueOf(progressTime));
            }
            if (progressTime > (ad.duration.intValue() * 3) / 4 && !this.thirdQuartileSent) {
                this.thirdQuartileSent = true;
                sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_THIRD_QUARTILE, Integer.valueOf(progressTime));
            }
        }
    }

    /**
     * Takes a snapshot for one beacon: the current creative (possibly null), the request key, a
     * NORMAL screen mode, the sound flag, the given progress time and maxProgress.
     */
    public final AdBeacon createAdEvent(AdRequestType requestType, long progressTime) {
        return new AdBeacon(this.adHolder.get(), this.requestInfo, requestType, ScreenMode.NORMAL, this.soundEnabled.get(), progressTime, this.maxProgress);
    }

    /**
     * Clears the player layout so the sound icons fall back to bottomRightLayout. It puts back the
     * overlays using the saved layout, sends the replay beacons only when isReplay is true,
     * reports playing at 0, resets the player and notifies the listener.
     */
    public final void restartAd(int progressTime, boolean isReplay) {
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), progressTime);
            return;
        }
        AdContainer adContainer = this.playerLayout;
        if (adContainer != null) {
            adContainer.clear();
        }
        this.playerLayout = null;
        addOverlays(ifPresent, this.viewHolder.get());
        if (isReplay) {
            this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.REPLAY, progressTime));
            sendBeacons(BeaconType.REWIND);
        }
        sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_PLAYING, 0);
        VideoOverlayView videoOverlayView = this.adView.get();
        if (videoOverlayView != null) {
            // The player is marked as preparing for replay and made visible before it is reset to
            // prepare again.
            videoOverlayView.state = VideoAdView.PlayerState.PREPARING_FOR_REPLAY;
            videoOverlayView.hidden = false;
            videoOverlayView.moviePlayer.reset();
        }
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new AdReplayRunnable(adEventDispatcher));
        }
    }

    /**
     * Allowed only in LOADED. It timestamps the creative, enqueues the IMPRESSION beacon with its
     * spec and fires the impression URLs. An UNTIL_IMPRESSION creative is removed from the cache;
     * otherwise a START show mode pins its key. Only image creatives get the impression callback
     * from this method.
     */
    public final void sendImpression(long impressionTime) {
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADED) {
                onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return;
            }
        }
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }
        ifPresent.setTimestamp(System.currentTimeMillis());
        AdBeacon createAdEvent = createAdEvent(AdRequestType.IMPRESSION, impressionTime);
        createAdEvent.eventInfo = ifPresent.creative.impression.spec;
        this.beaconSender.enqueueAdBeacon(createAdEvent);
        sendBeacons(BeaconType.IMPRESSION);
        Ad ad = ifPresent.creative;
        if (ad.expireMode == ExpireMode.UNTIL_IMPRESSION) {
            this.adStore.removeKeys(Collections.singleton(ad.key));
        } else if (ad.showMode == ShowMode.START) {
            this.adStore.pinKey(ad.key);
        }
        this.beaconSender.requestAds();
        if (ifPresent.creative.creativeType == CreativeType.IMAGE) {
            AdEventDispatcher adEventDispatcher = this.listenerRef.get();
            if (adEventDispatcher != null) {
                adEventDispatcher.dispatchImpression();
            }
        }
    }

    /**
     * Ignored when no creative is bound, so the view is never added. The view is stored before
     * addOverlays runs, because addOverlays returns early without one. The saved sound flag is
     * pushed to the view before it is shown.
     */
    public void attachView(VideoOverlayView videoOverlayView, AdLayout layout) {
        ActiveCreative ifPresent = this.adHolder.get();
        if (ifPresent == null) {
            return;
        }
        this.viewHolder.set(layout);
        this.adView.set(videoOverlayView);
        boolean z = this.soundEnabled.get();
        if (videoOverlayView.soundEnabled != z) {
            videoOverlayView.soundEnabled = z;
            videoOverlayView.moviePlayer.setSoundEnabled(z);
        }
        this.container.addView(videoOverlayView, layout.buildLayoutParams());
        videoOverlayView.updateOverlayViews();
        videoOverlayView.clickCallback.set(new ClickActionListener(videoOverlayView));
        videoOverlayView.prepareIfIdle();
        addOverlays(ifPresent, layout);
    }

    /**
     * Returns without a tracker when the creative has no tracking spec, no view is attached, or
     * the player is IDLE or ERROR. Macro keys and values are resolved before tracking starts. The
     * duration is the player's own when it is positive, otherwise the creative's. With an
     * Impression trigger, the start event is sent at once.
     */
    public final void setupTracking(ActiveCreative creative) {
        Ad ad = creative.creative;
        if (ad != null) {
            Ad.TrackingInfo trackingInfo = ad.trackingInfo;
            if (trackingInfo == null || trackingInfo.spec == null) {
                return;
            }
            VideoOverlayView videoOverlayView = this.adView.get();
            if (videoOverlayView == null) {
                return;
            }
            VideoAdView.PlayerState playerState = videoOverlayView.state;
            if (playerState == VideoAdView.PlayerState.IDLE || playerState == VideoAdView.PlayerState.ERROR) {
                return;
            }
            Ad.TrackingSpec trackingSpec = trackingInfo.spec;
            try {
                MoatTracker.MoatFactoryHolder moatFactoryHolder = new MoatTracker.MoatFactoryHolder();
                MoatTracker.ReactiveVideoTrackerPluginHolder reactiveVideoTrackerPluginHolder = new MoatTracker.ReactiveVideoTrackerPluginHolder(trackingSpec.plugin);
                this.tracker = moatFactoryHolder.createCustomTracker(reactiveVideoTrackerPluginHolder);
                Map<String, String> hashMap = new HashMap<>();
                for (Ad.MacroPair macroPair : trackingSpec.macros) {
                    hashMap.put(resolveMacros(macroPair.key), resolveMacros(macroPair.value));
                }
                int playerDuration = videoOverlayView.playerDuration;
                Integer duration = playerDuration > 0 ? Integer.valueOf(playerDuration) : ad.duration;
                this.tracker.trackVideoAd(hashMap, duration, videoOverlayView);
                if (trackingSpec.trigger == Ad.TrackingTrigger.Impression) {
                    sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_START, null);
                }
            } catch (MoatException unused) {
            }
        }
    }

    /**
     * Each corner view is created only if its field is null and its policy is ALL_TIME or
     * BEFORE_VIEW_THROUGH. Its width is the container width times the configured fraction, for
     * example 320 × 0.1 = 32. The bottom-right frame gets its icons before it is attached and is
     * placed from the overlay bounds plus the margins.
     */
    public final void addOverlays(ActiveCreative activeCreative, final AdLayout adLayout) {
        final VideoOverlayView videoOverlayView = this.adView.get();
        if (adLayout == null || videoOverlayView == null) {
            return;
        }
        Ad.AdConfig.AdBehavior assetForFormat = adLayout.getAssetForFormat(activeCreative.format, Ad.findAdConfig(activeCreative.creative, this.slotId));
        if (this.topLeftView == null && assetForFormat != null && (assetForFormat.topLeftPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || assetForFormat.topLeftPolicy == Ad.AdConfig.ShowPolicy.BEFORE_VIEW_THROUGH)) {
            final int width = (int) (adLayout.containerSize.width * assetForFormat.topLeftSize);
            synchronized (this.lock) {
                ViewGroup viewGroup = this.container;
                ImageView createTopLeftIcon = IconResources.createTopLeftIcon(this.context, videoOverlayView, this);
                this.topLeftView = createTopLeftIcon;
                viewGroup.addView(createTopLeftIcon, IconResources.createCornerParams(Ad.AdConfig.AdCorner.TOP_LEFT, width, 0, adLayout.containerSize.width, adLayout.containerSize.height));
            }
        }
        if (this.topRightView == null && assetForFormat != null && (assetForFormat.topRightPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || assetForFormat.topRightPolicy == Ad.AdConfig.ShowPolicy.BEFORE_VIEW_THROUGH)) {
            final int width2 = (int) (adLayout.containerSize.width * assetForFormat.topRightSize);
            synchronized (this.lock) {
                ViewGroup viewGroup2 = this.container;
                ImageView createTopRightIcon = IconResources.createTopRightIcon(this.context, videoOverlayView, this);
                this.topRightView = createTopRightIcon;
                viewGroup2.addView(createTopRightIcon, IconResources.createCornerParams(Ad.AdConfig.AdCorner.TOP_RIGHT, width2, 0, adLayout.containerSize.width, adLayout.containerSize.height));
            }
        }
        if (this.bottomRightLayout == null && assetForFormat != null && (assetForFormat.bottomRightPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || assetForFormat.bottomRightPolicy == Ad.AdConfig.ShowPolicy.BEFORE_VIEW_THROUGH)) {
            final int width3 = (int) (adLayout.containerSize.width * assetForFormat.bottomRightSize);
            this.bottomRightLayout = new FrameLayout(this.context);
            IconResources.addIcons(this.context, this.bottomRightLayout, this);
            synchronized (this.lock) {
                ViewGroup viewGroup3 = this.container;
                FrameLayout frameLayout = this.bottomRightLayout;
                viewGroup3.addView(frameLayout, IconResources.createCornerParams(Ad.AdConfig.AdCorner.BOTTOM_RIGHT, width3, 0, adLayout.overlayBounds.left + adLayout.margins.width, adLayout.overlayBounds.top + adLayout.margins.height));
            }
        }
    }

    /**
     * Moves state from LOADING to LOADED and enqueues the LOAD beacon at progress 0, adding the
     * extra "laa"="1" for autoplay loads. It then fires the LOADED URLs and posts the load
     * notifier.
     */
    public final void onAdLoaded(ActiveCreative activeCreative, boolean isAutoplay) {
        List<BeaconEntry> list = activeCreative.creative.beaconEntries;
        if (list != null) {
            // Entries are added before the state check, so an INVALID_STATE error raised here can
            // still fire the creative's ERROR URLs through sendBeacons.
            this.beacons.addAll(list);
        }
        synchronized (this.lock) {
            if (this.state != FiveAdState.LOADING) {
                onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADED;
        }
        Map<String, String> hashMap = new HashMap<>();
        if (isAutoplay) {
            hashMap.put("laa", "1");
        }
        AdBeacon createAdEvent = createAdEvent(AdRequestType.LOAD, 0L);
        createAdEvent.extras = hashMap;
        this.beaconSender.enqueueAdBeacon(createAdEvent);
        sendBeacons(BeaconType.LOADED);
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new LoadSuccessNotifier(adEventDispatcher));
        }
    }

    // Types outside beaconEvents send each URL only once.
    public final void sendBeacons(BeaconType type) {
        // Returns when no creative is bound and otherwise walks beacons in list order. For
        // repeatable types every matching URL is enqueued on each call. For other types, a failed
        // set add skips a URL already sent. For example, one impression URL listed twice goes out
        // once, but a pause URL goes out on every pause.
        if (this.adHolder.get() == null) {
            return;
        }
        for (BeaconEntry beaconEntry : this.beacons) {
            if (beaconEntry.type == type) {
                String str = beaconEntry.url;
                if (!this.beaconEvents.contains(type)) {
                    if (!this.firedBeacons.containsKey(type)) {
                        this.firedBeacons.put(type, new HashSet<>());
                    }
                    if (!this.firedBeacons.get(type).add(str)) {
                        continue;
                    }
                }
                this.beaconSender.enqueueVastBeacon(str);
            }
        }
    }

    @Override
    public void onPause(int progressTime) {
        this.progressTracker.resetPending();
        if (this.adHolder.get() == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), progressTime);
            return;
        }
        this.beaconSender.enqueueAdBeacon(createAdEvent(AdRequestType.PAUSE, progressTime));
        sendBeacons(BeaconType.PAUSE);
        sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_PAUSED, Integer.valueOf(progressTime));
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new PauseRunnable(adEventDispatcher));
        }
    }

    @Override
    public void onPrepared() {
        final ActiveCreative creative = this.adHolder.get();
        if (MoatTracker.status == MoatSdkStatus.EXISTS_AND_ENABLED && this.tracker == null) {
            Ad.TrackingInfo trackingInfo = creative.creative.trackingInfo;
            if (trackingInfo != null && trackingInfo.spec != null && trackingInfo.spec.trigger == Ad.TrackingTrigger.OnLoad) {
                this.mainHandler.post(new RepeatingTask() {
                    @Override
                    public final void execute() {
                        AdController.this.setupTracking(creative);
                    }
                });
            }
        }
    }

    @Override
    public void onSeek(int progressTime) {
    }

    @Override
    public void onPlay() {
        final ActiveCreative creative = this.adHolder.get();
        if (creative == null) {
            onCommand(new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            return;
        }
        final AdEventDispatcher adEventDispatcher = this.listenerRef.get();
        if (adEventDispatcher != null) {
            adEventDispatcher.mainHandler.post(new StartEventRunnable(adEventDispatcher));
        }
        if (MoatTracker.status == MoatSdkStatus.EXISTS_AND_ENABLED) {
            Ad.TrackingInfo trackingInfo = creative.creative.trackingInfo;
            if (trackingInfo == null || trackingInfo.spec == null) {
                return;
            }
            if (trackingInfo.spec.trigger == Ad.TrackingTrigger.Impression) {
                if (this.tracker == null) {
                    this.mainHandler.post(new RepeatingTask() {
                        @Override
                        public final void execute() {
                            AdController.this.setupTracking(creative);
                        }
                    });
                }
            } else {
                sendTrackingEvent(MoatTracker.MoatAdEventType.AD_EVT_START, null);
            }
        }
    }
}
