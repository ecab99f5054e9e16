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
     * not load them. Each call passes the current second, or 0 if a(feed) returns null. Any other
     * URL, or a throwable, returns false.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            if (url.equals("https://callback.example/click")) {
                FiveAdInFeed.b(this.feed).handleClick(FiveAdInFeed.a(this.feed) != null ? FiveAdInFeed.a(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            if (url.equals("https://callback.example/closeDeprecated")) {
                FiveAdInFeed.b(this.feed).closeAd(FiveAdInFeed.a(this.feed) != null ? FiveAdInFeed.a(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            if (url.equals("https://callback.example/replay")) {
                FiveAdInFeed.b(this.feed).replayAd(FiveAdInFeed.a(this.feed) != null ? FiveAdInFeed.a(this.feed).moviePlayer.getCurrentSecond() : 0);
                return true;
            }
            return false;
        } catch (Throwable t){
            ErrorReporter.logException(t);
            return false;
        }
    }
}
