/*
 * Places the cache files in a fixed-name subdirectory of the given root, managed through one
 * FileDirectory.
 */
package disk;

import ad.LogDelegate;

import java.io.File;

/**
 * メディアによるキャッシュ用ディレクトリを表す
 */
public class CacheDirectory {

    public final FileDirectory cache;

    public CacheDirectory(File root, LogDelegate logger) {
        File cacheDirectory = new File(root, "com.example_vendor");
        cache = new FileDirectory(cacheDirectory, logger);
    }
}
