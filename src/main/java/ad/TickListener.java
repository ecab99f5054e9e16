package ad;

import errors.AdErrorInfo;
import player.tracking.EventState;

public class TickListener implements EventState.Listener {
   public final AdController owner;

   public TickListener(AdController controller) {
      this.owner = controller;
   }

   @Override
   public void onEvent(long time, AdErrorInfo error) {
      // The long time is narrowed to int and the error argument is ignored.
      AdController.onTick(this.owner, (int)time);
   }
}
