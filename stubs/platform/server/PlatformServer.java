/*
 * Stand-in for the game platform's servers, which can't be had: the service server
 * (https://service.<host>, also https://dev.<host> and the user-center host), the message server
 * (http://message.<host>) and the hot-update file host. Plain Java (com.sun.net.httpserver, Gson);
 * state in memory (Store); every answer computed from the request.
 *
 * Start it with PlatformServer.start(): once per JVM (guarded by the system property
 * "platform.stub.server.started", since each Robolectric sandbox has its own statics). <host> is
 * the app's setting AppConfig.host. It binds the addresses that service.<host> and message.<host>
 * resolve to (127.0.0.1 through the hosts file given as -Djdk.net.hosts.file) on 443 (TLS, key
 * from the keystore that the JVM also trusts: -Djavax.net.ssl.trustStore, its password and type)
 * and 80 (plain).
 *
 * Settings (system properties, read on every request so tests can change them):
 *   platform.stub.refuse                 "true": every connection is closed unanswered; or a comma list of host names
 *   platform.stub.hotupdate.dir          folder whose files are served under /hotupdate/<name>
 *   platform.stub.update_version         JSON object with "version_code": handed out by check_update_version as
 *                                        update_version to clients whose version_code is lower
 *   platform.stub.facebook_page_url      the Facebook page answered by check_update_version when set
 *   platform.stub.guest_bind_email       answered by check_update_version when set (1: guests are asked to bind an e-mail)
 *   platform.stub.paytypes               pay types handed out in create_order's ggtype:
 *                                        "package=type,package/versionCode=type,package/versionCode/productId=type"
 *   platform.stub.refuse_guest_pay       "true": create_order refuses guests (-124)
 *   platform.stub.notices                JSON array of notices handed out by the message server (type 10)
 */
package platform.server;

import com.jaltalor.engine.controller.AppConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {

    public static final String STARTED_PROPERTY = "platform.stub.server.started";
    private static final String SETTING_PREFIX = "platform.stub.";

    /** Answers one request; runs under Store.LOCK. */
    interface Endpoint {
        Answer serve(Call call) throws Exception;
    }

    private static final Map<String, Endpoint> SERVICE_ROUTES = new HashMap<>();
    private static final Map<String, Endpoint> MESSAGE_ROUTES = new HashMap<>();

    static {
        SERVICE_ROUTES.put("/api/usercenter/login", UserCenter::login);
        SERVICE_ROUTES.put("/api/usercenter/register_email", UserCenter::registerEmail);
        SERVICE_ROUTES.put("/api/usercenter/register_guest", UserCenter::registerGuest);
        SERVICE_ROUTES.put("/api/usercenter/guest_bind_email", UserCenter::guestBindEmail);
        SERVICE_ROUTES.put("/api/usercenter/logout", UserCenter::logout);
        SERVICE_ROUTES.put("/api/usercenter/get_user_info", UserCenter::getUserInfo);
        SERVICE_ROUTES.put("/api/usercenter/profile", Pages::profile);
        SERVICE_ROUTES.put("/api/tpuser/Facebooklogin", call -> UserCenter.thirdPartyLogin(call, "facebook"));
        SERVICE_ROUTES.put("/api/tpuser/googlelogin", call -> UserCenter.thirdPartyLogin(call, "google"));
        SERVICE_ROUTES.put("/api/tpuser/bindfacebook", UserCenter::bindFacebook);
        SERVICE_ROUTES.put("/api/server/check_update_version", UserCenter::checkUpdateVersion);
        SERVICE_ROUTES.put("/api/pay/create_order", Payments::createOrder);
        SERVICE_ROUTES.put("/api/pay/check_order", Payments::checkOrder);
        SERVICE_ROUTES.put("/api/googlebill/update_google_order", Payments::updateGoogleOrder);
        SERVICE_ROUTES.put("/mobile/pay/select", Payments::selectPage);
        SERVICE_ROUTES.put("/mobile/pay/products", Payments::productsPage);
        SERVICE_ROUTES.put("/mobile/pay/buy", Payments::buyPage);
        SERVICE_ROUTES.put("/mobile/pay/pay", Payments::payPage);
        SERVICE_ROUTES.put("/api/fbshare/get_share_list", Share::shareListPage);
        SERVICE_ROUTES.put("/api/fbshare/upload_event", Share::uploadEvent);
        SERVICE_ROUTES.put("/api/fbshare/share_page", Share::sharePage);
        SERVICE_ROUTES.put("/privacy/gave_help", Pages::help);
        SERVICE_ROUTES.put("/privacy/gave_policy", Pages::policy);
        MESSAGE_ROUTES.put("/message/api/get-event", Messages::getEvent);
        MESSAGE_ROUTES.put("/message/api/report-event", Messages::reportEvent);
    }

    private PlatformServer() {
    }

    /**
     * Starts both listeners unless this JVM already runs them. Throws IllegalStateException when
     * they cannot be started (no hosts file, no keystore, ports taken).
     */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) {
                return;
            }
            final Exception[] failure = new Exception[1];
            // The servers' own threads inherit the daemon flag of the thread that starts them, so
            // a running server never keeps the JVM alive.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        startListeners();
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            }, "platform-server-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while starting the platform server", e);
            }
            if (failure[0] != null) {
                throw new IllegalStateException("platform server stand-in cannot start: " + failure[0], failure[0]);
            }
            System.setProperty(STARTED_PROPERTY, "true");
        }
    }

    private static void startListeners() throws Exception {
        String host = AppConfig.host;
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "platform-server");
            thread.setDaemon(true);
            return thread;
        });

        InetAddress serviceAddress = InetAddress.getByName("service." + host);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(serviceAddress, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
        https.createContext("/", exchange -> handle(exchange, true));
        https.setExecutor(executor);

        InetAddress messageAddress = InetAddress.getByName("message." + host);
        HttpServer http = HttpServer.create(new InetSocketAddress(messageAddress, 80), 0);
        http.createContext("/", exchange -> handle(exchange, false));
        http.setExecutor(executor);

        https.start();
        http.start();
    }

    private static SSLContext serverSslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("no keystore: set -Djavax.net.ssl.trustStore");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange, boolean secure) throws IOException {
        try {
            Call call = new Call(exchange, secure);
            if (refused(call.host)) {
                // closing before any header is sent drops the connection unanswered
                return;
            }
            Answer answer;
            try {
                call.readParams();
                answer = route(call);
            } catch (Call.BadParams e) {
                answer = Answer.error(e.code, e.getMessage());
            } catch (Exception e) {
                answer = Answer.error(-10, "server error: " + e);
            }
            call.send(answer);
        } finally {
            exchange.close();
        }
    }

    private static Answer route(Call call) throws Exception {
        if (call.secure && call.path.startsWith("/hotupdate/")) {
            return hotUpdateFile(call.path.substring("/hotupdate/".length()));
        }
        Endpoint endpoint = (call.secure ? SERVICE_ROUTES : MESSAGE_ROUTES).get(call.path);
        if (endpoint == null) {
            return Answer.notFound();
        }
        synchronized (Store.LOCK) {
            return endpoint.serve(call);
        }
    }

    /** A file of the hot-update folder, whole. */
    private static Answer hotUpdateFile(String name) throws IOException {
        String dir = setting("hotupdate.dir", null);
        if (dir == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return Answer.notFound();
        }
        File file = new File(dir, name);
        if (!file.isFile()) {
            return Answer.notFound();
        }
        String type = name.endsWith(".json") ? "application/json; charset=utf-8" : "application/octet-stream";
        return new Answer(200, type, Files.readAllBytes(file.toPath()));
    }

    private static boolean refused(String host) {
        String refuse = setting("refuse", "");
        if (refuse.equals("true")) {
            return true;
        }
        for (String name : refuse.split(",")) {
            if (!name.trim().isEmpty() && name.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    static String setting(String name, String defaultValue) {
        return System.getProperty(SETTING_PREFIX + name, defaultValue);
    }
}
