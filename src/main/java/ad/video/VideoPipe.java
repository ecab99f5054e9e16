/*
 * Feeds video samples through a MediaCodec decoder to the player's surface, driven by a pump that
 * reposts itself on the given looper. Each pump moves the source's secondary samples into pending
 * and advances the session's VideoClock. It creates the codec once a surface exists, then feeds
 * and drains it; decoded frames wait in frames until render releases the ones that are due.
 * configure must run first, since it sets format and starts the pump, and release stops the pump
 * and resets the run. Surface changes from the provider are applied on the same handler, so all
 * state is used on one thread.
 */
package ad.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import ad.playback.PlaybackSession;
import playback.Sample;
import surface.SurfaceProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Decodes the movie's video samples with MediaCodec onto the surface of the player's view, on the
 * player's thread. The first frame shows as soon as it is decoded; the later ones when the clock
 * reaches them.
 */
public class VideoPipe implements SurfaceProvider.SurfaceListener {
    public interface VideoPipeListener {
        /**
         * A frame is ready, after configure or start.
         */
        void onVideoPlayerReady();

        /**
         * New samples reached the pipe.
         */
        void onVideoStalled();

        void onPlayerError(DetailedError error);
    }

    public final Handler handler;
    public final PlaybackSession session;
    public final SurfaceProvider surfaces;
    public final VideoPipeListener listener;
    /**
     * Samples taken from the source that the decoder has not had yet.
     */
    public final ArrayDeque<Sample> pending = new ArrayDeque<>();
    /**
     * Decoded frames waiting for their time: output buffer index and presentation time.
     */
    public final ArrayDeque<long[]> frames = new ArrayDeque<>();
    public MediaFormat format;
    public MediaCodec codec;
    public Surface surface;
    public boolean firstFrameShown;
    /**
     * Set by configure and start and cleared by pause; pump also clears it when it reports
     * readiness, so onVideoPlayerReady fires once per request.
     */
    public boolean waitingFrame;
    public boolean inputEnded;
    /**
     * Time of the last sample taken, used to estimate how far past its own start the newest sample
     * reaches.
     */
    public long lastTimeUs;
    /**
     * Posted by configure and reposted by pump itself; removing it from the handler is what stops
     * the loop.
     */
    public final Runnable pump = new Runnable() {
        @Override
        public void run() {
            pump();
        }
    };

    public VideoPipe(Looper looper, PlaybackSession session, SurfaceProvider surfaces, VideoPipeListener listener) {
        this.handler = new Handler(looper);
        this.session = session;
        this.surfaces = surfaces;
        this.listener = listener;
        surfaces.addListener(this);
    }

    public void configure(PlaybackSession session, MediaFormat format) {
        this.format = format;
        // The track's duration is where buffering counts as ended; pump compares bufferedUs
        // against it.
        session.videoClock.endTimeUs = format.getLong(MediaFormat.KEY_DURATION);
        waitingFrame = true;
        // The codec cannot be made until a surface arrives through onSurfaceCreated, so pump waits
        // for it.
        surfaces.requestSurface();
        handler.post(pump);
    }

    public void start(PlaybackSession session) {
        waitingFrame = true;
    }

    public void pause(PlaybackSession session) {
        waitingFrame = false;
    }

    /**
     * Shows the last frame due at timeUs and drops the earlier ones.
     */
    public void render(PlaybackSession session, long timeUs) {
        // The loop stops at the first frame that is not yet due.
        while (!frames.isEmpty() && frames.peekFirst()[1] <= timeUs) {
            long[] frame = frames.pollFirst();
            // Only the newest due frame is drawn: with frames at 0, 33 and 66 ms and timeUs at 50
            // ms, the 0 ms buffer is released undrawn, the 33 ms one is rendered, and the 66 ms
            // one waits. Without a surface the buffer is still handed back to the codec.
            boolean last = frames.isEmpty() || frames.peekFirst()[1] > timeUs;
            codec.releaseOutputBuffer((int) frame[0], last && surface != null);
        }
    }

    public void release(PlaybackSession session) {
        // The pump is stopped first, so no queued run uses the codec after it is released.
        handler.removeCallbacks(pump);
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        // Resetting these lets a later configure start a fresh run; surface is kept because it
        // follows the provider's callbacks.
        pending.clear();
        frames.clear();
        format = null;
        firstFrameShown = false;
        waitingFrame = false;
        inputEnded = false;
        lastTimeUs = 0;
    }

    /**
     * Every 10 ms from configure to release: takes the samples the source has, feeds the decoder
     * and collects its frames.
     */
    public void pump() {
        VideoClock clock = session.videoClock;
        try {
            boolean taken = false;
            // Takes every sample the source has right now; taken records whether any arrived.
            for (Sample sample; (sample = session.source.pollSecondary()) != null; taken = true) {
                pending.addLast(sample);
                // Assumes the next sample follows after the same gap: with the last sample at
                // 1,000,000 us and this one at 1,040,000 us, buffering reaches 1,080,000 us.
                // Math.max keeps the mark from moving back.
                clock.bufferedUs = Math.max(clock.bufferedUs, sample.timeUs + Math.max(0, sample.timeUs - lastTimeUs));
                lastTimeUs = sample.timeUs;
            }
            // Recomputed on every pump, so it turns true once bufferedUs reaches the track's
            // duration.
            clock.ended = clock.bufferedUs >= clock.endTimeUs;
            if (taken) {
                listener.onVideoStalled();
            }
            // The decoder is configured to render onto the surface, so it is made on the first
            // pump that has one.
            if (codec == null && surface != null) {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, surface, null, 0);
                codec.start();
            }
            if (codec != null) {
                // Once buffering has ended, feed also queues the end-of-stream marker.
                feed(clock.ended);
                drain();
            }
        } catch (IOException | RuntimeException e) {
            // Returning here skips the repost, so the pump stays stopped after any decoder or
            // source failure.
            listener.onPlayerError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_UNCAUGHT_EXCEPTION, null, e));
            return;
        }
        // Ready means the first frame is shown and either another frame is waiting or the stream
        // has ended with nothing left to decode.
        if (waitingFrame && firstFrameShown && (!frames.isEmpty() || clock.ended && pending.isEmpty())) {
            waitingFrame = false;
            listener.onVideoPlayerReady();
        }
        // Reposting keeps the pump running every 10 ms until release removes it.
        handler.postDelayed(pump, 10);
    }

    public void feed(boolean ended) {
        int index;
        // Loops while samples remain, or the end marker is still owed, and the codec has a free
        // input buffer; the zero timeout never blocks.
        while ((!pending.isEmpty() || ended && !inputEnded) && (index = codec.dequeueInputBuffer(0)) >= 0) {
            Sample sample = pending.pollFirst();
            // A null here means pending is empty and the end is due, so one empty buffer flagged
            // end-of-stream is queued and inputEnded stops further markers.
            if (sample == null) {
                inputEnded = true;
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                ByteBuffer input = codec.getInputBuffer(index);
                // The buffer is cleared before the copy; a sample larger than the buffer throws,
                // and pump reports that as an error.
                input.clear();
                input.put(sample.data);
                codec.queueInputBuffer(index, 0, sample.data.length, sample.timeUs, sample.keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            }
        }
    }

    public void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Takes every ready output without waiting; negative codes such as format or buffer
        // changes are skipped.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            // An empty end-of-stream buffer holds no picture, so it is handed back without
            // rendering.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 && info.size == 0) {
                codec.releaseOutputBuffer(index, false);
            } else if (!firstFrameShown) {
                firstFrameShown = true;
                codec.releaseOutputBuffer(index, surface != null);
            } else {
                // Later frames keep their buffer until render releases them at their presentation
                // time.
                frames.addLast(new long[]{index, info.presentationTimeUs});
            }
        }
    }

    @Override
    public void onSurfaceCreated(final Surface created) {
        // Posting applies the change on the pipe's handler, the thread that uses the codec and
        // surface.
        handler.post(new Runnable() {
            @Override
            public void run() {
                surface = created;
                if (codec != null) {
                    // An existing decoder is switched to the new surface instead of being rebuilt.
                    codec.setOutputSurface(created);
                }
            }
        });
    }

    @Override
    public void onSurfaceDestroyed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The codec keeps its old output surface; render and the first frame then release
                // buffers without drawing.
                surface = null;
            }
        });
    }
}
