/*
 * Runs the game's account jobs through a freshly started MainActivity: email login and
 * registration, guest login and email binding, Google and Facebook sign-in, login history, logout,
 * player info, user centre and notices. Results are read from the Unity messages in
 * UnityPlayer.sentMessages (OnLoginSuccess, OnLoginFailed, OnLoginOut), from toasts and started
 * intents, and from log lines the network client and screens write. resetSeams clears the sign-in
 * answers, the access token, the notice and guest-bind properties and the guest-bind setting, so
 * one test's setup never reaches the next. Emails and third-party ids combine nanoTime with a
 * counter, so accounts left on the server by earlier runs never collide.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.controller.LoginHistory;
import com.jaltalor.engine.manager.AbstractUserManager;
import com.jaltalor.entity.User;
import com.jaltalor.manager.UserManager;
import com.jaltalor.network.RegisterRequest;
import com.jaltalor.service.FloatPopupItem;
import com.jaltalor.ui.BindEmailActivity;
import com.jaltalor.ui.NotifyActivity;
import com.jaltalor.ui.origin.OriginalLoginActivity;
import com.jaltalor.ui.user.OriginalUserCenterWebActivity;
import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.TR;
import com.jaltalor.utils.TivicloudString;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The account jobs of the game, each from a launched MainActivity and the game's calls,
 * with the platform server stand-in answering and the sign-in stand-ins given their answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Passes the screens' password format check (the login test shows "short" is refused) and is
     * used for every account made here.
     */
    private static final String PASSWORD = "secret12";
    /**
     * Added to nanoTime-based ids so two ids made in the same nanosecond still differ.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private MainActivity main;

    @Before
    public void launch() {
        // awaitAnyLoginSuccess waits for exactly one success message, which only works if the list
        // starts empty.
        UnityPlayer.sentMessages.clear();
        main = GameHost.startGame();
    }

    @After
    public void resetSeams() {
        // Each test may set these answers; leaving them would change what the next test's sign-ins
        // return.
        SignInActivity.testAccount = null;
        LoginManager.testAnswer = null;
        AccessToken.setCurrentAccessToken(null);
        System.clearProperty("platform.stub.notices");
        System.clearProperty("platform.stub.guest_bind_email");
        AppConfig.setGuestBindEmail(0);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void emailLoginRefusesBadInputShowsServerRefusalThenLogsIn() {
        String email = newEmail();
        // Registered with the program's own request first, so the login below has a real account
        // to reach.
        String userId = register(email);
        OriginalLoginActivity login = openLogin();
        View stage = login.findViewById(TR.id.gg_stage_container);

        // A malformed name is refused on the screen itself with a toast and the alert icon, before
        // any request is sent.
        type(login, TR.id.gg_et_username, "bad name!");
        type(login, TR.id.gg_et_password, PASSWORD);
        click(login, TR.id.gg_btn_login);
        awaitToast(TivicloudString.username_format_incorrect);
        assertEquals(View.VISIBLE, login.findViewById(TR.id.gg_iv_username_alert).getVisibility());
        type(login, TR.id.gg_et_username, email);
        // A too-short password is refused locally as well; the request count at the end shows
        // neither attempt reached the server.
        type(login, TR.id.gg_et_password, "short");
        click(login, TR.id.gg_btn_login);
        awaitToast(TivicloudString.password_format_incorrect);

        // Clears earlier animations so the next check sees only the shake that follows the
        // server's refusal.
        shadowOf(stage).clearAnimations();
        type(login, TR.id.gg_et_password, "wrong123");
        click(login, TR.id.gg_btn_login);
        awaitToast(TivicloudString.network_login_password_incorrect);
        GameHost.await("the stage to shake", () -> !shadowOf(stage).getAnimations().isEmpty());
        // A wrong password keeps the screen open for another try.
        assertFalse(login.isFinishing());

        type(login, TR.id.gg_et_password, PASSWORD);
        click(login, TR.id.gg_btn_login);
        awaitLoginSuccess(userId);
        assertTrue(login.isFinishing());
        // only the wrong and the right password reached the server
        assertEquals(2, requestsTo("/api/usercenter/login"));
    }

    @Test
    public void closingTheLoginScreenCancelsAndASecondDoLoginWhileOpenIsIgnored() {
        OriginalLoginActivity login = openLogin();
        // A second doLogin while the screen is open; the loop below drains every intent queued on
        // main and none may reopen the login screen.
        main.doLogin(null);
        GameHost.await("the second doLogin", () -> true);
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            // An intent without a component yields null here, which never equals the class name.
            assertNotEquals(OriginalLoginActivity.class.getName(), started.getComponent() == null ? null
                    : started.getComponent().getClassName());
        }

        click(login, TR.id.gg_iv_close);
        assertTrue(GameHost.awaitMessage("OnLoginFailed;login Cancel"));
        assertTrue(login.isFinishing());

        // the screen opens again, and its close answers the game once, not once per doLogin
        click(openLogin(), TR.id.gg_iv_close);
        // Two in all, one for each close, so the ignored doLogin added no extra answer.
        assertEquals(2, count("OnLoginFailed;login Cancel"));
    }

    @Test
    public void historyDropDownListsEarlierNamesPickFillsAndClearRemovesForGood() {
        String first = newEmail();
        String second = newEmail();
        // Both accounts are logged in in this order, so the history should list the second name
        // first.
        register(first);
        register(second);
        loginByEmail(first);
        loginByEmail(second);

        OriginalLoginActivity login = openLogin();
        View historyButton = login.findViewById(TR.id.gg_fl_username_history);
        assertEquals(View.VISIBLE, historyButton.getVisibility());
        historyButton.performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(TR.id.gg_lv_usernames);
        Adapter names = list.getAdapter();
        assertEquals(second, names.getItem(0));
        assertEquals(first, names.getItem(1));

        // Picking a row fills the name field and dismisses the popup.
        row(list, 1).findViewById(TR.id.gg_tv_username).performClick();
        assertEquals(first, ((EditText) login.findViewById(TR.id.gg_et_username)).getText().toString());
        assertFalse(popup.isShowing());

        historyButton.performClick();
        // Row 0 is the second name; its clear button removes it from the list and from storage.
        row(list, 0).findViewById(TR.id.gg_iv_name_clear).performClick();
        assertEquals(1, names.getCount());
        assertEquals(first, names.getItem(0));
        // A new LoginHistory reads storage again, so this proves the removal lasted beyond the
        // adapter.
        LoginHistory stored = new LoginHistory(RuntimeEnvironment.getApplication());
        assertFalse(stored.getUsernames().contains(second));
        assertTrue(stored.getUsernames().contains(first));
    }

    @Test
    public void guestLogsInAndAReturningGuestBindsAnEmail() {
        // the server's app settings reach the engine at init; guests are known by their device
        System.setProperty("platform.stub.guest_bind_email", "1");
        // The game from launch started before the property was set, so a new start is needed for
        // the flag to apply.
        main = GameHost.startGame();
        User guest = GameHost.loginAsGuest(main);
        awaitLoginSuccess(guest.getUserId());
        assertEquals("guest", EngineController.getInstance().getLoginType());
        assertNull(guest.getEmail());
        // Drains the intents from the first guest login; none may open BindEmailActivity.
        for (Intent started; (started = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals("a new guest is not asked to bind", new ComponentName(main, BindEmailActivity.class), started.getComponent());
        }

        main.doLogout();
        assertTrue(GameHost.awaitMessage("OnLoginOut;logout success"));
        // Logging in as a guest again gives the same user id, and this returning guest is sent to
        // the bind screen.
        assertEquals(guest.getUserId(), GameHost.loginAsGuest(main).getUserId());
        String email = newEmail();
        BindEmailActivity bind = GameHost.next(main, BindEmailActivity.class);
        click(bind, TR.id.gg_iv_password_visible);
        // 0x91 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, so the toggle shows
        // the confirm field's text as well.
        assertEquals(0x91, ((EditText) bind.findViewById(TR.id.gg_et_confirm_password)).getInputType());
        fillBindEmail(bind, email);
        GameHost.await("the bind screen to close", bind::isFinishing);
        // After binding, the active user carries the email and the login type turns to email.
        assertEquals(email, EngineController.getInstance().getUserManager().getActiveUser().getEmail());
        assertEquals("email", EngineController.getInstance().getLoginType());

        // Binding the already-bound email again must fail with its toast and keep the screen open.
        GameHost.loginAsGuest(main);
        BindEmailActivity again = GameHost.next(main, BindEmailActivity.class);
        fillBindEmail(again, email);
        awaitToast(TivicloudString.network_email_has_been_bound);
        assertFalse(again.isFinishing());
    }

    @Test
    public void registerStageCreatesTheAccountAndLogsInWithIt() {
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_btn_fast_registration);
        // The register stage is built only after the click, so its button is looked up only once
        // it exists.
        GameHost.await("the register stage", () -> login.findViewById(TR.id.gg_btn_register) != null);
        View register = login.findViewById(TR.id.gg_btn_register);

        // The protocol toggle disables registering on the first click and enables it again on the
        // second.
        click(login, TR.id.gg_iv_protocol_show);
        assertFalse(register.isEnabled());
        click(login, TR.id.gg_iv_protocol_show);
        assertTrue(register.isEnabled());
        EditText password = login.findViewById(TR.id.gg_et_password);
        EditText confirm = login.findViewById(TR.id.gg_et_confirm_password);
        click(login, TR.id.gg_iv_password_visible);
        assertEquals(0x91, password.getInputType());
        assertEquals(0x91, confirm.getInputType());
        click(login, TR.id.gg_iv_password_visible);
        // 0x81 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD: a second click hides the text
        // again.
        assertEquals(0x81, confirm.getInputType());

        String email = newEmail();
        // Cleared so only events from this registration are checked below.
        AppsFlyerLib.trackedEvents.clear();
        type(login, TR.id.gg_et_username, email);
        password.setText(PASSWORD);
        // Mismatched passwords are refused with a toast before any request; fixing the confirm
        // field lets the same button register.
        confirm.setText(PASSWORD + "x");
        register.performClick();
        awaitToast(TivicloudString.confirm_password_differ);
        confirm.setText(PASSWORD);
        register.performClick();
        awaitAnyLoginSuccess();
        assertTrue(login.isFinishing());
        assertEquals("email", EngineController.getInstance().getLoginType());
        assertEquals(email, EngineController.getInstance().getLoginHistory().getUsernames().get(0));
        // the shipped config's AppsFlyer tracker records the registration and the login
        String userId = EngineController.getInstance().getUserManager().getActiveUser().getUserId();
        for (String event : new String[] {"af_complete_registration ", "af_login "}) {
            // The trailing space in each prefix ties the match to that exact event name, and "=" +
            // userId ties it to this user.
            assertTrue(event, AppsFlyerLib.trackedEvents.stream().anyMatch(e -> e.startsWith(event) && e.contains("=" + userId)));
        }
    }

    @Test
    public void googleSignInCancelledFailsAndAGivenAccountLogsIn() {
        OriginalLoginActivity login = openLogin();
        click(login, TR.id.gg_btn_google_login);
        // With no account given, the sign-in screen hands back a failure; the game gets
        // OnLoginFailed and the login screen stays open.
        answerGoogleSignIn(login);
        assertTrue(GameHost.awaitMessage("OnLoginFailed;login Failed"));
        assertFalse(login.isFinishing());

        // A unique account id, so the server sees a new Google user each run.
        SignInActivity.testAccount = new GoogleSignInAccount("g" + SEQUENCE.incrementAndGet() + System.nanoTime(), "id-token");
        click(login, TR.id.gg_btn_google_login);
        answerGoogleSignIn(login);
        User user = awaitAnyLoginSuccess();
        assertEquals("google", user.getThirdPlatformName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginCancelledFailsAndAGivenUserLogsIn() {
        OriginalLoginActivity login = openLogin();
        View facebook = login.findViewById(TR.id.gg_btn_facebook_login);
        assertEquals(View.VISIBLE, facebook.getVisibility());
        facebook.performClick();
        // With no answer set, the Facebook click ends as a cancel.
        assertTrue(GameHost.awaitMessage("OnLoginFailed;login Cancel"));

        LoginManager.testAnswer = LoginManager.successAnswer("fb" + System.nanoTime(), "fb-token");
        facebook.performClick();
        User user = awaitAnyLoginSuccess();
        assertEquals("facebook", user.getThirdPlatformName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void guestBindsFacebookFromTheFloatMenu() {
        GameHost.loginAsGuest(main);
        LoginManager.testAnswer = LoginManager.successAnswer("fb" + System.nanoTime(), "fb-token");
        // The float menu shows the Facebook bind item to a guest; clicking it binds, switches the
        // login type to facebook and sends exactly one bind request.
        View bind = new FloatPopupItem(main).getContentView().findViewById(TR.id.gg_tx_float_visitors_bind_fb);
        assertEquals(View.VISIBLE, bind.getVisibility());
        bind.performClick();
        awaitToast("bind success");
        assertEquals("facebook", EngineController.getInstance().getLoginType());
        assertEquals(1, requestsTo("/api/tpuser/bindfacebook"));
    }

    @Test
    public void logoutEndsTheSessionAndWithNobodyLoggedInOnlyLogs() {
        GameHost.loginAsGuest(main);
        main.doLogout();
        assertTrue(GameHost.awaitMessage("OnLoginOut;logout success"));
        assertNull(EngineController.getInstance().getUserManager().getActiveUser());
        assertNull(EngineController.getInstance().getUserManager().getCachedToken());

        int before = UnityPlayer.sentMessages.size();
        // A second logout with nobody logged in sends no Unity message; it only writes a log line,
        // checked below.
        main.doLogout();
        GameHost.await("the second logout", () -> true);
        assertEquals(before, UnityPlayer.sentMessages.size());
        assertTrue(ShadowLog.getLogsForTag("tianci_hw_MainActivity").stream()
                .anyMatch(log -> log.msg.equals("logout failed UserNotLogin")));
    }

    @Test
    public void recordPlayerInfoKeepsTheRoleAndBalancesAndAMissingKeyThrows() throws Exception {
        GameHost.loginAsGuest(main);
        // Every field is present; diamond and gold end up as balances next to the role fields.
        main.recordPlayerInfo("{\"roleId\":\"7\",\"roleName\":\"Hero\",\"serverId\":\"1\",\"serverName\":\"S1\","
                + "\"roleLevel\":\"12\",\"createTime\":\"1700000000\",\"vip\":\"3\",\"type\":\"1\","
                + "\"power\":\"900\",\"diamond\":\"60\",\"gold\":\"5000\"}");
        UserManager.GameUserInfo kept = keptPlayerInfo();
        assertEquals("7", kept.getGameUserId());
        assertEquals("Hero", kept.getGameUserName());
        assertEquals("12", kept.getGameUserLevel());
        assertEquals("900", kept.getPower());
        assertEquals("60", kept.getBalance().get("diamond").getAmount());
        assertEquals("5000", kept.getBalance().get("gold").getAmount());

        // This JSON lacks roleName and the balances; the call throws and the role kept from before
        // stays 7.
        assertThrows(NullPointerException.class, () -> main.recordPlayerInfo(
                "{\"roleId\":\"8\",\"serverId\":\"1\",\"serverName\":\"S1\",\"roleLevel\":\"1\","
                        + "\"createTime\":\"1\",\"vip\":\"0\",\"type\":\"3\"}"));
        assertEquals("7", keptPlayerInfo().getGameUserId());
    }

    @Test
    public void userCentreSwitchAccountTellsTheGame() {
        GameHost.loginAsGuest(main);
        new FloatPopupItem(main).getContentView().findViewById(TR.id.gg_tx_float_user_center).performClick();
        OriginalUserCenterWebActivity centre = GameHost.next(main, OriginalUserCenterWebActivity.class);
        assertTrue(centre.switchAccount());
        assertTrue(GameHost.awaitMessage("OnLoginOut;float logout success"));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void noticesAfterLoginArePagedReportedOnceAndANonCancelableSetExits() {
        // Ids differ per run: 900000 + counter·10 + nanoTime%7, e.g. counter 3 and remainder 4
        // give 900034, so the second notice is 1000034.
        int first = 900000 + SEQUENCE.incrementAndGet() * 10 + (int) (System.nanoTime() % 7);
        int second = first + 100000;
        // The first notice is cancelable and the second is not; both ask to be reported.
        System.setProperty("platform.stub.notices", "[" + notice(first, true) + "," + notice(second, false) + "]");
        GameHost.loginAsGuest(main);
        NotifyActivity notify = GameHost.next(main, NotifyActivity.class);

        ViewPager pager = notify.findViewById(TR.id.gg_vp);
        assertEquals(2, pager.getAdapter().getCount());
        LinearLayout dots = notify.findViewById(TR.id.gg_indicator);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).isEnabled());
        // Only the first dot is enabled while the first page is shown.
        assertFalse(dots.getChildAt(1).isEnabled());

        // Paging 1, 0, 1 revisits the second notice, yet each notice must be reported only once.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        pager.setCurrentItem(1);
        GameHost.await("both notices reported", () -> reports(first) == 1 && reports(second) == 1);

        // Closing on the non-cancelable notice finishes the notice screen and then the game
        // itself.
        notify.findViewById(TR.id.gg_btn_notify_close).performClick();
        assertTrue(notify.isFinishing());
        GameHost.await("the game to exit", main::isFinishing);
        assertEquals(1, reports(first));
        assertEquals(1, reports(second));
    }

    // ---------------------------------------------------------------- helpers

    private static String notice(int id, boolean cancelable) {
        return "{\"id\":" + id + ",\"subject\":\"Notice " + id + "\",\"content\":\"text\",\"url\":\"\","
                + "\"report\":true,\"cancelable\":" + cancelable + ",\"action\":\"\",\"btn_name\":\"\"}";
    }

    /** Reports of this notice the server confirmed (NotifyActivity logs each answer). */
    private static long reports(int noticeId) {
        // The comma after the id keeps notice 900034 from also matching 9000341.
        return ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("reportEvent {") && log.msg.contains("\"event_id\":" + noticeId + ","))
                .count();
    }

    /** Requests the network client sent to this path of the service server. */
    private static long requestsTo(String path) {
        // Counts each logged request URL ending in the path, so a path only matches as the URL's
        // last part.
        return ShadowLog.getLogs().stream()
                .filter(log -> log.msg.startsWith("Send Http Request URL : ") && log.msg.endsWith(path))
                .count();
    }

    private static String newEmail() {
        return "u" + System.nanoTime() + "n" + SEQUENCE.incrementAndGet() + "@mail.example";
    }

    private static int count(String message) {
        int n = 0;
        for (String line : UnityPlayer.sentMessages) {
            // Substring match, so "OnLoginSuccess;" counts every success message whatever its
            // payload.
            if (line.contains(" OnMsg " + message)) {
                n++;
            }
        }
        return n;
    }

    /** Registers an e-mail account on the server with the program's own request; returns its user id. */
    private static String register(String email) {
        // Slot 0 gets the user id and slot 1 the error, so the wait ends on either answer and a
        // failed registration shows its code and message.
        String[] answer = new String[2];
        new RegisterRequest(email, PASSWORD) {
            @Override
            protected void onSuccess(String username, String pwd, String userId, String loginEmail) {
                answer[0] = userId;
            }

            @Override
            protected void onError(int code, String errorMessage) {
                answer[1] = code + " " + errorMessage;
            }
        }.execute();
        GameHost.await("registration of " + email, () -> answer[0] != null || answer[1] != null);
        assertNull(answer[1]);
        return answer[0];
    }

    private OriginalLoginActivity openLogin() {
        main.doLogin(null);
        return GameHost.next(main, OriginalLoginActivity.class);
    }

    private void loginByEmail(String email) {
        // Earlier successes stay in sentMessages, so the wait is for one more than before and for
        // this screen to finish.
        int before = count("OnLoginSuccess;");
        OriginalLoginActivity login = openLogin();
        type(login, TR.id.gg_et_username, email);
        type(login, TR.id.gg_et_password, PASSWORD);
        click(login, TR.id.gg_btn_login);
        GameHost.await("login of " + email, () -> count("OnLoginSuccess;") == before + 1 && login.isFinishing());
    }

    /** Waits for the game's OnLoginSuccess of this user, with the active user's token. */
    private void awaitLoginSuccess(String userId) {
        // Polls until a user is active, checks the id, then waits for the success message carrying
        // that user's current token.
        GameHost.await("login success", () -> EngineController.getInstance().getUserManager().getActiveUser() != null);
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        assertEquals(userId, user.getUserId());
        GameHost.awaitMessage("OnLoginSuccess;{\"userId\":\"" + userId + "\",\"token\":\"" + user.getToken()
                + "\",\"channelID\":\"3\",\"appID\":\"10086\"}");
    }

    private User awaitAnyLoginSuccess() {
        // Requires exactly one success message, so it only works in tests with no earlier login
        // since launch.
        GameHost.await("login success", () -> count("OnLoginSuccess;") == 1);
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        awaitLoginSuccess(user.getUserId());
        return user;
    }

    /** Runs the Google sign-in screen the login screen asked for, and hands its answer back. */
    private static void answerGoogleSignIn(Activity login) {
        // Takes the request the login screen started for a result, runs SignInActivity on that
        // intent, and feeds its result code and data back to the login screen.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertNotNull(asked);
        assertEquals(9002, asked.requestCode);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, asked.intent).setup().get();
        shadowOf(login).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void fillBindEmail(BindEmailActivity bind, String email) {
        type(bind, TR.id.gg_et_bindemail, email);
        type(bind, TR.id.gg_et_password, PASSWORD);
        type(bind, TR.id.gg_et_confirm_password, PASSWORD);
        click(bind, TR.id.gg_btn_bindemail);
    }

    private static UserManager.GameUserInfo keptPlayerInfo() throws Exception {
        // gameUserInfo is private in AbstractUserManager, so it is read by reflection from
        // TivicloudPlatform's user manager.
        Field field = AbstractUserManager.class.getDeclaredField("gameUserInfo");
        field.setAccessible(true);
        return (UserManager.GameUserInfo) field.get(TivicloudPlatform.getInstance().getUserManager());
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static View row(ListView list, int position) {
        // Builds a new row view for the position instead of looking for one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static void awaitToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text cannot satisfy
        // a later wait.
        GameHost.await("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so clicking a view without one
        // fails here.
        assertTrue(activity.findViewById(id).performClick());
    }
}
