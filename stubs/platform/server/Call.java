/*
 * Part of the platform server stand-in (see PlatformServer): one HTTP request, its parameters
 * decoded the way the client sends them (form/query pairs, URLEncoder-encoded values; an "a"
 * value packed by NetworkUtil.encodeParams is unpacked with the same EncryptUtil stand-in).
 */
package platform.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.utils.EncryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class Call {

    /** Parameters that cannot be read; answered with ret = code. */
    static final class BadParams extends Exception {
        final int code;

        BadParams(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final HttpExchange exchange;
    final boolean secure;
    final String path;
    final String host;
    final Map<String, String> params = new LinkedHashMap<>();

    Call(HttpExchange exchange, boolean secure) {
        this.exchange = exchange;
        this.secure = secure;
        this.path = exchange.getRequestURI().getPath();
        String hostHeader = exchange.getRequestHeaders().getFirst("Host");
        if (hostHeader == null) {
            hostHeader = "";
        }
        int colon = hostHeader.indexOf(':');
        this.host = colon < 0 ? hostHeader : hostHeader.substring(0, colon);
    }

    void readParams() throws IOException, BadParams {
        parsePairs(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            parsePairs(new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        String packed = params.remove("a");
        if (packed != null && !packed.isEmpty()) {
            params.putAll(unpack(packed));
        }
    }

    private void parsePairs(String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reverse of NetworkUtil.encodeParams: Base64 (with line breaks) of AES({"sign","data"}),
     * data being the URL-encoded JSON of the parameters and sign MD5(data + sign key).
     */
    private static Map<String, String> unpack(String packed) throws BadParams {
        JsonObject signed;
        try {
            byte[] encrypted = Base64.getMimeDecoder().decode(packed);
            signed = JsonParser.parseString(EncryptUtil.decryptAES(encrypted)).getAsJsonObject();
        } catch (Exception e) {
            throw new BadParams(-5, "cannot decrypt parameters");
        }
        if (!signed.has("sign") || !signed.has("data")) {
            throw new BadParams(-5, "sign or data missing");
        }
        String data = signed.get("data").getAsString();
        Map<String, String> values = new LinkedHashMap<>();
        try {
            JsonObject json = JsonParser.parseString(URLDecoder.decode(data, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                values.put(entry.getKey(), entry.getValue().isJsonNull() ? "" : entry.getValue().getAsString());
            }
        } catch (Exception e) {
            throw new BadParams(-5, "bad parameter data");
        }
        return values;
    }

    /** The value, or "" when absent. */
    String get(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }

    boolean has(String name) {
        return !get(name).trim().isEmpty();
    }

    /** Scheme and host this request came in on, e.g. https://service.platform.example */
    String baseUrl() {
        return (secure ? "https://" : "http://") + host;
    }

    void send(Answer answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        if (answer.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer.body);
            }
        }
    }
}
