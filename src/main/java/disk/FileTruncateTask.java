/*
 * Cuts the writer's file to a byte length on the handler thread, so that the appending stream
 * resumes writing from that point.
 */
package disk;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * ファイルの末尾を切り詰めるためのタスク
 * ファイルが size 引数に満たないバイト数の場合は何もしない
 */
public class FileTruncateTask implements Runnable {

    public final DiskFileWriter writer;
    public final int size;

    public FileTruncateTask(DiskFileWriter writer, int size) {
        this.writer = writer;
        this.size = size;
    }

    @Override
    public void run() {
        // A null stream means the writer was already closed, so this reports as a write does.
        FileOutputStream stream = DiskFileWriter.getStream(this.writer);
        if (stream == null) {
            DiskFileWriter.notifyError(this.writer, new DetailedError(AdErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER));
            return;
        }
        FileChannel channel = stream.getChannel();

        try {
            // FileChannel.truncate leaves a file that is already shorter unchanged; on failure,
            // notifyError also closes the stream, so write tasks queued behind this one find it
            // null and fail.
            channel.truncate(this.size);
        } catch (IOException e) {
            DetailedError error = new DetailedError(AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_TRUNCATE_ERROR);
            DiskFileWriter.notifyError(this.writer, error);
        }
    }
}
