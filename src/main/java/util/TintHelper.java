/*
 * Installs a touch listener that sets a view's alpha to the given value on press, and back to
 * fully opaque on release or cancel. Both apply overloads lead to dimWhilePressed, and the
 * one-argument form uses 0.2.
 */
package util;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a view while it is pressed. The touch listener returns false, so clicks still arrive.
 */
public class TintHelper {

    public static void apply(View view) {
        apply(view, 0.2F);
    }

    public static void apply(View view, float pressedAlpha) {
        dimWhilePressed(view, pressedAlpha);
    }

    public static void dimWhilePressed(View view, final float pressedAlpha) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(pressedAlpha);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Alpha returns to 1 rather than to its earlier value, so a view that was
                    // already translucent ends fully opaque.
                    v.setAlpha(1F);
                }
                return false;
            }
        });
    }
}
