/*
 * Tracks ads through weak references, each paired with the resource file list that
 * CacheManager.getFiles returned when the ad was added. collectLiveKeys returns the files of ads
 * that are still reachable and drops entries whose ads have been collected. Between calls to it,
 * the list only grows.
 */
package ad;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import model.Ad;
import resource.CacheManager;

public class WeakAdRegistry {
    public final CacheManager resolver;

    /**
     * Guarded by lock; collectLiveKeys replaces this list instead of editing it.
     */
    public List entries;
    public final Object lock = new Object();

    private static class WeakAdEntry {
        public final WeakReference ref;
        public final List events;

        public WeakAdEntry(WeakReference ref, List events) {
            this.ref = ref;
            this.events = events;
        }
    }

    public WeakAdRegistry(CacheManager resolver) {
        this.resolver = resolver;
        this.entries = new ArrayList();
    }

    public void addAd(Ad ad) {
        // The files are resolved outside the lock; only the append is synchronized.
        WeakAdEntry entry = new WeakAdEntry(new WeakReference(ad), resolver.getFiles(ad));
        synchronized (lock) {
            entries.add(entry);
        }
    }

    public Set collectLiveKeys() {
        Set keys = new HashSet();
        List list = new ArrayList();
        synchronized (lock) {
            for (WeakAdEntry entry : (List<WeakAdEntry>) entries) {
                Object obj = entry.ref.get();
                if (obj != null) {
                    list.add(entry);
                    keys.addAll(entry.events);
                }
            }
            this.entries = list;
        }
        return keys;
    }
}
