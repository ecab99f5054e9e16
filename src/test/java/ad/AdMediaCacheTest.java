/*
 * Runs the SDK end to end under Robolectric against an AdServer started for each test. Each test
 * initializes the SDK through its public entry point and requests the ad list. It then checks how
 * media files land in the cache directory, resume from partial bytes, mark completion and feed
 * ChunkSampleSource. Latches block handler threads to freeze downloads at chosen points, and
 * waitFor polls conditions while idling the main looper.
 */
package ad;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.ImageView;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.DetailedError;
import app.cache.media.io.CacheFileMediator;
import app.cache.media.io.ChunkSampleSource;
import app.cache.media.io.Listener;
import app.cache.media.io.SampleSourceBase;
import app.cache.media.io.SourceHolder;
import disk.DiskFileWriter;
import disk.FileDirectory;
import disk.FileTruncateTask;
import model.Ad;
import model.AdFieldValue;
import model.AdKey;
import playback.Sample;
import resource.ResourceFile;
import stubs.adserver.AdServer;
import util.Result;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK's media download and disk cache, and the movie source that reads it, against the ad
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMediaCacheTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AdServer server;

    @Before
    public void setUp() {
        server = AdServer.start();
        // Clearing the registry means start returns the SDK that this test's initialize
        // registered, not one left by an earlier test.
        SdkRegistry.getInstance().sdk = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void mediaIsDownloadedFromTheBytesOnDiskAndThePartThatIsThereMakesTheCreativeSelectable() throws Exception {
        AdSdk loader = start("movie-app");
        // Parks the beacon bus's handler thread, and with it the downloads the bus serves, until
        // countDown.
        CountDownLatch downloads = hold(loader.beaconBus.handler);
        requestAds(loader);
        ResourceFile movie = movie(loader);
        byte[] file = media("movie-1.mp4");
        // whole is false, so no success marker is written and the file stays a 2500-byte partial.
        write(loader, movie.key, Arrays.copyOf(file, 2500), false);
        assertEquals("ad3", load(loader, "movie-slot").creative.key.adId);

        downloads.countDown();
        waitFor(movie::isCompleted);
        // The Range header starts at the byte count already on disk, so the download resumes
        // instead of restarting.
        assertEquals("bytes=2500-", server.received("/media/movie-1.mp4").get(0).range);
        assertArrayEquals(file, Files.readAllBytes(Paths.get(movie.getLocalPath())));
    }

    @Test
    public void aWholeFileLeftWithoutItsMarkerIsMarkedCompleteWhenNoByteIsLeftToFetch() throws Exception {
        AdSdk loader = start("movie-app");
        CountDownLatch downloads = hold(loader.beaconBus.handler);
        requestAds(loader);
        ResourceFile movie = movie(loader);
        write(loader, movie.key, media("movie-1.mp4"), false);
        downloads.countDown();
        waitFor(movie::isCompleted);
        assertEquals("bytes=3536-", server.received("/media/movie-1.mp4").get(0).range);
        assertEquals(3536, movie.getProgress().value);
    }

    @Test
    public void aResourceThatFailsToDownloadRemovesTheCreativesThatUseIt() throws Exception {
        AdSdk loader = start("demo-app");
        // Answers the image's request with 404, so its download fails.
        server.failNext("/media/image-1.png", 404, 1);
        requestAds(loader);
        // Of the two listed creatives, only ad2 survives, since the other one uses the failed
        // image.
        waitFor(() -> loader.adCacheManager.getCachedKeys().size() == 1);
        assertTrue(loader.adCacheManager.getCachedKeys().contains(new AdKey("ad2", 1, 2)));
        ResourceFile image = loader.adCache.getFile(new AdFieldValue("image-1.png", null, false));
        assertEquals(AdErrorCode.HTTP_DOWNLOAD_CLIENT_UNEXPECTED_RESPONSE_CODE_4XX, image.errorCode);
        assertFalse(image.isCompleted());
    }

    @Test
    public void aMovieIsReadFromDiskThenFromItsDownloadOnceTheReaderCatchesUp() throws Exception {
        AdSdk loader = start("movie-app");
        CountDownLatch list = hold(loader.beaconBus.handler);
        requestAds(loader);
        byte[] file = media("movie-1.mp4");
        write(loader, movie(loader).key, Arrays.copyOf(file, 2500), false);
        Player player = play(loader, creative(loader));
        CountDownLatch writes = new CountDownLatch(1);
        CountDownLatch posted = new CountDownLatch(1);
        // Posted behind the source's start, which posts the reader's OpenTask to the bus.
        player.source.handler.post(() -> {
            hold(loader.beaconBus.handler, writes);
            posted.countDown();
        });
        // Waiting here guarantees the second hold is queued on the bus before the first is
        // released. The bus then runs the reader's open and blocks before any write.
        posted.await();

        list.countDown();
        waitFor(() -> {
            CacheFileMediator mediator = (CacheFileMediator) player.source.holder.loader;
            // started and offset 2500 mean the cached part was read; canRead false means the
            // reader now waits for downloaded data.
            return mediator != null && mediator.started && !mediator.canRead && mediator.offset == 2500;
        });
        writes.countDown();
        List<Sample> samples = player.samples();
        Sample last = samples.get(samples.size() - 1);
        // An offset past 2500 shows this sample came from bytes written after the reader caught
        // up.
        assertTrue(last.offset > 2500 && last.audio);
        assertArrayEquals(Arrays.copyOfRange(file, last.offset, last.offset + last.size), last.data);
    }

    @Test
    public void aCachedMovieGivesItsTrackFormatsAndItsSamplesInFileOrder() throws Exception {
        AdSdk loader = start("movie-app");
        requestAds(loader);
        waitFor(movie(loader)::isCompleted);
        Player player = play(loader, creative(loader));
        List<Sample> samples = player.samples();

        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, player.video.getString(MediaFormat.KEY_MIME));
        assertEquals(32, player.video.getInteger(MediaFormat.KEY_WIDTH));
        // Masking with 0x1f keeps the NAL unit type in the byte after the 4-byte start code: H.264
        // type 7 is an SPS and type 8 a PPS.
        assertEquals(7, player.video.getByteBuffer("csd-0").get(4) & 0x1f);
        assertEquals(8, player.video.getByteBuffer("csd-1").get(4) & 0x1f);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, player.audio.getString(MediaFormat.KEY_MIME));
        assertEquals(8000, player.audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, player.audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(0x15, player.audio.getByteBuffer("csd-0").get(0));
        List<Long> videoTimes = new ArrayList<>();
        int audio = 0;
        for (Sample sample : samples) {
            if (sample.audio) {
                // Audio sample i is expected at i × 128000 µs, so the ninth sample, i = 8, is at
                // 1024000.
                assertEquals(audio++ * 128000, sample.timeUs);
            } else {
                videoTimes.add(sample.timeUs);
                // Only the first video sample in file order is a key frame.
                assertEquals(videoTimes.size() == 1, sample.keyFrame);
                // Each video sample begins with the Annex B start code 00 00 00 01.
                assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(sample.data, 4));
            }
        }
        assertEquals(9, audio);
        assertEquals(Arrays.asList(0L, 200000L, 400000L, 600000L, 800000L), videoTimes);
    }

    @Test
    public void aBrokenOrMissingMovieFileIsReportedToThePlayer() throws Exception {
        AdSdk loader = start("movie-app");
        Ad broken = movieAd("broken.mp4");
        // The first four bytes declare a box size of 4, smaller than the 8-byte size-and-type
        // header. whole is true, so the file is read as complete.
        write(loader, loader.adCache.getFile(broken.primaryValue).key, new byte[]{0, 0, 0, 4, 'f', 't', 'y', 'p'}, true);
        assertEquals(AdErrorCode.LOAD_NEW_DATA_INVALID_SIZE, play(loader, broken).error().code);

        Ad missing = movieAd("missing.mp4");
        // Only the success marker is written; the media file itself never exists.
        assertTrue(loader.storageManager.markSuccess(loader.adCache.getFile(missing.primaryValue).key).success);
        assertEquals(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR, play(loader, missing).error().code);
    }

    @Test
    public void filesNoCreativeUsesAreSweptAndImagesLoadFromTheCache() throws Exception {
        AdSdk loader = start("demo-app");
        requestAds(loader);
        waitFor(() -> !loader.loadScheduler.hasMoreAds);
        String old = loader.adCache.getFile(new AdFieldValue("old.png", null, false)).key;
        // old.png is used by no listed creative. Written whole, it exists together with its
        // .success marker before the next request.
        write(loader, old, new byte[]{1}, true);
        FileDirectory files = loader.storageManager.holder.cache;

        loader.loadScheduler.requestAds();
        // The second requestAds must remove both the file and its marker; exists returns a Result
        // whose value is a Boolean.
        waitFor(() -> !(Boolean) files.exists(old).value && !(Boolean) files.exists(old + ".success").value);
        AdFieldValue image = creative(loader).primaryValue;
        waitFor(loader.adCache.getFile(image)::isCompleted);
        ImageView view = (ImageView) loader.imageLoader.load(context, image);
        // The bitmap's width shows the view holds the image decoded from the cache.
        assertEquals(32, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Points the SDK at this test's server; initialize must report true, and the registered
     * instance is returned.
     */
    private AdSdk start(String appId) {
        FiveAdConfig config = new FiveAdConfig(appId);
        config.serverUrl = server.baseUrl();
        assertTrue(FiveAd.initialize(context, config));
        return SdkRegistry.getInstance().sdk;
    }

    private void requestAds(AdSdk loader) throws Exception {
        loader.loadScheduler.requestAds();
        // Returns once the cache manager holds a config, which is set after a list answer is
        // applied.
        waitFor(() -> loader.adCacheManager.config != null);
    }

    private static Ad creative(AdSdk loader) {
        // The first creative the cache manager would list; the movie tests rely on it being the
        // movie ad.
        return (Ad) loader.adCacheManager.prepareRequest(null).builder.creatives.get(0);
    }

    private static ResourceFile movie(AdSdk loader) {
        return loader.adCache.getFile(creative(loader).primaryValue);
    }

    private static Ad movieAd(String name) {
        // A creative built by hand that the server never listed, whose key and primary value share
        // the file name.
        Ad ad = new Ad();
        ad.key = new AdKey(name, 1, 1);
        ad.primaryValue = new AdFieldValue(name, null, false);
        return ad;
    }

    private static byte[] media(String name) throws Exception {
        // Reads the bytes the server serves for this media, relative to the working directory, so
        // tests can compare them with the cache.
        return Files.readAllBytes(Paths.get("stubs", "server", "addata", "media", name));
    }

    /** Leaves a file in the cache, with the success marker of a finished download when whole. */
    private static void write(AdSdk loader, String name, byte[] bytes, boolean whole) {
        assertTrue(loader.storageManager.holder.cache.write(name, bytes).success);
        // With whole false the assertion always passes and no marker is written; with whole true,
        // writing the marker must succeed.
        assertTrue(!whole || loader.storageManager.markSuccess(name).success);
    }

    private static ActiveCreative load(AdSdk loader, String slotId) throws Exception {
        // The one-element array lets the anonymous callback store a value that the enclosing
        // method reads.
        ActiveCreative[] loaded = new ActiveCreative[1];
        AdRequest request = AdRequest.create(loader.config.appId, slotId, FiveAdFormat.W320_H180, false);
        // onError is ignored, so a failed load shows up as waitFor's assertion after it times out.
        loader.adLoader.loadAd(loader.loadScheduler, request, System.currentTimeMillis(), new AdCallback() {
            @Override
            public void onSuccess(ActiveCreative creative) {
                loaded[0] = creative;
            }

            @Override
            public void onError(AdErrorCode code) {
            }
        });
        waitFor(() -> loaded[0] != null);
        return loaded[0];
    }

    /** Starts the movie's sample source as the partial-cache player does. */
    private static Player play(AdSdk loader, Ad ad) {
        // Each call starts its own thread; the source's looper and handler both run on it, off the
        // test thread.
        HandlerThread thread = new HandlerThread("player");
        thread.start();
        Player player = new Player();
        player.source = new ChunkSampleSource(loader.logDelegate, loader.adCache.getFile(ad.primaryValue),
                new ActiveCreative(ad, FiveAdFormat.W320_H180), loader.beaconBus, player, thread.getLooper());
        // Both are assigned before onStartLoading, so the start finds a holder and a handler in
        // place.
        player.source.holder = new SourceHolder();
        player.source.handler = new Handler(thread.getLooper());
        player.source.onStartLoading();
        return player;
    }

    /** Holds the handler's thread until the latch is counted down. */
    private static CountDownLatch hold(Handler handler) {
        return hold(handler, new CountDownLatch(1));
    }

    private static CountDownLatch hold(Handler handler, CountDownLatch latch) {
        // The posted task blocks the handler's thread on the latch, so every task posted after it
        // waits; an interrupt fails the test.
        handler.post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    /** Waits up to 10 s, running the main looper's tasks meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 tries of 50 ms give the 10 s. Idling runs the tasks queued on the main looper, which
        // Robolectric otherwise leaves pending.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the loop, so a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    /**
     * Collects the source's callbacks. The fields are volatile because the source thread writes
     * them and the test thread reads them.
     */
    private static class Player implements Listener.Callback {
        ChunkSampleSource source;
        volatile MediaFormat audio;
        volatile MediaFormat video;
        volatile DetailedError error;

        @Override
        public void onMetadataPrepared(int sampleIndex, MediaFormat audio, MediaFormat video) {
            this.audio = audio;
            this.video = video;
        }

        @Override
        public void onError(DetailedError error) {
            this.error = error;
        }

        @Override
        public void onAudioStalled() {
        }

        @Override
        public void onVideoStalled() {
        }

        DetailedError error() throws Exception {
            waitFor(() -> error != null);
            return error;
        }

        /** Every sample of the movie, polled from both queues as they fill. */
        List<Sample> samples() throws Exception {
            List<Sample> samples = new ArrayList<>();
            waitFor(() -> {
                // Both queues are drained on every check, so samples are gathered as the source
                // delivers them.
                for (Sample sample = source.pollPrimary(); sample != null; sample = source.pollPrimary()) {
                    samples.add(sample);
                }
                for (Sample sample = source.pollSecondary(); sample != null; sample = source.pollSecondary()) {
                    samples.add(sample);
                }
                // Done once the formats have arrived and the count matches the parsed movie's
                // sample list.
                return video != null && samples.size() == ((SampleSourceBase) source.holder.result).movie.samples.size();
            });
            // Audio and video come from separate queues, so sorting by file offset restores file
            // order.
            samples.sort((a, b) -> Integer.compare(a.offset, b.offset));
            return samples;
        }
    }

    @Test
    public void listingACacheDirectoryNotYetMadeIsAFailure() {
        // The directory is never created, so listing it must fail.
        FileDirectory files = new FileDirectory(new File(context.getCacheDir(), "not-made"), new LogDelegate());
        Result names = files.list();
        assertFalse(names.success);
        assertEquals(AdErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, names.error.code);
    }

    @Test
    public void aTruncateAfterTheWriterClosedReportsAClosedWriter() {
        List<AdErrorCode> errors = new ArrayList<>();
        DiskFileWriter writer = (DiskFileWriter) DiskFileWriter.open(new File(context.getCacheDir(), "movie"), 0,
                new Handler(Looper.getMainLooper()), new DiskFileWriter.WriteCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(DetailedError error) {
                        errors.add(error.code);
                    }
                }, new LogDelegate()).value;
        // The truncate is posted after closeAsync, and idling runs both in order. The only error
        // reported is the closed-writer code.
        writer.closeAsync();
        writer.handler.post(new FileTruncateTask(writer, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(AdErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER), errors);
    }
}
