/*
 * Fixed order matters here: inserting or reordering constants shifts the ordinals that pause
 * depends on.
 */
package ad.playback;

/**
 * The states of the partial-cache movie player. PartialCacheMoviePlayer.pause switches on the ordinals:
 * VIDEO_PREPARING, AUDIO_PREPARING and PLAYING are 4 to 6, and STALL is 8.
 */
public enum PlayerState {
    INIT,
    WAITING_METADATA,
    FIRST_FRAME_RENDERING,
    PAUSE,
    VIDEO_PREPARING,
    AUDIO_PREPARING,
    PLAYING,
    STALL_PAUSE,
    STALL,
    COMPLETE,
    ERROR
}
