/*
 * Forwards a dialog's dismissal to its FullscreenAdController and logs any throwable rather than
 * letting it escape into the dialog callback.
 */
package ad;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnDismissListener {
    public final FullscreenAdController owner;

    public DismissListener(FullscreenAdController owner){
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            this.owner.dismiss();
        } catch (Throwable t){
            ErrorReporter.logException(t);
        }
    }
}
