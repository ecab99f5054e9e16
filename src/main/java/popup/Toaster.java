/*
 * Shows short toasts with the activity as context; the messages come from the activity's string
 * resources, so they follow its locale.
 */
package popup;

import android.app.Activity;
import android.widget.Toast;

import jp.veldalix.monst.R;

/**
 * Short toasts for the given activity.
 */
public class Toaster {
    private final Activity activity;

    public Toaster(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the fixed message that the contents could not be loaded.
     */
    public void show() {
        showMessage(activity.getString(R.string.info_cannot_load_try_again));
    }

    /**
     * Shows the fixed message that the server could not be reached.
     */
    public Toast showConnectionError() {
        return showMessage(activity.getString(R.string.connection_failed));
    }

    /**
     * Returns the toast so the caller can cancel it early; show() discards it.
     */
    public Toast showMessage(String message) {
        Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
