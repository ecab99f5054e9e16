/*
 * Wraps one PlayerTask so it can be posted to a thread, binding it to a ChunkSampleSource whose
 * holder is the state the task runs against.
 */
package playback;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import app.cache.media.io.ChunkSampleSource;

import task.PlayerTask;

/**
 * Runs the task against the source's holder; a throwable is reported as HANDLER_TASK_FAILED.
 */
public class HandlerRunnable implements Runnable {
    public final ChunkSampleSource source;
    public final PlayerTask task;

    public HandlerRunnable(ChunkSampleSource source, PlayerTask task) {
        this.source = source;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.execute(source.holder);
        } catch (Throwable throwable) {
            // Catching Throwable, Errors included, routes any failure here with the same holder
            // instead of letting it end the thread that runs this.
            source.reportError(source.holder, new DetailedError(AdErrorCode.HANDLER_TASK_FAILED, null, throwable));
        }
    }
}
