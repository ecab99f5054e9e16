/*
 * Assembles GET URLs for four server paths from one shared parameter map. commonParams puts the
 * app, device, version, advertising id and time into an insertion-ordered map. requestParams adds
 * the slot fields for calls tied to an AdRequest. Each public builder adds its own keys and passes
 * the map to url, which appends the path to the endpoint and the encoded query.
 */
package ad;

import android.net.Uri;

import com.five_corp.ad.FiveAdConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ad.cache.ActiveCreative;
import ad.cache.AdRequest;
import ad.cache.CacheKeyInfo;
import ad.cache.CandidateEntry;
import ad.cache.DetailedError;
import device.DeviceProperties;
import model.AdKey;
import net.Endpoint;
import player.tracking.AdBeacon;
import util.TimeSource;

/**
 * Builds the ad server's URLs: the ad list, the ad check, ad beacons and error beacons. Each
 * carries the app, the device and the time. Call it off the main thread, since it reads the
 * advertising id.
 */
public class AdUrlBuilder implements RequestBuilderProvider {
    public final DeviceProperties deviceProperties;
    public final String packageName;
    public final FiveAdConfig config;
    public final DeviceFacts deviceFacts;
    public final TimeSource timeSource;
    public final Endpoint endpoint;

    public AdUrlBuilder(DeviceProperties deviceProperties, String packageName, FiveAdConfig config, DeviceFacts deviceFacts, TimeSource timeSource) {
        this.deviceProperties = deviceProperties;
        this.packageName = packageName;
        this.config = config;
        this.deviceFacts = deviceFacts;
        this.timeSource = timeSource;
        // The endpoint is fixed from config.serverUrl at construction, so a later change to
        // serverUrl does not reach these URLs.
        this.endpoint = new Endpoint(config.serverUrl);
    }

    public String requestAdsUrl(Collection cachedKeys) {
        Map<String, Object> params = commonParams();
        StringBuilder keys = new StringBuilder();
        for (AdKey key : (Collection<AdKey>) cachedKeys) {
            // Keys are joined with commas in iteration order. For example, keys A and B give
            // k=A%2CB after encoding, and an empty collection still sends k with an empty value.
            keys.append(keys.length() == 0 ? "" : ",").append(key.getValue());
        }
        params.put("k", keys);
        return url("ad/list", params);
    }

    /**
     * Asks the server to choose for a checked slot, among the candidates that can play now or a
     * fresh creative.
     */
    public String fetchAdUrl(AdRequest request, List candidates) {
        Map<String, Object> params = requestParams(request);
        StringBuilder keys = new StringBuilder();
        for (CandidateEntry candidate : (List<CandidateEntry>) candidates) {
            // Only playable candidates are listed, so k may be empty even when candidates exist.
            if (candidate.playable) {
                keys.append(keys.length() == 0 ? "" : ",").append(candidate.creative.key.getValue());
            }
        }
        params.put("k", keys);
        return url("ad/check", params);
    }

    public String errorBeaconUrl(AdRequest request, DetailedError error, ActiveCreative creative, Boolean soundEnabled, int position) {
        Map<String, Object> params = requestParams(request);
        params.put("e", error.code.name());
        // Optional keys are omitted entirely when their source is null rather than sent empty.
        if (creative != null) {
            params.put("ck", creative.creative.key.getValue());
        }
        if (soundEnabled != null) {
            // snd is 1 or 0 only when a value is given.
            params.put("snd", soundEnabled ? 1 : 0);
        }
        params.put("pos", position);
        return url("ad/error", params);
    }

    /**
     * The beacon of an ad event, also used as the click URL of a redirect.
     */
    public String beaconUrl(AdBeacon beacon) {
        Map<String, Object> params = requestParams(beacon.request);
        params.put("t", beacon.requestType.value);
        params.put("ck", beacon.source.creative.key.getValue());
        params.put("its", beacon.source.getTimestamp());
        params.put("sm", beacon.screenMode.code);
        params.put("snd", beacon.soundEnabled ? 1 : 0);
        params.put("pos", beacon.positionMs);
        params.put("mp", beacon.maxVisibleRatio);
        params.put("ld", beacon.loaded ? 1 : 0);
        params.put("rd", beacon.ready ? 1 : 0);
        if (beacon.extras != null) {
            // The extras go in last. A key that matches a standard one replaces its value but
            // keeps its earlier position in the LinkedHashMap.
            params.putAll(beacon.extras);
        }
        return url("ad/beacon", params);
    }

    public String encodeParams(Map params) {
        StringBuilder query = new StringBuilder();
        try {
            // Each key and value passes through String.valueOf and is form-encoded as UTF-8, so a
            // space becomes '+' and a null value becomes the text "null".
            for (Map.Entry entry : (Iterable<Map.Entry>) params.entrySet()) {
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this rethrow is not expected to run.
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public final String url(String path, Map params) {
        Uri.Builder builder = endpoint.newUriBuilder();
        builder.appendEncodedPath(path);
        // The query is joined by hand with '?'. The path goes in through appendEncodedPath, so it
        // is inserted without being escaped.
        return builder.toString() + "?" + encodeParams(params);
    }

    public final Map<String, Object> requestParams(AdRequest request) {
        Map<String, Object> params = commonParams();
        params.put("sl", request.slotId);
        params.put("af", request.format.ordinal());
        params.put("rid", request.requestId);
        params.put("fs", request.fullscreen ? 1 : 0);
        return params;
    }

    public final Map<String, Object> commonParams() {
        DeviceInfo device = (DeviceInfo) deviceFacts;
        CacheKeyInfo advertisingId = device.getAdvertisingId();
        // Insertion order is kept, so every URL lists the common keys first and the call-specific
        // keys after them.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("ap", config.appId);
        params.put("pk", packageName);
        params.put("sv", 20200423);
        params.put("ai", advertisingId.sessionId);
        params.put("lat", advertisingId.enabled ? 1 : 0);
        params.put("os", device.getOsVersion());
        params.put("md", device.getDeviceModel());
        params.put("nt", device.getNetworkType());
        params.put("ua", deviceProperties.userAgent);
        // The time is read when each URL is built, so every URL carries its own timestamp.
        params.put("ts", timeSource.now());
        return params;
    }
}
