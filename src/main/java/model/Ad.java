package model;

import com.five_corp.ad.CreativeType;

import ad.data.MovieInfo;

import java.util.List;

/**
 * A creative as the ad server describes it. The parser fills the fields; json keeps the text it
 * came from.
 */
public class Ad {
    public AdKey key;
    public String json;
    /** Prefix of the ids the web-view bridge gives this creative's instances. */
    public String idPrefix;
    /** Creatives with the same slotId count together against countLimit. */
    public String slotId;
    public CreativeType creativeType;
    public PlayerType playerType;
    public MovieSize movieSize;
    /** The main resource: the movie, or the image of an image ad. It is one of fieldValues. */
    public AdFieldValue primaryValue;
    public List<AdFieldValue> fieldValues;
    public PartialCache partialCache;
    /** The movie's length in ms. */
    public int duration;
    /** The visible share of the view above which the movie plays. */
    public double visibilityRatio;
    public MovieInfo movieInfo;
    /** Expiry time in ms. */
    public long endTimestamp;
    /** A package name, or a JSONObject of operators over conditions; null always holds. */
    public Object condition;
    public TrackingInfo trackingInfo;
    public List<AdConfig> adConfigs;
    public List<Trigger> triggers;
    public List<Period> activePeriods;
    public List<String> excludedSlotIds;
    public List<String> allowedSlotIds;
    public int countLimit;
    public AdNavigationType navigationType;
    public String appUrl;

    /**
     * The first of the creative's configs that lists the slot, or null.
     */
    public static AdConfig findAdConfig(Ad ad, String slotId) {
        for (AdConfig config : ad.adConfigs) {
            if (config.slotIds.contains(slotId)) {
                return config;
            }
        }
        return null;
    }

    /**
     * The creative's settings for the slots it lists, with one section per ad format, in the
     * order of the FiveAdFormat ordinals; a format without its section is not shown.
     */
    public static class AdConfig {
        public Integer id;
        public List<String> slotIds;
        public Section bannerConfig;
        public Section htmlConfig;
        public Section videoConfig;
        public Section nativeConfig;
        public Section rewardConfig;
        public Section movieConfig;
        public Section pageConfig;
        public Section extraConfig;

        public static class Section {
            public AdBehavior behavior;
            /** HTML shown with the ad, if any. */
            public String content;
        }

        /**
         * How the ad's corner icons behave.
         */
        public static class AdBehavior {
        }
    }

    public static class Trigger {
        public int type;
    }

    /**
     * start inclusive, end exclusive, in ms.
     */
    public static class Period {
        public long start;
        public long end;
    }

    /**
     * A partial-cache movie may play once this many bytes are cached.
     */
    public static class PartialCache {
        public int threshold;
    }

    /**
     * Third-party measurement the creative asks for.
     */
    public static class TrackingInfo {
        public TrackingSpec spec;
    }

    public static class TrackingSpec {
        public String plugin;
    }

    public enum SoundMode {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }
}
