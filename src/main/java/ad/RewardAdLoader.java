package ad;

import android.app.Activity;

import com.five_corp.ad.FiveAdFormat;
import com.five_corp.ad.FiveAdState;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.DetailedError;
import model.Ad;
import storage.CacheManager;
import storage.ImageLoader;
import resource.InFeedBus;
import settings.AdConfig;
import playback.MediaSettings;
import util.LayoutFactory;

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

    public final AdController adController;
    public final LayoutFactory eventHandler;
    public final TickScheduler gateway;
    public final ImageLoader timer;
    public final AdConfig listenerRegistry;
    public final MediaSettings rewardSink;

    /**
     * Every shared dependency comes from the SdkRegistry singleton, so its options must exist
     * before this constructor runs.
     */
    public RewardAdLoader(Activity activity, String slotId) {
        this.activity = activity;
        AdLoader2 adOptions = SdkRegistry.getInstance().options;
        this.config = adOptions.clock;
        this.loader = adOptions.resourceLoader;
        this.storage = adOptions.eventTracker;
        this.tagProvider = adOptions.backgroundThread;

        // The format is always VIDEO_REWARD.
        this.adController = new AdController(this.activity, slotId, REWARD_FORMAT, null, false, adOptions);

        this.eventHandler = adOptions.timeSource;
        this.gateway = adOptions.listenerHolder;
        this.timer = adOptions.handlerHolder;
        this.listenerRegistry = adOptions.adController.config;
        this.rewardSink = adOptions.rateLimiter;
    }

    @Override
    public void onAdLoaded(ActiveCreative cugAd) {
        // look up the slot config for this creative
        if (Ad.findSlotConfig(cugAd.creative, getAdTag()) == null) {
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
        AdViewBase playerView = (AdViewBase) this.adController.adViewRef.get();
        if (playerView == null) return false;
        this.adController.showFullScreen(playerView.getPlayerPosition());
        return true;
    }
}
