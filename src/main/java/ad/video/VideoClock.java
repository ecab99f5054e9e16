/*
 * Holds the video buffering progress that playback checks before it advances; the video pipe
 * writes it while it runs, and clear resets it for a new run.
 */
package ad.video;

/**
 * How far the movie's pictures have reached the player. Without a video track it is disabled and
 * counts as buffered.
 */
public class VideoClock {
    public boolean enabled;
    public boolean ended;
    public long endTimeUs;
    public long bufferedUs;

    public boolean isBuffered(long timeUs) {
        return !enabled || ended || bufferedUs >= timeUs;
    }

    /**
     * Leaves enabled and endTimeUs untouched; only the progress of a run is reset.
     */
    public void clear() {
        ended = false;
        bufferedUs = 0;
    }
}
