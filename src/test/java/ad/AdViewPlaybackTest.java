/*
 * Drives the SDK's video and image ad views under Robolectric. Each test initializes the SDK
 * against a locally started AdServer, loads a creative for a slot, and adds the view built by
 * AdViewBase.create to a 320x180 frame. It then hands the view a SurfaceTexture and runs the main
 * looper's clock to move playback. ShadowMediaPlayer supplies durations and scheduled errors keyed
 * by the cached file's data source, and ShadowMediaCodec decoders serve the partly cached movie.
 * The Events callback gathers what the views report into a log, a list of visible shares and the
 * last error. Media info must be registered before the surface arrives, because the player is made
 * and prepared then.
 */
package ad;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.DetailedError;
import disk.ResourceFileNames;
import model.Ad;
import model.AdFieldValue;
import stubs.adserver.AdServer;
import surface.SurfaceProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad views of the SDK playing the media of the creatives the ad server stand-in lists, from
 * the SDK's cache; Robolectric's media shadows stand in for the device's decoders.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewPlaybackTest {
    private Activity activity;
    private FrameLayout root;
    private final Events events = new Events();
    /**
     * Every MediaPlayer Robolectric creates in the current test, in creation order, so
     * players.get(0) is the first one and each new surface or retry adds the next.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private AdServer server;
    /**
     * Set by startSdk from the registry after FiveAd.initialize; create, cachedPath and load all
     * read it, so startSdk must run first.
     */
    private AdSdk sdk;

    @Before
    public void setUp() {
        // Robolectric marks windows as shown only when asked; the views measure what is seen.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        server = AdServer.start();
        // Clears the registry so that the sdk read after FiveAd.initialize is the one this test
        // starts against its own server.
        SdkRegistry.getInstance().sdk = null;
        activity.setContentView(root);
        // The tests count these players to see how many times a view built a new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        // Cleared so the visibility setting does not reach other test classes in the same run.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    @Test
    public void fullyCachedMoviePlaysOnTheSurfaceAndKeepsItsPositionWhenTheSurfaceComesBack() throws Exception {
        VideoAdView view = show(movie(1000));
        SurfaceProvider surfaces = (SurfaceProvider) ((CachedMoviePlayer) view.moviePlayer).surfaceManager;
        // Before any texture is handed over the view has reported nothing, not even prepared.
        assertTrue(events.log.isEmpty());
        SurfaceTexture texture = textureArrives(surfaces);
        waitFor(() -> events.log.contains("play"));
        // The first player reads the file from the SDK's cache, at the same path the view's
        // surface reports.
        assertEquals(DataSource.toDataSource(cachedPath(view)), shadowOf(players.get(0)).getDataSource());
        assertEquals("[prepared, play]", events.log.toString());

        idleFor(400);
        // After 400 ms the texture goes away: the first player is released (state END) and the
        // view keeps 400 ms as its position.
        surfaces.onSurfaceTextureDestroyed(texture);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(400, view.getPlayerPosition());
        // A new texture makes a second player, which starts at the kept 400 ms rather than at 0.
        textureArrives(surfaces);
        assertEquals(2, players.size());
        assertEquals(400, players.get(1).getCurrentPosition());
        // The remaining 600 ms take playback to its 1000 ms end; the log gets no second prepared
        // or play, only the one completion.
        idleFor(600);
        assertEquals("[prepared, play, completed 1000]", events.log.toString());
        assertTrue(view.isCompleted());
    }

    @Test
    public void videoPlaysWhileEnoughOfItIsSeenAndFollowsTheSoundSetting() throws Exception {
        VideoAdView view = show(movie(1000));
        textureArrives(((CachedMoviePlayer) view.moviePlayer).surfaceManager);
        waitFor(() -> view.isPlaying());
        MediaPlayer player = players.get(0);
        // Sound starts on, and setSoundEnabled sets the current player's volume to 0 or 1 at once,
        // without running the looper.
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);
        view.setSoundEnabled(false);
        assertEquals(0.0f, shadowOf(player).getLeftVolume(), 0);
        view.setSoundEnabled(true);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0);

        idleFor(200);
        // A 320x120 view added later is drawn over the top of the 320x180 ad, leaving 60 of 180
        // rows (1/3) visible, which pauses playback at 200 ms or later.
        View cover = new View(activity);
        root.addView(cover, new FrameLayout.LayoutParams(320, 120));
        waitFor(() -> events.log.size() == 3);
        String pausedAt = events.log.get(2).substring("pause ".length());
        assertTrue(!player.isPlaying() && Integer.parseInt(pausedAt) >= 200);
        // With the cover gone the share is 1.0 again and playback resumes at exactly the position
        // it paused at.
        root.removeView(cover);
        waitFor(() -> events.log.size() == 4);
        assertEquals("resume " + pausedAt, events.log.get(3));
        assertTrue(player.isPlaying());
        // Both shares reached onTimeUpdate, so the visibility ticks ran while covered and while
        // uncovered.
        assertTrue(events.ratios.contains(1.0) && events.ratios.contains(1.0 / 3));
    }

    @Test
    public void partlyCachedMoviePlaysWhileItDownloadsAndStallsUntilTheRestArrives() throws Exception {
        // Decoders that copy each input buffer to the output let the media codec path run for AVC
        // video and AAC audio.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        // Requests for the movie wait on this latch, so until countDown only the bytes startSdk
        // wrote are in the cache.
        CountDownLatch rest = server.hold("/media/movie-1.mp4");
        // Writes the first 2800 bytes of the movie before the ad list is fetched.
        startSdk("movie-app", 2800);
        VideoAdView view = show(load("movie-slot"));
        // A partly cached creative gets PartialCacheMoviePlayer, whose surface callback is held in
        // surfaceProvider instead of surfaceManager.
        textureArrives(((PartialCacheMoviePlayer) view.moviePlayer).surfaceProvider);
        // play advances the clock while real time passes for the decoder and download threads; the
        // third report is expected to be the stall.
        play(() -> events.log.size() == 3);
        assertTrue(events.log.get(2).startsWith("stall "));
        String stalledAt = events.log.get(2).substring("stall ".length());
        // The stall must fall in [256, 400) ms; the exact position is kept so the recovery entry
        // can be matched to it.
        assertTrue(Integer.parseInt(stalledAt) >= 256 && Integer.parseInt(stalledAt) < 400);

        // Releasing the latch lets the rest of the movie download; playback then recovers at the
        // stalled position and runs to completion.
        rest.countDown();
        play(() -> view.isCompleted());
        assertEquals("[prepared, play, stall " + stalledAt + ", recover " + stalledAt + "]", events.log.subList(0, 4).toString());
        assertTrue(events.log.get(4).startsWith("completed "));
    }

    @Test
    public void imageAdShowsTheCachedImageAndReportsItsVisibilityOnTheTicks() throws Exception {
        startSdk("demo-app");
        ThumbnailController view = (ThumbnailController) create(load("banner-slot"));
        root.addView(view, new FrameLayout.LayoutParams(320, 180));
        // prepareOnShow starts loading the cached image; the wait needs the image view and at
        // least two visibility ticks.
        view.prepareOnShow();
        waitFor(() -> view.imageView != null && events.ratios.size() >= 2);
        assertTrue(((BitmapDrawable) view.imageView.getDrawable()).getBitmap() != null);
        // Fully on screen in its 320x180 frame, the first tick reports a share of 1.0.
        assertEquals(1.0, events.ratios.get(0), 0);
    }

    @Test
    public void playerErrorsReachTheViewsCallbackAndErrorMinus38IsRetriedThreeTimesFirst() throws Exception {
        ActiveCreative creative = movie(1000);
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Errors with what -38 are scheduled at 100, 200, 300 and 400 ms; each of the first three
        // makes the view build a new player, so four exist after 400 ms.
        for (int offset = 100; offset <= 400; offset += 100) {
            media.scheduleErrorAtOffset(offset, -38, 0);
        }
        VideoAdView view = show(creative, media);
        textureArrives(((CachedMoviePlayer) view.moviePlayer).surfaceManager);
        waitFor(() -> events.log.contains("play"));
        idleFor(400);
        assertEquals(4, players.size());
        // The fourth error is not retried: it reaches onCommand with the retry count 3 in its
        // message.
        assertEquals(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, events.error.code);
        assertEquals("what: -38, extra: 0, retry: 3", events.error.message);

        // The same creative is shown again with an error whose what differs from -38, scheduled at
        // 100 ms.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(100, 1, -1004);
        view = show(creative, broken);
        textureArrives(((CachedMoviePlayer) view.moviePlayer).surfaceManager);
        // The log already holds prepared and play from the first view, so four entries mean the
        // second view has started playing.
        waitFor(() -> events.log.size() == 4);
        idleFor(100);
        // That error is reported with retry 0 and no further player is made: four from before plus
        // one makes five.
        assertEquals(5, players.size());
        assertEquals("what: 1, extra: -1004, retry: 0", events.error.message);
    }

    @Test
    public void decoderFailureOfThePartlyCachedMovieIsReportedOnce() throws Exception {
        // The video decoder throws on every buffer, so the partly cached movie fails inside its
        // decoding path.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            throw new IllegalStateException("broken stream");
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        startSdk("movie-app");
        VideoAdView view = show(load("movie-slot"));
        textureArrives(((PartialCacheMoviePlayer) view.moviePlayer).surfaceProvider);
        play(() -> events.error != null);
        // Another 500 ms pass so that a repeated report would show up in the count.
        idleFor(500);
        assertEquals(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, events.error.code);
        assertEquals(1, events.errors);
        // Neither prepared nor play was logged and the view never started.
        assertTrue(events.log.isEmpty() && !view.isStarted());
    }

    @Test
    public void movieMissingFromTheCacheIsReportedAndNotPlayed() throws Exception {
        ActiveCreative creative = movie(1000);
        // The cached file is deleted after the load, so the player cannot read it when the surface
        // arrives.
        assertTrue(new File(cachedPath(creative)).delete());
        VideoAdView view = show(creative, new ShadowMediaPlayer.MediaInfo(1000, 0));
        textureArrives(((CachedMoviePlayer) view.moviePlayer).surfaceManager);
        assertEquals(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, events.error.code);
        assertTrue(!view.isStarted() && events.log.isEmpty());
        // The one player made for the missing file ends up released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    /** The ad server's movie creative, loaded from the cache for its slot. */
    private ActiveCreative movie(int durationMs) throws Exception {
        startSdk("movie-app");
        ActiveCreative creative = load("full-movie-slot");
        // ShadowMediaPlayer looks media up by data source, so the duration is registered under the
        // cached path; it lets that player prepare and complete after durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath(creative)), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return creative;
    }

    private VideoAdView show(ActiveCreative creative) {
        // The cast holds only for video creatives; the 320x180 frame is the size every visible
        // share here is measured against.
        VideoAdView view = (VideoAdView) create(creative);
        root.addView(view, new FrameLayout.LayoutParams(320, 180));
        return view;
    }

    private VideoAdView show(ActiveCreative creative, ShadowMediaPlayer.MediaInfo media) {
        // Registered before show, so the player made when the surface arrives uses this media and
        // its scheduled errors.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedPath(creative)), media);
        return show(creative);
    }

    /** The view as the SDK's controllers build it for a loaded creative. */
    private AdViewBase create(ActiveCreative creative) {
        // Each view gets a new TickScheduler; its visibility reports arrive on the Events callback
        // passed here.
        return AdViewBase.create(activity, sdk.logDelegate, sdk.eventTracker, sdk.adCache, creative, sdk.beaconBus, events,
                sdk.timeSource, new TickScheduler(), sdk.imageLoader, sdk.adCacheManager.config, sdk.looperPool, true);
    }

    private String cachedPath(ActiveCreative creative) {
        // The creative's primaryValue is the field value whose downloaded file the player reads.
        return sdk.adCache.getFile(creative.creative.primaryValue).getLocalPath();
    }

    private String cachedPath(VideoAdView view) {
        return view.surface.getLocalPath();
    }

    private SurfaceTexture textureArrives(SurfaceProvider surfaces) {
        // Hands the view a new texture as if its surface had just been created, then runs the main
        // looper so the player work it posts is done before return.
        SurfaceTexture texture = new SurfaceTexture(0);
        surfaces.onSurfaceTextureAvailable(texture, 320, 180);
        shadowOf(Looper.getMainLooper()).idle();
        return texture;
    }

    /** Starts the SDK and waits for the media of the app's creatives to be downloaded. */
    private void startSdk(String appId) throws Exception {
        // With 0 bytes nothing is pre-written; then every field value of every listed creative is
        // waited for until its file is complete.
        startSdk(appId, 0);
        for (Object ad : sdk.adCacheManager.prepareRequest(null).builder.creatives) {
            for (AdFieldValue value : ((Ad) ad).fieldValues) {
                waitFor(() -> sdk.adCache.getFile(value).isCompleted());
            }
        }
    }

    /** Starts the SDK with the first bytes of the movie in the cache, as a download cut short leaves it. */
    private void startSdk(String appId, int movieBytes) throws Exception {
        FiveAdConfig config = new FiveAdConfig(appId);
        // Points the SDK at the local server so ad lists, media and beacons come from it.
        config.serverUrl = server.baseUrl();
        assertTrue(FiveAd.initialize(activity, config));
        sdk = SdkRegistry.getInstance().sdk;
        if (movieBytes > 0) {
            byte[] movie = Files.readAllBytes(Paths.get("stubs/server/addata/media/movie-1.mp4"));
            // The file is written under the name the SDK derives for the movie's field value, so
            // the SDK finds these bytes as that movie's cached data.
            String name = ResourceFileNames.toResourceFileName(new AdFieldValue("movie-1.mp4", null, false));
            assertTrue(sdk.storageManager.holder.cache.write(name, Arrays.copyOf(movie, movieBytes)).success);
        }
        sdk.loadScheduler.requestAds();
        // The cache manager's config is set once the ad list is processed; load needs it.
        waitFor(() -> sdk.adCacheManager.config != null);
    }

    private ActiveCreative load(String slotId) throws Exception {
        ActiveCreative[] loaded = new ActiveCreative[1];
        // The load is asynchronous; the one-element array carries the creative out of the
        // callback.
        sdk.adLoader.loadAd(sdk.loadScheduler, AdRequest.create(sdk.config.appId, slotId, FiveAdFormat.W320_H180, false),
                System.currentTimeMillis(), new AdCallback() {
                    @Override
                    public void onSuccess(ActiveCreative creative) {
                        loaded[0] = creative;
                    }

                    // Errors are ignored, so a failed load shows up as a waitFor failure after 20
                    // s.
                    @Override
                    public void onError(AdErrorCode code) {
                    }
                });
        waitFor(() -> loaded[0] != null);
        return loaded[0];
    }

    /** Lets the clock run, 10 ms at a time, until the condition holds (up to 20 s of real time). */
    private static void play(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock 10 ms and sleeps 50 ms of real time, so 400 rounds
        // allow at most 4 s of playback in 20 s.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            idleFor(10);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static void idleFor(long ms) {
        // Runs every task due within the span and moves the looper clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Waits up to 20 s, running the main looper's tasks meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs only tasks already due without moving the clock, so playback positions stay put
        // while waiting.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    /** What the views report, as the SDK's controllers receive it. */
    private static class Events implements PlayerCallback {
        /**
         * Entries carry the tags the tests compare with, followed by the position in ms where the
         * callback gives one.
         */
        final List<String> log = new ArrayList<>();
        final List<Double> ratios = new ArrayList<>();
        /**
         * Only the last error is kept; errors counts every call, so a repeated report is visible.
         */
        DetailedError error;
        int errors;

        public void onPlay() {
            log.add("play");
        }

        public void onPrepared() {
            log.add("prepared");
        }

        public void onPause(int millis) {
            log.add("pause " + millis);
        }

        /**
         * Seeks add nothing, so they never shift the log indexes the tests read.
         */
        public void onSeek(int millis) {
        }

        /**
         * The tests read this entry as the stall, onQualityChange's as the recovery,
         * onVolumeChange's as completion and onBuffer's as the resume.
         */
        public void onProgressReport(int millis) {
            log.add("stall " + millis);
        }

        public void onTimeUpdate(long now, double visibleShare) {
            ratios.add(visibleShare);
        }

        public void onQualityChange(int millis) {
            log.add("recover " + millis);
        }

        public void onVolumeChange(int millis) {
            log.add("completed " + millis);
        }

        public void onError(int millis) {
        }

        public void onCommand(DetailedError error, int millis) {
            this.error = error;
            errors++;
        }

        public void onBuffer(int millis) {
            log.add("resume " + millis);
        }
    }
}
