package webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a clicked ad's page inside the app, in a web view over the activity.
 */
public final class WebViewUtil {
    private WebViewUtil() {
    }

    public static boolean isActivity(Context context) {
        return context instanceof Activity;
    }

    /**
     * Shows url in a full-screen dialog over the activity; back closes it.
     */
    public static void openInWebView(Context context, String url) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        dialog.show();
    }
}
