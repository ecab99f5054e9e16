// Stand-in for the outside header-bidding SDK's error (Amazon APS): it does no network or ad work.
package com.amazon.device.ads;

public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
