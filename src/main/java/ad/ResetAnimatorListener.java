/*
 * When its animation ends, restores a swiped view's opacity, translation and saved height, then
 * notifies the owner's callback with the view and tag. Any throwable is reported instead of being
 * thrown.
 */
package ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.ViewGroup;

public class ResetAnimatorListener extends AnimatorListenerAdapter {
    public final int height;
    public final ViewGroup.LayoutParams layoutParams;
    public final SwipeDismissListener owner;

    public ResetAnimatorListener(SwipeDismissListener owner2, ViewGroup.LayoutParams lp, int height2) {
        this.owner = owner2;
        this.layoutParams = lp;
        this.height = height2;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        try {
            this.owner.view.setAlpha(1.0f);
            this.owner.view.setTranslationX(0.0f);
            this.owner.view.setTranslationY(0.0f);
            // Writes the height captured at construction back into the same layout params;
            // setLayoutParams makes the view lay out again.
            this.layoutParams.height = this.height;
            this.owner.view.setLayoutParams(this.layoutParams);
            // The swipe-end callback is posted to the handler, so it runs after this animation
            // callback has returned.
            this.owner.handler.post(new RepeatingTask() {
                @Override
                public void execute() {
                    ResetAnimatorListener.this.owner.callback.onSwipeEnd(ResetAnimatorListener.this.owner.view, ResetAnimatorListener.this.owner.tag);
                }
            });
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }
}
