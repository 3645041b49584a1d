package com.zenvitec.tianci_hw;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * The start command (see README): Robolectric hosts the app, the launch chain runs from the
 * LAUNCHER activity to MainActivity with the platform server stand-in, and the game's calls in
 * the file named by -Dgame.calls are replayed on MainActivity; UnityPlayer prints every message.
 */
public final class GameLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {

        @Test
        public void run() throws Exception {
            String calls = System.getProperty("game.calls", "");
            List<String> lines = calls.isEmpty() ? Collections.<String>emptyList()
                    : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8);
            MainActivity main = GameHost.launch(true);
            settle();
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    System.out.println("> " + line.trim());
                    try {
                        UnityPlayer.replayLine(main, line);
                    } catch (RuntimeException e) {
                        // as in the game, a bad call fails alone; the next ones still run
                        System.out.println("  failed: " + e.getCause());
                    }
                    settle();
                }
            }
        }

        /** Runs the main looper until one second passes with no new message to the game. */
        private static void settle() {
            final int[] seen = {-1};
            final long[] since = {0};
            GameHost.await("the game calls to settle", () -> {
                int now = UnityPlayer.sentMessages.size();
                if (now != seen[0]) {
                    seen[0] = now;
                    since[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - since[0] > 1000;
            });
        }
    }
}
