/*
 * Video ad view that drives a MoviePlayer through the PlayerState machine and reports playback
 * events to a PlayerCallback. Preparation starts from IDLE when the view is attached, becomes
 * visible, regains focus or is shown. The player's prepare callback moves to a ready state and
 * calls updatePlayback. updatePlayback then starts, pauses or resumes the player from the
 * visibility ratio, the hidden flag and autoPlayDisabled. The constructor picks the player once: a
 * partial-cache player on a looper taken from a shared pool, or a cached player.
 */
package ad;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.five_corp.ad.MoviePlayer;

import ad.timer.PlaybackTimer;
import ad.cache.ActiveCreative;
import ad.cache.DetailedError;
import model.PlayerType;
import resource.ResourceFile;
import resource.CacheManager;
import resource.ImageLoader;
import media.LooperPool;
import infeed.InFeedBus;
import config.AdConfig;
import surface.SurfaceProvider;

/**
 * A video ad player.
 */
public class VideoAdView extends AdViewBase implements PlaybackTimer.Controller, MoviePlayer.MoviePlayerCallbacks {
    /**
     * Includes the identity hash so each instance gets a distinct tag.
     */
    public final String tag = VideoAdView.class.getName() + System.identityHashCode(this);
    public enum PlayerState {
        ERROR,
        IDLE,
        PREPARING,
        FIRST_FRAME_RENDERED, // video is ready to play, but paused at the first frame
        PLAYING,
        PAUSED,
        PLAYBACK_COMPLETED,
        PREPARING_FOR_REPLAY,
        PREPARED_FOR_REPLAY
    }

    public final ActiveCreative adSettings;
    public final ResourceFile surface;
    public final EventDispatch adInstance;

    /**
     * Written from player callbacks and updatePlayback without lock; prepareIfIdle acts only while
     * this is IDLE.
     */
    public PlayerState state = PlayerState.IDLE;
    /**
     * Guarded by lock; while true, updatePlayback never starts or resumes playback, and
     * isReplayPending reports it.
     */
    public boolean hidden;
    public boolean autoPlayDisabled;
    public final MoviePlayer moviePlayer;
    public int playerDuration;
    public boolean soundEnabled = true;
    public final InFeedBus listener;
    public final CacheManager adLoader;
    public final PlayerCallback eventListener;
    public final LogDelegate errorReporter;
    public final Context ownerContext;
    public final LooperPool looperPool;
    public VideoAdView(Context context, LogDelegate log, EventDispatch current, CacheManager loader, ActiveCreative settings,
                       InFeedBus eventBus, PlayerCallback callback, Crop cropRect, boolean ignoreOcclusion, long visibilityCheckInterval,
                       TickScheduler instance, ImageLoader cache, AdConfig state, LooperPool looperPool, boolean disableAutoPlay) {
        super(context, settings.creative.movieSize, cropRect, instance, state, ignoreOcclusion);
        errorReporter = log;
        ownerContext = context;
        adInstance = current;
        // Resolved once from the creative's primaryValue; both player kinds receive this file.
        surface = loader.getFile(settings.creative.primaryValue);

        listener = eventBus;
        adLoader = loader;
        adSettings = settings;
        eventListener = callback;
        hidden = false;
        autoPlayDisabled = !disableAutoPlay;
        this.looperPool = looperPool;
        SurfaceProvider surfaceProvider = new SurfaceProvider(context, log);
        PlaybackTimer promise = new PlaybackTimer(context, this, this, adContainer, cache, settings.creative.movieInfo, surfaceProvider);

        MoviePlayer player;
        // Partial-cache creatives take a looper from the pool in round-robin order: with 3 threads
        // and nextIndex 3, this view gets thread 0 and nextIndex becomes 1. An empty pool leaves
        // thenLooper null and falls through to CachedMoviePlayer.
        if (settings.creative.playerType == PlayerType.PARTIAL_CACHE_PLAYER) {
            Looper thenLooper = null;

            if (looperPool.nextIndex < looperPool.threads.size()) {
                HandlerThread nextThread = (HandlerThread) looperPool.threads.get(looperPool.nextIndex);
                looperPool.nextIndex++;
                thenLooper = nextThread.getLooper();
            } else if (!looperPool.threads.isEmpty()) {
                HandlerThread nextThread = (HandlerThread) looperPool.threads.get(0);
                looperPool.nextIndex = 1;
                thenLooper = nextThread.getLooper();
            }

            if (thenLooper != null) {
                player = new PartialCacheMoviePlayer(this, surface, settings, eventBus, current, promise, surfaceProvider, thenLooper);
                moviePlayer = player;
                this.state = PlayerState.IDLE;
                // Returns early so the final moviePlayer field is assigned exactly once on each
                // path.
                return;
            }
        }

        player = new CachedMoviePlayer(this, surface, promise, surfaceProvider);
        moviePlayer = player;
        this.state = PlayerState.IDLE;
    }

    /**
     * Attaches the player's current second to the error reported through onCommand.
     */
    public final void notifyError(DetailedError error) {
        eventListener.onCommand(error, moviePlayer.getCurrentSecond());
    }

    public void notifyCompleted(int position) { //视频完成时调用
        eventListener.onVolumeChange(position);
    }

    public void notifyResumed(int position) {
        eventListener.onBuffer(position);
    }

    /**
     * The change is made under lock and updatePlayback runs outside it; setting the same value
     * again does nothing.
     */
    public final void setHidden(boolean hide) {
        synchronized (lock) {
            if (hidden == hide) {
                return;
            }
            hidden = hide;
        }
        updatePlayback();
    }

    /**
     * The IDLE guard makes repeated calls from attach, visibility, focus and prepareOnShow
     * harmless: only the first moves to PREPARING and calls prepare.
     */
    public final void prepareIfIdle() {
        if (state != PlayerState.IDLE) {
            String.format("prepareOnVisibilityChange unexpected state: %s", state);
            return;
        }
        state = PlayerState.PREPARING;
        moviePlayer.prepare();
    }


    @Override
    public void onSeek(int progressPct) {
        moviePlayer.seekTo(progressPct);
    }
    @Override
    public boolean isCompleted() {
        return state == PlayerState.PLAYBACK_COMPLETED;
    }
    @Override
    public boolean isStarted() {
        // True from PREPARING onward, including after completion, until an error.
        return state != PlayerState.IDLE && state != PlayerState.ERROR;
    }
    @Override
    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }
    @Override
    public boolean isSoundEnabled() {
        return soundEnabled;
    }
    @Override
    public boolean isReplayPending() {
        synchronized (lock) {
            return hidden;
        }
    }

    @Override
    public void setSoundEnabled(boolean isSoundEnabled) {
        // Skips the player call when unchanged; onMoviePlayerPrepare also reapplies the value, so
        // a setting made before preparation reaches the player.
        if (soundEnabled == isSoundEnabled) {
            return;
        }
        soundEnabled = isSoundEnabled;
        moviePlayer.setSoundEnabled(soundEnabled);
    }

    @Override
    public int getPlayerPosition() {
        return moviePlayer.getCurrentSecond();
    }
    @Override
    public int getPlayerDuration() {
        return playerDuration;
    }
    @Override
    public void replay(boolean queued) {
        // Resets the player so its next prepare callback lands in PREPARED_FOR_REPLAY; queued true
        // keeps the view hidden, so updatePlayback won't start the replay until it is shown.
        state = PlayerState.PREPARING_FOR_REPLAY;
        hidden = queued;
        moviePlayer.reset();
    }
    @Override
    public int getSkipOffset() {
        return adSettings.creative.duration;
    }
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // player is prepared as soon as the view is attached to window
        prepareIfIdle();
    }
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        try {
            // Release on detach, and on focus loss below, happens only on API 24 (N) and later;
            // state is left as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                moviePlayer.release();
            }
        } catch (Throwable t) {
            errorReporter.logException(t);
        }
    }

    @Override
    public void willMoviePlayerRelease() {
    }

    @Override
    public void onRelease() {
    }

    @Override
    public void onMoviePlayerError(MoviePlayer sender, DetailedError error) {
        try {
            error.toString();
            state = PlayerState.ERROR;
            notifyError(error);
        } catch (Throwable t) {
            errorReporter.logException(t);
        }
    }

    @Override
    public void onMoviePlayerRecoverable(MoviePlayer sender) {
        int position = sender.getCurrentSecond();
        eventListener.onQualityChange(position);
    }

    @Override
    public void onMoviePlayerStall(MoviePlayer sender) {
        int position = sender.getCurrentSecond();
        eventListener.onProgressReport(position);
    }

    @Override
    public void onMoviePlayerPrepare(MoviePlayer sender) {
        // Only PREPARING and PREPARING_FOR_REPLAY are valid here; any other state ignores the
        // callback without registering a tick listener or notifying.
        PlayerState nextState = PlayerState.PLAYING;
        if (state == PlayerState.PREPARING) {
            nextState = PlayerState.FIRST_FRAME_RENDERED;
        } else if (state == PlayerState.PREPARING_FOR_REPLAY) {
            nextState = PlayerState.PREPARED_FOR_REPLAY;
        } else {
            String.format("onMoviePlayerPrepare unexpected state: %s", state);
            return;
        }
        state = nextState;

        // Sound is reapplied, then the view joins tickScheduler, and updatePlayback decides
        // whether to start right away.
        moviePlayer.setSoundEnabled(soundEnabled);
        tickScheduler.addListener(this);

        eventListener.onPrepared();
        updatePlayback();
    }

    @Override
    public void onMoviePlayerPause(MoviePlayer sender) {
        int position = sender.getCurrentSecond();
        eventListener.onPause(position);
    }

    @Override
    public void onMoviePlayerComplete(MoviePlayer sender) {
        // Completion counts only while PLAYING, so one arriving while paused or preparing is
        // ignored.
        if (state != PlayerState.PLAYING) {
            String.format("onMoviePlayerComplete unexpected state: %s", state);
            return;
        }
        state = PlayerState.PLAYBACK_COMPLETED;
        notifyCompleted(moviePlayer.getCurrentSecond());
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Both view and window visibility becoming VISIBLE can trigger preparation; the IDLE guard
        // turns the second call into a no-op.
        if (visibility == View.VISIBLE) {
            prepareIfIdle();
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            prepareIfIdle();
        }
    }

    @Override
    public void onWindowFocusChange(boolean hasWindowFocus) {
        super.onWindowFocusChange(hasWindowFocus);

        // Regaining focus prepares again only if state is IDLE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (!hasWindowFocus) {
                moviePlayer.release();
            } else {
                prepareIfIdle();
            }
        }
    }

    @Override
    public void updatePlayback() {
        // Playing requires that isVisibleEnough accepts the ratio against the creative's
        // visibilityRatio threshold, that the view is not hidden and that autoPlayDisabled is
        // false. For example, if the ratio drops below the threshold while PLAYING, the state
        // becomes PAUSED and the player pauses. States not named in the branches below are left
        // unchanged.
        double threshold = adSettings.creative.visibilityRatio;
        double newRatio = getVisibilityRatio();

        boolean play = AdViewUtils.isVisibleEnough(newRatio, threshold) && !hidden && !autoPlayDisabled;

        if (state == PlayerState.PLAYING && !play) {
            // pause player
            state = PlayerState.PAUSED;
            moviePlayer.pause();
        } else if (state == PlayerState.FIRST_FRAME_RENDERED && play) {
            // start playback
            state = PlayerState.PLAYING;
            moviePlayer.start();
            // Only the first start from FIRST_FRAME_RENDERED reports onPlay; resuming from PAUSED
            // reports through notifyResumed, and a replay start reports neither.
            eventListener.onPlay();
        } else if (state == PlayerState.PAUSED && play) {
            // re-start playback
            state = PlayerState.PLAYING;
            moviePlayer.start();
            notifyResumed(moviePlayer.getCurrentSecond());
        } else if (state == PlayerState.PREPARED_FOR_REPLAY && play) {
            // re-start playback
            state = PlayerState.PLAYING;
            moviePlayer.start();
        }

        // After any transition, a PLAYING state reports the current second through onError on
        // every call, and onTimeUpdate always receives the wall-clock time and the ratio.
        if (state == PlayerState.PLAYING) {
            eventListener.onError(moviePlayer.getCurrentSecond());
        }

        eventListener.onTimeUpdate(System.currentTimeMillis(), newRatio);
    }

    @Override
    public void prepareOnShow() {
        prepareIfIdle();
    }
    @Override
    public void suspend() {
        // Releases the player without touching state.
        moviePlayer.release();
    }

    @Override
    public void toggleHidden() {
        synchronized (lock) {
            hidden = !hidden;
        }

        // The flip happens at once under lock, but updatePlayback is posted to the main looper, so
        // it runs there even when toggleHidden is called from another thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updatePlayback();
            }
        });
    }

    @Override
    public void showAd() {
        // Routes through setHidden, so showing an ad that is not hidden does not call
        // updatePlayback.
        setHidden(false);
    }
}
