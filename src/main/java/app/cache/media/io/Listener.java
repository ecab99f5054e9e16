package app.cache.media.io;

import android.media.MediaFormat;

import ad.cache.DetailedError;

/**
 * ChunkSampleSource reports the movie's formats, its errors and the samples that end a stall to
 * its Callback.
 */
public interface Listener {
    interface Callback {
        void onMetadataPrepared(int sampleIndex, MediaFormat audio, MediaFormat video);

        void onError(DetailedError error);

        void onAudioStalled();

        void onVideoStalled();
    }
}
