package ad;

import android.content.Context;
import android.content.pm.PackageManager;

import com.five_corp.ad.FiveAdConfig;
import com.five_corp.ad.FiveAdFormat;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ad.cache.AdErrorCode;
import ad.cache.AdConditionSource;
import config.AdConfig;
import config.SlotConfig;
import app.moat.MoatSdkStatus;
import app.moat.MoatTracker;
import resource.CacheManager;
import model.Ad;
import model.MovieSize;

// class for evaluating whether the app satisfies condition so that an ad can be shown / cached / etc.
public class AdConditionEvaluator implements AdConditionSource {
    public static final String TAG = AdConditionEvaluator.class.toString();
    public final Context context;
    public final CacheManager configLoader;
    public final AdCache cache;
    public final FiveAdConfig adConfig;
    public final Random random;

    public AdConditionEvaluator(
            final Context context,
            final FiveAdConfig adConfig,
            final Random random,
            final CacheManager configLoader,
            final AdCache cache) {
        this.context = context;
        this.adConfig = adConfig;
        this.random = random;
        this.configLoader = configLoader;
        this.cache = cache;
    }

    // check if the ad's movie size and its configs fit the requested format
    public boolean canShowFormat(Ad ad, final String slotId, final FiveAdFormat format) {
        if (ad.condition != null && !evaluateCondition(ad.condition))
        {
            return false;
        }

        // An ad with a tracking spec is shown only while the Moat SDK status is EXISTS_AND_ENABLED.
        if(ad.trackingInfo != null && ad.trackingInfo.spec != null && MoatTracker.status != MoatSdkStatus.EXISTS_AND_ENABLED)
        {
            return false;
        }

        Ad.AdConfig config = Ad.findAdConfig(ad, slotId);
        if(config == null)
        {
            return false;
        }

        MovieSize movieSize = ad.movieSize;
        Ad.AdConfig adConfig = Ad.findAdConfig(ad, slotId);
        if(adConfig == null)
        {
            return false;
        }

        // Formats are matched by FiveAdFormat ordinal, so reordering that enum changes which
        // branch applies. Each branch requires its own config and may then restrict the movie
        // presets. Ordinals above 7 pass.
        switch (format.ordinal()) {
            case 0: {
                if(adConfig.bannerConfig == null)
                {
                    return false;
                }
                MovieSize.Preset preset = movieSize.preset;
                if(preset == MovieSize.Preset.W320_H180
                        || preset == MovieSize.Preset.W640_H360
                        || preset == MovieSize.Preset.W300_H250
                        || preset == MovieSize.Preset.W600_H500)
                {
                    return true;
                } else {
                    return false;
                }
            }
            case 1: {
                if(adConfig.htmlConfig == null)
                {
                    return false;
                }
                // When the movie is at least as wide as it is tall, HTML content is required.
                if (movieSize.width >= movieSize.height && adConfig.htmlConfig.content == null)
                {
                    return false;
                }

                if(movieSize.preset == MovieSize.Preset.FREE_SIZE)
                {
                    return false;
                } else {
                    return true;
                }
            }
            case 2: {
                if(adConfig.videoConfig == null)
                {
                    return false;
                }
                if(movieSize.preset == MovieSize.Preset.FREE_SIZE)
                {
                    return false;
                } else {
                    return true;
                }
            }
            case 3: {
                if(adConfig.nativeConfig == null)
                {
                    return false;
                }
                MovieSize.Preset preset = movieSize.preset;
                if(preset == MovieSize.Preset.W320_H180
                        || preset == MovieSize.Preset.W640_H360
                        || preset == MovieSize.Preset.W300_H250
                        || preset == MovieSize.Preset.W600_H500)
                {
                    return true;
                } else {
                    return false;
                }
            }
            case 4: {
                if(adConfig.rewardConfig == null)
                {
                    return false;
                }
                MovieSize.Preset preset = movieSize.preset;
                if(preset == MovieSize.Preset.W320_H180
                        || preset == MovieSize.Preset.W640_H360)
                {
                    return true;
                } else {
                    return false;
                }
            }
            case 5: {
                if(adConfig.movieConfig == null)
                {
                    return false;
                }
                MovieSize.Preset preset = movieSize.preset;
                if(preset == MovieSize.Preset.W300_H250
                        || preset == MovieSize.Preset.W600_H500)
                {
                    return true;
                } else {
                    return false;
                }
            }
            case 6: {
                if(adConfig.pageConfig == null)
                {
                    return false;
                }
                return true;
            }
            case 7: {
                if(adConfig.extraConfig == null)
                {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    // return true if the ad is still valid, its condition holds and one of its triggers matches one of its configs
    public boolean isAvailable(final Ad ad, long time) {
        // The ad counts as expired once time is past endTimestamp.
        if (ad.endTimestamp < time)
            return false;

        if (ad.condition != null && !evaluateCondition(ad.condition))
            return false;

        // for now, we only check if trigger.type matches ad.adConfigs[].id
        boolean hasTriggerType = false;
        // At least one trigger type must equal some config id. An empty adConfigs or triggers list
        // makes the ad unavailable.
        for (final Ad.AdConfig adConfig : ad.adConfigs) {
            for (final Ad.Trigger trigger: ad.triggers) {
                if (trigger.type == adConfig.id.intValue()) {
                    hasTriggerType = true;
                    break;
                }
            }
            if (hasTriggerType) {
                // there was at least one trigger type that matches.
                return hasTriggerType;
            }
        }

        // if none of the trigger type matches any of the ad type, that means this ad is absolutely not playable
        return hasTriggerType;
    }

    /**
     * A String condition is a package name and holds when that package is installed. A JSONObject
     * is evaluated as an operator tree. Any other type evaluates to false.
     */
    public final boolean evaluateCondition(final Object condition) {
        if (condition instanceof String) {
            final String packageName = ((String) condition);
            try {
                context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // app with the given packageName was not found, condition not satisfied
                return false;
            }
        } else if (condition instanceof JSONObject) {
            try {
                return evaluateJsonCondition((JSONObject) condition);
            } catch (JSONException e) {
                // if condition could not be parsed as json, we treat it as false
                return false;
            }
        }
        return false;
    }

    /**
     * Expects {"op": ..., "v": [...]}, where "n" negates exactly one operand, "a" requires all
     * operands and "o" requires any. An empty "a" is true and an empty "o" is false. Missing keys
     * or an unknown operator throw, which evaluateCondition turns into false.
     */
    public final boolean evaluateJsonCondition(final JSONObject condition) throws JSONException {
        final String operator = condition.getString("op");
        final JSONArray conditions = condition.getJSONArray("v");

        if (operator.equals("n")) {
            if (conditions.length() != 1) {
                throw new JSONException("not operator should take exact one param.");
            }
            // A malformed nested operand evaluates to false inside its own evaluateCondition call,
            // so under "n" it becomes true.
            return !evaluateCondition(conditions.get(0));
        } else if (operator.equals("a")) {
            for (int i = 0; i < conditions.length(); i++) {
                if (!evaluateCondition(conditions.get(i))) {
                    return false;
                }
            }
            return true;
        } else if (operator.equals("o")) {
            for (int i = 0; i < conditions.length(); i++) {
                if (evaluateCondition(conditions.get(i))) {
                    return true;
                }
            }
            return false;
        } else {
            throw new JSONException("unsupported operator: " + operator);
        }
    }

    // if there was a problem, return what's wrong. Return null if the check passed.
    public AdErrorCode validateSlot(
            final String slotId,
            final FiveAdFormat format,
            final AdConfig adConfig) {
        // There are four preconditions:
        // 1. AdConfig must have been fetched.
        if (adConfig == null)
            return AdErrorCode.EMPTY_MEDIA_CONFIG;

        // 2. |adConfig.slots| must contain a slot whose |slotId| equals |slotId|
        // 3. That slot's |formats| must contain |format|
        // 4. The random value (0.0 -- 1.0) must not be smaller than that slot's |probability|
        for (final SlotConfig slotConfig: adConfig.slots) {
            // The first slot matching both slotId and format decides; later duplicates are
            // ignored.
            if (slotConfig.formats.contains(format) && slotConfig.slotId.equals(slotId)) {
                // probability is the suppression chance: with 0.2, about one call in five returns
                // SUPPRESSED.
                if (random.nextDouble() < slotConfig.probability) {
                    return AdErrorCode.SUPPRESSED;
                } else {
                    return null;
                }
            }
        }
        // no slot with the given slotId and format was found.
        return AdErrorCode.BAD_SLOT_ID;
    }
}
