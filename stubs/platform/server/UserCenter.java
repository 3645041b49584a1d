/*
 * Part of the platform server stand-in (see PlatformServer): the user center (/api/usercenter/*),
 * third-party logins and links (/api/tpuser/*) and the version check (/api/server/*), with the
 * parameters and answer keys of the client's LoginRequest, RegisterRequest, GuestLoginRequest,
 * BindEmailRequest, LogoutRequest, UserInfoRequest, FacebookLoginRequest, GoogleLoginRequest,
 * BindFacebookRequest and CheckVersionRequest.
 */
package platform.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaltalor.utils.Md5Utils;

final class UserCenter {

    static final int PARAMETER_ERROR = -5;
    static final int BAD_TOKEN = -16;
    static final int PASSWORD_FORMAT = -101;
    static final int NO_ACCOUNT = -103;
    static final int WRONG_PASSWORD = -104;
    static final int USER_EXISTS = -107;
    static final int EMAIL_FORMAT = -116;
    static final int EMAIL_BOUND = -117;
    static final int ALREADY_EXISTS = -210;

    private UserCenter() {
    }

    /** username (e-mail), password (MD5 hex). */
    static Answer login(Call call) {
        String username = call.get("username").trim();
        String password = call.get("password");
        if (username.isEmpty() || password.isEmpty()) {
            return Answer.error(PARAMETER_ERROR, "username and password are required");
        }
        Store.Account account = Store.findByEmail(username);
        if (account == null) {
            return Answer.error(NO_ACCOUNT, "account does not exist");
        }
        if (!account.passwordMd5.equalsIgnoreCase(password)) {
            return Answer.error(WRONG_PASSWORD, "wrong password");
        }
        return Answer.ok(Store.login(account));
    }

    /** email, password (plain). */
    static Answer registerEmail(Call call) {
        String email = call.get("email").trim();
        String password = call.get("password");
        if (!Store.EMAIL.matcher(email).matches()) {
            return Answer.error(EMAIL_FORMAT, "bad e-mail address");
        }
        if (!Store.PASSWORD.matcher(password).matches()) {
            return Answer.error(PASSWORD_FORMAT, "bad password format");
        }
        if (Store.findByEmail(email) != null) {
            return Answer.error(USER_EXISTS, "user exists");
        }
        Store.Account account = Store.newAccount();
        account.email = email;
        account.displayName = email;
        account.passwordMd5 = Md5Utils.md5(password);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("email", account.email);
        data.addProperty("display_name", account.displayName);
        data.addProperty("create_at", account.createAt);
        return Answer.ok(data);
    }

    /** udid (sent with every request): a device seen before gets its guest back, else a new guest. */
    static Answer registerGuest(Call call) {
        String udid = call.get("udid");
        Store.Account account = udid.isEmpty() ? null : Store.guestsByUdid.get(udid);
        boolean isNew = account == null;
        if (isNew) {
            account = Store.newAccount();
            account.guest = true;
            account.displayName = "Guest" + account.userId;
            account.udid = udid;
            if (!udid.isEmpty()) {
                Store.guestsByUdid.put(udid, account);
            }
        }
        JsonObject data = Store.login(account);
        // 2 marks a new user for the client
        data.addProperty("is_new_user", isNew ? 2 : 1);
        return Answer.ok(data);
    }

    /** user_id, login_token, email, password (plain). */
    static Answer guestBindEmail(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(BAD_TOKEN, "bad login token");
        }
        String email = call.get("email").trim();
        String password = call.get("password");
        if (!Store.EMAIL.matcher(email).matches()) {
            return Answer.error(EMAIL_FORMAT, "bad e-mail address");
        }
        if (!account.email.isEmpty()) {
            return Answer.error(EMAIL_BOUND, "this account already has an e-mail");
        }
        if (Store.findByEmail(email) != null) {
            return Answer.error(EMAIL_BOUND, "e-mail already bound");
        }
        if (!Store.PASSWORD.matcher(password).matches()) {
            return Answer.error(PASSWORD_FORMAT, "bad password format");
        }
        account.email = email;
        account.passwordMd5 = Md5Utils.md5(password);
        // a guest that binds an e-mail is a guest no more
        account.guest = false;
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("email", account.email);
        return Answer.ok(data);
    }

    /** user_id, login_token: the token ends. */
    static Answer logout(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(BAD_TOKEN, "bad login token");
        }
        Store.tokens.remove(call.get("login_token"));
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        return Answer.ok(data);
    }

    /** user_id, login_token. device_id is the device a guest was made on, for guests only (the client tells guests by it). */
    static Answer getUserInfo(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(BAD_TOKEN, "bad login token");
        }
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("username", account.displayName);
        data.addProperty("email", account.email);
        data.addProperty("mobile", "");
        data.addProperty("device_id", account.guest ? account.udid : "");
        data.addProperty("social_provider", String.join(",", account.links.keySet()));
        data.addProperty("create_at", String.valueOf(account.createAt));
        return Answer.ok(data);
    }

    /**
     * tp_name, access_token, extra_data {"tp_uid"}: logs in the account linked to that
     * third-party user, making one on first sight.
     */
    static Answer thirdPartyLogin(Call call, String provider) {
        if (!provider.equalsIgnoreCase(call.get("tp_name"))) {
            return Answer.error(PARAMETER_ERROR, "tp_name must be " + provider);
        }
        String tpUid = tpUid(call);
        if (tpUid.isEmpty() || !call.has("access_token")) {
            return Answer.error(PARAMETER_ERROR, "access_token and extra_data.tp_uid are required");
        }
        String key = provider + ":" + tpUid;
        Store.Account account = Store.accounts.get(Store.links.get(key));
        boolean isNew = account == null;
        if (isNew) {
            account = Store.newAccount();
            account.displayName = provider + "_" + tpUid;
            account.links.put(provider, tpUid);
            Store.links.put(key, account.userId);
        }
        JsonObject data = Store.login(account);
        data.addProperty("is_new_user", isNew ? 2 : 1);
        JsonObject extra = new JsonObject();
        extra.addProperty("tp_name", provider);
        extra.addProperty("tp_uid", tpUid);
        data.add("extra_data", extra);
        return Answer.ok(data);
    }

    /** user_id, login_token, access_token, extra_data {"tp_uid"}: links Facebook to the account. */
    static Answer bindFacebook(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(BAD_TOKEN, "bad login token");
        }
        String tpUid = tpUid(call);
        if (tpUid.isEmpty() || !call.has("access_token")) {
            return Answer.error(PARAMETER_ERROR, "access_token and extra_data.tp_uid are required");
        }
        String key = "facebook:" + tpUid;
        String owner = Store.links.get(key);
        if (owner != null && !owner.equals(account.userId)) {
            return Answer.error(ALREADY_EXISTS, "this Facebook user is linked to another account");
        }
        String linked = account.links.get("facebook");
        if (linked != null && !linked.equals(tpUid)) {
            return Answer.error(ALREADY_EXISTS, "this account is linked to another Facebook user");
        }
        account.links.put("facebook", tpUid);
        Store.links.put(key, account.userId);
        // a guest that binds Facebook is a guest no more
        account.guest = false;
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("tp_name", "facebook");
        data.addProperty("tp_uid", tpUid);
        return Answer.ok(data);
    }

    /**
     * package_name, version_name, version_code: answers close_fb_user_register 0,
     * facebook_page_url and guest_bind_email when they are set, and update_version when the
     * setting names a higher version_code than the client's.
     */
    static Answer checkUpdateVersion(Call call) {
        int clientVersion;
        try {
            clientVersion = Integer.parseInt(call.get("version_code").trim());
        } catch (NumberFormatException e) {
            return Answer.error(PARAMETER_ERROR, "bad version_code");
        }
        JsonObject data = new JsonObject();
        data.addProperty("package_name", call.get("package_name"));
        data.addProperty("version_name", call.get("version_name"));
        data.addProperty("version_code", clientVersion);
        // this server keeps Facebook registration open
        data.addProperty("close_fb_user_register", 0);
        String facebookPageUrl = PlatformServer.setting("facebook_page_url", null);
        if (facebookPageUrl != null) {
            data.addProperty("facebook_page_url", facebookPageUrl);
        }
        String guestBindEmail = PlatformServer.setting("guest_bind_email", null);
        if (guestBindEmail != null) {
            data.addProperty("guest_bind_email", Integer.parseInt(guestBindEmail.trim()));
        }
        String update = PlatformServer.setting("update_version", null);
        if (update != null) {
            JsonObject updateVersion = JsonParser.parseString(update).getAsJsonObject();
            JsonElement latest = updateVersion.get("version_code");
            if (latest != null && clientVersion < latest.getAsInt()) {
                data.add("update_version", updateVersion);
            }
        }
        return Answer.ok(data);
    }

    private static String tpUid(Call call) {
        if (!call.has("extra_data")) {
            return "";
        }
        try {
            JsonElement uid = JsonParser.parseString(call.get("extra_data")).getAsJsonObject().get("tp_uid");
            return uid == null || uid.isJsonNull() ? "" : uid.getAsString().trim();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
