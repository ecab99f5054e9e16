/*
 * Restarts a given animation on a view each time it ends, so it plays in a loop. The restart is
 * queued on the handler instead of being run inside onAnimationEnd.
 */
package ad;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the animation loop by re-queuing the animation when it's completed.
 */
public final class AnimationLoopListener implements Animation.AnimationListener {
    public final Handler handler;
    public final View view;
    public final Animation animation;

    public AnimationLoopListener(Handler handler, View view, Animation animation) {
        this.handler = handler;
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        handler.post(new RepeatingTask() {
            @Override public void execute() {
                // Uses the animation given to the constructor, not the one passed to
                // onAnimationEnd.
                view.startAnimation(AnimationLoopListener.this.animation);
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
