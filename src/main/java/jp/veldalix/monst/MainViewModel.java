/*
 * Loads and tracks banner ads from a bidding loader and three wipe ads, and releases them with the
 * owning screen's lifecycle. Each bid request calls back into a publish method that files the ad
 * under its unit id, stopping any earlier ad for that unit, then posts it to the matching LiveData
 * for the UI to observe. The three wipes share a pattern: a load method attaches a listener that
 * shows the wipe when an ad arrives, and once the user closes it, marks it closed and drops it so
 * later loads skip it. initAds must be called before any load or release method, since they use
 * the loader it creates.
 */
package jp.veldalix.monst;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.wipe.ADGWipe;
import com.socdm.d.adgeneration.wipe.ADGWipeListener;

import java.util.HashMap;

import ads.bidding.BidAdLoader;

import util.DisplayUtil;

public class MainViewModel extends ViewModel implements LifecycleObserver {

    /**
     * Holds the latest ad per unit id, so it can be stopped when replaced, paused on ON_PAUSE and
     * stopped on ON_DESTROY.
     */
    private HashMap<String, ADG> adsById = new HashMap<>();

    private BidAdLoader adManager;

    private MutableLiveData<ADG> firstAd = new MutableLiveData<>();
    private MutableLiveData<ADG> secondAd = new MutableLiveData<>();
    private MutableLiveData<ADG> thirdAd = new MutableLiveData<>();
    private MutableLiveData<ADG> fourthAd = new MutableLiveData<>();
    private MutableLiveData<ADG> fifthAd = new MutableLiveData<>();
    private MutableLiveData<ADG> sixthAd = new MutableLiveData<>();
    private MutableLiveData<ADG> seventhAd = new MutableLiveData<>();
    private MutableLiveData<ADG> eighthAd = new MutableLiveData<>();

    private ADGWipe rightWipe;
    /**
     * Each closed flag is set only by its wipe's close callback and never reset, so a wipe the
     * user closed is not loaded again while this view model lives.
     */
    private boolean rightWipeClosed = false;

    private ADGWipe bottomWipe;
    private boolean bottomWipeClosed = false;

    private ADGWipe topWipe;
    private boolean topWipeClosed = false;


    /**
     * Every wipe sits at the bottom-right; the margin is given in dp and converted to pixels for
     * this context's display.
     */
    private ADGWipe createWipe(Context context, String locationId, int marginDp) {
        ADGWipe wipe = new ADGWipe(context);
        wipe.setLocationId(locationId);
        wipe.setPosition(ADGConsts.ADGWipePosition.BOTTOM_RIGHT);
        wipe.setMarginBottom(DisplayUtil.dpToPx(marginDp, context));
        return wipe;
    }

    public void initAds(Context context) {
        adManager = new BidAdLoader(context);

        bottomWipe = createWipe(context, "YOUR_WIPE_LOCATION_ID_1", 48);
        topWipe = createWipe(context, "YOUR_WIPE_LOCATION_ID_2", 48);
        // Its bottom margin is 48 + 72 = 120 dp, which places it 72 dp higher than the other two
        // wipes.
        rightWipe =  createWipe(context, "YOUR_WIPE_LOCATION_ID_1", 48 + 72);
    }

    /**
     * Exposed as read-only LiveData so observers cannot post values; only the publish methods
     * write to these.
     */
    LiveData<ADG> getFirstAd() {
        return firstAd;
    }

    LiveData<ADG> getSecondAd() {
        return secondAd;
    }

    LiveData<ADG> getThirdAd() {
        return thirdAd;
    }

    LiveData<ADG> getFourthAd() {
        return fourthAd;
    }

    LiveData<ADG> getFifthAd() {
        return fifthAd;
    }

    LiveData<ADG> getSixthAd() {
        return sixthAd;
    }

    LiveData<ADG> getSeventhAd() {
        return seventhAd;
    }

    LiveData<ADG> getEighthAd() {
        return eighthAd;
    }

    void loadBottomWipe() {
        // Each callback is a method reference bound to this view model; results go out through
        // postValue, so they may arrive on any thread.
        adManager.requestBid("YOUR_AD_UNIT_ID_1", "YOUR_LOCATION_ID_1", this::publishFirstAd);
        adManager.requestBid("YOUR_AD_UNIT_ID_2", "YOUR_LOCATION_ID_2", this::publishSecondAd);

        adManager.requestBid("YOUR_AD_UNIT_ID_3", "YOUR_LOCATION_ID_3", this::publishThirdAd);
        adManager.requestBid("YOUR_AD_UNIT_ID_4", "YOUR_LOCATION_ID_4", this::publishFourthAd);
        adManager.requestBid("YOUR_AD_UNIT_ID_5", "YOUR_LOCATION_ID_5", this::publishFifthAd);
        adManager.requestBid("YOUR_AD_UNIT_ID_6", "YOUR_LOCATION_ID_6", this::publishSixthAd);
        adManager.requestBid("YOUR_AD_UNIT_ID_7", "YOUR_LOCATION_ID_7", this::publishSeventhAd);

        // Skipped once the user has closed this wipe; otherwise a fresh listener replaces any
        // earlier one before preloading.
        if (!bottomWipeClosed && bottomWipe != null) {
            bottomWipe.setAdListener(new ADGWipeListener() {
                @Override
                public void onCloseWipe() {
                    MainViewModel.this.bottomWipeClosed = true;
                    // Clearing the listener and nulling the field, with the closed flag set, makes
                    // every later load and release call skip this wipe.
                    MainViewModel.this.bottomWipe.setAdListener(null);
                    MainViewModel.this.bottomWipe = null;
                }

                @Override
                public void onReceiveAd() {
                    // Shown as soon as an ad is received rather than when preload returns.
                    MainViewModel.this.bottomWipe.show();
                }

            });
            bottomWipe.preload();
        }
    }

    void loadTopWipe() {
        adManager.requestBid("YOUR_AD_UNIT_ID_8", "YOUR_LOCATION_ID_8", this::publishEighthAd);

        if (!topWipeClosed && topWipe != null) {
            topWipe.setAdListener(new ADGWipeListener() {
                @Override
                public void onCloseWipe() {
                    MainViewModel.this.topWipeClosed = true;
                    MainViewModel.this.topWipe.setAdListener(null);
                    MainViewModel.this.topWipe = null;
                }

                @Override
                public void onReceiveAd() {
                    MainViewModel.this.topWipe.show();
                }

            });
            topWipe.preload();
        }
    }

    void loadRightWipe() {
        // Same closed-or-null guard as the other two wipes, written as an early return.
        if (rightWipeClosed || rightWipe == null) return;
        rightWipe.setAdListener(new ADGWipeListener() {
            @Override
            public void onCloseWipe() {
                MainViewModel.this.rightWipeClosed = true;
                MainViewModel.this.rightWipe.setAdListener(null);
                MainViewModel.this.rightWipe = null;
            }

            @Override
            public void onReceiveAd() {
                MainViewModel.this.rightWipe.show();
            }

        });
        rightWipe.preload();
    }

    /**
     * Dismisses without setting the closed flag or clearing the field, so a later loadRightWipe
     * attaches a new listener and preloads the same wipe again.
     */
    void releaseRightWipe() {
        if (rightWipe != null) {
            rightWipe.setAdListener(null);
            rightWipe.dismiss();
        }
    }

    void releaseBottomWipe() {
        // cancelRequests is called on the single loader that serves both the seven bottom bid
        // requests and the one top request.
        adManager.cancelRequests();
        if (bottomWipe != null) {
            bottomWipe.setAdListener(null);
            bottomWipe.dismiss();
        }
    }

    void releaseTopWipe() {
        adManager.cancelRequests();
        if (topWipe != null) {
            topWipe.setAdListener(null);
            topWipe.dismiss();
        }
    }

    private void publishFirstAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_1", ad);
        // postValue hands the value to the main thread; if several arrive before that runs,
        // observers see only the last one.
        firstAd.postValue(ad);
    }

    private void publishSecondAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_2", ad);
        secondAd.postValue(ad);
    }

    private void publishThirdAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_3", ad);
        thirdAd.postValue(ad);
    }

    private void publishFourthAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_4", ad);
        fourthAd.postValue(ad);
    }

    private void publishFifthAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_5", ad);
        fifthAd.postValue(ad);
    }

    private void publishSixthAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_6", ad);
        sixthAd.postValue(ad);
    }

    private void publishSeventhAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_7", ad);
        seventhAd.postValue(ad);
    }

    private void publishEighthAd(ADG ad) {
        storeAd("YOUR_AD_UNIT_ID_8", ad);
        eighthAd.postValue(ad);
    }

    /**
     * Stops the ad stored earlier under unitId before overwriting it; e.g. a second result for the
     * third unit stops the first, so at most one ad per unit stays live.
     */
    private void storeAd(String unitId, ADG ad) {
        ADG replaced = adsById.get(unitId);
        if (replaced != null) replaced.stop();
        adsById.put(unitId, ad);
    }

    /**
     * Runs when the observed activity is destroyed: it stops every stored ad, empties the map and
     * dismisses any wipe still held.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onDestroy() {
        for (ADG ad : adsById.values()) {
            // The null check covers a publish callback that stored a null ad.
            if (ad != null) ad.stop();
        }
        adsById.clear();

        if (bottomWipe != null) {
            bottomWipe.setAdListener(null);
            bottomWipe.dismiss();
        }
        if (topWipe != null) {
            topWipe.setAdListener(null);
            topWipe.dismiss();
        }
        if (rightWipe != null) {
            rightWipe.setAdListener(null);
            rightWipe.dismiss();
        }
    }

    /**
     * Pauses the stored banner ads only; the wipes are left as they are.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    void onPause() {
        for (ADG ad : adsById.values()) {
            if (ad != null) ad.pause();
        }
    }
}
