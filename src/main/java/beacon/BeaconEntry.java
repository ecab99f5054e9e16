/*
 * Pairs a tracking URL with the moment it is to be requested; both are fixed at construction.
 */
package beacon;

/**
 * A third-party tracking URL of a creative and when it is called.
 */
public class BeaconEntry {
    public final BeaconType type;
    public final String url;

    public BeaconEntry(BeaconType type, String url) {
        this.type = type;
        this.url = url;
    }
}
