/*
 * Tests the launch chain under Robolectric: MainActivity reporting the init result to the named
 * Unity game object, SplashActivity moving on to CheckActivity after the permission answer,
 * PermissionHelper turning an empty permission answer into a cancel, and a missing config asset
 * turning into an init failure. The messages the game gets are gathered in the static
 * UnityPlayer.sentMessages, which is emptied before each test. The tests then wait on them through
 * GameHost.
 */
package com.zenvitec.tianci_hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jaltalor.engine.ExitCallback;
import com.jaltalor.engine.PermissionHelper;
import com.jaltalor.ui.SplashActivity;
import com.jaltalor.utils.TivicloudString;
import com.unity3d.hookplayer.CheckActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    @Before
    public void clearMessages() {
        // sentMessages is static, so without this it would keep the messages of earlier tests.
        UnityPlayer.sentMessages.clear();
    }

    @Test
    public void iconToGameSendsInitSuccess() {
        MainActivity main = GameHost.launch(true);
        // The init result reaches the game only once it has an object name, so the name is set
        // before waiting.
        main.setUnityGameObjectName("Game");
        assertTrue(GameHost.awaitMessage("OnInitSuccess;1"));
    }

    /** Denied permissions go on too: the splash image shows for tivic_splash_duration, then CheckActivity. */
    @Test
    public void deniedPermissionsStillShowSplashThenCheck() {
        // setup() runs create, start and resume, so by now the splash has asked for its
        // permissions.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The answer reuses the permissions actually asked for, so its arrays match the request in
        // length.
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[permissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(1000, permissions, denied);

        // The content view's first child is the layout root, and its first child is taken as the
        // splash ImageView.
        ViewGroup root = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(((ImageView) root.getChildAt(0)).getDrawable());
        // The looper here runs delayed tasks by moving SystemClock up to each task's due time, so
        // this start time lets the delay be measured.
        long shown = SystemClock.uptimeMillis();
        Intent next = null;
        // one frame at a time; the permission request's intent is skipped
        for (int i = 0; i < 1000 && (next == null || next.getComponent() == null); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            // Each call takes one started intent off the queue, so intents without a component are
            // passed over one by one.
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(CheckActivity.class.getName(), next.getComponent().getClassName());
        // The clock must have moved by at least splash_duration milliseconds; for "2000", at least
        // 2000 ms must pass before CheckActivity starts.
        assertTrue(SystemClock.uptimeMillis() - shown >= Long.parseLong(TivicloudString.splash_duration));
        assertTrue(splash.isFinishing());
    }

    /** An interrupted permission request answers with empty arrays: a cancel, not a grant. */
    @Test
    public void interruptedPermissionRequestIsACancel() {
        List<String> outcomes = new ArrayList<>();
        // listener is a static field, so this test's callback replaces any one set before.
        PermissionHelper.listener = new ExitCallback() {
            @Override
            public void onExitSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onExitCancel() {
                outcomes.add("cancel");
            }
        };
        // Empty permission and result arrays, with a null last argument, stand for a request that
        // was broken off.
        PermissionHelper.onRequestPermissionsResult(1000, new String[0], new int[0], null);
        // Comparing with a one-item list proves exactly one callback came, and that it was the
        // cancel.
        assertEquals(Arrays.asList("cancel"), outcomes);
    }

    /** A splash duration that is no number skips the images and still goes on to CheckActivity. */
    @Test
    public void badSplashDurationStillStartsCheck() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Set after setup, so the bad duration only matters for the step that follows the
        // permission answer.
        TivicloudString.splash_duration = "";
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // A fresh int array is all zeros, and PERMISSION_GRANTED is 0, so every permission reads
        // as granted.
        splash.onRequestPermissionsResult(1000, permissions, new int[permissions.length]);
        // No looper task is run, so CheckActivity must have been started without waiting for any
        // splash delay.
        Intent next = shadowOf(splash).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(splash).getNextStartedActivity();
        }
        // A null intent gives null here, so the assertion fails with a message rather than a
        // NullPointerException.
        assertEquals(CheckActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    /** Without the config asset init fails, and the game hears it once it names its object. */
    @Test
    public void missingConfigSendsInitFailed() {
        GameHost.startServer();
        MainActivity main = Robolectric.buildActivity(NoConfigMainActivity.class).setup().get();
        main.setUnityGameObjectName("Game");
        assertTrue(GameHost.awaitMessage("OnInitFailed;-1"));
        assertFalse(GameHost.sent("OnInitSuccess;1"));
    }

    /** MainActivity in a build whose assets lack platform_config.json. */
    public static class NoConfigMainActivity extends MainActivity {
        @Override
        public AssetManager getAssets() {
            // The system Resources hold only the framework's assets, so the app's own config file
            // cannot be opened.
            return Resources.getSystem().getAssets();
        }
    }
}
