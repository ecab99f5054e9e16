/*
 * Forwards a click on the layout to the owner's updateSoundSetting with false and that layout;
 * anything thrown is logged through ErrorReporter instead of escaping onClick.
 */
package ad;

import android.view.View;
import android.widget.FrameLayout;

public final class ClickListener implements View.OnClickListener {
    public final AdController owner;
    public final FrameLayout layout;

    public ClickListener(AdController owner, FrameLayout layout) {
        this.owner = owner;
        this.layout = layout;
    }

    @Override
    public void onClick(View view) {
        try {
            owner.updateSoundSetting(false, layout);
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }
}
