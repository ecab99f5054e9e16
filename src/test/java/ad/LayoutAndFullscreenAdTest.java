/*
 * Loads custom-layout and rewarded video ads through the SDK's public classes against a locally
 * started AdServer. It checks what the ads draw, which beacons they send and what the listener
 * hears. startSdk initializes the SDK, fetches the ad list and waits for all media; load then adds
 * a 640 px wide ad to the activity's root and waits until the ad leaves the loading states.
 * Playback starts by registering a ShadowMediaPlayer duration for the cached file and handing the
 * player a SurfaceTexture. waitFor moves the main looper's clock 50 ms per round, and beacons are
 * matched by their t parameter against AdRequestType values. tearDown cancels every started SDK's
 * tick timer.
 */
package ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdCustomLayout;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdVideoReward;
import com.moat.analytics.mobile.fiv.MoatAdEvent;
import com.moat.analytics.mobile.fiv.MoatAdEventType;
import com.moat.analytics.mobile.fiv.ReactiveVideoTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import app.moat.MoatSdkStatus;
import app.moat.MoatTracker;
import ad.cache.AdErrorCode;
import event.AdRequestType;
import layout.Conditions;
import model.Ad;
import model.AdFieldValue;
import player.tracking.ScreenMode;
import stubs.adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Custom-layout, fullscreen and rewarded ads, run from the SDK's public classes against the ad
 * server stand-in; Robolectric's media shadows stand in for the decoders.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutAndFullscreenAdTest {
    /**
     * Kept so a test can pause, stop and destroy the activity while an ad still refers to it.
     */
    private ActivityController<Activity> launched;
    private Activity activity;
    private FrameLayout root;
    private AdServer server;
    private AdSdk sdk;
    /**
     * Every SDK this test started, so tearDown can cancel each one's tick timer.
     */
    private final List<AdSdk> loaders = new ArrayList<>();
    private final Events events = new Events();

    @Before
    public void setUp() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        launched = Robolectric.buildActivity(Activity.class).setup();
        activity = launched.get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        server = AdServer.start();
        SdkRegistry.getInstance().sdk = null;
    }

    @After
    public void tearDown() {
        // The views of this test stop ticking, so that they draw nothing in the next one.
        for (AdSdk loader : loaders) {
            // The timer is read and cancelled under the scheduler's lock and skipped when null.
            synchronized (loader.tickScheduler.lock) {
                if (loader.tickScheduler.timer != null) {
                    loader.tickScheduler.timer.cancel();
                }
            }
        }
        // Resets the tracker's static status so one test's measurement state does not reach the
        // next.
        MoatTracker.status = MoatSdkStatus.UNSPECIFIED;
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    @Test
    public void customLayoutShowsItsElementsAtThePlaybackPositionAndRoutesTapsToTheTopmostArea() throws Exception {
        startSdk("layout-app");
        FiveAdCustomLayout ad = load("layout-slot");
        // For a width of 640 the layout asks for 360, and the laid-out view has that height.
        assertEquals(360, ad.getAdHeight(640));
        assertEquals(360, ad.getHeight());
        ElementContainer container = (ElementContainer) ad.getChildAt(0);
        // At position 0 only this text is shown; the text 'Later' appears once playback has moved
        // on.
        assertEquals("[Play now\nfree]", texts(container).toString());
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            kinds.add(container.getChildAt(i).getClass().getSimpleName());
        }
        // Later children are drawn on top, so this order decides which area takes a tap where
        // areas overlap.
        assertEquals("[VideoAdView, WebView, FrameLayout, SplitImageView, CountdownView, HorizontalScrollView, TextView, ImageView]", kinds.toString());

        play(container.player, 1000);
        waitFor(() -> texts(container).contains("Later"));
        // After playback starts, the split image's secondary part has a width.
        assertTrue(find(container, SplitImageView.class).secondaryImage.getLayoutParams().width > 0);
        // A tap at (100, 200) clicks through: the listener hears the click and a beacon URL with
        // the redirect type is opened.
        tap(container, 100, 200);
        waitFor(() -> events.log.contains("click"));
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertTrue(click.getDataString().startsWith(server.baseUrl() + "/ad/beacon?"));
        assertEquals("" + AdRequestType.REDIRECT.value, click.getData().getQueryParameter("t"));
        // A tap at (580, 300) opens the store URL directly and sends an OPEN_URL beacon with that
        // URL in to.
        tap(container, 580, 300);
        assertEquals("https://store.example/app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("https://store.example/app", beacon(AdRequestType.OPEN_URL).param("to"));
    }

    @Test
    public void fullscreenShowsThePlayerWithItsControlsAndItsCloseButtonLeavesWithTheExitBeacon() throws Exception {
        startSdk("layout-app");
        ElementContainer container = (ElementContainer) load("layout-slot").getChildAt(0);
        VideoAdView player = (VideoAdView) container.player;
        // A tap at (380, 50) enters fullscreen: a dialog shows and an ENTER_FULL_SCREEN beacon
        // carries the fullscreen mode code.
        tap(container, 380, 50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("" + ScreenMode.FULL_SCREEN.code, beacon(AdRequestType.ENTER_FULL_SCREEN).param("sm"));
        PlayerView view = fullscreenView(dialog);
        // The same player view moves into the dialog's video view.
        assertTrue(player.getParent() == view.videoView);
        // 10000 ms keep the movie from ending while the controls are used.
        play(player, 10000);
        waitFor(player::isPlaying);
        assertTrue(texts(view).containsAll(Arrays.asList("Close", "Skip")));
        assertEquals("[Sound on]", texts(view.overlayContainer).toString());

        VideoControlBar bar = view.seekPanel;
        // Control 1 turns the sound off and the overlay text follows; control 0 pauses playback.
        bar.controls.get(1).view.performClick();
        assertFalse(player.isSoundEnabled());
        waitFor(() -> texts(view.overlayContainer).contains("Sound off"));
        bar.controls.get(0).view.performClick();
        waitFor(() -> !player.isPlaying());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
        // Progress 50, applied when tracking stops, puts the player between 500 and 600 ms and
        // sends a SEEK beacon with st=500.
        seek.onProgressChanged(bar.seekBar, 50, true);
        seek.onStopTrackingTouch(bar.seekBar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getPlayerPosition() >= 500 && player.getPlayerPosition() < 600);
        assertEquals("500", beacon(AdRequestType.SEEK).param("st"));

        long now = SystemClock.uptimeMillis();
        // A 400 px horizontal drag moves the video view and fades it; after release it returns to
        // its place at full opacity with its height kept.
        view.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 500, 100, 0));
        assertTrue(view.videoView.getTranslationX() > 0 && view.videoView.getAlpha() < 1);
        view.videoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 500, 100, 0));
        waitFor(() -> view.videoView.getTranslationX() == 0 && view.videoView.getAlpha() == 1 && view.videoView.getHeight() > 1);

        // Close dismisses the dialog at once, sends EXIT_FULL_SCREEN with the normal mode code and
        // returns the player to the container. The sound that was turned off in fullscreen is on
        // again.
        button(view, "Close").performClick();
        assertFalse(dialog.isShowing());
        assertEquals("" + ScreenMode.NORMAL.code, beacon(AdRequestType.EXIT_FULL_SCREEN).param("sm"));
        waitFor(() -> player.getParent() == container);
        assertTrue(player.isSoundEnabled());
        // Back also leaves a second fullscreen, so two EXIT_FULL_SCREEN beacons exist in the end.
        tap(container, 380, 50);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, server.await("/ad/beacon", 100).stream().filter(b -> b.param("t").equals("" + AdRequestType.EXIT_FULL_SCREEN.value)).count());
    }

    @Test
    public void rewardedVideoShowsFullscreenOnDemandAndClosesOnlyAfterItsEnd() throws Exception {
        startSdk("layout-app");
        FiveAdVideoReward reward = new FiveAdVideoReward(activity, "reward-slot");
        reward.setListener(events);
        reward.loadAdAsync();
        waitFor(() -> reward.getState() == FiveAdState.LOADED);
        // show succeeds only once the ad has loaded; it opens the fullscreen dialog.
        assertTrue(reward.show());
        Dialog dialog = ShadowDialog.getLatestDialog();
        PlayerView view = fullscreenView(dialog);
        play(view.player, 1000);
        waitFor(view.player::isPlaying);
        // Back is ignored while the rewarded video plays.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // At the end a secondary view appears and view-through has been reported.
        waitFor(() -> view.controller.hasSecondaryView());
        assertTrue(events.log.contains("view-through"));
        // Tapping the video view replays it: the listener hears replay, the secondary view goes,
        // and it comes back at the new end.
        tap(fullscreenView(dialog).videoView, 10, 10);
        waitFor(() -> events.log.contains("replay") && !view.controller.hasSecondaryView());
        beacon(AdRequestType.REPLAY);
        waitFor(() -> view.controller.hasSecondaryView());
        // After the end, back closes the dialog and the ad's state becomes CLOSED.
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
        waitFor(() -> events.log.contains("close"));
        assertEquals(FiveAdState.CLOSED, reward.getState());
        assertFalse(view.controller.adListener.soundEnabled.get());
        beacon(AdRequestType.CLOSE);
    }

    @Test
    public void playbackIsReportedAndTheAdAnswersReplaysAndClosesAndKeepsTheSoundSetting() throws Exception {
        startSdk("layout-app");
        FiveAdCustomLayout ad = load("layout-slot");
        ElementContainer container = (ElementContainer) ad.getChildAt(0);
        // The LOAD beacon is sent with laa=1.
        assertEquals("1", beacon(AdRequestType.LOAD).param("laa"));
        // enableSound(false) changes the registry's sound setting, and the player follows it.
        ad.enableSound(false);
        waitFor(() -> !SdkRegistry.getInstance().isSoundEnabled());
        assertFalse(container.player.isSoundEnabled());

        play(container.player, 1000);
        waitFor(() -> events.log.contains("view-through"));
        beacon(AdRequestType.IMPRESSION);
        beacon(AdRequestType.VIMP);
        beacon(AdRequestType.VIEW_THROUGH);
        // The listener hears load, start and view-through in that order; no impression entry
        // appears.
        assertEquals("[load, start, view-through]", events.log.toString());
        // The ad's tracking URLs for impression and loaded are each requested once.
        assertEquals(1, server.await("/track/ad5/impression", 1).size());
        assertEquals(1, server.received("/track/ad5/loaded").size());
        // The countdown listed among the children before playback is gone after the end.
        assertEquals(null, find(container, CountdownView.class));

        WebView page = find(container, WebView.class);
        // The page's WebViewClient turns callback URLs into actions: choice2 sends a QUESTIONNAIRE
        // beacon with ch=2.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://callback.example/choice2");
        assertEquals("2", beacon(AdRequestType.QUESTIONNAIRE).param("ch"));
        // replay sends a REPLAY beacon and tells the listener.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://callback.example/replay");
        beacon(AdRequestType.REPLAY);
        waitFor(() -> events.log.contains("replay"));

        // closeDeprecated closes the ad, sends the CLOSE beacon and its close tracking URL, and
        // removes the container from the layout.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://callback.example/closeDeprecated");
        waitFor(() -> events.log.contains("close"));
        assertEquals(FiveAdState.CLOSED, ad.getState());
        beacon(AdRequestType.CLOSE);
        server.await("/track/ad5/close", 1);
        assertEquals(null, container.getParent());
    }

    @Test
    public void measurementStartsWithTheAdOnceTheMediaConfigEnablesIt() throws Exception {
        startSdk("layout-app");
        // With the SDK startSdk made, this slot reports NO_AD to the listener.
        load("measured-slot");
        assertEquals("[error NO_AD]", events.log.toString());

        // A second SDK built from the same config and initialized directly replaces it in the
        // registry, and the same slot then loads.
        sdk = new AdSdk(activity, sdk.config);
        loaders.add(sdk);
        assertTrue(sdk.initialize().success);
        SdkRegistry.getInstance().sdk = sdk;
        ElementContainer container = (ElementContainer) load("measured-slot").getChildAt(0);
        VideoAdView player = (VideoAdView) container.player;
        play(player, 1000);
        waitFor(player::isCompleted);
        ReactiveVideoTracker tracker = (ReactiveVideoTracker) ((AdPlayer) player.eventListener).measurementSession.target;
        assertEquals("partner-1", tracker.partnerCode);
        // Copied into a TreeMap so the ids print in sorted key order and the string is stable.
        assertEquals("{ad=ad7, slot=measured-slot}", new TreeMap<>(tracker.adIds).toString());
        assertTrue(tracker.view == player);
        List<MoatAdEventType> types = new ArrayList<>();
        for (MoatAdEvent event : tracker.events) {
            types.add(event.type);
        }
        // The tracker got start, the three quartiles and complete, in that order.
        assertEquals(Arrays.asList(MoatAdEventType.AD_EVT_START, MoatAdEventType.AD_EVT_FIRST_QUARTILE, MoatAdEventType.AD_EVT_MID_POINT,
                MoatAdEventType.AD_EVT_THIRD_QUARTILE, MoatAdEventType.AD_EVT_COMPLETE), types);
    }

    @Test
    public void loadFailureMissingActivityAndRewardDismissedBeforeItsEnd() throws Exception {
        startSdk("layout-app");
        // An unknown slot ends in ERROR, the listener hears the slot-config code, and a report is
        // posted to /ad/error.
        assertEquals(FiveAdState.ERROR, load("no-such-slot").getState());
        assertEquals("[error " + AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND.listenerCode + "]", events.log.toString());
        assertTrue(server.await("/ad/error", 1).get(0).body.startsWith("DetailedErrorCode: AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND"));

        FiveAdCustomLayout inApp = new FiveAdCustomLayout(activity.getApplicationContext(), "layout-slot");
        inApp.loadAdAsync();
        waitFor(() -> inApp.getState() == FiveAdState.LOADED);
        // Not attached to a window, the ad is measured and laid out by hand so the tap reaches its
        // areas.
        inApp.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), 0);
        inApp.layout(0, 0, 640, 360);
        // With the activity destroyed, a tap on the fullscreen area opens no dialog and sends no
        // ENTER_FULL_SCREEN beacon.
        launched.pause().stop().destroy();
        tap(inApp.getChildAt(0), 380, 50);
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(null, find(AdRequestType.ENTER_FULL_SCREEN));

        activity = Robolectric.buildActivity(Activity.class).setup().get();

        FiveAdVideoReward reward = new FiveAdVideoReward(activity, "reward-slot");
        // show returns false before any load.
        assertFalse(reward.show());
        reward.setListener(events);
        reward.loadAdAsync();
        waitFor(() -> reward.getState() == FiveAdState.LOADED);
        assertTrue(reward.show());
        // Dismissing the dialog before the end closes the ad without view-through.
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> events.log.contains("close"));
        assertFalse(events.log.contains("view-through"));
        assertEquals(FiveAdState.CLOSED, reward.getState());
    }

    @Test
    public void conditionsHoldOnThePlaybackTimeSoundAndPlayback() throws Exception {
        startSdk("layout-app");
        ElementContainer container = (ElementContainer) load("layout-slot").getChildAt(0);
        Conditions between = conditions(Conditions.TimeType.BETWEEN, 500, 800);
        // BETWEEN includes its start and excludes its end: 499 fails, 500 passes, 800 fails.
        assertFalse(container.passesConditions(499, between));
        assertTrue(container.passesConditions(500, between));
        assertFalse(container.passesConditions(800, between));
        // A null end leaves the range open, so 5000 passes; with start and end both null nothing
        // passes.
        assertTrue(container.passesConditions(5000, conditions(Conditions.TimeType.BETWEEN, 500, null)));
        assertFalse(container.passesConditions(5000, conditions(Conditions.TimeType.BETWEEN, null, null)));
        // FROM_UNTIL_FINISH from 500 passes at 600; before the movie has finished, AFTER_FINISH
        // fails and BEFORE_FINISH passes.
        assertTrue(container.passesConditions(600, conditions(Conditions.TimeType.FROM_UNTIL_FINISH, 500, null)));
        assertFalse(container.passesConditions(0, conditions(Conditions.TimeType.AFTER_FINISH, null, null)));
        assertTrue(container.passesConditions(0, conditions(Conditions.TimeType.BEFORE_FINISH, null, null)));

        Conditions muted = new Conditions();
        muted.sound = Conditions.Sound.MUTED;
        // MUTED passes only after the player's sound is turned off.
        assertFalse(container.passesConditions(0, muted));
        container.player.setSoundEnabled(false);
        assertTrue(container.passesConditions(0, muted));
        Conditions playing = new Conditions();
        playing.playback = Conditions.Playback.PLAYING;
        // PLAYING fails, as the player was never given a surface here.
        assertFalse(container.passesConditions(0, playing));
    }

    private static Conditions conditions(Conditions.TimeType type, Integer start, Integer end) {
        Conditions conditions = new Conditions();
        conditions.time = new Conditions.Time();
        conditions.time.type = type;
        conditions.time.start = start;
        conditions.time.end = end;
        return conditions;
    }

    /** Loads an ad for the slot in a custom-layout ad 640 px wide. */
    private FiveAdCustomLayout load(String slotId) throws Exception {
        FiveAdCustomLayout ad = new FiveAdCustomLayout(activity, slotId);
        ad.setListener(events);
        // WRAP_CONTENT lets the ad choose its own height for the 640 px width.
        root.addView(ad, new FrameLayout.LayoutParams(640, ViewGroup.LayoutParams.WRAP_CONTENT));
        ad.loadAdAsync();
        // The wait ends on LOADED or on an error state; requestLayout and an idle then lay the ad
        // out so taps hit its areas.
        waitFor(() -> ad.getState() != FiveAdState.LOADING && ad.getState() != FiveAdState.NOT_LOADED);
        ad.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** Gives the movie its surface and plays it; the decoders' stand-in knows it is durationMs long. */
    private void play(AdViewBase player, int durationMs) {
        VideoAdView view = (VideoAdView) player;
        // Registered under the cached file's path before the surface arrives, because the player
        // is made then.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(view.surface.getLocalPath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ((CachedMoviePlayer) view.moviePlayer).surfaceManager.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /** The player view the fullscreen dialog shows, once it is attached. */
    private static PlayerView fullscreenView(Dialog dialog) throws Exception {
        ViewGroup rootLayout = (ViewGroup) dialog.findViewById(android.R.id.content);
        // The dialog's content holds one layout whose first child becomes the player view only
        // after show, hence the wait.
        waitFor(() -> ((ViewGroup) rootLayout.getChildAt(0)).getChildCount() > 0);
        return (PlayerView) ((ViewGroup) rootLayout.getChildAt(0)).getChildAt(0);
    }

    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        // Looks at direct children only and returns the first match, or null when none is found.
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    private static View button(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Matches the first direct TextView child whose whole text equals the given text;
            // returns null if none does.
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) {
                return child;
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up 10 ms apart at one point make a click; the looper then runs what the tap
        // posted.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(ViewGroup group) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Only direct TextView children count, so text nested deeper is not listed.
            if (child instanceof TextView) {
                texts.add(((TextView) child).getText().toString());
            }
        }
        return texts;
    }

    /** The first ad beacon of that type the server received. */
    private AdServer.Request beacon(AdRequestType type) throws Exception {
        // Waits up to 10 s for the beacon, then looks it up again to return it.
        waitFor(() -> find(type) != null);
        return find(type);
    }

    private AdServer.Request find(AdRequestType type) {
        // Compares t as text with the type's value over what has arrived so far; null if none
        // matches yet.
        for (AdServer.Request request : server.received("/ad/beacon")) {
            if (request.param("t").equals("" + type.value)) {
                return request;
            }
        }
        return null;
    }

    /** Starts the SDK, fetches the ad list and waits until the creatives' media is downloaded. */
    private void startSdk(String appId) throws Exception {
        FiveAdConfig config = new FiveAdConfig(appId);
        config.serverUrl = server.baseUrl();
        assertTrue(FiveAd.initialize(activity, config));
        sdk = SdkRegistry.getInstance().sdk;
        loaders.add(sdk);
        sdk.loadScheduler.requestAds();
        waitFor(() -> sdk.adCacheManager.config != null);
        // Every field value of every listed creative must finish downloading before the test loads
        // an ad.
        for (Object ad : sdk.adCacheManager.prepareRequest(null).builder.creatives) {
            for (AdFieldValue value : ((Ad) ad).fieldValues) {
                waitFor(() -> sdk.adCache.getFile(value).isCompleted());
            }
        }
    }

    /** Waits up to 10 s, letting the main looper's clock run meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds each move the looper clock 50 ms and sleep 50 ms, giving up to 10 s of both;
        // playback positions move while waiting.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** What the host app's listener hears. */
    private static class Events implements FiveAdListener {
        final List<String> log = new ArrayList<>();

        public void onFiveAdLoad(FiveAdInterface ad) {
            log.add("load");
        }

        public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            // The error code is written through its toString, which the tests compare with NO_AD
            // and with listenerCode values.
            log.add("error " + errorCode);
        }

        public void onFiveAdClick(FiveAdInterface ad) {
            log.add("click");
        }

        public void onFiveAdImpressionImage(FiveAdInterface ad) {
            log.add("impression");
        }

        public void onFiveAdViewThrough(FiveAdInterface ad) {
            log.add("view-through");
        }

        public void onFiveAdReplay(FiveAdInterface ad) {
            log.add("replay");
        }

        public void onFiveAdClose(FiveAdInterface ad) {
            log.add("close");
        }

        public void onFiveAdStart(FiveAdInterface ad) {
            log.add("start");
        }

        public void onFiveAdPause(FiveAdInterface ad) {
            log.add("pause");
        }

        public void onFiveAdResume(FiveAdInterface ad) {
            log.add("resume");
        }

        public void onFiveAdStall(FiveAdInterface ad) {
            log.add("stall");
        }

        public void onFiveAdRecover(FiveAdInterface ad) {
            log.add("recover");
        }
    }
}
