/*
 * Downloads one cache file for the InFeedBus: start opens a DiskFileWriter at the length already
 * on disk and fetches the rest. Each chunk received is queued in pending and posted for writing,
 * and each write's success hands it to the readers at its offset. onFinish marks the file
 * successful; a failure closes the writer, drops the download from the bus, asks readers to resume
 * and dispatches the error, and running lets only the first ending act.
 */
package download;

import ad.cache.DetailedError;

import disk.DiskFileWriter;
import disk.FileDirectory;
import disk.FileTruncateTask;
import disk.FileWriteTask;

import infeed.InFeedBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import model.AdFieldValue;

import resource.ResourceFile;

import util.CacheResult;
import util.Result;

/**
 * Downloads one resource file of the cache with a ranged request from the bytes already on disk,
 * writes what arrives through a DiskFileWriter on the bus's thread and, once all is written,
 * leaves the file's success marker. Its readers get each chunk once it is on disk. The client's
 * callbacks come on its own thread and are passed on to the bus's, where every field but pending
 * is used.
 */
public class ResourceDownload implements DownloadListener, DiskFileWriter.WriteCallback {
    public final InFeedBus bus;
    public final AdFieldValue value;
    public final ResourceFile event;
    public final List<DownloadReader> readers = new ArrayList<>();
    /**
     * The chunks posted to the writer and not written yet, oldest first.
     */
    public final Queue<byte[]> pending = new ConcurrentLinkedQueue<>();
    public DiskFileWriter writer;
    public int downloadedLength;
    public boolean running;

    public ResourceDownload(InFeedBus bus, AdFieldValue value) {
        this.bus = bus;
        this.value = value;
        this.event = bus.cache.getFile(value);
    }

    public void start() {
        // Set before anything can fail, because fail does nothing unless running is true.
        running = true;
        FileDirectory directory = event.storage.holder.cache;
        Result length = event.getProgress();
        // A failed progress lookup is passed on as the failure, so the writer is never opened.
        Result opened = !length.success ? length
                : DiskFileWriter.open(directory.resolve(event.key), (Integer) length.value, bus.handler, this, directory.logger);
        if (!opened.success) {
            fail(opened.error);
            return;
        }
        writer = (DiskFileWriter) opened.value;
        downloadedLength = (Integer) length.value;
        new HttpDownloadClient(value, this, bus.connector).fetchRange(downloadedLength, -1);
    }

    /**
     * Downloads the resource again from the bytes on disk, for the readers of this download.
     */
    public void resume() {
        bus.handler.post(new Runnable() {
            @Override
            public void run() {
                ResourceDownload download = bus.download(value);
                // Readers move only when bus.download returns a different download; when it
                // returns this one, or null for a complete file, they stay.
                if (download != null && download != ResourceDownload.this) {
                    download.readers.addAll(readers);
                    readers.clear();
                }
            }
        });
    }

    /**
     * Stops the download: the creatives that use the resource are removed, and its readers may
     * resume it.
     */
    public void fail(DetailedError error) {
        // Only the first ending acts, so readers are asked and the error dispatched once.
        if (!running) {
            return;
        }
        running = false;
        if (writer != null) {
            writer.closeStream();
        }
        bus.downloads.remove(event.key);
        for (DownloadReader reader : readers) {
            reader.requestResume();
        }
        bus.dispatch.dispatchEvent(event, error.code);
    }

    @Override
    public void onStart() {
    }

    /**
     * The server sent the whole file rather than the range, so it is written from the start.
     */
    @Override
    public void onOk() {
        // Posted to the writer's handler ahead of later write tasks, so the whole body is written
        // from offset 0.
        writer.handler.post(new FileTruncateTask(writer, 0));
        bus.handler.post(new Runnable() {
            @Override
            public void run() {
                downloadedLength = 0;
            }
        });
    }

    @Override
    public void onRange(int from, int to, int wholeLength) {
    }

    @Override
    public void onKnownLength(int wholeLength) {
    }

    @Override
    public void onData(byte[] buffer, int count) {
        // Exactly count bytes; this array is both written and given to the readers.
        byte[] data = Arrays.copyOf(buffer, count);
        // Queued before its write is posted, so onSuccess finds it; writes run in the order
        // posted, so poll yields the chunk just written.
        pending.add(data);
        writer.handler.post(new FileWriteTask(writer, data, 0, count));
    }

    /**
     * A chunk is on disk; the readers get it.
     */
    @Override
    public void onSuccess() {
        byte[] data = pending.poll();
        // E.g. 500 bytes on disk and a 100-byte chunk give readers offset 500 and leave
        // downloadedLength at 600.
        int offsetInFile = downloadedLength;
        downloadedLength += data.length;
        for (DownloadReader reader : readers) {
            reader.onDownloadData(data, 0, data.length, offsetInFile);
        }
    }

    @Override
    public void onFinish() {
        bus.handler.post(new Runnable() {
            @Override
            public void run() {
                // A failure that came first wins; the finish is ignored.
                if (!running) {
                    return;
                }
                writer.closeStream();
                // If the success marker cannot be written, the download fails with running still
                // true, so fail takes effect.
                CacheResult marked = event.storage.markSuccess(event.key);
                if (!marked.success) {
                    fail(marked.error);
                    return;
                }
                running = false;
                bus.downloads.remove(event.key);
                for (DownloadReader reader : readers) {
                    reader.markSeekable();
                }
            }
        });
    }

    @Override
    public void onError(final DetailedError error) {
        // fail touches the readers and the bus's map, so it runs on the bus thread.
        bus.handler.post(new Runnable() {
            @Override
            public void run() {
                fail(error);
            }
        });
    }
}
