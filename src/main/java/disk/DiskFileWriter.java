/*
 * Opens a file for appending and runs truncation, writes and close on a caller-supplied Handler,
 * so they execute one after another in posting order on that thread. open() posts a
 * FileTruncateTask first, which cuts the file back to the requested position; because the stream
 * appends, every later FileWriteTask continues from that new end. Each task reports through the
 * WriteCallback, and a failure reported via notifyError also closes the stream, after which queued
 * tasks see a null stream and report a closed-writer error.
 */
package disk;

import android.os.Handler;
import android.util.Log;

import util.Result;

import ad.LogDelegate;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 非同期のファイル書き込み処理
 * 非同期メソッドの完了通知は、Callback で行う。
 * たとえ呼び出しもとのスレッドが同期処理中であったとしても Callback は
 * 生成時に指定された Handler のスレッドで呼び出される。
 * ためクラス内は synchronized しない。
 *
 * <p>Creation: open() static 関数を使う。
 */
public class DiskFileWriter {

    public interface WriteCallback {
        /**
         * 書き込みタスクの完了時に呼び出される。
         */
        void onSuccess();

        /**
         * 処理を続行できないエラーが発生した時に呼び出される。
         */
        void onError(DetailedError error);
    }

    public static final String TAG = "a.b.a.a.l.l";

    public final WriteCallback callback;
    public final Handler handler;

    public FileOutputStream stream;

    public final LogDelegate logger;

    /**
     * Example: a 5000-byte file opened with writePosition 3000 is cut to 3000 bytes before the
     * first queued write, while writePosition 6000 leaves the file at 5000 bytes.
     */
    public static Result open(
            File rawFile, int writePosition, Handler threadHandler, WriteCallback callback, LogDelegate logger) {
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(rawFile, true);
        } catch (FileNotFoundException exception) {
            return Result.failure(new DetailedError(AdErrorCode.FILE_WRITER_FILE_OUTPUT_STREAM_CONSTRUCT_ERROR, exception));
        }
        DiskFileWriter writer = new DiskFileWriter(stream, threadHandler, callback, logger);
        writer.handler.post(new FileTruncateTask(writer, writePosition));
        return Result.success(writer);
    }

    public DiskFileWriter(
            FileOutputStream stream, Handler handler, WriteCallback callback, LogDelegate logger) {
        this.stream = stream;
        this.handler = handler;
        this.callback = callback;
        this.logger = logger;
    }

    public static FileOutputStream getStream(DiskFileWriter writer) {
        return writer.stream;
    }

    public static void notifyError(DiskFileWriter writer, DetailedError error) {
        writer.callback.onError(error);
        writer.closeStream();
    }

    public static WriteCallback getCallback(DiskFileWriter writer) {
        return writer.callback;
    }

    public static void closeWriter(DiskFileWriter writer) {
        writer.closeStream();
    }

    /**
     * 非同期の close
     * Handler のスレッドで実行されるので、書き込みタスクと衝突しない
     */
    public void closeAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DiskFileWriter.closeWriter(DiskFileWriter.this);
            }
        });
    }

    /**
     * Unlike the reader, a close failure is only logged and the field is cleared anyway, so
     * repeated calls return early.
     */
    public final void closeStream() {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException exception) {
            logger.logWarning(TAG, Log.getStackTraceString(exception));
        }
        this.stream = null;
    }

}
