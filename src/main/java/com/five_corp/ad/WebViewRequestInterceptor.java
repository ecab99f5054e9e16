/*
 * Hook for an app's WebView client to answer the SDK's requests, given either the request object
 * or a bare URL.
 */
package com.five_corp.ad;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * Answers the SDK's requests from an app's WebView; null lets the WebView load the request itself.
 */
public interface WebViewRequestInterceptor {
    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request);

    WebResourceResponse shouldInterceptRequest(WebView webView, String url);
}
