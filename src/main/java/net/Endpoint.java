/*
 * Holds the server base address; newUriBuilder parses it afresh on each call, so every caller
 * extends its own builder.
 */
package net;

import android.net.Uri;

/**
 * The ad server's base address.
 */
public class Endpoint {
    public final String baseUrl;

    public Endpoint(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Uri.Builder newUriBuilder() {
        return Uri.parse(baseUrl).buildUpon();
    }
}
