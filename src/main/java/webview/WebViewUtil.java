/*
 * Builds a full-screen, title-less dialog whose only content is a new WebView with JavaScript
 * enabled, loads the URL into it and shows it. isActivity lets callers check the precondition that
 * openInWebView needs an activity context.
 */
package webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens a clicked ad's page inside the app, in a full-screen dialog over the activity.
 */
public abstract class WebViewUtil {
    /**
     * A dialog can only be shown from an activity.
     */
    public static boolean isActivity(Context context) {
        return context instanceof Activity;
    }

    public static void openInWebView(Context context, String url) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        WebView webView = new WebView(context);
        // Links followed from the page stay in this web view.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        dialog.setContentView(webView);
        // No reference to the dialog is kept, so it stays until the user dismisses it.
        dialog.show();
    }
}
