/*
 * Keeps the current ad cache as a CandidateBuilder snapshot together with the active config, both
 * guarded by lock. The code here replaces the snapshot and never edits it. applyUpdate and
 * removeKeys copy the snapshot under the lock, merge outside it, and commit only if lastUpdateTime
 * has not moved since the copy; otherwise they start over. pinKey commits directly under the lock.
 * After a commit, changes go out to the weak registry, both event buses and disk storage. Readers
 * take the snapshot reference under the lock and use it afterwards, while every committed snapshot
 * is also held weakly in snapshotRefs so getAllAds can still reach ads from older snapshots.
 */
package ad;

import util.CacheResult;
import util.SnapshotHistory;
import ad.cache.AdRequest;
import ad.cache.CandidateBuilder;
import ad.cache.ConfigSerializer;
import ad.cache.SelectionInput;
import disk.ResourceFileNames;
import model.Ad;
import model.AdFieldValue;
import model.AdKey;
import resource.ResourceFile;
import resource.CacheManager;
import feed.EventBus;
import feed.FeedUpdateTask;
import infeed.InFeedBus;
import infeed.InFeedUpdateTask;
import config.AdConfig;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AdCacheManager {
    /**
     * Null until the first applyUpdate commits. prepareRequest passes it on as it is, so
     * AdLoader.loadAd reports a missing media config until then.
     */
    public AdConfig config;
    public final AdStorage storage;
    public final CacheManager resolver;
    public final WeakAdRegistry registry;
    public final AtomicReference userConfig;
    public final EventBus eventBus;
    public final InFeedBus inFeedBus;
    public final AtomicBoolean started = new AtomicBoolean(false);
    public final Object lock = new Object();
    /**
     * A reference taken under the lock stays consistent after the lock is released, because
     * writers swap in a new builder.
     */
    public CandidateBuilder snapshot;
    /**
     * Weak references to the committed snapshots, starting with the empty one from the
     * constructor. getAllAds reads whichever are still reachable.
     */
    public SnapshotHistory snapshotRefs;
    public final TaskExecutor taskQueue;
    /**
     * Version stamp for optimistic commits: each writer remembers it when copying and commits only
     * if it is still unchanged. It starts at construction time.
     */
    public long lastUpdateTime = 0;
    /**
     * applyUpdate reads this before merging and, once the snapshot file is saved, passes that
     * earlier value to storage rollback.
     */
    public long lastRequestTime = 0;

    public final AdCache adRegistry;

    private static final String SOURCE = AdCacheManager.class.toString();

    /**
     * An empty snapshot is built and recorded in the history here, so snapshot is set before any
     * reader or writer runs.
     */
    public AdCacheManager(AdStorage storage, CacheManager resolver, WeakAdRegistry registry, AdCache adRegistry, TaskExecutor taskQueue, AtomicReference userConfig, EventBus eventBus, InFeedBus inFeedBus) {
        this.storage = storage;
        this.resolver = resolver;
        this.registry = registry;
        this.adRegistry = adRegistry;
        this.taskQueue = taskQueue;
        this.userConfig = userConfig;
        this.eventBus = eventBus;
        this.inFeedBus = inFeedBus;
        this.lastUpdateTime = System.currentTimeMillis();
        this.snapshot = new CandidateBuilder(new ArrayList(), new HashMap(), new HashMap(), resolver);
        SnapshotHistory history = new SnapshotHistory();
        this.snapshotRefs = history;
        CandidateBuilder builder = this.snapshot;
        history.record(builder);
    }

    /**
     * Drops the ads whose keys are in removedKeys, appends newAds, overlays timestamps, and
     * commits if no other writer committed in the meantime. Example: snapshot {A,B}, removedKeys
     * {B} and newAds {C} give {A,C}. An incoming ad with key B would be kept, because removal runs
     * before the append. Returns the first failing storage result, or success.
     */
    public CacheResult applyUpdate(List newAds, List removedKeys, Map timestamps, Map weights, AdConfig config) {
        List originalCreatives;
        Map originalTimestamps;
        long prevRequestTime;
        long prevUpdateTime;

        // Copy under the lock so the merge below can run without holding it.
        synchronized (this.lock) {
            originalCreatives = new ArrayList(this.snapshot.creatives);
            originalTimestamps = new HashMap(this.snapshot.timestamps);
            prevRequestTime = this.lastRequestTime;
            prevUpdateTime = this.lastUpdateTime;
        }

        // Collects the old Ad objects, which are later deleted from disk.
        ArrayList toRemove = new ArrayList();
        for (Ad ad : (List<Ad>) originalCreatives) {
            if (removedKeys.contains(ad.key)) {
                toRemove.add(ad);
            }
        }
        originalCreatives.removeAll(toRemove);
        originalCreatives.addAll(newAds);
        originalTimestamps.putAll(timestamps);

        // Prunes timestamps to the keys of surviving ads. With {A,B} already stored and {C}
        // incoming, dropping B leaves {A,C}. An incoming timestamp for a key that has no ad is
        // dropped as well.
        HashSet validKeys = new HashSet();
        for (Ad ad : (List<Ad>) originalCreatives) {
            validKeys.add(ad.key);
        }
        ArrayList keysToRemoveFromTimestamps = new ArrayList();
        for (AdKey key : (Set<AdKey>) originalTimestamps.keySet()) {
            if (!validKeys.contains(key)) {
                keysToRemoveFromTimestamps.add(key);
            }
        }
        for (AdKey key : (List<AdKey>) keysToRemoveFromTimestamps) {
            originalTimestamps.remove(key);
        }

        // The caller's weights replace the previous snapshot's map outright instead of being
        // merged into it.
        CandidateBuilder newSnapshot = new CandidateBuilder(originalCreatives, originalTimestamps, weights, resolver);
        long now = System.currentTimeMillis();

        boolean committed = false;
        synchronized (this.lock) {
            // Commits only if no writer (applyUpdate, removeKeys or pinKey) moved lastUpdateTime
            // after the copy was taken.
            if (this.lastUpdateTime == prevUpdateTime) {
                // Each commit takes a later time than the last, so a copy taken before it cannot
                // commit in the same millisecond.
                now = Math.max(now, prevUpdateTime + 1);
                this.lastUpdateTime = now;
                this.snapshot = newSnapshot;
                // Holds the new snapshot weakly, so getAllAds still sees its ads after later
                // updates replace it.
                this.snapshotRefs.refs.add(new WeakReference(newSnapshot));
                this.config = config;
                this.lastRequestTime = now;
                committed = true;
            }
        }

        // Another update won the race: redo the merge against the newer snapshot
        if (!committed) {
            return applyUpdate(newAds, removedKeys, timestamps, weights, config);
        }

        // These steps run only after a successful commit and outside the lock. The in-feed config
        // is set before its update task is posted.
        for (Ad ad : (List<Ad>) newAds) {
            registry.addAd(ad);
        }

        eventBus.handler.post(new FeedUpdateTask(eventBus, newAds));
        inFeedBus.updateConfig(config);
        inFeedBus.handler.post(new InFeedUpdateTask(inFeedBus, newAds));

        for (Ad ad : (List<Ad>) toRemove) {
            ((DiskAdStorage) this.storage).removeAd(ad);
        }

        // Returns the first failing store result; in that case no snapshot file is saved.
        for (Ad ad : (List<Ad>) newAds) {
            CacheResult r = ((DiskAdStorage) this.storage).storeAd(ad);
            if (!r.success) {
                return r;
            }
        }

        // Serialises the incoming timestamps and weights, not the merged maps, together with
        // config, stamped with the commit time.
        CacheResult saveResult = ((DiskAdStorage) this.storage)
            .saveSnapshot(new ConfigSerializer(timestamps, weights, config), now);
        // After a successful save, storage.rollback receives the request time that was current
        // before this update.
        if (saveResult.success) {
            ((DiskAdStorage) this.storage).rollback(prevRequestTime);
            saveResult = CacheResult.success();
        }
        if (!saveResult.success) {
            return saveResult;
        }

        return CacheResult.success();
    }

    /**
     * Sets requestTime first so applyUpdate picks it up as prevRequestTime; the commit then
     * replaces lastRequestTime with the commit time. No keys are removed.
     */
    public CacheResult updateAdsAt(List newAds, Map timestamps, Map weights, AdConfig config, long requestTime) {
        synchronized (this.lock) {
            this.lastRequestTime = requestTime;
        }
        CacheResult result = applyUpdate(newAds, new ArrayList(), timestamps, weights, config);
        if (result.success) {
            return CacheResult.success();
        }
        return result;
    }

    /**
     * Reads snapshot and config under one lock, so a commit cannot land between the two reads.
     */
    public SelectionInput prepareRequest(AdRequest request) {
        CandidateBuilder snapshotCopy;
        AdConfig configCopy;
        synchronized (this.lock) {
            snapshotCopy = this.snapshot;
            configCopy = this.config;
        }
        return new SelectionInput(request, configCopy, snapshotCopy);
    }

    /**
     * Covers the current snapshot only, unlike getAllAds.
     */
    public Collection getCachedKeys() {
        HashSet keys = new HashSet();
        synchronized (this.lock) {
            for (Ad ad : (List<Ad>) this.snapshot.creatives) {
                keys.add(ad.key);
            }
        }
        return keys;
    }

    /**
     * Gathers the resource file keys of every ad that getAllAds returns, using resolver.getFiles.
     */
    public Collection getAdKeys() {
        HashSet keys = new HashSet();
        for (Ad ad : (Set<Ad>) getAllAds()) {
            for (ResourceFile event : (List<ResourceFile>) this.resolver.getFiles(ad)) {
                keys.add(event.key);
            }
        }
        return keys;
    }

    /**
     * Unions adRegistry.activeAds() with the creatives of every snapshot still in the history. The
     * refs list is fetched under the lock but iterated outside it.
     */
    public final Set getAllAds() {
        List refs;
        synchronized (this.lock) {
            refs = this.snapshotRefs.getSnapshots();
        }
        Set activeAds = this.adRegistry.activeAds();
        for (CandidateBuilder builder : (List<CandidateBuilder>) refs) {
            activeAds.addAll(builder.creatives);
        }
        return activeAds;
    }

    /**
     * Queues a task that deletes user_config.txt and rewrites it from newConfig.toString(); canRun
     * reports whether the write succeeded. userConfig is set at once, before the task has run.
     */
    public void saveUserConfig(AudioSettings newConfig) {
        Request request = new Request(Request.RequestType.SaveUserConfig, 0L, 0) {
            @Override
            public boolean canRun() {
                DiskAdStorage diskStorage = (DiskAdStorage) AdCacheManager.this.storage;
                diskStorage.deleteFile("user_config.txt");
                CacheResult writeResult = diskStorage.writeFile(newConfig.toString().getBytes(), "user_config.txt");
                return writeResult.success;
            }
        };
        ((RetryExecutor) this.taskQueue).readyTasks.addLast(request);
        ((RetryExecutor) this.taskQueue).notifyWorkers();
        this.userConfig.set(newConfig);
    }

    /**
     * Commits under the lock without the copy-and-retry step, overwriting the key's timestamp with
     * a fixed value and reusing the weights map.
     */
    public void pinKey(AdKey key) {
        synchronized (this.lock) {
            Map weights = this.snapshot.weights;
            ArrayList creatives = new ArrayList(this.snapshot.creatives);
            HashMap timestamps = new HashMap(this.snapshot.timestamps);
            // Only the timestamp map changes; creatives stay as they are. This commit moves
            // lastUpdateTime on, so an update merging an older copy redoes it, but does not add to
            // the history.
            timestamps.put(key, 4102444800000L);
            this.snapshot = new CandidateBuilder(creatives, timestamps, weights, this.resolver);
            this.lastUpdateTime = Math.max(System.currentTimeMillis(), this.lastUpdateTime + 1);
        }
    }

    /**
     * Uses the same copy, merge, check and retry scheme as applyUpdate, but leaves config and
     * lastRequestTime unchanged. Every given key loses its timestamp, even one that no ad had.
     */
    public void removeKeys(Collection keys) {
        List newCreatives;
        Map newTimestamps;
        Map weights;
        long prevUpdateTime;

        synchronized (this.lock) {
            newCreatives = new ArrayList(this.snapshot.creatives);
            newTimestamps = new HashMap(this.snapshot.timestamps);
            weights = this.snapshot.weights;
            prevUpdateTime = this.lastUpdateTime;
        }

        ArrayList toRemove = new ArrayList();
        for (Ad ad : (List<Ad>) newCreatives) {
            if (keys.contains(ad.key)) {
                toRemove.add(ad);
            }
        }

        newCreatives.removeAll(toRemove);
        for (AdKey key : (Collection<AdKey>) keys) {
            newTimestamps.remove(key);
        }

        CandidateBuilder newSnapshot = new CandidateBuilder(newCreatives, newTimestamps, weights, this.resolver);
        long now = System.currentTimeMillis();

        boolean committed = false;
        synchronized (this.lock) {
            if (this.lastUpdateTime == prevUpdateTime) {
                this.snapshot = newSnapshot;
                this.snapshotRefs.refs.add(new WeakReference(newSnapshot));
                // Moves the stamp strictly past its previous value, so a writer that copied before
                // this commit sees a change.
                this.lastUpdateTime = Math.max(now, prevUpdateTime + 1);
                committed = true;
            }
        }

        if (!committed) {
            // The retry starts again from the newer snapshot; disk removal happens only in the
            // call that commits.
            removeKeys(keys);
            return;
        }

        // Disk deletes run after the commit and outside the lock.
        for (Ad ad : (List<Ad>) toRemove) {
            ((DiskAdStorage) this.storage).removeAd(ad);
        }
    }

    /**
     * Selects the ads that have any field value whose resource file name equals event.key. The
     * break puts each ad in the list at most once.
     */
    public void removeMatching(ResourceFile event) {
        ArrayList keysToRemove = new ArrayList();
        synchronized (this.lock) {
            for (Ad ad : (List<Ad>) this.snapshot.creatives) {
                for (AdFieldValue fieldValue : (List<AdFieldValue>) ad.fieldValues) {
                    String resolvedKey = ResourceFileNames.toResourceFileName(fieldValue);
                    if (resolvedKey.equals(event.key)) {
                        keysToRemove.add(ad.key);
                        break;
                    }
                }
            }
        }
        // removeKeys takes its own fresh copy, so the matched ads are removed by key even if the
        // snapshot changed after this scan.
        removeKeys(keysToRemove);
    }
}
