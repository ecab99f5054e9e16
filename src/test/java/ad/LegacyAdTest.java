/*
 * Drives the banner, in-feed and bounce ads end to end under Robolectric, as a host app would,
 * against AdServer. setUp starts the server, clears the SDK singleton, builds an activity with a
 * FrameLayout root and records every MediaPlayer the SDK creates. startSdk then initializes the
 * SDK, holds its downloads, seeds the cache and the media shadows with every creative's files, and
 * releases them. play adds an ad to the root, loads it, supplies a surface and waits for playback;
 * each test then steps the main looper with idleFor and polls with waitFor while checking listener
 * events, beacons and server requests.
 */
package ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.ArrayAdapter;

import androidx.core.view.ScrollingView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdBounce;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdInFeed;
import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;
import com.five_corp.ad.FiveAdState;
import com.five_corp.ad.FiveAdW320H180;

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

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import disk.ResourceFileNames;
import model.Ad;
import model.AdFieldValue;
import model.AdNavigationType;
import stubs.adserver.AdServer;
import surface.SurfaceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner, in-feed and bounce ads, used by a host app against the ad server stand-in; the
 * media shadows stand in for the decoders.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyAdTest {
    /**
     * Drives the activity's lifecycle; tearDown walks it through pause, stop and destroy.
     */
    private ActivityController<Activity> controller;
    private Activity activity;
    private FrameLayout root;
    /**
     * One listener is shared by every ad a test loads through play, so its events list interleaves
     * the callbacks of all of them.
     */
    private final Listener listener = new Listener();
    /**
     * Filled by the ShadowMediaPlayer create listener in creation order, so index 0 is the player
     * of the first ad played in a test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AdServer server;
    /**
     * The length, in milliseconds, that each cached media file reports to ShadowMediaPlayer. It is
     * read only in startSdk, so a test must change it before calling that. With 1000, the tests'
     * idleFor(1000) runs a movie to its end.
     */
    private int movieMs = 1000;

    @Before
    public void setUp() {
        server = AdServer.start();
        // Clears the registry's SDK so that FiveAd.initialize in startSdk builds a fresh one and
        // no state carries over from an earlier test.
        SdkRegistry.getInstance().sdk = null;
        // Robolectric marks windows as shown only when asked; the ads measure what is seen.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        // setup() takes the activity through create, start and resume, so it is shown before any
        // ad view is added.
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        // Registered before any ad loads, so no player the SDK creates is missing from the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // The ads' views leave with the activity, so no later tick draws them.
        controller.pause().stop().destroy();
        // Removed after the activity is destroyed, so the setting does not carry into later tests
        // in the same JVM.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    @Test
    public void bannerPlaysItsAdWithTheIconsAndSendsTheBeaconsAndCallbacks() throws Exception {
        startSdk();
        FiveAdW320H180 banner = new FiveAdW320H180(activity, "banner", 320);
        assertEquals(FiveAdState.NOT_LOADED, banner.getState());
        assertEquals(CreativeType.NOT_LOADED, banner.getCreativeType());
        // play registers the shared listener and waits until the movie plays, so "load" and
        // "start" have already been heard at this point.
        VideoOverlayView view = play(banner);
        assertEquals(FiveAdState.LOADED, banner.getState());
        assertEquals(CreativeType.MOVIE, banner.getCreativeType());
        for (String icon : new String[]{"Replay", "Close", "Sound off"}) {
            assertNotNull(icon, find(banner, icon));
        }
        assertNotNull(find(view, "Ad"));
        // The first three beacon types arrive once playback starts; only their presence is
        // checked, not their order.
        waitFor(() -> beacons().containsAll(Arrays.asList("1", "2", "3")));

        // With movieMs at 1000, one second of looper time runs the movie to its end.
        idleFor(1000);
        waitFor(() -> beacons().contains("8"));
        assertNull(find(banner, "Replay"));
        find(banner, "Close").performClick();
        waitFor(() -> beacons().contains("10") && listener.events.contains("close"));
        assertEquals(FiveAdState.CLOSED, banner.getState());
        // The full list proves each callback fired exactly once and in this order, with no pause,
        // stall or error events.
        assertEquals(Arrays.asList("load", "start", "viewThrough", "close"), listener.events);
        // Each tracking path was hit exactly once, so a repeated callback or beacon would show
        // here as a count above 1.
        for (String url : new String[]{"loaded", "impression", "view-through", "close"}) {
            assertEquals(url, 1, server.received("/track/ad5/" + url).size());
        }
    }

    @Test
    public void countDownShowsTheWholeSecondsLeftOnlyInTheMovieLastFiveSeconds() throws Exception {
        // The countdown needs a movie longer than five seconds; 8000 ms leaves three seconds at
        // the start with no countdown.
        movieMs = 8000;
        startSdk();
        VideoOverlayView view = play(new FiveAdW320H180(activity, "banner", 320));
        // 8000 ms remain at the start, outside the last five seconds, so the text is empty.
        assertEquals("", view.countdownView.getText().toString());
        idleFor(5400);
        // After 5400 ms about 2600 ms remain, shown as the whole seconds left, "3"; waitFor also
        // runs looper tasks, so the moment checked is slightly later.
        waitFor(() -> "3".equals(view.countdownView.getText().toString()));
        idleFor(2000);
        // At about 7400 ms roughly 600 ms remain, shown as "1".
        waitFor(() -> "1".equals(view.countdownView.getText().toString()));
    }

    @Test
    public void tapsClickThroughByNavigationTypeAndTheIconsSetTheSoundAndReplay() throws Exception {
        startSdk();
        FiveAdW320H180 banner = new FiveAdW320H180(activity, "banner", 320);
        VideoOverlayView view = play(banner);
        // A tap on the ad area uses the creative's default navigation, which here starts a browser
        // VIEW intent on the server's beacon URL carrying t=11.
        view.adContainer.performClick();
        waitFor(() -> listener.events.contains("click"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.baseUrl() + "/ad/beacon?") && browser.getDataString().contains("&t=11&"));

        // The live creative is changed in place, so each handleClick(0) below follows the
        // navigation type just set, without reloading.
        Ad ad = view.videoPlayer.getCurrentAd().creative;
        ad.navigationType = AdNavigationType.REDIRECT_IN_WEBVIEW;
        view.videoPlayer.handleClick(0);
        // REDIRECT_IN_WEBVIEW opens a dialog inside the app instead of starting an activity.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ad.navigationType = AdNavigationType.BEACON;
        view.videoPlayer.handleClick(0);
        // BEACON starts no activity; the server instead receives a click beacon whose ld parameter
        // is 1.
        waitFor(() -> server.received("/ad/beacon").stream().anyMatch(b -> "11".equals(b.param("t")) && "1".equals(b.param("ld"))));
        ad.navigationType = AdNavigationType.REDIRECT_TO_APP;
        ad.appUrl = "demo://open";
        view.videoPlayer.handleClick(0);
        // REDIRECT_TO_APP with an appUrl starts an intent on that URL itself, marked with
        // CATEGORY_BROWSABLE.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("demo://open", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With appUrl null, REDIRECT_TO_APP falls back to the browser intent on the beacon URL.
        ad.appUrl = null;
        view.videoPlayer.handleClick(0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith(server.baseUrl() + "/ad/beacon?"));
        // Five clicks, one tap and four handleClick calls, each send one click tracking request.
        assertEquals(5, server.await("/track/ad5/click", 5).size());

        // Sound off mutes the first player and stores the choice in the registry, so a second
        // banner played now starts muted.
        find(banner, "Sound off").performClick();
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 0);
        assertFalse(SdkRegistry.getInstance().isSoundEnabled());
        assertFalse(play(new FiveAdW320H180(activity, "banner", 320)).soundEnabled);
        // After muting, the icon's description becomes "Sound on"; tapping it restores full volume
        // on the same player.
        find(banner, "Sound on").performClick();
        assertEquals(1f, shadowOf(players.get(0)).getLeftVolume(), 0);

        // Replay during playback sends its beacon and the replay callback.
        find(banner, "Replay").performClick();
        waitFor(() -> beacons().contains("9") && listener.events.contains("replay"));
    }

    @Test
    public void endCardTheCreativeNamesShowsAfterTheMovie() throws Exception {
        startSdk();
        FiveAdW320H180 banner = new FiveAdW320H180(activity, "banner", 320);
        VideoOverlayView view = play(banner);
        // Running the movie to its end adds the end card, a WebView, to the overlay, while Close
        // stays available.
        idleFor(1000);
        WebView card = (WebView) find(view, WebView.class);
        assertNotNull(find(banner, "Close"));
        // The card's HTML is loaded with a base URL and carries the callback URLs the creative
        // names; choice2 is one of them.
        assertTrue(shadowOf(card).getLastLoadDataWithBaseURL().data.contains("https://callback.example/choice2"));
        // The test calls the card's WebViewClient directly; a choice URL sends a beacon with t=12
        // and the choice number in ch.
        shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "https://callback.example/choice2");
        waitFor(() -> server.received("/ad/beacon").stream().anyMatch(b -> "12".equals(b.param("t")) && "2".equals(b.param("ch"))));
        // The replay callback removes the card from its parent and starts the movie again.
        shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "https://callback.example/replay");
        assertNull(card.getParent());
        waitFor(() -> view.isPlaying());

        // The replay config is edited on the live creative and read when the movie next ends, so
        // that end follows these fields.
        Ad.AdConfig config = view.videoPlayer.getCreativeInfo();
        config.replay.viewType = Ad.AdConfig.ViewType.IN_FEED;
        config.replay.inFeedPosition = new Ad.AdConfig.AdPositions();
        config.replay.inFeedPosition.icon = area(0, 0, 40, 40);
        config.replay.inFeedPosition.clickArea = area(0, 100, 320, 80);
        idleFor(1000);
        // With IN_FEED, the end of the movie swaps playerLayout for an AdInFeedView whose click
        // area is placed by clickArea's y, giving a top margin of 100.
        View clickArea = ((AdInFeedView) view.videoPlayer.playerLayout).clickArea;
        assertEquals(100, ((FrameLayout.LayoutParams) clickArea.getLayoutParams()).topMargin);
        clickArea.performClick();
        waitFor(() -> listener.events.contains("click"));

        // REPLAY places a Replay control at replayPlacement after the end; replayAd(0) restarts
        // the movie so that this end comes.
        config.replay.viewType = Ad.AdConfig.ViewType.REPLAY;
        config.replay.replayPlacement = area(140, 70, 40, 40);
        view.videoPlayer.replayAd(0);
        waitFor(() -> view.isPlaying());
        idleFor(1000);
        find(view, "Replay").performClick();
        waitFor(() -> view.isPlaying());
        // Across three endings and two replays, view-through is tracked once and the beacon type
        // awaited at the first end arrives only once.
        assertEquals(1, server.received("/track/ad5/view-through").size());
        assertEquals(1, Collections.frequency(beacons(), "8"));
    }

    @Test
    public void inFeedAdTakesItsHtmlMacrosToTheControllerAndConsumesLongClicks() throws Exception {
        startSdk();
        FiveAdInFeed feed = new FiveAdInFeed(activity, "feed", 320);
        VideoOverlayView view = play(feed);
        // getViewOf returns the same overlay that play found in the ad's view tree.
        assertEquals(view, FiveAdInFeed.getViewOf(feed));
        WebView html = (WebView) find(feed, WebView.class);
        // The in-feed HTML is laid out 180 pixels below the top of the ad.
        assertEquals(180, ((FrameLayout.LayoutParams) html.getLayoutParams()).topMargin);
        assertTrue(shadowOf(html).getOnLongClickListener() instanceof FeedLongClickBlocker);
        // The blocker returns true, so long presses on the HTML are consumed there.
        assertTrue(shadowOf(html).getOnLongClickListener().onLongClick(html));
        // Each callback URL goes through the client to the controller: click, replay and
        // closeDeprecated produce their listener events, and the last also closes the ad.
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://callback.example/click");
        waitFor(() -> listener.events.contains("click"));
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://callback.example/replay");
        waitFor(() -> listener.events.contains("replay"));
        shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://callback.example/closeDeprecated");
        waitFor(() -> listener.events.contains("close"));
        assertEquals(FiveAdState.CLOSED, feed.getState());
        // Any other URL returns false, which leaves the WebView to load it itself.
        assertFalse(shadowOf(html).getWebViewClient().shouldOverrideUrlLoading(html, "https://example.com/"));
    }

    @Test
    public void bounceAdShowsWhenItsScrollingViewReachesTheEnd() throws Exception {
        startSdk();
        // A 400-pixel-high ScrollView over 1000 pixels of content can scroll at most 600.
        ScrollView scroll = scrolling(new ScrollView(activity));
        FiveAdBounce bounce = new FiveAdBounce(activity, "bounce", 300, scroll);
        bounce.setListener(listener);
        root.addView(bounce);
        bounce.loadAdAsync();
        waitFor(() -> bounce.getState() == FiveAdState.LOADED);
        // At 300, 300 pixels are still left to scroll, so the bounce ad stays GONE.
        scroll.scrollTo(0, 300);
        idleFor(100);
        assertEquals(View.GONE, bounce.getVisibility());
        // At 600 the end is reached with nothing left, and the ad becomes VISIBLE.
        scroll.scrollTo(0, 600);
        idleFor(100);
        assertEquals(View.VISIBLE, bounce.getVisibility());
    }

    @Test
    public void remainingScrollIsMeasuredForEachKindOfScrollingView() {
        ScrollView scroll = scrolling(new ScrollView(activity));
        // 1000 of content minus 400 shown minus 250 scrolled leaves 350.
        scroll.scrollTo(0, 250);
        assertEquals(350, remaining(scroll));
        NestedScrollView nested = scrolling(new NestedScrollView(activity));
        // An unscrolled NestedScrollView of the same size leaves 1000 - 400 = 600.
        assertEquals(600, remaining(nested));
        // For a plain ScrollingView the values come from its compute methods, 3000 - 400 - 800 =
        // 1800, even though its getScrollY() is 0.
        assertEquals(1800, remaining(new Scrolling()));

        // Twenty items are more than 400 pixels can show, so both lists can scroll.
        List<String> items = Collections.nCopies(20, "item");
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            // Each item is a fixed 320 by 100 view; binding has nothing to set.
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(activity);
                item.setLayoutParams(new RecyclerView.LayoutParams(320, 100));
                return new RecyclerView.ViewHolder(item) {
                };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 20;
            }
        });
        for (ViewGroup view : new ViewGroup[]{list, recycler}) {
            root.addView(view, new FrameLayout.LayoutParams(320, 400));
        }
        idleFor(100);
        // Before scrolling, both return the value passed as computeOffset's second argument.
        assertEquals(214748364, remaining(list));
        assertEquals(214748364, remaining(recycler));
        // Scrolling to the last item lays it out; the remaining scroll is then how far its bottom
        // lies below the 400-pixel viewport.
        list.setSelection(19);
        recycler.scrollToPosition(19);
        idleFor(100);
        View lastItem = recycler.getChildAt(recycler.getChildCount() - 1);
        assertEquals(lastItem.getBottom() - 400, remaining(recycler));
        lastItem = list.getChildAt(list.getChildCount() - 1);
        assertEquals(lastItem.getBottom() - 400, remaining(list));
        try {
            // A plain View, none of the supported scrolling kinds, is rejected by the constructor.
            new ScrollOffsetCalculator(new View(activity), 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void aFailedLoadReachesTheListenerOnceAndAClickWithoutAnAdIsAnError() throws Exception {
        startSdk();
        // This slot is absent from the server's config, so loading fails.
        FiveAdW320H180 banner = new FiveAdW320H180(activity, "no-such-slot", 320);
        banner.setListener(listener);
        banner.loadAdAsync();
        // A second load call adds no second error event, as the single-entry list below shows.
        banner.loadAdAsync();
        idleFor(100);
        assertEquals(FiveAdState.ERROR, banner.getState());
        assertEquals(Collections.singletonList("error INTERNAL_ERROR"), listener.events);
        // The error report sent to the server starts with a detailed code naming the missing slot
        // config.
        assertTrue(server.await("/ad/error", 1).get(0).body.startsWith("DetailedErrorCode: AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND"));

        Listener other = new Listener();
        // A fresh in-feed ad that never loaded, so a click on its controller has no ad to act on.
        FiveAdInFeed feed = new FiveAdInFeed(activity, "feed", 320);
        feed.setListener(other);
        FiveAdInFeed.getControllerOf(feed).handleClick(0);
        idleFor(100);
        assertEquals(Collections.singletonList("error INTERNAL_ERROR"), other.events);
        assertEquals(2, server.await("/ad/error", 2).size());
        // The failed click starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void startSdk() throws Exception {
        FiveAdConfig config = new FiveAdConfig("video-app");
        config.serverUrl = server.baseUrl();
        // initialize returns true here and fills the registry's sdk, which is read on the next
        // line.
        assertTrue(FiveAd.initialize(activity, config));
        AdSdk sdk = SdkRegistry.getInstance().sdk;
        // The media is put in the cache here, so the SDK's own downloads wait until it is there.
        CountDownLatch downloads = AdSdkCoreTest.hold(sdk.beaconBus.handler);
        // Asks the server for ads; the config arrives asynchronously, so the test waits for it
        // before reading the creatives.
        sdk.loadScheduler.requestAds();
        waitFor(() -> sdk.adCacheManager.config != null);
        // Every field value of every creative in the config is fetched from its URL and written to
        // the cache under its resource file name.
        for (Object ad : sdk.adCacheManager.prepareRequest(null).builder.creatives) {
            for (AdFieldValue value : ((Ad) ad).fieldValues) {
                String name = ResourceFileNames.toResourceFileName(value);
                try (InputStream media = new URL(value.url).openStream()) {
                    assertTrue(sdk.storageManager.holder.cache.write(name, media.readAllBytes()).success);
                }
                // Marking the write as successful is what lets adCache give a local path for the
                // value.
                assertTrue(sdk.storageManager.markSuccess(name).success);
                String path = sdk.adCache.getFile(value).getLocalPath();
                // Each local path is registered as media of length movieMs with no preparation
                // delay, so players opened on it report that length.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(movieMs, 0));
            }
        }
        // Releases the held handler only once every file is in place.
        downloads.countDown();
    }

    /** Loads the ad into the view, put in the activity, and plays it once its surface is there. */
    private VideoOverlayView play(FrameLayout ad) throws Exception {
        // The ad is added before loading so it is attached to the shown window.
        root.addView(ad);
        // Only the two types used here are handled; any other FrameLayout fails the cast to
        // FiveAdInFeed.
        if (ad instanceof FiveAdW320H180) {
            ((FiveAdW320H180) ad).setListener(listener);
            ((FiveAdW320H180) ad).loadAdAsync();
        } else {
            ((FiveAdInFeed) ad).setListener(listener);
            ((FiveAdInFeed) ad).loadAdAsync();
        }
        waitFor(() -> find(ad, VideoOverlayView.class) != null);
        VideoOverlayView view = (VideoOverlayView) find(ad, VideoOverlayView.class);
        // Playback waits for a texture surface; the test passes a 320 by 180 one to the player's
        // SurfaceProvider callback itself.
        SurfaceProvider surfaces = ((CachedMoviePlayer) view.moviePlayer).surfaceManager;
        surfaces.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        waitFor(view::isPlaying);
        return view;
    }

    /** A view that scrolls by itself: 3000 high, 800 of it shown, from 400. */
    private class Scrolling extends View implements ScrollingView {
        Scrolling() {
            super(activity);
        }

        public int computeVerticalScrollRange() {
            return 3000;
        }

        public int computeVerticalScrollOffset() {
            return 400;
        }

        public int computeVerticalScrollExtent() {
            return 800;
        }

        /**
         * Horizontal values are zero; only vertical scrolling is measured.
         */
        public int computeHorizontalScrollRange() {
            return 0;
        }

        public int computeHorizontalScrollOffset() {
            return 0;
        }

        public int computeHorizontalScrollExtent() {
            return 0;
        }
    }

    /**
     * Puts a 1000-pixel-high child in a 320 by 400 container on the root and idles so it is laid
     * out, leaving 600 pixels of scroll.
     */
    private <T extends ViewGroup> T scrolling(T view) {
        View content = new View(activity);
        content.setMinimumHeight(1000);
        view.addView(content);
        root.addView(view, new FrameLayout.LayoutParams(320, 400));
        idleFor(100);
        return view;
    }

    private static int remaining(View view) {
        // Runs the calculator chosen for the view's kind on its current scrollY; the list checks
        // show the second argument coming back when nothing is scrolled yet.
        return new ScrollOffsetCalculator(view, 1).calculator.computeOffset(view.getScrollY(), 214748364);
    }

    private static Ad.AdConfig.Area area(int x, int y, int width, int height) {
        // Builds a placement from position and size for the replay config fields.
        Ad.AdConfig.Area area = new Ad.AdConfig.Area();
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        return area;
    }

    /** The ad beacons' types, in the order the server received them. */
    private List<String> beacons() {
        List<String> types = new ArrayList<>();
        // Collects the t parameter of every /ad/beacon request in arrival order, so duplicates
        // stay countable.
        for (AdServer.Request beacon : server.received("/ad/beacon")) {
            types.add(beacon.param("t"));
        }
        return types;
    }

    private static View find(View view, String description) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches content descriptions as case-insensitive substrings, so the first view
        // in tree order whose description contains the text wins, or null.
        view.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    private static View find(View view, Class<?> type) {
        // Depth-first, pre-order: the view itself is returned when it matches, before any child is
        // searched.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock by ms, running every task due in that span; this is how
        // movie time passes in the tests.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits up to 10 s, running the main looper's tasks meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 200 rounds of 50 ms; each round runs the tasks already due on the main looper,
        // so posted callbacks complete while background work goes on.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A condition still false after the last round fails the test.
        assertTrue(condition.call());
    }

    /** The host app's listener: the events it heard, in order. */
    private static class Listener implements FiveAdListener {
        /**
         * One string per callback; errors carry their code, as in "error INTERNAL_ERROR".
         */
        final List<String> events = new ArrayList<>();

        public void onFiveAdLoad(FiveAdInterface ad) {
            events.add("load");
        }

        public void onFiveAdError(FiveAdInterface ad, ErrorCode errorCode) {
            events.add("error " + errorCode);
        }

        public void onFiveAdClick(FiveAdInterface ad) {
            events.add("click");
        }

        public void onFiveAdImpressionImage(FiveAdInterface ad) {
            events.add("impression");
        }

        public void onFiveAdViewThrough(FiveAdInterface ad) {
            events.add("viewThrough");
        }

        public void onFiveAdReplay(FiveAdInterface ad) {
            events.add("replay");
        }

        public void onFiveAdClose(FiveAdInterface ad) {
            events.add("close");
        }

        public void onFiveAdStart(FiveAdInterface ad) {
            events.add("start");
        }

        public void onFiveAdPause(FiveAdInterface ad) {
            events.add("pause");
        }

        public void onFiveAdResume(FiveAdInterface ad) {
            events.add("resume");
        }

        public void onFiveAdStall(FiveAdInterface ad) {
            events.add("stall");
        }

        public void onFiveAdRecover(FiveAdInterface ad) {
            events.add("recover");
        }
    }
}
