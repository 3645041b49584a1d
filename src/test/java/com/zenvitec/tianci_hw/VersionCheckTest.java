/*
 * Tests how MainActivity acts on the version check during init: an update_type 1 answer opens
 * CheckVersionActivity's web page, an update_type 2 answer shows an update dialog, and a failed
 * check shows a retry-or-exit dialog. Each test puts its answer in a system property, starts the
 * game with a named object, waits for the page or dialog, and checks whether OnInitSuccess reached
 * the game. force_update 0 lets init go on beside the page or dialog, while 1 holds init back and
 * makes leaving the page or dialog end the game. tearDown clears both properties so they don't
 * carry into the next test.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.jaltalor.ui.CheckVersionActivity;
import com.jaltalor.utils.TR;
import com.jaltalor.utils.TivicloudString;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The version check that TivicloudPlatform.init runs, against the server's check_update_version. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    /**
     * Holds the JSON answer each test wants the version check to get.
     */
    private static final String UPDATE = "platform.stub.update_version";
    /**
     * Holds a host name; the failed-check test sets it to make the check fail.
     */
    private static final String REFUSE = "platform.stub.refuse";
    /**
     * The description_url the web view is expected to load.
     */
    private static final String PAGE = "https://service.platform.example/privacy/gave_help";
    /**
     * The url the update button is expected to open.
     */
    private static final String STORE = "https://store.example/tianci";

    @Before
    public void setUp() {
        UnityPlayer.sentMessages.clear();
        GameHost.startServer();
    }

    @After
    public void tearDown() {
        System.clearProperty(UPDATE);
        System.clearProperty(REFUSE);
    }

    @Test
    public void updateType1OpensTheDescriptionPageClosableOnlyWhenOptional() {
        for (int force = 0; force <= 1; force++) {
            // Cleared each round, so round 0's OnInitSuccess can't show up in round 1's check that
            // it was never sent.
            UnityPlayer.sentMessages.clear();
            System.setProperty(UPDATE, "{\"version_code\":99,\"update_type\":1,\"force_update\":" + force
                    + ",\"description_url\":\"" + PAGE + "\",\"url\":\"" + STORE + "\",\"description\":\"\"}");
            MainActivity main = startGame();
            // Takes the CheckVersionActivity that main started for the update_type 1 answer.
            CheckVersionActivity page = GameHost.next(main, CheckVersionActivity.class);
            WebView web = page.findViewById(TR.id.gg_webview_check);
            // The page loads asynchronously, so the test waits until the web view's last loaded
            // url is the description page.
            GameHost.await("the description page", () -> PAGE.equals(shadowOf(web).getLastLoadedUrl()));
            View close = page.findViewById(TR.id.gg_btn_close_check);
            if (force == 0) {
                GameHost.awaitMessage("OnInitSuccess;1");
                assertEquals(View.VISIBLE, close.getVisibility());
                close.performClick();
                assertTrue(page.isFinishing());
            } else {
                assertEquals(View.GONE, close.getVisibility());
                // Back on a forced page does nothing, so there is no way out but updating.
                page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                assertFalse(page.isFinishing());
                // The looper runs a while first, so an OnInitSuccess that came late would still be
                // caught.
                settle();
                assertFalse("a forced update leaves init unreported", GameHost.sent("OnInitSuccess;1"));
            }
        }
    }

    @Test
    public void optionalUpdateDialogLetsTheGameGoOn() {
        System.setProperty(UPDATE, update(0));
        MainActivity main = startGame();
        // null as the previous dialog means any showing dialog is accepted.
        AlertDialog dialog = awaitDialog(null);
        assertEquals(main.getString(TR.string.gg_check_update), shadowOf(dialog).getTitle().toString());
        GameHost.awaitMessage("OnInitSuccess;1");

        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertStoreOpened(main);
        // An optional update leaves the game running after the store opens.
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateDialogExitsEveryWayOut() {
        System.setProperty(UPDATE, update(1));
        // Each round's dialog is kept, so the next round waits for its own new dialog rather than
        // taking this one again.
        AlertDialog last = null;
        for (int way = 0; way < 3; way++) {
            UnityPlayer.sentMessages.clear();
            MainActivity main = startGame();
            AlertDialog dialog = awaitDialog(last);
            last = dialog;
            if (way == 0) {
                click(dialog, DialogInterface.BUTTON_POSITIVE);
                assertStoreOpened(main);
            } else if (way == 1) {
                click(dialog, DialogInterface.BUTTON_NEGATIVE);
            } else {
                // The third way out is the back key, whose handling is posted and needs the idle
                // below to run.
                dialog.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("way out " + way, main.isFinishing());
            assertFalse(GameHost.sent("OnInitSuccess;1"));
        }
    }

    @Test
    public void failedCheckOffersRetryOrExit() {
        // With REFUSE naming the check's host, the check is expected to fail, which gives the
        // failed-check dialog.
        System.setProperty(REFUSE, "service.platform.example");
        MainActivity main = startGame();
        AlertDialog failed = awaitDialog(null);
        assertEquals(TivicloudString.update_check_title_failed, shadowOf(failed).getTitle().toString());
        assertEquals(TivicloudString.update_check_content_failed, shadowOf(failed).getMessage().toString());

        // Retry runs the check again: without a network it fails with -1.
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so the retried check fails with -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(failed, DialogInterface.BUTTON_POSITIVE);
        // The failed dialog is passed in, so the wait ends only on the dialog shown by the retry.
        AlertDialog offline = awaitDialog(failed);
        assertEquals(TivicloudString.update_check_title_net_error, shadowOf(offline).getTitle().toString());
        assertEquals(TivicloudString.update_check_content_net_error, shadowOf(offline).getMessage().toString());
        assertFalse(GameHost.sent("OnInitSuccess;1"));

        // The other button leaves the game.
        click(offline, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    private static MainActivity startGame() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The init result is sent only to a named game object, so every test names it "Game".
        main.setUnityGameObjectName("Game");
        return main;
    }

    /**
     * An update_type 2 answer with version_code 99 and an HTML description; force picks optional
     * (0) or forced (1).
     */
    private static String update(int force) {
        return "{\"version_code\":99,\"update_type\":2,\"force_update\":" + force + ",\"url\":\"" + STORE
                + "\",\"description\":\"<b>New heroes</b>\",\"description_url\":\"" + PAGE + "\"}";
    }

    /**
     * Polls until the latest dialog is new, not previous, and showing, then returns it.
     */
    private static AlertDialog awaitDialog(AlertDialog previous) {
        GameHost.await("a dialog", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing();
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A button's click reaches its listener through the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStoreOpened(MainActivity main) {
        // Takes the oldest started intent not yet read, expected to be a VIEW of the store url.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE, view.getDataString());
    }

    /** Runs the main looper a moment longer, for what should not come. */
    private static void settle() {
        // Waits 300 ms of wall-clock time, letting GameHost.await run the looper meanwhile.
        long end = System.currentTimeMillis() + 300;
        GameHost.await("a moment", () -> System.currentTimeMillis() > end);
    }
}
