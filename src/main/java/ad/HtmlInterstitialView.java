/*
 * Shows an HTML creative for an interstitial ad in a WebView, with optional corner icons. hide()
 * builds the WebView and loads the creative through loadHtml, wiring its macro URLs to the
 * AdController. show() then sizes the web view from the movie size, places the icons according to
 * the layout behavior and attaches everything with a fade-in. clear() detaches the web view and
 * the three icon views. loadHtml fills placeholders in the creative HTML with local file paths and
 * callback URLs, then intercepts those URLs and forwards them to an HtmlEventListener.
 */
package ad;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import event.AdRequestType;
import model.Ad;
import model.AdFieldValue;
import html.HtmlContent;
import player.tracking.AdBeacon;
import resource.CacheManager;

import java.util.HashMap;
import java.util.Map;

public class HtmlInterstitialView implements AdContainer {

    public final Context context;
    public final CacheManager resourceLoader;
    public final ActiveCreative adParams;
    public final AdLayout layoutInfo;
    public final VideoOverlayView viewContext;
    public final FrameLayout contentLayout;
    public final FrameLayout parentLayout;
    public final AdController controller;
    public final HtmlContent adConfig;

    // below are the views that should be removed.
    public WebView webView;
    public View topRightView;
    public View topLeftView;
    public FrameLayout bottomRightView;

    public HtmlInterstitialView(Context context, CacheManager resourceLoader, ActiveCreative adParams, AdLayout layoutInfo, VideoOverlayView viewContext, FrameLayout contentLayout, FrameLayout parentLayout, AdController controller, HtmlContent adConfig) {
        this.context = context;
        this.resourceLoader = resourceLoader;
        this.adParams = adParams;
        this.layoutInfo = layoutInfo;
        this.viewContext = viewContext;
        this.contentLayout = contentLayout;
        this.parentLayout = parentLayout;
        this.controller = controller;
        this.adConfig = adConfig;
    }

    /**
     * One method per callback URL that loadHtml intercepts, plus onFailure for a choice number
     * that cannot be parsed.
     */
    interface HtmlEventListener {
        void onChoiceSelected(int index);
        void onClose();
        void onClick();
        void onReplay();
        void onFailure(Throwable t);
    }

    /**
     * Wraps the creative body in a page whose viewport width equals config.width in pixels, so the
     * WebView scales the creative to its own size.
     */
    public static void loadHtml(WebView webView, CacheManager resourceLoader, HtmlContent config, AdFieldValue backgroundImage, final HtmlEventListener listener) {
        String html = "<html><head>" +
                "<meta charset='utf-8' />" +
                String.format("<meta name='viewport' content='width=%dpx' />", config.width) +
                "</head><body style='margin:0;padding:0'>";
        String body = config.html;
        String imagePath = resourceLoader.getPath(backgroundImage);
        // With no local path for the background image, the {{image}} placeholder is left in the
        // HTML unchanged.
        if (imagePath != null) {
            body = body.replace("{{image}}", "file://" + imagePath);
        }
        body = body.replace("{{install-url}}", "https://callback.example/click");
        body = body.replace("{{back-url}}", "https://callback.example/closeDeprecated");
        body = body.replace("{{replay-url}}", "https://callback.example/replay");
        // The choice number is copied through, so {{choice2-url}} becomes the choice URL ending in
        // 2, which the client below parses back to 2.
        body = body.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://callback.example/choice$1");

        // Each resource whose local path resolves replaces its {{resource:name}} placeholder;
        // unresolved ones stay as written.
        if (config.resources != null) {
            for (AdFieldValue res : config.resources) {
                String resPath = resourceLoader.getPath(res);
                if (resPath != null) {
                    String field = new StringBuilder().append("{{resource:")
                            .append(res.name)
                            .append("}}")
                            .toString();
                    body = body.replace(field, "file://" + resPath);
                }
            }
        }

        html += body;
        html += "</body></html>";

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // Hidden until show() makes it visible.
        webView.setVisibility(View.GONE);

        // Prevent dialog which offers to open links with another app upon long click on the Web View
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    if(url.equals("https://callback.example/click")){
                        listener.onClick();
                    } else if (url.equals("https://callback.example/closeDeprecated")) {
                        listener.onClose();
                    } else if (url.equals("https://callback.example/replay")) {
                        listener.onReplay();
                    } else if (url.startsWith("https://callback.example/choice")) {
                        int choice = -1;
                        try {
                            // A suffix that is not a number, such as "x", reports onFailure and
                            // then still calls onChoiceSelected with -1.
                            choice = Integer.parseInt(url.replace("https://callback.example/choice", ""));
                        } catch (Throwable t) {
                            listener.onFailure(t);
                        }
                        listener.onChoiceSelected(choice);
                    } else {
                        // Returning false lets the WebView load any other URL itself.
                        return false;
                    }
                } catch (Throwable t) {
                    // A listener that throws is only logged; the URL still counts as handled.
                    ErrorReporter.logException(t);
                }
                // the macro URL has been handled here
                return true;
            }
        });

        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
    }

    @Override
    public void hide() {
        webView = new WebView(context);
        final AdController controller = this.controller;
        loadHtml(webView, resourceLoader, adConfig, adParams.creative.backgroundImage, new HtmlEventListener() {
            @Override
            public void onChoiceSelected(int index) {
                // Answering removes the top-left icon; the answer is sent as a questionnaire
                // beacon carrying "ch", or reported as an error if no ad is loaded.
                AdViewUtils.removeFromParent(topLeftView);
                topLeftView = null;
                int position = viewContext.moviePlayer.getCurrentSecond();
                if (controller.adHolder.get() == null) {
                    controller.onCommand(
                            new DetailedError(AdErrorCode.LEGACY_AD_CONTROLLER_LOADED_AD_UNAVAILABLE_ON_ANSWER),
                            position);
                } else {
                    Map<String, String> parameters = new HashMap<>();
                    parameters.put("ch", "" + index);
                    AdBeacon beacon = controller.createAdEvent(AdRequestType.QUESTIONNAIRE, position);
                    beacon.extras = parameters;
                    controller.beaconSender.enqueueAdBeacon(beacon);
                }
            }

            @Override
            public void onClose() {
                controller.closeAd(viewContext.moviePlayer.getCurrentSecond());
            }

            @Override
            public void onClick() {
                controller.handleClick(viewContext.moviePlayer.getCurrentSecond());
            }

            @Override
            public void onReplay() {
                controller.replayAd(viewContext.moviePlayer.getCurrentSecond());
            }

            @Override
            public void onFailure(Throwable t) {
                controller.onCommand(
                        new DetailedError(
                                AdErrorCode.HTML_CONTENT_ERROR,
                                null,
                                t),
                        viewContext.moviePlayer.getCurrentSecond());
            }
        });
    }

    @Override
    public void clear() {
        AdViewUtils.removeFromParent(webView);
        AdViewUtils.removeFromParent(topRightView);
        AdViewUtils.removeFromParent(topLeftView);
        AdViewUtils.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getContainer() {
        return this.bottomRightView;
    }

    // nothing to show until hide() has created the web view
    @Override
    public void show() {
        if (this.webView == null) {
            return;
        }
        // Integer math, multiplied first: a creative 600 wide, margins 1080 wide and a movie 1280
        // wide give 600*1080/1280 = 506.
        int webViewWidth = adConfig.width * layoutInfo.margins.width / adParams.creative.movieSize.width;
        int webViewHeight = adConfig.height * layoutInfo.margins.height / adParams.creative.movieSize.height;
        FrameLayout.LayoutParams webViewLayout = new FrameLayout.LayoutParams(
                webViewWidth, webViewHeight);
        webViewLayout.gravity = Gravity.CENTER;
        webView.setVisibility(View.VISIBLE);

        // behavior may be null; then only the top-right icon can appear, with a default size.
        final Ad.AdConfig.AdBehavior behavior = layoutInfo.getAssetForFormat(adParams.format, controller.getCreativeInfo());
        boolean isPortraitAd = (
                adParams.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                adParams.creative.movieSize.width <= adParams.creative.movieSize.height);
        topRightView = IconResources.createTopRightIcon(context, viewContext, controller);
        topLeftView = IconResources.createTopLeftIcon(context, viewContext, controller);
        bottomRightView = IconResources.createBottomRightIcon(context, controller);
        // True for both interstitial formats, so for them the top-right icon is added whatever its
        // policy says.
        boolean showRight = (adParams.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE || adParams.format == FiveAdFormat.INTERSTITIAL_PORTRAIT);
        boolean showRightAlways = false;
        if (behavior != null) {
            showRightAlways = (behavior.topRightPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || behavior.topRightPolicy == Ad.AdConfig.ShowPolicy.AFTER_VIEW_THROUGH);
        }
        boolean showLeftAlways = false;
        if (behavior != null) {
            showLeftAlways = (behavior.topLeftPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || behavior.topLeftPolicy == Ad.AdConfig.ShowPolicy.AFTER_VIEW_THROUGH);
        }
        boolean showBottomRight = false;
        if (behavior != null) {
            showBottomRight = (behavior.bottomRightPolicy == Ad.AdConfig.ShowPolicy.ALL_TIME || behavior.bottomRightPolicy == Ad.AdConfig.ShowPolicy.AFTER_VIEW_THROUGH);
        }

        if (showRight || showRightAlways) {
            double edgeWidth = layoutInfo.containerSize.width;
            double dy = 0;

            double dx;
            if (behavior != null) {
                dx = edgeWidth * behavior.topRightSize;
            } else {
                // Default width fraction used when there is no behavior.
                dx = edgeWidth * 0.09375;
            }

            // For a portrait movie in the portrait format, icons sit inside the web view and are
            // placed against its size; otherwise they go on parentLayout against the container
            // size.
            if (isPortraitAd) {
                webView.addView(topRightView, IconResources.createCornerParams(
                       Ad.AdConfig.AdCorner.TOP_RIGHT, (int) dx, (int) dy, webViewWidth, webViewHeight));
            } else {
                parentLayout.addView(topRightView, IconResources.createCornerParams(
                        Ad.AdConfig.AdCorner.TOP_RIGHT, (int) (dx), (int) (dy),
                        layoutInfo.containerSize.width, layoutInfo.containerSize.height));
            }
        }

        // showLeftAlways is only true when behavior is non-null, so behavior.topLeftSize is
        // reached only then.
        if (showLeftAlways) {
            double edgeWidth = layoutInfo.containerSize.width;
            double dx = edgeWidth * behavior.topLeftSize;
            double dy = 0;

            if (isPortraitAd) {
                webView.addView(topLeftView, IconResources.createCornerParams(
                        Ad.AdConfig.AdCorner.TOP_LEFT, (int) dx, (int) dy, webViewWidth, webViewHeight));
            } else {
                parentLayout.addView(topLeftView, IconResources.createCornerParams(
                        Ad.AdConfig.AdCorner.TOP_LEFT, (int) dx, (int) dy,
                        layoutInfo.containerSize.width, layoutInfo.containerSize.height));
            }
        }

        if (showBottomRight) {
            double edgeWidth = layoutInfo.containerSize.width;
            double dx = edgeWidth * behavior.bottomRightSize;
            double dy = 0;

            if (isPortraitAd) {
                webView.addView(bottomRightView, IconResources.createCornerParams(
                        Ad.AdConfig.AdCorner.BOTTOM_RIGHT, (int) dx, (int) dy, webViewWidth, webViewHeight));
            } else {
                // Outside the portrait case, the bottom-right icon is placed against the content
                // bounds plus margins rather than the container size.
                parentLayout.addView(bottomRightView, IconResources.createCornerParams(
                        Ad.AdConfig.AdCorner.BOTTOM_RIGHT, (int) (dx), (int) (dy),
                        layoutInfo.bounds.left + layoutInfo.margins.width, layoutInfo.bounds.top + layoutInfo.margins.height));
            }
        }

        // The web view is added after the icons, then fades in over 300 ms.
        contentLayout.addView(webView, webViewLayout);
        webView.startAnimation(IconResources.fadeInAnimation(300L));
    }
}
