/*
 * Robolectric tests that drive the game's MainActivity through the platform's share and invitation
 * screens, float button and service, user centre, exit dialog, lifecycle forwarding and static
 * API, and check the results through shadows, the web view's last loaded page and strings that
 * recording handlers append to heard. Each test registers its handlers before it triggers an
 * action, then waits with GameHost.await-based helpers or advances the main looper clock with
 * idle, because the results arrive later. setUp and tearDown reset the static state these tests
 * touch (Unity messages, the float button, dialog answers, the page URL property, the share
 * request holder), because statics outlive a single test in the same JVM.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.CallbackManager;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.jaltalor.engine.TivicloudPlatform;
import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.engine.log.LogDatabaseHelper;
import com.jaltalor.entity.User;
import com.jaltalor.event.Event;
import com.jaltalor.event.Handle;
import com.jaltalor.event.handler.EventHandler;
import com.jaltalor.event.handler.ExitHandler;
import com.jaltalor.event.handler.IdentityHandler;
import com.jaltalor.event.handler.InvitationHandler;
import com.jaltalor.event.handler.ShareHandler;
import com.jaltalor.manager.ShareManager;
import com.jaltalor.service.FloatButtonPopup;
import com.jaltalor.service.SuspensionWindowService;
import com.jaltalor.ui.share.ShareActivity;
import com.jaltalor.ui.share.ShareWebActivity;
import com.jaltalor.ui.user.OriginalUserCenterWebActivity;
import com.jaltalor.utils.AppConfig;
import com.jaltalor.utils.TR;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Share and invite, the float menu, the user centre, exit, lifecycle and the game's public API. */
@RunWith(RobolectricTestRunner.class)
public class ShareMenuExitTest {

    /**
     * The float button test sets this as a system property before the game starts, and the
     * community menu entry must then open exactly this URL as intent data.
     */
    private static final String PAGE_URL = "https://community.platform.example/page";

    /** What the recording handlers heard, as "name:share:code[:data]" or "name:invite:code[:ids]". */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        UnityPlayer.sentMessages.clear();
        releaseFloatButton();
    }

    @After
    public void tearDown() {
        releaseFloatButton();
        // With a null answer, the dialogs end as a cancel: an invitation with no answer gives code
        // 2 and a share with a link gives code 4 in the tests below.
        ShareDialog.testAnswer = null;
        GameRequestDialog.testAnswer = null;
        System.clearProperty("platform.stub.facebook_page_url");
        AppConfig.setFacebookPageUrl("");
        AppInviteDialog.testAnswer = null;
        // Only shareScreenShowsTheRequestAndSharesTheEditedOne fills this holder, and it leaves
        // the last request in place.
        ShareManager.ShareRequest.Holder.request = null;
    }

    @Test
    public void fbShareListsInvitesAndSharesAndUploadsEach() {
        MainActivity main = loggedInGame();
        // nanoTime makes the link unique, so the page check can match only the link passed in this
        // call.
        String link = "https://game.platform.example/r/" + System.nanoTime();
        // A fresh roleId each run gives a role that has no shares yet, which is why the first page
        // awaited reads "Shared: 0"; the link travels in the extra field.
        main.FBShare("{\"roleId\":\"" + System.nanoTime() + "\",\"roleName\":\"Hero\",\"serverId\":\"7\","
                + "\"serverName\":\"Seven\",\"extra\":\"" + link + "\"}");
        ShareWebActivity share = GameHost.next(main, ShareWebActivity.class);
        WebView web = share.findViewById(TR.id.gg_webview_share);
        // The page embeds the link in a js2java.resultData call, with its opening quote
        // HTML-escaped as &#39;, so the check looks for that escaped form.
        assertTrue(awaitPage(web, "Shared: 0").contains("js2java.resultData(&#39;" + link));

        // Selects the invite tab before the refresh; the wait for id="invite" shows that the
        // reloaded page now carries the invite section.
        share.resultTab("1");
        share.findViewById(TR.id.gg_btn_share_refresh).performClick();
        awaitPage(web, "id=\"invite\"");

        // The success answer holds two friend ids, and the page then counts them: two ids give
        // "Friends invited: 2", still on the invite tab.
        GameRequestDialog.testAnswer = GameRequestDialog.successAnswer(Arrays.asList("fb1", "fb2"));
        share.result("Join me", "Play with Hero");
        assertTrue(awaitPage(web, "Friends invited: 2").contains("id=\"invite\""));

        // Back on the share tab, one successful share (post id post-1) moves the count from
        // "Shared: 0" to "Shared: 1".
        share.resultTab("0");
        ShareDialog.testAnswer = ShareDialog.successAnswer("post-1");
        share.resultData(link);
        awaitPage(web, "Shared: 1");
    }

    /** Cancel and failure reach the handlers and upload nothing (each kind once: the screen handles both alike). */
    @Test
    public void fbShareCancelAndFailureReachHandlersAndUploadNothing() {
        MainActivity main = loggedInGame();
        // Both recorders share the name "seen", so the order of heard shows which dialog finished
        // first.
        TivicloudPlatform.getInstance().registerEventHandler(shareRecorder("seen"));
        TivicloudPlatform.getInstance().registerEventHandler(inviteRecorder("seen"));
        main.FBShare("{\"roleId\":\"" + System.nanoTime() + "\",\"roleName\":\"Hero\",\"serverId\":\"7\",\"serverName\":\"Seven\"}");
        ShareWebActivity share = GameHost.next(main, ShareWebActivity.class);
        WebView web = share.findViewById(TR.id.gg_webview_share);
        awaitPage(web, "Shared: 0");

        // No GameRequestDialog answer is set, so the invitation ends as a cancel, code 2.
        share.result("Join me", "Play");
        awaitHeard(1);
        // An error answer makes the share dialog fail, which the share recorder hears as code 1.
        ShareDialog.testAnswer = CallbackManager.Answer.error("no network");
        share.resultData("https://game.platform.example/x");
        awaitHeard(2);
        // Gives any late or repeated callback 500 ms to land before the exact list comparison.
        idle(500);
        assertEquals(Arrays.asList("seen:invite:2", "seen:share:1"), heard);

        // The await compares object identity, so it waits for a new load after the refresh even if
        // the new page has the same content.
        Object shown = shadowOf(web).getLastLoadDataWithBaseURL();
        share.findViewById(TR.id.gg_btn_share_refresh).performClick();
        GameHost.await("share list reloaded", () -> shadowOf(web).getLastLoadDataWithBaseURL() != shown);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Both counts are still 0, which shows that neither the cancel nor the failure was
        // uploaded.
        assertTrue(page.contains("Shared: 0") && page.contains("Friends invited: 0"));
    }

    @Test
    public void shareScreenShowsTheRequestAndSharesTheEditedOne() {
        MainActivity main = GameHost.launch(true);
        TivicloudPlatform.getInstance().registerEventHandler(shareRecorder("game"));
        ShareManager.ShareRequest request = new ShareManager.ShareRequest();
        request.setMessage("Come and play");
        request.setAppName("Tianci");
        request.setDescription("A game");
        request.setCaption("Level 9");
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        request.setPictureSource(picture);
        // The screen takes its request from this static holder when it is created, so the holder
        // must be filled before the activity is built.
        ShareManager.ShareRequest.Holder.request = request;
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class,
                new Intent(main, ShareActivity.class).putExtra("platform_name", "Facebook")).setup().get();

        EditText message = screen.findViewById(TR.id.gg_et_share);
        assertEquals("Come and play", message.getText().toString());
        assertEquals("Tianci", ((TextView) screen.findViewById(TR.id.gg_tv_share_appname)).getText().toString());
        assertEquals("A game", ((TextView) screen.findViewById(TR.id.gg_tv_share_description)).getText().toString());
        assertEquals("Level 9", ((TextView) screen.findViewById(TR.id.gg_tv_share_caption)).getText().toString());
        ImageView image = screen.findViewById(TR.id.gg_iv_share_image);
        // The image view shows the same Bitmap instance that was set as the picture source.
        assertEquals(picture, ((BitmapDrawable) image.getDrawable()).getBitmap());

        message.setText("Come and play with me");
        ShareDialog.testAnswer = ShareDialog.successAnswer("post-9");
        // The share button copies the edited text back into the request, starts the share and
        // finishes the screen; the success reaches the handler as code 0 with the post id.
        screen.findViewById(TR.id.gg_tv_sharebtn).performClick();
        assertEquals("Come and play with me", request.getMessage());
        assertTrue(screen.isFinishing());
        awaitHeard(1);
        assertEquals("game:share:0:post-9", heard.get(0));

        // An empty request has no picture, so the image view is hidden, and going back counts as a
        // user cancel, code 4.
        ShareManager.ShareRequest.Holder.request = new ShareManager.ShareRequest();
        ShareActivity second = Robolectric.buildActivity(ShareActivity.class,
                new Intent(main, ShareActivity.class).putExtra("platform_name", "Facebook")).setup().get();
        assertEquals(View.GONE, second.findViewById(TR.id.gg_iv_share_image).getVisibility());
        second.onBackPressed();
        assertTrue(second.isFinishing());
        assertEquals(Arrays.asList("game:share:0:post-9", "game:share:4"), heard);

        // recreated (e.g. a configuration change) after it took the request: the share fails
        ShareManager.ShareRequest.Holder.request = new ShareManager.ShareRequest();
        // The second create happens after the holder was already taken, so the recreated screen
        // finishes at once and the handler hears a failure, code 1, as the third entry.
        assertTrue(Robolectric.buildActivity(ShareActivity.class, new Intent(main, ShareActivity.class)
                .putExtra("platform_name", "Facebook")).setup().recreate().get().isFinishing());
        assertEquals("game:share:1", heard.get(2));
    }

    /** ShareEvent codes as the game's handler hears them, and the handler swap of share and invitation. */
    @Test
    public void shareAndInvitationCodesReachOnlyTheLatestHandler() {
        MainActivity main = GameHost.launch(true);
        ShareManager.ShareRequest link = new ShareManager.ShareRequest();
        link.setTargetLink("https://game.platform.example/");
        // Each call passes its own recorder. Twitter gives 2 (platform disabled), an empty
        // Facebook request gives 1 (failed), and a linked request with no answer gives 4 (cancel).
        TivicloudPlatform.requestShare(main, "Twitter", link, shareRecorder("a"));
        TivicloudPlatform.requestShare(main, "Facebook", new ShareManager.ShareRequest(), shareRecorder("b"));
        TivicloudPlatform.requestShare(main, "Facebook", link, shareRecorder("c"));
        awaitHeard(3);
        ShareDialog.testAnswer = ShareDialog.successAnswer("post-2");
        TivicloudPlatform.requestShare(main, "Facebook", link, shareRecorder("d"));
        awaitHeard(4);
        // share mode 1: an app invite with the picture link as its preview
        ShareManager.ShareRequest appInvite = new ShareManager.ShareRequest();
        appInvite.setTargetLink("https://game.platform.example/app");
        appInvite.setPictureLink("https://game.platform.example/preview.png");
        appInvite.setShareMode(1);
        // The answer is RESULT_OK with a didComplete extra; the success data reaches the handler
        // as that extras Bundle's string form.
        AppInviteDialog.testAnswer = new CallbackManager.Answer(Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
        TivicloudPlatform.requestShare(main, "Facebook", appInvite, shareRecorder("e"));
        awaitHeard(5);

        TivicloudPlatform.requestInvitation(main, "Join me", "Play", inviteRecorder("x"));
        awaitHeard(6);
        // In sequence: no answer gives cancel 2, an error answer gives failure 1, and a success
        // answer passes the id list, printed as [fb3].
        GameRequestDialog.testAnswer = CallbackManager.Answer.error("no network");
        TivicloudPlatform.requestInvitation(main, "Join me", "Play", inviteRecorder("y"));
        awaitHeard(7);
        GameRequestDialog.testAnswer = GameRequestDialog.successAnswer(Collections.singletonList("fb3"));
        TivicloudPlatform.requestInvitation(main, "Join me", "Play", inviteRecorder("z"));
        awaitHeard(8);
        idle(500);
        // Each name appears exactly once: every request swaps in its own handler, so an earlier
        // recorder hears nothing from later requests.
        assertEquals(Arrays.asList("a:share:2", "b:share:1", "c:share:4", "d:share:0:post-2",
                "e:share:0:Bundle[{didComplete=true}]", "x:invite:2", "y:invite:1", "z:invite:0:[fb3]"), heard);
    }

    @Test
    public void floatButtonFollowsTheGameAndOpensTheMenu() {
        System.setProperty("platform.stub.facebook_page_url", PAGE_URL);
        MainActivity main = GameHost.startGame();
        FloatButtonPopup button = FloatButtonPopup.getInstance();
        GameHost.await("float button shown", button::isShowing);
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pausing hides the float button and resuming shows it again; idle(0) runs the posted work
        // before each check.
        host.callActivityOnPause(main);
        idle(0);
        assertFalse(button.isShowing());
        host.callActivityOnResume(main);
        idle(0);
        assertTrue(button.isShowing());

        int toasts = ShadowToast.shownToastCount();
        // Before any login, a tap shows only the gg_unlogin toast, counted against the toast total
        // taken just before.
        tap(button);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(TR.string.gg_unlogin), ShadowToast.getTextOfLatestToast());
        tap(button); // closes that menu

        GameHost.loginAsGuest(main);
        tap(button);
        idle(5000); // the button snaps to the edge and closes the menu; one tap opens it again
        tap(button);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        menu.findViewById(TR.id.gg_tx_float_user_center).performClick();
        // The user-centre entry starts OriginalUserCenterWebActivity with the active user's id and
        // token as the extras userId and loginToken.
        Intent centre = shadowOf(main).getNextStartedActivity();
        assertEquals(OriginalUserCenterWebActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals(user.getUserId(), centre.getStringExtra("userId"));
        assertEquals(user.getToken(), centre.getStringExtra("loginToken"));
        menu.findViewById(TR.id.gg_tx_float_fb_community).performClick();
        assertEquals(PAGE_URL, shadowOf(main).getNextStartedActivity().getDataString());
        // For the guest login made above, the menu shows the entry for binding a Facebook account.
        assertEquals(View.VISIBLE, menu.findViewById(TR.id.gg_tx_float_visitors_bind_fb).getVisibility());
    }

    @Test
    public void userCentreGivesItsInfoAndAsksBeforeLeaving() throws Exception {
        MainActivity main = loggedInGame();
        User user = EngineController.getInstance().getUserManager().getActiveUser();
        TivicloudPlatform.getInstance().getUserManager().requestUserCenter(main, null);
        OriginalUserCenterWebActivity centre = GameHost.next(main, OriginalUserCenterWebActivity.class);

        // getInfo returns a JSON string that combines app and channel ids, the active user's id
        // and token, the device udid and the language.
        JSONObject info = new JSONObject(centre.getInfo());
        assertEquals("10086", info.getString("app_id"));
        assertEquals("3", info.getString("channel_id"));
        assertEquals(user.getUserId(), info.getString("user_id"));
        assertEquals(user.getToken(), info.getString("login_token"));
        assertEquals(EngineController.getInstance().getDeviceInfo().udid, info.getString("udid"));
        assertEquals("en", info.getString("lang"));

        // Back is consumed and opens a confirm dialog; the negative button keeps the centre open,
        // while closeDialog returns true and finishes it.
        assertTrue(centre.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(centre.isFinishing());
        assertTrue(centre.closeDialog());
        assertTrue(centre.isFinishing());
    }

    @Test
    public void floatWindowServiceShowsForAUserAndOpensTheUserCentre() {
        MainActivity main = GameHost.startGame();
        // Creates the service and delivers one start command (flags 0, startId 1), which adds its
        // float window to the window manager.
        ServiceController<SuspensionWindowService> controller =
                Robolectric.buildService(SuspensionWindowService.class).create().startCommand(0, 1);
        SuspensionWindowService service = controller.get();
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> added = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The service's float window is the last view added to the shadow window manager.
        View window = added.get(added.size() - 1);
        assertEquals(View.GONE, window.getVisibility());
        // With no logged-in user, asking for the window to be visible leaves it GONE.
        service.setFloatVisible(true);
        assertEquals(View.GONE, window.getVisibility());

        GameHost.loginAsGuest(main);
        service.setFloatVisible(true);
        assertEquals(View.VISIBLE, window.getVisibility());
        // released after a sideways drag: no click
        View icon = window.findViewById(TR.id.gg_iv_float_id);
        // Down at x=10 and up at x=300 is a 290 px sideways drag, which the icon must not treat as
        // a click.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 300, 505, 0));
        idle(0);
        assertEquals("the user centre would hide it", View.VISIBLE, window.getVisibility());
        // A real click opens the user centre with the user's token and hides the float window.
        icon.performClick();
        Intent centre = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OriginalUserCenterWebActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals(EngineController.getInstance().getUserManager().getActiveUser().getToken(), centre.getStringExtra("loginToken"));
        assertEquals(View.GONE, window.getVisibility());
        // Destroys the service so that its window does not stay in the window manager for later
        // tests.
        controller.destroy();
    }

    @Test
    public void backKeyAsksThenCancelKeepsAndConfirmFinishesTheGame() {
        MainActivity main = GameHost.launch(true);
        // Records exit:0 when the exit is confirmed and exit:1 when it is cancelled.
        TivicloudPlatform.getInstance().registerEventHandler(new ExitHandler() {
            @Override
            protected void onExit() {
                heard.add("exit:0");
            }

            @Override
            protected void onCancel() {
                heard.add("exit:1");
            }
        });
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed by MainActivity and opens the exit dialog; the negative button cancels
        // and the activity keeps running.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Collections.singletonList("exit:1"), heard);
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("exit:1", "exit:0"), heard);
        assertTrue(main.isFinishing());
    }

    @Test
    public void lifecycleCallsReachTheEngineAndPauseResumeAreLogged() {
        MainActivity main = GameHost.launch(true);
        // A handler annotated for the base Event class; the expected list shows it receiving each
        // lifecycle subclass in call order.
        TivicloudPlatform.getInstance().registerEventHandler(new EventHandler() {
            @Handle(Event.class)
            private void any(Event event) {
                heard.add(event.getClass().getSimpleName());
            }
        });
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(main);
        host.callActivityOnStop(main);
        host.callActivityOnRestart(main);
        host.callActivityOnStart(main);
        host.callActivityOnResume(main);
        host.callActivityOnNewIntent(main, new Intent());
        main.onConfigurationChanged(new Configuration(main.getResources().getConfiguration()));
        // Uses request code 5, result code 0 and no data, which is enough to produce an
        // ActivityResultEvent.
        shadowOf(main).callOnActivityResult(5, 0, null);
        main.onRequestPermissionsResult(6, new String[0], new int[0]);
        assertEquals(Arrays.asList("ActivityPauseEvent", "ActivityStopEvent", "ActivityRestartEvent", "ActivityStartEvent",
                "ActivityResumeEvent", "ActivityNewIntentEvent", "ActivityConfigurationChangedEvent", "ActivityResultEvent",
                "ActivityRequestPermissionsResultEvent"), heard);

        List<String> logged = new ArrayList<>();
        // Reads the lifecycle log rows in insert order; try-with-resources closes the cursor even
        // when the query throws.
        try (Cursor rows = new LogDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT type FROM LifeCycle ORDER BY id", null)) {
            while (rows.moveToNext()) {
                logged.add(rows.getString(0));
            }
        }
        assertEquals(Arrays.asList("2", "3", "2"), logged); // launch resume, pause, resume
    }

    @Test
    public void publicApiForTheGame() {
        MainActivity main = GameHost.launch(true);
        assertEquals("10086", TivicloudPlatform.getAppID());
        assertEquals("3", TivicloudPlatform.getChannelID());
        assertEquals("1", TivicloudPlatform.getPackageID());
        assertEquals(EngineController.getInstance().getDeviceInfo().udid, TivicloudPlatform.getDeviceID());
        assertNotNull(TivicloudPlatform.getDeviceID());

        // The first idle runs only the plain post, because the delayed task is due 1000 ms later
        // on the looper clock; idle(1000) then runs it.
        TivicloudPlatform.post2MainThread(() -> heard.add("posted"));
        TivicloudPlatform.post2MainThreadDelayed(() -> heard.add("delayed"), 1000);
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("posted"), heard);
        idle(1000);
        assertEquals(Arrays.asList("posted", "delayed"), heard);
        heard.clear();

        // requestShare and requestInvitation: shareAndInvitationCodesReachOnlyTheLatestHandler
        ShareManager.ShareRequest link = new ShareManager.ShareRequest();
        link.setTargetLink("https://game.platform.example/");
        ShareHandler registered = shareRecorder("registered");
        TivicloudPlatform.getInstance().registerEventHandler(registered);
        // Identity registers a handler that also hears share events: it gets a ShareEvent for both
        // Twitter calls, while the registered recorder hears only the first one.
        TivicloudPlatform.Identity(main, new IdentityHandler() {
            @Handle(Event.class)
            private void any(Event event) {
                heard.add("identity:" + event.getClass().getSimpleName());
            }
        });
        // A null handler is passed here, so the only listeners are the registered recorder and the
        // identity handler.
        TivicloudPlatform.requestShare(main, "Twitter", link, null);
        TivicloudPlatform.getInstance().unRegisterEventHandler(registered);
        TivicloudPlatform.requestShare(main, "Twitter", link, null);
        assertEquals(Arrays.asList("registered:share:2", "identity:ShareEvent", "identity:ShareEvent"), heard);

        HashMap<String, String> detail = new HashMap<>();
        detail.put("stage", "3");
        ShadowLog.clear();
        // The detail map does not appear in the logged message; only the name and tag are checked
        // under the BlankTracker log tag.
        TivicloudPlatform.getInstance().sendActionInfo("level_up", "12", detail);
        assertEquals("name = level_up ,tag = 12", ShadowLog.getLogsForTag("BlankTracker").get(0).msg);
    }

    // ------------------------------------------------------------------------------------------

    /**
     * MainActivity.onDestroy releases the float button (TivicloudPlatform.release); tests never destroy
     * MainActivity, so the button of an earlier game would stay bound to that game's activity.
     */
    private static void releaseFloatButton() {
        // Skips the release when no EngineController exists yet, as before the first game in the
        // JVM starts.
        if (EngineController.getInstance() != null) {
            FloatButtonPopup.getInstance().release();
        }
    }

    private static MainActivity loggedInGame() {
        MainActivity main = GameHost.startGame();
        GameHost.loginAsGuest(main);
        return main;
    }

    /** Waits until the share list page shown in the web view holds the text; returns the page. */
    private static String awaitPage(WebView web, String text) {
        // The null check covers the time before the web view has loaded any data.
        GameHost.await("share list page with " + text, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
                && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private void awaitHeard(int count) {
        // Uses >= so that extra callbacks cannot stall the wait; the tests check the exact list
        // afterwards.
        GameHost.await(count + " handler calls", () -> heard.size() >= count);
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs the tasks due by then; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A tap on the float button: down and up at one point on the left half of the screen. */
    private static void tap(PopupWindow button) {
        // The events go to the popup's root view, the entry point a real touch would reach, and up
        // lands on the same point as down, so there is no drag.
        View root = button.getContentView().getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 500, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 500, 0));
    }

    private static void clickLatestDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails at once if the latest dialog has already been dismissed, instead of clicking a
        // stale button.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        // Runs the work the button click posted, so the handler's entry is already in heard when
        // the caller checks it.
        idle(0);
    }

    /**
     * Maps each share outcome to a code: 0 success (with data), 1 failed, 2 platform disabled, 3
     * not supported, 4 user cancel.
     */
    private ShareHandler shareRecorder(final String name) {
        return new ShareHandler() {
            @Override
            protected void onShareSuccess(String data) {
                heard.add(name + ":share:0:" + data);
            }

            @Override
            protected void onShareFailed() {
                heard.add(name + ":share:1");
            }

            @Override
            protected void onPlatformDisabled() {
                heard.add(name + ":share:2");
            }

            @Override
            protected void onPlatformNotSupport() {
                heard.add(name + ":share:3");
            }

            @Override
            protected void onUserCancel() {
                heard.add(name + ":share:4");
            }
        };
    }

    /**
     * Maps each invitation outcome to a code: 0 success with the id list, 1 failed, 2 cancel.
     */
    private InvitationHandler inviteRecorder(final String name) {
        return new InvitationHandler() {
            @Override
            protected void onInvitationSuccess(List<String> ids) {
                heard.add(name + ":invite:0:" + ids);
            }

            @Override
            protected void onInvitationFailed() {
                heard.add(name + ":invite:1");
            }

            @Override
            protected void onInvitationCancel() {
                heard.add(name + ":invite:2");
            }
        };
    }
}
