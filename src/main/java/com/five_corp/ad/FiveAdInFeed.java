/*
 * An in-feed ad view: its controller loads an ad for the slot through InFeedAdAdapter. showAd lays
 * out the movie at the given width and, when the creative has native HTML content, adds a WebView
 * for it scaled to the same width. The static accessors give the shown overlay view and the
 * controller to code outside this class.
 */
package com.five_corp.ad;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import ad.AdController;
import ad.AdEventDispatcher;
import ad.FeedLongClickBlocker;
import ad.HtmlInterstitialView;
import ad.InFeedAdAdapter;
import ad.InFeedWebViewClient;
import ad.SdkRegistry;
import ad.VideoOverlayView;
import ad.cache.ActiveCreative;
import html.HtmlContent;
import model.Ad;

/**
 * A video ad for a feed: the movie as wide as given and, below it, the HTML the creative gives
 * for in-feed slots, whose macro links reach the ad.
 */
public class FiveAdInFeed extends FrameLayout implements FiveAdInterface {
    private final AdController controller;
    private final int width;
    /**
     * Null until showAd runs.
     */
    private VideoOverlayView view;

    public FiveAdInFeed(Context context, String slotId, int width) {
        super(context);
        this.width = width;
        this.controller = new AdController(context, slotId, FiveAdFormat.IN_FEED, this, SdkRegistry.getInstance().sdk);
    }

    public void setListener(FiveAdListener listener) {
        controller.listenerRef.set(new AdEventDispatcher(this, listener));
    }

    public void loadAdAsync() {
        controller.loadAd(true, new InFeedAdAdapter(this));
    }

    public FiveAdState getState() {
        return controller.getAdState();
    }

    public CreativeType getCreativeType() {
        return controller.getCreativeType();
    }

    public void enableSound(boolean enabled) {
        controller.setSoundEnabled(enabled);
    }

    public static VideoOverlayView getViewOf(FiveAdInFeed feed) {
        return feed.view;
    }

    public static AdController getControllerOf(FiveAdInFeed feed) {
        return feed.controller;
    }

    public static void showAd(FiveAdInFeed feed, ActiveCreative creative) {
        Ad.AdConfig config = feed.controller.getCreativeInfo();
        // Without creative info or native content, the ad shows the movie alone and no WebView is
        // made.
        HtmlContent content = config == null || config.nativeConfig == null ? null : config.nativeConfig.content;
        // The HTML keeps its aspect ratio: content 320 by 100 at a width of 640 gives 200 pixels
        // high; integer division truncates.
        int htmlHeight = content == null ? 0 : content.height * feed.width / content.width;
        // The returned overlay view is kept so getViewOf can hand it out.
        feed.view = FiveAdW320H180.show(feed, feed.controller, creative, feed.width, htmlHeight);
        if (content != null) {
            WebView webView = new WebView(feed.getContext());
            HtmlInterstitialView.loadHtml(webView, SdkRegistry.getInstance().sdk.adCache, content, creative.creative.backgroundImage, null);
            webView.setWebViewClient(new InFeedWebViewClient(feed));
            webView.setOnLongClickListener(new FeedLongClickBlocker(feed));
            webView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(feed.width, htmlHeight);
            // The WebView is sized to the ad's width and the scaled HTML height and pushed down by
            // the overlay layout's margins.height.
            params.topMargin = feed.view.adLayout.margins.height;
            feed.addView(webView, params);
        }
    }
}
