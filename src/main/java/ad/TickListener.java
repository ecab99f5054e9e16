/*
 * Forwards each tracking event to the owning AdController as a viewable impression, with the time
 * cast to int.
 */
package ad;

import event.EventInfo;
import player.tracking.EventState;

public class TickListener implements EventState.Listener {
   public final AdController owner;

   public TickListener(AdController controller) {
      this.owner = controller;
   }

   @Override
   public void onEvent(long time, EventInfo error) {
      AdController.sendViewableImpression(this.owner, (int)time);
   }
}
