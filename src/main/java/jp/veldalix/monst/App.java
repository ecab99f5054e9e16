/*
 * Application subclass that, after the base setup, configures the default ApiClient instance with
 * a server URL and UTF-8, and writes screen views and events to logcat under the tag "App".
 */
package jp.veldalix.monst;

import android.util.Log;

import app.core.ApiClient;
import app.core.BaseApplication;
import jp.veldalix.monst.debug.ServerPreferences;

/**
 * The application: points the default ApiClient at the app server and logs screen views and events.
 */
public class App extends BaseApplication {

    private static final String TAG = "App";

    @Override
    public void onCreate() {
        // Base setup runs first, so the ApiClient is configured only after it.
        super.onCreate();
        // The server chosen on the debug server switch, or the production one when none was chosen.
        ApiClient.configure(ApiClient.DEFAULT_INSTANCE, ServerPreferences.getServerUrl(this), "UTF-8");
    }

    public void logScreenView(String screenName) {
        Log.i(TAG, "screen_view: " + screenName);
    }

    public void logEvent(String event, String category, String action, String label, long value) {
        // For example logEvent("tap", "recruit", "open", "list", 1) logs "tap: recruit / open /
        // list / 1".
        Log.i(TAG, event + ": " + category + " / " + action + " / " + label + " / " + value);
    }
}
