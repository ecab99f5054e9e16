/*
 * Prunes a cache down to a chosen set of keys, deleting each dropped key from both the cache
 * manager and the file store.
 */
package ad;

import disk.FileManager;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import resource.CacheManager;
import util.CacheResult;

public class SourceFallbackLoader {
    
    public final FileManager source;
    public final WeakAdRegistry store;
    public final CacheManager provider;
    
    public SourceFallbackLoader(FileManager source, WeakAdRegistry store, CacheManager provider) {
        this.source = source;
        this.store = store;
        this.provider = provider;
    }
    
    // Drops every cached key that is not in preferredKeys; stops at the first deletion that fails.
    public CacheResult resolveFirstSuccess(Collection preferredKeys) {
        // Gathered before any removal so the delete loop works from a fixed set; e.g. cache keys
        // a, b, c with preferred {b} removes a and c.
        Set keysToRemove = new HashSet();
        CacheManager cache = this.provider;
        List keysByInsertion = (List)cache.getKeys();
        for (Object key : keysByInsertion) {
            if (!preferredKeys.contains(key)) {
                keysToRemove.add(key);
            }
        }
        for(Object key : keysToRemove) {
            // The cache entry goes first, so a failed file delete leaves that key already gone
            // from the cache.
            cache.remove((String)key);
            CacheResult result = source.deleteWithSuccessMarker((String)key);
            if (!result.success) {
                return result;
            }
        }
        return CacheResult.success();
    }
}
