/*
 * Polls every 200 ms whether the host's activity is still in the foreground and dismisses the host
 * once it is not. The check runs at most 26 times: the pre-increment values 0 to 25 pass, and the
 * 27th run returns without reposting, which ends the loop.
 */
package ad;

public class PollTask extends RepeatingTask {
    public final FullscreenAdController host;
    public int attempts = 0;

    public PollTask(FullscreenAdController host){
        super();
        this.host = host;
    }

    @Override
    public void execute() {
        if (this.attempts++ > 25L){
            return;
        }
        if (FullscreenAdController.isAppInForeground(FullscreenAdController.getActivity(this.host))){
            FullscreenAdController.getHandler(this.host).postDelayed(this, 200L);
        } else {
            this.host.dismiss();
        }
    }
}
