/*
 * WebViewClient that offers each URL request to a WebViewRequestInterceptor first. It falls back
 * to default WebViewClient handling when the interceptor returns null or throws, and logs any
 * throwable.
 */
package ad;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.five_corp.ad.WebViewRequestInterceptor;

public class InterceptingWebViewClient extends WebViewClient {
    
    public final WebViewRequestInterceptor interceptor;
    
    public InterceptingWebViewClient(AdWebViewController controller, WebViewRequestInterceptor interceptor) {
        this.interceptor = interceptor;
    }
    
    /**
     * Only the URL-string overload is overridden, so requests delivered through other overloads
     * take the default path.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        
        try {
            WebResourceResponse response = interceptor.shouldInterceptRequest(view, url);
            if (response != null) {
                return response;
            }
            // Null from the interceptor means it does not handle this URL, so WebView's default
            // handling is used.
            return super.shouldInterceptRequest(view, url);
        }
        catch (Throwable t) {
            ErrorReporter.logException(t);
        }
        return super.shouldInterceptRequest(view, url);
    }
}
