/*
 * A byte source that delivers file data from a prepared position to a LoaderCallback, which pauses
 * it with stop when its queues fill and resumes it with start when they drain.
 */
package app.cache.media.io;

import ad.cache.DetailedError;

import util.CacheResult;

/**
 * ChunkSampleSource stores a CacheFileMediator behind this type.
 */
public interface Loader {
    CacheResult prepare(int position);

    boolean isStarted(int position);

    void start();

    void stop();

    interface LoaderCallback {
        void release();

        void onError(DetailedError error);

        void onLoadNewData(Loader loader, byte[] data, int offsetInData, int size, int offsetInFile);
    }
}
