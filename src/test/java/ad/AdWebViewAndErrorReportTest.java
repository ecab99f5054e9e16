/*
 * Checks the SDK's web-view bridge. createInterceptor sets up a WebView, writes its viewability
 * into the page through javascript URLs, and answers requests that carry an encoded message after
 * /_/_fivewv_/_ with JSON, cached media or an error body. Each test starts the SDK with
 * FiveAd.initialize against a locally started AdServer, optionally fetches the ad list and waits
 * for media, then calls shouldInterceptRequest on a worker thread. The remaining tests check that
 * error reports and log messages are posted to /ander only when the app's remote config allows.
 * Assertions read what the server received, the activities started and the WebView's last loaded
 * URL.
 */
package ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.five_corp.ad.FiveAd;
import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.WebViewRequestInterceptor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import model.Ad;
import model.AdFieldValue;
import stubs.adserver.AdServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad SDK's web-view bridge and its error reports, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdWebViewAndErrorReportTest {
    /**
     * Page origin that message and media request URLs are built on.
     */
    private static final String PAGE = "https://page.example";
    /**
     * Body the interceptor answers for messages it cannot handle and for media of a released
     * instance.
     */
    private static final String INTERNAL_ERROR = "{\"errorCode\":5}";

    /**
     * Used to start the SDK and to build a WebView that is in no window.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private AdServer server;
    private WebView webView;

    @Before
    public void setUp() {
        server = AdServer.start();
        // Clears the registry so the sdk read after FiveAd.initialize is the one this test starts.
        SdkRegistry.getInstance().sdk = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new WebView(activity);
        activity.setContentView(webView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void createInterceptorPreparesTheWebViewAndTellsThePageWhetherItIsViewable() throws Exception {
        AdSdk loader = start("demo-app");
        assertTrue(loader.sessionManager.createInterceptor(webView, false) != null);
        // The interceptor turns JavaScript on and lets media play without a user gesture.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        // The window manager shows the window and the web view's renderer gives it its frame; under
        // Robolectric neither happens by itself.
        ReflectionHelpers.callInstanceMethod(webView.getViewRootImpl(), "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        shadowOf(Looper.getMainLooper()).idle();
        // The web view takes its parent's size as its frame, so it has an area that can be seen.
        webView.setRight(((View) webView.getParent()).getWidth());
        webView.setBottom(((View) webView.getParent()).getHeight());
        // 200 ms of clock let the viewability poll run and load its javascript URL into the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("javascript:window.five__document_viewable = true;", shadowOf(webView).getLastLoadedUrl());
        // Once the view is invisible, the next poll writes false.
        webView.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("javascript:window.five__document_viewable = false;", shadowOf(webView).getLastLoadedUrl());

        WebView withClient = new WebView(context);
        // With true, createInterceptor returns null and installs its own WebViewClient on the
        // view, which then answers requests itself.
        assertNull(loader.sessionManager.createInterceptor(withClient, true));
        // The script URL is answered with the server's adscriptwv.js as text/javascript.
        WebResourceResponse script = call(() -> shadowOf(withClient).getWebViewClient().shouldInterceptRequest(withClient, "https://cdn.adserver.example/adscript.js"));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/addata/adscriptwv.js")), StandardCharsets.UTF_8), text(script));
        // The script was fetched from the server exactly once.
        assertEquals(1, server.received("/adscriptwv.js").size());
    }

    @Test
    public void interceptorAnswersThePagesMessagesByType() throws Exception {
        AdSdk loader = start("demo-app");
        // The ad list and cached media must be ready before ad and media messages can be answered.
        requestAds(loader);
        cacheMedia(loader);
        WebViewRequestInterceptor interceptor = loader.sessionManager.createInterceptor(webView, false);

        // Message type 1 answers with the ad-list request URL for this app and the web-view media
        // ids.
        JSONObject env = new JSONObject(text(ask(interceptor, "{\"_\":1}")));
        assertTrue(env.getString("adRequest").startsWith(server.baseUrl() + "/ad/list?ap=demo-app"));
        assertEquals("demo-media", env.getJSONArray("webViewMediaIds").getString(0));

        // Type 3 asks for an ad by slot and loader id; the answer holds an instance id (iid) for
        // later messages, the ad, and resources with a server src and a page-relative src.
        JSONObject ad = new JSONObject(text(ask(interceptor, "{\"_\":3,\"af\":0,\"sl\":\"banner-slot\",\"ldr\":\"page-1\"}")));
        String iid = ad.getString("iid");
        assertEquals("ad1", ad.getJSONObject("ad").getString("a"));
        JSONObject resource = ad.getJSONArray("rs").getJSONObject(0);
        assertEquals(server.baseUrl() + "/media/image-1.png", resource.getJSONObject("r").getString("src"));
        // Resolved against the page origin, the page-relative src is served from the cache with
        // the image file's bytes.
        String media = PAGE + resource.getJSONObject("s").getString("src");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/addata/media/image-1.png")),
                call(() -> interceptor.shouldInterceptRequest(webView, media)).getData().readAllBytes());

        // Event messages (type 4) carry the beacon type in t. For t=2 the answer is empty, and a
        // beacon goes out with t=2, ck made from the ad, and rid from the loader id; a second
        // ad-list request also follows.
        String event = "{\"_\":4,\"t\":%d,\"af\":0,\"sl\":\"banner-slot\",\"ldr\":\"page-1\",\"iid\":\"" + iid + "\",\"v\":1,\"its\":5,\"pt\":0}";
        assertEquals("", text(ask(interceptor, String.format(event, 2))));
        AdServer.Request impression = server.await("/ad/beacon", 1).get(0);
        assertEquals("2", impression.param("t"));
        assertEquals("ad1:1:1", impression.param("ck"));
        assertEquals("page-1", impression.param("rid"));
        assertEquals(2, server.await("/ad/list", 2).size());

        // For t=11 an ACTION_VIEW intent for the beacon URL with t=11 is started on the main
        // looper; up to 200 rounds of 50 ms are allowed for it.
        ask(interceptor, String.format(event, 11));
        Intent click = null;
        for (int i = 0; i < 200 && click == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            click = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        assertEquals("/ad/beacon", click.getData().getPath());
        assertEquals("11", click.getData().getQueryParameter("t"));

        // Type 6 answers with a PNG image.
        assertEquals("image/png", ask(interceptor, "{\"_\":6}").getMimeType());
        // After a type 8 message for the iid, that instance's media URL answers the error body
        // instead of the image.
        ask(interceptor, "{\"_\":8,\"iid\":\"" + iid + "\"}");
        assertEquals(INTERNAL_ERROR, text(call(() -> interceptor.shouldInterceptRequest(webView, media))));
    }

    @Test
    public void brokenOrUnknownMessagesAnswerAnErrorCode() throws Exception {
        AdSdk loader = start("demo-app");
        // Nothing may be cached for the last load: the media downloads wait until the end.
        CountDownLatch downloads = AdSdkCoreTest.hold(loader.beaconBus.handler);
        requestAds(loader);
        WebViewRequestInterceptor interceptor = loader.sessionManager.createInterceptor(webView, false);
        // An unknown type, text that is not JSON, a type 3 with no slot, this type 7 message, and
        // a type 4 for an iid never issued all answer errorCode 5.
        assertEquals(INTERNAL_ERROR, text(ask(interceptor, "{\"_\":99}")));
        assertEquals(INTERNAL_ERROR, text(ask(interceptor, "not json")));
        assertEquals(INTERNAL_ERROR, text(ask(interceptor, "{\"_\":3,\"af\":0}")));
        assertEquals(INTERNAL_ERROR, text(ask(interceptor, "{\"_\":7,\"__\":9,\"iid\":\"x\",\"lp\":\"/x\"}")));
        assertEquals(INTERNAL_ERROR, text(ask(interceptor, "{\"_\":4,\"t\":2,\"af\":0,\"sl\":\"banner-slot\",\"iid\":\"gone\",\"v\":1,\"its\":5,\"pt\":0}")));
        // A page URL outside the message path is not intercepted, so the WebView loads it itself.
        assertNull(call(() -> interceptor.shouldInterceptRequest(webView, PAGE + "/index.html")));

        // With no media cached, a type 3 for the slot answers errorCode 2 and posts a NO_CACHED_AD
        // report to /ad/error.
        assertEquals("{\"errorCode\":2}", text(ask(interceptor, "{\"_\":3,\"af\":0,\"sl\":\"banner-slot\"}")));
        assertTrue(server.await("/ad/error", 1).get(0).body.startsWith("DetailedErrorCode: NO_CACHED_AD"));
        // Releases the held handler so nothing stays blocked after the test.
        downloads.countDown();
    }

    @Test
    public void errorReportsArePostedWhenTheRemoteConfigEnablesThem() throws Exception {
        AdSdk loader = start("demo-app");
        // Whether reports go out depends on the remote config, so it must have arrived first.
        waitFor(() -> loader.configStore.remoteConfig != null);
        // A RepeatingTask whose body throws is run directly; its exception is expected to be
        // reported with its message and stack trace.
        new RepeatingTask() {
            @Override
            public void execute() {
                throw new IllegalStateException("broken task");
            }
        }.run();
        loader.logDelegate.log("a message");

        // The exception report and the log message may arrive in either order, so both bodies are
        // checked.
        List<AdServer.Request> reports = server.await("/ander", 2);
        assertEquals("POST", reports.get(0).method);
        String exception = reports.get(0).body.contains("err=") ? reports.get(0).body : reports.get(1).body;
        // Bodies are form-encoded: err holds the exception's text, and st starts with that line
        // and then a frame in this class.
        assertTrue(exception.contains("err=" + URLEncoder.encode("java.lang.IllegalStateException: broken task", "UTF-8")));
        assertTrue(exception.contains("st=" + URLEncoder.encode("java.lang.IllegalStateException: broken task\n\tat ad.AdWebViewAndErrorReportTest", "UTF-8")));
        assertTrue(reports.get(0).body.equals("wa=a+message") || reports.get(1).body.equals("wa=a+message"));
    }

    @Test
    public void errorReportsAreDroppedWhenTheRemoteConfigDisablesThem() throws Exception {
        // This app's remote config keeps reports off; after 300 ms of real time nothing has
        // reached /ander.
        AdSdk loader = start("empty-app");
        waitFor(() -> loader.configStore.remoteConfig != null);
        ErrorReporter.logMessage("dropped");
        Thread.sleep(300);
        assertEquals(0, server.received("/ander").size());
    }

    private AdSdk start(String appId) {
        FiveAdConfig config = new FiveAdConfig(appId);
        config.serverUrl = server.baseUrl();
        // initialize returns false if the SDK could not start, which fails the test here.
        assertTrue(FiveAd.initialize(context, config));
        return SdkRegistry.getInstance().sdk;
    }

    private void requestAds(AdSdk loader) throws Exception {
        loader.loadScheduler.requestAds();
        waitFor(() -> loader.adCacheManager.config != null);
    }

    /** Waits until each listed creative's media is downloaded into the cache. */
    private void cacheMedia(AdSdk loader) throws Exception {
        for (Object ad : loader.adCacheManager.prepareRequest(null).builder.creatives) {
            for (AdFieldValue value : ((Ad) ad).fieldValues) {
                waitFor(() -> loader.adCache.getFile(value).isCompleted());
            }
        }
    }

    /** Sends the page's message as the page script does. */
    private WebResourceResponse ask(WebViewRequestInterceptor interceptor, String message) throws Exception {
        // The message is URL-encoded after the fixed prefix on the page origin; the interceptor's
        // response to that URL is its answer.
        String url = PAGE + "/_/_fivewv_/_" + URLEncoder.encode(message, "UTF-8");
        return call(() -> interceptor.shouldInterceptRequest(webView, url));
    }

    /** Runs on a thread of its own, as a WebView asks its client off the main thread. */
    private static <T> T call(Callable<T> request) throws Exception {
        // A new single-thread executor per call; get() blocks until the interceptor answers and
        // rethrows its failure wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(request).get();
    }

    private static String text(WebResourceResponse response) throws Exception {
        // Reads the whole response stream and decodes it as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Waits up to 10 s, running the main looper's tasks meanwhile. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give 10 s; the looper runs only tasks already due, without moving
        // its clock.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    @Test
    public void aFailedScriptFetchAnswersAnEmptyScript() throws Exception {
        AdSdk loader = start("demo-app");
        WebViewRequestInterceptor interceptor = loader.sessionManager.createInterceptor(webView, false);
        // With the server stopped the script fetch fails, and the interceptor still answers a
        // JavaScript response, with an empty body.
        server.stop();
        WebResourceResponse script = call(() -> interceptor.shouldInterceptRequest(webView, "https://cdn.adserver.example/adscript.js"));
        assertEquals("text/javascript", script.getMimeType());
        assertEquals("", text(script));
    }

    @Test
    public void theViewabilityPollingStopsWhileTheWebViewIsOutOfItsWindow() throws Exception {
        AdSdk loader = start("demo-app");
        loader.sessionManager.createInterceptor(webView, false);
        // After 200 ms the viewability poll has scheduled its next run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A posted Runnable is a message with what 0 on the controller's own handler.
        assertTrue(loader.sessionManager.mainHandler.hasMessages(0));
        ViewGroup parent = (ViewGroup) webView.getParent();
        // Out of the window the poll stops rescheduling, so after another 200 ms no message is
        // left.
        parent.removeView(webView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(loader.sessionManager.mainHandler.hasMessages(0));
        // Reattaching schedules the poll again at once, without the clock moving.
        parent.addView(webView);
        assertTrue(loader.sessionManager.mainHandler.hasMessages(0));
    }
}
