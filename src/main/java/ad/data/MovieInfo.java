/*
 * Carries a single buffering setting for partial-cache movie playback.
 */
package ad.data;

/**
 * How a partial-cache movie plays: bufferMs is how far ahead of the position the data must be.
 */
public class MovieInfo {
    public int bufferMs;
}
