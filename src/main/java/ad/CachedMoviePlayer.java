/*
 * Plays a cached movie file through an Android MediaPlayer that is built anew each time the
 * SurfaceProvider hands over a surface. A PlayerState machine guarded by stateLock decides what
 * every public call and every surface or player callback does. prepare asks for a surface to
 * render the first frame. start either resumes the held player or asks for a new surface. Losing
 * the surface releases the player but keeps the goal (first frame, paused, playing). lastPosition
 * carries the position across releases so onPrepared can seek back to it, and MediaPlayer calls
 * are made outside the lock.
 */
package ad;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.five_corp.ad.MoviePlayer;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import util.Result;
import ad.timer.PlaybackTimer;
import resource.ResourceFile;
import surface.SurfaceProvider;

import java.io.IOException;

public class CachedMoviePlayer implements MoviePlayer, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SurfaceProvider.SurfaceListener {
    /**
     * Receives errors and the release notice; onPrepared casts it to VideoAdView to store the
     * duration, so it must be that type.
     */
    public final MoviePlayer.MoviePlayerCallbacks callbacks;
    public final ResourceFile cache;
    public final PlaybackTimer playbackTracker;
    public final SurfaceProvider surfaceManager;

    /**
     * Guards state, mediaPlayer, audible and lastPosition; MediaPlayer methods are called only
     * after the lock is left.
     */
    public final Object stateLock = new Object();
    public PlayerState state;
    /**
     * Null whenever no prepared or preparing player belongs to the current surface;
     * onSurfaceCreated clears it before building a new one.
     */
    public MediaPlayer mediaPlayer;
    public boolean audible;
    /**
     * Position in milliseconds to seek to on the next prepare; getCurrentSecond returns it
     * whenever the state is not PLAYING.
     */
    public int lastPosition = 0;
    /**
     * Counts retries in onError; nothing in this class resets it, so reset() keeps earlier
     * retries.
     */
    public int retryCount;
    public final Handler mainHandler;

    public CachedMoviePlayer(
            MoviePlayer.MoviePlayerCallbacks callbacks, ResourceFile cache, PlaybackTimer playbackTracker, SurfaceProvider surfaceManager) {
        this.callbacks = callbacks;
        this.cache = cache;
        this.playbackTracker = playbackTracker;
        this.surfaceManager = surfaceManager;
        // Surface callbacks drive the player's whole life: onSurfaceCreated builds a MediaPlayer,
        // onSurfaceDestroyed releases it.
        this.surfaceManager.addListener(this);

        audible = true;
        state = PlayerState.INITIALIZED;
        retryCount = 0;

        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each state pairs a goal (first frame, playing, paused) with whether a surface and a
     * MediaPlayer are currently held.
     */
    private enum PlayerState {
        INITIALIZED,
        WAITING_SURFACE_FOR_FIRST_FRAME,
        RENDERING_FIRST_FRAME,
        PAUSED_WITHOUT_SURFACE,
        WAITING_SURFACE_FOR_PLAYING,
        PREPARING_FOR_PLAYING,
        PLAYING,
        PAUSED_WITH_MEDIA_PLAYER,
        COMPLETE,
        ERROR,
    }

    /**
     * release the player. In this function, we
     * - release everything that is directly related to rendering. (in this case, it is the
     *   {@link MediaPlayer} object).
     * - do *not* do anything with the movie cache.
     */
    @Override
    public void release() {
        // Callbacks are told before the MediaPlayer goes away; the state is then mapped as in
        // releasePlayer.
        callbacks.willMoviePlayerRelease();
        releasePlayer();
    }

    /**
     * prepare the player such that it can display the first frame.
     * - this function may be called multiple times. Only the first call after
     *   initialization has an effect.
     */
    @Override
    public void prepare() {
        synchronized (stateLock) {
            if (state != PlayerState.INITIALIZED) {
                state.name();
                return;
            }
            // The state is set before requestSurface so that the onSurfaceCreated it triggers sees
            // WAITING_SURFACE_FOR_FIRST_FRAME.
            state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        surfaceManager.requestSurface();
    }

    /**
     * get the current media position.
     * @return the current media position.
     */
    @Override
    public int getCurrentSecond() {
        MediaPlayer player;
        synchronized (stateLock) {
            // After pausing at 12000 ms this returns 12000 from lastPosition without touching the
            // player.
            if (state != PlayerState.PLAYING) {
                return lastPosition;
            }
            player = mediaPlayer;
        }
        // Read outside the lock, so the player may be released by another thread between the check
        // and this call.
        return player.getCurrentPosition();
    }

    @Override
    public void onSurfaceDestroyed() {
        releasePlayer();
    }

    // releases the media player and moves to the state that waits for a new surface.
    public final void releasePlayer() {
        MediaPlayer toRelease;
        PlayerState oldState;
        synchronized (stateLock) {
            toRelease = mediaPlayer;
            oldState = state;
            mediaPlayer = null;

            switch (state) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                default:
                    break;
            }
        }
        if (toRelease == null) {
            return;
        }
        int position = 0;
        // Only a playing player's position is saved here; the paused state already stored it in
        // pause().
        if (oldState == PlayerState.PLAYING) {
            position = toRelease.getCurrentPosition();
        }
        // The surface is detached before reset and release so the player stops drawing to it.
        toRelease.setSurface(null);
        toRelease.reset();
        toRelease.release();
        // The lock is taken again for the write because the release steps ran outside it.
        if (oldState == PlayerState.PLAYING) {
            synchronized (stateLock) {
                lastPosition = position;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The final position is kept so getCurrentSecond still reports the end after the player is
        // gone.
        int position = mp.getCurrentPosition();
        synchronized (stateLock) {
            lastPosition = position;
            state = PlayerState.COMPLETE;
        }
        playbackTracker.stop();
        playbackTracker.flush();
        // Gives up the surface; the later surface destruction then releases the player via
        // onSurfaceDestroyed.
        surfaceManager.invalidateSurface();
        mainHandler.post(new MovieCompleteRunnable(this));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only this what/extra pair is retried: the player is dropped and a new surface requested.
        // With retryCount 0, 1 and 2 this retries; the fourth such error goes to the callbacks.
        if (what == -38 && extra == 0 && retryCount < 3) {
            retryCount += 1;
            releasePlayer();
            surfaceManager.requestSurface();
        } else {
            callbacks.onMoviePlayerError(this, new DetailedError(
                    AdErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION,
                    String.format("what: %d, extra: %d, retry: %d", what, extra, retryCount),
                    null));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        ((VideoAdView) callbacks).playerDuration = mp.getDuration();
        PlayerState newState;
        boolean isAudible;
        synchronized (stateLock) {
            mediaPlayer = mp;
            isAudible = audible;
            switch (state) {
                // Stays waiting, yet still seeks and sets the volume below without starting.
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    break;
                case RENDERING_FIRST_FRAME:
                    state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                // The player is kept in mediaPlayer but neither seeked nor started; start() later
                // requests a new surface instead.
                case PAUSED_WITHOUT_SURFACE:
                    return;
                case PREPARING_FOR_PLAYING:
                    state = PlayerState.PLAYING;
                    break;
                default:
                    state.name();
                    return;
            }
            newState = state;
        }
        // Resumes from the saved position, which is 0 for a first frame. The volume reflects the
        // latest setSoundEnabled.
        mp.seekTo(lastPosition);
        float v = isAudible ? 1.0f : 0.0f;
        mp.setVolume(v, v);
        if (newState == PlayerState.PLAYING) {
            mp.start();
            playbackTracker.start();
        } else if (newState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // First frame is ready: the player stays paused and PrepareRunnable runs on the main
            // thread.
            mainHandler.post(new PrepareRunnable(this));
        }
    }

    @Override
    public void seekTo(int millis) {
        MediaPlayer player;
        synchronized (stateLock) {
            // A player that is not running starts from here when it is prepared.
            lastPosition = millis;
            // Only a held player in PLAYING or PAUSED_WITH_MEDIA_PLAYER is moved at once;
            // otherwise onPrepared applies lastPosition.
            player = state == PlayerState.PLAYING || state == PlayerState.PAUSED_WITH_MEDIA_PLAYER ? mediaPlayer : null;
        }
        if (player != null) {
            player.seekTo(millis);
        }
    }

    @Override
    public void pause() {
        PlayerState newState;
        MediaPlayer mediaPlayer;
        synchronized (stateLock) {
            mediaPlayer = this.mediaPlayer;
            // Pausing while a surface is awaited or a player is preparing becomes
            // PAUSED_WITHOUT_SURFACE, so the later onPrepared returns early.
            switch (state) {
                case INITIALIZED:
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    break;
                case PAUSED_WITHOUT_SURFACE:
                    return;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;
                case PLAYING:
                    state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    return;
                case COMPLETE:
                    return;
                case ERROR:
                    return;
                default:
                    break;
            }
            newState = state;
        }
        if (newState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // Saved so a later release and re-prepare resumes here; this write happens outside the
            // lock.
            lastPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
        // Every path that reaches here, including the first-frame states, stops the tracker and
        // posts PausePlayerTask.
        playbackTracker.stop();
        playbackTracker.flush();
        mainHandler.post(new PausePlayerTask(this));
    }

    @Override
    public void start() {
        PlayerState newState;
        MediaPlayer mediaPlayer;
        synchronized (stateLock) {
            mediaPlayer = this.mediaPlayer;
            // From PAUSED_WITHOUT_SURFACE a new surface is requested; from
            // PAUSED_WITH_MEDIA_PLAYER the held player resumes directly.
            switch (state) {
                case INITIALIZED:
                case COMPLETE:
                case ERROR:
                    state.name();
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    break;
                case PAUSED_WITHOUT_SURFACE:
                    state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    return;
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlayerState.PLAYING;
                    break;
                default:
                    break;
            }
            newState = state;
        }
        if (newState == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            surfaceManager.requestSurface();
        } else if (newState == PlayerState.PLAYING) {
            mediaPlayer.start();
            playbackTracker.start();
        }
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        synchronized (stateLock) {
            mediaPlayer = null;
            // mediaPlayer is cleared first so no caller uses a player tied to an older surface.
            switch (state) {
                case INITIALIZED:
                case PAUSED_WITHOUT_SURFACE:
                case COMPLETE:
                case ERROR:
                    return;
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    state = PlayerState.RENDERING_FIRST_FRAME;
                    break;
                case WAITING_SURFACE_FOR_PLAYING:
                    state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
                // A new surface while preparing or playing restarts preparation on it.
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    state.name();
                    state = PlayerState.PREPARING_FOR_PLAYING;
                    state.name();
                    break;
                case PAUSED_WITH_MEDIA_PLAYER:
                    // A paused player losing its surface goes back to waiting for start(); no
                    // player is built.
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
                default:
                    break;
            }
        }
        MediaPlayer p = new MediaPlayer();
        try {
            p.setSurface(surface);
            p.setOnInfoListener(this);
            p.setOnPreparedListener(this);
            p.setOnCompletionListener(this);
            p.setOnErrorListener(this);

            // make sure the movie file will not be deleted.
            Result result = cache.acquire(true);
            // If the file cannot be acquired, the error goes to the callbacks, no data source is
            // set and the player is released.
            if (!result.success) {
                p.release();
                callbacks.onMoviePlayerError(this, new DetailedError(
                        AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, null,
                        null, result.error));
                return;
            }
            p.setDataSource(cache.getLocalPath());
            // Preparation finishes in onPrepared; mediaPlayer is set now so releasePlayer can
            // reach a still-preparing player.
            p.prepareAsync();
            synchronized (stateLock) {
                mediaPlayer = p;
            }
        } catch (IOException e) {
            p.release();
            callbacks.onMoviePlayerError(this, new DetailedError(
                    AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION,
                    null, e));
        } catch (IllegalStateException e) {
            p.release();
            callbacks.onMoviePlayerError(this, new DetailedError(
                    AdErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION,
                    null, e));
        }
    }

    @Override
    public void reset() {
        synchronized (stateLock) {
            // ERROR is final; any other state restarts from position 0 with a fresh first-frame
            // preparation.
            if (state == PlayerState.ERROR) {
                return;
            }
            lastPosition = 0;
            state = PlayerState.INITIALIZED;
        }
        playbackTracker.reset();
        // the current surface is given up here; prepare() then asks for a new one.
        surfaceManager.invalidateSurface();
        prepare();
    }

    @Override
    public void setSoundEnabled(boolean audible) {
        MediaPlayer player;
        synchronized (stateLock) {
            player = mediaPlayer;
            this.audible = audible;
            // Outside these two states the flag is only stored and applied by the next onPrepared.
            if (state != PlayerState.PAUSED_WITH_MEDIA_PLAYER && state != PlayerState.PLAYING) {
                return;
            }
        }
        float v = audible ? 1.0f : 0.0f;
        player.setVolume(v, v);
    }
}
