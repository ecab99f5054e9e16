package ad.cache;

import com.five_corp.ad.CreativeType;
import com.five_corp.ad.FiveAdFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;


import app.exception.DetailedException;
import app.exception.UnknownErrorCodeException;
import check.AdLoadResult;
import config.AdConfig;
import config.MoatConfig;
import config.SlotConfig;
import config.ThirdPartyConfig;
import ad.data.MovieInfo;
import model.Ad;
import model.AdFieldValue;
import model.AdKey;
import model.AdNavigationType;
import model.CacheOperation;
import model.CreativeWeight;
import model.MovieSize;
import model.PlayerType;

/**
 * Reads the ad server's answers, and the snapshot the SDK saves in the same form:
 * {"ads":[creative...], "cc":[operation...], "ss":[slot weights...], "mcfg":{media config}}.
 */
public class ResponseParser {
    public CacheConfig parseResponse(String body) throws JSONException, DetailedException {
        JSONObject root = new JSONObject(body);
        CacheConfig config = new CacheConfig();
        config.creatives = new ArrayList();
        JSONArray ads = root.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            config.creatives.add(parseCreative(ads.getJSONObject(i)));
        }
        config.slots = new ArrayList();
        JSONArray operations = root.optJSONArray("cc");
        for (int i = 0; operations != null && i < operations.length(); i++) {
            JSONObject operation = operations.getJSONObject(i);
            int type = operation.getInt("t");
            config.slots.add(new CacheOperation(
                    type == CacheOperation.Type.DELETE.code ? CacheOperation.Type.DELETE : CacheOperation.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS,
                    parseKey(operation), operation.has("npt") ? operation.getLong("npt") : null));
        }
        config.weights = new HashMap();
        JSONArray slots = root.optJSONArray("ss");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject slot = slots.getJSONObject(i);
            List<CreativeWeight> weights = new ArrayList<>();
            JSONArray entries = slot.getJSONArray("s");
            for (int j = 0; j < entries.length(); j++) {
                weights.add(new CreativeWeight(parseKey(entries.getJSONObject(j)), entries.getJSONObject(j).getInt("s")));
            }
            config.weights.put(slot.getString("i"), weights);
        }
        JSONObject mediaConfig = root.optJSONObject("mcfg");
        config.mediaConfig = mediaConfig == null ? null : parseMediaConfig(mediaConfig);
        return config;
    }

    /**
     * The answer to an ad check: {"t":0,"ad":{creative}}, {"t":1,"a":..,"av":..,"c":..} or
     * {"t":2}.
     */
    public AdLoadResult parseAd(String body) throws JSONException, DetailedException {
        JSONObject root = new JSONObject(body);
        int type = root.getInt("t");
        if (type == 0) {
            return new AdLoadResult(AdLoadResult.Type.FRESH_AD, parseCreative(root.getJSONObject("ad")), null);
        } else if (type == 1) {
            return new AdLoadResult(AdLoadResult.Type.CACHED_AD, null, parseKey(root));
        } else if (type == 2) {
            return new AdLoadResult(AdLoadResult.Type.NOT_TO_SHOW, null, null);
        }
        throw new UnknownErrorCodeException(AdErrorCode.NETWORK_RESPONSE_ERROR, type);
    }

    public Ad parseCreative(JSONObject json) throws JSONException {
        Ad ad = new Ad();
        ad.key = parseKey(json);
        ad.json = json.toString();
        ad.idPrefix = ad.key.adId + "-";
        ad.slotId = json.optString("sl", "");
        ad.creativeType = CreativeType.values()[json.getInt("ct")];
        ad.playerType = PlayerType.values()[json.optInt("pt", 0)];
        JSONObject size = json.getJSONObject("ms");
        ad.movieSize = new MovieSize(MovieSize.Preset.valueOf(size.getString("p")), size.getInt("w"), size.getInt("h"));
        ad.fieldValues = new ArrayList<>();
        JSONArray resources = json.getJSONArray("r");
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            ad.fieldValues.add(new AdFieldValue(resource.getString("n"), resource.getString("u"), resource.optBoolean("pm")));
        }
        ad.primaryValue = ad.fieldValues.get(json.optInt("pr", 0));
        if (json.has("pc")) {
            ad.partialCache = new Ad.PartialCache();
            ad.partialCache.threshold = json.getJSONObject("pc").getInt("t");
        }
        ad.duration = json.optInt("d");
        ad.visibilityRatio = json.optDouble("vr", 0);
        if (json.has("mi")) {
            ad.movieInfo = new MovieInfo();
            ad.movieInfo.bufferMs = json.getJSONObject("mi").getInt("b");
        }
        ad.endTimestamp = json.optLong("et", Long.MAX_VALUE);
        ad.condition = json.opt("cond");
        if (json.has("tk")) {
            ad.trackingInfo = new Ad.TrackingInfo();
            ad.trackingInfo.spec = new Ad.TrackingSpec();
            ad.trackingInfo.spec.plugin = json.getJSONObject("tk").optString("pl", null);
        }
        ad.adConfigs = new ArrayList<>();
        JSONArray configs = json.getJSONArray("cfg");
        for (int i = 0; i < configs.length(); i++) {
            JSONObject item = configs.getJSONObject(i);
            Ad.AdConfig config = new Ad.AdConfig();
            config.id = item.getInt("id");
            config.slotIds = strings(item.getJSONArray("s"));
            config.bannerConfig = section(item, "banner");
            config.htmlConfig = section(item, "html");
            config.videoConfig = section(item, "video");
            config.nativeConfig = section(item, "native");
            config.rewardConfig = section(item, "reward");
            config.movieConfig = section(item, "movie");
            config.pageConfig = section(item, "page");
            config.extraConfig = section(item, "extra");
            ad.adConfigs.add(config);
        }
        ad.triggers = new ArrayList<>();
        JSONArray triggers = json.getJSONArray("tr");
        for (int i = 0; i < triggers.length(); i++) {
            Ad.Trigger trigger = new Ad.Trigger();
            trigger.type = triggers.getJSONObject(i).getInt("t");
            ad.triggers.add(trigger);
        }
        JSONArray periods = json.optJSONArray("p");
        if (periods != null) {
            ad.activePeriods = new ArrayList<>();
            for (int i = 0; i < periods.length(); i++) {
                Ad.Period period = new Ad.Period();
                period.start = periods.getJSONObject(i).getLong("s");
                period.end = periods.getJSONObject(i).getLong("e");
                ad.activePeriods.add(period);
            }
        }
        ad.excludedSlotIds = json.has("xs") ? strings(json.getJSONArray("xs")) : null;
        ad.allowedSlotIds = json.has("as") ? strings(json.getJSONArray("as")) : null;
        ad.countLimit = json.optInt("cl", Integer.MAX_VALUE);
        ad.navigationType = AdNavigationType.values()[json.optInt("nt", 0)];
        ad.appUrl = json.optString("au", null);
        return ad;
    }

    /**
     * {"sl":[{"i":slot id,"f":[format ordinals],"p":suppression chance,"c":checked}],
     * "tp":{"moat":{"e":enabled}},"wv":[media ids]}
     */
    public AdConfig parseMediaConfig(JSONObject json) throws JSONException {
        AdConfig config = new AdConfig();
        config.configMap = new HashMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            config.configMap.put(key, json.get(key));
        }
        config.slots = new ArrayList<>();
        JSONArray slots = json.getJSONArray("sl");
        for (int i = 0; i < slots.length(); i++) {
            JSONObject item = slots.getJSONObject(i);
            SlotConfig slot = new SlotConfig();
            slot.slotId = item.getString("i");
            List<FiveAdFormat> formats = new ArrayList<>();
            JSONArray codes = item.getJSONArray("f");
            for (int j = 0; j < codes.length(); j++) {
                formats.add(FiveAdFormat.get(codes.getInt(j)));
            }
            slot.formats = formats;
            slot.probability = item.optDouble("p", 0);
            slot.requiresCheck = item.optBoolean("c");
            config.slots.add(slot);
        }
        JSONObject moat = json.has("tp") ? json.getJSONObject("tp").optJSONObject("moat") : null;
        if (moat != null) {
            config.thirdParty = new ThirdPartyConfig();
            config.thirdParty.moat = new MoatConfig();
            config.thirdParty.moat.enabled = moat.optBoolean("e");
        }
        config.webViewMediaIds = json.has("wv") ? strings(json.getJSONArray("wv")) : null;
        return config;
    }

    public static Ad.AdConfig.Section section(JSONObject config, String name) {
        JSONObject json = config.optJSONObject(name);
        if (json == null) {
            return null;
        }
        Ad.AdConfig.Section section = new Ad.AdConfig.Section();
        section.content = json.optString("content", null);
        return section;
    }

    public static AdKey parseKey(JSONObject json) throws JSONException {
        return new AdKey(json.getString("a"), json.getInt("av"), json.getInt("c"));
    }

    public static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
