/*
 * Sizes the controller's dialog window to MATCH_PARENT in both directions, so the dialog's content
 * covers the full screen.
 */
package ad;

import android.view.ViewGroup;

/**
 * Runs once the fullscreen dialog's root is attached: stretches the dialog's window over the whole
 * screen.
 */
public class FullscreenLayoutRunnable extends RepeatingTask {
    public final FullscreenAdController controller;

    public FullscreenLayoutRunnable(FullscreenAdController controller) {
        this.controller = controller;
    }

    @Override
    public void execute() {
        controller.dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
