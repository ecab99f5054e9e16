/*
 * Packages a stop call on the given playback timer as a Runnable that can be posted to a handler.
 */
package ad.timer;

/**
 * Stops the timer on its own handler.
 */
public class TimerStopTask implements Runnable {
    public final PlaybackTimer timer;

    public TimerStopTask(PlaybackTimer timer) {
        this.timer = timer;
    }

    @Override
    public void run() {
        timer.stop();
    }
}
