/*
 * Tests WebViewActivity by building it from the intent ApiClient.openPage makes, then calling the
 * WebView's client and chrome client callbacks by hand through ShadowWebView, since no real page
 * loads. The tests cover the toolbar state as the page loads, share, where external links are
 * routed, the advertising-id script, the file chooser with its camera capture file, and load
 * errors. setUp empties the recorded answers and FileProvider's root cache so each test starts
 * from nothing.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ApiClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private static final String PAGE = "https://portal.example/help/show/feedback_home";

    private WebViewActivity activity;
    private WebView webView;
    private ShadowWebView page;
    /** What the page's file input received, one entry per answer. */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Appends every value the page is answered with, null included, so tests can check both what
     * was answered and how many times.
     */
    private final ValueCallback<Uri[]> fileInput = answers::add;

    @Before
    public void setUp() throws Exception {
        answers.clear();
        // Cleared before each test so the capture URI resolves against this test's cache folder.
        forgetFileProviderRoots();
    }

    /**
     * FileProvider keeps its roots in a static cache, which outlives the per-test folders that
     * Robolectric makes for the external cache.
     */
    static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Opens the screen with the intent the app builds for an in-app page, and lets it set up. */
    private void open(String title) throws Exception {
        // A plain Activity stands in as the caller so the intent openPage starts can be captured
        // and reused.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ApiClient.openPage(caller, title, PAGE);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Cleared so the captured intent is not picked up again later.
        shadowOf(caller).clearNextStartedActivities();
        activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        Launch.idleUntil(() -> true);
        webView = activity.findViewById(R.id.wvMain);
        page = shadowOf(webView);
    }

    static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a user gesture; only the URL matters to the client's
        // routing.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    static WebResourceError hostNotFound() {
        // A host lookup failure, passed to onReceivedError.
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    private int shownImage(int id) {
        // Reports which drawable resource the button currently shows.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensThePageWithTitleProgressAndButtonsFollowingThePage() throws Exception {
        open("ご意見・ご要望");
        WebViewClient client = page.getWebViewClient();
        WebChromeClient chrome = page.getWebChromeClient();
        View back = activity.findViewById(R.id.ivBack);
        View forward = activity.findViewById(R.id.ivNext);
        View reload = activity.findViewById(R.id.ivReload);
        ProgressBar progress = activity.findViewById(R.id.pbForFullscreenLoading);

        assertEquals(PAGE, page.getLastLoadedUrl());
        assertEquals("ご意見・ご要望", ((TextView) activity.findViewById(R.id.custom_title)).getText().toString());
        // Before any page has started, the back button is invisible.
        assertEquals(View.INVISIBLE, back.getVisibility());

        page.pushEntryToHistory(PAGE);
        client.onPageStarted(webView, PAGE, null);
        chrome.onProgressChanged(webView, 40);
        // A history entry plus a started page makes the back button visible.
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        assertEquals(R.drawable.ic_stop, shownImage(R.id.ivReload));
        reload.performClick();
        // While loading, the reload button shows the stop image and tapping it does not reload.
        assertEquals(0, page.getReloadInvocations());

        chrome.onProgressChanged(webView, 100);
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(R.drawable.ic_reload, shownImage(R.id.ivReload));
        // With one history entry, back stays disabled after the page finishes.
        assertFalse(back.isEnabled());
        reload.performClick();
        assertEquals(1, page.getReloadInvocations());

        // The page follows a link inside the app's site, then the user goes back.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://portal.example/terms")));
        page.pushEntryToHistory("https://portal.example/terms");
        client.onPageFinished(webView, "https://portal.example/terms");
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        // Going back enables forward.
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(forward.isEnabled());

        activity.findViewById(R.id.ivShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share chooser wraps an ACTION_SEND carrying the current URL.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(webView.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));

        // The home-up button finishes the screen.
        activity.findViewById(R.id.custom_home_up).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTitleTheCloseMenuLeavesAndShareOpensOneChooserAtATime() throws Exception {
        open("");
        ShadowActivity screen = shadowOf(activity);
        page.getWebViewClient().onPageFinished(webView, PAGE);

        activity.findViewById(R.id.ivShare).performClick();
        // Two quick taps start only one chooser.
        activity.findViewById(R.id.ivShare).performClick();
        Intent chooser = screen.getNextStartedActivity();
        assertNull(screen.getNextStartedActivity());
        // Once the chooser returns, sharing can start another.
        screen.receiveResult(chooser, Activity.RESULT_OK, null);
        activity.findViewById(R.id.ivShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, screen.getNextStartedActivity().getAction());

        assertTrue(screen.clickMenuItem(R.id.action_close));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksLeaveTheWebViewAsRoutedAndTheAdPageGetsTheAdvertisingId() throws Exception {
        open("");
        WebViewClient client = page.getWebViewClient();
        ShadowActivity screen = shadowOf(activity);

        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")));
        Intent started = screen.getNextStartedActivity();
        assertEquals("com.example.scanner", started.getPackage());
        assertEquals("zxing://scan/", started.getDataString());

        // Store, web and app links are all handed out as ACTION_VIEW with the URL unchanged.
        for (String url : new String[] {"market://details?id=com.example.app", "https://twitter.com/example_account", "twitter://user?screen_name=example_account"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, request(url)));
            started = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // No Google Play services here: the page is told an empty id and no opt-out.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("amoadscheme://idfa")));
        // The ad scheme starts nothing; the answer arrives later as a javascript: URL loaded into
        // the page, hence the wait.
        assertNull(screen.getNextStartedActivity());
        assertTrue(Launch.idleUntil(() -> page.getLastLoadedUrl().startsWith("javascript:")));
        assertTrue(page.getLastLoadedUrl().contains("amoadOption: { idfa: '', optout: 'false' }"));
        // The script posts its message to each frame of the page.
        assertTrue(page.getLastLoadedUrl().contains("window.frames[i].postMessage(message, target)"));
    }

    @Test
    public void fileInputGetsThePickedDocumentOrTheCameraCapture() throws Exception {
        open("");
        WebChromeClient chrome = page.getWebChromeClient();
        ShadowActivity screen = shadowOf(activity);

        // The chooser wraps an image document picker and offers a camera capture, with a
        // FileProvider URI as the capture output.
        assertTrue(chrome.onShowFileChooser(webView, fileInput, null));
        Intent chooser = screen.getNextStartedActivityForResult().intent;
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri capture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("jp.veldalix.monst.fileprovider", capture.getAuthority());
        File captures = new File(activity.getExternalCacheDir(), "captures");
        // Opening the chooser already creates one capture file.
        assertEquals(1, captures.list().length);

        Uri document = Uri.parse("content://com.example.documents/image/7");
        screen.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(new Uri[] {document}, answers.get(0));
        // A picked document is answered with its own URI, and the unused capture file is deleted.
        assertEquals(0, captures.list().length);

        assertTrue(chrome.onShowFileChooser(webView, fileInput, null));
        chooser = screen.getNextStartedActivityForResult().intent;
        capture = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data means the camera was used, so the capture URI is answered and its
        // file kept.
        screen.receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {capture}, answers.get(1));
        assertEquals(1, captures.list().length);
    }

    @Test
    public void aCancelledOrFailedChooserAnswersThePageWithNothing() throws Exception {
        open("");
        WebChromeClient chrome = page.getWebChromeClient();
        ShadowActivity screen = shadowOf(activity);
        File captures = new File(activity.getExternalCacheDir(), "captures");

        chrome.onShowFileChooser(webView, fileInput, null);
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        // A cancelled chooser answers null once and deletes the capture file.
        assertNull(answers.get(0));
        assertEquals(0, captures.list().length);

        // The capture file cannot be made: no chooser opens and the page is answered at once.
        captures.delete();
        assertTrue(captures.createNewFile());
        assertTrue(chrome.onShowFileChooser(webView, fileInput, null));
        // No chooser is started, and the page gets a second answer, which is null.
        assertNull(screen.getNextStartedActivityForResult());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void aPageThatFailsToLoadEndsLoading() throws Exception {
        open("");
        WebViewClient client = page.getWebViewClient();
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, request(PAGE), hostNotFound());

        // An error after the page started ends loading, so the reload image returns.
        assertEquals(R.drawable.ic_reload, shownImage(R.id.ivReload));
        activity.findViewById(R.id.ivReload).performClick();
        // Tapping the button now reloads once.
        assertEquals(1, page.getReloadInvocations());
    }
}
