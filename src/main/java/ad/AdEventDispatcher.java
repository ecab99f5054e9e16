/*
 * Relays impression, click and view-through callbacks for one ad to its listener by posting them
 * to a handler on the main looper, so any thread may call the dispatch methods. Each posted task
 * checks the destroyed flag and the ad and listener fields when it runs, not when it is posted.
 * Setting destroyed or clearing either field therefore drops callbacks that are still queued as
 * well as later ones.
 */
package ad;

import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

/**
 * helper class to dispatch events (impression, click, and view-through) from the main thread.
 */
public class AdEventDispatcher {
    /**
     * Bound to the main looper in the constructor, so listener callbacks always run on the UI
     * thread whatever thread called dispatch.
     */
    public final Handler mainHandler;
    public FiveAdInterface ad;
    public FiveAdListener listener;
    /**
     * Read by every queued task at run time, so it affects tasks posted before it was set.
     */
    public boolean destroyed;

    public AdEventDispatcher(FiveAdInterface ad, FiveAdListener listener) {
        destroyed = false;
        this.ad = null;
        this.listener = null;
        this.ad = ad;
        this.listener = listener;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void dispatchImpression() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && ad != null && listener != null) {
                    listener.onFiveAdImpressionImage(ad);
                }
            }
        });
    }

    public void dispatchClick() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && ad != null && listener != null) {
                    listener.onFiveAdClick(ad);
                }
            }
        });
    }

    public void dispatchViewThrough() {
        mainHandler.post(new ViewThroughRunnable(this));
    }

    /**
     * Named form of the posted task. It keeps only the dispatcher and reads its fields when run,
     * with the same checks as the anonymous click and impression tasks.
     */
    public static class ViewThroughRunnable implements Runnable {

        public final AdEventDispatcher dispatcher;

        public ViewThroughRunnable(AdEventDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            if (!dispatcher.destroyed && dispatcher.ad != null && dispatcher.listener != null) {
                dispatcher.listener.onFiveAdViewThrough(dispatcher.ad);
            }
        }
    }
}
