/*
 * Turns JSON into the SDK's model objects. parseResponse and parseAd are the entry points; both
 * build creatives with parseCreative, which calls the static helpers for sections, layouts,
 * fullscreen specs, events and beacons. A creative's resources are parsed first into its field
 * values, and every later reference, by index or by name, resolves into that list, so an unmatched
 * name becomes null. Required keys use get* and throw JSONException when absent, while optional
 * ones use opt* with defaults. Enum names go through valueOf and ordinals through values(), so an
 * unknown name or index throws.
 */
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
import beacon.BeaconEntry;
import beacon.BeaconRequest;
import beacon.BeaconType;
import check.AdLoadResult;
import config.AdConfig;
import config.MoatConfig;
import config.SlotConfig;
import config.ThirdPartyConfig;
import event.AdRequestType;
import event.EventInfo;
import event.EventKind;
import event.EventType;
import html.HtmlContent;
import ad.data.MovieInfo;
import model.Ad;
import model.AdFieldValue;
import model.AdKey;
import model.AdNavigationType;
import model.CacheOperation;
import model.CreativeWeight;
import model.ElementAnimation;
import model.CloseButtonConfig;
import model.ControlButton;
import model.ControlOptions;
import model.ControlType;
import model.ElementConfig;
import model.MovieTapAction;
import model.BackgroundTapAction;
import model.LayoutSizes;
import model.OrientationMode;
import model.PanelConfig;
import model.Position;
import model.PrimarySection;
import model.SecondarySection;
import model.FullscreenViewSettings;
import model.LayoutViewSettings;
import model.PosterViewSettings;
import model.PrimaryLayoutViewSettings;
import model.SkipButtonConfig;
import model.StartState;
import model.TextElement;
import model.ViewMode;
import layout.Conditions;
import layout.CountdownSpec;
import layout.CropRect;
import layout.ElementType;
import layout.IconStrip;
import layout.ImageSequence;
import layout.MovieElement;
import layout.TextDetails;
import render.FrameSize;
import render.MediaSource;
import render.RenderElement;
import render.RenderEvent;
import render.RenderEventType;
import spec.SplitImageSpec;
import model.ExpireMode;
import model.MovieSize;
import model.PlayerType;
import model.ShowMode;

/**
 * Reads the ad server's answers, and the snapshot the SDK saves in the same form:
 * {"ads":[creative...], "cc":[operation...], "ss":[slot weights...], "mcfg":{media config}}.
 */
public class ResponseParser {
    /**
     * A missing "ads", "cc" or "ss" array gives an empty list or map rather than null; only
     * mediaConfig stays null, when "mcfg" is absent.
     */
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
            // Every type code other than DELETE's is read as SET_NEXT_PLAYABLE_TIMESTAMP_MS. "npt"
            // becomes a boxed null when absent.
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
                // Each entry carries the creative key ("a", "av", "c") at its top level and its
                // weight under "s", the same key name as the slot's list.
                weights.add(new CreativeWeight(parseKey(entries.getJSONObject(j)), entries.getJSONObject(j).getInt("s")));
            }
            // A repeated slot id replaces the earlier list, since put keeps the last value.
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
        // Type 1 reads the creative key from the root object itself, where parseKey finds "a",
        // "av" and "c"; type 2 carries nothing else.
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

    /**
     * Builds one creative. json keeps the whole object as text next to the parsed fields, and the
     * resource list read from "r" must be complete before any index or name below is resolved.
     */
    public Ad parseCreative(JSONObject json) throws JSONException {
        Ad ad = new Ad();
        ad.key = parseKey(json);
        ad.json = json.toString();
        // The prefix is the ad id plus a dash, so ad id "x1" gives "x1-".
        ad.idPrefix = ad.key.adId + "-";
        // A creative without "sl" gets an empty slot id, not null.
        ad.slotId = json.optString("sl", "");
        // "ct" and "pt" are ordinals, so the server's numbers must follow the enums' declaration
        // order; "pt" defaults to the first PlayerType.
        ad.creativeType = CreativeType.values()[json.getInt("ct")];
        ad.playerType = PlayerType.values()[json.optInt("pt", 0)];
        JSONObject size = json.getJSONObject("ms");
        // The size preset is an enum name, while width and height are plain ints.
        ad.movieSize = new MovieSize(MovieSize.Preset.valueOf(size.getString("p")), size.getInt("w"), size.getInt("h"));
        ad.fieldValues = new ArrayList<>();
        JSONArray resources = json.getJSONArray("r");
        for (int i = 0; i < resources.length(); i++) {
            JSONObject resource = resources.getJSONObject(i);
            // "pm" defaults to false when absent.
            ad.fieldValues.add(new AdFieldValue(resource.getString("n"), resource.getString("u"), resource.optBoolean("pm")));
        }
        // "pr" indexes the resource list in its order and defaults to the first resource; with no
        // resources this throws IndexOutOfBoundsException.
        ad.primaryValue = ad.fieldValues.get(json.optInt("pr", 0));
        if (json.has("pc")) {
            ad.partialCache = new Ad.PartialCache();
            // partialCache and movieInfo stay null unless their objects are present, and then
            // their inner key is required.
            ad.partialCache.threshold = json.getJSONObject("pc").getInt("t");
        }
        ad.visibilityRatio = json.optDouble("vr", 0);
        if (json.has("mi")) {
            ad.movieInfo = new MovieInfo();
            ad.movieInfo.bufferMs = json.getJSONObject("mi").getInt("b");
        }
        // Without "et" the end timestamp is Long.MAX_VALUE, the latest possible.
        ad.endTimestamp = json.optLong("et", Long.MAX_VALUE);
        // "cond" is kept as the raw value opt returns, whatever JSON type it has, and is null when
        // absent.
        ad.condition = json.opt("cond");
        if (json.has("tk")) {
            ad.trackingInfo = new Ad.TrackingInfo();
            ad.trackingInfo.spec = new Ad.TrackingSpec();
            // The plugin may be null, and the trigger defaults to Impression.
            ad.trackingInfo.spec.plugin = json.getJSONObject("tk").optString("pl", null);
            ad.trackingInfo.spec.trigger = Ad.TrackingTrigger.valueOf(json.getJSONObject("tk").optString("tg", "Impression"));
            ad.trackingInfo.spec.macros = new ArrayList<>();
            JSONObject macros = json.getJSONObject("tk").optJSONObject("m");
            // Every key of "m" becomes a macro pair, in the object's iteration order. With no "m",
            // keys is null and the loop is skipped.
            for (Iterator<String> keys = macros != null ? macros.keys() : null; keys != null && keys.hasNext(); ) {
                Ad.MacroPair macro = new Ad.MacroPair();
                macro.key = keys.next();
                macro.value = macros.getString(macro.key);
                ad.trackingInfo.spec.macros.add(macro);
            }
        }
        // Boxed, so an absent "d" gives null rather than 0.
        ad.duration = json.has("d") ? json.getInt("d") : null;
        ad.adUrl = json.optString("url", null);
        // Show and expire modes default to NONE.
        ad.showMode = ShowMode.valueOf(json.optString("sm", "NONE"));
        ad.expireMode = ExpireMode.valueOf(json.optString("em", "NONE"));
        ad.impression = trackingEvent(json.optJSONObject("imp"));
        ad.viewableImpression = trackingEvent(json.optJSONObject("vimp"));
        ad.playTimes = new ArrayList<>();
        JSONArray playTimes = json.optJSONArray("ptb");
        for (int i = 0; playTimes != null && i < playTimes.length(); i++) {
            Ad.PlayTime playTime = new Ad.PlayTime();
            playTime.spec = eventInfo(playTimes.getJSONObject(i).getJSONObject("e"));
            // "t" is optional; only when it is present is a beacon request made from its request
            // type code. "e" is required.
            playTime.request = playTimes.getJSONObject(i).has("t") ? new BeaconRequest(AdRequestType.fromValue(playTimes.getJSONObject(i).getInt("t"))) : null;
            // A missing "b" gives an empty list here and for the creative's own beacons.
            playTime.beacons = beacons(playTimes.getJSONObject(i).optJSONArray("b"));
            ad.playTimes.add(playTime);
        }
        ad.beaconEntries = beacons(json.optJSONArray("b"));
        // "bg" and "ic" are indexes into the resource list, unlike the layouts' references, which
        // are names.
        ad.backgroundImage = json.has("bg") ? ad.fieldValues.get(json.getInt("bg")) : null;
        ad.icon = json.has("ic") ? ad.fieldValues.get(json.getInt("ic")) : null;
        ad.adConfigs = new ArrayList<>();
        JSONArray configs = json.getJSONArray("cfg");
        for (int i = 0; i < configs.length(); i++) {
            JSONObject item = configs.getJSONObject(i);
            // Each config requires "id" and "s"; everything else in it is optional.
            Ad.AdConfig config = new Ad.AdConfig();
            config.id = item.getInt("id");
            config.slotIds = strings(item.getJSONArray("s"));
            // Each named section stays null when its object is absent.
            config.bannerConfig = section(item, "banner", ad.fieldValues);
            config.htmlConfig = section(item, "html", ad.fieldValues);
            config.videoConfig = section(item, "video", ad.fieldValues);
            config.nativeConfig = section(item, "native", ad.fieldValues);
            config.rewardConfig = section(item, "reward", ad.fieldValues);
            config.movieConfig = section(item, "movie", ad.fieldValues);
            config.pageConfig = section(item, "page", ad.fieldValues);
            config.extraConfig = section(item, "extra", ad.fieldValues);
            // Within "replay", "t" is required and "v" defaults to NONE.
            JSONObject replay = item.optJSONObject("replay");
            if (replay != null) {
                config.replay = new Ad.AdConfig.ReplayConfig();
                config.replay.type = Ad.AdConfig.ReplayType.valueOf(replay.getString("t"));
                config.replay.viewType = Ad.AdConfig.ViewType.valueOf(replay.optString("v", "NONE"));
                // The placement, the replay markup and the in-feed areas are each null when their
                // keys are absent, because area and html return null for a missing object.
                config.replay.replayPlacement = area(replay.optJSONObject("pl"));
                config.replay.replayHtml = html(replay.optJSONObject("html"), ad.fieldValues);
                if (replay.has("if")) {
                    config.replay.inFeedPosition = new Ad.AdConfig.AdPositions();
                    config.replay.inFeedPosition.icon = area(replay.getJSONObject("if").optJSONObject("icon"));
                    config.replay.inFeedPosition.clickArea = area(replay.getJSONObject("if").optJSONObject("click"));
                }
            }
            JSONObject placement = item.optJSONObject("placement");
            if (placement != null) {
                config.placement = new Ad.AdConfig.Placement();
                config.placement.imageCorner = Ad.AdConfig.AdCorner.valueOf(placement.optString("i", "NONE"));
                config.placement.textCorner = Ad.AdConfig.AdCorner.valueOf(placement.optString("t", "NONE"));
            }
            // The custom layout frame resolves resource names against this creative's list.
            config.content = frame(item.optJSONObject("layout"), ad.fieldValues);
            // The fullscreen spec resolves resource names against this creative's list.
            config.view = adSpec(item.optJSONObject("view"), ad.fieldValues);
            ad.adConfigs.add(config);
        }
        ad.triggers = new ArrayList<>();
        // "tr" is required, even when empty.
        JSONArray triggers = json.getJSONArray("tr");
        for (int i = 0; i < triggers.length(); i++) {
            Ad.Trigger trigger = new Ad.Trigger();
            trigger.type = triggers.getJSONObject(i).getInt("t");
            ad.triggers.add(trigger);
        }
        // activePeriods stays null when "p" is absent, unlike playTimes and beaconEntries, which
        // are always lists.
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
        // Null when absent, so a missing key and an empty array give different values.
        ad.excludedSlotIds = json.has("xs") ? strings(json.getJSONArray("xs")) : null;
        ad.allowedSlotIds = json.has("as") ? strings(json.getJSONArray("as")) : null;
        // Without "cl" the count limit is Integer.MAX_VALUE.
        ad.countLimit = json.optInt("cl", Integer.MAX_VALUE);
        // "nt" is an ordinal and defaults to the first navigation type.
        ad.navigationType = AdNavigationType.values()[json.optInt("nt", 0)];
        ad.appUrl = json.optString("au", null);
        return ad;
    }

    /**
     * {"sl":[{"i":slot id,"f":[format ordinals],"p":suppression chance,"c":checked}],
     * "tp":{"moat":{"e":enabled}},"wv":[media ids]}
     */
    public AdConfig parseMediaConfig(JSONObject json) throws JSONException {
        // Reads the media config.
        AdConfig config = new AdConfig();
        config.configMap = new HashMap();
        // configMap keeps every top-level key with its raw value, including those also parsed
        // below.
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
                // Each format code is mapped through the format type's get.
                formats.add(FiveAdFormat.get(codes.getInt(j)));
            }
            slot.formats = formats;
            // "p" defaults to 0 and "c" to false.
            slot.probability = item.optDouble("p", 0);
            slot.requiresCheck = item.optBoolean("c");
            config.slots.add(slot);
        }
        // "tp" is read only for its nested third-party object; when that object is absent,
        // thirdParty stays null.
        JSONObject moat = json.has("tp") ? json.getJSONObject("tp").optJSONObject("moat") : null;
        if (moat != null) {
            config.thirdParty = new ThirdPartyConfig();
            config.thirdParty.moat = new MoatConfig();
            config.thirdParty.moat.enabled = moat.optBoolean("e");
        }
        // Null when "wv" is absent.
        config.webViewMediaIds = json.has("wv") ? strings(json.getJSONArray("wv")) : null;
        return config;
    }

    /**
     * Returns null when config has no object under name, so each section is optional. Inside a
     * section, content, behavior and trigger are each optional too.
     */
    public static Ad.AdConfig.Section section(JSONObject config, String name, List<AdFieldValue> values) throws JSONException {
        JSONObject json = config.optJSONObject(name);
        if (json == null) {
            return null;
        }
        Ad.AdConfig.Section section = new Ad.AdConfig.Section();
        section.content = html(json.optJSONObject("content"), values);
        JSONObject behavior = json.optJSONObject("behavior");
        if (behavior != null) {
            section.behavior = new Ad.AdConfig.AdBehavior();
            // A corner's policy is null when its key is missing.
            section.behavior.topLeftPolicy = behavior.has("tl") ? Ad.AdConfig.ShowPolicy.valueOf(behavior.getString("tl")) : null;
            section.behavior.topRightPolicy = behavior.has("tr") ? Ad.AdConfig.ShowPolicy.valueOf(behavior.getString("tr")) : null;
            section.behavior.bottomRightPolicy = behavior.has("br") ? Ad.AdConfig.ShowPolicy.valueOf(behavior.getString("br")) : null;
            // A corner's size defaults to 0.
            section.behavior.topLeftSize = behavior.optDouble("tls", 0);
            section.behavior.topRightSize = behavior.optDouble("trs", 0);
            section.behavior.bottomRightSize = behavior.optDouble("brs", 0);
        }
        JSONObject trigger = json.optJSONObject("trigger");
        if (trigger != null) {
            section.trigger = new Ad.AdConfig.ActionTrigger();
            // A trigger needs both "th" and "a".
            section.trigger.threshold = trigger.getInt("th");
            section.trigger.action = Ad.AdConfig.ActionType.valueOf(trigger.getString("a"));
        }
        return section;
    }

    /**
     * {"w":width,"h":height,"html":markup,"r":[names of the creative's resources]}
     */
    public static HtmlContent html(JSONObject json, List<AdFieldValue> values) throws JSONException {
        // "w", "h" and "html" are required once the object exists.
        if (json == null) {
            return null;
        }
        HtmlContent content = new HtmlContent();
        content.width = json.getInt("w");
        content.height = json.getInt("h");
        content.html = json.getString("html");
        content.resources = new ArrayList<>();
        // Each name in "r" is matched against every resource. A name with no match adds nothing,
        // and several resources sharing a name are all added. With "r" = ["a","b"] and resources
        // ordered b, a, the result is [a, b].
        for (String name : json.has("r") ? strings(json.getJSONArray("r")) : new ArrayList<String>()) {
            for (AdFieldValue value : values) {
                if (value.name.equals(name)) {
                    content.resources.add(value);
                }
            }
        }
        return content;
    }

    /**
     * All four of "x", "y", "w" and "h" are required once the object exists.
     */
    public static Ad.AdConfig.Area area(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Ad.AdConfig.Area area = new Ad.AdConfig.Area();
        area.x = json.getInt("x");
        area.y = json.getInt("y");
        area.width = json.getInt("w");
        area.height = json.getInt("h");
        return area;
    }

    /**
     * {"t":"MOVIE" or "REAL","k":"SUCCESSION" or "MOVIE_POSITION","ms":threshold,"v":visible share}
     */
    public static EventInfo eventInfo(JSONObject json) throws JSONException {
        // "t" and "ms" are required; "k" defaults to SUCCESSION and "v" to 0.
        EventInfo info = new EventInfo();
        info.type = EventType.valueOf(json.getString("t"));
        info.kind = EventKind.valueOf(json.optString("k", "SUCCESSION"));
        info.thresholdMs = json.getLong("ms");
        info.visibilityThreshold = json.optDouble("v", 0);
        return info;
    }

    /**
     * Null when the tracking object is absent.
     */
    public static Ad.TrackingEvent trackingEvent(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        Ad.TrackingEvent event = new Ad.TrackingEvent();
        event.spec = eventInfo(json);
        return event;
    }

    /**
     * [{"t":BeaconType name,"u":url}]
     */
    public static List<BeaconEntry> beacons(JSONArray array) throws JSONException {
        // A null array gives an empty list, which is why optional "b" keys can be passed straight
        // in.
        List<BeaconEntry> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(new BeaconEntry(BeaconType.valueOf(array.getJSONObject(i).getString("t")), array.getJSONObject(i).getString("u")));
        }
        return list;
    }

    /**
     * A custom layout's frame: {"w":width,"h":height,"e":[element...],"c":[click area...]}. An
     * element is {"k":ElementType name,"x","y","z","w","h","if":conditions} with the content its
     * kind names: "text":{"s","a","fg","bg","st","ml","p","ts"}, "icon":resource, "crop":{"x","y",
     * "w","h"}, "html":{html}, "seq":{"i":[resources],"loop","ms"}, "split":{"p","s"},
     * "cd":{"fg","track","progress","fill"} or "strip":{"bg","i":[resources]}. A click area is
     * {"k":RenderEventType name,"x","y","z","w","h","if":conditions,"u":url}.
     */
    public static FrameSize frame(JSONObject json, List<AdFieldValue> values) throws JSONException {
        if (json == null) {
            return null;
        }
        // Elements under "e" are required, while click areas under "c" are optional. Each content
        // key is read on its own, so an element may carry content besides the kind "k" names.
        List<RenderElement> elements = new ArrayList<>();
        JSONArray items = json.getJSONArray("e");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            MediaSource content = new MediaSource();
            content.type = ElementType.valueOf(item.getString("k"));
            JSONObject text = item.optJSONObject("text");
            if (text != null) {
                content.text = new TextDetails();
                content.text.text = text.getString("s");
                content.text.alignment = TextDetails.Alignment.valueOf(text.optString("a", "CENTER"));
                content.text.textColor = text.optString("fg", "#000000");
                content.text.backgroundColor = text.optString("bg", null);
                content.text.textStyle = text.optInt("st");
                content.text.maxLines = text.optInt("ml");
                content.text.padding = text.has("p") ? text.getInt("p") : null;
                content.text.textSize = text.has("ts") ? text.getInt("ts") : null;
            }
            // A missing or unmatched icon name gives null.
            content.icon = field(values, item.optString("icon", null));
            // A movie element always gets a MovieElement, with a null crop when "crop" is absent;
            // elements of other kinds ignore "crop".
            if (content.type == ElementType.MOVIE) {
                JSONObject crop = item.optJSONObject("crop");
                CropRect cropRect = crop == null ? null : new CropRect();
                if (cropRect != null) {
                    cropRect.offsetX = crop.getInt("x");
                    cropRect.offsetY = crop.getInt("y");
                    cropRect.width = crop.getInt("w");
                    cropRect.height = crop.getInt("h");
                }
                content.movie = new MovieElement(cropRect);
            }
            content.html = html(item.optJSONObject("html"), values);
            JSONObject sequence = item.optJSONObject("seq");
            if (sequence != null) {
                content.imageSequence = new ImageSequence();
                // fields keeps a null for each unmatched name, so list positions still follow the
                // names.
                content.imageSequence.images = fields(values, sequence.getJSONArray("i"));
                content.imageSequence.loop = sequence.optBoolean("loop");
                content.imageSequence.delayMs = sequence.getLong("ms");
            }
            JSONObject split = item.optJSONObject("split");
            if (split != null) {
                content.splitScreen = new SplitImageSpec();
                content.splitScreen.primary = field(values, split.getString("p"));
                content.splitScreen.secondary = field(values, split.getString("s"));
            }
            JSONObject countdown = item.optJSONObject("cd");
            if (countdown != null) {
                content.countdown = new CountdownSpec();
                content.countdown.textColor = countdown.optString("fg", null);
                content.countdown.trackColor = countdown.optString("track", null);
                content.countdown.progressColor = countdown.optString("progress", null);
                content.countdown.fillColor = countdown.optString("fill", null);
            }
            JSONObject strip = item.optJSONObject("strip");
            if (strip != null) {
                content.iconStrip = new IconStrip();
                content.iconStrip.backgroundColor = strip.optString("bg", null);
                content.iconStrip.icons = fields(values, strip.getJSONArray("i"));
            }
            // "z" defaults to 0, while "x", "y", "w" and "h" are required. The conditions are null
            // without "if".
            elements.add(new RenderElement(content, item.getInt("x"), item.getInt("y"), item.optInt("z"), item.getInt("w"), item.getInt("h"), conditions(item.optJSONObject("if"))));
        }
        List<RenderEvent> clickAreas = new ArrayList<>();
        // A click area's url is null without "u".
        JSONArray areas = json.optJSONArray("c");
        for (int i = 0; areas != null && i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            clickAreas.add(new RenderEvent(RenderEventType.valueOf(area.getString("k")), area.getInt("x"), area.getInt("y"), area.optInt("z"), area.getInt("w"), area.getInt("h"), conditions(area.optJSONObject("if")), area.optString("u", null)));
        }
        // The frame's own "w" and "h" are required and are read only after all elements and areas.
        return new FrameSize(json.getInt("w"), json.getInt("h"), elements, clickAreas);
    }

    /**
     * {"t":{"k":TimeType name,"s":start,"e":end},"snd":Sound name,"pb":Playback name}
     */
    public static Conditions conditions(JSONObject json) throws JSONException {
        if (json == null) {
            return null;
        }
        // The time condition is null without "t".
        Conditions conditions = new Conditions();
        JSONObject time = json.optJSONObject("t");
        if (time != null) {
            conditions.time = new Conditions.Time();
            conditions.time.type = Conditions.TimeType.valueOf(time.getString("k"));
            // Boxed, so either bound may be null.
            conditions.time.start = time.has("s") ? time.getInt("s") : null;
            conditions.time.end = time.has("e") ? time.getInt("e") : null;
        }
        // Sound and playback default to ANY.
        conditions.sound = Conditions.Sound.valueOf(json.optString("snd", "ANY"));
        conditions.playback = Conditions.Playback.valueOf(json.optString("pb", "ANY"));
        return conditions;
    }

    /**
     * The fullscreen dialog: {"bg":colour,"exit":ExitType name,"start":{"controls","snd"},
     * "p":{"k":PrimarySection.Type name,"cfg":view,"set":layout view},"s":{"k":SecondarySection.Type
     * name,"cfg":view,"set":layout view}}. A view is {"o","rot","keep","es","lm","banner":{"on",
     * "ms"},"close":button,"skip":button,"seek":{"ci","sk","l":[..],"r":[..],"bg","m"}}; a layout
     * view adds "pt" and "lt" frames, "pi" and "li" images and "panel":{"on","off","sz","pos","m"}.
     * A button is {"el":{"k","text":{"s","fg","bg"},"img"},"sz":{"pw","ph","lw","lh"},"pos","m"}.
     */
    public static Ad.AdSpec adSpec(JSONObject json, List<AdFieldValue> values) throws JSONException {
        if (json == null) {
            return null;
        }
        // The background defaults to black and the exit type to KEEP.
        Ad.AdSpec spec = new Ad.AdSpec();
        spec.backgroundColor = json.optString("bg", "#000000");
        spec.exitBehavior = new Ad.ExitBehavior();
        spec.exitBehavior.type = Ad.ExitType.valueOf(json.optString("exit", "KEEP"));
        JSONObject start = json.optJSONObject("start");
        spec.startState = new StartState();
        // Without "start", controls are shown and sound is UNSPECIFIED; with it, each missing key
        // takes the same default.
        spec.startState.showControls = start == null || start.optBoolean("controls", true);
        spec.startState.soundMode = Ad.SoundMode.valueOf(start == null ? "UNSPECIFIED" : start.optString("snd", "UNSPECIFIED"));
        // "p" and "s" are required, while their "cfg" and "set" objects are optional.
        JSONObject primary = json.getJSONObject("p");
        spec.primaryView = new PrimarySection();
        spec.primaryView.type = PrimarySection.Type.valueOf(primary.getString("k"));
        // view and layoutView fill the fresh settings object passed in and return it, or null when
        // the JSON object is absent.
        spec.primaryView.config = view(primary.optJSONObject("cfg"), new FullscreenViewSettings(), values);
        spec.primaryView.settings = layoutView(primary.optJSONObject("set"), new PrimaryLayoutViewSettings(), values);
        if (spec.primaryView.settings != null) {
            // The panel is read only for the primary section, and only when its layout view
            // exists, from that same "set" object.
            JSONObject panel = primary.getJSONObject("set").optJSONObject("panel");
            if (panel != null) {
                spec.primaryView.settings.panelConfig = new PanelConfig();
                spec.primaryView.settings.panelConfig.primaryElement = element(panel.getJSONObject("on"), values);
                spec.primaryView.settings.panelConfig.secondaryElement = element(panel.getJSONObject("off"), values);
                spec.primaryView.settings.panelConfig.sizes = sizes(panel.getJSONObject("sz"));
                spec.primaryView.settings.panelConfig.position = Position.valueOf(panel.getString("pos"));
                // The panel requires "on", "off", "sz" and "pos"; "m" defaults to ALWAYS.
                spec.primaryView.settings.panelConfig.mode = ViewMode.valueOf(panel.optString("m", "ALWAYS"));
            }
        }
        JSONObject secondary = json.getJSONObject("s");
        spec.secondaryView = new SecondarySection();
        spec.secondaryView.type = SecondarySection.Type.valueOf(secondary.getString("k"));
        // The secondary section's view uses PosterViewSettings, the type PosterView is built from.
        spec.secondaryView.config = view(secondary.optJSONObject("cfg"), new PosterViewSettings(), values);
        spec.secondaryView.settings = layoutView(secondary.optJSONObject("set"), new LayoutViewSettings(), values);
        return spec;
    }

    /**
     * Fills the base view fields first through view, returning null when json is null.
     */
    public static <T extends LayoutViewSettings> T layoutView(JSONObject json, T settings, List<AdFieldValue> values) throws JSONException {
        if (view(json, settings, values) == null) {
            return null;
        }
        // A layout view requires the portrait frame "pt"; the landscape frame and both images are
        // optional.
        settings.portraitTrack = frame(json.getJSONObject("pt"), values);
        settings.landscapeTrack = frame(json.optJSONObject("lt"), values);
        settings.portraitImage = field(values, json.optString("pi", null));
        settings.landscapeImage = field(values, json.optString("li", null));
        return settings;
    }

    public static <T extends FullscreenViewSettings> T view(JSONObject json, T settings, List<AdFieldValue> values) throws JSONException {
        if (json == null) {
            return null;
        }
        // The orientation defaults to CURRENT, and both tap actions default to NONE.
        settings.orientationMode = OrientationMode.valueOf(json.optString("o", "CURRENT"));
        // Booleans absent from the object read as false.
        settings.autoRotate = json.optBoolean("rot");
        settings.keepScreenOn = json.optBoolean("keep");
        settings.elementSet = MovieTapAction.valueOf(json.optString("es", "NONE"));
        settings.layoutMode = BackgroundTapAction.valueOf(json.optString("lm", "NONE"));
        JSONObject banner = json.optJSONObject("banner");
        if (banner != null) {
            settings.bannerConfig = new ElementAnimation();
            settings.bannerConfig.enable = banner.optBoolean("on");
            // Boxed, so an absent "ms" gives null.
            settings.bannerConfig.duration = banner.has("ms") ? banner.getInt("ms") : null;
        }
        // Close and skip buttons are optional and null without their objects.
        settings.closeButtonConfig = button(json.optJSONObject("close"), new CloseButtonConfig(), values);
        settings.skipButtonConfig = button(json.optJSONObject("skip"), new SkipButtonConfig(), values);
        JSONObject seek = json.optJSONObject("seek");
        if (seek != null) {
            settings.seekConfig = new ControlOptions();
            settings.seekConfig.customIcons = seek.optBoolean("ci");
            settings.seekConfig.seekable = seek.optBoolean("sk");
            settings.seekConfig.leftButtons = new ArrayList<>();
            // Left entries are ControlButton names and right entries ControlType names. An absent
            // list gives an empty one, and an unknown name throws.
            for (String name : seek.has("l") ? strings(seek.getJSONArray("l")) : new ArrayList<String>()) {
                settings.seekConfig.leftButtons.add(ControlButton.valueOf(name));
            }
            settings.seekConfig.rightButtons = new ArrayList<>();
            for (String name : seek.has("r") ? strings(seek.getJSONArray("r")) : new ArrayList<String>()) {
                settings.seekConfig.rightButtons.add(ControlType.valueOf(name));
            }
            // The colour is null without "bg", and the mode defaults to ALWAYS.
            settings.seekConfig.backgroundColor = seek.optString("bg", null);
            settings.seekConfig.mode = ViewMode.valueOf(seek.optString("m", "ALWAYS"));
        }
        return settings;
    }

    /**
     * Shared by close and skip buttons: the given T is filled and returned, so the caller chooses
     * the concrete config type.
     */
    public static <T extends CloseButtonConfig> T button(JSONObject json, T button, List<AdFieldValue> values) throws JSONException {
        if (json == null) {
            return null;
        }
        // "el", "sz" and "pos" are required, and "m" defaults to ALWAYS.
        button.element = element(json.getJSONObject("el"), values);
        button.sizes = sizes(json.getJSONObject("sz"));
        button.position = Position.valueOf(json.getString("pos"));
        button.mode = ViewMode.valueOf(json.optString("m", "ALWAYS"));
        return button;
    }

    /**
     * Requires a non-null json, and "k" is required.
     */
    public static ElementConfig element(JSONObject json, List<AdFieldValue> values) throws JSONException {
        ElementConfig element = new ElementConfig();
        element.type = ElementConfig.Type.valueOf(json.getString("k"));
        JSONObject text = json.optJSONObject("text");
        if (text != null) {
            element.text = new TextElement();
            element.text.text = text.getString("s");
            // Text here defaults to white on black, unlike a layout's text element, which defaults
            // to black with no background.
            element.text.textColor = text.optString("fg", "#ffffff");
            element.text.backgroundColor = text.optString("bg", "#000000");
        }
        // Null when "img" is absent or unmatched.
        element.image = field(values, json.optString("img", null));
        return element;
    }

    public static LayoutSizes sizes(JSONObject json) throws JSONException {
        // "pw" and "ph" are required.
        LayoutSizes sizes = new LayoutSizes();
        sizes.portraitWidth = json.getDouble("pw");
        sizes.portraitHeightRatio = json.getDouble("ph");
        // Landscape values fall back to the portrait ones, so {"pw":0.2,"ph":1} also gives 0.2 and
        // 1 for landscape.
        sizes.landscapeWidth = json.optDouble("lw", sizes.portraitWidth);
        sizes.landscapeHeightRatio = json.optDouble("lh", sizes.portraitHeightRatio);
        return sizes;
    }

    /**
     * The creative's resource of that name, or null.
     */
    public static AdFieldValue field(List<AdFieldValue> values, String name) {
        // A linear search that returns the first match. A null name finds nothing, because
        // String.equals(null) is false and resource names come from getString.
        for (AdFieldValue value : values) {
            if (value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Returns one entry per name, in the same order.
     */
    public static List<AdFieldValue> fields(List<AdFieldValue> values, JSONArray names) throws JSONException {
        List<AdFieldValue> list = new ArrayList<>();
        for (String name : strings(names)) {
            list.add(field(values, name));
        }
        return list;
    }

    /**
     * The three key parts are read from the object's top level, so creatives, cache operations,
     * weight entries and the check answer all carry "a", "av" and "c" directly.
     */
    public static AdKey parseKey(JSONObject json) throws JSONException {
        return new AdKey(json.getString("a"), json.getInt("av"), json.getInt("c"));
    }

    /**
     * Requires a non-null array and keeps its order.
     */
    public static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }
}
