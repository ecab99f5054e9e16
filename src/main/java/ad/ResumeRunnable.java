/*
 * When run, reports onFiveAdResume for the owner's ad to its listener. It skips this if the owner
 * is destroyed or has no ad or listener, and all three are read at run time, not at creation.
 */
package ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class ResumeRunnable implements Runnable {
    public final AdEventDispatcher owner;

    public ResumeRunnable(AdEventDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.destroyed) {
            return;
        }
        FiveAdInterface ad = owner.ad;
        if (ad == null) {
            return;
        }
        FiveAdListener listener = owner.listener;
        if (listener != null) {
            listener.onFiveAdResume(ad);
        }
    }
}
