package app.core;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import c5.B_2;
import c5.C_2;
import c5.D_2;
import c5.e_2;
import c5.f_2;
import c5.t_2;
import c5.x_2;
import c5.y_2;
import c5.z_2;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Named instances, each with its own base URL, encoding and mode, sharing two static clients.
 */
public class ApiClient
{
    public static final String TAG = "q4.c";

    public static final y_2 JSON_MEDIA_TYPE = y_2.f("application/json; charset=utf-8");
    public static final y_2 FORM_MEDIA_TYPE = y_2.f("application/x-www-form-urlencoded");

    private static z_2 cacheClient;
    private static z_2 defaultClient;

    private static String apiKey;

    /**
     * Entries are added by configureWithMode and never removed; getInstance returns null for a key
     * never configured.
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

    private B_2 buildJsonRequest(String verb, String url, String json, f_2 callback)
    {
        B_2.a_2 builder;
        B_2 request;

        builder = new B_2.a_2();
        C_2 body = C_2.c(JSON_MEDIA_TYPE, json);
        // A GET ignores the json argument and sends no body.
        if ("GET".equals(verb))
        {
            request = builder
                    .r(resolveUrlWithParams(url, new HashMap()))
                    .f("Content-Type", "application/json")
                    .d()
                    .b();
        }
        else {
            String resolved = resolveUrl(url);
            if ("POST".equals(verb)) {
                request = builder
                        .r(resolved)
                        .f("Content-Type", "application/json")
                        .j(body)
                        .b();
            } else if ("PUT".equals(verb)) {
                request = builder
                        .r(resolved)
                        .f("Content-Type", "application/json")
                        .k(body)
                        .b();
            } else if ("DELETE".equals(verb)) {
                request = builder
                        .r(resolved)
                        .f("Content-Type", "application/json")
                        .c(body)
                        .b();
            } else if ("PATCH".equals(verb)) {
                request = builder
                        .r(resolved)
                        .f("Content-Type", "application/json")
                        .i(body)
                        .b();
            }
                else {
                    // An unsupported verb yields a null request.
                    request = null;
                }
            }

        return request;
    }

    private B_2 buildFormRequest(String verb, y_2 contentType, String url, Map params, f_2 callback)
    {
        B_2.a_2 builder;
        B_2 request;

        builder = new B_2.a_2();
        t_2 body1;

        if ("GET".equals(verb))
        {
            request = builder
                    .r(resolveUrlWithParams(url, params))
                    .d()
                    .b();
        }
        else {
            String resolved = resolveUrl(url);
            t_2.a_2 formBuilder = new t_2.a_2();
            // A null or empty map gives an empty form body.
            if (params != null && params.size() > 0) {
                Iterator iterator = params.keySet().iterator();

                while (iterator.hasNext()) {
                    Object key = iterator.next();
                    Object value = params.get(key);

                    // A null value is sent as an empty string.
                    if (value == null) {
                        value = "";
                    }

                    formBuilder.a(key.toString(), value.toString());
                }
            }

            body1 = formBuilder.b();
            if ("POST".equals(verb)) {
                request = builder
                        .r(resolved)
                        .f("CONTENT_TYPE", "application/x-www-form-urlencoded")
                        .j(body1)
                        .b();
            } else if ("PUT".equals(verb)) {
                request = builder
                        .r(resolved)
                        .k(body1)
                        .b();
            } else if ("DELETE".equals(verb)) {
                request = builder
                        .r(resolved)
                        .c(body1)
                        .b();
            } else if ("PATCH".equals(verb)) {
                request = builder
                        .r(resolved)
                        .i(body1)
                        .b();
            }
            else {
                request = null;
            }

        }

        return request;
    }

    private z_2 selectClient(f_2 callback)
    {
        // Mode 2 selects the long-timeout cache client; any other mode, including the default 1
        // from configure, selects the default client.
        if (clientMode == 2)
        {
            return buildCacheClient();
        }
        else
        {
            return buildDefaultClient();
        }
    }

    public static String userAgent()
    {
        // Built fresh on each call, so the OS version comes from Build.VERSION.RELEASE at that
        // moment.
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
            // Trailing slashes are stripped so that exactly one slash joins base and path.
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
            // A "?" is added only when the url has none; otherwise the pairs follow the existing
            // query after "&".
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

    public static ApiClient getInstance(String key)
    {
        return (ApiClient) instances.get(key);
    }

    /**
     * Built once, on first use, under the class lock; later calls return the same client, with
     * 3600-second values where the default client uses 30.
     */
    public static z_2 buildCacheClient()
    {
        if (cacheClient == null)
        {
            synchronized (ApiClient.class)
            {
                if (cacheClient == null)
                {
                    z_2.a_2 builder = new z_2.a_2();
                    cacheClient = builder
                            .c(3600L, TimeUnit.SECONDS)
                            .L(30L, TimeUnit.SECONDS)
                            .H(3600L, TimeUnit.SECONDS)
                            .a(new UserAgentInterceptor())
                            .b();

                }
            }
        }
        return cacheClient;
    }
    
    public static z_2 buildDefaultClient()
    {
        if (defaultClient == null)
        {
            synchronized (ApiClient.class)
            {
                if (defaultClient == null)
                {
                    z_2.a_2 builder = new z_2.a_2();
                    defaultClient = builder
                            .c(30L, TimeUnit.SECONDS)
                            .L(30L, TimeUnit.SECONDS)
                            .H(30L, TimeUnit.SECONDS)
                            .a(new UserAgentInterceptor())
                            .b();
                }
            }
        }
        return defaultClient;
    }

    // appends the app's user agent to every outgoing request
    private static class UserAgentInterceptor implements x_2
    {

        @Override
        public D_2 a(x_2.a_2 chain)
        {
            B_2 request = chain.t();
            // Any User-Agent already on the request is kept, and the app string is appended after
            // a space.
            String userAgent = request.d("User-Agent");
            if (userAgent == null)
            {
                userAgent = "";
            }
            else
            {
                userAgent += " ";
            }

            B_2 requestWithUserAgent = request.h()
                    .f("User-Agent", userAgent + ApiClient.userAgent())
                    .b();
            return chain.a(requestWithUserAgent);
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

    /**
     * The instance is created under the class lock on first use; a later call with the same key
     * replaces its settings in place.
     */
    public static void configureWithMode(String instanceKey, String baseUrl, String encoding, int mode)
    {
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

        instance.instanceKey = instanceKey;
        instance.baseUrl = baseUrl;
        instance.encoding = encoding;
        instance.clientMode = mode;
    }

    /**
     * Appends on every call, so calling this twice on one view adds the suffix twice.
     */
    public static void appendUserAgent(WebView view) {
        String userAgent = view.getSettings().getUserAgentString();
        userAgent += " jp.example.monst/1.1.51";
        view.getSettings().setUserAgentString(userAgent);
    }

    public e_2 executeForm(String verb, y_2 contentType, String url, final Map params, final f_2 callback)
    {
        B_2 request = buildFormRequest(verb, contentType, url, params, callback);
        z_2 client = selectClient(callback);
        e_2 call = client.a(request);

        // A null callback is allowed; the result is then dropped.
        FirebasePerfOkHttpClient.enqueue(call, new f_2()
        {
            @Override
            public void c(e_2 call, D_2 response)
            {
                if(callback != null)
                {
                    callback.c(call, response);
                }
            }

            @Override
            public void f(e_2 call, final IOException e)
            {
                if(callback != null)
                {
                    callback.f(call, e);
                }
            }
        });

        return call;
    }

    public e_2 get(String url, Map params, f_2 callback)
    {
        return executeForm("GET", null, url, params, callback);
    }

    public e_2 executeJson(String verb, String url, String json, f_2 callback)
    {
        B_2 request = buildJsonRequest(verb, url, json, callback);
        z_2 client = selectClient(callback);
        e_2 call = client.a(request);

        FirebasePerfOkHttpClient.enqueue(call, new f_2()
        {
            @Override
            public void c(e_2 call, D_2 response)
            {
                if(callback != null)
                {
                    callback.c(call, response);
                }
            }

            @Override
            public void f(e_2 call, final IOException e)
            {
                if(callback != null)
                {
                    callback.f(call, e);
                }
            }
        });

        return call;
    }

    public e_2 postJson(String url, String json, f_2 callback)
    {
        return executeJson("POST", url, json, callback);
    }

    public void cancelAll()
    {
        // Acts on the cache client, building it first if it does not exist yet.
        z_2 client = buildCacheClient();
        client.m().a();
    }

    public String resolveUrl(String url)
    {
        // A null map means no query string is appended.
        return resolveUrlWithParams(url, null);
    }

    public String resolveUrlWithParams(String url, Map params)
    {
        return buildUrl(url, params, baseUrl, encoding);
    }

    void initClient()
    {
        // makes sure the shared default client exists
        buildDefaultClient();
    }
}
