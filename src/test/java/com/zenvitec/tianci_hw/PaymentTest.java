/*
 * Drives payments end to end: each test starts the game and a guest login through GameHost, calls
 * MainActivity.doPay with a JSON request, then watches shared observation channels:
 * AppsFlyerLib.trackedEvents for tracker events, ShadowLog entries under the MainActivity and
 * tracker tags for what the game heard, and Robolectric shadows of started activities, WebViews
 * and dialogs. The platform.stub.* system properties and BillingClient.testPurchaseSucceeds steer
 * the server and billing answers. clear() empties the channels before each test and reset()
 * restores the switches after it, so settings don't leak between tests. Helpers at the end parse
 * event strings, follow pay-page links over HTTP and build saved orders for the tracker threshold
 * rules.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.appsflyer.AppsFlyerLib;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.Order;
import com.jaltalor.entity.OrderRepository;
import com.jaltalor.entity.User;
import com.jaltalor.manager.TrackManager;
import com.jaltalor.network.LogoutRequest;
import com.jaltalor.ui.pay.PayActivity;
import com.jaltalor.ui.pay.WebPaymentActivity;
import com.jaltalor.utils.PreferencesUtil;
import com.jaltalor.utils.TR;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Payments as the game asks for them through MainActivity.doPay, with the platform server and the
 * billing stand-ins answering. The game's PaymentHandler in MainActivity only logs, so its results
 * are read from the log.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    private static final String PKG = "com.zenvitec.tianci_hw";
    private static final String SERVER = "https://service.platform.example";
    /**
     * Every platform.stub switch a test may set; reset() clears each one, so a new switch must be
     * listed here or it leaks into later tests.
     */
    private static final String[] SETTINGS = {"paytypes", "refuse_guest_pay", "refuse"};

    @Before
    public void clear() {
        // The message list is static and outlives a test; clearing it keeps message counts local
        // to this test.
        UnityPlayer.sentMessages.clear();
        clearObservations();
    }

    @After
    public void reset() {
        // Tests that set this flag rely on it going back to false, the default the cancel tests
        // expect.
        BillingClient.testPurchaseSucceeds = false;
        for (String setting : SETTINGS) {
            System.clearProperty("platform.stub." + setting);
        }
    }

    @Test
    public void payCreatesOneOrderAtATimeAndGoogleCancelReachesTheGame() {
        MainActivity main = loggedIn();
        // The second call comes while the first order is still open, so it must be turned away
        // with the busy toast; the single checkout event below confirms only one order exists.
        main.doPay(payJson("gold_60"));
        main.doPay(payJson("gold_60"));
        GameHost.await("busy toast", () -> ShadowToast.showedToast("Payment Processing, Try Later"));

        // With the billing flag off, the Google flow ends as a user cancel.
        awaitGame("User Cancel Payment.");
        // CREATE_ORDER tracked: the tracker reads the order saved under its id
        List<String> created = events(AppsFlyerLib.trackedEvents, "af_initiated_checkout");
        assertEquals(1, created.size());
        String order = created.get(0);
        // These values come from payJson (product, 0.99 USD, role 7, server S1); Google is the pay
        // way because no paytypes property is set.
        for (String field : new String[] {"af_content_id=gold_60", "af_price=0.99", "af_currency=USD", "ga_pay_way=Google",
                "ga_game_user_id=7", "ga_game_server_name=S1"}) {
            assertTrue(field + " in " + order, order.contains(field));
        }
        String orderId = orderIdOf(order);
        String failed = events(AppsFlyerLib.trackedEvents, "ga_purchase_failed").get(0);
        // ga_reason=2 marks the cancel; the refusal in the next test carries ga_reason=1.
        assertTrue(failed, failed.contains("af_order_id=" + orderId) && failed.contains("ga_reason=2"));
    }

    @Test
    public void createOrderErrorsReachTheirHandlers() {
        MainActivity main = loggedIn();
        // the session ends on the server (-16): the token handler, nothing tracked
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        boolean[] ended = {false};
        // Ends the session on the server alone, so the app still holds the now-invalid token when
        // it creates the next order.
        new LogoutRequest(user.getUserId(), user.getToken()) {
            @Override
            protected void onLogoutSuccess() {
                ended[0] = true;
            }

            @Override
            protected void onLogoutFailure(int errorCode, String errorMsg) {
            }
        }.execute();
        // Runs the main looper until the success callback flips the flag.
        GameHost.await("server session ended", () -> ended[0]);
        main.doPay(payJson("gold_60"));
        awaitGame("The token of user is unavailable.");
        // This error goes only to the token handler, so no failure event is tracked.
        assertFalse(trackerGot("CREATE_ORDER_FAILED"));

        // any other refusal (-124 for guests): CREATE_ORDER_FAILED and a failure; not busy after it
        GameHost.loginAsGuest(main);
        clearObservations();
        System.setProperty("platform.stub.refuse_guest_pay", "true");
        main.doPay(payJson("gold_60"));
        awaitGame("Payment Failed.");
        assertTrue(events(AppsFlyerLib.trackedEvents, "ga_purchase_failed").get(0).contains("ga_reason=1"));
        // A second pay after the refusal must not be refused as busy: it gives a second failure,
        // and the count of 2 shows the busy state was released.
        main.doPay(payJson("gold_60"));
        awaitGame("Payment Failed.", 2);
    }

    @Test
    public void payTypeComesFromTheProductThenTheVersionThenTheBundleElseGoogle() {
        MainActivity main = loggedIn();
        // Each entry is package, package/version or package/version/product mapped to a number; 2
        // yields MyCard. Here the product entry 2 beats the version and bundle entries 1.
        System.setProperty("platform.stub.paytypes", PKG + "=1," + PKG + "/1=1," + PKG + "/1/gold_330=2");
        assertEquals("product entry", "MyCard", payWayOf(main, "gold_330"));
        // No product entry, so the version entry 2 wins over the bundle's 1.
        System.setProperty("platform.stub.paytypes", PKG + "=1," + PKG + "/1=2");
        assertEquals("version entry", "MyCard", payWayOf(main, "gold_60"));
        // The only version entry is for version 9, which does not match, so the bundle's 2
        // applies.
        System.setProperty("platform.stub.paytypes", PKG + "=2," + PKG + "/9=1");
        assertEquals("no entry for this version: the bundle's", "MyCard", payWayOf(main, "gold_60"));
        System.setProperty("platform.stub.paytypes", "other.package=2");
        assertEquals("no entry for this package: Google", "Google", payWayOf(main, "gold_60"));
    }

    @Test
    public void platformPaySucceedsAndTheFinishedOrderIsTrackedOnce() throws IOException {
        // Set before the order is created so the platform pay screen opens instead of Google
        // billing.
        System.setProperty("platform.stub.paytypes", PKG + "=2");
        MainActivity main = loggedIn();
        PayActivity pay = payScreen(main);
        // The order id reaches PayActivity as an intent extra.
        String orderId = pay.getIntent().getStringExtra("orderId");
        ShadowWebView.LoadDataWithBaseURL page = loadedPage(pay);
        // The page is loaded as data with the server URL as its base, so its relative links
        // resolve against the server.
        assertEquals(SERVER + "/mobile/pay/select", page.baseUrl);
        assertTrue(page.data.contains("Order " + orderId));
        assertOtherSiteOpensInTheBrowser(pay);

        // Follows the MyCard link as the WebView would, then hands the JSON from the returned
        // page's js2java.payResult call to the activity, as the page script would.
        pay.payResult(scriptResult(open(pay, payWayLink(page.data, "MyCard"))));
        awaitGame("Payment Success , orderId : " + orderId);
        // checked with the server (paid: status >= 100) and stored: the trackers read it
        GameHost.await("FINISH_ORDER tracked", () -> !events(AppsFlyerLib.trackedEvents, "af_purchase").isEmpty());
        String purchase = events(AppsFlyerLib.trackedEvents, "af_purchase").get(0);
        assertTrue(purchase, purchase.contains("af_order_id=" + orderId) && purchase.contains("af_revenue=0.99"));
        // the finished order is forgotten: a later failure event for it reports nothing
        assertNull(PreferencesUtil.getObject(EngineController.getInstance().getApplicationContext(), orderId));
        // Closing after success still tells the game the payment failed, but with the order gone
        // the tracker has nothing to send.
        pay.closeDialog();
        awaitGame("Payment Failed.");
        assertTrue(events(AppsFlyerLib.trackedEvents, "ga_purchase_failed").isEmpty());
    }

    @Test
    public void platformPayCloseAsksFirstAndFailuresReachTheGame() throws IOException {
        System.setProperty("platform.stub.paytypes", PKG + "=2");
        MainActivity main = loggedIn();
        PayActivity pay = payScreen(main);
        // The close button only opens a confirmation; the negative button keeps the screen open
        // and sends nothing to the game.
        pay.findViewById(TR.id.gg_btn_close).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        GameHost.await("dialog closed", () -> !ask.isShowing());
        assertFalse(pay.isFinishing() || gameSaw("User Cancel Payment."));
        pay.findViewById(TR.id.gg_btn_close).performClick();
        // Confirming the close is what ends the payment as a user cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitGame("User Cancel Payment.");
        assertTrue(pay.isFinishing());

        // the pay page answers a failure
        pay = payScreen(main);
        // Swaps in an unknown pay way so the server page answers with a failure result.
        String link = payWayLink(loadedPage(pay).data, "MyCard").replace("pay_way=MyCard", "pay_way=NoSuchWay");
        pay.payResult(scriptResult(open(pay, link)));
        awaitGame("Payment Failed.");
        assertFalse(gameSaw("Payment Success , orderId : " + pay.getIntent().getStringExtra("orderId")));
    }

    @Test
    public void googlePayIsVerifiedConsumedAndReported() {
        BillingClient.testPurchaseSucceeds = true;
        MainActivity main = loggedIn();
        // the second purchase of the same product goes through only if the first was consumed
        for (int i = 0; i < 2; i++) {
            // Cleared each round so the checkout event and createdOrderId see only this round's
            // order.
            clearObservations();
            main.doPay(payJson("gold_60"));
            String orderId = createdOrderId();
            awaitGame("Payment Success , orderId : " + orderId);
            GameHost.await("FINISH_ORDER tracked", () -> !events(AppsFlyerLib.trackedEvents, "af_purchase").isEmpty());
            assertTrue(events(AppsFlyerLib.trackedEvents, "af_purchase").get(0).contains("af_order_id=" + orderId));
        }
    }

    @Test
    public void googleUpdateRejectionFailsAndConsumesOtherErrorsRetryAfterAMinute() throws IOException {
        BillingClient.testPurchaseSucceeds = true;
        MainActivity main = loggedIn();
        // the order is paid another way before the purchase is verified: the server rejects it (-210)
        main.doPay(payJson("gold_60"));
        String orderId = createdOrderId();
        // Marks the order paid straight on the server; createdOrderId left the main looper idle,
        // so the billing purchase has not been verified yet.
        fetch(SERVER + "/mobile/pay/pay?sevenga_order_id=" + orderId + "&pay_way=MyCard");
        awaitGame("Payment Failed.");
        assertFalse(gameSaw("Payment Success , orderId : " + orderId));

        // the server can't be reached at the update: no result, the update is sent again a minute later
        clearObservations();
        main.doPay(payJson("gold_60"));
        String retried = createdOrderId();
        // Switched on only after the order exists, so order creation succeeds and just the update
        // fails.
        System.setProperty("platform.stub.refuse", "true");
        GameHost.await("update failure", () -> ShadowLog.getLogsForTag("GooglePaymentManagerImplnew").stream()
                .anyMatch(log -> log.msg.startsWith("Server or network error")));
        // Time of the failure on the looper clock; 58 seconds of idling plus awaitGame's 50 ms
        // steps must pass 59 seconds before success, showing the retry waits about a minute.
        long failedAt = SystemClock.uptimeMillis();
        System.clearProperty("platform.stub.refuse");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        awaitGame("Payment Success , orderId : " + retried);
        assertTrue(SystemClock.uptimeMillis() - failedAt >= 59000);
        // A failed update is not reported to the game as a failed payment.
        assertFalse(gameSaw("Payment Failed."));
    }

    @Test
    public void webPayLoadsProductsAndStoresThePaidOrder() throws IOException {
        MainActivity main = loggedIn();
        // A web request has no productId; payParam names the page path, which is appended to the
        // server URL.
        main.doPay("{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"7\",\"roleName\":\"Hero\","
                + "\"customInfo\":\"c\",\"pType\":\"web\",\"payParam\":\"mobile/pay/products\"}");
        WebPaymentActivity web = GameHost.next(main, WebPaymentActivity.class);
        ShadowWebView.LoadDataWithBaseURL products = loadedPage(web);
        assertEquals(SERVER + "/mobile/pay/products", products.baseUrl);
        assertTrue(products.data, products.data.contains("Hero @ S1"));
        assertOtherSiteOpensInTheBrowser(web);

        // The page escapes & as &amp; in hrefs, so it is undone before the link is followed.
        Matcher buy = Pattern.compile("href=\"([^\"]*/mobile/pay/buy\\?product_id=gold_330[^\"]*)\"").matcher(products.data);
        assertTrue(buy.find());
        String orderPage = open(web, buy.group(1).replace("&amp;", "&"));
        Matcher order = Pattern.compile("Order (\\d+)").matcher(orderPage);
        assertTrue(order.find());
        web.payResult(scriptResult(open(web, payWayLink(orderPage, "MyCard"))));
        GameHost.await("FINISH_ORDER tracked", () -> !events(AppsFlyerLib.trackedEvents, "af_purchase").isEmpty());
        String purchase = events(AppsFlyerLib.trackedEvents, "af_purchase").get(0);
        assertTrue(purchase, purchase.contains("af_order_id=" + order.group(1)) && purchase.contains("af_content_id=gold_330"));

        // Dismisses the dialog left after the payment so the close confirmation becomes the latest
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        web.findViewById(TR.id.gg_btn_close).performClick();
        // Closing asks first, so the screen stays until the positive button is pressed.
        assertFalse(web.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameHost.await("the screen to close", web::isFinishing);

        // the token app comes back without result data: a failure
        shadowOf(web).callOnActivityResult(16800, Activity.RESULT_CANCELED, null);
        // This event is read from the AppsFlyerTracker log, not from trackedEvents.
        assertTrue(trackerGot("PAY_FAILED"));
    }

    @Test
    public void adTrackerReportsRetentionAndPayReachedThresholds() {
        loggedIn();
        // Timestamps are in seconds, so one day is 86400.
        long day = 86400;
        // Created at 0, last login at 0, login at 100 days: 90 days is the longest mark passed,
        // and only it is reported.
        assertEquals("only the longest retention reached", Arrays.asList("ga_retention_90"), retention(0, 0, 100 * day));
        // Login at exactly 7 days is on the mark, not past it.
        assertEquals("the mark itself is not past it", Arrays.asList(), retention(0, 6 * day, 7 * day));
        // One second past 7 days, with the last login at 6 days still before the mark, reports the
        // 7-day event.
        assertEquals(Arrays.asList("ga_retention_7"), retention(0, 6 * day, 7 * day + 1));
        // The last login at 7 days already reached the mark, so a login at 8 days reports nothing
        // new.
        assertEquals("reported at the last login", Arrays.asList(), retention(0, 7 * day, 8 * day));

        assertEquals("a first payment", Arrays.asList("ga_payment_reached_0", "ga_payment_reached_100"), payReached(0.5, 150));
        // A total of 90 plus 20 gives 110, crossing 100.
        assertEquals(Arrays.asList("ga_payment_reached_100"), payReached(90, 20));
        // A total of 100 already sits at 100, so 100 plus 400 reports only 500.
        assertEquals("a total already at a threshold", Arrays.asList("ga_payment_reached_500"), payReached(100, 400));
        // 5 plus 4 gives 9, reaching no threshold.
        assertEquals(Arrays.asList(), payReached(5, 4));
    }

    // ---- helpers ----

    private static MainActivity loggedIn() {
        MainActivity main = GameHost.startGame();
        GameHost.loginAsGuest(main);
        return main;
    }

    private static String payJson(String productId) {
        // A fixed request: 0.99 USD, role 7 on server S1, the values the checkout assertions look
        // for.
        return "{\"serverId\":\"1\",\"serverName\":\"S1\",\"roleId\":\"7\",\"roleName\":\"Hero\",\"customInfo\":\"c\","
                + "\"pType\":\"native\",\"productId\":\"" + productId + "\",\"subject\":\"Gold\",\"remark\":\"r\","
                + "\"amount\":0.99,\"coinType\":\"USD\",\"roleLevel\":\"3\"}";
    }

    private static void clearObservations() {
        AppsFlyerLib.trackedEvents.clear();
        // The log also holds the game's messages and the tracker's lines, so both channels restart
        // empty.
        ShadowLog.reset();
    }

    /** Pays one product and returns the pay way of its order; ends the payment either way. */
    private static String payWayOf(MainActivity main, String productId) {
        clearObservations();
        main.doPay(payJson(productId));
        // Whichever pay way is chosen, the checkout event is tracked first and carries it.
        GameHost.await("order created", () -> !events(AppsFlyerLib.trackedEvents, "af_initiated_checkout").isEmpty());
        Matcher way = Pattern.compile("ga_pay_way=(\\w+)").matcher(events(AppsFlyerLib.trackedEvents, "af_initiated_checkout").get(0));
        assertTrue(way.find());
        // Google ends as a user cancel with the billing flag off; any other way opens PayActivity,
        // which is closed so the next doPay is not refused as busy.
        if (way.group(1).equals("Google")) {
            awaitGame("User Cancel Payment.");
        } else {
            GameHost.next(main, PayActivity.class).closeDialog();
            awaitGame("Payment Failed.");
        }
        return way.group(1);
    }

    private static PayActivity payScreen(MainActivity main) {
        clearObservations();
        main.doPay(payJson("gold_60"));
        return GameHost.next(main, PayActivity.class);
    }

    /**
     * Waits, without running the main looper (where the purchase goes on), until the order is
     * created and tracked; returns its id.
     */
    private static String createdOrderId() {
        // Same 20-second limit as GameHost.await, but only sleeps, so no looper work runs
        // meanwhile.
        long end = System.currentTimeMillis() + 20000;
        while (events(AppsFlyerLib.trackedEvents, "af_initiated_checkout").isEmpty()) {
            assertTrue("timed out waiting for the order", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return orderIdOf(events(AppsFlyerLib.trackedEvents, "af_initiated_checkout").get(0));
    }

    private static String orderIdOf(String event) {
        Matcher id = Pattern.compile("af_order_id=(\\d+)").matcher(event);
        assertTrue(event, id.find());
        return id.group(1);
    }

    private static List<String> events(List<String> recorded, String name) {
        List<String> found = new ArrayList<>();
        for (String event : recorded) {
            // Events are stored as the name, a space and the parameters; matching name plus space
            // keeps one name from matching a longer one with the same start.
            if (event.startsWith(name + " ")) {
                found.add(event);
            }
        }
        return found;
    }

    private static boolean trackerGot(String eventName) {
        return ShadowLog.getLogsForTag("AppsFlyerTracker").stream().anyMatch(log -> log.msg.startsWith("name = " + eventName + " "));
    }

    private static boolean gameSaw(String message) {
        return gameCount(message) > 0;
    }

    private static long gameCount(String message) {
        // MainActivity's payment handler logs under this tag; messages must match exactly.
        return ShadowLog.getLogsForTag("tianci_hw_MainActivity").stream().filter(log -> log.msg.equals(message)).count();
    }

    private static void awaitGame(String message) {
        awaitGame(message, 1);
    }

    private static void awaitGame(String message, int times) {
        GameHost.await("the game to hear " + message, () -> gameCount(message) >= times);
    }

    private static ShadowWebView.LoadDataWithBaseURL loadedPage(android.app.Activity screen) {
        WebView web = screen.findViewById(TR.id.gg_webview_payment);
        // The page is loaded from the looper, so it is run until the WebView holds loaded data.
        GameHost.await("page loaded", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    /** Follows a page link the way the screen's WebView does, and answers what the page holds. */
    private static String open(android.app.Activity screen, String url) throws IOException {
        WebView web = screen.findViewById(TR.id.gg_webview_payment);
        // Calls the WebViewClient directly, then fetches the URL it loaded over HTTP, since the
        // shadow WebView does not fetch pages.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        return fetch(shadowOf(web).getLastLoadedUrl());
    }

    /** A link to another site opens in the browser; the screen's WebView, which has the js2java bridge, does not load it. */
    private static void assertOtherSiteOpensInTheBrowser(Activity screen) {
        String other = "https://other.example/pay";
        WebView web = screen.findViewById(TR.id.gg_webview_payment);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other);
        // The WebView must not load the other site; an activity is started with it as data
        // instead.
        assertNotEquals(other, shadowOf(web).getLastLoadedUrl());
        assertEquals(other, shadowOf(screen).getNextStartedActivity().getDataString());
    }

    private static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String payWayLink(String page, String payWay) {
        // The pay way must end the href, so "MyCard" does not match a longer name that starts with
        // it.
        Matcher link = Pattern.compile("href=\"([^\"]*/mobile/pay/pay\\?[^\"]*pay_way=" + payWay + ")\"").matcher(page);
        assertTrue(page, link.find());
        return link.group(1).replace("&amp;", "&");
    }

    /** The JSON the page's script hands to js2java.payResult. */
    private static String scriptResult(String page) {
        Matcher call = Pattern.compile("js2java\\.payResult\\('(.*)'\\);").matcher(page);
        assertTrue(page, call.find());
        // Undoes the JavaScript string escaping of quotes and backslashes to get the raw JSON.
        return call.group(1).replace("\\'", "'").replace("\\\\", "\\");
    }

    private static List<String> retention(long createAt, long lastLoginAt, long loginAt) {
        Map<String, String> params = new HashMap<>();
        // A saved order only gives the LOGIN event an existing order id; its sums play no part
        // here.
        params.put("orderId", savedOrder(0, 1));
        params.put("userId", "u1");
        params.put("createAt", "" + createAt);
        params.put("lastLoginAt", "" + lastLoginAt);
        params.put("loginAt", "" + loginAt);
        return tracked(new TrackManager.TrackEvent("LOGIN", null, params), "ga_retention_");
    }

    private static List<String> payReached(double paySum, float amount) {
        return tracked(new TrackManager.TrackEvent("FINISH_ORDER").addParam("orderId", savedOrder(paySum, amount)), "ga_payment_reached_");
    }

    /**
     * With nanoTime, keeps order ids unique within a run even when two orders are saved in the
     * same nanosecond.
     */
    private static int orderCount = 0;

    private static String savedOrder(double paySum, float amount) {
        Order order = new Order();
        order.setOrderId("rule-" + System.nanoTime() + "-" + orderCount++);
        order.setPaySum(paySum);
        order.setAmount(amount);
        order.setCurrency("USD");
        // Saved in the repository because the tracker reads the order by id.
        OrderRepository.getInstance().saveOrder(order);
        return order.getOrderId();
    }

    private static List<String> tracked(TrackManager.TrackEvent event, String prefix) {
        // Cleared so only events from this one call are returned.
        AppsFlyerLib.trackedEvents.clear();
        EngineController.getInstance().getTrackManager().trackEvent(event);
        List<String> names = new ArrayList<>();
        for (String recorded : AppsFlyerLib.trackedEvents) {
            if (recorded.startsWith(prefix)) {
                // Keeps the name only, up to the first space.
                names.add(recorded.substring(0, recorded.indexOf(' ')));
            }
        }
        return names;
    }
}
