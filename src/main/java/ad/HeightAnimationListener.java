/*
 * Drives a view's height from a ValueAnimator. On each frame it writes the animated Integer into a
 * shared LayoutParams and assigns those params back to the host's view, which makes Android lay
 * the view out again. Any throwable is logged, including a ClassCastException if the animator
 * yields a non-Integer.
 */
package ad;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public class HeightAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final SwipeDismissListener host;
    public final ViewGroup.LayoutParams params;

    public HeightAnimationListener(SwipeDismissListener host, ViewGroup.LayoutParams params){
        this.host = host;
        this.params = params;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        try {
            Integer newHeight = (Integer)animation.getAnimatedValue();
            this.params.height = newHeight;
            // Only changing params.height does not re-layout. Reassigning the params is what
            // applies the new height.
            this.host.view.setLayoutParams(this.params);
        } catch (Throwable t){
            ErrorReporter.logException(t);
        }
    }
}
