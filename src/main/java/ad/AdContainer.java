/*
 * Contract for a host that shows, hides and clears an ad and exposes its FrameLayout.
 */
package ad;

import android.widget.FrameLayout;

public interface AdContainer
{
    void show();

    void hide();

    void clear();

    FrameLayout getContainer();
}
