/*
 * Delivers the load-success callback. It is skipped once the loader is destroyed, for example
 * after an ErrorNotifier ran, or when the ad or listener is missing.
 */
package ad;

public class LoadSuccessNotifier
        implements Runnable
{

    public final AdEventDispatcher loader;

    public LoadSuccessNotifier(AdEventDispatcher loader)
    {
        this.loader = loader;
    }

    @Override
    public void run()
    {
        if (this.loader.destroyed || this.loader.ad == null || this.loader.listener == null) {
            return;
        }
        this.loader.listener.onFiveAdLoad(this.loader.ad);
    }
}
