/*
 * Sends this SDK's server calls. An ad-list refresh, error beacons and ad beacons are queued as
 * Request tasks on taskQueue, and VAST beacons on vastTaskQueue; each task does its work in canRun
 * and returns true only on success. Single-ad fetches instead run on a new thread and report to a
 * listener. A refresh requests updates for the cached keys and turns the reply into add, delete,
 * playable-time and weight updates for adStore. It then either sweeps stored files (first time) or
 * resolves sources for stored ad keys, and records its last error in the shared pendingResult.
 */
package ad;

import ad.cache.ActiveCreative;
import ad.cache.AdErrorCode;
import ad.cache.AdConditionSource;
import ad.cache.CacheConfig;
import ad.cache.DetailedError;
import ad.cache.ResponseParser;
import app.exception.DetailedException;
import check.AdLoadListener;
import check.AdLoadResult;
import model.Ad;
import model.CacheOperation;
import http.HttpClient;
import http.HttpResponse;
import player.tracking.AdBeacon;
import resource.ResourceFile;
import util.Diagnostics;
import util.TimeSource;
import util.Result;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class AdRequestController {
    public static final String LOG_TAG = AdRequestController.class.toString();

    public final RequestBuilderProvider requestBuilder;
    /**
     * Starts true and is cleared by the first refresh whose update applies, whether or not its
     * file sweep finishes; while false, every refresh calls resolveFirstSuccess instead of
     * sweeping.
     */
    public boolean hasMoreAds = true;
    public final HttpClient httpClient;
    public final ResponseParser responseParser;
    public final AdCacheManager adStore;
    public final TimeSource clock;
    public final AdConditionSource validator;
    public final TaskExecutor taskQueue;
    public final TaskExecutor vastTaskQueue; // separate queue for VAST beacons
    public final SourceFallbackLoader cacheManager;
    /**
     * Receives the error code of a failed refresh pass; a pass that only dropped unavailable ads
     * does not write it, so an earlier code can remain.
     */
    public final AtomicReference pendingResult;

    public AdRequestController(RequestBuilderProvider builder, ResponseParser responseParser, AdCacheManager adStore,
                               AdConditionSource adValidator, HttpClient client, TaskExecutor taskQueue, TaskExecutor vastTaskQueue,
                               SourceFallbackLoader cacheManager, AtomicReference pendingResult, TimeSource systemClock) {
        this.requestBuilder = builder;
        this.responseParser = responseParser;
        this.httpClient = client;
        this.adStore = adStore;
        this.validator = adValidator;
        this.taskQueue = taskQueue;
        this.vastTaskQueue = vastTaskQueue;
        this.cacheManager = cacheManager;
        this.pendingResult = pendingResult;
        this.clock = systemClock;
    }

    /**
     * Request a new list of ads from the server.
     */
    public void requestAds() {
        ((RetryExecutor) taskQueue).readyTasks.addLast(new AdRequest());
        ((RetryExecutor) taskQueue).notifyWorkers();
    }
    /**
     * Refresh task queued on taskQueue; canRun returns true only for a pass that succeeded without
     * dropping any unavailable creative.
     */
    private class AdRequest extends Request {

        AdRequest() {
            super(RequestType.AdRequest);
        }

        @Override
        public boolean canRun() {
            // Tries once more when the response contained ads that were already unavailable.
            for (int retryCount = 0; retryCount < 2; retryCount++) {
                // At most two passes. For example, pass one succeeds but drops an expired
                // creative, so pass two refreshes again; if pass two also drops one or fails,
                // canRun returns false.
                Result updated = loadAdConfig();
                if (updated.success) {
                    Boolean containsExpiredAd = (Boolean) updated.value;
                    if (!containsExpiredAd) {
                        return true;
                    }
                    // else retry
                } else {
                    // remember the last request error
                    pendingResult.set(updated.error.code);
                }
            }
            return false;
        }

        private Result loadAdConfig() {
            // contact server for list of updated ad cache objects
            Collection cachedKeys = adStore.getCachedKeys();
            String url = ((AdUrlBuilder) requestBuilder).requestAdsUrl(cachedKeys);
            HttpResponse response = httpClient.get(url);

            // Yields a CacheConfig on success; any failure returns here before adStore is touched.
            Result cacheIds = processResponse(response);
            if (!cacheIds.success) {
                return Result.failure(cacheIds.error);
            }

            // Filter the ads: remove unavailable ones and extract operations
            CacheConfig config = (CacheConfig) cacheIds.value;
            List<Ad> adsToAdd = new ArrayList<>();
            List adsToDelete = new ArrayList<>();
            Map makeAdPlayable = new HashMap<>();
            Map adKeyToIsWeightList = new HashMap<>();
            List operations = config.slots;
            Map apiWeightList = config.weights;
            // Only SET_NEXT_PLAYABLE_TIMESTAMP_MS and DELETE operations are collected; other types
            // are ignored, and a repeated key in the playable map keeps its last value.
            if (operations != null) {
                for (CacheOperation operation : (List<CacheOperation>) operations) {
                    if (operation.type == CacheOperation.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                        makeAdPlayable.put(operation.key, operation.value);
                    } else if (operation.type == CacheOperation.Type.DELETE) {
                        adsToDelete.add(operation.key);
                    }
                }
            }
            // Weights are copied entry by entry into a new map passed to applyUpdate.
            if (apiWeightList != null) {
                for (Map.Entry entry : (Set<Map.Entry>) apiWeightList.entrySet()) {
                    adKeyToIsWeightList.put(entry.getKey(), entry.getValue());
                }
            }

            // One timestamp for the whole filter, so every creative is judged against the same
            // instant.
            long now = clock.now();

            List operationsToSkip = config.creatives;
            boolean containsExpiredAd = false;
            if (operationsToSkip != null) {
                // remove unavailable ones
                for (Ad entry : (List<Ad>) operationsToSkip) {
                    // An unavailable creative is left out of the add list and marks the pass for a
                    // retry; the others go to applyUpdate.
                    if (!((AdConditionEvaluator) validator).isAvailable(entry, now)) {
                        containsExpiredAd = true;
                        continue;
                    }
                    adsToAdd.add(entry);
                }
            }

            // Apply the operations
            Result applied = adStore.applyUpdate(adsToAdd, adsToDelete, makeAdPlayable, adKeyToIsWeightList, config.mediaConfig);
            // A failed update returns before the file cleanup, leaving hasMoreAds unchanged.
            if (!applied.success) {
                return Result.failure(applied.error);
            }

            // The first successful pass runs the orphan sweep; later passes only resolve sources
            // for the stored ad keys.
            if (hasMoreAds) {
                // delete stored files that no cache entry refers to
                SourceFallbackLoader loader = cacheManager;
                Collection storedNames = loader.provider.getKeys();
                Collection entries = loader.store.collectLiveKeys();
                // Keys of live resources form the referenced set, and any provider key outside it
                // is an orphan; for example, stored keys a, b, c with live a give orphans b and c.
                Set referencedNames = new HashSet<>();
                for (ResourceFile cacheEntry : (Collection<ResourceFile>) entries) {
                    referencedNames.add(cacheEntry.key);
                }
                HashSet orphanNames = new HashSet<>();
                for (String name : (Collection<String>) storedNames) {
                    if (!referencedNames.contains(name)) {
                        orphanNames.add(name);
                    }
                }
                Iterator iterator = orphanNames.iterator();
                // Each orphan is removed from the provider and then deleted from the source; the
                // first deletion without success ends the sweep, and since hasMoreAds is cleared
                // either way, the remaining orphans are not swept again.
                while (true) {
                    if (iterator.hasNext()) {
                        String name = (String) iterator.next();
                        loader.provider.remove(name);
                        if (loader.source.deleteWithSuccessMarker(name).success) {
                            continue;
                        }
                    } else {
                        // Reached only after every orphan was deleted, including when there were
                        // none.
                        Diagnostics.report();
                    }
                    hasMoreAds = false;
                    break;
                }
            } else {
                cacheManager.resolveFirstSuccess(adStore.getAdKeys());
            }
            // true means at least one creative was unavailable, so canRun tries another pass.
            return Result.success(containsExpiredAd);
        }

        /**
         * Checks run in order: transport failure, 403, any 5xx, other 4xx, null body, empty body,
         * then parsing. So 403 yields BAD_APP_ID, not NETWORK_CLIENT_ERROR, and a 200 with an
         * empty body yields NO_FILL.
         */
        private Result processResponse(HttpResponse response) {
            if (!response.success) {
                return Result.failure(AdErrorCode.NETWORK_CONNECTION_ERROR);
            }
            if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return Result.failure(AdErrorCode.BAD_APP_ID);
            }
            // Integer division gives the status class, for example 503 / 100 = 5 and 404 / 100 =
            // 4.
            int hundredthsPlace = response.statusCode / 100;
            if (hundredthsPlace == 5) {
                // server error
                return Result.failure(AdErrorCode.NETWORK_SERVER_ERROR);
            }
            if (hundredthsPlace == 4) {
                // client error (i.e. bad request)
                return Result.failure(AdErrorCode.NETWORK_CLIENT_ERROR);
            }
            String body = response.text;
            if (body == null) {
                return Result.failure(AdErrorCode.NETWORK_RESPONSE_ERROR);
            }
            if (body.isEmpty()) {
                return Result.failure(AdErrorCode.NO_FILL);
            }
            try {
                return Result.success(responseParser.parseResponse(body));
            } catch (JSONException ex) {
                // JSON errors map to NETWORK_RESPONSE_ERROR with the exception kept, while a
                // DetailedException keeps its own code.
                return Result.failure(new DetailedError(AdErrorCode.NETWORK_RESPONSE_ERROR, ex));
            } catch (DetailedException ex) {
                return Result.failure(new DetailedError(ex.errorCode, ex));
            }
        }
    }

    /**
     * Queues an error beacon for the server.
     */
    public void enqueueErrorBeacon(ad.cache.AdRequest request, DetailedError err, ActiveCreative cacheMetaData, Boolean isWatchStartingAd, int playCount) {
        ((RetryExecutor) taskQueue).readyTasks.addLast(new Request(Request.RequestType.ErrorBeaconRequest, 0L, 0) {
            @Override
            public boolean canRun() {
                // The URL is rebuilt from the captured arguments each time the task runs, and the
                // error description is sent as the POST body.
                String url = ((AdUrlBuilder) requestBuilder).errorBeaconUrl(request, err, cacheMetaData, isWatchStartingAd, playCount);
                HttpResponse response = httpClient.request(url, "POST", err.describe());
                // Only a successful exchange with status exactly 200 counts as done; any other
                // code, such as 204, returns false.
                if (response.success && response.statusCode == 200) {
                    return true;
                }
                return false;
            }
        });
        ((RetryExecutor) taskQueue).notifyWorkers();
    }

    /**
     * Requests an ad asynchronously.
     * Only the output gets put in the listener, the input unfortunately has to get
     * mutated in a way.
     */
    public void fetchAdAsync(final ad.cache.AdRequest request, final List onlyTheseImpressions, final AdLoadListener listener) {
        // Each call starts its own thread instead of using a queue, and the outcome reaches the
        // listener on that thread through onFailed or onResult.
        Thread thread = new Thread(new RepeatingTask() {
            @Override
            public void execute() {
                // Set before the URL is built, so the caller's request carries the flag even when
                // the fetch fails.
                request.hashComputed = true;

                String url = ((AdUrlBuilder) requestBuilder).fetchAdUrl(request, onlyTheseImpressions);
                HttpResponse response = httpClient.get(url);

                if (!response.success) {
                    listener.onFailed(AdErrorCode.NETWORK_CONNECTION_ERROR);
                    return;
                }
                if (response.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    listener.onFailed(AdErrorCode.BAD_APP_ID);
                    return;
                }
                // The same status order as processResponse, with errors passed to the listener
                // instead of returned.
                int hundredthsPlace = response.statusCode / 100;
                if (hundredthsPlace == 5) {
                    // server error
                    listener.onFailed(AdErrorCode.NETWORK_SERVER_ERROR);
                    return;
                }
                if (hundredthsPlace == 4) {
                    // client error (i.e. bad request)
                    listener.onFailed(AdErrorCode.NETWORK_CLIENT_ERROR);
                    return;
                }

                String body = response.text;
                if (body == null) {
                    listener.onFailed(AdErrorCode.NETWORK_RESPONSE_ERROR);
                    return;
                }
                if (body.isEmpty()) {
                    listener.onFailed(AdErrorCode.NO_FILL);
                    return;
                }
                try {
                    // parseAd, not parseResponse, so the listener receives a single AdLoadResult
                    // rather than a cache update.
                    AdLoadResult adLoadResult = responseParser.parseAd(body);
                    listener.onResult(adLoadResult);
                } catch (JSONException ex) {
                    listener.onFailed(AdErrorCode.NETWORK_RESPONSE_ERROR);
                } catch (DetailedException ex) {
                    listener.onFailed(ex.errorCode);
                }
            }

        });
        thread.start();
    }

    /**
     * Queues a VAST beacon request for the given URL.
     */
    public void enqueueVastBeacon(String beaconUrl) {
        ((RetryExecutor) vastTaskQueue).readyTasks.addLast(new VastBeaconRequest(beaconUrl));
        ((RetryExecutor) vastTaskQueue).notifyWorkers();
    }

    /**
     * Beacon sent to the URL given at enqueue time, unchanged.
     */
    private class VastBeaconRequest extends BeaconRequest {
        public final String url;

        public VastBeaconRequest(String beaconUrl) {
            super(RequestType.VastBeaconRequest);
            this.url = beaconUrl;
        }

        @Override
        public String buildUrl() {
            return this.url;
        }
    }

    /**
     * Ad beacons share taskQueue with refreshes and error beacons, while VAST beacons use
     * vastTaskQueue.
     */
    public void enqueueAdBeacon(AdBeacon beacon) {
        ((RetryExecutor) taskQueue).readyTasks.addLast(new AdBeaconRequest(beacon));
        ((RetryExecutor) taskQueue).notifyWorkers();
    }
    /**
     * The beacon URL is built from the AdBeacon when the queue runs the request.
     */
    private class AdBeaconRequest extends BeaconRequest {
        public final AdBeacon beacon;

        public AdBeaconRequest(AdBeacon beacon) {
            super(RequestType.AdBeaconRequest);
            this.beacon = beacon;
        }

        @Override
        public String buildUrl() {
            return ((AdUrlBuilder) requestBuilder).beaconUrl(beacon);
        }
    }

    /**
     * Subclasses supply only the URL; canRun sends a GET and counts only a successful response
     * with status exactly 200 as done.
     */
    private abstract class BeaconRequest extends Request {
        public final Runnable fallbackCallback = null;

        public abstract String buildUrl();

        public BeaconRequest(RequestType requestType) {
            super(requestType, 0L, 0);
        }

        @Override
        public boolean canRun() {
            String url = buildUrl();
            HttpResponse response = httpClient.get(url);
            if (response.success && response.statusCode == 200) {
                if (fallbackCallback != null) {
                    fallbackCallback.run();
                }
                return true;
            }
            return false;
        }
    }
}
