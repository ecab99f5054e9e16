package infeed;

import android.os.Handler;
import android.os.HandlerThread;

import config.AdConfig;
import http.HttpConnector;
import resource.CacheManager;

/**
 * The thread that coordinates the creatives' resource files, with the media config last applied.
 */
public class InFeedBus {
    public final CacheManager cache;
    public final HttpConnector connector;
    public final HandlerThread handlerThread = new HandlerThread("infeed.InFeedBus");
    public Handler handler;
    public volatile AdConfig config;

    public InFeedBus(CacheManager cache, HttpConnector connector) {
        this.cache = cache;
        this.connector = connector;
    }

    public void updateConfig(AdConfig config) {
        this.config = config;
    }
}
