/*
 * Checks the article tab inside a launched MainActivity. It covers the WebView's first load, and
 * the pull-to-refresh spinner following page start, finish and error. It covers a box 120 dp from
 * the bottom that shows only while the tab is selected, where each followed link goes, and what
 * the file chooser returns. Each test launches against a fresh AppServer, calls the WebView's
 * clients directly and reads results from Robolectric shadows.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.AppServer;
import util.DisplayUtil;

import static jp.veldalix.monst.WebViewActivityTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The article tab: WebViewFragment as MainActivity places it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleTabTest {
    /**
     * The tab loads this first and still shows it after every link test, because followed links
     * open elsewhere.
     */
    private static final String ARTICLE = "https://articles.example/article/show/423909";

    private AppServer server;
    private Activity activity;
    private TabLayout tabs;
    private WebView webView;
    private ShadowWebView page;

    @Before
    public void setUp() throws Exception {
        WebViewActivityTest.forgetFileProviderRoots();
        // Frames are drawn and view animations run, so the pull-to-refresh spinner finishes.
        ShadowView.setUseRealDrawTraversals(true);
        ShadowView.setUseRealViewAnimations(true);
        server = Launch.pointAppAtNewServer();
        activity = Launch.launcher();
        tabs = activity.findViewById(R.id.tabLayout);
        webView = activity.findViewById(R.id.wvMain);
        page = shadowOf(webView);
    }

    @After
    public void tearDown() {
        server.stop();
        // These switches are static, so they are turned back off for tests that follow.
        ShadowView.setUseRealDrawTraversals(false);
        ShadowView.setUseRealViewAnimations(false);
    }

    private void selectTab(int position) throws Exception {
        // Selection goes through a click on the tab's custom view; pending main-thread work is
        // then run, so the selection's effects are in place before asserting.
        tabs.getTabAt(position).getCustomView().performClick();
        Launch.idleUntil(() -> true);
    }

    /** The wipe stand-in's box placed 120 dp up, where the right wipe goes. */
    private View rightWipe() {
        // Scans only the direct children of the content frame and matches on bottom margin,
        // converted from dp with the activity's density; null means no such box is attached.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (((ViewGroup.MarginLayoutParams) child.getLayoutParams()).bottomMargin == DisplayUtil.dpToPx(120, activity)) {
                return child;
            }
        }
        return null;
    }

    private static void pullDown(View view) {
        // Sends a synthetic drag down the middle: down at 10 px, then ten moves of 150 px, 10 ms
        // apart, then up at 1510 px, a 1500 px pull.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 150, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 1510, 0));
    }

    @Test
    public void theTabLoadsItsArticleReloadsOnPullAndShowsTheRightWipeWhileVisible() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        // The client the fragment installed, so its callbacks can be called as the WebView would
        // call them.
        WebViewClient client = page.getWebViewClient();
        assertEquals(ARTICLE, page.getLastLoadedUrl());
        assertNull(rightWipe());

        selectTab(1);
        assertNotNull(rightWipe());

        // The spinner follows the client callbacks: it is on after a start and off after a finish,
        // or after an error that follows a start.
        client.onPageStarted(webView, ARTICLE, null);
        assertTrue(refresh.isRefreshing());
        client.onPageFinished(webView, ARTICLE);
        assertFalse(refresh.isRefreshing());
        client.onPageStarted(webView, ARTICLE, null);
        client.onReceivedError(webView, request(ARTICLE), WebViewActivityTest.hostNotFound());
        assertFalse(refresh.isRefreshing());

        // From here each load runs the page's start and finish callbacks; a pull that reloads
        // the article ends with the spinner stopped.
        page.performSuccessfulPageLoadClientCallbacks();
        pullDown(refresh);
        assertTrue(refresh.isRefreshing());
        // Advancing main-looper time by two seconds lets the reload's finish callback run and the
        // spinner stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(refresh.isRefreshing());
        assertEquals(ARTICLE, page.getLastLoadedUrl());

        selectTab(2);
        assertNull(rightWipe());
    }

    @Test
    public void everyLinkTheArticleFollowsLeavesTheTab() throws Exception {
        selectTab(1);
        WebViewClient client = page.getWebViewClient();
        ShadowActivity screen = shadowOf(activity);
        // Drops the intents started during launch, so each getNextStartedActivity below returns
        // the one the last link started.
        screen.clearNextStartedActivities();

        // A link on the article's own host still leaves the tab: a WebViewActivity opens with the
        // URL as its extra, and returning true keeps the WebView from loading it.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://articles.example/article/show/1")));
        Intent started = screen.getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://articles.example/article/show/1", started.getStringExtra("url"));

        // market: links and links to other hosts go out as ACTION_VIEW intents with the same URL;
        // the URL is the assertion message, so a failure names it.
        for (String url : new String[] {"market://details?id=com.example.app", "https://twitter.com/example_account"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
            started = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // The intent: URL is parsed into the intent it encodes, so its data becomes the named
        // scheme and path, and the started intent carries the browsable category.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")));
        started = screen.getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(ARTICLE, page.getLastLoadedUrl());
    }

    @Test
    public void aStoreLinkWithNoStoreAppInstalledLeavesTheArticleOpen() throws Exception {
        selectTab(1);
        // With activity checking on, starting an intent that no installed activity handles fails,
        // as it does for the store link here.
        shadowOf(activity.getApplication()).checkActivities(true);

        // The client still claims the link and the failure does not reach the test, so the article
        // stays loaded.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, request("market://details?id=com.example.app")));
        assertEquals(ARTICLE, page.getLastLoadedUrl());
    }

    @Test
    public void theArticlesFileInputGetsThePickedDocumentOrNothingWhenNoCaptureCanBeMade() throws Exception {
        selectTab(1);
        WebChromeClient chrome = page.getWebChromeClient();
        ShadowActivity screen = shadowOf(activity);
        List<Uri[]> answers = new ArrayList<>();

        // The chooser is started for result; sending back a picked content URI delivers it to the
        // callback as a one-element array.
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        Uri document = Uri.parse("content://com.example.documents/image/7");
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, answers.get(0));

        // Putting a plain file where the captures folder should be means no capture file can be
        // made, so the second run starts nothing and answers null at once.
        File captures = new File(activity.getExternalCacheDir(), "captures");
        for (File file : captures.listFiles()) {
            file.delete();
        }
        captures.delete();
        assertTrue(captures.createNewFile());
        assertTrue(chrome.onShowFileChooser(webView, answers::add, null));
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }
}
