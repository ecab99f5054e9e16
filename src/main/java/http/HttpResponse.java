/*
 * Immutable result of HttpClient.request: the status code, raw body and its UTF-8 text; statusCode
 * is 0 when no status was read.
 */
package http;

/**
 * success is false when no response came; body and text are then null.
 */
public class HttpResponse {
    public final boolean success;
    public final int statusCode;
    public final byte[] body;
    public final String text;

    public HttpResponse(boolean success, int statusCode, byte[] body, String text) {
        this.success = success;
        this.statusCode = statusCode;
        this.body = body;
        this.text = text;
    }
}
