/*
 * Holds the cache, connector and map of running ResourceDownloads shared by tasks on its thread;
 * download is the single entry point that starts a file once and hands back the running one.
 */
package infeed;

import android.os.Handler;
import android.os.HandlerThread;

import ad.EventDispatch;
import config.AdConfig;
import download.ResourceDownload;
import http.HttpConnector;
import model.AdFieldValue;
import resource.ResourceFile;
import resource.CacheManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The thread that downloads the creatives' resource files into the cache, with the media config
 * last applied; a failed download is dispatched, which removes the creatives that use the file.
 */
public class InFeedBus {
    public final CacheManager cache;
    public final HttpConnector connector;
    public final HandlerThread handlerThread = new HandlerThread("infeed.InFeedBus");
    public Handler handler;
    /**
     * volatile so that a config set from another thread is seen on the bus thread.
     */
    public volatile AdConfig config;
    public EventDispatch dispatch;
    /**
     * The running downloads by file name, used on the bus's thread.
     */
    public final Map<String, ResourceDownload> downloads = new HashMap<>();

    public InFeedBus(CacheManager cache, HttpConnector connector) {
        this.cache = cache;
        this.connector = connector;
    }

    public void updateConfig(AdConfig config) {
        this.config = config;
    }

    /**
     * Starts the resource's download unless it is complete or running; the running download, or
     * null.
     */
    public ResourceDownload download(AdFieldValue value) {
        ResourceFile event = cache.getFile(value);
        if (!downloads.containsKey(event.key) && !event.isCompleted()) {
            ResourceDownload download = new ResourceDownload(this, value);
            downloads.put(event.key, download);
            download.start();
        }
        // A second call for a running file returns the same download; null comes back when the
        // file is already complete, and also when start failed at once, because fail removed the
        // entry just added.
        return downloads.get(event.key);
    }
}
