package model;

import com.five_corp.ad.CreativeType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import beacon.BeaconEntry;
import beacon.BeaconRequest;
import event.EventInfo;
import render.FrameSize;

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
    /** The movie's length in ms. */
    public int duration;
    /** The creative's VAST tag, if it came from one. */
    public String adUrl;
    public TrackedEvent impression;
    public TrackedEvent viewableImpression;
    public List<PlayTime> playTimes = new ArrayList<>();
    /** Third-party tracking URLs and the moments they are called at. */
    public List<BeaconEntry> beaconEntries;
    public ShowMode showMode;
    public ExpireMode expireMode;

    public Set<EventInfo> getPlayTimeSpecs() {
        Set<EventInfo> specs = new LinkedHashSet<>();
        for (PlayTime playTime : playTimes) {
            specs.add(playTime.spec);
        }
        return specs;
    }

    /**
     * The ad beacon of a play-time event, or null when it has none.
     */
    public BeaconRequest getPlayTimeRequest(EventInfo spec) {
        for (PlayTime playTime : playTimes) {
            if (playTime.spec == spec && playTime.request != null) {
                return playTime.request;
            }
        }
        return null;
    }

    public List<BeaconEntry> getPlayTimeBeacons(EventInfo spec) {
        List<BeaconEntry> beacons = new ArrayList<>();
        for (PlayTime playTime : playTimes) {
            if (playTime.spec == spec) {
                beacons.addAll(playTime.beacons);
            }
        }
        return beacons;
    }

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
        /** The custom layout's frame. */
        public FrameSize content;
        /** The fullscreen dialog. */
        public AdSpec view;
        /** What happens when the movie ends. */
        public ReplayConfig replay;

        public static class ReplayConfig {
            public ReplayType type;
        }

        public enum ReplayType {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON
        }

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
        /** Ad parameters for the session; keys and values may hold macros. */
        public List<MacroPair> macros = new ArrayList<>();
        public TrackingTrigger trigger;
    }

    public static class MacroPair {
        public String key;
        public String value;
    }

    public enum TrackingTrigger {
        Impression,
        OnLoad
    }

    /**
     * A tracking event of the creative's.
     */
    public static class TrackedEvent {
        public EventInfo spec;
    }

    /**
     * A play-time tracking event, the ad beacon it sends (or null) and its third-party URLs.
     */
    public static class PlayTime {
        public EventInfo spec;
        public BeaconRequest request;
        public List<BeaconEntry> beacons = new ArrayList<>();
    }

    /**
     * The fullscreen dialog: its colour, the sound rule on exit, how it opens, and the view shown
     * while the movie plays and the one after.
     */
    public static class AdSpec {
        public String backgroundColor;
        public ExitBehavior exitBehavior;
        public StartState startState;
        public PrimarySection primaryView;
        public SecondarySection secondaryView;
    }

    public static class ExitBehavior {
        public ExitType type;
    }

    /**
     * The sound on leaving fullscreen: kept, on, off, or as it was on entering.
     */
    public enum ExitType {
        KEEP,
        SOUND_ON,
        SOUND_OFF,
        RESTORE
    }

    public enum SoundMode {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }
}
