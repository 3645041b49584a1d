/*
 * Part of the platform server stand-in (see PlatformServer): one HTTP answer. The shapes follow
 * what the client (NetworkClientURLConnectionImpl) reads: {"ret":0,"data":{...}} for success,
 * {"ret":code,"msg":text} for errors, raw HTML pages, and the message server's
 * {"code":0,"data":...} (both of the latter reach the request classes as ret 6 with the text).
 */
package platform.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Answer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String contentType;
    final byte[] body;

    Answer(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Answer ok(JsonObject data) {
        JsonObject body = new JsonObject();
        body.addProperty("ret", 0);
        body.add("data", data);
        return json(body);
    }

    static Answer error(int ret, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("ret", ret);
        body.addProperty("msg", msg);
        return json(body);
    }

    /** Message server shape: {"code":code,"data":data} or {"code":code,"msg":msg}. */
    static Answer message(int code, JsonElement data, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        if (data != null) {
            body.add("data", data);
        }
        if (msg != null) {
            body.addProperty("msg", msg);
        }
        return json(body);
    }

    static Answer json(JsonElement body) {
        return new Answer(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Answer html(String page) {
        return new Answer(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Answer notFound() {
        return new Answer(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static String toJson(JsonElement element) {
        return GSON.toJson(element);
    }
}
