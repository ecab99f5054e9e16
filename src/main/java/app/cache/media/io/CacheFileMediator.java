/*
 * Serves the bytes of a cached resource file to a LoaderCallback from a chosen position, first by
 * reading the file from disk and then by passing download data straight through once the disk
 * reads have caught up. prepare stores the start offset: for a completed file it takes the final
 * length at once, and otherwise it posts an OpenTask carrying this mediator. updateDownloadState
 * brings in the download's length, seeking flag and resume request. start opens a DiskFileReader
 * at the offset, loadNextChunk posts reads of at most 8192 bytes, and onDiskDataRead advances the
 * offset and forwards each chunk. All mutable state sits behind one lock.
 */
package app.cache.media.io;

import ad.cache.AdErrorCode;
import ad.cache.ActiveCreative;
import ad.cache.DetailedError;

import disk.CloseTask;
import disk.DiskFileReader;
import disk.FileDirectory;
import disk.FileManager;
import disk.ReadTask;

import resource.ResourceFile;

import infeed.InFeedBus;
import download.DownloadReader;
import download.OpenTask;
import download.ResumeHolder;
import download.ResumeRequest;

import util.CacheResult;
import util.Result;

public class CacheFileMediator implements Loader, DownloadReader, DiskFileReader.ReadCallback {
    /**
     * Guards every mutable field; each method calls the callback only after releasing it.
     */
    public final Object lock;

    public final ResourceFile event;
    public final LoaderCallback callback;
    public final InFeedBus bus;
    public final ActiveCreative creative;

    /**
     * Replaced on each start and cleared by stop; onDiskDataRead compares against it to drop reads
     * from a reader that is no longer current.
     */
    public DiskFileReader reader;
    public boolean started;
    /**
     * When true, start and loadNextChunk skip the offset-versus-downloadedLength check and keep
     * reading from disk, and the end is detected as reachedEnd instead.
     */
    public boolean seeking;
    /**
     * True while bytes come from disk reads; false once the offset has caught up with
     * downloadedLength, after which onDownloadData forwards download data itself.
     */
    public boolean canRead;
    /**
     * Once set, start and loadNextChunk return without doing anything.
     */
    public boolean reachedEnd;
    /**
     * Set by requestResume or updateDownloadState; start clears it and calls resume on
     * resumeRequest's source, so resumeRequest must then be a ResumeHolder.
     */
    public boolean resumeRequested;
    public ResumeRequest resumeRequest;
    /**
     * Position in the resource file of the next byte to hand to the callback.
     */
    public int offset;
    /**
     * The number of bytes that have been committed to the current file.
     */
    public int downloadedLength;

    public CacheFileMediator(ResourceFile event, ActiveCreative creative, LoaderCallback callback, InFeedBus bus) {
        lock = new Object();

        this.event = event;
        this.creative = creative;
        this.callback = callback;
        this.bus = bus;
        reader = null;
        started = false;
        seeking = false;
        offset = 0;
        downloadedLength = 0;
        canRead = true;
        reachedEnd = false;
        resumeRequested = false;
        resumeRequest = null;
    }

    @Override
    public CacheResult prepare(final int position) {
        // A completed file's progress result carries its final length, so the request is checked
        // against it and the mediator becomes seekable at once.
        if (event.isCompleted()) {
            final Result result = event.getProgress();
            if (!result.success) {
                return CacheResult.failure(result.error);
            } else if ((Integer) result.value < position) {
                return CacheResult.failure(new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_FULL_CACHED,
                        String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                                creative.creative.key.getValue(), position, result.value), null));
            } else {
                synchronized (lock) {
                    seeking = true;
                    offset = position;
                    downloadedLength = (Integer) result.value;
                }
                callback.release();
            }
        } else {
            synchronized (lock) {
                offset = position;
            }
            bus.handler.post(new OpenTask(bus, creative, this));
        }
        return CacheResult.success();
    }

    @Override
    public boolean isStarted(final int position) {
        // The position argument is not consulted.
        synchronized (lock) {
            return started;
        }
    }

    @Override
    public void markSeekable() {
        synchronized (lock) {
            seeking = true;
            // With the offset already at the known length there is nothing left to read, so later
            // start and loadNextChunk calls return early.
            if (offset == downloadedLength) {
                reachedEnd = true;
            }
        }
    }

    @Override
    public void start() {
        boolean shouldReadFirstChunk;
        final boolean shouldResume;
        DetailedError error;
        synchronized (lock) {
            // Repeated starts are ignored, as is a start after the end was reached.
            if (started || reachedEnd) {
                return;
            } else {
                started = true;
            }

            // Without seeking, an offset equal to downloadedLength means every downloaded byte was
            // already delivered, so no reader is opened and canRead turns false to let
            // onDownloadData pass live data through; a larger offset is an error.
            if (!seeking && offset >= downloadedLength) {
                if (offset == downloadedLength) {
                    canRead = false;
                    error = null;
                } else {
                    error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_START_LOADING_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                            String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                    creative.creative.key.getValue(), offset, downloadedLength), null);
                }
            } else {
                canRead = true;
                final FileManager fileManager = event.storage;
                final FileDirectory directory = fileManager.holder.cache;
                // Opens the cached file at the current offset, with this mediator as the read
                // callback and the cache handler for its work.
                final Result result = DiskFileReader.open(directory.resolve(event.key), offset,
                        bus.cache.handler, this, directory.logger);
                if (result.success) {
                    this.reader = (DiskFileReader) result.value;
                    error = null;
                } else {
                    error = result.error;
                }
            }

            shouldReadFirstChunk = canRead;
            // The resume flag is taken and cleared under the lock, so only one start triggers the
            // resume, which then runs outside it.
            shouldResume = resumeRequested && started;
            if (shouldResume) {
                resumeRequested = false;
            }
        }
        if (error != null) {
            callback.onError(error);
            return;
        }

        if (shouldResume) {
            ((ResumeHolder) resumeRequest).source.resume();
        }

        if (shouldReadFirstChunk) {
            loadNextChunk();
        }
    }

    @Override
    public void stop() {
        synchronized (lock) {
            // Clearing reader makes onDiskDataRead ignore any read still coming from the closed
            // reader.
            started = false;
            if (reader != null) {
                reader.handler.post(new CloseTask(reader));
                reader = null;
            }
        }
    }

    @Override
    public void onDownloadData(final byte[] data, final int offsetFromStartByteInclusive, final int size, final int offsetFromResourceFileHead) {
        DetailedError error;
        synchronized (lock) {
            // Incoming data must have a non-negative size and must not start before
            // downloadedLength.
            if (size < 0) {
                error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_NEGATIVE,
                        String.format("CcId: %s, Downloaded file size: %d, offsetFromStartByteInclusive: %d, size: %d, offsetFromResourceFileHead: %d",
                                creative.creative.key.getValue(), downloadedLength, offsetFromStartByteInclusive, size, offsetFromResourceFileHead), null);
            } else if (downloadedLength > offsetFromResourceFileHead) {
                error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_DOWNLOADED_FILE_LENGTH_MISMATCH,
                        String.format("CcId: %s, Downloaded file size: %d, Received data offset: %d",
                                creative.creative.key.getValue(), downloadedLength, offsetFromResourceFileHead), null);
            } else if (!started || canRead){
                // Before start, or while disk reads are still catching up, only the known length
                // grows, so later disk chunks can extend up to it.
                downloadedLength = offsetFromResourceFileHead + size;
                return;
            } else if (offset != offsetFromResourceFileHead) {
                error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_ON_DOWNLOAD_DATA_CURRENT_OFFSET_MISMATCH,
                        String.format("CcId: %s, Current offset: %d, Received data offset: %d",
                                creative.creative.key.getValue(), offset, offsetFromResourceFileHead), null);
            } else {
                offset = downloadedLength = offsetFromResourceFileHead + size;
                error = null;
            }
        }
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onLoadNewData(this, data, offsetFromStartByteInclusive, size, offsetFromResourceFileHead);
        }
    }

    @Override
    public void requestResume() {
        synchronized (lock) {
            resumeRequested = true;
        }
    }

    @Override
    public void updateDownloadState(final int downloadedLength, final boolean seeking, final ResumeRequest request, final boolean resumeRequested) {
        int currentOffset;
        synchronized (lock) {
            // The offset stored by prepare is kept, and all download-side state is replaced.
            currentOffset = offset;
            this.seeking = seeking;
            this.downloadedLength = downloadedLength;
            this.resumeRequested = resumeRequested;
            resumeRequest = request;
        }
        // A seeking download shorter than the requested offset fails, e.g. offset 5000 against
        // 4000 downloaded bytes; otherwise the callback is released.
        if (seeking && currentOffset > downloadedLength) {
            callback.onError(new DetailedError(
                    AdErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED,
                    String.format("CcId: %s, Requested offset: %d, Downloaded file size: %d",
                            creative.creative.key.getValue(), currentOffset, downloadedLength), null));
        } else {
            callback.release();
        }
    }

    @Override
    public final void onDiskDataRead(final DiskFileReader reader, final byte[] data, final int size) {
        DetailedError error;
        final int currentOffset;
        synchronized (lock) {
            if (this.reader != reader) {
                return;
            }
            // The offset before this chunk is the chunk's position in the file, as reported to the
            // callback.
            currentOffset = offset;
            if (size < 0) {
                error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_NEGATIVE_SIZE,
                        String.format("CcId: %s, Current offset: %d, Downloaded file size: %d, length: %d",
                                creative.creative.key.getValue(), offset, downloadedLength, size));
            } else {
                offset += size;
                // In seeking mode, a read starting exactly at downloadedLength marks the end of
                // the file.
                if (seeking && currentOffset == downloadedLength) {
                    reachedEnd = true;
                    error = null;
                } else if (currentOffset > downloadedLength) {
                    error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_RECEIVE_DATA_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                            String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                    creative.creative.key.getValue(), offset, downloadedLength), null);
                } else {
                    error = null;
                }
            }
        }
        if (error != null) {
            callback.onError(error);
        } else if (size > 0) {
            callback.onLoadNewData(this, data, 0, size, currentOffset);
        }
    }

    public final void loadNextChunk() {
        DetailedError error;
        synchronized (lock) {
            // Follows the same catch-up rule as start: without seeking, an offset equal to
            // downloadedLength hands over to onDownloadData, and a larger one is an error.
            if (reachedEnd) {
                return;
            } else if (!started) {
                return;
            } else if (!seeking && offset >= downloadedLength) {
                if (offset == downloadedLength) {
                    canRead = false;
                    return;
                } else {
                    error = new DetailedError(AdErrorCode.MOVIE_FILE_IO_MEDIATOR_SHOULD_LOAD_FROM_DISK_CURRENT_OFFSET_EXCEED_DOWNLOADED_LENGTH,
                            String.format("CcId: %s, Current offset: %d, Downloaded file size: %d",
                                    creative.creative.key.getValue(), offset, downloadedLength), null);
                }
            } else {
                canRead = true;
                // The read is posted to the reader's own handler rather than performed on the
                // calling thread.
                reader.handler.post(new ReadTask(reader, computeChunkSize()));
                return;
            }
        }

        callback.onError(error);
    }

    public final int computeChunkSize() {
        synchronized (lock) {
            // Caps each read at 8192 bytes and never past downloadedLength; e.g. downloadedLength
            // 10000 and offset 8192 give 1808.
            return Math.min(downloadedLength - offset, 8192);
        }
    }
}
