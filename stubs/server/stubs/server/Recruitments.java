// Part of the app server stand-in (see AppServer): the recruit screen's side of the server's one
// store of recruitments, which it opens and cancels, and the invite texts it knows from its quest data file.
// An invite is a text that names a known quest and sub-quest and carries an invite link.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Recruitments {
    private static final int OK = 1;
    private static final int REFUSED = 2;

    private final JsonObject quests;
    private final AppServer server;

    Recruitments(JsonObject quests, AppServer server) {
        this.quests = quests;
        this.server = server;
    }

    /** POST /api/v1/check, JSON {body, uid}: the quest of the invite, its tags and the time to live. */
    synchronized JsonObject check(String request) {
        String body = string(JsonParser.parseString(request).getAsJsonObject(), "body");
        JsonObject quest = questOf(body);
        if (quest == null) {
            return refused("招待メッセージではありません");
        }
        JsonObject conditionInfo = new JsonObject();
        conditionInfo.add("recommended_tags", quest.get("recommended_tags"));
        JsonObject reply = status(OK, "");
        reply.add("expire_seconds", quests.get("expire_seconds"));
        reply.add("condition_info", conditionInfo);
        reply.add("quest_info", questInfo(quest));
        return reply;
    }

    /** POST /api/v1/congestion, form body, conditions[tags][], uid: how busy the invite's quest is for the tag. */
    synchronized JsonObject congestion(String request) {
        Map<String, String> form = form(request);
        JsonObject quest = questOf(form.get("body"));
        if (quest == null) {
            return refused("招待メッセージではありません");
        }
        if (heldFor(inviteLink(form.get("body"))) != null) {
            return refused("この招待メッセージはすでに募集中です");
        }
        int recruitments = 0;
        int participants = 0;
        for (AppServer.Recruitment held : server.recruitments) {
            if (held.isOpen() && sameQuest(held.item.getAsJsonObject("quest_info"), quest) && tags(held.item).contains(form.get("conditions[tags][]"))) {
                recruitments++;
                participants += held.item.get("participation_number").getAsInt();
            }
        }
        int level = 1;
        for (JsonElement bound : quests.getAsJsonArray("congestion_levels")) {
            if (recruitments >= bound.getAsInt()) {
                level++;
            }
        }
        JsonObject reply = status(OK, "");
        reply.addProperty("congestion_level", level);
        reply.addProperty("recruitment_number", recruitments);
        reply.addProperty("participation_number", participants);
        return reply;
    }

    /** POST /api/v1/recruit, JSON {body, uid, conditions}: holds a new recruitment for the invite. */
    synchronized JsonObject recruit(String request) {
        JsonObject params = JsonParser.parseString(request).getAsJsonObject();
        String link = inviteLink(string(params, "body"));
        JsonObject quest = questOf(string(params, "body"));
        if (quest == null) {
            return refused("招待メッセージではありません");
        }
        if (heldBy(params.get("uid")) != null) {
            JsonObject error = new JsonObject();
            error.addProperty("title", "募集できません");
            error.addProperty("body", "受付中の募集があります。先の募集を取り消してから募集してください。");
            JsonObject reply = refused("");
            reply.add("detailed_error", error);
            return reply;
        }
        JsonObject conditions = params.getAsJsonObject("conditions");
        JsonObject item = new JsonObject();
        item.add("quest_info", questInfo(quest));
        JsonObject itemConditions = new JsonObject();
        itemConditions.add("tags", conditions.get("tags"));
        item.add("conditions", itemConditions);
        item.addProperty("participation_number", 0);
        item.add("recruitment_number", conditions.get("wanted_persons"));
        item.add("uid", params.get("uid"));
        server.addRecruitment(item, link, quests.get("expire_seconds").getAsLong());
        JsonObject reply = status(OK, "");
        reply.add("expire_seconds", quests.get("expire_seconds"));
        reply.addProperty("launch_url", link);
        reply.addProperty("native_app_launch_url", link);
        return reply;
    }

    /** POST /api/v1/cancel, JSON as for recruit: drops the sender's recruitment of the invite. */
    synchronized JsonObject cancel(String request) {
        JsonObject params = JsonParser.parseString(request).getAsJsonObject();
        AppServer.Recruitment held = heldFor(inviteLink(string(params, "body")));
        if (held == null || !held.item.get("uid").equals(params.get("uid"))) {
            return refused("取り消す募集がありません");
        }
        synchronized (server) {
            held.closed = true;
        }
        return status(OK, "");
    }

    private AppServer.Recruitment heldBy(JsonElement uid) {
        for (AppServer.Recruitment held : server.recruitments) {
            if (held.isOpen() && uid.equals(held.item.get("uid"))) {
                return held;
            }
        }
        return null;
    }

    private AppServer.Recruitment heldFor(String link) {
        for (AppServer.Recruitment held : server.recruitments) {
            if (held.isOpen() && link != null && link.equals(held.launchUrl)) {
                return held;
            }
        }
        return null;
    }

    /** The first known quest whose name and sub-quest name the text holds, if it also holds an invite link. */
    private JsonObject questOf(String text) {
        if (inviteLink(text) == null) {
            return null;
        }
        for (JsonElement quest : quests.getAsJsonArray("quests")) {
            JsonObject candidate = quest.getAsJsonObject();
            if (text.contains(string(candidate, "quest_name")) && text.contains(string(candidate, "subquest_name"))) {
                return candidate;
            }
        }
        return null;
    }

    /** The first word of the text that starts with the data file's invite link, or null. */
    private String inviteLink(String text) {
        String prefix = string(quests, "invite_link");
        for (String word : (text == null ? "" : text).split("\\s+")) {
            if (word.startsWith(prefix) && word.length() > prefix.length()) {
                return word;
            }
        }
        return null;
    }

    private static JsonObject questInfo(JsonObject quest) {
        JsonObject info = new JsonObject();
        for (String key : new String[] {"quest_name", "subquest_name", "category", "icon_url", "article_url"}) {
            info.add(key, quest.get(key));
        }
        return info;
    }

    private static boolean sameQuest(JsonObject info, JsonObject quest) {
        return string(info, "quest_name").equals(string(quest, "quest_name"))
                && string(info, "subquest_name").equals(string(quest, "subquest_name"));
    }

    private static List<String> tags(JsonObject item) {
        List<String> tags = new ArrayList<>();
        for (JsonElement tag : item.getAsJsonObject("conditions").getAsJsonArray("tags")) {
            tags.add(tag.getAsString());
        }
        return tags;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject refused(String message) {
        return status(REFUSED, message);
    }

    private static JsonObject status(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }
}
