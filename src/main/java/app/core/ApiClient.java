/*
 * Builds HTTP requests with OkHttp and sends them to configured servers, and offers helpers that
 * open links, web pages and the store. configure or configureWithMode stores a named ApiClient
 * with a base URL, an encoding and a client mode in a static registry, and getInstance looks it
 * up. An instance's request methods resolve relative URLs against its base, build a JSON or form
 * request, pick one of two shared OkHttp clients by mode and enqueue the call. Both clients are
 * built lazily, once, shared by every instance, and both add the app user agent through an
 * interceptor.
 */
package app.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.veldalix.monst.MaintenanceActivity;
import jp.veldalix.monst.WebViewActivity;

public class ApiClient
{
    public static final String TAG = "ApiClient";

    /**
     * Key of the instance that getInstance() returns; the application configures it at start.
     */
    public static final String DEFAULT_INSTANCE = "default";

    /**
     * JSON requests use this as the body type; the Content-Type header is also set explicitly on
     * each one.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    public static final MediaType FORM_MEDIA_TYPE = MediaType.get("application/x-www-form-urlencoded");

    /**
     * Built on first use by buildLongTimeoutClient and shared by every instance whose mode is 2.
     */
    private static OkHttpClient longTimeoutClient;
    private static OkHttpClient defaultClient;

    private static String apiKey;

    /**
     * Maps instance keys to ApiClient objects in insertion order; configureWithMode adds entries
     * and nothing here removes them.
     */
    private static LinkedHashMap instances = new LinkedHashMap<String, ApiClient>();

    private String instanceKey;
    private String baseUrl;
    private String encoding;
    private int clientMode;

    public ApiClient()
    {
        initClient();
    }

    /**
     * GET carries no body, and its URL gets an empty parameter map, so no query string is added.
     * POST, PUT, DELETE and PATCH send json as the body to the resolved URL. Any other verb yields
     * null.
     */
    private Request buildJsonRequest(String verb, String url, String json, Callback callback)
    {
        Request.Builder builder;
        Request request;

        builder = new Request.Builder();
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json);
        if ("GET".equals(verb))
        {
            request = builder
                    .url(resolveUrlWithParams(url, new HashMap()))
                    .header("Content-Type", "application/json")
                    .get()
                    .build();
        }
        else {
            String resolved = resolveUrl(url);
            if ("POST".equals(verb)) {
                request = builder
                        .url(resolved)
                        .header("Content-Type", "application/json")
                        .post(body)
                        .build();
            } else if ("PUT".equals(verb)) {
                request = builder
                        .url(resolved)
                        .header("Content-Type", "application/json")
                        .put(body)
                        .build();
            } else if ("DELETE".equals(verb)) {
                request = builder
                        .url(resolved)
                        .header("Content-Type", "application/json")
                        .delete(body)
                        .build();
            } else if ("PATCH".equals(verb)) {
                request = builder
                        .url(resolved)
                        .header("Content-Type", "application/json")
                        .patch(body)
                        .build();
            }
                else {
                    request = null;
                }
            }

        return request;
    }

    /**
     * GET puts params into the query string; the other verbs encode them as a form body instead,
     * in the map's key order.
     */
    private Request buildFormRequest(String verb, MediaType contentType, String url, Map params, Callback callback)
    {
        Request.Builder builder;
        Request request;

        builder = new Request.Builder();
        FormBody body;

        if ("GET".equals(verb))
        {
            request = builder
                    .url(resolveUrlWithParams(url, params))
                    .get()
                    .build();
        }
        else {
            String resolved = resolveUrl(url);
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null && params.size() > 0) {
                Iterator iterator = params.keySet().iterator();

                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    Object value = params.get(key);

                    // Null values are sent as empty fields rather than skipped.
                    if (value == null) {
                        value = "";
                    }

                    formBuilder.add(key.toString(), value.toString());
                }
            }

            body = formBuilder.build();
            if ("POST".equals(verb)) {
                request = builder
                        .url(resolved)
                        .header("CONTENT_TYPE", "application/x-www-form-urlencoded")
                        .post(body)
                        .build();
            } else if ("PUT".equals(verb)) {
                request = builder
                        .url(resolved)
                        .put(body)
                        .build();
            } else if ("DELETE".equals(verb)) {
                request = builder
                        .url(resolved)
                        .delete(body)
                        .build();
            } else if ("PATCH".equals(verb)) {
                request = builder
                        .url(resolved)
                        .patch(body)
                        .build();
            }
            else {
                request = null;
            }

        }

        return request;
    }

    private OkHttpClient selectClient(Callback callback)
    {
        // Mode 2 selects the long-timeout client; any other mode, including the default 1
        // from configure, selects the default client.
        if (clientMode == 2)
        {
            return buildLongTimeoutClient();
        }
        else
        {
            return buildDefaultClient();
        }
    }

    public static String userAgent()
    {
        // Combines a fixed app identifier and version with the device's Android release, so across
        // devices only the OS part varies.
        return String.format(
                "AndroidMonst/%s(%s; OS Version %s)",
                "jp.example.monst",
                "1.1.51",
                Build.VERSION.RELEASE
        );
    }

    public static String buildUrl(String url, Map params, String baseUrl, String encoding)
    {
        StringBuilder sb = new StringBuilder();
        // relative urls are resolved against the base url
        if (!url.startsWith("http") && !url.startsWith("https"))
        {
            // Strips every trailing slash so that exactly one slash joins base and path; for
            // example, base "api//" with url "users" gives "api/users".
            while (baseUrl.endsWith("/"))
            {
                baseUrl = baseUrl.substring(0, baseUrl.length()-1);
            }
            sb.append(baseUrl);
            if (!url.startsWith("/"))
            {
                sb.append("/");
            }
        }
        sb.append(url);
        if (params != null && params.size() > 0)
        {
            int existingQueryString = url.indexOf("?");
            // With no '?' in url, one is appended and the first pair follows it without '&'. For
            // example, params {a=1, b="x y"} turn "users" into "users?a=1&b=x+y" after the base.
            if (existingQueryString < 0)
            {
                sb.append("?");
                existingQueryString = sb.lastIndexOf("?");
            }
            boolean first = existingQueryString == sb.length() - 1;
            for (Object keyObj : params.keySet())
            {
                String key = keyObj.toString();
                Object valueObj = params.get(key);

                String value = "";
                if (valueObj != null)
                {
                    value = valueObj.toString();
                }

                try
                {
                    key = URLEncoder.encode(key, encoding);
                    value = URLEncoder.encode(value, encoding);
                }
                catch (UnsupportedEncodingException e)
                {
                    Log.e(TAG, e.getMessage(), e.getCause());
                }

                sb.append(first ? "" : "&").append(key + "=" + value);
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * Returns null for a key that was never configured.
     */
    public static ApiClient getInstance(String key)
    {
        return (ApiClient) instances.get(key);
    }

    public static ApiClient getInstance()
    {
        return getInstance(DEFAULT_INSTANCE);
    }

    /**
     * Returns true when the error was handled here: a 503 whose body has "maintenance": true
     * opens the maintenance screen. Any other error is left to the caller.
     */
    public static boolean handleError(Activity activity, Response response)
    {
        try
        {
            // Reading the body consumes it, so the caller cannot read the response body again
            // after this call. A non-JSON body throws JSONException, which is logged and reported
            // as not handled.
            if (response.code() == 503 && new JSONObject(response.body().string()).optBoolean("maintenance"))
            {
                MaintenanceActivity.show(activity);
                return true;
            }
        }
        catch (IOException | JSONException e)
        {
            Log.e(TAG, e.toString());
        }
        return false;
    }

    // whether the package is installed on this device
    public static boolean checkPackage(Context context, String packageName)
    {
        try
        {
            // getPackageInfo throws NameNotFoundException when the package is absent, and that
            // becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    // opens the url in another app; false when nothing handles it
    public static boolean tryOpenUrl(Activity activity, String url)
    {
        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            Log.e(TAG, e.toString());
            return false;
        }
    }

    public static void openUrl(Activity activity, String url)
    {
        // The success flag from tryOpenUrl is dropped, so a missing handler shows nothing beyond
        // the log entry.
        tryOpenUrl(activity, url);
    }

    public static void openStore(Activity activity, String packageName)
    {
        // Opens the store's details page for the package in whatever app handles that URL.
        openUrl(activity, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    // opens the url in the in-app web view screen
    public static void openPage(Context context, String title, String url)
    {
        // Passes the url and title as intent extras under those key names.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    public static void openWebPage(Activity activity, String title, String url)
    {
        openPage(activity, title, url);
    }

    public static void bindLink(View view, String url, int errorStringRes)
    {
        bindLinkWithCallback(view, url, errorStringRes, null);
    }

    public static void bindLink(View view, String url, String errorMessage)
    {
        // Unlike the resource overload, no callback runs after the link opens.
        view.setOnClickListener(v -> openLink(v.getContext(), url, errorMessage));
    }

    /**
     * A click opens the url in the in-app web view, or shows the error string when offline, then
     * runs the callback, if any.
     */
    public static void bindLinkWithCallback(View view, String url, int errorStringRes, View.OnClickListener callback)
    {
        view.setOnClickListener(v -> {
            // The error string is resolved from the clicked view's context at click time. The
            // callback runs whether or not the page opened.
            openLink(v.getContext(), url, v.getContext().getString(errorStringRes));
            if (callback != null)
            {
                callback.onClick(v);
            }
        });
    }

    private static void openLink(Context context, String url, String errorMessage)
    {
        // A null active network counts as offline, so the toast shows instead of the page; when
        // online, the page opens with an empty title.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected())
        {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            return;
        }
        openPage(context, "", url);
    }

    public static OkHttpClient buildLongTimeoutClient()
    {
        if (longTimeoutClient == null)
        {
            synchronized (ApiClient.class)
            {
                if (longTimeoutClient == null)
                {
                    // Connect and read time out after 3600 seconds and writes after 30. The
                    // synchronized block with a second null check keeps concurrent first callers
                    // from building two clients.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    longTimeoutClient = builder
                            .connectTimeout(3600L, TimeUnit.SECONDS)
                            .writeTimeout(30L, TimeUnit.SECONDS)
                            .readTimeout(3600L, TimeUnit.SECONDS)
                            .addInterceptor(new UserAgentInterceptor())
                            .build();

                }
            }
        }
        return longTimeoutClient;
    }
    
    public static OkHttpClient buildDefaultClient()
    {
        if (defaultClient == null)
        {
            synchronized (ApiClient.class)
            {
                if (defaultClient == null)
                {
                    // All three timeouts are 30 seconds; the client is built under the same class
                    // lock as the long-timeout client.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    defaultClient = builder
                            .connectTimeout(30L, TimeUnit.SECONDS)
                            .writeTimeout(30L, TimeUnit.SECONDS)
                            .readTimeout(30L, TimeUnit.SECONDS)
                            .addInterceptor(new UserAgentInterceptor())
                            .build();
                }
            }
        }
        return defaultClient;
    }

    // appends the app's user agent to every outgoing request
    private static class UserAgentInterceptor implements Interceptor
    {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException
        {
            Request request = chain.request();
            String userAgent = request.header("User-Agent");
            // An existing User-Agent header is kept and the app string follows it after a space.
            // For example, "X" becomes "X " plus userAgent(); with no header, only the app string
            // is sent.
            if (userAgent == null)
            {
                userAgent = "";
            }
            else
            {
                userAgent += " ";
            }

            Request requestWithUserAgent = request.newBuilder()
                    .header("User-Agent", userAgent + ApiClient.userAgent())
                    .build();
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static void setApiKey(String apiKey)
    {
        ApiClient.apiKey = apiKey;
    }

    public static void configure(String instanceKey, String baseUrl, String encoding)
    {
        configureWithMode(instanceKey, baseUrl, encoding, 1);
    }

    public static void configureWithMode(String instanceKey, String baseUrl, String encoding, int mode)
    {
        // Looks the key up first without the lock, then again under the class lock, so two threads
        // configuring the same new key share one instance.
        ApiClient instance = (ApiClient) instances.get(instanceKey);

        if (instance == null)
        {
            synchronized (ApiClient.class)
            {
                instance = (ApiClient) instances.get(instanceKey);
                if (instance == null)
                {
                    instance = new ApiClient();
                    instances.put(instanceKey, instance);
                }
            }
        }

        // These fields are written on every call, so configuring an existing key replaces its base
        // URL, encoding and mode for everyone holding that instance.
        instance.instanceKey = instanceKey;
        instance.baseUrl = baseUrl;
        instance.encoding = encoding;
        instance.clientMode = mode;
    }

    public static void configureWebView(WebView view) {
        String userAgent = view.getSettings().getUserAgentString();
        // Appends the app identifier and version; each call appends again, so calling it twice on
        // one view repeats the suffix.
        userAgent += " jp.example.monst/1.1.51";
        view.getSettings().setUserAgentString(userAgent);
    }

    public Call executeForm(String verb, MediaType contentType, String url, final Map params, final Callback callback)
    {
        Request request = buildFormRequest(verb, contentType, url, params, callback);
        OkHttpClient client = selectClient(callback);
        Call call = client.newCall(request);

        // The call runs asynchronously through the Firebase Performance wrapper. OkHttp invokes
        // these callbacks on its own worker threads, not the main thread. With a null callback the
        // result is dropped.
        FirebasePerfOkHttpClient.enqueue(call, new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if(callback != null)
                {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call call, final IOException e)
            {
                if(callback != null)
                {
                    callback.onFailure(call, e);
                }
            }
        });

        // Returning the Call lets the caller cancel this one request.
        return call;
    }

    public Call get(String url, Map params, Callback callback)
    {
        // GET sends params in the query string.
        return executeForm("GET", null, url, params, callback);
    }

    public Call sendForm(String url, Map params, Callback callback)
    {
        // Posts params as a form-encoded body.
        return executeForm("POST", FORM_MEDIA_TYPE, url, params, callback);
    }

    /**
     * Same flow as executeForm but with a JSON string body; json is ignored for GET.
     */
    public Call executeJson(String verb, String url, String json, Callback callback)
    {
        Request request = buildJsonRequest(verb, url, json, callback);
        OkHttpClient client = selectClient(callback);
        Call call = client.newCall(request);

        FirebasePerfOkHttpClient.enqueue(call, new Callback()
        {
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                if(callback != null)
                {
                    callback.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call call, final IOException e)
            {
                if(callback != null)
                {
                    callback.onFailure(call, e);
                }
            }
        });

        return call;
    }

    public Call postJson(String url, String json, Callback callback)
    {
        return executeJson("POST", url, json, callback);
    }

    public Call post(String url, String json, Callback callback)
    {
        return postJson(url, json, callback);
    }

    private static final String ASYNC_INSTANCE = "async";

    /**
     * The default instance's server, sent through the long-timeout client, whose calls
     * cancelAll stops.
     */
    public static ApiClient getAsyncClient()
    {
        // The default instance must be configured first, or reading its fields throws
        // NullPointerException. Each call copies its current base URL and encoding into the async
        // entry with mode 2, so later changes to the default reach that entry at the next call.
        ApiClient defaultInstance = getInstance();
        configureWithMode(ASYNC_INSTANCE, defaultInstance.baseUrl, defaultInstance.encoding, 2);
        return getInstance(ASYNC_INSTANCE);
    }

    public void cancelAll()
    {
        // Acts on the long-timeout client, building it first if it does not exist yet.
        OkHttpClient client = buildLongTimeoutClient();
        // The long-timeout client is shared, so this cancels queued and running calls from every
        // instance in mode 2, not only this one's.
        client.dispatcher().cancelAll();
    }

    public String resolveUrl(String url)
    {
        return resolveUrlWithParams(url, null);
    }

    /**
     * A null or empty params map yields the resolved URL with no query string.
     */
    public String resolveUrlWithParams(String url, Map params)
    {
        return buildUrl(url, params, baseUrl, encoding);
    }

    /**
     * Runs from every constructor, so the default client exists even when the instance is in mode
     * 2.
     */
    void initClient()
    {
        // makes sure the shared default client exists
        buildDefaultClient();
    }
}
