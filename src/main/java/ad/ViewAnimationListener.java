/*
 * Animation listener that, when an animation ends, removes the view from its parent through a task
 * posted on the given handler.
 */
package ad;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

// a listener for removing view from its parent on animation end
public final class ViewAnimationListener implements Animation.AnimationListener {
    public final View view;
    public final Handler handler;
    public ViewAnimationListener(Handler handler, View view) {
        this.handler = handler;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Removal is posted instead of done inline, so the parent changes only after the
        // animation's end callback has returned.
        handler.post(new RepeatingTask() {
            @Override
            public void execute() {
                AdViewUtils.removeFromParent(view);
            }
        });
    }
}
