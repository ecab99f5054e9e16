/*
 * Advances a reader's stream to its start offset on the handler thread, and reports through the
 * reader's error path when the offset cannot be reached.
 */
package disk;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import java.io.IOException;

/**
 * 読み込み開始位置まで InputStream を skip するタスク。
 * skip() は指定したバイト数より少なく進むことがあるので、規定回数まで繰り返し呼び出す。
 */
public class FileReaderSkipTask implements Runnable {

    public final DiskFileReader reader;
    public final long skipBytes;

    public FileReaderSkipTask(DiskFileReader reader, long skipBytes) {
        this.reader = reader;
        this.skipBytes = skipBytes;
    }

    @Override
    public void run() {
        long skipped = 0;
        int skipCount = 0;
        try {
            // Example: for 1000 bytes, a first skip of 600 leaves 400 to request next; a skipBytes
            // of zero or less never enters the loop and reports nothing.
            while (skipped < skipBytes && skipCount < 16 /* 無限ループ回避 */) {
                final long current = DiskFileReader.getStream(reader).skip(skipBytes - skipped);
                skipped += current;
                skipCount++;
            }
        } catch (IOException e) {
            DiskFileReader.notifyError(reader, new DetailedError(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_ERROR));
            return;
        }

        if (skipped < skipBytes) {
            // 規定回数の skip で開始位置に届かなかった
            DiskFileReader.notifyError(reader, new DetailedError(AdErrorCode.FILE_READER_FILE_INPUT_STREAM_SKIP_EXCEED_THRESHOLD));
        }
    }
}
