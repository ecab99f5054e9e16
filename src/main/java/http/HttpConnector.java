/*
 * Builds an HttpURLConnection with method, timeouts and optional Range and Content-Type headers,
 * wrapped with the body for HttpConnectionWrapper to send; nothing goes over the network here.
 */
package http;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import util.Result;

/**
 * Opens HTTP connections for the SDK.
 */
public class HttpConnector {
    /**
     * Prepares a connection without connecting; range, when given, is sent as the Range header.
     * The value of the result is an HttpConnectionWrapper.
     */
    public Result connect(String url, String method, String body, String range, String contentType, int connectTimeoutMs, int readTimeoutMs) {
        try {
            // openConnection does not connect; a malformed URL throws MalformedURLException, an
            // IOException, so it becomes a failure carrying the URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // An unknown method throws ProtocolException, which also becomes a failure.
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            return Result.success(new HttpConnectionWrapper(connection, body));
        } catch (IOException | RuntimeException e) {
            return Result.failure(new DetailedError(AdErrorCode.NETWORK_CONNECTION_ERROR, url, e));
        }
    }
}
