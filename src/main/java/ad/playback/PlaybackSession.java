/*
 * Groups mutable playback state in one object, so the player and its pipes all see the same
 * position, mute flag and sample source.
 */
package ad.playback;

import ad.audio.AudioClock;
import ad.video.VideoClock;
import app.cache.media.io.ChunkSampleSource;

/**
 * What the partial-cache player and its pipes share on the player's thread: the position, the
 * sound setting, the clock, how far each track is buffered, and the source of the samples.
 */
public class PlaybackSession {
    public final VideoClock videoClock;
    public final AudioClock audioClock;
    /**
     * Each session creates its own clock, so clocks are never shared between sessions.
     */
    public final AnimationClock clock = new AnimationClock();
    public long positionUs;
    public boolean muted;
    public ChunkSampleSource source;

    public PlaybackSession(VideoClock videoClock, AudioClock audioClock) {
        this.videoClock = videoClock;
        this.audioClock = audioClock;
    }
}
