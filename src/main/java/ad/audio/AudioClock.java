/*
 * AudioPipe.pump advances bufferedUs and ended. clear resets that progress but keeps enabled and
 * endTimeUs as they were.
 */
package ad.audio;

/**
 * How far the movie's sound has reached the player. Without an audio track it counts as buffered
 * and never finishes.
 */
public class AudioClock {
    public boolean enabled;
    public boolean ended;
    public long endTimeUs;
    public long bufferedUs;

    public boolean isBuffered(long timeUs) {
        return !enabled || ended || bufferedUs >= timeUs;
    }

    public boolean isFinished(long timeUs) {
        return enabled && ended && timeUs > endTimeUs;
    }

    public void clear() {
        ended = false;
        bufferedUs = 0;
    }
}
