/*
 * How playback counts toward a tracking event's threshold.
 */
package event;

/**
 * SUCCESSION counts continuous playback; MOVIE_POSITION counts the position reached.
 */
public enum EventKind {
    SUCCESSION,
    MOVIE_POSITION
}
