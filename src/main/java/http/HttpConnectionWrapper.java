/*
 * Wraps one HttpURLConnection for HttpConnector and HttpClient: open, responseCode and read each
 * catch IOException and RuntimeException and return them as a NETWORK_CONNECTION_ERROR, so callers
 * check Result.success. The caller calls open, then reads, and close disconnects.
 */
package http;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import util.Result;

/**
 * One HTTP exchange; each step returns its failure as a Result instead of throwing.
 */
public class HttpConnectionWrapper {
    public final HttpURLConnection connection;
    public final String body;
    public InputStream input;

    public HttpConnectionWrapper(HttpURLConnection connection, String body) {
        this.connection = connection;
        this.body = body;
    }

    /**
     * Connects and sends the body, if any.
     */
    public Result open() {
        try {
            if (body != null) {
                connection.setDoOutput(true);
                // getOutputStream connects implicitly, so connect() is only called when no body is
                // sent.
                OutputStream output = connection.getOutputStream();
                output.write(body.getBytes("UTF-8"));
                output.close();
            } else {
                connection.connect();
            }
            return Result.success(null);
        } catch (IOException | RuntimeException e) {
            return Result.failure(new DetailedError(AdErrorCode.NETWORK_CONNECTION_ERROR, e));
        }
    }

    public Result responseCode() {
        try {
            return Result.success(connection.getResponseCode());
        } catch (IOException | RuntimeException e) {
            return Result.failure(new DetailedError(AdErrorCode.NETWORK_CONNECTION_ERROR, e));
        }
    }

    /**
     * Reads into buffer; the value is the count read, or -1 at the end of the body.
     */
    public Result read(byte[] buffer) {
        try {
            if (input == null) {
                // Chosen once on the first read; for status 400 or above the error body is read,
                // so error responses still yield text.
                input = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            }
            // getErrorStream can return null when there is no error body, which is then read as an
            // empty body.
            return Result.success(input == null ? -1 : input.read(buffer));
        } catch (IOException | RuntimeException e) {
            return Result.failure(new DetailedError(AdErrorCode.NETWORK_CONNECTION_ERROR, e));
        }
    }

    public void close() {
        connection.disconnect();
    }
}
