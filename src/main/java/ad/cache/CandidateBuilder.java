/*
 * Turns every creative in the list into a CandidateEntry for one request, in list order. For each
 * creative it attaches the stored timestamp, a slot weight, a playable flag from the condition
 * evaluator, and the cache files for its primary value and other field values. CandidateEntry
 * later checks those files for readiness.
 */
package ad.cache;

import ad.AdConditionEvaluator;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CandidateBuilder {
    public final List creatives;
    public Map timestamps;
    public Map weights;
    public final resource.CacheManager cacheManager;

    public CandidateBuilder(List list, Map map, Map map2, resource.CacheManager cacheManager2) {
        creatives = list;
        timestamps = map;
        weights = map2;
        cacheManager = cacheManager2;
    }

    /**
     * now is passed to the evaluator's availability check, and the result holds one entry per
     * creative, including unplayable ones.
     */
    public List buildCandidates(AdRequest adRequest, AdConditionSource conditionSource, long now) {
        Long timestamp;
        ArrayList arrayList = new ArrayList();
        for (Object obj : creatives) {
            model.Ad ad = (model.Ad) obj;
            Long storedTimestamp = (Long) timestamps.get(ad.key);
            // A creative with no stored timestamp gets 0.
            if (storedTimestamp != null) {
                timestamp = storedTimestamp;
            } else {
                timestamp = 0L;
            }
            long longValue = timestamp.longValue();
            String slotId = adRequest.slotId;
            model.AdKey adKey = ad.key;
            String requestSlotId = adRequest.slotId;
            Map map = weights;
            int i = 0;
            // Weight is 1 when there is no weight table or no list for this slot. It is 0 when the
            // slot has a list that omits this creative. Example: slot list {A:5} gives creative B
            // weight 0, which WeightedAdSelector skips.
            if (map == null || map.get(slotId) == null) {
                i = 1;
            } else {
                // The first weight entry whose adKey equals the creative's key wins, and later
                // duplicates are ignored.
                Iterator it = ((List) weights.get(slotId)).iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    model.CreativeWeight creativeWeight = (model.CreativeWeight) it.next();
                    if (creativeWeight.adKey.equals(adKey)) {
                        i = creativeWeight.weight;
                        break;
                    }
                }
            }
            FiveAdFormat fiveAdFormat = adRequest.format;
            // conditionSource must be an AdConditionEvaluator, or this cast throws
            // ClassCastException.
            AdConditionEvaluator evaluator = (AdConditionEvaluator) conditionSource;
            boolean playable = true;
            // A creative is unplayable if it is unavailable at now, if it is a full-cache movie
            // whose primary file is not completed, or if the slot cannot show it in the requested
            // format.
            if (!evaluator.isAvailable(ad, now) || (ad.creativeType == CreativeType.MOVIE && ad.playerType == model.PlayerType.FULL_CACHE_PLAYER && !evaluator.configLoader.getFile(ad.primaryValue).isCompleted()) || !evaluator.canShowFormat(ad, requestSlotId, fiveAdFormat)) {
                playable = false;
            }
            resource.CacheManager cacheManager2 = this.cacheManager;
            resource.ResourceFile event = cacheManager2.getFile(ad.primaryValue);
            ArrayList dependencies = new ArrayList();
            for (Object fieldObj : ad.fieldValues) {
                model.AdFieldValue adFieldValue = (model.AdFieldValue) fieldObj;
                // Field values are compared by identity, so only the very object held as
                // primaryValue is left out of the dependencies.
                if (ad.primaryValue != adFieldValue) {
                    dependencies.add(cacheManager2.getFile(adFieldValue));
                }
            }
            arrayList.add(new CandidateEntry(ad, longValue, i, playable, event, dependencies));
        }
        return arrayList;
    }
}
