/*
 * Exercises the SDK core after its public initialize call. It covers startup and restore from
 * disk, applying the ad list, holding list errors, choosing creatives for slots, install
 * conditions, and beacon delivery with retries. Each test starts its own server. waitFor polls,
 * hold freezes the beacon bus handler, and networkReturns calls every registered connectivity
 * callback. Outcome captures a load's callback, so tests can assert on the chosen creative or the
 * error code.
 */
package ad;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;


import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.DetailedError;
import event.AdRequestType;
import model.Ad;
import model.AdFieldValue;
import player.tracking.AdBeacon;
import player.tracking.ScreenMode;
import stubs.adserver.AdServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK's core, started through its public classes against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkCoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AdServer server;

    @Before
    public void setUp() {
        server = AdServer.start();
        SdkRegistry.getInstance().sdk = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startUpBuildsTheSdkAndRestoresWhatTheLastRunSaved() throws Exception {
        AdSdk loader = start("demo-app");
        assertTrue(loader.initialized);
        assertTrue(loader.adCacheManager.started.get());
        // Startup registers exactly one network callback; networkReturns drives it later.
        assertEquals(1, shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());
        requestAds(loader);
        AudioSettings soundOff = new AudioSettings();
        soundOff.soundMode = Ad.SoundMode.DISABLED;
        loader.adCacheManager.saveUserConfig(soundOff);
        waitFor(() -> ((DiskAdStorage) loader.adStorage).exists("user_config.txt"));

        // Built directly rather than through initialize and the registry, so its state comes from
        // what the first instance saved.
        AdSdk restarted = new AdSdk(context, loader.config);
        assertTrue(restarted.initialize().success);
        assertEquals(2, restarted.adCacheManager.getCachedKeys().size());
        assertEquals(2, restarted.adCacheManager.config.slots.size());
        assertEquals(Ad.SoundMode.DISABLED, restarted.userConfig.get().soundMode);
    }

    @Test
    public void adListIsAppliedToTheCacheAndDiskAndOnlyNewCreativesAreSentAgain() throws Exception {
        AdSdk loader = start("demo-app");
        requestAds(loader);
        assertEquals(2, loader.adCacheManager.getCachedKeys().size());
        DiskAdStorage storage = (DiskAdStorage) loader.adStorage;
        // Exactly one stored ad file matches the filter, and it is ad1's, named from its key
        // parts.
        waitFor(() -> storage.directory.list(new CacheFileFilter(storage)).length == 1);
        assertTrue(storage.exists("ad-ad1_1_1"));

        loader.loadScheduler.requestAds();
        List<AdServer.Request> lists = server.await("/ad/list", 2);
        // The second list request's k parameter carries both cached keys, and the cache still
        // holds two creatives afterwards.
        assertTrue(lists.get(1).param("k").contains("ad1:1:1") && lists.get(1).param("k").contains("ad2:1:2"));
        assertEquals(2, loader.adCacheManager.getCachedKeys().size());
    }

    @Test
    public void adListErrorsAreHeldWithTheCodeOfTheirStatus() throws Exception {
        assertEquals(AdErrorCode.BAD_APP_ID, failedAdList(start("unknown-app")));
        // Clears the registry so the second start registers a fresh SDK for the other app id.
        SdkRegistry.getInstance().sdk = null;
        assertEquals(AdErrorCode.NO_FILL, failedAdList(start("empty-app")));
    }

    @Test
    public void serverErrorIsHeldAndTheAdListIsRequestedAgainWhenTheNetworkReturns() throws Exception {
        AdSdk loader = start("demo-app");
        // Fails two list requests with 500: the first try and its retry.
        server.failNext("/ad/list", 500, 2);
        assertEquals(AdErrorCode.NETWORK_SERVER_ERROR, failedAdList(loader));

        // Signals the network's return, which brings a new list request; its success clears the
        // held error.
        networkReturns();
        waitFor(() -> loader.adCacheManager.config != null);
        assertEquals(null, loader.errorStatus.get());
    }

    @Test
    public void loadPicksACachedCreativeByWeight() throws Exception {
        AdSdk loader = start("demo-app");
        requestAds(loader);
        cacheMedia(loader);
        for (int i = 0; i < 5; i++) {
            Outcome outcome = load(loader, "banner-slot");
            assertEquals("ad1", outcome.creative.creative.key.adId);
            assertEquals(FiveAdFormat.W320_H180, outcome.creative.format);
        }
    }

    @Test
    public void loadGivesNoCachedAdUntilTheMediaIsCachedOrWhileTheCreativeIsPinned() throws Exception {
        AdSdk loader = start("demo-app");
        CountDownLatch downloads = hold(loader.beaconBus.handler);
        requestAds(loader);
        // Downloads are held, so the listed creative has no media yet.
        assertEquals(AdErrorCode.NO_CACHED_AD, load(loader, "banner-slot").error);

        downloads.countDown();
        cacheMedia(loader);
        // After pinning the creative that loaded, the next load finds nothing to give.
        loader.adCacheManager.pinKey(load(loader, "banner-slot").creative.creative.key);
        assertEquals(AdErrorCode.NO_CACHED_AD, load(loader, "banner-slot").error);
    }

    @Test
    public void loadReportsTheHeldAdListErrorOnce() throws Exception {
        AdSdk loader = start("demo-app");
        CountDownLatch downloads = hold(loader.beaconBus.handler);
        requestAds(loader);
        // The first list has succeeded; the next one fails with 403 on both tries and is held as
        // BAD_APP_ID.
        server.failNext("/ad/list", 403, 2);
        assertEquals(AdErrorCode.BAD_APP_ID, failedAdList(loader));

        // The held error goes to the first load only; the next load reports the missing media
        // instead.
        assertEquals(AdErrorCode.BAD_APP_ID, load(loader, "banner-slot").error);
        assertEquals(AdErrorCode.NO_CACHED_AD, load(loader, "banner-slot").error);
        // An unknown slot fails on its config lookup.
        assertEquals(AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND, load(loader, "no-such-slot").error);
        // Released only at the end, so no media is cached while the loads expect NO_CACHED_AD.
        downloads.countDown();
    }

    @Test
    public void checkedSlotTakesTheCreativeTheServerChooses() throws Exception {
        AdSdk loader = start("demo-app");
        requestAds(loader);
        assertEquals("ad1", load(loader, "checked-slot").creative.creative.key.adId);
        // The check request's k parameter lists the cached key of ad2.
        assertTrue(server.received("/ad/check").get(0).param("k").contains("ad2:1:2"));

        // A 500 on the check fails the load with the server error code.
        server.failNext("/ad/check", 500, 1);
        assertEquals(AdErrorCode.NETWORK_SERVER_ERROR, load(loader, "checked-slot").error);
    }

    @Test
    public void installConditionsDecideAvailability() throws Exception {
        AdConditionEvaluator evaluator = (AdConditionEvaluator) start("demo-app").conditionEvaluator;
        // A bare package name is true only when that app is installed; the test's own package is.
        assertTrue(evaluator.evaluateCondition(context.getPackageName()));
        assertFalse(evaluator.evaluateCondition("not.installed.app"));
        // op "n" is true for a list holding only a missing package. op "a" is false when one of
        // its packages is missing, and the unknown op "x" is false.
        assertTrue(evaluator.evaluateCondition(new JSONObject("{\"op\":\"n\",\"v\":[\"not.installed.app\"]}")));
        assertFalse(evaluator.evaluateCondition(new JSONObject("{\"op\":\"a\",\"v\":[\"not.installed.app\",\"" + context.getPackageName() + "\"]}")));
        assertFalse(evaluator.evaluateCondition(new JSONObject("{\"op\":\"x\",\"v\":[]}")));
    }

    @Test
    public void beaconsReachTheServerAndAdBeaconsAreRetriedUntilAnswered() throws Exception {
        AdSdk loader = start("demo-app");
        requestAds(loader);
        cacheMedia(loader);
        ActiveCreative creative = load(loader, "banner-slot").creative;
        AdRequest request = AdRequest.create("demo-app", "banner-slot", FiveAdFormat.W320_H180, false);

        // The first ad beacon gets a 500 and must be sent again.
        server.failNext("/ad/beacon", 500, 1);
        loader.loadScheduler.enqueueAdBeacon(new AdBeacon(creative, request, AdRequestType.IMPRESSION, ScreenMode.NORMAL, true, 0, 0));
        server.await("/ad/beacon", 1);
        // Keeps signalling the network's return until the second beacon arrives, for at most 50 ×
        // 100 ms.
        for (int i = 0; i < 50 && server.received("/ad/beacon").size() < 2; i++) {
            networkReturns();
            Thread.sleep(100);
        }
        AdServer.Request beacon = server.received("/ad/beacon").get(1);
        assertEquals("2", beacon.param("t"));
        assertEquals("ad1:1:1", beacon.param("ck"));

        // The VAST beacon is requested at the URL as given.
        loader.loadScheduler.enqueueVastBeacon(server.baseUrl() + "/track/ad1/impression");
        assertEquals(1, server.await("/track/ad1/impression", 1).size());
        loader.loadScheduler.enqueueErrorBeacon(request, new DetailedError(AdErrorCode.NO_CACHED_AD), null, true, 0);
        // The error beacon's body starts with the code's name.
        assertTrue(server.await("/ad/error", 1).get(0).body.startsWith("DetailedErrorCode: NO_CACHED_AD"));
    }

    private AdSdk start(String appId) {
        FiveAdConfig config = new FiveAdConfig(appId);
        config.serverUrl = server.baseUrl();
        assertTrue(FiveAd.initialize(context, config));
        return SdkRegistry.getInstance().sdk;
    }

    private void requestAds(AdSdk loader) throws Exception {
        loader.loadScheduler.requestAds();
        waitFor(() -> loader.adCacheManager.config != null);
    }

    private AdErrorCode failedAdList(AdSdk loader) throws Exception {
        // Counts earlier list requests, so the wait covers two new ones: a try and its retry.
        int before = server.received("/ad/list").size();
        loader.loadScheduler.requestAds();
        server.await("/ad/list", before + 2);
        // The request has answered both its tries once it waits for its retry.
        waitFor(() -> loader.errorStatus.get() != null && !((RetryExecutor) loader.prefetchQueue).pendingTasks.isEmpty());
        return loader.errorStatus.get();
    }

    /** Waits until each listed creative's media is downloaded into the cache. */
    private void cacheMedia(AdSdk loader) throws Exception {
        // Every field value of every listed creative must be completed, not only the primary one.
        for (Object ad : loader.adCacheManager.prepareRequest(null).builder.creatives) {
            for (AdFieldValue value : ((Ad) ad).fieldValues) {
                waitFor(() -> loader.adCache.getFile(value).isCompleted());
            }
        }
    }

    /** Holds the handler's thread, and so the downloads of the bus it serves, until released. */
    static CountDownLatch hold(android.os.Handler handler) {
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    private Outcome load(AdSdk loader, String slotId) throws Exception {
        Outcome outcome = new Outcome();
        AdRequest request = AdRequest.create("demo-app", slotId, FiveAdFormat.W320_H180, false);
        loader.adLoader.loadAd(loader.loadScheduler, request, System.currentTimeMillis(), outcome);
        // Either callback ends the wait; a load that calls neither fails after 10 s.
        waitFor(() -> outcome.creative != null || outcome.error != null);
        return outcome;
    }

    private void networkReturns() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // A copy is iterated, so callbacks that register or unregister during onAvailable do not
        // disturb the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
    }

    /** Waits up to 10 s, running the main looper's tasks meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 tries of 50 ms give the 10 s; idling runs tasks Robolectric leaves queued on the
        // main looper.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    private static class Outcome implements AdCallback {
        /**
         * Volatile because the SDK calls back on its own threads while waitFor reads from the test
         * thread.
         */
        volatile ActiveCreative creative;
        volatile AdErrorCode error;

        @Override
        public void onSuccess(ActiveCreative creative) {
            this.creative = creative;
        }

        @Override
        public void onError(AdErrorCode code) {
            error = code;
        }
    }
}
