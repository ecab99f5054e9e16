/*
 * Pairs a seek-bar button's view with the key that selects its icon.
 */
package controls;

import android.view.View;

/**
 * A seek-bar button and the key its icon is chosen by.
 */
public class ControlView {
    public final Object viewId;
    public final View view;

    public ControlView(Object viewId, View view) {
        this.viewId = viewId;
        this.view = view;
    }
}
