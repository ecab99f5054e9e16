/*
 * Selects cache directory entries whose names begin with "adcfg-", leaving out any that end in
 * "_SUCCESS".
 */
package ad;

import java.io.File;
import java.io.FilenameFilter;

public class CacheFileFilter implements FilenameFilter {
    public CacheFileFilter(DiskAdStorage host) {
    }

    @Override
    public boolean accept(File dir, String name) {
        return name.startsWith("adcfg-") && !name.endsWith("_SUCCESS");
    }
}
