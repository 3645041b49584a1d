/*
 * Part of the platform server stand-in (see PlatformServer): the pages the app opens in a web
 * view or browser with parameters packed by NetworkUtil.encodeParams ("a"): the user center
 * profile (OriginalUserCenterWebActivity, whose js2java.closeDialog() and switchAccount() it
 * calls) and the help and privacy pages (LoginStage, RegisterStage); and the page frame and
 * HTML escaping the other pages use.
 */
package platform.server;

final class Pages {

    private Pages() {
    }

    /** user_id, login_token, app and package fields: the account's profile page. */
    static Answer profile(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.html(page("User center", "<p id=\"error\">Please log in again.</p>\n"
                    + "<button onclick=\"js2java.closeDialog()\">Close</button>"));
        }
        StringBuilder body = new StringBuilder();
        body.append("<p id=\"user\">").append(esc(account.displayName)).append(" (").append(esc(account.userId)).append(")</p>\n");
        body.append("<p id=\"email\">E-mail: ").append(account.email.isEmpty() ? "not bound" : esc(account.email)).append("</p>\n");
        body.append("<p id=\"links\">Linked: ").append(account.links.isEmpty() ? "none" : esc(String.join(", ", account.links.keySet()))).append("</p>\n");
        if (account.guest) {
            body.append("<p id=\"guest\">Guest account</p>\n");
        }
        body.append("<button onclick=\"js2java.switchAccount()\">Switch account</button>\n");
        body.append("<button onclick=\"js2java.closeDialog()\">Close</button>");
        return Answer.html(page("User center", body.toString()));
    }

    /** app_id, lang, channel_id, udid: the help page. */
    static Answer help(Call call) {
        return Answer.html(page("Help", "<p>Forgot your password? Contact support for app "
                + esc(call.get("app_id")) + " (" + esc(call.get("lang")) + ") with your device id " + esc(call.get("udid")) + ".</p>"));
    }

    /** app_id, lang, channel_id, udid: the privacy policy page. */
    static Answer policy(Call call) {
        return Answer.html(page("Privacy policy", "<p>Privacy policy of app " + esc(call.get("app_id"))
                + ", channel " + esc(call.get("channel_id")) + " (" + esc(call.get("lang")) + ").</p>"));
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
                + body + "\n</body></html>\n";
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
