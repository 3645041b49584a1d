/*
 * Part of the platform server stand-in (see PlatformServer): the server's state, in memory for
 * the life of the JVM. Accounts (e-mail accounts with MD5 passwords, guests, third-party links),
 * login tokens, orders and their status, share uploads and notice reports. Every access holds
 * LOCK (PlatformServer runs each endpoint under it).
 */
package platform.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class Store {

    static final Object LOCK = new Object();

    /** The client's e-mail format (InputValidator.validateEmail). */
    static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9]+([._-][A-Za-z0-9]+)*@([0-9a-zA-Z]+\\.[a-zA-Z]{2,14}(\\.[a-zA-Z]{2})?)$");
    /** The client's password format (InputValidator.validatePassword). */
    static final Pattern PASSWORD = Pattern.compile("^[0-9A-Za-z]{6,32}$");

    /** 0 = created, 100 and above = paid (the clients treat status >= 100 as finished). */
    static final int ORDER_CREATED = 0;
    static final int ORDER_PAID = 100;

    static final class Account {
        String userId;
        String email = "";
        String displayName;
        String passwordMd5 = "";
        boolean guest;
        /** the device a guest was made on */
        String udid = "";
        long createAt;
        long lastLoginAt;
        long loginAt;
        /** provider (e.g. "facebook") -> that provider's user id */
        final Map<String, String> links = new LinkedHashMap<>();
    }

    static final class Order {
        String orderId;
        String userId;
        String productId;
        String productName;
        String productDescription;
        String currency;
        String amount;
        String count;
        String paymentType;
        String payWay = "";
        String platformOrderId = "";
        int status = ORDER_CREATED;
        long createAt;
        long updateAt;

        double total() {
            return Math.round(Double.parseDouble(amount) * Integer.parseInt(count) * 100) / 100.0;
        }

        /** The pay sum: what the user had paid before this order, over the user's earlier paid orders. */
        double paySum() {
            double sum = 0;
            for (Order other : orders.values()) {
                if (other == this) {
                    break;
                }
                if (other.userId.equals(userId) && other.status >= ORDER_PAID) {
                    sum += other.total();
                }
            }
            return Math.round(sum * 100) / 100.0;
        }
    }

    static final class Upload {
        String userId;
        String gameUserId;
        String serverId;
        String type;
        String data;
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static int nextUserId = 100001;
    private static int nextOrderId = 1;

    static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** login token -> user id */
    static final Map<String, String> tokens = new HashMap<>();
    /** "provider:uid" -> user id */
    static final Map<String, String> links = new HashMap<>();
    /** udid -> the guest made on that device */
    static final Map<String, Account> guestsByUdid = new HashMap<>();
    static final Map<String, Order> orders = new LinkedHashMap<>();
    static final List<Upload> uploads = new ArrayList<>();
    /** "eventId" and "eventId:userId" -> number of reports */
    static final Map<String, Integer> eventReports = new HashMap<>();

    private Store() {
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static Account newAccount() {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.createAt = now();
        accounts.put(account.userId, account);
        return account;
    }

    /** The account by e-mail (any case), or null. */
    static Account findByEmail(String email) {
        for (Account account : accounts.values()) {
            if (!account.email.isEmpty() && account.email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    /** The account that login_token was issued to, if it is userId's; else null. */
    static Account byToken(String userId, String token) {
        String owner = tokens.get(token);
        if (owner == null || !owner.equals(userId)) {
            return null;
        }
        return accounts.get(owner);
    }

    /** Logs the account in: moves the login times, issues a token, and answers the login data. */
    static JsonObject login(Account account) {
        account.lastLoginAt = account.loginAt == 0 ? account.createAt : account.loginAt;
        account.loginAt = now();
        String token = newToken();
        tokens.put(token, account.userId);
        JsonObject data = new JsonObject();
        data.addProperty("user_id", account.userId);
        data.addProperty("display_name", account.displayName);
        data.addProperty("login_token", token);
        data.addProperty("create_at", account.createAt);
        data.addProperty("last_login_at", account.lastLoginAt);
        data.addProperty("login_at", account.loginAt);
        return data;
    }

    static Order newOrder() {
        Order order = new Order();
        order.orderId = String.format("%d%06d", now(), nextOrderId++);
        order.createAt = now();
        order.updateAt = order.createAt;
        orders.put(order.orderId, order);
        return order;
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
