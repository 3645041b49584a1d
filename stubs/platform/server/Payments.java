/*
 * Part of the platform server stand-in (see PlatformServer): orders (/api/pay/*), Google Play
 * purchase verification (/api/googlebill/*) and the web payment pages (/mobile/pay/*), with the
 * parameters and answer keys of the client's CreateOrderRequest, CheckOrderRequest,
 * UpdateGoogleOrderRequest, SelectPayRequest and WebviewRequest. The pages stand for the web
 * cashier: links lead from the products page to an order's pay select page, and from there to
 * /mobile/pay/pay, which pays the order and answers the page script that calls
 * js2java.payResult({"ret","msg","orderId","type"}).
 */
package platform.server;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class Payments {

    static final int GUEST_PAY_REFUSED = -124;
    /** The pay ways the pay select page offers. */
    private static final List<String> PAY_WAYS = Collections.singletonList("MyCard");
    /** The products page catalogue: id, name, amount, currency. */
    private static final String[][] CATALOGUE = {
            {"gold_60", "60 Gold", "0.99", "USD"},
            {"gold_330", "330 Gold", "4.99", "USD"},
    };

    private Payments() {
    }

    /** user_id, login_token, product and game fields, payment_type: makes an order. */
    static Answer createOrder(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        if (account.guest && "true".equals(PlatformServer.setting("refuse_guest_pay", "false"))) {
            return Answer.error(GUEST_PAY_REFUSED, "guests may not pay");
        }
        if (!call.has("product_id")) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "product_id is required");
        }
        String amount = call.get("amount").trim();
        String count = call.get("count").trim();
        try {
            if (Double.parseDouble(amount) < 0 || Integer.parseInt(count) < 1) {
                return Answer.error(UserCenter.PARAMETER_ERROR, "bad amount or count");
            }
        } catch (NumberFormatException e) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "bad amount or count");
        }
        Store.Order order = Store.newOrder();
        order.userId = account.userId;
        order.productId = call.get("product_id");
        order.productName = call.get("product_name");
        order.productDescription = call.get("product_description");
        order.currency = call.get("currency");
        order.amount = amount;
        order.count = count;
        order.paymentType = call.get("payment_type");

        JsonObject extra = new JsonObject();
        extra.addProperty("paysum", order.paySum());
        // the server leaves the pay way to the client's choice from ggtype
        extra.addProperty("pay_way", order.payWay);
        extra.addProperty("create_at", String.valueOf(order.createAt));
        extra.addProperty("update_at", String.valueOf(order.updateAt));
        extra.addProperty("ggtype", Base64.getEncoder().encodeToString(
                Answer.toJson(payTypes()).getBytes(StandardCharsets.UTF_8)));
        JsonObject data = new JsonObject();
        data.addProperty("sevenga_order_id", order.orderId);
        data.add("extra_data", extra);
        return Answer.ok(data);
    }

    /** order_id, user_id, login_token: the order and its status. */
    static Answer checkOrder(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        Store.Order order = Store.orders.get(call.get("order_id"));
        if (order == null || !order.userId.equals(account.userId)) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "no such order");
        }
        JsonObject data = new JsonObject();
        data.addProperty("payment_type", order.payWay.isEmpty() ? order.paymentType : order.payWay);
        data.addProperty("pay_sum", order.paySum());
        data.addProperty("amount", order.amount);
        data.addProperty("product_id", order.productId);
        data.addProperty("product_name", order.productName);
        data.addProperty("product_description", order.productDescription);
        data.addProperty("currency", order.currency);
        data.addProperty("count", order.count);
        data.addProperty("status", order.status);
        data.addProperty("create_at", String.valueOf(order.createAt));
        data.addProperty("update_at", String.valueOf(order.updateAt));
        return Answer.ok(data);
    }

    /**
     * sevenga_order_id, status (3 = purchased), platform_orderid, platform_reciept,
     * platform_purchasetoken, ...: pays the order with the Google purchase.
     */
    static Answer updateGoogleOrder(Call call) {
        Store.Order order = Store.orders.get(call.get("sevenga_order_id"));
        if (order == null) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "no such order");
        }
        String platformOrderId = call.get("platform_orderid");
        if (order.status >= Store.ORDER_PAID && !order.platformOrderId.equals(platformOrderId)) {
            return Answer.error(UserCenter.ALREADY_EXISTS, "the order is paid by another purchase");
        }
        if (order.status < Store.ORDER_PAID) {
            order.status = Store.ORDER_PAID;
            order.payWay = "Google";
            order.platformOrderId = platformOrderId;
            order.updateAt = Store.now();
        }
        JsonObject data = new JsonObject();
        data.addProperty("sevenga_order_id", order.orderId);
        data.addProperty("status", order.status);
        return Answer.ok(data);
    }

    /** sevenga_order_id, user_id, ...: the pay select page of the order. */
    static Answer selectPage(Call call) {
        Store.Order order = Store.orders.get(call.get("sevenga_order_id"));
        if (order == null || !order.userId.equals(call.get("user_id"))) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "no such order");
        }
        return orderPage(call, order);
    }

    /**
     * WebviewRequest: user_id, login_token, game_* fields, action=requestProducts: the products
     * page, each product a link that buys it.
     */
    static Answer productsPage(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        if (!"requestProducts".equals(call.get("action"))) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "unknown action");
        }
        StringBuilder list = new StringBuilder();
        for (String[] product : CATALOGUE) {
            String link = call.baseUrl() + "/mobile/pay/buy?" + query(
                    "product_id", product[0], "user_id", account.userId, "login_token", call.get("login_token"));
            list.append("<li><a class=\"product\" href=\"").append(Pages.esc(link)).append("\">")
                    .append(Pages.esc(product[1])).append(" - ").append(Pages.esc(product[2])).append(' ')
                    .append(Pages.esc(product[3])).append("</a></li>\n");
        }
        return Answer.html(Pages.page("Products",
                "<p>" + Pages.esc(call.get("game_user_name")) + " @ " + Pages.esc(call.get("game_server_name")) + "</p>\n"
                        + "<ul>\n" + list + "</ul>\n"
                        + "<button onclick=\"js2java.closeDialog()\">Close</button>"));
    }

    /** A products page link: makes the order for that product and answers its pay select page. */
    static Answer buyPage(Call call) {
        Store.Account account = Store.byToken(call.get("user_id"), call.get("login_token"));
        if (account == null) {
            return Answer.error(UserCenter.BAD_TOKEN, "bad login token");
        }
        String[] product = null;
        for (String[] entry : CATALOGUE) {
            if (entry[0].equals(call.get("product_id"))) {
                product = entry;
            }
        }
        if (product == null) {
            return Answer.error(UserCenter.PARAMETER_ERROR, "no such product");
        }
        Store.Order order = Store.newOrder();
        order.userId = account.userId;
        order.productId = product[0];
        order.productName = product[1];
        order.productDescription = product[1];
        order.amount = String.format(Locale.US, "%.2f", Double.parseDouble(product[2]));
        order.currency = product[3];
        order.count = "1";
        order.paymentType = "web";
        return orderPage(call, order);
    }

    /**
     * A pay select page link: sevenga_order_id, pay_way. Pays the order and answers the page
     * whose script reports the result to the app.
     */
    static Answer payPage(Call call) {
        Store.Order order = Store.orders.get(call.get("sevenga_order_id"));
        JsonObject result = new JsonObject();
        if (order == null) {
            result.addProperty("ret", 1);
            result.addProperty("msg", "No such order");
            result.addProperty("orderId", call.get("sevenga_order_id"));
            result.addProperty("type", "");
        } else if (!PAY_WAYS.contains(call.get("pay_way"))) {
            result.addProperty("ret", 1);
            result.addProperty("msg", "Unknown pay way");
            result.addProperty("orderId", order.orderId);
            result.addProperty("type", order.productId);
        } else {
            if (order.status < Store.ORDER_PAID) {
                order.status = Store.ORDER_PAID;
                order.payWay = call.get("pay_way");
                order.updateAt = Store.now();
            }
            result.addProperty("ret", 0);
            result.addProperty("msg", "Payment succeeded");
            result.addProperty("orderId", order.orderId);
            result.addProperty("type", order.productId);
        }
        String json = Answer.toJson(result);
        return Answer.html(Pages.page("Pay result",
                "<p id=\"msg\">" + Pages.esc(result.get("msg").getAsString()) + "</p>\n"
                        + "<script>js2java.payResult('" + json.replace("\\", "\\\\").replace("'", "\\'") + "');</script>"));
    }

    private static Answer orderPage(Call call, Store.Order order) {
        StringBuilder body = new StringBuilder();
        body.append("<h3>Order ").append(Pages.esc(order.orderId)).append("</h3>\n");
        body.append("<p>").append(Pages.esc(order.productName)).append(" x ").append(Pages.esc(order.count))
                .append(": ").append(order.total()).append(' ').append(Pages.esc(order.currency)).append("</p>\n");
        if (order.status >= Store.ORDER_PAID) {
            body.append("<p>Paid by ").append(Pages.esc(order.payWay)).append("</p>\n");
        } else {
            body.append("<ul>\n");
            for (String payWay : PAY_WAYS) {
                String link = call.baseUrl() + "/mobile/pay/pay?" + query("sevenga_order_id", order.orderId, "pay_way", payWay);
                body.append("<li><a class=\"pay-way\" href=\"").append(Pages.esc(link)).append("\">")
                        .append(Pages.esc(payWay)).append("</a></li>\n");
            }
            body.append("</ul>\n");
        }
        body.append("<button onclick=\"js2java.closeDialog()\">Cancel</button>");
        return Answer.html(Pages.page("Pay", body.toString()));
    }

    /**
     * The gamePayInfo that ggtype carries, from the setting
     * "package=type,package/versionCode=type,package/versionCode/productId=type".
     */
    private static JsonObject payTypes() {
        JsonObject payInfo = new JsonObject();
        for (String entry : PlatformServer.setting("paytypes", "com.zenvitec.tianci_hw=1").split(",")) {
            int eq = entry.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String[] keys = entry.substring(0, eq).trim().split("/", 3);
            String type = entry.substring(eq + 1).trim();
            JsonObject pkg = child(payInfo, keys[0]);
            if (keys.length == 1) {
                pkg.addProperty("bundleId_paytype", type);
                continue;
            }
            JsonObject version = child(pkg, keys[1]);
            if (keys.length == 2) {
                version.addProperty("version_paytype", type);
            } else {
                child(version, keys[2]).addProperty("product_paytype", type);
            }
        }
        // a level without its own type takes the one above it (Google, 1, at the top)
        for (String pkgName : payInfo.keySet()) {
            JsonObject pkg = payInfo.getAsJsonObject(pkgName);
            if (!pkg.has("bundleId_paytype")) {
                pkg.addProperty("bundleId_paytype", "1");
            }
            for (String key : pkg.keySet()) {
                if (pkg.get(key).isJsonObject() && !pkg.getAsJsonObject(key).has("version_paytype")) {
                    pkg.getAsJsonObject(key).add("version_paytype", pkg.get("bundleId_paytype"));
                }
            }
        }
        JsonObject root = new JsonObject();
        root.add("gamePayInfo", payInfo);
        return root;
    }

    private static JsonObject child(JsonObject parent, String name) {
        if (!parent.has(name)) {
            parent.add(name, new JsonObject());
        }
        return parent.getAsJsonObject(name);
    }

    static String query(String... namesAndValues) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return query.toString();
    }
}
