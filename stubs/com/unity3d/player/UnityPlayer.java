// Stand-in for the Unity player (com.unity3d.player.UnityPlayer): UnitySendMessage prints and records
// what Java sends the game, and replayLine plays one of the game's C# calls on the activity.
package com.unity3d.player;

import android.app.Activity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    /** Every message sent to the game, as the line printed for it, oldest first. Tests read it. */
    public static final List<String> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * The game object's method would receive message; here one line
     * "UnitySendMessage gameObject method message" is printed and recorded.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + " " + method + " " + message;
        System.out.println(line);
        sentMessages.add(line);
    }

    /**
     * Plays one game call, "method" or "method argument" (the argument, e.g. a JSON object, is the
     * rest of the line), on the activity's public method of that name, as the game's C# calls it.
     * A method taking one String gets the argument, or null when the line has none.
     */
    public static void replayLine(Activity activity, String call) {
        String line = call.trim();
        int space = line.indexOf(' ');
        String name = space < 0 ? line : line.substring(0, space);
        String argument = space < 0 ? null : line.substring(space + 1).trim();
        try {
            Method method;
            try {
                method = activity.getClass().getMethod(name, String.class);
            } catch (NoSuchMethodException e) {
                if (argument != null) {
                    throw e;
                }
                method = activity.getClass().getMethod(name);
            }
            if (method.getParameterCount() == 1) {
                method.invoke(activity, argument);
            } else {
                method.invoke(activity);
            }
        } catch (NoSuchMethodException | IllegalAccessException e) {
            throw new IllegalArgumentException("no public method for game call: " + line, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("game call failed: " + line, e.getCause());
        }
    }
}
