/*
 * Converts animator frame times into playback positions for AnimationClock.
 */
package ad.playback;

import android.animation.TimeAnimator;

/**
 * Moves the clock with its animator's frames and tells the listener the new position.
 */
public class TimeListener implements TimeAnimator.TimeListener {
    public final AnimationClock clock;
    public final AnimationClock.AnimationListener listener;

    public TimeListener(AnimationClock clock, AnimationClock.AnimationListener listener) {
        this.clock = clock;
        this.listener = listener;
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // TimeAnimator gives totalTime in milliseconds since it started, so it is scaled to
        // microseconds; deltaTime is not used.
        clock.elapsedUs = totalTime * 1000;
        // Example: a start of 2,000,000 µs and a totalTime of 500 ms report 2,500,000 µs.
        listener.onClockUpdate(clock.startPositionUs + clock.elapsedUs);
    }
}
