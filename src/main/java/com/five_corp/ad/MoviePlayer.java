/*
 * Interface a video ad view drives: prepare readies the first frame, start and pause control
 * playback, reset rewinds for a replay and release frees rendering while the cache stays. Stalls,
 * errors and completion come back through MoviePlayerCallbacks.
 */
package com.five_corp.ad;

import ad.cache.DetailedError;

/**
 * Plays a creative's movie for a video ad view. The player reports to its callbacks on the main
 * thread.
 */
public interface MoviePlayer {
    void start();

    void pause();

    /**
     * Gets the player ready to show the first frame.
     */
    void prepare();

    /**
     * Gives up what the player renders with; the movie cache is left alone.
     */
    void release();

    /**
     * Rewinds to the start and prepares again, for a replay.
     */
    void reset();

    /**
     * @return the playback position in ms
     */
    int getCurrentSecond();

    void setSoundEnabled(boolean soundEnabled);

    /**
     * Moves playback to millis.
     */
    void seekTo(int millis);

    /**
     * The receiver of a player's prepare, pause, stall, recovery, completion and error reports.
     */
    interface MoviePlayerCallbacks {
        void willMoviePlayerRelease();

        void onMoviePlayerError(MoviePlayer player, DetailedError error);

        void onMoviePlayerRecoverable(MoviePlayer player);

        void onMoviePlayerStall(MoviePlayer player);

        void onMoviePlayerPrepare(MoviePlayer player);

        void onMoviePlayerPause(MoviePlayer player);

        void onMoviePlayerComplete(MoviePlayer player);
    }
}
