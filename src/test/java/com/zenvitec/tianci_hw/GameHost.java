package com.zenvitec.tianci_hw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.jaltalor.engine.controller.EngineController;
import com.jaltalor.entity.User;
import com.jaltalor.ui.SplashActivity;
import com.jaltalor.ui.origin.OriginalLoginActivity;
import com.jaltalor.utils.TR;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import platform.server.PlatformServer;

/**
 * Plays the Android host for tests and the start command: starts the platform server stand-in,
 * follows the launch chain from the LAUNCHER activity to MainActivity, and runs the main looper
 * while the program's worker threads talk to the server.
 */
public final class GameHost {

    private GameHost() {
    }

    public static void startServer() {
        if (System.getProperty("platform.stub.hotupdate.dir") == null) {
            System.setProperty("platform.stub.hotupdate.dir", "stubs/hotupdate");
        }
        PlatformServer.start();
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the game has been sent this message ("cmd;param") and returns true. */
    public static boolean awaitMessage(String message) {
        await("game message " + message, () -> sent(message));
        return true;
    }

    public static boolean sent(String message) {
        for (String line : UnityPlayer.sentMessages) {
            if (line.endsWith(" OnMsg " + message)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the activity to start another one, and creates, starts and resumes that one. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        await(expected.getSimpleName() + " started by " + from.getClass().getSimpleName(), () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(expected.getName())) {
                started[0] = intent;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * From the icon to the game: SplashActivity (its permission request answered as given),
     * CheckActivity, then MainActivity, returned once created.
     */
    public static MainActivity launch(boolean grantPermissions) {
        startServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] permissions = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[permissions.length];
        java.util.Arrays.fill(results, grantPermissions ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(1000, permissions, results);
        Activity check = next(splash, com.unity3d.hookplayer.CheckActivity.class);
        return next(check, MainActivity.class);
    }

    /** Launches the game, which names its object "Game", and waits until init has succeeded. */
    public static MainActivity startGame() {
        MainActivity main = launch(true);
        main.setUnityGameObjectName("Game");
        awaitMessage("OnInitSuccess;1");
        return main;
    }

    /** Logs in as a guest on the login screen that doLogin opens; returns the logged-in user. */
    public static User loginAsGuest(MainActivity main) {
        long before = loginSuccesses();
        main.doLogin("");
        Activity login = next(main, OriginalLoginActivity.class);
        login.findViewById(TR.id.gg_btn_guest_login).performClick();
        await("guest login", () -> loginSuccesses() > before && login.isFinishing());
        return EngineController.getInstance().getUserManager().getActiveUser();
    }

    private static long loginSuccesses() {
        return UnityPlayer.sentMessages.stream().filter(line -> line.contains(" OnMsg OnLoginSuccess;")).count();
    }
}
