package resource;

import ad.cache.AdErrorCode;

import disk.FileManager;
import disk.ResourceFileNames;

import util.Result;

/**
 * One resource file in the cache. It is complete once its success marker is on disk.
 */
public class AdEvent {
    public final String key;
    public final String url;
    public final FileManager storage;
    public volatile AdErrorCode errorCode;

    public AdEvent(String key, String url, FileManager storage) {
        this.key = key;
        this.url = url;
        this.storage = storage;
    }

    public void setErrorCode(AdErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCompleted() {
        Result marker = storage.holder.cache.exists(ResourceFileNames.toSuccessName(key));
        return marker.success && (Boolean) marker.value;
    }

    /**
     * Bytes cached so far.
     */
    public Result getProgress() {
        return storage.holder.cache.length(key);
    }

    public String getLocalPath() {
        return storage.holder.cache.resolve(key).getAbsolutePath();
    }
}
