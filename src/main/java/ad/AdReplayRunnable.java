/*
 * Delivers the replay callback to the dispatcher's listener when run, doing nothing if the
 * dispatcher is destroyed or its ad or listener is null; fields are read at run time.
 */
package ad;

import com.five_corp.ad.FiveAdInterface;
import com.five_corp.ad.FiveAdListener;

public class AdReplayRunnable implements Runnable {
   public final AdEventDispatcher holder;

   public AdReplayRunnable(AdEventDispatcher dispatcher) {
      this.holder = dispatcher;
   }

   @Override
   public void run() {
      if (!this.holder.destroyed) {
         FiveAdInterface ad = this.holder.ad;
         if (ad != null) {
            FiveAdListener listener = this.holder.listener;
            if (listener != null) {
               listener.onFiveAdReplay(ad);
            }
         }
      }

   }
}
