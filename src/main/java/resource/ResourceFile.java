/*
 * Ties a cache key to its file in the FileManager's cache and reports whether it finished, how
 * many bytes it holds, its absolute path, and its read permission. url is null for entries that
 * CacheManager.load found on disk; errorCode is volatile, so a write on one thread is seen by
 * readers on others.
 */
package resource;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import disk.FileManager;
import disk.ResourceFileNames;

import util.Result;

import java.io.File;

/**
 * One resource file in the cache. It is complete once its success marker is on disk.
 */
public class ResourceFile {
    public final String key;
    public final String url;
    public final FileManager storage;
    public volatile AdErrorCode errorCode;

    public ResourceFile(String key, String url, FileManager storage) {
        this.key = key;
        this.url = url;
        this.storage = storage;
    }

    public void setErrorCode(AdErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isCompleted() {
        Result marker = storage.holder.cache.exists(ResourceFileNames.toSuccessName(key));
        // A failed existence check counts as not completed.
        return marker.success && (Boolean) marker.value;
    }

    /**
     * Bytes cached so far.
     */
    public Result getProgress() {
        return storage.holder.cache.length(key);
    }

    /**
     * Makes the cached file readable by the media player, which opens it by its path.
     */
    public Result acquire(boolean readable) {
        File file = storage.holder.cache.resolve(key);
        // With ownerOnly false the change applies to all users, not only the owner; setReadable
        // returns false when the change cannot be made.
        if (!file.setReadable(readable, false)) {
            return Result.failure(new DetailedError(AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED,
                    "File path: " + file.getAbsolutePath()));
        }
        return Result.success(file);
    }

    public String getLocalPath() {
        return storage.holder.cache.resolve(key).getAbsolutePath();
    }
}
