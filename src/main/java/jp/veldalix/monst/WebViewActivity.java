/*
 * Shows one web page, named by the launching intent's "url" extra, in a WebView with back,
 * forward, reload-or-stop and share buttons. onCreate binds the views and hides the buttons, and
 * onIdle later wires them and the WebView using those bound fields. The WebViewClient callbacks
 * keep the loading flag current and call updateNavigation, which shows the buttons and refreshes
 * their state. Page file inputs open an image chooser whose result returns through
 * onActivityResult, linked by the cameraImageUri and filePathCallback fields. A background task
 * reads the advertising ID and posts it into the page.
 */
package jp.veldalix.monst;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.ApiClient;
import jp.veldalix.monst.core.BaseAppCompatActivity;
import util.StringUtils;
import web.ExternalUrlHandleHelper;

public class WebViewActivity extends BaseAppCompatActivity {

    /**
     * REQUEST_CODE_IMAGE_CHOOSER is also used by WebViewFragment, so both screens route chooser
     * results by this value.
     */
    public static final int REQUEST_CODE_SHARE = 100;
    public static final int REQUEST_CODE_IMAGE_CHOOSER = 200;

    private WebView webView;
    /**
     * True from onPageStarted until onPageFinished or onReceivedError; it decides whether the
     * reload button stops or reloads and which icon it shows.
     */
    private Boolean loading = false;
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton reloadButton;
    private ImageButton shareButton;
    private String url = "";
    private String title = "";
    /**
     * Set when the share chooser opens and cleared when its result arrives, so repeated taps open
     * only one chooser.
     */
    private boolean sharing = false;
    /**
     * FileProvider URI of the temporary JPEG offered to the camera; created in onShowFileChooser
     * and cleared or deleted in onActivityResult.
     */
    private Uri cameraImageUri = null;
    /**
     * Pending WebView callback for the page's file input; it is answered once with the chosen URIs
     * or null, then cleared.
     */
    private ValueCallback filePathCallback = null;

    protected String getAppName() {
        return getString(R.string.system_blank);
    }

    @Override
    public Integer getActionbarType() {
        return ACTION_BAR_TYPE_CUSTOM_TITLE;
    }

    /**
     * Needs the views bound in onCreate; setUpButtons and setUpWebView both dereference them.
     */
    @Override
    protected void onIdle() {
        ((App) getApplication()).logScreenView(this.getAppName());
        setUpButtons();
        setUpWebView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The share result code is ignored; any return from the share chooser lets the button work
        // again.
        if (requestCode == REQUEST_CODE_SHARE) {
            sharing = false;
        } else if (requestCode == REQUEST_CODE_IMAGE_CHOOSER) {
            // A document pick returns its URI in the intent data; a camera capture to EXTRA_OUTPUT
            // usually returns no data, so result stays null.
            final Uri result = (intent != null) ? intent.getData() : null;
            // The camera file is not needed when the chooser was cancelled or a document was picked.
            if (resultCode != RESULT_OK || intent != null && result != null) {
                if (cameraImageUri != null) {
                    this.getContentResolver().delete(cameraImageUri, null, null);
                    this.cameraImageUri = null;
                }
                // On cancel the page gets null and the method returns early, skipping the URI
                // array below.
                if (resultCode != RESULT_OK && this.filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                    return;
                }
            }
            // Example: camera shot with RESULT_OK and null data leaves the temp file in place, so
            // the page receives {cameraImageUri}; a picked document instead deletes the temp file
            // and yields {result}.
            Uri[] fileLocations = null;
            if (result != null) {
                fileLocations = new Uri[] {result};
            } else if (this.cameraImageUri != null) {
                fileLocations = new Uri[] {cameraImageUri};
            }
            if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(fileLocations);
                this.filePathCallback = null;
            }
            // Each chooser creates a new capture file, so the old URI is dropped here.
            this.cameraImageUri = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Stops any page load before the default back handling closes the screen.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            webView.stopLoading();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        // Both extras come from the starting intent; a non-empty title switches to the custom
        // action bar with an up arrow.
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        if (StringUtils.isNotEmpty(title)) {
            initCustomActionBar(R.layout.view_actionbar_basic);
            showCustomHomeUp(true);
            setTitleTextColor(R.color.black);
            setTitle(title);
        } else {
            setTitle("");
        }

        progressBar = findViewById(R.id.pbForFullscreenLoading);
        webView  = findViewById(R.id.wvMain);
        backButton = findViewById(R.id.ivBack);
        forwardButton = findViewById(R.id.ivNext);
        reloadButton = findViewById(R.id.ivReload);
        shareButton = findViewById(R.id.ivShare);
        // Buttons stay invisible until the first page callback calls updateNavigation.
        setButtonsVisible(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The close menu is inflated only when no title is set, since the titled layout already
        // has the up arrow.
        if (StringUtils.isEmpty(title)) {
            getMenuInflater().inflate(R.menu.webview, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the up arrow and the close item go through onBackPressed, so loading is stopped
        // first.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.action_close) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (webView != null) {
            // Forwards the lifecycle so the WebView pauses its processing while the activity is
            // paused.
            webView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Creates an empty JPEG under captures in the external cache and turns the given intent into
     * an ACTION_IMAGE_CAPTURE that writes to it. The name starts with day-hour-minute-second, e.g.
     * "14090507" on the 14th at 09:05:07, and createTempFile adds a random part so names do not
     * collide. Throws IOException when the file cannot be created.
     */
    private Uri createImageCaptureUri(@NonNull Intent intent, Context context) throws IOException {
        File captureDir = new File(context.getExternalCacheDir(), "captures");
        if (!captureDir.exists()) {
            captureDir.mkdir();
        }

        String timeStamp = new SimpleDateFormat("ddHHmmss", Locale.getDefault()).format(new Date());
        File file = File.createTempFile(
                timeStamp,
                ".jpg",
                captureDir);
        // getUriForFile needs a FileProvider registered under this authority that covers the
        // captures folder.
        Uri captureUri = FileProvider.getUriForFile(context, "jp.veldalix.monst.fileprovider", file);

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        return captureUri;
    }

    private void setUpWebView() {
        // Shared configuration comes first; JavaScript and DOM storage are then enabled on top of
        // it.
        ApiClient.configureWebView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Each page callback updates the loading flag before refreshing the buttons, so
                // the reload icon matches the new state.
                loading = false;
                updateNavigation();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loading = true;
                updateNavigation();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                loading = false;
                updateNavigation();
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // The ad-ID task posts the ID into the current page, so the URL is consumed.
                if (url.startsWith("amoadscheme://")) {
                    new AdvertisingIdTask(view).execute();
                    return true;
                } else if (url.startsWith("intent://")) {
                    startActivityFromUri(url);
                    return true;
                } else if ((ExternalUrlHandleHelper.isExternalUrl(url)) || (ExternalUrlHandleHelper.isExternalAppUrl(url))) {
                    ExternalUrlHandleHelper.openExternally(WebViewActivity.this, url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("market://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("WebViewActivity", e.getMessage());
                    }
                    return true;
                } else if (url.startsWith("amoadscheme://")) {
                    new AdvertisingIdTask(view).execute();
                    return true;
                } else if ((ExternalUrlHandleHelper.isExternalUrl(url)) || (ExternalUrlHandleHelper.isExternalAppUrl(url))) {
                    ExternalUrlHandleHelper.openExternally(WebViewActivity.this, url);
                    return true;
                } else if (url.startsWith("intent://")) {
                    startActivityFromUri(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar hides; any lower value re-shows it and sets the progress, so a
                // new load brings it back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebViewActivity.this.filePathCallback = filePathCallback;
                final Intent takePictureIntent = new Intent();

                try {
                    // The capture file must exist before the chooser opens, because the camera
                    // intent carries its URI.
                    WebViewActivity.this.cameraImageUri = createImageCaptureUri(takePictureIntent, WebViewActivity.this);
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // No chooser opens, so the page's file input is answered with nothing now.
                    filePathCallback.onReceiveValue(null);
                    WebViewActivity.this.filePathCallback = null;
                    return true;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                final Intent chooserIntent = Intent.createChooser(intent, "画像選択");
                // The camera intent is added as an extra choice beside the document picker.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { takePictureIntent });

                WebViewActivity.this.startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE_CHOOSER);

                // Returning true tells the WebView the callback will be answered later, from
                // onActivityResult.
                return true;
            }
        });
    }

    private void setUpButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    updateNavigation();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    updateNavigation();
                }
            }
        });
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While loading the button stops the load; otherwise it reloads the current page.
                if (loading) {
                    webView.stopLoading();
                } else {
                    webView.reload();
                }
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sharing) { return; }
                sharing = true;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                // The current page URL is sent both as text and as the stream extra.
                Uri uri = Uri.parse(webView.getUrl());
                share.putExtra(Intent.EXTRA_TEXT, uri + "");
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivityForResult(Intent.createChooser(share, "Share Link"), REQUEST_CODE_SHARE);
            }
        });
    }

    /**
     * Also makes the buttons visible the first time any page callback or navigation tap runs.
     */
    private void updateNavigation() {
        setButtonsVisible(true);
        webView = this.findViewById(R.id.wvMain);
        backButton.setEnabled(webView.canGoBack());
        forwardButton.setEnabled(webView.canGoForward());
        // Chooses between two drawable IDs for the reload button depending on the loading flag.
        if (loading) {
            reloadButton.setImageResource(2131165442);
        } else {
            reloadButton.setImageResource(2131165440);
        }
    }

    private void setButtonsVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the buttons' layout space while hidden.
        int viewState = visible ? View.VISIBLE  : View.INVISIBLE;
        backButton.setVisibility(viewState);
        forwardButton.setVisibility(viewState);
        reloadButton.setVisibility(viewState);
        shareButton.setVisibility(viewState);
    }

    /**
     * Holds the WebView weakly so a pending task does not keep a closed screen's view alive; both
     * steps return early once it is collected.
     */
    private static class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {

        private WeakReference<WebView> webViewRef;

        AdvertisingIdTask(final WebView webView) {
            this.webViewRef = new WeakReference<WebView>(webView);
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... voids) {
            WebView webView = webViewRef.get();
            if (webView == null) {
                return null;
            }
            AdvertisingIdClient.Info info = null;
            try {
                // getAdvertisingIdInfo blocks and may not run on the main thread, which is why it
                // sits in doInBackground; the listed failures are logged and yield null.
                info = AdvertisingIdClient.getAdvertisingIdInfo(webView.getContext());
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                Log.d("WebViewActivity", "getAdvertisingIdInfo failed.", e);
            }
            return info;
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            WebView webView = webViewRef.get();
            if (webView == null) {
                return;
            }

            String jsFormat = ""
                    + "(function() {"
                    + "  var message = { amoadOption: { idfa: '%s', optout: '%b' }};"
                    + "  var target = '*';"
                    + "  window.postMessage(message, target);"
                    + "  for (var i = 0; i < window.frames.length; i++) {"
                    + "    window.frames[i].postMessage(message, target);"
                    + "  }"
                    + "})();";

            // With null info the page receives idfa '' and optout 'false'; with limit-ad-tracking
            // on, optout becomes 'true'.
            String js = String.format(
                    Locale.US,
                    jsFormat,
                    info != null ? info.getId() : "",
                    info != null ? info.isLimitAdTrackingEnabled() : false);

            // A javascript: URL runs the script in the current page, which posts the message to
            // the window and each of its frames.
            webView.loadUrl("javascript:" + js);
        }
    }

}
