/*
 * Ticks registered AdViewBase instances every 200 ms on the main thread. addListener records a
 * listener once, compared by identity, and starts a Timer if none is running. The timer thread
 * calls dispatchTicks, which takes a snapshot of the listeners under the lock. If the snapshot is
 * empty, dispatchTicks cancels and clears the timer so a later addListener starts a new one;
 * otherwise it posts updatePlayback for each listener in the snapshot to the main looper.
 */
package ad;

import util.SnapshotHistory;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TickScheduler {
    public final long intervalMillis = 200L;
    /**
     * Guards listeners and timer, which the caller's thread and the timer thread both touch.
     */
    public final Object lock;
    public final SnapshotHistory listeners;
    public Timer timer;
    public final Handler mainHandler;

    public TickScheduler() {
        this.lock = new Object();
        this.listeners = new SnapshotHistory();
        this.timer =  null;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public final void dispatchTicks() {
        final List snapshot;
        Object object = this.lock;
        synchronized (object) {
            snapshot = this.listeners.getSnapshots();
            if (this.timer != null && snapshot.isEmpty()) {
                this.timer.cancel();
                this.timer = null;
            }
        }
        if (!snapshot.isEmpty()) {
            // The snapshot is walked on the main thread outside the lock, so updatePlayback never
            // runs while the lock is held.
            this.mainHandler.post(new Runnable(){

                @Override
                public void run() {
                    for (AdViewBase view : (List<AdViewBase>) snapshot) {
                        view.updatePlayback();
                    }
                }
            });
        }
    }

    public void addListener(AdViewBase listener) {
        Object object = this.lock;
        synchronized (object) {
            List snapshot = this.listeners.getSnapshots();
            for (AdViewBase obj : (List<AdViewBase>) snapshot) {
                if (obj != listener) continue;
                return;
            }
            this.listeners.record(listener);
            // A null timer means no ticks are scheduled, either never started or cancelled by
            // dispatchTicks.
            if (this.timer == null) {
                this.timer = new Timer();
                TimerTask task = new TimerTask(){

                    @Override
                    public void run() {
                        TickScheduler.this.dispatchTicks();
                    }
                };
                this.timer.schedule(task, this.intervalMillis, this.intervalMillis);
            }
        }
    }
}
