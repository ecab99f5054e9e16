/*
 * Implements drag-to-dismiss and tap detection as a touch listener for one view. A down event
 * records the start point and, when a dismiss callback exists, starts velocity tracking. Moves
 * past the touch slop start a drag that translates and fades the view. On release the view is
 * dismissed (animated out, then its height collapsed) or animated back, or, if no drag happened, a
 * tap is reported when the release lies within the view plus slop. The drag fields are per-gesture
 * state shared across events, reset on up and on a tracked cancel, and swipe callbacks are posted
 * through a main-looper handler.
 */
package ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/** Lets a view be dragged away; on release it is either dismissed or animated back into place. */
public class SwipeDismissListener implements View.OnTouchListener {
    /**
     * Receives drag lifecycle events; without one, no tracking or dragging happens and a release
     * is only checked as a tap.
     */
    interface DismissCallback {
        void onSwipeEnd(View view, Object token);
        void onTouchDown(Object token);
        void onSwipeStart(View view, Object token);
    }

    /**
     * Receives taps: onTap and then onClick are called for one tap, and onClick gets the raw down
     * point and the view-local release point.
     */
    interface SwipeListener {
        void onClick(View view, Object token, float downX, float downY, float currentX, float currentY);
        void onTap(Object token);
    }

    public final View view;
    /**
     * Token passed back unchanged in every callback.
     */
    public final Object tag;
    public final SwipeListener listener;
    public final DismissCallback callback;

    public final int touchSlop;
    /**
     * Sixteen times the platform minimum fling velocity, in pixels per second, so a release must
     * be far faster than the system default to count as a fling.
     */
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    /**
     * Platform short animation time in milliseconds, used by the cancel, dismiss, recover and
     * collapse animations.
     */
    public final long animationDuration;

    public final Handler handler;

    /**
     * Raw screen coordinates of the current gesture's down event.
     */
    public float downX;
    public float downY;
    /**
     * Signed slop subtracted from the translation, so the view does not jump by the slop distance
     * when a drag begins.
     */
    public int slopX;
    public int slopY;
    /**
     * Last drag displacement, used to shift incoming event coordinates while the view is
     * translated.
     */
    public float deltaX;
    public float deltaY;
    /**
     * Set once a move passes the slop in the current gesture; cleared on up or on a tracked
     * cancel.
     */
    public boolean dragging;
    /**
     * Non-null only while a gesture with a callback is tracked; recycled and nulled when it ends.
     */
    public VelocityTracker velocityTracker;

    public SwipeDismissListener(View view, Object tag, SwipeListener listener, DismissCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);

        this.view = view;
        this.tag = tag;
        this.listener = listener;
        this.callback = callback;

        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            // offset because the view is translated during swipe
            event.offsetLocation(deltaX, deltaY);

            // Clamped to 1 so the fade ratios below never divide by zero for a view with no size
            // yet.
            int viewWidth = Math.max(1, view.getWidth());
            int viewHeight = Math.max(1, view.getHeight());

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                // Tracking starts only with a callback; otherwise later moves are ignored and the
                // release is only checked as a tap.
                if (callback != null) {
                    callback.onTouchDown(tag);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false lets the view's own touch handling process the press.
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A tracked cancel animates the view back to rest, posts onSwipeEnd after that
                // animation, then clears the per-gesture state.
                if (callback != null && velocityTracker != null) {
                    view.animate()
                            .translationX(0)
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    handler.post(new RepeatingTask() {
                                        @Override public void execute() {
                                            callback.onSwipeEnd(view, tag);
                                        }
                                    });
                                }
                            });
                    // A recycled tracker must not be used again, so the field is nulled.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    deltaX = 0;
                    deltaY = 0;
                    downX = 0;
                    downY = 0;
                    dragging = false;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // View-local release point, shifted by the drag offset above; used only for the
                // tap check.
                float clickX = event.getX();
                float clickY = event.getY();

                boolean consumed;
                if (callback != null && velocityTracker != null) {
                    // Displacement since down in raw screen pixels, e.g. down at 100 and up at 260
                    // gives dx 160.
                    final float dx = event.getRawX() - downX;
                    final float dy = event.getRawY() - downY;
                    velocityTracker.addMovement(event);
                    // Units of 1000 give velocities in pixels per second, matching the fling
                    // limits.
                    velocityTracker.computeCurrentVelocity(1000);

                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityY);
                    boolean dismiss = false;

                    // Dragging past half the view on either axis dismisses; with width 300, |dx|
                    // must exceed 150 (integer division).
                    if (Math.abs(dx) > viewWidth / 2 && dragging) {
                        dismiss = true;
                    }

                    if (Math.abs(dy) > viewHeight / 2 && dragging) {
                        dismiss = true;
                    }

                    // A fling dismisses only if both axis speeds lie within the limits and at
                    // least one axis moves the same way as its displacement; dx 40 with velocityX
                    // 3000 matches, dx 40 with velocityX -3000 does not.
                    if (!dismiss && minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && minFlingVelocity <= absVelocityY && absVelocityY <= maxFlingVelocity && dragging) {
                        boolean dismissX = (velocityX < 0) == (dx < 0);
                        boolean dismissY = (velocityY < 0) == (dy < 0);
                        if (dismissX || dismissY) {
                            dismiss = true;
                        }
                    }

                    if (dismiss) {
                        // Dismiss throws the view to twice its displacement and fades it out, then
                        // runs collapseHeight; errors there are logged so the animation callback
                        // does not throw.
                        view.animate()
                                .translationX(dx * 2)
                                .translationY(dy * 2)
                                .alpha(0)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            collapseHeight(SwipeDismissListener.this);
                                        } catch (Throwable e) {
                                            ErrorReporter.logException(e);
                                        }
                                    }
                                });
                        consumed = true;
                    } else if (dragging) {
                        // Recover
                        view.animate()
                                .translationX(0)
                                .translationY(0)
                                .alpha(1)
                                .setDuration(animationDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // onSwipeEnd is reported only after the view is back at
                                        // rest.
                                        handler.post(new RepeatingTask() {
                                            @Override public void execute() {
                                                callback.onSwipeEnd(view, tag);
                                            }
                                        });
                                    }
                                });
                        consumed = true;
                    } else {
                        // No drag happened, so the release is left to the tap check below.
                        consumed = false;
                    }
                    velocityTracker.recycle();
                } else {
                    consumed = false;
                }
                // Cleared in both branches; with no callback it was already null.
                velocityTracker = null;

                // The tap region is the view enlarged by touchSlop on each side: width 200 with
                // slop 8 accepts clickX from -8 to 208.
                if (!consumed && listener != null && -touchSlop <= clickX && clickX <= touchSlop + viewWidth && -touchSlop <= clickY && clickY <= touchSlop + viewHeight) {
                    listener.onTap(tag);
                    listener.onClick(view, tag, downX, downY, clickX, clickY);
                    consumed = true;
                }
                // Resets the offsets so the next gesture starts unshifted; the view's translation
                // is left to any running animation.
                deltaX = 0;
                deltaY = 0;
                downX = 0;
                downY = 0;
                dragging = false;
                return consumed;
            }
            case MotionEvent.ACTION_MOVE: {
                if (callback == null || velocityTracker == null) {
                    break;
                }

                // Remembers whether this move starts the drag, so onSwipeStart is posted once per
                // gesture.
                boolean preDragging = dragging;
                velocityTracker.addMovement(event);
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;

                // Once set, dragging stays true for the rest of the gesture even if the finger
                // comes back within the slop.
                if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                    dragging = true;
                    slopX = (dx > 0 ? touchSlop : -touchSlop);
                    slopY = (dy > 0 ? touchSlop : -touchSlop);
                    // Keeps the parent from intercepting later events, so a scrolling container
                    // cannot take over the drag.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel the view's own touch handling
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // Copies the move and changes only its action to cancel, keeping the pointer
                    // index bits.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex()
                                    << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    // This is sent on every move beyond the slop, not only on the first.
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (dragging) {
                    deltaX = dx;
                    deltaY = dy;
                    // Example: touchSlop 8 and dx 20 give slopX 8 and a translation of 12, so the
                    // view moves on from the point where the slop was crossed.
                    view.setTranslationX(dx - slopX);
                    view.setTranslationY(dy - slopY);
                    // Each axis fades linearly to half opacity at one full view size of drag and
                    // to zero at two, e.g. dx equal to the width gives 0.5; the two factors
                    // multiply.
                    float alphaX = Math.max(0, Math.min(1, 1 - 0.5f * Math.abs(dx) / viewWidth));
                    float alphaY = Math.max(0, Math.min(1, 1 - 0.5f * Math.abs(dy) / viewHeight));
                    view.setAlpha(alphaX * alphaY);
                    if (!preDragging) {
                        handler.post(new RepeatingTask() {
                            @Override public void execute() {
                                callback.onSwipeStart(view, tag);
                            }
                        });
                    }
                    // Consumes moves during a drag so the view does not act on them.
                    return true;
                }
                break;
            }
            }
        } catch (Throwable e) {
            // Any failure is logged and the event falls through to return false.
            ErrorReporter.logException(e);
        }
        return false;
    }

    /**
     * Shrinks the dismissed view's height to 1, then puts the view back as it was and reports
     * onSwipeEnd.
     */
    public static void collapseHeight(final SwipeDismissListener that) {
        // Returns before touching the layout when there is no callback.
        if (that.callback == null) {
            return;
        }

        final ViewGroup.LayoutParams lp = that.view.getLayoutParams();
        // Read before the animator starts, so it is the full height from before any collapse step.
        final int originalHeight = that.view.getHeight();

        // Animates integer heights from the current height down to 1 over the short animation
        // time, e.g. 120 px shrinking through intermediate values to 1.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(that.animationDuration);
        // Both listeners get this listener and the same layout params object, and the reset
        // listener also gets the original height.
        animator.addListener(new ResetAnimatorListener(that, lp, originalHeight));
        animator.addUpdateListener(new HeightAnimationListener(that, lp));
        animator.start();
    }
}
