package ad;

/**
 * Each constant carries an explicit code, 1 or 2, independent of declaration order.
 */
public enum StreamType {
    /** Shared Resource */
    STREAM_SHARED_RESOURCE(1),
    /** Non Shared Resource */
    STREAM_NON_SHARED_RESOURCE(2);

    public final int value;
    StreamType(int value) {
        this.value = value;
    }
}
