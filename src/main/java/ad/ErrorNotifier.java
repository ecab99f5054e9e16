/*
 * Delivers a load error to the loader's listener at most once. The destroyed flag is set before
 * the ad and listener checks, so even when nothing is notified, later error or success
 * notifications for this loader are suppressed.
 */
package ad;

import com.five_corp.ad.FiveAdListener;

public class ErrorNotifier
        implements Runnable
{

    public final AdEventDispatcher loader;
    public final FiveAdListener.ErrorCode errorCode;

    public ErrorNotifier(AdEventDispatcher loader, FiveAdListener.ErrorCode errorCode)
    {
        this.loader = loader;
        this.errorCode = errorCode;
    }

    @Override
    public void run()
    {
        if (this.loader.destroyed) {
            return;
        }
        this.loader.destroyed = true;
        if (this.loader.ad == null || this.loader.listener == null) {
            return;
        }
        this.loader.listener.onFiveAdError(this.loader.ad, this.errorCode);
    }
}
