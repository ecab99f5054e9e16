/*
 * Turns an AdRequest into an ActiveCreative that is handed to an AdCallback. It takes a snapshot
 * and config from AdCacheManager and finds the slot config by id. Slots that do not need a check
 * pick a cached ad locally through WeightedAdSelector. Slots that do need one build candidates and
 * let AdRequestController decide asynchronously. A chosen ad must pass
 * AdConditionEvaluator.canShowFormat on the check path, then is wrapped, registered in AdCache and
 * returned; check-path successes reach the callback on the main thread.
 */
package ad;

import android.os.Handler;
import android.os.Looper;

import com.five_corp.ad.FiveAdFormat;

import util.Result;
import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdRequest;
import ad.cache.AdConditionSource;
import ad.cache.WeightedAdSelector;
import ad.cache.CandidateEntry;
import ad.cache.SelectionInput;
import model.Ad;
import model.AdKey;
import check.AdLoadListener;
import check.AdLoadResult;
import feed.EventBus;
import feed.FeedShowTask;
import infeed.InFeedBus;
import infeed.InFeedShowTask;
import config.AdConfig;
import config.SlotConfig;

import java.util.Iterator;
import java.util.List;

public class AdLoader {
    private static final String SOURCE = AdLoader.class.toString();
    public final WeakAdRegistry registry;
    public final AdCache cache;
    public final AdConditionSource conditionSource;
    public final AdCacheManager cacheManager;
    public final WeightedAdSelector weightedSelector;
    public final EventBus eventBus;
    public final InFeedBus inFeedBus;
    /**
     * Bound to the main looper; only check-path successes are posted through it.
     */
    public final Handler mainHandler;

    public AdLoader(WeakAdRegistry registry, AdCache cache, AdConditionSource conditionSource, AdCacheManager cacheManager, WeightedAdSelector weightedSelector, EventBus eventBus, InFeedBus inFeedBus) {
        this.registry = registry;
        this.cache = cache;
        this.conditionSource = conditionSource;
        this.cacheManager = cacheManager;
        this.weightedSelector = weightedSelector;
        this.eventBus = eventBus;
        this.inFeedBus = inFeedBus;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Wraps the ad for the requested format and registers the wrapper with cache before returning
     * it. Both load paths use this.
     */
    public final ActiveCreative createAd(Ad ad, FiveAdFormat format) {
        ActiveCreative ac = new ActiveCreative(ad, format);
        cache.register(ac);
        return ac;
    }

    /**
     * A missing media config or slot config is reported synchronously, on the calling thread.
     */
    public void loadAd(AdRequestController controller, AdRequest request, long now, AdCallback callback) {
        SelectionInput selectionInput = cacheManager.prepareRequest(request);
        long tick = System.currentTimeMillis();
        AdConfig mediaConfig = selectionInput.mediaConfig;
        if (mediaConfig == null) {
            callback.onError(AdErrorCode.AD_CHECK_ERROR_MEDIA_CONFIG_NOT_FOUND);
            return;
        }
        String slotId = request.slotId;
        SlotConfig targetSlot = null;
        // The first slot whose id matches wins.
        for (SlotConfig sc : (List<SlotConfig>) mediaConfig.slots) {
            if (sc.slotId.equals(slotId)) {
                targetSlot = sc;
                break;
            }
        }
        if (targetSlot == null) {
            callback.onError(AdErrorCode.AD_CHECK_ERROR_SLOT_CONFIG_NOT_FOUND);
            return;
        }
        // fetchAd takes its own snapshot through prepareRequest instead of reusing selectionInput.
        if (!targetSlot.requiresCheck) {
            fetchAd(request, callback);
            return;
        }
        // Check path
        final List candidates = selectionInput.builder.buildCandidates(selectionInput.request, this.conditionSource, tick);
        controller.fetchAdAsync(request, candidates, new AdLoadListener() {
            public void onResult(AdLoadResult loadResult) {
                // Result types are told apart by ordinal: 0 carries a fresh Ad, 1 the key of one
                // of the candidates, and 2 a refusal to show.
                int type = loadResult.type.ordinal();
                if (type == 0) {
                    Ad selectedAd = loadResult.ad;
                    String slotId = request.slotId;
                    // conditionSource must be an AdConditionEvaluator here, or the cast throws.
                    AdConditionEvaluator selector = (AdConditionEvaluator) conditionSource;
                    boolean ok = selector.canShowFormat(selectedAd, slotId, request.format);
                    if (!ok) {
                        callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_FRESH_AD_CANNOT_BE_LOADED);
                        return;
                    }
                    ActiveCreative activeCreative = createAd(selectedAd, request.format);
                    // Only fresh ads are added to the weak registry and announced to the feed and
                    // in-feed buses; the cached path skips these steps.
                    registry.addAd(selectedAd);
                    EventBus eventBus = AdLoader.this.eventBus;
                    eventBus.handler.post(new FeedShowTask(eventBus, activeCreative));
                    InFeedBus inFeedBus = AdLoader.this.inFeedBus;
                    inFeedBus.handler.post(new InFeedShowTask(inFeedBus, activeCreative));
                    onLoaded(activeCreative);
                } else if (type == 1) {
                    AdKey selectedKey = loadResult.key;
                    // Linear search: the first candidate whose creative key equals the returned
                    // key is used.
                    Iterator iterator = candidates.iterator();
                    Ad ad = null;
                    while (iterator.hasNext()) {
                        Ad candidate = ((CandidateEntry) iterator.next()).creative;
                        if (selectedKey.equals(candidate.key)) {
                            ad = candidate;
                            break;
                        }
                    }
                    if (ad == null) {
                        callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_NOT_FOUND);
                        return;
                    }
                    String slotId = request.slotId;
                    AdConditionEvaluator adConditionEvaluator = (AdConditionEvaluator) conditionSource;
                    boolean ok = adConditionEvaluator.canShowFormat(ad, slotId, request.format);
                    if (!ok) {
                        callback.onError(AdErrorCode.AD_CHECK_ERROR_SELECTED_CACHED_AD_CANNOT_BE_LOADED);
                        return;
                    }
                    ActiveCreative activeCreative = createAd(ad, request.format);
                    onLoaded(activeCreative);
                } else if (type == 2) {
                    callback.onError(AdErrorCode.AD_CHECK_ERROR_AD_CHECK_SERVER_RESPONDS_NOT_TO_SHOW_AD);
                }
            }

            // Failures go to the callback on the listener's thread and are not posted to the main
            // thread.
            public void onFailed(AdErrorCode code) {
                callback.onError(code);
            }

            // Posts success to the main looper, so the callback runs there.
            public final void onLoaded(final ActiveCreative activeCreative) {
                mainHandler.post(new Runnable() {
                    public void run() {
                        callback.onSuccess(activeCreative);
                    }
                });
            }
        });
    }

    /**
     * Selects from a fresh prepareRequest snapshot at the current time and reports synchronously.
     * On success the Ad is wrapped through createAd.
     */
    public void fetchAd(AdRequest request, AdCallback callback) {
        Result r = weightedSelector.selectAd(cacheManager.prepareRequest(request), System.currentTimeMillis());
        if (r.success) {
            callback.onSuccess(createAd((Ad) r.value, request.format));
        } else {
            callback.onError(r.error.code);
        }
    }
}
