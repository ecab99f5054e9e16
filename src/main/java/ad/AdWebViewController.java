/*
 * Connects a WebView-hosted ad page to the SDK. An interceptor answers the page's special requests
 * with ad data, cached media files, beacons and redirects, and a main-thread task tells the page
 * whenever the web view becomes or stops being viewable. createInterceptor sets up the web view,
 * builds one shared AdRequestInterceptor on first use, and ties visibility polling to window
 * attachment. A request whose URL carries the marker path holds a URL-encoded JSON message; it is
 * decoded, routed by its message type, and answered with JSON, an empty body or a file stream.
 */
package ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.WebViewRequestInterceptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.Encodings;
import model.Ad;
import model.AdFieldValue;
import model.AdNavigationType;
import event.AdRequestType;
import resource.ResourceFile;
import resource.CacheManager;
import player.tracking.AdBeacon;
import player.tracking.ScreenMode;
import http.HttpClient;
import http.HttpResponse;
import util.Result;
import app.exception.UnknownErrorCodeException;

public class AdWebViewController {

    public final Context context;
    public final CacheManager resourceStore;
    public final AdCacheManager sessionState;
    public final AdLoader adLoader;
    public final AdRequestController eventReporter;
    public final RequestBuilderProvider requestBuilder;
    public final HttpClient httpClient;

    /**
     * Built on the first createInterceptor call and reused for every later web view, so all of
     * them share the same pendingAds map and collaborators.
     */
    public WebViewRequestInterceptor interceptor;
    /**
     * Maps an instance id to an ad that was handed to the page. handleLoadAd adds entries, event
     * and media messages look them up, and only the release message removes one. It is concurrent
     * because WebView calls shouldInterceptRequest on its own request threads rather than the UI
     * thread.
     */
    public final Map<String, Ad> pendingAds;
    public final Handler mainHandler;

    /**
     * Only stores the collaborators and creates a fresh pendingAds map and main handler; the
     * interceptor and any polling start later in createInterceptor.
     */
    public AdWebViewController(CacheManager resourceStore, Context context, AdCacheManager sessionState,
                               AdLoader adLoader, AdRequestController eventReporter, RequestBuilderProvider requestBuilder, HttpClient httpClient)
    {
        this.interceptor = null;
        this.pendingAds = new ConcurrentHashMap<>();
        this.context = context;
        this.resourceStore = resourceStore;
        this.sessionState = sessionState;
        this.adLoader = adLoader;
        this.eventReporter = eventReporter;
        this.requestBuilder = requestBuilder;
        this.httpClient = httpClient;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holds the controller's collaborators and the same pendingAds map by reference, so an
     * instance id issued while serving one web view is still found when another web view's request
     * arrives.
     */
    private static class AdRequestInterceptor implements WebViewRequestInterceptor
    {
        public final Context context;
        public final CacheManager resourceStore;
        public final AdCacheManager sessionState;
        public final AdLoader adLoader;
        public final AdRequestController eventReporter;
        public final RequestBuilderProvider requestBuilder;
        public final HttpClient httpClient;
        public final Map<String, Ad> pendingAds;

        public AdRequestInterceptor(Context context, CacheManager resourceStore, AdCacheManager sessionState, AdLoader adLoader,
                             AdRequestController eventReporter, RequestBuilderProvider requestBuilder, HttpClient httpClient, Map<String, Ad> pendingAds) {
            this.context = context;
            this.resourceStore = resourceStore;
            this.sessionState = sessionState;
            this.adLoader = adLoader;
            this.eventReporter = eventReporter;
            this.requestBuilder = requestBuilder;
            this.httpClient = httpClient;
            this.pendingAds = pendingAds;
            SdkRegistry sdkRegistry = SdkRegistry.getInstance();
            DeviceFacts deviceFacts = sdkRegistry.sdk.deviceFacts;
        }

        /**
         * A zero-length text body, used as a plain acknowledgement when the page needs no data
         * back.
         */
        public final WebResourceResponse emptyResponse() {
            return new WebResourceResponse("text/plain", "UTF-8",  new ByteArrayInputStream(new byte[0]));
        }

        /**
         * The body is a one-field JSON object whose errorCode holds the integer that
         * AdErrorCode.toErrorCode maps the enum to, encoded as UTF-8. This lets the page read
         * failures from the same response channel as successes.
         */
        public final WebResourceResponse errorResponse(AdErrorCode code) {
            Map<String, Integer> errorResponseMap = new HashMap<String, Integer>();
            errorResponseMap.put("errorCode", AdErrorCode.toErrorCode(code).toInt());
            JSONObject errorObj = new JSONObject(errorResponseMap);
            return new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream(errorObj.toString().getBytes(Encodings.utf8Charset)));
        }

        /**
         * Needs an integer af (format) and a string sl (slot id). If either is missing or has the
         * wrong type, an invalid-request error is returned before any ad selection happens.
         */
        public final WebResourceResponse handleLoadAd(JSONObject req) {
            FiveAdFormat adFormat;
            try {
                adFormat = FiveAdFormat.get(req.getInt("af"));
            }
            catch (Throwable e) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            String slotId;
            try {
                slotId = req.getString("sl");
            }
            catch (Throwable e)
            {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            AdRequest adRequest = createAdRequest(req, slotId, adFormat);
            // The request is first prepared by the loader's cache manager, then the weighted
            // selector picks an ad at the current wall-clock time. On failure an error beacon is
            // queued and the failure's own code is returned to the page.
            Result result = adLoader.weightedSelector.selectAd(adLoader.cacheManager.prepareRequest(adRequest), System.currentTimeMillis());
            if (!result.success) {
                eventReporter.enqueueErrorBeacon(adRequest, result.error, null, null,0);
                return errorResponse(result.error.code);
            }
            Ad ad = (Ad) result.value;
            // The instance id is the ad's idPrefix followed by a random UUID, so loading the same
            // ad twice gives two independent entries. The entry is stored before the response is
            // built, because the resource URLs built below embed this id.
            String iid = ad.idPrefix + UUID.randomUUID().toString();
            pendingAds.put(iid, ad);
            try {
                // The response has the form {iid, ad: ad.json parsed as an object, rs: one entry
                // per field value}. Any throwable while building it, including ad.json not
                // parsing, is answered with an invalid-response error.
                JSONObject adRes = new JSONObject();
                adRes.put("iid", iid);
                adRes.put("ad", new JSONObject(ad.json));
                JSONArray resources = new JSONArray();
                for (AdFieldValue res : ad.fieldValues) {
                    resources.put(buildResourceEntry(iid, res));
                }
                adRes.put("rs", resources);
                byte[] body = adRes.toString().getBytes(Encodings.utf8Charset);
                ByteArrayInputStream bodyStream = new ByteArrayInputStream(body);
                return new WebResourceResponse("application/json", "UTF-8", bodyStream);
            }
            catch (Throwable e)
            {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_RESPONSE);
            }
        }

        /**
         * A missing or non-string ldr is not an error. The request is then built through
         * AdRequest.create with an empty loader id instead of the constructor, so event and load
         * handling continue either way.
         */
        public final AdRequest createAdRequest(JSONObject obj, String slotId, FiveAdFormat adFormat) {
            AdRequest adRequest;
            try {
                String loaderId = obj.getString("ldr");
                adRequest = new AdRequest(loaderId, slotId, adFormat, false);
            }
            catch (JSONException e) {
                adRequest = AdRequest.create("", slotId, adFormat, false);
            }
            return adRequest;
        }

        /**
         * Builds {key: resource url, s: {src: intercepted URL}, r: {src: original url}}. The
         * intercepted URL carries a media-resource message (request type SDK_SPECIFIED,
         * shared-resource stream, iid, local path) as URL-encoded JSON after the marker path. When
         * the page loads that URL, the request comes back through shouldInterceptRequest to
         * handleMediaResource.
         */
        public final JSONObject buildResourceEntry(String iid, AdFieldValue p) throws JSONException {
            JSONObject obj = new JSONObject();
            ResourceFile event = resourceStore.getFile(p);
            obj.put("key", p.url);
            JSONObject src = new JSONObject();
            JSONObject ad = new JSONObject();
            ad.put("_", ServerRequestType.SDK_SPECIFIED.value);
            ad.put("__", StreamType.STREAM_SHARED_RESOURCE.value);
            ad.put("iid", iid);
            // lp is the cached file's local path. handleMediaResource later serves a path only if
            // it still equals the local path of one of this ad's cached files.
            ad.put("lp", event.getLocalPath());
            String encodedJsonAd;
            try
            {
                // A URLEncoder failure is rethrown unchecked, and handleLoadAd's catch turns it
                // into an invalid-response error for the whole load.
                encodedJsonAd = "/_/_fivewv_/_" + URLEncoder.encode(ad.toString(),"UTF-8");
            }
            catch (Throwable e) {
                throw new RuntimeException(e);
            }
            src.put("src", encodedJsonAd);
            obj.put("s", src);
            JSONObject r = new JSONObject();
            r.put("src", p.url);
            obj.put("r", r);
            return obj;
        }

        /**
         * Builds a REDIRECT beacon for the ad from the event's timestamp, view-through flag and
         * playback method. AdUrlBuilder.beaconUrl turns that beacon into the URL that the VIEW
         * intent opens. It runs on the thread that handleAdEvent starts and posts the navigation
         * step to the main looper.
         */
        public final void openRedirect(final Ad ad, final FiveAdFormat format, final AdRequest adRequest, final String slotId, final long timestamp, final boolean viewThrough, final int playbackMethod) {
            ActiveCreative activeCreative = new ActiveCreative(ad, format);
            activeCreative.setTimestamp(timestamp);
            final AdBeacon config = new AdBeacon(activeCreative, adRequest, AdRequestType.REDIRECT, ScreenMode.NORMAL, viewThrough, playbackMethod, -1.0);
            // Both flags start false. loaded is set true only on the BEACON and app-URL branches,
            // which queue the beacon themselves instead of opening its URL.
            config.ready = false;
            config.loaded = false;
            AdUrlBuilder adUrlBuilder = (AdUrlBuilder) requestBuilder;
            String clickUrl = adUrlBuilder.beaconUrl(config);
            final Uri clickUri = Uri.parse(clickUrl);
            final Intent intent = new Intent("android.intent.action.VIEW", clickUri);
            // Required for starting an activity from a context that is not itself an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            new Handler(Looper.getMainLooper()).post(new RepeatingTask() {
                @Override
                public void execute() {
                    // Outcome by navigation type. REDIRECT_IN_BROWSER opens the beacon URL. BEACON
                    // only queues the beacon. REDIRECT_IN_WEBVIEW and any other type do nothing.
                    // REDIRECT_TO_APP queues the beacon and starts the app intent, and falls
                    // through to the beacon URL when appUrl is null or the app intent cannot be
                    // parsed or started.
                    AdNavigationType navigationType = ad.navigationType;
                    if (navigationType != AdNavigationType.REDIRECT_IN_BROWSER) {
                        if (navigationType == AdNavigationType.REDIRECT_IN_WEBVIEW) {
                            return;
                        }
                        if (navigationType == AdNavigationType.BEACON) {
                            config.loaded = true;
                            eventReporter.enqueueAdBeacon(config);
                            return;
                        } 
                        if (navigationType != AdNavigationType.REDIRECT_TO_APP) {
                            return;
                        }
                        String appUrl = ad.appUrl;
                        if (appUrl != null) {
                            config.loaded = true;
                            eventReporter.enqueueAdBeacon(config);
                            try
                            {
                                // The parsed intent is narrowed to a browsable implicit intent.
                                // Its explicit component and selector are cleared and its
                                // URI-grant flags are removed, so the ad's URL cannot target a
                                // named component or pass URI permissions along.
                                Intent appIntent = Intent.parseUri(appUrl, Intent.URI_INTENT_SCHEME);
                                appIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                                appIntent.setComponent(null);
                                appIntent.setSelector(null);
                                appIntent.setFlags(appIntent.getFlags()
                                        & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                                context.startActivity(appIntent);
                                return;
                            }
                            catch (Throwable e) {
                                // fall back to opening the click URL
                            }
                        }
                    }
                    context.startActivity(intent);
                }
            });
        }

        /**
         * Returns a fixed byte array labelled image/png; this is the answer to the pixel message
         * type.
         */
        public final WebResourceResponse pixelResponse() {
            byte[] pixel = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0,
                    0, 0, 1, 0, 0, 0, 1, 8, 4, 0, 0, 0, -75, 28, 12, 2, 0, 0, 0, 11, 73,
                    68, 65, 84, 120, -100, 99, -6, -49, 0, 0, 2, 7, 1, 2, -102, 28, 49, 113,
                    0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
            return new WebResourceResponse("image/png", "binary", new ByteArrayInputStream(pixel));
        }

        /**
         * Needs t, sl, af, iid, v, its and pt, each of the expected JSON type. A missing or
         * mistyped field, or an iid that is not (or no longer) in pendingAds, gives an
         * invalid-request error before any beacon is built.
         */
        public final WebResourceResponse handleAdEvent(JSONObject obj) {
            AdRequestType eventType;
            try
            {
                eventType = AdRequestType.fromValue(obj.getInt("t"));
            }
            catch (Throwable e) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final String slotId;
            try {
                slotId = obj.getString("sl");
            }
            catch (Throwable e) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final FiveAdFormat format;
            try {
                format = FiveAdFormat.get(obj.getInt("af"));
            }
            catch (Throwable e) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final AdRequest adRequest = createAdRequest(obj, slotId, format);
            String iid;
            try {
                iid = obj.getString("iid");
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final boolean viewThrough;
            try {
                // Only the value 1 means view-through; for example 0 or 2 both give false.
                viewThrough = 1 == obj.getInt("v");
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final long timestamp;
            try {
                timestamp = obj.getLong("its");
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            final int playbackMethod;
            try {
                playbackMethod = obj.getInt("pt");
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            final Ad ad = pendingAds.get(iid);
            if (ad == null)
            {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            // A redirect runs on a new thread, which builds the beacon URL there and then posts
            // the navigation to the main thread. The page gets its empty response at once, without
            // waiting for the redirect.
            if (eventType == AdRequestType.REDIRECT)
            {
                new Thread(new RepeatingTask() {
                    @Override
                    public void execute()
                    {
                        openRedirect(ad, format, adRequest, slotId, timestamp, viewThrough, playbackMethod);
                    }
                }).start();
            }
            else
            {
                ActiveCreative activeCreative = new ActiveCreative(ad, format);
                activeCreative.setTimestamp(timestamp);
                final AdBeacon config = new AdBeacon(activeCreative, adRequest, eventType, ScreenMode.NORMAL, viewThrough, playbackMethod, -1.0);
                eventReporter.enqueueAdBeacon(config);
                // For IMPRESSION, VIMP and VIEW_THROUGH events, the reporter's requestAds is also
                // called once the beacon has been queued.
                if (eventType == AdRequestType.IMPRESSION || eventType == AdRequestType.VIMP || eventType == AdRequestType.VIEW_THROUGH)
                    eventReporter.requestAds();
            }
            // The page always gets the same empty acknowledgement here; it is never told whether
            // the beacon or redirect succeeded.
            return emptyResponse();
        }

        /**
         * Ignores the message fields and answers {adRequest: ad-request URL built from an empty
         * list, webViewMediaIds: array}. The array is empty when there is no config or no media-id
         * list.
         */
        public final WebResourceResponse handleAdRequest(JSONObject obj)
        {
            Map<String, Object> adRequestMap = new HashMap<String, Object>();
            AdUrlBuilder adUrlBuilder = (AdUrlBuilder) requestBuilder;
            String adRequestUrl = adUrlBuilder.requestAdsUrl(new ArrayList<>());
            adRequestMap.put("adRequest", adRequestUrl);
            JSONArray mediaIdsArray;
            if (sessionState.config != null && sessionState.config.webViewMediaIds != null) {
                mediaIdsArray = new JSONArray(sessionState.config.webViewMediaIds);
            }
            else {
                mediaIdsArray = new JSONArray();
            }
            adRequestMap.put("webViewMediaIds", mediaIdsArray);
            JSONObject responseObj = new JSONObject(adRequestMap);
            return new WebResourceResponse("application/json", "UTF-8",  new ByteArrayInputStream(responseObj.toString().getBytes(Encodings.utf8Charset)));
        }

        /**
         * Finds the StreamType whose value equals the __ field. When none matches, the thrown
         * UnknownErrorCodeException is caught and answered as an invalid-request error.
         */
        public final WebResourceResponse handleMediaResource(JSONObject obj)
        {
            int streamValue;
            try {
                streamValue = obj.getInt("__");
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            StreamType streamType;
            try {
                streamType = null;
                for (StreamType t : StreamType.values()) {
                    if (t.value == streamValue) {
                        streamType = t;
                        break;
                    }
                }
                if (streamType == null) {
                    throw new UnknownErrorCodeException(AdErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_SPECIFIED_MESSAGE_TYPE, streamValue);
                }
            }
            catch (Throwable error) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            // only the first two stream types are served from local files
            switch (streamType.ordinal()) {
                // These cases are ordinal positions, so reordering the StreamType constants
                // changes which types are served from files. Any other type gets an empty
                // response, not an error.
                case 0:
                case 1:
                    break;
                default:
                    return emptyResponse();
            }
            String iid;
            String localPath;
            try
            {
                iid = obj.getString("iid");
                localPath = obj.getString("lp");
            }
            catch (Throwable error)
            {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }
            // A file is served only for a live instance: iid must still be in pendingAds, and lp
            // must equal the local path of one of that ad's cached files. Otherwise the answer is
            // an invalid-request error.
            Ad ad = pendingAds.get(iid);
            if (ad == null)
            {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            if (localPath == null) {
                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
            }

            List<ResourceFile> events = resourceStore.getFiles(ad);
            for (ResourceFile event : events)
            {
                if (localPath.equals(event.getLocalPath()))
                {
                    try
                    {
                        // The MIME type comes from the path's extension through MimeTypeMap, and
                        // an unknown extension gives null. The open file stream is handed to
                        // WebView to read. Failing to open the file gives a storage error instead
                        // of an invalid-request error.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(localPath);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        return new WebResourceResponse(mimeType, "binary", new FileInputStream(new File(localPath)));
                    }
                    catch (Throwable e)
                    {
                        return errorResponse(AdErrorCode.STORAGE_ERROR);
                    }
                }
            }

            return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
        }

        /**
         * Takes the request's URL as a string and hands it to the string overload. Any throwable
         * is logged and null is returned, which makes WebView load the request itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            try
            {
                String url = request.getUrl().toString();
                return shouldInterceptRequest(webView, url);
            }
            catch (Throwable error)
            {
                ErrorReporter.logException(error);
            }
            return null;
        }

        /**
         * Three outcomes. The ad-script URL is replaced by a script fetched from the ad endpoint.
         * URLs containing the marker path are answered with SDK message handling. Every other URL
         * returns null and loads normally.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, String url)
        {
            String decodedUrlParams = null;
            JSONObject reqObj = null;
            ServerRequestType reqType = null;
            if (url.contains("//cdn.adserver.example/adscript.js"))
            {
                // Fetches the path adscriptwv.js under the configured endpoint and blocks this
                // request thread until the response arrives. If there is no byte body, the text is
                // used as UTF-8; if there is neither, an empty script is served.
                HttpResponse res = httpClient.request(((AdUrlBuilder) requestBuilder).endpoint.newUriBuilder().appendEncodedPath("adscriptwv.js").toString(), "GET", null);
                byte[] body = res.body;
                if (body == null)
                {
                    if (res.text != null) {
                        body = res.text.getBytes(Encodings.utf8Charset);
                    }
                    else {
                        body = new byte[0];
                    }
                }
                ByteArrayInputStream bodyStream = new ByteArrayInputStream(body);
                return new WebResourceResponse("text/javascript", "UTF-8", bodyStream);
            }
            else if (url.contains("_/_fivewv_/_"))
            {
                // the SDK message is URL-encoded JSON following the last path separator
                String encodedJson = url.substring(url.lastIndexOf('/') + 2);
                // Example: in a path ending /_/_..._/_%7B...%7D, the last slash is the one just
                // before _%7B, so skipping two characters leaves only %7B...%7D. URLEncoder turns
                // any slash inside the JSON into %2F, so the encoded part itself contains no
                // slash.
                try {
                    decodedUrlParams = URLDecoder.decode(encodedJson, "UTF-8");
                }
                catch (Throwable error)
                {
                    return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                }

                try {
                    reqObj = new JSONObject(decodedUrlParams);
                }
                catch (Throwable error)
                {
                    return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                }
                try
                {
                    // The _ field selects the message type by its value, but the switch below
                    // dispatches on the enum's ordinal, so reordering the ServerRequestType
                    // constants changes which handler each message reaches.
                    int reqTypeValue = reqObj.getInt("_");
                    reqType = null;
                    for (ServerRequestType type : ServerRequestType.values()) {
                        if (type.value == reqTypeValue) {
                            reqType = type;
                            break;
                        }
                    }
                    if (reqType == null) {
                        throw new UnknownErrorCodeException(AdErrorCode.ENUM_UNKNOWN_WEB_VIEW_SDK_MESSAGE_TYPE, reqTypeValue);
                    }
                    switch (reqType.ordinal())
                    {
                        case 0:
                            return handleAdRequest(reqObj);
                        case 1:
                        case 4:
                            return emptyResponse();
                        case 2:
                            return handleLoadAd(reqObj);
                        case 3:
                            return handleAdEvent(reqObj);
                        case 5:
                            return pixelResponse();
                        case 6:
                            return handleMediaResource(reqObj);
                        // Releases an instance. Once its iid is removed, later event and media
                        // messages quoting it fail with invalid-request.
                        case 7:
                            String iid;
                            try {
                                iid = reqObj.getString("iid");
                                pendingAds.remove(iid);
                                return emptyResponse();
                            }
                            catch (Throwable error) {
                                return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                            }
                        default:
                            return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                    }
                }
                catch (Throwable error) {
                    // Any throwable from the lookup or a handler, including a missing _ field,
                    // becomes an invalid-request error instead of propagating to WebView.
                    return errorResponse(AdErrorCode.WEBVIEW_INVALID_REQUEST);
                }
            }
            return null;
        }
    }

    /**
     * Returns null for a null web view. It enables JavaScript and media playback without a user
     * gesture, and starts visibility polling in every case. With setWebViewClient it installs an
     * InterceptingWebViewClient and returns null; otherwise it leaves the client alone and returns
     * the interceptor for the caller to wire in.
     */
    public WebViewRequestInterceptor createInterceptor(final WebView webView, boolean setWebViewClient)
    {
        if (webView == null)
        {
            return null;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        if (interceptor == null) {
            interceptor = new AdRequestInterceptor(context, resourceStore, sessionState, adLoader, eventReporter, requestBuilder, httpClient, pendingAds);
        }
        final WebViewRequestInterceptor localInterceptor = interceptor;

        // polls the web view's visibility and reports changes to the page script while the web view
        // is attached to a window
        final RepeatingTask visibilityTask = new RepeatingTask() {
            // The last viewability state sent to the page. A script call is made only when the
            // combined result changes, so polling in a steady state runs no JavaScript.
            private boolean viewable = false;

            @Override
            public void execute()
            {
                Context context = webView.getContext();
                // Viewable only if both tests pass: AdViewUtils.isViewVisible here, and the area
                // test below, which is computed only when the parent is a ViewGroup.
                boolean isViewable1 = context != null && AdViewUtils.isViewVisible(context, webView);
                boolean isViewable2 = false;
                ViewParent webViewParent = webView.getParent();
                if (webViewParent != null && webViewParent instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) webViewParent;
                    // The threshold is half the parent's area, and the visible rectangle must be
                    // strictly larger. Example: a 1080x600 parent gives 324000. A visible 1080x300
                    // rect is exactly 324000 and fails, while 1080x301 passes. A rectangle with
                    // any negative edge counts as zero area.
                    int area = vg.getWidth() * vg.getHeight() / 2;
                    Rect visibleRect = new Rect();
                    int visibleArea = 0;
                    if (webView.getGlobalVisibleRect(visibleRect) && visibleRect.left >= 0 && visibleRect.right >= 0
                            && visibleRect.top >= 0 && visibleRect.bottom >= 0) {
                        visibleArea = (visibleRect.bottom - visibleRect.top) * (visibleRect.right - visibleRect.left);
                    }
                    isViewable2 = visibleArea > area;
                }
                boolean bothViewable = isViewable1 && isViewable2;
                if (bothViewable && !viewable) {
                    webView.loadUrl("javascript:window.five__document_viewable = true;");
                }
                else if (!bothViewable && viewable) {
                    webView.loadUrl("javascript:window.five__document_viewable = false;");
                }

                viewable = bothViewable;
                // Reposts itself every 200 ms on the controller's main handler. In this code only
                // the detach listener's removeCallbacks stops the loop.
                AdWebViewController.getHandler(AdWebViewController.this).postDelayed(this, 200);
            }

        };
        // Attaching starts polling and detaching cancels it. The direct post below covers a web
        // view that was already attached before this listener was added.
        webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                mainHandler.post(visibilityTask);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                mainHandler.removeCallbacks(visibilityTask);
            }
        });
        if (webView.isAttachedToWindow()) {
            mainHandler.post(visibilityTask);
        }
        if (setWebViewClient)
        {
            webView.setWebViewClient(new InterceptingWebViewClient(AdWebViewController.this, localInterceptor));
        }
        else
        {
            return localInterceptor;
        }
        return null;
    }

    /**
     * Static accessor that the anonymous visibility task uses to reach the enclosing controller's
     * main handler.
     */
    public static Handler getHandler(AdWebViewController controller) {
        return controller.mainHandler;
    }

}
