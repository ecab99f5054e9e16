package ad;

import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import app.base.ads.core.movie.player.PartialCacheMoviePlayer;
import playback.PlayerTask;
import video.PlaybackSession;
import video.PlayerState;

public class InitResultHandler implements PlayerTask {
    public final MoviePlayerController controller;

    public InitResultHandler(MoviePlayerController controller) {
        this.controller = controller;
    }

    /**
     * The state becomes INIT before teardown starts. If any step throws, the later steps are
     * skipped and the Throwable is reported as a release failure.
     */
    @Override
    public void run(Object result) {
        PlaybackSession session = (PlaybackSession) result;
        try {
            controller.state = PlayerState.INIT;
            controller.cancelTimeAnimator(session);
            controller.videoPipe.onComplete(session);
            controller.audioPipe.attach(session);
            ((PartialCacheMoviePlayer) controller.mediaEngine).releaseHandler();

            controller.videoClock.reset();
            controller.audioClock.reset();
            controller.eventTracker.close();
        } catch (Throwable e) {
            controller.handleError(new DetailedError(
                    AdErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED, null, e));
        }
    }
}
