package ad;

import ad.cache.ActiveCreative;
import android.content.Intent;
import android.net.Uri;
import model.Ad;
import model.AdNavigationType;
import player.tracking.AdBeacon;
import webview.WebViewUtil;

/**
 * Runs one click-through. It builds the click URL from the request, then either hands it to the
 * controller (host handles clicks) or opens it on the main thread according to the creative's
 * navigation type.
 */
public class ClickThroughOpener extends RepeatingTask
{
    public final AdController host;
    public final AdBeacon request;
    public final String url;
    public final AdEventDispatcher loader;
    public final ActiveCreative slot;
    public final boolean notifyOnDone;

    public ClickThroughOpener(AdController host, AdBeacon request, String url, AdEventDispatcher loader, ActiveCreative slot, boolean notifyOnDone)
    {
        this.host = host;
        this.request = request;
        this.url = url;
        this.loader = loader;
        this.slot = slot;
        this.notifyOnDone = notifyOnDone;
    }

    @Override
    public void execute()
    {
        // Cleared on every click. Only the BEACON branch and REDIRECT_TO_APP with an app URL set
        // it back to true.
        request.loaded = false;

        RequestBuilderProvider builder = AdController.getRequestBuilderOf(host);
        // This cast requires the builder to be an AdUrlBuilder; any other implementation
        // throws ClassCastException.
        String url = ((AdUrlBuilder) builder).beaconUrl(request);
        final Uri uri = Uri.parse(url);
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets the view intent be started from a non-Activity context, which the fallback
        // paths below may use.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (AdController.hostHandlesClicksOf(host)) {
            AdController.dispatchIntentOf(host, this.url, viewIntent, loader);
        } else {
            // Inside this task, `url` is the built click URL, which shadows the field. The
            // host path above passes the field this.url instead.
            RepeatingTask runnable = new RepeatingTask(){

                @Override
                public void execute()
                {
                    // Navigation types other than these four open nothing, but they still reach
                    // the click notification at the end.
                    Ad ad = slot.creative;
                    if (ad.navigationType == AdNavigationType.REDIRECT_IN_BROWSER) {
                        AdController.startActivity(host, viewIntent);
                    } else if (ad.navigationType == AdNavigationType.REDIRECT_IN_WEBVIEW) {
                        if (WebViewUtil.isActivity(AdController.getContextOf(host))) {
                            WebViewUtil.openInWebView(AdController.getContextOf(host), url);
                        } else {
                            host.logDelegate.logWarning(AdController.TAG, "FIVE SDK requires Activity for redirecting in WebView. Initialize FiveAdInstance with Activity rather than Application Context.");
                            AdController.startActivity(host, viewIntent);
                        }
                    } else if (ad.navigationType == AdNavigationType.BEACON) {
                        request.loaded = true;
                        AdController.enqueueAdBeaconOf(host, request);
                    } else if (ad.navigationType == AdNavigationType.REDIRECT_TO_APP) {
                        String appUrl = ad.appUrl;
                        if (appUrl != null) {
                            request.loaded = true;
                            AdController.enqueueAdBeaconOf(host, request);
                            try {
                                // Adding BROWSABLE and clearing component, selector and URI-grant
                                // flags makes the app URL resolve only as a browsable link. It
                                // cannot target a named component or carry URI permission grants.
                                Intent intent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                intent.setComponent(null);
                                intent.setSelector(null);
                                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                AdController.getContextOf(host).startActivity(intent);
                            } catch (Throwable e) {
                                // Any failure here falls back to the plain view intent for the
                                // click URL. That includes a bad intent URI and no matching
                                // activity.
                                AdController.startActivity(host, viewIntent);
                            }
                        } else {
                            AdController.startActivity(host, viewIntent);
                        }
                    }

                    // The click is reported only when notifyOnDone is set. The host branch
                    // never reports it from here.
                    if (loader != null && notifyOnDone) {
                        loader.dispatchClick();
                    }
                }
            };
            AdController.getMainHandlerOf(host).post(runnable);
        }
    }

}
