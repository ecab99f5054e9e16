/*
 * Tears down a player from a task: given the player's PlaybackSession, it sets the player back to
 * INIT and stops its time animator. It then releases the video pipe, the audio pipe and the media
 * engine's handler, clears both clocks and stops the surface provider.
 */
package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import ad.playback.PlaybackSession;
import ad.playback.PlayerState;
import app.cache.media.io.ChunkSampleSource;
import task.PlayerTask;

public class PlayerReleaseTask implements PlayerTask {
    public final PartialCacheMoviePlayer controller;

    public PlayerReleaseTask(PartialCacheMoviePlayer controller) {
        this.controller = controller;
    }

    /**
     * The state becomes INIT before teardown starts. If any step throws, the later steps are
     * skipped and the Throwable is reported as a release failure.
     */
    @Override
    public void execute(Object result) {
        // The cast sits outside the try, so a value that is not a PlaybackSession throws
        // ClassCastException to the caller instead of reaching onError here.
        PlaybackSession session = (PlaybackSession) result;
        try {
            controller.state = PlayerState.INIT;
            controller.cancelTimeAnimator(session);
            controller.videoPipe.release(session);
            controller.audioPipe.release(session);
            ((ChunkSampleSource) controller.mediaEngine).releaseHandler();

            controller.videoClock.clear();
            controller.audioClock.clear();
            controller.surfaceProvider.stop();
        } catch (Throwable e) {
            controller.onError(new DetailedError(
                    AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, e));
        }
    }
}
