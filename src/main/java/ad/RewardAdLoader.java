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

/**
 * Loads a rewarded video ad and builds its player view once the creative arrives.
 */
public class RewardAdLoader implements AdLoadedListener {
    public static final FiveAdFormat REWARD_FORMAT = FiveAdFormat.VIDEO_REWARD;

    public final Activity activity;
    public final LogDelegate config;
    public final InFeedBus loader;
    public final EventDispatch storage;
    public final CacheManager tagProvider;

    public final AdPlayer adController;
    public final TimeSource eventHandler;
    public final TickScheduler gateway;
    public final ImageLoader timer;
    public final AdConfig listenerRegistry;
    public final LooperPool rewardSink;

    /**
     * Every shared dependency comes from the SdkRegistry singleton, so its options must exist
     * before this constructor runs.
     */
    public RewardAdLoader(Activity activity, String slotId) {
        this.activity = activity;
        AdLoader2 adOptions = SdkRegistry.getInstance().loader;
        this.config = adOptions.logDelegate;
        this.loader = adOptions.beaconBus;
        this.storage = adOptions.eventTracker;
        this.tagProvider = adOptions.adCache;

        // The format is always VIDEO_REWARD.
        this.adController = new AdPlayer(this.activity, slotId, REWARD_FORMAT, null, false, adOptions);

        this.eventHandler = adOptions.timeSource;
        this.gateway = adOptions.listenerHolder;
        this.timer = adOptions.imageLoader;
        this.listenerRegistry = adOptions.adCacheManager.config;
        this.rewardSink = adOptions.mediaSettings;
    }

    @Override
    public void onAdLoaded(ActiveCreative cugAd) {
        // look up the slot config for this creative
        if (Ad.findAdConfig(cugAd.creative, getAdTag()) == null) {
            adController.onCommand(new DetailedError(AdErrorCode.VIDEO_REWARD_CONTROLLER_NO_CONFIG), 0);
        } else {
            AdViewBase newPlayerView = AdViewBase.create(
                    this.activity, this.config, this.storage, this.tagProvider,
                    cugAd, this.loader, this.adController, this.eventHandler, this.gateway,
                    this.timer, this.listenerRegistry, this.rewardSink, true);
            adController.attachPlayerView(newPlayerView);
        }
    }

    public String getAdTag() {
        return this.adController.slotId;
    }

    /**
     * Shows nothing and returns false unless the state is LOADED and a player view is attached.
     */
    public boolean showIfLoaded() {
        if (!(this.adController.getState() == FiveAdState.LOADED)) return false;
        AdViewBase playerView = (AdViewBase) this.adController.playerViewRef.get();
        if (playerView == null) return false;
        this.adController.showFullScreen(playerView.getPlayerPosition());
        return true;
    }
}
