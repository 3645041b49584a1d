/*
 * Part of the platform server stand-in (see PlatformServer): the message server
 * (http://message.<host>/message/api/*), with the parameters of the client's EventRequest and
 * ReportEventRequest. Its answers are {"code":0,"data":...}, which the client reads as ret 6.
 * Notices (type 10) come from the setting platform.stub.notices, a JSON array of
 * {"id","subject","content","url","report","cancelable","action","btn_name"}.
 */
package platform.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Messages {

    static final int TYPE_NOTICE = 10;

    private Messages() {
    }

    /** GET platform_id, type (user_id, token for type 10 when logged in): the events of that type. */
    static Answer getEvent(Call call) {
        int type;
        try {
            type = Integer.parseInt(call.get("type").trim());
        } catch (NumberFormatException e) {
            return Answer.message(UserCenter.PARAMETER_ERROR, null, "bad type");
        }
        if (call.has("user_id") && Store.byToken(call.get("user_id"), call.get("token")) == null) {
            return Answer.message(UserCenter.BAD_TOKEN, null, "bad token");
        }
        JsonArray events = new JsonArray();
        if (type == TYPE_NOTICE) {
            JsonElement notices = JsonParser.parseString(PlatformServer.setting("notices", "[]"));
            for (JsonElement notice : notices.getAsJsonArray()) {
                events.add(notice);
            }
        }
        return Answer.message(0, events, null);
    }

    /** POST platform_id, event_id (user_id, token when logged in): counts the report. */
    static Answer reportEvent(Call call) {
        int eventId;
        try {
            eventId = Integer.parseInt(call.get("event_id").trim());
        } catch (NumberFormatException e) {
            return Answer.message(UserCenter.PARAMETER_ERROR, null, "bad event_id");
        }
        if (call.has("user_id") && Store.byToken(call.get("user_id"), call.get("token")) == null) {
            return Answer.message(UserCenter.BAD_TOKEN, null, "bad token");
        }
        JsonObject data = new JsonObject();
        data.addProperty("event_id", eventId);
        data.addProperty("reports", Store.eventReports.merge(String.valueOf(eventId), 1, Integer::sum));
        if (call.has("user_id")) {
            data.addProperty("user_reports", Store.eventReports.merge(eventId + ":" + call.get("user_id"), 1, Integer::sum));
        }
        return Answer.message(0, data, null);
    }
}
