package ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.five_corp.ad.FiveAdInFeed;

public class InFeedWebViewClient extends WebViewClient {
    public final FiveAdInFeed feed;

    public InFeedWebViewClient(FiveAdInFeed feed) {
        this.feed = feed;
    }

    /**
     * Handles the click, close and replay macro URLs itself and returns true, so the WebView does
     * not load them. Each call passes the current second, or 0 if getViewOf(feed) returns null. Any
     * other URL, or a throwable, returns false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (url.equals("https://callback.example/click")) {
                FiveAdInFeed.getControllerOf(this.feed).handleClick(FiveAdInFeed.getViewOf(this.feed) != null ? FiveAdInFeed.getViewOf(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            if (url.equals("https://callback.example/closeDeprecated")) {
                FiveAdInFeed.getControllerOf(this.feed).closeAd(FiveAdInFeed.getViewOf(this.feed) != null ? FiveAdInFeed.getViewOf(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            if (url.equals("https://callback.example/replay")) {
                FiveAdInFeed.getControllerOf(this.feed).replayAd(FiveAdInFeed.getViewOf(this.feed) != null ? FiveAdInFeed.getViewOf(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            return false;
        } catch (Throwable t){
            ErrorReporter.logException(t);
            return false;
        }
    }
}
