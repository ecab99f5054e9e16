/*
 * Click handler that asks the host controller to update its sound setting, passing true and its
 * container. Any error thrown is logged and never reaches the view system.
 */
package ad;

import android.view.View;
import android.widget.FrameLayout;

public final class ControlClickListener implements android.view.View.OnClickListener
{
    public final AdController host;
    public final FrameLayout container;

    public ControlClickListener(AdController host, FrameLayout container)
    {
        this.host = host;
        this.container = container;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            host.updateSoundSetting(true, container);
        }
        catch (Throwable t)
        {
            ErrorReporter.logException(t);
        }
    }
}
