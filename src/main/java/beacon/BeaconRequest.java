/*
 * Carries only the request type of the beacon and is immutable once built.
 */
package beacon;

import event.AdRequestType;

/**
 * The ad beacon sent when a play-time tracking event fires.
 */
public class BeaconRequest {
    public final AdRequestType requestType;

    public BeaconRequest(AdRequestType requestType) {
        this.requestType = requestType;
    }
}
