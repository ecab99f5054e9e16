/*
 * Extends the sample source base and carries the extraction result: one MediaFormat per track
 * kind, assigned after construction.
 */
package playback;

import android.media.MediaFormat;

import ad.LogDelegate;

import app.cache.media.io.ExtractionResult;
import app.cache.media.io.SampleSourceBase;

/**
 * The sample reader of a movie with the formats of its tracks; video or audio is null when the
 * movie has no such track.
 */
public class MediaFormatHolder extends SampleSourceBase implements ExtractionResult {
    public MediaFormat video;
    public MediaFormat audio;

    public MediaFormatHolder(LogDelegate logger) {
        super(logger);
    }
}
