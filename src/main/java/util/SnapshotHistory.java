/*
 * Keeps weak references to recorded objects, so recording never keeps them alive, and builds a
 * fresh list of those the garbage collector has not yet cleared.
 */
package util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Weak references to objects recorded over time; getSnapshots gives those still alive.
 */
public class SnapshotHistory {
    public final List<WeakReference> refs = new ArrayList<>();

    public void record(Object snapshot) {
        refs.add(new WeakReference(snapshot));
    }

    public List getSnapshots() {
        List snapshots = new ArrayList();
        for (WeakReference ref : refs) {
            // get() returns null once the object is collected; cleared entries stay in refs and
            // are only skipped here.
            Object snapshot = ref.get();
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }
        return snapshots;
    }
}
