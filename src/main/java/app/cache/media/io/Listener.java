package app.cache.media.io;

/**
 * The callback held by ChunkSampleSource is cast to SourceCallback wherever it is used.
 */
public interface Listener {
    interface Callback {

    }
}
