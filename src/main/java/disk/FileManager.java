/*
 * Deletes cached files together with their success-marker companions, working through
 * holder.cache. A marker is a zero-byte file whose name ResourceFileNames.toSuccessName derives
 * from the data file's name, so only its presence carries meaning.
 */
package disk;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;

import util.CacheResult;
import util.Result;

import java.io.File;

public class FileManager {
    public final CacheDirectory holder;

    public FileManager(CacheDirectory directory) {
        this.holder = directory;
    }

    /**
     * A missing file counts as success, so repeated deletes are harmless; only an existing file
     * that cannot be deleted is an error.
     */
    public final CacheResult deleteFile(String fileName) {
        File file;
        Result result = this.holder.cache.exists(fileName);
        if (!result.success) {
            return CacheResult.failure(result.error);
        }
        if (((Boolean) result.value).booleanValue()) {
            file = this.holder.cache.resolve(fileName);
            try {
                if (!file.delete()) {
                    return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_DELETE_FAILED, "File path: " + file.getAbsolutePath(), null));
                }
            }
            catch (SecurityException securityException) {
                return CacheResult.failure(new DetailedError(AdErrorCode.FIVE_DIRECTORY_FILE_DELETE_EXCEPTION, "File path: " + file.getAbsolutePath(), securityException));
            }
        }
        return CacheResult.success();
    }

    public CacheResult deleteWithSuccessMarker(String fileName) {
        // The data file is deleted first; if that fails, the marker stays in place and the method
        // returns early.
        Result result = this.deleteFile(fileName);
        if (!result.success) {
            return CacheResult.failure(result.error);
        }
        result = this.deleteFile(ResourceFileNames.toSuccessName(fileName));
        if (!result.success) {
            return CacheResult.failure(result.error);
        }
        return CacheResult.success();
    }

    public CacheResult markSuccess(String fileName) {
        fileName = ResourceFileNames.toSuccessName(fileName);
        // Writing an empty array creates the marker, or truncates an existing one to zero bytes.
        return this.holder.cache.write(fileName, new byte[0]);
    }
}
