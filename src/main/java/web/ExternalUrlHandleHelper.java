/*
 * Classifies URLs met in the app's web views and launches them. isExternalUrl picks web links to
 * foreign hosts, and isExternalAppUrl picks non-web schemes. The two open methods start either a
 * system ACTION_VIEW intent or WebViewActivity with the URL in its "url" extra. A missing handler
 * never reaches the caller: it is logged or shown as a toast.
 */
package web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import jp.veldalix.monst.WebViewActivity;

/**
 * Decides which URLs leave the app's web views, and opens them.
 */
public abstract class ExternalUrlHandleHelper {

    private static final String TAG = "ExternalUrlHandleHelper";

    /**
     * Hosts of the app's own web pages; web links to any other host open in the browser.
     */
    private static final String[] APP_HOSTS = {"portal.example", "articles.example"};

    /**
     * @return true for an http(s) URL whose host is not one of the app's own.
     */
    public static boolean isExternalUrl(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false;
        }
        // Hosts are compared exactly, so a subdomain of an app host counts as external. When
        // getHost returns null, no entry matches and the URL counts as external.
        String host = Uri.parse(url).getHost();
        for (String appHost : APP_HOSTS) {
            if (appHost.equals(host)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true for a URL of another app's scheme (e.g. "market://", "twitter://"); web and
     * "intent://" URLs are not.
     */
    public static boolean isExternalAppUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        // A URL with no scheme, such as a relative path, gives null and is not an app URL. The
        // comparison is case-sensitive.
        return scheme != null && !scheme.equals("http") && !scheme.equals("https") && !scheme.equals("intent");
    }

    public static void openExternally(Context context, String url) {
        try {
            // Only ActivityNotFoundException is caught; any other exception from startActivity
            // reaches the caller.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Opens the URL in the app's web view screen; errorMessage is shown when it cannot be started.
     */
    public static void openWebPage(Context context, String errorMessage, String url) {
        try {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // errorMessage is shown as given, for the short toast duration.
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
