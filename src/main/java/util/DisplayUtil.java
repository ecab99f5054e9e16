/*
 * Static helpers that resolve colours through ContextCompat against the view's own context and
 * apply colours, backgrounds and a leading drawable to views.
 */
package util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * View helpers. Every int other than dp is a resource id, resolved through the view's context.
 */
public class DisplayUtil {

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 and becomes 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setBackgroundColor(View view, int colorRes) {
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void setBackgroundColorRes(View view, int colorRes) {
        // Same as setBackgroundColor; both take a colour resource id, not a colour value.
        setBackgroundColor(view, colorRes);
    }

    public static void setBackgroundResource(View view, int drawableRes) {
        view.setBackgroundResource(drawableRes);
    }

    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    public static void setTextColor(TextView view, int colorRes) {
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
    }

    public static void setTextColorRes(TextView view, int colorRes) {
        setTextColor(view, colorRes);
    }

    /**
     * Puts the drawable at the start (left) of the text.
     */
    public static void setTextDrawable(TextView view, int drawableRes) {
        // Passing zero for top, right and bottom clears any drawables there, and a zero
        // drawableRes clears the left one too.
        view.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
    }
}
