/*
 * Data holder for a parsed creative and its nested config types. The play-time lookups scan
 * playTimes linearly and match an EventInfo by reference, so callers pass specs taken from
 * getPlayTimeSpecs or from the same PlayTime objects. findAdConfig picks a slot's settings from
 * adConfigs by list order.
 */
package model;

import com.five_corp.ad.CreativeType;

import beacon.BeaconEntry;
import beacon.BeaconRequest;
import event.EventInfo;
import html.HtmlContent;
import render.FrameSize;
import ad.data.MovieInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A creative as the ad server describes it. The parser fills the fields; json keeps the text it
 * came from.
 */
public class Ad {
    /**
     * Two Ad objects describe the same creative when their keys are equal, which compares id,
     * version and creative id.
     */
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
    /** The movie's length in ms. */
    public Integer duration;
    public String adUrl;
    public ShowMode showMode;
    public ExpireMode expireMode;
    public TrackingEvent impression;
    public TrackingEvent viewableImpression;
    public List<PlayTime> playTimes;
    /** Third-party tracking URLs; those of a type outside the repeatable ones are called once. */
    public List<BeaconEntry> beaconEntries;
    public AdFieldValue backgroundImage;
    public AdFieldValue icon;

    /**
     * Builds a new list on each call, one spec per PlayTime in playTimes order; playTimes must be
     * non-null or the loop throws.
     */
    public List<EventInfo> getPlayTimeSpecs() {
        List<EventInfo> specs = new ArrayList<>();
        for (PlayTime playTime : playTimes) {
            specs.add(playTime.spec);
        }
        return specs;
    }

    /**
     * Matches by identity, not equals, so an equal but distinct EventInfo finds nothing; the first
     * match wins and a miss gives null.
     */
    public BeaconRequest getPlayTimeRequest(EventInfo spec) {
        for (PlayTime playTime : playTimes) {
            if (playTime.spec == spec) {
                return playTime.request;
            }
        }
        return null;
    }

    /**
     * Same identity match as getPlayTimeRequest, but a miss gives a fresh empty list rather than
     * null, so the result can be iterated directly.
     */
    public List<BeaconEntry> getPlayTimeBeacons(EventInfo spec) {
        for (PlayTime playTime : playTimes) {
            if (playTime.spec == spec) {
                return playTime.beacons;
            }
        }
        return new ArrayList<>();
    }

    /**
     * The first of the creative's configs that lists the slot, or null.
     */
    public static AdConfig findAdConfig(Ad ad, String slotId) {
        // Configs are checked in list order, so a slot listed in both the second and third configs
        // gets the second; each config's slotIds must be non-null.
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
        /**
         * Boxed, so it is null when the config carries no id.
         */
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
        public ReplayConfig replay;
        public Placement placement;
        /** The custom layout's frame. */
        public FrameSize content;
        /** The fullscreen dialog. */
        public AdSpec view;

        /**
         * One format's settings: corner icon behaviour, optional HTML, and an action at a playback
         * time.
         */
        public static class Section {
            public AdBehavior behavior;
            /** HTML shown with the ad, if any. */
            public HtmlContent content;
            public ActionTrigger trigger;
        }

        /**
         * How the ad's corner icons behave; each size is a share of the container's width.
         */
        public static class AdBehavior {
            public ShowPolicy topLeftPolicy;
            public ShowPolicy topRightPolicy;
            public ShowPolicy bottomRightPolicy;
            /**
             * For example a topLeftSize of 0.1 in a 1080-pixel-wide container gives a 108-pixel
             * icon.
             */
            public double topLeftSize;
            public double topRightSize;
            public double bottomRightSize;
        }

        public enum ShowPolicy {
            ALL_TIME,
            BEFORE_VIEW_THROUGH,
            AFTER_VIEW_THROUGH
        }

        /**
         * index counts the icons placed in each corner.
         */
        public enum AdCorner {
            /**
             * index equals each constant's ordinal, from NONE at 0 to BOTTOM_RIGHT at 4.
             */
            NONE(0),
            TOP_LEFT(1),
            TOP_RIGHT(2),
            BOTTOM_LEFT(3),
            BOTTOM_RIGHT(4);

            public final int index;

            AdCorner(int index) {
                this.index = index;
            }
        }

        /**
         * The action taken once playback reaches threshold ms.
         */
        public static class ActionTrigger {
            /**
             * For example a threshold of 5000 fires the action at 5 seconds of playback.
             */
            public int threshold;
            public ActionType action;
        }

        public enum ActionType {
            NONE,
            PAUSE_RESUME,
            CLICK,
            UNKNOWN,
            TOGGLE_SOUND
        }

        /**
         * What follows the movie: a replay (REPLAY_WITH_BEACON, REPLAY_WITHOUT_BEACON) or the view
         * of viewType.
         */
        public static class ReplayConfig {
            public ReplayType type;
            public ViewType viewType;
            public Area replayPlacement;
            public HtmlContent replayHtml;
            public AdPositions inFeedPosition;
        }

        public enum ReplayType {
            NONE,
            REPLAY_WITH_BEACON,
            REPLAY_WITHOUT_BEACON,
            END_CARD
        }

        public enum ViewType {
            NONE,
            REPLAY,
            HTML,
            IN_FEED
        }

        public static class Placement {
            public AdCorner imageCorner;
            public AdCorner textCorner;
        }

        public static class AdPositions {
            public Area icon;
            public Area clickArea;
        }

        /**
         * A rectangle in the creative's own size.
         */
        public static class Area {
            /**
             * Boxed, so each coordinate or size can be null when absent.
             */
            public Integer x;
            public Integer y;
            public Integer width;
            public Integer height;
        }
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

    public static class TrackingEvent {
        public EventInfo spec;
    }

    /**
     * A play-time tracking event, the ad beacon it sends if any, and its third-party URLs.
     */
    public static class PlayTime {
        public EventInfo spec;
        public BeaconRequest request;
        public List<BeaconEntry> beacons;
    }

    public static class Trigger {
        public int type;
    }

    /**
     * start inclusive, end exclusive, in ms.
     */
    public static class Period {
        /**
         * For start 1000 and end 2000, a time of 1000 falls inside the period and 2000 does not.
         */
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
        public List<MacroPair> macros;
        public TrackingTrigger trigger;
    }

    public static class MacroPair {
        public String key;
        public String value;
    }

    public enum TrackingTrigger {
        /**
         * The constant names are in mixed case, so name() gives "Impression" and "OnLoad".
         */
        Impression,
        OnLoad
    }

    public enum SoundMode {
        UNSPECIFIED,
        ENABLED,
        DISABLED
    }
}
