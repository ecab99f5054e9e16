/*
 * The tracking moments a BeaconEntry can be tied to, from load through close and error.
 */
package beacon;

/**
 * The moments at which a creative's third-party tracking URLs are called.
 */
public enum BeaconType {
    LOADED,
    IMPRESSION,
    VIEWABLE_IMPRESSION,
    CLICK_BEACON,
    PAUSE,
    RESUME,
    REWIND,
    VT_100,
    CLOSE,
    ERROR
}
