// Stand-in for the outside header-bidding SDK's bid response (Amazon APS): it does no network or
// ad work. The stand-in never wins a bid, so nothing creates one; the app only hands it to ADG.
package com.amazon.device.ads;

public class DTBAdResponse {
    DTBAdResponse() {
    }
}
