/*
 * Plays a movie whose file is still downloading, by driving a chunk sample source, a video pipe
 * and an audio pipe from one PlaybackSession and a PlayerState machine. Public calls and pipe
 * callbacks only post tasks. The normal path goes from prepare to WAITING_METADATA, from metadata
 * to FIRST_FRAME_RENDERING, and from the first frame to PAUSE; start then leads through
 * VIDEO_PREPARING and AUDIO_PREPARING to PLAYING. From there, clock ticks render, stall or
 * complete, and a stall resumes once data is buffered one tolerance ahead. Errors tear everything
 * down ahead of queued work and leave the player in ERROR.
 */
package ad;

import ad.audio.AudioClock;
import ad.audio.AudioPipe;
import infeed.InFeedBus;
import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import ad.data.MovieInfo;
import resource.ResourceFile;
import ad.playback.AnimationClock;
import ad.playback.PlaybackSession;
import ad.playback.PlayerState;
import ad.playback.TimeListener;
import task.PlayerTask;
import ad.timer.PlaybackTimer;
import ad.timer.TimerStopTask;
import surface.SurfaceProvider;
import ad.video.VideoClock;
import ad.video.VideoPipe;
import android.animation.TimeAnimator;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import app.cache.media.io.ChunkSampleSource;
import app.cache.media.io.Listener;
import app.cache.media.io.SourceHolder;

import com.five_corp.ad.MoviePlayer;

/**
 * Every state change runs as a task on workHandler, so state and the session are only changed on
 * that thread. Notifications go out through mainHandler.
 */
public class PartialCacheMoviePlayer implements MoviePlayer, Listener.Callback, AnimationClock.AnimationListener, AudioPipe.AudioPipeListener, VideoPipe.VideoPipeListener {
    /**
     * Gets lifecycle notices on the main thread; onVideoPlayerReady also casts it to VideoAdView,
     * so it has to be one.
     */
    public final MoviePlayerCallbacks callbacks;
    public final AudioClock audioClock;
    public final AudioPipe audioPipe;
    /**
     * Paused and resumed together with the pipes; reset releases it.
     */
    public final PlaybackTimer clockControl;
    /**
     * Always a ChunkSampleSource, and cast to one wherever loading or handler release is needed.
     */
    public final Listener mediaEngine;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final EventDispatch playbackSource;
    public final SurfaceProvider surfaceProvider;
    /**
     * How far past the current position data must be buffered, in the same unit as positionUs.
     */
    public final long stallToleranceUs;
    /**
     * The identity hash makes the tag differ between instances.
     */
    public final String tag = (PartialCacheMoviePlayer.class.getName() + System.identityHashCode(this));
    /**
     * The one session handed to every task; it holds the position, the mute flag, the animation
     * clock and the source.
     */
    public final PlaybackSession syncState;
    public final ResourceFile sink;
    public final VideoClock videoClock;
    public final Handler workHandler;
    public final VideoPipe videoPipe;
    /**
     * Starts in INIT; each task checks it first and ignores a call that arrives in the wrong
     * state.
     */
    public PlayerState state = PlayerState.INIT;

    public PartialCacheMoviePlayer(MoviePlayerCallbacks callbacks2, ResourceFile sink2, ActiveCreative creative, InFeedBus feedBus, EventDispatch chunkSource, PlaybackTimer playbackTimer, SurfaceProvider surfaceProvider, Looper workLooper) {
        this.callbacks = callbacks2;
        this.sink = sink2;
        MovieInfo mi = creative.creative.movieInfo;
        // bufferMs is converted to microseconds, e.g. 1500 ms gives 1,500,000. Without movie info
        // the tolerance is 2,000,000 (two seconds).
        this.stallToleranceUs = mi == null ? 2000000 : ((long) mi.bufferMs) * 1000;
        this.playbackSource = chunkSource;
        this.clockControl = playbackTimer;
        this.surfaceProvider = surfaceProvider;
        // The player is the source's callback, and the source shares the work looper.
        this.mediaEngine = new ChunkSampleSource(new LogDelegate(), sink2, creative, feedBus, this, workLooper);
        this.videoClock = new VideoClock();
        this.audioClock = new AudioClock();
        this.syncState = new PlaybackSession(this.videoClock, this.audioClock);
        this.syncState.source = (ChunkSampleSource) this.mediaEngine;
        this.workHandler = new Handler(workLooper);
        // Both pipes run on the work looper, so their callbacks share the player's thread. The
        // video pipe draws on the provider's surface.
        this.videoPipe = new VideoPipe(this.workHandler.getLooper(), this.syncState, surfaceProvider, this);
        this.audioPipe = new AudioPipe(this.workHandler.getLooper(), this.syncState, this);
    }

    @Override
    public void reset() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                ((PlaybackSession) value).positionUs = 0;
                // The timer is released before the callbacks hear of the release, and that notice
                // is called directly on the work thread, not through mainHandler.
                PartialCacheMoviePlayer.this.clockControl.release();
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                moviePlayer2.callbacks.willMoviePlayerRelease();
                // Drops every pending task and message, so work queued before release never runs
                // after it. Only tasks posted after this line remain.
                moviePlayer2.workHandler.removeCallbacksAndMessages(null);
                // The release runs as its own task, after this task returns, and not inline here.
                moviePlayer2.workHandler.post(new PlayerTaskRunnable(moviePlayer2, new PlayerReleaseTask(moviePlayer2)));
                // Posted after PlayerReleaseTask, so it runs after the release. prepare acts only in
                // INIT.
                PartialCacheMoviePlayer.this.prepare();
            }
        }));
    }

    @Override
    public void prepare() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                // prepare is accepted only from INIT; any other state ignores it.
                if (PartialCacheMoviePlayer.this.state != PlayerState.INIT) {
                    String.format("prepare unexpected state: %s", new Object[]{PartialCacheMoviePlayer.this.state.toString()});
                    return;
                }
                // Set before loading starts, because onMetadataPrepared only proceeds in
                // WAITING_METADATA.
                PartialCacheMoviePlayer.this.state = PlayerState.WAITING_METADATA;
                try {
                    ChunkSampleSource chunkSource = (ChunkSampleSource) PartialCacheMoviePlayer.this.mediaEngine;
                    // The old handler is released before a new holder and handler are built on the
                    // source's looper.
                    chunkSource.releaseHandler();
                    // Each prepare gets a new holder and handler, so nothing from an earlier load
                    // is reused.
                    chunkSource.holder = new SourceHolder();
                    chunkSource.handler = new Handler(chunkSource.looper);
                    Listener chunkSource2 = PartialCacheMoviePlayer.this.mediaEngine;
                    ChunkSampleSource chunkSource3 = (ChunkSampleSource) chunkSource2;
                    // Metadata later arrives through onMetadataPrepared, which checks for the
                    // WAITING_METADATA state set above.
                    chunkSource3.onStartLoading();
                } catch (Throwable e) {
                    // Any failure while loading is reported as a prepare failure.
                    PartialCacheMoviePlayer.this.onError(new DetailedError(AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_PREPARE_FAILED, null, e));
                }
            }
        }));
    }

    @Override
    public void start() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Resuming from STALL_PAUSE returns to STALL, which still waits for buffers. From
                // PAUSE, the video pipe starts and onVideoPlayerReady continues the resume.
                if (moviePlayer2.state == PlayerState.STALL_PAUSE) {
                    // The pipes stay paused here; the player waits for tryResumeFromStall to see
                    // enough data.
                    moviePlayer2.state = PlayerState.STALL;
                } else if (moviePlayer2.state == PlayerState.PAUSE) {
                    moviePlayer2.state = PlayerState.VIDEO_PREPARING;
                    moviePlayer2.videoPipe.start(moviePlayer2.syncState);
                } else {
                    String.format("start unexpected state: %s", new Object[]{moviePlayer2.state});
                }
            }
        }));
    }

    @Override
    public void pause() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // cases are PlayerState ordinals
                switch (moviePlayer2.state.ordinal()) {
                    // Ordinals 4 to 6 get a full pause: the animator is cancelled and the timer
                    // and both pipes are paused.
                    case 4:
                    case 5:
                    case 6:
                        // The notification is posted to the main handler, so it runs after this
                        // state change regardless of order here.
                        postEventDispatch(moviePlayer2);
                        // Any clock tick already posted is dropped, because onClockUpdate acts
                        // only in PLAYING.
                        moviePlayer2.state = PlayerState.PAUSE;
                        moviePlayer2.cancelTimeAnimator(session);
                        PlaybackTimer clockControl = moviePlayer2.clockControl;
                        clockControl.pauseClock();
                        clockControl.pauseEvents();
                        moviePlayer2.videoPipe.pause(session);
                        moviePlayer2.audioPipe.pause(session);
                        return;
                    // Ordinal 8 only records STALL_PAUSE; the pipes and clock are left as they
                    // are.
                    case 8:
                        postEventDispatch(moviePlayer2);
                        // start later turns this back into STALL, and a stall resume turns it into
                        // PAUSE.
                        moviePlayer2.state = PlayerState.STALL_PAUSE;
                        return;
                    // Pause has no effect in every other state.
                    default:
                        return;
                }
            }
        }));
    }

    @Override
    public void setSoundEnabled(boolean soundEnabled) {
        // The flag is stored inverted, so sound enabled true means muted false.
        final boolean mute = !soundEnabled;
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Ignored once in ERROR and when the value does not change.
                if (moviePlayer2.state != PlayerState.ERROR && session.muted != mute) {
                    session.muted = mute;
                    // The pipe is told only on a real change, so repeated calls with the same
                    // value do nothing.
                    if (session.muted) {
                        moviePlayer2.audioPipe.mute(session);
                    } else {
                        moviePlayer2.audioPipe.unmute(session);
                    }
                }
            }
        }));
    }

    @Override
    public void seekTo(int millis) {
        // A movie read while it downloads plays on from where it is; its samples come in order.
    }

    @Override
    public int getCurrentSecond() {
        // Divides the position by 1000; for example, 2,500,000 gives 2500.
        return (int) (this.syncState.positionUs / 1000);
    }

    /**
     * Listener callback from the chunk source once the track formats are known; the work is posted
     * to the player thread.
     */
    public void onMetadataPrepared(int unused, final MediaFormat audio, final MediaFormat video) {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Accepted only while waiting for metadata after prepare.
                if (moviePlayer2.state != PlayerState.WAITING_METADATA) {
                    String.format("onMetaDataPrepared unexpected state: %s", new Object[]{moviePlayer2.state.toString()});
                    return;
                }
                moviePlayer2.state = PlayerState.FIRST_FRAME_RENDERING;
                // Audio decoding starts here, before the first frame; onVideoPlayerReady then
                // pauses the audio pipe until start.
                moviePlayer2.audioPipe.configure(session, audio);
                moviePlayer2.audioPipe.decoder.start();
                // A null video format means audio only. With the video clock disabled, only audio
                // can decide completion.
                moviePlayer2.videoClock.enabled = video != null;
                if (video != null) {
                    moviePlayer2.videoPipe.configure(session, video);
                }
                // Loads ahead by one tolerance, e.g. position 0 with 2,000,000 tolerance checks
                // buffering at 2,000,000.
                moviePlayer2.checkBuffersAt(session.positionUs + moviePlayer2.stallToleranceUs);
            }
        }));
    }

    public void onError(final DetailedError error) {
        // Posted at the front of the queue so teardown runs before any other pending task. Setting
        // ERROR makes the later tasks that check for it do nothing.
        this.workHandler.postAtFrontOfQueue(new FrontPlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Teardown order: stop the ticks, release both pipes and the source's handler,
                // clear both clocks, then stop the surface.
                moviePlayer2.state = PlayerState.ERROR;
                moviePlayer2.cancelTimeAnimator(session);
                moviePlayer2.videoPipe.release(session);
                moviePlayer2.audioPipe.release(session);
                ((ChunkSampleSource) moviePlayer2.mediaEngine).releaseHandler();
                moviePlayer2.videoClock.clear();
                moviePlayer2.audioClock.clear();
                moviePlayer2.surfaceProvider.stop();
                // Callbacks hear of the error on the main thread, only after the teardown has
                // finished.
                moviePlayer2.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callbacks.onMoviePlayerError(PartialCacheMoviePlayer.this, error);
                    }
                });
            }
        }));
    }

    /**
     * Pipe errors take the same path as every other error.
     */
    public void onPlayerError(DetailedError error) {
        onError(error);
    }

    public void onVideoPlayerReady() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // VIDEO_PREPARING is a resume: the sound starts and audio readiness comes next.
                // FIRST_FRAME_RENDERING is first preparation: everything stops in PAUSE and
                // prepare is reported, so playback waits for start().
                if (moviePlayer2.state == PlayerState.VIDEO_PREPARING) {
                    // The pipe's decoder is started again, and onAudioPlayerReady finishes the
                    // resume.
                    moviePlayer2.state = PlayerState.AUDIO_PREPARING;
                    moviePlayer2.audioPipe.decoder.start();
                } else if (moviePlayer2.state == PlayerState.FIRST_FRAME_RENDERING) {
                    moviePlayer2.audioPipe.pause(session);
                    moviePlayer2.state = PlayerState.PAUSE;
                    // Clock and events pause so nothing moves before start. The duration set next
                    // turns endTimeUs into milliseconds; for example, 30,000,000 gives 30000.
                    moviePlayer2.clockControl.pauseClock();
                    moviePlayer2.clockControl.pauseEvents();
                    ((VideoAdView) moviePlayer2.callbacks).playerDuration = (int) (moviePlayer2.videoClock.endTimeUs / 1000);
                    // The prepare notice goes out on the main thread, after the state is already
                    // PAUSE.
                    moviePlayer2.mainHandler.post(new PrepareNotifier(moviePlayer2));
                } else {
                    String.format("onVideoPlayerReady unexpected state: %s", new Object[]{moviePlayer2.state});
                }
            }
        }));
    }

    public void onAudioPlayerReady() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Only a resume that passed onVideoPlayerReady reaches PLAYING.
                if (moviePlayer2.state != PlayerState.AUDIO_PREPARING) {
                    String.format("onAudioPlayerReady unexpected state: %s", new Object[]{moviePlayer2.state});
                    return;
                }
                // Set before the animator starts, so the first tick already finds PLAYING.
                moviePlayer2.state = PlayerState.PLAYING;
                AnimationClock clock = session.clock;
                // The clock restarts from the current position with zero elapsed, so playback
                // continues where it stopped.
                clock.startPositionUs = session.positionUs;
                clock.elapsedUs = 0;
                clock.running = true;
                // A new animator every time, because cancelTimeAnimator ends and drops the old
                // one.
                clock.animator = new TimeAnimator();
                clock.animator.setTimeListener(new TimeListener(clock, moviePlayer2));
                clock.animator.start();
                // The timer is told only once playback has really begun, not when start was
                // called.
                moviePlayer2.clockControl.onPlaybackStarted();
            }
        }));
    }

    /**
     * The tick value is used in the same unit as positionUs and stallToleranceUs, and it is stored
     * straight into the position.
     */
    public void onClockUpdate(final long calledTimeMs) {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                if (moviePlayer2.state != PlayerState.PLAYING) {
                    String.format("onClockUpdate unexpected state: %s", new Object[]{moviePlayer2.state});
                    return;
                }
                // Loads one tolerance ahead of this tick, e.g. a tick at 5,000,000 with 2,000,000
                // tolerance checks 7,000,000.
                moviePlayer2.checkBuffersAt(moviePlayer2.stallToleranceUs + calledTimeMs);
                // Completion is checked before buffering. Video end counts only when video exists
                // and the tick is past its last frame. Audio alone can also finish playback.
                if ((moviePlayer2.videoClock.enabled && moviePlayer2.videoClock.ended && calledTimeMs > moviePlayer2.videoClock.endTimeUs) || moviePlayer2.audioClock.isFinished(calledTimeMs)) {
                    moviePlayer2.onComplete(session);
                } else if (moviePlayer2.videoClock.isBuffered(calledTimeMs) && moviePlayer2.audioClock.isBuffered(calledTimeMs)) {
                    // The position moves only when a tick renders, so a stall keeps the last
                    // rendered position.
                    session.positionUs = calledTimeMs;
                    moviePlayer2.videoPipe.render(session, calledTimeMs);
                    moviePlayer2.audioPipe.render(session, calledTimeMs);
                } else {
                    moviePlayer2.enterStall(session);
                }
            }
        }));
    }

    /**
     * Pipe callback for running out of data; both stall callbacks share the same resume check.
     */
    public void onVideoStalled() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                // Any state but ERROR retries. tryResumeFromStall acts only in STALL or
                // STALL_PAUSE.
                if (moviePlayer2.state != PlayerState.ERROR) {
                    moviePlayer2.tryResumeFromStall(session);
                }
            }
        }));
    }

    public void onAudioStalled() {
        this.workHandler.post(new PlayerTaskRunnable(this, new PlayerTask() {
            @Override
            public void execute(Object value) {
                PlaybackSession session = (PlaybackSession) value;
                PartialCacheMoviePlayer moviePlayer2 = PartialCacheMoviePlayer.this;
                if (moviePlayer2.state != PlayerState.ERROR) {
                    moviePlayer2.tryResumeFromStall(session);
                }
            }
        }));
    }

    @Override
    public void release() {
    }

    /**
     * end() followed by null makes repeated calls harmless. The next play creates a fresh
     * animator.
     */
    public final void cancelTimeAnimator(PlaybackSession session) {
        AnimationClock clock = session.clock;
        if (clock.animator != null) {
            clock.animator.end();
            clock.animator = null;
        }
    }

    /**
     * Used by both pause branches; the pause notice goes out on the main thread.
     */
    public static void postEventDispatch(PartialCacheMoviePlayer player) {
        player.mainHandler.post(new MoviePlayerPauseTask(player));
    }

    /**
     * For example, at position 4,000,000 with a tolerance of 2,000,000, both clocks must be
     * buffered at 6,000,000 before playback resumes.
     */
    public final void tryResumeFromStall(PlaybackSession session) {
        // Resumes only when data reaches one tolerance past the position, so playback restarts
        // with a margin.
        if (checkBuffersAt(session.positionUs + this.stallToleranceUs)) {
            // In any other state the check still runs and asks for data, but nothing else changes.
            if (this.state == PlayerState.STALL) {
                // STALL resumes through VIDEO_PREPARING with the video pipe restarted.
                // STALL_PAUSE returns to PAUSE without starting it.
                this.state = PlayerState.VIDEO_PREPARING;
                this.videoPipe.start(session);
                PlaybackTimer timer = this.clockControl;
                timer.resumeClock();
                timer.resumeEvents();
                // Both branches post the recovery notice on the main thread.
                this.mainHandler.post(new MoviePlayerRecoveryTask(this));
            } else if (this.state == PlayerState.STALL_PAUSE) {
                this.state = PlayerState.PAUSE;
                PlaybackTimer timer2 = this.clockControl;
                timer2.resumeClock();
                timer2.resumeEvents();
                this.mainHandler.post(new MoviePlayerRecoveryTask(this));
            }
        }
    }

    /**
     * Both checks always run, so missing audio is requested even when video is also missing.
     * Returns true only when both are buffered.
     */
    public final boolean checkBuffersAt(long calledTimeMs) {
        // The video check comes first, but its result does not skip the audio check.
        boolean videoReady = this.videoClock.isBuffered(calledTimeMs);
        if (!videoReady) {
            ((ChunkSampleSource) this.mediaEngine).release();
        }
        boolean audioReady = this.audioClock.isBuffered(calledTimeMs);
        if (!audioReady) {
            ((ChunkSampleSource) this.mediaEngine).release();
        }
        return videoReady && audioReady;
    }

    /**
     * Stops the same parts as pause, but into STALL; onVideoStalled or onAudioStalled later try to
     * resume.
     */
    public final void enterStall(PlaybackSession session) {
        this.state = PlayerState.STALL;
        cancelTimeAnimator(session);
        this.videoPipe.pause(session);
        this.audioPipe.pause(session);
        PlaybackTimer timer = this.clockControl;
        timer.pauseClock();
        timer.pauseEvents();
        // Unlike pause and completion, a stall also posts a TimerStopTask on the timer's handler.
        timer.handler.post(new TimerStopTask(timer));
        // The stall notice is posted after every part has stopped.
        this.mainHandler.post(new PlayerStallNotifier(this));
    }

    /**
     * start and clock ticks both ignore COMPLETE, so once finished, playback does not move on from
     * here.
     */
    public final void onComplete(PlaybackSession session) {
        this.state = PlayerState.COMPLETE;
        cancelTimeAnimator(session);
        this.videoPipe.pause(session);
        this.audioPipe.pause(session);
        PlaybackTimer timer = this.clockControl;
        timer.pauseClock();
        timer.pauseEvents();
        this.mainHandler.post(new PlayerCompletionNotifier(this));
    }
}
