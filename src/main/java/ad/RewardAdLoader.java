/*
 * Loads a video reward ad for one slot. The constructor reads shared services from the SDK held by
 * SdkRegistry, which must already be set, and creates an AdPlayer in the reward format. onAdLoaded
 * then builds a player view for the loaded creative and attaches it to that player. showIfLoaded
 * shows that view full screen, reaching it only through the player's playerViewRef.
 */
package ad;

import android.app.Activity;

import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import model.Ad;
import resource.CacheManager;
import resource.ImageLoader;
import infeed.InFeedBus;
import config.AdConfig;
import media.LooperPool;
import util.TimeSource;

public class RewardAdLoader implements AdLoadedListener {
    public static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;

    public final Activity activity;
    public final LogDelegate logDelegate;
    public final InFeedBus beaconBus;
    public final EventDispatch eventTracker;
    public final CacheManager adCache;

    public final AdPlayer adController;
    public final TimeSource timeSource;
    public final TickScheduler tickScheduler;
    public final ImageLoader imageLoader;
    public final AdConfig mediaConfig;
    public final LooperPool looperPool;

    public RewardAdLoader(Activity activity, String slotId) {
        this.activity = activity;
        AdSdk sdk = SdkRegistry.getInstance().sdk;
        this.logDelegate = sdk.logDelegate;
        this.beaconBus = sdk.beaconBus;
        this.eventTracker = sdk.eventTracker;
        this.adCache = sdk.adCache;

        this.adController = new AdPlayer(this.activity, slotId, REWARD_FORMAT, null, false, sdk);

        this.timeSource = sdk.timeSource;
        this.tickScheduler = sdk.tickScheduler;
        this.imageLoader = sdk.imageLoader;
        this.mediaConfig = sdk.adCacheManager.config;
        this.looperPool = sdk.looperPool;
    }

    @Override
    public void onAdLoaded(ActiveCreative creative) {
        // look up the slot config for this creative
        if (Ad.findAdConfig(creative.creative, getAdTag()) == null) {
            adController.onCommand(new DetailedError(AdErrorCode.VIDEO_REWARD_CONTROLLER_NO_CONFIG), 0);
        } else {
            // The view gets the same SDK services this loader read in its constructor, along with
            // this loader's player.
            AdViewBase newPlayerView = AdViewBase.create(
                    this.activity, this.logDelegate, this.eventTracker, this.adCache,
                    creative, this.beaconBus, this.adController, this.timeSource, this.tickScheduler,
                    this.imageLoader, this.mediaConfig, this.looperPool, true);
            adController.attachPlayerView(newPlayerView);
        }
    }

    public String getAdTag() {
        return this.adController.slotId;
    }

    /**
     * Returns false without showing when the player is not LOADED or its view reference yields
     * null; otherwise shows at the view's current player position and returns true.
     */
    public boolean showIfLoaded() {
        if (!(this.adController.getState() == FiveAdState.LOADED)) return false;
        AdViewBase playerView = (AdViewBase) this.adController.playerViewRef.get();
        if (playerView == null) return false;
        this.adController.showFullScreen(playerView.getPlayerPosition());
        return true;
    }
}
