/*
 * Shows one fixed article page in a WebView with pull-to-refresh, and tells the activity-scoped
 * MainViewModel to load or release the right wipe as the fragment is shown, hidden, started or
 * stopped. onCreate obtains the view model, onCreateView binds the views, and onViewCreated
 * configures the WebView and loads the article. handleUrl intercepts each in-page navigation and
 * always sends it outside the WebView, so only loadArticle's URL displays here. Page file inputs
 * use the same image chooser flow as WebViewActivity, with this fragment's own cameraImageUri and
 * filePathCallback fields.
 */
package jp.veldalix.monst;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.ApiClient;
import app.core.BaseFragment;
import web.ExternalUrlHandleHelper;

public class WebViewFragment extends BaseFragment {

    private WebView webView;
    private MainViewModel viewModel;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Temp camera file URI and pending file-input callback; both are set in onShowFileChooser and
     * cleared in onActivityResult.
     */
    private Uri cameraImageUri = null;
    private ValueCallback filePathCallback = null;

    public String getFragmentTitle() {
        return getString(R.string.wipe_kounai);
    }

    @Override
    protected void onShown() {
        ((App) getActivity().getApplication()).logScreenView(this.getFragmentTitle());
        viewModel.loadRightWipe();
    }

    @Override
    protected void onHidden() {
        // viewModel is assigned in onCreate, so it can still be null here.
        if (viewModel != null) {
            viewModel.releaseRightWipe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Same result handling as WebViewActivity: a cancel deletes the capture file and answers null,
     * a picked document wins over the camera file, and otherwise the capture URI is returned. The
     * chooser is started from this fragment, so its result arrives here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WebViewActivity.REQUEST_CODE_IMAGE_CHOOSER) {
            final Uri result = (intent != null) ? intent.getData() : null;
            // The camera file is not needed when the chooser was cancelled or a document was picked.
            if (resultCode != Activity.RESULT_OK || intent != null && result != null) {
                if (cameraImageUri != null) {
                    this.requireContext().getContentResolver().delete(cameraImageUri, null, null);
                    this.cameraImageUri = null;
                }
                if (resultCode != Activity.RESULT_OK && this.filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                    return;
                }
            }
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
            this.cameraImageUri = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The wipe is started after the base call here, and onStop stops it before its base call; both
     * need contentReady.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (contentReady) {
            viewModel.loadRightWipe();
        }
    }

    /**
     * Releases the wipe before the base stop runs, mirroring onStart's order.
     */
    @Override
    public void onStop() {
        if (contentReady) {
            viewModel.releaseRightWipe();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pull-to-refresh reloads the fixed article URL, so a refresh always returns to the
        // article.
        swipeRefreshLayout.setOnRefreshListener(() -> loadArticle());
        setUpWebView();
        loadArticle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so this fragment shares the model with the activity and its
        // other fragments.
        viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = root.findViewById(R.id.wvMain);
        swipeRefreshLayout = root.findViewById(R.id.refresh_layout);
        return root;
    }

    /**
     * Creates an empty JPEG in the external cache's captures folder and turns the intent into a
     * camera capture writing to its FileProvider URI; the name begins with day-hour-minute-second
     * plus a random part.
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
        Uri captureUri = FileProvider.getUriForFile(context, "jp.veldalix.monst.fileprovider", file);

        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        return captureUri;
    }

    private void handleIntentUrl(String url) {
        try {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            Log.e("WebViewFragment", e.getMessage());
        }
    }

    private boolean handleUrl(String url) {
        if (url.startsWith("market://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("WebViewFragment", e.getMessage());
            }
        } else if (url.startsWith("intent://")) {
            handleIntentUrl(url);
        } else if ((ExternalUrlHandleHelper.isExternalUrl(url)) || (ExternalUrlHandleHelper.isExternalAppUrl(url))) {
            ExternalUrlHandleHelper.openExternally(requireContext(), url);
        } else {
            Context context = requireContext();
            ExternalUrlHandleHelper.openWebPage(context, context.getString(R.string.system_error_apperror), url);
        }
        return true;
    }

    private void setUpWebView() {
        // Configures the view only; the first load happens in loadArticle right after this.
        ApiClient.configureWebView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setNeedInitialFocus(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The refresh spinner follows page loads, stopping on finish or error.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                swipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                swipeRefreshLayout.setRefreshing(false);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });

        // Only file input is handled here; there is no progress bar in this screen.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebViewFragment.this.filePathCallback = filePathCallback;
                final Intent takePictureIntent = new Intent();

                try {
                    WebViewFragment.this.cameraImageUri = createImageCaptureUri(takePictureIntent, requireContext());
                } catch (IOException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // No chooser opens, so the page's file input is answered with nothing now.
                    filePathCallback.onReceiveValue(null);
                    WebViewFragment.this.filePathCallback = null;
                    return true;
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                final Intent chooserIntent = Intent.createChooser(intent, "画像選択");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { takePictureIntent });

                // Uses the activity's request code so onActivityResult here recognizes the chooser
                // result.
                WebViewFragment.this.startActivityForResult(chooserIntent, WebViewActivity.REQUEST_CODE_IMAGE_CHOOSER);

                return true;
            }
        });
    }

    private void loadArticle() {
        // loadUrl does not pass through shouldOverrideUrlLoading, so this address loads even
        // though handleUrl sends clicked links away.
        webView.loadUrl("https://articles.example/article/show/423909");
    }

}
