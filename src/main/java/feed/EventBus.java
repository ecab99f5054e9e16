/*
 * Holds the cache, connector and logger used by tasks such as FeedShowTask and FeedUpdateTask
 * posted to its thread.
 */
package feed;

import android.os.Handler;
import android.os.HandlerThread;

import ad.LogDelegate;
import http.HttpConnector;
import resource.CacheManager;

/**
 * The thread on which the creatives' resources are handled when ads are listed or shown.
 */
public class EventBus {
    public final LogDelegate logDelegate;
    public final CacheManager cache;
    public final HttpConnector connector;
    public final HandlerThread handlerThread = new HandlerThread("feed.EventBus");
    /**
     * Null until assigned elsewhere; handlerThread must be started and handler built on its looper
     * before any task is posted.
     */
    public Handler handler;

    public EventBus(LogDelegate logDelegate, CacheManager cache, HttpConnector connector) {
        this.logDelegate = logDelegate;
        this.cache = cache;
        this.connector = connector;
    }
}
