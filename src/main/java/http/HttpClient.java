/*
 * Blocking GET or POST over HttpConnector: connect, send, read the status and drain the body into
 * memory, then decode it as UTF-8.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import util.Result;

/**
 * Makes a whole HTTP request and reads the whole response.
 */
public class HttpClient {
    public final HttpConnector connector;

    public HttpClient(HttpConnector connector) {
        this.connector = connector;
    }

    public HttpResponse get(String url) {
        return request(url, "GET", null);
    }

    public HttpResponse request(String url, String method, String body) {
        // A body is sent form-urlencoded; connect and read timeouts are both 10 seconds.
        Result connected = connector.connect(url, method, body, null, body == null ? null : "application/x-www-form-urlencoded", 10000, 10000);
        if (!connected.success) {
            // No connection was made, so there is nothing to close.
            return new HttpResponse(false, 0, null, null);
        }
        HttpConnectionWrapper connection = (HttpConnectionWrapper) connected.value;
        try {
            Result result = connection.open();
            if (result.success) {
                result = connection.responseCode();
            }
            // Status code 0 marks that no response was read.
            if (!result.success) {
                return new HttpResponse(false, 0, null, null);
            }
            int statusCode = (Integer) result.value;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (true) {
                Result read = connection.read(buffer);
                if (!read.success) {
                    // A body cut off midway returns the status already read but no bytes.
                    return new HttpResponse(false, statusCode, null, null);
                }
                int count = (Integer) read.value;
                // -1 ends the body; the loop reads 8 KB at a time.
                if (count < 0) {
                    break;
                }
                bytes.write(buffer, 0, count);
            }
            byte[] data = bytes.toByteArray();
            return new HttpResponse(true, statusCode, data, new String(data, StandardCharsets.UTF_8));
        } finally {
            // Runs on every path after connect, including the early returns.
            connection.close();
        }
    }
}
