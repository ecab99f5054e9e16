// Stand-in for the outside header-bidding SDK's ad size (Amazon APS): it does no network or ad work.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotId;

    public DTBAdSize(int width, int height, String slotId) {
        this.width = width;
        this.height = height;
        this.slotId = slotId;
    }

    @Override
    public String toString() {
        return width + "x" + height + " " + slotId;
    }
}
