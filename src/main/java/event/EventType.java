/*
 * Whether an event's threshold counts movie playback or on-screen time.
 */
package event;

public enum EventType {
    MOVIE,
    REAL
}
