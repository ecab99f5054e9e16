/*
 * Runs a self-rescheduling pump on the handler's looper. The pump moves samples from the session's
 * source into pending, builds the decoder and AudioTrack on its first pass, feeds the decoder and
 * queues decoded buffers in outputs; render then writes those whose time has come. configure must
 * come first: it sets the format and starts the pump, while release stops the pump and drops
 * codec, track and queues. The listener hears readiness once per start, and hears errors from the
 * pump, after which the pump stops rescheduling.
 */
package ad.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import ad.playback.PlaybackSession;
import playback.Sample;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Decodes the movie's audio samples with MediaCodec into an AudioTrack, on the player's thread.
 * The sound is written as the clock reaches it. A movie without sound has no format; the pipe is
 * then ready at once.
 */
public class AudioPipe {
    public interface AudioPipeListener {
        /**
         * Sound is ready, after decoder.start().
         */
        void onAudioPlayerReady();

        /**
         * New samples reached the pipe.
         */
        void onAudioStalled();

        void onPlayerError(DetailedError error);
    }

    /**
     * Starts the sound from the position.
     */
    public class Decoder {
        /**
         * Arms waitingOutput so that the next pump finding decoded output reports ready. If a
         * track already exists, it resumes play. Without a format no pump runs, so readiness is
         * reported at once.
         */
        public void start() {
            playing = true;
            waitingOutput = true;
            if (track != null) {
                track.play();
            } else if (format == null) {
                waitingOutput = false;
                listener.onAudioPlayerReady();
            }
        }
    }

    /**
     * Built on the given looper; pump runs there and reposts itself to it.
     */
    public final Handler handler;
    public final PlaybackSession session;
    public final AudioPipeListener listener;
    public final Decoder decoder = new Decoder();
    /**
     * Samples taken from the source that the decoder has not had yet.
     */
    public final ArrayDeque<Sample> pending = new ArrayDeque<>();
    /**
     * Decoded sound waiting for its time: output buffer index, presentation time, offset, size.
     */
    public final ArrayDeque<long[]> outputs = new ArrayDeque<>();
    public MediaFormat format;
    public MediaCodec codec;
    public AudioTrack track;
    /**
     * Set by start and cleared by pause; read when the track is created, so a track made after
     * start begins playing at once.
     */
    public boolean playing;
    /**
     * True from start until a pump finds decoded output or a fully consumed stream, so readiness
     * is reported once per start.
     */
    public boolean waitingOutput;
    /**
     * Set once the end-of-stream buffer is queued, so feed sends it only once.
     */
    public boolean inputEnded;
    /**
     * Time of the previous sample taken; pump uses it to estimate how far the newest sample's
     * sound reaches.
     */
    public long lastTimeUs;
    public final Runnable pump = new Runnable() {
        @Override
        public void run() {
            pump();
        }
    };

    public AudioPipe(Looper looper, PlaybackSession session, AudioPipeListener listener) {
        this.handler = new Handler(looper);
        this.session = session;
        this.listener = listener;
    }

    public void configure(PlaybackSession session, MediaFormat format) {
        this.format = format;
        // Without a format the clock is disabled, so isBuffered is always true and isFinished
        // always false.
        session.audioClock.enabled = format != null;
        if (format != null) {
            // Sound counts as ended once the buffered estimate reaches this duration.
            session.audioClock.endTimeUs = format.getLong(MediaFormat.KEY_DURATION);
            handler.post(pump);
        }
    }

    public void pause(PlaybackSession session) {
        playing = false;
        waitingOutput = false;
        if (track != null) {
            track.pause();
        }
    }

    /**
     * Writes the sound due at timeUs.
     */
    public void render(PlaybackSession session, long timeUs) {
        // outputs is in decode order, so the loop stops at the first buffer still in the future.
        // outputs is only filled after pump has made both codec and track, so neither is null
        // here.
        while (!outputs.isEmpty() && outputs.peekFirst()[1] <= timeUs) {
            long[] output = outputs.pollFirst();
            ByteBuffer sound = codec.getOutputBuffer((int) output[0]);
            sound.position((int) output[2]);
            sound.limit((int) (output[2] + output[3]));
            // WRITE_BLOCKING waits for room in the track, and the buffer goes back to the codec
            // only after the write returns.
            track.write(sound, (int) output[3], AudioTrack.WRITE_BLOCKING);
            codec.releaseOutputBuffer((int) output[0], false);
        }
    }

    public void mute(PlaybackSession session) {
        if (track != null) {
            track.setVolume(0f);
        }
    }

    public void unmute(PlaybackSession session) {
        if (track != null) {
            track.setVolume(1f);
        }
    }

    public void release(PlaybackSession session) {
        // Removing the pump first keeps a queued tick from touching the codec once it is released.
        handler.removeCallbacks(pump);
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (track != null) {
            track.release();
            track = null;
        }
        pending.clear();
        outputs.clear();
        // Resetting to the state after construction lets a later configure build a new codec and
        // track from scratch.
        format = null;
        playing = false;
        waitingOutput = false;
        inputEnded = false;
        lastTimeUs = 0;
    }

    /**
     * Every 10 ms from configure to release: takes the samples the source has, feeds the decoder
     * and collects its output.
     */
    public void pump() {
        AudioClock clock = session.audioClock;
        try {
            boolean taken = false;
            // Takes everything the source holds this tick; taken records whether any sample
            // arrived.
            for (Sample sample; (sample = session.source.pollPrimary()) != null; taken = true) {
                pending.addLast(sample);
                // Each sample is assumed to last as long as the gap since the previous one. With
                // lastTimeUs 20000 and a sample at 43000, the estimate is 43000 + 23000 = 66000.
                // The outer max keeps bufferedUs from moving back, and the inner one keeps the gap
                // from going negative.
                clock.bufferedUs = Math.max(clock.bufferedUs, sample.timeUs + Math.max(0, sample.timeUs - lastTimeUs));
                lastTimeUs = sample.timeUs;
            }
            // Once the estimate reaches the duration, ended becomes true, which also tells feed to
            // send end-of-stream.
            clock.ended = clock.bufferedUs >= clock.endTimeUs;
            if (taken) {
                listener.onAudioStalled();
            }
            // The first pass after configure or release builds the decoder and track together.
            // This needs format, which configure sets before posting the pump.
            if (codec == null) {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                // A channel count of 1 maps to mono; any other count is played as stereo.
                int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
                // Half a second of 16-bit sound, so the writes of one tick do not wait.
                int size = Math.max(AudioTrack.getMinBufferSize(rate, channels, AudioFormat.ENCODING_PCM_16BIT), rate * 2);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
                // Picks up session.muted here, because mute and unmute do nothing while there is
                // no track.
                track.setVolume(session.muted ? 0f : 1f);
                if (playing) {
                    track.play();
                }
            }
            feed(clock.ended);
            drain();
        } catch (IOException | RuntimeException e) {
            listener.onPlayerError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, e));
            return;
        }
        // Ready once there is decoded sound to play, or once the source has ended with nothing
        // left pending.
        if (waitingOutput && (!outputs.isEmpty() || clock.ended && pending.isEmpty())) {
            waitingOutput = false;
            listener.onAudioPlayerReady();
        }
        // Only release or an error ends this loop.
        handler.postDelayed(pump, 10);
    }

    /**
     * Queues pending samples into free input buffers without waiting. Once the source has ended
     * and pending is empty, it queues one end-of-stream buffer. It stops when the codec has no
     * free input buffer, leaving the rest for the next tick.
     */
    public void feed(boolean ended) {
        int index;
        // The loop runs with an empty pending queue only when ended is true and end-of-stream is
        // not yet sent, so a null poll below means end-of-stream.
        while ((!pending.isEmpty() || ended && !inputEnded) && (index = codec.dequeueInputBuffer(0)) >= 0) {
            Sample sample = pending.pollFirst();
            if (sample == null) {
                inputEnded = true;
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer input = codec.getInputBuffer(index);
                // clear resets position and limit, so the sample is written from the buffer's
                // start.
                input.clear();
                input.put(sample.data);
                codec.queueInputBuffer(index, 0, sample.data.length, sample.timeUs, 0);
            }
        }
    }

    /**
     * Collects all output available now without waiting. Negative status codes such as format or
     * buffer changes are skipped, and empty buffers go straight back to the codec. The rest are
     * kept in outputs, with their offset and size, for render.
     */
    public void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            if (info.size == 0) {
                codec.releaseOutputBuffer(index, false);
            } else {
                outputs.addLast(new long[]{index, info.presentationTimeUs, info.offset, info.size});
            }
        }
    }
}
