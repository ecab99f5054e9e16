/*
 * Builds its whole look in the constructor: no title bar, a ProgressBar as the only content and a
 * transparent window background, so only the spinner shows. setCancelable(false) stops back
 * presses and outside touches from closing it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal "processing" dialog: a spinner on a transparent window that the user cannot cancel.
 * Build it on the main thread; dismiss() may then be called from any thread, because Dialog
 * posts it to the thread that built the dialog.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }
}
