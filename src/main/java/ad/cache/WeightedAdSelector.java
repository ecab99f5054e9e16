/*
 * Picks one cached ad for a slot request by a weighted random draw. The slot is validated first,
 * then candidates whose cache state is COMPLETE or ENOUGH are filtered by weight, format, end
 * time, active periods, slot lists, count limit and next playable time. Each survivor gets a
 * cumulative weight, and a draw scaled to the total picks the ad whose range holds it. If nothing
 * survives, a one-shot error from the shared pendingError replaces NO_CACHED_AD.
 */
package ad.cache;

import ad.AdConditionEvaluator;

import com.five_corp.ad.FiveAdFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import config.AdConfig;

public class WeightedAdSelector {
    /**
     * Cast to AdConditionEvaluator on every use, so any other implementation fails with a
     * ClassCastException.
     */
    public AdConditionSource conditionSource;
    public Random random;
    /**
     * Holds an AdErrorCode or null; selectAd clears it when it reports it.
     */
    public AtomicReference pendingError;

    public WeightedAdSelector(AdConditionSource conditionSource, Random random, AtomicReference atomicReference) {
        this.conditionSource = conditionSource;
        this.random = random;
        this.pendingError = atomicReference;
    }

    /**
     * An invalid slot returns a failure with validateSlot's code before any candidate is built.
     */
    public util.Result selectAd(SelectionInput input, long now) {
        AdRequest adRequest = input.request;
        AdConfig mediaConfig = input.mediaConfig;
        AdConditionEvaluator evaluator = (AdConditionEvaluator) this.conditionSource;
        // A null result means the slot is valid for this format and config.
        AdErrorCode validateSlot = evaluator.validateSlot(adRequest.slotId, adRequest.format, mediaConfig);
        if (validateSlot != null) {
            return util.Result.failure(validateSlot);
        }
        // Keyed by ad key; a value is the earliest time the ad may play again.
        Map timestamps = input.builder.timestamps;
        ArrayList candidates = new ArrayList();
        for (Object obj : input.builder.buildCandidates(input.request, this.conditionSource, now)) {
            CandidateEntry candidateEntry = (CandidateEntry) obj;
            CandidateState cacheState = candidateEntry.getCacheState();
            // Only fully cached creatives, or partial-cache movies past their threshold, are
            // eligible.
            if (cacheState != CandidateState.COMPLETE && cacheState != CandidateState.ENOUGH) {
                continue;
            }
            candidates.add(candidateEntry);
        }
        ArrayList selectableAds = new ArrayList();
        // Sized for every candidate. Only the first count entries are filled.
        double[] thresholds = new double[candidates.size()];
        double totalWeight = 0.0d;
        int count = 0;
        candidateLoop:
        for (Object obj : candidates) {
            CandidateEntry candidateEntry = (CandidateEntry) obj;
            model.Ad ad = candidateEntry.creative;
            Long storedTimestamp = (Long) timestamps.get(ad.key);
            // A missing timestamp becomes 0, so the ad counts as playable now.
            long nextPlayableTime = storedTimestamp != null ? storedTimestamp.longValue() : 0L;
            int weight = candidateEntry.weight;
            // Zero weight, including a creative missing from the slot's weight list, never gets
            // picked.
            if (weight <= 0) {
                continue;
            }
            String slotId = adRequest.slotId;
            FiveAdFormat fiveAdFormat = adRequest.format;
            AdConditionEvaluator condition = (AdConditionEvaluator) this.conditionSource;
            // An ad whose endTimestamp equals now still passes; only a strictly earlier end drops
            // it.
            if (!condition.canShowFormat(ad, slotId, fiveAdFormat) || ad.endTimestamp < now) {
                continue;
            }
            List periods = ad.activePeriods;
            // A null or empty period list puts no time limit on the ad.
            if (periods != null && periods.size() > 0) {
                // Skip the ad unless the current time lies in one of its periods
                Iterator it = ad.activePeriods.iterator();
                model.Ad.Period period;
                // Periods are half-open: an ad matches when start <= now < end.
                do {
                    if (!it.hasNext()) {
                        // Running out of periods without a match skips the whole candidate, not
                        // just this period.
                        continue candidateLoop;
                    }
                    period = (model.Ad.Period) it.next();
                } while (period.start > now || now >= period.end);
            }
            // The format is checked against the evaluator's own adConfig, not the request's
            // mediaConfig.
            if (condition.adConfig.formats.contains(fiveAdFormat)) {
                List excludedSlotIds = ad.excludedSlotIds;
                if (excludedSlotIds == null || !excludedSlotIds.contains(slotId)) {
                    List allowedSlotIds = ad.allowedSlotIds;
                    // A null allowed list allows every slot. The ad must also be under its count
                    // limit and past its next playable time.
                    if ((allowedSlotIds == null || allowedSlotIds.contains(slotId)) && condition.cache.countMatching(ad) < ad.countLimit && nextPlayableTime <= now) {
                        // thresholds[count] is the cumulative weight before this ad.
                        thresholds[count] = totalWeight;
                        selectableAds.add(ad);
                        totalWeight += (double) weight;
                        // count always equals selectableAds.size(), so thresholds and
                        // selectableAds share indexes.
                        count++;
                    }
                }
            }
        }
        if (count <= 0) {
            // A pending error is consumed once and reported in place of NO_CACHED_AD.
            AdErrorCode val = (AdErrorCode) this.pendingError.getAndSet(null);
            return util.Result.failure(val != null ? val : AdErrorCode.NO_CACHED_AD);
        }
        // Weighted random pick over the cumulative weights
        double nextDouble = this.random.nextDouble() * totalWeight;
        // Example: weights 2, 3, 5 give thresholds 0, 2, 5 and a total of 10. A draw of 3.4 picks
        // the second ad, while 6.1 matches no range in the loop and falls to the last ad.
        for (int i2 = 0; i2 < count - 1; i2++) {
            // Ad i2 owns the range from its own threshold up to the next ad's threshold.
            if (thresholds[i2] <= nextDouble && nextDouble < thresholds[i2 + 1]) {
                Object obj2 = selectableAds.get(i2);
                return util.Result.success((model.Ad) obj2);
            }
        }
        // The last ad owns the range from its threshold up to totalWeight, and it also takes any
        // draw the loop did not match.
        Object obj2 = selectableAds.get(count - 1);
        return util.Result.success((model.Ad) obj2);
    }
}
