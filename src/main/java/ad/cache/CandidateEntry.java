/*
 * Holds one candidate creative with its weight, playable flag and cache files, and grades how far
 * those files are downloaded.
 */
package ad.cache;

import com.five_corp.ad.CreativeType;

import java.util.List;

public class CandidateEntry {
    public final model.Ad creative;
    public resource.ResourceFile cacheState;
    public final int weight;
    public final boolean playable;
    public List dependencies;

    public CandidateEntry(model.Ad ad, long timestamp, int weight, boolean playable, resource.ResourceFile adEvent, List list) {
        creative = ad;
        this.weight = weight;
        this.playable = playable;
        cacheState = adEvent;
        dependencies = list;
    }

    /**
     * Checks run in order: any incomplete dependency gives NEVER even when the primary file is
     * done, and a completed primary gives COMPLETE. A partial-cache movie whose reported progress
     * reaches its threshold gives ENOUGH, and anything else gives INSUFFICIENT. Example: threshold
     * 30 and progress 45 give ENOUGH, while a failed progress read gives INSUFFICIENT.
     */
    public CandidateState getCacheState() {
        for (Object obj : dependencies) {
            resource.ResourceFile event = (resource.ResourceFile) obj;
            if (!event.isCompleted()) {
                return CandidateState.NEVER;
            }
        }
        if (cacheState.isCompleted()) {
            return CandidateState.COMPLETE;
        }
        model.Ad ad = creative;
        if (ad.creativeType == CreativeType.MOVIE && ad.playerType == model.PlayerType.PARTIAL_CACHE_PLAYER && ad.partialCache != null) {
            util.Result result = cacheState.getProgress();
            if (result.success && (Integer) result.value >= creative.partialCache.threshold) {
                return CandidateState.ENOUGH;
            }
        }
        return CandidateState.INSUFFICIENT;
    }
}
