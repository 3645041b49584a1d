// Stand-in for the Unity player's activity (com.unity3d.player.UnityPlayerActivity): a plain
// Activity with no player or native code, so the game's activity runs on the host alone.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
