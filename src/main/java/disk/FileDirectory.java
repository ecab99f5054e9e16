/*
 * Performs file operations by name inside one directory. For the exceptions it catches, it returns
 * a Result or CacheResult carrying a DetailedError with a specific AdErrorCode and the absolute
 * path. Every per-file method goes through resolve, so names are taken relative to the directory.
 * read calls length first to size its buffer, so the length reported at that moment decides how
 * many bytes it expects. A failure while closing a stream is only logged through the LogDelegate
 * and does not change the returned result.
 */
package disk;

import ad.LogDelegate;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import android.util.Log;

import util.CacheResult;
import util.Result;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileDirectory {
    /**
     * Prefix for the close-failure stack traces written to the logger.
     */
    public static final String TAG = "a.b.a.a.l.a";
    public final File directory;
    public final LogDelegate logger;

    public FileDirectory(File file, LogDelegate logDelegate) {
        this.directory = file;
        this.logger = logDelegate;
    }

    /**
     * On success, holds the entry names, not full paths, in the order listFiles yields them; an
     * empty directory gives an empty list.
     */
    public Result list() {
        File[] files;
        try {
            files = this.directory.listFiles();
        }
        catch (SecurityException securityException) {
            // The SecurityException case and the null case share one error code; only the presence
            // of a cause tells them apart.
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, "Data directory path: " + this.directory.getAbsolutePath(), securityException));
        }
        // listFiles gives null for a directory that is missing or cannot be read.
        if (files == null) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_LIST_FILES_EXCEPTION, "Data directory path: " + this.directory.getAbsolutePath(), null));
        }
        List<String> arrayList = new ArrayList<String>();
        for (File file : files) {
            arrayList.add(file.getName());
        }
        return Result.success(arrayList);
    }

    /**
     * A SecurityException becomes a failure Result rather than being reported as false.
     */
    public Result exists(String fileName) {
        File file = this.resolve(fileName);
        try {
            return Result.success(file.exists());
        }
        catch (SecurityException securityException) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_EXISTS_EXCEPTION, "File path: " + file.getAbsolutePath(), securityException));
        }
    }

    /**
     * Opening without append truncates an existing file, or creates it, so data replaces any
     * earlier contents.
     */
    public CacheResult write(String fileName, byte[] data) {
        File file = this.resolve(fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(data);
            // If making the file readable by everyone fails, the method returns failure before the
            // flush and sync; the finally block still closes the stream.
            if (!file.setReadable(true, false)) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_SET_READABLE_FAILED, "File path: " + file.getAbsolutePath(), null));
            }
            fileOutputStream.flush();
            // sync forces the written bytes to the storage device before success is reported.
            fileOutputStream.getFD().sync();
            return CacheResult.success();
        }
        catch (SecurityException securityException) {
            return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_SECURITY_EXCEPTION, "File path: " + file.getAbsolutePath(), securityException));
        }
        catch (IOException iOException) {
            return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_SAVE_DATA_IO_EXCEPTION, "File path: " + file.getAbsolutePath(), iOException));
        }
        finally {
            // The stream is null when the FileOutputStream constructor itself threw, so there is
            // nothing to close.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException iOException) {
                    this.logger.log(TAG + ": " + Log.getStackTraceString(iOException));
                }
            }
        }
    }

    /**
     * An existing path counts as success with no permission changes, even if it is not a directory
     * or lacks the permissions set below.
     */
    public CacheResult initialize() {
        try {
            if (this.directory.exists()) {
                return CacheResult.success();
            }
            if (!this.directory.mkdirs()) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_INITIALIZE_MKDIRS_FAILED, "Data directory path: " + this.directory.getAbsolutePath(), null));
            }
            // New directories become readable by all, writable by the owner only (ownerOnly is
            // true), and executable by all; each failed step returns its own error code.
            if (!this.directory.setReadable(true, false)) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_READABLE_FAILED, "Data directory path: " + this.directory.getAbsolutePath(), null));
            }
            if (!this.directory.setWritable(true, true)) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_WRITABLE_FAILED, "Data directory path: " + this.directory.getAbsolutePath(), null));
            }
            if (!this.directory.setExecutable(true, false)) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SET_EXECUTABLE_FAILED, "Data directory path: " + this.directory.getAbsolutePath(), null));
            }
            return CacheResult.success();
        }
        catch (SecurityException securityException) {
            return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_INITIALIZE_SECURITY_EXCEPTION, "Data directory path: " + this.directory.getAbsolutePath(), securityException));
        }
    }

    /**
     * Builds the child path without touching the file system; the file need not exist.
     */
    public File resolve(String fileName) {
        return new File(this.directory, fileName);
    }

    /**
     * File.length returns 0 for a missing file, so a missing name still yields success with 0.
     */
    public Result length(String fileName) {
        File file = this.resolve(fileName);
        try {
            return Result.success((int) file.length());
        }
        catch (SecurityException securityException) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_LENGTH_EXCEPTION, "File path: " + file.getAbsolutePath(), securityException));
        }
    }

    public Result read(String fileName) {
        // For a missing file the length is 0, so the buffer is empty, and opening the
        // FileInputStream then throws FileNotFoundException, which becomes the IO_EXCEPTION
        // failure.
        Result result = this.length(fileName);
        if (!result.success) {
            return Result.failure(result.error);
        }
        int fileLength = (Integer) result.value;
        File file = this.resolve(fileName);
        BufferedInputStream inputStream = null;
        byte[] buffer;
        int offset;
        try {
            // Allocating before opening the stream lets an oversized length surface as the
            // OutOfMemoryError caught below.
            buffer = new byte[fileLength];
            inputStream = new BufferedInputStream(new FileInputStream(file));
            offset = 0;
            int attempts = 0;
            // fill the buffer with at most 16 reads
            while (offset < fileLength && attempts < 16) {
                // Each read asks only for the remaining bytes, so offset never passes fileLength.
                // For example, a 100-byte file read in chunks of 40, 40 and 20 ends after three
                // reads with offset at 100.
                int count = inputStream.read(buffer, offset, fileLength - offset);
                // End of stream before fileLength bytes means the file holds fewer bytes than
                // length reported.
                if (count < 0) {
                    return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_UNEXPECTED_EOF));
                }
                offset += count;
                ++attempts;
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_OUT_OF_MEMORY, "File path: " + file.getAbsolutePath(), outOfMemoryError));
        }
        catch (SecurityException securityException) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_SECURITY_EXCEPTION, "File path: " + file.getAbsolutePath(), securityException));
        }
        catch (IOException iOException) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_IO_EXCEPTION, "File path: " + file.getAbsolutePath(), iOException));
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException iOException) {
                    this.logger.log(TAG + ": " + Log.getStackTraceString(iOException));
                }
            }
        }
        // Reached when 16 reads ended without filling the buffer. A file that grew after length
        // was taken is still read only up to fileLength bytes.
        if (offset < fileLength) {
            return Result.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_LOAD_DATA_INPUT_STREAM_READ_EXCEED_THRESHOLD));
        }
        return Result.success(new LoadedData(buffer, fileLength));
    }
}
