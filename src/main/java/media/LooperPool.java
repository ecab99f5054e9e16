/*
 * Creates and starts count HandlerThreads up front and keeps them in a list, with nextIndex,
 * starting at 0, as the shared pick position; nothing here advances or wraps nextIndex.
 */
package media;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

/**
 * The pool of player threads that partial-cache movies share; nextIndex is the one to use next.
 */
public class LooperPool {
    public final List<HandlerThread> threads = new ArrayList<>();
    public int nextIndex;

    public LooperPool(int count) {
        for (int i = 0; i < count; i++) {
            // Threads are named "media.LooperPool 0" up to "media.LooperPool " plus count minus 1;
            // a count of zero or less leaves the list empty.
            HandlerThread thread = new HandlerThread("media.LooperPool " + i);
            thread.start();
            threads.add(thread);
        }
    }
}
