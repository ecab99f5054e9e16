/*
 * Handles an ad click in two stages. On the calling thread it clears adState.loaded, builds the
 * beacon URL from it and wraps that URL in a browser intent. It then either passes the intent to
 * adContext.dispatchIntent, or posts a task to the main handler that acts on the creative's
 * navigationType. The posted task uses the adState, intent and url captured here, and notifies the
 * listener after navigating.
 */
package ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import webview.WebViewUtil;
import ad.cache.ActiveCreative;
import model.Ad;
import model.AdNavigationType;
import player.tracking.AdBeacon;

/**
 * Handles an ad click. It builds the tracking URL, then hands the intent to the listener when
 * the host handles clicks or navigates according to the creative's navigationType.
 */
public class ClickThroughTask extends RepeatingTask {
    public final AdPlayer adContext;
    public final AdBeacon adState;
    public final String clickUrl;
    public final AdEventDispatcher listener;
    public final ActiveCreative adSettings;
    public final boolean notifyListener;

    public ClickThroughTask(AdPlayer adContext, AdBeacon adState, String clickUrl,
                    AdEventDispatcher listener, ActiveCreative adSettings, boolean notifyListener) {
        this.adContext = adContext;
        this.adState = adState;
        this.clickUrl = clickUrl;
        this.listener = listener;
        this.adSettings = adSettings;
        this.notifyListener = notifyListener;
    }

    @Override
    public void execute() {
        // Cleared before beaconUrl reads adState; only the BEACON and REDIRECT_TO_APP branches set
        // it back to true before enqueueing the beacon.
        adState.loaded = false;
        String url = ((AdUrlBuilder) adContext.requestBuilder).beaconUrl(adState);
        final Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, and the paths
        // below launch from adContext.context whatever kind it is.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // When the host handles clicks none of the navigation branches below run, and dispatchClick
        // is not called here.
        if (adContext.hostHandlesClicks) {
            adContext.dispatchIntent(clickUrl, intent, listener);
            return;
        }

        final Intent finalIntent = intent;
        RepeatingTask task = new RepeatingTask() {
            @Override
            public void execute() {
                Ad ad = adSettings.creative;
                // A navigationType matching none of these branches opens nothing, but the listener
                // below is still notified.
                if (ad.navigationType == AdNavigationType.REDIRECT_IN_BROWSER) {
                    adContext.context.startActivity(finalIntent);
                } else if (ad.navigationType == AdNavigationType.REDIRECT_IN_WEBVIEW) {
                    Context context = adContext.context;
                    // Opening in a WebView requires an Activity context; otherwise a warning is
                    // logged and the beacon URL opens through the browser intent instead.
                    if (WebViewUtil.isActivity(context)) {
                        WebViewUtil.openInWebView(adContext.context, url);
                    } else {
                        adContext.logDelegate.logWarning(AdPlayer.TAG,
                                "FIVE SDK requires Activity for redirecting in WebView. Initialize FiveAdInstance with Activity rather than Application Context.");
                        adContext.context.startActivity(finalIntent);
                    }
                } else if (ad.navigationType == AdNavigationType.BEACON) {
                    adState.loaded = true;
                    adContext.beaconSender.enqueueAdBeacon(adState);
                } else if (ad.navigationType == AdNavigationType.REDIRECT_TO_APP) {
                    if (ad.appUrl != null) {
                        adState.loaded = true;
                        adContext.beaconSender.enqueueAdBeacon(adState);
                        try {
                            // The app URL is parsed as an intent URI, then forced browsable and
                            // stripped of its explicit component, selector and URI permission
                            // grant flags, so it can only resolve like a link. Parse or launch
                            // failures fall back to the browser intent.
                            Intent intent = Intent.parseUri(ad.appUrl, Intent.URI_INTENT_SCHEME);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                            Context context = adContext.context;
                            context.startActivity(intent);
                        } catch (Throwable t) {
                            adContext.context.startActivity(finalIntent);
                        }
                    } else {
                        adContext.context.startActivity(finalIntent);
                    }
                }
                // Only the posted path reports clicks; callers passing notifyListener false get
                // navigation without dispatchClick.
                if (listener != null && notifyListener) {
                    listener.dispatchClick();
                }
            }
        };

        // Navigation runs on the main looper after execute has returned.
        adContext.mainHandler.post(task);
    }
}
