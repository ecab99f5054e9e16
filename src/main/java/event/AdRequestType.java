/*
 * Beacon kinds, each tied to an int code; fromValue maps a code back to its constant.
 */
package event;

/**
 * The kinds of ad beacon sent to the ad server, each with its wire code.
 */
public enum AdRequestType {
    LOAD(1),
    IMPRESSION(2),
    VIMP(3),
    PAUSE(4),
    RESUME(5),
    STALLED(6),
    RECOVERED(7),
    VIEW_THROUGH(8),
    REPLAY(9),
    CLOSE(10),
    REDIRECT(11),
    QUESTIONNAIRE(12),
    ENTER_FULL_SCREEN(13),
    EXIT_FULL_SCREEN(14),
    SEEK(15),
    OPEN_URL(16);

    public final int value;

    AdRequestType(int value) {
        this.value = value;
    }

    /**
     * Scans values() in order; a code matching none, e.g. 0 or 17, throws
     * IllegalArgumentException.
     */
    public static AdRequestType fromValue(int value) {
        for (AdRequestType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown AdRequestType " + value);
    }
}
