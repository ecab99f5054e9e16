/*
 * Three separate constraints in one holder: time starts null, while sound and playback start as
 * ANY.
 */
package layout;

/**
 * When an element or click area is active: the playback time, sound and playback state must all
 * hold. The renderer switches on the ordinals, so the order of each enum is fixed.
 */
public class Conditions {
    public enum TimeType {
        ALWAYS,
        AFTER_FINISH,
        BEFORE_FINISH,
        BETWEEN,
        FROM_UNTIL_FINISH
    }

    public enum Sound {
        ANY,
        MUTED,
        UNMUTED
    }

    public enum Playback {
        ANY,
        PLAYING,
        NOT_PLAYING
    }

    /**
     * start and end in ms of playback; start inclusive, end exclusive and optional.
     */
    public static class Time {
        public TimeType type;
        /**
         * start and end are both boxed, so either can be null when it is not given.
         */
        public Integer start;
        public Integer end;
    }

    public Time time;
    public Sound sound = Sound.ANY;
    public Playback playback = Playback.ANY;
}
