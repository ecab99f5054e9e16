/*
 * Tracks registered creatives through weak references, so the cache does not keep them alive, and
 * answers queries about which of them are active. Each query walks the list under the instance
 * lock and skips cleared references. If it finds any cleared references, it rebuilds the list
 * afterwards.
 */
package ad;

import ad.cache.ActiveCreative;
import model.Ad;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AdCache {
    /**
     * Holds only WeakReference entries; purgeCleared replaces the whole list instead of editing it
     * in place.
     */
    public List references = new ArrayList();

    public synchronized void register(ActiveCreative creative) {
        references.add(new WeakReference(creative));
    }

    public synchronized Set activeAds() {
        Set adSet = new HashSet();
        boolean needPurge = false;
        // Example: with three references, one cleared and one inactive, the set ends with one
        // creative and needPurge triggers a rebuild.
        for (WeakReference ref : (List<WeakReference>) references) {
            ActiveCreative creative = (ActiveCreative) ref.get();
            if (creative == null) {
                needPurge = true;
            } else if (creative.isActive()) {
                adSet.add(creative.creative);
            }
        }
        // Purging after the loop, rather than inside it, avoids changing the list while it is
        // being iterated.
        if (needPurge) {
            purgeCleared();
        }
        return adSet;
    }

    public synchronized int countMatching(Ad targetAd) {
        int count = 0;
        boolean needPurge = false;
        for (WeakReference ref : (List<WeakReference>) references) {
            ActiveCreative creative = (ActiveCreative) ref.get();
            if (creative == null) {
                needPurge = true;
            } else if (creative.isActive() && creative.creative.slotId.equals(targetAd.slotId)) {
                count++;
            }
        }
        if (needPurge) {
            purgeCleared();
        }
        return count;
    }

    /**
     * Called from the two synchronized queries, it runs under their lock; it reads each reference
     * again, so one cleared since the loop is dropped as well.
     */
    public final void purgeCleared() {
        List newList = new ArrayList();
        for (Object obj : references) {
            WeakReference ref = (WeakReference) obj;
            if (((ActiveCreative) ref.get()) != null) {
                newList.add(ref);
            }
        }
        references = newList;
    }
}
