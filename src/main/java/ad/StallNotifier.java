/*
 * Runnable that calls the dispatcher listener's stall callback with its ad, and does nothing once
 * the dispatcher is destroyed or lacks an ad or listener.
 */
package ad;

public class StallNotifier implements Runnable {
    public final AdEventDispatcher host;

    public StallNotifier(AdEventDispatcher host) {
        this.host = host;
    }

    @Override
    public void run() {
        if (!host.destroyed && host.ad != null && host.listener != null) {
            host.listener.onFiveAdStall(host.ad);
        }
    }
}
