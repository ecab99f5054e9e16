/*
 * Opens a file for reading and runs its work on a caller-supplied Handler, reporting results
 * through a ReadCallback. open() builds the stream and then posts a FileReaderSkipTask, so the
 * start position is reached on the handler thread before any work posted later to that handler.
 * Failures are reported to the ChunkSampleSource held by the listener, and notifyError then closes
 * the stream. The static accessors let tasks in this package reach the stream, the listener and
 * the close routine.
 */
package disk;

import android.os.Handler;

import util.Result;

import ad.LogDelegate;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import app.cache.media.io.CacheFileMediator;
import app.cache.media.io.ChunkSampleSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 非同期のファイル読み込み処理
 * 非同期メソッドの完了通知は、Callback で行う
 * たとえ呼び出しもとのスレッドが同期処理中であったとしても Callback は
 * 生成時に指定された Handler のスレッドで呼び出される。
 * ためクラス内は synchronized しない。
 *
 * <p>Creation: open() static 関数を使う。
 */
public class DiskFileReader {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public interface ReadCallback {
        void onDiskDataRead(DiskFileReader reader, byte[] data, int size);
    }

    public FileInputStream stream;

    public final Handler handler;
    public final ReadCallback listener;

    /**
     * Returns a failure Result when the file cannot be opened, otherwise a success Result holding
     * the reader; the skip runs later on the handler thread, so its errors arrive through the
     * listener, not through this return value.
     */
    public static Result open(
            File file, int seekPosition, Handler threadHandler, ReadCallback listener, LogDelegate logger) {
        final FileInputStream stream;
        try {
            stream = new FileInputStream(file);
        } catch (FileNotFoundException exception) {
            return Result.failure(new DetailedError(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_CONSTRUCT_ERROR, exception));
        }
        final DiskFileReader reader = new DiskFileReader(stream, threadHandler, listener, logger);
        // 読み込み開始位置を設定。
        reader.handler.post(new FileReaderSkipTask(reader, seekPosition));
        return Result.success(reader);
    }

    public DiskFileReader(
            FileInputStream stream, Handler handler, ReadCallback listener, LogDelegate logger) {
        this.stream = stream;
        this.handler = handler;
        this.listener = listener;
    }

    public static FileInputStream getStream(DiskFileReader reader) {
        return reader.stream;
    }

    /**
     * The listener must be a CacheFileMediator whose callback is a ChunkSampleSource, otherwise the
     * casts throw. The error is reported first and the stream is closed after.
     */
    public static void notifyError(DiskFileReader reader, DetailedError error) {
        ((ChunkSampleSource) ((CacheFileMediator) reader.listener).callback).onError(error);
        reader.close();
    }

    public static ReadCallback getListener(DiskFileReader reader) {
        return reader.listener;
    }

    public static void closeReader(DiskFileReader reader) {
        reader.close();
    }

    /**
     * Returns at once when the stream is already null; when close throws, the error goes to the
     * listener's ChunkSampleSource and the field keeps its stream.
     */
    public final void close() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException exception) {
            DetailedError error = new DetailedError(
                    AdErrorCode.FILE_READER_CLOSE_INPUT_STREAM_ERROR,
                    "fail to close file input stream", exception);
            ((ChunkSampleSource) ((CacheFileMediator) this.listener).callback).onError(error);
            return;
        }
        this.stream = null;
    }
}
