/*
 * Asks Amazon's bidding SDK for a 300x250 bid for a slot, then builds an ADG rectangle ad for the
 * given location whether the bid succeeds or fails. On success the bid response is attached as
 * header-bidding parameters. The caller receives the ADG through LoadedCallback just before it
 * starts loading. Each bid request is kept so that cancelRequests can stop them all at once.
 */
package ads.bidding;

import android.content.Context;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

import java.util.ArrayList;
import java.util.List;

public class BidAdLoader {
  /**
   * Holds each DTBAdRequest made by requestBid until cancelRequests stops it. The list is raw, so
   * the loop there casts it.
   */
  private List requests = new ArrayList<>();
  private Context context;

  public BidAdLoader(Context context) {
    this.context = context;
  }

  /**
   * The bid callbacks pass the enclosing loader in through this static helper so both outcomes end
   * in the same loadAdg path.
   */
  static void onBidResponse(BidAdLoader me, DTBAdResponse response, String adgLocationId, LoadedCallback callback) {
    me.loadAdg(response, adgLocationId, callback);
  }

  private void loadAdg(DTBAdResponse response, String adgLocationId, LoadedCallback callback) {
    final ADG adg = new ADG(context);
    adg.setLocationId(adgLocationId);
    adg.setAdFrameSize(ADG.AdFrameSize.RECT);
    adg.setAdListener(new ADGListener() {
      @Override
      public void onReceiveAd() {
      }

      // For the three listed codes the ad is left as is. Any other failure calls start again on
      // the same ADG, so it keeps retrying for as long as such errors come back.
      @Override
      public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
        // Retry unless the failure will not go away by itself
        switch (errorCode) {
          case EXCEED_LIMIT:
          case NEED_CONNECTION:
          case NO_AD:
            break;
          default:
            adg.start();
            break;
        }
      }
    });
    // The response is null on the bid-failure path, so the ADG then loads without Amazon
    // parameters.
    if (response != null) {
      adg.addHeaderBiddingParamsWithAmznAdResponse(response);
    }
    // The caller gets the ADG before start is called, so it has the instance before any load
    // begins.
    callback.onLoadedAdg(adg);
    adg.start();
  }

  public void requestBid(String amazonSlotId, String adgLocationId, LoadedCallback callback) {
    DTBAdRequest request = new DTBAdRequest();
    request.setSizes(new DTBAdSize(300, 250, amazonSlotId));
    request.setAutoRefresh();
    request.loadAd(new DTBAdCallback() {
      @Override
      public void onFailure(AdError adError) {
        onBidResponse(BidAdLoader.this, null, adgLocationId, callback);
      }

      @Override
      public void onSuccess(DTBAdResponse response) {
        onBidResponse(BidAdLoader.this, response, adgLocationId, callback);
      }
    });
    requests.add(request);
  }

  public void cancelRequests() {
    if (requests.isEmpty()) {
      return;
    }
    // Each request is stopped and the list is then cleared, so a second call does nothing.
    for (DTBAdRequest request : (List<DTBAdRequest>) requests) {
      request.stop();
    }
    requests.clear();
  }

  public interface LoadedCallback {
    void onLoadedAdg(ADG adg);
  }
}
