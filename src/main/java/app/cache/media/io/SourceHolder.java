/*
 * Holds one load's shared state: the byte chain, the loader, the parse result and two sample
 * queues, each queue guarded by its own lock object. state starts at WAITING_METADATA, moves to
 * RECEIVED_METADATA once the formats are read, and moves to ERROR on the first reported error.
 */
package app.cache.media.io;

import common.ByteChain;

import java.util.ArrayDeque;

public class SourceHolder {
    enum LoadState {
        WAITING_METADATA,
        RECEIVED_METADATA,
        ERROR
    }

    public ArrayDeque primaryQueue;
    public ArrayDeque secondaryQueue;
    public LoadState state = LoadState.WAITING_METADATA;
    public Object primaryLock = new Object();
    public Object secondaryLock = new Object();
    public ExtractionResult result;
    public ByteChain chain;
    public Loader loader;

    public boolean hasAudio;
    public SourceHolder()
    {
        primaryQueue = new ArrayDeque();
        secondaryQueue = new ArrayDeque();
    }
}
