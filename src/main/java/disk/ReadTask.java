/*
 * Performs one chunked read from a DiskFileReader's stream. It hands the bytes to the reader's
 * CacheFileMediator listener and then asks that listener for the next chunk. Validation and I/O
 * failures go to the reader's error path instead, and in that case no next chunk is requested.
 */
package disk;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import app.cache.media.io.CacheFileMediator;

import java.io.IOException;

public class ReadTask implements Runnable {
    public final DiskFileReader reader;
    public final int length;

    public ReadTask(DiskFileReader reader, int length) {
        this.reader = reader;
        this.length = length;
    }

    @Override
    public void run() {
        if (this.length < 0) {
            // Checked before allocating, since new byte[length] with a negative length would throw
            // NegativeArraySizeException.
            DiskFileReader.notifyError(this.reader, new DetailedError(AdErrorCode.FILE_READER_READ_NEGATIVE_LENGTH, String.format("Request length: %d", this.length), null));
            return;
        }
        // A null stream means the reader is closed or broken, so no read is attempted.
        if (DiskFileReader.getStream(this.reader) == null) {
            DiskFileReader.notifyError(this.reader, new DetailedError(AdErrorCode.FILE_READER_READ_CLOSED_OR_BROKEN_READER));
            return;
        }
        byte[] data = new byte[this.length];
        try {
            // One read may return fewer than length bytes, so only count bytes of data are valid.
            // A return of -1 at end of stream takes the empty-chunk branch.
            int count = DiskFileReader.getStream(this.reader).read(data);
            CacheFileMediator mediator = (CacheFileMediator) DiskFileReader.getListener(this.reader);
            if (count > 0) {
                mediator.onDiskDataRead(this.reader, data, count);
            } else {
                // nothing was read: hand over an empty chunk
                mediator.onDiskDataRead(this.reader, DiskFileReader.EMPTY_BYTES, 0);
            }
            // Runs after every completed read, including empty ones; an IOException skips it.
            mediator.loadNextChunk();
        }
        catch (IOException iOException) {
            DiskFileReader.notifyError(this.reader, new DetailedError(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_READ_ERROR));
        }
    }
}
