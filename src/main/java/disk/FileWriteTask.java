/*
 * Appends one slice of a byte array to the writer's stream on the handler thread and reports the
 * outcome through the writer's WriteCallback.
 */
package disk;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ファイルに引数のデータを書き込むための書き込みタスク
 * ストリームが閉じられている場合はエラーを通知する
 */
public class FileWriteTask implements Runnable {

    public final DiskFileWriter writer;
    public final byte[] data;
    public final int offset;
    public final int length;

    /**
     * The array is stored by reference, so the range from offset to offset+length should stay
     * unchanged until the task runs.
     */
    public FileWriteTask(
            DiskFileWriter writer, byte[] data, int offset, int length) {
        this.writer = writer;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void run() {
        FileOutputStream stream = DiskFileWriter.getStream(writer);
        if (stream == null) {
            DetailedError error =
                    new DetailedError(AdErrorCode.FILE_WRITER_WRITE_CLOSED_OR_BROKEN_WRITER);
            DiskFileWriter.notifyError(writer, error);
            return;
        }

        try {
            // onSuccess fires once for each completed task; an IOException calls onError instead
            // and closes the stream, so every task still queued behind it reports a closed writer.
            DiskFileWriter.getStream(writer).write(this.data, this.offset, this.length);
        } catch (IOException e) {
            DetailedError error =
                    new DetailedError(AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_WRITE_ERROR);
            DiskFileWriter.notifyError(writer, error);
            return;
        }
        DiskFileWriter.getCallback(writer).onSuccess();
    }
}
