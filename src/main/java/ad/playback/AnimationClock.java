/*
 * Holds the state of a movie's playback clock, which TimeListener advances from animator frames
 * and reports to an AnimationListener.
 */
package ad.playback;

import android.animation.TimeAnimator;

/**
 * The playing position: startPositionUs when the animator started, plus the time it has run.
 */
public class AnimationClock {
    public interface AnimationListener {
        void onClockUpdate(long positionUs);
    }

    public long startPositionUs;
    public long elapsedUs;
    public boolean running;
    public TimeAnimator animator;
}
