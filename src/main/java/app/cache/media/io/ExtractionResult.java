/*
 * Marks a sample-read result; its Output carries the audio samples as primary and the video
 * samples as secondary.
 */
package app.cache.media.io;

import java.util.List;

public interface ExtractionResult {
    public static abstract class Output{
        public List secondarySamples;
        public List primarySamples;
    }
}
