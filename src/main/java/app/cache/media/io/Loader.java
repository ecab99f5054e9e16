package app.cache.media.io;

/**
 * ChunkSampleSource stores a CacheFileMediator behind this type and casts it on use.
 */
public interface Loader {
    interface LoaderCallback {

    }
}
