/*
 * Part of the platform server stand-in (see PlatformServer): the Facebook share list page and the
 * share/invite uploads (/api/fbshare/*), with the parameters of the client's
 * FacebookShareListRequest and UploadEventRequest. The list page calls ShareWebActivity's
 * js2java.resultTab(tab), js2java.resultData(link) (share) and js2java.result(title, message)
 * (invite), and shows what the game user has shared and invited so far.
 */
package platform.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Share {

    static final String TYPE_SHARE = "1";
    static final String TYPE_INVITE = "2";

    private Share() {
    }

    /** user_id, login_token, game_* fields, tab ("0" share, "1" invite): the share list page. */
    static Answer shareListPage(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        String tab = call.get("tab").equals("1") ? "1" : "0";
        int[] counts = counts(account.userId, call.get("game_user_id"), call.get("game_server_id"));
        StringBuilder body = new StringBuilder();
        body.append("<p>").append(Pages.esc(call.get("game_user_name"))).append(" @ ")
                .append(Pages.esc(call.get("game_server_name"))).append("</p>\n");
        body.append("<p><button class=\"tab\" onclick=\"js2java.resultTab('0')\">Share</button>")
                .append("<button class=\"tab\" onclick=\"js2java.resultTab('1')\">Invite</button></p>\n");
        body.append("<p id=\"shares\">Shared: ").append(counts[0]).append("</p>\n");
        body.append("<p id=\"invites\">Friends invited: ").append(counts[1]).append("</p>\n");
        if (tab.equals("0")) {
            String gameExtra = call.get("game_extra");
            String link = gameExtra.startsWith("http://") || gameExtra.startsWith("https://") ? gameExtra
                    : call.baseUrl() + "/api/fbshare/share_page?" + Payments.query(
                    "game_server_id", call.get("game_server_id"), "game_server_name", call.get("game_server_name"),
                    "game_user_id", call.get("game_user_id"), "game_user_name", call.get("game_user_name"));
            body.append("<button id=\"share\" onclick=\"js2java.resultData(").append(Pages.esc(jsString(link)))
                    .append(")\">Share on Facebook</button>\n");
        } else {
            String title = "Join me";
            String message = "Play with " + call.get("game_user_name") + " on " + call.get("game_server_name");
            body.append("<button id=\"invite\" onclick=\"js2java.result(").append(Pages.esc(jsString(title))).append(", ")
                    .append(Pages.esc(jsString(message))).append(")\">Invite friends</button>\n");
        }
        return Answer.html(Pages.page("Share", body.toString()));
    }

    /**
     * user_id, login_token, game_* fields, upload_type ("1" share with {"content_url"}, "2"
     * invite with {"fb_to":[ids]}), upload_data: records it.
     */
    static Answer uploadEvent(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        String type = call.get("upload_type");
        JsonObject data;
        try {
            data = JsonParser.parseString(call.get("upload_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "bad upload_data");
        }
        boolean valid = (type.equals(TYPE_SHARE) && data.has("content_url"))
                || (type.equals(TYPE_INVITE) && data.has("fb_to") && data.get("fb_to").isJsonArray());
        if (!valid) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "bad upload_type or upload_data");
        }
        Store.Upload upload = new Store.Upload();
        upload.userId = account.userId;
        upload.gameUserId = call.get("game_user_id");
        upload.serverId = call.get("game_server_id");
        upload.type = type;
        upload.data = call.get("upload_data");
        Store.uploads.add(upload);
        int[] counts = counts(upload.userId, upload.gameUserId, upload.serverId);
        JsonObject answer = new JsonObject();
        answer.addProperty("upload_type", type);
        answer.addProperty("shares", counts[0]);
        answer.addProperty("invites", counts[1]);
        return Answer.ok(answer);
    }

    /** The page a share links to when the game gives no link of its own. */
    static Answer sharePage(Call call) {
        return Answer.html(Pages.page("Play with " + call.get("game_user_name"),
                "<p>" + Pages.esc(call.get("game_user_name")) + " plays on " + Pages.esc(call.get("game_server_name")) + ".</p>"));
    }

    /** {shares, invited friends} of the game user on that game server. */
    private static int[] counts(String userId, String gameUserId, String serverId) {
        int[] counts = new int[2];
        for (Store.Upload upload : Store.uploads) {
            if (!upload.userId.equals(userId) || !upload.gameUserId.equals(gameUserId) || !upload.serverId.equals(serverId)) {
                continue;
            }
            if (upload.type.equals(TYPE_SHARE)) {
                counts[0]++;
            } else {
                JsonElement to = JsonParser.parseString(upload.data).getAsJsonObject().get("fb_to");
                counts[1] += to.getAsJsonArray().size();
            }
        }
        return counts;
    }

    /** A JavaScript string literal of the text. */
    private static String jsString(String text) {
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'";
    }
}
