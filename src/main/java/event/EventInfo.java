/*
 * Threshold settings for one tracking event; kind chooses continuous playback or the position
 * reached.
 */
package event;

/**
 * A tracking event a creative defines: it fires after thresholdMs of playback (MOVIE) or of
 * time on screen with at least visibilityThreshold of the ad visible (REAL).
 */
public class EventInfo {
    public EventType type;
    public EventKind kind;
    public long thresholdMs;
    public double visibilityThreshold;
}
