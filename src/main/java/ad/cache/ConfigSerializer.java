/*
 * Serializes next-playable times, per-slot creative weights and the media config map into one JSON
 * string wrapped in a Result. A JSONException yields a failure Result carrying
 * AD_CONFIG_SERIALIZE_EXCEPTION instead.
 */
package ad.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AdConfig;

public class ConfigSerializer {
    public final AdConfig mediaConfig;
    public final Map nextPlayableTimes;
    public final Map slotWeights;

    public ConfigSerializer(Map map, Map map2, AdConfig adConfig) {
        this.nextPlayableTimes = map;
        this.slotWeights = map2;
        this.mediaConfig = adConfig;
    }

    public util.Result toJson() {
        try {
            JSONArray t1array = new JSONArray();
            // Each entry becomes an object with keys a, av, c, t and npt under "cc", with t set to
            // the code of the set-next-playable-timestamp operation. Entry order follows the map's
            // iteration order.
            for (Map.Entry entry : (Set<Map.Entry>) this.nextPlayableTimes.entrySet()) {
                model.AdKey t1key = (model.AdKey) entry.getKey();
                Long nextPlayableTime = (Long) entry.getValue();
                JSONObject t1obj = new JSONObject();
                t1obj.put("a", t1key.adId);
                t1obj.put("av", t1key.adVersion);
                t1obj.put("c", t1key.creativeId);
                t1obj.put("t", model.CacheOperation.Type.SET_NEXT_PLAYABLE_TIMESTAMP_MS.code);
                t1obj.put("npt", nextPlayableTime);
                t1array.put(t1obj);
            }
            JSONArray t2array = new JSONArray();
            // Each slot becomes an object under "ss" with its id in "i" and its weight list in
            // "s"; each item in that list again uses the key "s", this time for the weight value.
            for (Map.Entry entry2 : (Set<Map.Entry>) this.slotWeights.entrySet()) {
                String t2key = (String) entry2.getKey();
                List t2value = (List) entry2.getValue();
                JSONObject t2obj = new JSONObject();
                t2obj.put("i", t2key);
                JSONArray t3array = new JSONArray();
                for (model.CreativeWeight t3weight : (List<model.CreativeWeight>) t2value) {
                    JSONObject t3obj = new JSONObject();
                    t3obj.put("a", t3weight.adKey.adId);
                    t3obj.put("av", t3weight.adKey.adVersion);
                    t3obj.put("c", t3weight.adKey.creativeId);
                    // Example: slot "s1" with weight 5 for ad key parts a1, v1, c1 serializes as
                    // {"i":"s1","s":[{"a":a1,"av":v1,"c":c1,"s":5}]}.
                    t3obj.put("s", t3weight.weight);
                    t3array.put(t3obj);
                }
                t2obj.put("s", t3array);
                t2array.put(t2obj);
            }
            JSONObject resultObj = new JSONObject();
            resultObj.put("cc", t1array);
            resultObj.put("ss", t2array);
            // The media config map is copied into a JSONObject under "mcfg".
            resultObj.put("mcfg", new JSONObject(this.mediaConfig.configMap));
            return util.Result.success(resultObj.toString());
        } catch (JSONException e) {
            return util.Result.failure(new DetailedError(AdErrorCode.AD_CONFIG_SERIALIZE_EXCEPTION, "failed to serialize AdConfig", e));
        }
    }
}
