/*
 * Runs one ad slot from loading to close. It fetches or loads a creative through the loader, moves
 * a lock-guarded state from NOT_LOADED to LOADING, LOADED, CLOSED or ERROR, and reacts to playback
 * and user callbacks from the attached player view. Each reported event becomes an AdBeacon built
 * by createTrackingEvent and queued on beaconSender. Matching VAST tracker URLs are fired by
 * sendEventBeacons, the Moat session gets an event when one exists, and a notifier is posted to
 * the listener's handler. Callbacks that find no loaded ad or a wrong state usually go to
 * onCommand, which forces ERROR, reports it, notifies and detaches the view.
 */
package ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;

import ads.moat.MoatException;
import event.EventInfo;
import event.AdRequestType;
import beacon.BeaconEntry;
import beacon.BeaconType;
import beacon.BeaconRequest;
import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.DetailedError;
import ad.cache.IntentContext;
import resource.ImageLoader;
import model.Ad;
import model.ExpireMode;
import model.ShowMode;
import model.FullscreenViewSettings;
import model.PrimaryLayoutViewSettings;
import model.PrimarySection;
import model.PosterViewSettings;
import model.LayoutViewSettings;
import model.SecondarySection;
import model.StartState;
import app.moat.MoatSdkStatus;
import app.moat.MoatTracker;
import render.RenderEvent;
import player.tracking.EventState;
import player.tracking.EventTracker;
import player.tracking.AdBeacon;
import player.tracking.ScreenMode;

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
 * Manages communication between an ad view and the business logic layer.
 */
public class AdPlayer implements PlayerCallback {
    public static final String TAG = "a.b.a.r";
    public final Context context;
    public final Handler mainHandler;
    public final String slotId;
    public final ElementContainer adView;
    /**
     * Built once in the constructor from the app id, slot, format and full-screen flag, then
     * attached to every beacon and error report this player sends.
     */
    public final AdRequest requestInfo;
    /**
     * Shared SDK store used here for its one-shot started flag, the persisted user audio config,
     * and pinning or removing cached creative keys.
     */
    public final AdCacheManager trackingStore;
    public final RequestBuilderProvider requestBuilder;

    public final ImageLoader imageLoader;
    public final AdLoader adLoader;
    /**
     * Receives every ad beacon, VAST URL and error beacon this player produces, and is also asked
     * to request more ads after impressions and completions.
     */
    public final AdRequestController beaconSender;
    public final LogDelegate logDelegate;
    public final boolean hostHandlesClicks;

    /**
     * Holds the AdViewBase given to attachPlayerView, or null. It is a raw reference, so every
     * read casts. detachAdView clears it with getAndSet, so a view is suspended at most once.
     */
    public final AtomicReference playerViewRef = new AtomicReference(null);

    /**
     * Holds the AdEventDispatcher set by setListener. Notifications are posted to that
     * dispatcher's own handler, and while this is null events are only beaconed.
     */
    public final AtomicReference listenerRef = new AtomicReference(null);
    /**
     * Starts true, and loadAd overwrites it from the registry's global setting. Every beacon
     * records its value at creation time.
     */
    public final AtomicBoolean soundEnabled = new AtomicBoolean(true);
    /**
     * Set by the load callback and read by nearly every method. Most callbacks treat null as an
     * error and route it to onCommand.
     */
    public final AtomicReference loadedAd = new AtomicReference(null);
    /**
     * Guards every read and write of state. Java monitors are reentrant, so onCommand can take
     * this lock again while a caller still holds it.
     */
    public final Object stateLock = new Object();

    // data fields
    public final List<BeaconEntry> pendingTrackers = new ArrayList<>();
    /**
     * Beacon types listed here skip the once-per-URL check in sendEventBeacons, so each click,
     * rewind, pause or resume fires its trackers again.
     */
    public final Set<BeaconType> repeatableEvents = new HashSet<>(Arrays.asList(
            new BeaconType[]{BeaconType.CLICK_BEACON, BeaconType.REWIND, BeaconType.PAUSE, BeaconType.RESUME}));
    /**
     * For each non-repeatable type, the tracker URLs already queued. Entries are created lazily on
     * the first send of that type.
     */
    public final EnumMap<BeaconType, Set<String>> firedEvents = new EnumMap<>(BeaconType.class);

    // state fields
    public boolean viewThroughSent = false;
    /**
     * Null until a load succeeds. onVolumeChange, onTimeUpdate, onError, onPause and
     * onProgressReport dereference it, so those callbacks may only arrive after a successful load.
     */
    public EventTracker progressTracker = null;
    /**
     * Keeps the largest duration value seen by onTimeUpdate, starting at 0. It is copied into
     * every beacon created afterwards.
     */
    public double maxVolume = 0;
    /**
     * Recreated on each attachPlayerView for the new view, and handed to the full-screen
     * controller when it is built.
     */
    public AdViewAttacher binding;

    /**
     * Non-null while a full-screen controller exists. isFullScreen reads it to stamp beacons with
     * FULL_SCREEN instead of NORMAL.
     */
    public FullscreenAdController fullScreenDialog = null;

    /**
     * Moves NOT_LOADED to LOADING in loadAd, LOADING to LOADED in finishLoad, LOADED or ERROR to
     * CLOSED in close, and any state to ERROR in onCommand.
     */
    public FiveAdState state = FiveAdState.NOT_LOADED;

    // moat related fields.
    public MoatTracker.MoatVideoTrackerWrapper measurementSession = null;
    /**
     * Each quartile is sent to Moat at most once for this player. restart does not clear these
     * flags, so a replay does not send the quartiles again.
     */
    public boolean firstQuartileSent = false;
    public boolean midPointSent = false;
    public boolean thirdQuartileSent = false;

    /**
     * Copies the shared collaborators out of the SDK object. Nothing is loaded yet, and state
     * stays NOT_LOADED until loadAd is called.
     */
    public AdPlayer(Context context, String slotId, FiveAdFormat format, ElementContainer adView, boolean fullScreenEnabled, AdSdk sdk) {
        this.context = context;
        this.logDelegate = sdk.logDelegate;
        this.slotId = slotId;
        this.adView = adView;
        this.trackingStore = sdk.adCacheManager;
        this.adLoader = sdk.adLoader;
        this.requestBuilder = sdk.adRequestFactory;
        this.beaconSender = sdk.loadScheduler;
        this.hostHandlesClicks = sdk.hostHandlesClicks;
        this.requestInfo = AdRequest.create(sdk.config.appId, slotId, format, fullScreenEnabled);
        this.imageLoader = sdk.imageLoader;
        // Bound to the main looper, so every task posted here runs on the UI thread whatever
        // thread the callback came from.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Report the viewable impression of the loaded ad.
     */
    public static void onViewableImpression(AdPlayer adPlayer, long now) {
        // A missing ad is reported as an error with the playhead cast to int. Otherwise a VIMP
        // beacon carries the viewable-impression spec, VAST viewable trackers fire, and a new ad
        // request is made.
        final ActiveCreative creative = (ActiveCreative) adPlayer.loadedAd.get();
        if (creative == null) {
            adPlayer.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEWABLE_IMPRESSION), (int) now);
        } else {
            final AdBeacon trackingEvent = adPlayer.createTrackingEvent(AdRequestType.VIMP, now);
            trackingEvent.eventInfo = creative.creative.viewableImpression.spec;
            adPlayer.beaconSender.enqueueAdBeacon(trackingEvent);
            adPlayer.sendEventBeacons(BeaconType.VIEWABLE_IMPRESSION);
            adPlayer.beaconSender.requestAds();
        }
    }

    /**
     * Report a playback time event together with the VAST beacons bound to it.
     */
    public static void onPlayTimeBeacon(AdPlayer adPlayer, long now, EventInfo event) {
        final ActiveCreative creative = (ActiveCreative) adPlayer.loadedAd.get();
        if (creative == null) {
            adPlayer.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_PLAY_TIME_BEACON), (int) now);
        } else {
            // Not every play-time event has its own server request. When it is null only the bound
            // VAST URLs are queued, and those are queued directly, without the once-per-URL check
            // of sendEventBeacons.
            final BeaconRequest playTimeEvent = creative.creative.getPlayTimeRequest(event);
            if (playTimeEvent != null) {
                final AdBeacon trackingEvent = adPlayer.createTrackingEvent(playTimeEvent.requestType, now);
                trackingEvent.eventInfo = event;
                adPlayer.beaconSender.enqueueAdBeacon(trackingEvent);
            }
            for (BeaconEntry tracker : creative.creative.getPlayTimeBeacons(event)) {
                adPlayer.beaconSender.enqueueVastBeacon(tracker.url);
            }
        }
    }

    public final void dispatchIntent(String parameters, Intent i, AdEventDispatcher listener) {
        // Wraps the intent with this player's context, hands it to the registry singleton, then
        // tells the listener a click happened. The listener must be non-null here.
        final IntentContext egoContext = new IntentContext(i, this.context);
        final SdkRegistry dispatcher = SdkRegistry.getInstance();
        dispatcher.sendIntent(parameters, egoContext);
        listener.dispatchClick();
    }

    /**
     * Dispatch an event to the Moat measurement tracker if a session has started.
     *
     * @param eventType enumeration denoting which event occurred.
     * @param playhead  playhead position at the time of the event.
     */
    public final void dispatchSdkEvent(final MoatTracker.MoatAdEventType eventType, final Integer playhead) {
        // do nothing if measurement is not even started.
        if (!hasMeasurement()) {
            return;
        }

        // send the Moat event on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the UI thread the event is built with the playhead when one is given and without
            // it otherwise. A MoatException is swallowed, so measurement failures never reach
            // playback.
            try {
                // get the event.
                MoatTracker.MoatAdEventWrapper event = playhead != null ? new MoatTracker.MoatAdEventWrapper(eventType, playhead) : new MoatTracker.MoatAdEventWrapper(eventType);
                measurementSession.dispatchEvent(event);
            } catch (MoatException e) {
                // do nothing.
            }
        } else {
            // Off the UI thread the same call is posted to the main handler. The re-run checks
            // hasMeasurement again on the UI thread before sending.
            this.mainHandler.post(new RepeatingTask() {
                @Override
                public void execute() {
                    dispatchSdkEvent(eventType, playhead);
                }
            });
        }
    }

    public void setSoundEnabled(boolean soundEnabled) {
        final AdViewBase playerView = (AdViewBase) playerViewRef.get();
        // The flag is stored before the view is touched, so a view attached later picks up the
        // same value in attachPlayerView.
        this.soundEnabled.set(soundEnabled);
        if (playerView != null) {
            playerView.setSoundEnabled(soundEnabled);
        }

        if (hasMeasurement()) {
            // A running measurement session is told full or zero volume. The call is run on the
            // main thread, and any error is only logged.
            final Double maxVolume = soundEnabled ? MoatTracker.MoatAdEventWrapper.FULL_VOLUME : MoatTracker.MoatAdEventWrapper.ZERO_VOLUME;
            MoatTracker.runOnMainThread("sound toggle to: " + maxVolume, new MoatTracker.MoatRunnable() {
                @Override
                public void run() throws MoatException {
                    measurementSession.setPlayerVolume(maxVolume);
                }

                @Override
                public void handleError(Throwable e) {
                    ErrorReporter.logException(e);
                }
            });
        }

    }

    /**
     * Entry point for loading, valid only in NOT_LOADED. A second call finds LOADING or later and
     * is reported as INVALID_STATE, which moves the player to ERROR. Success goes through the
     * callback built below.
     */
    public void loadAd(final boolean preferCache, final AdLoadedListener adListener) {
        // remember the time we started to load
        final long startTime = System.currentTimeMillis();

        // prepare a listener to handle the result and invoke downstream listener
        final AdCallback callback = new AdCallback() {
            // loadedAd is set first because the trackers, adListener and finishLoad all read it.
            // adListener runs before finishLoad, so it still sees state LOADING.
            @Override
            public void onSuccess(ActiveCreative creative) {
                // assign the loaded ad
                loadedAd.set(creative);

                // prepare trackers for commonly reported events
                final List<EventState> trackers = new ArrayList<>();
                // The impression and viewable-impression trackers come first, then one tracker for
                // each custom play-time spec, kept in the creative's order. All of them are keyed
                // by the creative key.
                trackers.add(new EventState(AdPlayer.this.logDelegate, creative.creative.impression.spec, new ImpressionCallbackAdapter(AdPlayer.this), creative.creative.key));
                trackers.add(new EventState(AdPlayer.this.logDelegate, creative.creative.viewableImpression.spec, new PlaybackTimeListener(AdPlayer.this), creative.creative.key));

                // prepare trackers for custom events
                final List<EventState> eventTrackers = new ArrayList<>();
                for (final EventInfo event : creative.creative.getPlayTimeSpecs()) {
                    eventTrackers.add(new EventState(AdPlayer.this.logDelegate, event, new PlaybackEventForwarder(AdPlayer.this), creative.creative.key));
                }
                trackers.addAll(eventTrackers);

                // initiate tracking of playback progression
                progressTracker = new EventTracker(trackers);

                // invoke the callback from the caller
                adListener.onAdLoaded(creative);

                // do additional load steps
                finishLoad(creative, preferCache);
            }

            // Load failures carry playhead 0, because nothing has played yet.
            @Override
            public void onError(AdErrorCode error) {
                AdPlayer.this.onCommand(new DetailedError(error), 0);
            }
        };

        // request ads once if the store was just started
        if (this.trackingStore.started.getAndSet(false)) {
            this.beaconSender.requestAds();
        }

        // check ad state and update it
        synchronized (this.stateLock) {
            // onCommand is called while stateLock is held. This works because the lock is
            // reentrant, and it leaves the state at ERROR rather than LOADING.
            if (this.state != FiveAdState.NOT_LOADED) {
                AdPlayer.this.onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADING;
        }

        // assign initial sound setting
        this.setSoundEnabled(SdkRegistry.getInstance().isSoundEnabled());

        // ask loader to fetch or load from cache depending on preference
        if (preferCache) {
            // The cache-preferring path also gets the scheduler and the start time. preferCache is
            // later passed to finishLoad as laa, so only this path adds laa=1 to the LOAD beacon.
            adLoader.loadAd(this.beaconSender, this.requestInfo, startTime, callback);
        } else {
            adLoader.fetchAd(this.requestInfo, callback);
        }
    }

    public void openUrl(String to) {
        // Needs an attached view for the playhead. Without one, no beacon is sent and no activity
        // is started.
        final AdViewBase playerView = (AdViewBase) playerViewRef.get();
        if (playerView == null) {
            return;
        }

        final int now = playerView.getPlayerPosition();
        final Map<String, String> extras = new HashMap<String, String>();
        // The target URL travels in the OPEN_URL beacon under the extra key "to".
        extras.put("to", to);

        final AdBeacon openUrlEvent = this.createTrackingEvent(AdRequestType.OPEN_URL, now);
        openUrlEvent.extras = extras;
        this.beaconSender.enqueueAdBeacon(openUrlEvent);

        Uri uri = Uri.parse(to);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that may not be
        // an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void onClick(boolean userGesture) {
        final AdViewBase player = (AdViewBase) playerViewRef.get();
        // Without an attached view the click is reported at playhead 0.
        final int now = player != null ? player.getPlayerPosition() : 0;

        final ActiveCreative maybeCreative = ((ActiveCreative) this.loadedAd.get());
        if (maybeCreative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLICK), now);
            return;
        }

        final ActiveCreative creative = ((ActiveCreative) this.loadedAd.get());
        if (creative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_DO_REDIRECT), now);
            return;
        }

        // carry out the actual redirect
        final AdEventDispatcher listener = (AdEventDispatcher) listenerRef.get();
        final AdBeacon trackingEvent = this.createTrackingEvent(AdRequestType.REDIRECT, now);
        // The ready flag records whether a user gesture caused the click. Clicks from the HTML
        // listener pass false.
        trackingEvent.ready = userGesture;
        final String parameters = this.slotId;

        // send click beacons.
        sendEventBeacons(BeaconType.CLICK_BEACON);

        // start the redirect
        final Thread redirectThread = new Thread(new ClickThroughTask(this, trackingEvent, parameters, listener, creative, true));
        redirectThread.start();
    }

    public final void detachAdView() {
        // getAndSet makes sure only one caller gets the view to suspend, even when close and a
        // posted onCommand detach both run.
        AdViewBase viewBeforeDetach = (AdViewBase) playerViewRef.getAndSet(null);
        if (viewBeforeDetach != null) {
            viewBeforeDetach.suspend();
        }
        // The parent is read before removal, because after removal it is no longer reachable. That
        // parent is then asked to lay out again so the gap closes.
        ViewGroup parent = this.adView != null ? ((ViewGroup) this.adView.getParent()) : null;
        AdViewUtils.removeFromParent(this.adView);
        if (parent != null) {
            parent.requestLayout();
        }
    }

    public void setSoundPreference(boolean enabled) {
        // The read-modify-save of the stored audio settings is done under stateLock. A fresh
        // AudioSettings is created when nothing is stored yet.
        synchronized (this.stateLock) {
            AudioSettings persisted = (AudioSettings) this.trackingStore.userConfig.get();
            if (persisted == null) {
                persisted = new AudioSettings();
            }
            persisted.soundMode = enabled ? Ad.SoundMode.ENABLED : Ad.SoundMode.DISABLED;
            this.trackingStore.saveUserConfig(persisted);
        }
        // Delegate to lower layer.
        this.setSoundEnabled(enabled);
    }

    public String getVastUrl() {
        ActiveCreative ad = (ActiveCreative) this.loadedAd.get();
        // Returns null until a creative has loaded.
        return ad == null ? null : ad.creative.adUrl;
    }

    public CreativeType getCreativeType() {
        final ActiveCreative creative = getLoadedAd();
        // Reports NOT_LOADED as the type while no creative is present.
        return creative != null ? creative.creative.creativeType : CreativeType.NOT_LOADED;
    }

    public ActiveCreative getLoadedAd() {
        return (ActiveCreative) this.loadedAd.get();
    }

    public FiveAdState getState() {
        // The lock gives callers on any thread the latest state written under it.
        synchronized (this.stateLock) {
            return this.state;
        }
    }


    public final void showFullScreen(final int now) {
        // Full screen needs an attached view, a loaded ad and an ad config with a view for this
        // slot. Otherwise the call does nothing and sends no beacon.
        final AdViewBase view = (AdViewBase) this.playerViewRef.get();
        final ActiveCreative unpacked = (ActiveCreative) this.loadedAd.get();
        if (view != null && unpacked != null) {
            final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
            final Ad.AdConfig adConfig = creative == null ? null : Ad.findAdConfig(creative.creative, this.slotId);
            if (adConfig != null && adConfig.view != null) {
                // we need to check either renderer are html type, and customize HtmlEventListener accordingly.
                final HtmlInterstitialView.HtmlEventListener htmlListener;
                // An HTML listener is built only if any portrait or landscape track of the primary
                // or secondary view contains HTML. portraitTrack is used without a null check
                // whenever settings exist, while landscapeTrack is optional.
                if ((adConfig.view.primaryView.settings != null && AdViewUtils.containsHtml(adConfig.view.primaryView.settings.portraitTrack))
                        || (adConfig.view.primaryView.settings != null && adConfig.view.primaryView.settings.landscapeTrack != null
                        && AdViewUtils.containsHtml(adConfig.view.primaryView.settings.landscapeTrack))
                        || (adConfig.view.secondaryView.settings != null && AdViewUtils.containsHtml(adConfig.view.secondaryView.settings.portraitTrack))
                        || (adConfig.view.secondaryView.settings != null && adConfig.view.secondaryView.settings.landscapeTrack != null
                        && AdViewUtils.containsHtml(adConfig.view.secondaryView.settings.landscapeTrack))) {
                    htmlListener = new HtmlInterstitialView.HtmlEventListener() {
                        @Override
                        public void onFailure(Throwable e) {
                            // HTML failures become HTML_CONTENT_ERROR with the live playhead, or 0
                            // when no view is attached.
                            final int playheadPos = playerViewRef.get() != null ? ((AdViewBase) playerViewRef.get()).getPlayerPosition() : 0;
                            onCommand(new DetailedError(AdErrorCode.HTML_CONTENT_ERROR, null, e), playheadPos);
                        }

                        @Override
                        public void onChoiceSelected(int choice) {
                            // Uses the view captured when full screen started, not a fresh read of
                            // playerViewRef.
                            onQuestionAnswered(view.getPlayerPosition(), choice);
                        }

                        @Override
                        public void onClick() {
                            // HTML clicks pass false, so their redirect beacons are not marked as
                            // user gestures.
                            AdPlayer.this.onClick(false);
                        }

                        @Override
                        public void onClose() {
                            final AdViewBase playerView = (AdViewBase) playerViewRef.get();
                            AdPlayer.this.close(playerView != null ? playerView.getPlayerPosition() : 0);

                        }

                        @Override
                        public void onReplay() {
                            AdPlayer.this.replay();
                        }
                    };
                } else {
                    htmlListener = null;
                }

                // handle actions coming from the elements of the full screen layout
                final ElementContainer.ElementClickListener actionListener = new ElementContainer.ElementClickListener() {
                    @Override
                    public void onElementClicked(RenderEvent event, int position) {
                        // The switch uses the event type's ordinal, so reordering that enum
                        // changes the behaviour. Ordinal 1 toggles the player, 2 ends the dialog,
                        // 3 opens full screen, 4 flips sound, 5 restarts, 6 dismisses or closes, 7
                        // opens the URL, and anything else is ignored.
                        switch (event.type.ordinal()) {
                            case 1: {
                                final AdViewBase playerView = (AdViewBase) playerViewRef.get();
                                if (playerView != null) {
                                    playerView.toggleHidden();
                                }
                                return;
                            }
                            case 2:
                                if (fullScreenDialog != null) {
                                    final boolean toggle;
                                    // keepScreenOn comes from the section being shown: the
                                    // secondary one if the dialog has it, otherwise the primary
                                    // one. Layout settings win over config, and the default is
                                    // false. For example, a secondary section with null settings
                                    // and config.keepScreenOn true gives true.
                                    if (fullScreenDialog.hasSecondaryView()) {
                                        final SecondarySection section = adConfig.view.secondaryView;
                                        final LayoutViewSettings item = section.settings;
                                        if (item != null) {
                                            toggle = item.keepScreenOn;
                                        } else {
                                            final PosterViewSettings flag = section.config;
                                            if (flag == null) {
                                                toggle = false;
                                            } else {
                                                toggle = flag.keepScreenOn;
                                            }
                                        }
                                    } else {
                                        final PrimarySection section = adConfig.view.primaryView;
                                        final PrimaryLayoutViewSettings item = section.settings;
                                        if (item != null) {
                                            toggle = item.keepScreenOn;
                                        } else {
                                            final FullscreenViewSettings flag = section.config;
                                            if (flag == null) {
                                                toggle = false;
                                            } else {
                                                toggle = flag.keepScreenOn;
                                            }
                                        }
                                    }
                                    fullScreenDialog.onEnded(toggle);
                                }
                                return;
                            case 3:
                                if (fullScreenDialog == null) {
                                    // Full screen opens only when no dialog exists, and the click
                                    // position is used as the ENTER_FULL_SCREEN playhead.
                                    AdPlayer.this.showFullScreen(position);
                                }
                                return;
                            case 4:
                                // Flips the persisted preference relative to the current live
                                // flag, then applies it through setSoundPreference.
                                AdPlayer.this.setSoundPreference(!soundEnabled.get());
                                return;
                            case 5:
                                if (fullScreenDialog != null) {
                                    fullScreenDialog.restart();
                                }
                                return;
                            case 6:
                                if (fullScreenDialog != null) {
                                    fullScreenDialog.dismiss();
                                } else {
                                    // Outside full screen this close button closes the ad itself
                                    // at the clicked position.
                                    AdPlayer.this.close(position);
                                }
                                return;
                            case 7: {
                                final String url = event.url;
                                // Link events without a URL are ignored.
                                if (url == null) {
                                    return;
                                }
                                AdPlayer.this.openUrl(url);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                };

                // build and show the full screen dialog
                final FullscreenAdController controller = new FullscreenAdController(this.context, view, this, unpacked, adConfig.view, this.binding, htmlListener, actionListener, this.imageLoader);
                // Assigned before show, so the ENTER_FULL_SCREEN beacon below and all later
                // beacons are stamped FULL_SCREEN.
                this.fullScreenDialog = controller;
                // Android requires window features to be requested before content is set, so this
                // must stay ahead of setContentView.
                controller.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                controller.dialog.getWindow().getDecorView().setSystemUiVisibility(controller.systemUiFlags);
                final StartState startState = controller.adSpec.startState;
                // When the start state hides controls, the controller applies visibility 0 before
                // the content is shown.
                if (!startState.showControls) {
                    controller.applyVisibility(0);
                }
                // The sound mode ordinal 1 forces sound on and 2 forces it off. Any other ordinal
                // keeps the current setting.
                switch (startState.soundMode.ordinal()) {
                    case 1:
                        controller.adListener.setSoundEnabled(true);
                        break;
                    case 2:
                        controller.adListener.setSoundEnabled(false);
                        break;
                    default:
                        break;
                }
                controller.dialog.setContentView(controller.rootLayout);
                controller.dialog.setOnDismissListener(new DismissListener(controller));
                // A player that already finished goes straight to the completion handling.
                // Otherwise the primary view is built for playback.
                if (controller.player.isCompleted()) {
                    controller.handleAction();
                } else {
                    controller.createPrimaryView();
                }
                controller.dialog.show();
                // Posted to the root layout's queue, so it runs after show has attached the
                // content.
                controller.rootLayout.post(new FullscreenLayoutRunnable(controller));

                // The beacon and the Moat event both use the playhead passed in by the caller.
                final AdBeacon adEvent = this.createTrackingEvent(AdRequestType.ENTER_FULL_SCREEN, now);
                this.beaconSender.enqueueAdBeacon(adEvent);
                this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_ENTER_FULLSCREEN, now);
            }
        }
    }

    public void close(int now) {
        // validate state.
        synchronized (this.stateLock) {
            // Only LOADED or ERROR may close. The state becomes CLOSED at once, so a second close
            // finds CLOSED and is reported as INVALID_STATE, which moves the player to ERROR.
            if (this.state != FiveAdState.LOADED && this.state != FiveAdState.ERROR) {
                this.onCommand(new DetailedError(AdErrorCode.INVALID_STATE), now);
                return;
            }
            this.state = FiveAdState.CLOSED;
        }

        // unpack loaded ad
        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
        // Reached after the state is already CLOSED. onCommand then changes it to ERROR and
        // reports the error.
        if (creative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_CLOSE), now);
            return;
        }
        // Reporting happens before teardown: the server beacon, then the VAST CLOSE trackers, then
        // the Moat stop event, while the view is still attached.
        final AdBeacon adEvent = this.createTrackingEvent(AdRequestType.CLOSE, now);
        this.beaconSender.enqueueAdBeacon(adEvent);

        // send tracker for vast player.
        sendEventBeacons(BeaconType.CLOSE);

        // Register event to Moat.
        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_STOPPED, now);

        // suspend view
        this.detachAdView();

        // notify listener
        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            // The close notification runs on the listener's own handler, not on the caller's
            // thread.
            listener.mainHandler.post(new CloseEventRunnable(listener));
        }

        // stop moat tracker
        if (hasMeasurement()) {
            // Stopping the session goes through the main-thread runner, and any failure is only
            // logged.
            MoatTracker.runOnMainThread("stop tracking", new MoatTracker.MoatRunnable() {
                @Override
                public void run() throws MoatException {
                    measurementSession.stopTracking();
                }

                @Override
                public void handleError(Throwable e) {
                    ErrorReporter.logException(e);
                }
            });
        }

        // mark ad as consumed.
        creative.deactivate();
    }

    public boolean isFullScreen() {
        // True from the moment showFullScreen assigns a controller, until something clears
        // fullScreenDialog.
        return this.fullScreenDialog != null;
    }

    public final boolean hasMeasurement() {
        return this.measurementSession != null;
    }

    public void replay() {
        // Without a view the replay restarts from 0 with no pending replay. With a view it uses
        // the view's playhead and pending-replay flag.
        final AdViewBase view = (AdViewBase) this.playerViewRef.get();
        if (view == null) {
            this.restart(0, true, false);
        } else {
            final int now = view.getPlayerPosition();
            this.restart(now, true, view.isReplayPending());
        }
    }

    public final String expandMacros(String unparsed) {
        // Text without "{{" is returned unchanged and needs no loaded ad. Otherwise a loaded ad is
        // required. Unknown macros are left as they are; for example, "c={{CAMPAIGN_ID}}&x={{X}}"
        // with ad id "ad1" becomes "c=ad1&x={{X}}".
        if (!unparsed.contains("{{")) {
            return unparsed;
        }

        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();

        // String.replace swaps every occurrence, so a macro that appears twice is filled twice.
        // The creative id is written as a decimal integer.
        return unparsed.replace("{{CAMPAIGN_ID}}", creative.creative.key.adId)
                .replace("{{CREATIVE_ID}}", Integer.toString(creative.creative.key.creativeId))
                .replace("{{APP_ID}}", SdkRegistry.getInstance().sdk.config.appId)
                .replace("{{SLOT_ID}}", this.slotId);
    }

    public void toggleHidden() {
        // Does nothing when no view is attached.
        final AdViewBase view = (AdViewBase) this.playerViewRef.get();
        if (view != null) {
            view.toggleHidden();
        }
    }

    @Override
    public void onBuffer(int now) {
        // Reports the player resuming: a RESUME beacon, repeatable VAST RESUME trackers, a Moat
        // PLAYING event, and a resume notification.
        final ActiveCreative maybeCreative = ((ActiveCreative) this.loadedAd.get());
        if (maybeCreative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_RESUME), now);
            return;
        }

        final AdBeacon event = this.createTrackingEvent(AdRequestType.RESUME, now);
        this.beaconSender.enqueueAdBeacon(event);
        sendEventBeacons(BeaconType.RESUME);

        // Register event to Moat.
        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_PLAYING, now);

        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            listener.mainHandler.post(new ResumeRunnable(listener));
        }
    }

    @Override
    public void onCommand(DetailedError error, int now) {
        final FiveAdState prev;
        final FiveAdState curr;
        synchronized (this.stateLock) {
            // The old state is captured under the lock. For example, LOADED becomes ERROR and is
            // reported, while a second error finds ERROR already and skips the beacons.
            prev = this.state;
            this.state = FiveAdState.ERROR;
            curr = this.state;
        }

        final ActiveCreative creative = ((ActiveCreative) this.loadedAd.get());

        // report the error
        if (prev != curr) {
            // The error beacon and the VAST ERROR trackers go out only on the transition into
            // ERROR. The listener notification and the detach below run for every error.
            this.beaconSender.enqueueErrorBeacon(this.requestInfo, error, creative, (boolean) this.soundEnabled.get(), now);
            this.sendEventBeacons(BeaconType.ERROR);
        }

        // notify the listener
        final AdEventDispatcher provider = (AdEventDispatcher) this.listenerRef.get();
        if (provider != null) {
            // The internal error code is mapped to the public listener code before it is posted to
            // the listener's handler.
            final FiveAdListener.ErrorCode errorCode = AdErrorCode.toErrorCode(error.code);
            final AdEventDispatcher propagator = provider;
            propagator.mainHandler.post(new ErrorNotifier(propagator, errorCode));
        }

        // release internal resources
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdPlayer.this.detachAdView();
            }
        });
    }

    @Override
    public void onVolumeChange(int now) {
        // Handles the end of playback: it records duration, sends the view-through once, may
        // request a new ad, runs the completion action and notifies.
        final ActiveCreative unpacked = ((ActiveCreative) this.loadedAd.get());
        if (unpacked == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIEW_THROUGH), now);
            return;
        }

        // Passes the playhead at the end to the progress tracker as the movie duration check.
        this.progressTracker.checkMovieDuration((long) now);

        // only do vt handling once.
        if (!this.viewThroughSent) {
            // viewThroughSent is set once and never reset here, so replays do not send
            // VIEW_THROUGH or VT_100 again.
            this.viewThroughSent = true;
            final AdBeacon vtEvent = this.createTrackingEvent(AdRequestType.VIEW_THROUGH, (long) now);
            this.beaconSender.enqueueAdBeacon(vtEvent);
            sendEventBeacons(BeaconType.VT_100);
        }

        final AdViewBase view = (AdViewBase) this.playerViewRef.get();

        // we need to trigger a reload if we are triggered by view through
        final ShowMode trigger = unpacked.creative.showMode;
        // Creatives with no show mode, NONE or VIEW_THROUGH are pinned and a new ad is requested
        // here. A START creative is pinned at impression time instead.
        if (trigger == null || trigger == ShowMode.NONE || trigger == ShowMode.VIEW_THROUGH) {
            this.trackingStore.pinKey(unpacked.creative.key);
            this.beaconSender.requestAds();
        }

        if (this.fullScreenDialog != null) {
            if (this.fullScreenDialog != null) {
                // In full screen, the controller runs its own completion handling.
                this.fullScreenDialog.handleAction();
            }
        }

        // notify listener
        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            listener.mainHandler.post(new AdEventDispatcher.ViewThroughRunnable(listener));
        }

        // check completion action
        final ActiveCreative current = (ActiveCreative) this.loadedAd.get();
        final Ad.AdConfig adConfig = current == null ? null : Ad.findAdConfig(current.creative, this.slotId);
        Ad.AdConfig.ReplayConfig completion;
        final Ad.AdConfig.ReplayType action;
        if (adConfig != null && (completion = adConfig.replay) != null) {
            action = completion.type;
        } else {
            action = Ad.AdConfig.ReplayType.NONE;
        }
        // The switch uses the enum ordinal, so reordering the ReplayType constants changes
        // the behaviour. Ordinal 1 replays with a REPLAY beacon, ordinal 2 replays silently, and
        // ordinal 0 or others do nothing.
        switch (action.ordinal()) {
            case 1: {
                // Replays with a REPLAY beacon and REWIND trackers, from the completion playhead.
                this.restart(now, true, false);
                break;
            }
            case 2: {
                // Replays silently, with no REPLAY beacon.
                this.restart(now, false, false);
                break;
            }
            default: {
                // do nothing.
                break;
            }
        }

        // dispatch completion event to Moat.
        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_COMPLETE, null);

        if (this.adView != null) {
            final AdViewBase commonPlayer = this.adView.player;
            if (commonPlayer != null) {
                // Lays out the inline container again using the player's skip offset and the
                // container's current size.
                this.adView.layoutElements(commonPlayer.getSkipOffset(), this.adView.getWidth(), this.adView.getHeight());
            }
        }
    }

    @Override
    public void onProgressReport(int now) {
        // Pending tracker state is reset first, even when no ad is loaded. A missing ad is not
        // reported as an error here.
        this.progressTracker.resetPending();

        final ActiveCreative creative = this.getLoadedAd();
        if (creative != null) {
            // Sends a STALLED beacon and posts a stall notification.
            final AdBeacon event = this.createTrackingEvent(AdRequestType.STALLED, now);
            this.beaconSender.enqueueAdBeacon(event);

            final AdEventDispatcher provider = (AdEventDispatcher) this.listenerRef.get();
            if (provider != null) {
                final AdEventDispatcher propagator = provider;
                propagator.mainHandler.post(new StallNotifier(propagator));
            }
        }
    }

    @Override
    public void onQualityChange(int now) {
        final ActiveCreative creative = this.getLoadedAd();
        if (creative != null) {
            // Sends a RECOVERED beacon and posts a recover notification, only when an ad is
            // loaded.
            final AdBeacon event = this.createTrackingEvent(AdRequestType.RECOVERED, now);
            this.beaconSender.enqueueAdBeacon(event);

            final AdEventDispatcher provider = (AdEventDispatcher) this.listenerRef.get();
            if (provider != null) {
                final AdEventDispatcher propagator = provider;
                propagator.mainHandler.post(new RecoverNotifier(propagator));
            }
        }
    }

    @Override
    public void onTimeUpdate(long now, double duration) {
        // Keeps the running maximum. For example, 0 then 0.8 gives 0.8, and a later 0.5 leaves it
        // at 0.8.
        this.maxVolume = Math.max(this.maxVolume, duration);
        this.progressTracker.trackRealTime(now, duration);
    }

    @Override
    public void onError(int now) {
        // Handles the movie time update for the loaded ad: progress tracking, Moat quartiles and
        // progress display.
        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
        if (creative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOVIE_TIME_UPDATE), now);
            return;
        }

        // notify time update
        this.progressTracker.trackMovie(now);

        // Notify Moat.
        if (hasMeasurement()) {
            final ActiveCreative vastAd = (ActiveCreative) this.loadedAd.get();
            if (vastAd == null) {
                this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_MOAT_TIME_BEACON), now);
            } else {
                // Thresholds use integer division with a strict greater-than. For a duration of
                // 30000 they are 7500, 15000 and 22500, and exactly 7500 does not fire. A jump
                // from 0 to 20000 fires first and midpoint in one call.
                if (now > vastAd.creative.duration / 4 && !this.firstQuartileSent) {
                    this.firstQuartileSent = true;
                    this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_FIRST_QUARTILE, now);
                }
                if ((now > (vastAd.creative.duration * 2) / 4) && !this.midPointSent) {
                    this.midPointSent = true;
                    this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_MID_POINT, now);
                }
                if ((now > (vastAd.creative.duration * 3) / 4) && !this.thirdQuartileSent) {
                    this.thirdQuartileSent = true;
                    this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_THIRD_QUARTILE, now);
                }
            }
        }

        // actual time in current loop according to the player, capped to the configured duration.
        final int effectiveTime = Math.min(now, creative.creative.duration);
        final ElementContainer container = this.adView;
        if (container != null) {
            container.onDimensionsChanged(effectiveTime, creative.creative.duration);
        }
        final FullscreenAdController fullScreenDialog = this.fullScreenDialog;
        if (fullScreenDialog != null) {
            int duration = creative.creative.duration;
            if (fullScreenDialog.primaryView != null) {
                fullScreenDialog.primaryView.onDimensionsChanged(effectiveTime, duration);
            }
            if (fullScreenDialog.secondaryView != null) {
                fullScreenDialog.secondaryView.onDimensionsChanged(effectiveTime, duration);
            }
        }
    }

    public final AdBeacon createTrackingEvent(AdRequestType type, long now) {
        // Each beacon is a snapshot at call time: the current ad, the request info, the screen
        // mode from fullScreenDialog, the sound flag, the playhead and maxVolume.
        return new AdBeacon((ActiveCreative) this.loadedAd.get(), this.requestInfo, type, this.isFullScreen() ? ScreenMode.FULL_SCREEN : ScreenMode.NORMAL, (boolean) this.soundEnabled.get(), now, this.maxVolume);
    }

    public void onQuestionAnswered(int now, int choice) {
        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
        if (creative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER), now);
            return;
        }

        final Map<String, String> extras = new HashMap<String, String>();
        // The choice is sent as a decimal string, so choice 2 becomes ch=2.
        extras.put("ch", "" + choice);

        final AdBeacon trackingEvent = this.createTrackingEvent(AdRequestType.QUESTIONNAIRE, now);
        trackingEvent.extras = extras;
        this.beaconSender.enqueueAdBeacon(trackingEvent);
    }

    public final void restart(int now, boolean explicit, boolean replayedImmediately) {
        final ActiveCreative maybeCreative = (ActiveCreative) this.loadedAd.get();
        if (maybeCreative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_REPLAY), now);
            return;
        }

        // Only explicit restarts are reported with a REPLAY beacon and the repeatable REWIND
        // trackers. Silent restarts skip both.
        if (explicit) {
            final AdBeacon trackingEvent = this.createTrackingEvent(AdRequestType.REPLAY, now);
            this.beaconSender.enqueueAdBeacon(trackingEvent);
            sendEventBeacons(BeaconType.REWIND);
        }

        // Register event to Moat.
        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_PLAYING, 0);

        final AdViewBase view = (AdViewBase) this.playerViewRef.get();
        if (view != null) {
            // The replayedImmediately flag is handed through to the view unchanged.
            view.replay(replayedImmediately);
        }

        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            listener.mainHandler.post(new AdReplayRunnable(listener));
        }
    }

    public final void triggerImpression(long now) {
        final ActiveCreative unpacked;
        synchronized (this.stateLock) {
            // Impressions count only in LOADED, and a wrong-state error is reported at playhead 0.
            // The lock is released before loadedAd is read.
            if (this.state != FiveAdState.LOADED) {
                this.onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return;
            }
        }
        unpacked = (ActiveCreative) this.loadedAd.get();
        if (unpacked == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_IMPRESSION), 0);
            return;
        }
        // Stamps the creative with wall-clock time, then reports IMPRESSION with its spec. VAST
        // IMPRESSION is not repeatable, so each URL fires once.
        unpacked.setTimestamp(System.currentTimeMillis());
        final AdBeacon adEvent = this.createTrackingEvent(AdRequestType.IMPRESSION, now);
        adEvent.eventInfo = unpacked.creative.impression.spec;
        this.beaconSender.enqueueAdBeacon(adEvent);

        sendEventBeacons(BeaconType.IMPRESSION);

        // UNTIL_IMPRESSION creatives are removed from the cache here. Otherwise START-mode
        // creatives are pinned, and other modes wait for the view-through.
        if (unpacked.creative.expireMode == ExpireMode.UNTIL_IMPRESSION) {
            this.trackingStore.removeKeys(Collections.singleton(unpacked.creative.key));
        } else if (unpacked.creative.showMode == ShowMode.START) {
            this.trackingStore.pinKey(unpacked.creative.key);
        }

        // Always request a new ad.
        this.beaconSender.requestAds();

        // Only IMAGE creatives notify the listener's impression directly from here.
        if (unpacked.creative.creativeType == CreativeType.IMAGE) {
            final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
            if (listener != null) {
                listener.dispatchImpression();
            }
        }
    }

    public void attachPlayerView(AdViewBase playerView) {
        // A view given before any ad has loaded is ignored, and nothing is stored.
        if (this.loadedAd.get() == null) {
            return;
        }
        this.playerViewRef.set(playerView);
        this.binding = new AdViewAttacher(playerView);
        // The view receives the current sound flag before attaching, so it starts with the
        // player's setting.
        playerView.setSoundEnabled((boolean) this.soundEnabled.get());
        if (this.adView != null) {
            this.binding.attachToContainer(this.adView);
        }
        // onRelease is called before prepareOnShow once the view is bound and attached.
        playerView.onRelease();
        playerView.prepareOnShow();
    }

    public void setListener(AdEventDispatcher listener) {
        this.listenerRef.set(listener);
    }

    public final void startMeasurement(ActiveCreative loaded) {
        // Measurement starts only with a creative, a tracking spec, an attached view and a started
        // player. Any missing piece returns without a session.
        if (loaded.creative == null) {
            return;
        }

        if (loaded.creative.trackingInfo == null || loaded.creative.trackingInfo.spec == null) {
            return;
        }

        final AdViewBase playerView = (AdViewBase) this.playerViewRef.get();
        if (playerView == null) {
            return;
        }

        // Tracking starts only once the player view has started.
        if (!playerView.isStarted()) {
            return;
        }

        final Ad.TrackingSpec measurement = loaded.creative.trackingInfo.spec;
        try {
            this.measurementSession = (new MoatTracker.MoatFactoryHolder()).createCustomTracker(new MoatTracker.ReactiveVideoTrackerPluginHolder(measurement.plugin));

            // add additional parameters from ad setting.
            final Map<String, String> adParams = new HashMap<>();
            // Both the key and the value of each configured macro pair are expanded. A value with
            // no "{{" passes through unchanged.
            for (final Ad.MacroPair param : measurement.macros) {
                adParams.put(expandMacros(param.key), expandMacros(param.value));
            }

            // use the player's duration if more than zero, else the configured one.
            final Integer duration = playerView.getPlayerDuration() > 0 ? Integer.valueOf(playerView.getPlayerDuration()) : loaded.creative.duration;

            this.measurementSession.trackVideoAd(adParams, duration, playerView);
            // Impression-triggered sessions send START here, because they are created when play
            // starts. OnLoad sessions get START later from onPlay.
            if (measurement.trigger == Ad.TrackingTrigger.Impression) {
                this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_START, null);
            }
        } catch (MoatException e) {
            // measurement error is ignored.
        }
    }

    /**
     * Handle post-load steps.
     *
     * @param loaded Loaded ad.
     * @param laa    indicate that it is retrieved from load-ad-async request.
     */
    public final void finishLoad(final ActiveCreative loaded, boolean laa) {
        // add tracker beacons to the list.
        final List<BeaconEntry> trackers = loaded.creative.beaconEntries;
        // Trackers are appended, so the VAST URLs used by sendEventBeacons come from the creatives
        // this player has loaded.
        if (trackers != null) {
            this.pendingTrackers.addAll(trackers);
        }

        // check the state and mark the ad as loaded.
        synchronized (this.stateLock) {
            // The state must still be LOADING. If an error during loading already set ERROR, this
            // reports INVALID_STATE, but onCommand sees no transition and sends no second error
            // beacon.
            if (this.state != FiveAdState.LOADING) {
                AdPlayer.this.onCommand(new DetailedError(AdErrorCode.INVALID_STATE), 0);
                return;
            }
            this.state = FiveAdState.LOADED;
        }

        // fire server-to-server event for load event.
        final Map<String, String> extras = new HashMap<String, String>();
        // Marks the LOAD beacon with laa=1 only for cache-preferring loads. Otherwise the extras
        // map is empty.
        if (laa) {
            extras.put("laa", "1");
        }
        final AdBeacon trackingEvent = this.createTrackingEvent(AdRequestType.LOAD, 0);
        trackingEvent.extras = extras;
        this.beaconSender.enqueueAdBeacon(trackingEvent);

        // send tracker for vast player.
        sendEventBeacons(BeaconType.LOADED);

        // notify the listener on its handler.
        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            // The load-success notification runs on the listener's handler after the beacons are
            // queued.
            listener.mainHandler.post(new LoadSuccessNotifier(listener));
        }
    }

    /**
     * Send VAST trackers to a said event type. Beacons of non-repeatable event types are sent only once per URL.
     *
     * @param eventType VAST trigger event type like {@link BeaconType#IMPRESSION}
     */
    public final void sendEventBeacons(BeaconType eventType) {
        final ActiveCreative ad = (ActiveCreative) this.loadedAd.get();
        // With no loaded ad, no trackers fire at all.
        if (ad == null) {
            return;
        }
        for (BeaconEntry tracker : this.pendingTrackers) {
            if (tracker.type == eventType) {
                final String url = tracker.url;

                // Non-repeatable types fire each URL only once. For example, two IMPRESSION
                // entries with the same URL queue one request, while PAUSE entries fire on every
                // call.
                if (!this.repeatableEvents.contains(eventType)) {
                    if (!this.firedEvents.containsKey(eventType)) {
                        this.firedEvents.put(eventType, new HashSet<String>());
                    }

                    final Set<String> fired = this.firedEvents.get(eventType);
                    // add returns false for a URL already sent, and that entry is skipped.
                    final boolean first = fired.add(url);
                    if (!first) {
                        continue;
                    }
                }

                // enqueue the VAST beacon send.
                this.beaconSender.enqueueVastBeacon(url);
            }
        }
    }

    @Override
    public void onPause(int now) {
        // Pending progress is reset even when the pause ends in an error.
        this.progressTracker.resetPending();
        if (this.loadedAd.get() == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_PAUSE), now);
            return;
        }

        // Sends a PAUSE beacon, repeatable VAST PAUSE trackers, a Moat PAUSED event and a pause
        // notification.
        final AdBeacon event = this.createTrackingEvent(AdRequestType.PAUSE, now);
        this.beaconSender.enqueueAdBeacon(event);
        sendEventBeacons(BeaconType.PAUSE);

        // Register event to Moat.
        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_PAUSED, now);

        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            listener.mainHandler.post(new PauseRunnable(listener));
        }
    }

    @Override
    public void onSeek(int millis) {
        // The fullscreen controller sends the seek's beacon itself.
    }

    @Override
    public void onPrepared() {
        // Assumes a loaded ad, because it reads the tracking info without checking for null.
        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
        // start Moat measurement on load if configured so.
        if (MoatTracker.status == MoatSdkStatus.EXISTS_AND_ENABLED && this.measurementSession == null) {
            final Ad.TrackingInfo moat = creative.creative.trackingInfo;
            if (moat != null) {
                final Ad.TrackingSpec config = moat.spec;
                if (config != null && config.trigger == Ad.TrackingTrigger.OnLoad) {
                    this.mainHandler.post(new RepeatingTask() {
                        @Override
                        public void execute() {
                            startMeasurement(creative);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPlay() {
        final ActiveCreative creative = (ActiveCreative) this.loadedAd.get();
        if (creative == null) {
            this.onCommand(new DetailedError(AdErrorCode.AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_VIDEO_START), 0);
            return;
        }

        // The start notification goes out before any measurement work.
        final AdEventDispatcher listener = (AdEventDispatcher) this.listenerRef.get();
        if (listener != null) {
            listener.mainHandler.post(new StartEventRunnable(listener));
        }

        // start Moat measurement on impression, or report the start to a running session.
        if (MoatTracker.status == MoatSdkStatus.EXISTS_AND_ENABLED) {
            final Ad.TrackingInfo moat = creative.creative.trackingInfo;
            if (moat != null) {
                final Ad.TrackingSpec config = moat.spec;
                if (config != null) {
                    // Impression triggers create the session now, and startMeasurement sends START
                    // itself. For any other trigger, START goes to the running session, and
                    // dispatchSdkEvent drops it when there is none.
                    if (config.trigger == Ad.TrackingTrigger.Impression) {
                        if (this.measurementSession == null) {
                            this.mainHandler.post(new RepeatingTask() {
                                @Override
                                public void execute() {
                                    startMeasurement(creative);
                                }
                            });
                        }
                    } else {
                        this.dispatchSdkEvent(MoatTracker.MoatAdEventType.AD_EVT_START, null);
                    }
                }
            }
        }
    }
}
