/*
 * Runs an action once after a delay, or repeatedly on a fixed interval, through an Android Handler
 * created on the thread that calls postDelayed or postRepeating, which therefore needs a Looper.
 * The handler, runnable and cancelled flag are shared by both modes: each post removes the
 * previous runnable, resets the flag and creates new ones, and cancel stops whichever is pending.
 */
package app.glide;

import android.os.Handler;

public class DelayedTask {


    public interface Action {
        void run();
    }

    public Handler handler;
    public Runnable runnable;
    private boolean cancelled = false;
    private long initialDelay = 50;
    private long interval = 1000;
    private String tag = "";

    private void removeCallbacks(Handler handler, Runnable runnable) {
        if (handler == null || runnable == null) {
            return;
        }

        handler.removeCallbacks(runnable);
    }

    public DelayedTask() {

    }

    public DelayedTask(String tag) {
        this.tag = tag;
    }

    public void postDelayed(long delay, final Action action) {
        removeCallbacks(handler, runnable);

        this.cancelled = false;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                if (action != null) {
                    action.run();
                }
            }
        };


        handler.postDelayed(runnable, delay);
    }

    public DelayedTask setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    /**
     * The first run comes after initialDelay (50 ms), then each run reschedules itself with the
     * current interval; after setInterval(500) the action runs at about 50, 550, 1050 ms and so
     * on.
     */
    public void postRepeating(final Action action) {
        removeCallbacks(handler, runnable);
        this.cancelled = false;
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }

                if (action != null) {
                    action.run();
                }

                if (handler != null && runnable != null) {
                    handler.postDelayed(runnable, interval);
                }
            }
        };

        handler.postDelayed(runnable, initialDelay);
    }

    public void cancel() {
        this.cancelled = true;
        removeCallbacks(handler, runnable);
        handler = null;
        runnable = null;
    }

}
