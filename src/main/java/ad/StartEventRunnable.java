/*
 * Delivers onFiveAdStart to the dispatcher's FiveAdListener; it does nothing once the dispatcher
 * is destroyed or when its ad or listener is null.
 */
package ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class StartEventRunnable implements Runnable {
    public final AdEventDispatcher listener;
    public StartEventRunnable(AdEventDispatcher listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        if (listener.destroyed) {
            return;
        }

        // Each field is read once into a local so the null check and the call use the same value.
        FiveAdInterface ad = listener.ad;
        if (ad != null) {
            FiveAdListener adListener = listener.listener;
            if (adListener != null) {
                adListener.onFiveAdStart(ad);
            }
        }
    }
}
